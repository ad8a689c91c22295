/*
 * Renders an error message as HTML, either inside a caller-supplied template or in a built-in
 * centered table, and can wrap that fragment in a minimal UTF-8 page. The template is static state
 * shared by every call, so setTemplateError affects all later renders.
 */
package com.velralia.serverlibrary.server.html;

import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.swing.GElement;
import com.velralia.serverlibrary.server.swing.WDiv;

import exc.ExceptionHandler;
import exc.GException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ErrorMessage {

	/**
	 * An empty value means there is no template; any non-empty value switches
	 * getHTMLErrorMessageDisplay to the template branch.
	 */
	private static String s_strTemplateError = 
			"";
	
	private ErrorMessage(){
		
	}
	
	public static String getHTMLErrorMessageDisplay(String strErrorMessage)
			throws GException {
		
		try{
			
			String strHTML;
			
			if(s_strTemplateError.length() > 0){
				
				WDiv wdErrorMessage = 
						new WDiv("");
				
				wdErrorMessage.append(s_strTemplateError);
				
				// The message is added to the element whose id is ErrorMessagePane, so a template
				// needs one for this step to succeed.
				wdErrorMessage.getElementById("ErrorMessagePane").appendText(strErrorMessage);
				
				strHTML = 
						wdErrorMessage.outerHtml();
			} else {
				
				// The fallback layout is a centered one-column table: the first row shows the
				// message in red, and the second holds the text from
				// GHTTPServer.getBackTo_Message.
				GElement geTable = 
						new GElement("table", 
								"");
				
				geTable.attr("align", 
						"center");
				
				GElement ge =
						geTable.appendElement("tr");
				
				GElement geTdErrorMessage = 
						ge.appendElement("td");
				
				geTdErrorMessage.attr("align", "center");
				
				ge = 
						geTdErrorMessage.appendElement("p");
				
				ge.attr("style", "color:red;");
				
				ge.appendText(strErrorMessage);
				
				ge =
						geTable.appendElement("tr");
				
				GElement geTdBack = 
						ge.appendElement("td");
				
				geTdBack.attr("align", "center");
				geTdBack.appendElement("p").append(GHTTPServer.getBackTo_Message());
				
				GElement geDiv = 
						new GElement("div", 
								"");
				
				geDiv.append(geTable);
				
				strHTML =
						geDiv.outerHtml();
			}
			
			return strHTML;
			
		} catch(Exception exc) {
			
			ExceptionHandler.display(exc);
			
			throw new GException(exc);
		}
	}
	
	public static String getHTMLErrorMessageDisplayPage(String strErrorMessage)
			throws GException {
		
		try{
			
			// Parsing an empty string gives a document with an empty head and body, which the next
			// steps fill.
			Document document = 
					Jsoup.parse("", "UTF-8");
			
			document.head().appendElement("meta").attr("charset", "UTF-8");
			
			document.head().appendElement("title").append("Error Message");
			
			document.body().append(getHTMLErrorMessageDisplay(strErrorMessage));
			
			return document.outerHtml();
			
		} catch(Exception exc) {
			
			ExceptionHandler.display(exc);
			
			throw new GException(exc);
		}
	}
	
	public static void setTemplateError(String strTemplateError){
		
		s_strTemplateError = 
				strTemplateError;
	}
}
