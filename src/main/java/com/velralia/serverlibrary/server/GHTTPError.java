/*
 * Writes error responses to an HTTP exchange with a chosen status code, defaulting to 500 or 404
 * in the shortcut overloads. Overloads taking GHttpExchange unwrap it and delegate to the
 * HttpExchange versions. The message-based path strips server prefixes, turns separators into HTML
 * line breaks, and then sends either a JSONReturn or an HTML error fragment, as the static JSON
 * flag selects. The JSON and page variants ignore that flag. Every response is finally written
 * through GHTTPService.writeResponseError.
 */
package com.velralia.serverlibrary.server;

import com.velralia.serverlibrary.server.html.ErrorMessage;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.support.JSONReturn;
import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GHTTPError
{
	public static final String MESSAGEERROR_SERVER_01="RemoteException occurred in server thread;";
	public static final String MESSAGEERROR_SERVER_02="nested exception is: \n\t";
	public static final String MESSAGEERROR_SERVER_03="exc.GException: ";
	
	/**
	 * A process-wide switch, read on every call of writeErrorMessage(HttpExchange, String, int).
	 */
	private static boolean s_bolJSONError=false;
	
	private GHTTPError()
	{
	
	}
	
	public static void setJSONError(boolean isJSONError)
	{
		s_bolJSONError=isJSONError;
	}
	
	public static void writeErrorMessage(GHttpExchange httpx, Exception e)
	{
		writeErrorMessage(httpx.getHttpExchange(),e,HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessage(GHttpExchange httpx, Exception e,int rcode)
	{
		writeErrorMessage(httpx.getHttpExchange(),e,rcode);
	}
	
	public static void writeErrorMessage(HttpExchange httpx, Exception e)
	{
		writeErrorMessage(httpx,e,HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	/**
	 * A null exception or null message becomes an empty string, which later shows the default
	 * text.
	 */
	public static void writeErrorMessage(HttpExchange httpx, Exception e,int rcode)
	{
		String strErrorMessage="";
		if(e!=null && e.getMessage()!=null){strErrorMessage=e.getMessage();}
		writeErrorMessage(httpx,strErrorMessage,rcode);
	}	
	
	public static void writeErrorMessage_404(GHttpExchange httpx, String strErrorMessage)
	{
		writeErrorMessage_404(httpx.getHttpExchange(),strErrorMessage);
	}
	
	public static void writeErrorMessage_404(HttpExchange httpx, String strErrorMessage)
	{
		writeErrorMessage(httpx,strErrorMessage,HttpURLConnection.HTTP_NOT_FOUND);
	}	
	
	/**
	 * Expects a non-null exception. A null message still gets the default text.
	 */
	public static void writeErrorMessage_500(HttpExchange httpx,Exception e)
	{
		writeErrorMessage(httpx,e.getMessage(),HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessage_500(HttpExchange httpx,String strErrorMessage)
	{
		writeErrorMessage(httpx,strErrorMessage,HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	/**
	 * An empty or null message is shown as "Error!!!".
	 */
	public static void writeErrorMessage(HttpExchange httpx, String strErrorMessage,int rcode)
	{
		try
		{	
			String strDisplayErrorMessage="Error!!!";
			if(strErrorMessage!=null && strErrorMessage.length()>0)
			{				
				// The prefixes are stripped before ";" is replaced, because MESSAGEERROR_SERVER_01
				// ends in ";" and would no longer match afterwards. For example, "exc.GException:
				// Bad id;retry" becomes "Bad id<br/>retry".
				strDisplayErrorMessage=strErrorMessage.replace(MESSAGEERROR_SERVER_01,"");
				strDisplayErrorMessage=strDisplayErrorMessage.replace(MESSAGEERROR_SERVER_02,"");
				strDisplayErrorMessage=strDisplayErrorMessage.replace(MESSAGEERROR_SERVER_03,"");
				strDisplayErrorMessage=strDisplayErrorMessage.replace(";","<br/>");
				strDisplayErrorMessage=strDisplayErrorMessage.replace("\n","<br/>");
			}
			// JSON mode wraps the cleaned text in a JSONReturn built from the exchange. HTML mode
			// wraps it in the error display fragment.
			if(s_bolJSONError)
			{
				JSONReturn jsonr=new JSONReturn(httpx);
				jsonr.setMessage(strDisplayErrorMessage);			
				GHTTPService.writeResponseError(httpx, jsonr, rcode);
			}
			else
			{
				GHTTPService.writeResponseError(httpx, ErrorMessage.getHTMLErrorMessageDisplay(strDisplayErrorMessage), rcode);
			}
		}
		catch(Exception e)
		{
			// If building the formatted body fails, the raw text of that failure is sent with the
			// same status code.
			GHTTPService.writeResponseError(httpx, e.getMessage(), rcode);
		}
	}	
	
	/**
	 * The JSON variants put the exception object itself into the JSONReturn and skip the message
	 * clean-up and the JSON flag.
	 */
	public static void writeErrorMessage_JSON(HttpExchange httpx, Exception e,int rcode)
	{
		JSONReturn jsonr=new JSONReturn(httpx);
		jsonr.setException(e);
		writeErrorMessage(httpx, jsonr, rcode);
	}
	
	public static void writeErrorMessage_404(HttpExchange httpx, JSONObject jsonr)
	{
		writeErrorMessage(httpx, jsonr, HttpURLConnection.HTTP_NOT_FOUND);
	}
	
	public static void writeErrorMessage_500_JSON(HttpExchange httpx, Exception e)
	{
		JSONReturn jsonr=new JSONReturn(httpx);
		jsonr.setException(e);
		writeErrorMessage(httpx, jsonr, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}	
	
	public static void writeErrorMessage_500_JSON(GHttpExchange httpx, Exception e)
	{
		JSONReturn jsonr=new JSONReturn(httpx);
		jsonr.setException(e);
		writeErrorMessage(httpx.getHttpExchange(), jsonr, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessage_500(HttpExchange httpx, JSONObject jsonr)
	{
		writeErrorMessage(httpx, jsonr, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessage(HttpExchange httpx, JSONObject jsonr,int rcode)
	{
		GHTTPService.writeResponseError(httpx, jsonr, rcode);
	}
	
	public static void writeErrorMessagePage(GHttpExchange httpx, Exception e)
	{
		writeErrorMessagePage(httpx.getHttpExchange(),e.getMessage(),HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessagePage(GHttpExchange httpx, Exception e,int rcode)
	{
		writeErrorMessagePage(httpx.getHttpExchange(),e.getMessage(),rcode);
	}
	
	public static void writeErrorMessagePage(HttpExchange httpx, Exception e)
	{
		writeErrorMessagePage(httpx, e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public static void writeErrorMessagePage(HttpExchange httpx, Exception e,int rcode)
	{
		writeErrorMessagePage(httpx, e.getMessage(), rcode);
	}
	
	/**
	 * Always produces a full HTML page, whatever the JSON flag says. Only ";" and newlines are
	 * converted, and the server prefixes are kept.
	 */
	public static void writeErrorMessagePage(HttpExchange httpx, String strErrorMessage,int rcode)
	{
		try
		{			
			// A null message, as from an exception without one, is replaced by fixed text rather
			// than the default.
			if(strErrorMessage==null)
			{
				strErrorMessage="Error: java.lang.NullPointerException";
			}
			strErrorMessage=strErrorMessage.replace(";","<br/>");
			strErrorMessage=strErrorMessage.replace("\n","<br/>");
			GHTTPService.writeResponseError(httpx, ErrorMessage.getHTMLErrorMessageDisplayPage(strErrorMessage), rcode);
			
		}
		catch(Exception e)
		{
			GHTTPService.writeResponseError(httpx, e.getMessage(), rcode);
		}
	}
}
