/*
 * Builds button elements whose inner content is given as HTML, with an optional onclick script.
 * The wrapping constructors keep the node's existing content and handlers.
 */
package com.velralia.serverlibrary.server.swing;

import org.jsoup.nodes.Element;

public class WButton extends GElement
{
    public WButton(String outerHTML)
    {
        super("button", "");
        init(outerHTML, "");
    }
    
    public WButton(String id, String outerHTML)
    {
        super("button", id);
        init(outerHTML, "");
    }
    
    public WButton(String id, String outerHTML, String onClick)
    {
        super("button", id);
        init(outerHTML, onClick);
    }
    
    public WButton(Element element)
    {
        super(element);
    }
    
    public WButton(GElement element)
    {
        super(element);
    }
    
    private void init(String outerHTML, String onClick)
    {
        // An empty script leaves onclick unset rather than writing an empty attribute.
        if(onClick.length() > 0)
        {
            super.attr("onclick", onClick);
        }
        super.append(outerHTML);
    }
    
    public void setOnClick(String onClick)
    {
        // Empty input is ignored, so this cannot clear a script set earlier.
        if(onClick.length() > 0)
        {
            super.attr("onclick", onClick);
        }
    }
}
