/*
 * Models one segment of a route tree. A node gets a random UUID, its depth, its segment text and a
 * dynamic flag when it is built, and its parent ID and path later through setParent. Handlers are
 * attached per RequestAction. toString and getParentString build zero-padded keys that start with
 * the level, and compareTo orders nodes by the first of these.
 */
package com.velralia.serverlibrary.server;

import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.RequestAction;
import com.velralia.sharelibrary.collection.GMap;

import exc.GException;

import java.util.Map;
import java.util.UUID;

public class NodeAction
implements Comparable<NodeAction> {

	private String m_strNodeID = 
			"";
	
	private String m_strPath = 
			"";
	
	private int m_intLevel = 
			-1;
	
	private boolean m_bolIsDynamic = 
			false;
	
	/**
	 * Parent ID and path stay empty until setParent runs, so sameParent treats two unparented
	 * nodes as siblings.
	 */
	private String m_strParentID = 
			"";
	
	private String m_strParentPath = 
			"";
	
	private Map<RequestAction, GHTTPHandler> m_mapHandler_RequestAction = 
			new GMap<>();
	
	public NodeAction(int intLevel, 
			String strPath){
		
		init(intLevel, 
				strPath);
	}
	
	private void init(int intLevel, 
			String strPath){
		
		m_strNodeID = 
				UUID.randomUUID().toString();
		
		m_intLevel = 
				intLevel;
		
		m_strPath = 
				strPath;
		
		// A segment counts as dynamic only when it is wrapped in braces, e.g. "{id}"; "id" and
		// "{id" stay static.
		if(strPath.startsWith("{") && 
				strPath.endsWith("}")){
			
			m_bolIsDynamic = 
					true;
		}
	}
	
	public String getNodeID(){
		
		return m_strNodeID;
	}
	
	public String getPath(){
		
		return m_strPath;
	}
	
	public int getLevel(){
		
		return m_intLevel;
	}
	
	public void setParent(String strParentID, 
			String strParentPath){
		
		m_strParentID = 
				strParentID;
		
		m_strParentPath = 
				strParentPath;
	}
	
	public String getParentID(){
		
		return m_strParentID;
	}
	
	public String getParentPath(){
		
		return m_strParentPath;
	}
	
	public void addHandler(RequestAction requestAction, 
			GHTTPHandler httpHandler)
			throws GException {
		
		// A second handler for the same RequestAction throws instead of replacing the first one;
		// the message names the new handler's endpoint.
		if(m_mapHandler_RequestAction.get(requestAction) != null){
			
			throw new GException(String.format("Duplicate Endpoint(%s), Action(%s)", 
					httpHandler.getEndpoint(), 
					requestAction.toString()));
		}
		
		m_mapHandler_RequestAction.put(requestAction,
				httpHandler);
	}
	
	public GHTTPHandler getHandler(RequestAction requestAction){
		
		return m_mapHandler_RequestAction.get(requestAction);
	}
	
	public boolean isDynamic(){
		
		return m_bolIsDynamic;
	}
	
	/**
	 * Builds the key of the level above: level 3 with parent path "api" gives "$#0000002$api".
	 */
	public String getParentString(){
		
		return getParentString(m_intLevel - 1, 
				m_strParentPath);
	}

	public static String getParentString(int intLevel, 
			String strParentPath){
		
		return String.format("$#%07d$%s", 
				intLevel, 
				strParentPath);
	}
	
	/**
	 * The level comes first, padded to seven digits, so string order matches numeric order for
	 * levels 0 through 9999999, e.g. "$#0000003$users$false$" followed by the parent ID.
	 */
	@Override
	public String toString(){
		
		return String.format("$#%07d$%s$%s$%s", 
				m_intLevel, 
				m_strPath, 
				m_bolIsDynamic, 
				m_strParentID);
	}
	
	public boolean sameParent(NodeAction nodeAction){
		
		return getParentID().compareTo(nodeAction.getParentID()) == 0;
	}

	@Override
	public int compareTo(NodeAction nodeAction){

		return toString().compareTo(nodeAction.toString());
	}
}
