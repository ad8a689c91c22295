// Stand-in for the maker's shared exception library, which is not available: logs an exception
// through java.util.logging.
package exc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionHandler
{
	private static final Logger s_logger=Logger.getLogger("exc");

	private ExceptionHandler()
	{
	}

	public static void display(Exception e)
	{
		s_logger.log(Level.WARNING,String.valueOf(e),e);
	}
}
