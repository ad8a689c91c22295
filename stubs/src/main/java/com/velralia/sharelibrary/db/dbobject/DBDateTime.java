// Stand-in for the maker's shared library, which is not available: a date and time column value,
// written as yyyy-MM-dd HH:mm:ss.
package com.velralia.sharelibrary.db.dbobject;

import exc.ExceptionHandler;
import exc.GException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DBDateTime extends DBObject
{
	private static final long serialVersionUID = 1L;
	private static final DateTimeFormatter s_format=DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

	private LocalDateTime m_dteValue=null;

	public DBDateTime()
	{
	}

	public DBDateTime(String strValue) throws GException
	{
		setStringValue(strValue);
	}

	public static DBDateTime getCurrentDateTime()
	{
		DBDateTime dte=new DBDateTime();
		dte.m_dteValue=LocalDateTime.now();
		return dte;
	}

	/**
	 * Whole minutes from the given time to this one, negative when the given time is later.
	 */
	public int getDiff_Minutes(DBDateTime dteFrom)
	{
		return (int)Duration.between(dteFrom.m_dteValue,m_dteValue).toMinutes();
	}

	@Override
	public String getString()
	{
		return isValid()?m_dteValue.format(s_format):"";
	}

	@Override
	public boolean isValid()
	{
		return m_dteValue!=null;
	}

	@Override
	public void setStringValue(String strValue) throws GException
	{
		try
		{
			m_dteValue=(strValue==null || strValue.trim().length()==0)?null:LocalDateTime.parse(strValue.trim(),s_format);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
