/*
 * Entry point for requests on the JDK HttpServer. It works out the client address and the request
 * method, then asks GHTTPContextRegister for the GHTTPHandler registered for that method and path.
 * With no match it answers 404. A CORS preflight gets an empty 200, and any other request has its
 * parameters parsed and the handler run. Default access-control headers are added before the
 * handler's allowAccessControl hook runs, so the hook can extend them. Any exception becomes a 500
 * response, and the exchange is closed in every case.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.httpcontext.GParameter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class BaseHTTPHandler implements HttpHandler {
	private static final String RequestMethod_OPTIONS = "OPTIONS";

    public BaseHTTPHandler() {
    }

    @Override
    public void handle(HttpExchange t) {
        String strRequestPath = "";
        String ipAddress;
        try {
        	// A non-empty X-Real-IP header, as set by a reverse proxy, is preferred over the
        	// socket peer address; the address is used only for logging.
        	ipAddress = t.getRequestHeaders().getFirst("X-Real-IP");
        	if ((ipAddress == null) || (ipAddress.length() == 0))
        		ipAddress = t.getRemoteAddress().getAddress().getHostAddress();
        	
        	String strRequestMethod = t.getRequestMethod();
        	RequestAction requestAction;
        	
        	// For OPTIONS the handler is chosen by the method named in the preflight header, so a
        	// preflight aimed at a POST endpoint finds the POST handler instead of failing to
        	// match.
        	if (strRequestMethod.compareToIgnoreCase(RequestMethod_OPTIONS)==0)
        		requestAction = RequestAction.getRequestAction(t.getRequestHeaders().getFirst("Access-control-request-method")); // preflight request: look up the handler of the requested method
        	else
        		requestAction = RequestAction.getRequestAction(t.getRequestMethod());
        	
        	strRequestPath = t.getRequestURI().getRawPath();
        	
            GLog.info(String.format("%s request [%s]\"%s\"",ipAddress, strRequestMethod, strRequestPath));
            // Lookup uses the decoded path, while the log line above shows the raw, still-encoded
            // path.
            GHTTPHandler httpHandler = GHTTPContextRegister.getHttpHandler(requestAction, t.getRequestURI().getPath());

            if (httpHandler == null) {
            	// return 404 HTTP code
            	GHTTPError.writeErrorMessage(t, "404 Error", HttpURLConnection.HTTP_NOT_FOUND);
            } else {
            	GHttpExchange httpExchange = new GHttpExchange(t, httpHandler.getDoSetSessionID());

            	for (Map.Entry<String, String> entry : GHttpExchange.getMapDefaultResponseAccessControl().entrySet()) {
            		httpExchange.addResponseAccessControl(entry.getKey(), entry.getValue());
            	}
            	httpHandler.allowAccessControl(httpExchange);
            	
            	if (strRequestMethod.compareToIgnoreCase(RequestMethod_OPTIONS)==0) { // preflight request is answered with an empty body
                    // A length of 0 makes HttpServer use chunked encoding, and the body ends when
                    // the exchange is closed in the finally block.
                    t.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
                    OutputStream os = t.getResponseBody();
                    os.write("".getBytes());
            	} else {
            		// Parameters are filled in only for non-preflight requests, just before the
            		// handler runs.
            		GParameter.populateParameter(t, httpHandler);
            		httpHandler.doHandle(httpExchange);
            	}
            }
        }
        catch (Exception err){
            ExceptionHandler.display(err);
            GLog.severe(err.getMessage());
            // The error text sent to the client is the exception message.
            GHTTPError.writeErrorMessage_500(t, err.getMessage());

        } finally{
            t.close();
        }
    }

}
