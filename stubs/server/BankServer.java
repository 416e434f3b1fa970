// The stand-in bank server: plain http on loopback, answering the app's calls from one customer's data in memory.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each request to a handler, wraps its answer in the app's envelope ({"erreur":{...},"content":...}),
 * hands out the nonces that writes carry in x-token-bred, and keeps the sessions opened at login (cookie
 * JSESSIONID). A call without a live session gets 401. Areas add their calls with {@link #on}.
 */
public class BankServer {

    /** System property the app's Config reads its hosts from. */
    public static final String URL_PROPERTY = "bank.server.url";
    static final String SERVICES = "/transactionnel/services";
    static final long SESSION_IDLE_MS = 20 * 60 * 1000L;
    static final String DEMO_FILE = "stubs/server/demo.json";

    /** Who may call: anyone; a session, whose writes carry a nonce; a session, writes without nonce (the app's own multipart uploads). */
    public enum Access { PUBLIC, SESSION, SESSION_NO_NONCE }

    /** A handler's answer: the envelope's content, or a {@link Raw} body sent as it is. */
    public interface Handler {
        Object answer(Call call);
    }

    /** A body sent without the envelope (form calls, files). */
    public static class Raw {
        final String type;
        final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }

        public static Raw json(JsonElement json) {
            return new Raw("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A refusal: the envelope's code and message, with its HTTP status (and a content, for 449). */
    public static class Refusal extends RuntimeException {
        final int status;
        final String code;
        JsonElement content;

        public Refusal(int status, String code, String libelle) {
            super(libelle);
            this.status = status;
            this.code = code;
        }

        public Refusal(int status, String code, String libelle, JsonElement content) {
            this(status, code, libelle);
            this.content = content;
        }

        public Refusal(String code, String libelle) {
            this(200, code, libelle);
        }
    }

    public static class Session {
        final String id;
        final boolean demo;
        long lastSeen = System.currentTimeMillis();
        String univers;
        /** The login that opened it: the customer's data, or one of its other accesses ("acces"). */
        JsonObject login;
        /** Strong authentication: the context of the call refused with 449, and the one an SMS code was checked for. */
        String elevationAsked, elevationGranted;
        /** A strong authentication (a login through the phone's certificate) that no protected action has used yet. */
        boolean authentificationForte;
        /** The account list chosen for the company space's home (ProRoutes), none: all the companies' accounts. */
        String liste;

        Session(String id, boolean demo) {
            this.id = id;
            this.demo = demo;
        }
    }

    /** One request: its path values, query, body (JSON object, or form fields as one) and session. */
    public class Call {
        public final String method;
        public final String path;
        public final Map<String, String> vars = new HashMap<>();
        public final Map<String, String> query;
        public final JsonElement body;
        public final Session session;
        final HttpExchange exchange;
        Session opened;
        boolean closed;

        Call(HttpExchange exchange, String path, JsonElement body, Session session) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
            this.session = session;
        }

        public String var(String name) {
            return vars.get(name);
        }

        public JsonObject json() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        /** A body field as text; numbers and booleans come as their text, missing or null as null. */
        public String field(String name) {
            JsonElement e = json().get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Opens a session for this caller; its cookie goes with the answer. */
        public Session openSession(boolean demo) {
            opened = new Session(newToken(), demo);
            sessions.put(opened.id, opened);
            return opened;
        }

        public void closeSession() {
            if (session != null) {
                sessions.remove(session.id);
            }
            closed = true;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Access access;
        final Handler handler;

        Route(String method, String path, Access access, Handler handler) {
            this.method = method;
            this.access = access;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]*)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last))).append("/?");
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    public final Customer customer;
    /** The demo's own table: the same routes bound to the demo customer (demo.json); demo sessions are served from it. */
    private final BankServer demo;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public BankServer(Customer customer) {
        this(customer, false);
    }

    private BankServer(Customer customer, boolean isDemo) {
        this.customer = customer;
        try {
            this.demo = isDemo ? null : new BankServer(Customer.load(new java.io.File(System.getProperty("bank.server.demo", DEMO_FILE))), true);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        on("GET", "/rest/User/nonce", Access.PUBLIC, call -> {
            String nonce = newToken();
            nonces.add(nonce);
            return new JsonPrimitive(nonce);
        });
        // The app's error traces (Splunk): kept in the data ("traces") and printed.
        on("POST", "/applications/errors/traces", Access.PUBLIC, call -> {
            System.out.println("bank server: trace " + call.json());
            Customer.array(customer.data, "traces").add(call.json());
            return new JsonObject();
        });
        LoginRoutes.register(this);
        AccountRoutes.register(this);
        TransferRoutes.register(this);
        PrelevementRoutes.register(this);
        P3FRoutes.register(this);
        MailRoutes.register(this);
        AdvisorRoutes.register(this);
        AgencyRoutes.register(this);
        ChatRoutes.register(this);
        CallBackRoutes.register(this);
        CRMRoutes.register(this);
        CardRoutes.register(this);
        BudgetRoutes.register(this);
        AggregatorRoutes.register(this);
        SafeRoutes.register(this);
        ImmoRoutes.register(this);
        RetirementRoutes.register(this);
        ECRoutes.register(this);
        ProRoutes.register(this);
        FlowRoutes.register(this);
        ContractRoutes.register(this);
        SubscriptionRoutes.register(this);
        InsuranceRoutes.register(this);
        SettingsRoutes.register(this);
        ServiceRoutes.register(this);
        PaylibRoutes.register(this);
        StrongAuthRoutes.register(this);
        SecureRoutes.register(this);
        RetrieveRoutes.register(this);
        ConnectRoutes.register(this);
        ValidationRoutes.register(this);
        SignRoutes.register(this);
        App2AppRoutes.register(this);
    }

    /** Adds a call. Paths are under BASE (/transactionnel/services) unless they start with another root; {name} matches one segment. */
    public void on(String method, String path, Access access, Handler handler) {
        routes.add(new Route(method, path, access, handler));
    }

    public void on(String method, String path, Handler handler) {
        on(method, path, Access.SESSION, handler);
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the base URL for the app's setting. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
        demo.http = http;
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Starts one server for this JVM with the bundled customer and sets the setting to it. When the setting
     * already names a loopback port, a server is started there unless one answers already. Call it before
     * the app's Config class is first used, or set the setting when the JVM starts.
     */
    public static String startForApp() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            url = new BankServer(Customer.load()).start(0);
            System.setProperty(URL_PROPERTY, url);
        } else if (url.startsWith("http://127.0.0.1:")) {
            int port = java.net.URI.create(url).getPort();
            try (java.net.Socket probe = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
                probe.getPort();
            } catch (IOException nobody) {
                new BankServer(Customer.load()).start(port);
            }
        }
        return url;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Customer customer = args.length > 1 ? Customer.load(new java.io.File(args[1])) : Customer.load();
        BankServer server = new BankServer(customer);
        System.out.println("bank server: " + server.start(port));
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            synchronized (customer) {
                serve(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, Raw.json(envelope("500", "Erreur du serveur", null)), null, false);
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(SERVICES)) {
            path = path.substring(SERVICES.length());
        }
        Session session = session(ex);
        // The demo's first call and every call of a demo session answer from the demo customer.
        boolean demoPath = path.startsWith("/rest/demo/");
        List<Route> table = demoPath || session != null && session.demo ? demo.routes : routes;
        if (demoPath) {
            // The app's demo mode rewrites /rest/Account/, /BeCagnotte/ and /applications/ under /rest/demo/.
            String rest = path.substring("/rest/demo/".length());
            path = rest.startsWith("User/") ? "/rest/demo/" + rest : rest.startsWith("Account/") ? "/rest/" + rest
                    : rest.startsWith("BeCagnotte/") ? "/" + rest : "/applications/" + rest;
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        Route route = null;
        Map<String, String> vars = new HashMap<>();
        boolean pathKnown = false;
        for (Route r : table) {
            Matcher m = r.pattern.matcher(path);
            if (m.matches()) {
                pathKnown = true;
                if (r.method.equals(method)) {
                    route = r;
                    for (int i = 0; i < r.names.size(); i++) {
                        vars.put(r.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                    }
                    break;
                }
            }
        }
        // But the calls anyone may make (the login leaving the demo, the status) answer from the bank's table.
        if (route != null && table != routes && route.access == Access.PUBLIC && !demoPath) {
            route = routes.get(table.indexOf(route));
        }
        if (route == null) {
            int status = pathKnown ? 405 : 404;
            System.out.println("bank server: " + status + " for " + method + " " + path);
            send(ex, status, Raw.json(envelope(String.valueOf(status), "Service indisponible", null)), null, false);
            return;
        }
        if (route.access != Access.PUBLIC) {
            if (session == null) {
                send(ex, 401, Raw.json(envelope("401", "Votre session a expiré. Veuillez vous reconnecter.", null)), null, false);
                return;
            }
            boolean write = !method.equals("GET");
            String nonce = ex.getRequestHeaders().getFirst("x-token-bred");
            if (write && route.access == Access.SESSION && !session.demo && !path.startsWith("/rest/Authentication/auth") && !isForm(ex)
                    && (nonce == null || !nonces.remove(nonce))) {
                send(ex, 403, Raw.json(envelope("403", "Jeton de sécurité absent ou déjà utilisé.", null)), null, false);
                return;
            }
        }
        customer.login = session == null || session.demo ? null : session.login;
        Call call = new Call(ex, path, parseBody(ex, raw), session);
        call.vars.putAll(vars);
        Object answer;
        try {
            answer = route.handler.answer(call);
        } catch (Refusal refusal) {
            send(ex, refusal.status, Raw.json(envelope(refusal.code, refusal.getMessage(), refusal.content)), call.opened, call.closed);
            return;
        }
        Raw body = answer instanceof Raw ? (Raw) answer : Raw.json(envelope("0", "", (JsonElement) answer));
        send(ex, 200, body, call.opened, call.closed);
    }

    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                Session s = sessions.get(kv[1]);
                long now = System.currentTimeMillis();
                if (s != null && now - s.lastSeen > SESSION_IDLE_MS) {
                    sessions.remove(s.id);
                    return null;
                }
                if (s != null) {
                    s.lastSeen = now;
                    return s;
                }
            }
        }
        return null;
    }

    static JsonObject envelope(String code, String libelle, JsonElement content) {
        JsonObject erreur = new JsonObject();
        erreur.addProperty("code", code);
        erreur.addProperty("libelle", libelle);
        JsonObject env = new JsonObject();
        env.add("erreur", erreur);
        env.add("content", content == null ? JsonNull.INSTANCE : content);
        return env;
    }

    private static boolean isForm(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.contains("x-www-form-urlencoded");
    }

    private static JsonElement parseBody(HttpExchange ex, byte[] raw) {
        if (Multipart.is(raw)) {
            return Multipart.parse(raw);
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (isForm(ex)) {
            JsonObject form = new JsonObject();
            decodeForm(text).forEach(form::addProperty);
            return form;
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return JsonParser.parseString(text);
        }
        return null;
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, Raw body, Session opened, boolean closed) throws IOException {
        ex.getResponseHeaders().set("Content-Type", body.type);
        if (opened != null) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + opened.id + "; Path=/; HttpOnly");
        } else if (closed) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=; Path=/; Max-Age=0");
        }
        ex.sendResponseHeaders(status, body.bytes.length == 0 ? -1 : body.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body.bytes);
        }
    }
}
