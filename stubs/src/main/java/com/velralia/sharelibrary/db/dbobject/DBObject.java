// Stand-in for the maker's shared library, which is not available: a value read from or written to
// a database column, shown as text.
package com.velralia.sharelibrary.db.dbobject;

import exc.GException;

import java.io.Serializable;

public abstract class DBObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The value as it is shown; an invalid value gives "".
	 */
	public abstract String getString();

	public abstract boolean isValid();

	/**
	 * Reads back the plain text form of the value.
	 */
	public abstract void setStringValue(String strValue) throws GException;

	/**
	 * The shown text with markup characters escaped.
	 */
	public String getHTMLString()
	{
		return getString().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	/**
	 * Text that sorts as the values do.
	 */
	public String getSortString()
	{
		return getString();
	}
}
