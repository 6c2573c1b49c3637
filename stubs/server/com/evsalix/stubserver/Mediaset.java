package com.evsalix.stubserver;

import com.evsalix.stubserver.StubServer.Req;
import com.evsalix.stubserver.StubServer.Res;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evsalix.stubserver.Json.blank;
import static com.evsalix.stubserver.Json.str;

/**
 * Plain stand-in of Mediaset's sign-in service (an outside service): the calls of
 * com.evsalix.MediasetRestClient under /Customer/rest, and the two login pages that
 * MediasetLoginWebViewActivity loads, whose script hands the session to the app's JavaScript
 * bridge. Accounts start from the data file's "mediaset" section. error_code: 0 ok, 3 unknown
 * user or wrong password, 5 no account yet.
 */
public class Mediaset {

    private static final int OK = 0, WRONG = 3, NO_ACCOUNT = 5;

    private final List<JsonObject> accounts = new ArrayList<JsonObject>();
    /** One-shot tokens and session tokens, each to its account. */
    private final Map<String, JsonObject> oneShot = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();

    Mediaset(JsonObject data) {
        if (data != null) {
            for (JsonElement e : Json.arr(data, "accounts")) {
                accounts.add(e.getAsJsonObject());
            }
        }
    }

    void routes(StubServer s) {
        s.on("GET", "/Customer/rest/loginEmail", this::loginEmail);
        s.on("GET", "/Customer/rest/loginFacebook", r -> loginWith(r, "fb_token", r.param("fbToken")));
        s.on("GET", "/Customer/rest/loginTwitter", r -> loginWith(r, "tw_token", r.param("twToken")));
        s.on("GET", "/Customer/rest/getMediasetToken", this::exchange);
        s.on("GET", "/Customer/rest/getUserData", this::userData);
        s.on("GET", "/Customer/rest/rememberPassword", this::remember);
        s.on("GET", "/Customer/mediasetConnect/access\\.jsp", r -> page(r, null, null));
        s.on("POST", "/Customer/mediasetConnect/access\\.jsp", r -> signInPage(r, null, null));
        s.on("GET", "/Customer/facebookConnect/accessWithToken2\\.jsp", r -> page(r, "fb_token", null));
        s.on("POST", "/Customer/facebookConnect/accessWithToken2\\.jsp", r -> signInPage(r, "fb_token", r.param("fbToken")));
        s.on("GET", "/Customer/twitterConnect/accessWithToken2\\.jsp", r -> page(r, "tw_token", null));
        s.on("POST", "/Customer/twitterConnect/accessWithToken2\\.jsp", r -> signInPage(r, "tw_token", r.param("twToken")));
    }

    /** The account of a live session token, or null. */
    public JsonObject accountOfSession(String token) {
        return sessions.get(token);
    }

    private JsonObject account(String key, String value) {
        for (JsonObject a : accounts) {
            if (!blank(value) && value.equalsIgnoreCase(str(a, key))) {
                return a;
            }
        }
        return null;
    }

    private static Res reply(int errorCode) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", errorCode);
        return Res.ok(o);
    }

    private static String token() {
        return Json.newId() + Json.newId();
    }

    private Res oneShotFor(JsonObject a) {
        String os = token();
        oneShot.put(os, a);
        JsonObject o = new JsonObject();
        o.addProperty("error_code", OK);
        o.addProperty("os_token", os);
        o.add("tw_screen_name", a.get("tw_screen_name"));
        return Res.ok(o);
    }

    private Res loginEmail(Req r) {
        JsonObject a = account("email", r.param("email"));
        if (a == null || !String.valueOf(str(a, "password")).equals(r.param("password"))) {
            return reply(WRONG);
        }
        return oneShotFor(a);
    }

    /** Facebook or Twitter: a token linked to no account means no account yet. */
    private Res loginWith(Req r, String key, String token) {
        JsonObject a = account(key, token);
        return a == null ? reply(NO_ACCOUNT) : oneShotFor(a);
    }

    private Res exchange(Req r) {
        JsonObject a = oneShot.remove(String.valueOf(r.param("osToken")));
        if (a == null) {
            return reply(WRONG);
        }
        String session = token();
        sessions.put(session, a);
        JsonObject o = new JsonObject();
        o.addProperty("error_code", OK);
        o.addProperty("token", session);
        return Res.ok(o);
    }

    private Res userData(Req r) {
        JsonObject a = sessions.get(String.valueOf(r.param("mediasetToken")));
        if (a == null) {
            return reply(WRONG);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error_code", OK);
        o.add("email", a.get("email"));
        o.add("password", a.get("password"));
        return Res.ok(o);
    }

    private Res remember(Req r) {
        JsonObject a = account("email", r.param("email"));
        JsonObject o = new JsonObject();
        o.addProperty("error_code", a == null ? WRONG : OK);
        o.addProperty("result", a == null ? "KO" : "OK");
        if (a != null) {
            System.out.println("[stub] Mediaset password reminder to " + str(a, "email"));
        }
        return Res.ok(o);
    }

    // ---- login pages

    /**
     * The sign-up / sign-in form: an unknown email makes a new account, a known one needs its
     * password. On the Facebook and Twitter pages the social token is then linked to the account.
     */
    private Res page(Req r, String social, String message) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Mediaset</title></head><body>")
                .append("<h1>").append(social == null ? "Registrati o accedi" : "Collega il tuo account").append("</h1>");
        if (message != null) {
            html.append("<p class=\"error\">").append(esc(message)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"").append(esc(r.path + rawQuery(r))).append("\">")
                .append("<input type=\"email\" name=\"email\" placeholder=\"Email\">")
                .append("<input type=\"password\" name=\"password\" placeholder=\"Password\">")
                .append("<button type=\"submit\">").append(social == null ? "Accedi" : "Continua").append("</button>")
                .append("</form></body></html>");
        return Res.html(html.toString());
    }

    private static String rawQuery(Req r) {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            q.append(q.length() == 0 ? "?" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return q.toString();
    }

    private Res signInPage(Req r, String social, String socialToken) {
        String email = r.form().get("email");
        String password = r.form().get("password");
        JsonObject a = account("email", email);
        if (a == null && !blank(email) && !blank(password)) {
            a = new JsonObject();
            a.addProperty("id", Json.newId());
            a.addProperty("email", email);
            a.addProperty("password", password);
            accounts.add(a);
        }
        if (a == null || !String.valueOf(str(a, "password")).equals(password)) {
            return page(r, social, "Email o password non validi");
        }
        if (social != null && !blank(socialToken)) {
            a.addProperty(social, socialToken);
        }
        String session = token();
        sessions.put(session, a);
        JsonObject params = new JsonObject();
        params.addProperty("result", "ok");
        params.addProperty("mediasetToken", session);
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Mediaset</title></head><body>"
                + "<p>Accesso eseguito</p><script>"
                + "MediasetJavaScriptInterface.set_mediaset_session('" + params + "');"
                + "</script></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
