/*
 * Lists the supported image types with their file-extension labels, and picks one from the ending
 * of a file name.
 */
package com.velralia.serverlibrary.server.httpcontext;

import exc.ExceptionHandler;
import exc.GException;

public enum HTMLImageType{
	
	GIF("gif"), 
	JPEG("jpeg"), 
	PNG("png"), 
	ICON("ico");
	
	private String m_strLabel = 
			"";
	
	private HTMLImageType(String strLabel) {
		
		m_strLabel = 
				strLabel;
	}
	
	public String getLabel() {
		
		return m_strLabel;
	}
	
	public static HTMLImageType getHTMLImageType_ImageName(String strImageName)
			throws GException {
		
		try {
			
			// Checks run in the order GIF, JPEG or "jpg", PNG, ICO. They are case-sensitive and
			// need no dot, so "photo.JPG" fails while "xpng" matches PNG.
			if(strImageName.endsWith(GIF.getLabel())){
				
				return GIF;
			} else if(strImageName.endsWith(JPEG.getLabel()) || 
					strImageName.endsWith("jpg")){
				
				return JPEG;
			} else if(strImageName.endsWith(PNG.getLabel())){
				
				return PNG;
			} else if(strImageName.endsWith(ICON.getLabel())){
				
				return ICON;
			}
			
			// This exception is caught below, logged and wrapped in another GException, and so is
			// the failure from a null name.
			throw new GException("Not support image " + strImageName + "!!!");
			
		} catch(Exception exc){
			
			ExceptionHandler.display(exc);
			
			throw new GException(exc);
		}
	}
}
