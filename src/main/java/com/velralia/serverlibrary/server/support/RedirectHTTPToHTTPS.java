/*
 * Answers every request with a 308 permanent redirect to a URL fixed at construction, along with a
 * short text body. All headers are set before sendResponseHeaders, because they cannot change
 * after it. The body length is taken from the same string that is written, and the stream and the
 * exchange are closed in finally whatever happens.
 */
package com.velralia.serverlibrary.server.support;

import com.velralia.sharelibrary.db.dbobject.DBDate;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;
import exc.GException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RedirectHTTPToHTTPS implements HttpHandler {

	public static final String REQUEST = "/";
	/**
	 * Empty by default, so the no-argument constructor sends empty Location and Content-Location
	 * headers.
	 */
	private String m_strURLRedirect = "";

	public RedirectHTTPToHTTPS() {
	}

	public RedirectHTTPToHTTPS(String redirect) {
		m_strURLRedirect = redirect;
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		int intLength;
		Headers headerResponse;
		OutputStream outputStream;

		outputStream = httpExchange.getResponseBody();
		try {
			// This is the byte count of the exact text written below, 22 bytes for this ASCII
			// string, so Content-length matches the body.
			intLength = "Redirect HTTP to HTTPS".getBytes().length;

			headerResponse = httpExchange.getResponseHeaders();
			headerResponse.set("Content-Type", "text/html; charset=UTF-8");
			// Formats the date in HTTP style with a US locale, so day and month names stay in
			// English whatever the server locale.
			headerResponse.set("Date", DBDate.getCurrentDate().getString(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)));
			headerResponse.set("Content-length", Long.toString(intLength));
			headerResponse.set("Content-Location", m_strURLRedirect);
			headerResponse.set("Location", m_strURLRedirect);

			// Send the 308 permanent redirect status and headers
			httpExchange.sendResponseHeaders(308, intLength);

			// Write message
			outputStream.write("Redirect HTTP to HTTPS".getBytes());
		} catch (Exception e) {
			ExceptionHandler.display(e);
			// The error is shown and then rethrown so the server sees the failure; the finally
			// block still runs.
			throw new GException(e);
		} finally {
			// The body stream is closed before the exchange, ending the response even on failure.
			outputStream.close();
			httpExchange.close(); // Close immediately
		}
	}
}
