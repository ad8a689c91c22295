/*
 * Wraps a jsoup Element so server code can build or edit HTML controls and write them out as
 * markup. Each GElement holds one node and mirrors its id and name attributes in two string
 * fields, which setID and setName keep in step with the node. The wrapping constructors share the
 * given node, so edits made through any wrapper change the same tree, while clone gives a detached
 * deep copy. Output is taken with outerHtml or toString, and the subclasses in this package add
 * tag-specific setup on top.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.db.dbobject.DBObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GElement implements Cloneable {

    /**
     * The wrapped node. Every mutator writes straight to it, and it may belong to a larger parsed
     * document.
     */
    protected Element m_element;
    /**
     * Mirrors the node's id attribute as last set through setID, and is empty when the attribute
     * is absent.
     */
    protected String m_strID = "";
    protected String m_strName = "";

    /**
     *
     * @param tag - eg. input, textarea, button, ...
     * @param id
     */
    public GElement(String tag, String id) {
        m_element = new Element(tag);
        setID(id);
    }

    /**
     *
     * @param tag - eg. input, textarea, button, ...
     * @param id
     * @param name
     */
    public GElement(String tag, String id, String name) {
        m_element = new Element(tag);
        setID(id);
        setName(name);
    }

    /**
     * Takes its id from the node itself, so a node without an id yields an empty m_strID and no id
     * attribute.
     */
    public GElement(Element element) {
        m_element = element;
        setID(m_element.id());
    }

    public GElement(String id, Element element) {
        m_element = element;
        setID(id);
    }

    public GElement(String id, String name, Element element) {
        m_element = element;
        setID(id);
        setName(name);
    }

    /**
     * Shares the other wrapper's node rather than copying it, so both wrappers edit the same
     * element; the name field is not carried over.
     */
    public GElement(GElement element) {
        m_element = element.m_element;
        setID(element.m_strID);
    }

    public GElement(String id, GElement element) {
        m_element = element.m_element;
        setID(id);
    }

    /**
     * Parses the markup and wraps the first element whose tag equals the root tag, e.g. tag
     * "select" with "<select><option>a</option></select>" wraps the select. The markup must
     * contain such an element, because setID then writes to it.
     */
    public GElement(String id, OuterHTML html) {
        Document doc = Jsoup.parse(html.getOutHTML(), "UTF-8");
        Elements elements = doc.getElementsByTag(html.getTagRoot());
        if (elements.size() > 0) {
            m_element = elements.get(0);
        }
        setID(id);
    }

    public void setID(String id) {
        // Trims the id, so "  box " stores "box", and a blank id removes the attribute instead of
        // writing an empty one.
        String sub = id.trim();
        if (sub.length() > 0) {
            m_element.attr("id", sub);
            m_strID = sub;
        } else {
            m_element.removeAttr("id");
            m_strID = "";
        }
    }

    public void setName(String name) {
        // Unlike setID, the name is not trimmed, and only an empty string removes the attribute.
        if (name.length() > 0) {
            m_element.attr("name", name);
            m_strName = name;
        } else {
            m_element.removeAttr("name");
            m_strName = "";
        }
    }

    public void addClass(String className) {
        m_element.addClass(className);
    }

    public GElement appendElement(String tag) {
        Element eleNew = m_element.appendElement(tag);
        return new GElement(eleNew);
    }

    /**
     * Copies the argument's current markup, so later changes to that wrapper do not reach this
     * element.
     */
    public void append(GElement element) {
        this.append(element.outerHtml());
    }

    public void appendNewLine() {
        this.append("<br/>");
    }

    /**
     * The string is parsed as HTML and added as child nodes, unlike appendText, which adds it as
     * escaped text.
     */
    public void append(String appendHtml) {
        m_element.append(appendHtml);
    }

    public void appendText(String text) {
        m_element.appendText(text);
    }

    public void append(DBObject object) {
        m_element.appendText(object.getString());
    }

    public void setEnable(boolean enable) {
        // jsoup's boolean form adds the bare attribute when true and removes it when false, so
        // setEnable(false) writes disabled and setEnable(true) drops it.
        m_element.attr("disabled", !enable);
    }

    public void setReadOnly(boolean readOnly) {
        m_element.attr("readonly", readOnly);
    }

    public void setHidden(boolean hidden) {
        m_element.attr("hidden", hidden);
    }

    public void setStyleDisplay_None() {
        if (m_element.hasAttr("style")) {
            Attributes attribs = m_element.attributes();
            String sty = attribs.get("style");
            // Strips both spacing variants of any earlier display value before adding the new one,
            // so repeated calls do not pile up conflicting display rules. A prior trailing ';' is
            // left in place, e.g. "color:red; display:block" becomes "color:red;  display: none",
            // and a missing one is added, e.g. "color:red" becomes "color:red; display: none".
            sty = sty.replace("display: none", "");
            sty = sty.replace("display:none", "");
            sty = sty.replace("display: block", "");
            sty = sty.replace("display:block", "");
            if (!sty.isBlank() && !sty.trim().endsWith(";")) sty = sty.concat(";");
            sty = sty.concat(" display: none");
            attribs.put("style", sty);
        } else {
            m_element.attr("style", "display: none");
        }
    }
    
    /**
     * Uses the same stripping as setStyleDisplay_None and then adds display: block, e.g.
     * "display:none" is removed entirely, no ';' is added to the blank rest, and the result is "
     * display: block".
     */
    public void setStyleDisplay_Block() {
        if (m_element.hasAttr("style")) {
            Attributes attribs = m_element.attributes();
            String sty = attribs.get("style");
            sty = sty.replace("display: none", "");
            sty = sty.replace("display:none", "");
            sty = sty.replace("display: block", "");
            sty = sty.replace("display:block", "");
            if (!sty.isBlank() && !sty.trim().endsWith(";")) sty = sty.concat(";");
            sty = sty.concat(" display: block");
            attribs.put("style", sty);
        } else {
            m_element.attr("style", "display: block");
        }
    }

    public String outerHtml() {
        return m_element.outerHtml();
    }

    public String getInnerText() {
        return m_element.text();
    }

    /**
     * Returns this so that attribute calls can be chained.
     */
    public GElement attr(String attributeKey, String attributeValue) {
        m_element.attr(attributeKey, attributeValue);
        return this;
    }

    public void attr(String attributeKey, boolean attributeValue) {
        m_element.attr(attributeKey, attributeValue);
    }

    public void removeAttr(String attributeKey) {
        m_element.removeAttr(attributeKey);
    }

    public GElement getElementById(String id) {
        return new GElement(m_element.getElementById(id));
    }

    public Elements getElementsByAttributeValue(String key, String value) {
        return m_element.getElementsByAttributeValue(key, value);
    }

    /**
     * Picks the match at position column in document order and returns null when there are fewer
     * matches, e.g. column 2 with two matches gives null.
     */
    public GElement getElementsByAttributeValue(String key, String value, int column) {
        Elements elements = getElementsByAttributeValue(key, value);
        if (elements.size() > column) {
            return new GElement(elements.get(column));
        }
        return null;
    }

    public GElement getElementsByAttributeValue_First(String key, String value) {
        return getElementsByAttributeValue(key, value, 0);
    }

    @Override
    public String toString() {
        // Returning the markup lets a GElement be dropped straight into string concatenation as
        // HTML.
        return m_element.outerHtml();
    }

    @Override
    public GElement clone() {
        // jsoup's clone copies the node and its children, so the result no longer shares a node
        // with this wrapper.
        Element element = m_element.clone();
        return new GElement(element);
    }
}
