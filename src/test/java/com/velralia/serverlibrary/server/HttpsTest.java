/*
 * Runs the server over TLS with a keystore that the JDK keytool builds at test time. The first
 * test checks the HTTPS route and the plain HTTP redirect one port below it. The second expects
 * the constructor to reject empty or blank keystore settings with GException and to leave both
 * ports unbound.
 */
package com.velralia.serverlibrary.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.sharelibrary.support.GUtilities;

import exc.GException;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest
{
	@TempDir
	Path m_pathTemp;

	private String makeKeystore() throws Exception
	{
		// Lives in the per-test temporary folder, so JUnit removes it afterwards.
		String strKeystore=m_pathTemp.resolve("server.jks").toString();
		// The certificate names localhost, the host the client connects to, so the client's TLS
		// host check can match it.
		Process process=new ProcessBuilder(Path.of(System.getProperty("java.home"),"bin","keytool").toString(),
				"-genkeypair","-keystore",strKeystore,"-storetype","JKS","-storepass","storepass","-keypass","storepass",
				"-alias","server","-keyalg","RSA","-dname","CN=localhost","-ext","SAN=dns:localhost","-validity","2")
				.inheritIO().start();
		// Exit code 0 means keytool wrote the keystore; any other code fails the test here rather
		// than later at server start.
		assertEquals(0,process.waitFor());
		return strKeystore;
	}

	/**
	 * A free port whose neighbour below is free too, for the redirect.
	 */
	private static int freePortPair() throws Exception
	{
		// The socket from freePort is already closed, so this method probes the port one below the
		// chosen one and picks again if that port is taken. For example, 50001 is kept only if
		// 50000 can be bound.
		while(true)
		{
			int intPort=TestHTTP.freePort();
			try(ServerSocket socket=new ServerSocket(intPort-1))
			{
				return intPort;
			}
			catch(Exception e)
			{
				// taken: try another
			}
		}
	}

	@Test
	void servesHandlersOverTLSAndRedirectsThePortBelow() throws Exception
	{
		String strKeystore=makeKeystore();
		int intPort=freePortPair();
		// Clears routes left by other test classes, since the GHTTPContextRegister state is
		// static.
		GHTTPContextRegister.resetMapNodeAction();
		GHTTPServer server=new GHTTPServer("https://localhost:"+intPort,"Test",strKeystore,"storepass","storepass",intPort,2,GUtilities.AppType.Server,true);
		GHTTPContextRegister.registerHttpHandler(new GHTTPHandler("/secret",DoSetSessionID.No)
		{
			@Override
			public void doHandle(GHttpExchange httpExchange)
			{
				GHTTPService.writeResponse(httpExchange,"over TLS");
			}
		});
		server.startServer();
		try
		{
			// The client uses the server's own keystore as its trust store, so it accepts exactly
			// this self-signed certificate.
			KeyStore keystore=KeyStore.getInstance("JKS");
			try(FileInputStream fis=new FileInputStream(strKeystore))
			{
				keystore.load(fis,"storepass".toCharArray());
			}
			TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keystore);
			SSLContext sslContext=SSLContext.getInstance("TLS");
			sslContext.init(null,tmf.getTrustManagers(),null);
			HttpClient client=HttpClient.newBuilder().sslContext(sslContext).version(HttpClient.Version.HTTP_1_1).build();

			HttpResponse<String> response=client.send(HttpRequest.newBuilder(URI.create("https://localhost:"+intPort+"/secret")).build(),HttpResponse.BodyHandlers.ofString());
			assertEquals(200,response.statusCode());
			assertEquals("over TLS",response.body());

			// Plain HTTP on the port below is expected to answer 308, with Location set to the
			// base URL given to the constructor and without the request path.
			HttpResponse<String> redirect=client.send(HttpRequest.newBuilder(URI.create("http://localhost:"+(intPort-1)+"/secret")).build(),HttpResponse.BodyHandlers.ofString());
			assertEquals(308,redirect.statusCode());
			assertEquals("https://localhost:"+intPort,redirect.headers().firstValue("Location").orElse(""));
		}
		finally
		{
			// Stops the HTTPS server even when an assertion fails, so its port is freed.
			GHTTPServer.getHttpsServer().stop(0);
		}
	}

	@Test
	void refusesEmptyKeystoreSettingsBeforeBindingAPort() throws Exception
	{
		int intPort=freePortPair();
		GHTTPContextRegister.resetMapNodeAction();
		assertThrows(GException.class,() -> new GHTTPServer("https://localhost","Test","","storepass","keypass",intPort,2,GUtilities.AppType.Server,true));
		assertThrows(GException.class,() -> new GHTTPServer("https://localhost","Test","server.jks","","keypass",intPort,2,GUtilities.AppType.Server,true));
		// A blank key password that is not empty is rejected too; the message starts with the
		// exception's class name.
		GException exc=assertThrows(GException.class,() -> new GHTTPServer("https://localhost","Test","server.jks","storepass"," ",intPort,2,GUtilities.AppType.Server,true));
		assertEquals("exc.GException: Invalid Key Password!!!",exc.getMessage());
		// Binding both ports afterwards shows that the failed constructors left no socket open,
		// because ServerSocket would throw if either port were taken.
		new ServerSocket(intPort).close();
		new ServerSocket(intPort-1).close();
	}
}
