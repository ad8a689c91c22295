// Stand-in for the maker's shared library, which is not available: a session's ID, sent over the
// session service's socket.
package com.velralia.sharelibrary.session;

import java.io.Serializable;

public class SessionID implements ISessionID, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strSessionID;

	public SessionID(String strSessionID)
	{
		m_strSessionID=strSessionID;
	}

	@Override
	public String getSessionID()
	{
		return m_strSessionID;
	}

	@Override
	public String toString()
	{
		return m_strSessionID;
	}
}
