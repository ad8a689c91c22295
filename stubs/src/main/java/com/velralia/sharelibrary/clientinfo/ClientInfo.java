// Stand-in for the maker's shared library, which is not available: who asks the session service
// for a session, e.g. "WEB-127.0.0.1".
package com.velralia.sharelibrary.clientinfo;

import java.io.Serializable;

public class ClientInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strClient;

	public ClientInfo(String strClient)
	{
		m_strClient=strClient;
	}

	@Override
	public String toString()
	{
		return m_strClient;
	}
}
