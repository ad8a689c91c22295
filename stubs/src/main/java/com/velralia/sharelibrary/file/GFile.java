// Stand-in for the maker's shared library, which is not available: a file with the separator of
// this system.
package com.velralia.sharelibrary.file;

import java.io.File;

public class GFile extends File
{
	private static final long serialVersionUID = 1L;

	public enum CreateNewFile_OnNotExist
	{
		Yes,
		No
	}

	public GFile(String strPath)
	{
		super(prepareSeparator(strPath));
	}

	/**
	 * Both '/' and '\' become this system's separator.
	 */
	public static String prepareSeparator(String strPath)
	{
		return strPath.replace('\\','/').replace('/',File.separatorChar);
	}
}
