/*
 * Builds anchor elements that show a pointer cursor and either follow an href or run an onclick
 * script. Every constructor ends with init, so the style is set whether the anchor is new or wraps
 * an existing node.
 */
package com.velralia.serverlibrary.server.swing;

import exc.ExceptionHandler;
import exc.GException;

import org.jsoup.nodes.Element;

public class WALink extends GElement{
    
     public WALink(String id)
    {
        super("a", id);
        init();
    }

    public WALink(Element element)
    {
        super(element);
        init();
    }

    /**
     * Wraps the other wrapper's node, so both edit the same anchor, and the id is read back from
     * the node.
     */
    public WALink(GElement element)
    {
        super(element.m_element);
        init();
    }

    private void init()
    {
        // Overwrites any style already on a wrapped node with this single rule.
        super.attr("style", "cursor: pointer;");
    }
    
    /**
    <p><b>Example:</b></p>
    <p>alink.setLink("http://google.com", "Link To Google"); => &lt;a style="cursor: pointer;" href="http://google.com"&gt;Link To Google&lt;/a&gt;</p>
    * @param href
    * @param outerHTML ;
    */
    public void setLink(String href, String outerHTML) throws GException
    {
        try
        {
            // The caption is parsed as HTML and added after any existing content, so calling this
            // twice leaves two captions.
            m_element.attr("href", href);
            m_element.append(outerHTML);

        }catch(Exception ex)
        {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * 
      <p><b>Example:</b></p>
      <p>thelink.setLink_WithOnClick("javascript:alert('Welcome!')", "Link For Alert"); => &lt;a style="cursor: pointer;" onClick="javascript:alert('Welcome!')"&gt;Link For Alert&lt;/a&gt;</p>
     * @param onClick
     * @param outerHTML 
     */
    public void setLink_WithOnClick(String onClick, String outerHTML) throws GException
    {
        try
        {
            m_element.attr("onClick", onClick);
            m_element.append(outerHTML);
            
        }catch(Exception ex)
        {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }
    
}
