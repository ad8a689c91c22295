/*
 * Produces a hidden input whose value attribute carries data for the page. It is either created
 * fresh with an id and an optional value or wrapped around an existing element.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBObject;

import exc.GException;

import org.jsoup.nodes.Element;

public class WHiddenValue extends GElement {

    public WHiddenValue(String strID) {
        super("input", strID);
        super.attr("type","hidden");
    }

    public WHiddenValue(String strID, String strValue) {
        super("input", strID, strValue);
        super.attr("type","hidden");
    }

    public WHiddenValue(Element e) {
        super( e);
    }

    public WHiddenValue(GElement ele) {
        super( ele);
    }




    /**
     * Stores the object's display text from getString in the value attribute.
     */
    public void setValue(DBObject dbObject) throws GException {
        setValue(dbObject.getString());
    }

    public void setValue(String str) throws GException {
        super.attr("value", str);
    }

}
