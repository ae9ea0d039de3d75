/*
 * Test support that starts one host per JVM and drives it over HTTP as logged-in users. The static
 * side starts the host lazily and hands out its beans. It also configures the shared 2FA settings,
 * creates numbered users, reads sent codes back from the outbox directory and computes TOTP codes.
 * Each instance is one client with its own cookie store, so separate instances act as separate
 * browser sessions. The host and its settings bean are static and shared, so every change made
 * through them stays for later tests in the same JVM.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.host.BambooHost;
import com.atlassian.bamboo.host.HostDirectory;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * One browser session against the stand-in host, which is started once in this JVM on free ports.
 */
class HostSession {

    /**
     * Built on the first call to host() and kept for the rest of the JVM. The accessor is
     * synchronized so two threads cannot start two hosts.
     */
    private static BambooHost host;
    private static final AtomicInteger USERS = new AtomicInteger();

    static synchronized BambooHost host() throws Exception {
        if (host == null) {
            // Set before the host is built; lastCode and outboxSize read the outbox under this
            // same path.
            System.setProperty("bamboo.home", "target/test-home");
            int port = freePort();
            // The first free port serves HTTP and is reused in the base URL, so links the host
            // renders point back at it.
            host = new BambooHost(port, freePort(), "http://localhost:" + port);
            host.start();
        }
        return host;
    }

    static <T> T bean(Class<T> type) throws Exception {
        // Goes through host(), so looking up a bean also starts the host if it is not yet running.
        return host().getContext().getBean(type);
    }

    /** 2FA on with these methods for users, and no backup step, lockout or enforced method. */
    static MoTwoFactorCommonPluginSettings twoFactorFor(String... methods) throws Exception {
        // The settings object is the host's shared bean, so these values hold for all sessions and
        // later tests until they are set again.
        MoTwoFactorCommonPluginSettings settings = bean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        settings.setEnableBackupMethod(false);
        settings.setEnableBruteForceProtection(false);
        settings.setEnableEnforce2faMethodForUser(false);
        settings.set2FAMethodForUserList(Arrays.asList(methods));
        return settings;
    }

    /** A session logged in as a user of the directory whose password is the name. */
    static HostSession loggedIn(String username) throws Exception {
        HostSession session = new HostSession();
        session.login(username, username);
        return session;
    }

    /** A new user of the directory, on the list of users with 2FA enabled; the password is the name. */
    static String newUser() throws Exception {
        // incrementAndGet starts from 1, so the first call gives user1, the next user2, and no
        // name repeats within the JVM.
        String username = "user" + USERS.incrementAndGet();
        HostDirectory.get().addUser(new HostDirectory.HostUser(username, username, "User " + username, username + "@example.com", true, ""));
        MoTwoFactorCommonPluginSettings settings = bean(MoTwoFactorCommonPluginSettings.class);
        // A new ArrayList is built from the current list, the name is appended, and the whole list
        // is written back through the setter.
        List<String> enabled = new ArrayList<>(settings.getEnable2FAForUsersList());
        enabled.add(username);
        settings.setEnable2FAForUsersList(enabled);
        return username;
    }

    /** The code of the newest mail or SMS of the outbox sent to the given address or number. */
    static String lastCode(String to) throws IOException {
        // listFiles returns null when the directory does not exist, and the sort below then
        // throws.
        File[] files = new File("target/test-home/outbox").listFiles();
        // Sorts newest first by modification time, with ties broken by reversed name order, so the
        // first match below is the latest file sent.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Only a file whose first line is exactly the To header for this recipient counts. The
            // first match ends the search even if it holds no code.
            if (text.startsWith("To: " + to + "\n")) {
                // The search starts at the blank line after the headers, so digits in the headers
                // are skipped. The greedy 4 to 8 digit run takes the first 8 digits of a longer
                // number. If there is no blank line, indexOf gives -1 and substring throws.
                Matcher code = Pattern.compile("(\\d{4,8})").matcher(text.substring(text.indexOf("\n\n")));
                return code.find() ? code.group(1) : null;
            }
        }
        return null;
    }

    static long outboxSize() {
        // Counts every file whatever its recipient, so tests compare two counts taken before and
        // after an action.
        return new File("target/test-home/outbox").list().length;
    }

    /** The TOTP code (HMAC-SHA1, 30 s steps, 6 digits) of the Base32 secret, steps away from now. */
    static String totp(String secret, int steps) throws Exception {
        // Whole 30-second steps since the epoch, shifted by steps; for example, steps = -3 gives
        // the code from 90 seconds earlier.
        long step = System.currentTimeMillis() / 30000 + steps;
        byte[] data = new byte[8];
        // Writes the counter big-endian into 8 bytes: index 7 gets the lowest byte and the counter
        // shifts right by 8 on each pass.
        for (int i = 7; i >= 0; i--, step >>>= 8) {
            data[i] = (byte) step;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(data);
        // The low 4 bits of the last hash byte pick an offset from 0 to 15. With a 20-byte SHA-1
        // hash, offset + 3 stays in range.
        int offset = hash[hash.length - 1] & 0xF;
        // The top bit is masked so the 31-bit value is non-negative before the modulo.
        int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16) | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        // Keeps the last six decimal digits and pads them with zeros, so 42 prints as 000042.
        return String.format("%06d", binary % 1000000);
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed again before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each session's own store, so the login cookie of one instance is never sent by another.
     */
    private final CookieManager cookies = new CookieManager();
    /**
     * Redirects are not followed, so tests read the 302 status and the Location header themselves.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

    final String baseUrl;

    HostSession() throws Exception {
        this(host());
    }

    HostSession(BambooHost on) {
        baseUrl = "http://localhost:" + on.getPort();
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("User-Agent", "JUnit");
        // Extra headers come as name, value pairs; an odd count makes headers[i + 1] throw.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    void cookie(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        cookie.setVersion(0);
        // Stored against the base URI with path /, so later requests of this session carry it.
        cookies.getCookieStore().add(URI.create(baseUrl), cookie);
    }

    String cookie(String name) {
        // Searches the whole store regardless of domain and returns the first cookie with that
        // name, or null.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    HttpResponse<String> post(String path, String... nameValues) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < nameValues.length; i += 2) {
            // Names and values come in pairs and are URL-encoded as UTF-8; a trailing name without
            // a value throws.
            form.add(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("User-Agent", "JUnit")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> postJson(String path, String json, String origin) throws Exception {
        // Unlike get and post, this sets no User-Agent header; the Origin header is sent exactly
        // as given.
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json").header("Origin", origin)
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> login(String username, String password) throws Exception {
        // Any cookie set by the response goes into this session's store, which is what makes later
        // requests count as logged in.
        return post("/userlogin.action", "os_username", username, "os_password", password);
    }

    static String location(HttpResponse<String> response) {
        // Gives an empty string when there is no Location header, so a comparison with a URL fails
        // instead of throwing.
        return response.headers().firstValue("Location").orElse("");
    }
}
