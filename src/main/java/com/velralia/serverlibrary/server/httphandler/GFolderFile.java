/*
 * Serves one file per request, chosen by the subclass's getFile from the exchange. An existing
 * file is sent through GHTTPService.writeResponseFile; otherwise a 404 carries the request path.
 * The exchange is closed either way.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.GException;

import java.io.File;
import java.io.IOException;

public abstract class GFolderFile implements HttpHandler {
	private String m_strURL = "";
	
	public GFolderFile(String strURL) {
		m_strURL = strURL;
	}
	
	public String getURL() {
		return m_strURL;
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		String ip = t.getRemoteAddress().getAddress().getHostAddress();
		String path = t.getRequestURI().getPath();
		GLog.info(ip + " request \"" + path + "\"");

		File hf = getFile(t);
		if (hf.exists()) {
			GHTTPService.writeResponseFile(t, hf);
		} else {
			// For /a.txt the message reads "404 Error", a line break, then "Request: /a.txt".
			StringBuilder sb = new StringBuilder(64);
			sb.append("404 Error").append("\n");
			sb.append("Request: ").append(path);

			GHTTPError.writeErrorMessage_404(t, sb.toString());
		}
		t.close();
	}
	
	
	/**
	 * A GException thrown here is not caught in handle.
	 */
	public abstract File getFile(HttpExchange t) throws GException;
}
