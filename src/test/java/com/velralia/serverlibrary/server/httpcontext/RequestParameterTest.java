/*
 * Checks what GHttpExchange reads from a request: the path segment, the query, repeated
 * parameters, cookies, the client type from the User-Agent, and form, text and JSON bodies.
 * ParameterHandler is registered for both GET and POST on /people/{name} and echoes these values
 * as JSON, so one handler covers both methods. The last two tests attach GParameterFilter to a
 * context created directly on the HttpServer. They check the filter on its own, including that a
 * request is still answered after the filter fails.
 */
package com.velralia.serverlibrary.server.httpcontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.TestHTTP;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.httphandler.RequestAction;

import exc.GException;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestParameterTest
{
	private int m_intPort;

	/**
	 * Answers what the library read from the request, as JSON.
	 */
	static class ParameterHandler extends GHTTPHandler
	{
		ParameterHandler(RequestAction requestaction)
		{
			super(requestaction,"/people/{name}",DoSetSessionID.No);
		}

		@Override
		public void doHandle(GHttpExchange httpExchange) throws GException
		{
			JSONObject json=new JSONObject();
			json.put("name",httpExchange.getParamValue("name"));
			json.put("q",httpExchange.getParamValue("q"));
			json.put("tags",httpExchange.getParamArrayList("tag"));
			json.put("city",httpExchange.getParamValue("city"));
			// A missing cookie comes back as an empty string, so the key stays in the JSON.
			json.put("theme",httpExchange.getCookieValue("theme"));
			json.put("client",httpExchange.getClientType().name());
			json.put("small",httpExchange.isSmallDisplay());
			// Only the JSON body sends address, so the other requests skip the nested reads.
			if(httpExchange.getParamObject("address")!=null)
			{
				json.put("zip",httpExchange.getParamJSONObject("address").getString("zip"));
				json.put("scores",httpExchange.getParamJSONArray("scores").length());
			}
			GHTTPService.writeResponseJSON(httpExchange,json);
		}
	}

	@BeforeEach
	void start() throws Exception
	{
		m_intPort=TestHTTP.startServer();
		GHTTPContextRegister.registerHttpHandler(new ParameterHandler(RequestAction.GET));
		GHTTPContextRegister.registerHttpHandler(new ParameterHandler(RequestAction.POST));
	}

	@AfterEach
	void stop()
	{
		TestHTTP.stopServer();
	}

	private JSONObject post(String strContentType, String strBody) throws Exception
	{
		// Every POST also sends city=Nan in the query, to show how query and body values combine.
		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/people/Bo?city=Nan")
				.header("Content-Type",strContentType).POST(HttpRequest.BodyPublishers.ofString(strBody)));
		assertEquals(200,response.statusCode(),response.body());
		return new JSONObject(response.body());
	}

	@Test
	void readsPathQueryListsCookiesAndClientType() throws Exception
	{
		// %20 in the path and the query decodes to a space, and tag appears twice to give a list.
		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/people/Ann%20Lee?q=x%20y&tag=a&tag=b")
				.header("Cookie","SessionID=s1; theme=dark")
				.header("User-Agent","Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)"));
		JSONObject json=new JSONObject(response.body());
		assertEquals("Ann Lee",json.getString("name"));
		assertEquals("x y",json.getString("q"));
		assertEquals("[\"a\",\"b\"]",json.getJSONArray("tags").toString());
		assertEquals("dark",json.getString("theme"));
		assertEquals("iPhone",json.getString("client"));
		assertTrue(json.getBoolean("small"));

		JSONObject plain=new JSONObject(TestHTTP.get(m_intPort,"/people/Cy?tag=only").body());
		assertEquals("[\"only\"]",plain.getJSONArray("tags").toString());
		assertEquals("PC",plain.getString("client"));
		assertEquals("",plain.getString("theme"));
	}

	@Test
	void cookieValueKeepsItsEqualsSigns() throws Exception
	{
		// The value must not be cut at the first '=' after the name, so both trailing '=' signs
		// have to survive.
		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/people/Ann").header("Cookie","theme=ZGFyaw=="));
		assertEquals("ZGFyaw==",new JSONObject(response.body()).getString("theme"));
	}

	@Test
	void pathValueIsDecodedOnce() throws Exception
	{
		// %2B decodes to +, and a second decoding would turn that + into a space.
		assertEquals("a+b",new JSONObject(TestHTTP.get(m_intPort,"/people/a%2Bb").body()).getString("name"));
	}

	@Test
	void readsFormTextAndJSONBodies() throws Exception
	{
		// + in a form body decodes to a space, and the repeated tag key forms a list.
		JSONObject form=post("application/x-www-form-urlencoded","tag=t1&tag=t2&q=from+form");
		assertEquals("Bo",form.getString("name"));
		assertEquals("Nan",form.getString("city"));
		assertEquals("from form",form.getString("q"));
		assertEquals("[\"t1\",\"t2\"]",form.getJSONArray("tags").toString());

		JSONObject text=post("text/plain; charset=UTF-8","city=Pai");
		// A text/plain body is read like a form. city then has two values, one from the query and
		// one from the body, and getParamValue is expected to return them as a list's text.
		assertEquals("[Nan, Pai]",text.getString("city"));

		// In JSON the body's city replaces the query's, unlike in the text body, and nested
		// objects and arrays stay readable as JSON.
		JSONObject json=post("application/json","{\"city\": \"Loei\",\n \"address\": {\"zip\": \"42000\"}, \"scores\": [1, 2, 3]}");
		assertEquals("Loei",json.getString("city"));
		assertEquals("42000",json.getString("zip"));
		assertEquals(3,json.getInt("scores"));
	}

	@Test
	void malformedJSONBodyIsAnError() throws Exception
	{
		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/people/Bo")
				.header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString("{\"city\": ")));
		// Broken JSON is expected to end in status 500, not in missing parameters.
		assertEquals(500,response.statusCode());
	}

	@Test
	void parameterFilterHandsTheRequestOnWithQueryAndBody() throws Exception
	{
		GHTTPServer.getHttpServer().createContext("/filtered",exchange -> {
			// Built by hand over the raw exchange, it reads the query and body values that the
			// filter parsed before it ran.
			GHttpExchange httpExchange=new GHttpExchange(exchange,DoSetSessionID.No);
			GHTTPService.writeResponse(exchange,httpExchange.getParamValue("q")+"|"+httpExchange.getParamValue("city"));
		}).getFilters().add(new GParameterFilter());

		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/filtered?q=find+me")
				.header("Content-Type","application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("city=Nan")));
		assertEquals(200,response.statusCode());
		assertEquals("find me|Nan",response.body());
	}

	@Test
	void connectionIsAnsweredAfterAParameterFilterError() throws Exception
	{
		GHTTPServer.getHttpServer().createContext("/filtered",exchange -> GHTTPService.writeResponse(exchange,"ok"))
				.getFilters().add(new GParameterFilter());

		HttpResponse<String> error=TestHTTP.send(TestHTTP.request(m_intPort,"/filtered")
				.header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString("{\"city\": ")));
		assertEquals(500,error.statusCode());
		// A later request on the same context is still answered, so the failed filter did not
		// leave the server stuck.
		assertEquals("ok",TestHTTP.get(m_intPort,"/filtered").body());
	}
}
