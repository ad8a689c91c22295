/*
 * Wraps a div element, either created with an id or built around an existing jsoup or GElement
 * element.
 */
package com.velralia.serverlibrary.server.swing;

import org.jsoup.nodes.Element;

public class WDiv extends GElement {
    public WDiv(String strID) {
        super("div", strID);
    }

    public WDiv(Element e) {
        super(e);
    }

    public WDiv(GElement ele) {
        super(ele);
    }

}
