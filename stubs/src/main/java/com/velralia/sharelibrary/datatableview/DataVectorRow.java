// Stand-in for the maker's shared library, which is not available: one row of a data table.
package com.velralia.sharelibrary.datatableview;

import com.velralia.sharelibrary.db.dbobject.DBObject;

import java.util.List;

public class DataVectorRow
{
	private final DataTableColumnModel m_columnmodel;
	private final List<DBObject> m_listData;

	DataVectorRow(DataTableColumnModel columnmodel, List<DBObject> listData)
	{
		m_columnmodel=columnmodel;
		m_listData=listData;
	}

	public DBObject getDataAtColumnIndex(int intColumn)
	{
		return m_listData.get(intColumn);
	}

	public DataTableColumnModel getDataTableColumnModel()
	{
		return m_columnmodel;
	}
}
