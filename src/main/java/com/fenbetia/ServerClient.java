package com.fenbetia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

/** ServerClient is the ancestor for classes that implement communication to the Wireless Service backend.
 *
 * This class also includes static methods for the URL of the wireless service.
 */
public abstract class ServerClient
{

/** Masks each character with one out of five rotating patterns. */
private static String decodeString (char[] chars)
{
	int len = chars.length;
	int i = 0;
	
	do
	{
		chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? ':' : '!' : ',' : '"' : '`'));
		i++;
	}
	while (len > i);
	
	String decoded = new String(chars).intern();
	return decoded;
}

/** Masks the first character of a single-character string; longer strings are returned unchanged. */
private static char[] prepareChars (String encoded)
{
	char[] chars = encoded.toCharArray();
	
	int len;
	while (true)
	{
		len = chars.length;
		
		if (len >= '\002')
		{
			break;
		}
		if (len != 0)
		{
			chars[0] = ((char)(chars[0] ^ ':')); // mask first character
			break;
		}
	}
	
	return chars;
}

private static final String[] strings = 
{ decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
, decodeString(prepareChars(""))
};

	public static int state = 0;
	
	/** this is the general logger for ServerClient and subclasses */
	protected static final Logger2 logger = Logger2.getLogger(ServerClient.class);
	
	/** instance of the ServerClient that can be cloned */
	private static ServerClient instance = null;
	
	/** the URL of the server to be used with a server client */
	private static String serverUrl = decodeString(prepareChars(""));
	
	protected static ServiceUrlHandler urlHandler = new com.fenbetia.ServiceUrlHandler();
	
	
	private void inspectResponse(ServerResponse sr)
		throws IOException
	{
		int localState = state;
		
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[7] + sr.getUrl());
			
			InputStream is = sr.getInputStream();
			if (is != null)
			{
				String contentType = sr.getContentType();
				logger.debug(strings[6] + contentType);
				
				if (contentType.startsWith(strings[4]))
				{
					/* for a matching content type, we read the start of the response and print it to the log here.  If the
					 *  stream can't be reset, reading it would eat it, so we remake it out of the bytes for future calls. */
					byte[] data = new byte[1024];
					byte[] lengthedData;
					byte[] expandedData;
					ByteArrayInputStream bais;
					int len;
					int dataLen;
					
					if (!is.markSupported())
					{
						dataLen = 0;
						
						while (true)
						{
							int n = is.read(data, dataLen, data.length - dataLen);
							if (n <= 0)
							{
								lengthedData = data;
								break;
							}
							
							dataLen += n;
							if (data.length == dataLen)
							{
								expandedData = new byte[data.length * 2];
								System.arraycopy(data, 0, expandedData, 0, data.length);
								if (localState != 0)
								{
									return;
								}
								data = expandedData;
							}
						}
						
						// make a new stream disguised as the old one, with just the bytes that we've read
						bais = new ByteArrayInputStream(lengthedData, 0, dataLen);
						sr.stream = bais;
						is = bais;
					}
					
					is.mark(1024);
					try
					{
						len = is.read(data, 0, 1024);
						String dataAsString = new String(data, 0, Math.max(len, 0));
						logger.debug(strings[5] + dataAsString);
					}
					finally
					{
						is.reset();
					}
				}
			}
		}
	}
	
	public static void setInstance(ServerClient client)
	{
		throw new UnsupportedOperationException (strings[8]);
	}
	
	public static synchronized ServerClient getInstance()
	{
		ServerClient result = instance != null ? instance.clone() : new DefaultServerClient();
		return result;
	}
	
	/**
	 * Sets the URL of the wireless service and validates it.  Validation problems are logged.
	 *
	 */
	public static synchronized void setServerUrl (String url)
	{
		serverUrl = url;
		
		if (serverUrl != null)
		{
			try
			{
				checkServerUrl();
			}
			catch (IOException ioe)
			{
				logger.error(strings[9], ioe);
			}
		}
	}
	
	public static synchronized void checkServerUrl()
		throws UnknownHostException, IOException
	{
		java.net.URL url = new java.net.URL(serverUrl);
		
		String protocol = url.getProtocol();
		
		if (!protocol.equals(strings[3])
		)
			urlHandler.validate(url);
	}
	
	/** @return true if a non-empty server url has been set */
	public static synchronized boolean hasServerUrl()
	{
		return serverUrl != null && serverUrl.length() != 0;
	}
	
	/** @return the currently set url */
	public static synchronized String getServerUrl()
	{
		return serverUrl;
	}
	
	/** forms a connection with the passed-in url and returns a response (see interface)
	 * @param url URL path appended to the server url for the connection to the wireless service backend.
	 * @throws java.io.IOException if there's a problem with the connection.
	 */
	public final ServerResponse openConnection(String url)
		throws IOException
	{
		String fullUrl = getServerUrl() + url;
		
		if (logger.isDebugEnabled())
			logger.debug(strings[1] + fullUrl + "");
		
		ServerResponse serverResponse = createConnection(fullUrl);
		this.inspectResponse(serverResponse);
		
		return serverResponse;
	}
	
	/** forms a connection with the passed-in url and returns a response (see interface).  This method allows the
	 *  caller to specify the expected content type of the response.
	 *
	 * @param url          URL path appended to the server url for the connection to the wireless service backend
	 * @param contentType  the expected type of the response
	 * @throws             IOException if there's a problem with the connection.
	 */
	public final ServerResponse openConnectionWithType(String url, String contentType)
		throws IOException
	{
		String fullUrl = getServerUrl() + url;
		
		if (logger.isDebugEnabled())
			logger.debug(strings[2] + fullUrl + "" + contentType + "");
		
		ServerResponse result = createConnectionWithType(fullUrl, contentType);
		this.inspectResponse(result);
		
		return result;
	}
	
	
	/** not supported; always throws UnsupportedOperationException */
	public void close()
	{
		throw new UnsupportedOperationException (strings[0]);
	}
	
	@Override
	abstract protected ServerClient clone();
	
	
	/** return a response to the given url.
	 * @return       a connection object to the url
	 * @exception    throws IOException if there's a connection problem */
	abstract protected ServerResponse createConnection(String url)
		throws IOException;
	
	/** return a response to the given url, with a given type for the response.
	 *
	 * @param url        the url to wrap in a response interface
	 * @param type       the expected type that the caller wants from the response
	 * @return           a connection object to the url
	 * @exception        throws IOException if there's a connection problem */
	abstract protected ServerResponse createConnectionWithType(String url, String type)
		throws IOException;
	
}
