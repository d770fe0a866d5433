/*
 * Holds all of the server's data in memory. The constructor first reads keys.properties and then
 * lets every non-blank value in the ws_config and retailer_config files override it. It then
 * parses the JSON data files and turns the stores.json and users.json entries into Store, User and
 * Social records, while the other files stay as raw maps that the endpoints read directly. The
 * synchronized lookups for users, sessions, clipped coupons and shopping lists create an empty set
 * or list the first time a card or user is asked for. The ID counter, new card numbers and the
 * outbox of sent mails also live here.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/** The server's in-memory state, seeded from the data files. Mutations synchronize on this object. */
public final class State {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dataDir;
    private final Properties keys = new Properties();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final List<Store> stores = new ArrayList<Store>();
    final List<Map<String, Object>> places;
    final List<Social> social = new ArrayList<Social>();
    final Map<String, Object> appConfig, circulars, coupons, recipes, receipts, rewards, clubs, campaigns, ads;
    /** fsn -> ids of the coupons clipped to that card. */
    final Map<String, Set<String>> clipped = new LinkedHashMap<String, Set<String>>();
    /** user guid -> shopping lists. */
    final Map<String, List<ShoppingList>> lists = new LinkedHashMap<String, List<ShoppingList>>();
    /** Every e-mail the services were asked to send (list, recipe, receipt, password reset). */
    public final List<Map<String, Object>> outbox = new ArrayList<Map<String, Object>>();
    /** Error/info events posted by the app's logger. */
    public final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private long nextId = 100000;

    public static class User {
        public String guid, email, password, firstName, lastName, fsn, phone, address1, address2, city, region, zip, countryCode,
                storeId, source, customerAdGuid;
        public boolean acceptTerms, mobile;
        public List<String> emailPrograms = new ArrayList<String>();
        /** club id -> enrolment */
        public Map<Integer, Enrolment> clubs = new LinkedHashMap<Integer, Enrolment>();
    }

    public static class Enrolment {
        public boolean enrolled;
        public String date;
        /** group id -> element id -> value */
        public Map<Integer, Map<Integer, String>> values = new LinkedHashMap<Integer, Map<Integer, String>>();
    }

    public static class Session {
        public String token, secret, userGuid;
    }

    public static class Social {
        public String provider, token, email, linkedGuid;
    }

    public static class Store {
        public String id, pseudoId, name, phone, schedule, address1, city, region, zip;
        public double lat, lng;
        public List<String> services = new ArrayList<String>();
        public List<String> departments = new ArrayList<String>();
        public String sisterStoreId;
    }

    public static class ShoppingList {
        public String id, name, chainId;
        public List<ListItem> items = new ArrayList<ListItem>();
    }

    public static class ListItem {
        public String id, clientId, name, source, categoryId, circularItemId, productId, sizeText, comments = "";
        public int quantity = 1;
        public Date modified = new Date(0);
    }

    @SuppressWarnings("unchecked")
    State(File dataDir) throws IOException {
        this.dataDir = dataDir;
        InputStream in = new FileInputStream(new File(dataDir, "keys.properties"));
        keys.load(in);
        in.close();
        // The app's own settings win, so server and app always agree on keys and ids.
        File raw = new File(System.getProperty("stubserver.appraw", "src/main/res/raw"));
        for (String f : new String[] {"ws_config", "retailer_config"}) {
            File file = new File(raw, f);
            if (file.isFile()) {
                Properties p = new Properties();
                InputStream fin = new FileInputStream(file);
                p.load(fin);
                fin.close();
                for (String k : p.stringPropertyNames()) if (!p.getProperty(k).trim().isEmpty()) keys.setProperty(k, p.getProperty(k).trim());
            }
        }
        appConfig = load("appconfig.json");
        circulars = load("circulars.json");
        coupons = load("coupons.json");
        recipes = load("recipes.json");
        receipts = load("receipts.json");
        rewards = load("rewards.json");
        clubs = load("clubs.json");
        campaigns = load("campaigns.json");
        ads = load("ads.json");
        Map<String, Object> st = load("stores.json");
        places = (List<Map<String, Object>>) st.get("places");
        for (Map<String, Object> m : (List<Map<String, Object>>) st.get("stores")) {
            Store s = new Store();
            s.id = str(m, "id");
            s.pseudoId = str(m, "pseudoId");
            s.name = str(m, "name");
            s.phone = str(m, "phone");
            s.schedule = str(m, "schedule");
            s.address1 = str(m, "address1");
            s.city = str(m, "city");
            s.region = str(m, "region");
            s.zip = str(m, "zip");
            s.lat = num(m, "lat");
            s.lng = num(m, "lng");
            s.services.addAll((List<String>) m.get("services"));
            s.departments.addAll((List<String>) m.get("departments"));
            s.sisterStoreId = (String) m.get("sister");
            stores.add(s);
        }
        Map<String, Object> us = load("users.json");
        for (Map<String, Object> m : (List<Map<String, Object>>) us.get("users")) {
            User u = new User();
            u.guid = str(m, "guid");
            u.email = str(m, "email");
            u.password = str(m, "password");
            u.firstName = str(m, "firstName");
            u.lastName = str(m, "lastName");
            u.fsn = str(m, "fsn");
            u.phone = str(m, "phone");
            u.mobile = Boolean.TRUE.equals(m.get("mobile"));
            u.address1 = str(m, "address1");
            u.address2 = str(m, "address2");
            u.city = str(m, "city");
            u.region = str(m, "region");
            u.zip = str(m, "zip");
            u.storeId = str(m, "storeId");
            u.acceptTerms = Boolean.TRUE.equals(m.get("acceptTerms"));
            u.countryCode = "US";
            u.customerAdGuid = UUID.nameUUIDFromBytes(u.guid.getBytes(StandardCharsets.UTF_8)).toString();
            u.emailPrograms.addAll((List<String>) m.get("emailPrograms"));
            for (Map.Entry<String, Object> c : ((Map<String, Object>) m.get("clubs")).entrySet()) {
                Map<String, Object> cm = (Map<String, Object>) c.getValue();
                Enrolment e = new Enrolment();
                e.enrolled = Boolean.TRUE.equals(cm.get("enrolled"));
                e.date = str(cm, "date");
                for (Map.Entry<String, Object> g : ((Map<String, Object>) cm.get("values")).entrySet()) {
                    Map<Integer, String> vals = new LinkedHashMap<Integer, String>();
                    for (Map.Entry<String, Object> v : ((Map<String, Object>) g.getValue()).entrySet())
                        vals.put(Integer.valueOf(v.getKey()), String.valueOf(v.getValue()));
                    e.values.put(Integer.valueOf(g.getKey()), vals);
                }
                u.clubs.put(Integer.valueOf(c.getKey()), e);
            }
            users.put(u.guid, u);
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) us.get("social")) {
            Social s = new Social();
            s.provider = str(m, "provider");
            s.token = str(m, "token");
            s.email = str(m, "email");
            s.linkedGuid = (String) m.get("linked");
            social.add(s);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> load(String name) throws IOException {
        byte[] b = Files.readAllBytes(new File(dataDir, name).toPath());
        return (Map<String, Object>) Json.parse(new String(b, StandardCharsets.UTF_8));
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v == null) return "";
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    static double num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v;
    }

    public File dataDir() {
        return dataDir;
    }

    public String key(String name) {
        return keys.getProperty(name);
    }

    public String chainId() {
        return key("ChainID");
    }

    public String storeGroupId() {
        return key("StoreGroupID");
    }

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public static String date(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    public static Date daysFromNow(double days) {
        return new Date(System.currentTimeMillis() + (long) (days * 86400000L));
    }

    public static String money(double v) {
        return String.format(Locale.US, "$%.2f", v);
    }

    // ---- users ----

    public synchronized User findUser(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public synchronized User userByGuid(String guid) {
        return guid == null ? null : users.get(guid);
    }

    public synchronized User userByFsn(String fsn) {
        for (User u : users.values()) if (u.fsn.equals(fsn)) return u;
        return null;
    }

    public boolean checkPassword(User u, String password) {
        return u != null && password != null && u.password.equals(password);
    }

    /** Registers a user; null when the e-mail is taken. Makes the guid and, when none is given, a card number (FSN). */
    public synchronized User register(String email, String password, String first, String last) {
        if (findUser(email) != null) return null;
        User u = new User();
        u.guid = UUID.randomUUID().toString();
        u.email = email.trim();
        u.password = password;
        u.firstName = first == null ? "" : first;
        u.lastName = last == null ? "" : last;
        u.fsn = newCardNumber();
        u.customerAdGuid = UUID.randomUUID().toString();
        u.phone = u.address1 = u.address2 = u.city = u.region = u.zip = u.storeId = "";
        u.countryCode = "US";
        users.put(u.guid, u);
        return u;
    }

    /** A 12-digit UPC-A number with a valid check digit, unused so far. */
    synchronized String newCardNumber() {
        while (true) {
            StringBuilder b = new StringBuilder("4");
            for (int k = 0; k < 10; k++) b.append(RANDOM.nextInt(10));
            String s = b.append(Barcode.checkDigit(b.toString())).toString();
            if (userByFsn(s) == null) return s;
        }
    }

    public synchronized User findByExternal(String provider, String token) {
        Social s = social(provider, token);
        return s == null || s.linkedGuid == null ? null : users.get(s.linkedGuid);
    }

    public synchronized Social social(String provider, String token) {
        for (Social s : social) if (s.provider.equalsIgnoreCase(provider) && s.token.equals(token)) return s;
        return null;
    }

    // ---- sessions ----

    public synchronized Session newSession(String userGuid) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.secret = UUID.randomUUID().toString().replace("-", "");
        s.userGuid = userGuid == null ? "" : userGuid;
        sessions.put(s.token, s);
        return s;
    }

    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public synchronized Session sessionBySecret(String secret) {
        for (Session s : sessions.values()) if (s.secret.equals(secret)) return s;
        return null;
    }

    // ---- stores ----

    public List<Store> stores() {
        return stores;
    }

    public Store store(String storeId) {
        for (Store s : stores) if (s.id.equals(storeId) || s.pseudoId.equals(storeId)) return s;
        return null;
    }

    // ---- coupons ----

    public synchronized Set<String> clippedFor(String fsn) {
        Set<String> s = clipped.get(fsn);
        if (s == null) clipped.put(fsn, s = new LinkedHashSet<String>());
        return s;
    }

    // ---- shopping lists ----

    public synchronized List<ShoppingList> listsOf(String guid) {
        List<ShoppingList> l = lists.get(guid);
        if (l == null) lists.put(guid, l = new ArrayList<ShoppingList>());
        return l;
    }

    public synchronized ShoppingList list(String guid, String listId) {
        for (ShoppingList l : listsOf(guid)) if (l.id.equals(listId)) return l;
        return null;
    }

    public synchronized void mail(String kind, String from, String to, String subject, String text) {
        outbox.add(Json.obj("Kind", kind, "From", from, "To", to, "Subject", subject, "Text", text, "Date", new Date().toString()));
    }
}
