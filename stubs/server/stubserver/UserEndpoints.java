/*
 * Serves the /users/, /clubs/, /receipts/ and /rewards/ paths on the shared HttpServer. Each
 * handler splits the path after its prefix, checks the pieces against the chain or store-group
 * keys in State, and answers in XML or JSON. User routes first require the UserApiKey and cover
 * sign-in, social sign-in and linking, registration, profile read and update, the e-mail campaign
 * list and password reset. Receipt, reward and club-update routes require a session token whose
 * user guid matches the path; club configuration and club reads do not. Checks that look something
 * up and then write run inside synchronized (st), so both steps see the same data. Receipt totals,
 * fuel points and expiry dates are recomputed on every request from the seeded daysAgo values and
 * the current clock.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Users (USR-1..8), clubs (CLB-1..3), receipts (RCT-1..3) and fuel rewards (RWD-1). */
final class UserEndpoints {
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private final StubServer server;
    private final State st;

    private UserEndpoints(StubServer server) {
        this.server = server;
        this.st = server.state();
    }

    static void register(HttpServer http, StubServer server) {
        UserEndpoints u = new UserEndpoints(server);
        Http.handle(http, "/users/", u::users);
        Http.handle(http, "/clubs/", u::clubs);
        Http.handle(http, "/receipts/", u::receipts);
        Http.handle(http, "/rewards/", u::rewards);
    }

    // ---- users ----

    private static String summary(State.User u) {
        return Xml.el("User", Xml.t("Id", u.guid), Xml.t("Email", u.email), Xml.t("FirstName", u.firstName), Xml.t("FSN", u.fsn),
                "<Messages></Messages>");
    }

    private static String message(String code, String text) {
        return Xml.el("Message", Xml.t("Code", code), Xml.t("Description", text));
    }

    private static void fail(HttpExchange ex, int status, String code, String text) throws Exception {
        Http.xml(ex, status, Xml.el("User", Xml.el("Messages", message(code, text))));
    }

    private void users(HttpExchange ex) throws Exception {
        if (!Http.requireKey(ex, "UserApiKey")) return;
        String[] p = Http.path(ex, "/users/");
        String m = Http.method(ex);
        Map<String, String> q = Http.query(ex);
        if (p.length == 1 && p[0].equals("credentialsext") && m.equals("PUT")) {
            Document d = Xml.parse(Http.body(ex));
            if (d == null) fail(ex, 400, "10301", "The request could not be read.");
            else if (d.getDocumentElement().getTagName().equals("auth")) social(ex, d.getDocumentElement());
            else signIn(ex, d.getDocumentElement());
        } else if (p.length == 1 && p[0].equals("registration") && m.equals("POST")) {
            Document d = Xml.parse(Http.body(ex));
            if (d == null) fail(ex, 400, "10301", "The request could not be read.");
            else register(ex, d.getDocumentElement());
        } else if (p.length == 2 && p[0].equals("id") && m.equals("PUT")) {
            updateUser(ex, p[1], q.get("email"));
        } else if (p.length == 4 && p[0].equals("id") && p[2].equalsIgnoreCase("chainId") && m.equals("GET")) {
            State.User u = st.userByGuid(p[1]);
            if (u == null || !p[3].equals(st.chainId()) || (q.get("email") != null && !u.email.equalsIgnoreCase(q.get("email")))) {
                Http.xml(ex, 404, Xml.el("Messages", message("10310", "User not found.")));
                return;
            }
            Http.xml(ex, 200, profile(u));
        } else if (p.length == 2 && p[0].equals("campaigns") && m.equals("GET")) {
            if (!p[1].equals(st.chainId())) {
                Http.send(ex, 404, "text/plain", "Unknown chain");
                return;
            }
            StringBuilder b = new StringBuilder();
            for (Map<String, Object> c : State.maps(st.campaigns, "campaigns"))
                b.append(Xml.el("a:EmailCampaign", Xml.t("a:FrontEndDisplay", State.str(c, "frontEnd")), Xml.t("a:Name", State.str(c, "name")),
                        Xml.t("a:DefaultOptIn", State.str(c, "defaultOptIn")), Xml.t("a:Description", State.str(c, "description")),
                        Xml.t("a:DisplayName", State.str(c, "displayName")), Xml.t("a:EditDisplay", State.str(c, "editDisplay")),
                        Xml.t("a:RegistrationDisplay", State.str(c, "registrationDisplay")), Xml.t("a:Sort", State.str(c, "sort"))));
            Http.xml(ex, 200, Xml.el("ArrayOfEmailCampaign xmlns:a=\"http://schemas.example.org/campaigns\"", b.toString()));
        } else if (p.length == 4 && p[0].equalsIgnoreCase("storegroup") && p[2].equals("password") && p[3].equals("reset")) {
            State.User u = st.findUser(q.get("email"));
            if (!p[1].equals(st.storeGroupId()) || u == null) {
                Http.xml(ex, 404, Xml.el("Messages", message("10310", "No account uses this e-mail address.")));
                return;
            }
            st.mail("PasswordReset", "no-reply@" + st.chainId().toLowerCase() + ".example", u.email, "Reset your password",
                    server.baseUrl() + "users/reset?token=" + st.newSession(u.guid).secret);
            Http.send(ex, 204, null, null);
        } else Http.send(ex, 404, "text/plain", "Unknown path");
    }

    private void signIn(HttpExchange ex, Element e) throws Exception {
        String email = Xml.text(e, "Email"), password = Xml.text(e, "Password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            fail(ex, 400, "10301", "E-mail address and password are required.");
            return;
        }
        State.User u = st.findUser(email);
        if (u == null) fail(ex, 404, "10310", "No account uses this e-mail address.");
        else if (!st.checkPassword(u, password)) fail(ex, 400, "10300", "The e-mail address or password is incorrect.");
        else Http.xml(ex, 200, summary(u));
    }

    /** USR-5 (token only) and USR-6 (token with e-mail and/or password: link). */
    private void social(HttpExchange ex, Element e) throws Exception {
        String provider = Xml.text(e, "ExternalAuthenticationProvider"), token = Xml.text(e, "ExternalAuthenticationToken");
        String email = Xml.text(e, "Email"), password = Xml.text(e, "Password");
        synchronized (st) {
            State.Social s = st.social(provider == null ? "" : provider, token == null ? "" : token);
            if (s == null) {
                fail(ex, 400, "10430", "The sign-in token is not valid.");
                return;
            }
            if (email == null && password == null) {
                State.User linked = st.findByExternal(s.provider, s.token);
                if (linked != null) Http.xml(ex, 200, summary(linked));
                else if (st.findUser(s.email) != null) fail(ex, 400, "10410", "An account with this e-mail address exists; link it.");
                else fail(ex, 400, "10420", "No account is linked to this sign-in.");
                return;
            }
            State.User target = st.findUser(email != null ? email : s.email);
            if (target == null || !st.checkPassword(target, password)) {
                fail(ex, 400, "10340", "The e-mail address or password is incorrect.");
            } else if (s.linkedGuid != null && !s.linkedGuid.equals(target.guid)) {
                fail(ex, 400, "10440", "This sign-in is linked to a different account.");
            } else {
                s.linkedGuid = target.guid;
                Http.xml(ex, 200, summary(target));
            }
        }
    }

    private void register(HttpExchange ex, Element e) throws Exception {
        String email = Xml.text(e, "Email"), password = Xml.text(e, "Password");
        String provider = Xml.text(e, "ExternalAuthenticationProvider"), token = Xml.text(e, "ExternalAuthenticationToken");
        synchronized (st) {
            State.Social s = provider == null || provider.isEmpty() ? null : st.social(provider, token == null ? "" : token);
            if (email == null || !email.trim().matches(EMAIL)) fail(ex, 400, "10201", "Enter a valid e-mail address.");
            else if (st.findUser(email) != null) fail(ex, 400, "10200", "An account with this e-mail address already exists.");
            else if (password == null || password.length() < 6) fail(ex, 400, "10202", "The password must have at least 6 characters.");
            else if (!"true".equalsIgnoreCase(Xml.text(e, "AcceptTerms"))) fail(ex, 400, "10203", "The terms must be accepted.");
            else if (provider != null && !provider.isEmpty() && s == null) fail(ex, 400, "10430", "The sign-in token is not valid.");
            else if (s != null && s.linkedGuid != null) fail(ex, 400, "10440", "This sign-in is linked to a different account.");
            else {
                State.User u = st.register(email, password, Xml.text(e, "FirstName"), Xml.text(e, "LastName"));
                String fsn = Xml.text(e, "FSN");
                if (fsn != null && Barcode.upca(fsn) != null && st.userByFsn(fsn) == null) u.fsn = fsn;
                apply(u, e);
                u.source = Xml.text(e, "Source");
                if (s != null) s.linkedGuid = u.guid;
                Http.xml(ex, 201, summary(u));
            }
        }
    }

    /** Copies the profile fields of a registration/update body. */
    private void apply(State.User u, Element e) {
        String v;
        if ((v = Xml.text(e, "FirstName")) != null) u.firstName = v;
        if ((v = Xml.text(e, "LastName")) != null) u.lastName = v;
        Element phone = Xml.child(e, "Phone1");
        if (phone != null) {
            u.phone = phone.getTextContent().trim();
            u.mobile = "true".equalsIgnoreCase(phone.getAttribute("IsMobile"));
        }
        Element billing = Xml.child(e, "Billing");
        if (billing != null) {
            if ((v = Xml.text(billing, "Address1")) != null) u.address1 = v;
            if ((v = Xml.text(billing, "Address2")) != null) u.address2 = v;
            if ((v = Xml.text(billing, "City")) != null) u.city = v;
            if ((v = Xml.text(billing, "Region")) != null) u.region = v;
            if ((v = Xml.text(billing, "PostalCode")) != null) u.zip = v;
            if ((v = Xml.text(billing, "CountryCode")) != null && !v.isEmpty() && !v.equals("null")) u.countryCode = v;
        }
        Element store = Xml.child(e, "PreferredStore");
        if (store != null && (v = Xml.text(store, "Id")) != null && st.store(v) != null) u.storeId = st.store(v).id;
        Element prefs = Xml.child(e, "EmailPreferences");
        if (prefs != null) {
            u.emailPrograms.clear();
            for (Element x : Xml.children(prefs)) {
                String name = x.getTextContent().trim();
                if (!name.isEmpty() && !u.emailPrograms.contains(name)) u.emailPrograms.add(name);
            }
        }
        if ((v = Xml.text(e, "AcceptTerms")) != null) u.acceptTerms = Boolean.parseBoolean(v);
    }

    private void updateUser(HttpExchange ex, String guid, String email) throws Exception {
        Document d = Xml.parse(Http.body(ex));
        synchronized (st) {
            State.User u = st.userByGuid(guid);
            if (u == null) {
                Http.xml(ex, 404, Xml.el("Messages", message("10310", "User not found.")));
                return;
            }
            if (email == null || !u.email.equalsIgnoreCase(email)) {
                Http.xml(ex, 400, Xml.el("Messages", message("10320", "The e-mail address does not match this account.")));
                return;
            }
            if (d == null) {
                Http.xml(ex, 400, Xml.el("Messages", message("10301", "The request could not be read.")));
                return;
            }
            Element e = d.getDocumentElement();
            String newEmail = Xml.text(e, "Email");
            if (newEmail != null && !newEmail.equalsIgnoreCase(u.email)) {
                if (!newEmail.matches(EMAIL) || st.findUser(newEmail) != null) {
                    Http.xml(ex, 400, Xml.el("Messages", message("10200", "That e-mail address cannot be used.")));
                    return;
                }
                u.email = newEmail;
            }
            apply(u, e);
            String fsn = Xml.text(e, "FSN");
            if (fsn != null && !fsn.equals(u.fsn) && Barcode.upca(fsn) != null && st.userByFsn(fsn) == null) u.fsn = fsn;
            Http.xml(ex, 200, summary(u));
        }
    }

    private String profile(State.User u) {
        StringBuilder programs = new StringBuilder();
        for (String p : u.emailPrograms) programs.append(Xml.t("EmailProgram", p));
        return Xml.el("User", Xml.t("Id", u.guid), Xml.t("Email", u.email), Xml.t("FirstName", u.firstName), Xml.t("LastName", u.lastName),
                Xml.t("FSN", u.fsn), Xml.t("CustomerAdGuid", u.customerAdGuid), Xml.t("AcceptTerms", u.acceptTerms),
                Xml.el("PhoneNumbers", Xml.t("Home", u.mobile ? "" : u.phone), Xml.t("Work", ""), Xml.t("Mobile", u.mobile ? u.phone : "")),
                Xml.el("Addresses", "<Shipping></Shipping>", Xml.el("Billing", Xml.t("Address1", u.address1), Xml.t("Address2", u.address2),
                        Xml.t("City", u.city), Xml.t("State", u.region), Xml.t("ZipCode", u.zip), Xml.t("CountryCode", u.countryCode))),
                Xml.el("PreferredStore", Xml.t("Id", u.storeId)), Xml.el("EmailPreferences", programs.toString()));
    }

    // ---- clubs ----

    private static String attr(String name, Object v) {
        return " " + name + "=\"" + Xml.esc(v) + "\"";
    }

    private void clubs(HttpExchange ex) throws Exception {
        String[] p = Http.path(ex, "/clubs/");
        if (p.length < 2 || !p[0].equals("storeGroups") || !p[1].equals(st.storeGroupId())) {
            Http.send(ex, 404, "text/plain", "Unknown store group");
            return;
        }
        if (p.length == 4 && p[2].equals("configuration") && p[3].equals("clubs")) {
            StringBuilder b = new StringBuilder();
            for (Map<String, Object> c : State.maps(st.clubs, "clubs")) {
                StringBuilder groups = new StringBuilder();
                for (Map<String, Object> g : State.maps(c, "groups")) {
                    StringBuilder els = new StringBuilder();
                    for (Map<String, Object> e : State.maps(g, "elements"))
                        els.append("<Element").append(attr("Id", State.str(e, "id"))).append(attr("Type", State.str(e, "type")))
                                .append(attr("Required", State.str(e, "required"))).append(attr("Name", State.str(e, "name")))
                                .append(attr("SortOrder", State.str(e, "sortOrder"))).append(attr("RegEx", State.str(e, "regex")))
                                .append(attr("RegExFailMessage", State.str(e, "regexFail"))).append(attr("DefaultValue", State.str(e, "default")))
                                .append(attr("Placeholder", State.str(e, "placeholder"))).append(attr("FloorLimit", e.get("floor")))
                                .append(attr("CeilingLimit", e.get("ceiling"))).append("></Element>");
                    groups.append("<Group").append(attr("Id", State.str(g, "id"))).append(attr("Orientation", State.str(g, "orientation")))
                            .append(attr("MinOccurs", State.str(g, "min"))).append(attr("MaxOccurs", State.str(g, "max")))
                            .append(attr("SortOrder", State.str(g, "sortOrder"))).append(attr("Name", State.str(g, "name"))).append('>')
                            .append(els).append("</Group>");
                }
                b.append("<Club").append(attr("Id", State.str(c, "id"))).append(attr("Name", State.str(c, "name")))
                        .append(attr("ClubInfo", State.str(c, "info"))).append(attr("DefaultEnrolledOnRegistration", State.str(c, "defaultEnrolled")))
                        .append(attr("SortOrder", State.str(c, "sortOrder"))).append('>').append(groups).append("</Club>");
            }
            Http.send(ex, 200, "application/vnd.samplevendor.user-clubs-enrollment+xml", Xml.el("Clubs", b.toString()));
            return;
        }
        if (p.length != 5 || !p[2].equals("users") || !p[4].equals("clubs")) {
            Http.send(ex, 404, "text/plain", "Unknown path");
            return;
        }
        State.User u = st.userByGuid(p[3]);
        if (Http.method(ex).equals("GET")) {
            if (u == null) Http.xml(ex, 404, Xml.el("Clubs", Xml.el("Errors", "<Error" + attr("Description", "User not found.") + "></Error>")));
            else Http.send(ex, 200, "application/vnd.samplevendor.user-clubs-enrollment+xml", enrolments(u, null));
            return;
        }
        State.Session s = Http.requireToken(ex);
        if (s == null) return;
        if (u == null || !u.guid.equals(s.userGuid)) {
            Http.send(ex, u == null ? 404 : 403, "text/plain", u == null ? "User not found" : "Forbidden");
            return;
        }
        putClubs(ex, u, Xml.parse(Http.body(ex)));
    }

    /** The CLB-2 document in the order of the configuration; errors: element id -> message. */
    private String enrolments(State.User u, Map<Integer, String> errors) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> c : State.maps(st.clubs, "clubs")) {
            int id = (int) State.num(c, "id");
            State.Enrolment en = u.clubs.get(id);
            StringBuilder groups = new StringBuilder();
            for (Map<String, Object> g : State.maps(c, "groups")) {
                int gid = (int) State.num(g, "id");
                StringBuilder vals = new StringBuilder();
                for (Map<String, Object> e : State.maps(g, "elements")) {
                    int eid = (int) State.num(e, "id");
                    String v = en == null || en.values.get(gid) == null ? null : en.values.get(gid).get(eid);
                    String err = errors == null ? null : errors.get(eid);
                    vals.append("<ElementValue").append(attr("Id", eid)).append('>')
                            .append(err != null ? Xml.el("Errors", "<Error" + attr("Description", err) + "></Error>") : Xml.esc(v)).append("</ElementValue>");
                }
                groups.append("<Group").append(attr("Id", gid)).append("><ElementValues SequenceNumber=\"0\">").append(vals)
                        .append("</ElementValues></Group>");
            }
            boolean on = en != null && en.enrolled;
            b.append("<Club").append(attr("Id", id)).append(attr("IsEnrolled", on)).append(on ? attr("DateEnrolled", en.date) : "").append('>')
                    .append(groups).append("</Club>");
        }
        return Xml.el("Clubs", b.toString());
    }

    private void putClubs(HttpExchange ex, State.User u, Document d) throws Exception {
        if (d == null) {
            Http.xml(ex, 400, Xml.el("Clubs", Xml.el("Errors", "<Error" + attr("Description", "The request could not be read.") + "></Error>")));
            return;
        }
        synchronized (st) {
            Map<Integer, State.Enrolment> next = new java.util.LinkedHashMap<Integer, State.Enrolment>(u.clubs);
            Map<Integer, String> errors = new java.util.HashMap<Integer, String>();
            for (Element club : Xml.children(d.getDocumentElement())) {
                Map<String, Object> conf = null;
                for (Map<String, Object> c : State.maps(st.clubs, "clubs")) if (State.str(c, "id").equals(club.getAttribute("Id"))) conf = c;
                if (conf == null) {
                    Http.xml(ex, 400, Xml.el("Clubs", Xml.el("Errors", "<Error" + attr("Description", "Unknown club " + club.getAttribute("Id")) + "></Error>")));
                    return;
                }
                State.Enrolment en = new State.Enrolment();
                en.enrolled = "true".equalsIgnoreCase(club.getAttribute("IsEnrolled"));
                State.Enrolment old = u.clubs.get((int) State.num(conf, "id"));
                if (!en.enrolled && old != null) en.values = old.values;
                if (en.enrolled) {
                    String date = club.getAttribute("DateEnrolled");
                    en.date = date.isEmpty() ? (old != null && old.enrolled ? old.date : State.date(new Date(), "yyyy-MM-dd'T'HH:mm:ss")) : date;
                    for (Element g : Xml.children(club)) {
                        Map<Integer, String> vals = new java.util.LinkedHashMap<Integer, String>();
                        for (Element v : Xml.children(Xml.child(g, "ElementValues"))) vals.put(Integer.valueOf(v.getAttribute("Id")), v.getTextContent().trim());
                        en.values.put(Integer.valueOf(g.getAttribute("Id")), vals);
                    }
                    for (Map<String, Object> g : State.maps(conf, "groups"))
                        for (Map<String, Object> e : State.maps(g, "elements")) {
                            Map<Integer, String> vals = en.values.get((int) State.num(g, "id"));
                            String v = vals == null ? null : vals.get((int) State.num(e, "id"));
                            String regex = State.str(e, "regex");
                            if (v == null || v.isEmpty()) {
                                if (Boolean.TRUE.equals(e.get("required"))) errors.put((int) State.num(e, "id"), State.str(e, "name") + " is required.");
                            } else if (!regex.isEmpty() && !v.matches(regex)) {
                                errors.put((int) State.num(e, "id"), State.str(e, "regexFail"));
                            }
                        }
                }
                next.put((int) State.num(conf, "id"), en);
            }
            if (!errors.isEmpty()) {
                State.User view = new State.User();
                view.clubs = next;
                Http.xml(ex, 400, enrolments(view, errors));
                return;
            }
            u.clubs = next;
            Http.send(ex, 200, "application/vnd.samplevendor.user-clubs-enrollment+xml", enrolments(u, null));
        }
    }

    // ---- receipts ----

    /** Totals of a seeded receipt: subtotal, regular total, tax, total. */
    private static double[] totals(Map<String, Object> r) {
        double sub = 0, reg = 0;
        for (Map<String, Object> i : State.maps(r, "items")) {
            sub += State.num(i, "paid") * State.num(i, "quantity");
            reg += State.num(i, "regular") * State.num(i, "quantity");
        }
        double tax = Math.round(sub * State.num(r, "taxRate") * 100) / 100.0;
        return new double[] {sub, reg, tax, sub + tax};
    }

    private static Date purchased(Map<String, Object> r) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -(int) State.num(r, "daysAgo"));
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 15);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> receiptsOf(State st, String guid) {
        Object l = ((Map<String, Object>) st.receipts.get("receipts")).get(guid);
        return l == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>((List<Map<String, Object>>) l);
    }

    /** Money spent (before tax) in the last `days` days. */
    static double spent(State st, String guid, int days) {
        double s = 0;
        for (Map<String, Object> r : receiptsOf(st, guid)) if (State.num(r, "daysAgo") <= days) s += totals(r)[0];
        return s;
    }

    private void receipts(HttpExchange ex) throws Exception {
        State.Session s = Http.requireToken(ex);
        if (s == null) return;
        String[] p = Http.path(ex, "/receipts/");
        if (p.length < 5 || !p[0].equals("chain") || !p[1].equals(st.chainId()) || !p[2].equals("userId") || !p[4].equals("receipts")) {
            Http.send(ex, 404, "text/plain", "Unknown path");
            return;
        }
        if (st.userByGuid(p[3]) == null || !p[3].equals(s.userGuid)) {
            Http.send(ex, st.userByGuid(p[3]) == null ? 404 : 403, "text/plain", "Not your receipts");
            return;
        }
        String base = server.baseUrl() + "receipts/chain/" + p[1] + "/userId/" + p[3] + "/receipts/";
        List<Map<String, Object>> all = receiptsOf(st, p[3]);
        if (p.length == 5) {
            Map<String, String> q = Http.query(ex);
            String filter = q.containsKey("filter") ? q.get("filter") : "days_all";
            if (filter.matches("days_\\d+")) {
                int days = Integer.parseInt(filter.substring(5));
                for (java.util.Iterator<Map<String, Object>> it = all.iterator(); it.hasNext(); ) if (State.num(it.next(), "daysAgo") > days) it.remove();
            }
            if (!"application/vnd.altario.receipts+json".equals(Http.header(ex, "Accept"))) {
                double saved = 0;
                for (Map<String, Object> r : all) saved += totals(r)[1] - totals(r)[0];
                Http.json(ex, 200, Json.str(Json.obj("SavingsFormatted", State.money(saved), "Savings", round(saved))));
                return;
            }
            final String sort = q.containsKey("sort") ? q.get("sort") : "date_desc";
            Collections.sort(all, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    if (sort.startsWith("total")) return Double.compare(totals(a)[3], totals(b)[3]) * (sort.endsWith("asc") ? 1 : -1);
                    if (sort.startsWith("savings"))
                        return -Double.compare(totals(a)[1] - totals(a)[0], totals(b)[1] - totals(b)[0]);
                    return Double.compare(State.num(a, "daysAgo"), State.num(b, "daysAgo")) * (sort.endsWith("asc") ? -1 : 1);
                }
            });
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> r : all) {
                double[] t = totals(r);
                int count = 0;
                for (Map<String, Object> i : State.maps(r, "items")) count += (int) State.num(i, "quantity");
                String id = State.str(r, "id");
                out.add(Json.obj("Id", id, "StoreId", State.str(r, "store"), "TotalAmount", round(t[3]), "TotalAmountFormatted", State.money(t[3]),
                        "ItemCount", count, "TotalSavingsAmount", round(t[1] - t[0]), "TotalSavingsAmountFormatted", State.money(t[1] - t[0]),
                        "PurchaseDate", State.date(purchased(r), "yyyy-MM-dd'T'HH:mm:ssZ"),
                        "Links", java.util.Arrays.asList(Json.obj("Rel", "self", "Uri", base + id),
                                Json.obj("Rel", "receipt.email.request", "Uri", base + id + "/email"))));
            }
            Http.json(ex, 200, Json.str(Json.obj("Receipts", out)));
            return;
        }
        Map<String, Object> r = null;
        for (Map<String, Object> x : all) if (State.str(x, "id").equals(p[5])) r = x;
        if (r == null) {
            Http.send(ex, 404, "text/plain", "Unknown receipt " + p[5]);
            return;
        }
        if (p.length == 7 && p[6].equals("email") && Http.method(ex).equals("POST")) {
            Object body = Json.parse(Http.body(ex));
            Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : null;
            String to = b == null ? null : (String) b.get("EmailAddressTo");
            if (to == null || !to.trim().matches(EMAIL)) {
                Http.json(ex, 400, Json.str(Json.obj("Text", "EmailAddressTo is not an e-mail address")));
                return;
            }
            st.mail("Receipt", (String) b.get("EmailAddressFrom"), to, "Your receipt " + p[5], State.money(totals(r)[3]));
            Http.send(ex, 200, "text/plain", "Sent");
            return;
        }
        double[] t = totals(r);
        List<Object> tenders = new ArrayList<Object>(), items = new ArrayList<Object>();
        for (Map<String, Object> x : State.maps(r, "tenders"))
            tenders.add(Json.obj("Method", State.str(x, "method"), "PaidAmountFormatted", State.money(t[3] * State.num(x, "share"))));
        int count = 0;
        for (Map<String, Object> i : State.maps(r, "items")) {
            double qty = State.num(i, "quantity"), reg = State.num(i, "regular"), paid = State.num(i, "paid");
            count += (int) qty;
            items.add(Json.obj("Name", State.str(i, "name"), "Description", State.str(i, "description"), "Quantity", State.str(i, "quantity"),
                    "RegularPrice", reg, "PurchasedPrice", paid, "RegularPriceFormatted", State.money(reg), "PurchasedPriceFormatted", State.money(paid),
                    "AmountSaved", round((reg - paid) * qty), "AmountSavedFormatted", State.money((reg - paid) * qty),
                    "CategoryName", State.str(i, "category"), "CategoryId", (long) State.num(i, "categoryId")));
        }
        Http.json(ex, 200, Json.str(Json.obj("Id", State.str(r, "id"), "ItemCount", count, "TotalTaxFormatted", State.money(t[2]),
                "TotalSavingsAmountFormatted", State.money(t[1] - t[0]), "SubtotalFormatted", State.money(t[0]),
                "TotalAmountFormatted", State.money(t[3]), "PurchaseDate", State.date(purchased(r), "yyyy-MM-dd'T'HH:mm:ss"),
                "Tenders", tenders, "Items", items)));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- RWD-1 fuel rewards ----

    @SuppressWarnings("unchecked")
    private void rewards(HttpExchange ex) throws Exception {
        State.Session s = Http.requireToken(ex);
        if (s == null) return;
        String[] p = Http.path(ex, "/rewards/");
        if (p.length != 5 || !p[0].equals("chain") || !p[1].equals(st.key("PseudoChainID")) || !p[2].equals("user") || !p[4].equals("fuel")) {
            Http.send(ex, 404, "text/plain", "Unknown path");
            return;
        }
        if (st.userByGuid(p[3]) == null || !p[3].equals(s.userGuid)) {
            Http.send(ex, st.userByGuid(p[3]) == null ? 404 : 403, "text/plain", "Not your rewards");
            return;
        }
        Map<String, Object> r = (Map<String, Object>) ((Map<String, Object>) st.rewards.get("rewards")).get(p[3]);
        Calendar now = Calendar.getInstance();
        long total = 0, expiring = 0;
        double newest = Double.MAX_VALUE;
        for (Map<String, Object> f : State.maps(r, "fuel")) {
            double ago = State.num(f, "daysAgo");
            if (ago > 90) continue;
            long pts = (long) State.num(f, "points");
            total += pts;
            newest = Math.min(newest, ago);
            Calendar exp = Calendar.getInstance();
            exp.add(Calendar.DAY_OF_MONTH, 90 - (int) ago);
            if (exp.get(Calendar.YEAR) == now.get(Calendar.YEAR) && exp.get(Calendar.MONTH) == now.get(Calendar.MONTH)) expiring += pts;
        }
        long fromReceipts = (long) Math.floor(spent(st, p[3], 90));
        total += fromReceipts;
        if (fromReceipts > 0) newest = Math.min(newest, 0);
        Date updated = newest == Double.MAX_VALUE ? new Date() : State.daysFromNow(-newest);
        String available = String.format(Locale.US, "$%.2f/gal", (total / 100) * 0.10);
        Http.json(ex, 200, Json.str(Json.obj("Rewards", java.util.Arrays.asList(Json.obj("LastUpdated", State.date(updated, "M/d/yyyy"),
                "Name", "Fuel Rewards", "TotalPoints", String.valueOf(total), "TotalPointsLabel", "Total points",
                "Available", available, "AvailableLabel", "Available savings", "ExpiringThisMonth", String.valueOf(expiring),
                "ExpiringThisMonthLabel", "Points expiring this month")))));
    }
}
