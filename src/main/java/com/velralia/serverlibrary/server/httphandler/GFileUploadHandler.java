/*
 * Base for upload endpoints. handle logs the request, wraps the exchange in a GHttpExchange and
 * hands it to the subclass's doHandle. Subclasses call doWriteFile to stream the raw request body
 * to a path chosen by GHTTPServer, and get that location back as a URI path string.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;
import exc.GException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public abstract class GFileUploadHandler implements HttpHandler {
	private String m_strURL = "";
	private DoSetSessionID m_dosetsessionid;
	
	public GFileUploadHandler(String strURL, DoSetSessionID dosetsessionid) {
		m_strURL = strURL;
		m_dosetsessionid = dosetsessionid;
	}
	
	public String getURL() {
		return m_strURL;
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		GLog.info(t.getRemoteAddress().getAddress().getHostAddress() + " request \"" + m_strURL + "\"");
  		GHttpExchange httpexchange = new GHttpExchange(t, m_dosetsessionid);
  		
  		doHandle(httpexchange);
	}
	
	/**
	 * An empty directory selects the single-argument getPathUploaded. Any failure, including an
	 * I/O error while copying, is displayed and rethrown as GException.
	 */
	protected String doWriteFile(GHttpExchange httpexchange, String strDirectoryPath, String strFileName) throws GException {
		try {
			Path path;
			
			if (strDirectoryPath.length()>0)
				path = GHTTPServer.getPathUploaded(strDirectoryPath, strFileName);
			else
				path = GHTTPServer.getPathUploaded(strFileName);
			
			// The body is copied byte for byte with no parsing, and an existing file at the path
			// is overwritten.
			Files.copy(httpexchange.getHttpExchange().getRequestBody(), path, StandardCopyOption.REPLACE_EXISTING);

			// Returns the path part of the file's URI, with any percent-escapes decoded.
			return path.toUri().getPath();
			
		} catch (Exception err) {
			ExceptionHandler.display(err);
			throw new GException(err);
		}
	}
	
	protected abstract void doHandle(GHttpExchange httpexchange) throws GException;
}
