/*
 * Serves a status page about the server in two forms: a JSON object when the request path contains
 * "/json/", and an HTML table page built with jsoup otherwise. Both forms report the same version
 * text, contact text and the count of active sessions, which is read from ClientSessionManager on
 * each request. Any exception raised while building or writing the reply is shown through
 * ExceptionHandler and then answered with GHTTPError's error response.
 */
package com.velralia.serverlibrary.server.serverinfo;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.manager.ClientSessionManager;
import com.velralia.serverlibrary.server.swing.GElement;

import exc.ExceptionHandler;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GHTTPServerInfo extends GHTTPHandler {

	public GHTTPServerInfo() {
		// Both the HTML path and the JSON path are built from the class simple name and passed in
		// one space-separated string, so renaming the class changes both URLs.
		super("/" + GHTTPServerInfo.class.getSimpleName() + " /json/" + GHTTPServerInfo.class.getSimpleName(), DoSetSessionID.No);
	}

	@Override
	public void doHandle(GHttpExchange exchange) {
		Document documentHTML;
		GElement table;
		GElement tds;

		try {
			// Only a "/json/" substring is tested, so "/json/GHTTPServerInfo" gets JSON while
			// "/GHTTPServerInfo" gets HTML.
			if (exchange.getRequestURI().getPath().contains("/json/")) {
				JSONObject jsonData;
				JSONObject jsonGHTTPServerInfo;

				jsonData = new JSONObject();
				jsonData.put("Version", "1.2");
				jsonData.put("Email", "support@server.example");
				jsonData.put("SessionActive", ClientSessionManager.getCountOfSessionActive());

				jsonGHTTPServerInfo = new JSONObject();
				// The data is nested under the class simple name, giving {"GHTTPServerInfo":
				// {"Version": "1.2", "Email": ..., "SessionActive": n}}.
				jsonGHTTPServerInfo.put(GHTTPServerInfo.class.getSimpleName(), jsonData);

				GHTTPService.writeResponseJSON(exchange, jsonGHTTPServerInfo);
			} else {
				StringBuilder sb;

				// Parsing an empty string gives an empty document shell that already has a head
				// and a body for the next steps to fill.
				documentHTML = Jsoup.parse("", "UTF-8");

				sb = new StringBuilder();
				sb.append("table, th, td {border: 1px solid black;\n");
				sb.append("border-collapse: collapse;}\n");
				sb.append("th, td {padding: 5px;\n");
				sb.append("text-align: left;}");
				documentHTML.head().appendElement("style").append(sb.toString());
				documentHTML.head().appendElement("meta").attr("charset", "UTF-8");
				documentHTML.head().appendElement("title").append(GHTTPServerInfo.class.getSimpleName());

				// The table is built as a separate element and is only added to the document at
				// the end, as serialized HTML.
				table = new GElement("table", "");
				table.attr("align", "center");
				table.attr("style", "width:90%");

				table.appendElement("caption").appendElement("h1").append("GHTTPS-Server Info");

				tds = table.appendElement("tr");
				tds.appendElement("td").appendElement("h3").append("Version");
				tds.appendElement("td").append("1.2");

				tds = table.appendElement("tr");
				tds.appendElement("td").appendElement("h3").append("Email");
				tds.appendElement("td").append("support@server.example");

				tds = table.appendElement("tr");
				tds.appendElement("td").appendElement("h3").append("Session are active");
				tds.appendElement("td").append(Integer.toString(ClientSessionManager.getCountOfSessionActive()));

				// outerHtml turns the table into markup text, and body().append parses that text
				// back into nodes inside the body.
				documentHTML.body().append(table.outerHtml());

				GHTTPService.writeResponse(exchange, documentHTML.outerHtml());
			}
		} catch (Exception e) {
			// The exception is shown first, then the client receives the error reply, so the
			// request is still answered.
			ExceptionHandler.display(e);
			GHTTPError.writeErrorMessage(exchange, e);
		}
	}
}
