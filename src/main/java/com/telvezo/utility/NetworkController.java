/*
 * Builds HTTP requests with the Fast Android Networking library and reports each outcome to an
 * ApiCallbacks listener under a caller-chosen tag. callApiFile picks the request kind from two
 * JSON maps and passes the built request to getResponse. getResponse runs the request
 * asynchronously and forwards either the response body or the error message. The same tag marks
 * the request inside the library, so cancel can abort it. The tag is also passed back on every
 * callback, which lets one listener tell several calls apart.
 */
package com.telvezo.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkController {



    // Sends a multipart upload when files are given, a POST when only parameters are given, otherwise a GET.
    public static void callApiFile(Context context, Activity mainActivity, JSONObject obj, JSONObject files, String url, String tag, ApiCallbacks apiCallbacks) {
        // All three builders are created up front for the same url, but only the one chosen below
        // is built and sent.
        final ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post(url);
        final ANRequest.MultiPartBuilder multiPartBuilder = AndroidNetworking.upload(url);
        final ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get(url);
        try {

            // files maps multipart part names to local file paths, and obj maps form field names
            // to values. Both must be non-null because length() is called on each.
            if (files.length() > 0) {
                JSONArray files_ids = files.names();
                Log.i("ParamFiles", files.toString());
                Log.i("ParamFiles", files_ids.toString());
                for (int i = 0; i < files_ids.length(); i++) {
                    String key = files_ids.getString(i);
                    // getString converts a non-string value, such as a number, to its text form.
                    String filepath = "" + files.getString(key);
                    multiPartBuilder.addMultipartFile(key, new File(filepath));

                }
                // In multipart mode, plain parameters are sent as extra form parts alongside the
                // files.
                if (obj.length() > 0) {

                    JSONArray keys = obj.names();

                    Log.i("ParamKeys", obj.toString());
                    Log.i("ParamKeys", keys.toString());
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.getString(i);
                        multiPartBuilder.addMultipartParameter(key, obj.getString(key));
                    }
                }
                multiPartBuilder
                        .setTag(tag)
                        .setPriority(Priority.HIGH);
                ANRequest request = multiPartBuilder.build();
                request.setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes
                        // gives 51200 / 2048 = 25 percent.
                        int percent=(int)((bytesUploaded*100)/totalBytes);
                        apiCallbacks.taskProgress(tag, percent);
                    }

                });
                getResponse(context, request, tag, apiCallbacks);
            } else if (obj.length() > 0) {
                JSONArray keys = obj.names();
                Log.i("ParamKeys", obj.toString());
                Log.i("ParamKeys", keys.toString());
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    postRequestBuilder.addBodyParameter(key, obj.getString(key));
                }
                postRequestBuilder
                        .setTag(tag)
                        .setPriority(Priority.HIGH);
                ANRequest request = postRequestBuilder.build();
                getResponse(context, request, tag, apiCallbacks);
            } else {
                ANRequest request = getRequestBuilder
                        .setTag(tag)
                        .setPriority(Priority.HIGH)
                        .build();
                getResponse(context, request, tag, apiCallbacks);
            }
        } catch (JSONException e) {
            // A JSONException is raised before any request is sent, so the caller gets taskFail
            // with the same tag and no request runs.
            apiCallbacks.taskFail(tag, e.getMessage());
            Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static void getResponse(Context context, ANRequest request, String tag, ApiCallbacks apiCallbacks) {
        // getAsString returns at once and the listener runs later, so callApiFile returns before
        // any callback fires.
        request.getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String response) {

                Log.i("APIHandler", "" + response);
                apiCallbacks.taskEnd(tag, response);
            }

            @Override
            public void onError(ANError anError) {
                // Only the error message reaches the listener; the listener receives no response
                // body on failure.
                apiCallbacks.taskFail(tag, anError.getMessage());
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Aborts every pending request that was built with this tag.
     */
    static void cancel(String tag) {
        AndroidNetworking.cancel(tag);
    }
}
