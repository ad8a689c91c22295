/*
 * Checks that GHTTPBot creates botsearch/robots.txt with a deny-all rule when the file is missing,
 * serves the file at /robots.txt, and picks up later edits to it while the server keeps running.
 */
package com.velralia.serverlibrary.server.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.TestHTTP;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BotTest
{
	@Test
	void createsRobotsFileOnFirstUseAndServesIt() throws Exception
	{
		Path pathRobots=Path.of("botsearch","robots.txt");
		// Deleting the file first makes the handler take the path that creates it.
		Files.deleteIfExists(pathRobots);
		int intPort=TestHTTP.startServer();
		try
		{
			GHTTPContextRegister.registerHttpHandler(new GHTTPBot());

			HttpResponse<String> response=TestHTTP.get(intPort,"/robots.txt");
			assertEquals(200,response.statusCode());
			assertEquals("User-agent: *\nDisallow: /\n",response.body());
			assertEquals("User-agent: *\nDisallow: /\n",Files.readString(pathRobots));

			Files.writeString(pathRobots,"User-agent: *\nAllow: /\n");
			// The edited content is served, so the file is read again on each request rather than
			// kept from the first one.
			assertEquals("User-agent: *\nAllow: /\n",TestHTTP.get(intPort,"/robots.txt").body());
		}
		finally
		{
			TestHTTP.stopServer();
		}
	}
}
