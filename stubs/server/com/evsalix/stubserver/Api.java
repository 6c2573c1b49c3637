/*
 * Serves the app's HTTP calls from in-memory JSON state: the constructor indexes the data file's
 * arrays into insertion-ordered maps, and routes binds path patterns to handlers, wrapping the /v3
 * and upload ones in withUser, which checks a sent user id and token against the stored
 * authentication_token and sets r.user. Handlers change the shared maps directly; follows, loves,
 * sign-ups and newly published user stories append to activities, which activityStream reads
 * newest first. Uploads arrive as Base64 segments kept per take by offset; once they cover the
 * declared size they are joined into files, the take is marked uploaded and its user story may
 * become published.
 */
package com.evsalix.stubserver;

import com.evsalix.stubserver.StubServer.HttpError;
import com.evsalix.stubserver.StubServer.Req;
import com.evsalix.stubserver.StubServer.Res;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.evsalix.stubserver.Json.add;
import static com.evsalix.stubserver.Json.arr;
import static com.evsalix.stubserver.Json.blank;
import static com.evsalix.stubserver.Json.bool;
import static com.evsalix.stubserver.Json.has;
import static com.evsalix.stubserver.Json.obj;
import static com.evsalix.stubserver.Json.str;
import static com.evsalix.stubserver.Json.strings;

/**
 * The Evsalix API of the stand-in (the calls of rest/RestClient, under /v3), the upload URL it
 * hands out (/upload/{takeId}) and the files of uploaded takes (/cdn/...). Users, channels,
 * stories, user stories with their takes, and the activities start from the data file; what
 * callers do through the API changes them.
 */
public class Api {

    static final String V3 = "/v3";

    private final StubServer server;
    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> channels = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> stories = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> userStories = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> takes = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> activities = new ArrayList<JsonObject>();
    /** Stored segments of each take being uploaded: location to bytes. */
    final Map<String, TreeMap<Long, byte[]>> segments = new LinkedHashMap<String, TreeMap<Long, byte[]>>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final JsonArray devices = new JsonArray();
    private final JsonObject menu;
    private final JsonObject terms;
    private final int pageSize;
    private final int userStoriesPageSize;
    /** The app's link to a profile (MainActivity.parseUri): link_base + "/type/profile/u/" + id. */
    private final String nameLink;
    private final int segSize;
    private int uidSeq;

    Api(StubServer server, JsonObject data) {
        this.server = server;
        pageSize = Json.integer(data, "page_size", 10);
        userStoriesPageSize = Json.integer(data, "user_stories_page_size", pageSize);
        nameLink = "[%s](" + str(data, "link_base") + "/type/profile/u/%s)";
        segSize = Json.integer(data, "seg_size", 524288);
        menu = obj(data, "menu");
        terms = obj(data, "terms");
        index(data, "users", "_id", users);
        index(data, "channels", "_id", channels);
        index(data, "stories", "_id", stories);
        index(data, "user_stories", "id", userStories);
        index(data, "takes", "id", takes);
        for (JsonElement e : arr(data, "activities")) {
            activities.add(e.getAsJsonObject());
        }
    }

    private static void index(JsonObject data, String key, String id, Map<String, JsonObject> map) {
        for (JsonElement e : arr(data, key)) {
            map.put(str(e.getAsJsonObject(), id), e.getAsJsonObject());
        }
    }

    // ---- what a run reads from the state

    public JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    /** The password-reset token that the email to this address would carry, or null. */
    public String resetTokenFor(String email) {
        return str(userByEmail(email), "reset_password_token");
    }

    public String passwordOf(String email) {
        return str(userByEmail(email), "password");
    }

    /** The devices registered for push: each {token, user_id}. */
    public JsonArray devices() {
        return devices;
    }

    public boolean isTakeUploaded(String takeId) {
        return takes.containsKey(takeId) && bool(takes.get(takeId), "uploaded");
    }

    /** The user story as the server keeps it, or null. */
    public JsonObject userStory(String id) {
        return userStories.get(id);
    }

    /** The bytes of an uploaded take, or null. */
    public byte[] uploadedFile(String takeId) {
        return files.get(takeId);
    }

    // ---- routes

    private static final int OPEN = 0, ANY = 1, USER = 2;

    void routes(StubServer s) {
        on(s, "POST", "/oauth/authorize.json", OPEN, this::authorize);
        on(s, "POST", "/oauth/signin", OPEN, this::signIn);
        on(s, "POST", "/oauth/signup", OPEN, this::signUp);
        on(s, "POST", "/oauth/identities", USER, this::addIdentity);
        on(s, "DELETE", "/oauth/identities", USER, this::removeIdentity);
        on(s, "POST", "/you/update", USER, this::updateUser);
        on(s, "POST", "/you/settings", USER, this::updateSettings);
        on(s, "GET", "/you/activity_stream/(news|following)\\.json", USER, this::activityStream);
        on(s, "POST", "/registerDevice\\.json", ANY, this::registerDevice);
        on(s, "POST", "/forgotpassword\\.json", ANY, this::forgotPassword);
        on(s, "GET", "/forgotpassword/([^/]+)", ANY, this::checkResetToken);
        on(s, "POST", "/forgotpassword/([^/]+)/change_password", ANY, this::resetPassword);
        on(s, "GET", "/users/([^/]+)", ANY, this::getUser);
        on(s, "POST", "/users/([^/]+)/(follow|unfollow)", USER, this::follow);
        on(s, "GET", "/users/([^/]+)/user_stories\\.json", ANY, this::userStoriesOf);
        on(s, "POST", "/users/([^/]+)/password", USER, this::changePassword);
        on(s, "GET", "/menu\\.json", ANY, this::menu);
        on(s, "GET", "/channels/([^/]+)\\.json", ANY, this::channel);
        on(s, "GET", "/stories/([^/]+)\\.json", ANY, this::story);
        on(s, "POST", "/stories/([^/]+)/(love|unlove)\\.json", USER, this::loveStory);
        on(s, "POST", "/(takes|pictures)/([^/]+)/(love|unlove)", USER, this::loveTake);
        on(s, "POST", "/(takes|pictures)/([^/]+)/piuuno", USER, this::piuuno);
        on(s, "GET", "/(takes|pictures)/([^/]+)/upload_url", USER, this::uploadUrl);
        on(s, "POST", "/user_stories", USER, this::saveUserStory);
        on(s, "DELETE", "/user_stories/([^/]+)", USER, this::deleteUserStory);
        on(s, "GET", "/user_stories", ANY, this::photoStream);
        on(s, "POST", "/streams", ANY, this::createStream);
        s.on("POST", "/upload/([^/]+)", withUser(USER, this::uploadSegment));
        s.on("GET", "/cdn/(takes|pictures)/([^/_.]+)[^/]*", this::file);
        s.on("GET", "/([a-z]{2})/(terms|terms_publication)", this::terms);
    }

    private void on(StubServer s, String method, String path, int who, StubServer.Handler h) {
        s.on(method, Pattern.quote(V3) + path, withUser(who, h));
    }

    /**
     * Checks the user headers before the call (a wrong pair is refused; OPEN calls ignore them,
     * since sign-in carries provider tokens there) and adds X-EVSALIX-USERSTATE to every reply to
     * a logged-in user.
     */
    private StubServer.Handler withUser(final int who, final StubServer.Handler h) {
        return new StubServer.Handler() {
            @Override
            public Res handle(Req r) throws Exception {
                if (who != OPEN) {
                    String id = r.header("X-EVSALIX-USERID");
                    if (id != null) {
                        JsonObject u = users.get(id);
                        String token = r.header("X-EVSALIX-TOKEN");
                        if (u == null || token == null || !token.equals(str(u, "authentication_token"))) {
                            throw new HttpError(401, "Sessione non valida");
                        }
                        r.user = u;
                    } else if (who == USER) {
                        throw new HttpError(401, "Accesso richiesto");
                    }
                }
                Res res = h.handle(r);
                if (r.user != null) {
                    res.headers.put("X-EVSALIX-USERSTATE", stateOf(r.user));
                }
                return res;
            }
        };
    }

    // ---- users

    static String stateOf(JsonObject u) {
        if (bool(u, "draft")) {
            return "draft";
        }
        return blank(str(u, "email")) || blank(str(u, "birthday")) ? "incomplete" : "active";
    }

    private JsonObject newUser() {
        JsonObject u = new JsonObject();
        u.addProperty("_id", Json.newId());
        obj(u, "settings").addProperty("newsletter", false);
        users.put(str(u, "_id"), u);
        return u;
    }

    private JsonObject login(Req r, JsonObject u) {
        if (blank(str(u, "authentication_token"))) {
            u.addProperty("authentication_token", Json.newId() + Json.newId());
        }
        r.user = u;
        return ownView(u);
    }

    /** The user's identity with the provider, or null: read, without adding "identities". */
    private static JsonObject identity(JsonObject u, String provider) {
        JsonElement identities = u.get("identities");
        return identities == null ? null : identities.getAsJsonObject().getAsJsonObject(provider);
    }

    private String uid(JsonObject u, String provider) {
        JsonObject identity = identity(u, provider);
        return identity == null ? null : str(identity, "uid");
    }

    JsonObject publicView(JsonObject u, JsonObject viewer) {
        JsonObject o = new JsonObject();
        String id = str(u, "_id");
        o.addProperty("_id", id);
        o.addProperty("user_id", id);
        for (String key : new String[] {"name", "full_name", "picture"}) {
            o.add(key, u.get(key));
        }
        o.addProperty("fb_uid", uid(u, "facebook"));
        o.addProperty("tw_uid", uid(u, "twitter"));
        int followers = 0;
        for (JsonObject other : users.values()) {
            followers += has(arr(other, "follows"), id) ? 1 : 0;
        }
        o.addProperty("followers_count", followers);
        o.addProperty("following_count", arr(u, "follows").size());
        o.addProperty("user_stories_count", published(id, null).size());
        o.addProperty("following", viewer != null && has(arr(viewer, "follows"), id));
        return o;
    }

    /** What the user gets about themselves: the public view with the account data. */
    JsonObject ownView(JsonObject u) {
        JsonObject o = publicView(u, null);
        o.addProperty("state", stateOf(u));
        for (String key : new String[] {"authentication_token", "email", "birthday", "terms",
                "terms_accepted", "settings"}) {
            o.add(key, u.get(key));
        }
        return o;
    }

    private JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new HttpError(404, "Utente non trovato");
        }
        return u;
    }

    private Res signIn(Req r) {
        JsonObject u = userByEmail(Json.str(r.json(), "email"));
        if (u == null || bool(u, "draft") || !String.valueOf(str(r.json(), "password")).equals(str(u, "password"))) {
            // Not 401: on a JVM host, HttpURLConnection drops the body of a 401 to a POST, and the
            // app shows the message that body carries.
            throw new HttpError(403, "Email o password non validi");
        }
        return Res.ok(login(r, u));
    }

    private Res signUp(Req r) {
        JsonObject b = r.json();
        if (blank(str(b, "name")) || blank(str(b, "email")) || blank(str(b, "password")) || !bool(b, "terms_accepted")) {
            throw new HttpError(422, "Dati mancanti");
        }
        if (userByEmail(str(b, "email")) != null) {
            throw new HttpError(422, "Email già registrata");
        }
        JsonObject u = newUser();
        for (String key : new String[] {"name", "email", "password", "birthday", "terms", "terms_accepted"}) {
            u.add(key, b.get(key));
        }
        u.add("full_name", b.get("name"));
        activity(u, "signup", null, null);
        return Res.ok(login(r, u));
    }

    /**
     * Sign-in with a provider's token (X-EVSALIX-PROVIDER, X-EVSALIX-TOKEN, X-EVSALIX-SECRET). A
     * Mediaset token must be a live session of the Mediaset stand-in; a Facebook or Twitter token
     * it has not seen makes a new draft user.
     */
    private Res authorize(Req r) {
        String provider = r.header("X-EVSALIX-PROVIDER");
        String token = r.header("X-EVSALIX-TOKEN");
        if (blank(provider) || blank(token)) {
            throw new HttpError(400, "Provider mancante");
        }
        JsonObject account = null;
        if ("mediaset".equals(provider)) {
            account = server.mediaset.accountOfSession(token);
            if (account == null) {
                throw new HttpError(401, "Token Mediaset non valido");
            }
        }
        JsonObject found = null;
        for (JsonObject u : users.values()) {
            JsonObject identity = identity(u, provider);
            if (identity != null && (account != null ? str(account, "id").equals(str(identity, "uid"))
                    : token.equals(str(identity, "token")))) {
                found = u;
            }
        }
        if (found == null && account != null) {
            // A Mediaset account joins the Evsalix user of the same email.
            found = userByEmail(str(account, "email"));
        }
        if (found == null) {
            found = newUser();
            found.addProperty("draft", true);
            if (account != null) {
                found.add("email", account.get("email"));
            }
        }
        JsonObject identity = new JsonObject();
        identity.addProperty("token", token);
        identity.addProperty("secret", r.header("X-EVSALIX-SECRET"));
        identity.addProperty("uid", account != null ? str(account, "id") : uidFor(found, provider));
        obj(found, "identities").add(provider, identity);
        return Res.ok(login(r, found));
    }

    private String uidFor(JsonObject u, String provider) {
        String uid = uid(u, provider);
        return uid != null ? uid : String.valueOf(++uidSeq) + System.identityHashCode(u);
    }

    private Res addIdentity(Req r) {
        String provider = str(r.json(), "provider");
        String token = str(r.json(), "token");
        if (blank(provider) || blank(token)) {
            throw new HttpError(400, "Provider mancante");
        }
        for (JsonObject u : users.values()) {
            JsonObject identity = identity(u, provider);
            if (u != r.user && identity != null && token.equals(str(identity, "token"))) {
                throw new HttpError(409, "Account già collegato a un altro utente");
            }
        }
        JsonObject identity = new JsonObject();
        identity.addProperty("token", token);
        identity.addProperty("secret", str(r.json(), "tokenSecret"));
        identity.addProperty("uid", uidFor(r.user, provider));
        obj(r.user, "identities").add(provider, identity);
        JsonObject o = new JsonObject();
        o.addProperty("provider", provider);
        o.add("uid", identity.get("uid"));
        return Res.ok(o);
    }

    private Res removeIdentity(Req r) {
        if (obj(r.user, "identities").remove(String.valueOf(r.header("X-EVSALIX-PROVIDER"))) == null) {
            throw new HttpError(404, "Account non collegato");
        }
        return Res.ok(new JsonObject());
    }

    /** Completes a draft user, or changes the account data: the body is the app's User. */
    private Res updateUser(Req r) {
        JsonObject b = r.json();
        JsonObject other = userByEmail(str(b, "email"));
        if (other != null && other != r.user) {
            throw new HttpError(422, "Email già registrata");
        }
        for (String key : new String[] {"name", "full_name", "email", "password", "birthday", "terms",
                "terms_accepted", "picture"}) {
            if (b.has(key) && !b.get(key).isJsonNull()) {
                r.user.add(key, b.get(key));
            }
        }
        if (bool(r.user, "draft") && !blank(str(r.user, "name")) && !blank(str(r.user, "email"))
                && bool(r.user, "terms_accepted")) {
            r.user.remove("draft");
            if (blank(str(r.user, "full_name"))) {
                r.user.add("full_name", r.user.get("name"));
            }
            activity(r.user, "signup", null, null);
        }
        return Res.ok(ownView(r.user));
    }

    /** The body's "settings" is the settings map as a JSON string (SettingsFragment). */
    private Res updateSettings(Req r) {
        JsonElement s = r.json().get("settings");
        if (s == null || s.isJsonNull()) {
            throw new HttpError(400, "Impostazioni mancanti");
        }
        JsonObject settings = s.isJsonPrimitive() ? JsonParser.parseString(s.getAsString()).getAsJsonObject()
                : s.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            obj(r.user, "settings").add(e.getKey(), e.getValue());
        }
        return Res.ok(obj(r.user, "settings"));
    }

    private Res registerDevice(Req r) {
        String token = str(r.json(), "token");
        if (blank(token)) {
            throw new HttpError(400, "Token mancante");
        }
        JsonObject device = new JsonObject();
        device.addProperty("token", token);
        device.addProperty("user_id", r.user == null ? null : str(r.user, "_id"));
        devices.add(device);
        return Res.ok(device);
    }

    /** Makes a reset token; the email that would carry it is written to the output. */
    private Res forgotPassword(Req r) {
        String email = str(r.json(), "email_address");
        JsonObject u = userByEmail(email);
        if (u == null) {
            throw new HttpError(404, "Nessun utente con questa email");
        }
        String token = Json.newId();
        u.addProperty("reset_password_token", token);
        System.out.println("[stub] password reset for " + email + ": token " + token);
        return Res.ok(new JsonObject());
    }

    private JsonObject userOfResetToken(Req r) {
        String token = r.group(1);
        for (JsonObject u : users.values()) {
            if (token.equals(str(u, "reset_password_token"))) {
                return u;
            }
        }
        throw new HttpError(404, "Link non valido");
    }

    private Res checkResetToken(Req r) {
        JsonObject u = userOfResetToken(r);
        JsonObject o = new JsonObject();
        o.add("name", u.get("name"));
        o.add("picture", u.get("picture"));
        return Res.ok(o);
    }

    private static String newPassword(JsonObject b) {
        String password = str(b, "password");
        if (blank(password) || !password.equals(str(b, "password_confirm"))) {
            throw new HttpError(422, "Le password non coincidono");
        }
        return password;
    }

    private Res resetPassword(Req r) {
        JsonObject u = userOfResetToken(r);
        u.addProperty("password", newPassword(r.json()));
        u.remove("reset_password_token");
        return Res.ok(new JsonObject());
    }

    private Res changePassword(Req r) {
        if (user(r.group(1)) != r.user) {
            throw new HttpError(403, "Operazione non permessa");
        }
        if (!String.valueOf(str(r.user, "password")).equals(str(r.json(), "current_password"))) {
            throw new HttpError(422, "La password attuale non è corretta");
        }
        r.user.addProperty("password", newPassword(r.json()));
        return Res.ok(new JsonObject());
    }

    private Res getUser(Req r) {
        return Res.ok(publicView(user(r.group(1)), r.user));
    }

    private Res follow(Req r) {
        JsonObject target = user(r.group(1));
        String id = str(target, "_id");
        if ("follow".equals(r.group(2))) {
            if (add(arr(r.user, "follows"), id)) {
                JsonArray followed = new JsonArray();
                followed.add(id);
                activity(r.user, "subscription", null, followed);
            }
        } else {
            Json.remove(arr(r.user, "follows"), id);
        }
        return Res.ok(publicView(target, r.user));
    }

    // ---- activity streams

    private void activity(JsonObject actor, String type, JsonArray userStoryIds, JsonArray userIds) {
        JsonObject a = new JsonObject();
        a.addProperty("actor", str(actor, "_id"));
        a.addProperty("type", type);
        a.addProperty("at", Json.now());
        a.add("user_stories", userStoryIds == null ? new JsonArray() : userStoryIds);
        a.add("users", userIds == null ? new JsonArray() : userIds);
        activities.add(a);
    }

    /**
     * news: what others did to the user (followed them, loved their stories); following: what the
     * people the user follows did. Newest first.
     */
    private Res activityStream(Req r) {
        String me = str(r.user, "_id");
        boolean news = "news".equals(r.group(1));
        JsonArray out = new JsonArray();
        for (int i = activities.size() - 1; i >= 0; i--) {
            JsonObject a = activities.get(i);
            String actor = str(a, "actor");
            boolean aboutMe = has(arr(a, "users"), me);
            for (String id : strings(a, "user_stories")) {
                aboutMe |= userStories.containsKey(id) && me.equals(str(userStories.get(id), "user_id"));
            }
            boolean shown = news ? aboutMe && !me.equals(actor) : has(arr(r.user, "follows"), actor);
            if (shown && users.containsKey(actor)) {
                out.add(activityView(a, r.user));
            }
        }
        JsonObject o = new JsonObject();
        o.add("activities", out);
        return Res.ok(o);
    }

    private JsonObject activityView(JsonObject a, JsonObject viewer) {
        JsonObject actor = users.get(str(a, "actor"));
        String type = str(a, "type");
        JsonArray stories = new JsonArray();
        for (String id : strings(a, "user_stories")) {
            if (userStories.containsKey(id)) {
                stories.add(userStoryView(userStories.get(id)));
            }
        }
        JsonArray people = new JsonArray();
        List<String> names = new ArrayList<String>();
        for (String id : strings(a, "users")) {
            if (users.containsKey(id)) {
                people.add(publicView(users.get(id), viewer));
                names.add(link(users.get(id)));
            }
        }
        String text = link(actor) + ("signup".equals(type) ? " si è iscritto"
                : "subscription".equals(type) ? " ha iniziato a seguire " + String.join(", ", names)
                : "love".equals(type) ? " ha amato una storia"
                : " ha pubblicato una storia");
        JsonObject content = new JsonObject();
        content.add("user_stories", stories);
        content.add("actors", people);
        JsonObject o = new JsonObject();
        JsonArray actors = new JsonArray();
        actors.add(publicView(actor, viewer));
        o.add("actors", actors);
        o.addProperty("text", text);
        o.addProperty("additional_type", type);
        o.add("content", content);
        return o;
    }

    private String link(JsonObject u) {
        return String.format(nameLink, str(u, "name"), str(u, "_id"));
    }

    // ---- menu, channels, stories

    private Res menu(Req r) {
        JsonArray items = new JsonArray();
        for (JsonElement e : arr(menu, "items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject c = channels.get(str(item, "_id"));
            if ("channel".equals(str(item, "type")) && c != null) {
                item.addProperty("stories_count", storiesCount(c));
                if (!item.has("title")) {
                    item.add("title", c.get("title"));
                }
            }
            items.add(item);
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : channels.values()) {
            JsonObject item = channelView(c);
            item.addProperty("type", "channel");
            item.add("color_menu", c.get("color"));
            item.addProperty("enabled", !c.has("enabled") || bool(c, "enabled"));
            list.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.add("channels", list);
        return Res.ok(o);
    }

    private int storiesCount(JsonObject c) {
        int n = arr(c, "stories").size();
        for (String id : strings(c, "channels")) {
            n += channels.containsKey(id) ? storiesCount(channels.get(id)) : 0;
        }
        return n;
    }

    private JsonObject channelView(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"_id", "title", "color", "bg_header", "logo_header"}) {
            o.add(key, c.get(key));
        }
        o.addProperty("stories_count", storiesCount(c));
        return o;
    }

    private static int page(Req r) {
        String page = r.query.get("page");
        return blank(page) ? 1 : Math.max(1, Integer.parseInt(page));
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** A channel with its stories or its sub-channels, one page of them. */
    private Res channel(Req r) {
        JsonObject c = channels.get(r.group(1));
        if (c == null) {
            throw new HttpError(404, "Canale non trovato");
        }
        JsonObject o = channelView(c);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (String id : strings(c, "stories")) {
            if (stories.containsKey(id)) {
                list.add(storyView(stories.get(id), r.user));
            }
        }
        o.add("stories", Json.array(page(list, page(r), pageSize)));
        list.clear();
        for (String id : strings(c, "channels")) {
            if (channels.containsKey(id)) {
                list.add(channelView(channels.get(id)));
            }
        }
        o.add("channels", Json.array(page(list, page(r), pageSize)));
        return Res.ok(o);
    }

    private JsonObject story(String id) {
        JsonObject s = stories.get(id);
        if (s == null) {
            throw new HttpError(404, "Storia non trovata");
        }
        return s;
    }

    /** The story as stored, with its counts and whether the viewer loves it. */
    JsonObject storyView(JsonObject s, JsonObject viewer) {
        JsonObject o = s.deepCopy();
        String id = str(s, "_id");
        o.remove("lovers");
        o.remove("plays");
        o.addProperty("id", id);
        int piuuno = 0;
        for (JsonObject t : takes.values()) {
            piuuno += id.equals(str(t, "story_id")) ? arr(t, "piuuno").size() : 0;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("loved", arr(s, "lovers").size());
        stats.addProperty("played", Json.integer(s, "plays", 0));
        stats.addProperty("piuuno", piuuno);
        o.add("stats", stats);
        o.addProperty("loved", viewer != null && has(arr(s, "lovers"), str(viewer, "_id")));
        return o;
    }

    private Res story(Req r) {
        return Res.ok(storyView(story(r.group(1)), r.user));
    }

    private Res loveStory(Req r) {
        JsonObject s = story(r.group(1));
        if ("love".equals(r.group(2))) {
            add(arr(s, "lovers"), str(r.user, "_id"));
        } else {
            Json.remove(arr(s, "lovers"), str(r.user, "_id"));
        }
        return Res.ok(storyView(s, r.user).get("stats"));
    }

    // ---- user stories and takes

    private JsonObject take(Req r) {
        JsonObject t = takes.get(r.group(2));
        if (t == null || !r.group(1).equals(isPicture(t) ? "pictures" : "takes")) {
            throw new HttpError(404, "Contributo non trovato");
        }
        return t;
    }

    private boolean isPicture(JsonObject t) {
        return "picture".equalsIgnoreCase(str(stories.get(str(t, "story_id")), "klass"));
    }

    private Res loveTake(Req r) {
        JsonObject t = take(r);
        String me = str(r.user, "_id");
        if ("unlove".equals(r.group(3))) {
            Json.remove(arr(t, "lovers"), me);
        } else if (add(arr(t, "lovers"), me)) {
            JsonArray loved = new JsonArray();
            loved.add(str(t, "user_story_id"));
            activity(r.user, "love", loved, null);
        }
        JsonObject o = new JsonObject();
        o.addProperty("loves", arr(t, "lovers").size());
        o.addProperty("loved", has(arr(t, "lovers"), me));
        return Res.ok(o);
    }

    private Res piuuno(Req r) {
        JsonObject t = take(r);
        add(arr(t, "piuuno"), str(r.user, "_id"));
        JsonObject o = new JsonObject();
        o.addProperty("piuuno", arr(t, "piuuno").size());
        return Res.ok(o);
    }

    /** Published: closed by its user, with every take uploaded. */
    boolean isPublished(JsonObject us) {
        List<String> ids = strings(us, "takes");
        boolean uploaded = !ids.isEmpty();
        for (String id : ids) {
            uploaded &= takes.containsKey(id) && bool(takes.get(id), "uploaded");
        }
        return uploaded && "uploaded".equals(str(us, "state"));
    }

    /** Published user stories, newest first, of a user and/or of a story (null: any). */
    List<JsonObject> published(String userId, String storyId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject us : userStories.values()) {
            if ((userId == null || userId.equals(str(us, "user_id")))
                    && (storyId == null || storyId.equals(str(us, "story_id"))) && isPublished(us)) {
                list.add(us);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private String fileUrl(JsonObject t) {
        return server.getBaseUrl() + (isPicture(t) ? "/cdn/pictures/" + str(t, "id") + ".jpg"
                : "/cdn/takes/" + str(t, "id") + "_mp4640.mp4");
    }

    private int loves(JsonObject us) {
        int n = 0;
        for (String id : strings(us, "takes")) {
            n += takes.containsKey(id) ? arr(takes.get(id), "lovers").size() : 0;
        }
        return n;
    }

    /** A user story as the app's UserStory reads it. */
    JsonObject userStoryView(JsonObject us) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "story_id", "title", "state", "note", "scenes_count", "closed_at",
                "created_at", "user_title", "user_description", "klass", "fb_share", "tw_share"}) {
            o.add(key, us.get(key));
        }
        JsonObject story = stories.get(str(us, "story_id"));
        List<String> ids = strings(us, "takes");
        String picture = story == null ? null : str(story, "cover");
        if (story != null && !ids.isEmpty() && takes.containsKey(ids.get(0)) && isPicture(takes.get(ids.get(0)))) {
            picture = fileUrl(takes.get(ids.get(0)));
        }
        for (String key : new String[] {"picture", "picture_large", "picture_medium", "picture_small"}) {
            o.addProperty(key, picture);
        }
        o.addProperty("loves_count", loves(us));
        return o;
    }

    private Res userStoriesOf(Req r) {
        JsonObject u = user(r.group(1));
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject us : page(published(str(u, "_id"), null), page(r), userStoriesPageSize)) {
            list.add(userStoryView(us));
        }
        return Res.ok(Json.array(list));
    }

    /**
     * Creates or updates the caller's user story with its takes (UserStory.toMap). 403 when the
     * story can no longer take part or the user story is someone else's.
     */
    private Res saveUserStory(Req r) {
        JsonObject b = r.json();
        String id = str(b, "id");
        JsonObject story = stories.get(str(b, "story_id"));
        JsonObject us = userStories.get(id);
        if (blank(id)) {
            throw new HttpError(400, "Id mancante");
        }
        if (story == null || bool(story, "is_expired") || (us != null && !str(r.user, "_id").equals(str(us, "user_id")))) {
            throw new HttpError(403, "Storia non disponibile");
        }
        boolean wasPublished = us != null && isPublished(us);
        if (us == null) {
            us = new JsonObject();
            us.addProperty("id", id);
            us.add("user_id", r.user.get("_id"));
            us.addProperty("created_at", Json.now());
            userStories.put(id, us);
        }
        for (String key : new String[] {"story_id", "title", "scenes_count", "state", "note", "closed_at", "client",
                "user_title", "user_description", "fb_share", "tw_share", "klass"}) {
            if (b.has(key)) {
                us.add(key, b.get(key));
            }
        }
        JsonArray ids = new JsonArray();
        for (JsonElement e : arr(b, "takes")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject t = takes.get(str(in, "id"));
            if (t == null) {
                t = new JsonObject();
                takes.put(str(in, "id"), t);
            }
            for (Map.Entry<String, JsonElement> field : in.entrySet()) {
                t.add(field.getKey(), field.getValue());
            }
            t.addProperty("user_story_id", id);
            t.add("user_id", us.get("user_id"));
            t.add("story_id", us.get("story_id"));
            ids.add(str(in, "id"));
        }
        us.add("takes", ids);
        announce(us, wasPublished);
        return Res.ok(userStoryView(us));
    }

    /** A user story that has just become public shows in its user's followers' streams. */
    private void announce(JsonObject us, boolean wasPublished) {
        if (!wasPublished && isPublished(us)) {
            us.addProperty("closed_at", str(us, "closed_at") != null ? str(us, "closed_at") : Json.now());
            JsonArray ids = new JsonArray();
            ids.add(str(us, "id"));
            activity(users.get(str(us, "user_id")), "action", ids, null);
        }
    }

    private Res deleteUserStory(Req r) {
        JsonObject us = userStories.get(r.group(1));
        if (us == null) {
            throw new HttpError(404, "Storia non trovata");
        }
        if (!str(r.user, "_id").equals(str(us, "user_id"))) {
            throw new HttpError(403, "Operazione non permessa");
        }
        userStories.remove(r.group(1));
        for (String id : strings(us, "takes")) {
            takes.remove(id);
            segments.remove(id);
            files.remove(id);
        }
        return Res.ok(new JsonObject());
    }

    /** The photo stream of a picture story: its published user stories, by page and limit. */
    private Res photoStream(Req r) {
        String storyId = r.query.get("story_id");
        JsonObject story = story(String.valueOf(storyId));
        int limit = blank(r.query.get("limit")) ? pageSize : Integer.parseInt(r.query.get("limit"));
        int page = page(r);
        List<JsonObject> all = published(null, storyId);
        JsonArray items = new JsonArray();
        Map<String, JsonObject> people = new LinkedHashMap<String, JsonObject>();
        for (JsonObject us : page(all, page, limit)) {
            items.add(photoUserStoryView(us, r.user));
            JsonObject u = users.get(str(us, "user_id"));
            if (u != null) {
                people.put(str(u, "_id"), publicView(u, r.user));
            }
        }
        JsonObject filters = new JsonObject();
        filters.addProperty("format", r.query.get("format"));
        filters.addProperty("state", "uploaded");
        filters.addProperty("story_id", storyId);
        JsonObject options = new JsonObject();
        options.addProperty("fields", r.query.get("fields"));
        options.addProperty("limit", limit);
        options.addProperty("page", page);
        JsonObject userStoriesPage = new JsonObject();
        userStoriesPage.addProperty("count", all.size());
        userStoriesPage.add("items", items);
        JsonObject o = new JsonObject();
        o.add("filters", filters);
        o.add("options", options);
        JsonArray storiesList = new JsonArray();
        storiesList.add(storyView(story, r.user));
        o.add("stories", storiesList);
        o.add("user_stories", userStoriesPage);
        o.add("users", Json.array(new ArrayList<JsonObject>(people.values())));
        return Res.ok(o);
    }

    private JsonObject photoUserStoryView(JsonObject us, JsonObject viewer) {
        String me = viewer == null ? null : str(viewer, "_id");
        JsonObject o = new JsonObject();
        o.add("_id", us.get("id"));
        for (String key : new String[] {"user_id", "story_id", "klass", "user_title", "user_description", "closed_at"}) {
            o.add(key, us.get(key));
        }
        o.add("updated_at", us.get("closed_at"));
        JsonArray list = new JsonArray();
        boolean loved = false;
        int piuuno = 0;
        for (String id : strings(us, "takes")) {
            JsonObject t = takes.get(id);
            JsonObject pt = new JsonObject();
            pt.addProperty("_id", id);
            pt.add("scene_id", t.get("scene_id"));
            pt.add("p", t.get("p"));
            pt.add("user_description", t.get("user_description"));
            pt.addProperty("loved", me != null && has(arr(t, "lovers"), me));
            pt.addProperty("intv", false);
            loved |= me != null && has(arr(t, "lovers"), me);
            piuuno += arr(t, "piuuno").size();
            list.add(pt);
            if (!o.has("cover")) {
                o.addProperty("cover", fileUrl(t));
            }
        }
        o.add("takes", list);
        // A count still at zero is left out (the app's PhotoStoryStats keeps it null).
        JsonObject stats = new JsonObject();
        if (loves(us) > 0) {
            stats.addProperty("loves", loves(us));
        }
        if (piuuno > 0) {
            stats.addProperty("piuuno", piuuno);
        }
        o.add("stats", stats);
        o.addProperty("loved", loved);
        o.addProperty("intv", false);
        return o;
    }

    /**
     * A stream of a story: for each scene in order, the take of one published user story (those
     * named in "us", or all), the loop-th one in turn.
     */
    private Res createStream(Req r) {
        JsonObject b = r.json();
        JsonObject story = story(String.valueOf(str(b, "story_id")));
        String storyId = str(story, "_id");
        List<JsonObject> candidates = new ArrayList<JsonObject>();
        for (String id : strings(b, "us")) {
            JsonObject us = userStories.get(id);
            if (us != null && storyId.equals(str(us, "story_id")) && isPublished(us)) {
                candidates.add(us);
            }
        }
        if (candidates.isEmpty()) {
            candidates = published(null, storyId);
        }
        int loop = Json.integer(b, "loop", 0);
        String me = r.user == null ? null : str(r.user, "_id");
        JsonArray streamTakes = new JsonArray();
        JsonArray used = new JsonArray();
        // A story's title card, if it has one, opens the stream: a clip with no actor.
        JsonObject title = story.getAsJsonObject("title_card");
        if (title != null) {
            JsonObject st = new JsonObject();
            st.add("_id", title.get("_id"));
            st.addProperty("klass", "Title");
            st.addProperty("duration", Json.integer(title, "duration", 0));
            st.addProperty("mute", false);
            st.addProperty("intv", false);
            st.addProperty("loved", false);
            streamTakes.add(st);
        }
        for (JsonElement e : arr(story, "scenes")) {
            JsonObject scene = e.getAsJsonObject();
            for (int i = 0; i < candidates.size(); i++) {
                JsonObject us = candidates.get((loop + i) % candidates.size());
                JsonObject t = takeForScene(us, str(scene, "id"));
                if (t != null) {
                    JsonObject author = users.get(str(us, "user_id"));
                    JsonObject actor = new JsonObject();
                    actor.add("_id", author.get("_id"));
                    actor.add("name", author.get("name"));
                    JsonObject st = new JsonObject();
                    st.add("_id", t.get("id"));
                    st.addProperty("klass", "Take");
                    st.add("actor", actor);
                    st.addProperty("duration", Json.integer(t, "duration", 0));
                    st.addProperty("mute", bool(scene, "mute"));
                    st.add("location", t.get("location"));
                    st.addProperty("intv", false);
                    st.addProperty("loved", me != null && has(arr(t, "lovers"), me));
                    streamTakes.add(st);
                    add(used, str(us, "id"));
                    break;
                }
            }
        }
        if (streamTakes.size() == (title != null ? 1 : 0)) {
            throw new HttpError(404, "Nessun contributo per questa storia");
        }
        story.addProperty("plays", Json.integer(story, "plays", 0) + 1);
        JsonObject createdWith = new JsonObject();
        createdWith.add("us", used);
        JsonObject loopWith = new JsonObject();
        loopWith.addProperty("loop", loop);
        JsonObject o = new JsonObject();
        o.addProperty("_id", Json.newId());
        o.addProperty("story_id", storyId);
        o.addProperty("cdn", server.getBaseUrl() + "/cdn");
        o.add("takes", streamTakes);
        o.add("created_with", createdWith);
        o.add("loop_with", loopWith);
        o.add("music", story.has("music") ? story.get("music") : new JsonArray());
        return Res.ok(o);
    }

    private JsonObject takeForScene(JsonObject us, String sceneId) {
        for (String id : strings(us, "takes")) {
            JsonObject t = takes.get(id);
            if (t != null && sceneId != null && sceneId.equals(str(t, "scene_id"))) {
                return t;
            }
        }
        return null;
    }

    // ---- upload

    private JsonObject ownTake(Req r, String id) {
        JsonObject t = takes.get(id);
        if (t == null) {
            throw new HttpError(404, "Contributo non trovato");
        }
        if (!str(r.user, "_id").equals(str(t, "user_id"))) {
            throw new HttpError(403, "Operazione non permessa");
        }
        return t;
    }

    /** The upload URL of a take, the segment size and the segments already stored. */
    private Res uploadUrl(Req r) {
        JsonObject t = take(r);
        ownTake(r, str(t, "id"));
        JsonArray segs = new JsonArray();
        TreeMap<Long, byte[]> stored = segments.get(str(t, "id"));
        if (stored != null) {
            for (Map.Entry<Long, byte[]> e : stored.entrySet()) {
                segs.add("{\"location\":" + e.getKey() + ",\"length\":" + e.getValue().length + "}");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("upload_url", server.getBaseUrl() + "/upload/" + str(t, "id"));
        o.addProperty("seg_size", String.valueOf(segSize));
        o.add("segs", segs);
        return Res.ok(o);
    }

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /**
     * One segment of a take: X-Content-Range "bytes from-to/size" (to is exclusive) and the bytes
     * in Base64. 201 when stored, 200 when the take is then complete.
     */
    private Res uploadSegment(Req r) throws Exception {
        JsonObject t = ownTake(r, r.group(1));
        String id = str(t, "id");
        Matcher m = RANGE.matcher(String.valueOf(r.header("X-Content-Range")));
        if (!m.matches()) {
            throw new HttpError(400, "X-Content-Range mancante");
        }
        long from = Long.parseLong(m.group(1)), to = Long.parseLong(m.group(2)), size = Long.parseLong(m.group(3));
        byte[] bytes = Base64.getDecoder().decode(r.text().trim());
        if (bytes.length != to - from || to > size || bytes.length > segSize) {
            throw new HttpError(400, "Segmento non valido");
        }
        if (Json.integer(t, "file_size", -1) != size) {
            t.addProperty("file_size", size);
            segments.put(id, new TreeMap<Long, byte[]>());
        }
        TreeMap<Long, byte[]> stored = segments.get(id);
        stored.put(from, bytes);
        long covered = 0;
        for (Map.Entry<Long, byte[]> e : stored.entrySet()) {
            if (e.getKey() <= covered) {
                covered = Math.max(covered, e.getKey() + e.getValue().length);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("stored", covered);
        if (covered < size) {
            return Res.json(201, o);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> e : stored.entrySet()) {
            long end = e.getKey() + e.getValue().length;
            if (end > file.size()) {
                file.write(e.getValue(), (int) (file.size() - e.getKey()), (int) (end - file.size()));
            }
        }
        files.put(id, file.toByteArray());
        if (!bool(t, "uploaded")) {
            JsonObject us = userStories.get(str(t, "user_story_id"));
            boolean wasPublished = us != null && isPublished(us);
            t.addProperty("uploaded", true);
            if (isPicture(t)) {
                t.add("p", sizes(file.toByteArray()));
            }
            if (us != null) {
                announce(us, wasPublished);
            }
        }
        return Res.ok(o);
    }

    /** The picture's sizes at the widths the app asks for (model/SizeMap); null if unreadable. */
    private static JsonObject sizes(byte[] picture) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) {
            return null;
        }
        JsonObject p = new JsonObject();
        for (int w : new int[] {160, 320, 640, 768, 1280}) {
            JsonObject size = new JsonObject();
            size.addProperty("w", w);
            size.addProperty("h", (float) w * image.getHeight() / image.getWidth());
            p.add("jpg" + w, size);
        }
        return p;
    }

    /** The terms pages that Const.TERMS_LINK and TERMS_LINK_PUBLICATION name, from the data file. */
    private Res terms(Req r) {
        String text = str(terms, r.group(2));
        if (text == null) {
            throw new HttpError(404, "Pagina non trovata");
        }
        return Res.html("<!DOCTYPE html><html lang=\"" + r.group(1) + "\"><head><meta charset=\"utf-8\"></head><body><p>"
                + text + "</p></body></html>");
    }

    private Res file(Req r) {
        byte[] bytes = files.get(r.group(2));
        if (bytes == null) {
            throw new HttpError(404, "File non trovato");
        }
        return Res.bytes("pictures".equals(r.group(1)) ? "image/jpeg" : "video/mp4", bytes);
    }
}
