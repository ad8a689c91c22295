/*
 * Writes one fixed byte array to several image files, starts the test server and mounts three
 * image handlers straight on the HttpServer. One serves a fixed file, one takes the name from the
 * request path, and one takes it from the ImageName parameter. Each test fetches raw bytes and
 * checks the status, the Content-Type and that the body equals the written array. The last test
 * checks, without the server, how a file name's ending maps to HTMLImageType.
 */
package com.velralia.serverlibrary.server.httphandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.TestHTTP;
import com.velralia.serverlibrary.server.httpcontext.GParameterFilter;
import com.velralia.serverlibrary.server.httpcontext.HTMLImageType;
import com.sun.net.httpserver.HttpServer;

import exc.GException;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImageHandlerTest
{
	/**
	 * Written to every image file whatever its ending and compared byte for byte with each
	 * response body, so Content-Type has to come from the name or the given type, not from these
	 * bytes.
	 */
	private static final byte[] PNG={(byte)0x89,'P','N','G',13,10,26,10,0,1,2};
	private static int s_intPort;

	@BeforeAll
	static void start() throws Exception
	{
		Files.createDirectories(Path.of("images"));
		Files.write(Path.of("images","logo.png"),PNG);
		Files.createDirectories(Path.of("html","gallery"));
		Files.write(Path.of("html","gallery","cat.gif"),PNG);
		// Lies in html but outside html/gallery, so the gallery handler has to answer 404 for a
		// name that climbs out with "..".
		Files.write(Path.of("html","outside.png"),PNG);

		s_intPort=TestHTTP.startServer();
		HttpServer server=GHTTPServer.getHttpServer();
		server.createContext("/logo",new GImageHandler("/logo","images/logo.png",HTMLImageType.PNG){});
		server.createContext("/photo",new GImageHandlerDynamic("/photo")
		{
			@Override
			public String getImageName_FullPath(GHttpExchange httpExchange)
			{
				// Strips the context prefix: "/photo/logo.png" leaves "/logo.png", mapped to
				// "images/logo.png"; "/photo/" leaves "/" of length 1, so "" is returned and the
				// test expects 400.
				String strName=httpExchange.getRequestURI().getPath().substring("/photo".length());
				return strName.length()>1?"images"+strName:"";
			}
		});
		// The filter is attached to this context only; the gallery tests pass ImageName in the
		// query string and the files are read from html/gallery.
		server.createContext("/gallery",new GDynamicLoadImageHandler("/gallery",DoSetSessionID.No)).getFilters().add(new GParameterFilter());
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
	}

	private static HttpResponse<byte[]> get(String strPath) throws Exception
	{
		return TestHTTP.client().send(TestHTTP.request(s_intPort,strPath).build(),HttpResponse.BodyHandlers.ofByteArray());
	}

	private static void assertImage(String strPath, String strContentType) throws Exception
	{
		HttpResponse<byte[]> response=get(strPath);
		assertEquals(200,response.statusCode(),strPath);
		assertEquals(strContentType,response.headers().firstValue("Content-Type").orElse(""),strPath);
		assertArrayEquals(PNG,response.body(),strPath);
	}

	@Test
	void servesOneImageFile() throws Exception
	{
		assertImage("/logo","image/png");
		// Requested a second time to check that repeated requests to the same handler still return
		// the whole file.
		assertImage("/logo","image/png");
	}

	@Test
	void servesImageNamedByRequestOr400Or404() throws Exception
	{
		assertImage("/photo/logo.png","image/png");
		assertEquals(400,get("/photo/").statusCode());
		assertEquals(404,get("/photo/none.png").statusCode());
	}

	@Test
	void loadsImageNamedByParameterInsideItsFolder() throws Exception
	{
		assertImage("/gallery?ImageName=cat.gif","image/gif");
		assertEquals(404,get("/gallery?ImageName=none.png").statusCode());
		assertEquals(404,get("/gallery?ImageName=../outside.png").statusCode());
	}

	@Test
	void imageTypeComesFromTheNameEnding() throws Exception
	{
		assertEquals(HTMLImageType.JPEG,HTMLImageType.getHTMLImageType_ImageName("a.jpg"));
		assertEquals(HTMLImageType.JPEG,HTMLImageType.getHTMLImageType_ImageName("a.jpeg"));
		assertEquals(HTMLImageType.ICON,HTMLImageType.getHTMLImageType_ImageName("favicon.ico"));
		// An ending with no HTMLImageType raises GException instead of giving a default type.
		assertThrows(GException.class,() -> HTMLImageType.getHTMLImageType_ImageName("a.bmp"));
	}
}
