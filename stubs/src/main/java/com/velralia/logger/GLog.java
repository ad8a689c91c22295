// Stand-in for the maker's logger, which is not available: java.util.logging does the work.
package com.velralia.logger;

import java.util.logging.Logger;

public class GLog
{
	private static final Logger s_logger=Logger.getLogger("com.velralia");

	private GLog()
	{
	}

	public static void info(String strMessage)
	{
		s_logger.info(strMessage);
	}

	public static void severe(String strMessage)
	{
		s_logger.severe(strMessage);
	}
}
