/*
 * Builds and starts the embedded JDK HTTP server from static settings set by the constructors. In
 * SSL mode it creates an HTTPS server from a JKS keystore, a fixed-size thread pool for it, and a
 * plain HTTP server one port lower that redirects to the web URL. Otherwise it creates a single
 * plain HTTP server. Both modes register the server-info and clear-session handlers in
 * GHTTPContextRegister and send every path under "/" to BaseHTTPHandler. startServer must follow
 * construction. The upload-path helpers resolve files under configured folders and reject paths
 * that lead outside them.
 */
package com.velralia.serverlibrary.server;

import com.velralia.logger.GLog;
import com.velralia.serverlibrary.server.httphandler.BaseHTTPHandler;
import com.velralia.serverlibrary.server.serverinfo.GHTTPServerInfo;
import com.velralia.serverlibrary.server.support.ClearAllSession;
import com.velralia.serverlibrary.server.support.RedirectHTTPToHTTPS;
import com.velralia.sharelibrary.file.GFile;
import com.velralia.sharelibrary.support.GUtilities;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import exc.ExcDialog;
import exc.ExceptionHandler;
import exc.GException;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class GHTTPServer
{
	/**
	 * Which servers are non-null depends on the SSL flag given to the last constructor called: the
	 * first two in SSL mode, the last otherwise.
	 */
	private static HttpsServer s_serverSSL=null;
	private static HttpServer s_serverHTTP_Redirect=null;
	private static HttpServer s_serverHTTP=null;
	/**
	 * In SSL mode the HTTPS server takes this port and the redirect server takes the port one
	 * lower, e.g. 8080 and 8079.
	 */
	private static int s_intHTTPPort=8080;
	/**
	 * Sizes the HTTPS worker pool. It is only logged for the plain server, which gets no executor
	 * here.
	 */
	private static int s_intMAXThreadCount=20;
	/**
	 * Passed as the connection backlog to every server created here.
	 */
	private static int s_intBackLogNumber=50;
	private static boolean s_bolIsServerSSL=false;
	private static String s_strKeystore_FileName="";
	private static String s_strKeystore="";
	private static String s_strKeyPassword="";
	private static String s_strWebURL="";
	private static String s_strWebName="";
	private static String s_strBackTo_Message="";
	private static String s_strPathUpload_Image="files_upload/images";
	private static String s_strPathUpload_File="files_upload/files";
	
	/**
	 * Prefixed to each URI at registration time by GHTTPContextRegister.
	 */
	private static String s_strBaseURL="";
	
	public GHTTPServer(String strWebURL, String strWebName, GUtilities.AppType apptype, boolean bolIsServerSSL) throws GException
	{
		init(strWebURL,strWebName,"","","",apptype,bolIsServerSSL);
	}
	
	public GHTTPServer(String strWebURL, String strWebName, String strKeystore_FileName, String strKeystore, String strKeyPassword, GUtilities.AppType apptype, boolean bolIsServerSSL) throws GException
	{
		init(strWebURL,strWebName,strKeystore_FileName,strKeystore,strKeyPassword,apptype,bolIsServerSSL);
	}
	
	/**
	 * The port and thread count are set before init, because init and the executor read the static
	 * fields.
	 */
	public GHTTPServer(String strWebURL, String strWebName, int intHTTPPort, int intMAXThreadCount, GUtilities.AppType apptype, boolean bolIsServerSSL) throws GException
	{
		s_intHTTPPort=intHTTPPort;
		s_intMAXThreadCount=intMAXThreadCount;
		init(strWebURL,strWebName,"","","",apptype,bolIsServerSSL);
	}
	
	public GHTTPServer(String strWebURL, String strWebName, String strKeystore_FileName, String strKeystore, String strKeyPassword, int intHTTPPort, int intMAXThreadCount, GUtilities.AppType apptype, boolean bolIsServerSSL) throws GException
	{
		s_intHTTPPort=intHTTPPort;
		s_intMAXThreadCount=intMAXThreadCount;
		init(strWebURL,strWebName,strKeystore_FileName,strKeystore,strKeyPassword,apptype,bolIsServerSSL);
	}
	
	/**
	 * All settings are static, so a second construction overwrites the first one's settings and
	 * servers. A null string argument fails at trim and is rethrown as a GException.
	 */
	private void init(String strWebURL, String strWebName, String strKeystore_FileName, String strKeystore, String strKeyPassword, GUtilities.AppType apptype, boolean bolIsServerSSL) throws GException
	{
		try
		{	
			s_strWebURL=strWebURL.trim();
			s_strWebName=strWebName.trim();
			s_strKeystore_FileName=strKeystore_FileName.trim();
			s_strKeystore=strKeystore.trim();
			s_strKeyPassword=strKeyPassword.trim();
			s_bolIsServerSSL=bolIsServerSSL;
			
			ExcDialog.setDisplay(ExcDialog.Display.No);
			GUtilities.setApplicationType(apptype);			
			
			// SSL mode requires all three keystore values to be non-blank before the context is
			// built.
			if(s_bolIsServerSSL)
			{
				if(s_strKeystore_FileName.length()==0)
				{
					throw new GException("Invalid File Name of Keystore!!!");
				}
				if(s_strKeystore.length()==0)
				{
					throw new GException("Invalid Keystore!!!");
				}
				if(s_strKeyPassword.length()==0)
				{
					throw new GException("Invalid Key Password!!!");
				}
				
				SSLContext sslContext = createSSLContext();
				s_serverSSL = HttpsServer.create(new InetSocketAddress(s_intHTTPPort), s_intBackLogNumber);
				// configure applies the context's enabled cipher suites and protocols and its
				// default parameters, without client authentication, when the server sets up HTTPS
				// connections.
				s_serverSSL.setHttpsConfigurator (new HttpsConfigurator( sslContext )
				{
					@Override
					public void configure( HttpsParameters params )
					{
						try
						{
							GLog.info("*****initialise the SSL context.*****");
							SSLEngine engine = sslContext.createSSLEngine();
							params.setNeedClientAuth( false );
							params.setCipherSuites( engine.getEnabledCipherSuites() );
							params.setProtocols( engine.getEnabledProtocols() );
							SSLParameters defaultSSLParameters = sslContext.getDefaultSSLParameters();
							params.setSSLParameters( defaultSSLParameters );
						}
						catch( Exception e )
						{
							ExceptionHandler.display(e);
							GLog.severe("Failed to create HTTPS server!");
							// Any failure here ends the whole process with status 1 rather than
							// failing a single connection.
							System.exit( 1 );
						}
					}
				});
				// Registration happens during construction, so a base URL set later does not apply
				// to these two routes.
				GHTTPContextRegister.registerHttpHandler(new GHTTPServerInfo());
				GHTTPContextRegister.registerHttpHandler(new ClearAllSession());
				// Only the HTTPS server gets the fixed pool; the plain server is left with its
				// default executor.
				s_serverSSL.setExecutor(new GWebClientRequest());
				
				// The redirect server serves only the redirect on every path and shares the
				// backlog setting.
				s_serverHTTP_Redirect = HttpServer.create(new InetSocketAddress(s_intHTTPPort-1), s_intBackLogNumber);
				s_serverHTTP_Redirect.createContext("/", new RedirectHTTPToHTTPS(s_strWebURL));
				
				s_serverSSL.createContext("/", new BaseHTTPHandler());					
			}
			else
			{
				s_serverHTTP = HttpServer.create(new InetSocketAddress(s_intHTTPPort), s_intBackLogNumber);
				GHTTPContextRegister.registerHttpHandler(new GHTTPServerInfo());
				GHTTPContextRegister.registerHttpHandler(new ClearAllSession());
				s_serverHTTP.createContext("/", new BaseHTTPHandler());
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	public static void setBaseURL(String strBaseURL)
	{
		s_strBaseURL=strBaseURL;
	}
	
	public static String getBaseURL()
	{
		return s_strBaseURL;
	}
	
	/**
	 * Must follow a constructor; before one, the server fields are null and the call fails with a
	 * GException. In SSL mode both the HTTPS and the redirect servers start.
	 */
	public void startServer() throws GException
	{		
		try
		{
			if(s_bolIsServerSSL)
			{
				s_serverSSL.start();
				s_serverHTTP_Redirect.start();
			}
			else
			{
				s_serverHTTP.start();
			}
			GLog.info("Web URL: "+s_strWebURL);
			GLog.info("Web Name: "+s_strWebName);
			GLog.info("GHttpServer is ready to listen at port: "+s_intHTTPPort+", MAXThreadCount: "+s_intMAXThreadCount);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	public static HttpsServer getHttpsServer()
	{
		return s_serverSSL;
	}
	
	public static HttpServer getHttpServer()
	{
		return s_serverHTTP;
	}
	
	public static String getWebURL()
	{
		return s_strWebURL;
	}
	
	public static String getWebName()
	{
		return s_strWebName;
	}
	public static int getHTTPPort()
	{
		return s_intHTTPPort;
	}
	
	public static void setBackTo_Message(String strMessage)
	{
		s_strBackTo_Message=strMessage;
	}
	public static String getBackTo_Message()
	{
		return s_strBackTo_Message;
	}
	
	public static void setStringPathUpload_Image(String strPathUploadImage)
	{
		s_strPathUpload_Image=strPathUploadImage;
	}
	public static String getStringPathUpload_Image()
	{
		return s_strPathUpload_Image;
	}
	public static File getFileUpload_Image(String strPathFile)  throws GException
	{
		return getFileUpload_Image(s_strPathUpload_Image,strPathFile);
	}
	
	public static File getFileUpload_Image(String strPath,String strPathFile) throws GException
	{
		try
		{
			return getFileInsideFolder(strPath,strPathFile);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	/**
	 * Uses the file upload folder, not the image folder, even though it goes through the image
	 * helper.
	 */
	public static File getFileUploaded(String strPathFile)  throws GException
	{
		return getFileUpload_Image(s_strPathUpload_File,strPathFile);
	}
	
	public static File getFileUploaded(String strPath,String strPathFile) throws GException
	{
		try
		{
			return getFileInsideFolder(strPath,strPathFile);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	/**
	 * Both paths are made canonical before comparison, so "../../x" under "files_upload/images"
	 * resolves outside the base and is rejected. Path.startsWith compares whole name elements, so
	 * a sibling "images2" does not count as inside "images". The returned File is the
	 * non-canonical one.
	 */
	private static File getFileInsideFolder(String strPath,String strPathFile) throws Exception
	{
		File fBase=new File(GFile.prepareSeparator(strPath+"/"));
		File f=new File(GFile.prepareSeparator(strPath+"/"+strPathFile));
		Path pathBase=fBase.getCanonicalFile().toPath();
		Path pathFile=f.getCanonicalFile().toPath();
		if(!pathFile.startsWith(pathBase))
		{
			throw new GException("Invalid File Path!!!");
		}
		return f;
	}
	
	/**
	 * Creates an empty file if none exists, but not its parent folders; a missing parent makes
	 * createNewFile fail, which is rethrown as a GException.
	 */
	public static Path getPathUpload_Image(String strPathFile) throws GException
	{		
		try
		{
			File f=getFileUpload_Image(strPathFile);
			if(!f.exists())
			{
				f.createNewFile();
			}
			return Paths.get(f.toURI());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	public static Path getPathUploaded(String strPathFile) throws GException
	{		
		try
		{
			File f=getFileUploaded(strPathFile);
			if(!f.exists())
			{
				f.createNewFile();
			}
			return Paths.get(f.toURI());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	/**
	 * Unlike the one-argument form, this creates any missing parent folders before creating the
	 * empty file.
	 */
	public static Path getPathUpload_Image(String strPath,String strPathFile) throws GException
	{		
		try
		{
			File f=getFileUpload_Image(strPath,strPathFile);
			if(!f.getParentFile().exists())
			{
				f.getParentFile().mkdirs();
			}
			if(!f.exists())
			{
				f.createNewFile();
			}
			return Paths.get(f.toURI());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	public static Path getPathUploaded(String strPath,String strPathFile) throws GException
	{		
		try
		{
			File f=getFileUploaded(strPath,strPathFile);
			if(!f.getParentFile().exists())
			{
				f.getParentFile().mkdirs();
			}
			if(!f.exists())
			{
				f.createNewFile();
			}
			return Paths.get(f.toURI());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	/**
	 * Only checks containment and converts to a Path. Nothing is created on disk.
	 */
	public static Path getPathUpload_Image_NotCreateNewFile(String strPathFile) throws GException
	{		
		try
		{
			File f=getFileUpload_Image(strPathFile);			
			return Paths.get(f.toURI());
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}	

	/**
	 * The keystore password opens the JKS file, and the key password unlocks the private key.
	 */
	private SSLContext createSSLContext() throws GException
	{
		try 
		{
			FileInputStream fis = new FileInputStream(GFile.prepareSeparator(s_strKeystore_FileName));
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(fis, s_strKeystore.toCharArray());
			fis.close();

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, s_strKeyPassword.toCharArray());
			KeyManager [] kms = kmf.getKeyManagers();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			// The same keystore also serves as the trust store.
			tmf.init(ks);
			TrustManager [] tms = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(kms, tms, null);

			return sslContext;
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
	
	/**
	 * The core and maximum sizes are equal and the queue is unbounded, so at most
	 * s_intMAXThreadCount requests run at once and further ones wait in the queue instead of being
	 * rejected.
	 */
	private class GWebClientRequest extends ThreadPoolExecutor
	{			
		private GWebClientRequest() throws GException
		{			
			super(s_intMAXThreadCount,s_intMAXThreadCount,0L,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
		}
	}
}
