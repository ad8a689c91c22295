/*
 * Base for routed handlers that BaseHTTPHandler looks up by request method and path. It holds the
 * endpoint string, the request method (GET unless given), the session ID flag passed into each
 * GHttpExchange, and a VerifyEndpoint flag that defaults to Yes. Subclasses implement doHandle and
 * may override allowAccessControl. BaseHTTPHandler calls that hook after the default
 * access-control headers are added and before doHandle or the preflight reply.
 */
package com.velralia.serverlibrary.server.httphandler;

import exc.ExceptionHandler;
import exc.GException;

import java.util.StringTokenizer;

public abstract class GHTTPHandler {
	private String m_strEndpoint;
	private DoSetSessionID m_dosetsessionid;
	private VerifyEndpoint m_verifyendpoint = VerifyEndpoint.Yes;
	private RequestAction m_requestaction = RequestAction.GET;
	
	public GHTTPHandler(String strEndpoint, DoSetSessionID dosetsessionid) {
		m_strEndpoint = strEndpoint;
		m_dosetsessionid = dosetsessionid;
	}
	
	public GHTTPHandler(String strEndpoint, DoSetSessionID dosetsessionid, VerifyEndpoint verifyendpoint) {
		m_strEndpoint = strEndpoint;
		m_dosetsessionid = dosetsessionid;
		
		m_verifyendpoint = verifyendpoint;
	}

	public GHTTPHandler(RequestAction requestaction, String strEndpoint, DoSetSessionID dosetsessionid) {
		m_requestaction = requestaction;
		
		m_strEndpoint = strEndpoint;
		m_dosetsessionid = dosetsessionid;
	}

	public GHTTPHandler(RequestAction requestaction, String strEndpoint, DoSetSessionID dosetsessionid, VerifyEndpoint verifyendpoint) {
		m_requestaction = requestaction;
		
		m_strEndpoint = strEndpoint;
		m_dosetsessionid = dosetsessionid;
		
		m_verifyendpoint = verifyendpoint;
	}

    public String getEndpoint() {
    	return m_strEndpoint;
    }

    public RequestAction getRequestAction() {
    	return m_requestaction;
    }
    
    public DoSetSessionID getDoSetSessionID() {
    	return m_dosetsessionid;
    }
    
    public abstract void doHandle(GHttpExchange httpExchange) throws GException;

    
    /**
     * Adds nothing by default, leaving only the default access-control headers.
     */
    protected void allowAccessControl(GHttpExchange httpExchange) {
    	return;
    }
    
    /**
     * The endpoint may list several URLs separated by spaces, and a match must be exact and
     * case-sensitive. With "/a /b", the URL "/b" matches and "/B" does not. Any exception during
     * the scan is displayed and rethrown as GException.
     */
    private boolean containsURL(String url) throws GException {
    	try {
    		StringTokenizer st = new StringTokenizer(m_strEndpoint, " ");
    		while(st.hasMoreTokens()) {
    			if (url.compareTo(st.nextToken())==0)
    				return true;
    		}
    	} catch (Exception err) {
    		ExceptionHandler.display(err);
    		throw new GException(err);
    	}
    	
    	return false;
    }
}
