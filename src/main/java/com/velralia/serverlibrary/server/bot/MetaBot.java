/*
 * Enumerates the four index/follow combinations, each carrying the comma-joined directive text
 * that getLabel returns.
 */
package com.velralia.serverlibrary.server.bot;

public enum MetaBot {

	Index_Follow("index,follow"), 
	Index_NoFollow("index,nofollow"), 
	NoIndex_Follow("noindex,follow"), 
	NoIndex_NoFollow("noindex,nofollow");
	
	private String m_strLabel = 
			"";
	
	private MetaBot(String strLabel){
		
		m_strLabel = 
				strLabel;
	}
	
	public String getLabel(){
		
		return m_strLabel;
	}
}
