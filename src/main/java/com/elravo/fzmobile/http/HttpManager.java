/*
 * Process-wide singleton wrapping one Apache HttpClient for synchronous GET and POST requests.
 * Every public overload funnels into executeHttpGetImpl or executeHttpPostImpl. Those build the
 * request, add headers from the config, attach the shared cookie store, read the body into a
 * String and classify the status into an HttpResponseData. The threaded GET variants run the same
 * path on a new thread and report through an HttpListener. reset shuts the client down and
 * discards the instance.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HttpManager - class for http operations
 */
public class HttpManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile HttpManager instance;
    private final Logger logger = Logger.getLogger(getClass().getName());

    private HttpClient httpClient;
    /**
     * Shared by every request from this instance; null until setCookieStore is called, and dropped
     * with the instance on reset.
     */
    private volatile CookieStore cookieStore;

    /**
     * Registers plain http on port 80 and https on 443 with browser-compatible hostname checks. A
     * thread-safe connection manager lets background-thread GETs and caller-thread requests share
     * one client. A failure here is only logged, leaving httpClient null.
     */
    private HttpManager() {
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", plainSocketFactory, 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, new BasicHttpParams());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
    }

    private List<NameValuePair> createImplementationParams(List<HttpRequestParam> params) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (HttpRequestParam hp : params) {
            nvps.add(new BasicNameValuePair(hp.getName(), hp.getValue()));
        }
        return nvps;
    }

    /**
     * Synchronous GET that returns a classified result for any HTTP status and throws only on
     * transport or runtime failures.
     */
    private HttpResponseData executeHttpGetImpl(String url, List<HttpRequestParam> httpParams, HttpRequestConfig config) throws IOException {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }
        String finalUrl = "";
        try {
            // Example: params a=1 and b="x y" give a=1&b=x+y, so the URL becomes url?a=1&b=x+y;
            // with null params the URL still ends in a trailing ?.
            String paramString = httpParams != null ? URLEncodedUtils.format(createImplementationParams(httpParams), "utf-8") : "";
            finalUrl = MessageFormat.format("{0}?{1}", url, paramString);
            logger.fine(MessageFormat.format("HttpGet loading url: {0}", finalUrl));
            HttpGet httpget = new HttpGet(finalUrl);
            if (config != null && config.getHeaders() != null) {
                for (HttpRequestHeader rh : config.getHeaders()) {
                    httpget.addHeader(new BasicHeader(rh.getName(), rh.getValue()));
                }
            }

            // A fresh context per request points at the shared cookie store, so cookies set by one
            // response are sent on later requests.
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpClient.execute(httpget, localContext);
            String answer = "";
            // The body is read fully into a String with the platform default charset; the stream
            // is closed only if reading succeeds.
            if (response.getEntity() != null) {
                InputStream is = response.getEntity().getContent();
                answer = IOUtils.toString(is);
                is.close();
            }
            HttpResponseData httpResponse = new HttpResponseData();
            httpResponse.response = answer;
            httpResponse.returnCode = response.getStatusLine().getStatusCode();
            httpResponse.responseData = response;
            // Only exactly 200 counts as OK; for example 201, 204 or 304 are marked HTTP_ERROR,
            // though the body and raw response are still filled in.
            if (httpResponse.returnCode == 200) {
                httpResponse.result = HttpResultType.OK;
            } else {
                httpResponse.result = HttpResultType.HTTP_ERROR;
            }
            return httpResponse;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), finalUrl), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(),
                    finalUrl), e);
            throw e;
        }
    }

    /**
     * Reports only through the listener. Success is any HTTP status, including non-200; failures
     * come as NETWORK_ERROR for I/O or UNEXPECTED_ERROR for runtime errors.
     */
    private void executeHttpGetInNewThreadImpl(String url, HttpListener listener, List<HttpRequestParam> params) {
        // Pre-created so the error callbacks still receive an object; when the request itself
        // fails it carries only the result type, with no body or status.
        HttpResponseData response = new HttpResponseData();
        try {
            response = executeHttpGetImpl(url, params, null);
            listener.onHttpSuccess(response);
        } catch (IOException e) {
            response.result = HttpResultType.NETWORK_ERROR;
            listener.onHttpError(response);
        } catch (RuntimeException e) {
            response.result = HttpResultType.UNEXPECTED_ERROR;
            listener.onHttpError(response);
        }
    }

    /**
     * Same flow as the GET path, but the bytes are sent as-is as the entity and no query string is
     * built; null content sends a request without an entity.
     */
    private HttpResponseData executeHttpPostImpl(String url, byte[] content, HttpRequestConfig config) throws IOException {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }
        try {
            logger.fine(MessageFormat.format("HttpPost posting to: {0}", url));
            HttpPost httpPost = new HttpPost(url);
            if (content != null) {
                httpPost.setEntity(new ByteArrayEntity(content));
            }
            if (config != null) {
                for (HttpRequestHeader rh : config.getHeaders()) {
                    httpPost.addHeader(new BasicHeader(rh.getName(), rh.getValue()));
                }
            }
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            String answer = "";
            if (response.getEntity() != null) {
                InputStream is = response.getEntity().getContent();
                answer = IOUtils.toString(is);
                is.close();
            }
            HttpResponseData httpResponse = new HttpResponseData();
            httpResponse.response = answer;
            httpResponse.returnCode = response.getStatusLine().getStatusCode();
            httpResponse.responseData = response;
            if (httpResponse.returnCode == 200) {
                httpResponse.result = HttpResultType.OK;
            } else {
                httpResponse.result = HttpResultType.HTTP_ERROR;
            }
            return httpResponse;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url),
                    e);
            throw e;
        }
    }

    /**
     * Lazily creates the singleton: the outer null check skips locking once it exists, and the
     * inner one stops two racing threads from each constructing one.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shuts down the client's pooled connections and clears the singleton, so the next getInstance
     * builds a new client with no cookie store. It uses the same class lock as getInstance's
     * creation block.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.httpClient.getConnectionManager().shutdown();
            instance = null;
        }
    }

    public HttpResponseData executeHttpGet(String url) throws IOException {
        return executeHttpGetImpl(url, null, null);
    }

    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params) throws IOException {
        return executeHttpGetImpl(url, params, null);
    }

    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config) throws IOException {
        return executeHttpGetImpl(url, params, config);
    }

    /**
     * Each call starts a new unpooled thread and returns at once; listener callbacks run on that
     * thread, not the caller's.
     */
    public void executeHttpGetInNewThread(final String host, final HttpListener listener) {
        Thread t = new Thread() {
            public void run() {
                executeHttpGetInNewThreadImpl(host, listener, null);
            }
        };
        t.start();
    }

    public void executeHttpGetInNewThread(final String host, final HttpListener listener, final List<HttpRequestParam> params) {
        Thread t = new Thread() {
            public void run() {
                executeHttpGetInNewThreadImpl(host, listener, params);
            }
        };
        t.start();
    }

    public HttpResponseData executeHttpPost(String url) throws IOException {
        return executeHttpPostImpl(url, null, null);
    }

    public HttpResponseData executeHttpPost(String url, byte[] body) throws IOException {
        // Checked only when assertions are enabled; otherwise a null body goes through as a
        // request with no entity.
        assert body != null;

        return executeHttpPostImpl(url, body, null);
    }

    public HttpResponseData executeHttpPost(String url, byte[] body, HttpRequestConfig config) throws IOException {
        assert config != null;

        return executeHttpPostImpl(url, body, config);
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Rejects null; the field is volatile, so requests started later on other threads pick up the
     * new store.
     */
    public void setCookieStore(CookieStore cookieStore) {
        if (cookieStore == null) {
            throw new NullPointerException("cookieStore must not be null");
        }
        this.cookieStore = cookieStore;
    }

}
