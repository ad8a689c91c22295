/*
 * Wraps a label element, either created with an id or built around an existing jsoup or GElement
 * element.
 */
package com.velralia.serverlibrary.server.swing;

import org.jsoup.nodes.Element;

public class WLabel extends GElement {
    public WLabel(String strID) {
        super("label", strID);
    }

    public WLabel(Element ele) {
        super(ele);
    }

    public WLabel(GElement ele) {
        super(ele);
    }
}
