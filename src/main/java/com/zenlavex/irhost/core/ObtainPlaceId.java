/*
 * Turns the device's location into a numeric place id. start asks LocationCity for a country and
 * city, a found location leads to an HTTP POST to the place-id service, and the JSON reply is
 * parsed. Outcomes go through callback, which posts a Message to a handler on the activity's main
 * looper, so subclasses receive onPlaceId on that thread with -1 as the id on failure.
 */
package com.zenlavex.irhost.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.util.LogUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObtainPlaceId {

	private static final String TAG = ObtainPlaceId.class.getSimpleName();
	private static final int TIMEOUT = 5000;
	private AsyncHttpClient client;
	private Handler mHandler;
	private LocationCity mLocationCity;

	public ObtainPlaceId(Activity context) {
		client = new AsyncHttpClient();
		mLocationCity = new LocationCity(context) {
			
			@Override
			public void onCity(String country, String city, int result) {
                LogUtil.d(TAG, "onCity()-country:" + country + ",city:" + city + ",result:" + result);
                // A result of 0 means the location was found. Any other value is passed on
                // unchanged as the result, with place id -1.
                if(result == 0){
                    getPlaceId(country, city);
                } else {
                	callback(-1, result);
                }
			}
		};
		initHandler(context);
	}
	
	public void start(){
		mLocationCity.location();
	}
	
	/**
	 * The place id and the result ride in arg1 and arg2 of a plain Message, which is why both are
	 * ints.
	 */
	private void initHandler(Activity context){
		mHandler = new Handler(context.getMainLooper()){
			public void handleMessage(Message msg) {
				int placeid = msg.arg1;
				int result = msg.arg2;
				onPlaceId(placeid, result);
			};
		};
	}
	
	private void callback(int placeid, int result) {
		Message message= mHandler.obtainMessage();
		message.arg1 = placeid;
		message.arg2 = result;
		mHandler.sendMessage(message);
	}
	
	private void getPlaceId(String country, String city) {
		final String url = AsyncHttpClient.getUrlWithQueryString(true, WUrl.getCityPlaceIdURL(country, city), null);
		LogUtil.d(TAG, "getPlaceId()-country:" + country + ",city:" + city + ",url:" + url);
		// Sets the 5000 ms timeout on the shared client before each request.
		client.setTimeout(TIMEOUT);
		client.post(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
                LogUtil.d(TAG, "onSuccess()-content:" + content);
                try {
                    final JSONObject jsObject = new JSONObject(content);
                    // Errorcode 0 means success: placeId is read as a string and parsed to an int.
                    // A nonzero code is forwarded as the result with id -1, and a JSON error or an
                    // HTTP failure reports result 1.
                    int errorCode = jsObject.getInt("Errorcode");
                    if (errorCode == 0) {
                        String placeId = jsObject.getString("placeId");
                        callback(Integer.valueOf(placeId), errorCode);
                    } else {
                        callback(-1, errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback(-1, 1);
                }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				callback(-1, 1);
			}
		});

	}

	/**
	 *
	 * @param placeId
	 *            地点id，失败时为-1
	 * @param result
	 *            错误码 0成功，非0失败
	 */
	public abstract void onPlaceId(int placeId, int result);
}
