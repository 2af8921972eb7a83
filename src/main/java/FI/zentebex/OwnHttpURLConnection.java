package FI.zentebex;

import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;

import javax.servlet.ServletContext;

/**
 * Handles also HTTPS, chosen by the URL protocol or the constructor argument
 */
public class OwnHttpURLConnection extends OwnURLConnection {
// A week
public static long cacheCleaningInterval = 7 * 24 * 60 * 60 * 1000;
// Two days
public static long cacheRefreshingInterval = 2 * 24 * 60 * 60 * 1000;
public static long cacheCleaningTime = 0;
public static String cacheRoot = "cache/http/";
public static boolean defaultUseCaches = false;

public static boolean useProxy = false;
public static String proxyHost = null;
public static int proxyPort = 80;

boolean secure = false;

public static void cleanCache(ServletContext sc){
	cacheCleaningTime = cleanCache(sc, cacheRoot, cacheCleaningInterval);
	}

public OwnHttpURLConnection(URL url){
	super(url);
	// Only the "https" scheme turns on TLS here, while the two-argument constructor sets it
	// directly.
	secure = url.getProtocol().equalsIgnoreCase("https");
	}

public OwnHttpURLConnection(URL url, boolean b){
	super(url);
	secure = b;
	}

public void checkCacheCleaning(){
	if(cacheCleaningInterval >= 0
	   && System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval)
		cleanCache(servletContext);
	}

public void open() throws IOException{
	if(networkClient != null)
		return;
	if(useProxy){
		// Through a proxy, TLS needs a CONNECT tunnel to the target, port 443 by default.
		if(secure){
			for(int i = 1; i <= numberOfTries; ++i){
				proxyConnect(proxyHost, proxyPort);
				// Start of the CONNECT method
				Support.writeBytes(networkClient.serverOutput,
								   "CONNECT " + url.getHost()
								   + ':'
								   + (url.getPort() != -1 ? url.getPort() : 443)
								   + ' ' 
								   + "HTTP/1.0"
								   + "\r\n\r\n", null);
				networkClient.serverOutput.flush();
				if(check(networkClient.serverInput, "HTTP/") == 0){
					try{
						headerFields = new HeaderList(networkClient.serverInput);
						}
					catch(ParseException pe){
						throw new IOException(pe.toString());
						}
					// Only a 200 reply opens the tunnel. The streams then switch to SECURE, the
					// type a direct secure connection passes below.
					if(getResponseCode() == HTTP_OK){
						networkClient.setStreams(OwnSocket.SECURE);
						break;
						}
					}
				// A refused or non-HTTP reply drops the proxy connection before the next try, and
				// the last try throws.
				if(i == numberOfTries)
					throw new IOException("SSL Proxy connection refused");
				else
					disconnect();
				}
			}
		else
			proxyConnect(proxyHost, proxyPort);
		return;
		}
	// Direct ports default to 443 with TLS and 80 without.
	networkClient = new OwnNetworkClient(url.getHost(),
									   url.getPort() != -1
									   ? url.getPort()
									   : secure ? 443 : 80, 
									   secure ? OwnSocket.SECURE : OwnSocket.NORMAL, localAddress, localPort);
	if(timeout > 0)
		networkClient.setTimeout(timeout);
	}

public void connect() throws IOException{
	if(connected)
		return;
	// The method and fields are set before the cache lookup and the connection.
	setRequestMethod();
	setRequestFields();
	if(checkCacheFile(cacheRoot, 80))
		return;
	super.connect();
	return;
	}

public InputStream getInputStream() throws IOException{
	if(inputDone)
		return in;
	cached = false;
	// After getOutputStream the request went out over the open connection, so the reply is read
	// from the same socket.
	if(doOutput){
		if(networkClient == null)
			throw new IOException("Not connected");
		in = networkClient.serverInput;
		checkInput();
		return in;
		}
	else
		return getInput(false);
	}

/**
 * HTTP 1.1 entity-body
 */
public OutputStream getOutputStream() throws IOException{
	sink = null;
	// Makes getInputStream read the reply from the connection the body is written to.
	doOutput = true;
	return getOutput();
	}

public void setDefaultUseCaches(boolean b){
	defaultUseCaches = b;
	}

public boolean getDefaultUseCaches(){
	return defaultUseCaches;
	}

/**
 * Returns the default port to use for the HTTP protocol.
 */
public int getDefaultPort(){
	return 80;
	}

/**
 * Enquires if the proxy server is to be used for this protocol.
 */
public boolean usingProxy(){
	return useProxy;
	}

/**
 * Returns the host name of the proxy server.
 */
public String getProxyHost(){
	return proxyHost;
	}

/**
 * Returns the port number of the proxy server.
 */
public int getProxyPort(){
	return proxyPort;
	}

public void setCacheCleaningInterval(long l){
	cacheCleaningInterval = l;
	}

public void setCacheRefreshingInterval(long l){
	cacheRefreshingInterval = l;
	}

public long getCacheRefreshingInterval(){
	return cacheRefreshingInterval;
	}
}
