/*
 * Builds an anchor that opens in a new browser tab: WALink's setup runs first, then target is set
 * to _blank.
 */
package com.velralia.serverlibrary.server.swing;

import org.jsoup.nodes.Element;

public class WALink_NewTab extends WALink{
    
    public WALink_NewTab(String id)
    {
        super(id);
        init();
    }

    public WALink_NewTab(Element element)
    {
        super(element);
        init();
    }

    public WALink_NewTab(GElement element)
    {
        super(element.m_element);
        init();
    }

    private void init()
    {
        super.attr("target", "_blank");
    }
}
