/*
 * Builds checkbox inputs and sets their checked state. Only new inputs get type checkbox; the
 * wrapping constructors leave the node's type as it is.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBBoolean;

import org.jsoup.nodes.Element;

public class WCheckBox extends GElement
{
    public WCheckBox(String id){
        super("input", id);
        super.attr("type", "checkbox");
    }

    public WCheckBox(String id, String name){
        super("input", id, name);
        super.attr("type", "checkbox");
    }

    public WCheckBox(Element element){
        super(element);
    }

    public WCheckBox(GElement element){
        super(element);
    }
    
    public void setSelected(boolean bSelected)
    {
        // Writes the bare checked attribute when true and removes it when false.
        super.attr("checked", bSelected);
    }
    
    public void setSelected(DBBoolean bDBBoolean)
    {
        super.attr("checked", bDBBoolean.getBoolean());
    }
}
