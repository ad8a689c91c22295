/*
 * Builds a small tree of files on disk, starts the test server and mounts several handlers. These
 * cover a folder on disk, a folder on the class path, a file chosen by an overridden getFile, and
 * external HTML pages. assertServed checks status, Content-Type and the exact body in one call.
 * The tests cover the content type per ending and 404 or 500 for missing files. They also check
 * that a ".." path leaving a served folder ends in a client IOException rather than a reply.
 */
package com.velralia.serverlibrary.server.httphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.TestHTTP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticFileTest
{
	private static int s_intPort;

	@BeforeAll
	static void start() throws Exception
	{
		Files.createDirectories(Path.of("site"));
		Files.writeString(Path.of("site","style.css"),"h1 { color: red; }");
		Files.writeString(Path.of("site","app.js"),"var a = 1;");
		Files.writeString(Path.of("site","index.html"),"<title>Home</title><p>Hi");
		Files.writeString(Path.of("site","notes.txt"),"plain notes");
		Files.createDirectories(Path.of("site","web"));
		Files.writeString(Path.of("site","web","deep.css"),"p { }");
		// Created empty; no test reads a file from html/pages or html/inner.
		Files.createDirectories(Path.of("html","pages"));
		Files.createDirectories(Path.of("html","inner"));
		Files.createDirectories(Path.of("downloads"));
		Files.writeString(Path.of("downloads","manual.txt"),"manual");
		Files.createDirectories(Path.of(GExternalHTML.PATH,"ext"));
		Files.writeString(Path.of(GExternalHTML.PATH,"ext","page.html"),"<p>external</p>");

		s_intPort=TestHTTP.startServer();
		HttpServer server=GHTTPServer.getHttpServer();
		// Serves the site folder under /web, so "/web/web/deep.css" resolves to site/web/deep.css.
		server.createContext("/web",new WebFolder("/web","site"));
		server.createContext("/inner",new GFolderScriptHandler_Inner("/inner"));
		server.createContext("/pages",new GFolderScriptHandler("/pages")
		{
		});
		server.createContext("/downloads",new GFolderFile("/downloads")
		{
			@Override
			public File getFile(HttpExchange t)
			{
				// Drops the leading slash, so "/downloads/manual.txt" maps to the relative file
				// downloads/manual.txt.
				return new File(t.getRequestURI().getPath().substring(1));
			}
		});
		// Both pages are registered, but missing.html is never written, so its path has to give
		// 404.
		GHTTPContextRegister.registerHttpHandler(new GExternalHTML("/ext/page.html"));
		GHTTPContextRegister.registerHttpHandler(new GExternalHTML("/ext/missing.html"));
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
	}

	private static void assertServed(String strPath, String strContentType, String strBody) throws Exception
	{
		HttpResponse<String> response=TestHTTP.get(s_intPort,strPath);
		assertEquals(200,response.statusCode(),strPath);
		assertEquals(strContentType,response.headers().firstValue("Content-Type").orElse(""),strPath);
		assertEquals(strBody,response.body(),strPath);
	}

	@Test
	void webFolderServesEachKindOfFile() throws Exception
	{
		assertServed("/web/style.css","text/css; charset=UTF-8","h1 { color: red; }");
		assertServed("/web/app.js","application/javascript","var a = 1;");
		// An ending without its own type falls back to application/octet-stream.
		assertServed("/web/notes.txt","application/octet-stream","plain notes");
		assertServed("/web/web/deep.css","text/css; charset=UTF-8","p { }");
		// A missing file under WebFolder answers 500, unlike GFolderFile below, which answers 404
		// and names the path.
		assertEquals(500,TestHTTP.get(s_intPort,"/web/missing.css").statusCode());
		HttpResponse<String> html=TestHTTP.get(s_intPort,"/web/index.html");
		// HTML is not returned as written: the test expects the body to start with <html> and the
		// unclosed paragraph to come back closed.
		assertTrue(html.body().startsWith("<html>"),html.body());
		assertTrue(html.body().contains("<title>Home</title>"));
		assertTrue(html.body().contains("<p>Hi</p>"));
	}

	@Test
	void foldersRefusePathLeavingThem() throws Exception
	{
		// Written in the working directory, one level above site, as the target of the ".."
		// requests below.
		Files.writeString(Path.of("secret.txt"),"secret");
		// No reply is expected at all; the client call must fail with IOException for each of the
		// three folder handlers.
		assertThrows(IOException.class,() -> TestHTTP.get(s_intPort,"/web/../secret.txt"));
		assertThrows(IOException.class,() -> TestHTTP.get(s_intPort,"/pages/../../secret.txt"));
		assertThrows(IOException.class,() -> TestHTTP.get(s_intPort,"/inner/../../secret.txt"));
	}

	@Test
	void innerFolderServesFromClassPath() throws Exception
	{
		// These files come from the class path, not from disk, and their bodies end with a
		// newline.
		assertServed("/inner/site.css","text/css; charset=UTF-8","p { margin: 0; }\n");
		// The encoded space in the request path has to be decoded to find the file "print
		// view.css".
		assertServed("/inner/print%20view.css","text/css; charset=UTF-8","p { color: black; }\n");
	}

	@Test
	void folderFileServesOr404() throws Exception
	{
		assertServed("/downloads/manual.txt","application/octet-stream","manual");
		HttpResponse<String> missing=TestHTTP.get(s_intPort,"/downloads/none.txt");
		assertEquals(404,missing.statusCode());
		assertTrue(missing.body().contains("/downloads/none.txt"));
	}

	@Test
	void externalHTMLServesFromExtHTMLOr404() throws Exception
	{
		// The served body has a trailing newline that the file on disk lacks, unlike WebFolder,
		// which returns bytes unchanged.
		assertServed("/ext/page.html","text/html; charset=UTF-8","<p>external</p>\n");
		assertEquals(404,TestHTTP.get(s_intPort,"/ext/missing.html").statusCode());
	}
}
