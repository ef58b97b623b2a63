/*
 * Sends GET requests through one shared static AsyncHttpClient, so every call uses the same client
 * settings. The overloads differ only in which handler type receives the response and whether
 * query parameters are sent. Calls return at once and results arrive through the handler.
 */
package com.zenvenor.library;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
    /**
     * Created once when the class loads; every method below uses this one instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    public static void get(String url, BinaryHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    public static void get(String url, JsonHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    /**
     * The params are encoded into the URL's query string for this GET.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    /**
     * Returns the shared instance itself, so headers or timeouts set on it affect every later get
     * call.
     */
    public static AsyncHttpClient getClient()
    {
      return client;
    }

}
