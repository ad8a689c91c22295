/*
 * Writes complete HTTP responses onto JDK HttpServer exchanges and loads and fills HTML templates.
 * Each writer runs the same sequence. It checks with isNull_Response that no Content-length header
 * exists yet, then sets the Content-Type, Date and Content-length headers and calls
 * sendResponseHeaders. Next it writes the body, and in a finally block it calls closeStreams.
 * Failures go to ExceptionHandler and, in most writers, to a 500 error writer. GHttpExchange
 * overloads unwrap to the HttpExchange ones. On the template side, readFile loads text,
 * populateDataValue swaps <$NAME$> placeholders and getHTML_GotoURL builds a redirect page. The
 * only shared state is a per-thread date formatter.
 */
package com.velralia.serverlibrary.server;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.httpcontext.HTMLImageType;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.support.JSONReturn;
import com.velralia.serverlibrary.server.swing.GElement;
import com.velralia.serverlibrary.server.swing.OuterHTML;
import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.file.ServiceGFile;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import exc.ExceptionHandler;
import exc.GException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

/**
 * Has only static members and a private constructor, so callers use it without creating instances.
 */
public class GHTTPService {

    /**
     * Layout of the Date header value: abbreviated weekday, day, abbreviated month, four-digit
     * year, 24-hour time, then zone name.
     */
    private static final String pattern = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final TimeZone gmtTZ = TimeZone.getTimeZone("UTC+7");
    /**
     * SimpleDateFormat keeps mutable state between calls, so each handler thread gets its own
     * instance, built lazily on that thread's first get().
     */
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // Locale.US keeps weekday and month names in English, whatever the JVM's default
            // locale is.
            DateFormat value = new SimpleDateFormat(pattern, Locale.US);
            value.setTimeZone(gmtTZ);

            return value;
        }
    };

    /**
     * Prevents instantiation of this static helper.
     */
    private GHTTPService() {
    }

    /**
     * Each GHttpExchange overload only unwraps with getHttpExchange, so the response logic exists
     * once, in the HttpExchange overloads.
     */
    public static void writeResponse(GHttpExchange httpExchange, String value) {
        writeResponse(httpExchange.getHttpExchange(), value);
    }

    public static void writeResponse_AccessControlAllowOrigin(GHttpExchange httpExchange, String value) {
        writeResponse_AccessControlAllowOrigin(httpExchange.getHttpExchange(), value);
    }

    /**
     * Sends value as an HTML page with status 200, or sends nothing if the exchange already has a
     * response.
     */
    public static void writeResponse(HttpExchange httpExchange, String value) {

        // The stream is taken before the try. closeStreams closes it in the finally block on every
        // path, including when the guard below skips writing.
        OutputStream os = httpExchange.getResponseBody();

        try {

            // Only the first writer on an exchange sends anything. A second call on the same
            // exchange goes straight to closing the streams.
            if (isNull_Response(httpExchange)) {
                // The length is counted in bytes, not characters. A five-character string holding
                // one "é" encodes to six UTF-8 bytes. A null value throws here and takes the 500
                // path.
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int intBytesSize = bytes.length;

                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/html; charset=UTF-8");
                // Headers have to be set before sendResponseHeaders, because that call transmits
                // them. Changes made afterwards never reach the client.
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(intBytesSize));
                // An empty value gives length 0, which HttpServer treats as a chunked body of any
                // length. The close in the finally block then ends it with no content.
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, intBytesSize);

                os.write(bytes);
            }
        } catch (Exception ex) {
            // The order is to display the exception, then try a 500 response, then close the
            // streams in the finally block.
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    /**
     * Same as writeResponse, but it also copies the request's Origin header into
     * Access-Control-Allow-Origin.
     */
    public static void writeResponse_AccessControlAllowOrigin(HttpExchange httpExchange, String value) {
        OutputStream os = httpExchange.getResponseBody();
        try {
            if (isNull_Response(httpExchange)) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int intBytesSize = bytes.length;

                // The caller's own origin is echoed back, so a request sent with Origin X is
                // answered with Allow-Origin X.
                String strOrigin = httpExchange.getRequestHeaders().getFirst("Origin");
                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/html; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Access-Control-Allow-Origin", strOrigin);
                headers.set("Content-length", Long.toString(intBytesSize));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, intBytesSize);
                os.write(bytes);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseHTML(GHttpExchange httpExchange, String value) {
        writeResponse(httpExchange.getHttpExchange(), value);
    }

    /**
     * Produces exactly the same output as writeResponse.
     */
    public static void writeResponseHTML(HttpExchange httpExchange, String value) {
        writeResponse(httpExchange, value);
    }

    public static void writeResponseXML(GHttpExchange httpExchange, String value) {
        writeResponseXML(httpExchange.getHttpExchange(), value);
    }

    /**
     * Same sequence as writeResponse, but the body is labelled as text/xml.
     */
    public static void writeResponseXML(HttpExchange httpExchange, String value) {

        OutputStream os = httpExchange.getResponseBody();

        try {

            if (isNull_Response(httpExchange)) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int intBytesSize = bytes.length;

                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/xml; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(intBytesSize));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, intBytesSize);

                os.write(bytes);
            }

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    /**
     * Uses status 200 as the default.
     */
    public static void writeResponseJSON(GHttpExchange httpExchange, JSONObject jso) {
        writeResponseJSON(httpExchange, jso, HttpURLConnection.HTTP_OK);
    }

    public static void writeResponseJSON(GHttpExchange httpExchange, JSONObject jso, int statusCode) {
        writeResponseJSON(httpExchange.getHttpExchange(), jso, statusCode);
    }

    /**
     * The status comes from the JSONReturn itself. The object is passed on as a JSONObject to the
     * general JSON writer.
     */
    public static void writeResponseJSON(GHttpExchange httpExchange, JSONReturn jsor) {
        writeResponseJSON(httpExchange.getHttpExchange(), jsor, jsor.getStatusCode());
    }

    /**
     * Sends the compact JSON text with the caller's status. For example, statusCode 404 sends a
     * 404 whose body is the JSON.
     */
    public static void writeResponseJSON(HttpExchange httpExchange, JSONObject jso, int statusCode) {

        OutputStream os = httpExchange.getResponseBody();

        try {

            if (isNull_Response(httpExchange)) {
                byte[] bytes = jso.toString().getBytes(StandardCharsets.UTF_8);
                int intBytesSize = bytes.length;

                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/json; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(intBytesSize));
                httpExchange.sendResponseHeaders(statusCode, intBytesSize);

                os.write(bytes);
            }

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseJSONData(GHttpExchange httpExchange, JSONObject jso) throws GException {
        writeResponseJSONData(httpExchange, jso, HttpURLConnection.HTTP_OK);
    }

    /**
     * Wraps jso under the key "Data" in a new JSONReturn. The inner writer catches its own
     * failures, so a GException here can only come from building the JSONReturn or from put.
     */
    public static void writeResponseJSONData(GHttpExchange httpExchange, JSONObject jso, int statusCode) throws GException {

        try {
            JSONReturn jsr = new JSONReturn(httpExchange, false);
            jsr.put("Data", jso);
            writeResponseJSON(httpExchange.getHttpExchange(), jsr, statusCode);
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    public static void writeResponseFile(GHttpExchange httpExchange, File file) {
        writeResponseFile(httpExchange.getHttpExchange(), file);
    }

    /**
     * Streams any file as a binary download with status 200.
     */
    public static void writeResponseFile(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/octet-stream");
                headers.set("Date", dateFormat.get().format(new Date()));
                // Files.size throws NoSuchFileException for a missing file before any header is
                // sent, so the catch still has a clean exchange for the 500. For a regular file,
                // file.length gives the same count.
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                // Files.copy reads the file in buffers straight into the response, so the whole
                // file is never held in memory.
                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }

    }

    public static void writeResponseCSSFile_InnerFile(HttpExchange httpExchange, String inner_file_path) {
        // getSystemResource returns null when the resource is not found, and url.toString then
        // throws. new File(URI) accepts only file: URIs, so a resource packed inside a jar raises
        // IllegalArgumentException. Both happen before any response code runs.
        URL url = ClassLoader.getSystemResource(inner_file_path);
        writeResponseCSSFile(httpExchange, new File(URI.create(url.toString())));
    }

    public static void writeResponseCSSFile(HttpExchange httpExchange, String file_path) {
        File file = new File(file_path);
        writeResponseCSSFile(httpExchange, file);
    }

    /**
     * Sends the file bytes unchanged as CSS, with the size taken from the file system.
     */
    public static void writeResponseCSSFile(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/css; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseCSSString_InnerFile(HttpExchange httpExchange, String inner_file_path) {
        URL url = ClassLoader.getSystemResource(inner_file_path);
        writeResponseCSSString(httpExchange, new File(URI.create(url.toString())));
    }

    public static void writeResponseCSSString(HttpExchange httpExchange, String file_path) {
        File file = new File(file_path);
        writeResponseCSSString(httpExchange, file);
    }

    /**
     * Sends CSS as text re-encoded by readFile, not as the raw file bytes.
     */
    public static void writeResponseCSSString(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {

            if (isNull_Response(httpExchange)) {
                // readFile normalizes line endings and adds a final newline: "a\r\nb" becomes
                // "a\nb\n". The size sent is therefore that of the normalized text and can differ
                // from the file size.
                String strScript = readFile(file);
                byte[] bytes = strScript.getBytes(StandardCharsets.UTF_8);
                int size = bytes.length;

                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/css; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(size));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, size);

                os.write(bytes);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    /**
     * Goes from resource name to path string, then through the String overload to the File
     * overload. The same resource preconditions as the other _InnerFile helpers apply.
     */
    public static void writeResponseJavaScriptFile_InnerFile(GHttpExchange httpExchange, String inner_file_path) {
        URL url = ClassLoader.getSystemResource(inner_file_path);
        writeResponseJavaScriptFile(httpExchange, new File(URI.create(url.toString())).getPath());
    }

    public static void writeResponseJavaScriptFile_InnerFile(HttpExchange httpExchange, String inner_file_path) {
        URL url = ClassLoader.getSystemResource(inner_file_path);
        writeResponseJavaScriptFile(httpExchange, new File(URI.create(url.toString())).getPath());
    }

    public static void writeResponseJavaScriptFile(GHttpExchange httpExchange, String file_path) {
        writeResponseJavaScriptFile(httpExchange.getHttpExchange(), file_path);
    }

    public static void writeResponseJavaScriptFile_AccessControlAllowOrigin(GHttpExchange httpExchange, String file_path) {
        writeResponseJavaScriptFile_AccessControlAllowOrigin(httpExchange.getHttpExchange(), file_path);
    }

    public static void writeResponseJavaScriptFile(HttpExchange httpExchange, String file_path) {
        File file = new File(file_path);
        writeResponseJavaScriptFile(httpExchange, file);
    }

    public static void writeResponseJavaScriptFile_AccessControlAllowOrigin(HttpExchange httpExchange, String file_path) {
        File file = new File(file_path);
        writeResponseJavaScriptFile_AccessControlAllowOrigin(httpExchange, file);
    }

    /**
     * Sends a script file with no cross-origin header.
     */
    public static void writeResponseJavaScriptFile(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/javascript");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    /**
     * Allows any origin with "*", unlike the text writer, which echoes the request's Origin.
     */
    public static void writeResponseJavaScriptFile_AccessControlAllowOrigin(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/javascript");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Access-Control-Allow-Origin", "*");
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseImage(GHttpExchange httpExchange, File file, HTMLImageType imageType) {
        writeResponseImage(httpExchange.getHttpExchange(), file, imageType);
    }

    /**
     * Sends an image file. The subtype comes from the HTMLImageType label.
     */
    public static void writeResponseImage(HttpExchange httpExchange, File file, HTMLImageType imageType) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                // For example, a label of "png" gives the header "image/png".
                headers.set("Content-Type", "image/" + imageType.getLabel());
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    /**
     * Answers with status 400 and no body.
     */
    public static void writeResponseImage_NULL(HttpExchange httpExchange) {
        try {
            if (isNull_Response(httpExchange)) {
                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "image/jpg");
                headers.set("Date", dateFormat.get().format(new Date()));
                // Setting Content-length, even to "0", marks the exchange as answered for
                // isNull_Response, so later writers skip it.
                headers.set("Content-length", "0");
                // A length of -1 tells HttpServer that no response body follows.
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
            }
        } catch (Exception ex) {
            // Unlike the other writers, this one calls neither closeStreams nor the 500 writer.
            // Failures are only displayed.
            ExceptionHandler.display(ex);
        }
    }

    public static void writeResponseReport(GHttpExchange httpExchange, JasperPrint jasperPrint) {
        writeResponseReport(httpExchange.getHttpExchange(), jasperPrint);
    }

    /**
     * Sends a JasperReports print as a PDF.
     */
    public static void writeResponseReport(HttpExchange httpExchange, JasperPrint jasperPrint) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {

                // This byte array only supplies the length. The body itself comes from the second
                // export below, so both exports of the same print must yield the same byte count
                // for the declared length to hold.
                byte[] bytes = JasperExportManager.exportReportToPdf(jasperPrint);
                int intBytesSize = bytes.length;

                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/pdf");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Integer.toString(intBytesSize));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, intBytesSize);

                // Exports straight into the response stream instead of writing the array.
                JasperExportManager.exportReportToPdfStream(jasperPrint, os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseJAR(GHttpExchange httpExchange, File file) {
        writeResponseJAR(httpExchange.getHttpExchange(), file);
    }


    /**
     * Sends a file as a jar download. The size handling is the same as in writeResponseFile.
     */
    public static void writeResponseJAR(HttpExchange httpExchange, File file) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/jar");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(Files.size(file.toPath())));
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());

                Files.copy(file.toPath(), os);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage_500(httpExchange, ex);
        } finally {
            closeStreams(httpExchange);
        }
    }

    public static void writeResponseError(GHttpExchange httpExchange, String errMessage, int errorCode) {
        writeResponseError(httpExchange.getHttpExchange(), errMessage, errorCode);
    }

    /**
     * Sends errMessage as an HTML body with the caller's status code.
     */
    public static void writeResponseError(HttpExchange httpExchange, String errMessage, int errorCode) {

        Headers headers;
        OutputStream os = httpExchange.getResponseBody();

        try {
            if (isNull_Response(httpExchange)) {
                // Removes the three GHTTPError marker strings, so the client never sees them in
                // the text.
                errMessage = errMessage.replace(GHTTPError.MESSAGEERROR_SERVER_01, "");
                errMessage = errMessage.replace(GHTTPError.MESSAGEERROR_SERVER_02, "");
                errMessage = errMessage.replace(GHTTPError.MESSAGEERROR_SERVER_03, "");
                byte[] bytes = errMessage.getBytes(StandardCharsets.UTF_8);

                int intBytesSize = bytes.length;

                headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "text/html; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(intBytesSize));
                // Whatever errorCode the caller passes is sent as the status line.
                httpExchange.sendResponseHeaders(errorCode, intBytesSize);

                os.write(bytes);

            }
        } catch (Exception ex) {
            // Only displays the failure. No 500 response is attempted, because this method is
            // itself the error path.
            ExceptionHandler.display(ex);
        } finally {
            closeStreams(httpExchange);
            // Runs on every path. It logs the stripped text when the guard passed, and the
            // original text when the response had already been written.
            GLog.severe(errMessage);
        }
    }

    /**
     * Sends a JSON error body with the given status and logs its Message field.
     */
    public static void writeResponseError(HttpExchange httpExchange, JSONObject jso, int errorCode) {

        OutputStream os = httpExchange.getResponseBody();

        try {
            // Done before the guard, so the caller's object gains StatusCode even when nothing is
            // sent.
            jso.put("StatusCode", errorCode);
            if (isNull_Response(httpExchange)) {
                byte[] bytes = jso.toString().getBytes(StandardCharsets.UTF_8);
                int intBytesSize = bytes.length;
                Headers headers = httpExchange.getResponseHeaders();
                headers.set("Content-Type", "application/json; charset=UTF-8");
                headers.set("Date", dateFormat.get().format(new Date()));
                headers.set("Content-length", Long.toString(intBytesSize));
                httpExchange.sendResponseHeaders(errorCode, intBytesSize);
                os.write(bytes);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
        } finally {
            closeStreams(httpExchange);
            // org.json getString throws when Message is missing or is not a string. Callers
            // therefore have to supply a string under that key, or this finally block throws.
            GLog.severe(jso.getString("Message"));
        }
    }

    /**
     * An empty path returns "" without touching the disk.
     */
    public static String readHTMLFile(String HTML_FILE) throws GException {
        String HTML_CODE = "";
        if (HTML_FILE.length() > 0) {
            HTML_CODE = readFile(new File(HTML_FILE));
        }
        return HTML_CODE;
    }

    public static String readHTMLFile(File HTML_FILE) throws GException {
        return readFile(HTML_FILE);
    }

    /**
     * The same resource preconditions apply as in writeResponseCSSFile_InnerFile.
     */
    public static String readHTMLFile_InnerFile(String inner_file_path) throws GException {
        URL url = ClassLoader.getSystemResource(inner_file_path);
        return readFile(new File(URI.create(url.toString())));
    }

    /**
     * Pairs the given name with the file's full text in an OuterHTML.
     */
    public static OuterHTML readOuterHTMLFile(String outerHTMLName, String file_path) throws GException {
        return new OuterHTML(outerHTMLName, readFile(new File(file_path)));
    }

    /**
     * getHTMLFile, getFile_InnerFile and getFile all end in initialFile, which delegates to
     * ServiceGFile.getFile.
     */
    public static File getHTMLFile(String file_path) throws GException {
        return getFile(file_path);
    }

    public static File getFile_InnerFile(String inner_file_path) throws GException {
        URL url = ClassLoader.getSystemResource(inner_file_path);
        return getFile(new File(URI.create(url.toString())).getPath());
    }

    public static File getFile(String filePath) throws GException {
        return initialFile(filePath);
    }

    public static String readTextFile(String file_path) throws GException {
        return readFile(new File(file_path));
    }

    public static String readScriptFile(String file_path) throws GException {
        return readFile(new File(file_path));
    }

    /**
     * Maps a request URI to a file under an "html" directory relative to the working directory.
     * Any path that resolves outside that directory is rejected.
     */
    public static String readScriptFile(URI uri) throws GException {

        // For example, the URI path "/js/app.js" gives "html/js/app.js".
        String file_path = "html" + uri.getPath();
        GLog.info("request script \"" + file_path + "\"");
        Path target;
        try {
            // Both paths are made absolute and normalized so that ".." is resolved before the
            // check. "/../conf.txt" becomes a sibling of html and fails startsWith, which leads to
            // a GException. Path.startsWith compares whole name elements, so "htmlx" does not
            // count as inside "html".
            Path base = Paths.get("html").toAbsolutePath().normalize();
            target = Paths.get(file_path).toAbsolutePath().normalize();
            if (!target.startsWith(base)) {
                throw new IllegalArgumentException("script path is outside the html directory: " + file_path);
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
        // Sits outside the try because readFile already wraps its own failures in GException.
        return readFile(target.toFile());
    }

    /**
     * Reads a whole text file as UTF-8, line by line. Any failure, such as a missing file, is
     * displayed and rethrown as GException.
     */
    private static String readFile(File file) throws GException {
        String value = "";
        try {
            // The explicit UTF-8 charset makes the result independent of the platform default
            // encoding.
            BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
            String eachLine;
            StringBuilder strB = new StringBuilder();
            while ((eachLine = in.readLine()) != null) {
                // readLine drops each line terminator and one '\n' is added back, so CRLF becomes
                // LF and the result always ends in '\n'. An empty file yields "".
                strB.append(eachLine).append('\n');
            }
            in.close();
            value = strB.toString();
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
        return value;
    }

    /**
     * Uses the text from dbObject.getString() as the replacement value.
     */
    public static String populateDataValue(String HTML_CODE, String TAG_NAME, DBObject dbObject) throws GException {
        return populateDataValue(HTML_CODE, TAG_NAME, dbObject.getString());
    }

    /**
     * Replaces every "<$TAG$>" in HTML_CODE with DATA_VALUE. If HTML_CODE or TAG_NAME is empty,
     * the code is returned unchanged.
     */
    public static String populateDataValue(String HTML_CODE, String TAG_NAME, String DATA_VALUE) throws GException {
        try {
            if (HTML_CODE.length() > 0 && TAG_NAME.length() > 0) {
                // A null value clears the placeholder instead of inserting the word "null".
                String data_value = (DATA_VALUE == null ? "" : DATA_VALUE);
                // Both the raw and the HTML-escaped forms are replaced. With TAG_NAME "URL" and
                // value "/home", both "<$URL$>" and "&lt;$URL$&gt;" become "/home".
                return HTML_CODE.replace("<$" + TAG_NAME + "$>", data_value)
                        .replace("&lt;$" + TAG_NAME + "$&gt;", data_value);
            } else {
                return HTML_CODE;
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * Applies each map entry as one populateDataValue replacement. An empty template is returned
     * as is.
     */
    public static String populateDataValue(String HTML_CODE, Map<String, String> map) throws GException {

        try {
            String html = HTML_CODE;
            if (html.length() > 0) {
                String key;
                String data_value;
                // Entries are applied in the map's iteration order. If a value contains another
                // key's placeholder, it is replaced only when that key comes later.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    key = entry.getKey();
                    data_value = entry.getValue();
                    data_value = (data_value == null ? "" : data_value);
                    html = html.replace("<$" + key + "$>", data_value)
                            .replace("&lt;$" + key + "$&gt;", data_value);
                }
            }
            return html;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    public static String getHTML_GotoURL(StringBuilder url) throws GException {
        return getHTML_GotoURL(url.toString());
    }

    /**
     * Builds an html > body > script page that sends the browser to URL_Name. An empty name
     * returns "".
     */
    public static String getHTML_GotoURL(String URL_Name) throws GException {
        try {
            String HTML_CODE = "";
            if (URL_Name.length() > 0) {
                StringBuilder script = new StringBuilder();
                // The placeholder is left in the script and filled in below by populateDataValue.
                script.append("window.location.href='<$URL$>';");

                GElement element = new GElement("script", "");
                element.append(script.toString());

                GElement body = new GElement("body", "");
                body.append(element.outerHtml());

                GElement html = new GElement("html", "");
                html.append(body);

                // For example, "/login" turns the script into window.location.href='/login'; and
                // the value is inserted as it is.
                HTML_CODE = GHTTPService.populateDataValue(html.outerHtml(), "URL", URL_Name);

            }
            return HTML_CODE;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * Every file lookup in this class funnels through here to ServiceGFile.getFile.
     */
    public static File initialFile(String filePath) throws GException {
        return ServiceGFile.getFile(filePath);
    }

    // Closing both streams ends the exchange, so the client gets the whole response and a
    // kept-alive connection serves the next request.
    private static void closeStreams(HttpExchange httpExchange) {
        try {
            httpExchange.getRequestBody().close();
            httpExchange.getResponseBody().close();
        } catch (Exception exi) {
            // Close failures are only displayed, so the finally block of a writer never throws.
            ExceptionHandler.display(exi);
        }
    }

    // A response counts as not yet written while no Content-length header has been set.
    private static boolean isNull_Response(HttpExchange httpExchange) {
        // Headers.get returns null only when no value list exists for this name. Any value, even
        // "0", counts as already answered.
        return httpExchange.getResponseHeaders().get("Content-length") == null;
    }

}
