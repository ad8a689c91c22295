/*
 * Works as an HttpServer filter that fills the exchange's "parameters" attribute before the
 * handler runs. doFilter first stores a new map holding the decoded query string.
 * parsePostParameters then reads that same map back from the attribute and adds the body values,
 * so the two calls must keep this order. Query and body parsing follow the same rules as
 * GParameter, but no path segments are read.
 */
package com.velralia.serverlibrary.server.httpcontext;

import com.velralia.serverlibrary.server.GHTTPError;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import exc.ExceptionHandler;
import exc.GException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class GParameterFilter
extends Filter {

	@Override
	public String description(){
		
		return "Parses the requested URI for parameters";
	}

	@Override
	public void doFilter(HttpExchange httpExchange, Chain chain){
		
		try{
			
			parseGetParameters(httpExchange);
			parsePostParameters(httpExchange);
			// The call that passes the exchange on sits inside the try, so a failure in a later
			// filter or in the handler also reaches the catch below.
			chain.doFilter(httpExchange);
		} catch(Exception exc){
			
			ExceptionHandler.display(exc);
			
			// On failure the error response is written and the exchange is closed, and the chain
			// does not continue.
			GHTTPError.writeErrorMessage(httpExchange, 
					exc);
			httpExchange.close();
		}
	}
	
	/**
	 * Subclasses may override this, but the override must still store a HashMap under
	 * "parameters", since the form and JSON branches cast the attribute to HashMap.
	 */
	protected void parseGetParameters(HttpExchange httpExchange)
			throws UnsupportedEncodingException {

		Map<String, Object> mapParameter = 
				new HashMap<>();
		
		parseQuery(httpExchange.getRequestURI().getRawQuery(), 
				mapParameter);
		
		httpExchange.setAttribute("parameters", 
				mapParameter);
	}

	@SuppressWarnings("unchecked")
	protected void parsePostParameters(HttpExchange httpExchange)
			throws IOException {
		
		List<String> listContentTypes = 
				httpExchange.getRequestHeaders().get("Content-type");
		
		Map<String, Object> mapParameter;
		
		InputStreamReader is = 
				new InputStreamReader(httpExchange.getRequestBody(), 
						"utf-8");
		
		if(listContentTypes != null){
			
			for(String strContentType : listContentTypes){
				
				if(strContentType.startsWith("text/plain")){
					
					mapParameter = 
							(Map<String, Object>)httpExchange.getAttribute("parameters");
					
					// Only the first line of a plain-text or form body is read as a query string;
					// its keys join same-named query keys in a list.
					parseQuery(new BufferedReader(is).readLine(), 
							mapParameter);
				} else if(strContentType.startsWith("application/x-www-form-urlencoded")){
					
					mapParameter = 
							(HashMap<String, Object>)httpExchange.getAttribute("parameters");
					
					parseQuery(new BufferedReader(is).readLine(), 
							mapParameter);
				} else if(strContentType.startsWith("application/json")){
					
					mapParameter = 
							(HashMap<String, Object>)httpExchange.getAttribute("parameters");
						
					try{
						
						BufferedReader bufferedReader = 
								new BufferedReader(is);
						
						String line = 
								"", 
								body = 
								"";
						
						// The whole JSON body is read with its lines joined without separators. An
						// empty body adds nothing, and a malformed one raises JSONException, which
						// is rethrown as GException.
						while((line = bufferedReader.readLine()) != null){
							
							body += line;
						}
						
						if(body.length() > 0){
							
							JSONObject jsonObject = 
									new JSONObject(body);
							
							Iterator<?> iterJsonObject = 
									jsonObject.keys();
							
							Object object = null;
							
							while(iterJsonObject.hasNext()){
								
								object = 
										iterJsonObject.next();
								
								if(object instanceof Map){
									
									Map.Entry<String, Object> entry = 
											(Map.Entry<String, Object>)iterJsonObject.next();
									
									object = 
											entry.getValue();
									
									if(object != null){
										
										mapParameter.put(entry.getKey().toString(), 
												JSONObject.wrap(object));
									} // end of if
								} else {
									
									// Each top-level JSON key is stored as its wrapped value,
									// replacing any query entry of the same name instead of
									// joining it.
									Object value = 
											jsonObject.get(object.toString());
									
									if(value != null){
										
										mapParameter.put(object.toString(), 
												JSONObject.wrap(value));
									} // end of if
								} // end of if
							} // end of while
						} // end of if
					} catch(JSONException exc){
						
						ExceptionHandler.display(exc);
						
						throw new GException(exc);
					}
				} // end of else if
			} // end of for
		} // end of if
	}

	@SuppressWarnings("unchecked")
	protected void parseQuery(String strQuery, 
			Map<String, Object> mapParameter)
			throws UnsupportedEncodingException{
		
		// A null query, as from a request without a query string, adds nothing, and empty tokens
		// between "&" are skipped.
		if(strQuery != null){
			
			String pair[] = 
					null;
		
			StringTokenizer tok = 
					new StringTokenizer(strQuery, 
							"&");
			
			while(tok.hasMoreTokens()){
				
				// "a=1" gives key a and value 1, "a" and "a=" give value null, and "a=1=2" keeps
				// only 1; both parts are URL-decoded as UTF-8.
				pair = 
						tok.nextToken().split("[=]");
				
				String strKey = 
						null, 
						strValue = 
							null;
				
				if(pair.length > 0){
					
					strKey = 
							URLDecoder.decode(pair[0], 
									"utf-8" );
				}
				
				if(pair.length > 1){
					
					strValue = 
							URLDecoder.decode(pair[1], 
									"utf-8" );
				}
				
				// A repeated key turns its String value into a list and appends later values; if
				// the stored value is null, or neither a String nor a List, the new value is
				// dropped.
				if(mapParameter.containsKey(strKey)){
					
					Object object = 
							mapParameter.get(strKey);
					
					if(object instanceof List<?>){
						
						List<String> list = 
								(List<String>)object;
						
						list.add(strValue);
					} else if(object instanceof String){
						
						List<String> list =
								new ArrayList<>();
						
						list.add((String)object);
						
						list.add(strValue);
						
						mapParameter.put(strKey, 
								list);
					}
				} else {
					
					mapParameter.put(strKey, 
							strValue);
				}
			}
		}
	}
}
