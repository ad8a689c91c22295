/*
 * Keeps a static routing tree of URL path segments and resolves a request path to the handler
 * registered for a request action. addHttpHandler splits each URI on "/" and walks the segments,
 * creating a MapNodeAction for each parent key and a NodeAction for each segment. The key comes
 * from NodeAction.getParentString with the level and the previous node's ID. getHttpHandler walks
 * the same keys and falls back to dynamic nodes through getNodeAction when a segment has no exact
 * match. Registrations are read from the shared static map, so handlers must be registered before
 * requests arrive.
 */
package com.velralia.serverlibrary.server;

import com.velralia.serverlibrary.server.httphandler.GHTTPHandler;
import com.velralia.serverlibrary.server.httphandler.RequestAction;
import com.velralia.sharelibrary.collection.GMap;

import exc.ExceptionHandler;
import exc.GException;

import java.util.Map;
import java.util.StringTokenizer;

public class GHTTPContextRegister
{
	/**
	 * Maps a parent key to the child segments registered under that parent; a reset replaces it
	 * with an empty map.
	 */
	private static Map<String,MapNodeAction> s_mapNodeAction_ParentString=new GMap<String,MapNodeAction>();
																				
	private GHTTPContextRegister()
	{
		
	}	
	
	/**
	 * Drops every registered route, including ones added while the server was being built.
	 */
	public static void resetMapNodeAction()
	{
		s_mapNodeAction_ParentString=new GMap<String,MapNodeAction>();
	}
	
	/**
	 * Hands out the live map itself, so callers in the package see and affect current
	 * registrations.
	 */
	static Map<String,MapNodeAction> getMapNodeAction()
	{
		return s_mapNodeAction_ParentString;
	}

	/**
	 * The base URL is not added here, so requestURL must already carry the prefix that
	 * addHttpHandler put on registered URIs. Returns null when the final segment resolves to no
	 * node.
	 */
	public static GHTTPHandler getHttpHandler(RequestAction action, String requestURL)
	{
		// String.split keeps a leading empty segment, so "/a/b" gives ["", "a", "b"], but "/"
		// gives an empty array, which the next check turns into a single empty root segment.
		String[] strsPath=requestURL.split("/");
		if(requestURL.compareTo("/")==0 && strsPath.length==0)
		{
			strsPath=new String[]{""};
		}
		NodeAction na=null;
		String strIDParent="";
		String strParentString="";
		int intCount=strsPath.length;
		String strPath="";
		for(int i=0;i<intCount;i++)
		{
			strPath=strsPath[i];
			// The first two segments both use level 0, the same clamp addHttpHandler applies, so
			// the lookup keys match the registered keys.
			int i1=(i-1);
			if(i1<0)
			{
				i1 = 0;
			}
			strParentString=NodeAction.getParentString(i1, strIDParent);
			if(s_mapNodeAction_ParentString.containsKey(strParentString))
			{
				MapNodeAction mna=s_mapNodeAction_ParentString.get(strParentString);
				if(mna.containsKey(strPath))
				{	
					na=mna.get(strPath);
					strIDParent=na.getNodeID();
				}
				else
				{
					// No literal match, so a dynamic node at this level may stand in for the
					// segment.
					na=getNodeAction(i, mna, strsPath);
					if(na!=null)
					{
						strIDParent=na.getNodeID();
					}
				}
			}
			else
			{
				// strIDParent is left as it was, and the result depends on the node found for the
				// last segment.
				na=null;
			}
		}
		
		if(na!=null)
		{
			// OPTIONS requests are served by the node's GET handler.
			if(action==RequestAction.OPTIONS)
			{
				return na.getHandler(RequestAction.GET);
			}
			else
			{
				return na.getHandler(action);
			}
		}
		else
		{
			return null;
		}
	}
	
	private static NodeAction getNodeAction(int intIndex, MapNodeAction mna, String[] strsPath)
	{
		return getNodeAction(intIndex,mna,strsPath,null);
	}
	
	/**
	 * Scans only dynamic entries. A dynamic node on the last level matches at once. Otherwise it
	 * matches when the next request segment is one of its literal children, e.g. ["", "a", "v",
	 * "b"] at index 2 matches a dynamic node whose children hold "b". If the next segment is not
	 * one of its children, the search recurses one level down and returns the first dynamic node
	 * seen.
	 */
	private static NodeAction getNodeAction(int intIndex, MapNodeAction mna, String[] strsPath, NodeAction naDynamic)
	{	
		NodeAction na;
		for(Map.Entry<String,NodeAction> entry:mna.entrySet())
		{
			na=entry.getValue();
			if(na.isDynamic())
			{
				if(na.getLevel()==strsPath.length-1)
				{
					if(naDynamic!=null)
					{
						return naDynamic;
					}
					else
					{
						return na;
					}
				}
				else
				{
					String strParentString=NodeAction.getParentString(na.getLevel(), na.getNodeID());
					if(s_mapNodeAction_ParentString.containsKey(strParentString))
					{
						MapNodeAction mna2=s_mapNodeAction_ParentString.get(strParentString);
						// With no next segment to confirm, a dynamic node that is not on the last
						// level is rejected.
						if(intIndex+1<strsPath.length)
						{
							if(mna2.containsKey(strsPath[intIndex+1]))//Next level in path
							{
								return na;
							}
							else//Next level not found
							{
								mna=mna2;
								if(naDynamic==null)
								{
									naDynamic=na;
								}
								intIndex++;
								return getNodeAction(intIndex, mna, strsPath, naDynamic);
							}
						}
						else
						{
							return null;
						}
					}
					else//Next level not found
					{
						if(na.getLevel()==strsPath.length-1)
						{
							if(naDynamic!=null)
							{
								return naDynamic;
							}
							else
							{
								return na;
							}
						}
					}
				}
			}
		}
		return null;
	}	
	
	/**
	 * One handler may declare several endpoints separated by spaces, and each is registered with
	 * the same request action.
	 */
	public static void registerHttpHandler(GHTTPHandler httphandler) throws GException
	{			
		try
		{
			RequestAction ac=httphandler.getRequestAction();
			String strEndPoint=httphandler.getEndpoint();
			StringTokenizer strT=new StringTokenizer(strEndPoint," ");
			String strToken="";
			while(strT.hasMoreTokens())
			{
				strToken=strT.nextToken().trim();
				addHttpHandler(ac,strToken,httphandler);
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}	
	
	/**
	 * The path is registered whole for GET and is not split on spaces.
	 */
	public static void registerHandlerImageHandlerDynamic(String strImagePath, GHTTPHandler httphandler) throws GException
	{	
		addHttpHandler(RequestAction.GET,strImagePath,httphandler);
	}
	
	public static void registerHandlerDynamicLoadImage(String strPath, GHTTPHandler httphandler) throws GException
	{
		addHttpHandler(RequestAction.GET,strPath,httphandler);
	}
	
	/**
	 * Existing nodes are reused, so URIs that share a prefix share tree nodes, and the handler is
	 * attached only to the node of the last segment.
	 */
	private static void addHttpHandler(RequestAction act, String strURI, GHTTPHandler httphandler) throws GException
	{	
		try
		{
			// The base URL is read at registration time, so routes registered before setBaseURL
			// have no prefix.
			if(GHTTPServer.getBaseURL().length()>0)
			{
				strURI=String.format("%s%s",GHTTPServer.getBaseURL(),strURI);
			}
			
			String strIDParent="";
			String[] strsPath=strURI.split("/");
			if(strURI.compareTo("/")==0 && strsPath.length==0)
			{
				strsPath=new String[]{""};
			}
			NodeAction na=null;
			String strParentString="";
			int intCount=strsPath.length;
			MapNodeAction mna=null;
			String strPath="";
			String strParentPath="";
			for(int i=0;i<intCount;i++)
			{
				strPath=strsPath[i];
				int i1=(i-1);
				if(i1<0)
				{
					i1 = 0;
				}
				// The parent key uses the previous node's ID, so the same directory name reached
				// from different positions keeps a child map of its own.
				strParentString=NodeAction.getParentString(i1, strIDParent);//An exception to the problem of different positions for the same directory
				mna=s_mapNodeAction_ParentString.get(strParentString);
				if(mna==null)
				{
					mna=new MapNodeAction();
					s_mapNodeAction_ParentString.put(strParentString,mna);
				}
				na=mna.get(strPath);					
				if(na==null)
				{
					// The level is the segment index, which the dynamic matching in getNodeAction
					// compares with the request path length.
					na=new NodeAction(i, strPath);
					na.setParent(strIDParent,strParentPath);
					mna.put(na,strURI);
				}
				
				strIDParent=na.getNodeID();
				strParentPath=na.getPath();
			}	
			// A null handler still creates the path nodes but attaches nothing.
			if(httphandler!=null)
			{
				na.addHandler(act,httphandler);
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
