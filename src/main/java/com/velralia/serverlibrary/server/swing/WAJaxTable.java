/*
 * Builds an HTML table wired to the jQuery DataTables plugin, which fills its rows by requesting
 * JSON from an Ajax address. Construction styles the table and appends a script that starts
 * DataTables on the table's id, with options made from the column model. It then adds a header row
 * with one cell per column and an empty footer. The static getAjaxData methods produce the
 * matching JSON from a DataVectorTable, so the column keys written into the script must equal the
 * keys in the data. DBDate columns are sent as an object with display and sortstring parts, so the
 * table shows one text and sorts by another.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.datatableview.DataTableColumnModel;
import com.velralia.sharelibrary.datatableview.DataVectorRow;
import com.velralia.sharelibrary.datatableview.DataVectorTable;
import com.velralia.sharelibrary.db.dbobject.DBDate;
import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.support.Alignment;

import exc.ExceptionHandler;
import exc.GException;

import javax.swing.table.TableColumn;

public class WAJaxTable extends WTable {

    /**
     * The address that DataTables requests row data from; it is written verbatim into the script.
     */
    protected String m_strAjaxLinkData;
    protected DataTableColumnModel m_columnmodel;

    public WAJaxTable(String id, String ajaxLinkData, DataTableColumnModel columnmodel) throws GException {
        super(id);
        init00(ajaxLinkData, columnmodel, StringDisplay.HTML);
    }

    public WAJaxTable(String id, String ajaxLinkData, DataTableColumnModel columnmodel, StringDisplay stringdisplay) throws GException {
        super(id);
        init00(ajaxLinkData, columnmodel, stringdisplay);
    }

    /**
     * The fields must be set before buildTableLayout, because the script and header built there
     * read them.
     */
    public void init00(String ajaxLinkData, DataTableColumnModel columnmodel, StringDisplay stringdisplay) throws GException {
        try {
            m_strAjaxLinkData = ajaxLinkData;
            m_columnmodel = columnmodel;
            m_stringdisplay = stringdisplay;

            buildTableLayout();

        } catch (Exception ex) {
            // Any failure, including a GException thrown further in, is shown through
            // ExceptionHandler and rethrown wrapped in a new GException.
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    private void buildTableLayout() throws GException {
        try {
            super.attr("cellspacing", "0");
            super.attr("width", "100%");
            super.addClass("table");
            super.addClass("table-striped");
            super.addClass("table-bordered");

            // The script is appended inside the table before the header and footer; it runs on
            // document ready, when the table with this id is in the page.
            String script = getAjaxScript();
            super.append(script);

            if (m_columnmodel.getColumnCount() <= 0) {
                throw new GException("Invalid ColumnModel!");
            }

            // Header cells follow the column model's order, so header cell n lines up with
            // DataTables column n.
            WTHeader headercolumn = new WTHeader();
            int col_count = m_columnmodel.getColumnCount();
            for (int col = 0; col < col_count; col++) {
                String headervalue = (String) m_columnmodel.getTableColumn(col).getHeaderValue();
                Alignment alignment = m_columnmodel.getAlignment(col);
                headercolumn.addColumn(headervalue, alignment);
            }
            super.setHeaderColumn(headercolumn);

            WTFooter footer = new WTFooter();
            super.setFooter(footer);

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    protected String getAjaxScript() throws GException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<script>\n");
            sb.append("$(document).ready(function() {\n");
            // The script finds the table only if m_strID holds the table's id attribute.
            sb.append("$('#").append(m_strID).append("').DataTable( {\n");
            sb.append(getAjaxDataTableModel(m_strAjaxLinkData, m_columnmodel)).append('\n');
            sb.append("});});\n");
            sb.append("</script>\n");

            return sb.toString();

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * Produces the body of the DataTables options object: processing shows a busy indicator, ajax
     * gives the data address, scrollX turns on horizontal scrolling, and the column list follows.
     */
    public static String getAjaxDataTableModel(String ajaxLinkData, DataTableColumnModel columnmodel) throws GException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\"processing\": true,\n");
            sb.append("\"ajax\": \"").append(ajaxLinkData).append("\",\n");
            sb.append("\"scrollX\": ").append("true,\n");

            sb.append(WAJaxTable.getAjaxColumnModel(columnmodel)).append('\n');

            return sb.toString();

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    private String getAjaxColumnModel() throws GException {
        return getAjaxColumnModel(m_columnmodel);
    }

    /**
     * Writes one columns entry per model column, keyed by the column identifier. A column with a
     * positive preferred width stays visible, and a DBDate column maps display to name.display and
     * sorting to name.sortstring. A column whose width is zero or less gets a plain entry plus a
     * columnDefs entry, addressed by index, that hides it and leaves it out of search.
     */
    public static String getAjaxColumnModel(DataTableColumnModel columnmodel) throws GException {
        try {
            if (columnmodel.getColumnCount() <= 0) {
                throw new GException("Invalid ColumnModel!");
            }

            StringBuilder sb_c = new StringBuilder();
            StringBuilder sb_d = new StringBuilder();

            int col_count = columnmodel.getColumnCount();
            for (int column = 0; column < col_count; column++) {
                TableColumn tablecolumn = columnmodel.getTableColumn(column);
                Class columnClass = columnmodel.getColumnClass(column);
                // The identifier must be a String, because it is the key the JSON rows use for
                // this column.
                String dataIndexOrName = (String) tablecolumn.getIdentifier();

                if (tablecolumn.getPreferredWidth() > 0) {
                    if (columnClass.getName().compareTo(DBDate.class.getName()) == 0) {
                        sb_c.append("{\"data\": {_: \"").append(dataIndexOrName).append(".display\", sort: \"").append(dataIndexOrName).append(".sortstring\"}},\n");
                    } else {
                        sb_c.append("{\"data\": \"").append(dataIndexOrName).append("\"},\n");
                    }
                } else {
                    sb_c.append("{\"data\": \"").append(dataIndexOrName).append("\"},\n");
                    sb_d.append("{\"targets\": [").append(column).append("], \"visible\": false, \"searchable\": false},\n");
                }
            }

            // Drops the trailing ",\n" of the last entry; the builder is never empty here, because
            // the model has at least one column.
            sb_c = new StringBuilder(sb_c.substring(0, sb_c.length() - 2));
            if (sb_d.length() > 0) {
                sb_d = new StringBuilder(sb_d.substring(0, sb_d.length() - 2));
            }

            // E.g. "id" with width 0 and "name" with width 100 give "columns": [{"data":
            // "id"},\n{"data": "name"}], then "columnDefs": [{"targets": [0], "visible": false,
            // "searchable": false}].
            StringBuilder sb = new StringBuilder();
            sb.append("\"columns\": [").append(sb_c).append(']');
            if (sb_d.length() > 0) {
                sb.append(",\n");
                sb.append("\"columnDefs\": [").append(sb_d).append("]\n");
            } else {
                sb.append('\n');
            }

            return sb.toString();

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * Uses draw 1 and HTML display, for callers that do not track DataTables request counters.
     */
    public static String getAjaxData(DataVectorTable dataVectorTable) throws GException {
        return getAjaxData(dataVectorTable, 1, StringDisplay.HTML);
    }

    public static String getAjaxData(DataVectorTable dataVectorTable, StringDisplay stringdisplay) throws GException {
        return getAjaxData(dataVectorTable, 1, stringdisplay);
    }

    /**
     * Returns JSON with the draw counter echoed back, recordsTotal and recordsFiltered both set to
     * the row count because no filtering happens here, and a data array with one object per row.
     * Keys come from the table's column identifiers, every value is a string, and a DBDate value
     * becomes an object with display and sortstring. Rows are read through next(), so the table's
     * cursor advances.
     */
    public static String getAjaxData(DataVectorTable dataVectorTable, int draw, StringDisplay stringdisplay) throws GException {
        try {
            int row_count = dataVectorTable.size();

            StringBuilder sb = new StringBuilder();
            sb.append("{\"draw\": ").append(draw).append(",\n");
            sb.append("\"recordsTotal\": ").append(row_count).append(",\n");
            sb.append("\"recordsFiltered\": ").append(row_count).append(",\n");
            sb.append("\"data\": ").append("[\n");

            DataVectorRow datarow;
            DBObject dbObject;
            Class columnClass;
            String dataIndexOrName;
            DataTableColumnModel columnmodel_Ref = dataVectorTable.getDataTableColumnModel();

            int col_count = columnmodel_Ref.getColumnCount();
            while (dataVectorTable.next()) {
                datarow = dataVectorTable.getDataRow();
                sb.append("{");

                for (int col = 0; col < col_count; col++) {
                    // The class comes from the row's own model while the key comes from the
                    // table's model, so both must list columns in the same order.
                    columnClass = datarow.getDataTableColumnModel().getColumnClass(col);
                    dbObject = datarow.getDataAtColumnIndex(col);
                    dataIndexOrName = (String) columnmodel_Ref.getTableColumn(col).getIdentifier();
                    if (columnClass.getName().compareTo(DBDate.class.getName()) == 0) {
                        sb.append("\"").append(escapeJson(dataIndexOrName)).append("\": {\"display\": \"").append(escapeJson(getString(dbObject, stringdisplay))).append("\", \"sortstring\": \"").append(escapeJson(dbObject.getSortString())).append("\"},");
                    } else {
                        sb.append("\"").append(escapeJson(dataIndexOrName)).append("\": ").append("\"").append(escapeJson(getString(dbObject, stringdisplay))).append("\",");
                    }
                }
                // Removes the comma after the row's last value before closing the object, e.g.
                // {"a": "1","b": "2", becomes {"a": "1","b": "2"}.
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                sb.append("},\n");
            }

            // Trims the ",\n" after the last row; with no rows the array stays "[\n" and closes as
            // "[\n]}".
            if (row_count > 0) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 2));
            }
            sb.append("]}");

            return sb.toString();

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    private static String escapeJson(Object value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Works like getAjaxData but keys each value by its column index, e.g. "0" and "1", for
     * DataTables set up with numbered data keys.
     */
    public static String getAjaxData_ColumnIndex(DataVectorTable dataVectorTable, int draw) throws GException {
        return getAjaxData_ColumnIndex(dataVectorTable, draw, StringDisplay.HTML);
    }

    public static String getAjaxData_ColumnIndex(DataVectorTable dataVectorTable, int draw, StringDisplay stringdisplay) throws GException {
        try {
            int row_count = dataVectorTable.size();

            StringBuilder sb = new StringBuilder();
            sb.append("{\"draw\": ").append(draw).append(",\n");
            sb.append("\"recordsTotal\": ").append(row_count).append(",\n");
            sb.append("\"recordsFiltered\": ").append(row_count).append(",\n");
            sb.append("\"data\": ").append("[\n");

            DataVectorRow datarow;
            DBObject dbObject;
            Class columnClass;

            int col_count = dataVectorTable.getDataTableColumnModel().getColumnCount();
            while (dataVectorTable.next()) {
                datarow = dataVectorTable.getDataRow();
                sb.append("{");

                for (int col = 0; col < col_count; col++) {
                    columnClass = datarow.getDataTableColumnModel().getColumnClass(col);
                    dbObject = datarow.getDataAtColumnIndex(col);
                    if (columnClass.getName().compareTo(DBDate.class.getName()) == 0) {
                        sb.append("\"").append(col).append("\": {\"display\": \"").append(escapeJson(getString(dbObject, stringdisplay))).append("\", \"sortstring\": \"").append(escapeJson(dbObject.getSortString())).append("\"},");
                    } else {
                        sb.append("\"").append(col).append("\": ").append("\"").append(escapeJson(getString(dbObject, stringdisplay))).append("\",");
                    }
                }
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                sb.append("},\n");
            }

            if (row_count > 0) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 2));
            }
            sb.append("]}");

            return sb.toString();

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }
}
