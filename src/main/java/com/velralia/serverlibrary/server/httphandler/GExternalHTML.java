/*
 * Serves one HTML file from the extHTML folder, reading it from the same request path the handler
 * is registered under, with the session ID flag set to No. An empty path or a missing file answers
 * 404, and any other exception becomes an error response.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;

import exc.ExceptionHandler;
import exc.GException;

import java.io.File;

public class GExternalHTML extends GHTTPHandler {
	private String m_strRequestPath = "";
	
	public static final String PATH = "extHTML";
	
	public GExternalHTML(String strRequestPath) {
		super(strRequestPath, DoSetSessionID.No);
		
		m_strRequestPath = strRequestPath;
	}

	@Override
	public void doHandle(GHttpExchange httpExchange) throws GException {
			try {
				if (m_strRequestPath.length() <= 0) {
					GHTTPError.writeErrorMessage_404(httpExchange, m_strRequestPath);
				} else {
					// No separator is inserted, so the request path must start with "/":
					// "/page.html" becomes "extHTML/page.html".
					String strPathFile = PATH + m_strRequestPath;
					
					File file = new File(strPathFile);
					
					if (!file.exists()) {
						GHTTPError.writeErrorMessage_404(httpExchange, m_strRequestPath);
					} else {
						GHTTPService.writeResponse(httpExchange, GHTTPService.readHTMLFile(file));
					}
				}
			} catch (Exception err) {
				ExceptionHandler.display(err);
				GHTTPError.writeErrorMessage(httpExchange, err);
			}
	}
}
