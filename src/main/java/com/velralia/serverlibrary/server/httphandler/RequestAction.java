/*
 * Lists the HTTP request methods, and getRequestAction maps a method name to a constant regardless
 * of case.
 */
package com.velralia.serverlibrary.server.httphandler;

public enum RequestAction {
    OPTIONS,
    HEAD,
    GET,
    POST,
    PUT,
    CONNECT,
    TRACE,
    PATCH,
    DELETE;

    // ===== static =====
    public static RequestAction getRequestAction(String strValue) {
        // Any unrecognized name, as well as "GET" itself, falls to the default and yields GET; a
        // null argument throws on toUpperCase.
        RequestAction requestaction;
        switch (strValue.toUpperCase()) {
            case "OPTIONS" -> requestaction = RequestAction.OPTIONS;
            case "HEAD" -> requestaction = RequestAction.HEAD;
            case "POST" -> requestaction = RequestAction.POST;
            case "PUT" -> requestaction = RequestAction.PUT;
            case "CONNECT" -> requestaction = RequestAction.CONNECT;
            case "TRACE" -> requestaction = RequestAction.TRACE;
            case "PATCH" -> requestaction = RequestAction.PATCH;
            case "DELETE" -> requestaction = RequestAction.DELETE;
            default -> requestaction = RequestAction.GET;
        }
        return requestaction;
    }
}
