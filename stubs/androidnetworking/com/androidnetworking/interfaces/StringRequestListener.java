// Stand-in for the Fast Android Networking library (com.androidnetworking), written for this project; hands the HTTP work to OkHttp.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
