/*
 * A table cell that holds a DBObject and an alignment and applies them only when serialized.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.support.Alignment;

public class WTD extends GElement {
    private DBObject m_dbObject = null;
    private Alignment m_alignment = Alignment.Left;

    public WTD(String strID) {
        super("td", strID);
    }

    public WTD() {
        super("td", "");
    }


    public void setValue(DBObject dbObject) {
        m_dbObject = dbObject;
    }




    public void setValue(DBObject dbObject, Alignment alignment) {
        m_dbObject = dbObject;
        m_alignment = alignment;
    }

    @Override
    public String outerHtml() {
        // Works on a clone, so repeated calls never stack attributes or text on the stored cell.
        // With no value set the cell gets no align attribute, and an invalid value gives an
        // aligned but empty cell.
        GElement tempEle = super.clone();
        if (m_dbObject != null) {
            if (m_alignment == Alignment.Center) tempEle.attr("align", "center");
            else if (m_alignment == Alignment.Right) tempEle.attr("align", "right");
            else tempEle.attr("align", "left");
            if (m_dbObject.isValid()) tempEle.m_element.appendText(m_dbObject.getString());
        }
        return tempEle.outerHtml();
    }


}
