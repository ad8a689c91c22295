package com.velralia.serverlibrary.example;

import com.velralia.serverlibrary.server.GHTTPContextRegister;
import com.velralia.serverlibrary.server.GHTTPServer;
import com.velralia.serverlibrary.server.bot.GHTTPBot;
import com.velralia.serverlibrary.server.httphandler.DoSetSessionID;
import com.velralia.serverlibrary.server.httphandler.GAPIHandler;
import com.velralia.serverlibrary.server.httphandler.GHttpExchange;
import com.velralia.serverlibrary.server.support.JSONReturn;
import com.velralia.sharelibrary.collection.GMap;
import com.velralia.sharelibrary.support.GUtilities;

import java.util.Map;

/**
 * Starts the library: java ExampleServer PORT [KEYSTORE_FILE STORE_PASSWORD KEY_PASSWORD]
 * serves HTTP on PORT, or HTTPS on PORT with the HTTP redirect on PORT-1 when a keystore follows.
 * GET /hello/{name} greets with the session's ID; the session service must be running.
 */
public class ExampleServer
{
	public static void main(String[] args) throws Exception
	{
		// args[0] must be present and numeric, or the start fails before any server is made.
		int intPort=Integer.parseInt(args[0]);
		GHTTPServer server;
		// Four or more arguments switch to HTTPS. With one to three, the extra arguments are
		// ignored and plain HTTP is served.
		if(args.length>=4)
		{
			// The keystore path and both passwords come straight from args[1] to args[3]. With
			// port 8443, the HTTP redirect listens on 8442.
			server=new GHTTPServer("https://localhost:"+intPort,"Example",args[1],args[2],args[3],intPort,20,GUtilities.AppType.Server,true);
		}
		else
		{
			server=new GHTTPServer("http://localhost:"+intPort,"Example",intPort,20,GUtilities.AppType.Server,false);
		}
		GHTTPContextRegister.registerHttpHandler(new GHTTPBot());
		GHTTPContextRegister.registerHttpHandler(new GAPIHandler("/hello/{name}",DoSetSessionID.Yes)
		{
			@Override
			protected JSONReturn doAction(GHttpExchange httpExchange)
			{
				Map<String,String> mapData=new GMap<>();
				mapData.put("Greeting","Hello, "+httpExchange.getParamValue("name")+"!");
				mapData.put("SessionID",httpExchange.getSessionID().getSessionID());
				JSONReturn jsonr=new JSONReturn(httpExchange);
				jsonr.setSuccessData(mapData);
				return jsonr;
			}
		});
		server.startServer();
	}
}
