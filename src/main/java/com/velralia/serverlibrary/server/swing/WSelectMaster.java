/*
 * Builds the markup for a master-record picker inside a div with class "controls". It holds a
 * caption label, a hidden input for the selected key, a read-only text input for its display text,
 * and two links whose onclick calls the page functions buildSelectorMaster and deleteSelected. The
 * constructors that take a caption build at once. The constructors that only wrap an element leave
 * it as it is until buildLayout is called with the three values.
 */
package com.velralia.serverlibrary.server.swing;

import exc.ExceptionHandler;

import org.jsoup.nodes.Element;

public class WSelectMaster extends GElement {
    private String m_strCaption = "";
    /**
     * Serves as the hidden input's id and as the base of the text input's id ("txt" plus this
     * value), and is passed to both onclick handlers.
     */
    private String m_strSelectMasterID = "";
    private String m_strURLSelector = "";

    public WSelectMaster(String strID, String strCaption, String strSelectMasterID, String strURLSelector) {
        super("div", strID);
        m_strCaption = strCaption;
        m_strSelectMasterID = strSelectMasterID;
        m_strURLSelector = strURLSelector;
        buildLayout();
    }

    public WSelectMaster(String strCaption, String strSelectMasterID, String strURLSelector, Element ele) {
        super(ele);
        m_strCaption = strCaption;
        m_strSelectMasterID = strSelectMasterID;
        m_strURLSelector = strURLSelector;
        buildLayout();
    }
    public WSelectMaster(String strCaption, String strSelectMasterID, String strURLSelector, GElement ele) {
        super(ele);
        m_strCaption = strCaption;
        m_strSelectMasterID = strSelectMasterID;
        m_strURLSelector = strURLSelector;
        buildLayout();
    }

    public WSelectMaster(GElement ele) {
        super(ele);
    }

    public WSelectMaster(Element e) {
        super(e);
    }


    /**
     * Each call appends another full set of controls after the existing content.
     */
    public void buildLayout(String strCaption, String strSelectMasterID, String strURLSelector) {
        m_strCaption = strCaption;
        m_strSelectMasterID = strSelectMasterID;
        m_strURLSelector = strURLSelector;
        buildLayout();
    }


    private void buildLayout() {
        try {
            addClass("controls");
            WLabel lblCaption = new WLabel("");
            lblCaption.append(m_strCaption);
            append(lblCaption);
            appendNewLine();
            // The hidden input starts with its own id as its value.
            WHiddenValue hidden = new WHiddenValue(m_strSelectMasterID, m_strSelectMasterID);
            append(hidden);

            WInputText txtSelectedMaster = new WInputText("txt" + m_strSelectMasterID,"txt" + m_strSelectMasterID);
            txtSelectedMaster.addClass("form-control-selectmaster");
            txtSelectedMaster.setReadOnly(true);
            append(txtSelectedMaster);

            WALink btlBtnExec = new WALink("btnSelect");
            btlBtnExec.addClass("btn");
            btlBtnExec.addClass("btn-primary");
            // The id and URL are placed as they are inside single-quoted JavaScript string
            // literals.
            btlBtnExec.setLink_WithOnClick("buildSelectorMaster('" + m_strSelectMasterID + "', '" + m_strURLSelector + "')", "<i class=\"fa-arrow-up\"></i>");
            append(btlBtnExec);
            WALink btlBtnClear = new WALink("btnClear");
            btlBtnClear.addClass("btn");
            btlBtnClear.addClass("btn-primary");
            btlBtnClear.setLink_WithOnClick("deleteSelected('" + m_strSelectMasterID + "')", "<i class=\"fa-remove\"></i>");
            append(btlBtnClear);
        } catch (Exception e) {
            ExceptionHandler.display(e);
        }
    }


}
