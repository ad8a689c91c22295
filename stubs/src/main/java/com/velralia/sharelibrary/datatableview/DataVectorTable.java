// Stand-in for the maker's shared library, which is not available: the rows of a data table, read
// with a cursor that starts before the first row.
package com.velralia.sharelibrary.datatableview;

import com.velralia.sharelibrary.db.dbobject.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataVectorTable
{
	private final DataTableColumnModel m_columnmodel;
	private final List<DataVectorRow> m_listRow=new ArrayList<>();
	private int m_intCursor=-1;

	public DataVectorTable(DataTableColumnModel columnmodel)
	{
		m_columnmodel=columnmodel;
	}

	/**
	 * One value a column, in the columns' order.
	 */
	public void addRow(DBObject... objValues)
	{
		m_listRow.add(new DataVectorRow(m_columnmodel,new ArrayList<>(Arrays.asList(objValues))));
	}

	public DataTableColumnModel getDataTableColumnModel()
	{
		return m_columnmodel;
	}

	public int size()
	{
		return m_listRow.size();
	}

	/**
	 * Moves to the next row; false once past the last.
	 */
	public boolean next()
	{
		if(m_intCursor<m_listRow.size())
		{
			m_intCursor++;
		}
		return m_intCursor<m_listRow.size();
	}

	public DataVectorRow getDataRow()
	{
		return m_listRow.get(m_intCursor);
	}
}
