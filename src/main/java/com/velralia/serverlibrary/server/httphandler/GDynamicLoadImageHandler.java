/*
 * Serves image files from the folder html/<URL>, with the file name taken from the ImageName
 * request parameter. The name also picks the HTMLImageType passed to the image writer. The file is
 * sent only if it resolves inside that folder and exists; otherwise a 404 page names it.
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
import java.net.HttpURLConnection;

public class GDynamicLoadImageHandler implements HttpHandler {
	private String m_strURL = "";
	private DoSetSessionID m_dosetsessionid;
	
	public GDynamicLoadImageHandler(String strURL, DoSetSessionID dosetsessionid) throws GException {
		m_strURL = strURL;
		m_dosetsessionid = dosetsessionid;
	}
	
	public String getURL() {
		return m_strURL;
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		GLog.info(t.getRemoteAddress().getAddress().getHostAddress() + " request \"" + t.getRequestURI().getRawPath() + "\"");
		GHttpExchange httpExchange = new GHttpExchange(t, m_dosetsessionid);
		
		String strTargetPathFile = httpExchange.getParamValue("ImageName");
		// The image type is read from the bare parameter value before that value is turned into a
		// full path.
		HTMLImageType htmlImageType = HTMLImageType.getHTMLImageType_ImageName(strTargetPathFile);
		strTargetPathFile = getPathFileName_Full(strTargetPathFile);

		if (strTargetPathFile.length() > 0) {
			File image = new File(strTargetPathFile);
			// Containment is checked before existence, so a name such as "../x.png" gets the same
			// 404 page whether or not that file exists.
			if (isInsideFolder(new File("html/" + m_strURL), image) && image.exists()) {
				GHTTPService.writeResponseImage(t, image, htmlImageType);
			} else {
				GHTTPError.writeErrorMessagePage(t, "Image not found.<br/>" + image.getName(), HttpURLConnection.HTTP_NOT_FOUND);
			}
		}
		t.close();
	}
	
	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links. A separator is
	 * appended to the base so that, with base "/srv/html/img", a target "/srv/html/imgX/a.png" is
	 * not counted as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Joins the handler URL and the name under html/: URL "img" and name "a.png" give
	 * "html/img/a.png".
	 */
	protected String getPathFileName_Full(String fileName) throws GException {
		try {
			return "html/" + m_strURL + "/" + fileName;
		} catch (Exception err) {
			ExceptionHandler.display(err);
			throw new GException(err);
		}
	}
}
