// Stand-in for the maker's shared library, which is not available: hands out files by path.
package com.velralia.sharelibrary.file;

import exc.ExceptionHandler;
import exc.GException;

public class ServiceGFile
{
	private ServiceGFile()
	{
	}

	/**
	 * A missing file is not an error: the caller asks the result whether it exists.
	 */
	public static GFile getFile(String strPath) throws GException
	{
		try
		{
			return new GFile(strPath);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
