/*
 * Starts the test server with two upload handlers: one writes a posted body to a file, the other
 * writes image bodies. The upload helper posts a string body with a chosen Content-Type and
 * returns the response text. The image handler picks a generated name in a subfolder when there is
 * no query, or uses the query as the file name, and turns any GException into the answer
 * "refused". The last tests call GHTTPServer's upload path helpers directly.
 */
package com.velralia.serverlibrary.server.httphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.TestHTTP;
import com.sun.net.httpserver.HttpServer;

import exc.GException;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UploadTest
{
	private static int s_intPort;

	@BeforeAll
	static void start() throws Exception
	{
		// Upload folders are created before the server starts so the handlers have somewhere to
		// write.
		Files.createDirectories(Path.of(GHTTPServer.getStringPathUpload_Image()));
		Files.createDirectories(Path.of("files_upload","files"));
		s_intPort=TestHTTP.startServer();
		HttpServer server=GHTTPServer.getHttpServer();
		server.createContext("/upload/file",new GFileUploadHandler("/upload/file",DoSetSessionID.No)
		{
			@Override
			protected void doHandle(GHttpExchange httpexchange) throws GException
			{
				// The empty folder argument places report.txt directly in files_upload/files; the
				// answer is the written file's path.
				GHTTPService.writeResponse(httpexchange,doWriteFile(httpexchange,"","report.txt"));
			}
		});
		server.createContext("/upload/image",new GUploadImageHandler("/upload/image",DoSetSessionID.No)
		{
			@Override
			protected void doHandle(GHttpExchange httpexchange)
			{
				String strAnswer;
				try
				{
					if(httpexchange.getRequestURI().getQuery()==null)
					{
						// Without a query the image goes under files_upload/images/avatars with a
						// generated name, and its ending comes from the request's Content-Type.
						strAnswer=doWriteImage(httpexchange,"files_upload/images/avatars",generateFileName());
					}
					else
					{
						// With a query such as "banner.jpg" the query is the whole file name, kept
						// as given; a name ending in an unaccepted type is refused.
						strAnswer=doWriteImage_WithoutType(httpexchange,"",httpexchange.getRequestURI().getQuery());
					}
				}
				catch(GException e)
				{
					strAnswer="refused";
				}
				GHTTPService.writeResponse(httpexchange,strAnswer);
			}
		});
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
	}

	private static String upload(String strPath, String strContentType, String strBody) throws Exception
	{
		return TestHTTP.send(TestHTTP.request(s_intPort,strPath).header("Content-Type",strContentType)
				.POST(HttpRequest.BodyPublishers.ofString(strBody))).body();
	}

	@Test
	void writesUploadedFileIntoTheUploadFolder() throws Exception
	{
		String strPath=upload("/upload/file","application/octet-stream","quarterly figures");
		assertTrue(strPath.endsWith("/files_upload/files/report.txt"),strPath);
		assertEquals("quarterly figures",Files.readString(Path.of("files_upload","files","report.txt")));
	}

	@Test
	void writesOnlyJpgJpegAndPngImages() throws Exception
	{
		String strPath=upload("/upload/image","image/png","png bytes");
		// Generated names are two groups of ten lowercase hex digits joined by a hyphen, followed
		// by the ending taken from Content-Type.
		assertTrue(strPath.matches(".*/files_upload/images/avatars/[0-9a-f]{10}-[0-9a-f]{10}\\.png"),strPath);
		assertEquals("png bytes",Files.readString(new File(strPath).toPath()));
		assertTrue(upload("/upload/image","image/jpeg","x").endsWith(".jpeg"));
		// The Content-Type's case is ignored: "image/JPG" gives ".jpg", while "image/jpeg" keeps
		// ".jpeg".
		assertTrue(upload("/upload/image","image/JPG","x").endsWith(".jpg"));

		// GIF is refused on both routes: here by Content-Type, on the next line by the file name
		// in the query.
		assertEquals("refused",upload("/upload/image","image/gif","gif bytes"));
		assertEquals("refused",upload("/upload/image?banner.gif","text/plain","x"));

		String strKept=upload("/upload/image?banner.jpg","image/jpg","jpg bytes");
		assertTrue(strKept.endsWith("/files_upload/images/banner.jpg"),strKept);
		assertEquals("jpg bytes",Files.readString(new File(strKept).toPath()));
	}

	@Test
	void generatedNamesDiffer() throws Exception
	{
		assertNotEquals(GUploadImageHandler.generateFileName(),GUploadImageHandler.generateFileName());
	}

	@Test
	void uploadPathsStayInsideTheirFolder() throws Exception
	{
		assertEquals(new File("files_upload/images/a/b.png"),GHTTPServer.getFileUpload_Image("a/b.png"));
		// The returned File keeps the ".." as given; only where it resolves matters, and
		// "x/../c.txt" still lands inside files.
		assertEquals(new File("files_upload/files/x/../c.txt"),GHTTPServer.getFileUploaded("x/../c.txt"));
		// A name that resolves outside its own folder throws GException, even when the target is
		// the sibling upload folder.
		assertThrows(GException.class,() -> GHTTPServer.getFileUpload_Image("../files/c.txt"));
		assertThrows(GException.class,() -> GHTTPServer.getFileUploaded("x/../../images/b.png"));
		// "files2" shares the prefix "files", so the check has to compare whole path parts; the
		// next line confirms the folder was not created.
		assertThrows(GException.class,() -> GHTTPServer.getFileUploaded("../files2/c.txt"));
		assertFalse(new File("files_upload/files2").exists());
	}
}
