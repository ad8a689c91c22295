/*
 * A tbody element that takes rows as serialized HTML, so changing a WTR after addTR has no effect
 * here.
 */
package com.velralia.serverlibrary.server.swing;

public class WTBody extends GElement {
    public WTBody() {
        super("tbody", "");
    }

    public WTBody(String strID) {
        super("tbody",strID);
    }

    public void addTR(WTR wtr) {
        super.append(wtr.outerHtml());
    }
}
