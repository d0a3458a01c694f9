// Stand-in for the operations server, used for running and testing the app: a loopback HTTP proxy endpoint
// that answers the app's http requests and its https requests (CONNECT, then TLS) on one port.
package com.telvezo.standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {
    private static final byte[] CRLF2 = {'\r', '\n', '\r', '\n'};

    private final ServerSocket listener;
    private final OperationsApi api;
    private SSLContext tls;

    private StandInServer(ServerSocket listener, OperationsApi api) {
        this.listener = listener;
        this.api = api;
    }

    public static StandInServer start(int port, String seedPath) throws IOException {
        OperationsApi api = new OperationsApi(Path.of(seedPath));
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        StandInServer server = new StandInServer(listener, api);
        daemon(server::acceptLoop, "standin-accept-" + port);
        return server;
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.txt";
        start(port, seed);
        System.out.println("Stand-in operations server listening on 127.0.0.1:" + port + " (http proxy and CONNECT), seed " + seed);
        Thread.currentThread().join();
    }

    private static void daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket), "standin-connection");
            } catch (IOException e) {
                if (!listener.isClosed()) System.err.println("Stand-in accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (requestLine[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                String[] hostPort = requestLine[1].split(":");
                int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443;
                try (SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(socket, hostPort[0], port, true)) {
                    ssl.setUseClientMode(false);
                    InputStream secure = ssl.getInputStream();
                    String[] innerLine = readLine(secure).split(" ");
                    respond(innerLine, readHeaders(secure), secure, ssl.getOutputStream());
                }
            } else {
                respond(requestLine, headers, in, socket.getOutputStream());
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            System.err.println("Stand-in request failed: " + e);
        }
    }

    private synchronized SSLContext tls() throws IOException, GeneralSecurityException {
        if (tls == null) {
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream file = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                store.load(file, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            tls = context;
        }
        return tls;
    }

    private void respond(String[] requestLine, Map<String, String> headers, InputStream in, OutputStream out)
            throws IOException {
        if (requestLine.length < 2) {
            send(out, "400 Bad Request", "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = requestLine[0], path = requestLine[1];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        if (path.contains("?")) path = path.substring(0, path.indexOf('?'));
        byte[] body = readBody(in, headers);

        if (method.equals("POST") && path.endsWith("/api_operation_v3")) {
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = headers.getOrDefault("content-type", "");
            try {
                if (type.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, boundary(type), fields, files);
                } else {
                    parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
                }
            } catch (IllegalArgumentException e) {
                send(out, "400 Bad Request", "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(out, "200 OK", "application/json; charset=utf-8",
                    api.handle(fields, files).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file = method.equals("GET") && path.startsWith("/uploads/")
                ? api.upload(path.substring("/uploads/".length())) : null;
        if (file != null) send(out, "200 OK", "image/jpeg", file);
        else send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads one CRLF- or LF-terminated line byte by byte, so nothing past it is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed mid-line");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        if (body.length != length) throw new IOException("Body shorter than announced");
        return body;
    }

    private static void parseUrlEncoded(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("No multipart boundary");
        return m.group(2);
    }

    /** Splits a multipart body: parts with a filename go to files (raw bytes), the others to fields (UTF-8 text). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) return;
            int headEnd = indexOf(body, CRLF2, start);
            int end = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (end < 0) throw new IllegalArgumentException("Unterminated multipart part");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null && filename != null) files.put(name, data);
            else if (name != null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            pos = end + 2;
        }
    }

    private static String attribute(String partHead, String name) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(partHead);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
