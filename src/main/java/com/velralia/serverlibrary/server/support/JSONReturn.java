/*
 * Extends JSONObject into a reply envelope with the keys StatusCode, Error, Message, Request and
 * DisplayMessage, plus optional SessionID and Data. The request-based constructors fill the
 * envelope through init, taking the session id either from a GHttpExchange parameter or from a
 * "parameters" attribute on a plain HttpExchange. The setters then overwrite those keys to turn it
 * into a success or an error reply. Most methods catch their own exceptions and only display them,
 * so a failed put leaves the object as it was instead of throwing to the caller.
 */
package com.velralia.serverlibrary.server.support;

import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.sharelibrary.bean.GBaseBean;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.db.dbobject.DBString;
import com.sun.net.httpserver.HttpExchange;

import exc.ExceptionHandler;
import exc.GException;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONReturn extends JSONObject {

	/**
	 * Parses x as JSON text and adds none of the default keys; malformed text throws
	 * JSONException.
	 */
	public JSONReturn(String x) throws JSONException {
		super(x);
	}

	/**
	 * Starts as an error envelope (isError true), so a handler must call a success setter or the
	 * reply reports 500.
	 */
	public JSONReturn(GHttpExchange exchange) {
		DBString sessionID;

		try {
			sessionID = new DBString(exchange.getParamValue("SessionID"));
			init(exchange.getRequestURI(), sessionID, true, false);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public JSONReturn(HttpExchange exchange) {
		try {
			DBString sessionID;
			String str_sessionID;

			str_sessionID = "";

			// Read from the exchange attribute "parameters". If that attribute is absent or has no
			// SessionID, the id stays the empty string.
			@SuppressWarnings("unchecked")
			final Map<String, Object> parameters = (HashMap<String, Object>) exchange.getAttribute("parameters");

			if (parameters != null) {
				if (parameters.containsKey("SessionID")) {
					str_sessionID = (String) parameters.get("SessionID");
				}
			}

			sessionID = new DBString(str_sessionID);
			init(exchange.getRequestURI(), sessionID, true, false);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	/**
	 * The isError flag picks the starting state; false gives StatusCode 200, Error false and an
	 * empty Message.
	 */
	public JSONReturn(GHttpExchange exchange, boolean isError) {
		DBString sessionID;

		try {
			sessionID = new DBString(exchange.getParamValue("SessionID"));
			init(exchange.getRequestURI(), sessionID, isError, false);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	private void init(URI requestURI, boolean isError) throws GException {
		init(requestURI, new DBString(), isError, false);
	}

	/**
	 * isError true writes 500, true and "Error!!!"; false writes 200, false and "". Request holds
	 * the raw, undecoded path. SessionID is added only when DBString reports it as valid.
	 */
	private void init(URI requestURI, DBString sessionID, boolean isError, boolean isDisplayMessage) throws GException {
		try {
			if (isError) {
				put("StatusCode", HttpURLConnection.HTTP_INTERNAL_ERROR);
				put("Error", true);
				put("Message", "Error!!!");
			} else {
				put("StatusCode", HttpURLConnection.HTTP_OK);
				put("Error", false);
				put("Message", "");
			}

			put("Request", requestURI.getRawPath());
			put("DisplayMessage", isDisplayMessage);
			if (sessionID.isValid()) {
				put("SessionID", sessionID.getString());
			}
		} catch (Exception e) {
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}

	public void setMessage(String str_message) {
		try {
			put("Message", str_message);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public void setStatusCode(int int_statuscode) {
		try {
			put("StatusCode", int_statuscode);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public void setDisplayMessage(boolean isDisplayMessage) {
		try {
			put("DisplayMessage", isDisplayMessage);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	/**
	 * Data is set to an empty object, so clients can read Data as an object even on errors;
	 * DisplayMessage is left unchanged.
	 */
	public void setErrorData(int int_statuscode, String str_message) {
		try {
			put("StatusCode", int_statuscode);
			put("Message", str_message);
			put("Error", true);
			put("Data", new JSONObject());
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public <T extends JSONObject> void setErrorData(int int_statuscode, String str_message, T json) {
		try {
			put("StatusCode", int_statuscode);
			put("Message", str_message);
			put("Error", true);
			put("Data", json);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public <T extends GBaseBean> void setErrorData(int int_statuscode, String str_message, T bean) {
		try {
			put("StatusCode", int_statuscode);
			put("Message", str_message);
			put("Error", true);
			// The bean is put as is, whereas setSuccessData(bean) converts it with toJSON first.
			put("Data", bean);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public void setSuccess() {
		try {
			put("StatusCode", HttpURLConnection.HTTP_OK);
			put("Message", "");
			put("Error", false);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public <T> void setSuccessData(Collection<T> collection) {
		try {
			put("StatusCode", HttpURLConnection.HTTP_OK);
			put("Message", "");
			put("Error", false);
			put("Data", collection);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public void setSuccessData(Map map) {
		try {
			put("StatusCode", HttpURLConnection.HTTP_OK);
			put("Message", "");
			put("Error", false);
			put("Data", map);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	/**
	 * Wraps a single pair in a GMap, so ("Count", 3) gives Data {"Count": 3}.
	 */
	public void setSuccessData(String strKey, Object value) {
		Map map;

		map = new GMap();
		map.put(strKey, value);
		setSuccessData(map);
	}

	public <T extends GBaseBean> void setSuccessData(T bean) {
		try {
			put("StatusCode", HttpURLConnection.HTTP_OK);
			put("Message", "");
			put("Error", false);
			put("Data", bean.toJSON());
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public <T extends JSONObject> void setSuccessData(T json) {
		try {
			put("StatusCode", HttpURLConnection.HTTP_OK);
			put("Message", "");
			put("Error", false);
			put("Data", json);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	/**
	 * Falls back to 500 when StatusCode is missing or is not an int.
	 */
	public int getStatusCode() {
		int int_statuscode;

		int_statuscode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		try {
			int_statuscode = getInt("StatusCode");
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
		return int_statuscode;
	}

	/**
	 * Returns an empty object when Data is missing or is not an object; Data stored from a
	 * Collection becomes a JSONArray in org.json, so it also lands here.
	 */
	public JSONObject getSuccessDataObject() {
		try {
			return getJSONObject("Data");
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
		return new JSONObject();
	}

	/**
	 * Returns an empty array when Data is missing or is not an array.
	 */
	public JSONArray getSuccessDataArray() {
		try {
			return getJSONArray("Data");
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
		return new JSONArray();
	}

	/**
	 * Appends to the current text, so Message "Saved" followed by addMessage(" twice") gives
	 * "Saved twice".
	 */
	public void addMessage(String str_message) {
		String strOld;

		try {
			strOld = (String) get("Message");
			if (strOld == null) {
				strOld = "";
			}
			strOld += str_message;
			put("Message", strOld);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}

	public void setException(Exception e) {
		// Uses the exception's message text; when that is null, org.json's put removes the Message
		// key.
		setException(e.getMessage());
	}

	/**
	 * Sets Error but leaves StatusCode alone, so after setSuccess this reply reports Error true
	 * with status 200.
	 */
	public void setException(String str_message) {
		try {
			put("Error", true);
			put("Message", str_message);
		} catch (Exception e) {
			ExceptionHandler.display(e);
		}
	}
}
