/*
 * Base for JSON API endpoints. Subclasses implement doAction, and doHandle writes the returned
 * JSONReturn through GHTTPService as the response. Any exception from doAction or from the write
 * is displayed and turned into an error response, so doHandle does not pass it on.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.support.JSONReturn;

import exc.ExceptionHandler;
import exc.GException;

public abstract class GAPIHandler extends GHTTPHandler {

	public GAPIHandler(String strURL, DoSetSessionID dosetsessionid) {
		super(strURL, dosetsessionid);
		
	}

	public GAPIHandler(RequestAction requestaction, String strURL, DoSetSessionID dosetsessionid) {
		super(requestaction, strURL, dosetsessionid);
	}

	@Override
	public void doHandle(GHttpExchange httpExchange) throws GException {
			try {
				GHTTPService.writeResponseJSON(httpExchange, doAction(httpExchange));
				
			} catch (Exception err) {
				ExceptionHandler.display(err);
				GHTTPError.writeErrorMessage(httpExchange, err);
			}
	}
	
	/**
	 * Called once per request by doHandle, and its result is serialized as the JSON response.
	 */
	protected abstract JSONReturn doAction(GHttpExchange httpExchange);
}
