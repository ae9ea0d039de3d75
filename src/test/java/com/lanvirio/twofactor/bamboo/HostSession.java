package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.host.BambooHost;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * One browser session against the stand-in host, which is started once in this JVM on free ports.
 */
class HostSession {

    private static BambooHost host;

    static synchronized BambooHost host() throws Exception {
        if (host == null) {
            System.setProperty("bamboo.home", "target/test-home");
            int port = freePort();
            host = new BambooHost(port, freePort(), "http://localhost:" + port);
            host.start();
        }
        return host;
    }

    static <T> T bean(Class<T> type) throws Exception {
        return host().getContext().getBean(type);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    final String baseUrl;

    HostSession() throws Exception {
        baseUrl = "http://localhost:" + host().getPort();
    }

    HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("User-Agent", "JUnit").build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String... nameValues) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("User-Agent", "JUnit")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> login(String username, String password) throws Exception {
        return post("/userlogin.action", "os_username", username, "os_password", password);
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }
}
