/*
 * Builds a table row from cells, each serialized at the moment it is added.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBObject;
import com.velralia.sharelibrary.support.Alignment;

public class WTR  extends GElement {

    public WTR(String strID) {
        super("tr",strID);
    }


    /**
     * The cell gets no alignment setting, so WTD renders it left-aligned.
     */
    public void addTD(DBObject dbObject) {
        WTD td = new WTD("");
        td.setValue(dbObject);
        addTD(td);
    }

    public void addTD(DBObject dbObject, Alignment alignment) {
        WTD td = new WTD("");
        td.setValue(dbObject,alignment);
        addTD(td);
    }

    public void addTD(WTD wtd){
        super.append(wtd.outerHtml());
    }
}
