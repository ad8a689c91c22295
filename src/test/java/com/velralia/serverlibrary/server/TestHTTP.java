/*
 * Helpers shared by the server tests: a free port, a plain HTTP server started the way a caller
 * would start it, and one HTTP/1.1 client whose requests time out after ten seconds.
 */
package com.velralia.serverlibrary.server;

import com.velralia.sharelibrary.support.GUtilities;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Starts a plain HTTP GHTTPServer on a free port, as a caller does, and sends requests to it.
 */
public final class TestHTTP
{
	/**
	 * Forces HTTP/1.1, because HttpClient otherwise defaults to HTTP/2; the one client is reused
	 * for every request.
	 */
	private static final HttpClient s_client=HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private TestHTTP()
	{
	}

	public static int freePort() throws Exception
	{
		// Port 0 lets the operating system pick a port. The socket is closed before returning, so
		// another process could take the port before the server binds it.
		try(ServerSocket socket=new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * GHTTPServer and GHTTPContextRegister keep static state, so the routes are reset first.
	 */
	public static int startServer() throws Exception
	{
		GHTTPContextRegister.resetMapNodeAction();
		int intPort=freePort();
		new GHTTPServer("http://localhost:"+intPort,"Test",intPort,4,GUtilities.AppType.Server,false).startServer();
		return intPort;
	}

	public static void stopServer()
	{
		// Stops only the plain HTTP server; a test that starts HTTPS stops that server itself.
		GHTTPServer.getHttpServer().stop(0);
	}

	public static HttpClient client()
	{
		return s_client;
	}

	public static HttpRequest.Builder request(int intPort, String strPath)
	{
		return HttpRequest.newBuilder(URI.create("http://localhost:"+intPort+strPath)).timeout(Duration.ofSeconds(10));
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return s_client.send(request.build(),HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(int intPort, String strPath) throws Exception
	{
		return send(request(intPort,strPath));
	}
}
