// Stand-in for the app's remote servers, which cannot be reached here. One JDK-only program
// (Java 17, com.sun.net.httpserver) that listens on 127.0.0.1 (HTTPS 443, HTTP 80 by default)
// and answers the requests the app's code sends to its host names. The app's JVM resolves
// those names to 127.0.0.1 through stubs/server/hosts and trusts this server's certificate
// through target/stub-server/truststore.p12. Answers are computed from stubs/server/data/*.json.
//
// Run from the project folder:   java stubs/server/StubServer.java
// Non-root, on high ports:       java -Dstub.https=8443 -Dstub.http=8080 stubs/server/StubServer.java
//                           or:  java stubs/server/StubServer.java --https=8443 --http=8080
// In-process (tests):            StubServer.start(); ... StubServer.stop();
//
// System properties (or --name=value arguments without the "stub." prefix):
//   stub.https (443), stub.http (80), stub.bind (127.0.0.1); port 0 picks a free port
//   stub.dir (stubs/server): holds "hosts" and "data/"; stub.hosts, stub.data override each
//   stub.keystore (target/stub-server/server.p12), stub.truststore (target/stub-server/truststore.p12)
//   stub.storepass (changeit), stub.log (false: log each request to stderr)
//
// Adding an endpoint: add a route(...) line in the ROUTES block (host set + path), or a
// feed(...)/report(...) line in the GOProxy table. Everything else answers
// 404 "404 page not found", the text the app's downloader treats as "keep the old cache".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    // ------------------------------------------------------------------------------------------
    // Routes: host set + path. An empty host set means any host. A path ending in "/" is a
    // prefix; any other path must match exactly (case-insensitive, like the IIS originals).
    // ------------------------------------------------------------------------------------------

    /** Hosts whose /GOProxy/default.aspx the app calls (JSLocalDataDownloadManger, DirectObjectSingleton, UniteSelectItemActivity, LostVehSearchActivity, EscapePlatformInterface). */
    static final Set<String> GOPROXY_HOSTS = Set.of(
            "data.example", "proxy.agency.example", "ps.prisalin.gov.tw",
            "feedback-proxy.example", "ps.agency.example");

    static final Set<String> ANY_HOST = Set.of();

    static final List<Route> ROUTES = new ArrayList<>();

    static {
        route(GOPROXY_HOSTS, "/GOProxy/default.aspx", "GOProxy ?GO=GO&MethodNM=<M>[&P1=..]", StubServer::goProxy);
        route(Set.of("data.example"), "/stub-img/", "generated PNG /stub-img/<name>.png[?w=&h=]", StubServer::image);
        route(Set.of("www.agency.example"), "/push/", "push-news page /push/<UID> (from PushBrowsing)", StubServer::pushPage);
        route(Set.of("news.example"), "/towingservice/psnews.svc/json", "latest news, newest first (psnews.json)", StubServer::news);
        route(Set.of("news.example", "news-backup.example"), "/psnews/Image/", "news thumbnail /psnews/Image/<pushID>_1.jpg", StubServer::newsImage);
        route(Set.of("news.example"), "/psnews/News/", "news page /psnews/News/<pushID> (from psnews.json)", StubServer::newsPage);
        route(Set.of("ps.service.example"), "/TowingService/psPushRegDevice.svc/xml/", "push registration /<regid>/<version>/<platform>/, kept", StubServer::pushRegister);
        route(Set.of("aq.service.example"), "/TowingService/SearchTow.svc/xml/", "towed car /<cityCd>/<plate>/<type>/ (TowedCars + TowingFieldList)", StubServer::searchTow);
        route(Set.of("ps.service.example"), "/TowingService/downloadTowingField.svc/xml/", "tow yards of /<cityCd> (TowingFieldList)", StubServer::towingFields);
        route(Set.of("ps.service.example"), "/TowingService/downloadcaution.svc/xml/", "pick-up notes of /<cityCd>, one row a note (TowingCAUTION)", StubServer::cautions);
        route(ANY_HOST, "/__stub/", "stub control: ping, routes, records[?MethodNM=], POST reset", StubServer::control);
    }

    // ------------------------------------------------------------------------------------------
    // GOProxy table: MethodNM -> data file + which record field each parameter filters on, or
    // a "report" method whose parameters are stored (see records()) and acknowledged.
    // ------------------------------------------------------------------------------------------

    enum Match { EQUALS, CONTAINS }

    record Filter(String param, String field, Match match) {
        boolean keep(Map<?, ?> rec, String value) {
            Object v = rec.get(field);
            String s = v == null ? "" : String.valueOf(v);
            return match == Match.EQUALS ? s.equals(value) : s.contains(value);
        }
    }

    record Feed(String method, String file, List<Filter> filters) {}

    record Report(String method, List<String> params) {}

    static final Map<String, Object> GOPROXY = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        feed("PushBrowsing", "PushBrowsing.json", eq("P1", "UID"));
        feed("POLICEAPPURL", "POLICEAPPURL.json", eq("P1", "PS_NPAUNITCD"));
        feed("TowingCitys", "TowingCitys.json", eq("P1", "PS_CITYCODE"));
        feed("TowingFieldList", "TowingFieldList.json", eq("P1", "PS_CITYCODE"));
        feed("TAXIS", "TAXIS.json", eq("P1", "PS_CITYCODE"));
        feed("TowingCAUTION", "TowingCAUTION.json", eq("P1", "PS_CITYCODE"));
        feed("E0CityFREEWAY", "E0CityFREEWAY.json", eq("P1", "E0_CITY_CD"));
        feed("CITYGUNS", "CITYGUNS.json", eq("P1", "PS_CITYCODE"), eq("P2", "PS_REGIONCODE"));
        feed("E0Citys", "E0Citys.json", eq("P1", "E0_CITY_CD"));
        feed("E0TOWNs", "E0TOWNs.json", eq("P1", "E0_CITY_CD"));
        // Stations carry no city code: P1 (city name) and P2 (town name) match the address.
        feed("POLICESTATIONS", "POLICESTATIONS.json", contains("P1", "PS_ADDRESS"), contains("P2", "PS_ADDRESS"));
        feed("APPCODE", "APPCODE.json", eq("P1", "PS_CODE_ID"), eq("P2", "PS_CODE_TYPE"));
        // Reports the app sends and whose reply it ignores. P1 = FCM token (':' sent as '..').
        report("LOSTCAR", "P1", "P2", "P3", "P4");         // P2 phone, P3 plate, P4 plate type
        report("SUSPECT", "P1", "P2", "P3", "P4", "P5");   // P2 phone, P3 device IP, P4/P5 route parts
    }

    static void route(Set<String> hosts, String path, String about, Handler h) {
        ROUTES.add(new Route(hosts, path, about, h));
    }

    static Filter eq(String param, String field) { return new Filter(param, field, Match.EQUALS); }

    static Filter contains(String param, String field) { return new Filter(param, field, Match.CONTAINS); }

    static void feed(String method, String file, Filter... filters) {
        GOPROXY.put(method, new Feed(method, file, List.of(filters)));
    }

    static void report(String method, String... params) {
        GOPROXY.put(method, new Report(method, List.of(params)));
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------

    private static Config config;
    private static HttpsServer httpsServer;
    private static HttpServer httpServer;
    private static ExecutorService pool;
    /** True when start() found another StubServer already serving the ports. */
    private static volatile boolean remote;
    /** Reports received (GOProxy report methods), oldest first. */
    private static final List<Map<String, Object>> RECORDS = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** CLI entry: starts both servers, prints one line, returns (the server threads keep the JVM up). */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            if (a.equals("-h") || a.equals("--help")) {
                System.out.println("usage: java stubs/server/StubServer.java [--https=PORT] [--http=PORT] [--bind=ADDR]"
                        + " [--dir=DIR] [--keystore=P12] [--truststore=P12] [--storepass=PW] [--log=true]"
                        + " (same names as -Dstub.<name>=...)");
                return;
            }
        }
        start(args);
    }

    /** Starts with system properties and defaults. Does nothing if already running. */
    public static void start() throws IOException {
        start(new String[0]);
    }

    /**
     * Starts both servers and returns. Idempotent: a second call in this class, or a call while
     * another StubServer (another class loader or process) already answers on the same ports,
     * returns without starting anything.
     */
    public static synchronized void start(String... args) throws IOException {
        if (httpsServer != null || remote) return;
        Config c = Config.from(args);
        List<String> hosts = readHosts(c.hostsFile);
        ensureKeys(c, hosts);
        warnUnlistedHosts(hosts);
        SSLContext ssl = serverSsl(c);

        InetAddress addr = InetAddress.getByName(c.bind);
        HttpsServer s = null;
        HttpServer h = null;
        ExecutorService p = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-worker");
            t.setDaemon(true);
            return t;
        });
        try {
            s = HttpsServer.create(new InetSocketAddress(addr, c.httpsPort), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            h = HttpServer.create(new InetSocketAddress(addr, c.httpPort), 64);
        } catch (BindException e) {
            if (s != null) s.stop(0);
            p.shutdownNow();
            if (c.httpPort != 0 && isStubAt(c.bind, c.httpPort)) {
                config = c;
                remote = true;
                System.out.println("StubServer already running on " + c.bind + " (https " + c.httpsPort
                        + ", http " + c.httpPort + ")");
                return;
            }
            throw new IOException("StubServer cannot listen on " + c.bind + " ports " + c.httpsPort + "/" + c.httpPort
                    + " (" + e.getMessage() + "); ports below 1024 need root, try -Dstub.https=8443 -Dstub.http=8080", e);
        }
        config = c;
        remote = false;
        for (HttpServer srv : List.of(s, h)) {
            srv.createContext("/", StubServer::dispatch);
            srv.setExecutor(p);
            srv.start();
        }
        httpsServer = s;
        httpServer = h;
        pool = p;
        System.out.println("StubServer ready: https://" + c.bind + ":" + httpsPort() + " http://" + c.bind + ":" + httpPort()
                + " | app JVM: -Djdk.net.hosts.file=" + c.hostsFile.toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + c.trustStore.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + c.storePass + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /** Stops the servers this class started (no-op otherwise). */
    public static synchronized void stop() {
        if (httpsServer != null) httpsServer.stop(0);
        if (httpServer != null) httpServer.stop(0);
        if (pool != null) pool.shutdownNow();
        httpsServer = null;
        httpServer = null;
        pool = null;
        remote = false;
    }

    /** True once start() has returned, whether this class serves or another StubServer already did. */
    public static synchronized boolean isRunning() { return httpsServer != null || remote; }

    public static synchronized int httpsPort() {
        return httpsServer != null ? httpsServer.getAddress().getPort() : config != null ? config.httpsPort : -1;
    }

    public static synchronized int httpPort() {
        return httpServer != null ? httpServer.getAddress().getPort() : config != null ? config.httpPort : -1;
    }

    /** Trust store to hand to the app's JVM (javax.net.ssl.trustStore), after start(). */
    public static synchronized Path trustStore() { return (config != null ? config : Config.from()).trustStore.toAbsolutePath(); }

    /** Hosts file to hand to the app's JVM (jdk.net.hosts.file). */
    public static synchronized Path hostsFile() { return (config != null ? config : Config.from()).hostsFile.toAbsolutePath(); }

    public static String storePassword() { return (config != null ? config : Config.from()).storePass; }

    /**
     * Reports received for a GOProxy report method (null = all), oldest first. When another
     * StubServer instance is serving (other class loader or process), they are fetched from it.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> records(String method) throws IOException {
        if (remote) {
            String q = method == null ? "" : "?MethodNM=" + method;
            URL u = new URL("http", config.bind, config.httpPort, "/__stub/records" + q);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            try (InputStream in = con.getInputStream()) {
                return (List<Map<String, Object>>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        synchronized (RECORDS) {
            return RECORDS.stream().filter(r -> method == null || method.equalsIgnoreCase(String.valueOf(r.get("MethodNM"))))
                    .map(LinkedHashMap::new).collect(Collectors.toList());
        }
    }

    public static void clearRecords() { RECORDS.clear(); }

    // ------------------------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------------------------

    static final class Config {
        String bind;
        int httpsPort, httpPort;
        Path hostsFile, dataDir, keyStore, trustStore;
        String storePass;
        boolean log;

        static Config from(String... args) {
            Map<String, String> o = new HashMap<>();
            List<String> positional = new ArrayList<>();
            for (String a : args) {
                int eq = a.indexOf('=');
                if (a.startsWith("--") && eq > 2) o.put("stub." + a.substring(2, eq), a.substring(eq + 1));
                else if (a.startsWith("-D") && eq > 2) o.put(a.substring(2, eq), a.substring(eq + 1));
                else if (a.equals("--log")) o.put("stub.log", "true");
                else if (a.matches("\\d+")) positional.add(a);
                else throw new IllegalArgumentException("StubServer: unknown argument " + a + " (try --help)");
            }
            if (positional.size() > 0) o.putIfAbsent("stub.https", positional.get(0));
            if (positional.size() > 1) o.putIfAbsent("stub.http", positional.get(1));
            Config c = new Config();
            c.bind = get(o, "stub.bind", "127.0.0.1");
            c.httpsPort = Integer.parseInt(get(o, "stub.https", "443"));
            c.httpPort = Integer.parseInt(get(o, "stub.http", "80"));
            Path dir = Path.of(get(o, "stub.dir", "stubs/server"));
            c.hostsFile = Path.of(get(o, "stub.hosts", dir.resolve("hosts").toString()));
            c.dataDir = Path.of(get(o, "stub.data", dir.resolve("data").toString()));
            c.keyStore = Path.of(get(o, "stub.keystore", "target/stub-server/server.p12"));
            c.trustStore = Path.of(get(o, "stub.truststore", "target/stub-server/truststore.p12"));
            c.storePass = get(o, "stub.storepass", "changeit");
            c.log = Boolean.parseBoolean(get(o, "stub.log", "false"));
            return c;
        }

        private static String get(Map<String, String> o, String key, String dflt) {
            String v = o.get(key);
            if (v == null) v = System.getProperty(key);
            return v == null || v.isBlank() ? dflt : v.trim();
        }
    }

    /** Host names of a jdk.net.hosts.file ("ADDR name name ..." lines, '#' comments), lower case, in order. */
    static List<String> readHosts(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IOException("StubServer: hosts file " + file.toAbsolutePath()
                    + " not found (run from the project folder or set -Dstub.dir / -Dstub.hosts)");
        }
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add(parts[i].toLowerCase(Locale.ROOT));
        }
        if (names.isEmpty()) throw new IOException("StubServer: no host names in " + file);
        return new ArrayList<>(names);
    }

    /** Warns (stderr) about host names in ./src/main/java that the hosts file lacks; they would not resolve. */
    static void warnUnlistedHosts(List<String> hosts) {
        Path src = Path.of("src/main/java");
        if (!Files.isDirectory(src)) return;
        Pattern p = Pattern.compile("https?://([^/\"\\s:?#\\\\)]+)");
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    String host = m.group(1).toLowerCase(Locale.ROOT);
                    if (!host.matches("[0-9.]+") && host.contains(".") && !hosts.contains(host)) missing.add(host);
                }
            }
        } catch (IOException e) {
            return;
        }
        if (!missing.isEmpty()) {
            System.err.println("StubServer: warning: host names in src/main/java missing from the hosts file"
                    + " (add them; the certificate is remade to cover them): " + String.join(" ", missing));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Certificates: made with the JDK's keytool on first start, remade when the hosts file
    // names a host the certificate does not cover.
    // ------------------------------------------------------------------------------------------

    static void ensureKeys(Config c, List<String> hosts) throws IOException {
        Path ks = c.keyStore.toAbsolutePath();
        Path ts = c.trustStore.toAbsolutePath();
        Files.createDirectories(ks.getParent());
        Files.createDirectories(ts.getParent());
        try (FileChannel ch = FileChannel.open(ks.resolveSibling(".stub-keys.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = null;
            try {
                lock = ch.lock();
            } catch (OverlappingFileLockException alreadyHeldInThisJvm) {
                // another class loader of this JVM is making the keys; fall through and check
            }
            try {
                if (keysCover(ks, ts, c.storePass, hosts)) return;
                Files.deleteIfExists(ks);
                Files.deleteIfExists(ts);
                String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
                String pw = c.storePass;
                keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + hosts.get(0) + ", OU=Local stand-in, O=Stub server",
                        "-ext", "SAN=" + san, "-ext", "EKU=serverAuth",
                        "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", pw, "-keypass", pw);
                Path crt = ks.resolveSibling("server.crt");
                Files.deleteIfExists(crt);
                keytool("-exportcert", "-rfc", "-alias", "stub", "-storetype", "PKCS12", "-keystore", ks.toString(),
                        "-storepass", pw, "-file", crt.toString());
                keytool("-importcert", "-noprompt", "-alias", "stub", "-file", crt.toString(),
                        "-storetype", "PKCS12", "-keystore", ts.toString(), "-storepass", pw);
            } finally {
                if (lock != null) lock.release();
            }
        }
    }

    static boolean keysCover(Path ks, Path ts, String pw, List<String> hosts) {
        if (!Files.isRegularFile(ks) || !Files.isRegularFile(ts)) return false;
        try {
            X509Certificate cert = (X509Certificate) loadStore(ks, pw).getCertificate("stub");
            Certificate trusted = loadStore(ts, pw).getCertificate("stub");
            if (cert == null || !cert.equals(trusted)) return false;
            cert.checkValidity(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
            Set<String> san = new TreeSet<>();
            Collection<List<?>> alts = cert.getSubjectAlternativeNames();
            if (alts != null) for (List<?> alt : alts) san.add(String.valueOf(alt.get(1)).toLowerCase(Locale.ROOT));
            return san.containsAll(hosts) && san.contains("127.0.0.1");
        } catch (Exception e) {
            return false;
        }
    }

    static KeyStore loadStore(Path p, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p)) {
            ks.load(in, pw.toCharArray());
        }
        return ks;
    }

    static void keytool(String... args) throws IOException {
        Path kt = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "keytool.exe" : "keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(Files.isExecutable(kt) ? kt.toString() : "keytool");
        cmd.addAll(List.of(args));
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (pr.waitFor() != 0) throw new IOException("StubServer: keytool " + args[0] + " failed: " + out.trim());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("StubServer: interrupted while running keytool", e);
        }
    }

    static SSLContext serverSsl(Config c) throws IOException {
        try {
            KeyStore ks = loadStore(c.keyStore.toAbsolutePath(), c.storePass);
            KeyManagerFactory kmf;
            SSLContext ctx;
            try { // the JDK's own provider, even if a test has put another one first
                kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                ctx = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (Exception noSunJsse) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                ctx = SSLContext.getInstance("TLS");
            }
            kmf.init(ks, c.storePass.toCharArray());
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("StubServer: cannot load " + c.keyStore + ": " + e, e);
        }
    }

    /** True if a StubServer answers plain HTTP on bind:port. */
    static boolean isStubAt(String bind, int port) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http", bind, port, "/__stub/ping").openConnection();
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("StubServer");
            }
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch
    // ------------------------------------------------------------------------------------------

    interface Handler {
        void handle(Req r) throws Exception;
    }

    record Route(Set<String> hosts, String path, String about, Handler handler) {
        boolean matches(Req r) {
            if (!hosts.isEmpty() && !hosts.contains(r.host)) return false;
            return path.endsWith("/")
                    ? r.path.toLowerCase(Locale.ROOT).startsWith(path.toLowerCase(Locale.ROOT))
                    : r.path.equalsIgnoreCase(path);
        }
    }

    static void dispatch(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex);
            for (Route route : ROUTES) {
                if (route.matches(r)) {
                    route.handler.handle(r);
                    return;
                }
            }
            r.notFound();
        } catch (Throwable t) {
            System.err.println("StubServer: error on " + ex.getRequestURI() + ": " + t);
            try {
                if (r != null && !r.sent) r.send(500, "text/plain; charset=utf-8", ("stub error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            if (r != null && config != null && config.log) {
                System.err.println("StubServer: " + r.method + " " + r.scheme + "://" + r.host + ex.getRequestURI() + " -> " + r.status);
            }
            ex.close();
        }
    }

    /** One request: host (lower case, no port), path, decoded query (first value wins), helpers to answer. */
    static final class Req {
        final HttpExchange ex;
        final String method, scheme, host, path;
        final Map<String, String> query = new LinkedHashMap<>();
        boolean sent;
        int status;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null) h = "";
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.startsWith("[") && h.indexOf(':') >= 0) h = h.substring(0, h.indexOf(':'));
            if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
            this.host = h;
            URI uri = ex.getRequestURI();
            this.path = uri.getRawPath() == null ? "/" : decode(uri.getRawPath());
            String raw = uri.getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.putIfAbsent(k, v);
                }
            }
        }

        /** Query parameter, names compared case-insensitively, null when absent. */
        String param(String name) {
            for (Map.Entry<String, String> e : query.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }

        byte[] body() throws IOException {
            return ex.getRequestBody().readAllBytes();
        }

        void send(int status, String type, byte[] body) throws IOException {
            this.status = status;
            this.sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            boolean head = method.equals("HEAD");
            ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        void json(Object value) throws IOException {
            send(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        void text(int status, String s) throws IOException {
            send(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void html(String s) throws IOException {
            send(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        /** The body the app's downloader recognises as a miss ("404 page not found"). */
        void notFound() throws IOException {
            text(404, "404 page not found\n");
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException badEscape) {
                return s;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Handlers
    // ------------------------------------------------------------------------------------------

    /** GET /GOProxy/default.aspx?GO=GO&MethodNM=<M>[&P1=..&P2=..]: a filtered feed, or a stored report. */
    static void goProxy(Req r) throws IOException {
        String m = r.param("MethodNM");
        Object endpoint = m == null ? null : GOPROXY.get(m);
        if (endpoint instanceof Feed feed) {
            List<Map<String, Object>> rows = readData(feed.file);
            for (Filter f : feed.filters) {
                String v = r.param(f.param);
                if (v != null && !v.isEmpty()) rows.removeIf(rec -> !f.keep(rec, v));
            }
            r.json(rows);
        } else if (endpoint instanceof Report rep) {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("SEQ", String.valueOf(SEQ.incrementAndGet()));
            rec.put("MethodNM", rep.method);
            rec.put("HOST", r.host);
            for (String p : rep.params) rec.put(p, r.param(p) == null ? "" : r.param(p));
            rec.put("RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            RECORDS.add(rec);
            r.json(List.of(obj("RESULT", "OK", "SEQ", rec.get("SEQ"))));
        } else {
            r.notFound();
        }
    }

    /** Records of data/<file>: a JSON array of objects; whole-line "//" comments are allowed. Read on every request. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readData(String file) throws IOException {
        Path p = config.dataDir.resolve(file);
        String text = Files.readAllLines(p, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.trim().startsWith("//")).collect(Collectors.joining("\n"));
        Object v = Json.parse(text);
        if (!(v instanceof List)) throw new IOException(p + ": not a JSON array");
        return new ArrayList<>((List<Map<String, Object>>) v);
    }

    /** GET /stub-img/<name>.png[?w=&h=]: a PNG drawn at run time, colours derived from the name. */
    static void image(Req r) throws IOException {
        Matcher m = Pattern.compile("/stub-img/([A-Za-z0-9_.-]+)\\.png", Pattern.CASE_INSENSITIVE).matcher(r.path);
        if (!m.matches()) {
            r.notFound();
            return;
        }
        r.send(200, "image/png", png(m.group(1), clamp(r.param("w"), 535), clamp(r.param("h"), 400)));
    }

    /** A w x h PNG whose colours are derived from the name. */
    static byte[] png(String name, int w, int h) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int seed = name.hashCode();
        float hue = ((seed >>> 8) & 0xffff) / 65535f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, 0.7f, 0.75f));
        for (int x = -h; x < w; x += Math.max(8, w / 12)) g.fillPolygon(new int[]{x, x + w / 24 + 4, x + w / 24 + 4 + h, x + h}, new int[]{0, 0, h, h}, 4);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.6f, 0.9f));
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int clamp(String v, int dflt) {
        try {
            return v == null ? dflt : Math.max(1, Math.min(2000, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** GET /push/<UID>: the page a push item's UIDURL opens, built from the PushBrowsing record. */
    static void pushPage(Req r) throws IOException {
        String uid = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (Map<String, Object> rec : readData("PushBrowsing.json")) {
            if (uid.equals(String.valueOf(rec.get("UID")))) {
                r.html("<!DOCTYPE html><html lang=\"zh-Hant\"><head><meta charset=\"utf-8\"><title>"
                        + esc(rec.get("PS_PUSHTITLE")) + "</title></head><body><h1>" + esc(rec.get("PS_PUSHTITLE"))
                        + "</h1><p>" + esc(rec.get("PS_PUBLICDATE")) + "</p><img src=\"" + esc(rec.get("PS_IMG1"))
                        + "\" alt=\"\"><p>" + esc(rec.get("PS_PUSHCONTENT")) + "</p></body></html>");
                return;
            }
        }
        r.notFound();
    }

    /** GET psnews.svc/json: {"jsonDataResult":[{pushTitle,pushURL,pushDate,pushID}]}, newest pushDate first. */
    static void news(Req r) throws IOException {
        List<Object> rows = new ArrayList<>();
        List<Map<String, Object>> recs = readData("psnews.json");
        recs.sort((a, b) -> String.valueOf(b.get("pushDate")).compareTo(String.valueOf(a.get("pushDate"))));
        for (Map<String, Object> rec : recs) {
            rows.add(obj("pushTitle", rec.get("pushTitle"), "pushURL", rec.get("pushURL"), "pushDate", rec.get("pushDate"), "pushID", rec.get("pushID")));
        }
        r.json(obj("jsonDataResult", rows));
    }

    /** The psnews.json record with this pushID, or null. */
    static Map<String, Object> newsItem(String id) throws IOException {
        for (Map<String, Object> rec : readData("psnews.json")) {
            if (id.equals(String.valueOf(rec.get("pushID")))) return rec;
        }
        return null;
    }

    /** GET /psnews/Image/<pushID>_1.jpg: a drawn thumbnail for a known item, else 404. */
    static void newsImage(Req r) throws IOException {
        Matcher m = Pattern.compile("/psnews/Image/([^/]+)_1\\.jpg", Pattern.CASE_INSENSITIVE).matcher(r.path);
        if (m.matches() && newsItem(m.group(1)) != null) {
            r.send(200, "image/png", png(new StringBuilder(m.group(1)).reverse().toString(), 600, 400));
        } else {
            r.notFound();
        }
    }

    /** GET /psnews/News/<pushID>: the page a news item's pushURL opens. */
    static void newsPage(Req r) throws IOException {
        Map<String, Object> rec = newsItem(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (rec == null) {
            r.notFound();
            return;
        }
        r.html("<!DOCTYPE html><html lang=\"zh-Hant\"><head><meta charset=\"utf-8\"><title>" + esc(rec.get("pushTitle"))
                + "</title></head><body><h1>" + esc(rec.get("pushTitle")) + "</h1><p>" + esc(rec.get("pushDate"))
                + "</p><p>" + esc(rec.get("pushContent")) + "</p></body></html>");
    }

    /** GET psPushRegDevice.svc/xml/<regid>/<version>/<platform>/: keeps the registration (see records("psPushRegDevice")). */
    static void pushRegister(Req r) throws IOException {
        String[] parts = r.path.substring("/TowingService/psPushRegDevice.svc/xml/".length()).split("/");
        if (parts.length < 3 || parts[0].isEmpty()) {
            r.send(400, "text/xml; charset=utf-8", "<RegResult>FAIL</RegResult>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("SEQ", String.valueOf(SEQ.incrementAndGet()));
        rec.put("MethodNM", "psPushRegDevice");
        rec.put("REGID", parts[0]);
        rec.put("VERSION", parts[1]);
        rec.put("PLATFORM", parts[2]);
        rec.put("RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        RECORDS.add(rec);
        r.send(200, "text/xml; charset=utf-8", ("<RegResult>OK " + rec.get("SEQ") + "</RegResult>").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // TowingService (WCF REST, XML): the app's DOM is not namespace-aware and matches tags by
    // their literal "a:" names, so each field is written with that prefix.
    // ------------------------------------------------------------------------------------------

    /** Path segments after the prefix ("" for a missing one). */
    static String[] segments(Req r, String prefix, int n) {
        String[] parts = Arrays.copyOf(r.path.substring(prefix.length()).split("/"), n);
        for (int i = 0; i < n; i++) if (parts[i] == null) parts[i] = "";
        return parts;
    }

    static String wcfXml(String result, CharSequence body) {
        return "<" + result + " xmlns=\"http://tempuri.org/\" xmlns:a=\"http://schemas.datacontract.org/2004/07/TowingService\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + body + "</" + result + ">";
    }

    static void tags(StringBuilder b, Map<String, Object> rec, String... tagAndField) {
        for (int i = 0; i < tagAndField.length; i += 2) {
            Object v = rec.get(tagAndField[i + 1]);
            b.append("<a:").append(tagAndField[i]).append(">").append(v == null ? "" : esc(v)).append("</a:").append(tagAndField[i]).append(">");
        }
    }

    /** City name of a towing city code (TowingCitys), "" when unknown. */
    static String cityName(String code) throws IOException {
        for (Map<String, Object> c : readData("TowingCitys.json")) if (code.equals(c.get("PS_CITYCODE"))) return String.valueOf(c.get("PS_CITYNAME"));
        return "";
    }

    /** GET SearchTow.svc/xml/<cityCd>/<plate>/<type>/: the yard holding that car, or an empty result. */
    static void searchTow(Req r) throws IOException {
        String[] p = segments(r, "/TowingService/SearchTow.svc/xml/", 3);
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> car : readData("TowedCars.json")) {
            if (!p[0].equals(car.get("PS_CITYCODE")) || !p[1].equalsIgnoreCase(String.valueOf(car.get("PLATE"))) || !p[2].equals(car.get("TYPE"))) continue;
            for (Map<String, Object> yard : readData("TowingFieldList.json")) {
                if (p[0].equals(yard.get("PS_CITYCODE")) && yard.get("PS_TOWINGFIELDNM").equals(car.get("PS_TOWINGFIELDNM"))) {
                    tags(b, yard, "TowingNAME", "PS_TOWINGFIELDNM", "TowingAddress", "PS_TOWINGADDRESS", "TEL_1", "PS_TEL_1",
                            "TEL_2", "PS_TEL_2", "TEL_3", "PS_TEL_3", "Latitude", "PS_LATITUDE", "Longitude", "PS_LONGITUDE");
                }
            }
        }
        r.send(200, "application/xml; charset=utf-8", wcfXml("SearchTowxmlDataResult", b).getBytes(StandardCharsets.UTF_8));
    }

    /** GET downloadTowingField.svc/xml/<cityCd>: every yard of the city, all thirteen tags each. */
    static void towingFields(Req r) throws IOException {
        String code = segments(r, "/TowingService/downloadTowingField.svc/xml/", 1)[0];
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> yard : readData("TowingFieldList.json")) {
            if (!code.equals(yard.get("PS_CITYCODE"))) continue;
            b.append("<a:TowingField>");
            yard.put("CITYNAME", cityName(code));
            tags(b, yard, "dAddress", "PS_TOWINGADDRESS", "dCityName", "CITYNAME", "dEffectiveDate", "PS_EFFECTIVEDATE",
                    "dExpireDate", "PS_EXPIREDATE", "dLatitude", "PS_LATITUDE", "dLongitude", "PS_LONGITUDE", "dTEL_1", "PS_TEL_1",
                    "dTEL_2", "PS_TEL_2", "dTEL_3", "PS_TEL_3", "dTowingNAME", "PS_TOWINGFIELDNM", "dTowingType", "PS_TOWINGTYPE",
                    "dUpdateDateTime", "PS_UPDATEDATETIME", "dUpdateStaff", "PS_UPDATESTAFF");
            b.append("</a:TowingField>");
        }
        r.send(200, "application/xml; charset=utf-8", wcfXml("TowingFieldxmlDataResult", b).getBytes(StandardCharsets.UTF_8));
    }

    /** GET downloadcaution.svc/xml/<cityCd>: the city's notes, one row per line of PS_CAUTIONDESC. */
    static void cautions(Req r) throws IOException {
        String code = segments(r, "/TowingService/downloadcaution.svc/xml/", 1)[0];
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> rec : readData("TowingCAUTION.json")) {
            if (!code.equals(rec.get("PS_CITYCODE"))) continue;
            for (String note : String.valueOf(rec.get("PS_CAUTIONDESC")).split("\\\\n")) {
                Map<String, Object> row = new LinkedHashMap<>(rec);
                row.put("NOTE", note.trim());
                row.put("CITYNAME", cityName(code));
                b.append("<a:Caution>");
                tags(b, row, "CautionDesc", "NOTE", "cCityName", "CITYNAME", "cUpdateDateTime", "PS_UPDATEDATETIME", "cUpdateStaff", "PS_UPDATESTAFF");
                b.append("</a:Caution>");
            }
        }
        r.send(200, "application/xml; charset=utf-8", wcfXml("CautionxmlDataResult", b).getBytes(StandardCharsets.UTF_8));
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** /__stub/ping, /__stub/routes, /__stub/records[?MethodNM=], POST /__stub/reset (clears records). */
    static void control(Req r) throws IOException {
        String what = r.path.substring("/__stub/".length()).toLowerCase(Locale.ROOT);
        switch (what) {
            case "ping" -> r.text(200, "StubServer\n");
            case "routes" -> {
                List<Object> out = new ArrayList<>();
                for (Route rt : ROUTES) out.add(obj("hosts", new ArrayList<>(new TreeSet<>(rt.hosts)), "path", rt.path, "about", rt.about));
                List<Object> methods = new ArrayList<>();
                for (Object e : GOPROXY.values()) {
                    if (e instanceof Feed f) {
                        List<Object> fs = new ArrayList<>();
                        for (Filter x : f.filters) fs.add(obj("param", x.param, "field", x.field, "match", x.match.name()));
                        methods.add(obj("MethodNM", f.method, "file", f.file, "filters", fs));
                    } else if (e instanceof Report rep) {
                        methods.add(obj("MethodNM", rep.method, "stores", rep.params));
                    }
                }
                r.json(obj("routes", out, "goproxy", methods));
            }
            case "records" -> r.json(records(r.param("MethodNM")));
            case "reset" -> {
                if (!r.method.equals("POST")) {
                    r.text(405, "POST only\n");
                    return;
                }
                clearRecords();
                r.text(200, "cleared\n");
            }
            default -> r.notFound();
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // Minimal JSON (objects keep key order; numbers keep their text)
    // ------------------------------------------------------------------------------------------

    static final class Json {
        /** A JSON number, kept as written. */
        record Num(String text) {
            @Override
            public String toString() { return text; }
        }

        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) throws IOException {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.err("trailing text");
            return v;
        }

        private Object value() throws IOException {
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    ws();
                    if (peek('}')) return m;
                    do {
                        ws();
                        if (s.charAt(i) != '"') throw err("expected a key");
                        String k = string();
                        ws();
                        expect(':');
                        ws();
                        m.put(k, value());
                        ws();
                    } while (peek(','));
                    expect('}');
                    return m;
                }
                case '[': {
                    i++;
                    List<Object> l = new ArrayList<>();
                    ws();
                    if (peek(']')) return l;
                    do {
                        ws();
                        l.add(value());
                        ws();
                    } while (peek(','));
                    expect(']');
                    return l;
                }
                case '"':
                    return string();
                default:
                    if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                    if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                    if (s.startsWith("null", i)) { i += 4; return null; }
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    if (start == i) throw err("unexpected '" + c + "'");
                    return new Num(s.substring(start, i));
            }
        }

        private String string() throws IOException {
            i++; // opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e); // \" \\ \/
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws IOException {
            if (!peek(c)) throw err("expected '" + c + "'");
        }

        private IOException err(String what) {
            return new IOException("JSON: " + what + " at offset " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    str(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof Collection<?> l) {
                b.append('[');
                boolean first = true;
                for (Object o : l) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof Num || v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                str(String.valueOf(v), b);
            }
        }

        private static void str(String s, StringBuilder b) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
