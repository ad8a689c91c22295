/*
 * Builds an inline script element to which statements are added one per line.
 */
package com.velralia.serverlibrary.server.swing;

import org.jsoup.nodes.Element;

public class WScript extends GElement {


    public WScript() {
        super("script","");
        init();
    }

    public WScript(Element ele) {
        super(ele);
        init();
    }

    public WScript(GElement ele) {
        super(ele.m_element);
        init();
    }


    private void init() {

    }


    /**
     * Blank input adds nothing; otherwise the trimmed text gets a semicolon if it lacks one, plus
     * a leading newline, so "  run()  " becomes "\nrun();".
     */
    public void addScript(String strScript) {
        strScript = strScript.trim();
        if(strScript.length() > 0) {
            if(!strScript.endsWith(";")) strScript = strScript + ";";
            append("\n" + strScript);
        }
    }
}
