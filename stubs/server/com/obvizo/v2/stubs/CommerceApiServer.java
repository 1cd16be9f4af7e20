// Stand-in for the shop's commerce API server, which this app only calls: customers kept in memory, passwords checked,
// tokens issued, checked and renewed (anonymous ones too), push tokens kept. Errors answer with a 4xx code and
// {"error_code", "error_language_var", "error_description"}; 401 is kept for a refused token. It listens where settings.json points; the tests start it.
package com.obvizo.v2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CommerceApiServer {

    public static final int    PORT = 47810;
    public static final String PATH = "/commerce/v1";

    public static class Customer {
        public final String      id = UUID.randomUUID().toString();
        public final String      email;
        public String            password;
        public final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
        public int               forgotPasswordMails;

        public Customer(String email, String password) {
            this.email = email;
            this.password = password;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("email", email);
        }
    }

    private static class Token {
        final String email; // null for an anonymous token
        boolean      expired;

        Token(String email) {
            this.email = email;
        }
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String errorCode, String description) {
            super(errorCode + ":" + description);
            this.code = code;
        }
    }

    public final Map<String, Customer> customers = new ConcurrentHashMap<>();
    private final Map<String, Token>   tokens    = new ConcurrentHashMap<>();
    private final HttpServer           server;

    public CommerceApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // Every token now in use is refused until it is renewed
    public void expireTokens() {
        tokens.values().forEach(token -> token.expired = true);
    }

    public String issueToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(email));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PATH.length()), exchange);
        }
        catch (ApiError e) {
            code = e.code;
            String[] error = e.getMessage().split(":", 2);
            answer = json("error_code", error[0], "error_language_var", "shop_error_" + error[0], "error_description", error[1]);
        }
        catch (Exception e) {
            code = 400;
            answer = json("error_code", "bad_request", "error_language_var", "", "error_description", String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close"); // as the app asks; else its connection may be kept for the next request
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject route(String request, HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (request) {
            case "POST /customers/login": {
                JSONObject body = new JSONObject(text);
                Customer customer = customers.get(body.optString("email"));
                if (customer == null || !customer.password.equals(body.optString("password"))) {
                    throw new ApiError(403, "wrong_credentials", "no customer with this e-mail and password");
                }
                return customer.toJson().put("token", issueToken(customer.email));
            }
            case "POST /customers": {
                JSONObject body = new JSONObject(text);
                String email = body.getString("email");
                if (customers.containsKey(email)) {
                    throw new ApiError(409, "email_already_used", "a customer has this e-mail already");
                }
                Customer customer = new Customer(email, body.getString("password"));
                customers.put(email, customer);
                return customer.toJson().put("token", issueToken(email));
            }
            case "GET /customers/me":
                return customer(exchange).toJson();
            case "POST /customers/me/password": {
                Customer customer = customer(exchange);
                JSONObject body = new JSONObject(text);
                if (!customer.password.equals(body.optString("old_password"))) {
                    throw new ApiError(403, "wrong_password", "the current password is not this one");
                }
                customer.password = body.getString("new_password");
                tokens.values().removeIf(token -> customer.email.equals(token.email));
                return json("token", issueToken(customer.email));
            }
            case "POST /customers/password/forgot": {
                Customer customer = customers.get(new JSONObject(text).optString("email"));
                if (customer == null) {
                    throw new ApiError(404, "unknown_email", "no customer with this e-mail");
                }
                customer.forgotPasswordMails++;
                return new JSONObject();
            }
            case "POST /customers/logout":
                tokens.remove(new JSONObject(text).optString("token"));
                return new JSONObject();
            case "POST /customers/token": {
                Map<String, String> form = form(text);
                Token token = tokens.get(form.getOrDefault("token", ""));
                if (token == null || token.email == null || !token.email.equals(form.get("email"))) {
                    throw new ApiError(401, "invalid_token", "this token can't be renewed");
                }
                tokens.remove(form.get("token"));
                return json("token", issueToken(token.email));
            }
            case "GET /token/anonymous":
                if (exchange.getRequestHeaders().getFirst("X-App-Id") == null) {
                    throw new ApiError(400, "unknown_app", "no X-App-Id header");
                }
                return json("token", issueToken(null));
            case "POST /customers/me/push_tokens":
                customer(exchange).pushTokens.add(new JSONObject(text).getString("push_token"));
                return new JSONObject();
            case "DELETE /customers/me/push_tokens":
                customer(exchange).pushTokens.remove(new JSONObject(text).getString("push_token"));
                return new JSONObject();
            default:
                throw new ApiError(404, "not_found", request);
        }
    }

    // The customer whose valid token the request carries
    private Customer customer(HttpExchange exchange) throws ApiError {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Token token = tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (token == null || token.expired) {
            throw new ApiError(401, "invalid_token", "missing, unknown or expired token");
        }
        if (token.email == null) {
            throw new ApiError(403, "not_a_customer", "an anonymous token");
        }
        return customers.get(token.email);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
