/*
 * Starts one shared test HTTP server and registers an API handler whose {kind} path segment picks
 * which JSONReturn setter runs, then checks the JSON envelope each choice produces. The call
 * helper fetches a kind and checks that the HTTP status matches both the response code and the
 * body's StatusCode. It also checks that Request echoes the requested path, then returns the
 * parsed body. The server is started once before the first test and stopped once after the last.
 */
package com.velralia.serverlibrary.server.httphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.TestHTTP;
import com.velralia.serverlibrary.server.support.JSONReturn;
import com.velralia.sharelibrary.bean.GBaseBean;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiHandlerTest
{
	/**
	 * Port returned by startServer; every request in the class is sent to it.
	 */
	private static int s_intPort;

	/**
	 * Bean used as both success and error data; the tests expect its getter to show up in the JSON
	 * under the key "name".
	 */
	public static class Person extends GBaseBean
	{
		private static final long serialVersionUID = 1L;

		public String getName()
		{
			return "Ann";
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		s_intPort=TestHTTP.startServer();
		GHTTPContextRegister.registerHttpHandler(new GAPIHandler("/api/{kind}",DoSetSessionID.No)
		{
			@Override
			protected JSONReturn doAction(GHttpExchange httpExchange)
			{
				JSONReturn jsonr=new JSONReturn(httpExchange);
				// getParamValue("kind") gives the segment matched by {kind} in the registered
				// path, so "/api/map" yields "map".
				switch(httpExchange.getParamValue("kind"))
				{
					case "map" -> jsonr.setSuccessData(Map.of("a",1));
					case "keyvalue" -> jsonr.setSuccessData("Count",3);
					case "collection" -> jsonr.setSuccessData(List.of("x","y"));
					case "bean" -> jsonr.setSuccessData(new Person());
					case "json" -> jsonr.setSuccessData(new JSONObject().put("b",2));
					case "error" -> jsonr.setErrorData(404,"Not here");
					case "errorbean" -> jsonr.setErrorData(409,"Taken",new Person());
					// Leaves jsonr as constructed; the test expects status 500 with the message
					// "Error!!!", which is what a JSONReturn carries until a setter runs.
					case "none" -> { }
					// Any other kind, such as "throw", raises here; the last test expects a 500
					// answer whose body contains this message.
					default -> throw new IllegalStateException("Broken handler");
				}
				return jsonr;
			}
		});
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
	}

	private static JSONObject call(String strKind, int intStatus) throws Exception
	{
		HttpResponse<String> response=TestHTTP.get(s_intPort,"/api/"+strKind);
		// Passing the body as the failure message shows the server's answer when the status is
		// wrong.
		assertEquals(intStatus,response.statusCode(),response.body());
		JSONObject json=new JSONObject(response.body());
		assertEquals(intStatus,json.getInt("StatusCode"));
		assertEquals("/api/"+strKind,json.getString("Request"));
		return json;
	}

	@Test
	void answersSuccessDataOfEveryKind() throws Exception
	{
		JSONObject json=call("map",200);
		assertFalse(json.getBoolean("Error"));
		assertEquals(1,json.getJSONObject("Data").getInt("a"));
		// The key/value overload wraps the single pair in a Data object, so Count is read from
		// inside Data.
		assertEquals(3,call("keyvalue",200).getJSONObject("Data").getInt("Count"));
		assertEquals("[\"x\",\"y\"]",call("collection",200).getJSONArray("Data").toString());
		assertEquals("Ann",call("bean",200).getJSONObject("Data").getString("name"));
		assertEquals(2,call("json",200).getJSONObject("Data").getInt("b"));
	}

	@Test
	void answersErrorDataWithItsStatus() throws Exception
	{
		JSONObject json=call("error",404);
		assertTrue(json.getBoolean("Error"));
		assertEquals("Not here",json.getString("Message"));
		// setErrorData without data still sends Data, as an empty object rather than leaving the
		// key out.
		assertTrue(json.getJSONObject("Data").isEmpty());
		assertEquals("Ann",call("errorbean",409).getJSONObject("Data").getString("name"));

		JSONObject untouched=call("none",500);
		assertEquals("Error!!!",untouched.getString("Message"));
		// With a SessionID query parameter the reply echoes it back; without one the key is
		// absent, even though the handler uses DoSetSessionID.No.
		assertEquals("abc",new JSONObject(TestHTTP.get(s_intPort,"/api/none?SessionID=abc").body()).getString("SessionID"));
		assertFalse(untouched.has("SessionID"));
	}

	@Test
	void exceptionBecomesErrorPage() throws Exception
	{
		HttpResponse<String> response=TestHTTP.get(s_intPort,"/api/throw");
		assertEquals(500,response.statusCode());
		assertTrue(response.body().contains("Broken handler"),response.body());
	}
}
