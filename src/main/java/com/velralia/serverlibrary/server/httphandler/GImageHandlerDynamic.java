/*
 * Subclasses pick the image file for each request through getImageName_FullPath. An empty path is
 * answered with the NULL image response and a missing file with a 404 message. Otherwise the file
 * is written with a type taken from its name, and the exchange is closed in every case.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.httpcontext.HTMLImageType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;
import exc.GException;

import java.io.File;
import java.io.IOException;

public abstract class GImageHandlerDynamic implements HttpHandler {

    // ====== member ======
    private String m_strURL = "";

    // ====== constructor ======
    public GImageHandlerDynamic(String strURL) {
        this.m_strURL = strURL;
    }

    // ===== get & set =====
    public String getURL() {
        return m_strURL;
    }

    @Override
    public void handle(HttpExchange httpexchange) throws IOException {
        try {
            GLog.info(httpexchange.getRemoteAddress().getAddress().getHostAddress() + " request \"" + httpexchange.getRequestURI().getPath() + "\"");
            // Wrapped without a session lookup, so the subclass gets parameters, cookies and
            // headers but a null session ID.
            String strPathFileName_Full = getImageName_FullPath(new GHttpExchange(httpexchange, DoSetSessionID.No));
            if (strPathFileName_Full.length() == 0) {
                GHTTPService.writeResponseImage_NULL(httpexchange);
                return;
            }

            File file = GHTTPService.initialFile(strPathFileName_Full);
            if (file.exists() == false) {
                String strText = "404 Error";
                GHTTPError.writeErrorMessage_404(httpexchange, strText);
                // Thrown after the 404 body is written, and then caught below, displayed and
                // wrapped again in a GException.
                throw new GException(strText);
            }
            GHTTPService.writeResponseImage(httpexchange, file, HTMLImageType.getHTMLImageType_ImageName(strPathFileName_Full));
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        } finally {
            // The finally block also covers the early return for an empty path.
            httpexchange.close();
        }
    }

    // ====== abstract ======
    public abstract String getImageName_FullPath(GHttpExchange httpexchange) throws GException;
}
