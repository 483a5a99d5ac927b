/*
 * Stand-ins for the HTTP services the app asks, on one server at 127.0.0.1:
 * - the token sign-in (network.SmartFrameConnectionWrapper: GET /token_auth/<token>/Android): a
 *   token of a driver of the dispatch stand-in gets "ok;<company>;<board>;<login>;<password>;
 *   <dispatch host>;<dispatch port>", any other "fail;...";
 * - the road service (utils.SmartTaxiOsmManager: GET /route?loc=<lat>,<lon>&loc=...): the straight
 *   legs between the waypoints, the first line their great-circle length in km, then one
 *   "<lat>,<lon>" line per point;
 * - map tiles (utils.mapyandex.MyTileSource: GET /tiles/<x>/<y>/<zoom>.png): one plain placeholder
 *   PNG for any tile (no map is drawn);
 * - the HTTP gateway to the dispatch server (network.TaxiConnection: POST /pdaproxy/processrequest,
 *   JSON {"Port":..,"Request":".."}): the dispatch stand-in's reply to the request, as over TCP, so
 *   it answers while the dispatch port takes no connections.
 */
package stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class HttpStandIns {
    private final DispatchServer dispatch;
    private HttpServer server;
    private byte[] tile;
    /** The paths of the tiles asked for, e.g. /tiles/1/2/3.png. */
    public final Set<String> tilesAsked = ConcurrentHashMap.newKeySet();

    public HttpStandIns(DispatchServer dispatch) {
        this.dispatch = dispatch;
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one) and returns the bound port. */
    public int start(int port) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xB8B4A8));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token_auth/", this::signIn);
        server.createContext("/route", this::route);
        server.createContext("/pdaproxy/processrequest", this::gateway);
        server.createContext("/tiles/", exchange -> {
            tilesAsked.add(exchange.getRequestURI().getPath());
            reply(exchange, 200, "image/png", tile);
        });
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        DispatchServer.Driver d = path.length == 4 && path[3].equals("Android") ? dispatch.driverByToken(path[2]) : null;
        String text = d == null ? "fail;Неизвестный токен"
                : String.join(";", "ok", String.valueOf(d.companyId), d.board, d.login, d.password,
                        "127.0.0.1", String.valueOf(dispatch.port()));
        reply(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void route(HttpExchange exchange) throws IOException {
        List<double[]> points = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            for (String parameter : query.split("&"))
                if (parameter.startsWith("loc=")) {
                    String[] latLon = URLDecoder.decode(parameter.substring(4), "UTF-8").split(",");
                    points.add(new double[]{Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])});
                }
        } catch (RuntimeException e) {
            points.clear();
        }
        if (points.size() < 2) {
            reply(exchange, 400, "text/plain; charset=utf-8", "at least two loc=<lat>,<lon>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double km = 0;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (i > 0)
                km += greatCircleKm(points.get(i - 1), p);
            lines.append('\n').append(p[0]).append(',').append(p[1]);
        }
        String text = String.format(Locale.ROOT, "%.3f", km) + lines;
        reply(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void gateway(HttpExchange exchange) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = JsonParser.parseString(json).getAsJsonObject().get("Request").getAsString();
        reply(exchange, 200, "application/octet-stream", dispatch.answer(request));
    }

    private static double greatCircleKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]), dLon = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
