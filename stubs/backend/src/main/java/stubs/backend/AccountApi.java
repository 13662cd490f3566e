/*
 * Backend stand-in (see BackendServer): configuration, translation files, sign-in (badge, email and
 * password, social, SSO), the user's own profile, settings, scan id and profile metadata.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import stubs.backend.BackendServer.Fail;
import stubs.backend.BackendServer.Req;

class AccountApi {

    private final Store s;

    AccountApi(BackendServer server, Store s) {
        this.s = s;
        server.api("GET", "config", this::config);
        server.route("GET", "translations/{kind}/{file}", this::translation);
        server.route("GET", "translations/{file}", this::translation);
        server.api("POST", "container/verify", this::verify);
        server.api("POST", "user/login", this::login);
        server.api("GET", "thing/user_id", r -> s.self(r.me(), r.token()));
        server.api("PATCH", "thing/user_id", this::patchMe);
        server.api("DELETE", "thing/user_id", this::deleteMe);
        server.api("POST", "thing/user_id/picture", this::picture);
        server.route("GET", "pictures/{name}", r -> {
            byte[] b = s.pictures.get(r.p("name"));
            if (b == null) {
                throw new Fail(404, "no picture");
            }
            return new BackendServer.Raw(b, "image/jpeg");
        });
        server.api("GET", "thing/user_id/interest/{kind}", r -> words(r.me(), r.p("kind")));
        server.api("PUT", "thing/user_id/interest/{kind}", this::putWords);
        server.api("GET", "thing/user_id/category", r -> Store.arr(r.me(), "_categories"));
        server.api("GET", "user/profile/facebook", r -> socialProfile(r, "_facebook_token", r.header("X-Facebook-Token")));
        server.api("GET", "user/profile/linkedin", r -> socialProfile(r, "_linkedin_token", r.header("X-Linked-In-Token")));
        server.route("POST", "linkedin/access_token", this::linkedInToken);
        server.api("POST", "user/email/verify", this::verifyEmail);
        server.api("POST", "user/account/login", this::accountLogin);
        server.api("POST", "user/password/reset", r -> mail(r, "password reset link"));
        server.api("POST", "thing/register/remind", this::remind);
        server.api("POST", "user/registration/verify", this::verifyBadge);
        server.api("POST", "user/account/create", this::createAccount);
        server.api("POST", "user/ssologin", this::ssoLogin);
        server.api("GET", "user/saml/login_request", r -> {
            r.app();
            return s.data.getAsJsonObject("saml_login_request");
        });
        server.api("POST", "user/account/ssologin", r -> {
            JsonObject u = s.userBy("_sso_token", r.str("token"));
            if (u == null) {
                throw new Fail(401, "unknown identity provider token");
            }
            return s.self(u, s.login(u));
        });
        server.route("POST", "sso/saml2/sp/logout/{thingId}", r -> {
            Integer id = s.tokens.remove(r.token());
            return Store.message(id == null ? "not signed in" : "signed out");
        });
        server.api("GET", "user/settings/consent", r -> consent(r.me()));
        server.api("PUT", "user/settings/consent", this::putConsent);
        server.api("GET", "user/settings/container/{cid}/contact_sharing", this::contactSharing);
        server.api("PATCH", "user/settings/container/{cid}/contact_sharing", this::setContactSharing);
        server.api("GET", "user/container/{cid}/scan", this::scanId);
        server.api("GET", "metadata/container/{cid}/type/{typeId}", this::metadata);
        server.api("GET", "metadata/{mid}/container/{cid}/values", this::metadataValues);
        server.api("GET", "thing/{tid}/metadata/{mid}/values", r -> Store.arr(Store.obj(own(r), "_metadata_values"), r.p("mid")));
        server.api("PUT", "thing/{tid}/metadata/{mid}/values", this::putMetadataValues);
        server.api("DELETE", "thing/{tid}/metadata/{mid}/values", r -> {
            Store.obj(own(r), "_metadata_values").remove(r.p("mid"));
            return Store.message("values removed");
        });
    }

    private Object config(Req r) {
        String name = r.q("container_name");
        if (name == null) {
            return s.data.getAsJsonObject("config");
        }
        r.me();
        for (JsonObject c : s.containers.values()) {
            if (c.get("name").getAsString().replace(" ", "").equalsIgnoreCase(name.replace(" ", ""))) {
                JsonObject out = new JsonObject();
                out.add("container", Store.obj(c, "_config"));
                return out;
            }
        }
        throw new Fail(404, "no container named " + name);
    }

    private Object translation(Req r) {
        JsonObject kind = s.data.getAsJsonObject("translations").getAsJsonObject(r.p("kind") == null ? "app" : r.p("kind"));
        String locale = r.p("file").replaceAll("\\.json$", "").toLowerCase();
        JsonElement t = kind == null ? null : kind.get(locale);
        if (t == null && kind != null) {
            for (Map.Entry<String, JsonElement> e : kind.entrySet()) {
                if (t == null && e.getKey().startsWith(locale.split("-")[0] + "-")) {
                    t = e.getValue();
                }
            }
        }
        if (t == null) {
            throw new Fail(404, "no translation for " + locale);
        }
        return new BackendServer.Raw(t.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Legacy / badge login step 1: email plus registration id (or password). */
    private Object verify(Req r) {
        r.app();
        JsonObject u = s.userBy("email", r.str("email"));
        String regId = r.str("reg_id");
        if (u == null && r.str("email") == null) {
            u = s.userBy("registration_id", regId);
        }
        if (u == null) {
            throw new Fail(404, "unknown email");
        }
        if (regId == null || !(regId.equals(Store.str(u, "_password")) || regId.equalsIgnoreCase(Store.str(u, "registration_id")))) {
            throw new Fail(401, "wrong credentials");
        }
        return s.self(u, s.login(u));
    }

    private Object login(Req r) {
        String regId = r.str("registration_id");
        String fb = r.header("X-Facebook-Token");
        String li = r.header("X-Linked-In-Token");
        if (fb != null || li != null) {
            String key = fb != null ? "_facebook_token" : "_linkedin_token";
            String social = fb != null ? fb : li;
            JsonObject u = s.userBy(key, social);
            if (u == null && regId != null) {
                u = s.userBy("registration_id", regId);
                if (u == null) {
                    throw new Fail(404, "unknown registration id");
                }
                u.addProperty(key, social);
            }
            if (u == null) {
                throw new Fail(401, "social account not linked");
            }
            return s.self(u, s.login(u));
        }
        JsonObject me = r.me();
        if (regId != null && !regId.equalsIgnoreCase(Store.str(me, "registration_id"))) {
            throw new Fail(404, "registration id does not belong to this user");
        }
        return s.self(me, r.token());
    }

    /** The user with the fields the social network holds for the token's account (_facebook_profile / _linkedin_profile). */
    private Object socialProfile(Req r, String key, String social) {
        JsonObject me = r.me();
        JsonObject linked = s.userBy(key, social);
        if (linked == null) {
            me.addProperty(key, social);
            linked = me;
        }
        if (linked != me) {
            throw new Fail(409, "social account linked to another user");
        }
        JsonObject out = s.self(me, r.token());
        for (Map.Entry<String, JsonElement> e : Store.obj(me, key.replace("_token", "_profile")).entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /** LinkedIn's authorization code (_linkedin_code) exchanged for the user's LinkedIn token, valid 60 days as LinkedIn's are. */
    private Object linkedInToken(Req r) {
        r.app();
        JsonObject u = s.userBy("_linkedin_code", r.str("code"));
        if (u == null) {
            throw new Fail(401, "unknown authorization code");
        }
        JsonObject out = new JsonObject();
        out.add("access_token", u.get("_linkedin_token"));
        out.addProperty("expires_in", 5184000);
        return out;
    }

    private Object patchMe(Req r) {
        JsonObject me = r.me();
        for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
            if (!e.getKey().startsWith("_") && !e.getKey().equals("id") && !e.getKey().equals("access_token")) {
                me.add(e.getKey(), e.getValue());
            }
        }
        if (!r.json().has("name") && (r.json().has("first_name") || r.json().has("last_name"))) {
            me.addProperty("name", (Store.str(me, "first_name") + " " + Store.str(me, "last_name")).trim());
        }
        return s.self(me, r.token());
    }

    private Object deleteMe(Req r) {
        int id = r.meId();
        s.users.remove(id);
        s.tokens.values().removeIf(v -> v == id);
        s.connections.keySet().removeIf(k -> k.startsWith(id + ":") || k.endsWith(":" + id));
        return Store.message("account deleted");
    }

    /** Multipart "picture": the first part's bytes are kept and served under pictures/. */
    private Object picture(Req r) {
        JsonObject me = r.me();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new Fail(400, "multipart body expected");
        }
        byte[] boundary = ("\r\n--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n");
        int end = body.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        if (start < 0 || end < 0) {
            throw new Fail(400, "no picture part");
        }
        String name = Store.id(me) + "-" + s.newId() + ".jpg";
        s.pictures.put(name, body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        me.addProperty("picture_url", s.base + "pictures/" + name);
        JsonObject out = new JsonObject();
        out.addProperty("picture_url", s.base + "pictures/" + name);
        return out;
    }

    private JsonArray words(JsonObject me, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement w : Store.arr(me, "_interest_" + kind)) {
            JsonObject o = new JsonObject();
            o.add("word", w);
            o.addProperty("type", kind);
            out.add(o);
        }
        return out;
    }

    private Object putWords(Req r) {
        JsonElement words = r.json().get("words");
        r.me().add("_interest_" + r.p("kind"), words != null && words.isJsonArray() ? words : new JsonArray());
        return Store.message("interests saved");
    }

    private Object verifyEmail(Req r) {
        r.app();
        JsonObject u = s.userBy("email", r.str("email"));
        if (u == null) {
            throw new Fail(404, "email not found");
        }
        if (!Store.flag(u, "_activated")) {
            throw new Fail(301, "account not activated");
        }
        JsonObject out = new JsonObject();
        out.add("first_name", u.get("first_name"));
        return out;
    }

    /** Authorization: "<app key>, Basic base64(email:password)". */
    private Object accountLogin(Req r) {
        String auth = r.header("Authorization");
        int basic = auth == null ? -1 : auth.indexOf("Basic ");
        if (basic < 0 || !auth.startsWith(s.appKey)) {
            throw new Fail(401, "app key and basic credentials expected");
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(basic + 6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        JsonObject u = s.userBy("email", colon < 0 ? pair : pair.substring(0, colon));
        if (u == null) {
            throw new Fail(404, "user not found");
        }
        String password = Store.str(u, "_password");
        if (colon < 0 || password == null || !password.equals(pair.substring(colon + 1))) {
            throw new Fail(401, "wrong password");
        }
        JsonObject out = new JsonObject();
        out.addProperty("user_token", s.login(u));
        out.addProperty("first_login", !Store.flag(u, "_logged_in"));
        u.addProperty("_logged_in", true);
        return out;
    }

    private Object mail(Req r, String subject) {
        r.app();
        JsonObject u = s.userBy("email", r.str("email"));
        if (u == null) {
            throw new Fail(404, "email not found");
        }
        s.outbox.add(u.get("email").getAsString() + ": " + subject);
        return Store.message("sent");
    }

    private Object remind(Req r) {
        JsonObject u = s.userBy("email", r.str("email"));
        if (u != null && Store.flag(u, "_activated")) {
            throw new Fail(410, "badge already claimed");
        }
        return mail(r, "badge id " + (u == null ? "" : u.get("registration_id").getAsString()));
    }

    private Object verifyBadge(Req r) {
        r.app();
        JsonObject u = s.userBy("registration_id", r.str("registration_id"));
        if (u == null) {
            throw new Fail(404, "badge not found");
        }
        if (Store.flag(u, "_activated")) {
            throw new Fail(410, "badge already claimed");
        }
        if (Store.flag(u, "_badge_claimed")) {
            throw new Fail(301, "badge claimed, no password yet");
        }
        return Store.message("badge valid");
    }

    private Object createAccount(Req r) {
        r.app();
        JsonObject u = s.userBy("registration_id", r.str("badge"));
        if (u == null) {
            throw new Fail(404, "badge not found");
        }
        if (Store.flag(u, "_activated")) {
            throw new Fail(410, "badge already claimed");
        }
        JsonObject other = s.userBy("email", r.str("email"));
        if (other != null && other != u) {
            throw new Fail(409, "email in use");
        }
        String password = r.str("password");
        if (r.str("email") == null || password == null || password.length() < 6) {
            throw new Fail(400, "email and a password of 6 or more characters needed");
        }
        u.addProperty("email", r.str("email").trim());
        u.addProperty("_password", password);
        u.addProperty("_activated", true);
        u.addProperty("_badge_claimed", true);
        JsonObject out = new JsonObject();
        out.addProperty("email", true);
        out.addProperty("password", true);
        out.addProperty("activation", true);
        return out;
    }

    /** The identity provider's accounts are the users' emails and passwords. */
    private Object ssoLogin(Req r) {
        r.app();
        JsonObject sso = s.data.getAsJsonObject("config").getAsJsonObject("application").getAsJsonObject("sso");
        if (!String.valueOf(r.str("idp_name")).equals(Store.str(sso, "idp_name"))) {
            throw new Fail(404, "unknown identity provider");
        }
        JsonObject data = r.json().getAsJsonObject("sso_data");
        JsonObject u = data == null ? null : s.userBy("email", Store.str(data, "username"));
        if (u == null || !String.valueOf(Store.str(data, "password")).equals(Store.str(u, "_password"))) {
            throw new Fail(401, "identity provider refused the credentials");
        }
        return s.self(u, s.login(u));
    }

    private JsonObject consent(JsonObject me) {
        JsonObject c = Store.obj(me, "_consent");
        JsonObject out = new JsonObject();
        out.addProperty("gdpr_notice", c.has("gdpr_notice") ? c.get("gdpr_notice").getAsInt() : 0);
        out.addProperty("consent_research_processing", c.has("consent_research_processing") ? c.get("consent_research_processing").getAsInt() : 0);
        return out;
    }

    private Object putConsent(Req r) {
        JsonObject c = Store.obj(r.me(), "_consent");
        for (String k : new String[]{"gdpr_notice", "consent_research_processing"}) {
            if (r.json().has(k)) {
                c.add(k, r.json().get(k));
            }
        }
        return consent(r.me());
    }

    private JsonObject joined(Req r) {
        JsonObject me = r.me();
        s.container(r.pi("cid"));
        if (!s.member(me, r.pi("cid"))) {
            throw new Fail(403, "not a member of this event");
        }
        return me;
    }

    private Object contactSharing(Req r) {
        JsonObject me = joined(r);
        JsonObject set = Store.obj(me, "_contact_sharing");
        JsonObject out = new JsonObject();
        String cid = r.p("cid");
        out.addProperty("contact_sharing", set.has(cid) ? set.get(cid).getAsString()
                : Store.str(s.container(r.pi("cid")), "_default_contact_sharing"));
        out.addProperty("user_has_updated", set.has(cid) ? 1 : 0);
        return out;
    }

    private Object setContactSharing(Req r) {
        JsonObject me = joined(r);
        String value = r.str("contact_sharing");
        JsonArray options = Store.arr(Store.obj(Store.obj(s.container(r.pi("cid")), "_config"), "general"), "contact_sharing_options");
        if (value == null || !options.contains(new com.google.gson.JsonPrimitive(value))) {
            throw new Fail(400, "contact sharing must be one of " + options);
        }
        Store.obj(me, "_contact_sharing").addProperty(r.p("cid"), value);
        return value;
    }

    private Object scanId(Req r) {
        JsonObject me = joined(r);
        JsonObject out = new JsonObject();
        out.addProperty("scan_id", NetworkApi.scanIdOf(me, r.pi("cid")));
        out.addProperty("container_id", r.pi("cid"));
        return out;
    }

    private Object metadata(Req r) {
        joined(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_metadata")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("type_id").getAsInt() == r.pi("typeId")) {
                out.add(Store.copy(m));
            }
        }
        return out;
    }

    private JsonObject question(Req r) {
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_metadata")) {
            if (e.getAsJsonObject().get("metadata_id").getAsInt() == r.pi("mid")) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(404, "no metadata " + r.p("mid"));
    }

    private Object metadataValues(Req r) {
        joined(r);
        return Store.arr(question(r), "_values");
    }

    private JsonObject own(Req r) {
        JsonObject me = r.me();
        if (r.pi("tid") != Store.id(me)) {
            throw new Fail(403, "not your profile");
        }
        return me;
    }

    private Object putMetadataValues(Req r) {
        JsonObject me = own(r);
        JsonElement v = r.json().get("values");
        JsonArray values = new JsonArray();
        if (v != null && v.isJsonArray()) {
            values = v.getAsJsonArray();
        } else if (v != null && !v.isJsonNull()) {
            values.add(v.getAsString());
        }
        Store.obj(me, "_metadata_values").add(r.p("mid"), values);
        return Store.message("values saved");
    }
}
