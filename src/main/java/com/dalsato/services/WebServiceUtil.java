/*
 * Device-reporting helpers: a display name from the build's manufacturer and model, and a blocking
 * HTTP POST of a DeviceTracker serialized by Gson as UTF-8 JSON, returning the reply parsed as a
 * JSONObject. Any exception or non-2xx status is logged and yields null, so callers must handle
 * null; being blocking network I/O, it must run off the main thread.
 */
package com.dalsato.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalsato.dbcontoller.DeviceTracker;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class WebServiceUtil {

	private static final String TAG = WebServiceUtil.class.getSimpleName();

	private WebServiceUtil() {

	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static JSONObject postDeviceTrackerToWebService(Context context, String url, DeviceTracker tracker) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(new Gson().toJson(tracker).getBytes(StandardCharsets.UTF_8));
			}
			// Integer division keeps only the status class: 201 gives 2 and passes, 404 gives 4
			// and returns null.
			if (connection.getResponseCode() / 100 != 2) {
				Log.e(TAG, "Device tracker service answered " + connection.getResponseCode());
				return null;
			}
			return new JSONObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
