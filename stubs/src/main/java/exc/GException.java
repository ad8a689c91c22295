// Stand-in for the maker's shared exception library, which is not available: the checked exception
// that the library throws, wrapping its cause.
package exc;

import java.io.IOException;

public class GException extends IOException
{
	private static final long serialVersionUID = 1L;

	public GException(String strMessage)
	{
		super(strMessage);
	}

	/**
	 * The message is the cause's toString(), e.g. "exc.GException: Invalid Session!!!".
	 */
	public GException(Exception e)
	{
		super(e);
	}
}
