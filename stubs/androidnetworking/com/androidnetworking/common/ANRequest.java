// Stand-in for the Fast Android Networking library (com.androidnetworking), written for this project; hands the HTTP work to OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private final String url;
    private final Object tag;
    private final RequestBody body; // null for a GET
    private UploadProgressListener uploadProgressListener;

    private ANRequest(String url, Object tag, RequestBody body) {
        this.url = url;
        this.tag = tag;
        this.body = body;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    /** Sends the request in the background; the listener is called on the main thread. */
    public void getAsString(final StringRequestListener listener) {
        RequestBody sent = body == null || uploadProgressListener == null
                ? body : counting(body, uploadProgressListener);
        Request request = new Request.Builder().url(url).tag(tag).method(sent == null ? "GET" : "POST", sent).build();
        AndroidNetworking.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                onMain(() -> listener.onError(new ANError(message, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        onMain(() -> listener.onError(new ANError("HTTP " + r.code(), null)));
                        return;
                    }
                    final String text = r.body().string();
                    onMain(() -> listener.onResponse(text));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Wraps a body so that each write reports the bytes sent so far of the total; the length is kept. */
    private static RequestBody counting(final RequestBody body, final UploadProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        final long soFar = sent += byteCount;
                        onMain(() -> listener.onProgress(soFar, total));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    /** Shared builder base; T is the concrete builder so chained calls keep their type. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        private final String url;
        private Object tag;

        Builder(String url) {
            this.url = url;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        /** Accepted for compatibility; OkHttp's dispatcher runs calls in order. */
        public T setPriority(Priority priority) {
            return (T) this;
        }

        RequestBody body() { // null means a GET
            return null;
        }

        public ANRequest build() {
            return new ANRequest(url, tag, body());
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        @Override
        RequestBody body() {
            return form.build();
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            multipart.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            multipart.addFormDataPart(key, value);
            return this;
        }

        @Override
        RequestBody body() {
            return multipart.build();
        }
    }
}
