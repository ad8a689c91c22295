/*
 * Receives uploaded images: handle wraps each request with the configured session setting and
 * passes it to the subclass's doHandle. doHandle can call doWriteImage or doWriteImage_WithoutType
 * to stream the request body into the upload folder. Both writers accept only Content-type values
 * that mention jpg, jpeg or png, and both return the saved file's URI path. generateFileName
 * builds random names made of two hex groups.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;
import exc.GException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Random;

public abstract class GUploadImageHandler implements HttpHandler {

    // ===== member =====
    private String m_strURL = "";
    /**
     * Decides whether GHttpExchange looks up a session for each upload.
     */
    private DoSetSessionID m_dosetsessionid;

    // ===== constructor =====
    public GUploadImageHandler(String strURL, DoSetSessionID dosetsessionid) {
        this.m_strURL = strURL;
        this.m_dosetsessionid = dosetsessionid;
    }

    // ===== get & set =====
    public String getURL() {
        return m_strURL;
    }

    @Override
    public void handle(HttpExchange httpexchange) throws IOException {
        // Logs the configured URL, not the path actually requested.
        GLog.info(httpexchange.getRemoteAddress().getAddress().getHostAddress() + " request \"" + this.m_strURL + "\"");
        doHandle(new GHttpExchange(httpexchange, this.m_dosetsessionid));
    }

    // ===== protected function =====
    protected String doWriteImage(GHttpExchange httpexchange, String strFolder, String strFileName_NoType) throws GException {
        Path path;
        try {
            Headers headers = httpexchange.getHttpExchange().getRequestHeaders();
            String strContentType = "";
            // get returns the list of values, so its toString gives bracketed text such as
            // "[image/png]".
            if (headers.get("Content-type") != null) {
                strContentType = headers.get("Content-type").toString();
            }
            strContentType = strContentType.toLowerCase();
            String strName;
            // The check is a substring test on that text, so any header mentioning jpg, jpeg or
            // png passes, while anything else, or a missing header, throws.
            if ((strContentType.contains("jpg") || strContentType.contains("jpeg") || strContentType.contains("png")) == false) {
                throw new GException("ไฟล์ไม่ถูกต้อง!!!");
            }
            // "[image/jpeg]" reduces to "jpeg"; when extra text such as parameters remains, the
            // fallback below picks png first, then jpeg, then jpg by substring.
            strName = strContentType.replace("[", "").replace("]", "").replace("image/", "").trim();
            if (strName.equals("jpg") == false && strName.equals("jpeg") == false && strName.equals("png") == false) {
                if (strContentType.contains("png")) {
                    strName = "png";
                } else if (strContentType.contains("jpeg")) {
                    strName = "jpeg";
                } else {
                    strName = "jpg";
                }
            }

            if (strFolder.length() > 0) {
                path = GHTTPServer.getPathUpload_Image(strFolder, strFileName_NoType + "." + strName);
            } else {
                path = GHTTPServer.getPathUpload_Image(strFileName_NoType + "." + strName);
            }
            // Reads the request stream to its end and overwrites any existing file with the same
            // name.
            Files.copy(httpexchange.getHttpExchange().getRequestBody(), path, StandardCopyOption.REPLACE_EXISTING);
            // Returns the path component of the saved file's URI.
            return path.toUri().getPath();
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * Applies the same content-type check but keeps strFileName exactly as passed, so the caller
     * supplies any extension.
     */
    protected String doWriteImage_WithoutType(GHttpExchange httpexchange, String strFolder, String strFileName) throws GException {
        Path path;
        try {
            Headers headers = httpexchange.getHttpExchange().getRequestHeaders();
            String strContentType = "";
            if (headers.get("Content-type") != null) {
                strContentType = headers.get("Content-type").toString();
            }
            strContentType = strContentType.toLowerCase();
            if ((strContentType.contains("jpg") || strContentType.contains("jpeg") || strContentType.contains("png")) == false) {
                throw new GException("ไฟล์ไม่ถูกต้อง!!!");
            }

            if (strFolder.length() > 0) {
                path = GHTTPServer.getPathUpload_Image(strFolder, strFileName);
            } else {
                path = GHTTPServer.getPathUpload_Image(strFileName);
            }
            Files.copy(httpexchange.getHttpExchange().getRequestBody(), path, StandardCopyOption.REPLACE_EXISTING);
            return path.toUri().getPath();
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    // ===== abstract =====
    protected abstract void doHandle(GHttpExchange httpexchange) throws GException;

    // ===== static =====
    protected static String generateFileName() throws GException {
        // Each part is five random lowercase letters written as hex character codes, two digits
        // per letter, so a name looks like "6162636465-7677787961", 21 characters in all.
        try {
            String str1 = randomstring();
            String str2 = randomstring();
            return stringToHex(str1) + "-" + stringToHex(str2);
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    private static String randomstring() {
        int iRange = 5;
        byte[] aby = new byte[iRange];
        for (int i = 0; i < iRange; i++) {
            aby[i] = (byte) rand('a', 'z');
        }
        return new String(aby);
    }

    /**
     * Returns a value from lo to hi inclusive, because nextInt(n) gives 0 to n-1; for 'a' to 'z',
     * n is 26.
     */
    private static int rand(int lo, int hi) {
        Random rn = new Random();
        int n = hi - lo + 1;
        int i = rn.nextInt(n);
        if (i < 0) {
            i = -i;
        }
        return lo + i;
    }

    /**
     * Integer.toHexString prints no leading zeros, so the two-digits-per-character length holds
     * only for codes 0x10 to 0xff, which covers the lowercase letters used here.
     */
    private static String stringToHex(String strValue) {
        char[] achr = strValue.toCharArray();
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < achr.length; i++) {
            buff.append(Integer.toHexString(achr[i]));
        }
        return buff.toString();
    }

}
