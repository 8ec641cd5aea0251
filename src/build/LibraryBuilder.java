/*
 * Builds three binary resource libraries from two text files. main parses strings.txt and the 18
 * circuits in tracks.txt and hands them to menuLib and levelsLib; gameLib needs neither. writeLib
 * then frames each returned list of byte arrays with a count and lengths. The builders draw
 * placeholder pictures with Java2D and encode them through png, lay out sprite sheets with Sheet,
 * and write fonts, MIDI tunes, circuits and previews by hand, using le16/le32 for the game's
 * formats and be16/be32 for PNG and MIDI.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resource libraries, menu.lib, game.lib and levels.lib, in the formats that
 * ResourceFile, TextRenderer, SpriteManager, RacingGame and RaceScreen read. Run at build time:
 * java LibraryBuilder.java DATA_DIR OUTPUT_DIR. DATA_DIR holds strings.txt (one string a line, the
 * first line is id 0) and tracks.txt (the circuits). Pictures are plain placeholder shapes; the
 * fonts are drawn from the machine's sans-serif font.
 */
public class LibraryBuilder {

    /**
     * Palette key for every pixel whose alpha is below 128. png forces all other pixels fully
     * opaque, so no drawn colour can equal this zero value, and it always takes palette index 0.
     */
    static final int TRANSPARENT = 0;

    /**
     * Expects two arguments, the data and output directories, and does not check how many are
     * given. Blank lines and lines starting with '#' in tracks.txt are skipped, but every line of
     * strings.txt, blank ones included, takes an id. Both files are read before any library is
     * written, so a bad track line stops the build with no library written.
     */
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<String> strings = Files.readAllLines(new File(data, "strings.txt").toPath(), StandardCharsets.UTF_8);
        List<int[]> circuits = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "tracks.txt").toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                circuits.add(parseHalfLap(line));
            }
        }
        // levelsLib reads circuits 0 to 17 by index, and this check runs before any library is
        // written.
        if (circuits.size() != 18) {
            throw new IllegalStateException("tracks.txt must hold 18 circuits, not " + circuits.size());
        }
        writeLib(new File(out, "menu.lib"), menuLib(strings, circuits));
        writeLib(new File(out, "game.lib"), gameLib());
        writeLib(new File(out, "levels.lib"), levelsLib(circuits));
    }

    // ---------------------------------------------------------------- libraries

    static void writeLib(File file, List<byte[]> entries) throws IOException {
        // Library layout is one byte holding the entry count, then each entry's length as a
        // little-endian 16-bit value followed by its bytes. There are no names, so an entry is
        // found only by its position in the list.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the count takes a single
        // byte.
        b.write(entries.size());
        for (byte[] e : entries) {
            // The length field is 16 bits, so any entry over 65535 bytes stops the build instead
            // of being written with a truncated length.
            if (e.length > 0xFFFF) {
                throw new IllegalStateException(file + ": entry too large");
            }
            le16(b, e.length);
            b.write(e);
        }
        Files.write(file.toPath(), b.toByteArray());
    }

    /**
     * Thirteen entries in a fixed order; moving one changes the index of every entry after it.
     */
    static List<byte[]> menuLib(List<String> strings, List<int[]> circuits) throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(png(splash()));
        e.add(stringTable(strings));
        Font small = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        Font big = new Font(Font.SANS_SERIF, Font.BOLD, 15);
        // font returns the metrics and hands the glyph sheet back through a one-element array, so
        // both must come from the same call.
        BufferedImage[] smallSheet = new BufferedImage[1];
        byte[] smallMetrics = font(small, new Color(255, 255, 255), smallSheet);
        BufferedImage[] bigSheet = new BufferedImage[1];
        byte[] bigMetrics = font(big, new Color(255, 235, 160), bigSheet);
        // The small font stores its metrics before its sheet and the big font its sheet before its
        // metrics; the order is exactly as written, not symmetric.
        e.add(smallMetrics);
        e.add(png(smallSheet[0]));
        e.add(png(bigSheet[0]));
        e.add(bigMetrics);
        e.add(png(header()));
        e.add(png(footer()));
        e.add(png(menuBackground()));
        e.add(png(cursor()));
        e.add(midiTune());
        e.add(midiCrash());
        e.add(trackPoints(circuits));
        return e;
    }

    /**
     * Fifteen entries. img is a shared out-parameter: each sprite-sheet builder draws its picture
     * into img[0], so that picture's png must be added right after the builder runs and before the
     * next builder overwrites it.
     */
    static List<byte[]> gameLib() throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(png(speedDial()));
        e.add(objectShapes());
        e.add(groundBands());
        BufferedImage[] img = new BufferedImage[1];
        e.add(startLights(img));
        e.add(png(img[0]));
        e.add(dust(img));
        e.add(png(img[0]));
        // A new ARGB image starts with every pixel fully transparent, so each of these two entries
        // is a 1 x 1 PNG whose palette holds only the transparent colour.
        e.add(png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        e.add(png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        e.add(bike(img));
        e.add(png(img[0]));
        e.add(opponents(img));
        e.add(png(img[0]));
        e.add(png(tree()));
        e.add(png(sign()));
        return e;
    }

    /**
     * Twenty-five entries: four skies, the road stripe pack, the 18 circuits in tracks.txt order,
     * then the podium and two place blocks.
     */
    static List<byte[]> levelsLib(List<int[]> circuits) throws IOException {
        List<byte[]> e = new ArrayList<>();
        // Each pair is passed to sky as (near, far). The first colour fills the low band and
        // ovals, the second the triangles behind them, and variant i also shifts the shapes.
        int[][] hills = {{0x5a7a5a, 0x3d5a3d}, {0x8a7a9a, 0x6a5a7a}, {0x6a8ab0, 0x4a6a90}, {0xa08060, 0x806040}};
        for (int i = 0; i < 4; i++) {
            e.add(png(sky(hills[i][0], hills[i][1], i)));
        }
        e.add(roadStripes());
        for (int i = 0; i < 18; i++) {
            e.add(circuit(circuits.get(i), i));
        }
        e.add(png(podium()));
        e.add(png(placeBlock(0xc0c0c8, 2)));
        e.add(png(placeBlock(0xc08040, 3)));
        return e;
    }

    // ---------------------------------------------------------------- strings

    static byte[] stringTable(List<String> strings) {
        // Layout is the string count as a little-endian 32-bit value, then each string as a 16-bit
        // byte length and its ISO-8859-1 bytes with no terminator. A string's id is its line
        // position in the file.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le32(b, strings.size());
        for (String s : strings) {
            // Characters outside ISO-8859-1 are replaced by the charset's replacement byte '?', so
            // text must stay within Latin-1 to come out as written.
            byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
            le16(b, bytes.length);
            b.write(bytes, 0, bytes.length);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    /**
     * Glyphs 33..126 packed in one row. Each glyph's rectangle is its advance wide and its ink
     * high; its offset is the ink top less the cap height, so text drawn at y has its capitals'
     * top at y (TextRenderer adds the height of '!', the cap height, to every glyph).
     */
    static byte[] font(Font font, Color color, BufferedImage[] sheetOut) {
        // The 1 x 1 image only supplies a Graphics2D to measure the font; the real sheet is sized
        // afterwards from those metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Cell height leaves one spare pixel above the ascent and one below the descent.
        int cell = fm.getAscent() + fm.getDescent() + 2;
        int count = 94;
        int[] x = new int[count];
        int[] w = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            x[i] = total;
            // Each glyph gets its advance plus one pixel and is drawn one pixel in from its left
            // edge. x[] holds the running total, so glyph i starts where glyph i - 1 ends.
            w[i] = fm.charWidth((char) (33 + i)) + 1;
            total += w[i];
        }
        BufferedImage full = new BufferedImage(total, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = full.createGraphics();
        g.setFont(font);
        g.setColor(color);
        // The baseline sits one pixel lower than the ascent, matching the spare top row of the
        // cell, so tall glyphs are not clipped.
        int base = fm.getAscent() + 1;
        for (int i = 0; i < count; i++) {
            g.drawString(String.valueOf((char) (33 + i)), x[i] + 1, base);
        }
        int[] top = new int[count];
        int[] bottom = new int[count];
        for (int i = 0; i < count; i++) {
            top[i] = cell;
            bottom[i] = 0;
            // Scans the glyph's columns for any pixel with non-zero alpha, so antialiased edge
            // pixels count as ink. top ends as the first inked row and bottom as one past the
            // last.
            for (int yy = 0; yy < cell; yy++) {
                for (int xx = x[i]; xx < x[i] + w[i]; xx++) {
                    if ((full.getRGB(xx, yy) >>> 24) != 0) {
                        top[i] = Math.min(top[i], yy);
                        bottom[i] = Math.max(bottom[i], yy + 1);
                    }
                }
            }
            // A glyph with no ink keeps top = cell and bottom = 0. It is given a 1-pixel rectangle
            // ending at the baseline, so its height is never zero or negative.
            if (bottom[i] <= top[i]) {
                top[i] = base - 1;
                bottom[i] = base;
            }
        }
        // capTop is the top of the 'A' ink and capHeight its distance to the baseline. For
        // example, with ascent 12 the baseline is 13; if the 'A' ink starts at row 4, capHeight is
        // 9.
        int capTop = top['A' - 33];
        int capHeight = base - capTop;
        sheetOut[0] = full;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Metrics header: a byte 1, a 16-bit zero, the 16-bit flags value 7 and the glyph count.
        // After it comes one rectangle per glyph: x, y, width and height on the sheet.
        b.write(1);
        le16(b, 0);
        le16(b, 1 | 2 | 4);
        le16(b, count);
        for (int i = 0; i < count; i++) {
            int h = bottom[i] - top[i];
            // '!' is ink from the cap top to the baseline; its height is added to every glyph.
            if (i == 0) {
                h = capHeight;
            }
            le16(b, x[i]);
            le16(b, i == 0 ? capTop : top[i]);
            le16(b, w[i]);
            // 'A' is written with capHeight as its height whatever its measured ink, so it agrees
            // with the '!' entry.
            le16(b, i == 'A' - 33 ? capHeight : h);
        }
        le16(b, count);
        // Second table: per glyph, two zero fields and a vertical offset of top - capTop -
        // capHeight. Continuing the example, a glyph whose ink starts at row 6 gets 6 - 4 - 9 =
        // -7. Once the cap height 9 is added, its ink lands 2 pixels below y, the same 2 rows it
        // sits below the capitals' top on the sheet.
        for (int i = 0; i < count; i++) {
            le16(b, 0);
            le16(b, 0);
            le16(b, (i == 0 ? capTop : top[i]) - capTop - capHeight);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- menu pictures

    static Graphics2D paint(BufferedImage img) {
        // Returns a new Graphics2D for the image, so each picture below draws with its own.
        return img.createGraphics();
    }

    /**
     * 240 x 320 picture: an upper and a lower area, a road trapezoid narrowing to 20 pixels at y
     * 150, white dashes down its centre at x 118-122, and two blocks on the road.
     */
    static BufferedImage splash() {
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x203a70));
        g.fillRect(0, 0, 240, 150);
        g.setColor(new Color(0x2f6a2f));
        g.fillRect(0, 150, 240, 170);
        g.setColor(new Color(0x505058));
        g.fillPolygon(new Polygon(new int[] {110, 130, 230, 10}, new int[] {150, 150, 320, 320}, 4));
        g.setColor(Color.WHITE);
        for (int y = 160; y < 320; y += 30) {
            g.fillRect(118, y, 4, 14);
        }
        g.setColor(new Color(0xc02020));
        g.fillRect(100, 230, 40, 60);
        g.setColor(Color.BLACK);
        g.fillRect(112, 280, 16, 30);
        return img;
    }

    /**
     * 240 x 60 bar with a 4-pixel strip along its bottom edge.
     */
    static BufferedImage header() {
        BufferedImage img = new BufferedImage(240, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x8a1010));
        g.fillRect(0, 0, 240, 60);
        g.setColor(new Color(0xff7f31));
        g.fillRect(0, 56, 240, 4);
        return img;
    }

    /**
     * 240 x 22 bar with a 2-pixel strip along its top edge.
     */
    static BufferedImage footer() {
        BufferedImage img = new BufferedImage(240, 22, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x30303a));
        g.fillRect(0, 0, 240, 22);
        g.setColor(new Color(0xff7f31));
        g.fillRect(0, 0, 240, 2);
        return img;
    }

    /**
     * 240 x 260 fill with 10-pixel bands every 20 pixels, 13 bands from y 0 to 250.
     */
    static BufferedImage menuBackground() {
        BufferedImage img = new BufferedImage(240, 260, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x101a40));
        g.fillRect(0, 0, 240, 260);
        g.setColor(new Color(0x182450));
        for (int i = 0; i < 260; i += 20) {
            g.fillRect(0, i, 240, 10);
        }
        return img;
    }

    /**
     * 12 x 12 triangle pointing right, with its tip at (11, 6).
     */
    static BufferedImage cursor() {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0xff7f31));
        g.fillPolygon(new Polygon(new int[] {1, 11, 1}, new int[] {0, 6, 12}, 3));
        return img;
    }

    // ---------------------------------------------------------------- sounds

    /** A standard MIDI file, format 0, one track, 96 ticks a quarter note. */
    static byte[] midi(int[][] notes, int program, int channel) {
        // Track data starts with delta time 0 and a program change on the channel, so every note
        // plays with that program.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0xC0 | channel);
        t.write(program);
        // pending collects the delta time before the next event. A note with a negative pitch is a
        // rest: its length only adds to pending, so the next note on, or the end of track, is
        // delayed by it.
        int pending = 0;
        for (int[] n : notes) {
            if (n[0] < 0) {
                pending += n[1];
                continue;
            }
            varLen(t, pending);
            // Note on at velocity 100, then after n[1] ticks a note off with velocity 0. Notes
            // never overlap, so at most one sounds at a time.
            t.write(0x90 | channel);
            t.write(n[0]);
            t.write(100);
            varLen(t, n[1]);
            t.write(0x80 | channel);
            t.write(n[0]);
            t.write(0);
            pending = 0;
        }
        // The end-of-track meta event carries any rest still pending, so trailing rests lengthen
        // the track.
        varLen(t, pending);
        t.write(0xFF);
        t.write(0x2F);
        t.write(0);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note. The track chunk
        // follows with its byte length, big-endian as the MIDI file standard requires.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
        be32(b, 6);
        be16(b, 0);
        be16(b, 1);
        be16(b, 96);
        b.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
        be32(b, t.size());
        b.write(t.toByteArray(), 0, t.size());
        return b.toByteArray();
    }

    static byte[] midiTune() {
        // Sixteen notes. Every fourth is 96 ticks long, one quarter note; the rest are 48. The
        // total is 12 x 48 + 4 x 96 = 960 ticks, ten quarter notes.
        int[] melody = {64, 67, 69, 67, 64, 62, 60, 62, 64, 67, 72, 71, 69, 67, 64, 67};
        int[][] notes = new int[melody.length][];
        for (int i = 0; i < melody.length; i++) {
            notes[i] = new int[] {melody[i], i % 4 == 3 ? 96 : 48};
        }
        return midi(notes, 81, 0);
    }

    static byte[] midiCrash() {
        // Three notes on channel 9 with program 0, lasting 24, 24 and 48 ticks, 96 ticks in all.
        return midi(new int[][] {{49, 24}, {38, 24}, {38, 48}}, 0, 9);
    }

    // ---------------------------------------------------------------- circuits

    /** The whole lap as degrees per segment, edge kind in the upper bits: the half lap twice. */
    static int[] parseHalfLap(String line) {
        // Token grammar: S followed by a segment count for straights; L or R followed by degrees
        // per segment and xN for the count; an optional trailing k, g or w sets the edge kind. An
        // L or R token without xN passes null to parseInt and fails with NumberFormatException.
        List<Integer> half = new ArrayList<>();
        int turn = 0;
        for (String token : line.trim().split("\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("([SLR])(\\d+)(?:x(\\d+))?([kgw]?)").matcher(token);
            if (!m.matches()) {
                throw new IllegalArgumentException("bad piece " + token);
            }
            // Right turns are positive and left turns negative: R15x2 gives two segments of +15,
            // L15x2 two of -15.
            int degrees = m.group(1).equals("S") ? 0 : Integer.parseInt(m.group(2)) * (m.group(1).equals("R") ? 1 : -1);
            int count = Integer.parseInt(m.group(1).equals("S") ? m.group(2) : m.group(3));
            // No suffix looks up "-", which is not in "kgw", giving -1 + 1 = 0; k, g and w give 1,
            // 2 and 3.
            int edge = "kgw".indexOf(m.group(4).isEmpty() ? "-" : m.group(4)) + 1;
            for (int i = 0; i < count; i++) {
                // Packs the edge kind from bit 16 up and the signed degrees into the low 16 bits
                // as two's complement. L15 with g gives 2 << 16 | 0xFFF1 = 0x2FFF1; degrees()
                // reads it back as -15, and >> 16 gives 2.
                half.add(edge << 16 | (degrees & 0xFFFF));
                turn += degrees;
            }
        }
        // Each half must turn exactly 180 degrees either way, so the doubled lap closes at 360. A
        // half turning 0 or 360 degrees is rejected too.
        if (Math.abs(turn) != 180) {
            throw new IllegalArgumentException("half lap turns " + turn + " degrees, not 180: " + line);
        }
        // The whole lap is the half lap written twice, so segments i and i + half.size() are
        // identical.
        int[] lap = new int[half.size() * 2];
        for (int i = 0; i < lap.length; i++) {
            lap[i] = half.get(i % half.size());
        }
        return lap;
    }

    static int degrees(int piece) {
        // Casting to short sign-extends the low 16 bits, undoing the mask applied in parseHalfLap.
        return (short) (piece & 0xFFFF);
    }

    /** The stored curve byte c that RaceScreen turns into c * 170 >> 8 degrees. */
    static int curveByte(int degrees) {
        // Searches every byte value from -127 up and returns the first whose c * 170 >> 8 equals
        // the degrees. The shift rounds down, so 15 gives 23 (3910 >> 8 = 15) and -15 gives -22
        // (-3740 >> 8 = -15). Only -85 to 84 degrees can be reached; anything else throws.
        for (int c = -127; c < 128; c++) {
            if ((c * 170 >> 8) == degrees) {
                return c;
            }
        }
        throw new IllegalArgumentException("no curve byte for " + degrees);
    }

    static byte[] circuit(int[] lap, int track) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Circuit layout is the segment count, then one 17-byte record per segment: the curve
        // byte, two zero 16-bit fields, the shape index, the ground band index, and the edge type
        // and distance written twice.
        le16(b, lap.length);
        // Edge kinds: 1 kerbs (type 1 at 150), 2 gravel (type 2 at 170), 3 walls (type 3 at 190).
        int[] type = {0, 1, 2, 3};
        int[] edge = {0, 150, 170, 190};
        for (int s = 0; s < lap.length; s++) {
            // The edge kind from bit 16 up selects the matching type and distance; kind 0 writes
            // type 0 and distance 0.
            int kind = lap[s] >> 16;
            b.write(curveByte(degrees(lap[s])));
            le16(b, 0);
            le16(b, 0);
            // Every sixth segment, starting at 3, gets a roadside shape, cycling through the four
            // objectShapes entries and offset by the track number. For s = 9 on track 2: 9 % 6 = 3
            // and (1 + 2) % 4 = 3, the marker cone. 255 means none.
            int shape = s % 6 == 3 ? (s / 6 + track) % 4 : 255;
            // Every tenth segment, starting at 5, gets ground band 1, 2 or 3, never band 0. For s
            // = 15 on track 0 that is 1 + (1 + 0) % 3 = 2. 255 means none.
            int band = s % 10 == 5 ? 1 + (s / 10 + track) % 3 : 255;
            le16(b, shape);
            le16(b, band);
            le16(b, type[kind]);
            le16(b, edge[kind]);
            le16(b, type[kind]);
            le16(b, edge[kind]);
        }
        return b.toByteArray();
    }

    /** The 18 previews: the circuit's course, 2 units a segment, fitted into 110 x 55. */
    static byte[] trackPoints(List<int[]> circuits) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int[] lap : circuits) {
            // Walks the lap one unit per segment. Each step turns the heading first, then moves
            // the point along it, with heading 0 pointing to negative y and positive degrees
            // turning clockwise on screen. A +90 segment from heading 0 moves to (1, 0).
            double[] px = new double[lap.length];
            double[] py = new double[lap.length];
            double x = 0;
            double y = 0;
            int heading = 0;
            for (int s = 0; s < lap.length; s++) {
                heading += degrees(lap[s]);
                x += Math.sin(Math.toRadians(heading));
                y -= Math.cos(Math.toRadians(heading));
                px[s] = x;
                py[s] = y;
            }
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int s = 0; s < lap.length; s++) {
                minX = Math.min(minX, px[s]);
                maxX = Math.max(maxX, px[s]);
                minY = Math.min(minY, py[s]);
                maxY = Math.max(maxY, py[s]);
            }
            // One scale for both axes keeps the course's proportions, chosen so the bounding box
            // fits 110 by 55. Math.max(1, ...) stops a span under one unit from inflating the
            // scale. Every written coordinate lies in 0..110 or 0..55, so it fits one byte.
            double scale = Math.min(110 / Math.max(1, maxX - minX), 55 / Math.max(1, maxY - minY));
            // Per circuit: the point count as a 32-bit value, then all x bytes, then all y bytes.
            le32(b, lap.length);
            for (int s = 0; s < lap.length; s++) {
                b.write((int) Math.round((px[s] - minX) * scale));
            }
            for (int s = 0; s < lap.length; s++) {
                b.write((int) Math.round((py[s] - minY) * scale));
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- roadside objects

    static void shapeValue(ByteArrayOutputStream b, int v) {
        // Each value takes three bytes: the low 16 bits little-endian, then bits 8 to 15 again.
        le16(b, v);
        b.write(v >> 8);
    }

    static void color(ByteArrayOutputStream b, int rgb) {
        // A colour is four 16-bit fields, blue, green, red and a zero, so each shape part or band
        // colour takes 8 bytes.
        le16(b, rgb & 0xFF);
        le16(b, rgb >> 8 & 0xFF);
        le16(b, rgb >> 16 & 0xFF);
        le16(b, 0);
    }

    /** Four shapes: a tree, a sign, a billboard on posts and a marker cone. */
    static byte[] objectShapes() {
        // Each part is {kind, colour, values...}. The kind and colour are written as 16-bit fields
        // and every further int as a three-byte shapeValue. The parts here hold 3, 5, 6 or 9
        // values.
        int[][][] shapes = {
            {{3, 7, -460, 0, 128}},
            {{3, 8, 460, 0, 128}},
            {{2, 0x404040, -620, 0, 128, -620, -140, 128}, {2, 0x404040, -420, 0, 128, -420, -140, 128},
             {1, 0xe0e0e0, -660, -260, 128, 280, 120}},
            {{0, 0xff6020, 380, 0, 128, 480, 0, 128, 430, -120, 128}},
        };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, shapes.length);
        for (int[][] parts : shapes) {
            // length is one plus the number of ints in all parts, a count of values rather than
            // bytes. The billboard's parts hold 8, 8 and 7, giving 24.
            int length = 1;
            for (int[] p : parts) {
                length += p.length;
            }
            le16(b, length);
            le16(b, parts.length);
            for (int[] p : parts) {
                le16(b, p[0]);
                color(b, p[1]);
                for (int i = 2; i < p.length; i++) {
                    shapeValue(b, p[i]);
                }
            }
        }
        return b.toByteArray();
    }

    /** Ground bands: 0 the start area, 1 a dark band across, 2 sand on the right, 3 on the left. */
    static byte[] groundBands() {
        // Each band is a 16-bit kind and a colour. Bands 0 and 1 share kind 0, and the two sand
        // bands differ only in kind, 1 and 2.
        int[][] points = {{0, 0xd0d0d0}, {0, 0x2a4a2a}, {1, 0xc8a860}, {2, 0xc8a860}};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, points.length);
        for (int[] p : points) {
            le16(b, p[0]);
            color(b, p[1]);
        }
        return b.toByteArray();
    }

    /**
     * 30 x 56: a trunk at the bottom centre and a triangular crown from the top to y 42; the rest
     * stays transparent.
     */
    static BufferedImage tree() {
        BufferedImage img = new BufferedImage(30, 56, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x6a4020));
        g.fillRect(12, 40, 6, 16);
        g.setColor(new Color(0x1f7a2a));
        g.fillPolygon(new Polygon(new int[] {15, 29, 1}, new int[] {0, 42, 42}, 3));
        return img;
    }

    /**
     * 40 x 44: a 40 x 26 board with a black border and a right-pointing triangle, on a post at the
     * bottom centre.
     */
    static BufferedImage sign() {
        BufferedImage img = new BufferedImage(40, 44, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x505050));
        g.fillRect(18, 24, 4, 20);
        g.setColor(new Color(0xf0d020));
        g.fillRect(0, 0, 40, 26);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 39, 25);
        g.fillPolygon(new Polygon(new int[] {10, 30, 10}, new int[] {5, 13, 21}, 3));
        return img;
    }

    // ---------------------------------------------------------------- levels pictures

    static BufferedImage sky(int near, int far, int variant) {
        // 480 x 60 strip. Six far triangles are placed 80 pixels apart with bases on the bottom
        // edge, and their peaks vary with (i * 13 + variant * 7) % 25; i = 1 with variant 2 gives
        // 10 + 27 % 25 = 12. The near colour then covers the bottom 12 rows and a row of ovals.
        BufferedImage img = new BufferedImage(480, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(far));
        for (int i = 0; i < 6; i++) {
            int cx = i * 80 + 20 + variant * 10;
            g.fillPolygon(new Polygon(new int[] {cx - 70, cx, cx + 70}, new int[] {60, 10 + (i * 13 + variant * 7) % 25, 60}, 3));
        }
        g.setColor(new Color(near));
        g.fillRect(0, 48, 480, 12);
        for (int i = 0; i < 8; i++) {
            g.fillOval(i * 60 + variant * 5, 38, 70, 24);
        }
        return img;
    }

    /** The road stripe pack: two 64 x 16 indexed images and three palettes that recolour them. */
    static byte[] roadStripes() {
        // Four 4-colour palettes. The first is built into both PNGs; the other three are stored
        // after each of them.
        int[][] palettes = {
            {0x58585e, 0xd02020, 0xf0f0f0, 0xf0f0f0},
            {0x505060, 0x2040c0, 0xf0f0f0, 0xe0e0e0},
            {0x606050, 0x208030, 0xf0f0f0, 0xf0e080},
            {0x5a5048, 0xe0c020, 0x202020, 0xf0f0f0},
        };
        List<byte[]> images = new ArrayList<>();
        for (int layer = 0; layer < 2; layer++) {
            byte[] idx = new byte[64 * 16];
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 64; x++) {
                    int c = 0;
                    // Layer 0 uses index 1 on the outer 4 columns of each side and index 3 on
                    // centre columns 31 and 32. Layer 1 uses index 2 on the outer columns only.
                    // Everything else is index 0, and every row is the same.
                    if (x < 4 || x >= 60) {
                        c = layer == 0 ? 1 : 2;
                    } else if (layer == 0 && (x == 31 || x == 32)) {
                        c = 3;
                    }
                    idx[y * 64 + x] = (byte) c;
                }
            }
            // Written without a tRNS chunk, so index 0 is opaque in these images.
            byte[] png = indexedPng(64, 16, idx, palettes[0], false);
            // Image record: the PNG length as a 16-bit value, the PNG, a zero byte, then three
            // alternate palettes. Each is 12 bytes, as long as the PNG's own PLTE data, followed
            // by the big-endian CRC a PLTE chunk with that data would carry.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            le16(b, png.length);
            b.write(png, 0, png.length);
            b.write(0);
            for (int p = 1; p < 4; p++) {
                byte[] plte = plteData(palettes[p]);
                b.write(plte, 0, plte.length);
                be32(b, (int) chunkCrc("PLTE", plte));
            }
            images.add(b.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(images.size());
        // Offsets count from the start of the pack. One count byte plus a 16-bit offset per image
        // puts the first image at 5 and the second at 5 plus the first image's length.
        int offset = 1 + 2 * images.size();
        for (byte[] img : images) {
            le16(b, offset);
            offset += img.length;
        }
        for (byte[] img : images) {
            b.write(img, 0, img.length);
        }
        return b.toByteArray();
    }

    /**
     * 160 x 100: a 32 x 53 block at the top left and three steps on a base, rising 37, 27 and 31
     * pixels from the bottom.
     */
    static BufferedImage podium() {
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0xe0b020));
        g.fillRect(24, 0, 32, 53);
        g.setColor(new Color(0x404048));
        g.fillRect(0, 53, 160, 47);
        g.setColor(new Color(0x8080a0));
        g.fillRect(60, 63, 40, 37);
        g.fillRect(104, 73, 40, 27);
        g.fillRect(16, 69, 40, 31);
        return img;
    }

    /**
     * 20 x 53 block, the same height as the podium's top block, with place bars 14 pixels apart;
     * place 3 puts bars at y 6, 20 and 34.
     */
    static BufferedImage placeBlock(int rgb, int place) {
        BufferedImage img = new BufferedImage(20, 53, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 20, 53);
        g.setColor(Color.BLACK);
        for (int i = 0; i < place; i++) {
            g.fillRect(4, 6 + i * 14, 12, 8);
        }
        return img;
    }

    // ---------------------------------------------------------------- HUD and sprite sheets

    static BufferedImage speedDial() {
        // 78 x 30 panel. The 44 x 48 dial starting at y 6 runs past the bottom edge and is
        // clipped, so only its upper part shows, with an arc from 45 degrees sweeping 135 degrees
        // anticlockwise.
        BufferedImage img = new BufferedImage(78, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x202028));
        g.fillRect(0, 0, 78, 30);
        g.setColor(new Color(0xe0e0e0));
        g.fillOval(0, 6, 44, 48);
        g.setColor(new Color(0xd02020));
        g.drawArc(2, 8, 40, 44, 45, 135);
        return img;
    }

    /** A sprite sheet as SpriteManager.load reads it, version 1, with wide module fields. */
    static final class Sheet {
        /**
         * Filled by module, frame and anim and serialised only by bytes. An item's index in its
         * list is its id, so ids are handed out in call order.
         */
        final List<int[]> modules = new ArrayList<>();
        final List<int[]> fmodules = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> aframes = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        /**
         * Number of images the sheet refers to; bytes writes a zero byte for each image after the
         * count.
         */
        int images = 1;

        /**
         * Modules are rectangles on the sheet's image. The leading 0 is written as each module's
         * first byte.
         */
        int module(int x, int y, int w, int h) {
            modules.add(new int[] {0, x, y, w, h});
            return modules.size() - 1;
        }

        /** A frame of fmodules given as (module, dx, dy) triples. */
        int frame(int... parts) {
            // Each triple becomes a new fmodule even when an identical one exists. Parts beyond a
            // multiple of three are dropped by the integer division.
            int[] f = new int[parts.length / 3];
            for (int i = 0; i < f.length; i++) {
                fmodules.add(new int[] {parts[i * 3], parts[i * 3 + 1], parts[i * 3 + 2]});
                f[i] = fmodules.size() - 1;
            }
            frames.add(f);
            return frames.size() - 1;
        }

        /** An animation: flag 1 loops; each frame shown for duration ticks. */
        void anim(boolean loop, int duration, int... frameIds) {
            // a[0] holds the loop flag and the rest the ids of new aframes, each pairing a frame
            // with the duration, so every frame of one animation gets the same duration.
            int[] a = new int[frameIds.length + 1];
            a[0] = loop ? 1 : 0;
            for (int i = 0; i < frameIds.length; i++) {
                aframes.add(new int[] {frameIds[i], duration});
                a[i + 1] = aframes.size() - 1;
            }
            anims.add(a);
        }

        /**
         * Layout: byte 1, two 16-bit flag fields, the image count and a zero per image. Then come
         * modules (a byte and four 16-bit fields), fmodules (module byte, 16-bit dx and dy),
         * frames (count byte, fmodule id bytes), aframes (duration byte, frame byte) and anims
         * (flag byte, count byte, aframe id bytes), each list after a 16-bit count.
         */
        byte[] bytes() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(1);
            le16(b, 0x0001 | 0x0002 | 0x0004 | 0x0008 | 0x0010 | 0x0020 | 0x0040 | 0x1000);
            le16(b, 0x0001 | 0x0004);
            b.write(images);
            for (int i = 0; i < images; i++) {
                b.write(0);
            }
            le16(b, modules.size());
            for (int[] m : modules) {
                b.write(m[0]);
                for (int i = 1; i < 5; i++) {
                    le16(b, m[i]);
                }
            }
            le16(b, fmodules.size());
            for (int[] f : fmodules) {
                b.write(f[0]);
                le16(b, f[1]);
                le16(b, f[2]);
            }
            le16(b, frames.size());
            for (int[] f : frames) {
                b.write(f.length);
                // Frames reference fmodules by one-byte ids, and aframes and anims reference
                // frames and aframes the same way, so those lists must stay under 256 entries to
                // be read back intact.
                for (int v : f) {
                    b.write(v);
                }
            }
            le16(b, aframes.size());
            for (int[] a : aframes) {
                b.write(a[1]);
                b.write(a[0]);
            }
            le16(b, anims.size());
            for (int[] a : anims) {
                b.write(a[0]);
                b.write(a.length - 1);
                for (int i = 1; i < a.length; i++) {
                    b.write(a[i]);
                }
            }
            return b.toByteArray();
        }
    }

    /** Sheet 3: a row of five start lights; frames 0-5 light them red, frame 6 is all green. */
    static byte[] startLights(BufferedImage[] imgOut) {
        // 154 x 28: the panel fills x 0 to 112, and three 14-pixel lamps, unlit, red and green,
        // sit to its right at x 112, 126 and 140.
        BufferedImage img = new BufferedImage(154, 28, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0x181818));
        g.fillRect(0, 0, 112, 28);
        int[] colors = {0x505050, 0xe02020, 0x20e040};
        for (int i = 0; i < 3; i++) {
            g.setColor(new Color(colors[i]));
            g.fillOval(112 + i * 14, 7, 14, 14);
        }
        imgOut[0] = img;
        Sheet s = new Sheet();
        int panel = s.module(0, 0, 112, 28);
        int[] light = {s.module(112, 7, 14, 14), s.module(126, 7, 14, 14), s.module(140, 7, 14, 14)};
        int[] frames = new int[7];
        // Frame f shows lamps 0 to f - 1 red and the rest unlit, so frame 0 lights none and frame
        // 5 all five; frame 6 makes all five green. The panel is centred on the actor at (-56,
        // -14), and lamp i sits at x -52 + 21 * i, from -52 to 32.
        for (int f = 0; f < 7; f++) {
            int[] parts = new int[18];
            parts[0] = panel;
            parts[1] = -56;
            parts[2] = -14;
            for (int i = 0; i < 5; i++) {
                parts[3 + i * 3] = f == 6 ? light[2] : i < f ? light[1] : light[0];
                parts[4 + i * 3] = -52 + i * 21;
                parts[5 + i * 3] = -7;
            }
            frames[f] = s.frame(parts);
        }
        // One non-looping animation holds all seven frames, one tick each.
        s.anim(false, 1, frames);
        return s.bytes();
    }

    /** Sheet 5: dust puffs; 0 and 3 on the left, 1 and 4 on the right, 2 and 5 both, 6 braking. */
    static byte[] dust(BufferedImage[] imgOut) {
        BufferedImage img = new BufferedImage(30, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        g.setColor(new Color(0xb0a890));
        g.fillOval(0, 2, 12, 9);
        g.setColor(new Color(0xd8d0c0));
        g.fillOval(12, 0, 18, 12);
        imgOut[0] = img;
        Sheet s = new Sheet();
        int small = s.module(0, 2, 12, 9);
        int large = s.module(12, 0, 18, 12);
        // Puff x offsets are left only, right only, or both. k % 3 picks them, so animations k and
        // k + 3 are built the same way.
        int[][] sides = {{-30}, {18}, {-30, 18}};
        for (int k = 0; k < 6; k++) {
            int[] xs = sides[k % 3];
            int[] a = new int[xs.length * 3];
            int[] b = new int[xs.length * 3];
            // Each animation alternates the small puff at (x, -12) with the large one at (x - 3,
            // -16). The large puff, 6 pixels wider, keeps the small one's horizontal centre.
            for (int i = 0; i < xs.length; i++) {
                a[i * 3] = small;
                a[i * 3 + 1] = xs[i];
                a[i * 3 + 2] = -12;
                b[i * 3] = large;
                b[i * 3 + 1] = xs[i] - 3;
                b[i * 3 + 2] = -16;
            }
            s.anim(true, 2, s.frame(a), s.frame(b));
        }
        // Braking uses one puff pair centred on the actor; -6 and -9 are half of each puff's
        // width.
        s.anim(true, 2, s.frame(small, -6, -10), s.frame(large, -9, -14));
        return s.bytes();
    }

    /**
     * Sheet 9: the player's bike, bottom centre at the actor. Animations 0-2 lean left, 3 upright,
     * 4-6 lean right, 7-8 drift, 9 start, 10 stopped, 11 unused, 12 crashed, 13 crash stars
     * (three frames), 14 podium, 15 finish flag, 16 the gear (four frames).
     */
    static byte[] bike(BufferedImage[] imgOut) {
        BufferedImage img = new BufferedImage(300, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        // Seven lean poses from left to right, each drawn in its own 40 x 50 cell with the origin
        // at the cell's bottom centre and sheared by up to 0.45 either way.
        double[] shears = {-0.45, -0.3, -0.15, 0, 0.15, 0.3, 0.45};
        for (int i = 0; i < 7; i++) {
            Graphics2D b = (Graphics2D) g.create(i * 40, 0, 40, 50);
            b.translate(20, 50);
            b.shear(shears[i], 0);
            b.setColor(new Color(0x202020));
            b.fillRect(-5, -16, 10, 16);
            b.setColor(new Color(0x2060e0));
            b.fillRect(-12, -34, 24, 20);
            b.setColor(new Color(0xf0f0f0));
            b.fillOval(-8, -46, 16, 14);
            b.dispose();
        }
        // The bottom 10-pixel row holds the lying bike (x 0-44), a star (50-62), a checked flag
        // (66-82) and four gear bars from x 86. The bars are 6 pixels apart and 4, 6, 8 and 10
        // pixels high.
        g.setColor(new Color(0x2060e0));
        g.fillRect(280, 0, 20, 44);
        g.setColor(new Color(0x2060e0));
        g.fillRect(0, 50, 44, 10);
        g.setColor(new Color(0xffe020));
        g.fillPolygon(new Polygon(new int[] {50, 56, 62, 56}, new int[] {55, 50, 55, 60}, 4));
        g.setColor(Color.WHITE);
        g.fillRect(66, 50, 16, 10);
        g.setColor(Color.BLACK);
        g.fillRect(66, 50, 4, 5);
        g.fillRect(74, 50, 4, 5);
        g.fillRect(70, 55, 4, 5);
        g.fillRect(78, 55, 4, 5);
        g.setColor(new Color(0xffe020));
        for (int i = 0; i < 4; i++) {
            g.fillRect(86 + i * 6, 60 - (i + 1) * 2 - 2, 4, (i + 1) * 2 + 2);
        }
        imgOut[0] = img;
        Sheet s = new Sheet();
        int[] lean = new int[7];
        for (int i = 0; i < 7; i++) {
            lean[i] = s.module(i * 40, 0, 40, 50);
        }
        int lying = s.module(0, 50, 44, 10);
        int star = s.module(50, 50, 12, 10);
        int flag = s.module(66, 50, 16, 10);
        int[] gears = new int[4];
        // Gear module i spans 6 * (i + 1) pixels from x 86, so it shows the first i + 1 bars.
        for (int i = 0; i < 4; i++) {
            gears[i] = s.module(86, 50, 6 * (i + 1), 10);
        }
        // Animations 0 to 6: each pose alternates between dy -55 and -56, a one-pixel bob, and dx
        // -20 centres the 40-wide cell.
        for (int state = 0; state < 7; state++) {
            int m = lean[state];
            s.anim(true, 2, s.frame(m, -20, -55), s.frame(m, -20, -56));
        }
        // Animations 7 to 11 reuse the upright pose. 7 and 8 bob higher, at -60/-61 and -62/-63; 9
        // bobs like the upright pose; 10 and 11 hold still.
        s.anim(true, 2, s.frame(lean[3], -20, -60), s.frame(lean[3], -20, -61));
        s.anim(true, 2, s.frame(lean[3], -20, -62), s.frame(lean[3], -20, -63));
        s.anim(true, 2, s.frame(lean[3], -20, -55), s.frame(lean[3], -20, -56));
        s.anim(true, 2, s.frame(lean[3], -20, -55));
        s.anim(true, 2, s.frame(lean[3], -20, -55));
        // Animation 12 centres the 44 x 10 lying bike, then 13 shows one, two and three stars
        // without looping.
        s.anim(true, 2, s.frame(lying, -22, -12));
        s.anim(false, 2, s.frame(star, -6, -70), s.frame(star, -12, -74, star, 0, -74), s.frame(star, -18, -78, star, -6, -80, star, 6, -78));
        // Animations 14 and 15 draw the flag above the rider and then on its own, 15 at 4 ticks a
        // frame. Animation 16 steps through the four gear modules at (30, -20), right of the
        // rider.
        s.anim(true, 2, s.frame(lean[3], -20, -55, flag, -8, -70), s.frame(lean[3], -20, -56, flag, -8, -72));
        s.anim(true, 4, s.frame(flag, -8, -72), s.frame(flag, -8, -74));
        s.anim(true, 2, s.frame(gears[0], 30, -20), s.frame(gears[1], 30, -20), s.frame(gears[2], 30, -20), s.frame(gears[3], 30, -20));
        return s.bytes();
    }

    /** Sheet 11: the opponents, seven sizes (0 nearest) upright, leaning left (+7), right (+14). */
    static byte[] opponents(BufferedImage[] imgOut) {
        // Seven heights, nearest first. Widths are two thirds of each height but at least 3, so 48
        // gives 32 and 7 gives 4.
        int[] heights = {48, 36, 27, 20, 15, 11, 7};
        // The sheet is 3 columns of lean by 7 rows of size, each cell 40 x 50. Figures are drawn
        // from y = h upward, with the origin at the bottom centre of that span.
        BufferedImage img = new BufferedImage(3 * 40, 7 * 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        Sheet s = new Sheet();
        int[] modules = new int[21];
        for (int lean = 0; lean < 3; lean++) {
            for (int size = 0; size < 7; size++) {
                int h = heights[size];
                int w = Math.max(3, h * 2 / 3);
                int x = lean * 40;
                int y = size * 50;
                Graphics2D b = (Graphics2D) g.create(x, y, 40, 50);
                b.translate(20, h);
                // The shear tilts the figure, -0.25 for column 1 and 0.25 for column 2. The cell's
                // clip cuts off anything sheared past its 40-pixel width.
                b.shear(lean == 0 ? 0 : lean == 1 ? -0.25 : 0.25, 0);
                b.setColor(new Color(0x202020));
                b.fillRect(-w / 5, -h / 3, Math.max(1, w * 2 / 5), h / 3);
                b.setColor(new Color(0xe07010));
                b.fillRect(-w / 2, -h * 3 / 4, w, h / 2);
                b.setColor(new Color(0xf0e040));
                b.fillRect(-w / 3, -h, Math.max(1, w * 2 / 3), h / 4 + 1);
                b.dispose();
                // Modules cover only the top h rows of each cell. Index lean * 7 + size matches
                // the frame numbering, so lean 1 with size 2 is module and frame 9.
                modules[lean * 7 + size] = s.module(x, y, 40, h);
            }
        }
        imgOut[0] = img;
        int[] frames = new int[21];
        for (int i = 0; i < 21; i++) {
            // Each frame lifts its module by its full height, so the figure's bottom centre sits
            // on the actor. One looping animation holds all 21 frames, one tick each.
            frames[i] = s.frame(modules[i], -20, -heights[i % 7]);
        }
        s.anim(true, 1, frames);
        return s.bytes();
    }

    // ---------------------------------------------------------------- PNG

    /** An indexed-colour PNG of the image's own colours (256 at most), transparency kept. */
    static byte[] png(BufferedImage img) {
        // Builds the palette in first-seen order, with the transparent key forced to index 0.
        // Pixels under half alpha become transparent and all others fully opaque, so partly
        // transparent edges collapse to one or the other.
        Map<Integer, Integer> colors = new LinkedHashMap<>();
        colors.put(TRANSPARENT, 0);
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] idx = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                argb = (argb >>> 24) < 128 ? TRANSPARENT : argb | 0xFF000000;
                Integer i = colors.get(argb);
                if (i == null) {
                    i = colors.size();
                    // Index 256 would not fit the one-byte pixel indices, so a picture needing
                    // more than 255 opaque colours plus transparency stops the build.
                    if (i > 255) {
                        throw new IllegalStateException("more than 256 colours");
                    }
                    colors.put(argb, i);
                }
                idx[y * w + x] = (byte) (int) i;
            }
        }
        // The map's values run 0, 1, 2 in insertion order, so the palette array holds each colour
        // at the index its pixels use.
        int[] palette = new int[colors.size()];
        for (Map.Entry<Integer, Integer> e : colors.entrySet()) {
            palette[e.getValue()] = e.getKey();
        }
        return indexedPng(w, h, idx, palette, true);
    }

    static byte[] plteData(int[] palette) {
        // Palette entries are RGB byte triples. Each int's alpha byte is dropped, so the
        // transparent key 0 is stored as black.
        byte[] p = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            p[i * 3] = (byte) (palette[i] >> 16);
            p[i * 3 + 1] = (byte) (palette[i] >> 8);
            p[i * 3 + 2] = (byte) palette[i];
        }
        return p;
    }

    static byte[] indexedPng(int w, int h, byte[] idx, int[] palette, boolean firstTransparent) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // PNG signature, then IHDR with 8-bit depth, colour type 3 (palette indices) and the
            // default compression, filter and interlace methods.
            b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            be32(ihdr, w);
            be32(ihdr, h);
            ihdr.write(new byte[] {8, 3, 0, 0, 0});
            chunk(b, "IHDR", ihdr.toByteArray());
            chunk(b, "PLTE", plteData(palette));
            // A one-byte tRNS gives palette entry 0 alpha 0; the PNG standard keeps entries past a
            // short tRNS opaque.
            if (firstTransparent) {
                chunk(b, "tRNS", new byte[] {0});
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            // Each scanline is filter type 0 (none) followed by its w index bytes.
            // DeflaterOutputStream writes the zlib stream IDAT needs, and close() finishes it
            // before the bytes are taken.
            for (int y = 0; y < h; y++) {
                z.write(0);
                z.write(idx, y * w, w);
            }
            z.close();
            chunk(b, "IDAT", raw.toByteArray());
            chunk(b, "IEND", new byte[0]);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CRC-32 over the chunk type and data, without the length, as PNG defines chunk CRCs;
     * roadStripes also uses it for its separate palettes.
     */
    static long chunkCrc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return crc.getValue();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        // Chunk: big-endian data length, type, data, then the CRC; the cast keeps the CRC's low 32
        // bits, which hold its whole value.
        be32(b, data.length);
        b.write(type.getBytes(StandardCharsets.US_ASCII));
        b.write(data);
        be32(b, (int) chunkCrc(type, data));
    }

    // ---------------------------------------------------------------- bytes

    static void le16(ByteArrayOutputStream b, int v) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these helpers need no
        // masking, and negative values come out as two's complement.
        b.write(v);
        b.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream b, int v) {
        le16(b, v);
        le16(b, v >> 16);
    }

    static void be16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    static void be32(ByteArrayOutputStream b, int v) {
        be16(b, v >> 16);
        be16(b, v);
    }

    /**
     * MIDI variable-length quantity: 7 bits per byte, most significant first, with bit 7 set on
     * every byte but the last. For 200, 200 >> 7 = 1 goes out as 0x81, then 200 & 0x7F as 0x48.
     */
    static void varLen(ByteArrayOutputStream b, int v) {
        if (v >= 0x80) {
            varLen7(b, v >> 7);
        }
        b.write(v & 0x7F);
    }

    /**
     * Writes the leading 7-bit groups, each with the continuation bit set.
     */
    static void varLen7(ByteArrayOutputStream b, int v) {
        if (v >= 0x80) {
            varLen7(b, v >> 7);
        }
        b.write(0x80 | v & 0x7F);
    }
}
