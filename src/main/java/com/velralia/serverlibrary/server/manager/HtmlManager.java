/*
 * Escapes &, <, > and the double quote as entities in one pass over the text. Carriage returns are
 * folded so that each \r\n, each lone \r and each lone \n yields exactly one <br>.
 */
package com.velralia.serverlibrary.server.manager;

public class HtmlManager {
    private HtmlManager() {
    }

    /**
     * Text is turned into HTML-safe markup. Null gives an empty string, each space becomes &nbsp;,
     * and line breaks become <br>.
     */
    public static String textToHTML(String value) {
        if (value == null) {
            return "";
        }
        int intLen = value.length();
        char chrCurrent;
        // Marks a carriage return whose <br> is still pending. A following '\n' turns the pair
        // into one <br>; any other character first emits the pending <br>.
        boolean blnIgnoredCR = false;
        StringBuffer objHTMLBuffer = new StringBuffer();

        for (int i = 0; i < intLen; i++) {
            chrCurrent = value.charAt(i);
            switch (chrCurrent) {
                case '\n':
                    blnIgnoredCR = false;
                    objHTMLBuffer.append("<br>");
                    break;

                // A second '\r' emits the first one's <br> and stays pending itself. Example:
                // "a\r\rb" gives "a<br><br>b", and "a\r\nb" gives "a<br>b".
                case '\r':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                    }

                    blnIgnoredCR = true;
                    break;

                case ' ':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }
                    objHTMLBuffer.append("&nbsp;");
                    break;

                case '&':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }

                    objHTMLBuffer.append("&amp;");
                    break;

                case '<':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }
                    objHTMLBuffer.append("&lt;");
                    break;

                case '>':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }

                    objHTMLBuffer.append("&gt;");
                    break;

                case '"':
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }

                    objHTMLBuffer.append("&quot;");
                    break;

                default:
                    if (blnIgnoredCR) {
                        objHTMLBuffer.append("<br>");
                        blnIgnoredCR = false;
                    }

                    objHTMLBuffer.append(chrCurrent);
            }
        }

        // A '\r' at the very end is still pending here and produces no <br>, so "a\r" gives "a".
        return objHTMLBuffer.toString();
    }
}
