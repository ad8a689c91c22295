// Stand-in for the maker's shared library, which is not available: what the session service hands
// out for a new session.
package com.velralia.sharelibrary.session;

import java.io.Serializable;

public class SessionData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SessionID m_sessionid;

	public SessionData(SessionID sessionid)
	{
		m_sessionid=sessionid;
	}

	public SessionID getSessionID()
	{
		return m_sessionid;
	}
}
