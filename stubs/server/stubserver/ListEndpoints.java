package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Shopping lists (SL-1..9) and recipes (RCP-1..6). */
final class ListEndpoints {
    private final StubServer server;
    private final State st;
    private final P2gEndpoints p2g;

    private ListEndpoints(StubServer server) {
        this.server = server;
        this.st = server.state();
        this.p2g = new P2gEndpoints(server);
    }

    static void register(HttpServer http, StubServer server) {
        ListEndpoints l = new ListEndpoints(server);
        Http.handle(http, "/shoppinglists/", l::lists);
        Http.handle(http, "/recipes/", l::recipes);
    }

    // ---- shopping lists ----

    private void lists(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "ShoppingListApiKey")) return;
        String[] p = Http.path(ex, "/shoppinglists/");
        String m = Http.method(ex);
        State.User u = p.length >= 2 && p[0].equals("user") ? st.userByGuid(p[1]) : null;
        if (u == null) {
            Http.send(ex, 404, "text/plain", "Unknown user");
            return;
        }
        synchronized (st) {
            if (p.length == 2) {
                if (m.equals("GET")) {
                    StringBuilder b = new StringBuilder();
                    for (State.ShoppingList l : st.listsOf(u.guid)) b.append(listHead(l));
                    Http.xml(ex, 200, Xml.el("ShoppingLists", b.toString()));
                } else if (m.equals("POST")) {
                    Document d = Xml.parse(Http.body(ex));
                    String name = d == null ? null : Xml.text(d.getDocumentElement(), "Name");
                    if (name == null || name.isEmpty()) {
                        Http.send(ex, 400, "text/plain", "A list needs a Name");
                        return;
                    }
                    for (State.ShoppingList x : st.listsOf(u.guid))
                        if (x.name.equalsIgnoreCase(name)) {
                            Http.xml(ex, 409, listHead(x));
                            return;
                        }
                    State.ShoppingList l = new State.ShoppingList();
                    l.id = st.newId();
                    l.name = name;
                    l.chainId = Xml.text(d.getDocumentElement(), "ChainId");
                    st.listsOf(u.guid).add(l);
                    Http.xml(ex, 201, listHead(l));
                } else Http.send(ex, 405, "text/plain", "Method not allowed");
                return;
            }
            State.ShoppingList l = p.length >= 4 && p[2].equals("list") ? st.list(u.guid, p[3]) : null;
            if (l == null) {
                Http.send(ex, 404, "text/plain", "Unknown list");
                return;
            }
            if (p.length == 4 && m.equals("POST")) {
                Document d = Xml.parse(Http.body(ex));
                State.ListItem it = d == null ? null : readItem(d.getDocumentElement(), new State.ListItem());
                if (it == null || it.name == null || it.name.isEmpty()) {
                    Http.send(ex, 400, "text/plain", "An item needs a Name");
                    return;
                }
                it.id = st.newId();
                it.modified = new Date();
                l.items.add(it);
                Http.xml(ex, 201, itemXml(it));
            } else if (p.length == 6 && p[4].equals("storeid") && m.equals("GET")) {
                Http.xml(ex, 200, fullList(u, l));
            } else if (p.length == 5 && p[4].equals("items") && m.equals("PUT")) {
                Http.xml(ex, 200, sync(l, Http.body(ex)));
            } else if (p.length == 5 && p[4].equals("items") && m.equals("DELETE")) {
                l.items.clear();
                Http.send(ex, 204, null, null);
            } else if (p.length == 5 && p[4].equals("email") && m.equals("PUT")) {
                Document d = Xml.parse(Http.body(ex));
                String to = d == null ? null : Xml.text(d.getDocumentElement(), "Recipient");
                if (to == null || !to.contains("@")) {
                    Http.send(ex, 400, "text/plain", "Recipient is not an e-mail address");
                    return;
                }
                StringBuilder text = new StringBuilder();
                for (State.ListItem it : l.items) text.append(it.quantity).append(" x ").append(it.name).append('\n');
                st.mail("ShoppingList", Xml.text(d.getDocumentElement(), "Sender"), to, Xml.text(d.getDocumentElement(), "Subject"),
                        text.toString());
                Http.send(ex, 200, "text/plain", "Sent");
            } else if (p.length == 6 && p[4].equals("items")) {
                State.ListItem it = item(l, p[5]);
                if (it == null) {
                    Http.send(ex, 404, "text/plain", "Unknown list item " + p[5]);
                } else if (m.equals("DELETE")) {
                    l.items.remove(it);
                    Http.send(ex, 204, null, null);
                } else if (m.equals("PUT")) {
                    Document d = Xml.parse(Http.body(ex));
                    if (d == null) {
                        Http.send(ex, 400, "text/plain", "Bad item");
                        return;
                    }
                    readItem(d.getDocumentElement(), it);
                    Http.xml(ex, 200, itemXml(it));
                } else Http.send(ex, 405, "text/plain", "Method not allowed");
            } else Http.send(ex, 404, "text/plain", "Unknown path");
        }
    }

    private static State.ListItem item(State.ShoppingList l, String id) {
        for (State.ListItem it : l.items) if (it.id.equals(id)) return it;
        return null;
    }

    private static String listHead(State.ShoppingList l) {
        return Xml.el("ShoppingList", Xml.t("Id", l.id), Xml.t("Name", l.name), Xml.t("ChainId", l.chainId));
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    /** Copies the fields present in an &lt;Item&gt; onto it. */
    private State.ListItem readItem(Element e, State.ListItem it) {
        String v;
        if ((v = Xml.text(e, "Name")) != null && !v.isEmpty()) it.name = v;
        if ((v = Xml.text(e, "Quantity")) != null && v.matches("-?\\d+")) it.quantity = Math.max(0, Integer.parseInt(v));
        if ((v = Xml.text(e, "Source")) != null && !v.isEmpty()) it.source = v;
        if ((v = Xml.text(e, "CategoryId")) != null && v.matches("-?\\d+")) it.categoryId = v;
        if ((v = Xml.text(e, "CircularItemId")) != null && !v.isEmpty()) it.circularItemId = v;
        if ((v = Xml.text(e, "ProductId")) != null && !v.isEmpty()) it.productId = v;
        if ((v = Xml.text(e, "ProductItemId")) != null && !v.isEmpty()) it.productId = v;
        if ((v = Xml.text(e, "SizeText")) != null && !v.isEmpty()) it.sizeText = v;
        if ((v = Xml.text(e, "ClientId")) != null && !v.isEmpty()) it.clientId = v;
        if ((v = Xml.text(e, "DateModified")) != null && !v.isEmpty()) it.modified = parseDate(v);
        if (it.source == null) it.source = "CustomerDefined";
        if ("Circular".equals(it.source) && it.circularItemId != null) {
            Object[] found = p2g.findItem(it.circularItemId);
            if (found != null) {
                Map<?, ?> ci = (Map<?, ?>) found[0];
                if (it.name == null) it.name = String.valueOf(ci.get("title"));
                if (it.categoryId == null) it.categoryId = State.str(castMap(ci), "categoryId");
            }
        }
        return it;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private static String itemXml(State.ListItem it) {
        return Xml.el("Item", Xml.t("Id", it.id), Xml.t("Name", it.name), Xml.t("Quantity", it.quantity), Xml.t("Source", it.source),
                Xml.t("ClientId", it.clientId));
    }

    private String sync(State.ShoppingList l, String body) {
        Document d = Xml.parse(body);
        StringBuilder out = new StringBuilder();
        for (Element e : Xml.children(d == null ? null : Xml.child(d.getDocumentElement(), "Items"))) {
            String action = Xml.text(e, "Action"), listItemId = Xml.text(e, "ListItemId"), clientId = Xml.text(e, "ClientId");
            State.ListItem it = listItemId == null ? null : item(l, listItemId);
            if (it == null && clientId != null)
                for (State.ListItem x : l.items) if (clientId.equals(x.clientId)) it = x;
            if (action == null) action = it != null ? "Update" : Xml.text(e, "Name") != null ? "Add" : "";
            String result;
            if (action.equals("Add")) {
                if (it == null) {
                    it = readItem(e, new State.ListItem());
                    if (it.name == null) {
                        it = null;
                        result = "Rejected";
                    } else {
                        it.id = st.newId();
                        l.items.add(it);
                        result = "Added";
                    }
                } else result = "Added";
            } else if (action.equals("Update")) {
                if (it == null) result = "Error";
                else {
                    readItem(e, it);
                    result = "Updated";
                }
            } else if (action.equals("Delete")) {
                if (it != null) l.items.remove(it);
                result = "Deleted";
            } else result = "Rejected";
            out.append(Xml.el("Item", Xml.t("ListItemId", it == null ? listItemId : it.id), Xml.t("ClientId", clientId), Xml.t("Result", result)));
        }
        return Xml.el("SyncList", Xml.el("Items", out.toString()));
    }

    @SuppressWarnings("unchecked")
    private String fullList(State.User u, State.ShoppingList l) {
        StringBuilder coupons = new StringBuilder();
        for (Map<String, Object> c : State.maps(st.coupons, "coupons"))
            if (st.clippedFor(u.fsn).contains(State.str(c, "id")) && !P2gEndpoints.expired(c))
                coupons.append(P2gEndpoints.couponXml(c, true, true, server.baseUrl() + "content/img/coupon/"));
        StringBuilder items = new StringBuilder();
        for (State.ListItem it : l.items) {
            String circ = null;
            Object[] found = "Circular".equals(it.source) && it.circularItemId != null ? p2g.findItem(it.circularItemId) : null;
            if (found != null) {
                Map<String, Object> j = p2g.itemJson((Map<String, Object>) found[0], (Map<String, Object>) found[1]);
                circ = Xml.el("Circular", Xml.t("Id", j.get("Id")), Xml.t("Title", j.get("Title")), Xml.t("Description", j.get("Description")),
                        Xml.t("CategoryId", j.get("CategoryId")), Xml.t("ThumbnailFile", j.get("ThumbnailFile")),
                        Xml.t("ImageFile", j.get("ImageFile")), Xml.t("Brand", j.get("Brand")), Xml.t("PriceString", j.get("PriceString")),
                        Xml.t("DisplayEndDateShort", j.get("DisplayEndDateShort")), Xml.t("InternationalEndDate", j.get("InternationalEndDate")),
                        Xml.t("InternationalStartDate", j.get("InternationalStartDate")), Xml.t("StartDate", j.get("StartDate")));
            }
            items.append(Xml.el("Item", Xml.t("Id", it.id), Xml.t("Source", it.source), Xml.t("Quantity", it.quantity),
                    Xml.t("Comments", it.comments), Xml.t("CategoryId", it.categoryId == null ? "0" : it.categoryId), Xml.t("Name", it.name),
                    Xml.t("Description", ""), Xml.t("SizeText", it.sizeText), circ));
        }
        return Xml.el("ShoppingList", Xml.t("Id", l.id), Xml.t("Name", l.name), Xml.el("Coupons", coupons.toString()),
                rewardsXml(u), Xml.el("ShoppingListItems", items.toString()));
    }

    /** The SL-5 Rewards block; points "fromReceipts" are one point per whole dollar spent in the last year. */
    @SuppressWarnings("unchecked")
    String rewardsXml(State.User u) {
        Map<String, Object> r = (Map<String, Object>) ((Map<String, Object>) st.rewards.get("rewards")).get(u.guid);
        StringBuilder b = new StringBuilder();
        String[][] kinds = {{"balances", "Balances", "Balance"}, {"benefits", "Benefits", "Benefit"}, {"points", "Points", "Point"}};
        Calendar yearEnd = Calendar.getInstance();
        yearEnd.set(yearEnd.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
        for (String[] k : kinds) {
            StringBuilder list = new StringBuilder();
            for (Map<String, Object> m : State.maps(r, k[0])) {
                StringBuilder vals = new StringBuilder();
                if (Boolean.TRUE.equals(m.get("fromReceipts")))
                    vals.append(Xml.el("PointsValue", Xml.t("Amount", Math.floor(UserEndpoints.spent(st, u.guid, 365))),
                            Xml.t("Expires", State.date(yearEnd.getTime(), "yyyy-MM-dd'T'HH:mm:ss"))));
                for (Map<String, Object> v : State.maps(m, "values"))
                    vals.append(Xml.el("PointsValue", Xml.t("Amount", State.num(v, "amount")),
                            Xml.t("Expires", State.date(State.daysFromNow(State.num(v, "expiresInDays")), "yyyy-MM-dd'T'HH:mm:ss"))));
                list.append(Xml.el(k[2], Xml.t("Name", State.str(m, "name")), Xml.t("Image", p2g.img("reward", State.str(m, "categoryId"))),
                        Xml.t("Description", State.str(m, "description")), Xml.t("Message", State.str(m, "message")),
                        Xml.t("TextString", State.str(m, "message")), Xml.t("ProgramLink", server.baseUrl() + "content/rewards"),
                        Xml.t("ProgramLinkLabel", "Program details"), Xml.t("CategoryID", State.str(m, "categoryId")),
                        Xml.t("StartDate", ""), Xml.t("EndDate", ""), Xml.el("PointsValues", vals.toString())));
            }
            b.append(Xml.el(k[1], list.toString()));
        }
        return Xml.el("Rewards", b.toString());
    }

    // ---- recipes ----

    private List<Long> withSubs(long categoryId) {
        List<Long> ids = new ArrayList<Long>();
        for (Map<String, Object> c : State.maps(st.recipes, "categories")) {
            boolean top = (long) State.num(c, "id") == categoryId;
            if (top) ids.add(categoryId);
            for (Map<String, Object> s : State.maps(c, "subcategories"))
                if (top || (long) State.num(s, "id") == categoryId) ids.add((long) State.num(s, "id"));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static boolean inAny(Map<String, Object> recipe, List<Long> ids) {
        for (Object c : (List<Object>) recipe.get("categories")) if (ids.contains(((Number) c).longValue())) return true;
        return false;
    }

    private String categoryXml(Map<String, Object> c, boolean withSubs) {
        int count = 0;
        for (Map<String, Object> r : State.maps(st.recipes, "recipes")) if (inAny(r, withSubs((long) State.num(c, "id")))) count++;
        StringBuilder subs = new StringBuilder();
        if (withSubs) for (Map<String, Object> s : State.maps(c, "subcategories")) subs.append(categoryXml(s, false));
        return Xml.el("Category", Xml.t("Id", State.str(c, "id")), Xml.t("Name", State.str(c, "name")), Xml.t("RecipeCount", count),
                withSubs ? Xml.el("Subcategories", subs.toString()) : null);
    }

    /** Name of a recipe category and of its parent (null for a top category), or null if unknown. */
    private String[] category(long id) {
        for (Map<String, Object> c : State.maps(st.recipes, "categories")) {
            if ((long) State.num(c, "id") == id) return new String[] {State.str(c, "name"), null};
            for (Map<String, Object> s : State.maps(c, "subcategories"))
                if ((long) State.num(s, "id") == id) return new String[] {State.str(s, "name"), State.str(c, "name")};
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String recipeXml(Map<String, Object> r, long lastCategory) {
        List<Long> cats = new ArrayList<Long>();
        for (Object c : (List<Object>) r.get("categories")) cats.add(((Number) c).longValue());
        if (cats.remove(lastCategory)) cats.add(lastCategory);
        StringBuilder b = new StringBuilder();
        for (Long c : cats) {
            String[] n = category(c);
            b.append(Xml.el("Category", Xml.t("Id", c), Xml.t("Name", n[0]), n[1] == null ? null : Xml.el("Parent", Xml.t("Name", n[1]))));
        }
        return Xml.el("Recipe", Xml.t("Id", State.str(r, "id")), Xml.t("Name", State.str(r, "name")),
                Xml.t("ThumbnailImage", p2g.img("recipe", State.str(r, "id"))), Xml.el("Categories", b.toString()));
    }

    private Map<String, Object> recipe(String id) {
        for (Map<String, Object> r : State.maps(st.recipes, "recipes")) if (State.str(r, "id").equals(id)) return r;
        return null;
    }

    @SuppressWarnings("unchecked")
    private void recipes(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "RecipesApiKey")) return;
        String[] p = Http.path(ex, "/recipes/");
        Map<String, String> q = Http.query(ex);
        if (p.length < 2 || !p[0].equalsIgnoreCase("chain") || !p[1].equals(st.chainId())) {
            Http.send(ex, 404, "text/plain", "Unknown chain");
            return;
        }
        String what = p.length > 2 ? p[2].toLowerCase() : "";
        if (p.length == 3 && what.equals("categories")) {
            String term = q.get("q");
            StringBuilder b = new StringBuilder();
            for (Map<String, Object> c : State.maps(st.recipes, "categories")) {
                if (term == null || term.isEmpty() || State.str(c, "name").toLowerCase().contains(term.toLowerCase())) b.append(categoryXml(c, true));
                else for (Map<String, Object> s : State.maps(c, "subcategories"))
                    if (State.str(s, "name").toLowerCase().contains(term.toLowerCase())) b.append(categoryXml(s, true));
            }
            Http.xml(ex, 200, Xml.el("Categories", b.toString()));
        } else if (p.length == 4 && what.equals("category")) {
            long id = Long.parseLong(p[3]);
            if (category(id) == null) {
                Http.send(ex, 404, "text/plain", "Unknown category " + id);
                return;
            }
            StringBuilder b = new StringBuilder();
            for (Map<String, Object> r : State.maps(st.recipes, "recipes")) if (inAny(r, withSubs(id))) b.append(recipeXml(r, id));
            Http.xml(ex, 200, Xml.el("Recipes", b.toString()));
        } else if (p.length == 2) {
            String term = q.containsKey("q") ? q.get("q").toLowerCase().trim() : "";
            long cat = q.containsKey("category") && q.get("category").matches("\\d+") ? Long.parseLong(q.get("category")) : 0;
            int start = q.containsKey("start") ? Integer.parseInt(q.get("start")) : 0;
            int max = q.containsKey("items") ? Integer.parseInt(q.get("items")) : Integer.MAX_VALUE;
            List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : State.maps(st.recipes, "recipes")) {
                if (cat > 0 && !inAny(r, withSubs(cat))) continue;
                StringBuilder text = new StringBuilder(State.str(r, "name")).append(' ').append(r.get("tags"));
                for (Map<String, Object> i : State.maps(r, "ingredients")) text.append(' ').append(State.str(i, "name"));
                if (text.toString().toLowerCase().contains(term)) hits.add(r);
            }
            StringBuilder b = new StringBuilder();
            for (int k = start; k < hits.size() && k - start < max; k++) b.append(recipeXml(hits.get(k), -1));
            Http.xml(ex, 200, Xml.el("RecipeSearch", Xml.el("Recipes", b.toString()), Xml.t("TotalCount", hits.size())));
        } else if (p.length >= 4 && what.equals("recipe")) {
            Map<String, Object> r = recipe(p[3]);
            if (r == null) {
                Http.send(ex, 404, "text/plain", "Unknown recipe " + p[3]);
            } else if (p.length == 5 && p[4].equals("email") && Http.method(ex).equals("PUT")) {
                Document d = Xml.parse(Http.body(ex));
                String to = d == null ? null : Xml.text(d.getDocumentElement(), "Recipient");
                if (to == null || !to.contains("@")) {
                    Http.send(ex, 400, "text/plain", "Recipient is not an e-mail address");
                    return;
                }
                st.mail("Recipe", Xml.text(d.getDocumentElement(), "Sender"), to, Xml.text(d.getDocumentElement(), "Subject"),
                        State.str(r, "name"));
                Http.send(ex, 200, "text/plain", "Sent");
            } else if (p.length == 4) {
                StringBuilder dirs = new StringBuilder(), ings = new StringBuilder(), tags = new StringBuilder();
                List<Object> steps = (List<Object>) r.get("directions");
                for (int k = 0; k < steps.size(); k++)
                    dirs.append(Xml.el("Step", Xml.t("Directions", steps.get(k)), Xml.t("Number", k + 1)));
                List<Map<String, Object>> in = State.maps(r, "ingredients");
                for (int k = 0; k < in.size(); k++)
                    ings.append(Xml.el("Ingredient", Xml.t("Id", State.str(r, "id") + String.format("%02d", k + 1)),
                            Xml.t("Name", State.str(in.get(k), "name")), Xml.t("Measurement", State.str(in.get(k), "measurement")),
                            Xml.t("MeasurementType", State.str(in.get(k), "type")), Xml.t("Order", k + 1)));
                for (Object t : (List<Object>) r.get("tags")) tags.append(Xml.t("Tag", t));
                Http.xml(ex, 200, Xml.el("Recipe", Xml.t("Id", State.str(r, "id")), Xml.t("Image", p2g.img("recipe", State.str(r, "id"))),
                        Xml.t("Name", State.str(r, "name")), Xml.t("Servings", State.str(r, "servings")), Xml.el("Directions", dirs.toString()),
                        Xml.el("Ingredients", ings.toString()), Xml.el("NutritionalInfo", Xml.t("FactsHtml", State.str(r, "facts"))),
                        Xml.el("Tags", tags.toString()), Xml.el("Time", Xml.t("CookTime", State.str(r, "cookTime")),
                                Xml.t("PreparationTime", State.str(r, "prepTime")))));
            } else Http.send(ex, 404, "text/plain", "Unknown path");
        } else Http.send(ex, 404, "text/plain", "Unknown path");
    }
}
