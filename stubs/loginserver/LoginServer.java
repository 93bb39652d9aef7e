/*
 * A stand-in for the app's login server (a sign-in service, not rebuilt): java LoginServer.java [port]
 * POST /login: an empty field is refused, a new userName is registered with its password, after
 * that only that password logs in.
 */
package loginserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServer {
    public static void start(int port) throws IOException {
        Map<String, String> users = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String userName = form.getOrDefault("userName", "");
            String password = form.getOrDefault("password", "");
            String reply = userName.isEmpty() || password.isEmpty() ? "1,\"msg\":\"empty user name or password\""
                    : !users.computeIfAbsent(userName, u -> password).equals(password) ? "1,\"msg\":\"wrong password\""
                    : "0,\"msg\":\"ok\",\"data\":{\"token\":\"" + UUID.randomUUID() + "\"}";
            byte[] body = ("{\"code\":" + reply + "}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }
}
