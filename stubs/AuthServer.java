// Stand-in for the auth server that Credential.validate() calls (a sign-in service, not rebuilt
// here). Not part of the library. Run: java stubs/AuthServer.java PORT   (listens on 127.0.0.1)
//
// POST /authenticate, form fields app_id and signature_hash: 400 when app_id is empty or
// signature_hash is not 40 hex characters; else 200 {"account_id": ..., "token": ...} with a
// persistent session cookie.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AuthServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authenticate", AuthServer::authenticate);
        server.start();
        System.out.println("auth server on http://127.0.0.1:" + port + "/");
    }

    private static void authenticate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String appId = form.getOrDefault("app_id", "");
        String hash = form.getOrDefault("signature_hash", "");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean hasSession = cookie != null && cookie.contains("session=");

        int status;
        String body;
        if (appId.isEmpty() || !hash.matches("[0-9a-fA-F]{40}")) {
            status = 400;
            body = "{\"message\": \"app_id or signature_hash is wrong\"}";
        } else {
            status = 200;
            body = "{\"account_id\": \"" + accountId(appId) + "\", \"token\": \"" + randomHex(16) + "\"}";
            exchange.getResponseHeaders().add("Set-Cookie",
                    "session=" + randomHex(8) + "; Path=/; Max-Age=86400; HttpOnly");
        }
        System.out.println("app_id=" + appId + " session cookie=" + (hasSession ? "yes" : "no") + " -> " + status);

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A stable account id for an app id: the first 12 hex digits of its SHA-256. */
    private static String accountId(String appId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("acct-");
            for (int i = 0; i < 6; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
