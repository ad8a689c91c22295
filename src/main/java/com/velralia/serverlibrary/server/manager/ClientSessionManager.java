/*
 * Keeps the HTTP server's session state in three static maps keyed by session ID string: session
 * data, last-active time, and a per-session cache of keyed objects. A request's ID comes from its
 * SessionID cookie or header. An unknown or expired ID makes the class open a new session: it
 * sends a first-connect object over a socket from ClientSocket and registers the SessionData that
 * comes back. Lookups apply the configured idle timeout lazily, and setTimeoutSession can also
 * start a background sweep through clearSession, which sends a goodbye object for each expired
 * session. Most map access is serialized on one shared lock object.
 */
package com.velralia.serverlibrary.server.manager;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.GHTTPService;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.sharelibrary.clientinfo.ClientInfo;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.collection.GSet;
import com.velralia.sharelibrary.db.dbobject.DBDateTime;
import com.velralia.sharelibrary.servicecall.ClientSayGoodbye;
import com.velralia.sharelibrary.servicecall.FirstConnect;
import com.velralia.sharelibrary.session.ISessionID;
import com.velralia.sharelibrary.session.SessionData;
import com.velralia.sharelibrary.session.SessionID;
import com.velralia.sharelibrary.socket.ClientSocket;

import exc.ExceptionHandler;
import exc.GException;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ClientSessionManager {
    /**
     * Registered session data by ID string; getSessionData treats an ID as live only while it is
     * in this map.
     */
    private static final GMap<String, SessionData> s_mapSessionData_SessionID = new GMap<>();
    /**
     * Time of registration, or of the last getSessionID(exchange) hit, for each ID. Expiry checks
     * measure idle minutes from this value, and clearSession and clearAllSession walk only the IDs
     * found here.
     */
    private static final GMap<String, DBDateTime> s_mapLastActive_SessionID = new GMap<>();
    /**
     * One inner map of key to object per ID, created on the first setCacheData and dropped when
     * its last key is deleted. It is kept apart from the session data, so a cache can exist for an
     * ID that has no registered session.
     */
    private static final GMap<String, Map<String, Object>> s_mapCacheDataByKey_SessionID = new GMap<>();
    /**
     * Cache key used by every overload that takes no key; hasCacheData(SessionID), and so
     * verifyCacheData, look for this key.
     */
    public static final String KEY_MAIN = "#$MAIN$#";
    /**
     * Start of the client label for sessions created by getSessionID(exchange); API sessions use
     * "API" instead.
     */
    public static String Prefix = "WEB";
    /**
     * Idle limit in minutes for the lookups that take no timeout; the default -1, or any value of
     * zero or below, skips the expiry check.
     */
    private static int s_intTimeoutMinute = -1;
    private static final Object LOCK = "ClientSessionManagerLock";

    public static void setPrefix(String p_strPrefix) {
        Prefix = p_strPrefix;
    }

    private ClientSessionManager() {
    }

    /**
     * The stored timeout governs later lookups even when it is zero or below and no sweeper
     * starts. Each call with a positive value starts another thread, so two such calls leave two
     * sweepers running.
     */
    public static void setTimeoutSession(final int p_intTimeoutMinute) throws GException {
        try {
            s_intTimeoutMinute = p_intTimeoutMinute;
            // Example: 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms between sweeps.
            final int intTimeoutMilliseconds = p_intTimeoutMinute * 60 * 1000;
            // One background thread is started per call with a positive timeout (zero or below
            // disables expiry) and loops until interrupted or until clearSession throws, sweeping
            // sessions idle longer than the timeout once every interval.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(intTimeoutMilliseconds);
                            clearSession(p_intTimeoutMinute);
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.display(ex);
                    }
                }
            });
            if (p_intTimeoutMinute > 0) {
                worker.start();
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * A duplicate ID is ignored: the first SessionData stays, and its last-active time is not
     * refreshed.
     */
    public static void registerSessionID(SessionData p_objSessionData) throws GException {
        try {
            synchronized (LOCK) {
                SessionID sessionID = p_objSessionData.getSessionID();
                if (!s_mapSessionData_SessionID.containsKey(sessionID.toString())) {
                    s_mapSessionData_SessionID.put(sessionID.toString(), p_objSessionData);
                    s_mapLastActive_SessionID.put(sessionID.toString(), DBDateTime.getCurrentDateTime());
                }
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * Reads the cookie first and falls back to the first SessionID header value when the cookie
     * value is empty. A live hit refreshes its last-active time, which gives a sliding idle
     * window. A miss or an expired ID always opens a new session through baseGetSessionID with the
     * current Prefix.
     */
    public static SessionID getSessionID(GHttpExchange p_objGHttpExchange) throws GException {
        String strSessionID = p_objGHttpExchange.getCookieValue("SessionID");
        if (strSessionID.compareTo("") == 0) {
            strSessionID = p_objGHttpExchange.getRequestHeaderValue("SessionID", 0);
        }
        SessionData objSessionData = getSessionData(strSessionID);
        SessionID objSessionID = null;
        if (objSessionData != null) {
            objSessionID = objSessionData.getSessionID();
        }

        if (objSessionID == null) {
            objSessionID = baseGetSessionID(Prefix, p_objGHttpExchange);
        } else {
            s_mapLastActive_SessionID.put(objSessionID.toString(), DBDateTime.getCurrentDateTime());
        }

        return objSessionID;
    }

    public static SessionID baseGetAPISessionID(GHttpExchange p_objGHttpExchange) throws GException {
        return baseGetSessionID("API", p_objGHttpExchange);
    }

    /**
     * The client label is the prefix, a hyphen and the remote host address, for example "API-"
     * followed by that address. One FirstConnect object is written and one object is read back. A
     * SessionData reply is registered and its ID returned; any other reply raises GException.
     */
    private static SessionID baseGetSessionID(String p_strPrefix, GHttpExchange p_objGHttpExchange) throws GException {
        try {
            String ip = p_objGHttpExchange.getHttpExchange().getRemoteAddress().getAddress().getHostAddress();
            ClientInfo objClientInfo = new ClientInfo(p_strPrefix + "-" + ip);

            FirstConnect firstConnect = new FirstConnect(objClientInfo);
            Object objObject;
            try (Socket clientSocket = ClientSocket.createSocket()) {
                OutputStream os = clientSocket.getOutputStream();
                os.flush();
                // The request object is written before the input stream is opened, because
                // ObjectInputStream's constructor blocks until the peer's stream header arrives.
                ObjectOutputStream out = new ObjectOutputStream(os);
                out.writeObject(firstConnect);
                InputStream is = clientSocket.getInputStream();
                ObjectInputStream in = new ObjectInputStream(is);
                objObject = in.readObject();
                is.close();
                os.close();
            }
            if (objObject instanceof SessionData) {
                SessionData objSessionData = (SessionData) objObject;
                ClientSessionManager.registerSessionID(objSessionData);
                SessionID objSessionID = objSessionData.getSessionID();
                GLog.info("Client SessionID: " + objSessionData.getSessionID().toString());
                return objSessionID;
            } else {
                throw new GException("Not support object: " + objObject.getClass().getName() + "!");
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * getSessionID runs first, so a request without a live session first gets a new one from the
     * service, and that session is then deleted here. A goodbye object is sent only when session
     * data is found; local state is removed whenever the code reaches the last step.
     */
    public static void deleteSessionID(GHttpExchange p_objGHttpExchange) throws GException {
        try {
            SessionID objSessionID = getSessionID(p_objGHttpExchange);
            SessionData objSessionData = ClientSessionManager.getSessionData(objSessionID.toString());
            if (objSessionData != null) {
                ClientSayGoodbye objClientSayGoodbye = new ClientSayGoodbye(objSessionData);
                // Only the goodbye is written; no reply is read before the socket closes.
                try (Socket clientSocket = ClientSocket.createSocket()) {
                    OutputStream os = clientSocket.getOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(os);
                    out.writeObject(objClientSayGoodbye);
                }
            }

            deleteSession(objSessionID.toString());
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static void setCacheData(SessionID p_objSessionID, Object p_objData) throws GException {
        setCacheData(p_objSessionID.toString(), p_objData);
    }

    public static void setCacheData(String p_strSessionID, Object p_objData) throws GException {
        setCacheData(p_strSessionID, KEY_MAIN, p_objData);
    }

    public static void setCacheData(SessionID p_objSessionID, String p_strKey, Object p_objData) throws GException {
        setCacheData(p_objSessionID.getSessionID(), p_strKey, p_objData);
    }

    /**
     * Creates the inner map on first use, and writing an existing key replaces its value. The
     * session does not have to be registered for this to succeed.
     */
    public static void setCacheData(String p_strSessionID, String p_strKey, Object p_objData) throws GException {
        try {
            synchronized (LOCK) {
                Map<String, Object> map;
                if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                    map = s_mapCacheDataByKey_SessionID.get(p_strSessionID);
                } else {
                    map = new GMap<String, Object>();
                }
                map.put(p_strKey, p_objData);
                s_mapCacheDataByKey_SessionID.put(p_strSessionID, map);
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static void deleteCacheData(SessionID p_objSessionID, String p_strKey) throws GException {
        deleteCacheData(p_objSessionID.getSessionID(), p_strKey);
    }

    public static void deleteCacheData(String p_strSessionID, String p_strKey) throws GException {
        try {
            synchronized (LOCK) {
                if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                    Map<String, Object> map = s_mapCacheDataByKey_SessionID.get(p_strSessionID);
                    map.remove(p_strKey);
                    // An emptied inner map is dropped, so hasCacheData and getCacheData then see
                    // the session as having no cache at all.
                    if (map.size() <= 0) {
                        s_mapCacheDataByKey_SessionID.remove(p_strSessionID);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * Checks only the SessionID cookie against the stored timeout, with no header fallback and no
     * new session, so a missing, unknown or expired ID throws. The GException thrown inside is
     * caught below and wrapped once more.
     */
    public static void verifyCookieSession(GHttpExchange p_objGHttpExchange) throws GException {
        try {
            String strSessionID = p_objGHttpExchange.getCookieValue("SessionID");
            SessionData objSessionData = getSessionData(strSessionID);
            if (objSessionData == null) {
                throw new GException("Session is invalid.");
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static SessionData getSessionData(ISessionID p_objISessionID) throws GException {
        return getSessionData(p_objISessionID.getSessionID(), s_intTimeoutMinute);
    }

    public static SessionData getSessionData(String p_strSessionID) throws GException {
        return getSessionData(p_strSessionID, s_intTimeoutMinute);
    }

    /**
     * With a positive timeout, an ID that has no last-active entry, or that has been idle longer
     * than the limit, loses its session data here. Its last-active time and cache stay until
     * clearSession or deleteSession. Example: a limit of 30 and 31 idle minutes gives 31 > 30, so
     * the data is dropped and null returned; exactly 30 minutes is still live.
     */
    public static SessionData getSessionData(String p_strSessionID, int p_intTimeoutMinute) throws GException {
        try {
            synchronized (LOCK) {
                if (p_intTimeoutMinute > 0) {
                    if (s_mapLastActive_SessionID.containsKey(p_strSessionID)) {
                        DBDateTime dte = DBDateTime.getCurrentDateTime();
                        DBDateTime dteLastActive = s_mapLastActive_SessionID.get(p_strSessionID);
                        int intDiff_Minutes = dte.getDiff_Minutes(dteLastActive);
                        if (intDiff_Minutes > p_intTimeoutMinute) {
                            s_mapSessionData_SessionID.remove(p_strSessionID);
                        }
                    } else {
                        s_mapSessionData_SessionID.remove(p_strSessionID);
                    }
                }

                if (s_mapSessionData_SessionID.containsKey(p_strSessionID)) {
                    return s_mapSessionData_SessionID.get(p_strSessionID);
                }
            }

            return null;
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * Counts registered session data, including entries past the timeout that no lookup or sweep
     * has removed yet.
     */
    public static int getCountOfSessionActive() throws GException {
        try {
            synchronized (LOCK) {
                return s_mapSessionData_SessionID.size();
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static SessionID getSessionID(String p_strSessionID) throws GException {
        return getSessionID(p_strSessionID, s_intTimeoutMinute);
    }

    /**
     * Returns only the ID, or null when nothing is live; unlike getSessionID(exchange), it never
     * opens a new session or refreshes the activity time.
     */
    public static SessionID getSessionID(String p_strSessionID, int p_intTimeoutMinute) throws GException {
        try {
            SessionData objSessionData = getSessionData(p_strSessionID, p_intTimeoutMinute);
            SessionID objSessionID = null;
            if (objSessionData != null) {
                objSessionID = objSessionData.getSessionID();
            }
            return objSessionID;
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static boolean hasCacheData(SessionID p_objSessionID) {
        return hasCacheData(p_objSessionID.toString());
    }

    public static boolean hasCacheData(String p_strSessionID) {
        return hasCacheData(p_strSessionID, KEY_MAIN);
    }

    public static boolean hasCacheData(SessionID p_objSessionID, String p_strKey) {
        return hasCacheData(p_objSessionID.getSessionID(), p_strKey);
    }

    /**
     * Never throws; returns false when the session has no cache or the key is absent. A key stored
     * with a null value still counts as present.
     */
    public static boolean hasCacheData(String p_strSessionID, String p_strKey) {
        synchronized (LOCK) {
            if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                Map<String, Object> map = s_mapCacheDataByKey_SessionID.get(p_strSessionID);
                if (map.containsKey(p_strKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void verifyCacheData(GHttpExchange p_objGHttpExchange) throws GException {
        verifyCacheData(p_objGHttpExchange, "/login");
    }

    /**
     * When the session has no main cache entry, this writes an HTML page. Its head first loads the
     * /function/mainJS script, then runs an inline script that deletes the SessionID cookie, shows
     * an alert and sends the browser to the given location (default /login). It then throws, so
     * the caller stops after that response.
     */
    public static void verifyCacheData(GHttpExchange p_objGHttpExchange, String p_strReturnLocation) throws GException {
        try {
            SessionID objSessionID = p_objGHttpExchange.getSessionID();
            boolean blnHasCacheData = hasCacheData(objSessionID);
            if (!blnHasCacheData) {
                StringBuilder sb = new StringBuilder();
                sb.append("deleteCookie('SessionID');\n");
                sb.append("alert('กรุณาเข้าสู่ระบบ');\n");
                sb.append("document.location.href='" + p_strReturnLocation + "';");

                Element script = new Element("script");
                script.append(sb.toString());

                Document document = Jsoup.parse("", "UTF-8");
                document.head().appendElement("script").attr("type", "text/javascript").attr("src", "/function/mainJS");
                document.head().append(script.outerHtml());
                GHTTPService.writeResponseHTML(p_objGHttpExchange, document.outerHtml());

                throw new GException("Invalid Session!!!");
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static Object getCacheData(SessionID p_objSessionID) throws GException {
        return getCacheData(p_objSessionID.getSessionID());
    }

    public static Object getCacheData(String p_strSessionID) throws GException {
        return getCacheData(p_strSessionID, KEY_MAIN);
    }

    public static Object getCacheData(SessionID p_objSessionID, String p_strKey) throws GException {
        return getCacheData(p_objSessionID.getSessionID(), p_strKey);
    }

    /**
     * Strict read: throws when the session has no cache or the key is missing. A stored null comes
     * back as null, but an absent key is an error.
     */
    public static Object getCacheData(String p_strSessionID, String p_strKey) throws GException {
        try {
            synchronized (LOCK) {
                if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                    Map<String, Object> map = s_mapCacheDataByKey_SessionID.get(p_strSessionID);
                    if (map.containsKey(p_strKey)) {
                        return map.get(p_strKey);
                    }
                }

                throw new GException("Invalid CacheData.");
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    public static Object getCacheData_UnVerify(SessionID p_objSessionID, String p_strKey) throws GException {
        return getCacheData_UnVerify(p_objSessionID.getSessionID(), p_strKey);
    }

    /**
     * Lenient read: returns null for an unknown session, a missing key or a stored null, with no
     * way to tell these apart.
     */
    public static Object getCacheData_UnVerify(String p_strSessionID, String p_strKey) throws GException {
        try {
            synchronized (LOCK) {
                if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                    Map<String, Object> map = s_mapCacheDataByKey_SessionID.get(p_strSessionID);
                    return map.get(p_strKey);
                }
            }
            return null;
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * Inserts session data directly, without the lock or the duplicate check of registerSessionID,
     * and with a fixed last-active timestamp instead of the current time. Failures are only
     * displayed, not thrown.
     */
    public static void addMockSessionData(SessionData p_objSessionData) {
        try {
            s_mapSessionData_SessionID.put(p_objSessionData.getSessionID().getSessionID(), p_objSessionData);
            s_mapLastActive_SessionID.put(p_objSessionData.getSessionID().getSessionID(), new DBDateTime("1970-01-01 00:01:00"));
        } catch (Exception e) {
            ExceptionHandler.display(e);
        }
    }

    public static void deleteSession(SessionID p_objSessionID) {
        deleteSession(p_objSessionID.getSessionID());
    }

    /**
     * Removes the ID from all three maps; the last-active entry goes only together with the
     * session data, and an unknown ID changes nothing.
     */
    public static void deleteSession(String p_strSessionID) {
        synchronized (LOCK) {
            if (s_mapSessionData_SessionID.containsKey(p_strSessionID)) {
                s_mapSessionData_SessionID.remove(p_strSessionID);
                s_mapLastActive_SessionID.remove(p_strSessionID);
            }

            if (s_mapCacheDataByKey_SessionID.containsKey(p_strSessionID)) {
                s_mapCacheDataByKey_SessionID.remove(p_strSessionID);
            }
        }
    }

    /**
     * Sweeps each ID in the last-active map that has been idle longer than timeoutMinute, and
     * removes its session data and cache with it. The keys are copied first so entries can be
     * removed during the loop. Session data with no last-active entry is never reached by this
     * loop.
     */
    public static void clearSession(int timeoutMinute) throws GException {
        try {
            synchronized (LOCK) {
                GLog.info("Session clearing. . .");
                Set<String> setKey = new GSet<>(s_mapLastActive_SessionID.keySet());
                if (setKey.size() > 0) {
                    DBDateTime now = DBDateTime.getCurrentDateTime();
                    for (String sessionID : setKey) {
                        if (s_mapLastActive_SessionID.containsKey(sessionID)) {
                            DBDateTime last = s_mapLastActive_SessionID.get(sessionID);
                            int intDiff_Minutes = now.getDiff_Minutes(last);
                            if (intDiff_Minutes > timeoutMinute) {
                                s_mapLastActive_SessionID.remove(sessionID);
                                if (s_mapSessionData_SessionID.containsKey(sessionID)) {
                                    SessionData sessionData = s_mapSessionData_SessionID.get(sessionID);
                                    // The goodbye is sent while the lock is held, so a slow socket
                                    // blocks every other session call until it finishes. A goodbye
                                    // that fails is logged and the session is still removed.
                                    ClientSayGoodbye objClientSayGoodbye = new ClientSayGoodbye(sessionData);
                                    try (Socket clientSocket = ClientSocket.createSocket()) {
                                        OutputStream os = clientSocket.getOutputStream();
                                        ObjectOutputStream out = new ObjectOutputStream(os);
                                        out.writeObject(objClientSayGoodbye);
                                    } catch (Exception ex) {
                                        ExceptionHandler.display(ex);
                                    }
                                    s_mapSessionData_SessionID.remove(sessionID);
                                }
                                if (s_mapCacheDataByKey_SessionID.containsKey(sessionID)) {
                                    s_mapCacheDataByKey_SessionID.remove(sessionID);
                                }
                            }
                        }
                    }
                }
                // The logged count is of the remaining last-active entries.
                Set<String> setValid = new GSet<>(s_mapLastActive_SessionID.keySet());
                GLog.info("Session be cleared.");
                GLog.info("Session is valid #" + setValid.size());
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }

    /**
     * Removes every ID found in the last-active map from all three maps without sending goodbyes.
     * Session data or cache entries for IDs with no last-active entry are left in place.
     */
    public static void clearAllSession() throws GException {
        try {
            synchronized (LOCK) {
                GLog.info("Session clearing. . .");
                Set<String> setKey = new GSet<String>(s_mapLastActive_SessionID.keySet());
                for (String strSessionID : setKey) {
                    s_mapLastActive_SessionID.remove(strSessionID);
                    s_mapSessionData_SessionID.remove(strSessionID);
                    s_mapCacheDataByKey_SessionID.remove(strSessionID);
                }
                Set<String> set = s_mapLastActive_SessionID.keySet();
                GLog.info("Session be cleared.");
                GLog.info("Session is valid #" + set.size());
            }
        } catch (Exception e) {
            ExceptionHandler.display(e);
            throw new GException(e);
        }
    }
}
