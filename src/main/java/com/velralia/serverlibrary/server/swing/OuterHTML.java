/*
 * Pairs a piece of HTML with the tag name of its root element; the GElement constructor uses that
 * name to pick the element to wrap out of the parsed markup.
 */
package com.velralia.serverlibrary.server.swing;

public class OuterHTML
{
    private String m_strTagRoot = "";
    private String m_strOutHTML = "";

    public OuterHTML(String strTagRoot, String strOutHTML)
    {
        m_strTagRoot = strTagRoot;
        m_strOutHTML = strOutHTML;
    }

    public String getTagRoot()
    {
        return m_strTagRoot;
    }

    public String getOutHTML()
    {
        return m_strOutHTML;
    }
}
