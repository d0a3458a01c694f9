/*
 * Sends a form-encoded POST and returns the response body as a string for callers to parse as
 * JSON. getPostDataString builds the UTF-8 URL-encoded body from the map. sendPostRequest writes
 * that body, reads the reply only on HTTP 200, and disconnects in the finally block once a
 * connection was opened.
 */
package com.telvezo.utility;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHandler {

    // Returns the body on HTTP 200, otherwise (or on any error) an empty string.
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15 seconds, so a stalled connect or read fails after that long and
            // the call returns an empty string.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            // The body must be written and flushed before getResponseCode, which sends the request
            // and waits for the reply.
            writer.close();
            os.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    response.append(buffer, 0, read);
                }
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return response.toString();
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pairs follow HashMap iteration order, not insertion order. For example, KEY=login with
        // USERNAME=a b could come out as USERNAME=a+b&KEY=login, since URLEncoder turns spaces
        // into +.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
