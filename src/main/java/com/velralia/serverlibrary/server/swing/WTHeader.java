/*
 * Builds a thead holding a single header row, created in init before any column is added. Each
 * addColumn appends a th to that row with an inline text-align style, which is left unless Center
 * or Right is given.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.support.Alignment;

public class WTHeader extends GElement {
    private GElement eleRow = null;


    public WTHeader() {
        super("thead", "");
        init();
    }

    public WTHeader(String strID) {
        super("thead",strID);
        init();
    }


    private void init() {
        eleRow = super.appendElement("tr");
    }


    public void addColumn(String strColName) {
        addColumn(strColName, Alignment.Left);
    }
    public void addColumn(String strColName, Alignment alignment) {
        GElement ele =  eleRow.appendElement("th");

        if (alignment == Alignment.Center) ele.attr("style","text-align:center");
        else if (alignment == Alignment.Right) ele.attr("style","text-align:right");
        else ele.attr("style","text-align:left");
        ele.append(strColName);
    }



    public void addColumn_Hidden(String strColName, Alignment alignment) {
        GElement ele =  eleRow.appendElement("th");

        if (alignment == Alignment.Center) ele.attr("style","text-align:center");
        else if (alignment == Alignment.Right) ele.attr("style","text-align:right");
        else ele.attr("style","text-align:left");

        // The hidden flag is set through setHidden, so the cell keeps its place and alignment in
        // the row.
        ele.setHidden(true);
        ele.append(strColName);
    }

}
