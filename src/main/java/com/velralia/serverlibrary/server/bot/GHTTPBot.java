/*
 * Answers requests for /robots.txt with the contents of a text file at a relative path. Each
 * request opens that file with the create-if-missing option. An empty file is first filled with a
 * rule set that disallows every crawler from every path and written back. The stored file is then
 * sent as the response.
 */
package com.velralia.serverlibrary.server.bot;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.sharelibrary.file.GFile;
import com.velralia.sharelibrary.file.GTextFile;
import com.velralia.sharelibrary.file.ServiceGFile;

import exc.ExceptionHandler;
import exc.GException;

public class GHTTPBot
extends GHTTPHandler {

	private static final String PATH = 
			"botsearch/robots.txt";
			
	public GHTTPBot(){
		
		super("/robots.txt", 
				DoSetSessionID.No);
	}
			
	@Override
	public void doHandle(GHttpExchange httpExchange)
			throws GException {
		
		try{
			
			GTextFile gtfBOTTable =
					new GTextFile(PATH, 
							GFile.CreateNewFile_OnNotExist.Yes);
			
			if(gtfBOTTable.getTexts().size() <= 0){
				
				gtfBOTTable.addText_NewLine("User-agent: *");
				gtfBOTTable.addText_NewLine("Disallow: /");
				
				gtfBOTTable.writeToStorage(PATH);
			}
			
			GFile gfBOTTable = 
					ServiceGFile.getFile(PATH);
			
			GHTTPService.writeResponseFile(httpExchange, 
					gfBOTTable);
			
		} catch(Exception exc){
			
			// Any failure is logged, and an error response is written in place of the file.
			ExceptionHandler.display(exc);
			GHTTPError.writeErrorMessage(httpExchange, 
					exc);
		}
	}
}
