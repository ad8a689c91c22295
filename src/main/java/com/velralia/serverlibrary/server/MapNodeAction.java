/*
 * Stores the child route nodes of one parent, keyed by path segment, and refuses to mix a
 * brace-wrapped dynamic segment with static siblings. Registration goes through put(NodeAction,
 * String), which checks every stored entry that shares the new node's parent ID before storing.
 */
package com.velralia.serverlibrary.server;

import com.velralia.sharelibrary.collection.GMap;

import exc.GException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapNodeAction extends GMap<String, NodeAction>{

	private static final long serialVersionUID = 1L;

	/**
	 * The inherited single-entry put is overridden to store nothing and return null, so nodes must
	 * be added through put(NodeAction, String).
	 */
	@Deprecated
	@Override
	public NodeAction put(String strPath, NodeAction nodeAction){
		
		return null;
	}

	public void put(NodeAction nodeAction, String basePath) 
			throws GException {
		
		Set<Map.Entry<String, NodeAction>> set = 
				entrySet();
		Iterator<Map.Entry<String, NodeAction>> iter = 
				set.iterator();
		Map.Entry<String, NodeAction> entry = 
				null;
		NodeAction nodeAction_exist = 
				null;
		while(iter.hasNext()){
			
			entry = iter.next();
			
			nodeAction_exist = 
					entry.getValue();
			
			// Siblings of the same kind pass, whether two dynamic nodes or two static ones; a
			// dynamic node beside a static one throws, in either order of registration.
			if(nodeAction.sameParent(nodeAction_exist)){
				
				if(nodeAction.isDynamic()){
					
					if(nodeAction_exist.isDynamic()){
						continue;
					}
					
					throw new GException(String.format("Duplicate dynamic endpoint. Endpoint(%s), Action(%s)", 
							basePath, nodeAction.getPath()));
				} else {
					
					if(nodeAction_exist.isDynamic()){
						throw new GException(String.format("Duplicate dynamic endpoint. Endpoint(%s), Action(%s)", 
							basePath, nodeAction.getPath()));
					}
				}
			}
		}
		
		// One map holds the children of one parent node, so the path alone is a unique key.
		super.put(nodeAction.getPath(), 
				nodeAction);
	}
}
