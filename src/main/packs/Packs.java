import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's data packs (the *.pak files the MIDlet jar carries) from the readable data
 * below. Run by the build as `java Packs.java <output folder>`.
 *
 * A pack is a 16-bit entry count, one 32-bit offset per entry (from the end of the header), then
 * the entries; all numbers little-endian. The game reads an entry's size as the next offset less
 * its own, so packs whose sizes are read end with one spare, empty entry.
 *
 * Art is a blank placeholder: boxes in each sprite's own palette, with every frame, palette row
 * and animation that the game indexes.
 */
public class Packs {

    public static void main(String[] args) throws IOException {
        new File(args[0]).mkdirs();
        String out = args[0] + "/";
        write(out + "texts.pak", texts());
        write(out + "fonts.pak", fonts());
        write(out + "sprites_fonts.pak", fontSprites());
        write(out + "sprites.pak", sprites());
        write(out + "sounds.pak", sounds());
    }

    // ------------------------------------------------------------------ texts

    /** Entries 0-5: each stage's own texts (hints); 6 boot, 7 menus, 8 in-game menu, 9 ending. */
    static final String[][] TEXTS = {
        /* 0 */ {},
        /* 1 */ {},
        /* 2 */ {},
        /* 3 */ {},
        /* 4 */ {},
        /* 5 */ {},
        /* 6 */ { "Starting up...", "A game for one\nbrave player" },
        /* 7 */ {
            "Quit", "Back", "Up/Down, 5: choose", "", "", "Continue", "Play", "Sound", "Help", "Quit",
            "Back", "New game", "Select stage", "Stage ", "The Docks", "The Warehouse", "The Yard",
            "The Offices", "The Vault", "The Roof", "", "", "Sound", "", "Music", ": On", ": Off",
            "Mission", "", "< Prev", "Next >", "Help",
            "Get through each stage to its exit without being caught.",
            "Left and right (4, 6) walk and turn. Up and down (2, 8) climb and crouch.",
            "Fire (5) draws your gun. Up and down aim, fire again shoots.",
            "Each shot spends a bullet. When the clip is empty you reload from a spare clip.",
            "Guards see you in the light. Stay in the shadows and they walk past.",
            "A guard who sees you raises the alarm. The gauge at the bottom shows it.",
            "When the alarm gauge is full every guard hunts you until it drains.",
            "Your health is the bar at bottom left. When it runs out the mission fails.",
            "The right soft key or # opens the menu during play.",
        },
        /* 8 */ {
            "Yes", "No", "Retry", "Menu", "MISSION FAILED", "MISSION COMPLETE",
            "Continue\nRestart\nSound\nMusic\nMain menu\nQuit",
            "Continue", "Restart", "Sound", "Music", "Main menu", "Quit", "Skip stage", ": On", ": Off",
        },
        /* 9 */ { "Every mission is done.", "The city sleeps safely.", "Thanks for playing!" },
    };

    static List<byte[]> texts() {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (String[] list : TEXTS) {
            Bytes b = new Bytes();
            b.u16(list.length);
            for (String s : list) b.u16(s.length());
            for (String s : list) b.ascii(s);
            entries.add(b.toByteArray());
        }
        return entries;
    }

    // ------------------------------------------------------------------ fonts

    static final int FIRST_CHAR = 33, LAST_CHAR = 126, GLYPH_HEIGHT = 11;
    static final int SPACING = 1, SPACE_WIDTH = 3;

    /** Entry 0: glyph count, highest code, spacing, line height, space width, then the codes. */
    static List<byte[]> fonts() {
        Bytes b = new Bytes();
        b.u16(LAST_CHAR - FIRST_CHAR + 1);
        b.u16(LAST_CHAR);
        b.u16(SPACING);
        b.u16(GLYPH_HEIGHT + 1);
        b.u16(SPACE_WIDTH);
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) b.u16(c);
        return list(b.toByteArray());
    }

    /**
     * One frame a glyph, drawn from the JVM's own sans-serif font: palette entry 1 is the text,
     * entry 2 the outline around it.
     */
    static List<byte[]> fontSprites() {
        Sprite s = new Sprite(new int[][] { { 0x0000, 0xFFFF, 0xF000 } });
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, 16, 16);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 1, 9);
            int width = Math.min(14, g.getFontMetrics().charWidth(c)) + 1;
            int[] pixels = new int[width * GLYPH_HEIGHT];
            for (int y = 0; y < GLYPH_HEIGHT; y++)
                for (int x = 0; x < width; x++)
                    if ((image.getRGB(x, y) >>> 24) > 128) pixels[y * width + x] = 1;
            for (int y = 0; y < GLYPH_HEIGHT; y++)
                for (int x = 0; x < width; x++)
                    if (pixels[y * width + x] == 0 && touches(pixels, width, x, y)) pixels[y * width + x] = 2;
            s.anim(0, 0, 0, s.frame(width, GLYPH_HEIGHT, pixels));
        }
        return list(s.toArray());
    }

    static boolean touches(int[] pixels, int width, int x, int y) {
        int height = pixels.length / width;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && pixels[ny * width + nx] == 1) return true;
            }
        return false;
    }

    // ------------------------------------------------------------------ sprites

    /** Palette rows: lit and in shadow (GameObject.render selects row 1 in shadow). */
    static int[][] actorPalette(int lit) {
        return new int[][] { { 0x0000, 0xF000, lit, 0xFFFF }, { 0x0000, 0xF000, darker(lit), 0xF888 } };
    }

    static int darker(int c) {
        return 0xF000 | ((c >> 1) & 0x0777);
    }

    static List<byte[]> sprites() {
        List<byte[]> entries = new ArrayList<byte[]>();
        // 0 hero and 1 his overlay (gun arm): the behaviour scripts name animations up to 110.
        entries.add(actor(0xF4A4, 111).toArray());
        entries.add(actor(0xF666, 111).toArray());
        // 2 guards
        entries.add(actor(0xF44C, 62).toArray());
        // 3 sentries, mines, turrets and cameras
        entries.add(actor(0xFA4A, 12).toArray());
        // 4 explosion (kind 42 effect, animation 0)
        Sprite blast = new Sprite(actorPalette(0xFF80));
        blast.anim(10, 19, 3, blast.box(20, 20, 2, 1), blast.box(16, 16, 2, 1), blast.box(8, 8, 2, 1));
        entries.add(blast.toArray());
        // 5 markers over guards and the hero: 0 question, 1 alarm, 2 grabbed, 3 knocked, 5 seen
        Sprite marks = new Sprite(actorPalette(0xFFF0));
        for (int i = 0; i < 6; i++) marks.anim(2, 7, 3, marks.box(5, 6, 2, 1), marks.box(5, 6, 3, 1));
        entries.add(marks.toArray());
        // 6 muzzle flash, one animation for each of the hero's
        Sprite flash = new Sprite(actorPalette(0xFFF0));
        int f = flash.box(4, 4, 2, 1);
        for (int i = 0; i < 43; i++) flash.anim(-8, 20, 3, f);
        entries.add(flash.toArray());
        entries.add(hud().toArray());
        // 8 menu title, frames 0-7 drawn side by side
        entries.add(strip(0xF4A4, 8, 12, 14).toArray());
        // 9 the map background strip: 16 palette entries rewritten each redraw, one per band
        Sprite sky = new Sprite(new int[][] { new int[16] });
        int[] bands = new int[2 * 120];
        for (int i = 0; i < bands.length; i++) bands[i] = (i / 2) * 16 / 120;
        sky.frame(2, 120, bands);
        entries.add(sky.toArray());
        // 10 the aim line's end mark (kind 9 uses animation 1)
        Sprite aim = new Sprite(actorPalette(0xFF00));
        int dot = aim.box(3, 3, 2, 2);
        aim.anim(1, 1, 0, dot);
        aim.anim(1, 1, 0, dot);
        entries.add(aim.toArray());
        // 11 opening logo, frames 0-7
        entries.add(strip(0xF8C8, 8, 12, 20).toArray());
        // 12 stage decoration
        entries.add(strip(0xF888, 1, 16, 8).toArray());
        return entries;
    }

    /** Standing 8x24 (frame 0), crouching 8x16 (frame 1), lying 24x8 (frame 2). */
    static Sprite actor(int lit, int animations) {
        Sprite s = new Sprite(actorPalette(lit));
        int stand = s.box(8, 24, 2, 1), crouch = s.box(8, 16, 2, 1), lie = s.box(24, 8, 2, 1);
        for (int i = 0; i < animations; i++) {
            int frame = (i >= 27 && i <= 40) ? crouch : (i == 53 || i == 90 || i == 110) ? lie : stand;
            int w = frame == lie ? 24 : 8, h = frame == stand ? 24 : frame == crouch ? 16 : 8;
            s.anim(w / 2, h - 1, 6, frame, frame);
        }
        return s;
    }

    static Sprite strip(int colour, int frames, int width, int height) {
        Sprite s = new Sprite(actorPalette(colour));
        for (int i = 0; i < frames; i++) s.box(width, height, 2, 1);
        return s;
    }

    /**
     * 7, the HUD along the bottom strip (y 120-127): 0 hit points, 1 breath, 2/3 light and
     * shadow, 4 alarm gauge, 5 clip, 6 bullet, 8 menu mark, 9 corner. Entry 4 of the palette is
     * rewritten and row 3 is selected, so there are four rows of five.
     */
    static Sprite hud() {
        int[] row = { 0x0000, 0xFFFF, 0xF4C4, 0xF222, 0xFFF8 };
        Sprite s = new Sprite(new int[][] { row, row, row, row });
        s.anim(-2, -1, 0, s.box(30, 3, 0, 1));
        s.anim(-2, -5, 0, s.box(30, 2, 0, 4));
        s.anim(0, -1, 0, s.box(8, 6, 3, 1));
        s.anim(0, -1, 0, s.box(8, 6, 3, 3));
        s.anim(0, -1, 0, s.box(40, 5, 0, 4));
        s.anim(-2, -1, 0, s.box(5, 6, 2, 1));
        s.anim(-4, -2, 0, s.box(2, 4, 4, 4));
        s.anim(0, 0, 0, s.box(1, 1, 0, 0));
        s.anim(-60, 3, 0, s.box(8, 2, 1, 1));
        s.anim(0, 0, 0, s.box(1, 1, 0, 0));
        return s;
    }

    // ------------------------------------------------------------------ sounds

    /** Entries 0-11: the sound data that the phone's speaker receives, then a spare entry. */
    static List<byte[]> sounds() {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (int i = 0; i < 12; i++) entries.add(new byte[] { 2, 74, 58, (byte) (64 + i), 0 });
        entries.add(new byte[0]);
        return entries;
    }

    // ------------------------------------------------------------------ sprite layout

    /**
     * A sprite in the cell layout that Tile.load reads with flag 0x40000: palette rows of 16-bit
     * ARGB 4444 colours, run-length coded cells, one cell a frame, and animations whose records
     * name a frame, flip bits, a delay and the anchor.
     */
    static class Sprite {
        final int[][] palette;
        final int bitShift;
        final Bytes code = new Bytes();
        final List<Integer> offsets = new ArrayList<Integer>();
        final List<int[]> sizes = new ArrayList<int[]>();
        final List<int[]> records = new ArrayList<int[]>();
        final List<Integer> lengths = new ArrayList<Integer>();

        Sprite(int[][] palette) {
            this.palette = palette;
            this.bitShift = palette[0].length > 16 ? 5 : 4;
        }

        /** A box: border colour on the edge, fill colour inside (0 is transparent). */
        int box(int width, int height, int fill, int border) {
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = (x == 0 || y == 0 || x == width - 1 || y == height - 1) ? border : fill;
            return frame(width, height, pixels);
        }

        /** Adds a frame of palette indices; each byte holds a colour and a repeat count. */
        int frame(int width, int height, int[] pixels) {
            if (width * height > 465) throw new IllegalArgumentException("frame over 465 pixels");
            offsets.add(code.size());
            int most = 1 << (8 - bitShift);
            for (int i = 0; i < pixels.length;) {
                int run = 1;
                while (i + run < pixels.length && pixels[i + run] == pixels[i] && run < most) run++;
                code.u8(((run == 1 ? 0 : run - 1) << bitShift) | pixels[i]);
                i += run;
            }
            sizes.add(new int[] { width, height });
            return sizes.size() - 1;
        }

        /** An animation showing the frames in turn, each for `delay` (0 holds the first). */
        void anim(int anchorX, int anchorY, int delay, int... frames) {
            for (int frame : frames) records.add(new int[] { frame, 0, delay, anchorX, anchorY });
            lengths.add(frames.length);
        }

        byte[] toArray() {
            Bytes b = new Bytes();
            b.u32(0x40000);
            b.u8(bitShift);
            b.u16(code.size());
            b.u8(palette.length);
            b.u8(palette[0].length);
            for (int[] row : palette) for (int c : row) b.u16(c);
            b.bytes(code.toByteArray());
            b.u16(offsets.size());
            for (int o : offsets) b.u16(o);
            b.u16(sizes.size());
            for (int[] s : sizes) { b.u8(s[0]); b.u8(s[1]); }
            // cell records: cell id (13 bits) and flip bits, x and y offset in the frame
            b.u16(sizes.size());
            for (int i = 0; i < sizes.size(); i++) { b.u16(i); b.u8(0); b.u8(0); }
            b.u16(sizes.size());
            for (int i = 0; i < sizes.size(); i++) b.u8(1);
            b.u16(records.size());
            for (int[] r : records) { b.u16(r[0] | r[1] << 8); b.u8(r[2]); b.u8(r[3]); b.u8(r[4]); }
            b.u16(lengths.size());
            for (int n : lengths) b.u8(n);
            return b.toByteArray();
        }
    }

    // ------------------------------------------------------------------ helpers

    static class Bytes extends ByteArrayOutputStream {
        void u8(int v) { write(v & 0xFF); }
        void u16(int v) { u8(v); u8(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
        void ascii(String s) { for (int i = 0; i < s.length(); i++) u8(s.charAt(i)); }
    }

    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<byte[]>();
        for (byte[] e : entries) l.add(e);
        return l;
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        Bytes b = new Bytes();
        b.u16(entries.size());
        int offset = 0;
        for (byte[] e : entries) { b.u32(offset); offset += e.length; }
        for (byte[] e : entries) b.bytes(e);
        FileOutputStream out = new FileOutputStream(name);
        b.writeTo(out);
        out.close();
    }
}
