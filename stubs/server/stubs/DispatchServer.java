/*
 * Stand-in for the taxi dispatch ("PDA") server that network.TaxiConnection and
 * ServerConnectionWrapper talk to. It listens on 127.0.0.1 and takes one request per TCP
 * connection: a 4-byte little-endian length, then UTF-8 text with fields joined by ';' and, after
 * login, the session in front. The reply is framed the same way, and the replies to lst30138,
 * msgmid3187, rates31, frmap and drvmanual are gzipped. It answers from its own state (drivers,
 * orders, news, private messages, alerts, tariffs, fare map, driver manual), loaded from a seed
 * file (stubs/seed.txt describes the format), and the operator's side is plain methods. The offline
 * map and routing data (offmap* / offrouting*: the versions, their files and the raw bytes of their
 * parts) come from OfflineData, under the name in the driver's offlinemap / offlinerouting setting.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class DispatchServer {
    // texts the app compares with its own strings (values/strings.xml, connection_error_*)
    public static final String WRONG_PASSWORD = "Неверный логин или пароль";
    public static final String WORK_PLAN = "Нет смены по плану работы";
    public static final String FORBIDDEN_DEVICE = "Устройство запрещено";
    public static final String TOPUP_BALANCE = "Пополните баланс";
    public static final String ACCOUNT_LOCKED = "Учётная запись заблокирована";
    public static final String UNKNOWN_SESSION = "Сессия не найдена, войдите снова";
    public static final String UNKNOWN_COMMAND = "Неизвестная команда";
    public static final String BAD_REQUEST = "Неверные данные команды";
    public static final String TAKEN_BY_OTHER = "Заказ уже взят другим водителем";
    public static final String NOT_AVAILABLE = "Заказ недоступен";
    public static final String NOT_YOURS = "Заказ снят с вас или отменён";
    public static final String HAS_ORDER = "У вас уже есть заказ";
    public static final String UNDER_REVIEW = "Заявка рассматривается";
    public static final String ALERT_OVER = "Тревога завершена";
    public static final String NO_OFFLINE_DATA = "Нет офлайн-данных";

    // order states
    public static final String FREE = "free", TAKEN = "taken", ON_PLACE = "onplace", ON_BOARD = "onboard",
            BAD = "bad", BAD_CONFIRMED = "badconfirmed", FINISHED = "finished", CANCELLED = "cancelled";
    private static final List<String> ACTIVE = Arrays.asList(TAKEN, ON_PLACE, ON_BOARD);
    private static final List<String> GZIPPED = Arrays.asList("lst30138", "msgmid3187", "rates31", "frmap", "drvmanual");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public static class Driver {
        public final Map<String, String> settings;
        public final String login, password, token, name, board;
        public final int id, companyId, categoryId;
        public int status;
        public double balance;
        public boolean allowMobileOrders;
        public String access;
        public double lat, lng;
        public Order current, next;
        public Alert helping;
        public final Map<String, String[]> lastCommands = new HashMap<>();

        Driver(Map<String, String> s) {
            settings = s;
            login = s.get("login");
            password = s.get("password");
            token = s.get("token");
            name = s.get("name");
            board = s.get("board");
            id = Integer.parseInt(s.get("id"));
            companyId = Integer.parseInt(s.get("company"));
            categoryId = Integer.parseInt(s.get("category"));
            status = Integer.parseInt(s.get("status"));
            balance = Double.parseDouble(s.get("balance"));
            allowMobileOrders = "1".equals(s.get("mobileorders"));
            access = s.get("access");
        }
    }

    public static class Order {
        public final Map<String, String> fields;
        public final int companyId, id, categoryId;
        public final long created = System.currentTimeMillis();
        public String state = FREE;
        public Driver holder;
        public String stateBeforeBad, badReason, verdict;
        public String boardX, boardY;
        public int deliveryMinutes = -1;
        public String[] finish;
        public long finishedAt;
        public double commission;

        Order(Map<String, String> f, int id) {
            fields = f;
            this.id = id;
            companyId = Integer.parseInt(f.get("company"));
            categoryId = Integer.parseInt(f.get("category"));
        }

        String f(String key, String empty) {
            String value = fields.get(key);
            return value == null || value.isEmpty() ? empty : value;
        }
    }

    /** A news item (driver null) or a private message (incoming: written by the driver). */
    public static class Message {
        public int id;
        public Driver driver;
        public boolean incoming;
        public String title, text, author, uuid;
        public long time = System.currentTimeMillis();
    }

    public static class Alert {
        public int id;
        public Driver driver;
        public boolean active = true;
        public final List<Driver> helpers = new ArrayList<>();
    }

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<Integer, Map<String, String>> companies = new HashMap<>();
    private final Map<Integer, Map<String, String>> categories = new HashMap<>();
    private final Map<Integer, String> statuses = new LinkedHashMap<>();
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final List<Map<String, String>> tariffs = new ArrayList<>();
    private final List<Map<String, String>> regions = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final Map<String, Driver> sessions = new HashMap<>();
    private String manual = "";
    private String httpBase = "";
    private ServerSocket server;
    private final OfflineData offline;
    /** Operator/test switch: the next offline file part served has one byte changed (then it is off again). */
    public volatile boolean corruptNextFilePart;
    private Thread accept;

    public DispatchServer(Path seed) throws IOException {
        offline = new OfflineData(seed.resolveSibling("bishkek.osm"));
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String kind = line.substring(0, line.indexOf('|'));
            String rest = line.substring(kind.length() + 1);
            Map<String, String> r = record(rest);
            switch (kind) {
                case "company": companies.put(Integer.parseInt(r.get("id")), r); break;
                case "category": categories.put(Integer.parseInt(r.get("id")), r); break;
                case "status": statuses.put(Integer.parseInt(r.get("id")), r.get("name")); break;
                case "defaults": defaults.putAll(r); break;
                case "driver":
                    Map<String, String> s = new HashMap<>(defaults);
                    s.putAll(r);
                    drivers.put(r.get("login"), new Driver(s));
                    break;
                case "tariff": tariffs.add(r); break;
                case "region": regions.add(r); break;
                case "order": addOrder(rest); break;
                case "news": addNews(r.get("title"), r.get("content")); break;
                case "manual": manual = (manual + " " + rest).trim(); break;
                default: throw new IOException("Unknown seed record: " + line);
            }
        }
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread serve = new Thread(() -> serve(socket), "dispatch-request");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "dispatch-accept");
        accept.setDaemon(true);
        accept.start();
        return port();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Returns once the port takes no more connections (a pending accept ends first). */
    public void stop() throws IOException {
        server.close();
        try {
            accept.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        offline.delete();
    }

    /** Base of the HTTP stand-ins (e.g. http://127.0.0.1:8080) that the login reply points at. */
    public void setHttpBase(String base) {
        httpBase = base;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] length = new byte[4];
            in.readFully(length);
            byte[] request = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(request);
            byte[] reply = answer(new String(request, StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            out.write(ByteBuffer.allocate(4 + reply.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(reply.length).put(reply).array());
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken or abandoned request gets no reply; the server goes on
        }
    }

    /** The reply to one request, as sent over TCP (also the HTTP gateway's, HttpStandIns). */
    synchronized byte[] answer(String request) throws IOException {
        String[] f = request.split(";", -1);
        boolean login = f[0].equals("lgn3231");
        Driver d = login ? null : sessions.get(f[0]);
        String command = login ? f[0] : f.length > 1 ? f[1] : "";
        String[] a = Arrays.copyOfRange(f, login ? 1 : Math.min(2, f.length), f.length);
        String reply;
        try {
            if (login)
                reply = login(a);
            else if (d == null)
                reply = "fail;" + UNKNOWN_SESSION;
            else {
                d.lastCommands.put(command, a);
                if (command.equals("logout"))
                    sessions.remove(f[0]);
                if (command.equals("offmapfilepart") || command.equals("offroutingfilepart"))
                    return filePart(d, command, a);
                reply = command(d, command, a);
            }
        } catch (RuntimeException e) {
            reply = "fail;" + BAD_REQUEST + " " + command;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (!GZIPPED.contains(command) && !GZIPPED.contains(f[0]))
            return bytes;
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(bytes);
        }
        return zipped.toByteArray();
    }

    private String login(String[] a) {
        Driver d = drivers.get(a[0]);
        if (d == null || !d.password.equals(a[1]))
            return "fail;" + WRONG_PASSWORD;
        if (!a[2].equals("Android") || d.access.equals("forbidden"))
            return "fail;" + FORBIDDEN_DEVICE;
        if (d.access.equals("locked"))
            return "fail;" + ACCOUNT_LOCKED;
        if (d.access.equals("noshift"))
            return "fail;" + WORK_PLAN;
        if (d.balance < 0)
            return "fail;" + TOPUP_BALANCE;
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, d);
        d.lastCommands.put("lgn3231", a);
        Map<String, String> s = d.settings, company = companies.get(d.companyId),
                category = categories.get(d.categoryId);
        Alert helping = d.helping != null && d.helping.active ? d.helping : null;
        String port = String.valueOf(port());
        for (String kind : new String[]{"map", "routing"})
            if (!s.get("offline" + kind).isEmpty())
                offline.prepare(kind, s.get("offline" + kind));
        return String.join(";", "ok", port, session, d.name, d.board, String.valueOf(d.status),
                flag(d.current != null || d.next != null), flag(alertOf(d.login) != null),
                helping == null ? "0" : String.valueOf(helping.id), helping == null ? "" : helping.driver.board,
                flag(d.allowMobileOrders), String.valueOf(d.categoryId), category.get("weight"), s.get("showdistance"),
                category.get("master"), s.get("alivefree"), s.get("alivebusy"), s.get("freewaiting"),
                httpBase.isEmpty() ? "" : httpBase + "/tiles/%d/%d/%d.png", company.get("currency"), port,
                crc(faresMap()), crc(rates(d)), s.get("usefreewaiting"), s.get("marknear"), s.get("drawway"),
                s.get("drawevery"), httpBase.isEmpty() ? "" : httpBase + "/route", s.get("curradius"),
                s.get("nextradius"), s.get("radiuscheck"), crc(manual), company.get("competitors"),
                company.get("cloudprefix"), String.valueOf(d.id), company.get("name"), "1", s.get("authorname"),
                String.valueOf(d.companyId), s.get("offlinemap"), s.get("offlinerouting"), s.get("deliverysetup"),
                s.get("deliveryvariants"));
    }

    private String command(Driver d, String command, String[] a) {
        Order o;
        switch (command) {
            case "logout":
            case "inscompapps":
            case "cloudmsgtoken":
                return "ok";
            case "alv23":
            case "alvAndHash30138":
                double lat = Double.parseDouble(a[0]), lng = Double.parseDouble(a[1]);
                if (lat != 0 || lng != 0) {
                    d.lat = lat;
                    d.lng = lng;
                }
                Alert alert = null;
                for (Alert each : alerts)
                    if (alert == null && each.active && each.driver != d)
                        alert = each;
                String reply = String.join(";", "ok", id(d.current), company(d.current), id(d.next), company(d.next),
                        alert == null ? "0" : String.valueOf(alert.id), alert == null ? "" : alert.driver.board,
                        alert == null ? "0" : String.valueOf(alert.driver.lat), alert == null ? "0" : String.valueOf(alert.driver.lng));
                if (command.equals("alv23"))
                    return reply;
                int maxMessageId = 0;
                for (Message m : messages(d.login))
                    maxMessageId = Math.max(maxMessageId, m.id);
                return reply + ";" + maxMessageId + ";ok;" + crc(String.join(";", orderLines(d))) + ";ok;" + crc(String.join(";", newsLines()));
            case "lst30138":
                List<String> list = orderLines(d);
                list.add(0, "ok");
                if (!newsLines().isEmpty()) {
                    list.add("news");
                    list.addAll(newsLines());
                }
                return String.join(";", list);
            case "msgmid3187":
                StringBuilder found = new StringBuilder("ok");
                for (Message m : messages(d.login))
                    if (m.id > Integer.parseInt(a[0]))
                        found.append(';').append(line(m));
                return found.toString();
            case "rates31":
                return rates(d);
            case "frmap":
                return faresMap();
            case "drvmanual":
                return "ok;" + manual;
            case "getbalancereport3231":
                StringBuilder report = new StringBuilder("ok;" + money(d.balance));
                for (int i = orders.size() - 1; i >= 0; i--) {
                    o = orders.get(i);
                    if (o.holder == d && o.state.equals(FINISHED))
                        report.append(';').append(String.join("$", String.valueOf(o.id),
                                DATE.format(at(o.finishedAt)), "1", money(o.commission), "Комиссия за заказ " + o.id,
                                o.f("address", ""), companies.get(d.companyId).get("currency"),
                                String.valueOf(o.finishedAt), "1", o.finish[4]));
                }
                return report.toString();
            case "statusset":
                if (!statuses.containsKey(Integer.parseInt(a[0])))
                    return "fail;Неизвестный статус";
                d.status = Integer.parseInt(a[0]);
                return "ok";
            case "setmobordpref":
                d.allowMobileOrders = a[0].equals("1");
                return "ok";
            case "my3232":
                return myOrders(d);
            case "cur3232":
            case "nxt3232":
                o = order(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                if (o != null && o.holder == d && (o == d.current || o == d.next))
                    return myOrders(d);
                if (o != null && o.holder != null && o.holder != d)
                    return "fail;" + TAKEN_BY_OTHER;
                if (o == null || !visible(o, d))
                    return "fail;" + NOT_AVAILABLE;
                if (command.equals("cur3232") ? d.current != null : d.next != null)
                    return "fail;" + HAS_ORDER;
                hold(d, o);
                return myOrders(d);
            case "fromstreet":
                if (d.current != null)
                    return "fail;" + HAS_ORDER;
                o = addOrder("company=" + d.companyId + "|category=" + d.categoryId + "|lat=" + d.lat + "|lng=" + d.lng);
                hold(d, o);
                o.state = ON_BOARD;
                return "ok;" + o.id;
            case "plc":
            case "brd":
            case "bad3226":
            case "fin3232":
            case "stpdelcar":
                o = order(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                if (o == null || o.holder != d || !ACTIVE.contains(o.state))
                    return "fail;" + NOT_YOURS;
                if (command.equals("plc") && !o.state.equals(ON_BOARD))
                    o.state = ON_PLACE;
                if (command.equals("brd")) {
                    o.state = ON_BOARD;
                    o.boardX = a[3];
                    o.boardY = a[4];
                }
                if (command.equals("bad3226")) {
                    o.stateBeforeBad = o.state;
                    o.state = BAD;
                    o.verdict = null;
                    o.badReason = String.join(";", Arrays.copyOfRange(a, 3, a.length - 1));
                }
                if (command.equals("fin3232")) {
                    o.finish = a;
                    o.finishedAt = System.currentTimeMillis();
                    o.commission = Math.round(Double.parseDouble(a[4])
                            * Double.parseDouble(companies.get(d.companyId).get("commission"))) / 100.0;
                    d.balance -= o.commission;
                    o.state = FINISHED;
                    release(o, true);
                }
                if (command.equals("stpdelcar"))
                    o.deliveryMinutes = Integer.parseInt(a[2]);
                return "ok";
            case "bad?3234":
                o = order(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                if (o == null || o.holder != d)
                    return "fail;" + NOT_YOURS;
                return o.verdict != null ? o.verdict : "fail;" + UNDER_REVIEW;
            case "alert":
                if (alertOf(d.login) == null) {
                    Alert raised = new Alert();
                    raised.id = alerts.size() + 1;
                    raised.driver = d;
                    alerts.add(raised);
                }
                return "ok";
            case "chkaltsts":
                return "ok;" + flag(alertOf(d.login) != null);
            case "resque":
                for (Alert each : alerts)
                    if (each.active && each.id == Integer.parseInt(a[0])) {
                        d.helping = each;
                        if (!each.helpers.contains(d))
                            each.helpers.add(d);
                        return "ok;" + each.driver.lat + ";" + each.driver.lng;
                    }
                d.helping = null;
                return "fail;" + ALERT_OVER;
            case "offmaplstver":
            case "offroutinglstver":
            case "offmapverinfo":
            case "offroutingverinfo":
                return offlineData(d, command, a);
            case "prvmsgtosrv":
                String uuid = a[a.length - 1];
                for (Message m : messages(d.login))
                    if (uuid.equals(m.uuid))
                        return "ok;" + m.id;
                Message m = message(d, "Сообщение водителя", String.join(";", Arrays.copyOfRange(a, 0, a.length - 1)), d.name);
                m.incoming = true;
                m.uuid = uuid;
                return "ok;" + m.id;
            default:
                return "fail;" + UNKNOWN_COMMAND + " " + command;
        }
    }

    /** The newest version ("ok;<version>;<size>"), or a version's files ("ok;<version>\n<name>\t<md5>\t<length>\n"). */
    private String offlineData(Driver d, String command, String[] a) {
        String kind = command.startsWith("offmap") ? "map" : "routing", name = d.settings.get("offline" + kind);
        try {
            if (name.isEmpty())
                return "fail;" + NO_OFFLINE_DATA;
            if (command.endsWith("lstver")) {
                String version = offline.latest(kind, name);
                double kb = Files.size(offline.file(kind, name, version)) / 1024.0;
                return "ok;" + version + ";" + (kb < 1024 ? String.format(Locale.ROOT, "%.1f КБ", kb)
                        : String.format(Locale.ROOT, "%.1f МБ", kb / 1024));
            }
            Path file = offline.file(kind, name, a[0]);
            if (file == null)
                return "fail;" + NO_OFFLINE_DATA;
            byte[] data = Files.readAllBytes(file);
            return "ok;" + a[0] + "\n" + file.getFileName() + "\t" + OfflineData.md5(data) + "\t" + data.length + "\n";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The raw bytes [offset, end offset) of the version's file; none for an unknown version. */
    private byte[] filePart(Driver d, String command, String[] a) throws IOException {
        String kind = command.startsWith("offmap") ? "map" : "routing", name = d.settings.get("offline" + kind);
        Path file = name.isEmpty() ? null : offline.file(kind, name, a[0]);
        if (file == null)
            return new byte[0];
        byte[] data = Files.readAllBytes(file);
        byte[] part = Arrays.copyOfRange(data, Integer.parseInt(a[1]), Math.min(Integer.parseInt(a[2]), data.length));
        if (corruptNextFilePart && part.length > 0) {
            corruptNextFilePart = false;
            part[0] ^= 1;
        }
        return part;
    }

    private String myOrders(Driver d) {
        String status = d.current == null ? "1"
                : String.valueOf(Arrays.asList(FREE, FREE, TAKEN, ON_PLACE, BAD, ON_BOARD).indexOf(d.current.state));
        return String.join(";", "ok", status, d.current == null ? "" : line(d.current, d), d.next == null ? "" : line(d.next, d));
    }

    private List<String> orderLines(Driver d) {
        List<String> lines = new ArrayList<>();
        for (Order o : orders)
            if (visible(o, d))
                lines.add(line(o, d));
        return lines;
    }

    private List<String> newsLines() {
        List<String> lines = new ArrayList<>();
        for (Message m : messages)
            if (m.driver == null)
                lines.add(line(m));
        return lines;
    }

    private boolean visible(Order o, Driver d) {
        return o.state.equals(FREE) && o.categoryId == d.categoryId;
    }

    private String line(Order o, Driver d) {
        Map<String, String> category = categories.getOrDefault(o.categoryId, new HashMap<>());
        List<String> c = new ArrayList<>(Arrays.asList(String.valueOf(o.companyId), String.valueOf(o.id),
                o.f("phone", ""), o.f("address", ""), o.f("remarks", ""), o.f("bonus", "0"), o.f("lat", "0"),
                o.f("lng", "0"), o.f("area", ""), flag(o.companyId == d.companyId),
                companies.get(o.companyId).get("name"), o.f("price", "0"), o.f("percent", "0"),
                String.valueOf(o.categoryId), category.getOrDefault("weight", "0"), category.getOrDefault("name", ""),
                TIME.format(at(o.created)), o.f("initial", ""), o.f("nextkm", ""), o.f("kmincluded", ""),
                o.f("waitmin", ""), o.f("fixed", ""), o.f("destaddress", ""), o.f("destremarks", ""),
                o.f("destlat", "0"), o.f("destlng", "0")));
        if (o.deliveryMinutes >= 0)
            c.add(String.valueOf(o.deliveryMinutes));
        return String.join("$", c);
    }

    private String line(Message m) {
        // a driver's text may hold the separators (the app sends it unescaped); they would break the line
        return String.join("$", String.valueOf(m.id), m.title, m.text.replace(';', ',').replace('$', ','), "1", "",
                m.driver == null ? "" : String.valueOf(m.driver.id), DATE_TIME.format(at(m.time)), DATE.format(at(m.time)),
                m.author, flag(m.incoming), "0", String.valueOf(m.time / 1000));
    }

    private String rates(Driver d) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> t : tariffs)
            if (Integer.parseInt(t.get("company")) == d.companyId)
                rows.add(String.join(";", "ok", t.get("category"), t.get("kmincluded"), t.get("stopfee"),
                        t.get("streetkmincluded"), t.get("streetstopfee"), t.get("streetfare"),
                        categories.get(Integer.parseInt(t.get("category"))).get("master"), t.get("ranges"), t.get("initial")));
        return String.join("#", rows);
    }

    private String faresMap() {
        List<String> names = new ArrayList<>(), points = new ArrayList<>();
        for (Map<String, String> r : regions) {
            names.add(r.get("id") + "/" + r.get("name") + "/" + r.get("fare"));
            for (String point : r.get("points").split(" "))
                points.add(r.get("id") + "/" + point.replace(',', '/'));
        }
        return String.join("@", names) + ";" + String.join("@", points);
    }

    private void hold(Driver d, Order o) {
        o.holder = d;
        o.state = TAKEN;
        if (d.current == null)
            d.current = o;
        else
            d.next = o;
    }

    /** Takes the order off its driver; the next order becomes current when asked. */
    private void release(Order o, boolean promoteNext) {
        Driver d = o.holder;
        if (d.current == o) {
            d.current = promoteNext ? d.next : null;
            if (promoteNext)
                d.next = null;
        } else if (d.next == o)
            d.next = null;
    }

    private Message message(Driver d, String title, String text, String author) {
        Message m = new Message();
        m.id = messages.isEmpty() ? 1 : messages.get(messages.size() - 1).id + 1;
        m.driver = d;
        m.title = title;
        m.text = text;
        m.author = author;
        messages.add(m);
        return m;
    }

    // ---- the operator's side ----

    /** Adds a free order from a seed-style record, e.g. "company=1|category=1|address=...|lat=..|lng=..". */
    public synchronized Order addOrder(String record) {
        Map<String, String> r = record(record);
        int id = 500;
        for (Order o : orders)
            id = Math.max(id, o.id);
        Order o = new Order(r, r.containsKey("id") ? Integer.parseInt(r.get("id")) : id + 1);
        orders.add(o);
        return o;
    }

    public synchronized Message addNews(String title, String content) {
        return message(null, title, content, "Диспетчер");
    }

    /** Takes a news item back: drivers no longer get it. */
    public synchronized boolean withdrawNews(int id) {
        return messages.removeIf(m -> m.driver == null && m.id == id);
    }

    public synchronized Message writeToDriver(String login, String text) {
        return message(drivers.get(login), "Сообщение диспетчера", text, "Диспетчер");
    }

    /** Gives a free order to the driver: as current order, or as next when one is current. */
    public synchronized boolean assignOrder(String login, int companyId, int orderId) {
        Driver d = drivers.get(login);
        Order o = order(companyId, orderId);
        if (o == null || !o.state.equals(FREE) || d.next != null)
            return false;
        hold(d, o);
        return true;
    }

    public synchronized boolean cancelOrder(int companyId, int orderId) {
        Order o = order(companyId, orderId);
        if (o == null || !(o.state.equals(FREE) || o.state.equals(BAD) || ACTIVE.contains(o.state)))
            return false;
        if (o.holder != null)
            release(o, false);
        o.state = CANCELLED;
        return true;
    }

    /** The verdict on a bad order: confirmed frees the driver of it, refused gives it back to him. */
    public synchronized boolean badOrderVerdict(int companyId, int orderId, boolean confirm) {
        Order o = order(companyId, orderId);
        if (o == null || !o.state.equals(BAD))
            return false;
        o.verdict = confirm ? "confirmed" : "refused";
        o.state = confirm ? BAD_CONFIRMED : o.stateBeforeBad;
        if (confirm)
            release(o, true);
        return true;
    }

    /** The driver's alert as his own app raises it (its alert command), from where he stands. */
    public synchronized Alert raiseAlert(String login, double lat, double lng) {
        Driver d = drivers.get(login);
        d.lat = lat;
        d.lng = lng;
        command(d, "alert", new String[0]);
        return alertOf(login);
    }

    public synchronized boolean resolveAlert(String login) {
        Alert alert = alertOf(login);
        if (alert != null)
            alert.active = false;
        return alert != null;
    }

    // ---- pushes: what the server sends through Firebase (not to be had here: tests deliver them) ----

    /** The Firebase project's sender id (the app's gcm_defaultSenderId): the sender of pushes to one device. */
    public static final String PUSH_SENDER = "000000000000";

    /**
     * The push of new orders on the new-order topic of their company (the first order's): the
     * order lines, then for each order the category that may see it.
     */
    public synchronized Map<String, String> newOrdersPush(Order... list) {
        List<String> lines = new ArrayList<>(), seenBy = new ArrayList<>();
        Driver ofCompany = null;
        for (Driver d : drivers.values())
            if (ofCompany == null && d.companyId == list[0].companyId)
                ofCompany = d;
        for (Order o : list) {
            lines.add(line(o, ofCompany));
            seenBy.add(String.join("$", String.valueOf(o.companyId), String.valueOf(o.id), String.valueOf(o.categoryId)));
        }
        return push("/topics/" + companies.get(list[0].companyId).get("cloudprefix") + "_neworder", "Новый заказ",
                "ok;" + String.join(";", lines) + "ok;" + String.join(";", seenBy));
    }

    /** The push of a private message to its driver's device. */
    public synchronized Map<String, String> messagePush(Message m) {
        return push(PUSH_SENDER, m.title, "ok;" + line(m));
    }

    private static Map<String, String> push(String from, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("from", from);
        data.put("title", title);
        data.put("message", message);
        return data;
    }

    // ---- read-back ----

    public synchronized Driver driver(String login) {
        return drivers.get(login);
    }

    public synchronized Driver driverByToken(String token) {
        for (Driver d : drivers.values())
            if (d.token.equals(token))
                return d;
        return null;
    }

    public synchronized List<Driver> drivers() {
        return new ArrayList<>(drivers.values());
    }

    public synchronized Order order(int companyId, int orderId) {
        for (Order o : orders)
            if (o.companyId == companyId && o.id == orderId)
                return o;
        return null;
    }

    /** The driver's private messages, both directions, oldest first. */
    public synchronized List<Message> messages(String login) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages)
            if (m.driver != null && m.driver.login.equals(login))
                found.add(m);
        return found;
    }

    /** The fields after the command name of the driver's last command of that name, or null. */
    public synchronized String[] lastCommand(String login, String command) {
        return drivers.get(login).lastCommands.get(command);
    }

    /** The version of the driver manual that the login reply names. */
    public synchronized String manualVersion() {
        return crc(manual);
    }

    /** The driver's active alert, or null. */
    public synchronized Alert alertOf(String login) {
        for (Alert alert : alerts)
            if (alert.active && alert.driver.login.equals(login))
                return alert;
        return null;
    }

    private static Map<String, String> record(String text) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String pair : text.split("\\|"))
            if (pair.indexOf('=') > 0)
                r.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        return r;
    }

    private static String id(Order o) {
        return o == null ? "0" : String.valueOf(o.id);
    }

    private static String company(Order o) {
        return o == null ? "0" : String.valueOf(o.companyId);
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static java.time.ZonedDateTime at(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }
}
