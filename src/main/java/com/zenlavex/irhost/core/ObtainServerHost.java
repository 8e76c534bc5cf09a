/*
 * Fetches the current server address and then a list of server addresses over HTTP, caching both,
 * and reports the cached address to a subclass through onServerHost. The list request is posted in
 * the finally block of the first request's success handler, so it is sent whether or not that
 * reply parsed. An HTTP failure of the first request skips the list. onServerHost is called from
 * the first request's success or failure path and does not wait for the list.
 */
package com.zenlavex.irhost.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the address of the server and the list of server hosts.
 */
public abstract class ObtainServerHost {

    private static final String TAG = ObtainServerHost.class.getSimpleName();
    /**
     * Reused across calls; obtain clears it before each fetch, and the list handler appends to it.
     */
    private ArrayList<String> ipLists = new ArrayList<String>();

    public void obtain(final Context context) {
        ipLists.clear();
        LogUtil.d(TAG, "obtain()-Start to obtain server ip.");
        final AsyncHttpClient client = new AsyncHttpClient();
        // A 5 s timeout (5 * 1000 ms), which also covers the list request because it reuses this
        // client.
        client.setTimeout(5 * 1000);

        client.post("http://api.example/getHost", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    final JSONObject jsObject = new JSONObject(content);
                    LogUtil.i(TAG, "onSuccess()-jsObject:" + jsObject + "http://api.example/getHost");
                    int errorCode = jsObject.getInt("Errorcode");
                    if (errorCode == 0) {
                        final String ip = jsObject.getString("ip");
                        LogUtil.d(TAG, "ip = " + ip);
                        // An empty ip leaves the cache unchanged, so onServerHost then reports
                        // whatever host was cached before.
                        if (!StringUtil.isEmpty(ip)) {
                            ServerHostCache.saveServerHost(context, ip);

                        }
                    } else {
                        LogUtil.e(TAG, "obtain()-content:" + content + "http://api.example/getHost");
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the finally block still requests the list
                    // and reports the cached host.
                    e.printStackTrace();
                } finally {
                    // Get the list of server hosts
                    client.post("http://api.example/getHostList?source=WiWo", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                final JSONObject jsObject = new JSONObject(content);
                                LogUtil.i(TAG, "onSuccess()-jsObject:" + jsObject + "http://api.example/getHostList?source=WiWo");
                                int errorCode = jsObject.getInt("Errorcode");
                                if (errorCode == 0) {
                                    final String ip = jsObject.getString("ip");
                                    if (!StringUtil.isEmpty(ip)) {
                                        // The ip field holds addresses separated by ';'. For
                                        // "a;b;a" with b cached, a is appended ([a]), b is put at
                                        // index 0 ([b, a]), and the second a is skipped as a
                                        // duplicate. The cached host read here is the one saved
                                        // just before, so a freshly obtained address leads the
                                        // list.
                                        final StringTokenizer st = new StringTokenizer(ip, ";");
                                        while (st.hasMoreElements()) {
                                            String ipString = st.nextToken();
                                            LogUtil.d(TAG, "Token:" + ipString);
                                            if (!ipLists.contains(ipString)) {
                                                if (ipString.equals(ServerHostCache.getServerHost(context))) {
                                                    ipLists.add(0, ipString);
                                                } else {
                                                    ipLists.add(ipString);
                                                }
                                            }
                                        }
                                        LogUtil.d(TAG, "ipLists = " + String.valueOf(ipLists));
                                        // An empty result leaves any previously cached list in
                                        // place.
                                        if (ipLists.size() != 0) {
                                            ServerHostListCache.saveServerHostList(context, ipLists);
                                        }
                                    }
                                } else {
                                    LogUtil.e(TAG, "obtain()-content:" + content + "http://api.example/getHostList?source=WiWo");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            LogUtil.e(TAG, "onFailure()-errorCode:" + statusCode + "http://api.example/getHostList?source=WiWo");
                        }
                    });
                    // Runs as soon as the list request is posted, not after its reply, and reports
                    // the host now cached, which is either the one just saved or an older one.
                    onServerHost(ServerHostCache.getServerHost(context));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.e(TAG, "onFailure()-errorCode:" + statusCode + "http://api.example/getHost");
                // On HTTP failure the list is not requested, and whatever host is already cached
                // is reported.
                onServerHost(ServerHostCache.getServerHost(context));
            }
        });
    }

    /**
     * To obtain the IP.
     *
     * @param ip Server host
     */
    public abstract void onServerHost(String ip);

}
