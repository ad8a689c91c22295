/*
 * Exercises GHttpExchange's mock mode, which runs a handler without a server. newMock with an
 * attribute map records the status, body and URI the handler writes under "Mock-" keys of that
 * map, and takes request parameters from its "parameters" entry. newService builds a service from
 * its class and constructor arguments unless addMockService has registered an instance for that
 * class. The last test checks that default access-control headers are copied onto a mock OPTIONS
 * exchange.
 */
package com.velralia.serverlibrary.server.httphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.session.SessionID;

import exc.GException;

import java.net.URI;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MockTest
{
	public static class Greeter
	{
		private final SessionID m_sessionid;

		public Greeter(SessionID sessionid)
		{
			m_sessionid=sessionid;
		}

		public String greet(String strName)
		{
			// Embeds the session ID, so the test can tell whether newService used the passed ID or
			// a registered mock.
			return "Hello "+strName+" from "+m_sessionid;
		}
	}

	static class GreetHandler extends GHTTPHandler
	{
		GreetHandler()
		{
			super("/greet",DoSetSessionID.No);
		}

		@Override
		public void doHandle(GHttpExchange httpExchange) throws GException
		{
			// The handler code is the same for a real or mocked exchange; only the exchange
			// decides which Greeter instance comes back.
			Greeter greeter=httpExchange.newService(Greeter.class,new SessionID("S-1"));
			GHTTPService.writeResponseJSON(httpExchange,new JSONObject().put("text",greeter.greet(httpExchange.getParamValue("name"))),202);
		}
	}

	@Test
	void runsHandlerWithoutServerAndGivesBackWhatItWrote() throws Exception
	{
		Map<String,Object> mapAttribute=new GMap<>();
		Map<String,Object> mapParameter=new GMap<>();
		mapParameter.put("name","Ann");
		// The mock reads request parameters from this nested map under the key "parameters".
		mapAttribute.put("parameters",mapParameter);
		GreetHandler handler=new GreetHandler();

		GHttpExchange httpExchange=GHttpExchange.newMock(handler,mapAttribute);
		handler.doHandle(httpExchange);

		assertEquals(202,mapAttribute.get("Mock-StatusCode"));
		assertEquals("{\"text\":\"Hello Ann from S-1\"}",GHttpExchange.getMockResponseBody(mapAttribute));
		// The mock URI is built from the handler's path on localhost.
		assertEquals(URI.create("http://localhost/greet"),mapAttribute.get("Mock-URI"));
	}

	@Test
	void mockServiceReplacesTheRealOne() throws Exception
	{
		GHttpExchange httpExchange=GHttpExchange.newMock(RequestAction.GET,"http://localhost/greet");
		Greeter greeterMock=new Greeter(new SessionID("MOCK"));
		// Before any mock is registered, the service is constructed with the SessionID passed
		// here.
		assertEquals("Hello Bo from S-2",httpExchange.newService(Greeter.class,new SessionID("S-2")).greet("Bo"));

		httpExchange.addMockService(Greeter.class,greeterMock);
		// Once registered, the same instance comes back and the constructor arguments are ignored.
		assertSame(greeterMock,httpExchange.newService(Greeter.class,new SessionID("S-2")));
	}

	@Test
	void optionsMockCarriesDefaultAccessControlHeaders() throws Exception
	{
		GHttpExchange.addDefaultResponseAccessControl("Access-Control-Allow-Methods","GET, POST");
		try
		{
			GHttpExchange httpExchange=GHttpExchange.newMock(RequestAction.OPTIONS,URI.create("http://localhost/greet"),DoSetSessionID.No);
			assertEquals("GET, POST",httpExchange.getHttpExchange().getResponseHeaders().getFirst("Access-Control-Allow-Methods"));
		}
		finally
		{
			// The defaults are static, so they are reset here to keep this header out of other
			// tests.
			GHttpExchange.resetDefaultResponseAccessControl();
		}
	}
}
