// Stand-in for the maker's shared library, which is not available: records what kind of program is
// running.
package com.velralia.sharelibrary.support;

public class GUtilities
{
	public enum AppType
	{
		Server
	}

	private static AppType s_apptype=null;

	private GUtilities()
	{
	}

	public static void setApplicationType(AppType apptype)
	{
		s_apptype=apptype;
	}
}
