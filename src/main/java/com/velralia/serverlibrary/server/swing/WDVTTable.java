/*
 * Renders a DataVectorTable as an HTML table in three passes over the column model: a header row,
 * one body row per data row, and a footer row of totals for the columns named in a list. Columns
 * whose preferred width is zero become hidden inputs carrying the text, so the data is still in
 * the page without being shown. Each build appends thead, tbody and tfoot after whatever the
 * element already holds. The rows are read by advancing the table's own cursor.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.collection.GList;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.datatableview.DataTableColumnModel;
import com.velralia.sharelibrary.datatableview.DataVectorRow;
import com.velralia.sharelibrary.datatableview.DataVectorTable;
import com.velralia.sharelibrary.db.dbobject.DBDecimal;
import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.support.Alignment;

import exc.ExceptionHandler;
import exc.GException;

import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

import org.jsoup.nodes.Element;

public class WDVTTable extends GElement {
    /**
     * Supplies both the column model and the rows; while it is null, buildHTMLTable returns
     * without adding anything.
     */
    private DataVectorTable m_dvtDataTable = null;

    /**
     * Creates an empty table element; no sections are added until setDataVectorTable is called.
     */
    public WDVTTable(String strID) {
        super("table", strID);
    }

    public WDVTTable(String strID, DataVectorTable table) throws GException {
        super("table", strID);
        m_dvtDataTable = table;
        buildHTMLTable(new GList<String>());
    }

    /**
     * listSummColName holds column identifiers, not header texts, whose values are totalled into
     * the footer.
     */
    public WDVTTable(String strID,DataVectorTable table, List<String> listSummColName) throws GException {
        super("table", strID);
        m_dvtDataTable = table;
        buildHTMLTable(listSummColName);
    }



    public void setDataVectorTable(DataVectorTable table) throws GException {
        m_dvtDataTable = table;
        buildHTMLTable(new GList<String>());
    }

    public void setDataVectorTable(DataVectorTable table, List<String> listSummColName) throws GException {
        m_dvtDataTable = table;
        buildHTMLTable(listSummColName);
    }


    /**
     * Duplicate names in the list collapse to one map entry, and names that match no column are
     * never summed or shown. Any failure is displayed and then rethrown wrapped in GException, for
     * example a summed column whose values are not DBDecimal.
     */
    public void buildHTMLTable(List<String> listSummColName) throws GException {
        try {
            if (m_dvtDataTable == null) return;
            DataTableColumnModel model = m_dvtDataTable.getDataTableColumnModel();
            int iColCount = model.getColumnCount();
            Map<String, DBDecimal> mapSumm = new GMap<String, DBDecimal>();
            for(String strName: listSummColName) mapSumm.put(strName, new DBDecimal(0.0));

            Element ele = new Element("tr");
            for (int iColInx = 0; iColInx < iColCount; iColInx++) {
                TableColumn tableColumn = model.getTableColumn(iColInx);
                // Header values must be Strings; any other type throws here and surfaces as
                // GException.
                String strText_ColHeader = (String) tableColumn.getHeaderValue();
                if(tableColumn.getPreferredWidth() > 0) {
                    Element eP = ele.appendElement("th").appendElement("p");
                    Alignment align = model.getAlignment(iColInx);
                    if (align == Alignment.Center) eP.attr("align", "center");
                    else if (align == Alignment.Right) eP.attr("align", "right");
                    else eP.attr("align", "left");
                    // append parses the header as markup, while body cells below go in through
                    // appendText, which escapes it.
                    eP.append(strText_ColHeader);
                } else {
                    Element eleInput = ele.appendElement("th").appendElement("input");
                    eleInput.attr("type", "hidden");
                    eleInput.attr("value", strText_ColHeader);
                }

            }
            GElement eleHead = super.appendElement("thead");
            eleHead.append(ele.outerHtml());

            GElement eleBody = super.appendElement("tbody");
            // Rows are consumed by calling next() until it returns false; nothing here rewinds the
            // table, so the cursor position on entry decides which rows appear.
            while (m_dvtDataTable.next()) {
                DataVectorRow row = m_dvtDataTable.getDataRow();
                ele = new Element("tr");
                for (int iColInx = 0; iColInx < iColCount; iColInx++) {
                    DBObject dbObject = row.getDataAtColumnIndex(iColInx);
                    TableColumn tableColumn = model.getTableColumn(iColInx);
                    String strColName = (String) tableColumn.getIdentifier();
                    if(tableColumn.getPreferredWidth() > 0) {
                        Element eP = ele.appendElement("td").appendElement("p");
                        Alignment align = model.getAlignment(iColInx);
                        if (align == Alignment.Center) eP.attr("align", "center");
                        else if (align == Alignment.Right) eP.attr("align", "right");
                        else eP.attr("align", "left");
                        eP.appendText(dbObject.getString());
                    } else {
                        Element eleInput = ele.appendElement("td").appendElement("input");
                        eleInput.attr("type", "hidden");
                        eleInput.attr("value", dbObject.getString());
                    }

                    // Totals are keyed by column identifier, and the cell must be a DBDecimal for
                    // the cast to hold.
                    if (mapSumm.containsKey(strColName))
                        mapSumm.put(strColName, mapSumm.get(strColName).add((DBDecimal) dbObject));
                }
                eleBody.append(ele.outerHtml());
            }

            ele = new Element("tr");
            Element eleLastNonSummCol = null;
            // Example with columns A, B, C, D where B and C are summed: A's cell gets the label, B
            // and C get totals, and D stays empty. If the first column is summed, no label appears
            // at all.
            for (int index = 0; index < iColCount; index++) {
                Element eleCol = ele.appendElement("td");
                String strColName = (String) model.getTableColumn(index).getIdentifier();
                if (mapSumm.containsKey(strColName)) {
                    // The label goes once into the cell before a run of summed columns.
                    if (eleLastNonSummCol != null) eleLastNonSummCol.attr("align", "right").appendElement("b").append("รวม");
                    eleLastNonSummCol = null;
                    int colInx = model.getColumnIndex(strColName);
                    String strSummValue = mapSumm.get(strColName).getStringValue();
                    // The total is written into a fresh instance of the column's own DBObject
                    // class so that it is formatted like the column's other cells; that class
                    // needs a no-argument constructor.
                    Class<?> clsDBObject = model.getColumnClass(colInx);
                    DBObject dbObject = (DBObject) clsDBObject.newInstance();
                    dbObject.setStringValue(strSummValue);
                    eleCol.attr("align", "right").appendElement("b").append(dbObject.getString());
                } else {
                    eleLastNonSummCol = eleCol;
                }
            }
            GElement eleFoot = super.appendElement("tfoot");
            eleFoot.append(ele.outerHtml());
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }
}
