/*
 * Variant of GFolderScriptHandler that sends CSS and JavaScript through GHTTPService's _InnerFile
 * writers. It has no HTML branch, so .html files go through the generic file writer. It reuses
 * GFolderScriptHandler.getHTMLPath for the same html-folder mapping and ".." check, and closes the
 * exchange after writing.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

public class GFolderScriptHandler_Inner implements HttpHandler {
	private String m_strURL = "";
	private static final String POSTFIX_CSS = ".css";
	private static final String POSTFIX_JavaScript = ".js";
	
	public GFolderScriptHandler_Inner(String strURL) {
		this.m_strURL = strURL;
	}
	
	public String getURL() {
		return m_strURL;
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		String ip = t.getRemoteAddress().getAddress().getHostAddress();
		// An IllegalArgumentException from the path check propagates out of handle.
		String path = GFolderScriptHandler.getHTMLPath(t);
		GLog.info(ip + " request \"" + path + "\"");

		// Send a resource file with a different MIME type than the default type
		if (path.endsWith(POSTFIX_CSS)) {
			GHTTPService.writeResponseCSSFile_InnerFile(t, path);
		} else if (path.endsWith(POSTFIX_JavaScript)) {
			GHTTPService.writeResponseJavaScriptFile_InnerFile(t, path);
		} else {
			GHTTPService.writeResponseFile(t, new File(path));
		}
		t.close();
	}
}
