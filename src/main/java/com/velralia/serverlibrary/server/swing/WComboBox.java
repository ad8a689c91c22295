/*
 * Builds select elements and their options, and marks an option as selected by value or by
 * caption. A map from option value to caption mirrors the options added through this class. It is
 * used to skip duplicates and to gate selection: a value or caption not in the map is ignored,
 * even if the markup has it.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.db.dbobject.DBObject;

import exc.ExceptionHandler;
import exc.GException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WComboBox extends GElement {

    /**
     * The captions keyed by option value, as the name says. It tracks which values have been
     * added so that duplicates are skipped.
     */
    private Map<String, String> m_mapCaption_Value = new GMap();

    public WComboBox(String id) {
        super("select", id);
    }

    /**
     * Rebuilds the map from the options already in the node, so the selection methods work on
     * parsed markup; with repeated values the later caption wins.
     */
    public WComboBox(Element element) {
        super(element);
        m_mapCaption_Value = new GMap();

        Elements elements = m_element.getElementsByTag("option");
        Element option;
        String option_value;
        String option_text;
        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
            option = it.next();
            option_value = option.val();
            option_text = option.text();
            m_mapCaption_Value.put(option_value, option_text);
        }
    }

    /**
     * Starts with an empty map, so selection calls ignore options already in the node until
     * matching entries are added.
     */
    public WComboBox(GElement element) {
        super(element);
    }

    /**
     * Adds entries in the argument map's iteration order; keys already present are skipped by
     * addSelectOption.
     */
    public void setSelectOption(Map<String, String> mapValue_Caption) {
        Set<Entry<String, String>> sets = mapValue_Caption.entrySet();
        for (Entry<String, String> entry : sets) {
            addSelectOption(entry.getKey(), entry.getValue());
        }
    }

    public void setSelectedValue(DBObject dbObject_Value) throws GException {
        String item_value = dbObject_Value.getString();
        setSelectedValue(item_value);
    }

    /**
     * Marks the first option whose value equals the argument; other options keep any selected
     * attribute they already had, so one select can end up with several.
     */
    public void setSelectedValue(String item_value) throws GException {
        try {
            if (m_mapCaption_Value.containsKey(item_value)) {
                Elements elements = m_element.getElementsByTag("option");
                Element option;
                String option_value;
                for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                    option = it.next();
                    option_value = option.val();
                    if (item_value.compareTo(option_value) == 0) {
                        option.attr("selected", true);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    public void setSelectedCaption(DBObject dbObject_Caption) throws GException {
        String item_caption = dbObject_Caption.getString();
        setSelectedCaption(item_caption);
    }

    public void setSelectedCaption(String item_caption) throws GException {
        try {
            // Looks for the caption among the map's values, then marks the first option with
            // exactly that text. Unlike setSelectedValue, it writes selected="true" rather than a
            // bare attribute.
            if (m_mapCaption_Value.containsValue(item_caption)) {
                Elements elements = m_element.getElementsByTag("option");
                Element option;
                String option_text;
                for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                    option = it.next();
                    option_text = option.text();
                    if (item_caption.compareTo(option_text) == 0) {
                        option.attr("selected", "true");
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    /**
     * A repeated value is skipped even if its caption differs, while repeated captions are
     * allowed. A newline text node before each option keeps the output to one option per line, and
     * the caption is set as escaped text.
     */
    public void addSelectOption(String item_value, String item_caption) {
        if (m_mapCaption_Value.containsKey(item_value) == false) {
            m_mapCaption_Value.put(item_value, item_caption);

            m_element.appendText("\n");
            m_element.appendElement("option").attr("value", item_value).text(item_caption);
        }
    }
}
