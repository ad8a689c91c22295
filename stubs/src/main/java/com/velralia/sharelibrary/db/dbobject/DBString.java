// Stand-in for the maker's shared library, which is not available: a text column value.
package com.velralia.sharelibrary.db.dbobject;

public class DBString extends DBObject
{
	private static final long serialVersionUID = 1L;

	private String m_strValue=null;

	public DBString()
	{
	}

	public DBString(String strValue)
	{
		m_strValue=strValue;
	}

	@Override
	public String getString()
	{
		return isValid()?m_strValue:"";
	}

	/**
	 * Null and empty text are no value.
	 */
	@Override
	public boolean isValid()
	{
		return m_strValue!=null && m_strValue.length()>0;
	}

	@Override
	public void setStringValue(String strValue)
	{
		m_strValue=strValue;
	}
}
