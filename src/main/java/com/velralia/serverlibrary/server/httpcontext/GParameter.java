/*
 * Collects a request's parameters from three sources into one map and stores it on the exchange as
 * the "parameters" attribute. populateParameter reads brace-wrapped path segments first, then the
 * raw query string, then the body, chosen by its Content-type. Path and query values pass through
 * parseQuery, which URL-decodes them and gathers repeated keys into lists. JSON body values are
 * put directly and replace any earlier entry with the same key.
 */
package com.velralia.serverlibrary.server.httpcontext;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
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

public class GParameter {

	private GParameter(){
		
	}
	
	public static void populateParameter(HttpExchange httpExchange, 
			GHTTPHandler httpHandler){
		
		try{
			
			// The template carries the base URL so that its segments line up, index by index, with
			// the request's raw path.
			String strFullEndPoint = 
					String.format("%s%s", 
							GHTTPServer.getBaseURL(), 
							httpHandler.getEndpoint());
		
			Map<String, Object> mapParameter = 
					new HashMap<>();
			
			parsePathParameters(httpExchange.getRequestURI().getRawPath(), 
					strFullEndPoint, 
					mapParameter);
			
			parseQueryParameters(httpExchange.getRequestURI().getRawQuery(), 
					mapParameter);
			
			parseBodyParameters(httpExchange,
					mapParameter);
			
			// The attribute is set only after all three parsers succeed; on failure the catch
			// writes an error response and stores nothing.
			httpExchange.setAttribute("parameters", mapParameter);
		} catch(Exception exc){
			
			ExceptionHandler.display(exc);
			
			GHTTPError.writeErrorMessage(httpExchange, 
					exc);
		}
	}
	
	private static void parsePathParameters(String strRequestPath, 
			String strFullEndPoint,
			Map<String, Object> mapParameter)
			throws UnsupportedEncodingException{
		
		String[] strFullEndPoints = 
				strFullEndPoint.split("/");
		
		String[] strRequestPaths = 
				strRequestPath.split("/");
		
		String strVal = 
				"";
				
		String strKey = 
				"";
		
		// Example with an empty base URL: endpoint "/api/user/{id}" and path "/api/user/42" both
		// split into four parts, and index 3 holds "{id}", which gives the query text "id=42".
		for(int intCtr = 0, intLen = strFullEndPoints.length; intCtr < intLen; intCtr ++){
			
			strVal = 
					strFullEndPoints[intCtr];
			
			if(strVal.startsWith("{") && 
					strVal.endsWith("}")){
				
				// Dropping the first character and then the last strips the braces: "{id}" becomes
				// "id}" and then "id".
				strVal = 
						strVal.substring(1);
				
				strKey = 
						strVal.substring(0, 
								strVal.length() - 1);
				
				// Going through parseQuery gives path values the same decoding and repeat handling
				// as query values.
				parseQuery(String.format("%s=%s", 
						strKey, 
						strRequestPaths[intCtr]), 
						mapParameter);
			}
		}
	}
	
	private static void parseQueryParameters(String strQuery, 
			Map<String, Object> mapParameter)
			throws UnsupportedEncodingException{
		
		parseQuery(strQuery, 
				mapParameter);
	}
	
	@SuppressWarnings("unchecked")
	private static void parseBodyParameters(HttpExchange httpExchange,
			Map<String, Object> mapParameter)
			throws IOException {
		
		List<String> listContentTypes = 
				httpExchange.getRequestHeaders().get("Content-type");
		
		InputStreamReader is = 
				new InputStreamReader(httpExchange.getRequestBody(), 
						"utf-8");
		
		if(listContentTypes != null){
			
			for(String strContentType : listContentTypes){
				
				// Plain-text and form bodies are parsed as a query string, but only their first
				// line is read.
				if(strContentType.startsWith("text/plain")){
					
					parseQuery(new BufferedReader(is).readLine(), 
							mapParameter);
				} else if(strContentType.startsWith("application/x-www-form-urlencoded")){
					
					parseQuery(new BufferedReader(is).readLine(), 
							mapParameter);
				} else if(strContentType.startsWith("application/json")){
						
					try{
						
						BufferedReader bufferedReader = 
								new BufferedReader(is);
						
						String line = 
								"", 
								body = 
								"";
						
						while((line = bufferedReader.readLine()) != null){
							
							body += line;
						}
						
						// An empty body adds nothing; a malformed one raises JSONException, which
						// is rethrown as GException.
						if(body.length() > 0){
							
							JSONObject jsonObject = 
									new JSONObject(body);
							
							Iterator<?> iterJsonObject = 
									jsonObject.keys();
							
							Object object;
							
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
									
									// Each top-level key is stored as its wrapped value, replacing
									// any path or query entry of the same name.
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
	private static void parseQuery(String strQuery, 
			Map<String, Object> mapParameter)
			throws UnsupportedEncodingException{
		
		// A null query, as from a request without "?", adds nothing.
		if(strQuery != null){
			
			String pair[] = 
					null;
		
			// StringTokenizer skips empty tokens, so "a=1&&b=2" yields just two pairs.
			StringTokenizer tok = 
					new StringTokenizer(strQuery, 
							"&");
			
			while(tok.hasMoreTokens()){
				
				// Splitting on "=" maps "a=1" to key a and value 1. Both "a" and "a=" give value
				// null, because trailing empty strings are dropped. "a=1=2" keeps only 1, since
				// parts past the second are ignored.
				pair = 
						tok.nextToken().split("[=]");
				
				String strKey = 
						null, 
						strValue = 
							null;
				
				if(pair.length > 0){
					
					// URL decoding turns both "+" and "%20" into a space.
					strKey = 
							URLDecoder.decode(pair[0], 
									"utf-8" );
				}
				
				if(pair.length > 1){
					
					strValue = 
							URLDecoder.decode(pair[1], 
									"utf-8" );
				}
				
				// Repeats build a list: "tag=x&tag=y&tag=z" stores "x", then ["x","y"], then
				// ["x","y","z"]. If the stored value is null or of another type, the new value is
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
