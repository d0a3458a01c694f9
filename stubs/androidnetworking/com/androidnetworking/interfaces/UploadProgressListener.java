// Stand-in for the Fast Android Networking library (com.androidnetworking), written for this project; hands the HTTP work to OkHttp.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
