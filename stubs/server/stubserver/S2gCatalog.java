package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The online-shopping catalogue (seed stubs/data/s2g-catalog.json): categories, products, their wire form, listings. */
final class S2gCatalog {
    static final class Cat { int id; Integer parent; String name; }
    static final class Prod {
        String id, sku, name, brand, size, group, unit, aisle, description, nutrition;
        int category; double price, regular; Map<String, Object> sale, labels;
    }
    /** A product with a quantity and note (a cart line, a list entry). */
    static final class Entry {
        String id, note = "", name, size; Prod p; int qty;
        Entry(Prod p, int qty) { this.p = p; this.qty = qty; }
    }

    final List<Cat> cats = new ArrayList<Cat>();
    final List<Prod> prods = new ArrayList<Prod>();
    final Map<String, Object> checkout, manufacturers;

    @SuppressWarnings("unchecked")
    S2gCatalog(File dir) {
        try {
            Map<String, Object> m = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dir, "s2g-catalog.json").toPath()), StandardCharsets.UTF_8));
            for (Object o : (List<Object>) m.get("categories")) {
                Map<String, Object> c = (Map<String, Object>) o;
                Cat k = new Cat();
                k.id = ((Number) c.get("id")).intValue();
                k.name = (String) c.get("name");
                k.parent = c.get("parent") == null ? null : ((Number) c.get("parent")).intValue();
                cats.add(k);
            }
            for (Object o : (List<Object>) m.get("products")) {
                Map<String, Object> c = (Map<String, Object>) o;
                Prod p = new Prod();
                p.id = (String) c.get("id"); p.sku = (String) c.get("sku"); p.name = (String) c.get("name");
                p.brand = (String) c.get("brand"); p.size = (String) c.get("size"); p.group = (String) c.get("group");
                p.unit = (String) c.get("unit"); p.aisle = (String) c.get("aisle"); p.description = (String) c.get("description");
                p.nutrition = (String) c.get("nutrition");
                p.category = ((Number) c.get("category")).intValue();
                p.price = ((Number) c.get("price")).doubleValue();
                p.regular = c.get("regular") == null ? p.price : ((Number) c.get("regular")).doubleValue();
                p.sale = (Map<String, Object>) c.get("sale");
                p.labels = (Map<String, Object>) c.get("labels");
                prods.add(p);
            }
            checkout = (Map<String, Object>) m.get("checkout");
            manufacturers = (Map<String, Object>) m.get("manufacturers");
        } catch (Exception e) {
            throw new RuntimeException("cannot read s2g-catalog.json in " + dir, e);
        }
    }

    static String money(double v) { return String.format(Locale.US, "$%.2f", v); }

    static String date(Date d) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d); }

    static List<Object> links(String... relUri) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i + 1 < relUri.length; i += 2) l.add(Json.obj("Rel", relUri[i], "Uri", relUri[i + 1]));
        return l;
    }

    static String slug(String s) { return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    Cat cat(int id) {
        for (Cat c : cats) if (c.id == id) return c;
        return null;
    }

    Prod prod(String id) {
        for (Prod p : prods) if (p.id.equals(id)) return p;
        return null;
    }

    /** By SKU/UPC, ignoring leading zeros (a scanned UPC-E/EAN-13 form of the same number matches). */
    Prod bySku(String code) {
        String c = code == null ? "" : code.replaceFirst("^0+", "");
        for (Prod p : prods) if (p.sku.replaceFirst("^0+", "").equals(c) || p.id.equals(code)) return p;
        return null;
    }

    boolean within(Prod p, int catId) {
        for (Cat c = cat(p.category); c != null; c = c.parent == null ? null : cat(c.parent)) if (c.id == catId) return true;
        return false;
    }

    static boolean onSale(Prod p) { return p.sale != null; }

    /** The wire form of a product (S2G-3/5, cart items); e gives quantity/note/line id when it stands in a cart or list. */
    Map<String, Object> json(Prod p, Entry e, String base, boolean details) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        int qty = e == null ? 0 : e.qty;
        if (p == null) {   // a user-defined ("can't find it") cart line
            m.put("Id", e.id); m.put("Sku", null); m.put("ItemKey", e.id); m.put("ItemType", "userdefined");
            m.put("Name", e.name); m.put("Brand", null); m.put("Description", ""); m.put("Category", null); m.put("Size", e.size);
            m.put("Sizes", new ArrayList<Object>()); m.put("ImageLinks", new ArrayList<Object>());
            m.put("CurrentPrice", ""); m.put("RegularPrice", ""); m.put("LineTotal", ""); m.put("Quantity", qty); m.put("Note", e.note);
            m.put("InStock", "true"); m.put("Links", links("self", base + "s2g/cart/items/" + e.id));
            return m;
        }
        m.put("Id", e != null && e.id != null ? e.id : p.id);
        m.put("Sku", p.sku); m.put("ItemKey", p.id); m.put("ItemType", "product");
        m.put("Name", p.name); m.put("Brand", p.brand); m.put("Description", p.description);
        m.put("Category", cat(p.category).name); m.put("Aisle", p.aisle); m.put("Size", p.size);
        List<Object> sizes = new ArrayList<Object>();
        if (p.group != null) for (Prod o : prods) if (p.group.equals(o.group)) sizes.add(Json.obj("Size", o.size, "ItemKey", o.id));
        m.put("Sizes", sizes);
        m.put("CurrentPrice", money(p.price)); m.put("RegularPrice", money(p.regular)); m.put("CurrentUnitPrice", p.unit);
        m.put("LineTotal", money(p.price * qty)); m.put("Quantity", qty); m.put("Note", e == null ? null : e.note);
        m.put("InStock", "true");
        m.put("ImageLinks", links("large", base + "s2g/images/" + p.id + ".png", "small", base + "s2g/images/" + p.id + ".png"));
        List<Object> l = links("self", e != null && e.id != null ? base + "s2g/cart/items/" + e.id : base + "s2g/products/" + p.id,
                "product", base + "s2g/products/" + p.id);
        if (p.nutrition != null) l.addAll(links("nutrition", base + "s2g/products/" + p.id + "/nutrition"));
        m.put("Links", l);
        m.put("Sale", p.sale);
        if (details) {
            Object mf = manufacturers.get(p.brand);
            if (mf != null) {
                List<?> f = (List<?>) mf;
                m.put("ManufacturerInformation", Json.obj("Name", f.get(0), "Address", f.get(1), "Phone", f.get(2)));
            }
            List<Object> labels = new ArrayList<Object>();
            if (p.labels != null) for (Map.Entry<String, Object> x : p.labels.entrySet()) labels.add(Json.obj("Title", x.getKey(), "Description", x.getValue()));
            m.put("Labels", labels);
        }
        return m;
    }

    /** S2G-3: facets over the base set, then filter (pipe list; OR within a facet, AND across), sort, skip/take. */
    Map<String, Object> listing(List<Entry> base, Map<String, String> q, String url) {
        return listing(base, q, url, false);
    }

    /** The filter values chosen (filter/Filter, pipe separated, lower case). */
    static Set<String> chosen(Map<String, String> q) {
        Set<String> chosen = new LinkedHashSet<String>();
        for (String k : new String[] {"filter", "Filter"}) {
            String f = q.get(k);
            if (f != null) for (String v : f.split("\\|")) if (!v.trim().isEmpty()) chosen.add(v.trim().toLowerCase(Locale.US));
        }
        return chosen;
    }

    /** purchased: past purchases, which get a "Purchased" facet (days-N; the caller has applied it). */
    Map<String, Object> listing(List<Entry> base, Map<String, String> q, String url, boolean purchased) {
        Map<String, Map<String, String>> facets = new LinkedHashMap<String, Map<String, String>>();
        facets.put("Brand", new LinkedHashMap<String, String>());
        facets.put("Category", new LinkedHashMap<String, String>());
        facets.put("Specials", new LinkedHashMap<String, String>());
        for (Entry e : base) {
            if (e.p == null) continue;
            if (e.p.brand != null && !e.p.brand.isEmpty()) facets.get("Brand").put("brand-" + slug(e.p.brand), e.p.brand);
            facets.get("Category").put("category-" + e.p.category, cat(e.p.category).name);
            if (onSale(e.p)) facets.get("Specials").put("sale-yes", "On sale");
        }
        if (purchased) {
            facets.put("Purchased", new LinkedHashMap<String, String>());
            facets.get("Purchased").put("days-30", "Last 30 days");
            facets.get("Purchased").put("days-90", "Last 90 days");
            facets.get("Purchased").put("days-365", "Last year");
        }
        Set<String> chosen = chosen(q);
        List<Entry> out = new ArrayList<Entry>();
        for (Entry e : base) {
            boolean ok = true;
            for (String prefix : new String[] {"brand-", "category-", "sale-"}) {
                boolean any = false, hit = false;
                for (String v : chosen) {
                    if (!v.startsWith(prefix)) continue;
                    any = true;
                    if (e.p != null && v.equals(valueOf(e.p, v))) hit = true;
                }
                if (any && !hit) ok = false;
            }
            if (ok) out.add(e);
        }
        final String sort = q.get("sort") == null ? "name-asc" : q.get("sort");
        Collections.sort(out, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                String an = a.p == null ? a.name : a.p.name, bn = b.p == null ? b.name : b.p.name;
                double ap = a.p == null ? 0 : a.p.price, bp = b.p == null ? 0 : b.p.price;
                if (sort.startsWith("price")) return sort.endsWith("desc") ? Double.compare(bp, ap) : Double.compare(ap, bp);
                if (sort.startsWith("brand") && a.p != null && b.p != null) return a.p.brand.compareToIgnoreCase(b.p.brand);
                return sort.endsWith("desc") ? bn.compareToIgnoreCase(an) : an.compareToIgnoreCase(bn);
            }
        });
        int skip = intParam(q.get("skip"), 0), take = intParam(q.get("take"), Integer.MAX_VALUE);
        List<Object> items = new ArrayList<Object>();
        for (int i = skip; i < out.size() && items.size() < take; i++) items.add(json(out.get(i).p, out.get(i), url, false));
        List<Object> fj = new ArrayList<Object>();
        for (Map.Entry<String, Map<String, String>> f : facets.entrySet()) {
            if (f.getValue().isEmpty()) continue;
            List<Object> opts = new ArrayList<Object>();
            for (Map.Entry<String, String> o : f.getValue().entrySet()) opts.add(Json.obj("Name", o.getValue(), "FilterQueryPart", o.getKey()));
            fj.add(Json.obj("Name", f.getKey(), "Options", opts));
        }
        List<Object> sorts = new ArrayList<Object>();
        String[][] s = {{"Name A-Z", "name-asc"}, {"Name Z-A", "name-desc"}, {"Price low to high", "price-asc"},
                {"Price high to low", "price-desc"}, {"Brand", "brand-asc"}};
        for (String[] x : s) sorts.add(Json.obj("Name", x[0], "SortQueryPart", x[1]));
        return Json.obj("Items", items, "Facets", fj, "SortLinks", sorts, "ItemCount", out.size());
    }

    private static String valueOf(Prod p, String v) {
        if (v.startsWith("brand-")) return "brand-" + slug(p.brand);
        if (v.startsWith("category-")) return "category-" + p.category;
        return onSale(p) ? "sale-yes" : "sale-no";
    }

    static int intParam(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The catalogue entries for a products link: search words (q), a category (incl. sub-categories), sale only. */
    List<Entry> select(Map<String, String> q) {
        List<Entry> r = new ArrayList<Entry>();
        String words = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.US).trim();
        int catId = intParam(q.get("category"), -1);
        boolean sale = "true".equalsIgnoreCase(q.get("onsale"));
        for (Prod p : prods) {
            if (catId >= 0 && !within(p, catId)) continue;
            if (sale && !onSale(p)) continue;
            String hay = (p.name + " " + p.brand + " " + p.description + " " + cat(p.category).name).toLowerCase(Locale.US);
            boolean ok = true;
            for (String w : words.split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) ok = false;
            if (ok) r.add(new Entry(p, 0));
        }
        return r;
    }

    /** S2G-4: product names and brands that start a word with the typed text. */
    List<Object> suggest(String typed, int take) {
        Set<String> r = new LinkedHashSet<String>();
        String t = typed == null ? "" : typed.toLowerCase(Locale.US).trim();
        if (t.isEmpty()) return new ArrayList<Object>();
        for (Prod p : prods) {
            for (String s : new String[] {p.name, p.brand, cat(p.category).name}) {
                if (s == null) continue;
                String l = s.toLowerCase(Locale.US);
                if (l.startsWith(t) || l.contains(" " + t)) r.add(s);
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (String s : r) if (out.size() < take) out.add(s);
        return out;
    }

    /** S2G-2: the categories under parent (null = top), each with its product count and drill-down link. */
    List<Object> categories(Integer parent, boolean specials, String base) {
        List<Object> r = new ArrayList<Object>();
        for (Cat c : cats) {
            if (parent == null ? c.parent != null : !parent.equals(c.parent)) continue;
            int n = 0;
            for (Prod p : prods) if (within(p, c.id) && (!specials || onSale(p))) n++;
            if (specials && n == 0) continue;
            boolean leaf = true;
            for (Cat k : cats) if (k.parent != null && k.parent == c.id) leaf = false;
            String uri = leaf
                    ? (specials ? base + "s2g/products?onsale=true&Filter=category-" + c.id : base + "s2g/products?category=" + c.id)
                    : base + "s2g/categories/" + (specials ? "special/" : "") + c.id;
            r.add(Json.obj("Id", String.valueOf(c.id), "Name", c.name, "Products", n, "Links", links(leaf ? "Products" : "Subcategories", uri)));
        }
        return r;
    }
}
