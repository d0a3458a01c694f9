// Stand-in for the Fast Android Networking library (com.androidnetworking), written for this project; hands the HTTP work to OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class AndroidNetworking {

    /** The one client every request goes through; its default proxy selector honours http.proxyHost. */
    public static final OkHttpClient CLIENT = new OkHttpClient();

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /** Cancels the queued and running calls whose request carries this tag. */
    public static void cancel(Object tag) {
        List<Call> calls = new ArrayList<>(CLIENT.dispatcher().queuedCalls());
        calls.addAll(CLIENT.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag != null && tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
