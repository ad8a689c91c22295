/*
 * Serves static files from the html folder by mapping the request path onto it and choosing a
 * writer by file suffix. CSS and JavaScript get their own MIME types, HTML pages are parsed and
 * re-serialized by jsoup, and anything else goes through the generic file writer. Subclasses can
 * override getTargetPath to map requests elsewhere. getHTMLPath is also used by
 * GFolderScriptHandler_Inner.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.GException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jsoup.Jsoup;

public abstract class GFolderScriptHandler implements HttpHandler {
	private String m_strURL = "";
	private static final String POSTFIX_CSS = ".css";
	private static final String POSTFIX_JavaScript = ".js";
	private static final String POSTFIX_HTML = ".html";
	
	public GFolderScriptHandler(String strURL) {
		this.m_strURL = strURL;
	}
	
	public String getURL() {
		return m_strURL;
	}
	
	/**
	 * Default mapping into the html folder; subclasses override it to serve from another place.
	 */
	protected String getTargetPath(HttpExchange t) {
		return getHTMLPath(t);
	}

	// The request path under the html folder; ".." segments may not step outside it.
	static String getHTMLPath(HttpExchange t) {
		String path = "html" + t.getRequestURI().getPath();
		// Path.startsWith compares whole name elements. "/../x" gives "html/../x", which
		// normalizes to "x" and is rejected, while "/a/../b.js" normalizes to "html/b.js" and
		// passes. The unnormalized string is still what is returned.
		if (!Paths.get(path).normalize().startsWith("html")) {
			// This unchecked exception is not caught in handle.
			throw new IllegalArgumentException("Path is outside of the html folder: " + path);
		}
		return path;
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		String ip = t.getRemoteAddress().getAddress().getHostAddress();
		String path = getTargetPath(t);

		GLog.info(ip + " request \"" + path + "\"");

		// Send a resource file with a different MIME type than the default type
		if (path.endsWith(POSTFIX_CSS)) {
			GHTTPService.writeResponseCSSFile(t, path);
		} else if (path.endsWith(POSTFIX_JavaScript)) {
			GHTTPService.writeResponseJavaScriptFile(t, path);
		} else if (path.endsWith(POSTFIX_HTML)) {
			GHTTPService.writeResponseHTML(t, getHTMLCode(path));
		} else {
			GHTTPService.writeResponseFile(t, new File(path));
		}
		t.close();
	}
	
	// Read the html page and return it as re-serialized by jsoup
	private static String getHTMLCode(String htmlPath) throws GException {
		String html = GHTTPService.readHTMLFile(htmlPath);

		return Jsoup.parse(html, "UTF-8").outerHtml();
	}
}
