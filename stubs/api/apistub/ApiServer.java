// A small stand-in of the channel's API server, for running and testing the app here, since the
// real server can't be had. It routes on the path alone, keeps its state (accounts, tokens,
// comments, counts) in memory and loads it fresh from api-data.json on each start.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter COMMENT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Integer> sebha = new HashMap<>();
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Ends a request with an HTTP status other than 200 and a JSON error. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1 at the given port (0 picks a free one) with fresh state. */
    public static ApiServer start(int port) throws IOException {
        JsonObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-data.json")) {
            if (in == null) {
                throw new IOException("api-data.json is not on the classpath");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ApiServer api = new ApiServer(http, data);
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        System.out.println(start(port).baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            reply = route(ex);
        } catch (HttpError e) {
            status = e.status;
            reply = fail(e.getMessage());
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
            status = 400;
            reply = fail("Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = fail("Server error: " + e);
        }
        if (reply != null) {
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one request; returns the JSON reply, or null when the response is already sent. */
    private JsonObject route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();

        switch (path) {
            case "/api/countries":
                allow(method, "GET");
                return ok(object("countries", data.get("countries")));
            case "/api/login":
                allow(method, "POST");
                return login(json(body));
            case "/api/register":
                allow(method, "POST");
                return register(json(body));
            case "/api/social_registration":
                allow(method, "POST");
                return socialRegistration(json(body));
            case "/api/account_settings/update":
                allow(method, "POST");
                return updateAccount(ex, account(ex), body);
            case "/api/account_settings/change-password":
                allow(method, "POST");
                return changePassword(account(ex), json(body));
            case "/api/notifications":
                allow(method, "GET");
                return ok(object("notifications", object("data", data.get("notifications"))));
            case "/api/salat/html":
                allow(method, "GET");
                return ok(data.get("salat"));
            case "/api/programs":
                allow(method, "GET");
                return searchPrograms(query(ex.getRequestURI().getRawQuery()).getOrDefault("search", ""));
            case "/api/programs/live":
                allow(method, "GET");
                return programsWithFlag(true);
            case "/api/programs/archive":
                allow(method, "GET");
                return programsWithFlag(false);
            case "/api/discussions":
                allow(method, "POST");
                return addComment(account(ex), json(body));
            case "/api/videos/most-watched":
                allow(method, "GET");
                return sortedVideos("viewCount");
            case "/api/videos/recently-added":
                allow(method, "GET");
                return sortedVideos("added");
            case "/api/sebha/show":
                allow(method, "GET");
                return ok(object("sebha", sebha.getOrDefault(id(account(ex)), 0)));
            case "/api/sebha/update":
                allow(method, "PUT");
                return setSebha(account(ex), true);
            case "/api/sebha/reset":
                allow(method, "PUT");
                return setSebha(account(ex), false);
            default:
                break;
        }
        if (path.startsWith("/api/pages/")) {
            allow(method, "GET");
            JsonElement page = data.getAsJsonObject("pages").get(path.substring("/api/pages/".length()));
            if (page == null) {
                throw new HttpError(404, "Page not found");
            }
            return ok(page);
        }
        if (path.matches("/api/programs/\\d+")) {
            allow(method, "GET");
            return programDetail(Long.parseLong(path.substring("/api/programs/".length())));
        }
        if (path.startsWith("/api/broadcast/")) {
            allow(method, "GET");
            String day = path.substring("/api/broadcast/".length());
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("schedule").entrySet()) {
                if (entry.getKey().equalsIgnoreCase(day)) {
                    return ok(object("broadcast", entry.getValue()));
                }
            }
            throw new HttpError(404, "Unknown day: " + day);
        }
        if (path.matches("/photos/\\d+\\.jpg")) {
            allow(method, "GET");
            byte[] photo = photos.get(Integer.parseInt(path.replaceAll("\\D", "")));
            if (photo == null) {
                throw new HttpError(404, "No photo");
            }
            boolean png = photo.length > 1 && photo[0] == (byte) 0x89 && photo[1] == 'P';
            send(ex, 200, png ? "image/png" : "image/jpeg", photo);
            return null;
        }
        throw new HttpError(404, "Not found: " + path);
    }

    // Accounts

    private JsonObject login(JsonObject in) {
        JsonObject account = accountByEmail(text(in, "email"));
        String password = account == null ? "" : text(account, "password");
        if (password.isEmpty() || !password.equals(text(in, "password"))) {
            return fail("Wrong email or password");
        }
        return ok(session(account));
    }

    private JsonObject register(JsonObject in) {
        String name = text(in, "name").trim();
        String email = text(in, "email").trim();
        String password = text(in, "password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return fail("The name, email and password fields are required.");
        }
        if (!password.equals(text(in, "password_confirmation"))) {
            return fail("The password confirmation does not match.");
        }
        if (accountByEmail(email) != null) {
            return fail("The email has already been taken.");
        }
        JsonObject account = newAccount(name, email);
        account.addProperty("password", password);
        account.addProperty("mobile", text(in, "mobile").trim());
        account.addProperty("country_id", number(text(in, "country_id")));
        return ok(session(account));
    }

    private JsonObject socialRegistration(JsonObject in) {
        String email = text(in, "email").trim();
        if (email.isEmpty()) {
            return fail("The email field is required.");
        }
        JsonObject account = accountByEmail(email);
        if (account == null) {
            account = newAccount(text(in, "name").trim(), email);
            account.addProperty("image", text(in, "avatar"));
        }
        return ok(session(account));
    }

    /** Takes the fields of a multipart form and the photo from its "image" part. */
    private JsonObject updateAccount(HttpExchange ex, JsonObject account, byte[] body) {
        Multipart form = Multipart.parse(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body);
        Map<String, String> fields = form.fields;
        byte[] image = form.files.get("image");
        String email = fields.getOrDefault("email", "").trim();
        JsonObject owner = accountByEmail(email);
        if (owner != null && owner != account) {
            return fail("The email has already been taken.");
        }
        for (String key : new String[] {"name", "email", "mobile"}) {
            if (fields.containsKey(key)) {
                account.addProperty(key, fields.get(key).trim());
            }
        }
        if (fields.containsKey("country_id")) {
            account.addProperty("country_id", number(fields.get("country_id")));
        }
        if (image != null && image.length > 0) {
            photos.put(id(account), image);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host;
            account.addProperty("image", base + "/photos/" + id(account) + ".jpg");
        }
        return ok(user(account));
    }

    private JsonObject changePassword(JsonObject account, JsonObject in) {
        if (!text(account, "password").equals(text(in, "current_password"))) {
            return fail("The current password is incorrect.");
        }
        String password = text(in, "new_password");
        if (password.isEmpty()) {
            return fail("The new password is required.");
        }
        if (!password.equals(text(in, "new_confirm_password"))) {
            return fail("The new password confirmation does not match.");
        }
        account.addProperty("password", password);
        return ok(GSON.toJsonTree("Password changed successfully"));
    }

    private JsonObject setSebha(JsonObject account, boolean increment) {
        int count = increment ? sebha.getOrDefault(id(account), 0) + 1 : 0;
        sebha.put(id(account), count);
        return ok(object("sebha", count));
    }

    /** The account that the request's bearer token belongs to. */
    private JsonObject account(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Integer id = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (id == null) {
            throw new HttpError(401, "Unauthenticated");
        }
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (id(account.getAsJsonObject()) == id) {
                return account.getAsJsonObject();
            }
        }
        throw new HttpError(401, "Unauthenticated");
    }

    private JsonObject accountByEmail(String email) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (!email.isEmpty() && text(account.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject newAccount(String name, String email) {
        JsonArray accounts = data.getAsJsonArray("accounts");
        int id = 1;
        for (JsonElement account : accounts) {
            id = Math.max(id, id(account.getAsJsonObject()) + 1);
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        account.addProperty("name", name);
        account.addProperty("email", email);
        account.addProperty("password", "");
        account.addProperty("mobile", "");
        account.addProperty("country_id", 0);
        account.addProperty("qr_code", "QR-" + newToken().substring(0, 12));
        account.addProperty("image", "");
        accounts.add(account);
        return account;
    }

    /** Issues a new token for the account and returns it with the user. */
    private JsonObject session(JsonObject account) {
        String token = newToken();
        tokens.put(token, id(account));
        JsonObject session = object("user", user(account));
        session.addProperty("token", token);
        return session;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** The user as the app sees it: every key present, no password. */
    private JsonObject user(JsonObject account) {
        int countryId = account.get("country_id").getAsInt();
        String country = "";
        for (JsonElement c : data.getAsJsonArray("countries")) {
            if (id(c.getAsJsonObject()) == countryId) {
                country = text(c.getAsJsonObject(), "name");
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id(account));
        user.addProperty("name", text(account, "name"));
        user.addProperty("email", text(account, "email"));
        user.addProperty("mobile", text(account, "mobile"));
        user.addProperty("country_id", countryId);
        user.addProperty("country", country);
        user.addProperty("qr_code", text(account, "qr_code"));
        user.addProperty("image", text(account, "image"));
        return user;
    }

    // Programs and videos

    private JsonObject searchPrograms(String search) {
        String needle = search.trim().toLowerCase(Locale.ROOT);
        return programsWhere(p -> text(p, "title").toLowerCase(Locale.ROOT).contains(needle));
    }

    private JsonObject programsWithFlag(boolean live) {
        return programsWhere(p -> p.get("live").getAsBoolean() == live);
    }

    /** The list items of the programs that pass the test. */
    private JsonObject programsWhere(Predicate<JsonObject> test) {
        JsonArray items = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("programs")) {
            if (test.test(p.getAsJsonObject())) {
                items.add(listItem(p.getAsJsonObject()));
            }
        }
        return ok(items);
    }

    private JsonObject listItem(JsonObject program) {
        JsonObject item = copy(program, "id", "viewCount", "title");
        item.addProperty("comments", program.getAsJsonArray("discussion").size());
        return copyInto(item, program, "images", "imagePath");
    }

    /** The program's full record; each call counts as one view. */
    private JsonObject programDetail(long id) {
        JsonObject program = program(id);
        if (program == null) {
            throw new HttpError(404, "Program not found");
        }
        program.addProperty("viewCount", program.get("viewCount").getAsLong() + 1);
        JsonObject detail = listItem(program);
        detail.remove("images");
        return ok(copyInto(detail, program, "content", "presenter", "facebook", "twitter", "instagram",
                "youtube", "broadcastDates", "videos", "discussion"));
    }

    private JsonObject addComment(JsonObject account, JsonObject in) {
        String body = text(in, "body").trim();
        if (body.isEmpty()) {
            return fail("The comment must not be empty.");
        }
        String programId = text(in, "program_id").trim();
        JsonObject program = programId.matches("\\d+") ? program(Long.parseLong(programId)) : null;
        if (program == null) {
            return fail("The program was not found.");
        }
        long next = 1;
        for (JsonElement p : data.getAsJsonArray("programs")) {
            for (JsonElement entry : p.getAsJsonObject().getAsJsonArray("discussion")) {
                next = Math.max(next, entry.getAsJsonObject().get("id").getAsLong() + 1);
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", next);
        entry.addProperty("user", text(account, "name"));
        entry.addProperty("body", body);
        entry.addProperty("createdAt", LocalDateTime.now().format(COMMENT_TIME));
        program.getAsJsonArray("discussion").add(entry);
        return ok(object("message", "Your comment has been added"));
    }

    private JsonObject program(long id) {
        for (JsonElement p : data.getAsJsonArray("programs")) {
            if (p.getAsJsonObject().get("id").getAsLong() == id) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** All videos, highest value of the key first ("viewCount", or "added" for newest first). */
    private JsonObject sortedVideos(String key) {
        List<JsonObject> videos = new ArrayList<>();
        data.getAsJsonArray("videos").forEach(v -> videos.add(v.getAsJsonObject()));
        Comparator<JsonObject> order = key.equals("added")
                ? Comparator.comparing(v -> text(v, "added"))
                : Comparator.comparingLong(v -> v.get(key).getAsLong());
        videos.sort(order.reversed());
        JsonArray items = new JsonArray();
        for (JsonObject v : videos) {
            items.add(copy(v, "id", "title", "viewCount", "url", "image", "imagePath"));
        }
        return ok(items);
    }

    // Helpers

    private static void allow(String method, String allowed) {
        if (!method.equalsIgnoreCase(allowed)) {
            throw new HttpError(405, "Method not allowed");
        }
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A member as a string, whether it is sent as a string or a number; "" when absent. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(String value) {
        return value.trim().matches("\\d+") ? Integer.parseInt(value.trim()) : 0;
    }

    private static int id(JsonObject object) {
        return object.get("id").getAsInt();
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        return copyInto(new JsonObject(), from, keys);
    }

    private static JsonObject copyInto(JsonObject to, JsonObject from, String... keys) {
        for (String key : keys) {
            to.add(key, from.get(key).deepCopy());
        }
        return to;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject object = new JsonObject();
        object.add(key, GSON.toJsonTree(value));
        return object;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("errorDescription", message);
        return reply;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
