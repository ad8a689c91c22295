package com.velralia.serverlibrary.server.httphandler;

import exc.ExceptionHandler;
import exc.GException;

import java.util.StringTokenizer;

public abstract class GHTTPHandler {
	private String m_strEndponit;
	private DoSetSessionID m_dosetsessionid;
	private VerifyEndpoint m_verifyurl = VerifyEndpoint.Yes;
	private RequestAction m_requestaction = RequestAction.GET;
	
	public GHTTPHandler(String strEndponit, DoSetSessionID dosetsessionid) {
		m_strEndponit = strEndponit;
		m_dosetsessionid = dosetsessionid;
	}
	
	public GHTTPHandler(String strEndponit, DoSetSessionID dosetsessionid, VerifyEndpoint verifyurl) {
		m_strEndponit = strEndponit;
		m_dosetsessionid = dosetsessionid;
		
		m_verifyurl = verifyurl;
	}

	public GHTTPHandler(RequestAction requestaction, String strEndponit, DoSetSessionID dosetsessionid) {
		m_requestaction = requestaction;
		
		m_strEndponit = strEndponit;
		m_dosetsessionid = dosetsessionid;
	}

	public GHTTPHandler(RequestAction requestaction, String strEndponit, DoSetSessionID dosetsessionid, VerifyEndpoint verifyurl) {
		m_requestaction = requestaction;
		
		m_strEndponit = strEndponit;
		m_dosetsessionid = dosetsessionid;
		
		m_verifyurl = verifyurl;
	}

    public String getEndpoint() {
    	return m_strEndponit;
    }

    public RequestAction getRequestAction() {
    	return m_requestaction;
    }
    
    public DoSetSessionID getDoSetSessionID() {
    	return m_dosetsessionid;
    }
    
    public abstract void doHandle(GHttpExchange httpExchange) throws GException;

    
    protected void allowAccessControl(GHttpExchange httpExchange) {
    	return;
    }
    
    private boolean containsURL(String url) throws GException {
    	try {
    		StringTokenizer st = new StringTokenizer(m_strEndponit, " ");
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
