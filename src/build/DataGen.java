import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files from the readable sources beside it: texts.txt (the string table),
 * layout/NN.txt (the layout scripts) and the placeholder tables, sheets and sounds made here.
 * Run by the build: java src/build/DataGen.java src/build src/main/resources
 */
public class DataGen {
    static File out;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        write("/0str.bin", stringTable(texts(new File(src, "texts.txt"))));
        write("/ui.bin", layouts(new File(src, "layout")));
        write("/s_g.bin", sounds());
        write("/teams.bin", archive(teamTable(), playerRecords(), Season.schedule()));
        write("/pnames.bin", stringTable(playerNames()));
        write("/tnames.bin", stringTable(teamNames()));
        write("/logos.bin", archive(sheet(32, 20, 20, -1, 1)));
        write("/icons.bin", archive(iconSheet()));
        write("/art.bin", archive(sheet(1, 96, 64, 0x304070, 1)));
        write("/players.bin", archive(playerSheet(), kitColors(0), kitColors(1), packedImages(4, 8, 8, 0xD09060)));
        write("/ball.bin", archive(ballSheet()));
        write("/contest.bin", archive(contestSheet()));
        write("/hoops.bin", archive(sheet(8, 14, 14, 0xE0E0E0, 4, 27)));
        write("/digits.bin", archive(sheet(12, 6, 9, 0xFFFFFF, 1), colors(0xFFFFFF)));
        write("/score_font.bin", archive(sheet(12, 6, 9, 0xFFFFFF, 1)));
        write("/time_font.bin", archive(sheet(12, 6, 9, 0xFFD000, 1), colors(0xFFD000), colors(0xFFD000)));
        write("/hud.bin", archive(sheet(64, 12, 12, 0x80A0C0, 3)));
        write("/court_bg.bin", packedImages(33, 64, 8, -1));
        write("/court_fg.bin", packedImages(33, 64, 8, 0xD8B888));
        write("/court.bin", archive(courtMap()));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)))) {
            f.write(data);
        }
    }

    // A u16 count, then per entry a u16 length and its UTF-8 bytes
    static byte[] stringTable(List<String> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(entries.size());
        for (String s : entries) {
            byte[] t = s.getBytes(StandardCharsets.UTF_8);
            d.writeShort(t.length);
            d.write(t);
        }
        return b.toByteArray();
    }

    // A u16 chunk count, the chunks' cumulative u32 end offsets, then the chunks
    static byte[] archive(byte[]... chunks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(chunks.length);
        int end = 0;
        for (byte[] c : chunks) {
            end += c.length;
            d.writeInt(end);
        }
        for (byte[] c : chunks) {
            d.write(c);
        }
        return b.toByteArray();
    }

    // Lines "index<TAB>text"; the table has at least 445 entries, the missing ones empty
    static List<String> texts(File file) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            int index = Integer.parseInt(line.substring(0, tab));
            while (entries.size() < Math.max(445, index + 1)) {
                entries.add("");
            }
            entries.set(index, line.substring(tab + 1));
        }
        return entries;
    }

    // 55 layout scripts: a u16 word, 55 cumulative u16 end offsets, then the scripts. A script is
    // its navigation row count, its element count and 24-byte elements (see GameCanvas).
    static byte[] layouts(File dir) throws IOException {
        byte[][] scripts = new byte[55][];
        for (int s = 0; s < 55; ++s) {
            File f = new File(dir, (s < 10 ? "0" : "") + s + ".txt");
            scripts[s] = f.exists() ? layout(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new byte[2];
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        int end = 0;
        for (byte[] s : scripts) {
            end += s.length;
            d.writeShort(end);
        }
        for (byte[] s : scripts) {
            d.write(s);
        }
        return b.toByteArray();
    }

    // "rows N", then "index kind x y w h key=value ..." per element; kinds none rect box text
    // sprite; keys text color hl sheet anim frame ref row cols align=left|center|right flip, and the
    // words wrap manual bold static. An element with row=r is highlighted while row r is chosen;
    // manual elements are drawn only by the code that names them.
    static byte[] layout(List<String> lines) {
        int rows = 0;
        List<byte[]> elements = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("rows")) {
                rows = Integer.parseInt(w[1]);
                continue;
            }
            int index = Integer.parseInt(w[0]);
            byte[] e = new byte[24];
            e[0] = (byte) List.of("none", "rect", "box", "text", "sprite").indexOf(w[1]);
            put16(e, 4, Integer.parseInt(w[2]));
            put16(e, 6, Integer.parseInt(w[3]));
            put16(e, 8, Integer.parseInt(w[4]));
            put16(e, 10, Integer.parseInt(w[5]));
            put16(e, 12, -1);
            e[1] = (byte) 255;
            e[2] = (byte) 255;
            e[20] = 0;
            e[21] = (byte) 255;
            e[22] = (byte) 255;
            int color = 0xFFFFFF;
            int hl = 0xFFD040;
            int flags = 0;
            for (int i = 6; i < w.length; ++i) {
                String[] kv = w[i].split("=");
                switch (kv[0]) {
                    case "text": put16(e, 12, Integer.parseInt(kv[1])); break;
                    case "color": color = Integer.parseInt(kv[1], 16); break;
                    case "hl": hl = Integer.parseInt(kv[1], 16); break;
                    case "sheet": e[1] = (byte) Integer.parseInt(kv[1]); break;
                    case "anim": e[2] = (byte) Integer.parseInt(kv[1]); break;
                    case "frame": e[20] = (byte) Integer.parseInt(kv[1]); break;
                    case "ref": e[21] = (byte) Integer.parseInt(kv[1]); break;
                    case "row": e[22] = (byte) Integer.parseInt(kv[1]); break;
                    case "cols": e[23] = (byte) Integer.parseInt(kv[1]); break;
                    case "flip": flags |= Integer.parseInt(kv[1]) & 3; break;
                    case "manual": flags |= 4; break;
                    case "wrap": flags |= 8; break;
                    case "align": flags |= (kv[1].equals("center") ? 1 : kv[1].equals("right") ? 2 : 0) << 4; break;
                    case "static": flags |= 64; break;
                    case "bold": flags |= 128; break;
                    default: throw new IllegalArgumentException(line);
                }
            }
            e[3] = (byte) flags;
            put24(e, 14, color);
            put24(e, 17, hl);
            while (elements.size() <= index) {
                elements.add(null);
            }
            elements.set(index, e);
        }
        byte[] script = new byte[2 + elements.size() * 24];
        script[0] = (byte) rows;
        script[1] = (byte) elements.size();
        for (int i = 0; i < elements.size(); ++i) {
            byte[] e = elements.get(i);
            if (e == null) {
                e = new byte[24];
                put16(e, 12, -1);
                e[1] = (byte) 255;
                e[2] = (byte) 255;
                e[21] = (byte) 255;
                e[22] = (byte) 255;
            }
            System.arraycopy(e, 0, script, 2 + i * 24, 24);
        }
        return script;
    }

    static void put16(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 8);
        b[o + 1] = (byte) v;
    }

    static void put24(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 16);
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) v;
    }

    // A colour per index, for team logos and kits
    static int hue(int i) {
        int[] c = { 0xC02020, 0x2040C0, 0x20A040, 0xE0A000, 0x8020A0, 0x20A0A0, 0xE06010, 0x606060 };
        int base = c[i % c.length];
        int shade = 40 * (i / c.length % 4);
        return Math.max(0, (base >> 16) - shade) << 16 | Math.max(0, (base >> 8 & 0xFF) - shade) << 8 | Math.max(0, (base & 0xFF) - shade / 2);
    }

    // A sheet chunk (see Sprite): images {width, height, colour}, frames {image, x, y} and per
    // animation its frame and duration pairs
    static byte[] sheetBytes(int[][] images, int[][] frames, int[][] anims) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(images.length);
        for (int[] m : images) {
            d.writeByte(m[0]);
            d.writeByte(m[1]);
            d.write(rgb(m[2]));
        }
        d.writeShort(frames.length);
        for (int[] f : frames) {
            d.writeByte(f[0]);
            d.writeByte(f[1]);
            d.writeByte(f[2]);
        }
        d.writeShort(anims.length);
        for (int[] a : anims) {
            d.writeByte(a.length / 2);
            for (int v : a) {
                d.writeByte(v);
            }
        }
        return b.toByteArray();
    }

    // A sheet of n images of one size (colour -1: a colour per image), one frame per image with its
    // anchor at the bottom centre, and n animations each showing its own frame
    static byte[] sheet(int n, int w, int h, int color, int duration) throws IOException {
        return sheet(n, w, h, color, duration, n);
    }

    // The same with a animations, animation i showing frame i % n
    static byte[] sheet(int n, int w, int h, int color, int duration, int a) throws IOException {
        int[][] images = new int[n][];
        int[][] frames = new int[n][];
        for (int i = 0; i < n; ++i) {
            images[i] = new int[] { w, h, color == -1 ? hue(i) : color };
            frames[i] = new int[] { i, -w / 2, -h / 2 };
        }
        int[][] anims = new int[a][];
        for (int i = 0; i < a; ++i) {
            anims[i] = new int[] { i % n, duration };
        }
        return sheetBytes(images, frames, anims);
    }

    // The icons: 64 images of 12 x 12, one animation each; the match's HUD pieces get their own
    // sizes (30-32 the substitution marks out, in and unavailable, 48 the pass marker, 52 the HUD
    // strip, 54 the countdown, 55/56 the stamina bar) and
    // the referee's calls 0-10, the win and loss 18/19 and 25 last a while
    static byte[] iconSheet() throws IOException {
        int[][] sizes = new int[64][];
        for (int i = 0; i < 64; ++i) {
            sizes[i] = new int[] { 12, 12, 0xC0C0C0 };
        }
        sizes[30] = new int[] { 8, 8, 0xE04040 };
        sizes[31] = new int[] { 8, 8, 0x40E040 };
        sizes[32] = new int[] { 8, 8, 0x808080 };
        sizes[48] = new int[] { 6, 4, 0xFFD040 };
        sizes[52] = new int[] { 176, 24, 0x000000 };
        sizes[54] = new int[] { 30, 20, 0x303030 };
        sizes[55] = new int[] { 70, 4, 0x603030 };
        sizes[56] = new int[] { 70, 4, 0x40C040 };
        for (int i = 0; i <= 10; ++i) {
            sizes[i] = new int[] { 24, 24, 0xF0F0F0 };
        }
        sizes[18] = new int[] { 24, 24, 0x40C040 };
        sizes[19] = new int[] { 24, 24, 0xC04040 };
        int[][] frames = new int[64][];
        int[][] anims = new int[64][];
        for (int i = 0; i < 64; ++i) {
            // The HUD pieces hang from their top left corner
            boolean corner = i >= 30 && i <= 32 || i == 52 || i == 54 || i == 55 || i == 56;
            frames[i] = new int[] { i, corner ? 0 : -sizes[i][0] / 2, corner ? 0 : -sizes[i][1] / 2 };
            anims[i] = shown(i, i <= 10 || i == 25 ? 30 : i == 18 || i == 19 ? 45 : 1);
        }
        return sheetBytes(sizes, frames, anims);
    }

    // The ball's sheet: 13 animations of the 6 x 6 ball; in the shootout 4-9 are a rack holding
    // five balls down to none and 12 the red mark over a rack
    static byte[] ballSheet() throws IOException {
        int[][] images = new int[8][];
        images[0] = new int[] { 6, 6, 0xF08020 };
        for (int n = 5; n >= 0; --n) {
            images[6 - n] = new int[] { n == 0 ? 4 : n * 5, n == 0 ? 2 : 5, n == 0 ? 0x606060 : 0xF08020 };
        }
        images[7] = new int[] { 4, 4, 0xE02020 };
        int[][] frames = new int[8][];
        for (int i = 0; i < 8; ++i) {
            int w = i == 0 ? 6 : i == 7 ? 4 : i == 6 ? 4 : (6 - i) * 5;
            frames[i] = new int[] { i, i == 0 || i == 7 ? -w / 2 : 0, i == 0 ? -3 : i == 7 ? -16 : -5 };
        }
        int[][] anims = new int[13][];
        for (int a = 0; a < 13; ++a) {
            anims[a] = new int[] { a >= 4 && a <= 9 ? a - 3 : a == 12 ? 7 : 0, 4 };
        }
        return sheetBytes(images, frames, anims);
    }

    // The contests' sheet (14): the banners of the computer's (0-2) and the user's turn (3-5), the
    // tally board (6) and its edge (7), two props (8, 9), blank padding (10-27), the power gauge's
    // back (28), fill (29) and blink (30, 31) and its half mark (32). Animations: 3-6 and 7-10 a
    // banner's intro, blink A, blink B and outro; 13-15 the board's intro, board and outro; 17/18
    // the props; the rest blank
    static byte[] contestSheet() throws IOException {
        int[][] img = { { 124, 20, 0xA02020 }, { 124, 20, 0xE06060 }, { 124, 20, 0xF0F0F0 }, { 124, 20, 0x2040A0 }, { 124, 20, 0x6080E0 },
                { 124, 20, 0xF0F0F0 }, { 140, 66, 0x182848 }, { 140, 20, 0x182848 }, { 16, 24, 0xE08020 }, { 16, 24, 0x8030A0 }, { 1, 1, 0 },
                { 12, 54, 0x505050 }, { 8, 50, 0xF0D020 }, { 8, 50, 0x40E040 }, { 8, 50, 0xF0F0F0 }, { 12, 2, 0xE02020 } };
        int[][] frames = new int[33][];
        for (int f = 0; f < 33; ++f) {
            int m = f <= 9 ? f : f < 28 ? 10 : f - 17;
            int dx = f <= 7 ? -img[m][0] / 2 : f <= 9 ? -8 : f == 29 || f == 30 || f == 31 ? 2 : 0;
            int dy = f <= 7 ? -img[m][1] / 2 : f <= 9 ? -24 : f == 28 ? -52 : f >= 29 && f <= 31 ? -50 : f == 32 ? -27 : 0;
            frames[f] = new int[] { m, dx, dy };
        }
        int[][] anims = new int[19][];
        for (int a = 0; a < 19; ++a) {
            anims[a] = shown(10, 1);
        }
        for (int side = 0; side < 2; ++side) {
            anims[3 + side * 4] = shown(side * 3, 6);
            anims[4 + side * 4] = shown(side * 3 + 1, 1);
            anims[5 + side * 4] = shown(side * 3 + 2, 1);
            anims[6 + side * 4] = shown(side * 3, 4);
        }
        anims[13] = shown(7, 6);
        anims[14] = shown(6, 1);
        anims[15] = shown(7, 4);
        anims[17] = shown(8, 1);
        anims[18] = shown(9, 1);
        return sheetBytes(img, frames, anims);
    }

    // An animation showing one frame for count ticks, a tick a frame
    static int[] shown(int frame, int count) {
        int[] a = new int[count * 2];
        for (int i = 0; i < count; ++i) {
            a[i * 2] = frame;
            a[i * 2 + 1] = 1;
        }
        return a;
    }

    // The players' sheet: two body images (the second a little shorter, so that moving players
    // bob), a face image, a wider "hands up" image, three frames anchored at the feet, 190
    // animations; 185 (the alley-oop's signal) shows the hands up on its frames 4, 5, 13 and 14,
    // drawn in the frames before the ones whose 5 the tutorial takes
    static byte[] playerSheet() throws IOException {
        int[][] images = { { 12, 40, 0xA0A0A0 }, { 12, 38, 0xA0A0A0 }, { 8, 8, 0xD09060 }, { 20, 46, 0xFFF040 } };
        int[][] frames = { { 0, -6, -40 }, { 1, -6, -38 }, { 3, -10, -46 } };
        int[][] anims = new int[190][];
        for (int i = 0; i < 190; ++i) {
            int[] fd = playerAnim(i);
            anims[i] = new int[fd[0] * 2];
            for (int f = 0; f < fd[0]; ++f) {
                anims[i][f * 2] = i == 185 && (f % 9 == 4 || f % 9 == 5) ? 2 : f % 2;
                anims[i][f * 2 + 1] = fd[1];
            }
        }
        return sheetBytes(images, frames, anims);
    }

    // Frames and ticks a frame of a player animation (placeholders): shots in the air last 16
    // ticks so the meter (0-15) fits, dodges 16, 177 ten frames
    static int[] playerAnim(int a) {
        if (a == 0 || a == 8 || a == 26 || a == 158 || a == 159 || a == 179) {
            return new int[] { 4, 3 };
        }
        if (a >= 2 && a <= 7 || a == 71 || a == 76 || a == 81 || a == 85 || a == 97 || a == 104) {
            return new int[] { 6, 2 };
        }
        if (a == 9) {
            return new int[] { 6, 4 };
        }
        if (a == 34 || a == 36) {
            return new int[] { 4, 3 };
        }
        if (a == 53 || a == 160 || a == 161) {
            return new int[] { 2, 4 };
        }
        if (a == 111 || a == 113 || a == 115 || a == 117 || a == 120 || a == 122 || a == 124 || a == 127 || a == 130) {
            return new int[] { 8, 2 };
        }
        if (a == 177) {
            return new int[] { 10, 2 };
        }
        if (a == 185) {
            return new int[] { 18, 1 };
        }
        if (a >= 173 && a <= 178) {
            return new int[] { 8, 2 };
        }
        if (a == 24 || a == 31 || a == 33 || a == 35 || a == 37 || a == 41 || a >= 45 && a <= 48 || a == 64 || a == 101 || a == 102 || a == 109) {
            return new int[] { 3, 2 };
        }
        return new int[] { 4, 2 };
    }

    static byte[] rgb(int c) {
        return new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c };
    }

    // A u16 count and RGB colours
    static byte[] colors(int... c) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(c.length);
        for (int x : c) {
            d.write(rgb(x));
        }
        return b.toByteArray();
    }

    // Kit colours: sets team*2 and team*2+1, home and away kits of the 33 teams
    static byte[] kitColors(int layer) throws IOException {
        int[] c = new int[66];
        for (int i = 0; i < 66; ++i) {
            c[i] = i % 2 == 0 ? hue(i / 2) : 0xF0F0F0 - hue(i / 2) / 4;
        }
        return colors(c);
    }

    // Packed images: a u16 count, then per image its width, height and colour
    static byte[] packedImages(int n, int w, int h, int color) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(n);
        for (int i = 0; i < n; ++i) {
            d.writeByte(w);
            d.writeByte(h);
            d.write(rgb(color == -1 ? 0xB08050 - (i % 4) * 0x080808 : color));
        }
        return b.toByteArray();
    }

    // The court: width 60 and height 34 in tiles of 8 pixels, then one tile byte per cell: 255 the
    // stands, 0 the floor, 128 the lines. The court spans x 35-445 and y 100-210 pixels.
    static byte[] courtMap() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(60);
        d.writeShort(34);
        for (int y = 0; y < 34; ++y) {
            for (int x = 0; x < 60; ++x) {
                boolean court = x >= 4 && x <= 55 && y >= 12 && y <= 26;
                boolean line = y == 12 || y == 26 || x == 4 || x == 55 || x == 30
                        || (x == 11 || x == 48) && y >= 16 && y <= 21 || (y == 16 || y == 21) && (x <= 11 || x >= 48);
                d.writeByte(!court ? 255 : line ? 128 : 0);
            }
        }
        return b.toByteArray();
    }

    // 33 team records of 19 bytes: 12 header bytes (team number, conference, division), then seven
    // ratings 0-100
    static byte[] teamTable() {
        byte[] t = new byte[33 * 19];
        for (int team = 0; team < 33; ++team) {
            int o = team * 19;
            t[o] = (byte) team;
            t[o + 1] = (byte) (team / 15);
            t[o + 2] = (byte) (team / 5);
            for (int i = 0; i < 7; ++i) {
                t[o + 12 + i] = (byte) (55 + (team * 7 + i * 13) % 40);
            }
        }
        return t;
    }

    // 15 players a team, 12 bytes each: position, portrait, number, style bits (1 steps forward in
    // contests, 2 idles in the plain pose), seven ratings 0-100 (speed, shooting, passing, jumping,
    // defence, strength, stamina) and the overall rating
    static byte[] playerRecords() {
        byte[] p = new byte[33 * 15 * 12];
        for (int id = 0; id < 33 * 15; ++id) {
            int o = id * 12;
            int slot = id % 15;
            p[o] = (byte) (slot % 5);
            p[o + 1] = (byte) (slot % 16);
            p[o + 2] = (byte) (4 + slot);
            p[o + 3] = (byte) (id % 4);
            int sum = 0;
            for (int i = 0; i < 7; ++i) {
                p[o + 4 + i] = (byte) (45 + (id * 11 + i * 17) % (slot < 5 ? 50 : 35));
                sum += p[o + 4 + i];
            }
            p[o + 11] = (byte) (sum / 7);
        }
        return p;
    }

    static List<String> playerNames() {
        List<String> n = new ArrayList<>();
        for (int team = 0; team < 33; ++team) {
            for (int slot = 0; slot < 15; ++slot) {
                n.add("Player " + (team + 1) + "-" + (slot + 1));
            }
        }
        return n;
    }

    // Three entries a team: the full name, the short name and a spare one
    static List<String> teamNames() {
        List<String> n = new ArrayList<>();
        for (int team = 0; team < 33; ++team) {
            n.add(team >= 30 ? "All Stars " + (team - 29) : "Team " + (team + 1));
            n.add(team >= 30 ? "AS" + (team - 29) : "T" + (team + 1));
            n.add("");
        }
        return n;
    }

    // 24 clips, each a short Standard MIDI File with one note
    static byte[] sounds() throws IOException {
        byte[][] clips = new byte[24][];
        for (int i = 0; i < 24; ++i) {
            int note = 48 + i;
            int length = i == 5 || i == 1 ? 192 : 24;
            byte[] track = { 0, (byte) 0x90, (byte) note, 100, (byte) 0x81, (byte) (length - 128 > 0 ? length - 128 : 0), (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
            if (length < 128) {
                track = new byte[] { 0, (byte) 0x90, (byte) note, 100, (byte) length, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
            clips[i] = b.toByteArray();
        }
        return archive(clips);
    }

    // The season schedule read by GameScreen.parseTrack: u16 regular days, u16 playoff days, per
    // day a signed count and its cells (regular: home and away team; playoffs: one code byte),
    // then a pad byte. Day 0 is Tue 28 Oct 2008. 1230 games on 165 of the 170 regular days, each
    // team 82 games, 41 at home; day 108 is the shootout (-2,-2), 109 the one-on-one (-3,-3), 110
    // the special game (31,30), 111-112 a break, 170 a rest day. Playoff day 171+7r+g holds game g
    // of every series of round r, coded section<<7 | column<<5 | game<<2 | round; in each day the
    // section-0 column-0 cell comes last, so a code equal to a team number never precedes it.
    static class Season {
        static final int DAYS = 170, PLAYOFF_DAYS = 29;

        static byte[] schedule() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(DAYS);
            d.writeShort(PLAYOFF_DAYS);
            for (List<int[]> day : days()) {
                d.writeByte(day.size());
                for (int[] g : day) {
                    d.writeByte(g[0]);
                    d.writeByte(g[1]);
                }
            }
            d.writeByte(0);
            for (int r = 0; r < 4; ++r) {
                for (int g = 0; g < 7; ++g) {
                    if (r == 3) {
                        d.writeByte(1);
                        d.writeByte(0x80 | g << 2 | 3);
                        continue;
                    }
                    int cols = 4 >> r;
                    d.writeByte(2 * cols);
                    for (int sec = 1; sec >= 0; --sec) {
                        for (int col = cols - 1; col >= 0; --col) {
                            d.writeByte(sec << 7 | col << 5 | g << 2 | r);
                        }
                    }
                }
            }
            d.writeByte(0);
            return b.toByteArray();
        }

        // The games of the season: 4 against a division rival (2 at home), 2 against a team of the
        // other conference (1 at home), and 4 or 3 against the rest of the conference, by a
        // rotation that gives every team 41 home games
        static List<int[]> games() {
            List<int[]> games = new ArrayList<>();
            for (int a = 0; a < 30; ++a) {
                for (int b = a + 1; b < 30; ++b) {
                    int v = ((a % 5 - b % 5) % 5 + 5) % 5;
                    int n = a / 15 != b / 15 ? 2 : a / 5 == b / 5 || v < 3 ? 4 : 3;
                    int aHome = n == 2 || v == 4 && a / 5 != b / 5 ? 1 : 2;
                    for (int i = 0; i < n; ++i) {
                        games.add(i < aHome ? new int[] { a, b } : new int[] { b, a });
                    }
                }
            }
            return games;
        }

        // The 170 regular days: the games shuffled and dealt 7 or 8 a day, most-pending teams first,
        // no team twice a day; a seed that leaves games over is replaced by the next
        static List<List<int[]>> days() {
            for (int seed = 0;; ++seed) {
                List<int[]> pending = games();
                java.util.Collections.shuffle(pending, new java.util.Random(seed));
                int[] rem = new int[30];
                for (int[] g : pending) {
                    ++rem[g[0]];
                    ++rem[g[1]];
                }
                List<List<int[]>> days = new ArrayList<>();
                int total = pending.size(), gameDays = DAYS - 5, carry = 0, gameDay = 0;
                for (int day = 0; day < DAYS; ++day) {
                    List<int[]> today = new ArrayList<>();
                    days.add(today);
                    if (day >= 108 && day <= 112) {
                        if (day < 111) {
                            today.add(day == 108 ? new int[] { -2, -2 } : day == 109 ? new int[] { -3, -3 } : new int[] { 31, 30 });
                        }
                        continue;
                    }
                    int quota = (gameDay + 1) * total / gameDays - gameDay * total / gameDays + carry;
                    ++gameDay;
                    final int[] r = rem;
                    pending.sort((x, y) -> r[y[0]] + r[y[1]] - r[x[0]] - r[x[1]]);
                    boolean[] busy = new boolean[30];
                    for (java.util.Iterator<int[]> it = pending.iterator(); it.hasNext() && today.size() < quota;) {
                        int[] g = it.next();
                        if (!busy[g[0]] && !busy[g[1]]) {
                            busy[g[0]] = busy[g[1]] = true;
                            --rem[g[0]];
                            --rem[g[1]];
                            today.add(g);
                            it.remove();
                        }
                    }
                    carry = quota - today.size();
                }
                if (pending.isEmpty() && days.get(DAYS - 1).size() >= 2) {
                    return days;
                }
            }
        }
    }
}
