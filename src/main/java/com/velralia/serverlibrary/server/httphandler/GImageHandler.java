/*
 * Serves one image file, fixed at construction, for every request to this handler. It logs the
 * caller's address and raw path and then closes the exchange.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.httpcontext.HTMLImageType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import exc.ExceptionHandler;
import exc.GException;

import java.io.File;
import java.io.IOException;

public abstract class GImageHandler implements HttpHandler {

    // ====== member ======
    private String m_strURL = "";
    /**
     * An empty path means a request is answered only by closing the exchange, with no image
     * written.
     */
    private String m_strPathFileName_Full = "";
    /**
     * Passed unchanged to writeResponseImage; the type is not derived from the file name here.
     */
    private HTMLImageType m_imagetype = null;

    // ====== constructor ======
    public GImageHandler(String strURL, String strPathFileName_Full, HTMLImageType imagetype) throws GException {
        try {
            this.m_strURL = strURL;
            this.m_strPathFileName_Full = strPathFileName_Full;
            this.m_imagetype = imagetype;
        }catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    // ===== get & set =====
    public String getURL(){
        return m_strURL;
    }

    @Override
    public void handle(HttpExchange httpexchange) throws IOException {
        GLog.info(httpexchange.getRemoteAddress().getAddress().getHostAddress() + " request \"" + httpexchange.getRequestURI().getRawPath() + "\"");
        if (m_strPathFileName_Full.length() > 0) {
            GHTTPService.writeResponseImage(httpexchange,new File(m_strPathFileName_Full),m_imagetype);
        }
        httpexchange.close();
    }

}
