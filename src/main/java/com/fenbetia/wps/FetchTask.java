package com.fenbetia.wps;

import java.net.HttpURLConnection;

import com.fenbetia.ServerClient;
import com.fenbetia.ServerResponse;

/**
 * A one time retrieval task. When launched, it retrieves data
 * from the server and then immediately exits.
 */

final class FetchTask implements AbortableTask
{
  private final RequestParams params;
  private final ServerClient httpClient;
  private final FetchHandler handler;

  /**
   * Creates this task.
   */
  FetchTask(RequestParams params,
	    FetchHandler handler)
  {
    this.params = params;
    this.handler = handler;

    // obtain an HTTP client
    this.httpClient = ServerClient.getInstance();
  }


  /**
   * Causes this task to exit.
   */
  @Override
  public void abort()
  {
    httpClient.close();
  }


  @Override
  public void run()
  {
    try
      {
	final ServerResponse serverResponse;

	// retrieve the data with a one time request	
	serverResponse = httpClient.openConnection(FETCH_URL + params.getQueryString());
	if (Thread.interrupted())
	  {
	    handler.onError(-1, INTERRUPTED_ERROR);
	    return;
	  }

	if (serverResponse.getStatusCode() != HttpURLConnection.HTTP_OK) // server error
	  {
	    handler.onError(serverResponse.getStatusCode(), "");
	    return;
	  }
	
	handler.onSuccess(params, serverResponse.getBody());
      }
    catch (Exception e)
      {
	handler.onError(-1, UNEXPECTED_ERROR + e.toString());
      }
  }


  /////////////////////////////////////////////////////////////////////////


  /**
   * Prefix of the request URL
   */
  private static final String FETCH_URL = "".intern();

  // error message strings
  private static final String UNEXPECTED_ERROR = "".intern();
  private static final String INTERRUPTED_ERROR = "".intern();
}
