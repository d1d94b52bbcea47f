// Stands in for the app's API server (the host behind BaseRequest.BASE_URL, the avatar upload and the
// student verification page), which cannot be reached here. It answers every path the app calls from
// its own seed data (stubs/seed.json), in the app's JSON shapes, and records what students send.
package dk.prirebex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ApiStandIn implements HttpHandler {
    /** Path under which the API answers; images are served under /images/. */
    public static final String PREFIX = "/api/v2/";
    private static final double NEAR_METRES = 2000;
    private static ApiStandIn instance;

    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis() / 1000;
    private JsonObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();

    /** Starts the one stand-in of this JVM on 127.0.0.1 and a free port (the same one on later calls). */
    public static synchronized ApiStandIn start() {
        if (instance == null) {
            try {
                instance = new ApiStandIn(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Runs the stand-in alone: {@code java dk.prirebex.standin.ApiStandIn [port]}. */
    public static void main(String[] args) throws IOException {
        instance = new ApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(instance.baseUrl());
    }

    private ApiStandIn(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** Back to the seed data: no tokens, no uploads, nothing recorded. */
    public synchronized void reset() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("prirebex.seed", "stubs/seed.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        tokens.clear();
        uploads.clear();
        records.clear();
    }

    /**
     * What was sent, oldest first, under one of: sign_ins, resets, usages, recommendations, mobile_tokens,
     * notifications, coordinates, verifications. Each entry holds the sender's e-mail under "student".
     */
    public synchronized List<Map<String, String>> recorded(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    /** A new token for a student, as a sign-in gives it. */
    public synchronized String tokenFor(String email) {
        return newToken(find("students", "email", email));
    }

    /** A student's stored fields (password and avatar path included), or null. */
    public synchronized Map<String, String> student(String email) {
        JsonObject s = find("students", "email", email);
        return s == null ? null : flat(s);
    }

    // ------------------------------------------------------------------ plumbing

    private static final class Fail extends RuntimeException {
        final int status;
        /** Answered as {"error": "…"} rather than {"error": {"message": "…"}}. */
        final boolean plain;

        Fail(int status, String message) {
            this(status, message, false);
        }

        Fail(int status, String message, boolean plain) {
            super(message);
            this.status = status;
            this.plain = plain;
        }
    }

    /** One request: method, path without the prefix and with single slashes, parameters, body. */
    private static final class Req {
        String method, path, lang, host, type;
        Map<String, List<String>> query = new HashMap<>();
        byte[] body;
        HttpExchange ex;

        String param(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        double num(String name) {
            try {
                return Double.parseDouble(param(name));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String url(String path) {
            return "http://" + host + path;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        r.lang = "da".equals(ex.getRequestHeaders().getFirst("Language")) ? "da" : "en";
        r.body = ex.getRequestBody().readAllBytes();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            r.query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            synchronized (this) {
                if (r.path.startsWith("/images/")) {
                    type = "image/png";
                    out = image(r.path.substring("/images/".length()));
                } else if (r.path.equals(PREFIX + "verification")) {
                    type = "text/html; charset=utf-8";
                    out = verification(r).getBytes(StandardCharsets.UTF_8);
                } else if (r.path.startsWith(PREFIX)) {
                    r.path = r.path.substring(PREFIX.length());
                    out = route(r).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    throw new Fail(404, "Nothing at " + r.path);
                }
            }
        } catch (RuntimeException e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            type = "application/json; charset=utf-8";
            JsonObject error = new JsonObject();
            error.add("error", e instanceof Fail && ((Fail) e).plain ? new JsonPrimitive(String.valueOf(e.getMessage()))
                    : obj("message", String.valueOf(e.getMessage())));
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private JsonElement route(Req r) {
        String[] seg = r.path.split("/");
        String key = r.method + " " + r.path;
        switch (key) {
            case "GET categories.json": return categories(r);
            case "POST students/sign_in": return signIn(r);
            case "POST reset_password": return resetPassword(r);
            case "GET students.json": return profile(need(r), r);
            case "PUT students.json": return updateStudent(need(r), r);
            case "DELETE students.json": return deleteAvatar(need(r));
            case "GET customer_service": return localized(data.getAsJsonObject("customer_service"), r);
            case "GET categories/featured": return featured(r);
            case "GET providers": return list(search(r, providers(), r.param("search"), true), r);
            case "GET providers/nearest": return list(limit(sortByDistance(filter(providers(), p -> !online(p)), r), 10), r);
            case "GET online_providers": return list(filter(providers(), ApiStandIn::online), r);
            case "GET providers/ads": return ad(r);
            case "GET quick_deals": return quickDeals(r);
            case "GET deals/nearest": return list(limit(sortByDistance(idDeals(), r), 15), r);
            case "GET deals/search": return list(search(r, idDeals(), r.param("query"), true), r);
            case "GET suggested_queries": return suggestions(r);
            case "POST study_id_usages": return usage(need(r), r);
            case "POST recommendations": return recommendation(need(r), r);
            case "POST mobile_token": return mobileToken(need(r), r);
            case "POST notifications/local_discounts_by_distance": return coordinates(r);
            default:
        }
        if (seg.length == 2 && r.method.equals("GET") && (seg[0].equals("providers") || seg[0].equals("online_providers"))) {
            JsonObject p = find("providers", "id", seg[1]);
            if (p == null || online(p) != seg[0].equals("online_providers")) {
                throw new Fail(404, "Provider " + seg[1] + " was not found.", true);
            }
            return provider(p, r, true);
        }
        if (seg.length == 3 && r.method.equals("GET") && seg[2].equals("discount_codes")) {
            return discountCode(need(r), seg[0], seg[1]);
        }
        if (seg.length == 2 && r.method.equals("GET") && seg[0].equals("static_pages")) {
            JsonObject page = find("static_pages", "name", seg[1]);
            if (page == null) {
                throw new Fail(404, "No page " + seg[1] + ".");
            }
            return localized(page, r);
        }
        if (seg.length == 2 && r.method.equals("PUT") && seg[0].equals("notifications")) {
            return notificationRead(r, seg[1]);
        }
        throw new Fail(404, "No route for " + key + ".");
    }

    // ------------------------------------------------------------------ students

    private JsonObject student(Req r) {
        String token = r.param("auth_token");
        if (token == null || token.isEmpty()) {
            token = r.ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        }
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : find("students", "id", String.valueOf(id));
    }

    private JsonObject need(Req r) {
        JsonObject s = student(r);
        if (s == null) {
            // The sign-in guard answers a missing or unknown (ended) session with a plain text error.
            throw new Fail(401, "Please sign in to continue.", true);
        }
        return s;
    }

    private String newToken(JsonObject student) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, student.get("id").getAsInt());
        return token;
    }

    private JsonElement signIn(Req r) {
        JsonObject in = r.json().has("student") ? r.json().getAsJsonObject("student") : new JsonObject();
        JsonObject s = find("students", "email", str(in, "email"));
        if (s == null || !str(s, "password").equals(str(in, "password"))) {
            throw new Fail(401, "Wrong e-mail or password.");
        }
        record("sign_ins", s, "token", str(in, "token"), "os", str(in, "os"));
        return obj("auth_token", newToken(s));
    }

    private JsonElement resetPassword(Req r) {
        String email = str(r.json(), "email");
        JsonObject s = find("students", "email", email);
        if (s == null) {
            throw new Fail(404, "No student is registered with " + email + ".");
        }
        record("resets", s);
        return obj("message", "We have sent instructions to " + email + ".");
    }

    private JsonObject profile(JsonObject s, Req r) {
        JsonObject o = s.deepCopy();
        o.remove("password");
        for (String image : new String[]{"avatar", "institution_logo", "student_organisations"}) {
            if (o.has(image)) {
                o.addProperty(image, r.url("/images/" + str(o, image)));
            }
        }
        return o;
    }

    private JsonElement updateStudent(JsonObject s, Req r) {
        if (r.type.startsWith("multipart/form-data")) {
            byte[] avatar = multipart(r).get("student[avatar]");
            if (avatar == null || avatar.length == 0) {
                throw new Fail(422, "The photo is missing.");
            }
            String path = "avatars/" + s.get("id") + "-" + (uploads.size() + 1) + ".png";
            uploads.put(path, avatar);
            s.addProperty("avatar", path);
        } else {
            String language = str(r.json(), "preferred_language");
            if (!language.equals("da") && !language.equals("en")) {
                throw new Fail(422, "Unknown language " + language + ".");
            }
            s.addProperty("preferred_language", language);
        }
        return profile(s, r);
    }

    private JsonElement deleteAvatar(JsonObject s) {
        boolean had = s.has("avatar");
        s.remove("avatar");
        return obj("message", had ? "Your photo has been deleted." : "You have no photo.");
    }

    // ------------------------------------------------------------------ providers

    private List<JsonObject> providers() {
        return objects(data.getAsJsonArray("providers"));
    }

    /** What the ID screen lists: providers one meets in person, institutions, events and tickets. */
    private List<JsonObject> idDeals() {
        List<JsonObject> all = filter(providers(), p -> !online(p));
        all.addAll(objects(data.getAsJsonArray("deals")));
        return all;
    }

    private static boolean online(JsonObject p) {
        return p.has("online") && p.get("online").getAsBoolean();
    }

    private static boolean paid(JsonObject p) {
        return p.has("paid") && p.get("paid").getAsBoolean();
    }

    /**
     * Text (each word in the name, description, city or a discount's name), category ids (repeated; "online" for the online
     * ones) and only_offline / online flags, nearest first.
     */
    private List<JsonObject> search(Req r, List<JsonObject> from, String text, boolean useText) {
        String q = text == null ? "" : text.trim().toLowerCase();
        List<String> cats = r.params("category_id").stream().filter(c -> !c.isEmpty()).collect(Collectors.toList());
        boolean onlyOnline = cats.remove("online") || "true".equals(r.param("online"));
        boolean onlyOffline = "true".equals(r.param("only_offline"));
        return sortByDistance(filter(from, p ->
                (!useText || q.isEmpty() || matches(p, q))
                        && (cats.isEmpty() || cats.contains(str(p, "category_id")))
                        && (!onlyOnline || online(p)) && (!onlyOffline || !online(p))), r);
    }

    private static boolean matches(JsonObject p, String q) {
        StringBuilder text = new StringBuilder(str(p, "name") + " " + str(p, "company_description") + " " + str(p, "city"));
        for (JsonObject d : objects(p.getAsJsonArray("discounts"))) {
            text.append(' ').append(str(d, "name"));
        }
        String all = text.toString().toLowerCase();
        return Arrays.stream(q.split("\\s+")).allMatch(all::contains);
    }

    /** A paid provider of the asked categories (or, when none is asked, matching the text); JSON null if none. */
    private JsonElement ad(Req r) {
        boolean byCategory = r.params("category_id").stream().anyMatch(c -> !c.isEmpty());
        List<JsonObject> found = search(r, filter(providers(), ApiStandIn::paid), r.param("search"), !byCategory);
        return found.isEmpty() ? JsonNull.INSTANCE : provider(found.get(0), r, false);
    }

    /** Rows for the discounts home: the paid ones, one row per category id, then the online ones. */
    private JsonElement featured(Req r) {
        JsonArray rows = new JsonArray();
        addRow(rows, "featured", filter(providers(), ApiStandIn::paid), r);
        for (JsonObject c : objects(data.getAsJsonArray("categories"))) {
            addRow(rows, str(c, "id"), filter(providers(), p -> !online(p) && str(p, "category_id").equals(str(c, "id"))), r);
        }
        addRow(rows, "online", filter(providers(), ApiStandIn::online), r);
        return rows;
    }

    private void addRow(JsonArray rows, String id, List<JsonObject> providers, Req r) {
        if (!providers.isEmpty()) {
            JsonObject row = obj("category_id", id);
            row.add("providers", list(sortByDistance(providers, r), r));
            rows.add(row);
        }
    }

    private JsonArray list(List<JsonObject> providers, Req r) {
        JsonArray a = new JsonArray();
        providers.forEach(p -> a.add(provider(p, r, false)));
        return a;
    }

    /** A provider (or deal) in the app's Provider shape; with its discounts and quick deals when full. */
    private JsonObject provider(JsonObject p, Req r, boolean full) {
        JsonObject o = p.deepCopy();
        o.remove("discounts");
        o.remove("quick_deals");
        if (!o.has("deal_type")) {
            o.addProperty("deal_type", "provider");
        }
        o.addProperty("online", online(p));
        o.addProperty("category_image_id", str(find("categories", "id", str(p, "category_id")), "category_image_id"));
        o.addProperty("logo", r.url("/images/logos/" + str(p, "id") + ".png"));
        if (full) {
            JsonArray discounts = new JsonArray();
            for (JsonObject d : objects(p.getAsJsonArray("discounts"))) {
                discounts.add(bargain(p, d, r));
            }
            o.add("discounts", discounts);
            JsonArray deals = new JsonArray();
            for (JsonObject d : objects(p.getAsJsonArray("quick_deals"))) {
                if (running(d)) {
                    deals.add(bargain(p, d, r));
                }
            }
            o.add("quick_deals", deals);
        }
        return o;
    }

    /** A discount or quick deal as the app reads it; codes stay on the server. */
    private JsonObject bargain(JsonObject p, JsonObject d, Req r) {
        JsonObject o = d.deepCopy();
        o.remove("code");
        o.remove("discount_link");
        o.remove("hours");
        if (!o.has("online")) {
            o.addProperty("online", online(p));
        }
        o.addProperty("logo", r.url("/images/logos/" + str(p, "id") + ".png"));
        if (d.has("hours")) {
            o.addProperty("provider_id", str(p, "id"));
            o.addProperty("provider_online", online(p));
            o.addProperty("started_at", startedAt - 3600);
            o.addProperty("finished_at", finishedAt(d));
        }
        return o;
    }

    private long finishedAt(JsonObject deal) {
        return startedAt + deal.get("hours").getAsLong() * 3600;
    }

    private boolean running(JsonObject deal) {
        return finishedAt(deal) > System.currentTimeMillis() / 1000;
    }

    /** Running quick deals of all providers, the one ending first on top. */
    private JsonElement quickDeals(Req r) {
        List<JsonObject> deals = new ArrayList<>();
        for (JsonObject p : sortByDistance(providers(), r)) {
            for (JsonObject d : objects(p.getAsJsonArray("quick_deals"))) {
                if (running(d)) {
                    deals.add(bargain(p, d, r));
                }
            }
        }
        deals.sort(Comparator.comparingLong(d -> d.get("finished_at").getAsLong()));
        JsonArray a = new JsonArray();
        deals.forEach(a::add);
        return a;
    }

    private JsonElement discountCode(JsonObject s, String kind, String id) {
        boolean deal = kind.equals("online_quick_deals");
        if (!deal && !kind.equals("online_discounts")) {
            throw new Fail(404, "No route for " + kind + ".");
        }
        for (JsonObject p : filter(providers(), ApiStandIn::online)) {
            for (JsonObject d : objects(p.getAsJsonArray(deal ? "quick_deals" : "discounts"))) {
                if (str(d, "id").equals(id) && (!deal || running(d))) {
                    if (!s.get("verified").getAsBoolean()) {
                        throw new Fail(403, "Your student status is not verified yet.");
                    }
                    JsonObject code = new JsonObject();
                    code.addProperty("code", d.has("code") ? str(d, "code") + "-" + s.get("id") : null);
                    code.addProperty("discount_link", d.has("discount_link") ? str(d, "discount_link") : str(p, "homepage"));
                    code.addProperty("status", d.has("code"));
                    return code;
                }
            }
        }
        throw new Fail(404, (deal ? "Deal " : "Discount ") + id + " is not available online.");
    }

    private JsonElement suggestions(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject q : objects(data.getAsJsonArray("suggested_queries"))) {
            JsonObject o = obj("name", str(q, "name"));
            if (q.has("path")) {
                o.addProperty("url", r.url(PREFIX + str(q, "path")));
            }
            a.add(o);
        }
        return a;
    }

    private JsonElement categories(Req r) {
        JsonArray a = new JsonArray();
        objects(data.getAsJsonArray("categories")).forEach(c -> a.add(localized(c, r)));
        return a;
    }

    // ------------------------------------------------------------------ what students send

    private JsonElement usage(JsonObject s, Req r) {
        JsonObject u = r.json().has("study_id_usage") ? r.json().getAsJsonObject("study_id_usage") : new JsonObject();
        String providerId = str(u, "provider_id");
        JsonObject p = filter(idDeals(), d -> str(d, "id").equals(providerId)).stream().findFirst().orElse(find("providers", "id", providerId));
        if (p == null) {
            throw new Fail(404, "Unknown provider " + providerId + ".");
        }
        if (!s.get("verified").getAsBoolean()) {
            throw new Fail(403, "Your student status is not verified yet.");
        }
        String type = str(u, "bargain_type");
        if (u.has("bargain_id") && objects(p.getAsJsonArray(type.equals("quick_deal") ? "quick_deals" : "discounts"))
                .stream().noneMatch(d -> str(d, "id").equals(str(u, "bargain_id")))) {
            throw new Fail(404, "Unknown " + type + " " + str(u, "bargain_id") + " at " + str(p, "name") + ".");
        }
        record("usages", s, "provider_id", providerId, "bargain_id", str(u, "bargain_id"), "bargain_type", type);
        return new JsonPrimitive("Used at " + str(p, "name") + ".");
    }

    private JsonElement recommendation(JsonObject s, Req r) {
        JsonObject rec = r.json().has("recommendation") ? r.json().getAsJsonObject("recommendation") : new JsonObject();
        if (str(rec, "name").isEmpty()) {
            throw new Fail(422, "Please name the place.");
        }
        record("recommendations", s, "name", str(rec, "name"), "latitude", str(rec, "latitude"), "longitude", str(rec, "longitude"));
        return obj("message", "Thank you! We will ask " + str(rec, "name") + " for a student discount.");
    }

    private JsonElement mobileToken(JsonObject s, Req r) {
        JsonObject in = r.json();
        record("mobile_tokens", s, "mobile_token", str(in, "mobile_token"), "mobile_os", str(in, "mobile_os"));
        return obj("message", "Token saved.");
    }

    private JsonElement notificationRead(Req r, String id) {
        JsonObject in = r.json();
        record("notifications", student(r), "id", id, "status", str(in, "status"));
        JsonObject o = obj("id", id);
        o.addProperty("status", str(in, "status"));
        return o;
    }

    private JsonElement coordinates(Req r) {
        JsonObject in = r.json();
        record("coordinates", student(r), "lat", str(in, "lat"), "lng", str(in, "lng"));
        long near = providers().stream().filter(p -> !online(p)
                && distance(p, in.get("lat").getAsDouble(), in.get("lng").getAsDouble()) <= NEAR_METRES).count();
        return new JsonPrimitive(near + " discounts near you.");
    }

    // ------------------------------------------------------------------ verification page and images

    /** GET shows the form (with the student's token when known); a multipart POST verifies and sets the cookie. */
    private String verification(Req r) {
        Map<String, byte[]> form = r.method.equals("POST") ? multipart(r) : new HashMap<>();
        if (form.containsKey("auth_token") && r.param("auth_token") == null) {
            r.query.put("auth_token", List.of(text(form, "auth_token")));
        }
        JsonObject s = student(r);
        String error = "";
        if (r.method.equals("POST")) {
            byte[] document = form.get("document");
            if (document == null || document.length == 0) {
                error = "Please choose a photo of your student card.";
            } else if (s == null && (text(form, "email").isEmpty() || text(form, "password").length() < 4)) {
                error = "Please fill in your e-mail and a password of at least 4 characters.";
            } else if (s == null && find("students", "email", text(form, "email")) != null) {
                error = "That e-mail is already registered. Please sign in.";
            } else {
                if (s == null) {
                    s = new JsonObject();
                    s.addProperty("id", data.getAsJsonArray("students").size() + 1);
                    for (String f : new String[]{"email", "password", "first_name", "last_name"}) {
                        s.addProperty(f, text(form, f));
                    }
                    s.addProperty("preferred_language", r.lang);
                    data.getAsJsonArray("students").add(s);
                }
                s.addProperty("verified", true);
                s.addProperty("verified_until", LocalDate.now().plusYears(1).toString());
                record("verifications", s, "document_bytes", String.valueOf(document.length));
                r.ex.getResponseHeaders().add("Set-Cookie", "auth_token=" + newToken(s) + "; Path=/");
                return "<html><body><h1>Thank you, " + esc(str(s, "first_name")) + "!</h1><p>You are verified until "
                        + str(s, "verified_until") + ".</p></body></html>";
            }
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Verify your student status</h1>");
        page.append(error.isEmpty() ? "" : "<p class=\"error\">" + esc(error) + "</p>");
        page.append("<form method=\"post\" action=\"verification\" enctype=\"multipart/form-data\">");
        if (s != null) {
            page.append("<p>").append(esc(str(s, "first_name") + " " + str(s, "last_name"))).append("</p>")
                    .append("<input type=\"hidden\" name=\"auth_token\" value=\"").append(esc(r.param("auth_token"))).append("\">");
        } else {
            for (String f : new String[]{"first_name", "last_name", "email", "password"}) {
                page.append("<p><input name=\"").append(f).append("\" placeholder=\"").append(f.replace('_', ' '))
                        .append(f.equals("password") ? "\" type=\"password\">" : "\">").append("</p>");
            }
        }
        return page.append("<p><input type=\"file\" name=\"document\" accept=\"image/*\"></p>")
                .append("<p><input type=\"submit\" value=\"Send\"></p></form></body></html>").toString();
    }

    /** An uploaded file, or a small one-colour PNG whose colour follows from its path. */
    private byte[] image(String path) throws IOException {
        if (uploads.containsKey(path)) {
            return uploads.get(path);
        }
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((path.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.6f, 0.9f);
        for (int i = 0; i < 48 * 48; i++) {
            img.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.type);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(r.body, delimiter, start);
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"")
                    .matcher(new String(r.body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(r.body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8).trim() : "";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ helpers

    private void record(String kind, JsonObject student, String... pairs) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("student", student == null ? null : str(student, "email"));
        for (int i = 0; i < pairs.length; i += 2) {
            entry.put(pairs[i], pairs[i + 1]);
        }
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    private JsonObject find(String list, String field, String value) {
        return objects(data.getAsJsonArray(list)).stream().filter(o -> str(o, field).equals(value)).findFirst().orElse(null);
    }

    /** Replaces {"en": …, "da": …} values by the text of the request's language. */
    private static JsonObject localized(JsonObject o, Req r) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            out.add(e.getKey(), v.isJsonObject() && v.getAsJsonObject().has("en") ? v.getAsJsonObject().get(r.lang) : v);
        }
        return out;
    }

    private List<JsonObject> sortByDistance(List<JsonObject> list, Req r) {
        double lat = r.num("lat"), lng = r.num("lng");
        list.sort(Comparator.comparingDouble(p -> online(p) ? Double.MAX_VALUE : distance(p, lat, lng)));
        return list;
    }

    /** Metres between a provider and a point (haversine). */
    private static double distance(JsonObject p, double lat, double lng) {
        double dLat = Math.toRadians(p.get("latitude").getAsDouble() - lat);
        double dLng = Math.toRadians(p.get("longitude").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(p.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static List<JsonObject> limit(List<JsonObject> list, int n) {
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        return list.stream().filter(keep).collect(Collectors.toList());
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> list.add(e.getAsJsonObject()));
        }
        return list;
    }

    private static String str(JsonObject o, String field) {
        return o == null || !o.has(field) || o.get(field).isJsonNull() ? "" : o.get(field).getAsString();
    }

    private static Map<String, String> flat(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        return m;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
