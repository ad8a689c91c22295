// Stand-in for the maker's shared library, which is not available: the notice that a session has
// ended, written to the session service's socket.
package com.velralia.sharelibrary.servicecall;

import com.velralia.sharelibrary.session.SessionData;

import java.io.Serializable;

public class ClientSayGoodbye implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SessionData m_sessiondata;

	public ClientSayGoodbye(SessionData sessiondata)
	{
		m_sessiondata=sessiondata;
	}

	public SessionData getSessionData()
	{
		return m_sessiondata;
	}
}
