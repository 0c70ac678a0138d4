package com.pelvalia.util;

import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvalia.App;
import com.pelvalia.data.LayarPreferences;
import com.pelvalia.data.Response;
import com.pelvalia.data.message.MessageManager;
import com.pelvalia.localytics.LocalyticsHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * This class is responsible for all HTTP communication. It uses a single instance of
 * DefaultHttpClient, and exposes an overloaded <code>execute</code> method.
 * 
 */
public class HttpManager {
    
    public interface ResponseHandler {
        /**
         * @param response
         *            valid response
         * @throws java.io.IOException
         */
        void handleResponse(String response) throws IOException;
        
        /**
         * @param e
         *            exception that was thrown
         */
        void handleException(Exception e);
    }
    
    public static final String HEADER_OS = "X-Layar-OS";
    public static final String HEADER_OS_VERSION = "X-Layar-OS-Version";
    public static final String HEADER_VERSION = "X-Layar-Version";
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_COOKIE = "X-Layar-Dev-Cookies";
    
    private static final String TAG = Logger.generateTAG(HttpManager.class);
    /**
     * One shared thread-safe client with a pooled connection manager serves every request in the
     * process.
     */
    private static final DefaultHttpClient sClient;
    private static final Header sOs;
    private static final Header sOsVersion;
    private static final Header sVersion;
    private static final Header sEncoding;
    private static final String HEADER_SESSION_ID = "X-Layar-Session-Id";
    
    /**
     * Static and unsynchronized; setReferer changes it for every later request on every thread.
     */
    private static Header sReferer;
    
    static {
        // prepare http client
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, MyConfig.USER_AGENT);
        
        // prepare connection and socket parameters
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        // The same 20 second value is used both for connecting and for socket reads.
        final int connectionTimeout = 20000; // ms
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, connectionTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        HttpClientParams.setRedirecting(params, true);
        
        // set max connections per host
        final ConnPerRoute connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 20);
        
        // add protocol registries
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        
        // create HTTP client
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        
        sClient = new DefaultHttpClient(manager, params);
        sClient.getParams().setParameter(
                "http.protocol.allow-circular-redirects", true);
        sClient.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response,
                    HttpContext context) {
                try {
                    // If the Location header cannot be parsed, the exception is swallowed and the
                    // default rule decides.
                    URI uri = getLocationURI(response, context);
                    // Redirects to the app's own layar scheme are handed back in the response so
                    // the caller sees them.
                    if ("layar".equals(uri.getScheme())) {
                        // redirects to layar URIs are not followed by the
                        // http client
                        return false;
                    }
                } catch (ProtocolException e) {
                    
                }
                return super.isRedirectRequested(response, context);
            }
        });
        
        // pre-set headers
        sOs = new BasicHeader(HEADER_OS, "Android");
        sOsVersion = new BasicHeader(HEADER_OS_VERSION, Build.VERSION.RELEASE);
        // The version header is a fixed string and is not read from the package.
        sVersion = new BasicHeader(HEADER_VERSION, "6.2.3");
        sEncoding = new BasicHeader("Accept-Encoding", "gzip");
    }
    
    private HttpManager() {
    }

    /**
     * The developer's test server (preference prefs.developer.testserver, "host:port"), which then
     * takes every request over plain http; null when none is set.
     */
    private static HttpHost getTestServer() {
        String server = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(
                LayarPreferences.PREFS_DEVL_TESTSERVER_KEY, null);
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        int colon = server.lastIndexOf(':');
        return colon < 0 ? new HttpHost(server, 80, "http")
                : new HttpHost(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)), "http");
    }
    
    /**
     * Execute HTTP request with the {@link org.apache.http.impl.client.DefaultHttpClient}.
     * <p/>
     * This method prepares the request by adding necessary header information,
     * enabling the authentication mode of the request. After the request has
     * been prepared the request is executed.
     * 
     * @param host
     *            the host url to perform the request to
     * @param request
     *            the request that will be performed
     * @return the <code>HTTPResponse</code> of the remote server
     * @throws IOException
     */
    public static HttpResponse execute(HttpHost host, HttpUriRequest request)
            throws IOException {
        HttpHost testServer = getTestServer();
        if (testServer != null) {
            host = testServer;
        }
        // add headers
        request.addHeader(new BasicHeader(HEADER_SESSION_ID, LocalyticsHelper.sessionId()));
        request.addHeader(sOs);
        request.addHeader(sOsVersion);
        request.addHeader(sVersion);
        request.addHeader(sEncoding);
        
        if (sReferer != null)
            request.addHeader(sReferer);
        
        // add additional headers
        request = OAuthUtilities.sign(host, request);
        
        Profiler.TimeProfile profiler = startProfiling("D: " + request.getURI().toString());
        // The response entity is not consumed here; the caller must read or consume it, or the
        // pooled connection is not given back.
        HttpResponse response = sClient.execute(host, request);
        stopProfiling(profiler);
        registerCall(host.toString() + request.getURI());
        return response;
    }
    
    public static HttpResponse executeWithoutSigning(HttpGet request, boolean acceptGzip)
    throws IOException {
        HttpHost testServer = getTestServer();
        if (testServer != null) {
            URI uri = request.getURI();
            request.setURI(URI.create("http://" + testServer.toHostString() + uri.getRawPath()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")));
        }
        // add headers
        request.addHeader(sOs);
        request.addHeader(sOsVersion);
        request.addHeader(sVersion);
        request.addHeader(new BasicHeader(HEADER_SESSION_ID, LocalyticsHelper.sessionId()));
        if (acceptGzip) {
            request.addHeader(sEncoding);
        }
        
        if (sReferer != null)
            request.addHeader(sReferer);
        
        Profiler.TimeProfile profiler = startProfiling("D: " + request.getURI().toString());
        // Sent without a host, so the request URI must be absolute.
        HttpResponse response = sClient.execute(request);
        stopProfiling(profiler);
        registerCall(request.getURI().toString());
        return response;
    }
    
    public static void executeRequest(HttpHost host, HttpUriRequest request,
            ResponseHandler handler) throws IOException {
        // The request is signed here and then again inside execute, which adds its standard
        // headers too.
        request = OAuthUtilities.sign(host, request);
        // Assigned once the response arrives, so the finally block consumes the entity.
        HttpEntity entity = null;
        try {
            HttpResponse response = HttpManager.execute(host, request);
            entity = response.getEntity();
            // Any failure, including a non-success status, reaches the handler rather than the
            // caller.
            handler.handleResponse(responseAsString(request.getURI().toString(), response));
        } catch (HttpResponseException hre) {
            handler.handleException(hre);
        } catch (Exception ex) {
            handler.handleException(ex);
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }
    
    /**
     * {@link #responseAsString(HttpResponse)} converts the response to a
     * string.
     * 
     * @param response
     *            the response from an HTTP request
     * @return the response body as a String
     * @throws HttpResponseException
     *             thrown if the HTTP status is not 200, 302 or 401
     * @throws IOException
     *             thrown if the connection can not be read
     */
    @Deprecated
    public static String responseAsString(HttpResponse response)
            throws HttpResponseException, IOException {
        return responseAsString(null, response);
    }
    
    public static String responseAsString(String request, HttpResponse response)
            throws HttpResponseException, IOException {
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        // A 302 is read as a body because redirects to the layar scheme are not followed and come
        // back here.
        if (statusCode == HttpStatus.SC_OK
                || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            Profiler.TimeProfile profiler = startProfiling("R: " + request);
            InputStream in = entity.getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The body is unzipped only when the server marks it as gzip, since Accept-Encoding is
            // only a request.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            BufferedReader bin = new BufferedReader(new InputStreamReader(in),
                    8192);
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = bin.readLine()) != null) {
                // readLine drops line breaks, so multi-line bodies are joined with nothing between
                // the lines.
                sb.append(line);
            }
            stopProfiling(profiler);
            String responseString = sb.toString();
            if (!TextUtils.isEmpty(responseString)) {
                // Every non-empty body is passed to the message manager to look for embedded
                // messages.
                MessageManager.getInstance().lookForMessage(responseString);
            }
            return responseString;
        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            // A 401 returns a generated response string with code 30 rather than throwing.
            return Response.generateResponse(30);
        } else {
            throw new HttpResponseException(statusCode, response
                    .getStatusLine().getReasonPhrase());
        }
    }
    
    /**
     * This helper function fully consumes an inputstream and returns the
     * inputstream contents as a {@link String}.
     * 
     * @param inStream
     *            {@link InputStream} to be read as string
     * @return inStream as a {@link String}
     * @throws IOException
     *             re-throws the exceptions from the InputStream and
     *             ByteArrayOutputStream.
     */
    public static String responseAsString(InputStream inStream)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        while ((bytesRead = inStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        byte[] response = baos.toByteArray();
        baos.close();
        
        // The bytes are decoded with the platform default charset.
        return new String(response);
        
    }
    
    /**
     * This method essentially logs that an HTTP call has been made. It
     * currently does nothing.
     * 
     * @param line
     *            the log line to be used.
     */
    private static void registerCall(String line) {
        
    }
    
    /**
     * Initialize a profiler for the given log line. Currently this is a no-op
     * that always returns <code>null</code>.
     * 
     * @param line
     *            the log line for this request
     * @return a profile object or <code>null</code> if profiling is not enabled
     */
    private static Profiler.TimeProfile startProfiling(String line) {
        return null;
    }
    
    /**
     * This method stops the profiler if profiling is enabled.
     * 
     * @param profiler
     *            the profile to stop, may be <code>null</code>
     */
    private static void stopProfiling(Profiler.TimeProfile profiler) {
        if (profiler != null) {
            profiler.stop();
        }
    }
    
    public static void setReferer(String referer) {
        // Null or empty clears the referer so no Referer header is sent.
        if (referer == null || referer.equals(""))
            sReferer = null;
        else
            sReferer = new BasicHeader(HEADER_REFERER, referer);
    }
    
    /**
     * Helper class that facilitates performing HTTP calls asynchronously using
     * AsyncTask
     * 
     * 
     */
    public static class HttpTask extends AsyncTask<HttpUriRequest, Void, HttpResponse> {
        private HttpHost host;
        private ResponseHandler handler;
        private Exception lastException = null;
        private String responseString = null;
        
        public HttpTask(HttpHost host, ResponseHandler handler) {
            this.host = host;
            this.handler = handler;
        }
        
        @Override
        protected HttpResponse doInBackground(HttpUriRequest... params) {
            HttpResponse response = null;
            try {
                // Only the first request passed in is executed.
                response = HttpManager.execute(host, params[0]);
                responseString = HttpManager.responseAsString(response);
            } catch (IOException e) {
                lastException = e;
            } finally {
                if (response != null && response.getEntity() != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        // the body has already been handled
                    }
                }
            }
            return response;
        }
        
        @Override
        protected void onPostExecute(HttpResponse response) {
            // A null response means execute threw; cancelled tasks report nothing to the handler.
            if (response == null) {
                if (!isCancelled()) {
                    handler.handleException(lastException);
                }
            } else {
                try {
                    // The body was read in the background; only the result is delivered here.
                    if (lastException != null) {
                        throw (IOException) lastException;
                    }

                    if (!isCancelled()) {
                        handler.handleResponse(responseString);
                    }
                } catch (IOException e) {
                    if (!isCancelled()) {
                        handler.handleException(e);
                    }
                }
            }
        }
    }
    
}
