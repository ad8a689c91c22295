// Stand-in for the maker's shared library, which is not available: the columns of a data table.
// Each column has an identifier (the data key), a caption (the header value), a preferred width
// (0 hides the column), an alignment and the DBObject class of its values.
package com.velralia.sharelibrary.datatableview;

import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.support.Alignment;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

public class DataTableColumnModel
{
	private final List<TableColumn> m_listTableColumn=new ArrayList<>();
	private final List<Alignment> m_listAlignment=new ArrayList<>();
	private final List<Class<? extends DBObject>> m_listColumnClass=new ArrayList<>();

	public void addColumn(String strIdentifier, String strCaption, int intPreferredWidth, Alignment alignment, Class<? extends DBObject> columnClass)
	{
		TableColumn tablecolumn=new TableColumn(m_listTableColumn.size(),intPreferredWidth);
		tablecolumn.setIdentifier(strIdentifier);
		tablecolumn.setHeaderValue(strCaption);
		m_listTableColumn.add(tablecolumn);
		m_listAlignment.add(alignment);
		m_listColumnClass.add(columnClass);
	}

	public int getColumnCount()
	{
		return m_listTableColumn.size();
	}

	public TableColumn getTableColumn(int intColumn)
	{
		return m_listTableColumn.get(intColumn);
	}

	public Alignment getAlignment(int intColumn)
	{
		return m_listAlignment.get(intColumn);
	}

	public Class<? extends DBObject> getColumnClass(int intColumn)
	{
		return m_listColumnClass.get(intColumn);
	}

	/**
	 * The index of the column with this identifier, or -1.
	 */
	public int getColumnIndex(String strIdentifier)
	{
		for(int i=0;i<m_listTableColumn.size();i++)
		{
			if(m_listTableColumn.get(i).getIdentifier().equals(strIdentifier))
			{
				return i;
			}
		}
		return -1;
	}
}
