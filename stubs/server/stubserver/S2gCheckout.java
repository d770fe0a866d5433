package stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;

import stubserver.S2gCatalog.Entry;
import stubserver.S2gEndpoints.Owner;

/** The s2g checkout: fulfilment types, districts, dates and time slots, addresses, payment, orders, the address book. */
final class S2gCheckout {
    /** A checkout in progress. */
    static final class Co {
        String type, zip, district, payToken, promo = "";
        long slot;
        Map<String, Object> delivery, billing;
        String instructions;
        List<Object> payments = new ArrayList<Object>();
        boolean vendorPaid;
    }

    static final class Order {
        String id, type, district, promo = "";
        long slot;
        Date placed;
        boolean cancelled;
        List<Entry> lines = new ArrayList<Entry>();
        double products, fee, tax, discount;
    }

    static final class Book {
        final List<Map<String, String>> addresses = new ArrayList<Map<String, String>>();
        String billing = "", shipping = "";
    }

    static final String[] ADDRESS_TAGS = {"Id", "Street1", "Street2", "Street3", "City", "Region", "CountryCode", "PostalCode",
            "Phone1", "Phone2", "Phone1IsMobile", "Phone2IsMobile", "FirstName", "LastName"};

    private final S2gEndpoints.Shop shop;
    private final Map<String, Object> cfg;
    private final Map<Long, Integer> booked = new HashMap<Long, Integer>();

    S2gCheckout(S2gEndpoints.Shop shop) {
        this.shop = shop;
        this.cfg = shop.cat.checkout;
    }

    private double num(String k) { return ((Number) cfg.get(k)).doubleValue(); }

    private String b() { return shop.base(); }

    List<Object> workflow() {
        String b = b() + "s2g/checkout/";
        return S2gCatalog.links("fulfillment", b + "fulfillment", "address.delivery", b + "address/delivery",
                "address.billing", b + "address/billing", "payment", b + "payment", "order", b + "order");
    }

    // ---- time slots: id = yyyyMMddHH * 10 + (1 delivery | 2 pickup) ----

    static long slotId(Date start, String type) {
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHH", Locale.US).format(start)) * 10 + ("pickup".equals(type) ? 2 : 1);
    }

    static String slotType(long id) { return id % 10 == 2 ? "pickup" : "delivery"; }

    static Date slotStart(long id) {
        try {
            return new SimpleDateFormat("yyyyMMddHH", Locale.US).parse(String.valueOf(id / 10));
        } catch (Exception e) {
            return null;
        }
    }

    private Date plusHours(Date d, double h) { return new Date(d.getTime() + (long) (h * 3600000L)); }

    private Date cutoff(long id) { return plusHours(slotStart(id), -num("cutoffHours")); }

    /** A slot the calendar offers: its hour is a slot hour, its day within the window, its cut-off ahead, capacity left. */
    boolean available(long id) {
        Date start = slotStart(id);
        if (start == null || id % 10 < 1 || id % 10 > 2) return false;
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        boolean hourOk = false;
        for (Object h : (List<?>) cfg.get("slotHours")) if (((Number) h).intValue() == c.get(Calendar.HOUR_OF_DAY)) hourOk = true;
        Date last = plusHours(new Date(), 24 * num("days"));
        Integer n = booked.get(id);
        return hourOk && cutoff(id).after(new Date()) && start.before(last) && (n == null || n < num("slotCapacity"));
    }

    private List<Long> slots(Date day, String type) {
        List<Long> r = new ArrayList<Long>();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        for (Object h : (List<?>) cfg.get("slotHours")) {
            c.set(Calendar.HOUR_OF_DAY, ((Number) h).intValue());
            long id = slotId(c.getTime(), type);
            if (available(id)) r.add(id);
        }
        return r;
    }

    private static Date midnight(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c.getTime();
    }

    private String window(long id) {
        Date s = slotStart(id);
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM d, h:mm a", Locale.US);
        return f.format(s) + " - " + new SimpleDateFormat("h:mm a", Locale.US).format(plusHours(s, num("slotLength")));
    }

    private static List<Object> messages(String... codeText) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i + 1 < codeText.length; i += 2) l.add(Json.obj("Code", codeText[i], "Text", codeText[i + 1]));
        return l;
    }

    private String storeName(Owner o) {
        State.Store st = store(o);
        return st == null ? "Store" : st.name;
    }

    private State.Store store(Owner o) {
        State st = shop.s.state();
        if (o.storeId != null && st.store(o.storeId) != null) return st.store(o.storeId);
        for (State.Store x : st.stores()) if (x.services != null && x.services.contains("Shop2Gro")) return x;
        return st.stores().isEmpty() ? null : st.stores().get(0);
    }

    private double fee(String type) {
        Object f = ((Map<?, ?>) cfg.get("serviceFees")).get(type == null ? "delivery" : type);
        return f == null ? 0 : ((Number) f).doubleValue();
    }

    /** The checkout and order resources; false when the path is none of them. */
    @SuppressWarnings("unchecked")
    boolean route(HttpExchange ex, Owner o, String[] p, String m, Map<String, String> q) throws IOException {
        String b = b();
        String what = p[0];
        boolean get = m.equals("GET");
        Co co = o.co;
        if (what.equals("fulfillments") && get) {
            if (p.length == 1) {
                Http.json(ex, 200, Json.str(Json.obj("Links", S2gCatalog.links("delivery", b + "s2g/fulfillments/delivery/{zip}",
                        "pickup", b + "s2g/fulfillments/pickup"))));
            } else if (p[1].equals("delivery")) {
                if (p.length < 3) {
                    AuthEndpoints.error(ex, 400, "Enter a ZIP code.");
                    return true;
                }
                String zip = p[2];
                List<Object> opts = new ArrayList<Object>();
                for (Object d : (List<?>) cfg.get("districts")) {
                    Map<String, Object> dm = (Map<String, Object>) d;
                    if (((List<?>) dm.get("zips")).contains(zip)) opts.add(Json.obj("Name", dm.get("name"),
                            "DatesAvailableUri", b + "s2g/slots/delivery/dates?district=" + S2gEndpoints.enc((String) dm.get("name"))));
                }
                co.type = "delivery";
                co.zip = zip;
                String msg = opts.isEmpty() ? "We do not deliver to " + zip + " yet." : "We deliver to " + zip + ". The delivery fee is "
                        + S2gCatalog.money(fee("delivery")) + ".";
                Http.json(ex, 200, Json.str(Json.obj("FulfillmentMessage", msg, "FulfillmentMessageHtml", "<p>" + msg + "</p>", "Options", opts)));
            } else if (p[1].equals("pickup")) {
                co.type = "pickup";
                String msg = "Pick up your order at " + storeName(o) + ". The pickup fee is " + S2gCatalog.money(fee("pickup")) + ".";
                Http.json(ex, 200, Json.str(Json.obj("FulfillmentMessage", msg, "FulfillmentMessageHtml", "<p>" + msg + "</p>",
                        "Options", Collections.singletonList(Json.obj("Name", storeName(o), "DatesAvailableUri", b + "s2g/slots/pickup/dates")))));
            } else S2gEndpoints.notFound(ex);
        } else if (what.equals("slots") && get && p.length == 3) {
            String type = p[1].equals("pickup") ? "pickup" : "delivery";
            if (p[2].equals("dates")) {
                if (q.get("district") != null) co.district = q.get("district");
                List<Object> dates = new ArrayList<Object>();
                for (int d = 0; d <= num("days"); d++) {
                    Date day = midnight(d);
                    if (slots(day, type).isEmpty()) continue;
                    String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
                    dates.add(Json.obj("Date", S2gCatalog.date(day), "TimesAvailableUri", b + "s2g/slots/" + type + "/times?date=" + ymd));
                }
                Http.json(ex, 200, Json.str(Json.obj("AvailableDates", dates)));
            } else if (p[2].equals("times")) {
                Date day;
                try {
                    day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(String.valueOf(q.get("date")));
                } catch (Exception e) {
                    AuthEndpoints.error(ex, 400, "Choose a date.");
                    return true;
                }
                List<Object> times = new ArrayList<Object>();
                for (long id : slots(day, type)) {
                    Date s = slotStart(id);
                    times.add(Json.obj("StartTime", S2gCatalog.date(s), "EndTime", S2gCatalog.date(plusHours(s, num("slotLength"))),
                            "ExpiresTime", S2gCatalog.date(cutoff(id)), "TimeslotId", String.valueOf(id), "FulfillmentType", type));
                }
                Http.json(ex, 200, Json.str(Json.obj("AvailableTimes", times)));
            } else S2gEndpoints.notFound(ex);
        } else if (what.equals("payments") && get && p.length == 2) {
            Http.json(ex, 200, Json.str(Json.obj("PaymentMethods", cfg.get("paymentMethods"), "PaymentPolicyHtml", cfg.get("paymentPolicyHtml"),
                    "PromoCode", cfg.get("promoCode"))));
        } else if (what.equals("checkout")) {
            checkout(ex, o, p, m);
        } else if (what.equals("orders")) {
            orders(ex, o, p, m);
        } else {
            return false;
        }
        return true;
    }

    private List<Object> invoice(Owner o, double[] totalOut) {
        double products = S2gEndpoints.total(o.cart), fee = fee(o.co.type), tax = products * num("taxRate");
        List<Object> lines = new ArrayList<Object>();
        for (Entry e : o.cart) {
            String n = e.qty + " x " + (e.p == null ? e.name : e.p.name + " " + e.p.size);
            lines.add(Json.obj("Name", n, "Value", e.p == null ? "" : S2gCatalog.money(e.p.price * e.qty)));
        }
        List<Object> inv = new ArrayList<Object>();
        inv.add(Json.obj("Name", "Products", "Value", S2gCatalog.money(products), "Items", lines));
        inv.add(Json.obj("Name", "pickup".equals(o.co.type) ? "Pickup fee" : "Delivery fee", "Value", S2gCatalog.money(fee), "Items", new ArrayList<Object>()));
        inv.add(Json.obj("Name", "Estimated tax", "Value", S2gCatalog.money(tax), "Items", new ArrayList<Object>()));
        if (o.co.slot != 0) inv.add(Json.obj("Name", "Time slot", "Value", window(o.co.slot), "Items", new ArrayList<Object>()));
        totalOut[0] = products + fee + tax;
        inv.add(Json.obj("Name", "Total", "Value", S2gCatalog.money(totalOut[0]), "Items", new ArrayList<Object>()));
        return inv;
    }

    /** The shopping rules checked on a checkout refresh and before an order: first error, else first warning, else info. */
    private List<Object> rules(Owner o) {
        double products = S2gEndpoints.total(o.cart);
        if (o.cart.isEmpty()) return messages("ShoppingRuleError", "Your cart is empty.");
        if (products < num("minimumOrder"))
            return messages("ShoppingRuleError", "The minimum order is " + S2gCatalog.money(num("minimumOrder")) + " before fees.");
        if (o.co.slot == 0 || !available(o.co.slot)) return messages("ShoppingRuleWarning", "Choose a delivery or pickup time.");
        return messages("ShoppingRuleInfo", "Your time slot is reserved: " + window(o.co.slot) + ".");
    }

    @SuppressWarnings("unchecked")
    private void checkout(HttpExchange ex, Owner o, String[] p, String m) throws IOException {
        Co co = o.co;
        String sub = p.length > 1 ? p[1] : "";
        if (sub.isEmpty() && m.equals("GET")) {
            double[] total = new double[1];
            List<Object> inv = invoice(o, total);
            Http.json(ex, 200, Json.str(Json.obj("Invoice", inv, "WorkflowLinks", workflow(), "Value", S2gCatalog.money(total[0]))));
        } else if (sub.isEmpty() && m.equals("PUT")) {
            Http.json(ex, 200, Json.str(Json.obj("Messages", rules(o))));
        } else if (sub.equals("fulfillment") && m.equals("PUT")) {
            Map<String, Object> in = S2gEndpoints.bodyObject(ex);
            Object t = in.get("TimeslotId");
            long id = t instanceof Number ? ((Number) t).longValue() : 0;
            if (t instanceof String) {
                try {
                    id = Long.parseLong((String) t);
                } catch (NumberFormatException e) {
                    id = 0;
                }
            }
            if (!available(id)) {
                Http.json(ex, 409, Json.str(Json.obj("Messages", messages("ShoppingRuleError", "That time slot is no longer available. Please choose another."))));
                return;
            }
            co.slot = id;
            co.type = slotType(id);
            Http.json(ex, 200, Json.str(Json.obj("Messages", messages("ShoppingRuleInfo", "Your time slot is reserved: " + window(id) + "."))));
        } else if (sub.equals("address") && p.length == 3 && m.equals("PUT")) {
            Map<String, Object> in = S2gEndpoints.bodyObject(ex);
            boolean delivery = p[2].equals("delivery");
            Map<String, Object> a = delivery ? (Map<String, Object>) in.get("Address") : in;
            String missing = null;
            for (String k : new String[] {"FirstName", "LastName", "Line1", "City", "Zip"}) {
                if (missing == null && (a == null || a.get(k) == null || a.get(k).toString().trim().isEmpty())) missing = k;
            }
            if (missing != null) {
                AuthEndpoints.error(ex, 400, "The address is missing its " + missing + ".");
            } else if (delivery) {
                co.delivery = a;
                co.instructions = (String) in.get("Instructions");
                Http.json(ex, 200, Json.str(Json.obj("Address", a)));
            } else {
                co.billing = a;
                Http.send(ex, 204, null, null);
            }
        } else if (sub.equals("payment") && (m.equals("PUT") || m.equals("POST"))) {
            payment(ex, o);
        } else if (sub.equals("order") && m.equals("POST")) {
            placeOrder(ex, o);
        } else S2gEndpoints.notFound(ex);
    }

    /** S2G-30: the payment methods chosen ({"PaymentMethods":[{Id, CardNumber, Amount}], "PromoCode"} or a bare list). */
    @SuppressWarnings("unchecked")
    private void payment(HttpExchange ex, Owner o) throws IOException {
        Map<String, Object> in = S2gEndpoints.bodyObject(ex);
        Object list = in.containsKey("PaymentMethods") ? in.get("PaymentMethods") : in.containsKey("Items") ? in.get("Items") : Collections.singletonList(in);
        if (!(list instanceof List) || ((List<Object>) list).isEmpty()) {
            AuthEndpoints.error(ex, 400, "Choose a payment method.");
            return;
        }
        boolean vendor = false;
        for (Object x : (List<Object>) list) {
            Map<String, Object> chosen = x instanceof Map ? (Map<String, Object>) x : new HashMap<String, Object>();
            Map<String, Object> method = null;
            for (Object pm : (List<Object>) cfg.get("paymentMethods")) {
                Map<String, Object> pmm = (Map<String, Object>) pm;
                if (chosen.get("Id") != null && ((Number) pmm.get("Id")).intValue() == (int) Double.parseDouble(chosen.get("Id").toString())) method = pmm;
            }
            if (method == null) {
                AuthEndpoints.error(ex, 400, "Unknown payment method.");
                return;
            }
            String card = chosen.get("CardNumber") == null ? "" : chosen.get("CardNumber").toString().replaceAll("\\s", "");
            if (Boolean.TRUE.equals(method.get("RequiresCardNumber")) && (card.length() < ((Number) method.get("MinimumLength")).intValue()
                    || card.length() > ((Number) method.get("MaximumLength")).intValue() || !card.matches("[0-9]+"))) {
                AuthEndpoints.error(ex, 400, "The card number is not valid.");
                return;
            }
            vendor |= Boolean.TRUE.equals(method.get("IsVendor"));
        }
        o.co.payments = (List<Object>) list;
        o.co.vendorPaid = false;
        o.co.payToken = "V" + shop.next();
        if (in.get("PromoCode") instanceof String) o.co.promo = (String) in.get("PromoCode");
        Http.json(ex, 200, Json.str(Json.obj("Links", vendor ? S2gCatalog.links("payment", b() + "s2g/paymentvendor/" + o.co.payToken)
                : new ArrayList<Object>())));
    }

    /** The vendor's payment page (opened in a WebView): approving sends the browser to the app's success callback. */
    @SuppressWarnings("unchecked")
    void vendorPage(HttpExchange ex, String token) throws IOException {
        for (Owner o : shop.owners.values()) {
            if (!token.equals(o.co.payToken)) continue;
            String ok = "http://localhost/success/", cancel = "http://localhost/cancel/";
            for (Object pm : (List<Object>) cfg.get("paymentMethods")) {
                Map<String, Object> m = (Map<String, Object>) pm;
                if (Boolean.TRUE.equals(m.get("IsVendor"))) {
                    ok = (String) m.get("SuccessCallbackUri");
                    cancel = (String) m.get("CancelCallbackUri");
                }
            }
            if ("approve".equals(Http.query(ex).get("action"))) {
                o.co.vendorPaid = true;
                ex.getResponseHeaders().set("Location", ok + "?ref=" + token);
                Http.send(ex, 302, null, null);
            } else {
                Http.send(ex, 200, "text/html", "<html><body><p>Pay " + S2gCatalog.money(S2gEndpoints.total(o.cart)) + "</p><a href=\"?action=approve\">Approve</a> <a href=\""
                        + cancel + "?ref=" + token + "\">Cancel</a></body></html>");
            }
            return;
        }
        S2gEndpoints.notFound(ex);
    }

    private void placeOrder(HttpExchange ex, Owner o) throws IOException {
        Map<?, ?> rule = (Map<?, ?>) rules(o).get(0);
        if (!"ShoppingRuleInfo".equals(rule.get("Code"))) {
            AuthEndpoints.error(ex, 400, (String) rule.get("Text"));
            return;
        }
        Co co = o.co;
        Order r = new Order();
        r.id = String.valueOf(70000 + shop.seq++);
        r.type = co.type == null ? slotType(co.slot) : co.type;
        r.slot = co.slot;
        r.district = co.district;
        r.promo = co.promo;
        r.placed = new Date();
        for (Entry e : o.cart) {
            Entry c = new Entry(e.p, e.qty);
            c.name = e.name;
            c.size = e.size;
            c.note = e.note;
            r.lines.add(c);
            if (e.p != null) r.discount += (e.p.regular - e.p.price) * e.qty;
        }
        r.products = S2gEndpoints.total(o.cart);
        r.fee = fee(r.type);
        r.tax = r.products * num("taxRate");
        Integer n = booked.get(co.slot);
        booked.put(co.slot, n == null ? 1 : n + 1);
        o.orders.add(r);
        o.cart.clear();
        o.cartId = "C" + shop.next();
        o.comments = "";
        o.co = new Co();   // the addresses stay for the next checkout
        o.co.delivery = co.delivery;
        o.co.billing = co.billing;
        Http.json(ex, 201, Json.str(orderJson(r, false)));
    }

    private String status(Order r) {
        if (r.cancelled) return "Cancelled";
        Date end = plusHours(slotStart(r.slot), num("slotLength"));
        return end.before(new Date()) ? "Completed" : "Submitted";
    }

    private boolean editable(Order r) { return !r.cancelled && cutoff(r.slot).after(new Date()); }

    private Map<String, Object> orderJson(Order r, boolean details) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("OrderId", r.id);
        m.put("Status", status(r));
        m.put("DatePlaced", S2gCatalog.date(r.placed));
        m.put("FulfillmentDateTime", S2gCatalog.date(slotStart(r.slot)));
        m.put("FulfillmentType", r.type);
        m.put("ProductTotal", S2gCatalog.money(r.products));
        m.put("OrderTotal", S2gCatalog.money(r.products + r.fee + r.tax));
        if (details) {
            m.put("AvailableToEdit", editable(r));
            m.put("ServiceFeeName", "pickup".equals(r.type) ? "Pickup fee" : "Delivery fee");
            m.put("ServiceFee", S2gCatalog.money(r.fee));
            m.put("SpecialPromotion", r.promo);
            m.put("SalesTaxTotal", S2gCatalog.money(r.tax));
            m.put("DiscountTotal", S2gCatalog.money(r.discount));
            List<Object> items = new ArrayList<Object>();
            for (Entry e : r.lines) {
                items.add(e.p == null ? Json.obj("Brand", null, "Name", e.name, "Quantity", e.qty, "Size", e.size, "CurrentPrice", "",
                        "CurrentUnitPrice", "", "RegularPrice", "", "LineTotal", "")
                        : Json.obj("Brand", e.p.brand, "Name", e.p.name, "Quantity", e.qty, "Size", e.p.size, "CurrentPrice", S2gCatalog.money(e.p.price),
                        "CurrentUnitPrice", e.p.unit, "RegularPrice", S2gCatalog.money(e.p.regular), "LineTotal", S2gCatalog.money(e.p.price * e.qty)));
            }
            m.put("Items", items);
        }
        m.put("Links", S2gCatalog.links("self", b() + "s2g/orders/" + r.id));
        return m;
    }

    private void orders(HttpExchange ex, Owner o, String[] p, String m) throws IOException {
        if (p.length == 1 && m.equals("GET")) {
            List<Object> l = new ArrayList<Object>();
            for (int i = o.orders.size() - 1; i >= 0; i--) l.add(orderJson(o.orders.get(i), false));
            Http.json(ex, 200, Json.str(Json.obj("Orders", l)));
            return;
        }
        Order r = null;
        for (Order x : o.orders) if (p.length == 2 && x.id.equals(p[1])) r = x;
        if (r == null) {
            AuthEndpoints.error(ex, 404, "We could not find that order.");
        } else if (m.equals("GET")) {
            Http.json(ex, 200, Json.str(orderJson(r, true)));
        } else if (m.equals("DELETE")) {
            if (!editable(r)) {
                Http.json(ex, 409, Json.str(Collections.singletonList(Json.obj("Text", "This order can no longer be cancelled."))));
                return;
            }
            r.cancelled = true;
            Integer n = booked.get(r.slot);
            if (n != null) booked.put(r.slot, n - 1);
            Http.send(ex, 204, null, null);
        } else S2gEndpoints.notFound(ex);
    }

    // ---- USR-9/10: {UserServiceURL}userid/{guid}/chainId/{chain}/addresses|address?email= (XML) ----

    private Book book(State.User u) {
        Book bk = shop.books.get(u.guid);
        if (bk == null) {
            bk = new Book();
            shop.books.put(u.guid, bk);
            if (u.address1 != null && !u.address1.isEmpty()) {   // the profile address starts the book
                Map<String, String> a = new LinkedHashMap<String, String>();
                a.put("Id", "1"); a.put("Street1", u.address1); a.put("Street2", u.address2 == null ? "" : u.address2);
                a.put("City", u.city); a.put("Region", u.region); a.put("CountryCode", "US"); a.put("PostalCode", u.zip);
                a.put("Phone1", u.phone); a.put("Phone1IsMobile", "false"); a.put("FirstName", u.firstName); a.put("LastName", u.lastName);
                bk.addresses.add(a);
                bk.billing = bk.shipping = "1";
            }
        }
        return bk;
    }

    private static String addressXml(Map<String, String> a) {
        StringBuilder sb = new StringBuilder("<Address>");
        for (String t : ADDRESS_TAGS) sb.append(Xml.t(t, a.get(t)));
        return sb.append("</Address>").toString();
    }

    void addressBook(HttpExchange ex, String[] p) throws IOException {
        State.User u = p.length == 4 ? shop.s.state().userByGuid(p[0]) : null;
        String email = Http.query(ex).get("email");
        if (u == null || !p[1].equals("chainId") || email == null || !email.equalsIgnoreCase(u.email)) {
            Http.xml(ex, 404, "<Error><Text>Unknown user.</Text></Error>");
            return;
        }
        Book bk = book(u);
        String m = Http.method(ex);
        if (p[3].equals("addresses") && m.equals("GET")) {
            StringBuilder sb = new StringBuilder("<AddressBook><Addresses>");
            for (Map<String, String> a : bk.addresses) sb.append(addressXml(a));
            sb.append("</Addresses>").append(Xml.t("DefaultBillingId", bk.billing)).append(Xml.t("DefaultShippingId", bk.shipping));
            Http.xml(ex, 200, sb.append("</AddressBook>").toString());
        } else if (p[3].equals("address") && (m.equals("POST") || m.equals("PUT"))) {
            Map<String, String> in = new LinkedHashMap<String, String>();
            String body = Http.body(ex).trim();
            if (body.startsWith("<")) {
                Document d = Xml.parse(body);
                if (d != null) for (String t : ADDRESS_TAGS) in.put(t, Xml.text(d.getDocumentElement(), t));
            } else if (body.startsWith("{")) {
                for (Map.Entry<String, Object> e : jsonObject(body).entrySet()) in.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            if (in.get("Street1") == null || in.get("Street1").isEmpty() || in.get("City") == null || in.get("PostalCode") == null) {
                Http.xml(ex, 400, "<Error><Text>The address needs a street, city and postal code.</Text></Error>");
                return;
            }
            Map<String, String> old = null;
            for (Map<String, String> a : bk.addresses) if (a.get("Id").equals(in.get("Id"))) old = a;
            if (old == null && m.equals("PUT")) {
                Http.xml(ex, 404, "<Error><Text>Unknown address.</Text></Error>");
                return;
            }
            if (old == null) {
                in.put("Id", shop.next());
                bk.addresses.add(in);
                if (bk.addresses.size() == 1) bk.billing = bk.shipping = in.get("Id");
            } else {
                for (String t : ADDRESS_TAGS) if (in.get(t) != null) old.put(t, in.get(t));
                in = old;
            }
            String type = Xml.parse(body) == null ? null : Xml.text(Xml.parse(body).getDocumentElement(), "Type");
            if ("billing".equalsIgnoreCase(type)) bk.billing = in.get("Id");
            if ("delivery".equalsIgnoreCase(type)) bk.shipping = in.get("Id");
            Http.xml(ex, 200, "<Address>" + Xml.t("Id", in.get("Id")) + "</Address>");
        } else {
            Http.xml(ex, 404, "<Error><Text>No such resource.</Text></Error>");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(String body) {
        Object o = Json.parse(body);
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }
}
