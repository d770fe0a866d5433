package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** App config (CFG-1), stores (STO-1..5), circulars (CIR-1..6), coupons (CPN-1..3), ad products (AD-1), error events, content. */
final class P2gEndpoints {
    private final StubServer server;
    private final State st;

    P2gEndpoints(StubServer server) {
        this.server = server;
        this.st = server.state();
    }

    static void register(HttpServer http, StubServer server) {
        final P2gEndpoints p = new P2gEndpoints(server);
        Http.handle(http, "/appconfig/", p::appConfig);
        Http.handle(http, "/stores/", p::stores);
        Http.handle(http, "/storetouser/", p::storeToUser);
        Http.handle(http, "/circulars/", p::circulars);
        Http.handle(http, "/coupons/", p::coupons);
        Http.handle(http, "/ad/", p::ad);
        Http.handle(http, "/errorevent/", p::errorEvent);
        Http.handle(http, "/content/", p::content);
    }

    // ---- CFG-1 ----

    @SuppressWarnings("unchecked")
    private void appConfig(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "AppConfigApiKey")) return;
        String[] p = Http.path(ex, "/appconfig/");
        List<String> names = (List<String>) st.appConfig.get("names");
        String name = p.length == 1 ? p[0] : null;
        if (name == null || !(names.contains(name) || name.equals(st.key("AppConfigName")))) {
            Http.send(ex, 404, "text/plain", "No app config named " + name);
            return;
        }
        Map<String, Object> settings = new LinkedHashMap<String, Object>((Map<String, Object>) st.appConfig.get("settings"));
        Map<String, Object> over = (Map<String, Object>) ((Map<String, Object>) st.appConfig.get("overrides")).get(name);
        if (over != null) settings.putAll(over);
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : settings.entrySet())
            out.add(Json.obj("Key", e.getKey(), "Data", String.valueOf(e.getValue()).replace("{base}", server.baseUrl())));
        Http.json(ex, 200, Json.str(Json.obj("AppConfig", out)));
    }

    // ---- STO-1..4 ----

    private void stores(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "StoreApiKey")) return;
        String[] p = Http.segments(ex, "/stores/");
        if (p.length < 4 || !p[0].equals("chain") || !p[1].equals(st.chainId())) {
            Http.send(ex, 404, "text/plain", "Unknown chain or path");
            return;
        }
        if (p[2].equalsIgnoreCase("storeid")) {
            State.Store s = st.store(p[3]);
            if (s == null) Http.send(ex, 404, "text/plain", "No store " + p[3]);
            else Http.json(ex, 200, Json.str(storeDetails(s)));
            return;
        }
        Map<String, String> seg = new LinkedHashMap<String, String>();
        for (int k = 2; k + 1 < p.length; k += 2) if (!p[k + 1].isEmpty()) seg.put(p[k].toLowerCase(), p[k + 1]);
        double[] centre = null;
        String city = null;
        if (seg.containsKey("latlong")) {
            String[] ll = seg.get("latlong").split(",");
            centre = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        } else if (seg.containsKey("postalcode")) {
            centre = place("postalCode", seg.get("postalcode"), null);
        } else if (seg.containsKey("city")) {
            city = seg.get("city");
            centre = place("city", city, seg.get("region"));
        } else {
            Http.send(ex, 400, "text/plain", "Unknown search");
            return;
        }
        boolean km = seg.containsKey("unit") && seg.get("unit").toLowerCase().startsWith("k");
        double radius = seg.containsKey("radius") ? Double.parseDouble(seg.get("radius")) : 20;
        String service = Http.query(ex).get("mwgservice");
        final Map<State.Store, Double> found = new LinkedHashMap<State.Store, Double>();
        for (State.Store s : st.stores()) {
            if (service != null && !service.isEmpty() && !offers(s, service)) continue;
            if (centre != null) {
                double d = distance(centre[0], centre[1], s.lat, s.lng, km);
                if (d <= radius) found.put(s, d);
            } else if (s.city.equalsIgnoreCase(city) && (seg.get("region") == null || s.region.equalsIgnoreCase(seg.get("region")))) {
                found.put(s, 0d);
            }
        }
        List<State.Store> sorted = new ArrayList<State.Store>(found.keySet());
        Collections.sort(sorted, new Comparator<State.Store>() {
            public int compare(State.Store a, State.Store b) {
                return Double.compare(found.get(a), found.get(b));
            }
        });
        int page = seg.containsKey("page") ? Math.max(1, Integer.parseInt(seg.get("page"))) : 1;
        int size = seg.containsKey("size") ? Math.max(1, Integer.parseInt(seg.get("size"))) : sorted.size();
        List<Object> out = new ArrayList<Object>();
        for (int k = (page - 1) * size; k < sorted.size() && k < page * size; k++) {
            State.Store s = sorted.get(k);
            Map<String, Object> m = storeSummary(s);
            m.put("Distance", Math.round(found.get(s) * 100) / 100.0);
            out.add(m);
        }
        if (out.isEmpty()) Http.send(ex, 404, "text/plain", "No stores found");
        else Http.json(ex, 200, Json.str(Json.obj("Stores", out)));
    }

    private double[] place(String field, String value, String region) {
        for (Map<String, Object> pl : st.places)
            if (State.str(pl, field).equalsIgnoreCase(value) && (region == null || State.str(pl, "region").equalsIgnoreCase(region)))
                return new double[] {State.num(pl, "lat"), State.num(pl, "lng")};
        for (State.Store s : st.stores())
            if ((field.equals("postalCode") ? s.zip : s.city).equalsIgnoreCase(value)) return new double[] {s.lat, s.lng};
        return null;
    }

    private static boolean offers(State.Store s, String service) {
        if (service.equalsIgnoreCase("S2GSisterStore")) return s.sisterStoreId != null;
        for (String x : s.services) if (x.equalsIgnoreCase(service)) return true;
        return false;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2, boolean km) {
        double r = km ? 6371.0 : 3958.8;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private String strid(String storeId) {
        String c = st.chainId();
        return (c != null && c.matches("[0-9a-zA-Z]{4}") ? c : "STOR") + storeId;
    }

    private List<Object> mwgServices(State.Store s) {
        List<Object> l = new ArrayList<Object>();
        String details = server.baseUrl() + "stores/chain/" + st.chainId() + "/storeid/";
        for (String name : s.services)
            l.add(Json.obj("ServiceName", name, "Uri", name.equalsIgnoreCase("Shop2Gro") ? server.baseUrl() + "s2g/" : details + s.id));
        if (s.sisterStoreId != null)
            l.add(Json.obj("ServiceName", "S2GSisterStore", "Uri", details + s.sisterStoreId + "?strid=" + strid(s.sisterStoreId)));
        return l;
    }

    private Map<String, Object> address(State.Store s) {
        return Json.obj("Address1", s.address1, "City", s.city, "State", s.region, "PostalCode", s.zip);
    }

    private Map<String, Object> storeSummary(State.Store s) {
        return Json.obj("ChainId", st.chainId(), "StoreId", s.id, "PseudoStoreId", s.pseudoId, "Name", s.name, "Schedule", s.schedule,
                "Phone", s.phone, "Latitude", s.lat, "Longitude", s.lng, "Address", address(s), "MwgServices", mwgServices(s));
    }

    private Map<String, Object> storeDetails(State.Store s) {
        List<Object> services = new ArrayList<Object>();
        List<Object> sections = new ArrayList<Object>();
        sections.add(Json.obj("TypeIdentifier", "Store", "Name", s.name, "Schedule", s.schedule, "Phone", s.phone,
                "Address", address(s), "Latitude", s.lat, "Longitude", s.lng));
        for (String d : s.departments) {
            services.add(Json.obj("Name", d));
            sections.add(Json.obj("TypeIdentifier", "Department", "Name", d, "Schedule", s.schedule, "Phone", s.phone));
        }
        return Json.obj("ChainId", st.chainId(), "StoreId", s.id, "PseudoStoreId", s.pseudoId, "Services", services,
                "MwgServices", mwgServices(s), "Sections", sections);
    }

    // ---- STO-5 ----

    private void storeToUser(HttpExchange ex) throws Exception {
        String[] p = Http.path(ex, "/storetouser/");
        if (p.length != 6 || !p[1].equals(st.chainId())) {
            Http.send(ex, 404, "text/plain", "Unknown path");
            return;
        }
        State.Store s = st.store(p[3]);
        State.User u = st.userByGuid(p[5]);
        if (s == null || u == null) {
            Http.send(ex, 404, "text/plain", s == null ? "No such store" : "No such user");
            return;
        }
        synchronized (st) {
            u.storeId = s.id;
        }
        Http.send(ex, 200, "text/plain", "Store " + s.id + " mapped to user " + u.guid);
    }

    // ---- CIR-1..6 ----

    private static Date day(double offset, boolean end) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
        c.set(Calendar.MINUTE, end ? 59 : 0);
        c.set(Calendar.SECOND, end ? 59 : 0);
        c.add(Calendar.DAY_OF_MONTH, (int) offset);
        return c.getTime();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> circularsFor(String storeId) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        Date now = new Date();
        for (Map<String, Object> c : State.maps(st.circulars, "circulars"))
            if (((List<String>) c.get("stores")).contains(storeId) && !day(State.num(c, "startOffsetDays"), false).after(now)
                    && !day(State.num(c, "endOffsetDays"), true).before(now)) r.add(c);
        return r;
    }

    String categoryName(Object id) {
        for (Map<String, Object> c : State.maps(st.circulars, "categories"))
            if (State.str(c, "id").equals(String.valueOf(id).replace(".0", ""))) return State.str(c, "name");
        return "";
    }

    /** Circular item by id (children included) with its circular, or null. */
    Object[] findItem(String itemId) {
        for (Map<String, Object> c : State.maps(st.circulars, "circulars"))
            for (Map<String, Object> pg : State.maps(c, "pages"))
                for (Map<String, Object> it : State.maps(pg, "items")) {
                    if (State.str(it, "id").equals(itemId)) return new Object[] {it, c};
                    for (Map<String, Object> ch : State.maps(it, "children"))
                        if (State.str(ch, "id").equals(itemId)) return new Object[] {ch, c};
                }
        return null;
    }

    String img(String kind, Object id) {
        return server.baseUrl() + "content/img/" + kind + "/" + id + ".png";
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> itemJson(Map<String, Object> it, Map<String, Object> circ) {
        Date start = day(State.num(circ, "startOffsetDays"), false), end = day(State.num(circ, "endOffsetDays"), true);
        Map<String, Object> m = Json.obj("Id", (long) State.num(it, "id"), "Title", State.str(it, "title"), "Brand", State.str(it, "brand"),
                "Description", State.str(it, "description"), "CategoryId", (long) State.num(it, "categoryId"),
                "CategoryName", categoryName(it.get("categoryId")), "ImageFile", img("item", State.str(it, "id")),
                "ThumbnailFile", img("thumb", State.str(it, "id")), "PriceString", State.str(it, "price"),
                "ItemType", State.str(it, "type"), "StartDate", State.date(start, "yyyy-MM-dd'T'HH:mm:ss"),
                "EndDate", State.date(end, "yyyy-MM-dd'T'HH:mm:ss"), "DisplayEndDateShort", State.date(end, "M/d"),
                "InternationalStartDate", State.date(start, "yyyy-MM-dd HH:mm:ss Z"),
                "InternationalEndDate", State.date(end, "yyyy-MM-dd HH:mm:ss Z"));
        List<Object> area = (List<Object>) it.get("area");
        if (area != null)
            m.put("AreaCoordinates", Json.obj("Top", area.get(0), "Left", area.get(1), "Bottom", area.get(2), "Right", area.get(3)));
        List<Object> kids = new ArrayList<Object>();
        for (Map<String, Object> ch : State.maps(it, "children")) kids.add(itemJson(ch, circ));
        m.put("ChildItems", kids);
        return m;
    }

    /** Every orderable item (children replace their parent) of the store's current circulars. */
    private List<Map<String, Object>> flatItems(String storeId) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : circularsFor(storeId))
            for (Map<String, Object> pg : State.maps(c, "pages"))
                for (Map<String, Object> it : State.maps(pg, "items")) {
                    List<Map<String, Object>> kids = State.maps(it, "children");
                    for (Map<String, Object> x : kids.isEmpty() ? Collections.singletonList(it) : kids) {
                        Map<String, Object> j = itemJson(x, c);
                        r.add(j);
                    }
                }
        return r;
    }

    private void circulars(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "CircularApiKey")) return;
        String[] p = Http.path(ex, "/circulars/");
        if (p.length < 4 || !p[0].equals("chain") || !p[1].equals(st.chainId()) || !p[2].equals("store") || st.store(p[3]) == null) {
            Http.send(ex, 404, "text/plain", "Unknown chain or store");
            return;
        }
        String store = st.store(p[3]).id;
        List<Map<String, Object>> current = circularsFor(store);
        if (p.length == 4) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : current) {
                Date start = day(State.num(c, "startOffsetDays"), false), end = day(State.num(c, "endOffsetDays"), true);
                out.add(Json.obj("Id", State.str(c, "id"), "ImageFile", img("circular", State.str(c, "id")), "Title", State.str(c, "title"),
                        "Thumbnail", img("thumb", State.str(c, "id")), "RunDate", Json.obj("DisplayEndDateShort", State.date(end, "M/d"),
                                "InternationalStartDate", State.date(start, "yyyy-MM-dd HH:mm:ss Z"))));
            }
            Http.json(ex, 200, Json.str(out));
            return;
        }
        if (p.length == 5 && p[4].equals("categories")) {
            Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
            for (Map<String, Object> it : flatItems(store)) {
                Long id = (Long) it.get("CategoryId");
                counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
            }
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : State.maps(st.circulars, "categories")) {
                Long id = (long) State.num(c, "id");
                if (counts.containsKey(id)) out.add(Json.obj("Id", id, "ItemCount", counts.get(id), "Name", State.str(c, "name")));
            }
            Http.json(ex, 200, Json.str(out));
            return;
        }
        if (p.length == 7 && p[4].equals("category") && p[6].equals("items")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> it : flatItems(store)) if (String.valueOf(it.get("CategoryId")).equals(p[5])) out.add(it);
            Http.json(ex, 200, Json.str(out));
            return;
        }
        Map<String, Object> circ = null;
        for (Map<String, Object> c : current) if (State.str(c, "id").equals(p[4])) circ = c;
        if (circ == null) {
            Http.send(ex, 404, "text/plain", "No current circular " + p[4] + " for store " + store);
            return;
        }
        if (p.length == 6 && p[5].equals("pages")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> pg : State.maps(circ, "pages"))
                out.add(Json.obj("Id", (long) State.num(pg, "id"), "ImageFile", img("page", State.str(pg, "id")),
                        "ImageHeight", (long) State.num(pg, "height"), "ImageWidth", (long) State.num(pg, "width"),
                        "Number", (long) State.num(pg, "number"), "Title", State.str(pg, "title")));
            Http.json(ex, 200, Json.str(Json.obj("Pages", out)));
            return;
        }
        if (p.length == 8 && p[5].equals("pages") && p[7].equals("items")) {
            for (Map<String, Object> pg : State.maps(circ, "pages"))
                if (State.str(pg, "number").equals(p[6])) {
                    List<Object> items = new ArrayList<Object>();
                    for (Map<String, Object> it : State.maps(pg, "items")) items.add(itemJson(it, circ));
                    Http.json(ex, 200, Json.str(Json.obj("Id", State.str(pg, "id"), "Items", items)));
                    return;
                }
            Http.send(ex, 404, "text/plain", "No page " + p[6]);
            return;
        }
        if (p.length == 7 && p[5].equals("items")) {
            Object[] found = findItem(p[6]);
            if (found == null || found[1] != circ) Http.send(ex, 404, "text/plain", "No item " + p[6]);
            else Http.json(ex, 200, Json.str(itemJson((Map<String, Object>) found[0], circ)));
            return;
        }
        Http.send(ex, 404, "text/plain", "Unknown path");
    }

    // ---- CPN-1..3 ----

    static boolean expired(Map<String, Object> c) {
        return State.num(c, "expiresOffsetDays") < 0;
    }

    @SuppressWarnings("unchecked")
    static String couponXml(Map<String, Object> c, boolean clipped, boolean listForm, String imgBase) {
        Map<String, Object> cat = (Map<String, Object>) c.get("category");
        String category = listForm ? Xml.el("CouponCategory", Xml.t("Id", State.str(cat, "id")))
                : Xml.el("Category", Xml.t("Id", State.str(cat, "id")), Xml.t("Name", State.str(cat, "name")));
        return Xml.el("Coupon", Xml.t("Id", State.str(c, "id")), Xml.t("Name", State.str(c, "name")), Xml.t("Brand", State.str(c, "brand")),
                Xml.t("Description", State.str(c, "description")), Xml.t("Disclaimer", State.str(c, "disclaimer")),
                Xml.t("Image", imgBase + State.str(c, "id") + ".png"), Xml.t("IsRemovable", State.str(c, "removable")),
                Xml.t("State", clipped ? "Clipped" : "Available"), Xml.t("Summary", State.str(c, "summary")),
                Xml.t("Target", State.str(c, "target")), Xml.t("Value", String.format(java.util.Locale.US, "%.2f", State.num(c, "value"))),
                Xml.t("Vendor", State.str(c, "vendor")),
                Xml.t("ExpirationDate", State.date(day(State.num(c, "expiresOffsetDays"), true), "yyyy-MM-dd'T'HH:mm:ss")), category);
    }

    private void coupons(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "CouponsApiKey")) return;
        String[] p = Http.path(ex, "/coupons/");
        if (p.length == 0 || !p[0].equals(st.chainId())) {
            Http.send(ex, 404, "text/plain", "Unknown chain");
            return;
        }
        String fsn = p.length >= 3 && p[1].equals("fsn") ? p[2] : Http.method(ex).equals("PUT") && p.length == 2 ? p[1] : null;
        if (fsn != null && st.userByFsn(fsn) == null) {
            Http.send(ex, 404, "text/plain", "Unknown card " + fsn);
            return;
        }
        if (Http.method(ex).equals("PUT")) {
            if (p.length != 2) {
                Http.send(ex, 404, "text/plain", "Unknown path");
                return;
            }
            Document d = Xml.parse(Http.body(ex));
            String id = d == null ? null : Xml.text(d.getDocumentElement(), "CouponId");
            Map<String, Object> coupon = null;
            for (Map<String, Object> c : State.maps(st.coupons, "coupons")) if (State.str(c, "id").equals(id)) coupon = c;
            if (coupon == null) {
                Http.send(ex, d == null ? 400 : 404, "text/plain", "Unknown coupon " + id);
            } else if (expired(coupon)) {
                Http.send(ex, 400, "text/plain", "Coupon " + id + " has expired");
            } else {
                synchronized (st) {
                    st.clippedFor(fsn).add(id);
                }
                Http.xml(ex, 200, Xml.el("Coupons", Xml.el("Coupon", Xml.t("CouponId", id), Xml.t("State", "Clipped"))));
            }
            return;
        }
        Set<String> clipped = fsn == null ? Collections.<String>emptySet() : st.clippedFor(fsn);
        if (p.length == 4 && p[3].equals("value")) {
            double total = 0;
            for (Map<String, Object> c : State.maps(st.coupons, "coupons"))
                if (clipped.contains(State.str(c, "id")) && !expired(c)) total += State.num(c, "value");
            Http.xml(ex, 200, Xml.el("CouponsValue", Xml.t("ValueFormatted", State.money(total)),
                    Xml.t("Value", String.format(java.util.Locale.US, "%.2f", total))));
            return;
        }
        if (p.length != 1 && p.length != 3) {
            Http.send(ex, 404, "text/plain", "Unknown path");
            return;
        }
        boolean availableOnly = "available".equalsIgnoreCase(Http.query(ex).get("filterBy"));
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> c : State.maps(st.coupons, "coupons")) {
            boolean on = clipped.contains(State.str(c, "id"));
            if (expired(c) || (availableOnly && on)) continue;
            b.append(couponXml(c, on, false, server.baseUrl() + "content/img/coupon/"));
        }
        Http.xml(ex, 200, Xml.el("CouponsResponse", Xml.el("Coupons", b.toString())));
    }

    // ---- AD-1 ----

    @SuppressWarnings("unchecked")
    private void ad(HttpExchange ex) throws Exception {
        String key = st.key("AdApiKey"), got = Http.header(ex, "Authorization");
        if (key != null && got != null && !key.equals(got)) {
            Http.send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String[] p = Http.path(ex, "/ad/");
        Map<String, String> q = Http.query(ex);
        String acid = p.length > 0 ? p[0] : q.get("acid");
        String store = p.length > 2 && p[1].equals("store") ? p[2] : q.get("store");
        Map<String, Object> ad = acid == null ? null : (Map<String, Object>) ((Map<String, Object>) st.ads.get("ads")).get(acid);
        List<String> stores = ad == null ? null : (List<String>) ad.get("stores");
        if (ad == null || (store != null && !stores.isEmpty() && !stores.contains(store))) {
            Http.send(ex, 404, "text/plain", "No ad products for " + acid + " at store " + store);
            return;
        }
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> m : State.maps(ad, "products"))
            b.append(Xml.el("Product", Xml.t("Id", State.str(m, "id")), Xml.t("Brand", State.str(m, "brand")), Xml.t("Name", State.str(m, "name")),
                    Xml.t("Description", State.str(m, "description")), Xml.t("CategoryId", State.str(m, "categoryId")),
                    Xml.t("SImage", img("thumb", State.str(m, "id"))), Xml.t("LImage", img("item", State.str(m, "id")))));
        Http.xml(ex, 200, Xml.el("Products", b.toString()));
    }

    // ---- LOG-1/2 ----

    private void errorEvent(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "ErrorEventApiKey")) return;
        String[] p = Http.path(ex, "/errorevent/");
        if (Http.method(ex).equals("GET")) {
            StringBuilder b = new StringBuilder();
            synchronized (st) {
                for (Map<String, Object> e : st.events)
                    b.append(Xml.el("Event", Xml.t("Level", e.get("Level")), Xml.t("EventId", e.get("EventId")), Xml.t("Sdn", e.get("Sdn")),
                            Xml.t("LogData", e.get("LogData"))));
            }
            Http.xml(ex, 200, Xml.el("Events", b.toString()));
            return;
        }
        String body = Http.body(ex);
        Document d = Xml.parse(body);
        if (p.length == 0 || !(p[0].equals("info") || p[0].equals("error")) || d == null || !d.getDocumentElement().getTagName().equals("Log")) {
            Http.send(ex, 400, "text/plain", "Expected POST info/{eventId} or error with a <Log> body");
            return;
        }
        String data = Xml.text(d.getDocumentElement(), "LogData");
        synchronized (st) {
            st.events.add(Json.obj("Level", p[0], "EventId", p.length > 1 ? p[1] : "", "Sdn", Http.query(ex).get("sdn"),
                    "LogData", data == null ? "" : data, "Body", body));
        }
        Http.send(ex, 201, null, null);
    }

    // ---- BAR-1 and images ----

    private void content(HttpExchange ex) throws Exception {
        String[] p = Http.path(ex, "/content/");
        if (p.length == 5 && p[0].equalsIgnoreCase("Barcode") && p[1].equalsIgnoreCase("upca")) {
            String modules = Barcode.upca(p[2]);
            int w = Integer.parseInt(p[3]), h = Integer.parseInt(p[4]);
            if (modules == null || w < 113 || h < 1 || w > 4000 || h > 4000) {
                Http.send(ex, 400, "text/plain", "Not a UPC-A number or size: " + p[2]);
                return;
            }
            Http.sendBytes(ex, 200, "image/png", Barcode.png(modules, w, h));
            return;
        }
        if (p.length >= 2 && p[0].equals("img")) {
            int w = p[1].equals("circular") ? 300 : 100, h = p[1].equals("circular") ? 420 : 100;
            // a page's image has the page's own size: its items' AreaCoordinates are in its pixels
            for (Map<String, Object> c : State.maps(st.circulars, "circulars"))
                for (Map<String, Object> pg : State.maps(c, "pages"))
                    if (p[1].equals("page") && p[p.length - 1].equals(State.str(pg, "id") + ".png")) {
                        w = (int) State.num(pg, "width");
                        h = (int) State.num(pg, "height");
                    }
            Http.sendBytes(ex, 200, "image/png", Barcode.plain(w, h, 160 + Math.abs(p[p.length - 1].hashCode() % 60)));
            return;
        }
        if (p.length == 2 && p[0].equals("pages")) {
            Http.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + Xml.esc(p[1]) + "</title></head><body><h1>"
                    + Xml.esc(p[1]) + "</h1><p>" + Xml.esc(st.chainId()) + " web page stand-in</p></body></html>");
            return;
        }
        Http.send(ex, 404, "text/plain", "Not found");
    }
}
