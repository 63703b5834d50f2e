/*
 * Stand-in for the app's API server, which can't be had here. It serves, over HTTP on this
 * machine, every path the app calls. It reads the "data" parameter with the app's own
 * Helpers/AesCipher and key (AppHelper.requestSigner), works on its own data (seeded from
 * stubs/seed.json) and answers in the envelope that result/ApiResult reads:
 * {"code", "message", "results"}. The SSO side (sso_check_email, authenticate_sso) is a plain
 * stand-in for a sign-in service: a profile marked "sso" gets from its sign-in page (ssoSignIn) a
 * token that authenticate_sso takes.
 */
package com.fenvaza.mallcomm.stubs;

import com.fenvaza.mallcomm.Helpers.AesCipher;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ApiServer {

    /** Every request, in order: its path and its decoded parameters. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    private final HttpServer http;
    private final JSONObject db;

    private ApiServer(JSONObject seed) throws Exception {
        db = seed;
        JSONArray profiles = db.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            if (p.has("password")) setPassword(p, md5(p.getString("password")), sha256Base64((String) p.remove("password")));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        absolute(db, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Starts on a free port of this machine with the data of stubs/seed.json. */
    public static ApiServer start() throws Exception {
        File seed = new File("stubs/seed.json");
        return new ApiServer(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/app";
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's own data, for a test to add to or read back. */
    public JSONObject data() {
        return db;
    }

    /** The parameters of the last request to a path, or null. */
    public synchronized Map<String, String> last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (path.equals(requests.get(i).get("path"))) return requests.get(i);
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/app/sso/signin")) {
            ssoSignIn(ex);
            return;
        }
        if (ex.getRequestURI().getPath().startsWith("/app/avatars/")) {
            serveAvatar(ex);
            return;
        }
        if (ex.getRequestURI().getPath().matches("/(media|rss)(/.*)?")) {
            try {
                serveFile(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return;
        }
        String path = ex.getRequestURI().getPath().replaceFirst("^/app", "").replaceAll("^/+|/+$", "");
        Map<String, String> q = new HashMap<>();
        JSONObject reply;
        try {
            Map<String, String> raw = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) raw.putAll(parse(readBody(ex.getRequestBody())));
            if (raw.containsKey("data")) q.putAll(parse(decrypt(raw.get("data"))));
            raw.remove("data");
            q.putAll(raw);
            q.put("path", path);
            synchronized (this) {
                requests.add(q);
                reply = answer(path, q);
            }
        } catch (Exception e) {
            reply = envelope("500", "Server error: " + e, null);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The image uploaded by profile/avatar/set, at the URL its avatar names: /app/avatars/ID.EXT. */
    private void serveAvatar(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/app/avatars/".length());
        byte[] body = null;
        synchronized (this) {
            try {
                JSONObject p = find(db.getJSONArray("profiles"), "id", name.replaceFirst("\\..*", ""));
                if (p != null && p.has("avatar_image")) body = Base64.getMimeDecoder().decode(p.getString("avatar_image"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }

    /**
     * The files of stubs/files: /media/NAME and /rss/NAME as they are, and /media?name=NAME&mt=TYPE
     * as the file, or with display=json as its description {filename, url}. Each download is
     * recorded in requests under the path "file".
     */
    private void serveFile(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String uriPath = ex.getRequestURI().getPath();
        String name = uriPath.startsWith("/media/") || uriPath.startsWith("/rss/") ? uriPath.substring(1) : "media/" + q.get("name");
        File file = new File("stubs/files", name);
        byte[] body;
        if (q.containsKey("display")) {
            body = envelope("200", "OK", null).put("results", new JSONObject().put("filename", file.getName())
                    .put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name)).toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            synchronized (this) {
                Map<String, String> r = new HashMap<>(q);
                r.put("path", "file");
                r.put("name", name);
                requests.add(r);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (q.containsKey("cut") && !q.containsKey("display")) {
            // With cut=1 the connection breaks off halfway through the file, as a failing network's would.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("cut");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * The SSO sign-in page, standing in for the sign-in service: it signs in the SSO profile of
     * login_hint at once and redirects to redirect_uri#id_token=..&access_token=..&state=.. (any
     * other e-mail gets ?error=access_denied&state=..). Recorded in requests as "sso/signin".
     */
    private void ssoSignIn(HttpExchange ex) throws IOException {
        String location;
        try {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.put("path", "sso/signin");
            synchronized (this) {
                requests.add(q);
                JSONObject p = find(db.getJSONArray("profiles"), "email", q.get("login_hint"));
                String state = URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8");
                if (p != null && p.optBoolean("sso")) {
                    // Unlike an OpenID Connect sign-in service, the id_token here is a random UUID
                    // rather than a signed JWT, and no credentials, client_id or nonce are
                    // checked.
                    String token = UUID.randomUUID().toString();
                    p.put("sso_token", token);
                    location = q.get("redirect_uri") + "#id_token=" + token + "&access_token=" + UUID.randomUUID() + "&state=" + state;
                } else {
                    // The error goes in the query, while a sign-in service answering in the
                    // implicit flow puts it in the fragment, as the success case here does.
                    location = q.get("redirect_uri") + "?error=access_denied&state=" + state;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** Makes the seed's "url" and "file" values that start with "/" addresses on this server. */
    private static void absolute(Object node, String root) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) absolute(((JSONArray) node).get(i), root);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = o.get(key);
                if (("url".equals(key) || "file".equals(key)) && value instanceof String && ((String) value).startsWith("/")) {
                    o.put(key, root + value);
                } else {
                    absolute(value, root);
                }
            }
        }
    }

    // ---- the paths ----

    private JSONObject answer(String path, Map<String, String> q) throws Exception {
        int profileId = num(q, "profileid"), centreId = num(q, "centreid"), localId = num(q, "localid");
        JSONObject profile = find(db.getJSONArray("profiles"), "id", profileId);
        switch (path) {
            case "profiles/authenticate": {
                JSONObject p = find(db.getJSONArray("profiles"), "email", q.get("email"));
                if (p == null || !p.getString("password_md5").equals(q.get("password"))
                        || !p.getString("password_sha").equals(q.get("password_sha"))) {
                    return envelope("401", "The e-mail address or password is incorrect.", null);
                }
                p.remove("session_expired");
                return ok(profileJson(p));
            }
            case "profiles/sso_check_email": {
                JSONObject p = find(db.getJSONArray("profiles"), "email", q.get("email"));
                JSONObject r = new JSONObject().put("sso", p != null && p.optBoolean("sso"));
                if (p != null && p.optBoolean("sso")) {
                    // Its sign-in page (ssoSignIn) hands out the token that authenticate_sso takes.
                    r.put("url", getBaseUrl() + "/sso/signin").put("profile_locked", p.optBoolean("profile_locked"))
                            .put("registration_locked", p.optBoolean("registration_locked"));
                }
                return ok(r);
            }
            case "profiles/authenticate_sso": {
                JSONObject p = find(db.getJSONArray("profiles"), "email", q.get("email"));
                if (p == null || !p.has("sso_token") || !p.getString("sso_token").equals(q.get("token"))) {
                    return envelope("401", "Single sign-on failed.", null);
                }
                p.remove("session_expired");
                return ok(profileJson(p));
            }
            case "profiles/get":
                // A profile marked "session_expired" must sign in again (authenticate clears it).
                return profile == null || profile.optBoolean("session_expired") ? envelope("440", "Session expired.", null) : ok(profileJson(profile));
            case "profiles/set": {
                if (profile == null) return envelope("440", "Session expired.", null);
                // With old_password the password changes; without, "password" is the current one.
                String current = q.containsKey("old_password") ? q.get("old_password") : q.get("password");
                if (!profile.getString("password_md5").equals(current)) {
                    return envelope("401", "The current password is incorrect.", null);
                }
                if (q.containsKey("old_password")) setPassword(profile, q.get("password"), q.get("password_sha"));
                for (String key : new String[]{"firstname", "lastname", "email", "phone", "security_phone"}) {
                    if (q.containsKey(key)) profile.put(key, q.get(key));
                }
                return ok(profileJson(profile));
            }
            case "profiles/set_primary":
                if (profile == null) return envelope("440", "Session expired.", null);
                profile.put("primary_localid", localId);
                return ok(new JSONObject().put("localid", localId));
            case "profiles/register": {
                if (find(db.getJSONArray("profiles"), "email", q.get("email")) != null) {
                    return envelope("409", "This e-mail address is already registered.", null);
                }
                JSONObject p = new JSONObject().put("id", nextId("profiles"))
                        .put("email", q.get("email")).put("password_md5", q.get("password")).put("password_sha", q.get("password_sha"))
                        .put("firstname", q.getOrDefault("firstname", "")).put("lastname", q.getOrDefault("lastname", ""))
                        .put("phone", q.getOrDefault("phone", "")).put("security_phone", "").put("termsid", num(q, "termsid"))
                        .put("accounts", new JSONArray().put(new JSONObject().put("centreid", centreId)
                                .put("localid", localId).put("roleid", num(q, "roleid") == 0 ? 1 : num(q, "roleid"))
                                .put("email_verified", 0).put("approved", 0).put("blocked", 0)
                                .put("setuptime", System.currentTimeMillis() / 1000)));
                db.getJSONArray("profiles").put(p);
                return ok(profileJson(p));
            }
            case "profiles/forgotten_password": {
                JSONObject p = find(db.getJSONArray("profiles"), "email", q.get("email"));
                if (p == null) return envelope("404", "No account uses this e-mail address.", null);
                p.put("password_reset_requested", true);
                return ok(new JSONObject().put("email", q.get("email")));
            }
            case "devices/set": {
                JSONArray devices = db.getJSONArray("devices");
                JSONObject d = find(devices, "uid", q.get("uid"));
                if (d == null) devices.put(d = new JSONObject().put("id", devices.length() + 1).put("uid", q.get("uid")));
                d.put("token", q.get("token")).put("make", q.get("make")).put("model", q.get("model"));
                // The app reads the new device as the first entry of a results array.
                return ok(new JSONArray().put(new JSONObject().put("id", d.getInt("id"))));
            }
            case "centres/get": {
                JSONObject c = find(db.getJSONArray("centres"), "id", centreId);
                return c == null ? envelope("404", "No such centre.", null) : ok(c);
            }
            case "centres/registration_terms": {
                JSONObject c = find(db.getJSONArray("centres"), "id", num(q, "centreid"));
                return c == null ? envelope("404", "No such centre.", null)
                        : ok(new JSONObject().put("id", c.getInt("id")).put("terms", c.getString("registration_terms")));
            }
            case "centres/search": {
                JSONArray out = new JSONArray(), centres = db.getJSONArray("centres");
                String term = q.getOrDefault("search_term", "").toLowerCase(Locale.UK);
                for (int i = 0; i < centres.length(); i++) {
                    JSONObject c = centres.getJSONObject(i);
                    if (c.getString("name").toLowerCase(Locale.UK).contains(term)) out.put(new JSONObject().put("centreid", c.getInt("id")).put("name", c.getString("name")));
                }
                return ok(out);
            }
            case "centres/registration_alerts": {
                JSONObject account = account(profile, localId);
                if (account == null) return envelope("440", "Session expired.", null);
                JSONObject reply = ok(new JSONObject());
                JSONObject c = find(db.getJSONArray("centres"), "id", centreId);
                JSONObject alerts = c == null ? new JSONObject() : c.optJSONObject("registration_alerts");
                if (alerts != null) {
                    if (account.has("approved_until") && alerts.has("success")) {
                        reply.put("registration_alert_success", new JSONObject(alerts.getJSONObject("success").toString())
                                .put("enddate", account.getString("approved_until")));
                    }
                    if (alerts.has("approval")) reply.put("registration_alert_approval", alerts.getJSONObject("approval"));
                    if (alerts.has("email")) reply.put("registration_alert_email", alerts.getJSONObject("email"));
                }
                return reply;
            }
            case "organisations/get": {
                JSONObject o = find(db.getJSONArray("organisations"), "centre_id", num(q, "centreid"));
                return o == null ? envelope("404", "No such centre.", null) : ok(o);
            }
            case "categories/get":
                return ok(visibleCategories(db.getJSONArray("categories"), profile, localId));
            case "categories/get_single": {
                JSONObject c = findCategory(db.getJSONArray("categories"), num(q, "categoryid"));
                return c == null ? envelope("404", "No such category.", null) : ok(c);
            }
            case "categories/badges": {
                JSONArray out = new JSONArray();
                JSONObject badges = db.getJSONObject("badges");
                for (java.util.Iterator<String> ids = badges.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    out.put(new JSONObject().put("id", Integer.parseInt(id)).put("count", badges.getInt(id)));
                }
                return ok(out);
            }
            case "categories/quickshare": {
                JSONArray out = new JSONArray();
                collect(db.getJSONArray("categories"), out, "quickshare_config");
                return ok(out);
            }
            case "policies/check": {
                if (profile == null) return envelope("440", "Session expired.", null);
                JSONObject out = new JSONObject();
                JSONArray policies = db.getJSONArray("policies");
                for (int i = 0; i < policies.length(); i++) {
                    JSONObject p = policies.getJSONObject(i);
                    out.put(p.getString("type"), new JSONObject().put("id", p.getInt("id")).put("required", p.getBoolean("required"))
                            .put("prompt", p.getString("prompt")).put("accepted", contains(p.getJSONArray("accepted_by"), profileId)));
                }
                return ok(out);
            }
            case "policies/get": {
                JSONObject p = find(db.getJSONArray("policies"), "type", q.get("type"));
                return p == null ? envelope("404", "No such policy.", null)
                        : ok(new JSONObject().put("id", p.getInt("id")).put("policy", p.getString("policy")));
            }
            case "policies/accept": {
                JSONObject p = find(db.getJSONArray("policies"), "type", q.get("type"));
                if (p == null || p.getInt("id") != num(q, "policyid")) return envelope("404", "No such policy.", null);
                if (profile == null) return envelope("440", "Session expired.", null);
                p.getJSONArray("accepted_by").put(profileId);
                return ok(new JSONObject());
            }
            case "policies/get_category_policy": {
                JSONObject p = find(db.getJSONArray("category_policies"), "id", num(q, "policyid"));
                return p == null ? envelope("404", "No such policy.", null)
                        : ok(new JSONObject().put("id", p.getInt("id")).put("policy", p.getString("policy")));
            }
            case "policies/accept_category_policy": {
                JSONObject p = find(db.getJSONArray("category_policies"), "id", num(q, "policyid"));
                if (p == null) return envelope("404", "No such policy.", null);
                p.getJSONArray("accepted_by").put(profileId);
                return ok(new JSONObject());
            }
            case "content/get":
                return q.containsKey("android_notification") ? ok(notifications(num(q, "limit"))) : ok(feed(num(q, "categoryid"), num(q, "since")));
            case "content/get_single": {
                JSONObject item = find(db.getJSONArray("content"), "id", num(q, "itemid"));
                return item == null ? envelope("404", "Content not found.", null) : ok(item);
            }
            case "content/search": {
                JSONArray out = new JSONArray();
                String term = q.getOrDefault("search_term", "").toLowerCase(Locale.UK);
                JSONArray content = db.getJSONArray("content");
                for (int i = 0; i < content.length() && !term.isEmpty(); i++) {
                    JSONObject item = content.getJSONObject(i);
                    if (item.optInt("deleted") == 0 && (item.optString("title") + " " + item.optString("content") + " " + item.optString("tags"))
                            .toLowerCase(Locale.UK).contains(term)) out.put(item);
                }
                return ok(out);
            }
            case "alerts": {
                JSONArray out = new JSONArray();
                JSONArray alerts = db.getJSONArray("alerts");
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject a = alerts.getJSONObject(i);
                    if (!contains(a.optJSONArray("answered_by"), profileId)) out.put(a);
                }
                return ok(out);
            }
            case "analytics/alerts": {
                JSONObject a = find(db.getJSONArray("alerts"), "id", num(q, "alertid"));
                if (a == null) return envelope("404", "No such alert.", null);
                if (!a.has("answered_by")) a.put("answered_by", new JSONArray());
                a.getJSONArray("answered_by").put(profileId);
                return record(path, q);
            }
            case "analytics/actions":
            case "analytics/categories":
            case "analytics/content":
            case "analytics/devices":
                return record(path, q);
            case "notifications/schedule":
                return ok(db.getJSONArray("notification_schedule"));
            case "magic_links": {
                JSONObject link = find(db.getJSONArray("magic_links"), "id", q.get("id"));
                if (link == null || !link.getString("token").equals(q.get("token"))) {
                    return envelope("401", "This link is not valid.", null);
                }
                return ok(link.getJSONObject("session"));
            }
            case "profile/avatar/get": {
                JSONObject avatar = profile == null ? null : profile.optJSONObject("avatar");
                return ok(avatar == null ? new JSONObject() : avatar);
            }
            case "profile/avatar/set": {
                if (profile == null) return envelope("440", "Session expired.", null);
                String image = q.getOrDefault("image_base64", "");
                if (image.isEmpty()) {
                    profile.remove("avatar");
                    profile.remove("avatar_image");
                } else {
                    profile.put("avatar_image", image);
                    profile.put("avatar", new JSONObject().put("url", getBaseUrl() + "/avatars/" + profileId + "." + q.get("extension"))
                            .put("timestamp", System.currentTimeMillis() / 1000).put("size", Base64.getMimeDecoder().decode(image).length));
                }
                return ok(new JSONObject());
            }
            case "app_config/bottom_bar/get":
                return config("bottom_bar", num(q, "timestamp"));
            case "app_config/more_menu/get":
                return config("more_menu", num(q, "timestamp"));
            case "app_config/dashboard/get":
                return config("dashboard", num(q, "timestamp"));
            case "app_config/my_profile/get":
                return new JSONObject(db.getJSONObject("app_config").getJSONObject("my_profile").toString()).put("code", "200").put("speed", "0.01");
            case "app_config/whitelabel": {
                JSONObject all = db.getJSONObject("app_config").getJSONObject("whitelabel"), out = new JSONObject();
                for (String key : q.getOrDefault("keys", "").split(",")) {
                    if (all.has(key)) out.put(key, all.get(key));
                }
                return ok(out);
            }
            default: {
                // A plugin page's data submission goes to its category's plugin_config end_point.
                JSONArray plugins = new JSONArray();
                collect(db.getJSONArray("categories"), plugins, "plugin_config");
                for (int i = 0; i < plugins.length(); i++) {
                    if (path.equals(plugins.getJSONObject(i).getJSONObject("plugin_config").getString("end_point"))) {
                        db.getJSONArray("plugin_submissions").put(new JSONObject(q));
                        return ok(new JSONObject());
                    }
                }
                return envelope("404", "Unknown path " + path, null);
            }
        }
    }

    // ---- work on the data ----

    private JSONObject profileJson(JSONObject p) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id", "email", "firstname", "lastname", "phone", "security_phone"}) out.put(key, p.opt(key));
        JSONArray accounts = new JSONArray();
        JSONArray src = p.getJSONArray("accounts");
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            JSONObject centre = find(db.getJSONArray("centres"), "id", a.getInt("centreid"));
            JSONObject org = find(db.getJSONArray("organisations"), "centre_id", a.getInt("centreid"));
            JSONObject store = org == null ? null : find(org.getJSONArray("stores"), "localid", a.getInt("localid"));
            JSONObject role = find(db.getJSONArray("roles"), "id", a.getInt("roleid"));
            accounts.put(new JSONObject()
                    .put("local", new JSONObject().put("id", a.getInt("localid")).put("name", store == null ? "" : store.getString("store_name")))
                    .put("role", new JSONObject().put("id", a.getInt("roleid")).put("name", role == null ? "" : role.getString("name")))
                    .put("centre", new JSONObject().put("id", a.getInt("centreid")).put("name", centre == null ? "" : centre.getString("name"))
                            .put("logo", centre == null ? "" : centre.getJSONObject("config").optString("logo")))
                    .put("security", new JSONObject().put("email_verified", a.getInt("email_verified"))
                            .put("approved", a.getInt("approved")).put("approved2", a.optInt("approved2")).put("blocked", a.getInt("blocked"))
                            .put("setuptime", a.getLong("setuptime")))
                    .put("info", new JSONObject().put("marketing", 0)));
        }
        return out.put("accounts", accounts);
    }

    private static void setPassword(JSONObject profile, String md5, String sha) throws JSONException {
        profile.put("password_md5", md5).put("password_sha", sha);
    }

    private static JSONObject account(JSONObject profile, int localId) throws JSONException {
        return profile == null ? null : find(profile.getJSONArray("accounts"), "localid", localId);
    }

    private JSONArray visibleCategories(JSONArray categories, JSONObject profile, int localId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = new JSONObject(categories.getJSONObject(i).toString());
            if (c.has("children")) c.put("children", visibleCategories(c.getJSONArray("children"), profile, localId));
            JSONObject p = c.has("policyid") ? find(db.getJSONArray("category_policies"), "id", c.getInt("policyid")) : null;
            if (p != null && profile != null && contains(p.getJSONArray("accepted_by"), profile.getInt("id"))) c.remove("policyid");
            out.put(c);
        }
        return out;
    }

    private static JSONObject findCategory(JSONArray categories, int id) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.getInt("id") == id) return c;
            JSONObject child = c.has("children") ? findCategory(c.getJSONArray("children"), id) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static void collect(JSONArray categories, JSONArray out, String key) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.has(key)) out.put(c);
            if (c.has("children")) collect(c.getJSONArray("children"), out, key);
        }
    }

    /** Items of a category changed after "since" (epoch seconds), with the ids deleted since. */
    private JSONObject feed(int categoryId, long since) throws JSONException {
        JSONArray items = new JSONArray(), deleted = new JSONArray();
        JSONArray content = db.getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            if (JsonInt(item, "category_id") != categoryId || seconds(item.getString("modifieddate")) <= since) continue;
            if (item.optInt("deleted") == 1) deleted.put(item.getInt("id"));
            else items.put(item);
        }
        return new JSONObject().put("new", items).put("deleted", deleted).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private JSONObject notifications(int limit) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray content = db.getJSONArray("content");
        // The app asks with limit=page*10 from page 0: a limit of 0 means no limit.
        for (int i = content.length() - 1; i >= 0 && (limit <= 0 || items.length() < limit); i--) {
            JSONObject item = content.getJSONObject(i);
            if (item.optInt("notification") == 1 && item.optInt("deleted") == 0) items.put(item);
        }
        return new JSONObject().put("new", items).put("deleted", new JSONArray()).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** An app_config part: its results only when changed after the timestamp the app holds. */
    private JSONObject config(String name, long timestamp) throws JSONException {
        JSONObject part = db.getJSONObject("app_config").getJSONObject(name);
        long changed = part.getLong("timestamp");
        Object results = part.get("results");
        if (results instanceof JSONObject) ((JSONObject) results).put("timestamp", changed);
        return ok(changed > timestamp ? results : null).put("timestamp", changed);
    }

    private JSONObject record(String path, Map<String, String> q) throws JSONException {
        db.getJSONArray("analytics").put(new JSONObject(q));
        return ok(new JSONObject());
    }

    private int nextId(String collection) throws JSONException {
        JSONArray all = db.getJSONArray(collection);
        int max = 0;
        for (int i = 0; i < all.length(); i++) max = Math.max(max, all.getJSONObject(i).getInt("id"));
        return max + 1;
    }

    // ---- plumbing ----

    private static JSONObject ok(Object results) throws JSONException {
        return envelope("200", "OK", results);
    }

    private static JSONObject envelope(String code, String message, Object results) {
        try {
            JSONObject reply = new JSONObject().put("code", code).put("message", message).put("speed", "0.01");
            if (results != null) reply.put("results", results);
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.has(key) && String.valueOf(o.get(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) if (array.getInt(i) == value) return true;
        return false;
    }

    private static int JsonInt(JSONObject o, String key) {
        return o.optInt(key, o.optInt(key.replace("_", "")));
    }

    private static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long seconds(String utc) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(utc);
            return d.getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String decrypt(String cipher) throws Exception {
        Field signer = AppHelper.class.getDeclaredField("requestSigner");
        signer.setAccessible(true);
        AesCipher aes = (AesCipher) signer.get(null);
        synchronized (aes) {
            return aes.decrypt(cipher);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String sha256Base64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
