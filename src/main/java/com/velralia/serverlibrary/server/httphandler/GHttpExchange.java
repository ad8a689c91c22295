/*
 * Wraps a JDK HttpExchange and, on construction, parses the Cookie headers into a name-to-value
 * map, classifies the client from the User-agent header, and can look up a session. It then gives
 * typed access to request parameters stored in the "parameters" exchange attribute, and to headers
 * and cookies. A static map of default response headers is shared by all instances, and newMock
 * copies it onto OPTIONS requests. For tests, newMock builds a fake HttpExchange backed by an
 * attribute map that also records the status code and response body bytes. newService returns
 * registered mock objects in place of reflectively constructed services.
 */
package com.velralia.serverlibrary.server.httphandler;

import com.velralia.serverlibrary.server.GHTTPError;
import com.velralia.serverlibrary.server.manager.ClientSessionManager;
import com.velralia.serverlibrary.server.support.ClientType;
import com.velralia.sharelibrary.collection.GList;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.session.SessionID;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import exc.ExceptionHandler;
import exc.GException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GHttpExchange {

    // ===== member =====
    private HttpExchange m_httpexchange;
    /**
     * Stays null unless the constructor is given DoSetSessionID.Yes.
     */
    private SessionID m_sessionid;
    /**
     * Overwritten by setClientType during construction, and PC is also the fallback when no known
     * device token is found.
     */
    private ClientType m_clienttype = ClientType.PC;
    /**
     * Maps each decoded cookie name to its decoded value and is rebuilt from the Cookie headers by
     * populateCookieValue; a cookie with no "=" is stored with a null value.
     */
    private Map<String, String> mapCookieValue_CookieKey = new GMap<>();
    /**
     * Per-instance registry of test doubles, keyed by the fully qualified class name that
     * newService looks up.
     */
    private Map<String, Object> mockService = new GMap<>(); // mock for service
    /**
     * Static, so headers added here apply to every instance created afterwards until
     * resetDefaultResponseAccessControl swaps in a fresh map.
     */
    private static Map<String, String> s_mapDefaultResponseAccessControl = new GMap<>();

    // ===== constructor =====
    public GHttpExchange(HttpExchange httpExchange, DoSetSessionID dosetsessionid) throws GException {
        init(httpExchange, dosetsessionid);
    }

    private void init(HttpExchange httpExchange, DoSetSessionID isSession) throws GException {
        // The exchange must be stored first because cookie parsing and client detection read its
        // headers; the session lookup runs last, so it receives an object whose cookie map and
        // client type are already filled.
        this.m_httpexchange = httpExchange;
        populateCookieValue();
        setClientType();
        if (isSession == DoSetSessionID.Yes) {
            m_sessionid = ClientSessionManager.getSessionID(this);
        }
    }

    // ===== member function ===== :
    public Object getParamObject(String strName) {
        // Reads the "parameters" exchange attribute as a map and returns null when the attribute
        // is absent or has no entry for the name, so callers cannot tell those two cases apart.
        Map map = (HashMap) this.m_httpexchange.getAttribute("parameters");
        Object objValue = null;
        if (map != null) {
            if (map.containsKey(strName)) {
                objValue = map.get(strName);
            }
        }
        return objValue;
    }

    /**
     * A String value becomes a one-element list, and a missing parameter yields an empty list; any
     * other non-null value is cast and returned as the stored list itself, not a copy.
     */
    @SuppressWarnings("unchecked")
    public List<String> getParamArrayList(String strName) {
        List<String> list = new ArrayList<>();
        Object objValue = getParamObject(strName);
        if (objValue != null) {
            if (objValue instanceof String) {
                list.add(getParamValue(strName));
            } else {
                list = (ArrayList<String>) objValue;
            }
        }
        return list;
    }

    /**
     * A missing parameter gives "" rather than null, and a non-String value is turned into text
     * with toString.
     */
    public String getParamValue(String strParamName) {
        Object objValue = getParamObject(strParamName);
        String strValue = "";
        if (objValue != null) {
            strValue = objValue.toString();
        }
        return strValue;
    }

    /**
     * A missing parameter returns null; a value of another type fails the cast, which writes an
     * error response to the exchange before GException is thrown, so the response is already
     * written when the exception reaches the caller.
     */
    public JSONObject getParamJSONObject(String strParamName) throws GException {
        try {
            Object objValue = getParamObject(strParamName);
            JSONObject jobj = null;
            if (objValue != null) {
                jobj = (JSONObject) objValue;
            }
            return jobj;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage(this.m_httpexchange, ex);
            throw new GException(ex);
        }
    }

    /**
     * Same contract as getParamJSONObject, applied to a JSONArray value.
     */
    public JSONArray getParamJSONArray(String strParamName) throws GException {
        try {
            Object objValue = getParamObject(strParamName);
            JSONArray jarr = null;
            if (objValue != null) {
                jarr = (JSONArray) objValue;
            }
            return jarr;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            GHTTPError.writeErrorMessage(this.m_httpexchange, ex);
            throw new GException(ex);
        }
    }

    // POPULATE COOKIE VALUE MAP:
    private void populateCookieValue() {
        try {
            this.mapCookieValue_CookieKey = new GMap<>();
            List<String> list = this.m_httpexchange.getRequestHeaders().get("Cookie");
            if (list != null) {
                // Multiple Cookie header lines are joined with ";" and each "; " separator is
                // collapsed, so "a=1; b=2" becomes "a=1;b=2" and tokenizes into "a=1" and "b=2".
                String strCookie = String.join(";", list).replace("; ", ";");
                StringTokenizer st = new StringTokenizer(strCookie, ";");
                while (st.hasMoreElements()) {
                    try {
                        parseValue(st.nextElement().toString(), this.mapCookieValue_CookieKey);
                    } catch (IllegalArgumentException ex) {
                        // a cookie that does not decode is skipped; the ones after it are still read
                        ExceptionHandler.display(ex);
                    }
                }
            }
        } catch (Exception ex) {
            // Any other failure is only displayed, and the cookies parsed up to that point stay in
            // the map.
            ExceptionHandler.display(ex);
        }
    }

    // SET CLIENT TYPE :
    private void setClientType() {
        // Checks run in order and the first match wins, so an agent string containing both
        // "Macintosh" and "iPad" is classed as Macintosh; a missing User-agent header gives "" and
        // therefore PC.
        try {
            String strCompare = getUserAgent_First();
            if (strCompare.contains("Macintosh")) {
                this.m_clienttype = ClientType.Macintosh;
            } else if (strCompare.contains("iPhone")) {
                this.m_clienttype = ClientType.iPhone;
            } else if (strCompare.contains("iPad")) {
                this.m_clienttype = ClientType.iPad;
            } else if (strCompare.contains("Android")) {
                this.m_clienttype = ClientType.Android;
            } else {
                this.m_clienttype = ClientType.PC;
            }
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
        }
    }

    // COOKIE VALUE :
    public String getCookieValue(String strKey) throws GException {
        // Returns "" both for an unknown name and for a cookie stored without a value, so absence
        // and emptiness look the same to callers.
        try {
            if (mapCookieValue_CookieKey.containsKey(strKey) == false) {
                return "";
            }
            String strValue = mapCookieValue_CookieKey.get(strKey);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    // REQUEST HEADER :
    public List<String> getRequestHeaderValues(String strRequestKey) {
        // Returns null when the header is absent; Headers normalizes key case, so any
        // capitalization of the name matches.
        return this.getHttpExchange().getRequestHeaders().get(strRequestKey);
    }

    /**
     * Returns "" when the header is missing or idx is past the last value; idx counts repeated
     * values of the same header.
     */
    public String getRequestHeaderValue(String strKey, int idx) {
        String strValue = "";
        if (this.getHttpExchange().getRequestHeaders().containsKey(strKey) == true) {
            List<String> list = this.getHttpExchange().getRequestHeaders().get(strKey);
            if (list.size() > idx) {
                strValue = list.get(idx);
            }
        }
        return strValue;
    }

    // ===== get & set ======
    public HttpExchange getHttpExchange() {
        return m_httpexchange;
    }

    public URI getRequestURI() {
        return this.m_httpexchange.getRequestURI();
    }

    public SessionID getSessionID() {
        return m_sessionid;
    }

    public List<String> getUserAgent() {
        // Headers normalizes names to a leading capital with the rest lowercase, which is why
        // "User-agent" matches a request's "User-Agent" header; every newMock variant installs an
        // empty list under this key.
        return this.m_httpexchange.getRequestHeaders().get("User-agent");
    }

    /**
     * Only the first value is used, and an absent or empty header yields "".
     */
    public String getUserAgent_First() {
        String strCompare = "";
        List<String> list = this.m_httpexchange.getRequestHeaders().get("User-agent");
        if (list != null && list.size() > 0) {
            strCompare = list.get(0);
        }
        return strCompare;
    }

    public ClientType getClientType() {
        return m_clienttype;
    }

    /**
     * Every type other than PC and Macintosh, including iPhone, iPad and Android, counts as a
     * small display.
     */
    public boolean isSmallDisplay() {
        if (this.m_clienttype == ClientType.PC || this.m_clienttype == ClientType.Macintosh) {
            return false;
        }
        return true;
    }

    public void addResponseAccessControl(String strKey, String strValue) {
        // set replaces any existing values for the key rather than appending to them.
        this.getHttpExchange().getResponseHeaders().set(strKey, strValue);
    }

    public static void addDefaultResponseAccessControl(String strKey, String strValue) {
        // A repeated key overwrites the earlier value; newMock copies these entries onto OPTIONS
        // responses.
        s_mapDefaultResponseAccessControl.put(strKey, strValue);
    }

    public static Map<String, String> getMapDefaultResponseAccessControl() {
        // Returns the live shared map, so changes made through it affect every later use.
        return s_mapDefaultResponseAccessControl;
    }

    public static void resetDefaultResponseAccessControl() {
        // Replaces the map instead of clearing it, so a map obtained earlier from
        // getMapDefaultResponseAccessControl keeps its old entries.
        s_mapDefaultResponseAccessControl = new GMap<>();
    }

    // ****** private function ******
    @SuppressWarnings("unchecked")
    private void parseValue(String strValue, Map<String, String> mapValue) throws UnsupportedEncodingException {
        // Splits only at the first "=", so "t=a=b" gives name "t" and value "a=b", while "flag"
        // gives value null; both halves are URL-decoded as UTF-8, which throws
        // IllegalArgumentException on a malformed % escape.
        if (strValue != null) {
            String[] pair = strValue.split("[=]", 2);
            String strName = null;
            String strNewValue = null;
            if (pair.length > 0) {
                strName = URLDecoder.decode(pair[0], "utf-8");
            }
            if (pair.length > 1) {
                strNewValue = URLDecoder.decode(pair[1], "utf-8");
            }
            // A repeated name keeps both values by storing their list's text: "a=1;a=2" leaves a
            // mapped to "[1, 2]", and a third "a=3" turns that into "[[1, 2], 3]".
            if (mapValue.containsKey(strName)) {
                Object obj = mapValue.get(strName);
                if (obj instanceof List) {
                    ((List<String>) obj).add(strNewValue);
                } else if (obj instanceof String) {
                    List<String> list = new ArrayList<>();
                    list.add(obj.toString());
                    list.add(strNewValue);
                    mapValue.put(strName, list.toString());
                }

            } else {
                mapValue.put(strName, strNewValue);
            }
        }
    }

    // ********** unit test ************
    // mock service for unit test:
    public <T> void addMockService(Class<T> clzz,
                                   T obj) {
        // Registering the same class again replaces the earlier mock.
        mockService.put(clzz.getName(), obj);
    }

    /**
     * A mock registered for the class wins; otherwise the class must have a constructor taking a
     * single SessionID, and any reflection failure is displayed and rethrown as GException.
     */
    public <T> T newService(Class<T> clzz,
                            SessionID sessionid) throws GException {
        try {
            String strClassName = clzz.getName();
            T t;
            if (mockService.containsKey(strClassName)) {
                t = (T) mockService.get(strClassName);
            } else {
                t = clzz.getDeclaredConstructor(SessionID.class).newInstance(sessionid);
            }
            return t;
        } catch (Exception ex) {
            ExceptionHandler.display(ex);
            throw new GException(ex);
        }
    }

    // mock for HTTP:
    public static String getMockResponseBody(Map<String, Object> mapAttribute) {
        // Works only after sendResponseHeaders has run on a mock exchange, because that call
        // creates the "Mock-ResponseBody" list; each recorded int is narrowed to a byte and the
        // bytes are decoded with the platform default charset.
        List<Integer> list = (List<Integer>) mapAttribute.get("Mock-ResponseBody");
        int iSize = list.size();
        byte[] aby = new byte[iSize];
        for (int i = 0; i < iSize; i++) {
            aby[i] = (byte) (int) list.get(i);
        }
        return new String(aby);
    }

    public static <T extends GHTTPHandler> GHttpExchange newMock(T t,
                                                                 DoSetSessionID dosetsessionid) throws GException {
        URI uri = URI.create(String.format("http://localhost%s", t.getEndpoint()));
        return newMock(t.getRequestAction(), uri, dosetsessionid);
    }

    /**
     * Uses the handler's own DoSetSessionID setting instead of taking one as an argument.
     */
    public static <T extends GHTTPHandler> GHttpExchange newMock(T t) throws GException {
        URI uri = URI.create(String.format("http://localhost%s", t.getEndpoint()));
        return newMock(t.getRequestAction(), uri, t.getDoSetSessionID());
    }

    public static GHttpExchange newMock(RequestAction requestaction,
                                        String strURI,
                                        DoSetSessionID dosetsessionid) throws GException {
        return newMock(requestaction, URI.create(strURI), dosetsessionid);
    }

    /**
     * Overloads without a DoSetSessionID argument default to DoSetSessionID.No.
     */
    public static GHttpExchange newMock(RequestAction requestaction,
                                        String strURI) throws GException {
        return newMock(requestaction, URI.create(strURI));
    }


    /**
     * The "User-agent" entry is seeded with an empty list so that getUserAgent returns an empty
     * list rather than null.
     */
    public static GHttpExchange newMock(RequestAction requestaction, URI uri, DoSetSessionID dosetsessionid) throws GException {
        Map<String, Object> mapAttribute = new GMap<>();
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, dosetsessionid);
    }

    public static GHttpExchange newMock(RequestAction requestaction, URI uri) throws GException {
        Map<String, Object> mapAttribute = new GMap<>();
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, DoSetSessionID.No);
    }


    /**
     * The caller's headers are kept and get an empty "User-agent" entry only if they lack one; the
     * caller's attribute map receives the mock's recorded values.
     */
    public static <T extends GHTTPHandler> GHttpExchange newMock(T t,
                                                                 Headers headers,
                                                                 Map<String, Object> mapAttribute) throws GException {
        if (headers.containsKey("User-agent") == false) {
            headers.put("User-agent", new GList<>());
        }
        URI uri = URI.create(String.format("http://localhost%s", t.getEndpoint()));
        return newMock(t.getRequestAction(), uri, headers, new Headers(), mapAttribute, t.getDoSetSessionID());
    }

    public static <T extends GHTTPHandler> GHttpExchange newMock(T t,
                                                                 Map<String, Object> mapAttribute) throws GException {
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        URI uri = URI.create(String.format("http://localhost%s", t.getEndpoint()));
        return newMock(t.getRequestAction(), uri, headers, new Headers(), mapAttribute, t.getDoSetSessionID());
    }

    public static <T extends GHTTPHandler> GHttpExchange newMock(T t,
                                                                 Map<String, Object> mapAttribute,
                                                                 DoSetSessionID dosetsessionid) throws GException {
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        URI uri = URI.create(String.format("http://localhost%s", t.getEndpoint()));
        return newMock(t.getRequestAction(), uri, headers, new Headers(), mapAttribute, dosetsessionid);
    }

    public static GHttpExchange newMock(RequestAction requestaction, URI uri, Map<String, Object> mapAttribute) throws GException {
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, DoSetSessionID.No);
    }

    public static GHttpExchange newMock(RequestAction requestaction, URI uri, Headers headers, Map<String, Object> mapAttribute) throws GException {
        if (headers.containsKey("User-agent") == false) {
            headers.put("User-agent", new GList<>());
        }
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, DoSetSessionID.No);
    }

    public static GHttpExchange newMock(RequestAction requestaction, URI uri, Headers headers, Map<String, Object> mapAttribute, DoSetSessionID dosetsessionid) throws GException {
        if (headers.containsKey("User-agent") == false) {
            headers.put("User-agent", new GList<>());
        }
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, dosetsessionid);
    }

    public static GHttpExchange newMock(RequestAction requestaction, URI uri, Map<String, Object> mapAttribute, DoSetSessionID dosetsessionid) throws GException {
        Headers headers = new Headers();
        headers.put("User-agent", new GList<>());
        return newMock(requestaction, uri, headers, new Headers(), mapAttribute, dosetsessionid);
    }


    /**
     * Every other overload ends here; the request headers, response headers and attribute map
     * passed in are used directly by the fake exchange.
     */
    public static GHttpExchange newMock(RequestAction requestaction, URI uri, Headers requestHeader, Headers responseHeader, Map<String, Object> mapAttribute, DoSetSessionID dosetsessionid) throws GException {
        mapAttribute.put("Mock-URI", uri);
        // The request body is always empty, since every read reports end of stream.
        InputStream requestBody = new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        };
        // Each write appends one int to the list that sendResponseHeaders creates, so writing
        // before that call fails because the list does not exist yet.
        OutputStream responseBody = new OutputStream() {
            @Override
            public void write(int b) {
                // collected bytes are read back by getMockResponseBody
                ((List<Integer>) mapAttribute.get("Mock-ResponseBody")).add(b);
            }
        };
        HttpExchange httpexchange = new HttpExchange() {
            @Override
            public Headers getRequestHeaders() {
                return requestHeader;
            }

            @Override
            public Headers getResponseHeaders() {
                return responseHeader;
            }

            @Override
            public URI getRequestURI() {
                return uri;
            }

            @Override
            public String getRequestMethod() {
                return requestaction.name();
            }

            @Override
            public HttpContext getHttpContext() {
                return null;
            }

            @Override
            public void close() {

            }

            @Override
            public InputStream getRequestBody() {
                return requestBody;
            }

            @Override
            public OutputStream getResponseBody() {
                return responseBody;
            }

            // Records the status code and starts a fresh body list, so a second call discards any
            // bytes written before it; the length argument is ignored.
            @Override
            public void sendResponseHeaders(int i, long l) {
                mapAttribute.put("Mock-StatusCode", i);
                mapAttribute.put("Mock-ResponseBody", new GList<Integer>());
            }

            @Override
            public InetSocketAddress getRemoteAddress() {
                return new InetSocketAddress("localhost", 8088);
            }

            @Override
            public int getResponseCode() {
                return 0;
            }

            @Override
            public InetSocketAddress getLocalAddress() {
                return new InetSocketAddress("localhost", 9099);
            }

            @Override
            public String getProtocol() {
                return uri.getScheme();
            }

            // Attributes live in mapAttribute, so getParamObject finds parameters that a test puts
            // there under "parameters".
            @Override
            public Object getAttribute(String strName) {
                return mapAttribute.get(strName);
            }

            @Override
            public void setAttribute(String name, Object value) {
                mapAttribute.put(name, value);
            }

            @Override
            public void setStreams(InputStream i, OutputStream o) {

            }

            @Override
            public HttpPrincipal getPrincipal() {
                return null;
            }
        };

        GHttpExchange ghttpexchange = new GHttpExchange(httpexchange, dosetsessionid);
        // Only OPTIONS requests receive the static default headers, which are copied into the
        // mock's response headers after construction.
        if (requestaction == RequestAction.OPTIONS) {
            for (Map.Entry<String, String> entrySet : getMapDefaultResponseAccessControl().entrySet()) {
                ghttpexchange.addResponseAccessControl(entrySet.getKey(), entrySet.getValue());
            }
        }
        return ghttpexchange;
    }


}
