/*
 * Runs a real SessionService on a free port for the whole class and points ClientSocket at it
 * through a system property. Each test then gets a fresh HTTP server with three handlers: /me
 * answers with its session ID, /secure calls verifyCacheData, and /logout calls deleteSessionID.
 * ClientSessionManager is emptied before each test, so counts start at zero. Tests cover finding a
 * session by cookie or header, per-session cache data and logout. They also cover timeout sweeps,
 * including one where the session service cannot be reached, and the server's built-in info pages.
 */
package com.velralia.serverlibrary.server.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.TestHTTP;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.sessionservice.SessionService;
import com.velralia.sharelibrary.session.SessionData;
import com.velralia.sharelibrary.session.SessionID;
import com.velralia.sharelibrary.socket.ClientSocket;

import exc.GException;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionTest
{
	/**
	 * Shared by all tests; isActive shows what the service itself knows, apart from
	 * ClientSessionManager's local table.
	 */
	private static SessionService s_service;
	private int m_intPort;

	@BeforeAll
	static void startSessionService() throws Exception
	{
		// Port 0 lets the service take a free port; getPort then reports the one chosen.
		s_service=new SessionService(0).start();
		// ClientSocket takes its port from this property, so it is set before any session is
		// created.
		System.setProperty(ClientSocket.PROPERTY_PORT,Integer.toString(s_service.getPort()));
	}

	@AfterAll
	static void stopSessionService() throws Exception
	{
		s_service.close();
		System.clearProperty(ClientSocket.PROPERTY_PORT);
	}

	@BeforeEach
	void start() throws Exception
	{
		// Sessions live in static state that outlives each server, so without this reset the
		// counts below would include sessions from earlier tests.
		ClientSessionManager.clearAllSession();
		m_intPort=TestHTTP.startServer();
		// DoSetSessionID.Yes gives the exchange a session ID, found or new, before doHandle runs;
		// /logout uses No and still finds the session from the cookie.
		GHTTPContextRegister.registerHttpHandler(new GHTTPHandler("/me",DoSetSessionID.Yes)
		{
			@Override
			public void doHandle(GHttpExchange httpExchange)
			{
				GHTTPService.writeResponse(httpExchange,httpExchange.getSessionID().getSessionID());
			}
		});
		GHTTPContextRegister.registerHttpHandler(new GHTTPHandler("/secure",DoSetSessionID.Yes)
		{
			@Override
			public void doHandle(GHttpExchange httpExchange) throws GException
			{
				ClientSessionManager.verifyCacheData(httpExchange);
				GHTTPService.writeResponse(httpExchange,"welcome");
			}
		});
		GHTTPContextRegister.registerHttpHandler(new GHTTPHandler("/logout",DoSetSessionID.No)
		{
			@Override
			public void doHandle(GHttpExchange httpExchange) throws GException
			{
				ClientSessionManager.deleteSessionID(httpExchange);
				GHTTPService.writeResponse(httpExchange,"bye");
			}
		});
	}

	@AfterEach
	void stop()
	{
		TestHTTP.stopServer();
	}

	private String newSession() throws Exception
	{
		// A request with no cookie or header gets a new session, and the body is its ID.
		return TestHTTP.get(m_intPort,"/me").body();
	}

	private static void awaitForgotten(String strSessionID) throws Exception
	{
		// Polls up to 100 times, 20 ms apart, so about two seconds, for the service to forget the
		// session before failing.
		for(int i=0;i<100 && s_service.isActive(strSessionID);i++)
		{
			Thread.sleep(20);
		}
		assertFalse(s_service.isActive(strSessionID));
	}

	@Test
	void sameSessionComesBackByCookieOrHeader() throws Exception
	{
		String strSessionID=newSession();
		assertTrue(strSessionID.startsWith("WEB-127.0.0.1-"),strSessionID);
		assertTrue(s_service.isActive(strSessionID));

		// The SessionID cookie is found among other cookies in the same header; the SessionID
		// header works as well.
		assertEquals(strSessionID,TestHTTP.send(TestHTTP.request(m_intPort,"/me").header("Cookie","lang=th; SessionID="+strSessionID)).body());
		assertEquals(strSessionID,TestHTTP.send(TestHTTP.request(m_intPort,"/me").header("SessionID",strSessionID)).body());

		// An unknown ID is not adopted; a new session is made, which is why two sessions are
		// counted.
		String strOther=TestHTTP.send(TestHTTP.request(m_intPort,"/me").header("SessionID","unknown")).body();
		assertNotEquals(strSessionID,strOther);
		assertNotEquals("unknown",strOther);
		assertEquals(2,ClientSessionManager.getCountOfSessionActive());
	}

	@Test
	void cacheDataIsSetReadTestedAndDeleted() throws Exception
	{
		SessionID sessionID=new SessionID(newSession());
		assertFalse(ClientSessionManager.hasCacheData(sessionID));
		// getCacheData throws when nothing is cached, while getCacheData_UnVerify returns null for
		// a missing key.
		assertThrows(GException.class,() -> ClientSessionManager.getCacheData(sessionID));
		assertNull(ClientSessionManager.getCacheData_UnVerify(sessionID,"Cart"));

		ClientSessionManager.setCacheData(sessionID,"user-1");
		// The unnamed value and named keys are kept side by side; deleting "Cart" leaves the
		// unnamed value in place.
		ClientSessionManager.setCacheData(sessionID,"Cart","3 items");
		assertEquals("user-1",ClientSessionManager.getCacheData(sessionID));
		assertEquals("3 items",ClientSessionManager.getCacheData(sessionID,"Cart"));
		assertTrue(ClientSessionManager.hasCacheData(sessionID,"Cart"));

		ClientSessionManager.deleteCacheData(sessionID,"Cart");
		assertFalse(ClientSessionManager.hasCacheData(sessionID,"Cart"));
		assertTrue(ClientSessionManager.hasCacheData(sessionID));
	}

	@Test
	void verifyCacheDataWritesLoginPageWhenNothingIsCached() throws Exception
	{
		String strSessionID=newSession();
		HttpResponse<String> response=TestHTTP.send(TestHTTP.request(m_intPort,"/secure").header("SessionID",strSessionID));
		assertEquals(200,response.statusCode());
		// With nothing cached, verifyCacheData still answers 200 but writes a page whose script
		// deletes the SessionID cookie and sends the browser to /login.
		assertTrue(response.body().contains("document.location.href='/login';"),response.body());
		assertTrue(response.body().contains("deleteCookie('SessionID');"));

		// setCacheData also accepts the ID as a String.
		ClientSessionManager.setCacheData(strSessionID,"user-1");
		assertEquals("welcome",TestHTTP.send(TestHTTP.request(m_intPort,"/secure").header("SessionID",strSessionID)).body());
	}

	@Test
	void deleteSessionIDSaysGoodbyeAndForgetsTheSession() throws Exception
	{
		String strSessionID=newSession();
		ClientSessionManager.setCacheData(strSessionID,"user-1");

		// The service's side of the logout is checked by polling below, not by this reply.
		assertEquals("bye",TestHTTP.send(TestHTTP.request(m_intPort,"/logout").header("Cookie","SessionID="+strSessionID)).body());

		awaitForgotten(strSessionID);
		assertNull(ClientSessionManager.getSessionData(strSessionID));
		assertFalse(ClientSessionManager.hasCacheData(strSessionID));
	}

	@Test
	void clearSessionEndsOnlySessionsIdlePastTheTimeout() throws Exception
	{
		String strActive=newSession();
		// The mock session counts as idle past a timeout of 30, so getSessionData with that
		// timeout returns null for it while the fresh session is found.
		ClientSessionManager.addMockSessionData(new SessionData(new SessionID("WEB-idle")));
		assertEquals(2,ClientSessionManager.getCountOfSessionActive());
		assertNull(ClientSessionManager.getSessionData("WEB-idle",30));

		// Added again so the sweep below has an idle session to remove.
		ClientSessionManager.addMockSessionData(new SessionData(new SessionID("WEB-idle")));
		// clearSession(30) drops only sessions idle past 30; the fresh one stays both locally and
		// on the service.
		ClientSessionManager.clearSession(30);

		assertEquals(1,ClientSessionManager.getCountOfSessionActive());
		assertTrue(s_service.isActive(strActive));
		assertEquals(strActive,ClientSessionManager.getSessionData(strActive,30).getSessionID().getSessionID());
	}

	@Test
	void sweepEndsIdleSessionsWhenTheGoodbyeFails() throws Exception
	{
		ClientSessionManager.addMockSessionData(new SessionData(new SessionID("WEB-idle")));
		// Points ClientSocket at a port where nothing listens, so telling the service fails; the
		// idle session still has to be removed locally.
		System.setProperty(ClientSocket.PROPERTY_PORT,Integer.toString(TestHTTP.freePort()));
		try
		{
			ClientSessionManager.clearSession(30);
		}
		finally
		{
			// Restored in finally so a failure here does not leave later tests talking to the
			// wrong port.
			System.setProperty(ClientSocket.PROPERTY_PORT,Integer.toString(s_service.getPort()));
		}
		assertEquals(0,ClientSessionManager.getCountOfSessionActive());
	}

	@Test
	void timeoutOfZeroEndsNoSession() throws Exception
	{
		ClientSessionManager.addMockSessionData(new SessionData(new SessionID("WEB-idle")));
		// A timeout of 0 ends no session: after 200 ms the idle one is still there. The finally
		// block sets -1 so later tests don't run with 0.
		ClientSessionManager.setTimeoutSession(0);
		try
		{
			Thread.sleep(200);
			assertNotNull(ClientSessionManager.getSessionData("WEB-idle"));
		}
		finally
		{
			ClientSessionManager.setTimeoutSession(-1);
		}
	}

	@Test
	void serverInfoCountsSessionsAndClearAllSessionEmptiesThem() throws Exception
	{
		newSession();
		newSession();

		// These pages are not registered by the test; they come with the server that TestHTTP
		// starts, in HTML and under /json as JSON with a SessionActive count.
		JSONObject info=new JSONObject(TestHTTP.get(m_intPort,"/json/GHTTPServerInfo").body());
		assertEquals(2,info.getJSONObject("GHTTPServerInfo").getInt("SessionActive"));
		assertTrue(TestHTTP.get(m_intPort,"/GHTTPServerInfo").body().contains("Session are active"));

		HttpResponse<String> cleared=TestHTTP.get(m_intPort,"/ClearAllSession");
		assertEquals(200,cleared.statusCode());
		assertTrue(cleared.body().contains("GHTTPS-Server Info"));
		assertEquals(0,new JSONObject(TestHTTP.get(m_intPort,"/json/GHTTPServerInfo").body()).getJSONObject("GHTTPServerInfo").getInt("SessionActive"));

		newSession();
		// /json/ClearAllSession clears before reporting, so the session just made counts as 0.
		assertEquals(0,new JSONObject(TestHTTP.get(m_intPort,"/json/ClearAllSession").body()).getJSONObject("GHTTPServerInfo").getInt("SessionActive"));
	}
}
