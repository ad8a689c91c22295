/*
 * Assembles a table from header, body and footer sections, appending each as serialized HTML, so
 * the order of the set calls is the order in the table. It also chooses how a DBObject becomes
 * text, either plain getString or getHTMLString, with HTML as the default mode.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBObject;

public class WTable extends GElement {
    protected StringDisplay m_stringdisplay = StringDisplay.HTML;

    public static enum StringDisplay {
        Normal,
        HTML
    }

    public WTable(String strID) {
        super("table", strID);
    }
    public WTable() {
        super("table", "");
    }




    public void setHeaderColumn(WTHeader thead) {
        append(thead.outerHtml());
    }

    public void setBody(WTBody tbody) {
        append(tbody.outerHtml());
    }

    public void setFooter(WTFooter tfoot) {
        append(tfoot.outerHtml());
    }

    public StringDisplay getStringDisplay() {
        return m_stringdisplay;
    }


    protected String getString(DBObject dbObject){
        return getString(dbObject,m_stringdisplay);
    }

    /**
     * Normal uses getString and HTML uses getHTMLString; a null mode falls to the last branch and
     * also uses getString.
     */
    public static String getString(DBObject dbObject,StringDisplay stringdisplay){
        if (stringdisplay == StringDisplay.Normal) return dbObject.getString();
        else if (stringdisplay == StringDisplay.HTML) return dbObject.getHTMLString();
        else return dbObject.getString();
    }
    /**
     * Reads the mode from the given table, giving the same result as that table's own instance
     * getString.
     */
    public static String getString(DBObject dbObject,WTable table){
        StringDisplay stringdisplay = table.getStringDisplay();
        if (stringdisplay == StringDisplay.Normal) return dbObject.getString();
        else if (stringdisplay == StringDisplay.HTML) return dbObject.getHTMLString();
        else return dbObject.getString();
    }
}
