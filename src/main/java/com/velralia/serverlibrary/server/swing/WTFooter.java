/*
 * A tfoot element that takes rows as serialized HTML, capturing each WTR as it is when added.
 */
package com.velralia.serverlibrary.server.swing;

public class WTFooter extends GElement {


    public WTFooter() {
        super("tfoot", "");
    }

    public WTFooter(String strID) {
        super("tfoot",strID);
    }

    public void addTR(WTR wtr) {
        super.append(wtr.outerHtml());
    }
}
