// Stand-in for the offline map of Iran that the tracking server serves as iran.zip: a small
// mapsforge binary map file (format version 3, written after the published map-file
// specification) around Gorgan, the stand-in data's area, with two roads, a residential area and
// the city's place point, zipped as iran.map.
package trackingserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MapFileWriter {
    /** Bounding box in microdegrees: min lat, min lon, max lat, max lon. */
    static final int[] BOX = {36780000, 54380000, 36900000, 54520000};
    static final int BASE_ZOOM = 12, MIN_ZOOM = 0, MAX_ZOOM = 21;
    static final String[] POI_TAGS = {"place=city"};
    static final String[] WAY_TAGS = {"highway=primary", "highway=secondary", "landuse=residential"};
    /** Ways: tag id, then lat, lon pairs in microdegrees. */
    static final int[][] WAYS = {
            {0, 36842700, 54390000, 36842700, 54435300, 36838000, 54510000},
            {1, 36790000, 54440000, 36830000, 54440000, 36890000, 54445000},
            {2, 36835000, 54425000, 36850000, 54425000, 36850000, 54455000, 36835000, 54455000, 36835000, 54425000}};
    static final int[] CITY = {36840000, 54440000};
    static final String CITY_NAME = "گرگان";

    private MapFileWriter() {
    }

    /** iran.zip: the map file as the zip entry iran.map. */
    public static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("iran.map"));
            zip.write(mapFile());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The map file: header, then one sub-file (zoom 0-21, base zoom 12) of the box's tiles. */
    public static byte[] mapFile() {
        int left = tileX(BOX[1]), right = tileX(BOX[3]), top = tileY(BOX[2]), bottom = tileY(BOX[0]);
        int tiles = (right - left + 1) * (bottom - top + 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[tiles];
        int i = 0;
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++) {
                offsets[i++] = 5L * tiles + data.size();
                byte[] tile = tile(x, y);
                data.write(tile, 0, tile.length);
            }
        Out sub = new Out();
        for (long offset : offsets)
            for (int shift = 32; shift >= 0; shift -= 8)
                sub.write((int) (offset >>> shift));
        sub.write(data.toByteArray(), 0, data.size());

        Out header = new Out();
        header.i(3);
        long sizeAt = header.size();
        header.l(0);
        header.l(System.currentTimeMillis());
        for (int value : BOX)
            header.i(value);
        header.s(256);
        header.str("Mercator");
        header.write(0x40 | 0x20);
        header.i(CITY[0]);
        header.i(CITY[1]);
        header.write(14);
        header.s(POI_TAGS.length);
        for (String tag : POI_TAGS)
            header.str(tag);
        header.s(WAY_TAGS.length);
        for (String tag : WAY_TAGS)
            header.str(tag);
        // A single sub-file covers zooms 0 to 21 with base zoom 12, whereas the mapsforge map
        // writer by default spreads the zoom range over three sub-files with their own base zooms.
        header.write(1);
        header.write(BASE_ZOOM);
        header.write(MIN_ZOOM);
        header.write(MAX_ZOOM);
        long start = 24 + header.size() + 16;
        header.l(start);
        header.l(sub.size());

        Out file = new Out();
        file.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII), 0, 20);
        file.i(header.size());
        byte[] head = header.toByteArray();
        long fileSize = start + sub.size();
        for (int b = 0; b < 8; b++)
            head[(int) sizeAt + b] = (byte) (fileSize >>> (56 - 8 * b));
        file.write(head, 0, head.length);
        file.write(sub.toByteArray(), 0, sub.size());
        return file.toByteArray();
    }

    /** One tile: the zoom table, the city point if it lies in the tile, and every way. */
    private static byte[] tile(int x, int y) {
        int tileLat = (int) Math.round(tileLatitude(y) * 1e6), tileLon = (int) Math.round(tileLongitude(x) * 1e6);
        Out pois = new Out();
        int poiCount = 0;
        if (tileX(CITY[1]) == x && tileY(CITY[0]) == y) {
            pois.vs(CITY[0] - tileLat);
            pois.vs(CITY[1] - tileLon);
            pois.write(5 << 4 | 1);
            pois.vu(0);
            pois.write(0x80);
            pois.str(CITY_NAME);
            poiCount = 1;
        }
        Out ways = new Out();
        // Each way is written whole into every tile of the box, with all sixteen sub-tile bits
        // set, without clipping it to the tile or checking that it crosses the tile; the mapsforge
        // writer stores a way only in the tiles and sub-tiles it touches.
        for (int[] way : WAYS) {
            Out body = new Out();
            body.s(0xffff);
            body.write(5 << 4 | 1);
            body.vu(way[0]);
            body.write(0);
            body.vu(1);
            body.vu((way.length - 1) / 2);
            body.vs(way[1] - tileLat);
            body.vs(way[2] - tileLon);
            for (int n = 3; n < way.length; n += 2) {
                body.vs(way[n] - way[n - 2]);
                body.vs(way[n + 1] - way[n - 1]);
            }
            ways.vu(body.size());
            ways.write(body.toByteArray(), 0, body.size());
        }
        Out tile = new Out();
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            // Every element is counted in the zoom-0 row, so readers show it from zoom 0 upward,
            // unlike the mapsforge writer, which places elements in zoom rows by their tags.
            tile.vu(zoom == MIN_ZOOM ? poiCount : 0);
            tile.vu(zoom == MIN_ZOOM ? WAYS.length : 0);
        }
        tile.vu(pois.size());
        tile.write(pois.toByteArray(), 0, pois.size());
        tile.write(ways.toByteArray(), 0, ways.size());
        return tile.toByteArray();
    }

    static int tileX(int lonMicro) {
        return (int) Math.floor((lonMicro / 1e6 + 180) / 360 * (1 << BASE_ZOOM));
    }

    static int tileY(int latMicro) {
        double sin = Math.sin(Math.toRadians(latMicro / 1e6));
        return (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << BASE_ZOOM));
    }

    static double tileLongitude(int x) {
        return x * 360.0 / (1 << BASE_ZOOM) - 180;
    }

    static double tileLatitude(int y) {
        return 90 - 360 * Math.atan(Math.exp(-(0.5 - (double) y / (1 << BASE_ZOOM)) * 2 * Math.PI)) / Math.PI;
    }

    /** Big-endian numbers, the specification's variable-byte numbers and strings. */
    private static final class Out extends ByteArrayOutputStream {
        void s(int value) {
            write(value >>> 8);
            write(value);
        }

        void i(int value) {
            s(value >>> 16);
            s(value);
        }

        void l(long value) {
            i((int) (value >>> 32));
            i((int) value);
        }

        void vu(int value) {
            while (value > 0x7f) {
                write(value & 0x7f | 0x80);
                value >>>= 7;
            }
            write(value);
        }

        void vs(int value) {
            int rest = Math.abs(value);
            while (rest > 0x3f) {
                write(rest & 0x7f | 0x80);
                rest >>>= 7;
            }
            write(value < 0 ? rest | 0x40 : rest);
        }

        void str(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            vu(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }
}
