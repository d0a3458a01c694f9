// Stand-in for the Fast Android Networking library (com.androidnetworking), written for this project; hands the HTTP work to OkHttp.
package com.androidnetworking.error;

public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
