import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game data from the readable tables in tools/.
 * Run from the repository root: java tools/MakeData.java
 * Writes src/main/resources/res_0.bin, strings.bin and 0.mid (the menu track).
 */
public class MakeData {

    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        // Insertion order is kept, so entries are written in the order put here; putting a name
        // twice keeps its first place but the last bytes.
        Map<String, byte[]> pack = new LinkedHashMap<>();
        pack.put("adata", adata());
        pack.put("amap", amap());
        // placeholder art: every image is one flat colour
        pack.put("ball.png", png(176, 8, 0xFFFFFF));      // 22 tiles 8x8: frames 0-10, 11-21 electrified
        pack.put("ballbig.png", png(64, 16, 0xFFFF99));   // 4 tiles 16x16
        pack.put("diamond.png", png(264, 40, 0x223366));  // 2 overlays 132x40
        pack.put("font1.png", png(50, 7, 0xEEEEEE));      // digits 0-9, 5x7
        pack.put("font2.png", png(288, 8, 0xFFBB00));     // 36 tiles 8x8: A-Z, 0-9
        pack.put("icons.png", png(96, 8, 0xFFFF00));      // 12 markers 8x8
        pack.put("launcher.png", png(128, 16, 0x888888)); // 8 tiles 16x16
        pack.put("medic.png", png(160, 16, 0xDDDDDD));    // 10 tiles 16x16
        pack.put("player.png", playerPng(256, 96));       // 96 frames 16x16
        pack.put("status.png", png(132, 16, 0x333333));   // status bar
        pack.put("tiles.png", png(256, 128, 0x337733));   // 128 tiles 16x16
        pack.put("tokens.png", png(256, 8, 0x00BBBB));    // 32 tiles 8x8

        Files.createDirectories(Path.of(OUT));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: int entry count, then per entry a writeUTF name, an int byte length and the
        // bytes; ints are big-endian.
        out.writeInt(pack.size());
        for (Map.Entry<String, byte[]> e : pack.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        // Strings and the MIDI are built only after this write, so a failure in strings.txt leaves
        // res_0.bin already replaced.
        Files.write(Path.of(OUT + "res_0.bin"), bytes.toByteArray());
        Files.write(Path.of(OUT + "strings.bin"), strings());
        Files.write(Path.of(OUT + "0.mid"), midi());
    }

    /** Lines of a text file with # comments and blank lines removed. */
    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            // Everything from the first # on is dropped, so no name or value can contain #.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    /** adata: per table u8 count, u8 format, values (0 = u8, 5 = s8, 10 = s16). */
    static byte[] adata() throws IOException {
        List<String> names = new ArrayList<>();
        List<Integer> formats = new ArrayList<>();
        List<List<Integer>> tables = new ArrayList<>();
        for (String line : lines("tools/adata.txt")) {
            String[] tok = line.split("\\s+");
            int i = 0;
            // Lines starting with a digit or minus sign extend the last table, so the file must
            // open with a header line, else tables.get(-1) throws.
            if (Character.isLetter(tok[0].charAt(0))) { // "name format values..." starts a table
                names.add(tok[0]);
                formats.add(Integer.parseInt(tok[1]));
                tables.add(new ArrayList<>());
                i = 2;
            }
            for (; i < tok.length; i++) { // v or v*n (v repeated n times)
                String[] rep = tok[i].split("\\*");
                // "3*4" adds four 3s, "-1*2" adds two -1s, a plain "7" adds one.
                int n = rep.length > 1 ? Integer.parseInt(rep[1]) : 1;
                for (int k = 0; k < n; k++) {
                    tables.get(tables.size() - 1).add(Integer.parseInt(rep[0]));
                }
            }
        }
        check(names.size() == 107, "adata: 107 tables expected, found " + names.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t = 0; t < names.size(); t++) {
            int format = formats.get(t);
            List<Integer> values = tables.get(t);
            check(values.size() <= 255, names.get(t) + ": more than 255 values");
            // The count is one byte, hence the 255 limit.
            out.writeByte(values.size());
            out.writeByte(format);
            for (int v : values) {
                if (format == 0) {
                    check(v >= 0 && v <= 255, names.get(t) + ": " + v + " is not u8");
                    out.writeByte(v);
                } else if (format == 5) {
                    check(v >= -128 && v <= 127, names.get(t) + ": " + v + " is not s8");
                    // writeByte keeps the low 8 bits, so -1 is stored as 0xFF; u8 and s8 differ
                    // only in the range check.
                    out.writeByte(v);
                } else {
                    check(format == 10, names.get(t) + ": format must be 0, 5 or 10");
                    check(v >= -32768 && v <= 32767, names.get(t) + ": " + v + " is not s16");
                    // Two bytes, high byte first.
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** amap: ints 20 and 36, then the tiles column by column. */
    static byte[] amap() throws IOException {
        List<String> rows = lines("tools/amap.txt");
        // Counted after comments and blank lines are removed.
        check(rows.size() == 36, "amap: 36 rows expected");
        int[][] map = new int[36][];
        for (int r = 0; r < 36; r++) {
            map[r] = Arrays.stream(rows.get(r).split("\\s+")).mapToInt(Integer::parseInt).toArray();
            check(map[r].length == 20, "amap: row " + r + " needs 20 tiles");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeInt(36);
        // Column-major: tile (col, row) sits at byte 8 + col * 36 + row, so column 1 row 0 is at
        // 44.
        for (int col = 0; col < 20; col++) {
            for (int row = 0; row < 36; row++) {
                // Under 128 matches tiles.png: 256x128 in 16x16 tiles is 16 * 8 = 128 tiles.
                check(map[row][col] >= 0 && map[row][col] < 128, "amap: tile out of range");
                out.writeByte(map[row][col]);
            }
        }
        return bytes.toByteArray();
    }

    /** strings: int count, then writeUTF each; line N = string N, "\n" written as backslash-n. */
    static byte[] strings() throws IOException {
        // Unlike lines(), nothing is stripped: blank lines keep their index too, so the file's
        // first line is string 0.
        List<String> lines = Files.readAllLines(Path.of("tools/strings.txt"), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(lines.size());
        for (String s : lines) {
            // writeUTF throws for a string over 65535 encoded bytes.
            out.writeUTF(s.replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    /** A truecolour PNG of one flat colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        return encode(img);
    }

    /** Indexed PNG, every pixel on palette entry 13 (#CC5533, the kit colour the game recolours). */
    static byte[] playerPng(int w, int h) throws IOException {
        byte[] r = new byte[16];
        byte[] g = new byte[16];
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) { // unused entries: a plain ramp of blues
            b[i] = (byte) (i * 16);
        }
        r[13] = (byte) 0xCC;
        g[13] = (byte) 0x55;
        b[13] = (byte) 0x33;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 16, r, g, b));
        byte[] pixels = new byte[w * h];
        Arrays.fill(pixels, (byte) 13);
        img.getRaster().setDataElements(0, 0, w, h, pixels);
        // Offsets: 8 signature bytes, then IHDR (length, type, 13 data bytes, CRC) ends at 33;
        // byte 24 is bit depth, 25 colour type (3 = indexed), 33 the next chunk's length, 37 its
        // type. A PLTE of 42 bytes or more holds entries 0-13 at 3 bytes each.
        byte[] data = encode(img);
        // GameScreen.recolourPalette patches the first "PLTE" it finds: it must be the chunk after IHDR
        check(new String(data, 37, 4, StandardCharsets.ISO_8859_1).equals("PLTE")
                && data[24] == 8 && data[25] == 3 && ByteBuffer.wrap(data).getInt(33) >= 42,
                "player.png: unexpected PNG layout");
        return data;
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no writer matches the format.
        check(ImageIO.write(img, "png", bytes), "no PNG writer");
        return bytes.toByteArray();
    }

    /** A silent Standard MIDI File: format 0, one track, 120 bpm, a velocity 0 note, ends after 1 s. */
    static byte[] midi() throws IOException {
        // Delta times are variable-length: 0x81 0x40 is 1 * 128 + 0x40 = 192 ticks; at 96 ticks
        // per quarter and 120 bpm that is 2 quarters, 1 s.
        byte[] track = {
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us per quarter
            0, (byte) 0x90, 60, 0,                             // note on, velocity 0 (silent)
            (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0            // 192 ticks later: end of track
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header chunk length: format, track count and division, two bytes each.
        out.writeInt(6);
        out.writeShort(0);  // format 0
        out.writeShort(1);  // one track
        out.writeShort(96); // ticks per quarter note
        out.writeBytes("MTrk");
        // Taken from the array, so the chunk length stays right when events are edited.
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
