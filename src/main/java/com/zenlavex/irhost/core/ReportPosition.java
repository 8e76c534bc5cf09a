/*
 * Looks up the device's country and city once through LocationCity on a dedicated looper thread
 * and, on success, posts them to the server from another thread. report starts the looper thread,
 * plus a second thread that waits for its handler before triggering the lookup. The onCity
 * callback then quits that looper whether or not the lookup succeeded.
 */
package com.zenlavex.irhost.core;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import org.apache.http.Header;

/**
 * 上报一次位置
 */
public class ReportPosition {
    private static final String TAG = ReportPosition.class.getSimpleName();
    private LocationCity mLocationCity;
    /**
     * volatile, so the polling thread in report sees the handler once the looper thread assigns
     * it.
     */
    private volatile Handler mHandler;
    private AsyncHttpClient client = new AsyncHttpClient();
    public ReportPosition(Activity context) {
        mLocationCity = new LocationCity(context) {
            @Override
            public void onCity(final String country, final String city, int result) {
                LogUtil.d(ReportPosition.TAG, "onCity()-country:"+country+",city:"+city+",result:"+result);
                // Only result 0 triggers the upload. It runs on a new thread so the callback
                // returns at once and the looper can be quit.
                if(result == 0){
                    new Thread(){
                        @Override
                        public void run() {
                            ReportPosition.this.toServer(country, city);
                        }
                    }.start();

                }
                // the looper thread's one job is done, found or not
                if(ReportPosition.this.mHandler != null){
                    try {
                        ReportPosition.this.mHandler.getLooper().quit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void report() {
        new Thread(){
            public void run() {
                Looper.prepare();
                // Created after Looper.prepare, so it binds to this thread's looper; message 1
                // runs the location lookup on this thread.
                mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what == 1){
                            mLocationCity.location();
                        }
                    }
                };
                Looper.loop();
            };
        }.start();
        new Thread(){
            public void run() {
                try {
                    // until the looper thread has made its handler
                    do {
                        sleep(200);
                    } while (mHandler == null);
                    // Message 1 is the only one the handler acts on.
                    mHandler.sendEmptyMessageDelayed(1, 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    private void toServer(String country, String city) {
        String modelName = android.os.Build.MODEL;
        if(!StringUtil.isEmpty(modelName)){
            // Spaces in the device model name are replaced with underscores.
            modelName = modelName.replaceAll(" ", "_");
        }
        String url = AsyncHttpClient.getUrlWithQueryString(true,  WUrl.getCityPlaceIdURL(country, city), null);
        LogUtil.d(TAG, "getPlaceId()-country:"+country+",city:"+city+",url:"+url);
        client.setTimeout(10000);
        // Exceptions thrown while starting the post are printed and swallowed, so they never reach
        // the uploading thread.
        try {
            client.post(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
