// Stand-in for the maker's shared library, which is not available: a decimal column value, shown
// with grouping and two decimals.
package com.velralia.sharelibrary.db.dbobject;

import exc.ExceptionHandler;
import exc.GException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DBDecimal extends DBObject
{
	private static final long serialVersionUID = 1L;

	private BigDecimal m_decValue=null;

	public DBDecimal()
	{
	}

	public DBDecimal(double dblValue)
	{
		m_decValue=BigDecimal.valueOf(dblValue);
	}

	/**
	 * A new sum; no value on either side counts as zero.
	 */
	public DBDecimal add(DBDecimal decValue)
	{
		DBDecimal decSum=new DBDecimal();
		decSum.m_decValue=value(this).add(value(decValue));
		return decSum;
	}

	private static BigDecimal value(DBDecimal dec)
	{
		return (dec==null || dec.m_decValue==null)?BigDecimal.ZERO:dec.m_decValue;
	}

	/**
	 * The plain number, e.g. "1234.5", that setStringValue reads back.
	 */
	public String getStringValue()
	{
		return isValid()?m_decValue.toPlainString():"";
	}

	@Override
	public String getString()
	{
		return isValid()?new DecimalFormat("#,##0.00",DecimalFormatSymbols.getInstance(Locale.US)).format(m_decValue):"";
	}

	@Override
	public boolean isValid()
	{
		return m_decValue!=null;
	}

	@Override
	public void setStringValue(String strValue) throws GException
	{
		try
		{
			m_decValue=(strValue==null || strValue.trim().length()==0)?null:new BigDecimal(strValue.trim());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
