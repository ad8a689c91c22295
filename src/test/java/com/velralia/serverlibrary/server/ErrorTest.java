/*
 * Checks how handler failures reach the client. One handler under /fail/{kind} throws or writes
 * errors of several shapes, and each test reads the response as an HTML page, as JSON, or as a
 * filled template. The error switches on GHTTPError, ErrorMessage and GHTTPServer are static, so
 * reset restores them after every test and no setting leaks into the next test. The server and the
 * handler are created once and shared by all tests in the class.
 */
package com.velralia.serverlibrary.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.html.ErrorMessage;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;

import exc.GException;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ErrorTest
{
	private static int s_intPort;

	@BeforeAll
	static void start() throws Exception
	{
		s_intPort=TestHTTP.startServer();
		// Registered after startServer, because TestHTTP.startServer clears the route table before
		// it creates the server.
		GHTTPContextRegister.registerHttpHandler(new GHTTPHandler("/fail/{kind}",DoSetSessionID.No)
		{
			@Override
			public void doHandle(GHttpExchange httpExchange) throws GException
			{
				switch(httpExchange.getParamValue("kind"))
				{
					// A GException wrapping another; the page is expected to show only the inner
					// message, without the class name.
					case "wrapped" -> throw new GException(new GException("Stock is empty"));
					// A null message; the page is expected to show the fallback text Error!!!.
					case "nomessage" -> throw new GException((String)null);
					// Writes a whole error page with status 410 instead of throwing.
					case "page" -> GHTTPError.writeErrorMessagePage(httpExchange,new GException("Gone away"),410);
					// Reached by /fail/plain. The message holds markup, so the tests can check
					// that it is escaped in HTML but kept raw in JSON and in the template's text.
					default -> throw new GException("Bad <b>input</b>");
				}
			}
		});
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
	}

	@AfterEach
	void reset()
	{
		GHTTPError.setJSONError(false);
		ErrorMessage.setTemplateError("");
		GHTTPServer.setBackTo_Message("");
	}

	@Test
	void writesHTMLErrorBody() throws Exception
	{
		GHTTPServer.setBackTo_Message("<a href=\"/\">Back</a>");
		HttpResponse<String> response=TestHTTP.get(s_intPort,"/fail/plain");
		assertEquals(500,response.statusCode());
		assertEquals("text/html; charset=UTF-8",response.headers().firstValue("Content-Type").orElse(""));
		assertTrue(response.body().contains("<p style=\"color:red;\">Bad &lt;b&gt;input&lt;/b&gt;</p>"),response.body());
		assertTrue(response.body().contains("<a href=\"/\">Back</a>"),response.body());

		String strWrapped=TestHTTP.get(s_intPort,"/fail/wrapped").body();
		assertTrue(strWrapped.contains(">Stock is empty<"),strWrapped);
		assertFalse(strWrapped.contains("GException"),strWrapped);
		assertTrue(TestHTTP.get(s_intPort,"/fail/nomessage").body().contains(">Error!!!<"));
	}

	@Test
	void writesJSONErrorBodyWhenSwitchedOn() throws Exception
	{
		GHTTPError.setJSONError(true);
		HttpResponse<String> response=TestHTTP.get(s_intPort,"/fail/plain");
		assertEquals(500,response.statusCode());
		JSONObject json=new JSONObject(response.body());
		assertTrue(json.getBoolean("Error"));
		assertEquals(500,json.getInt("StatusCode"));
		assertEquals("Bad <b>input</b>",json.getString("Message"));
		assertEquals("/fail/plain",json.getString("Request"));

		// A path with no route also gets a JSON body while the switch is on, with StatusCode 404
		// and the message 404 Error.
		JSONObject missing=new JSONObject(TestHTTP.get(s_intPort,"/nothing").body());
		assertEquals(404,missing.getInt("StatusCode"));
		assertEquals("404 Error",missing.getString("Message"));
	}

	@Test
	void fillsTheTemplatesErrorPane() throws Exception
	{
		ErrorMessage.setTemplateError("<section><h1>Oops</h1><div id=\"ErrorMessagePane\"></div></section>");
		Document document=Jsoup.parse(TestHTTP.get(s_intPort,"/fail/plain").body());
		assertEquals("Oops",document.selectFirst("section > h1").text());
		assertEquals("Bad <b>input</b>",document.getElementById("ErrorMessagePane").text());
		// No child elements means the message was inserted as text, not parsed as markup.
		assertTrue(document.getElementById("ErrorMessagePane").children().isEmpty());
	}

	@Test
	void writesFullErrorPage() throws Exception
	{
		HttpResponse<String> response=TestHTTP.get(s_intPort,"/fail/page");
		assertEquals(410,response.statusCode());
		assertTrue(response.body().startsWith("<html>"),response.body());
		assertTrue(response.body().contains("<title>Error Message</title>"));
		assertTrue(response.body().contains("<meta charset=\"UTF-8\">"));
		assertTrue(response.body().contains(">Gone away<"));
	}
}
