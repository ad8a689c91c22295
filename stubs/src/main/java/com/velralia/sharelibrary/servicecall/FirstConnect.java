// Stand-in for the maker's shared library, which is not available: the request for a new session,
// written to the session service's socket.
package com.velralia.sharelibrary.servicecall;

import com.velralia.sharelibrary.clientinfo.ClientInfo;

import java.io.Serializable;

public class FirstConnect implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ClientInfo m_clientinfo;

	public FirstConnect(ClientInfo clientinfo)
	{
		m_clientinfo=clientinfo;
	}

	public ClientInfo getClientInfo()
	{
		return m_clientinfo;
	}
}
