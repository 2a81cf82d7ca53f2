// Stand-in for the app's remote servers, which cannot be reached here. One JDK-only program
// (Java 17, com.sun.net.httpserver) that listens on 127.0.0.1 (HTTPS 443, HTTP 80 and 1935 by
// default) and answers the requests the app's code sends to its host names. The app's JVM resolves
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
//   stub.stream (1935): a second plain HTTP port, the radio's HLS host stream.pbs.gov.tw:1935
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
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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
import java.nio.ByteBuffer;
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
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StubServer {

    // ------------------------------------------------------------------------------------------
    // Routes: host set + path. An empty host set means any host. A path ending in "/" is a
    // prefix; any other path must match exactly (case-insensitive, like the IIS originals).
    // ------------------------------------------------------------------------------------------

    /** Hosts whose /GOProxy/default.aspx the app calls (JSLocalDataDownloadManger, DirectObjectSingleton, UniteSelectItemActivity, LostVehSearchActivity, EscapePlatformInterface). */
    static final Set<String> GOPROXY_HOSTS = Set.of(
            "data.example", "proxy.agency.example", "ps.prisalin.gov.tw",
            "feedback-proxy.example", "ps.agency.example");

    /** Hosts of the SOAP Web03Service (EscapeSearch, LostManSearch, LostVehSearch, ReportSearch activities). */
    static final Set<String> WEB03_HOSTS = Set.of(
            "soap-service.example", "service.example", "lostveh-service.example", "iweb2.prisalin.gov.tw");

    static final Set<String> ANY_HOST = Set.of();

    /** Base path of the 警廣 web service on ws.example (PBS_UtilityLib.urlGetDataPath). */
    static final String PBS = "/NMP103_PbsWS/resources/";

    static final List<Route> ROUTES = new ArrayList<>();

    static {
        route(GOPROXY_HOSTS, "/GOProxy/default.aspx", "GOProxy ?GO=GO&MethodNM=<M>[&P1=..]", StubServer::goProxy);
        route(Set.of("data.example"), "/stub-img/", "generated PNG /stub-img/<name>.png[?w=&h=]", StubServer::image);
        route(Set.of("www.agency.example"), "/push/", "push-news page /push/<UID> (from PushBrowsing)", StubServer::pushPage);
        route(Set.of("news.example"), "/towingservice/psnews.svc/json", "latest news, newest first (psnews.json)", StubServer::news);
        route(Set.of("news.example", "news-backup.example"), "/psnews/Image/", "news thumbnail /psnews/Image/<pushID>_1.jpg", StubServer::newsImage);
        route(Set.of("news.example"), "/psnews/News/", "news page /psnews/News/<pushID> (from psnews.json)", StubServer::newsPage);
        route(Set.of("ps.service.example"), "/TowingService/psPushRegDevice.svc/xml/", "push registration /<regid>/<version>/<platform>/, kept", StubServer::pushRegister);
        route(WEB03_HOSTS, "/Web03Service/Web03Service", "SOAP POST m_escaped, m_lostveh, m_report, m_lostman_new, m_lostman_detail", StubServer::web03);
        route(Set.of("nv.vehicle.example"), "/NM103-604APP/view/nv/downloadJSON.jsp", "入山: form kind=useApp|getAplData|NV02A01M_chkInTimeLimit|NV02A01M_chkIsFull[_days]|NV03A01Q_qryApl, zip reply", Nv::download);
        route(Set.of("nv.vehicle.example"), "/NM103-604APP/view/nv/uploadJSON.jsp", "入山: multipart zip of an application, kept and numbered", Nv::upload);
        route(Set.of("nv.vehicle.example"), "/NM103-604APP/view/nv/cancelJSON.jsp", "入山: form kind=NV03C01M_cancelApl, zip reply", Nv::cancel);
        route(Set.of("ps.towing.example"), "/TowingService/psAppUsage.svc/json/", "usage ping, stored (records?MethodNM=psAppUsage)", Nv::usage);
        // 警廣 web service (PBS_UtilityLib.urlGetDataPath): reports kept as records, found items, code-table file
        for (String report : List.of("lostArticle", "lostCar", "lostPerson", "roadData")) {
            route(Set.of("ws.example"), PBS + report + "/upload", "POST data=<json>: keeps the " + report + " report", StubServer::pbsUpload);
        }
        route(Set.of("ws.example"), PBS + "articlefound/", "found items ?clsNo&dateB&dateE (ROC dates), pic/<no>", StubServer::articleFound);
        route(Set.of("ws.example"), PBS + "classcode/", "code-table SQLite file when newer than ?date&time", StubServer::classcode);
        route(Set.of("usage.example"), "/TowingService/psAppUsage.svc/json/", "usage ping <app>/<function>/<desc>, kept", StubServer::usage);
        route(Set.of("maps.googleapis.com"), "/maps/api/geocode/json", "reverse geocode ?latlng=<lat>,<lng>: nearest county seat (GeocodeAreas)", StubServer::geocode);
        route(Set.of("media.pbs.gov.tw"), "/", "police radio over MMS-HTTP /<station> (PBSStations.json MMS): live 16-bit PCM", StubServer::radioStream);
        route(Set.of("stream.pbs.gov.tw"), "/live/", "police radio HLS /live/<station>/playlist.m3u8 and its segments <n>.mp3", StubServer::radioHls);
        route(Set.of("safeguard.service.example"), "/BGService", "safeguard commands: POST Act=<name>^Key=Value^..", StubServer::safeguard);
        route(Set.of("tx2.prisalin.gov.tw"), "/Driver/", "taxi driver page /Driver/<licence> (from TaxiDrivers)", StubServer::taxiDriverPage);
        route(Set.of("service.example"), "/NpaLocate/LocationService.aspx", "SOAP 1.2 InsertGPSDataIntoDB: the GPS report sent before 110, stored (records?MethodNM=InsertGPSDataIntoDB)", StubServer::insertGpsData);
        route(Set.of("aq.service.example"), "/TowingService/SearchTow.svc/xml/", "towed car /<cityCd>/<plate>/<type>/ (TowedCars + TowingFieldList)", StubServer::searchTow);
        route(Set.of("ps.service.example"), "/TowingService/downloadTowingField.svc/xml/", "tow yards of /<cityCd> (TowingFieldList)", StubServer::towingFields);
        route(Set.of("ps.service.example"), "/TowingService/downloadcaution.svc/xml/", "pick-up notes of /<cityCd>, one row a note (TowingCAUTION)", StubServer::cautions);
        route(Set.of("ps.service.example"), "/TowingService/psSpeedGun.svc/json/", "speed cameras /1/<lat>/<lng>/<radius> (inside the box) or /2/<cityCd>/<townCd|@>/ (CITYGUNS)", StubServer::speedGun);
        route(Set.of("ps.service.example"), "/TowingService/psCITYs.svc/json/", "cities of the speed cameras (E0Citys)", StubServer::speedCities);
        route(Set.of("ps.service.example"), "/TowingService/psTOWNs.svc/json/", "towns /1/<cityCd>, or the town of /2/<zip> (E0TOWNs)", StubServer::speedTowns);
        route(Set.of("ws.example"), PBS + "roadData/", "road events with Basic auth (roadData), pic/<id>", StubServer::roadData);
        route(Set.of("query.example"), "/NM104-505APP/resources/QueryData/postImageQuery", "photo search: JSON {sex,age,picture,name,phone,latitude,longitude}, kept; the nearest police units", StubServer::findMissQuery);
        route(Set.of("query.example"), "/NM104-505APP/resources/QueryData/postAskQuery", "photo search result {phone,searchTime,hashKey}: a missing person of MissFaces or not", StubServer::findMissAsk);
        route(Set.of("ps.prisalin.gov.tw"), "/policy/policy.html", "privacy policy page (data/policy.html)", r -> r.html(Files.readString(StubServer.config.dataDir.resolve("policy.html"))));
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
    private static HttpServer streamServer;
    private static ExecutorService pool;
    /** True when start() found another StubServer already serving the ports. */
    private static volatile boolean remote;
    /** Reports received (GOProxy report methods, 警廣 uploads, usage pings, InsertGPSDataIntoDB, ...), oldest first. */
    private static final List<Map<String, Object>> RECORDS = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** CLI entry: starts both servers, prints one line, returns (the server threads keep the JVM up). */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            if (a.equals("-h") || a.equals("--help")) {
                System.out.println("usage: java stubs/server/StubServer.java [--https=PORT] [--http=PORT] [--stream=PORT] [--bind=ADDR]"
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
        HttpServer h2 = null;
        ExecutorService p = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-worker");
            t.setDaemon(true);
            return t;
        });
        try {
            s = HttpsServer.create(new InetSocketAddress(addr, c.httpsPort), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            h = HttpServer.create(new InetSocketAddress(addr, c.httpPort), 64);
            h2 = HttpServer.create(new InetSocketAddress(addr, c.streamPort), 64);
        } catch (BindException e) {
            if (s != null) s.stop(0);
            if (h != null) h.stop(0);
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
        for (HttpServer srv : List.of(s, h, h2)) {
            srv.createContext("/", StubServer::dispatch);
            srv.setExecutor(p);
            srv.start();
        }
        httpsServer = s;
        httpServer = h;
        streamServer = h2;
        pool = p;
        System.out.println("StubServer ready: https://" + c.bind + ":" + httpsPort() + " http://" + c.bind + ":" + httpPort()
                + " http://" + c.bind + ":" + streamServer.getAddress().getPort()
                + " | app JVM: -Djdk.net.hosts.file=" + c.hostsFile.toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + c.trustStore.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + c.storePass + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /** Stops the servers this class started (no-op otherwise). */
    public static synchronized void stop() {
        if (httpsServer != null) httpsServer.stop(0);
        if (httpServer != null) httpServer.stop(0);
        if (streamServer != null) streamServer.stop(0);
        if (pool != null) pool.shutdownNow();
        httpsServer = null;
        httpServer = null;
        streamServer = null;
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

    public static void clearRecords() {
        RECORDS.clear();
        synchronized (ACCOUNTS) {
            ACCOUNTS.clear();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------------------------

    static final class Config {
        String bind;
        int httpsPort, httpPort, streamPort;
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
            c.streamPort = Integer.parseInt(get(o, "stub.stream", "1935"));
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

    static final List<String> GPS_FIELDS = List.of("strPhone_No", "strApp_Lat", "strApp_Lon", "strRadius", "uKey");

    /**
     * POST (SOAP 1.2) InsertGPSDataIntoDB(strPhone_No, strApp_Lat, strApp_Lon, strRadius, uKey): the
     * report is stored like a GOProxy report and acknowledged with InsertGPSDataIntoDBResponse; a
     * body without the call or with an empty field gets a SOAP fault.
     */
    static void insertGpsData(Req r) throws IOException {
        String body = new String(r.body(), StandardCharsets.UTF_8);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("MethodNM", "InsertGPSDataIntoDB");
        rec.put("HOST", r.host);
        String missing = body.contains("<InsertGPSDataIntoDB") ? null : "InsertGPSDataIntoDB";
        for (String f : GPS_FIELDS) {
            Matcher m = Pattern.compile("<" + f + ">([^<]*)</" + f + ">").matcher(body);
            String v = m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").trim() : "";
            if (v.isEmpty() && missing == null) missing = f;
            rec.put(f, v);
        }
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";
        if (missing != null) {
            r.send(500, "application/soap+xml; charset=utf-8", (env + "<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code>"
                    + "<soap12:Reason><soap12:Text xml:lang=\"en\">missing " + missing + "</soap12:Text></soap12:Reason></soap12:Fault>"
                    + "</soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        rec.put("SEQ", String.valueOf(SEQ.incrementAndGet()));
        rec.put("RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        RECORDS.add(rec);
        r.send(200, "application/soap+xml; charset=utf-8", (env + "<InsertGPSDataIntoDBResponse xmlns=\"http://tempuri.org/\"><InsertGPSDataIntoDBResult>"
                + rec.get("SEQ") + "</InsertGPSDataIntoDBResult></InsertGPSDataIntoDBResponse></soap12:Body></soap12:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Records of data/<file>: a JSON array of objects; whole-line "//" comments are allowed. Read on every request (before start(), from the default data folder). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readData(String file) throws IOException {
        Path p = (config != null ? config : Config.from()).dataDir.resolve(file);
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

    /** Keeps a record (see records()) under the given method name, with the given fields. */
    static Map<String, Object> keep(String method, Req r, Map<?, ?> fields) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("SEQ", String.valueOf(SEQ.incrementAndGet()));
        rec.put("MethodNM", method);
        rec.put("HOST", r.host);
        fields.forEach((k, v) -> rec.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
        rec.put("RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        RECORDS.add(rec);
        return rec;
    }

    /** POST {PBS}<report>/upload, form field data = the report as a JSON object: kept; "fail" for anything else. */
    static void pbsUpload(Req r) throws IOException {
        String report = r.path.substring(PBS.length(), r.path.length() - "/upload".length());
        Object data = null;
        for (String pair : new String(r.body(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("data=")) {
                try {
                    data = Json.parse(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
                } catch (IOException | IllegalArgumentException bad) {
                    data = null;
                }
            }
        }
        if (!r.method.equals("POST") || !(data instanceof Map<?, ?> fields)) {
            r.text(200, "fail\n");
            return;
        }
        r.json(obj("result", "ok", "no", keep(report, r, fields).get("SEQ")));
    }

    /**
     * GET {PBS}articlefound/?clsNo=&dateB=&dateE=: found items of the category (any when empty) announced
     * between the ROC dates (YYYMMDD, inclusive), newest first. An item's date is daysAgo days before
     * today. GET {PBS}articlefound/pic/<no>: the item's picture, when it has one.
     */
    static void articleFound(Req r) throws IOException {
        String rest = r.path.substring((PBS + "articlefound/").length());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rec : readData("articlefound.json")) {
            String date = rocDate(LocalDate.now().minusDays(Long.parseLong(String.valueOf(rec.get("daysAgo")))));
            String cls = r.param("clsNo"), from = r.param("dateB"), to = r.param("dateE");
            if (rest.startsWith("pic/")) {
                if (rest.substring(4).equals(rec.get("no")) && "Y".equals(rec.get("hasPic"))) {
                    r.send(200, "image/png", png("found" + rec.get("no"), 640, 480));
                    return;
                }
            } else if ((cls == null || cls.isEmpty() || cls.equals(rec.get("clsNo")))
                    && (from == null || from.isEmpty() || Integer.parseInt(date) >= Integer.parseInt(from))
                    && (to == null || to.isEmpty() || Integer.parseInt(date) <= Integer.parseInt(to))) {
                out.add(obj("date", date, "des", rec.get("des"), "no", rec.get("no"), "hasPic", rec.get("hasPic")));
            }
        }
        if (rest.startsWith("pic/")) {
            r.notFound();
            return;
        }
        out.sort((a, b) -> String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date"))));
        r.json(obj("result", out));
    }

    static String rocDate(LocalDate d) {
        return String.format("%03d%02d%02d", d.getYear() - 1911, d.getMonthValue(), d.getDayOfMonth());
    }

    /**
     * GET {PBS}classcode/?date=<YYYMMDD>&time=<HHmm>: the code-table file of data/classcode.json (a SQLite
     * file whose modifyPara holds the same MODIFY_DT) when it is newer than the app's; else an empty body.
     */
    static void classcode(Req r) throws IOException {
        Map<String, Object> current = readData("classcode.json").get(0);
        String[] have = String.valueOf(current.get("MODIFY_DT")).split(" ");
        String date = r.param("date"), time = r.param("time");
        if (date != null && time != null && date.matches("\\d+") && time.matches("\\d+")
                && (Long.parseLong(date) < Long.parseLong(have[0])
                || Long.parseLong(date) == Long.parseLong(have[0]) && Long.parseLong(time) < Long.parseLong(have[1]))) {
            r.send(200, "application/octet-stream", Files.readAllBytes(config.dataDir.resolve(String.valueOf(current.get("file")))));
        } else {
            r.send(200, "application/octet-stream", new byte[0]);
        }
    }

    /** GET /TowingService/psAppUsage.svc/json/<P1>/<P2>/..: the usage ping (PBS/<app>/<function>/<desc>), kept as a psAppUsage record. */
    static void usage(Req r) throws IOException {
        String[] parts = r.path.substring("/TowingService/psAppUsage.svc/json/".length()).split("/");
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) fields.put("P" + (i + 1), parts[i]);
        keep("psAppUsage", r, fields);
        r.json("OK");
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

    /**
     * POST /Web03Service/Web03Service: a SOAP call (Body > method > one element per parameter).
     * The reply's &lt;return&gt; holds escaped text the app's parsers read: tag fragments
     * (m_escaped, m_lostveh, m_report) or JSON (m_lostman_*). An unknown call gets a SOAP fault (500).
     */
    static void web03(Req r) throws Exception {
        Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body())).getDocumentElement();
        Element call = null;
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element body && localName(body).equals("Body")) {
                for (Node c = body.getFirstChild(); c != null && call == null; c = c.getNextSibling()) if (c instanceof Element e) call = e;
            }
        }
        String method = call == null ? "" : localName(call);
        Map<String, String> p = new HashMap<>();
        for (Node c = call == null ? null : call.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e) p.put(localName(e), e.getTextContent().trim());
        }
        String name = p.getOrDefault("name", ""), idno = p.getOrDefault("idno", "");
        String ret;
        switch (method) {
            case "m_escaped" -> {
                // Looked up by ID; the app checks the returned NAME against what was typed.
                Map<String, Object> hit = first("WANTED.json", rec -> idno.equals(rec.get("IDNO")));
                ret = tags(hit != null ? hit : obj("IDNO", idno, "NAME", name, "WTDPNM", "查無資料"), "IDNO", "NAME", "WTDPNM");
            }
            case "m_lostveh" -> {
                // vehNum = type code + plate: "A" + "ABC-1234", or "D|E|F|R|" + plate (any of those types).
                String v = p.getOrDefault("vehNum", "");
                int cut = v.contains("|") ? v.lastIndexOf('|') + 1 : Math.min(1, v.length());
                List<String> kinds = List.of(v.substring(0, cut).split("\\|"));
                String plate = v.substring(cut);
                Map<String, Object> hit = first("LOSTVEH.json", rec -> plate.equals(rec.get("VehNum")) && kinds.contains(String.valueOf(rec.get("VehKind"))));
                ret = tags(hit != null ? hit : obj("VehKind", v.substring(0, cut), "VehNum", plate, "LostSate", "查無資料"), "VehKind", "VehNum", "LostSate");
            }
            case "m_report" -> {
                // Only the reporter (name, ID and case number all matching) sees a case; otherwise no tags.
                Map<String, Object> hit = first("CASES.json", rec -> name.equals(rec.get("NAME")) && idno.equals(rec.get("IDNO"))
                        && p.getOrDefault("caseno", "").equals(rec.get("CASENO")));
                ret = hit == null ? "" : tags(hit, "IDNO", "NAME", "CASENO", "DATE", "UNITNM", "TYPENM", "PHASENM", "BRCHTELNO", "BRCHUNITNM");
            }
            case "m_lostman_new" -> {
                // Each given field must match: the name as a part, the ID whole.
                List<Object> cases = new ArrayList<>();
                for (Map<String, Object> rec : readData("LOSTMAN.json")) {
                    if ((name.isEmpty() && idno.isEmpty()) || !String.valueOf(rec.get("name")).contains(name)
                            || !(idno.isEmpty() || idno.equals(rec.get("idno")))) continue;
                    cases.add(obj("caseNo", rec.get("caseNo"), "photo", rec.get("photo")));
                }
                ret = Json.write(obj("Case", cases));
            }
            case "m_lostman_detail" -> {
                Map<String, Object> hit = first("LOSTMAN.json", rec -> p.getOrDefault("caseNo", "").equals(rec.get("caseNo")));
                if (hit != null) hit.remove("idno");
                ret = Json.write(hit != null ? hit : obj("Result", "N", "Message", "查無資料"));
            }
            default -> {
                r.send(500, "text/xml; charset=utf-8", ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault>"
                        + "<faultcode>S:Client</faultcode><faultstring>Cannot find dispatch method for " + esc(method)
                        + "</faultstring></S:Fault></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        r.send(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:"
                + method + "Response xmlns:ns2=\"http://service.web.npa/\"><return>" + esc(ret) + "</return></ns2:" + method
                + "Response></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    static String localName(Element e) {
        return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
    }

    static Map<String, Object> first(String file, java.util.function.Predicate<Map<String, Object>> keep) throws IOException {
        for (Map<String, Object> rec : readData(file)) if (keep.test(rec)) return new LinkedHashMap<>(rec);
        return null;
    }

    /** "<A>a</A><B>b</B>..." from a record, in the given order. */
    static String tags(Map<String, Object> rec, String... names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append('<').append(n).append('>').append(rec.get(n)).append("</").append(n).append('>');
        return b.toString();
    }

    /** A county or city answers for a point only within this distance of its seat. */
    static final double GEOCODE_RANGE_KM = 80;

    /**
     * /maps/api/geocode/json?latlng=<lat>,<lng> (GET or POST): the county or city whose seat in
     * GeocodeAreas.json is nearest, within GEOCODE_RANGE_KM, as an administrative_area_level_1
     * component; ZERO_RESULTS farther out.
     */
    static void geocode(Req r) throws IOException {
        String[] at = String.valueOf(r.param("latlng")).split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(at[0].trim());
            lng = Double.parseDouble(at[1].trim());
        } catch (RuntimeException bad) {
            r.json(obj("results", List.of(), "status", "INVALID_REQUEST"));
            return;
        }
        Map<String, Object> best = area(lat, lng);
        if (best == null) {
            r.json(obj("results", List.of(), "status", "ZERO_RESULTS"));
            return;
        }
        Object name = best.get("name");
        r.json(obj("results", List.of(obj(
                "address_components", List.of(
                        obj("long_name", name, "short_name", name, "types", List.of("administrative_area_level_1", "political")),
                        obj("long_name", "台灣", "short_name", "TW", "types", List.of("country", "political"))),
                "formatted_address", "台灣" + name,
                "geometry", obj("location", obj("lat", lat, "lng", lng))
        )), "status", "OK"));
    }

    /**
     * The county or city of GeocodeAreas.json whose seat is nearest lat/lng, within
     * GEOCODE_RANGE_KM; null farther out. The device's geocoder (stubs/device) answers from it too.
     */
    static Map<String, Object> area(double lat, double lng) throws IOException {
        Map<String, Object> best = null;
        double bestKm = GEOCODE_RANGE_KM;
        for (Map<String, Object> area : readData("GeocodeAreas.json")) {
            double km = km(lat, lng, Double.parseDouble(String.valueOf(area.get("lat"))), Double.parseDouble(String.valueOf(area.get("lng"))));
            if (km <= bestKm) {
                best = area;
                bestKm = km;
            }
        }
        return best;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Index of the police radio station (PBSStations.json) whose field key is name, or -1. */
    static int station(List<Map<String, Object>> stations, String key, String name) {
        for (int i = 0; i < stations.size(); i++) {
            if (name.equals(stations.get(i).get(key))) return i;
        }
        return -1;
    }

    /**
     * GET media.pbs.gov.tw/<station>: the station live, as MMS over HTTP carries it here: 16-bit
     * PCM (audio/L16, big-endian, 22050 Hz mono) of a tone of the station's own pitch, its name in
     * icy-name (UTF-8). Sent 4 s ahead of real time, as a radio server's burst on connect, then
     * at the rate it plays, until the listener hangs up.
     */
    static void radioStream(Req r) throws IOException {
        List<Map<String, Object>> stations = readData("PBSStations.json");
        int i = station(stations, "MMS", r.path.substring(1));
        if (i < 0) {
            r.notFound();
            return;
        }
        int rate = 22050;
        double hz = 300 + 50 * i;
        r.sent = true;
        r.status = 200;
        r.ex.getResponseHeaders().set("Content-Type", "audio/L16;rate=" + rate + ";channels=1");
        r.ex.getResponseHeaders().set("icy-name", new String(String.valueOf(stations.get(i).get("NAME"))
                .getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        r.ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        ByteBuffer chunk = ByteBuffer.allocate(rate / 10 * 2);
        try (OutputStream out = r.ex.getResponseBody()) {
            for (long n = 0; ; ) {
                chunk.clear();
                while (chunk.hasRemaining()) chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * n++ / rate)));
                out.write(chunk.array());
                out.flush();
                long ahead = start + n * 1000 / rate - 4000 - System.currentTimeMillis();
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up, or the server stops
        }
    }

    /**
     * GET stream.pbs.gov.tw:1935/live/<station>/playlist.m3u8: a live HLS playlist of the last
     * three 2.4 s segments by the clock; /live/<station>/<n>.mp3: segment n, packed audio (an ID3
     * timestamp, then MPEG-1 Layer III frames, 48 kHz mono). The stand-in has no audio encoder,
     * so the frames are silent.
     */
    static void radioHls(Req r) throws IOException {
        Matcher m = Pattern.compile("/live/([^/]+)/(?:playlist\\.m3u8|(\\d+)\\.mp3)").matcher(r.path);
        if (!m.matches() || station(readData("PBSStations.json"), "HLS", m.group(1)) < 0) {
            r.notFound();
        } else if (m.group(2) == null) {
            long now = System.currentTimeMillis() / 2400;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:" + (now - 3) + "\n");
            for (long n = now - 3; n < now; n++) list.append("#EXTINF:2.4,\n").append(n).append(".mp3\n");
            r.send(200, "application/vnd.apple.mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // 100 frames of 1152 samples at 48 kHz = 2.4 s; each frame 96 bytes at 32 kbit/s
            ByteBuffer segment = ByteBuffer.allocate(73 + 100 * 96);
            segment.put("ID3".getBytes(StandardCharsets.US_ASCII)).put(new byte[]{4, 0, 0, 0, 0, 0, 63})
                    .put("PRIV".getBytes(StandardCharsets.US_ASCII)).putInt(53).putShort((short) 0)
                    .put("com.apple.streaming.transportStreamTimestamp\0".getBytes(StandardCharsets.US_ASCII))
                    .putLong(Long.parseLong(m.group(2)) * 216000 & 0x1FFFFFFFFL);
            for (int f = 0; f < 100; f++) {
                segment.put(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x14, (byte) 0xC0}).position(segment.position() + 92);
            }
            r.send(200, "audio/mpeg", segment.array());
        }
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

    /** GET psSpeedGun.svc/json/1/<lat>/<lng>/<radius> or /2/<cityCd>/<townCd|@>/: {"jsonDataResult":[{Address,Latitude,Longitude}]}. */
    static void speedGun(Req r) throws IOException {
        String[] p = segments(r, "/TowingService/psSpeedGun.svc/json/", 4);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> cam : readData("CITYGUNS.json")) {
            double lat = Double.parseDouble(String.valueOf(cam.get("PS_LATITUDE"))), lng = Double.parseDouble(String.valueOf(cam.get("PS_LONGITUDE")));
            boolean keep = p[0].equals("1")
                    ? Math.abs(lat - Double.parseDouble(p[1])) <= Double.parseDouble(p[3]) && Math.abs(lng - Double.parseDouble(p[2])) <= Double.parseDouble(p[3])
                    : p[1].equals(cam.get("PS_CITYCODE")) && (p[2].equals("@") || p[2].equals(cam.get("PS_REGIONCODE")));
            if (keep) rows.add(obj("Address", cam.get("PS_ADDRESS"), "Latitude", lat, "Longitude", lng));
        }
        r.json(obj("jsonDataResult", rows));
    }

    /** GET psCITYs.svc/json/: {"jsonDataResult":[{CITY_CD,CITY_NM}]} in the feed's order. */
    static void speedCities(Req r) throws IOException {
        List<Map<String, Object>> cities = readData("E0Citys.json");
        cities.sort(Comparator.comparingInt(c -> Integer.parseInt(String.valueOf(c.get("E0_SORT")))));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> c : cities) rows.add(obj("CITY_CD", c.get("E0_CITY_CD"), "CITY_NM", c.get("E0_CITY_NM")));
        r.json(obj("jsonDataResult", rows));
    }

    /** GET psTOWNs.svc/json/1/<cityCd>: the city's {TOWN_CD,TOWN_ALIAS}; /2/<zip>: that town, TOWN_NM = city + town name. */
    static void speedTowns(Req r) throws IOException {
        String[] p = segments(r, "/TowingService/psTOWNs.svc/json/", 2);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> t : readData("E0TOWNs.json")) {
            if (p[0].equals("1") && p[1].equals(t.get("E0_CITY_CD"))) {
                rows.add(obj("TOWN_CD", t.get("E0_TOWN_CD"), "TOWN_ALIAS", t.get("E0_TOWN_ALIAS")));
            } else if (p[0].equals("2") && p[1].equals(t.get("ZIP"))) {
                Map<String, Object> city = first("E0Citys.json", c -> c.get("E0_CITY_CD").equals(t.get("E0_CITY_CD")));
                rows.add(obj("TOWN_CD", t.get("E0_TOWN_CD"), "TOWN_ALIAS", t.get("E0_TOWN_ALIAS"), "TOWN_NM", city.get("E0_CITY_NM") + String.valueOf(t.get("E0_TOWN_ALIAS"))));
            }
        }
        r.json(obj("jsonDataResult", rows));
    }

    /** GET {PBS}roadData/: {"result":[{x1,y1,roadtype,id,areaNm,comment,hasPic,station_sn}]}; {PBS}roadData/pic/<id>: a reported picture. Basic auth. */
    static void roadData(Req r) throws IOException {
        if (r.ex.getRequestHeaders().getFirst("Authorization") == null) {
            r.text(401, "unauthorized\n");
            return;
        }
        String rest = r.path.substring((PBS + "roadData/").length());
        List<Map<String, Object>> events = readData("roadData.json");
        if (rest.startsWith("pic/")) {
            String id = rest.substring(4);
            if (events.stream().anyMatch(e -> id.equals(e.get("id")) && "Y".equals(e.get("hasPic")))) r.send(200, "image/png", png("road" + id, 480, 360));
            else r.notFound();
            return;
        }
        r.json(obj("result", events));
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------------------
    // Safeguard (守護安全) server. The app posts one command, "Act=<name>^Key=Value^...", as the
    // body; the answer is "Result=<OK|Error|Registered|Opened|PassportError>^Key=Value^...".
    // Accounts live in memory, by phone. What the real server would send or keep elsewhere is
    // kept as records: "SMS" (activation codes sent), "ReportLocation" (one per position report),
    // "TaxiScanInfomation" (taxi scans).
    // ------------------------------------------------------------------------------------------

    static final Map<String, Map<String, String>> ACCOUNTS = new HashMap<>();
    static final java.util.Random RANDOM = new java.security.SecureRandom();

    static void safeguard(Req r) throws IOException {
        Map<String, String> c = fields(new String(r.body(), StandardCharsets.UTF_8), "\\^", "=");
        String answer;
        synchronized (ACCOUNTS) {
            Map<String, String> a = ACCOUNTS.get(c.getOrDefault("PnrPhone", ""));
            answer = switch (c.getOrDefault("Act", "")) {
                case "Register", "RegisterNew" -> register(c, a);
                case "ReSendOpenCode" -> a == null ? answer("Error", "Msg", "此手機號碼尚未註冊")
                        : c.getOrDefault("ReSendType", "").equals("NewUser") && isOpen(a) ? answer("Error", "Msg", "帳號已開通，無須重新發送")
                        : sendCode(a, "驗證碼已重新寄送");
                case "OpenNewAccount" -> a == null || !a.get("PassportID").equals(c.get("PassportID"))
                        ? answer("Error", "Msg", "帳號資料有誤，請重新註冊") : open(a, c.get("OpenCode"));
                case "OpenOldAccount" -> a == null ? answer("Error", "Msg", "此手機號碼尚未註冊") : open(a, c.get("OpenCode"));
                case "ReportLocation" -> !isPassport(a, c) ? passportError() : reports(c);
                case "TaxiScanInfomation" -> !isPassport(a, c) ? passportError()
                        : answer("OK", "TaxiID", "T" + record("TaxiScanInfomation", c).get("SEQ"));
                default -> answer("Error", "Msg", "不支援的功能");
            };
        }
        r.text(200, answer);
    }

    /** Register / RegisterNew: a new phone gets a passport id and a code; a known one is told so. */
    static String register(Map<String, String> c, Map<String, String> a) {
        String phone = c.getOrDefault("PnrPhone", "");
        if (!phone.matches("09\\d{8}")) return answer("Error", "Msg", "手機號碼格式有誤，請重新輸入");
        if (a != null && isOpen(a)) {
            if (!a.get("DeviceID").equals(c.getOrDefault("DeviceID", "")))
                return answer("Registered", "Msg", "註冊失敗，電話號碼已經註冊，請使用回復帳號功能，謝謝！");
            a.put("Reopen", "true"); // this device may restore it with OpenCode=registerNew
            return answer("Opened", "PassportID", a.get("PassportID"), "Msg", "該電話號碼已開通，無須重複驗證");
        }
        if (a == null) {
            a = new HashMap<>();
            a.put("PassportID", "P" + (100_000_000 + SEQ.incrementAndGet()) + RANDOM.nextInt(10));
            a.put("Accountopen", "false");
            ACCOUNTS.put(phone, a);
        }
        for (String k : List.of("PnrPhone", "PnrPassword", "Gender", "DeviceID")) a.put(k, c.getOrDefault(k, ""));
        return sendCode(a, "驗證碼已寄送");
    }

    /** A fresh six-digit activation code, "sent" by SMS (kept as an "SMS" record). */
    static String sendCode(Map<String, String> a, String msg) {
        a.put("OpenCode", String.format("%06d", RANDOM.nextInt(1_000_000)));
        record("SMS", Map.of("PnrPhone", a.get("PnrPhone"), "PassportID", a.get("PassportID"), "OpenCode", a.get("OpenCode")));
        return answer("OK", "PassportID", a.get("PassportID"), "Msg", msg);
    }

    /** Opens the account if the code is the last one sent (or registerNew right after "Opened"). */
    static String open(Map<String, String> a, String code) {
        boolean ok = code != null && (code.equals(a.get("OpenCode")) || code.equals("registerNew") && "true".equals(a.remove("Reopen")));
        if (!ok) return answer("Error", "Msg", "驗證碼錯誤，請重新輸入");
        a.remove("OpenCode");
        a.put("Accountopen", "true");
        return answer("OK", "PassportID", a.get("PassportID"), "Gender", a.get("Gender"));
    }

    static boolean isOpen(Map<String, String> a) { return "true".equals(a.get("Accountopen")); }

    static boolean isPassport(Map<String, String> a, Map<String, String> c) {
        return a != null && isOpen(a) && a.get("PassportID").equals(c.get("PassportID"));
    }

    static String passportError() { return answer("PassportError", "Msg", "平安護照已失效，請重新註冊並開通帳號"); }

    /** ReportLocation: Information holds records joined by ';', fields 'Name`Value' joined by '|'. */
    static String reports(Map<String, String> c) {
        String[] list = c.getOrDefault("Information", "").split(";");
        for (String report : list) {
            Map<String, String> rec = fields(report, "\\|", "`");
            for (String k : List.of("PassportID", "PnrPhone", "TaxiID")) rec.put(k, c.getOrDefault(k, ""));
            record("ReportLocation", rec);
        }
        return answer("OK", "Count", String.valueOf(list.length));
    }

    static Map<String, String> fields(String text, String split, String sep) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : text.split(split)) {
            int i = f.indexOf(sep);
            if (i > 0) m.put(f.substring(0, i).trim(), f.substring(i + 1).trim());
        }
        return m;
    }

    static String answer(String result, String... kv) {
        StringBuilder b = new StringBuilder("Result=" + result);
        for (int i = 0; i < kv.length; i += 2) b.append('^').append(kv[i]).append('=').append(kv[i + 1] == null ? "" : kv[i + 1]);
        return b.toString();
    }

    /** Keeps a record (readable through records(method) and /__stub/records). */
    static Map<String, Object> record(String method, Map<String, String> values) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("SEQ", String.valueOf(SEQ.incrementAndGet()));
        rec.put("MethodNM", method);
        rec.putAll(values);
        rec.remove("Act");
        rec.put("RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        RECORDS.add(rec);
        return rec;
    }

    /**
     * GET /Driver/<licence>: the taxi driver's page a taxi's QR code opens. The app reads the row
     * of the table seven divs deep in main > article: name, licence, car, valid until, issuer, state.
     */
    static void taxiDriverPage(Req r) throws IOException {
        String licence = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (Map<String, Object> d : readData("TaxiDrivers.json")) {
            if (licence.equals(String.valueOf(d.get("LicenceNumber")))) {
                StringBuilder row = new StringBuilder();
                for (String k : List.of("TaxiName", "LicenceNumber", "CarNumber", "ValidityDeadline", "IssuingUnit", "LicenceState"))
                    row.append("<td>").append(esc(d.get(k))).append("</td>");
                r.html("<!DOCTYPE html><html lang=\"zh-Hant\"><head><meta charset=\"utf-8\"><title>計程車駕駛人執業登記</title></head><body><main><article>"
                        + "<div>".repeat(7) + "<table><tbody><tr>" + row + "</tr></tbody></table>" + "</div>".repeat(7)
                        + "</article></main></body></html>");
                return;
            }
        }
        r.notFound();
    }

    // ------------------------------------------------------------------------------------------
    // 失蹤失智協尋 (NM104-505APP QueryData on query.example): a photo query is kept, then asked
    // for. A missing person of data/MissFaces.json matches a picture of the same sex and age
    // range whose hash (faceHash) lies within SAME_FACE_BITS bits of the hash on file.
    // ------------------------------------------------------------------------------------------

    /** Photo queries by HashKey: their phone, SearchTime, sex, age and picture hash. */
    static final Map<String, Map<String, Object>> FACE_QUERIES = Collections.synchronizedMap(new HashMap<>());
    /** Police units farther than this from the sent position are not offered. */
    static final double POLICE_RANGE_KM = 30;
    static final int SAME_FACE_BITS = 10;

    /**
     * POST QueryData/postImageQuery, a JSON body {sex, age, picture (base64 JPEG), name, phone,
     * latitude, longitude}: the query is kept (records?MethodNM=postImageQuery, the picture as its
     * hash) and answered {Status:"S", SearchTime, HashKey, PoliceAddress: the two police units of
     * POLICESTATIONS.json nearest the position within POLICE_RANGE_KM}, PoliceAddress left out when
     * none is; {Status:"F", Message} when the picture is no image.
     */
    @SuppressWarnings("unchecked")
    static void findMissQuery(Req r) throws IOException {
        Map<String, Object> q = (Map<String, Object>) Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        String face;
        try {
            face = faceHash(java.util.Base64.getMimeDecoder().decode(String.valueOf(q.get("picture"))));
        } catch (IllegalArgumentException | IOException notAnImage) {
            r.json(obj("Status", "F", "Message", "相片無法辨識，請重新拍攝"));
            return;
        }
        q.remove("picture");
        q.put("face", face);
        q.put("SearchTime", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        String key = java.util.UUID.randomUUID().toString().replace("-", "");
        FACE_QUERIES.put(key, q);
        keep("postImageQuery", r, q);
        Map<String, Object> answer = obj("Status", "S", "SearchTime", q.get("SearchTime"), "HashKey", key);
        double lat = Double.parseDouble(String.valueOf(q.get("latitude"))), lng = Double.parseDouble(String.valueOf(q.get("longitude")));
        List<Object> units = new ArrayList<>();
        readData("POLICESTATIONS.json").stream()
                .filter(u -> km(lat, lng, Double.parseDouble((String) u.get("PS_LATITUDE")), Double.parseDouble((String) u.get("PS_LONGITUDE"))) <= POLICE_RANGE_KM)
                .sorted(java.util.Comparator.comparingDouble(u -> km(lat, lng, Double.parseDouble((String) u.get("PS_LATITUDE")), Double.parseDouble((String) u.get("PS_LONGITUDE")))))
                .limit(2).forEach(u -> units.add(obj("UNIT", u.get("PS_POLICE_NM"), "ADDRESS", u.get("PS_ADDRESS"), "PHONE", u.get("PS_TEL"),
                        "LATITUDE", u.get("PS_LATITUDE"), "LONGITUDE", u.get("PS_LONGITUDE"))));
        if (!units.isEmpty()) answer.put("PoliceAddress", units);
        r.json(answer);
    }

    /**
     * POST QueryData/postAskQuery {phone, searchTime, hashKey}: {Status:"S", IsMiss:"S", ImageUrl:
     * the person's photo} for a kept query that a missing person matches, {Status:"S", IsMiss:"F",
     * ImageUrl:""} for one that none does, {Status:"F", Message} for no such query.
     */
    @SuppressWarnings("unchecked")
    static void findMissAsk(Req r) throws IOException {
        Map<String, Object> ask = (Map<String, Object>) Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        Map<String, Object> q = FACE_QUERIES.get(String.valueOf(ask.get("hashKey")));
        if (q == null || !String.valueOf(q.get("phone")).equals(String.valueOf(ask.get("phone")))
                || !q.get("SearchTime").equals(ask.get("searchTime"))) {
            r.json(obj("Status", "F", "Message", "查無此筆查詢，請重新查詢"));
            return;
        }
        for (Map<String, Object> m : readData("MissFaces.json")) {
            if (m.get("sex").equals(q.get("sex")) && m.get("age").equals(q.get("age"))
                    && Long.bitCount(Long.parseUnsignedLong((String) m.get("face"), 16) ^ Long.parseUnsignedLong((String) q.get("face"), 16)) <= SAME_FACE_BITS) {
                r.json(obj("Status", "S", "IsMiss", "S", "ImageUrl", m.get("photo")));
                return;
            }
        }
        r.json(obj("Status", "S", "IsMiss", "F", "ImageUrl", ""));
    }

    /** The picture shrunk to 8 x 8 grey cells, a bit set for each cell above their mean, as 16 hex digits. */
    static String faceHash(byte[] jpeg) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (img == null) throw new IOException("not an image");
        long[] cell = new long[64];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                cell[y * 8 / img.getHeight() * 8 + x * 8 / img.getWidth()] += ((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114;
            }
        }
        long mean = Arrays.stream(cell).sum() / 64, bits = 0;
        for (int i = 0; i < 64; i++) if (cell[i] > mean) bits |= 1L << i;
        return String.format("%016x", bits);
    }

    /** /__stub/ping, /__stub/routes, /__stub/records[?MethodNM=], POST /__stub/reset (clears records and safeguard accounts). */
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
    // 入山許可證 (npa.nv) on nv.vehicle.example: downloadJSON.jsp and cancelJSON.jsp take a form
    // post with kind=...; uploadJSON.jsp takes a multipart zip of the application. Every reply is
    // a zip of "R-<Name>.txt" entries, each a record set {"1":{..},..,"count":n,"flag":"0"} or a
    // single {"flag":".."}. Reference data: data/Nvdt*.json. Applications: data/NvdtOAplBasic.json
    // (with their "goplace", "namelist", "audit" lists) and every upload, kept in memory.
    // ------------------------------------------------------------------------------------------

    static final class Nv {
        /** The stay may start from OPEN_MIN days ahead ("1" = closed before) up to OPEN_MAX days ahead ("2" = not open yet). */
        static final int OPEN_MIN = 3, OPEN_MAX = 60;
        static final Set<String> LISTS = Set.of("goplace", "namelist", "audit");
        private static List<Map<String, Object>> cases;

        static List<Map<String, Object>> cases() throws IOException {
            if (cases == null) cases = readData("NvdtOAplBasic.json");
            return cases;
        }

        static synchronized void download(Req r) throws IOException {
            Map<String, String> f = form(r.body());
            Map<String, Object> out = new LinkedHashMap<>();
            switch (f.getOrDefault("kind", "")) {
                case "useApp" -> {
                    // places changed after the newest one the app holds (none held: all)
                    String since = f.getOrDefault("inmtPlacedate", "");
                    List<Map<String, Object>> places = readData("NvdtInmtPlace.json");
                    places.removeIf(p -> str(p.get("nvUpdDttm")).compareTo(since) <= 0);
                    out.put("NvdtTheNews", recordSet(readData("NvdtTheNews.json")));
                    out.put("NvdtInmtPlace", recordSet(places));
                    out.put("NvdtClimbPath", recordSet(readData("NvdtClimbPath.json")));
                    out.put("NvdtInmtRsn", recordSet(readData("NvdtInmtRsn.json")));
                }
                case "getAplData" -> {
                    Map<String, Object> c = find(f.get("nvSeqNo"));
                    out.put("NvdtOAplBasic", recordSet(c == null ? List.of() : List.of(basic(c))));
                    for (String list : LISTS) if (c != null) out.put("NvdtO" + cap(list), recordSet(list(c, list)));
                }
                case "NV02A01M_chkInTimeLimit" -> {
                    LocalDate d = ymd(f.get("date")), today = LocalDate.now();
                    out.put("chkInTimeLimit", obj("flag", d.isBefore(today.plusDays(OPEN_MIN)) ? "1" : d.isAfter(today.plusDays(OPEN_MAX)) ? "2" : "0"));
                }
                case "NV02A01M_chkIsFull" -> out.put("chkIsFull", obj("flag",
                        available(f.get("placeCd"), ymd(f.get("stayDateS"))) < Integer.parseInt(f.get("bidNumber")) ? "1" : "0"));
                case "NV02A01M_chkIsFull_days" -> {
                    Map<String, Object> days = new LinkedHashMap<>();
                    int n = 0;
                    for (LocalDate d = ymd(f.get("stayDateS")); !d.isAfter(ymd(f.get("stayDateE"))) && n < 366; d = d.plusDays(1)) {
                        String roc = String.format("%03d%02d%02d", d.getYear() - 1911, d.getMonthValue(), d.getDayOfMonth());
                        days.put(String.valueOf(++n), obj("NV_SDATE", roc, "AVALIBLE", available(f.get("placeCd"), d)));
                    }
                    days.put("count", n);
                    out.put("chkIsFull", days);
                }
                case "NV03A01Q_qryApl" -> {
                    List<Map<String, Object>> mine = new ArrayList<>();
                    for (Map<String, Object> c : cases()) if (owns(c, f.get("nvAplIdn"), f.get("nvAplNm"))) mine.add(basic(c));
                    out.put("NvdtOAplList", recordSet(mine));
                }
                default -> {
                    r.notFound();
                    return;
                }
            }
            r.send(200, "application/zip", zip(out));
        }

        /** Keeps the uploaded application under the next number, which the reply's flag carries ("" if there is no basic record). */
        static synchronized void upload(Req r) throws IOException {
            String type = r.ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = r.body();
            Map<String, Object> basic = null;
            Map<String, List<Map<String, Object>>> lists = new HashMap<>();
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int part = s.indexOf("name=\"file\""), start = s.indexOf("\r\n\r\n", part) + 4;
            int end = type == null || part < 0 ? -1 : s.indexOf("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), start);
            if (end > 0) try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(body, start, end - start))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    List<Map<String, Object>> recs = records(new String(zin.readAllBytes(), StandardCharsets.UTF_8));
                    if (e.getName().startsWith("R-NvdtOAplBasic") && !recs.isEmpty()) basic = recs.get(0);
                    if (e.getName().startsWith("R-NvdtOGoplace")) lists.put("goplace", recs);
                    if (e.getName().startsWith("R-NvdtONamelist")) lists.put("namelist", recs);
                }
            }
            String seq = "";
            if (basic != null) {
                int next = 1;
                for (Map<String, Object> c : cases()) next = Math.max(next, Integer.parseInt(str(c.get("id"))) + 1);
                seq = String.valueOf(next);
                basic.putAll(obj("id", seq, "nvCaseNo", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%05d", next),
                        "nvAplStatCd", "1", "nvAplStatNm", "審核中"));
                for (String list : LISTS) {
                    List<Map<String, Object>> recs = lists.getOrDefault(list, new ArrayList<>());
                    for (Map<String, Object> rec : recs) rec.put("nvBasicSeqNo", seq);
                    basic.put(list, recs);
                }
                cases().add(basic);
            }
            r.send(200, "application/zip", zip(obj("newCaseNO", obj("flag", seq))));
        }

        /** Cancels the applicant's own case (ID number and name must match); flag "1" when it was cancelled now. */
        static synchronized void cancel(Req r) throws IOException {
            Map<String, String> f = form(r.body());
            Map<String, Object> c = "NV03C01M_cancelApl".equals(f.get("kind")) ? find(f.get("nvSeqNo")) : null;
            // the app URL-encodes the name once more before the form encoding
            boolean ok = c != null && owns(c, f.get("nvAplIdn"), Req.decode(f.getOrDefault("nvAplNm", ""))) && !"3".equals(str(c.get("nvAplStatCd")));
            if (ok) c.putAll(obj("nvAplStatCd", "3", "nvAplStatNm", "已取消"));
            r.send(200, "application/zip", zip(obj("cancelApl", obj("flag", ok ? "1" : "0"))));
        }

        /** GET .../psAppUsage.svc/json/<system>/<app>APP/<n>/<function>/: stored as a record. */
        static void usage(Req r) throws IOException {
            RECORDS.add(obj("SEQ", String.valueOf(SEQ.incrementAndGet()), "MethodNM", "psAppUsage", "HOST", r.host, "PATH", r.path,
                    "RECEIVED", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
            r.json(obj("RESULT", "OK"));
        }

        /** The place's daily limit less the people of the kept, uncancelled cases that go there on that day. */
        static int available(String placeCd, LocalDate day) throws IOException {
            int left = 0;
            for (Map<String, Object> p : readData("NvdtInmtPlace.json")) if (str(p.get("id")).equals(placeCd)) left = Integer.parseInt(str(p.get("nvOPonumLmt")));
            String d = day.format(DateTimeFormatter.BASIC_ISO_DATE);
            for (Map<String, Object> c : cases()) {
                if ("3".equals(str(c.get("nvAplStatCd"))) || str(c.get("nvSdate")).compareTo(d) > 0 || str(c.get("nvEdate")).compareTo(d) < 0) continue;
                if (list(c, "goplace").stream().anyMatch(g -> str(g.get("nvPlaceCd")).equals(placeCd))) {
                    left -= Integer.parseInt(str(c.get("nvAdultNum"))) + Integer.parseInt(str(c.get("nvInfantNum")));
                }
            }
            return left;
        }

        static Map<String, Object> find(String seq) throws IOException {
            for (Map<String, Object> c : cases()) if (str(c.get("id")).equals(seq)) return c;
            return null;
        }

        static boolean owns(Map<String, Object> c, String idn, String name) {
            return idn != null && name != null && str(c.get("nvAplIdn")).equalsIgnoreCase(idn.trim()) && str(c.get("nvAplName")).equals(name.trim());
        }

        /** The case's own record, without its lists. */
        static Map<String, Object> basic(Map<String, Object> c) {
            Map<String, Object> b = new LinkedHashMap<>(c);
            b.keySet().removeAll(LISTS);
            return b;
        }

        @SuppressWarnings("unchecked")
        static List<Map<String, Object>> list(Map<String, Object> c, String name) {
            Object v = c.get(name);
            return v instanceof List ? (List<Map<String, Object>>) v : List.of();
        }

        static String cap(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

        static String str(Object o) { return o == null ? "" : String.valueOf(o); }

        static LocalDate ymd(String s) { return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE); }

        static Map<String, String> form(byte[] body) {
            Map<String, String> f = new LinkedHashMap<>();
            for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) f.putIfAbsent(Req.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Req.decode(pair.substring(eq + 1)));
            }
            return f;
        }

        static Map<String, Object> recordSet(List<Map<String, Object>> recs) {
            Map<String, Object> set = new LinkedHashMap<>();
            for (int i = 0; i < recs.size(); i++) set.put(String.valueOf(i + 1), recs.get(i));
            set.put("count", recs.size());
            set.put("flag", "0");
            return set;
        }

        /** The records of a record set (the "count" and "flag" keys left out; a record may be a JSON string). */
        @SuppressWarnings("unchecked")
        static List<Map<String, Object>> records(String json) throws IOException {
            List<Map<String, Object>> recs = new ArrayList<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(json)).entrySet()) {
                if (e.getKey().equals("count") || e.getKey().equals("flag")) continue;
                recs.add((Map<String, Object>) (e.getValue() instanceof String t ? Json.parse(t) : e.getValue()));
            }
            return recs;
        }

        static byte[] zip(Map<String, Object> entries) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, Object> e : entries.entrySet()) {
                    z.putNextEntry(new ZipEntry("R-" + e.getKey() + ".txt"));
                    z.write(Json.write(e.getValue()).getBytes(StandardCharsets.UTF_8));
                }
            }
            return bytes.toByteArray();
        }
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
