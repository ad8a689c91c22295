/*
 * Checks each GHTTPService writer: the content type, status and body of text, JSON, file, image,
 * jar, PDF and CORS responses, plus the template, redirect and script helpers. OutputHandler maps
 * the {kind} path segment to one writer called through GHttpExchange. A second context, created
 * directly on the HttpServer, calls the overloads that take the raw exchange. Every file writer
 * sends the same temp file, which holds one CSS line, so each file kind is compared to the same
 * text. The server, the handler and the file are created once for the class and removed in stop.
 */
package com.velralia.serverlibrary.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.httpcontext.HTMLImageType;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.support.JSONReturn;
import com.velralia.sharelibrary.db.dbobject.DBString;

import exc.GException;

import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResponseTest
{
	private static int s_intPort;
	/**
	 * Written in start with a CSS rule and deleted in stop.
	 */
	private static File s_file;

	/**
	 * Writes the response that its {kind} segment names.
	 */
	static class OutputHandler extends GHTTPHandler
	{
		OutputHandler()
		{
			super("/out/{kind}",DoSetSessionID.No);
		}

		@Override
		public void doHandle(GHttpExchange httpExchange) throws GException
		{
			switch(httpExchange.getParamValue("kind"))
			{
				// Non-ASCII text checks that the body is encoded in UTF-8, as the content type
				// says.
				case "html" -> GHTTPService.writeResponseHTML(httpExchange,"<p>สวัสดี</p>");
				case "xml" -> GHTTPService.writeResponseXML(httpExchange,"<a>1</a>");
				// An explicit status of 201 lets the test tell that it is used instead of 200.
				case "json" -> GHTTPService.writeResponseJSON(httpExchange,new JSONObject().put("id",7),201);
				case "jsonreturn" -> {
					JSONReturn jsonr=new JSONReturn(httpExchange);
					// With success set, the body is expected to carry StatusCode 200 and the
					// request path.
					jsonr.setSuccess();
					GHTTPService.writeResponseJSON(httpExchange,jsonr);
				}
				// The test expects the object to come back nested under the Data key.
				case "jsondata" -> GHTTPService.writeResponseJSONData(httpExchange,new JSONObject().put("id",8));
				case "file" -> GHTTPService.writeResponseFile(httpExchange,s_file);
				// This writer and the next take the underlying HttpExchange, not the GHttpExchange
				// wrapper.
				case "css" -> GHTTPService.writeResponseCSSFile(httpExchange.getHttpExchange(),s_file);
				case "cssstring" -> GHTTPService.writeResponseCSSString(httpExchange.getHttpExchange(),s_file);
				// Takes the file as a path string, unlike the File overloads.
				case "js" -> GHTTPService.writeResponseJavaScriptFile(httpExchange,s_file.getPath());
				case "image" -> GHTTPService.writeResponseImage(httpExchange,s_file,HTMLImageType.PNG);
				case "jar" -> GHTTPService.writeResponseJAR(httpExchange,s_file);
				// The test expects the request's Origin header to be echoed back.
				case "origin" -> GHTTPService.writeResponse_AccessControlAllowOrigin(httpExchange,"shared");
				case "jsorigin" -> GHTTPService.writeResponseJavaScriptFile_AccessControlAllowOrigin(httpExchange,s_file.getPath());
				case "pdf" -> GHTTPService.writeResponseReport(httpExchange,report());
				default -> GHTTPService.writeResponse(httpExchange,"plain");
			}
		}
	}

	/**
	 * A report with an A4 page size in points, 595 by 842, and one empty page, which is enough for
	 * writeResponseReport to render a PDF.
	 */
	static JasperPrint report()
	{
		JasperPrint jasperPrint=new JasperPrint();
		jasperPrint.setName("Report");
		jasperPrint.setPageWidth(595);
		jasperPrint.setPageHeight(842);
		jasperPrint.addPage(new JRBasePrintPage());
		return jasperPrint;
	}

	@BeforeAll
	static void start() throws Exception
	{
		// Files.writeString returns the path, so the file is created and filled in one step.
		s_file=Files.writeString(Files.createTempFile("response",".bin"),"body { color: red; }").toFile();
		s_intPort=TestHTTP.startServer();
		// Registered after startServer, because startServer clears the routes.
		GHTTPContextRegister.registerHttpHandler(new OutputHandler());
	}

	@AfterAll
	static void stop()
	{
		TestHTTP.stopServer();
		s_file.delete();
	}

	private static HttpResponse<String> get(String strKind) throws Exception
	{
		// Every request carries an Origin header, so the origin case has a value to echo; the
		// other writers are expected to add no CORS header.
		return TestHTTP.send(TestHTTP.request(s_intPort,"/out/"+strKind).header("Origin","https://client.example"));
	}

	private static String contentType(HttpResponse<?> response)
	{
		return response.headers().firstValue("Content-Type").orElse("");
	}

	@Test
	void writesTextResponsesWithTheirTypesAndStatus() throws Exception
	{
		HttpResponse<String> html=get("html");
		assertEquals(200,html.statusCode());
		assertEquals("text/html; charset=UTF-8",contentType(html));
		assertEquals("<p>สวัสดี</p>",html.body());

		assertEquals("text/xml; charset=UTF-8",contentType(get("xml")));

		HttpResponse<String> json=get("json");
		assertEquals(201,json.statusCode());
		assertEquals("application/json; charset=UTF-8",contentType(json));
		assertEquals(7,new JSONObject(json.body()).getInt("id"));

		JSONObject jsonr=new JSONObject(get("jsonreturn").body());
		assertEquals(200,jsonr.getInt("StatusCode"));
		assertEquals("/out/jsonreturn",jsonr.getString("Request"));

		HttpResponse<String> jsondata=get("jsondata");
		assertEquals(200,jsondata.statusCode());
		assertEquals(8,new JSONObject(jsondata.body()).getJSONObject("Data").getInt("id"));
	}

	@Test
	void writesFilesWithTheirTypes() throws Exception
	{
		// Maps each kind to its expected content type; the TreeMap only fixes the order in which
		// the kinds are tried.
		Map<String,String> mapType_Kind=new TreeMap<>(Map.of("file","application/octet-stream","css","text/css; charset=UTF-8",
				"cssstring","text/css; charset=UTF-8","js","application/javascript","image","image/png","jar","application/jar"));
		for(Map.Entry<String,String> entry:mapType_Kind.entrySet())
		{
			HttpResponse<String> response=get(entry.getKey());
			assertEquals(200,response.statusCode(),entry.getKey());
			assertEquals(entry.getValue(),contentType(response),entry.getKey());
			// trim lets a trailing line break pass.
			assertEquals("body { color: red; }",response.body().trim(),entry.getKey());
		}
	}

	@Test
	void fileAndErrorResponsesEndTheExchangeOfAPlainHttpHandler() throws Exception
	{
		// A raw context on the HttpServer that bypasses the route table. Nothing here closes the
		// exchange, so each writer must end it, or the request would hang until the 3 second
		// timeout.
		GHTTPServer.getHttpServer().createContext("/raw",t -> {
			switch(t.getRequestURI().getPath())
			{
				case "/raw/file" -> GHTTPService.writeResponseFile(t,s_file);
				case "/raw/css" -> GHTTPService.writeResponseCSSFile(t,s_file);
				case "/raw/cssstring" -> GHTTPService.writeResponseCSSString(t,s_file);
				case "/raw/js" -> GHTTPService.writeResponseJavaScriptFile(t,s_file);
				case "/raw/jsorigin" -> GHTTPService.writeResponseJavaScriptFile_AccessControlAllowOrigin(t,s_file);
				case "/raw/image" -> GHTTPService.writeResponseImage(t,s_file,HTMLImageType.PNG);
				case "/raw/jar" -> GHTTPService.writeResponseJAR(t,s_file);
				case "/raw/pdf" -> GHTTPService.writeResponseReport(t,report());
				case "/raw/jsonerror" -> GHTTPService.writeResponseError(t,new JSONObject().put("Message","gone"),410);
				default -> GHTTPService.writeResponseError(t,"gone",410);
			}
		});
		for(String strKind:List.of("file","css","cssstring","js","jsorigin","image","jar","pdf","jsonerror","error"))
		{
			HttpResponse<String> response=TestHTTP.send(TestHTTP.request(s_intPort,"/raw/"+strKind).timeout(Duration.ofSeconds(3)));
			// The two kinds ending in error expect 410; all the others expect 200.
			assertEquals(strKind.endsWith("error")?410:200,response.statusCode(),strKind);
		}
	}

	@Test
	void writesPDFReportFromJasperPrint() throws Exception
	{
		HttpResponse<byte[]> response=TestHTTP.client().send(TestHTTP.request(s_intPort,"/out/pdf").build(),HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200,response.statusCode());
		assertEquals("application/pdf",contentType(response));
		// A PDF body starts with the bytes %PDF-.
		byte[] abyHead=new byte[5];
		System.arraycopy(response.body(),0,abyHead,0,5);
		assertArrayEquals("%PDF-".getBytes(StandardCharsets.US_ASCII),abyHead);
		// Content-Length is expected to equal the number of bytes received, so the writer sends a
		// fixed length.
		assertEquals(response.body().length,Integer.parseInt(response.headers().firstValue("Content-Length").orElse("0")));
	}

	@Test
	void allowOriginVariantsEchoTheOriginOrAllowAll() throws Exception
	{
		// origin echoes the request's Origin, jsorigin sends the wildcard, and html sends no such
		// header.
		assertEquals("https://client.example",get("origin").headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		assertEquals("*",get("jsorigin").headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		assertTrue(get("html").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
	}

	@Test
	void templatesGotoURLAndScriptFiles() throws Exception
	{
		// The placeholder is <$name$>, and its HTML-escaped form &lt;$name$&gt; is replaced as
		// well.
		assertEquals("<p>Ann</p><i>Ann</i>",GHTTPService.populateDataValue("<p><$name$></p><i>&lt;$name$&gt;</i>","name","Ann"));
		// A null value replaces the placeholder with nothing.
		assertEquals("<p></p>",GHTTPService.populateDataValue("<p><$name$></p>","name",(String)null));
		assertEquals("<p>Bo</p>",GHTTPService.populateDataValue("<p><$name$></p>","name",new DBString("Bo")));
		Map<String,String> map=new TreeMap<>(Map.of("a","1","b","2"));
		// Keys missing from the map leave their placeholder unchanged.
		assertEquals("1-2-<$c$>",GHTTPService.populateDataValue("<$a$>-<$b$>-<$c$>",map));

		String strGoto=GHTTPService.getHTML_GotoURL("/home?x=1");
		assertTrue(strGoto.contains("window.location.href='/home?x=1';"),strGoto);
		assertTrue(strGoto.startsWith("<html>"),strGoto);
		// An empty URL gives an empty string, not a page.
		assertEquals("",GHTTPService.getHTML_GotoURL(""));

		// readScriptFile is expected to resolve the URI path under the html folder of the working
		// directory, so the script is written there.
		Path pathScript=Path.of("html","scripts","app.js");
		Files.createDirectories(pathScript.getParent());
		Files.writeString(pathScript,"var a = 1;");
		// The content comes back with a line break appended.
		assertEquals("var a = 1;\n",GHTTPService.readScriptFile(URI.create("http://localhost/scripts/app.js")));
		// A path that climbs out of the html folder is refused with GException.
		assertThrows(GException.class,() -> GHTTPService.readScriptFile(URI.create("http://localhost/../pom.xml")));
	}
}
