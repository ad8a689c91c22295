/*
 * Produces a text input, either created with an id and an optional initial value or wrapped around
 * an existing element; setText writes the value attribute.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBString;

import exc.GException;

import org.jsoup.nodes.Element;

public class WInputText extends GElement {
    public WInputText(String id) {
        super("input", id);
        super.attr("type","text");
    }

    public WInputText(String id,String strValue) {
        super("input", id,strValue);
        super.attr("type","text");
    }


    public WInputText(Element e) {
        super( e);
    }

    public WInputText(GElement ele) {
        super( ele);
    }


    /**
     * Uses the DBString's display text from getString as the value.
     */
    public void setText(DBString dbObject) throws GException {
        setText(dbObject.getString());
    }

    public void setText(String str) throws GException {
        super.attr("value",str);
    }

}
