// Stand-in for the maker's administration server, which the job server's TACClient asks whether a user may use
// it; written from TACClient's side of the exchange.
package org.talend.administration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain HTTP server: a form POST to /remoteConnection?application=Jobserver gets 200 when its authorizationKey
 * is one of the server's keys, or, with no key, when its login and passwd are one of the server's users; any
 * other request gets 401.
 * <p>
 * Alone: {@code java -cp <class path> org.talend.administration.AdministrationServer <host> <port> [login:password
 * | key=<authorization key>]...}
 */
public class AdministrationServer implements AutoCloseable {

    private final HttpServer server;

    private final Map<String, String> users = new ConcurrentHashMap<>();

    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    public AdministrationServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/remoteConnection", this::answer);
        server.start();
    }

    public AdministrationServer addUser(String login, String password) {
        users.put(login, password);
        return this;
    }

    public AdministrationServer addKey(String authorizationKey) {
        keys.add(authorizationKey);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream body = exchange.getRequestBody()) {
            form = decode(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        boolean authorized = "POST".equals(exchange.getRequestMethod())
                && "Jobserver".equals(decode(exchange.getRequestURI().getRawQuery()).get("application"))
                && authorized(form);
        byte[] text = (authorized ? "authorized" : "not authorized").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(authorized ? 200 : 401, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    private boolean authorized(Map<String, String> form) {
        String key = form.get("authorizationKey");
        if (key != null && !key.isEmpty()) {
            return keys.contains(key);
        }
        String password = users.get(String.valueOf(form.get("login")));
        return password != null && password.equals(form.get("passwd"));
    }

    /** Reads "a=1&b=2" (URL-encoded); a name with no '=' gets an empty value. */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdministrationServer server = new AdministrationServer(args[0], Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("key=")) {
                server.addKey(args[i].substring(4));
            } else {
                server.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
            }
        }
        System.out.println("Administration server stand-in listening on " + args[0] + ":" + server.getPort());
    }
}
