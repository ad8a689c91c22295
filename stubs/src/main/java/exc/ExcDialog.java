// Stand-in for the maker's shared exception library, which is not available: the switch that tells
// whether exceptions are shown in a dialog (a server shows none; this stand-in never opens one).
package exc;

public class ExcDialog
{
	public enum Display
	{
		Yes,
		No
	}

	private static Display s_display=Display.Yes;

	private ExcDialog()
	{
	}

	public static void setDisplay(Display display)
	{
		s_display=display;
	}
}
