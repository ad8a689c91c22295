/*
 * Turns a slash-separated text value into a DBDate.
 */
package com.velralia.serverlibrary.server.dbobject;

import com.velralia.sharelibrary.db.dbobject.DBDate;

import exc.ExceptionHandler;
import exc.GException;

public class WDBObjectManager {

	private WDBObjectManager(){
		
	}
	
	public static DBDate getDBDate(String strVal)
			throws GException {
		
		try{
			
			String[] strVals = 
					strVal.split("/");
			
			// Parts a/b/c reach DBDate as b, a, c, and any further parts are ignored; fewer than
			// three parts or a null input fail and are rethrown as GException.
			return new DBDate(strVals[1],
					strVals[0],
					strVals[2]);
			
		} catch(Exception exc){
			
			ExceptionHandler.display(exc);
			
			throw new GException(exc);
		}
	}
}
