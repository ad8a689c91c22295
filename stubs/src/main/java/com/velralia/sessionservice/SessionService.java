// Stand-in for the session service, a separate server that is not available. It listens on a
// socket for Java-serialized calls: a FirstConnect gets back a SessionData with a new unique
// SessionID (the client's text and a random part); a ClientSayGoodbye forgets its session.
// Start it with: java -cp target/classes com.velralia.sessionservice.SessionService [port]
// (default: the system property sessionservice.port, else 9090).
package com.velralia.sessionservice;

import com.velralia.logger.GLog;
import com.velralia.sharelibrary.servicecall.ClientSayGoodbye;
import com.velralia.sharelibrary.servicecall.FirstConnect;
import com.velralia.sharelibrary.session.SessionData;
import com.velralia.sharelibrary.session.SessionID;
import com.velralia.sharelibrary.socket.ClientSocket;

import exc.ExceptionHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionService implements AutoCloseable
{
	private final ServerSocket m_serversocket;
	private final Map<String,SessionData> m_mapSessionData_SessionID=new ConcurrentHashMap<>();

	/**
	 * Binds the port on this machine's loopback address; port 0 takes a free one.
	 */
	public SessionService(int intPort) throws IOException
	{
		m_serversocket=new ServerSocket(intPort,50,InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return m_serversocket.getLocalPort();
	}

	public boolean isActive(String strSessionID)
	{
		return m_mapSessionData_SessionID.containsKey(strSessionID);
	}

	/**
	 * Answers calls on a background thread until closed.
	 */
	public SessionService start()
	{
		Thread worker=new Thread(() -> {
			while(!m_serversocket.isClosed())
			{
				try(Socket socket=m_serversocket.accept())
				{
					answer(socket);
				}
				catch(Exception e)
				{
					if(!m_serversocket.isClosed())
					{
						ExceptionHandler.display(e);
					}
				}
			}
		},"SessionService");
		worker.setDaemon(true);
		worker.start();
		return this;
	}

	private void answer(Socket socket) throws Exception
	{
		ObjectInputStream in=new ObjectInputStream(socket.getInputStream());
		Object objCall=in.readObject();
		if(objCall instanceof FirstConnect)
		{
			String strClient=((FirstConnect)objCall).getClientInfo().toString();
			SessionData sessiondata=new SessionData(new SessionID(strClient+"-"+UUID.randomUUID()));
			m_mapSessionData_SessionID.put(sessiondata.getSessionID().getSessionID(),sessiondata);
			ObjectOutputStream out=new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(sessiondata);
			out.flush();
			GLog.info("New session: "+sessiondata.getSessionID());
		}
		else if(objCall instanceof ClientSayGoodbye)
		{
			String strSessionID=((ClientSayGoodbye)objCall).getSessionData().getSessionID().getSessionID();
			m_mapSessionData_SessionID.remove(strSessionID);
			GLog.info("Goodbye: "+strSessionID);
		}
	}

	@Override
	public void close() throws IOException
	{
		m_serversocket.close();
	}

	public static void main(String[] args) throws Exception
	{
		int intPort=args.length>0?Integer.parseInt(args[0]):Integer.getInteger(ClientSocket.PROPERTY_PORT,ClientSocket.DEFAULT_PORT);
		SessionService service=new SessionService(intPort).start();
		GLog.info("Session service listening at port: "+service.getPort());
		Thread.currentThread().join();
	}
}
