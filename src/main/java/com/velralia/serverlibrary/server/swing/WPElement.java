/*
 * Wraps a paragraph element, created with an id or around an existing element, with a private
 * helper that sets an inline pixel font size before appending text.
 */
package com.velralia.serverlibrary.server.swing;

import exc.GException;

import org.jsoup.nodes.Element;

public class WPElement extends GElement {

    public WPElement(String strID) {
        super("p", strID);
    }
    public WPElement(GElement gEle) {
        super(gEle);
    }

    public WPElement(Element ele) {
        super(ele);
    }


    private void append(String strText, int iFontSize) throws GException {
        super.attr("style","font-size:"+iFontSize+"px");
        super.append(strText);
    }
}
