/*
 * Checks how registered handlers are matched to requests: by HTTP method, by literal and {name}
 * path segments, by the base URL prefix and for CORS preflight. It also checks which registrations
 * are refused. Each test starts a fresh server, which clears the route table. stop puts the base
 * URL back to empty, because it is static and would otherwise prefix the next test's routes.
 */
package com.velralia.serverlibrary.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.httphandler.RequestAction;

import exc.GException;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoutingTest
{
	private int m_intPort;

	/**
	 * Answers "METHOD:endpoint:id" so a test sees which handler took the request.
	 */
	static class EchoHandler extends GHTTPHandler
	{
		EchoHandler(RequestAction requestaction, String strEndpoint)
		{
			super(requestaction,strEndpoint,DoSetSessionID.No);
		}

		@Override
		public void doHandle(GHttpExchange httpExchange)
		{
			GHTTPService.writeResponse(httpExchange,getRequestAction()+":"+getEndpoint()+":"+httpExchange.getParamValue("id"));
		}
	}

	@BeforeEach
	void start() throws Exception
	{
		m_intPort=TestHTTP.startServer();
	}

	@AfterEach
	void stop()
	{
		TestHTTP.stopServer();
		GHTTPServer.setBaseURL("");
	}

	@Test
	void routesPathSegmentToHandlerAndAnswers404ForUnknownPath() throws Exception
	{
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/items/{id}"));

		HttpResponse<String> response=TestHTTP.get(m_intPort,"/items/42");
		assertEquals(200,response.statusCode());
		assertEquals("GET:/items/{id}:42",response.body());

		HttpResponse<String> missing=TestHTTP.get(m_intPort,"/nothing/here");
		assertEquals(404,missing.statusCode());
		assertTrue(missing.body().contains("404 Error"));
	}

	@Test
	void routesByMethodLiteralBeforeDynamicAndSeveralEndpoints() throws Exception
	{
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/shop/{id}/info"));
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.POST,"/shop/{id}/info"));
		// An endpoint string holding a space registers two endpoints, /a and /b/c, for the one
		// handler.
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/a /b/c"));

		assertEquals("GET:/shop/{id}/info:7",TestHTTP.get(m_intPort,"/shop/7/info").body());
		assertEquals("POST:/shop/{id}/info:8",TestHTTP.send(TestHTTP.request(m_intPort,"/shop/8/info").POST(HttpRequest.BodyPublishers.noBody())).body());
		// A method with no handler on a known path also gives 404.
		assertEquals(404,TestHTTP.send(TestHTTP.request(m_intPort,"/shop/8/info").DELETE()).statusCode());
		// A path with fewer or more segments than the pattern does not match.
		assertEquals(404,TestHTTP.get(m_intPort,"/shop/7").statusCode());
		assertEquals(404,TestHTTP.get(m_intPort,"/shop/7/info/more").statusCode());
		assertEquals(200,TestHTTP.get(m_intPort,"/a").statusCode());
		assertEquals(200,TestHTTP.get(m_intPort,"/b/c").statusCode());
	}

	@Test
	void keepsSameSegmentNamesUnderDifferentParentsApart() throws Exception
	{
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/users/{id}/edit"));
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.POST,"/groups/{id}/edit"));
		// Only POST is registered under /groups so far, so a GET there must not fall through to
		// the GET handler of /users, which has the same {id}/edit shape.
		assertEquals(404,TestHTTP.get(m_intPort,"/groups/5/edit").statusCode());
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/groups/{id}/edit"));
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/a/x/leaf"));
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/b/x/{id}"));

		assertEquals("GET:/groups/{id}/edit:5",TestHTTP.get(m_intPort,"/groups/5/edit").body());
		assertEquals("GET:/users/{id}/edit:4",TestHTTP.get(m_intPort,"/users/4/edit").body());
		// /b/x/{id} takes the word leaf as its id, because the literal leaf is registered only
		// under /a/x.
		assertEquals("GET:/b/x/{id}:leaf",TestHTTP.get(m_intPort,"/b/x/leaf").body());
		// Likewise, /a/x/9 finds nothing, because /a/x has only a literal child.
		assertEquals(404,TestHTTP.get(m_intPort,"/a/x/9").statusCode());
	}

	@Test
	void baseURLPrefixesRegisteredEndpoints() throws Exception
	{
		// Set before registering, because the prefix is expected to apply when a handler is
		// registered.
		GHTTPServer.setBaseURL("/api");
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/items/{id}"));

		assertEquals("GET:/items/{id}:5",TestHTTP.get(m_intPort,"/api/items/5").body());
		// Without the prefix, the path no longer matches.
		assertEquals(404,TestHTTP.get(m_intPort,"/items/5").statusCode());
	}

	@Test
	void preflightAnswersWithDefaultAccessControlHeaders() throws Exception
	{
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.POST,"/orders"));
		// The default headers are static; the finally block clears them so other tests do not see
		// them.
		GHttpExchange.addDefaultResponseAccessControl("Access-Control-Allow-Origin","*");
		try
		{
			HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/orders")
					.method("OPTIONS",HttpRequest.BodyPublishers.noBody())
					.header("Access-Control-Request-Method","POST"));
			assertEquals(200,response.statusCode());
			assertEquals("",response.body());
			assertEquals("*",response.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		}
		finally
		{
			GHttpExchange.resetDefaultResponseAccessControl();
		}
	}

	@Test
	void refusesDuplicateEndpointAndDynamicBesideLiteral() throws Exception
	{
		GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/users/{id}"));
		// The same method and pattern registered twice is refused.
		assertThrows(GException.class,() -> GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/users/{id}")));
		// A literal segment beside an existing {id} at the same level is refused too, so a segment
		// can never match both.
		assertThrows(GException.class,() -> GHTTPContextRegister.registerHttpHandler(new EchoHandler(RequestAction.GET,"/users/me")));
	}
}
