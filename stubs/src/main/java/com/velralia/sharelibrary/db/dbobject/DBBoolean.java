// Stand-in for the maker's shared library, which is not available: a yes/no column value.
package com.velralia.sharelibrary.db.dbobject;

public class DBBoolean extends DBObject
{
	private static final long serialVersionUID = 1L;

	private Boolean m_bolValue=null;

	public DBBoolean()
	{
	}

	public DBBoolean(boolean bolValue)
	{
		m_bolValue=bolValue;
	}

	/**
	 * No value counts as false.
	 */
	public boolean getBoolean()
	{
		return m_bolValue!=null && m_bolValue;
	}

	@Override
	public String getString()
	{
		return isValid()?m_bolValue.toString():"";
	}

	@Override
	public boolean isValid()
	{
		return m_bolValue!=null;
	}

	@Override
	public void setStringValue(String strValue)
	{
		m_bolValue=(strValue==null || strValue.length()==0)?null:Boolean.valueOf(strValue.trim());
	}
}
