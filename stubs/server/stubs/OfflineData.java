/*
 * The offline map and routing data that the dispatch stand-in (DispatchServer: offmaplstver,
 * offmapverinfo, offmapfilepart and the offrouting* three) serves. It keeps its versions in a temp
 * folder, <root>/<kind>/<name>/<version>/<name>.zip (kind map or routing, name the driver's
 * offlinemap / offlinerouting setting), and builds its version 1.0 of a name on first use, from
 * one small OSM XML file (stubs/bishkek.osm, a few streets of Bishkek):
 * - map: the zip holds <name>.map, a mapsforge binary map file (version 3) written here: the
 *   header, one zoom interval (base zoom 14, zooms 12-21) and, for each base tile of the area, the
 *   streets that cross it as ways with their highway tag and name (no POIs);
 * - routing: the zip holds the folder <name>/, a GraphHopper 0.7 graph made by GraphHopper's own OSM
 *   import (car, fastest weighting, contraction hierarchies: what utils.RouteProvider loads with
 *   new GraphHopper().forMobile().load(<routing folder>/<name>)).
 */
package stubs;

import static org.mapsforge.core.util.MercatorProjection.latitudeToTileY;
import static org.mapsforge.core.util.MercatorProjection.longitudeToTileX;
import static org.mapsforge.core.util.MercatorProjection.tileXToLongitude;
import static org.mapsforge.core.util.MercatorProjection.tileYToLatitude;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OfflineData {
    private static final byte BASE_ZOOM = 14, MIN_ZOOM = 12, MAX_ZOOM = 21;
    private static final String VERSION = "1.0";

    private final Path osm;
    private Path root;

    public OfflineData(Path osm) {
        this.osm = osm;
    }

    /** The newest version of that data: the one it builds on first use. */
    public synchronized String latest(String kind, String name) throws IOException {
        if (root == null)
            root = Files.createTempDirectory("offline-data");
        Path version = root.resolve(kind).resolve(name).resolve(VERSION);
        if (!Files.isDirectory(version))
            build(kind, name, version);
        return VERSION;
    }

    /** Builds that data in the background, so that the first request finds it ready. */
    public void prepare(String kind, String name) {
        Thread build = new Thread(() -> {
            try {
                latest(kind, name);
            } catch (IOException e) {
                // the request will build it again
            }
        }, "offline-data");
        build.setDaemon(true);
        build.start();
    }

    /** The single file (a zip) of that version, or null if there is no such version. */
    public synchronized Path file(String kind, String name, String version) throws IOException {
        latest(kind, name);
        Path zip = root.resolve(kind).resolve(name).resolve(version).resolve(name + ".zip");
        return Files.isRegularFile(zip) ? zip : null;
    }

    /** Removes the folder of versions. */
    public synchronized void delete() throws IOException {
        if (root != null)
            try (Stream<Path> all = Files.walk(root)) {
                for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(p);
            }
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void build(String kind, String name, Path version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (kind.equals("map")) {
                zip.putNextEntry(new ZipEntry(name + ".map"));
                zip.write(mapFile());
            } else {
                Path graph = Files.createTempDirectory(root, "graph");
                importGraph(osm, graph);
                try (Stream<Path> files = Files.list(graph)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        zip.putNextEntry(new ZipEntry(name + "/" + f.getFileName()));
                        Files.copy(f, zip);
                        Files.delete(f);
                    }
                }
                Files.delete(graph);
            }
        }
        Files.createDirectories(version);
        Files.write(version.resolve(name + ".zip"), bytes.toByteArray());
    }

    /** A GraphHopper 0.7 graph of the OSM file in the folder, as the app loads it. */
    public static void importGraph(Path osm, Path folder) {
        // built in memory and stored at the end (the memory-mapped store of forMobile reads the same files)
        GraphHopper hopper = new GraphHopper().setStoreOnFlush(true).setOSMFile(osm.toString())
                .setGraphHopperLocation(folder.toString()).setEncodingManager(new EncodingManager("car"))
                // the town is small: keep all its streets (the default drops networks under 200 nodes)
                .setMinNetworkSize(1, 1);
        hopper.importOrLoad();
        hopper.close();
    }

    // ---- the mapsforge map file ----

    private static class Street {
        String name, highway;
        List<double[]> points = new ArrayList<>();
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
    }

    private List<Street> streets() throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm.toFile());
        } catch (Exception e) {
            throw new IOException(e);
        }
        Map<String, double[]> nodes = new HashMap<>();
        NodeList list = doc.getElementsByTagName("node");
        for (int i = 0; i < list.getLength(); i++) {
            Element n = (Element) list.item(i);
            nodes.put(n.getAttribute("id"), new double[]{Double.parseDouble(n.getAttribute("lat")),
                    Double.parseDouble(n.getAttribute("lon"))});
        }
        List<Street> streets = new ArrayList<>();
        list = doc.getElementsByTagName("way");
        for (int i = 0; i < list.getLength(); i++) {
            Element w = (Element) list.item(i);
            Street s = new Street();
            NodeList refs = w.getElementsByTagName("nd"), tags = w.getElementsByTagName("tag");
            for (int j = 0; j < refs.getLength(); j++) {
                double[] p = nodes.get(((Element) refs.item(j)).getAttribute("ref"));
                s.points.add(p);
                s.minLat = Math.min(s.minLat, p[0]);
                s.maxLat = Math.max(s.maxLat, p[0]);
                s.minLon = Math.min(s.minLon, p[1]);
                s.maxLon = Math.max(s.maxLon, p[1]);
            }
            for (int j = 0; j < tags.getLength(); j++) {
                Element t = (Element) tags.item(j);
                if (t.getAttribute("k").equals("name"))
                    s.name = t.getAttribute("v");
                if (t.getAttribute("k").equals("highway"))
                    s.highway = t.getAttribute("v");
            }
            if (s.highway != null)
                streets.add(s);
        }
        return streets;
    }

    /**
     * Header, then one sub-file: the index (one 5-byte offset per base tile, row by row from the
     * north-west) and each tile's block: the zoom table (all ways shown from the lowest zoom), the
     * offset of the first way (no POIs), then the ways, each node a delta in microdegrees (the first
     * from the tile's north-west corner).
     */
    private byte[] mapFile() throws IOException {
        List<Street> streets = streets();
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        List<String> tags = new ArrayList<>();
        for (Street s : streets) {
            if (!tags.contains("highway=" + s.highway))
                tags.add("highway=" + s.highway);
            minLat = Math.min(minLat, s.minLat);
            maxLat = Math.max(maxLat, s.maxLat);
            minLon = Math.min(minLon, s.minLon);
            maxLon = Math.max(maxLon, s.maxLon);
        }
        long left = longitudeToTileX(minLon, BASE_ZOOM), right = longitudeToTileX(maxLon, BASE_ZOOM);
        long top = latitudeToTileY(maxLat, BASE_ZOOM), bottom = latitudeToTileY(minLat, BASE_ZOOM);

        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        long blockCount = (right - left + 1) * (bottom - top + 1);
        for (long y = top; y <= bottom; y++)
            for (long x = left; x <= right; x++) {
                writeLong(index, blockCount * 5 + blocks.size(), 5);
                double north = tileYToLatitude(y, BASE_ZOOM), south = tileYToLatitude(y + 1, BASE_ZOOM);
                double west = tileXToLongitude(x, BASE_ZOOM), east = tileXToLongitude(x + 1, BASE_ZOOM);
                ByteArrayOutputStream ways = new ByteArrayOutputStream();
                int wayCount = 0;
                for (Street s : streets) {
                    if (s.minLat > north || s.maxLat < south || s.minLon > east || s.maxLon < west)
                        continue;
                    ByteArrayOutputStream way = new ByteArrayOutputStream();
                    writeLong(way, 0xFFFF, 2); // the way is in all 16 sub-tiles
                    way.write(5 << 4 | 1); // layer 5 (OSM layer 0), one tag
                    writeUnsigned(way, tags.indexOf("highway=" + s.highway));
                    way.write(s.name != null ? 0x80 : 0); // flags: a name follows
                    if (s.name != null)
                        writeString(way, s.name);
                    writeUnsigned(way, 1); // one coordinate block (no inner rings)
                    writeUnsigned(way, s.points.size());
                    int lat = micro(north), lon = micro(west);
                    for (double[] p : s.points) {
                        writeSigned(way, micro(p[0]) - lat);
                        writeSigned(way, micro(p[1]) - lon);
                        lat = micro(p[0]);
                        lon = micro(p[1]);
                    }
                    writeUnsigned(ways, way.size());
                    way.writeTo(ways);
                    wayCount++;
                }
                if (wayCount == 0)
                    continue; // an empty tile: a block of no bytes
                for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
                    writeUnsigned(blocks, 0); // POIs from this zoom on
                    writeUnsigned(blocks, zoom == MIN_ZOOM ? wayCount : 0); // ways from this zoom on
                }
                writeUnsigned(blocks, 0); // offset of the first way: no POIs in between
                ways.writeTo(blocks);
            }

        ByteArrayOutputStream header = new ByteArrayOutputStream(); // what follows the file size
        writeLong(header, System.currentTimeMillis(), 8); // map date
        for (double degrees : new double[]{minLat, minLon, maxLat, maxLon})
            writeLong(header, micro(degrees), 4);
        writeLong(header, 256, 2); // tile size
        writeString(header, "Mercator");
        header.write(0); // no optional fields
        writeLong(header, 0, 2); // POI tags
        writeLong(header, tags.size(), 2);
        for (String tag : tags)
            writeString(header, tag);
        header.write(1); // one zoom interval
        header.write(BASE_ZOOM);
        header.write(MIN_ZOOM);
        header.write(MAX_ZOOM);
        int headerSize = 4 + 8 + header.size() + 16; // from the file version to the header's end
        writeLong(header, 24 + headerSize, 8); // the sub-file's start
        writeLong(header, index.size() + blocks.size(), 8);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        writeLong(file, headerSize, 4);
        writeLong(file, 3, 4); // file version
        writeLong(file, 24 + headerSize + index.size() + blocks.size(), 8); // file size
        header.writeTo(file);
        index.writeTo(file);
        blocks.writeTo(file);
        return file.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1_000_000);
    }

    /** Big-endian, the given number of bytes. */
    private static void writeLong(OutputStream out, long value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--)
            out.write((int) (value >>> (8 * i)));
    }

    /** Variable length, unsigned: 7 bits a byte, lowest first, the high bit telling that more follow. */
    private static void writeUnsigned(OutputStream out, int value) throws IOException {
        while (value > 0x7F) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** Variable length, signed: as unsigned, but the last byte holds 6 bits and the sign (0x40). */
    private static void writeSigned(OutputStream out, int value) throws IOException {
        int rest = Math.abs(value);
        while (rest > 0x3F) {
            out.write(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        out.write(rest | (value < 0 ? 0x40 : 0));
    }

    private static void writeString(OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeUnsigned(out, bytes.length);
        out.write(bytes);
    }
}
