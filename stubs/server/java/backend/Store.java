/*
 * STAND-IN for the app's backend (the real HTTPS JSON API can't be had). This class holds the
 * in-memory state loaded from stubs/server/data.json and does the work of every endpoint the app
 * calls, answering in the shapes the app's parsing code reads (see Backend for the server).
 * Nothing is canned: replies are built from the state, and writes change it.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads producers, profiles, bottles, cases, accounts and members from one JSON document into maps
 * keyed by id, upper-cased uid or lower-cased email, and keeps devices, scans, reports and cities
 * as live arrays that every later call reads and changes. route() splits the path as
 * /api/<area>/<op>[/<uid>]; bottle and case calls need a registered device token, while producer
 * and retailer calls need a token from proLogin whose account role matches the area. Reads by a
 * device or by a pro who sends a position append a scan, with any missing city or country filled
 * from the nearest cities entry; itineraries later list these scans in the order they were
 * recorded. Pro writes run check() over the whole form before apply(), so a rejected bottle is
 * left unchanged, and each accepted form adds at most one dated history entry. Replies are built
 * with json() or text().
 */
final class Store {
    static final ZoneId ZONE = ZoneId.of("Europe/Paris");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    /** Bottle attributes (one value each), as stored; input aliases are mapped by canon(). */
    static final List<String> ATTRS = Arrays.asList("crd", "numBottle", "numLot", "numBox", "refInt", "numCaisse",
            "exitAt", "preparedAt", "gencode", "country", "packaging");
    /** History references: each add makes a dated entry. */
    static final List<String> HISTORY = Arrays.asList("refClient", "refImporter", "refCmd", "refCaisse", "refPalette");
    static final List<String> RETAILER_FIELDS = Arrays.asList("refClient", "refImporter", "refCmd", "refCaisse",
            "refPalette", "exitAt", "bottleStatus");
    static final String RETAILER_ONLY =
            "Only refClient, refImporter, refCmd, refCaisse, refPalette, exitAt and bottleStatus can be inserted by a retailer";
    static final String NOT_OWN = "This bottle is owned by someone else";
    static final Pattern BOTTLE_UID = Pattern.compile("(E00401|E0163C|E00223)[0-9A-F]{10}");
    static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2})(?::(\\d{2}))?)?.*");
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, JSONObject> producers = new LinkedHashMap<>(), profiles = new LinkedHashMap<>(),
            bottles = new LinkedHashMap<>(), cases = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(),
            members = new LinkedHashMap<>(), proTokens = new HashMap<>(), memberTokens = new HashMap<>();
    final JSONArray devices, scans, reports, cities;
    final Set<String> files = new HashSet<>();
    final PrivateKey deviceKey;

    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    Store(Path data, Path key) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        index(root.getJSONArray("producers"), "id", producers);
        index(root.getJSONArray("profiles"), "id", profiles);
        index(root.getJSONArray("bottles"), "uid", bottles);
        index(root.getJSONArray("cases"), "uid", cases);
        index(root.getJSONArray("accounts"), "email", accounts);
        index(root.getJSONArray("members"), "email", members);
        devices = root.getJSONArray("devices");
        scans = root.getJSONArray("scans");
        reports = root.optJSONArray("reports") == null ? new JSONArray() : root.getJSONArray("reports");
        cities = root.getJSONArray("cities");
        deviceKey = Files.exists(key) ? readKey(key) : null;
        for (JSONObject p : producers.values()) {
            JSONArray g = p.getJSONArray("gallery");
            for (int i = 0; i < g.length(); i++) files.add("uploads/producer/gallery-images/" + p.get("id") + "/gallery/" + g.get(i));
        }
        for (JSONObject pr : profiles.values()) {
            String base = "uploads/producer/" + pr.get("producerId") + "/";
            if (!pr.isNull("bottleImage")) files.add(base + "bottle-images/" + pr.getString("bottleImage"));
            if (!pr.isNull("labelImage")) files.add(base + "label-images/" + pr.getString("labelImage"));
            JSONArray c = pr.getJSONArray("cartography");
            for (int i = 0; i < c.length(); i++) files.add(base + "cartography-images/gallery/" + c.get(i));
            JSONObject tr = pr.getJSONObject("translations");
            for (Iterator<String> it = tr.keys(); it.hasNext(); ) {
                JSONObject t = tr.getJSONObject(it.next());
                if (t.has("pdf") && !t.isNull("pdf")) files.add(base + "pdf/" + t.getString("pdf"));
                if (t.has("officialDocs") && !t.isNull("officialDocs")) files.add(base + "officialDocs/" + t.getString("officialDocs"));
            }
        }
        for (String c : new String[]{"red", "green", "blue", "wine"}) files.add("uploads/content-images/images/spotlight-poi-" + c + ".png");
    }

    private static void index(JSONArray a, String key, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String k = String.valueOf(o.get(key));
            into.put(key.equals("email") ? k.toLowerCase(Locale.ROOT) : key.equals("uid") ? k.toUpperCase(Locale.ROOT) : k, o);
            if (o.has("profileId")) {
                if (!o.has("refs")) o.put("refs", new JSONObject());
                if (!o.has("history")) o.put("history", new JSONArray());
            }
        }
    }

    private static PrivateKey readKey(Path pem) throws Exception {
        String b64 = new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    // ---------------------------------------------------------------- routing

    Reply route(String path, Map<String, String> p) throws Exception {
        if (path.startsWith("/uploads/")) return file(path.substring(1));
        if (path.equals("/maps/api/geocode/json")) return geocode(p.get("latlng"));
        String[] s = path.split("/");
        if (s.length < 4 || !s[1].equals("api")) return json(404, fail("Not found"));
        String area = s[2], op = s[3];
        if (area.equals("client") && op.equals("device") && s.length == 4) return registerDevice(p);
        if (area.equals("member") && op.equals("login") && s.length == 4) return memberLogin(p);
        if (area.equals("bottle") || area.equals("case")) {
            JSONObject dev = device(p.get("access_token"));
            if (dev == null) return json(401, fail("Invalid access token"));
            if (area.equals("bottle") && op.equals("non_authentic") && s.length == 4) return report(dev, p);
            if (op.equals("profile") && s.length == 5) return area.equals("bottle") ? bottleProfile(dev, s[4], p) : caseProfile(dev, s[4], p);
            if (area.equals("bottle") && op.equals("itinerary") && s.length == 5) return itinerary(s[4]);
        }
        if (area.equals("producer") || area.equals("retailer")) {
            if (op.equals("login") && s.length == 4) return proLogin(area, p);
            JSONObject acc = proTokens.get(p.get("auth_token"));
            if (acc == null) return text(401, "Access denied invalid password");
            if (!acc.getString("role").equals(area)) return text(403, "Access denied");
            boolean producer = area.equals("producer");
            if (s.length == 5 && op.equals("getitinerary")) return proItinerary(acc, s[4]);
            if (s.length == 4) {
                if (op.equals("bottleprofiles") && producer) return profileList(acc);
                if (op.equals(producer ? "readbottles" : "bottleprofiles")) return readBottles(acc, p);
                if (op.equals("readcases")) return readCases(acc, p);
                if (op.equals("addbottles") && producer) return addBottles(acc, p);
                if (op.equals("addreferences")) return addReferences(acc, p);
                if (op.equals("addreferencescases")) return addReferencesCases(acc, p);
                if (op.equals("removereferences") && producer) return removeReferences(acc, p);
                if (op.equals("removebottles") && producer) return removeBottles(acc, p);
            }
        }
        return json(404, fail("Not found"));
    }

    // ---------------------------------------------------------------- consumer side

    Reply registerDevice(Map<String, String> p) throws JSONException {
        for (String k : new String[]{"brand", "model", "app_version", "os_version"})
            if (p.get(k) == null || p.get(k).trim().isEmpty()) return json(400, fail("Missing " + k));
        String hash = p.get("hash");
        Object info = JSONObject.NULL;
        if (hash != null && !hash.isEmpty() && deviceKey != null) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, deviceKey);
                info = new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(hash)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return json(400, fail("Invalid hash"));
            }
        }
        int id = nextId(devices);
        String token = token();
        JSONObject d = new JSONObject().put("id", id).put("brand", p.get("brand")).put("model", p.get("model"))
                .put("app_version", p.get("app_version")).put("os_version", p.get("os_version"))
                .put("hash", n(hash)).put("info", info).put("token", token).put("createdAt", now());
        devices.put(d);
        return json(200, ok().put("data", new JSONObject().put("id", id).put("token", token)));
    }

    JSONObject device(String token) throws JSONException {
        for (int i = 0; token != null && i < devices.length(); i++)
            if (token.equals(devices.getJSONObject(i).optString("token"))) return devices.getJSONObject(i);
        return null;
    }

    Reply bottleProfile(JSONObject dev, String uid, Map<String, String> p) throws JSONException {
        JSONObject b = bottles.get(up(uid));
        if (b == null) return json(404, fail("Bottle not found").put("total", 0).put("data", new JSONArray()));
        String h = "plabs_bundle_memberbundle_hit";
        recordScan(up(uid), p.get(h + "[lat]"), p.get(h + "[lng]"), p.get(h + "[city]"), p.get(h + "[country]"), "customer", "device:" + dev.get("id"));
        return json(200, ok().put("total", 1).put("data", new JSONArray().put(consumerEntry(b))));
    }

    Reply caseProfile(JSONObject dev, String uid, Map<String, String> p) throws JSONException {
        JSONObject c = cases.get(up(uid));
        if (c == null) return json(404, fail("Case not found").put("total", 0).put("data", new JSONArray()));
        String h = "plabs_bundle_memberbundle_hit";
        recordScan(up(uid), p.get(h + "[lat]"), p.get(h + "[lng]"), p.get(h + "[city]"), p.get(h + "[country]"), "customer", "device:" + dev.get("id"));
        JSONArray data = new JSONArray();
        for (JSONObject b : caseBottles(c)) {
            JSONObject pr = profile(b), prod = producers.get(pr.get("producerId").toString());
            data.put(new JSONObject().put("uid", b.get("uid")).put("producerName", prod.get("name"))
                    .put("producerId", prod.get("id")).put("bottleProfileId", pr.get("id")).put("volume", b.get("volume")));
        }
        return json(200, ok().put("total", data.length()).put("data", data));
    }

    Reply itinerary(String uid) throws JSONException {
        JSONObject b = bottles.get(up(uid));
        if (b == null) return json(404, fail("Bottle not found").put("total", 0).put("data", new JSONArray()));
        if (!profile(b).optBoolean("showTracking")) return json(403, fail("Tracking disabled for this bottle").put("total", 0).put("data", new JSONArray()));
        JSONArray it = itineraryOf(up(uid));
        return json(200, ok().put("total", it.length()).put("data", new JSONArray().put(new JSONObject().put("uid", up(uid)).put("itinerary", it))));
    }

    Reply report(JSONObject dev, Map<String, String> p) throws JSONException {
        String prefix = "plabs_bundle_producerbundle_bottlenonauthentic[";
        JSONObject r = new JSONObject().put("id", nextId(reports)).put("device", dev.get("id"));
        for (Map.Entry<String, String> e : p.entrySet())
            if (e.getKey().startsWith(prefix) && e.getKey().endsWith("]"))
                r.put(e.getKey().substring(prefix.length(), e.getKey().length() - 1), n(e.getValue()));
        reports.put(r.put("receivedAt", now()));
        return json(200, ok().put("data", new JSONObject().put("id", r.get("id"))));
    }

    Reply memberLogin(Map<String, String> p) throws JSONException {
        if (device(p.get("access_token")) == null) return json(401, fail("Invalid access token"));
        String user = p.get("username") == null ? "" : p.get("username").trim();
        JSONObject m = members.get(user.toLowerCase(Locale.ROOT));
        if (m == null) return json(401, fail("User " + user + " not found."));
        if (!m.getString("password").equals(p.get("password"))) return json(401, fail("Invalid password."));
        String token = token();
        memberTokens.put(token, m);
        JSONObject d = new JSONObject();
        for (String k : new String[]{"userId", "firstName", "lastName", "title", "birthDate", "phone", "phoneCode", "imagePath", "createdAt"})
            d.put(k, m.get(k));
        d.put("user", new JSONObject().put("email", m.get("email")).put("token", token));
        d.put("country", new JSONObject().put("name", m.get("country")));
        return json(200, ok().put("data", new JSONArray().put(d)));
    }

    JSONObject consumerEntry(JSONObject b) throws JSONException {
        JSONObject pr = profile(b), prod = producers.get(pr.get("producerId").toString()), refs = b.getJSONObject("refs");
        JSONObject bp = new JSONObject();
        for (String k : new String[]{"id", "producerId", "name", "parcel", "vintage", "degree", "webSite", "isCommentable",
                "showTracking", "typeAuth", "bottleImage", "labelImage", "cartography", "createdAt", "updatedAt"})
            bp.put(k, pr.get(k));
        JSONObject tr = new JSONObject(), src = pr.getJSONObject("translations");
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String lang = it.next();
            JSONObject t = new JSONObject();
            for (String k : new String[]{"pdf", "officialDocs", "foodAndWinePairing", "moreInfo", "website", "history", "vine", "winemaking"})
                t.put(k, n(src.getJSONObject(lang).opt(k)));
            tr.put(lang, t);
        }
        bp.put("translations", tr);
        bp.put("appellation", new JSONObject().put("name", pr.get("appellation")).put("region", new JSONObject().put("name", pr.get("region"))));
        bp.put("robe", new JSONObject().put("name", pr.get("robe")));
        bp.put("cru", new JSONObject().put("name", pr.get("cru")));
        JSONObject country = new JSONObject().put("name", prod.get("country")).put("code", prod.get("countryCode")).put("phoneCode", prod.get("phoneCode"));
        JSONObject city = new JSONObject().put("name", prod.get("city")).put("state", new JSONObject().put("name", prod.get("state")).put("country", country));
        JSONObject loc = new JSONObject().put("city", city);
        for (String k : new String[]{"name", "address", "postcode", "latitude", "longitude", "website_url", "phone"}) loc.put(k, prod.get(k));
        JSONObject producer = new JSONObject().put("location", loc);
        for (String k : new String[]{"id", "contactEmail", "createdAt", "updatedAt", "gallery", "translations"}) producer.put(k, prod.get(k));
        bp.put("producer", producer);
        return new JSONObject().put("uid", b.get("uid")).put("volume", b.get("volume")).put("bottleProfileId", pr.get("id"))
                .put("newLabelling", b.optBoolean("newLabelling")).put("bottleStatus", b.optInt("bottleStatus"))
                .put("exitAt", n(refs.opt("exitAt"))).put("preparedAt", n(refs.opt("preparedAt")))
                .put("attributes", attributes(b)).put("bottleProfile", bp);
    }

    /** The bottle's references as BottleFragment lists them: [{field, position, data}], set values only. */
    JSONArray attributes(JSONObject b) throws JSONException {
        JSONArray a = new JSONArray().put(new JSONObject().put("field", "uid").put("position", 0).put("data", b.get("uid")));
        String[][] order = {{"refInt", "refInt"}, {"numLot", "numLot"}, {"numBox", "num_box"}, {"numBottle", "numBottle"},
                {"refClient", "refClient"}, {"refCmd", "refCmd"}, {"refImporter", "refImporter"}, {"gencode", "gencode"},
                {"numCaisse", "num_caisse"}, {"packaging", "packaging"}, {"crd", "crd"}, {"country", "country"},
                {"exitAt", "exit_at"}, {"preparedAt", "prepared_at"}};
        for (String[] f : order) {
            Object v = HISTORY.contains(f[0]) ? latest(b, f[0]) : b.getJSONObject("refs").opt(f[0]);
            if (v != null && v != JSONObject.NULL)
                a.put(new JSONObject().put("field", f[1]).put("position", a.length()).put("data", v));
        }
        return a;
    }

    private static Object latest(JSONObject b, String ref) throws JSONException {
        JSONArray h = b.getJSONArray("history");
        for (int i = h.length() - 1; i >= 0; i--) if (!h.getJSONObject(i).isNull(ref)) return h.getJSONObject(i).get(ref);
        return null;
    }

    // ---------------------------------------------------------------- scans and places

    void recordScan(String uid, String lat, String lng, String city, String country, String tag, String by) throws JSONException {
        Double la = num(lat), ln = num(lng);
        city = blankNull(city);
        country = blankNull(country);
        if (la != null && ln != null && !(la == 0 && ln == 0) && (city == null || country == null)) {
            JSONObject c = nearestCity(la, ln);
            if (city == null) city = c.getString("name");
            if (country == null) country = c.getString("country");
        }
        scans.put(new JSONObject().put("uid", uid).put("lat", n(la)).put("lng", n(ln)).put("city", n(city))
                .put("country", n(country)).put("tag", tag).put("by", by).put("createdAt", now()));
    }

    /** The recorded scans of uid that have a position, oldest first. */
    JSONArray itineraryOf(String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < scans.length(); i++) {
            JSONObject s = scans.getJSONObject(i);
            if (!uid.equals(s.getString("uid")) || s.isNull("lat") || s.isNull("lng") || (s.getDouble("lat") == 0 && s.getDouble("lng") == 0)) continue;
            JSONObject v = new JSONObject();
            for (String k : new String[]{"lat", "lng", "city", "country", "tag", "createdAt"}) v.put(k, s.get(k));
            out.put(v);
        }
        return out;
    }

    JSONObject nearestCity(double lat, double lng) throws JSONException {
        JSONObject best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.getDouble("lat"));
            double dp = p2 - p1, dl = Math.toRadians(c.getDouble("lng") - lng);
            double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            if (h < bestD) { bestD = h; best = c; }
        }
        return best;
    }

    /** Google's reverse geocode reply, as MainActivity reads it: results[0].address_components[{long_name, types}]. */
    Reply geocode(String latlng) throws JSONException {
        String[] ll = latlng == null ? new String[0] : latlng.split(",");
        Double lat = ll.length == 2 ? num(ll[0]) : null, lng = ll.length == 2 ? num(ll[1]) : null;
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180)
            return json(400, new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray())
                    .put("error_message", "Invalid request. Invalid 'latlng' parameter."));
        // Unlike Google's Geocoding API, which requires an API key and looks the point up in its
        // own map data, this stub ignores any key and always answers with exactly one result: the
        // nearest entry of the loaded cities list. That result carries locality, level-1 area and
        // country components, and its geometry is the city's position, not the point that was
        // asked for.
        JSONObject c = nearestCity(lat, lng);
        JSONArray comps = new JSONArray()
                .put(component(c.getString("name"), c.getString("name"), "locality"))
                .put(component(c.getString("region"), c.getString("region"), "administrative_area_level_1"))
                .put(component(c.getString("country"), c.getString("code"), "country"));
        JSONObject result = new JSONObject().put("address_components", comps)
                .put("formatted_address", c.getString("name") + ", " + c.getString("country"))
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", c.get("lat")).put("lng", c.get("lng"))))
                .put("types", new JSONArray().put("locality").put("political"));
        return json(200, new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray().put(type).put("political"));
    }

    Reply file(String path) {
        if (!files.contains(path)) return text(404, "Not found");
        String name = path.substring(path.lastIndexOf('/') + 1), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("pdf")) return new Reply(200, "application/pdf", Placeholders.pdf(name));
        if (ext.equals("jpg") || ext.equals("jpeg")) return new Reply(200, "image/jpeg", Placeholders.image(name, "jpg"));
        return new Reply(200, "image/png", Placeholders.image(name, "png"));
    }

    // ---------------------------------------------------------------- pro side

    Reply proLogin(String role, Map<String, String> p) throws JSONException {
        String user = p.get("username") == null ? "" : p.get("username").trim().toLowerCase(Locale.ROOT);
        JSONObject acc = accounts.get(user);
        if (acc == null) return text(401, "Access denied no user");
        if (!acc.getString("role").equals(role)) return text(403, "Access denied no " + role);
        if (!acc.getString("password").equals(p.get("password"))) return text(401, "Access denied invalid password");
        String token = token();
        proTokens.put(token, acc);
        JSONObject d = new JSONObject().put("auth_token", token).put("firstName", acc.get("firstName"))
                .put("lastName", acc.get("lastName")).put("email", acc.get("email")).put("role", role);
        return json(200, ok().put("data", new JSONArray().put(d)));
    }

    Reply profileList(JSONObject acc) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject pr : profiles.values()) {
            if (pr.getInt("producerId") != acc.getInt("producerId")) continue;
            JSONObject e = new JSONObject().put("profileId", pr.get("id")).put("producerName", producers.get(pr.get("producerId").toString()).get("name"));
            for (String k : new String[]{"producerId", "profileName", "name", "appellation", "robe", "cru", "parcel", "vintage", "degree"}) e.put(k, pr.get(k));
            data.put(e);
        }
        return json(200, ok().put("total", data.length()).put("data", data));
    }

    /** A bottle as ProIdentificationFragment reads it; every optional key present, null when unset. */
    JSONObject proEntry(JSONObject b, boolean history) throws JSONException {
        JSONObject pr = profile(b), refs = b.getJSONObject("refs");
        JSONObject e = new JSONObject().put("rfidKey", b.get("uid")).put("profileId", pr.get("id"))
                .put("producerName", producers.get(pr.get("producerId").toString()).get("name"))
                .put("volume", b.get("volume")).put("newLabelling", b.optBoolean("newLabelling")).put("bottleStatus", b.optInt("bottleStatus"));
        for (String k : new String[]{"producerId", "profileName", "name", "appellation", "robe", "cru", "parcel", "vintage", "degree"}) e.put(k, pr.get(k));
        for (String k : ATTRS) e.put(k, n(refs.opt(k)));
        if (history) {
            JSONArray h = new JSONArray(), src = b.getJSONArray("history");
            for (int i = 0; i < src.length(); i++) {
                JSONObject x = new JSONObject().put("createdAt", src.getJSONObject(i).get("createdAt"));
                for (String k : HISTORY) x.put(k, n(src.getJSONObject(i).opt(k)));
                h.put(x);
            }
            e.put("historyRef", h);
        }
        return e;
    }

    Reply readBottles(JSONObject acc, Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        String error = null;
        for (Map<String, String> g : groups(p, "bottles")) {
            JSONObject b = bottles.get(up(g.get("uid")));
            if (b == null) continue;
            if (!mine(acc, b)) { error = NOT_OWN; continue; }
            data.put(proEntry(b, "1".equals(p.get("historyRef"))));
            if (p.containsKey("lat") && p.containsKey("lng")) proScan(acc, up(g.get("uid")), p);
        }
        if (error != null && data.length() == 0) return json(200, fail(error).put("total", 0).put("data", data));
        return json(200, ok().put("total", data.length()).put("data", data));
    }

    Reply readCases(JSONObject acc, Map<String, String> p) throws JSONException {
        String uid = up(p.get("refCaisses[0][uid]"));
        JSONObject c = cases.get(uid);
        JSONArray data = new JSONArray();
        if (c == null) return json(200, ok().put("total", 0).put("data", data));
        for (JSONObject b : caseBottles(c)) {
            if (!mine(acc, b)) return json(200, fail(NOT_OWN).put("total", 0).put("data", new JSONArray()));
            data.put(proEntry(b, false));
        }
        if (p.containsKey("lat") && p.containsKey("lng")) proScan(acc, uid, p);
        return json(200, ok().put("total", data.length()).put("data", data));
    }

    Reply addBottles(JSONObject acc, Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        boolean ok = true;
        for (Map<String, String> g : groups(p, "bottles")) {
            String uid = up(g.get("uid")), error = null;
            JSONObject pr = profiles.get(String.valueOf(g.get("idProfil")).trim());
            Double volume = num(g.get("volume"));
            if (!BOTTLE_UID.matcher(uid).matches()) error = "Tag does not exist";
            else if (bottles.containsKey(uid)) error = mine(acc, bottles.get(uid)) ? "This uid is already in use" : NOT_OWN;
            else if (pr == null || pr.getInt("producerId") != acc.getInt("producerId")) error = "Bottle profile not found";
            else if (volume == null || volume <= 0) error = "Invalid volume";
            else error = check(acc, g);
            if (error == null) {
                JSONObject b = new JSONObject().put("uid", uid).put("profileId", pr.getInt("id")).put("volume", volume)
                        .put("newLabelling", false).put("bottleStatus", 0).put("refs", new JSONObject())
                        .put("history", new JSONArray()).put("createdAt", now());
                apply(acc, b, g);
                bottles.put(uid, b);
                if (p.containsKey("lat") && p.containsKey("lng")) proScan(acc, uid, p);
            }
            ok &= error == null;
            data.put(result(uid, pr == null ? 0 : pr.getInt("id"), volume == null ? 0 : volume, error));
        }
        return json(200, new JSONObject().put("success", ok && data.length() > 0).put("total", data.length()).put("data", data));
    }

    Reply addReferences(JSONObject acc, Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        boolean ok = true;
        for (Map<String, String> g : groups(p, "bottles")) {
            String uid = up(g.get("uid"));
            JSONObject b = bottles.get(uid);
            String error = b == null ? "This uid is not in use" : !mine(acc, b) ? NOT_OWN : check(acc, g);
            if (error == null) apply(acc, b, g);
            ok &= error == null;
            data.put(result(uid, b, error));
        }
        if (data.length() == 0) return json(200, fail("UID not found").put("data", new JSONArray().put(result("", null, "UID not found"))));
        return json(200, new JSONObject().put("success", ok).put("total", data.length()).put("data", data));
    }

    Reply addReferencesCases(JSONObject acc, Map<String, String> p) throws JSONException {
        String uid = up(p.get("refCaisses[0][uid]"));
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.keySet().removeIf(k -> k.startsWith("refCaisses[") || k.equals("auth_token"));
        JSONObject c = cases.get(uid);
        String error = c == null ? "This uid is not in use" : check(acc, fields);
        List<JSONObject> inCase = c == null ? Collections.<JSONObject>emptyList() : caseBottles(c);
        for (JSONObject b : inCase) if (error == null && !mine(acc, b)) error = NOT_OWN;
        JSONArray data = new JSONArray();
        if (error != null) return json(200, fail(error).put("data", data.put(result(uid, null, error))));
        for (JSONObject b : inCase) {
            apply(acc, b, fields);
            data.put(result(b.getString("uid"), b, null));
        }
        return json(200, ok().put("total", data.length()).put("data", data));
    }

    Reply removeReferences(JSONObject acc, Map<String, String> p) throws JSONException {
        List<String> refs = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().matches("references\\[\\d+\\]")) refs.add(e.getValue());
        JSONArray data = new JSONArray();
        boolean ok = true;
        for (Map<String, String> g : groups(p, "bottles")) {
            String uid = up(g.get("uid"));
            JSONObject b = bottles.get(uid);
            String error = b == null ? "This uid is not in use" : !mine(acc, b) ? NOT_OWN : refs.isEmpty() ? "No reference given" : null;
            for (String r : refs) if (error == null && !HISTORY.contains(r)) error = "Unknown reference " + r;
            if (error == null) {
                JSONArray h = b.getJSONArray("history"), kept = new JSONArray();
                for (int i = 0; i < h.length(); i++) {
                    JSONObject x = h.getJSONObject(i);
                    boolean any = false;
                    for (String k : HISTORY) {
                        if (refs.contains(k)) x.put(k, JSONObject.NULL);
                        any |= !x.isNull(k);
                    }
                    if (any) kept.put(x);
                }
                b.put("history", kept).put("updatedAt", now());
            }
            ok &= error == null;
            data.put(result(uid, b, error));
        }
        return json(200, new JSONObject().put("success", ok && data.length() > 0).put("total", data.length()).put("data", data));
    }

    Reply removeBottles(JSONObject acc, Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        boolean ok = true;
        for (Map<String, String> g : groups(p, "bottles")) {
            String uid = up(g.get("uid"));
            JSONObject b = bottles.get(uid);
            String error = b == null ? "Bottle not found" : !mine(acc, b) ? NOT_OWN : null;
            if (error == null) {
                bottles.remove(uid);
                for (JSONObject c : cases.values()) {
                    JSONArray in = c.getJSONArray("bottles");
                    for (int i = in.length() - 1; i >= 0; i--) if (uid.equalsIgnoreCase(in.getString(i))) in.remove(i);
                }
                for (int i = scans.length() - 1; i >= 0; i--) if (uid.equals(scans.getJSONObject(i).getString("uid"))) scans.remove(i);
            }
            ok &= error == null;
            JSONObject r = new JSONObject().put("uid", uid);
            data.put(error == null ? r : r.put("error", error));
        }
        return json(200, new JSONObject().put("success", ok && data.length() > 0).put("total", data.length()).put("data", data));
    }

    Reply proItinerary(JSONObject acc, String uid) throws JSONException {
        JSONObject b = bottles.get(up(uid));
        JSONArray none = new JSONArray();
        if (b == null) return json(200, fail("Bottle not found").put("total", 0).put("data", none));
        if (!mine(acc, b)) return json(200, fail("This bottle profile is owned by someone else").put("total", 0).put("data", none));
        if (!acc.optBoolean("tracking")) return json(200, ok().put("total", 0).put("data", none).put("error", "insufficient rights"));
        JSONArray it = itineraryOf(up(uid));
        return json(200, ok().put("total", it.length()).put("data", none.put(new JSONObject().put("uid", up(uid)).put("itinerary", it))));
    }

    private void proScan(JSONObject acc, String uid, Map<String, String> p) throws JSONException {
        recordScan(uid, p.get("lat"), p.get("lng"), p.get("city"), p.get("country"), acc.getString("role"), acc.getString("email"));
    }

    /** A producer owns the bottles of its profiles; a retailer may handle its partner producers' bottles. */
    boolean mine(JSONObject acc, JSONObject b) throws JSONException {
        int producer = profile(b).getInt("producerId");
        if (acc.getString("role").equals("producer")) return acc.getInt("producerId") == producer;
        JSONArray partners = acc.getJSONArray("partners");
        for (int i = 0; i < partners.length(); i++) if (partners.getInt(i) == producer) return true;
        return false;
    }

    /** Checks the reference fields of one bottle's form (rights, then values); null when acceptable. */
    String check(JSONObject acc, Map<String, String> fields) {
        boolean retailer = acc.optString("role").equals("retailer");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String k = canon(e.getKey()), v = e.getValue() == null ? "" : e.getValue().trim();
            if (!ATTRS.contains(k) && !HISTORY.contains(k) && !k.equals("bottleStatus") && !k.equals("newLabelling")) continue;
            if (retailer && !RETAILER_FIELDS.contains(k)) return RETAILER_ONLY;
            if (v.isEmpty()) continue;
            boolean valid = true;
            if (k.equals("crd") || k.equals("newLabelling")) valid = v.matches("0|1|true|false");
            else if (k.equals("packaging")) valid = v.matches("0|1");
            else if (k.equals("bottleStatus")) valid = v.matches("0|1|2|3|99");
            else if (k.equals("country")) valid = v.matches("[A-Za-z]{2}");
            else if (k.equals("exitAt") || k.equals("preparedAt")) valid = date(v) != null;
            if (!valid) return "Invalid value for " + k;
        }
        return null;
    }

    /** Applies a checked form: attributes are set (an empty value clears one), history refs make a dated entry. */
    void apply(JSONObject acc, JSONObject b, Map<String, String> fields) throws JSONException {
        JSONObject refs = b.getJSONObject("refs"), entry = null;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String k = canon(e.getKey()), v = e.getValue() == null ? "" : e.getValue().trim();
            if (HISTORY.contains(k) && !v.isEmpty()) {
                if (entry == null) {
                    entry = new JSONObject().put("createdAt", now()).put("by", acc.get("email"));
                    for (String h : HISTORY) entry.put(h, JSONObject.NULL);
                }
                entry.put(k, v);
            } else if (k.equals("bottleStatus") && !v.isEmpty()) b.put("bottleStatus", Integer.parseInt(v));
            else if (k.equals("newLabelling") && !v.isEmpty()) b.put("newLabelling", v.equals("1") || v.equals("true"));
            else if (ATTRS.contains(k)) {
                if (v.isEmpty()) refs.remove(k);
                else if (k.equals("crd")) refs.put(k, v.equals("1") || v.equals("true"));
                else if (k.equals("packaging")) refs.put(k, Integer.parseInt(v));
                else if (k.equals("exitAt") || k.equals("preparedAt")) refs.put(k, date(v));
                else refs.put(k, k.equals("country") ? v.toUpperCase(Locale.ROOT) : v);
            }
        }
        if (entry != null) b.getJSONArray("history").put(entry);
        b.put("updatedAt", now());
    }

    private static JSONObject result(String uid, JSONObject b, String error) throws JSONException {
        return result(uid, b == null ? 0 : b.getInt("profileId"), b == null ? 0 : b.getDouble("volume"), error);
    }

    private static JSONObject result(String uid, int profile, double volume, String error) throws JSONException {
        JSONObject r = new JSONObject().put("uid", uid).put("idProfil", profile).put("volume", volume);
        return error == null ? r : r.put("error", error);
    }

    // ---------------------------------------------------------------- helpers

    JSONObject profile(JSONObject b) throws JSONException { return profiles.get(b.get("profileId").toString()); }

    List<JSONObject> caseBottles(JSONObject c) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray in = c.getJSONArray("bottles");
        for (int i = 0; i < in.length(); i++) if (bottles.containsKey(up(in.getString(i)))) out.add(bottles.get(up(in.getString(i))));
        return out;
    }

    /** Groups keys like bottles[0][uid], bottles[0][numLot] into one map per index, in index order. */
    static List<Map<String, String>> groups(Map<String, String> p, String name) {
        TreeMap<Integer, Map<String, String>> g = new TreeMap<>();
        Pattern pat = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]\\[(\\w+)\\]");
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = pat.matcher(e.getKey());
            if (m.matches()) g.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
        }
        return new ArrayList<>(g.values());
    }

    static String canon(String k) {
        switch (k) {
            case "num_box": return "numBox";
            case "num_caisse": return "numCaisse";
            case "exit_at": return "exitAt";
            case "prepared_at": return "preparedAt";
            default: return k;
        }
    }

    /** "yyyy-MM-dd[ HH:mm[:ss]]" or ISO text to yyyy-MM-ddTHH:mm:ss+hhmm (Europe/Paris); null when invalid. */
    static String date(String v) {
        Matcher m = DATE.matcher(v.trim());
        if (!m.matches()) return null;
        try {
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            return t.atZone(ZONE).format(ISO);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String now() { return ZonedDateTime.now(ZONE).format(ISO); }

    static String token() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static int nextId(JSONArray a) throws JSONException {
        int max = 0;
        for (int i = 0; i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).optInt("id"));
        return max + 1;
    }

    static String up(String uid) { return uid == null ? "" : uid.trim().toUpperCase(Locale.ROOT); }

    static String blankNull(String s) { return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("null") ? null : s.trim(); }

    static Double num(String s) {
        try { return s == null ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static Object n(Object o) { return o == null ? JSONObject.NULL : o; }

    static JSONObject ok() throws JSONException { return new JSONObject().put("success", true); }

    static JSONObject fail(String error) {
        try { return new JSONObject().put("success", false).put("error", error); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** JSON with every non-ASCII character escaped, so the app's Windows-1252 reading gets it right. */
    static Reply json(int status, Object o) {
        String s = o.toString();
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return new Reply(status, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
}
