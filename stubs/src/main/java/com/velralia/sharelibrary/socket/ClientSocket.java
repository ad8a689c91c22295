// Stand-in for the maker's shared library, which is not available: opens a socket to the session
// service at the system properties sessionservice.host (default localhost) and
// sessionservice.port (default 9090).
package com.velralia.sharelibrary.socket;

import java.io.IOException;
import java.net.Socket;

public class ClientSocket
{
	public static final String PROPERTY_HOST="sessionservice.host";
	public static final String PROPERTY_PORT="sessionservice.port";
	public static final int DEFAULT_PORT=9090;

	private ClientSocket()
	{
	}

	public static Socket createSocket() throws IOException
	{
		return new Socket(System.getProperty(PROPERTY_HOST,"localhost"),Integer.getInteger(PROPERTY_PORT,DEFAULT_PORT));
	}
}
