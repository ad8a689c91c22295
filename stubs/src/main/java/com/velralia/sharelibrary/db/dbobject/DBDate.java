// Stand-in for the maker's shared library, which is not available: a date column value, shown as
// dd/MM/yyyy and sorted as yyyyMMdd.
package com.velralia.sharelibrary.db.dbobject;

import exc.ExceptionHandler;
import exc.GException;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DBDate extends DBObject
{
	private static final long serialVersionUID = 1L;
	private static final DateTimeFormatter s_formatDisplay=DateTimeFormatter.ofPattern("dd/MM/uuuu");
	private static final DateTimeFormatter s_formatSort=DateTimeFormatter.ofPattern("uuuuMMdd");

	private LocalDate m_dteValue=null;

	public DBDate()
	{
	}

	/**
	 * An impossible date, such as day 31 of April, is refused.
	 */
	public DBDate(String strDay, String strMonth, String strYear) throws GException
	{
		try
		{
			m_dteValue=LocalDate.of(Integer.parseInt(strYear.trim()),Integer.parseInt(strMonth.trim()),Integer.parseInt(strDay.trim()));
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}

	public static DBDate getCurrentDate()
	{
		DBDate dte=new DBDate();
		dte.m_dteValue=LocalDate.now();
		return dte;
	}

	public String getString(DateFormat dateformat)
	{
		return isValid()?dateformat.format(Date.from(m_dteValue.atStartOfDay(ZoneId.systemDefault()).toInstant())):"";
	}

	@Override
	public String getString()
	{
		return isValid()?m_dteValue.format(s_formatDisplay):"";
	}

	@Override
	public String getSortString()
	{
		return isValid()?m_dteValue.format(s_formatSort):"";
	}

	@Override
	public boolean isValid()
	{
		return m_dteValue!=null;
	}

	/**
	 * Reads dd/MM/yyyy.
	 */
	@Override
	public void setStringValue(String strValue) throws GException
	{
		try
		{
			m_dteValue=(strValue==null || strValue.trim().length()==0)?null:LocalDate.parse(strValue.trim(),s_formatDisplay);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
