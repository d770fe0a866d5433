package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.S2gCatalog.Entry;
import stubserver.S2gCatalog.Prod;

/**
 * Stands in for the online-shopping ("s2g") services: the services entry and every link it hands out (catalogue, cart,
 * saved lists, checkout, payment, orders), the s2g address book (USR-9/10) and the scan look-up (SCAN-1). State is kept
 * per signed-in user, or per token for anonymous sessions.
 */
public final class S2gEndpoints {
    private S2gEndpoints() {}

    static final class Owner {
        String cartId, comments = "", storeId;
        boolean subs = true;
        final List<Entry> cart = new ArrayList<Entry>();
        final Map<String, String> listNames = new LinkedHashMap<String, String>();
        final Map<String, List<Entry>> lists = new LinkedHashMap<String, List<Entry>>();
        final List<S2gCheckout.Order> orders = new ArrayList<S2gCheckout.Order>();
        S2gCheckout.Co co = new S2gCheckout.Co();
    }

    static final class Shop {
        final StubServer s;
        final S2gCatalog cat;
        final S2gCheckout checkout;
        final Map<String, Owner> owners = new HashMap<String, Owner>();
        final Map<String, S2gCheckout.Book> books = new HashMap<String, S2gCheckout.Book>();
        int seq = 1;

        Shop(StubServer s) {
            this.s = s;
            cat = new S2gCatalog(s.state().dataDir());
            checkout = new S2gCheckout(this);
        }

        String next() { return String.valueOf(seq++); }

        String base() { return s.baseUrl(); }

        Owner owner(String key) {
            Owner o = owners.get(key);
            if (o == null) {
                o = new Owner();
                o.cartId = "C" + next();
                owners.put(key, o);
            }
            return o;
        }
    }

    private static final Map<StubServer, Shop> SHOPS = Collections.synchronizedMap(new IdentityHashMap<StubServer, Shop>());

    static String key(State.Session se) {
        return se.userGuid == null || se.userGuid.isEmpty() ? "t:" + se.token : "u:" + se.userGuid;
    }

    /** An anonymous session was signed in (AUTH-3): its cart, lists and orders join the user's. */
    static void signedIn(StubServer s, String token, String guid) {
        Shop shop = SHOPS.get(s);
        if (shop == null) return;
        synchronized (shop) {
            Owner from = shop.owners.remove("t:" + token);
            if (from == null) return;
            Owner to = shop.owner("u:" + guid);
            for (Entry e : from.cart) addLine(to, e.p, e.qty, e.note, e.name, e.size, shop);
            to.listNames.putAll(from.listNames);
            to.lists.putAll(from.lists);
            to.orders.addAll(from.orders);
            if (to.storeId == null) to.storeId = from.storeId;
        }
    }

    public static void register(HttpServer server, final StubServer s) {
        final Shop shop = new Shop(s);
        SHOPS.put(s, shop);
        Http.handle(server, "/s2g/", new Http.Handler() {
            public void handle(HttpExchange ex) throws Exception {
                String[] p = Http.path(ex, "/s2g/");
                if (p.length == 2 && p[0].equals("images")) {
                    image(ex, p[1]);
                    return;
                }
                if (p.length == 2 && p[0].equals("paymentvendor")) {
                    synchronized (shop) {
                        shop.checkout.vendorPage(ex, p[1]);
                    }
                    return;
                }
                State.Session se = AuthEndpoints.session(ex, s);
                if (se == null) return;
                synchronized (shop) {
                    route(ex, shop, shop.owner(key(se)), p, Http.method(ex), se);
                }
            }
        });
        Http.handle(server, "/users/userid/", new Http.Handler() {
            public void handle(HttpExchange ex) throws Exception {
                if (!Http.requireKey(ex, "UserApiKey")) return;
                synchronized (shop) {
                    shop.checkout.addressBook(ex, Http.path(ex, "/users/userid/"));
                }
            }
        });
        Http.handle(server, "/productscan/", new Http.Handler() {
            public void handle(HttpExchange ex) throws Exception {
                String[] p = Http.path(ex, "/productscan/");
                if (AuthEndpoints.session(ex, s) == null) return;
                Prod pr = p.length == 4 && p[0].equals("store") && (p[2].equals("sku") || p[2].equals("upc")) ? shop.cat.bySku(p[3]) : null;
                if (pr == null) {
                    Http.send(ex, 204, null, null);
                    return;
                }
                String b = shop.base();
                Http.json(ex, 200, Json.str(Collections.singletonList(Json.obj("SKU", pr.sku, "SearchedSKU", p[3], "ProductId", pr.id,
                        "ProductName", pr.name, "Brand", pr.brand, "Size", pr.size, "Description", pr.description,
                        "Price", String.format(java.util.Locale.US, "%.2f", pr.price),
                        "ImageLinks", S2gCatalog.links("Large", b + "s2g/images/" + pr.id + ".png"),
                        "Links", S2gCatalog.links("self", b + "s2g/products/" + pr.id)))));
            }
        });
    }

    static void notFound(HttpExchange ex) throws IOException {
        AuthEndpoints.error(ex, 404, "No such resource.");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> bodyObject(HttpExchange ex) throws IOException {
        String b = Http.body(ex);
        try {
            Object o = b.trim().isEmpty() ? null : Json.parse(b);
            return o instanceof Map ? (Map<String, Object>) o : Json.obj("Items", o);
        } catch (RuntimeException e) {
            return new HashMap<String, Object>();
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void route(HttpExchange ex, Shop shop, Owner o, String[] p, String m, State.Session se) throws IOException {
        String b = shop.base();
        String what = p.length == 0 ? "entry" : p[0];
        Map<String, String> q = Http.query(ex);
        boolean get = m.equals("GET");
        if (what.equals("entry") && get) {
            if (q.get("storeid") != null && !q.get("storeid").isEmpty()) o.storeId = q.get("storeid");
            Http.json(ex, 200, Json.str(Json.obj("Links", S2gCatalog.links(
                    "products.search", b + "s2g/products", "products.suggest", b + "s2g/products/suggest",
                    "product.sku", b + "s2g/products/sku/{sku}?isMember=true", "categories", b + "s2g/categories",
                    "categories.special", b + "s2g/categories/special", "cart", b + "s2g/cart", "cart.merge", b + "s2g/cart/merge",
                    "list.past-purchases", b + "s2g/lists/past-purchases", "list.lists", b + "s2g/lists", "orders", b + "s2g/orders",
                    "payments", b + "s2g/payments/{fulfillmenttype}", "checkout", b + "s2g/checkout",
                    "fulfillments", b + "s2g/fulfillments"))));
        } else if (what.equals("categories") && get) {
            boolean special = p.length > 1 && p[1].equals("special");
            int i = special ? 2 : 1;
            Integer parent = p.length > i ? Integer.valueOf(S2gCatalog.intParam(p[i], -1)) : null;
            if (parent != null && shop.cat.cat(parent) == null) notFound(ex);
            else Http.json(ex, 200, Json.str(shop.cat.categories(parent, special, b)));
        } else if (what.equals("products") && get) {
            products(ex, shop, p, q);
        } else if (what.equals("cart")) {
            cart(ex, shop, o, p, m, se);
        } else if (what.equals("lists")) {
            lists(ex, shop, o, p, m, q);
        } else if (!shop.checkout.route(ex, o, p, m, q)) {
            notFound(ex);
        }
    }

    private static void products(HttpExchange ex, Shop shop, String[] p, Map<String, String> q) throws IOException {
        S2gCatalog c = shop.cat;
        if (p.length == 1) {
            Http.json(ex, 200, Json.str(c.listing(c.select(q), q, shop.base())));
        } else if (p.length == 2 && p[1].equals("suggest")) {
            Http.json(ex, 200, Json.str(Json.obj("Suggestions", c.suggest(q.get("q"), S2gCatalog.intParam(q.get("take"), 10)))));
        } else {
            Prod pr = p.length == 3 && p[1].equals("sku") ? c.bySku(p[2]) : c.prod(p[1]);
            if (pr == null) {
                AuthEndpoints.error(ex, 404, "We could not find that product.");
            } else if (p.length == 3 && p[2].equals("nutrition")) {
                if (pr.nutrition == null) notFound(ex);
                else Http.sendBytes(ex, 200, "text/html; charset=ISO-8859-1", ("<html><body>" + pr.nutrition + "</body></html>").getBytes("ISO-8859-1"));
            } else {
                Http.json(ex, 200, Json.str(c.json(pr, null, shop.base(), true)));
            }
        }
    }

    static Entry addLine(Owner o, Prod p, int qty, String note, String name, String size, Shop shop) {
        for (Entry e : o.cart) {
            if (p != null && e.p == p) {
                e.qty += qty;
                return null;
            }
        }
        Entry e = new Entry(p, qty);
        e.id = "L" + shop.next();
        e.note = note == null ? "" : note;
        e.name = name;
        e.size = size;
        o.cart.add(e);
        return e;
    }

    static double total(List<Entry> lines) {
        double t = 0;
        for (Entry e : lines) if (e.p != null) t += e.p.price * e.qty;
        return t;
    }

    static int count(List<Entry> lines) {
        int n = 0;
        for (Entry e : lines) n += e.qty;
        return n;
    }

    private static Entry line(Owner o, String id) {
        for (Entry e : o.cart) if (e.id.equals(id)) return e;
        return null;
    }

    private static int qty(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        return S2gCatalog.intParam(v == null ? null : v.toString(), -1);
    }

    private static void cart(HttpExchange ex, Shop shop, Owner o, String[] p, String m, State.Session se) throws IOException {
        String b = shop.base();
        String sub = p.length > 1 ? p[1] : "";
        if (sub.isEmpty() && m.equals("GET")) {
            String accept = Http.header(ex, "Accept");
            Map<String, Object> summary = Json.obj("TotalPrice", S2gCatalog.money(total(o.cart)), "TotalQuantity", count(o.cart));
            if (accept != null && accept.contains("summary")) {
                Http.json(ex, 200, Json.str(summary));
                return;
            }
            List<Object> items = new ArrayList<Object>();
            for (Entry e : o.cart) items.add(shop.cat.json(e.p, e, b, false));
            Map<String, Object> c = Json.obj("Id", o.cartId, "Items", items, "Links", S2gCatalog.links("self", b + "s2g/cart",
                    "comments", b + "s2g/cart/comments", "substitutions", b + "s2g/cart/substitutions", "checkout", b + "s2g/checkout"));
            c.putAll(summary);
            Http.json(ex, 200, Json.str(c));
        } else if (sub.isEmpty() && m.equals("POST")) {
            Map<String, Object> in = bodyObject(ex);
            int n = qty(in.get("Quantity"));
            boolean free = "userdefined".equalsIgnoreCase(String.valueOf(in.get("ItemType")));
            Prod pr = free ? null : shop.cat.prod(String.valueOf(in.get("ItemKey")));
            if (!free && pr == null) pr = shop.cat.bySku(String.valueOf(in.get("ItemKey")));
            if (n < 1) AuthEndpoints.error(ex, 400, "The quantity must be at least 1.");
            else if (free && (in.get("Name") == null || in.get("Name").toString().trim().isEmpty())) AuthEndpoints.error(ex, 400, "Enter a name for the item.");
            else if (!free && pr == null) AuthEndpoints.error(ex, 404, "This item is no longer available.");
            else {
                Entry e = addLine(o, pr, n, (String) in.get("Notes"), (String) in.get("Name"), (String) in.get("Size"), shop);
                if (e == null) Http.send(ex, 205, null, null);   // merged into a line already there: the client reloads the cart
                else Http.json(ex, 201, Json.str(shop.cat.json(e.p, e, b, false)));
            }
        } else if (sub.isEmpty() && m.equals("DELETE")) {
            o.cart.clear();
            Http.send(ex, 204, null, null);
        } else if (sub.equals("merge") && m.equals("POST")) {
            Object token = bodyObject(ex).get("Token");
            State.Session from = token == null ? null : shop.s.state().session(token.toString());
            if (from == null || from == se) AuthEndpoints.error(ex, 400, "Nothing to merge.");
            else {
                Owner f = shop.owners.remove(key(from));
                if (f != null && f != o) for (Entry e : f.cart) addLine(o, e.p, e.qty, e.note, e.name, e.size, shop);
                Http.send(ex, 204, null, null);
            }
        } else if (sub.equals("items") && p.length == 3) {
            Entry e = line(o, p[2]);
            if (e == null) notFound(ex);
            else if (m.equals("DELETE")) {
                o.cart.remove(e);
                Http.send(ex, 204, null, null);
            } else if (m.equals("PUT")) {
                Map<String, Object> in = bodyObject(ex);
                int n = qty(in.get("Quantity"));
                if (in.get("Note") != null) e.note = in.get("Note").toString();
                if (n < 0) AuthEndpoints.error(ex, 400, "The quantity must be at least 1.");
                else if (n == 0) {
                    o.cart.remove(e);
                    Http.send(ex, 205, null, null);
                } else {
                    e.qty = n;
                    Http.json(ex, 200, Json.str(shop.cat.json(e.p, e, b, false)));
                }
            } else notFound(ex);
        } else if (sub.equals("comments")) {
            if (m.equals("GET")) Http.json(ex, 200, Json.str(Json.obj("Comments", o.comments)));
            else {
                Object c = bodyObject(ex).get("Comments");
                o.comments = c == null ? "" : c.toString();
                Http.send(ex, 204, null, null);
            }
        } else if (sub.equals("substitutions")) {
            if (m.equals("GET")) {
                Http.json(ex, 200, Json.str(Json.obj("AllowsSubstitutions", o.subs, "SubstitutionsPolicy",
                        "If an item is out of stock we pick the closest match at the same or a lower price.",
                        "WorkflowLinks", shop.checkout.workflow())));
            } else {
                Object v = bodyObject(ex).get("AllowsSubstitutions");
                if (!(v instanceof Boolean)) AuthEndpoints.error(ex, 400, "AllowsSubstitutions must be true or false.");
                else {
                    o.subs = (Boolean) v;
                    Http.send(ex, 204, null, null);
                }
            }
        } else notFound(ex);
    }

    private static Map<String, Object> listJson(String id, String name, String b) {
        return Json.obj("Id", id, "Name", name, "Links", S2gCatalog.links("self", b + "s2g/lists/" + id));
    }

    @SuppressWarnings("unchecked")
    private static void lists(HttpExchange ex, Shop shop, Owner o, String[] p, String m, Map<String, String> q) throws IOException {
        String b = shop.base();
        if (p.length == 1 && m.equals("GET")) {
            List<Object> l = new ArrayList<Object>();
            for (Map.Entry<String, String> e : o.listNames.entrySet()) l.add(listJson(e.getKey(), e.getValue(), b));
            Http.json(ex, 200, Json.str(Json.obj("Lists", l)));
        } else if (p.length == 1 && m.equals("POST")) {
            Object n = bodyObject(ex).get("Name");
            String name = n == null ? "" : n.toString().trim();
            if (name.isEmpty()) AuthEndpoints.error(ex, 400, "Enter a name for the list.");
            else if (o.listNames.containsValue(name)) AuthEndpoints.error(ex, 400, "You already have a list named " + name + ".");
            else {
                String id = "S" + shop.next();
                o.listNames.put(id, name);
                o.lists.put(id, new ArrayList<Entry>());
                Http.json(ex, 201, Json.str(listJson(id, name, b)));
            }
        } else if (p.length == 2 && p[1].equals("past-purchases") && m.equals("GET")) {
            List<Entry> bought = new ArrayList<Entry>();
            int days = 0;
            for (String v : S2gCatalog.chosen(q)) if (v.startsWith("days-")) days = Math.max(days, S2gCatalog.intParam(v.substring(5), 0));
            for (S2gCheckout.Order r : o.orders) {
                if (r.cancelled || days > 0 && System.currentTimeMillis() - r.placed.getTime() > days * 86400000L) continue;
                for (Entry e : r.lines) {
                    if (e.p == null) continue;
                    Entry have = null;
                    for (Entry x : bought) if (x.p == e.p) have = x;
                    if (have == null) bought.add(new Entry(e.p, e.qty));
                    else have.qty += e.qty;
                }
            }
            Http.json(ex, 200, Json.str(shop.cat.listing(bought, q, b, true)));
        } else if (p.length == 2 && o.lists.containsKey(p[1])) {
            List<Entry> items = o.lists.get(p[1]);
            if (m.equals("GET")) Http.json(ex, 200, Json.str(shop.cat.listing(items, q, b)));
            else if (m.equals("POST")) {
                Object in = bodyObject(ex).get("Items");
                List<Entry> add = new ArrayList<Entry>();
                if (in instanceof List) {
                    for (Object x : (List<Object>) in) {
                        if (!(x instanceof Map)) continue;
                        Map<String, Object> it = (Map<String, Object>) x;
                        Object code = it.get("Sku") != null ? it.get("Sku") : it.get("ItemKey");
                        Prod pr = code == null ? null : shop.cat.bySku(code.toString());
                        if (pr == null) {
                            AuthEndpoints.error(ex, 400, "Unknown item " + code + ".");
                            return;
                        }
                        add.add(new Entry(pr, Math.max(1, qty(it.get("Quantity")))));
                    }
                } else {
                    // no item list: the list is filled from the cart, or from the order just placed
                    List<Entry> from = !o.cart.isEmpty() ? o.cart : o.orders.isEmpty() ? new ArrayList<Entry>() : o.orders.get(o.orders.size() - 1).lines;
                    for (Entry e : from) if (e.p != null) add.add(new Entry(e.p, e.qty));
                }
                for (Entry e : add) {
                    Entry have = null;
                    for (Entry x : items) if (x.p == e.p) have = x;
                    if (have == null) items.add(e);
                    else have.qty += e.qty;
                }
                Http.send(ex, 204, null, null);
            } else notFound(ex);
        } else notFound(ex);
    }

    /**
     * Any file name gets a 64 by 64 PNG filled with one flat colour, taken from the low 24 bits of
     * the name's hash code. Different products get different colours, but no picture is read,
     * unlike a live shop that serves each product's real image.
     */
    private static void image(HttpExchange ex, String file) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(file.hashCode() & 0xffffff);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Http.sendBytes(ex, 200, "image/png", out.toByteArray());
    }
}
