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
        // mkdirs leaves an existing folder as it is, and each pack file is overwritten.
        String out = args[0] + "/";
        write(out + "texts.pak", texts());
        write(out + "fonts.pak", fonts());
        write(out + "sprites_fonts.pak", fontSprites());
        write(out + "sprites.pak", sprites());
        write(out + "sounds.pak", sounds());
        // The tileset uses the base-size layout from tiles(), not toArray.
        write(out + "tilesets.pak", list(tileset().tiles()));
        write(out + "levels.pak", levels());
        write(out + "scripts.pak", stageObjects());
        write(out + "actions.pak", behaviours());
    }

    // ------------------------------------------------------------------ texts

    /** Entries 0-5: each stage's own texts (hints); 6 boot, 7 menus, 8 in-game menu, 9 ending. */
    static final String[][] TEXTS = {
        /* 0 */ {},
        /* 1 */ { "Keep to the shadows. The exit is on the right." },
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
            "Left and right (4, 6) walk. 0 grabs or drops a guard or body. In water 8 dives, 2 rises.",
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
            // All the lengths come before all the strings, so a string starts at the sum of the
            // lengths before it.
            b.u16(list.length);
            for (String s : list) b.u16(s.length());
            // One byte a character, keeping only the low byte, so texts must use codes under 256.
            // Empty strings still take a slot, which keeps later indices in place.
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
        // 126 - 33 + 1 = 94 glyphs.
        b.u16(LAST_CHAR - FIRST_CHAR + 1);
        b.u16(LAST_CHAR);
        b.u16(SPACING);
        // The line height is a glyph plus one row: 12.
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
        // With antialiasing off, each pixel is fully drawn or not, and the alpha cut at 128
        // separates them cleanly.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            // Clearing to a fully transparent background wipes the previous glyph, so only this
            // one passes the alpha test below.
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, 16, 16);
            g.setColor(Color.WHITE);
            // Drawn one pixel in, which leaves a column on the left for the outline.
            g.drawString(String.valueOf((char) c), 1, 9);
            // The extra column holds the outline on the right. At most 15 columns, so the glyph
            // stays inside the 16-pixel image.
            int width = Math.min(14, g.getFontMetrics().charWidth(c)) + 1;
            int[] pixels = new int[width * GLYPH_HEIGHT];
            for (int y = 0; y < GLYPH_HEIGHT; y++)
                for (int x = 0; x < width; x++)
                    if ((image.getRGB(x, y) >>> 24) > 128) pixels[y * width + x] = 1;
            // This is a second pass over the finished glyph. It looks only for value 1, so outline
            // pixels written here never spread the outline further.
            for (int y = 0; y < GLYPH_HEIGHT; y++)
                for (int x = 0; x < width; x++)
                    if (pixels[y * width + x] == 0 && touches(pixels, width, x, y)) pixels[y * width + x] = 2;
            // One animation a glyph, so animation n is the character FIRST_CHAR + n.
            s.anim(0, 0, 0, s.frame(width, GLYPH_HEIGHT, pixels));
        }
        return list(s.toArray());
    }

    static boolean touches(int[] pixels, int width, int x, int y) {
        // Height comes from the array, so width must divide its length. Neighbours past the edges
        // are skipped.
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
        // Halves each colour nibble and keeps full alpha; the mask drops the bit shifted in from
        // the nibble above. 0xF4A4 becomes 0xF252.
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
        // Anchored at the bottom centre of the 20x20 frame; the smaller frames share that anchor.
        blast.anim(10, 19, 24, blast.box(20, 20, 2, 1), blast.box(16, 16, 2, 1), blast.box(8, 8, 2, 1));
        entries.add(blast.toArray());
        // 5 markers over guards and the hero: 0 question, 1 alarm, 2 grabbed, 3 knocked, 5 seen
        Sprite marks = new Sprite(actorPalette(0xFFF0));
        // Six animations, so that index 5 exists. Each one blinks between two frames.
        for (int i = 0; i < 6; i++) marks.anim(2, 7, 3, marks.box(5, 6, 2, 1), marks.box(5, 6, 3, 1));
        entries.add(marks.toArray());
        // 6 muzzle flash, one animation for each of the hero's
        Sprite flash = new Sprite(actorPalette(0xFFF0));
        int f = flash.box(4, 4, 2, 1);
        // All 43 animations share one frame.
        for (int i = 0; i < 43; i++) flash.anim(-8, 20, 3, f);
        entries.add(flash.toArray());
        entries.add(hud().toArray());
        // 8 menu title, frames 0-7 drawn side by side
        entries.add(strip(0xF4A4, 8, 12, 14).toArray());
        // 9 the map background strip: 16 palette entries rewritten each redraw, one per band
        Sprite sky = new Sprite(new int[][] { new int[16] });
        int[] bands = new int[2 * 120];
        // Two pixels a row, and row y gets index y * 16 / 120. Rows 0-7 get index 0, row 60 gets 8
        // and row 119 gets 15, so each of the 16 entries covers seven or eight rows.
        for (int i = 0; i < bands.length; i++) bands[i] = (i / 2) * 16 / 120;
        sky.frame(2, 120, bands);
        entries.add(sky.toArray());
        // 10 the aim line's end mark (kind 9 uses animation 1)
        Sprite aim = new Sprite(actorPalette(0xFF00));
        int dot = aim.box(3, 3, 2, 2);
        // Animation 0 is a copy, so that index 1 exists.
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
        // These are frames 0, 1 and 2, in that order.
        int stand = s.box(8, 24, 2, 1), crouch = s.box(8, 16, 2, 1), lie = s.box(24, 8, 2, 1);
        for (int i = 0; i < animations; i++) {
            // Animations 27-40 crouch, 53, 90 and 110 lie, and the rest stand.
            int frame = (i >= 27 && i <= 40) ? crouch : (i == 53 || i == 90 || i == 110) ? lie : stand;
            // The anchor below is the bottom centre: (4, 23) for 8x24 and (12, 7) for lying 24x8.
            int w = frame == lie ? 24 : 8, h = frame == stand ? 24 : frame == crouch ? 16 : 8;
            // Most animations loop in 4 frames; a guard's aiming ones (2-4, 8-10) take 8.
            if ((i >= 2 && i <= 4) || (i >= 8 && i <= 10)) s.anim(w / 2, h - 1, 6, frame, frame, frame, frame);
            else s.anim(w / 2, h - 1, 6, frame, frame);
        }
        return s;
    }

    static Sprite strip(int colour, int frames, int width, int height) {
        Sprite s = new Sprite(actorPalette(colour));
        // Frames only, with no animations.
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
        // All four rows are the same array, so a change to one shows in all of them.
        Sprite s = new Sprite(new int[][] { row, row, row, row });
        // An animation's index is its place in this list, so adding or removing one shifts every
        // later HUD element.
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
        // Only the fourth byte differs, so each of the 12 entries is distinct.
        for (int i = 0; i < 12; i++) entries.add(new byte[] { 2, 74, 58, (byte) (64 + i), 0 });
        // The spare empty entry gives entry 11 an end offset.
        entries.add(new byte[0]);
        return entries;
    }

    // ------------------------------------------------------------------ stages

    /**
     * Map cells: the tile graphic and its type nibble (MapView.tileAt). Types 4 and 9 are solid,
     * an odd type is shadow, 0xA and 0xB water (here dark water).
     */
    static final String TILES = ".:#~=";
    static final int[] TILE_TYPES = { 0, 1, 9, 0xB, 9 };

    /** One map a stage, 8-pixel cells; a screen is 14 x 15 cells. */
    static final String[][] MAPS = {
        // 1: a ledge to fall from, shadow past the first screen, a guard, the exit at the far end
        wide("####..........::::.........#"),
        // 2: shadow in the middle
        small("#....:::.....#"),
        // 3: lit all along
        small("#............#"),
        // 4: a door before the exit
        door(small("#..........=.#")),
        // 5: a ledge over a guard, a guard to take from behind, then the alarm and the exit
        wide("####.......................#"),
        // 6: shadow, then a pool of dark water
        small("#::::~~~.....#"),
    };

    /** Walls around, a floor two cells thick, and `ground` in the three rows above the floor. */
    static String[] small(String ground) {
        return rows(ground, "##############", "#............#");
    }

    static String[] wide(String ground) {
        return rows(ground, "############################", "#..........................#");
    }

    static String[] rows(String ground, String wall, String air) {
        String[] rows = new String[15];
        // Row 0 and rows 13-14 are wall, rows 10-12 the ground string, rows 1-9 air.
        for (int i = 0; i < 15; i++) rows[i] = i == 0 || i >= 13 ? wall : i >= 10 ? ground : air;
        return rows;
    }

    /** The door reaches a cell higher than the ground rows. */
    static String[] door(String[] rows) {
        // Changes the array it is given: row 9 takes row 10's cells, so the door column is four
        // cells tall (rows 9-12).
        rows[9] = rows[10];
        return rows;
    }

    /**
     * The tileset: 8x8 tiles with a base size (flags 0x10 and 0x400), one palette row a stage of
     * 32 entries. Air is clear so that the background strip shows; shadow and water are dark.
     */
    static Sprite tileset() {
        // 32 entries a row, so the sprite uses bitShift 5.
        int[][] rows = new int[6][32];
        int[] walls = { 0xF875, 0xF568, 0xF777, 0xF685, 0xF558, 0xF866 };
        for (int r = 0; r < 6; r++) {
            // Index 0 stays 0 in every row, so air is transparent.
            for (int i = 1; i < 32; i++) rows[r][i] = walls[r];
            rows[r][1] = 0xF112;
            rows[r][3] = darker(walls[r]);
            rows[r][4] = 0xF126;
            rows[r][5] = 0xF833;
        }
        Sprite s = new Sprite(rows);
        // Frames follow the order of TILES, so a cell's byte is also its frame: air, shadow, wall
        // (bordered in the darker shade), water, door.
        s.frame(8, 8, fill(64, 0));
        s.frame(8, 8, fill(64, 1));
        s.box(8, 8, 2, 3);
        s.frame(8, 8, fill(64, 4));
        s.box(8, 8, 5, 3);
        return s;
    }

    static int[] fill(int n, int value) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, value);
        return a;
    }

    /** One layer a stage: version 11 (tileset 0, palette row of the stage), the type table, the cells. */
    static List<byte[]> levels() {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (int stage = 0; stage < 6; stage++) {
            String[] rows = MAPS[stage];
            Bytes b = new Bytes();
            b.u8(11);
            b.u8(0);
            // Each stage's palette row is its own, so each stage takes its own wall colour from
            // the tileset.
            b.u8(stage);
            b.u8(8);
            b.u8(8);
            b.u16(TILES.length());
            b.u8(0x18);
            for (int i = 0; i < TILES.length(); i += 2)
                b.u8(TILE_TYPES[i] | (i + 1 < TILES.length() ? TILE_TYPES[i + 1] << 4 : 0));
            b.u8(0x10);
            b.u16(rows[0].length());
            b.u16(rows.length);
            // One byte a cell, holding its index in TILES. A character not in TILES is written as
            // 0xFF, since indexOf gives -1.
            for (String row : rows) for (char c : row.toCharArray()) b.u8(TILES.indexOf(c));
            entries.add(b.toByteArray());
        }
        return entries;
    }

    // Stage object records (GameScreen.loadScripts): the code, then the values, all 16-bit.
    // Positions are pixels; objects stand on the floor at y 103 (cell row 12).
    static final int HERO = 1, GUARD = 2, SENTRY = 5, AREA = 10, TIMER = 11, ON_OVERLOAD = 12, SWITCH = 50,
            MINE = 51, TURRET = 52, CAMERA = 53, DECORATION = 55, RUN = 99, SCRIPT = 100;
    static final int FACING_RIGHT = 0x80, ALWAYS_ACTIVE = 0x100, KEPT = 0x2;
    // Stage script types (GameScreen.runScript) and built-in events.
    static final int LIST = 0, DOOR = 1, CHECKPOINT = 2, CONTROL = 3, ARM = 4, SET_ANIM = 5, BOUNDS = 6,
            CAMERA_AT = 7, SPAWN_GUARD = 8, SILENT_SOUND = 0x0a, SOUND = 0x0b, HINT = 0x14;
    static final int STAGE_CLEAR = 1000, NOISE = 1002, OVERLOAD = 1004, HURT = 1005;

    static int[][] objects(int stage) {
        switch (stage) {
        case 0: return new int[][] {
            { HERO, 0, 20, 79, FACING_RIGHT, HERO_IDLE },
            // a guard patrolling between his post and three cells to his left
            { GUARD, 1, 180, 103, 0, 0, 0, 0, 0, 0, -3, 0 },
            { AREA, 2, 208, 80, 0, 16, 24, STAGE_CLEAR },
        };
        case 1: return new int[][] {
            { HERO, 0, 20, 103, FACING_RIGHT, HERO_IDLE },
            { GUARD, 1, 76, 103, 0, 0, 0, 0, 0, 0, -2, 0 },
            { AREA, 2, 96, 80, 0, 16, 24, STAGE_CLEAR },
            { DECORATION, 10, 60, 60, 0, 5 },
            { RUN, 21 },
            // at the spawn: the camera's bounds and a hint; further on the HUD goes off, then on
            { AREA, 3, 8, 80, 0, 24, 24, 20 },
            { AREA, 4, 40, 80, 0, 8, 24, 24 },
            { AREA, 5, 64, 80, 0, 8, 24, 28 },
            { SCRIPT, 20, LIST, 2, 22, 23 },
            { SCRIPT, 21, CAMERA_AT, 0, 0 },
            { SCRIPT, 22, BOUNDS, 0, 0, 112, 120 },
            { SCRIPT, 23, HINT, 64, 20, 0, 0xFFF0, 0, 0, 40 },
            { SCRIPT, 24, LIST, 3, 25, 26, 27 },
            { SCRIPT, 25, ARM, 0, 1 },
            { SCRIPT, 26, SOUND, 5, 1, 100 },
            { SCRIPT, 27, SILENT_SOUND, 5, 1, 100 },
            { SCRIPT, 28, LIST, 3, 29, 30, 31 },
            { SCRIPT, 29, ARM, 0, 0 },
            { SCRIPT, 30, SET_ANIM, 10, 3 },
            // hands control to the hero (id 0); the door copy that follows is empty
            { SCRIPT, 31, CONTROL, 0, 0, 0, 0, 0, 0 },
        };
        case 2: return new int[][] {
            { HERO, 0, 60, 103, FACING_RIGHT, HERO_IDLE },
            { SENTRY, 1, 28, 103, 0, 0, 0, 0 },
            { MINE, 2, 84, 103, 0, 32 },
            { AREA, 3, 100, 80, 0, 12, 24, STAGE_CLEAR },
            { SCRIPT, 32, LIST, 3, 33, 34, NOISE },
            { SCRIPT, 33, SOUND, 3, 1, 100 },
            { SCRIPT, 34, ARM, 0, 1 },
        };
        case 3: return new int[][] {
            { HERO, 0, 20, 103, FACING_RIGHT, HERO_IDLE },
            // a turret overhead: when it hits the hero it is disarmed and a timer re-arms it
            { TURRET, 1, 52, 47, 0, 0, 41, 42 },
            // a camera behind the door; the switch in front of the door opens it when shot
            { CAMERA, 2, 100, 87, 0, 0, 0, 46 },
            { SWITCH, 3, 80, 80, 0, 8, 24, 40 },
            // a timer of 40 frames (its x) that runs script 45 (its y)
            { TIMER, 4, 40, 45, ALWAYS_ACTIVE | KEPT },
            { AREA, 5, 100, 80, 0, 12, 24, STAGE_CLEAR },
            { SCRIPT, 40, DOOR, 11, 9, 12, 9, 1, 4 },
            { SCRIPT, 41, LIST, 3, HURT, 43, 44 },
            { SCRIPT, 42, SOUND, 4, 1, 100 },
            { SCRIPT, 43, ARM, 1, 1 },
            { SCRIPT, 44, ARM, 4, 0 },
            { SCRIPT, 45, ARM, 1, 0 },
            { SCRIPT, 46, LIST, 2, 47, 48 },
            { SCRIPT, 47, SILENT_SOUND, 2, 1, 100 },
            { SCRIPT, 48, SET_ANIM, 2, 2 },
        };
        case 4: return new int[][] {
            { HERO, 0, 20, 79, FACING_RIGHT, HERO_IDLE },
            // a guard standing below the ledge, and one facing away further on
            { GUARD, 1, 36, 103, 0, 0, 0, 0, 0, 0, 0, 0 },
            { AREA, 2, 48, 80, 0, 8, 24, 51 },
            { GUARD, 3, 76, 103, FACING_RIGHT, 0, 0, 0, 0, 0, 0, 0 },
            // on the second screen: the alarm, what it brings, a live wire and the exit
            { ON_OVERLOAD, 4, 140, 60, ALWAYS_ACTIVE | KEPT, 50 },
            { AREA, 5, 160, 80, 0, 8, 24, OVERLOAD },
            { AREA, 6, 176, 80, 0, 8, 24, HURT },
            { AREA, 7, 208, 80, 0, 16, 24, STAGE_CLEAR },
            { SCRIPT, 50, SPAWN_GUARD, 200, 103, 0, 0, 0, 0, 0, 0, -2, 0 },
            { SCRIPT, 51, CHECKPOINT, 52, 103, FACING_RIGHT, HERO_IDLE },
        };
        default: return new int[][] {
            { HERO, 0, 20, 103, FACING_RIGHT, HERO_IDLE },
            { GUARD, 1, 84, 103, 0, 0, 0, 0, 0, 0, -2, 0 },
            { AREA, 2, 96, 80, 0, 16, 24, STAGE_CLEAR },
        };
        }
    }

    /**
     * Entries 0-5 (a stage each), then a spare: each record a word count, then the words,
     * big-endian. A SCRIPT record is the script's index, then its words.
     */
    static List<byte[]> stageObjects() {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (int stage = 0; stage < 6; stage++) {
            Bytes b = new Bytes();
            for (int[] record : objects(stage)) {
                // The byte before a record is its word count, so a record holds at most 255 words.
                b.u8(record.length);
                // Words go high byte first, unlike the little-endian pack header, so -3 becomes FF
                // FD.
                for (int v : record) { b.u8(v >> 8); b.u8(v); }
            }
            entries.add(b.toByteArray());
        }
        // The spare empty entry gives stage 5's entry an end offset.
        entries.add(new byte[0]);
        return entries;
    }

    // ------------------------------------------------------------------ behaviour scripts

    // Opcodes (GameObject.executeOpcode) and their argument sizes.
    static final int ANIM = 0, QUEUE = 1, SPEED_X = 4, SPEED_Y = 5, FACE = 6, AIM_RATE = 7, ACT = 9,
            PLACE = 10, EVENT = 12, ALARM = 13, MODE = 14;
    static final int[] ARG_SIZES = { 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1 };
    // Hero conditions: keys (checkConditions) and terrain probes (MapView.probeTerrain).
    static final int KEY_UP = 1, KEY_DOWN = 2, FORWARD = 3, BACK = 4, KEY_0 = 5, FIRE = 6, NO_FLOOR = 0x2000,
            WALL = 0x3000;
    // Condition flags that refreshConditions rebuilds: a guard, sentry, turret or camera sees the
    // hero, the hero is behind a guard; the hero can take a guard from behind, stands on a body,
    // his clip is empty, he has no ammunition left.
    static final int SEES = 0x1, BEHIND = 0x8, GRAB = 0x100, BODY = 0x200, EMPTY = 0x800, NO_AMMO = 0x100000;

    // The hero's table (actions.pak entry 0).
    static final int HERO_IDLE = 0, HERO_WALK = 1, HERO_STOP = 2, HERO_FALL = 3, HERO_AIM = 4, HERO_HOLD = 5,
            HERO_SHOOT = 6, HERO_RELOAD = 7, HERO_HOLDING = 8, HERO_TAKE = 9;
    // Hero animations: standing, walking, falling, aiming (aim turns 18 into 12-25), lying.
    static final int A_STAND = 0, A_WALK = 1, A_FALL = 26, A_AIM = 18, A_LIE = 110;

    static byte[][] heroTable() {
        // 110 slots, 0-109; the highest used is the dying script at 109.
        byte[][] t = new byte[110][];
        // Waits a loop of the standing animation, reading the keys every frame: 0 takes a guard
        // from behind or a body he stands on, down holds his breath and up lets it go.
        t[HERO_IDLE] = script(
                section(0, always(PLACE, 0, ANIM, A_STAND)),
                section(GRAB | BODY, when(NO_FLOOR, QUEUE, HERO_FALL), when(GRAB | KEY_0, ACT, 4, QUEUE, HERO_TAKE),
                        when(BODY | KEY_0, ACT, 4, QUEUE, HERO_TAKE), when(FORWARD, QUEUE, HERO_WALK),
                        when(BACK, FACE, 2, QUEUE, HERO_STOP), when(FIRE, QUEUE, HERO_AIM),
                        when(KEY_DOWN, MODE, 2), when(KEY_UP, MODE, 12)),
                section(0, always(QUEUE, HERO_IDLE)));
        // One cell forward in four frames, unless a wall is in front.
        t[HERO_WALK] = script(
                section(0, when(WALL, QUEUE, HERO_STOP), always(ANIM, A_WALK, SPEED_X, 64)),
                section(0),
                section(0, always(PLACE, 0), when(NO_FLOOR, QUEUE, HERO_FALL), when(FORWARD, QUEUE, HERO_WALK),
                        always(QUEUE, HERO_IDLE)));
        t[HERO_STOP] = script(section(0, always(PLACE, 0, ANIM, A_STAND)), section(0),
                section(0, always(QUEUE, HERO_IDLE)));
        // Falling a cell; a guard one to three cells below is knocked down (opcode 9 argument 5)
        // and one up to five cells below when he lands (argument 3).
        t[HERO_FALL] = script(section(0, always(ACT, 5, ANIM, A_FALL, SPEED_Y, 64)), section(0),
                section(0, always(PLACE, 0), when(NO_FLOOR, QUEUE, HERO_FALL), always(ACT, 3, QUEUE, HERO_IDLE)));
        t[HERO_TAKE] = script(section(0, always(ANIM, A_STAND)), section(0), section(0, always(QUEUE, HERO_HOLDING)));
        // Holding a guard or a body: fire knocks the guard out (partner event 4), 0 lets go.
        t[HERO_HOLDING] = script(section(0, always(ANIM, A_STAND)),
                section(0, when(FIRE, EVENT, 504, QUEUE, HERO_STOP), when(KEY_0, ACT, 4, QUEUE, HERO_STOP)),
                section(0, always(QUEUE, HERO_HOLDING)));
        // Draws the gun: the aim line shows, up and down turn it, fire shoots, back puts it away.
        t[HERO_AIM] = script(section(0, always(ACT, 1, ANIM, A_AIM)), section(0),
                section(0, always(QUEUE, HERO_HOLD)));
        t[HERO_HOLD] = script(section(0, always(ANIM, A_AIM)),
                section(0, when(KEY_UP, AIM_RATE, 96), when(KEY_DOWN, AIM_RATE, -96), when(FIRE, QUEUE, HERO_SHOOT),
                        when(BACK, ACT, 0, QUEUE, HERO_STOP)),
                section(0, always(QUEUE, HERO_HOLD)));
        // One shot (the flag is cleared the frame after), or a reload when the clip is empty.
        t[HERO_SHOOT] = script(
                section(EMPTY | NO_AMMO, when(NO_AMMO, QUEUE, HERO_RELOAD), when(EMPTY, ACT, 7, QUEUE, HERO_RELOAD),
                        always(ACT, 2, ANIM, A_AIM)),
                section(0, step(1, ACT, 1)),
                section(0, always(QUEUE, HERO_HOLD)));
        t[HERO_RELOAD] = script(section(0, always(ANIM, A_AIM)), section(0), section(0, always(QUEUE, HERO_HOLD)));
        // Dying (90 after a fall, 108 under water, 109 otherwise): he stops and lies down.
        byte[] die = script(section(0, always(PLACE, 0, ACT, 0, ANIM, A_LIE)), section(0), section(0));
        t[90] = t[108] = t[109] = die;
        return t;
    }

    // A guard's helper scripts, at indices that no guardScripts row of any stage uses.
    static final int G_FIRE = 30, G_SEARCH = 31;
    static final short[][] GUARD_SCRIPTS = {
        { 87, 87, 87, 87, 86, 87 }, { 89, 91, 90, 92, 89, 91 }, { 96, 99, 102, 99, 93, 95 },
        { 98, 102, 107, 103, 94, 96 }, { 101, 108, 116, 106, 96, 98 } };
    // Guard animations: standing, walking, aiming (update turns 2 into 2-4 toward the hero),
    // firing, hit, lying.
    static final int G_STAND = 0, G_WALK = 1, G_AIM = 2, G_SHOT = 5, G_HIT = 14, G_LIE = 53;

    /**
     * A stage's guards (actions.pak entry 1 + stage). The row-0 script patrols: he waits at his
     * post, walks to his second point (attribute 5 = 2 picks attribute 7), waits, and walks back
     * (1 picks his post). Seeing the lit hero calms and alarms him (opcode 13 with argument 1
     * queues the row-2 script on the calm guards near him), which aims and shoots while he sees
     * the hero, then searches and goes back to his post.
     */
    static byte[][] guardTable(int stage) {
        int post = GUARD_SCRIPTS[0][stage], alert = GUARD_SCRIPTS[2][stage];
        // 117 slots, so that 116, the highest index GUARD_SCRIPTS names, fits.
        byte[][] t = new byte[117][];
        // section() only reads a Rec, so this one record serves every section.
        Rec spot = when(SEES, MODE, 0, ALARM, 1);
        t[post] = script(section(0, always(PLACE, 0, ANIM, G_STAND)), section(SEES, spot),
                section(0, always(MODE, 2, PLACE, 3, QUEUE, post + 1)));
        t[post + 1] = script(section(0, always(PLACE, 0, ANIM, G_STAND)), section(SEES, spot),
                section(0, always(MODE, 1, PLACE, 3, QUEUE, post)));
        t[7] = script(section(0, always(FACE, 2, ANIM, G_STAND)), section(0), section(0));
        byte[] step = script(section(0, always(ANIM, G_WALK, SPEED_X, 64)), section(SEES, spot),
                section(0, always(PLACE, 0)));
        t[9] = t[10] = t[11] = t[12] = step;
        byte[] aim = script(section(BEHIND, when(BEHIND, FACE, 2), always(PLACE, 0, MODE, 3, ACT, 1, ANIM, G_AIM, ALARM, 1)),
                section(SEES), section(SEES, when(SEES, QUEUE, G_FIRE), always(QUEUE, G_SEARCH)));
        // The slots in GUARD_SCRIPTS rows 2-4 for this stage share one aim script.
        t[alert] = t[GUARD_SCRIPTS[3][stage]] = t[GUARD_SCRIPTS[4][stage]] = aim;
        t[G_FIRE] = script(section(SEES, always(ACT, 2, ANIM, G_SHOT)), section(SEES, step(1, ACT, 1)),
                section(0, always(QUEUE, alert)));
        t[G_SEARCH] = script(section(0, always(ACT, 0, ANIM, G_STAND)),
                section(SEES | BEHIND, when(SEES, QUEUE, alert), when(BEHIND, FACE, 2)),
                section(0, always(QUEUE, 8)));
        // Calm again (calmGuards): back to the post.
        t[8] = script(section(0, always(MODE, 0, ACT, 0, ANIM, G_STAND)), section(0), section(0, always(QUEUE, post)));
        byte[] hit = script(section(0, always(ANIM, G_HIT)), section(0), section(0));
        t[21] = t[22] = hit;
        byte[] down = script(section(0, always(ACT, 0, ANIM, G_LIE)), section(0), section(0));
        t[23] = t[24] = t[46] = t[47] = down;
        // Held by the hero (opcode 9 argument 4 and the partner events of opcode 12): standing
        // while taken alive, lying when knocked out, let go or carried as a body.
        byte[] held = script(section(0, always(ANIM, G_STAND)), section(0), section(0));
        for (int i = 73; i <= 86; i++) t[i] = held;
        // This comes after the held loop, so these four slots end up down rather than held.
        t[39] = t[78] = t[80] = t[84] = down;
        return t;
    }

    /** A stage's sentries (19 + stage): watch, and shoot the hero in the sight line. */
    static byte[][] sentryTable() {
        byte[][] t = new byte[7][];
        t[5] = script(section(0, always(ACT, 0, ANIM, 0)), section(SEES, when(SEES, QUEUE, 6)), section(0, always(QUEUE, 5)));
        // The fire flag shoots during the next sight check, then is cleared; event 0 shows the flash.
        t[6] = script(section(0, always(ACT, 2, EVENT, 500, ANIM, 1)), section(SEES, step(0, ACT, 0)), section(0, always(QUEUE, 5)));
        return t;
    }

    /**
     * A stage's turrets (7 + stage): the angle sweeps every frame; on seeing the lit hero, event 1
     * runs the turret's script, which disarms it. 0 is the turret shot down.
     */
    static byte[][] turretTable() {
        byte[][] t = new byte[14][];
        t[0] = script(section(0, always(ANIM, 1)), section(0), section(0));
        t[13] = script(section(0, always(ANIM, 0)), section(SEES, when(SEES, EVENT, 501), always(AIM_RATE, 256)),
                section(0, always(QUEUE, 13)));
        return t;
    }

    /** A stage's cameras (13 + stage): seeing the hero sounds the alarm; 0 is the camera shot. */
    static byte[][] cameraTable() {
        byte[][] t = new byte[9][];
        t[0] = script(section(0, always(ANIM, 1)), section(0), section(0));
        t[8] = script(section(0, always(ANIM, 0)), section(SEES, when(SEES, ALARM, 3)), section(0, always(QUEUE, 8)));
        return t;
    }

    /**
     * actions.pak: 0 the hero's table, 1-6 the guards' of each stage, 7-12, 13-18 and 19-24 the
     * turrets', cameras' and sentries' of each stage (empty: none), then a spare.
     */
    static List<byte[]> behaviours() {
        List<byte[]> entries = new ArrayList<byte[]>();
        entries.add(table(heroTable()));
        for (int stage = 0; stage < 6; stage++) entries.add(table(guardTable(stage)));
        // the turret and the camera stand on stage 4, the sentry on stage 3
        for (int stage = 0; stage < 6; stage++) entries.add(stage == 3 ? table(turretTable()) : new byte[0]);
        for (int stage = 0; stage < 6; stage++) entries.add(stage == 3 ? table(cameraTable()) : new byte[0]);
        for (int stage = 0; stage < 6; stage++) entries.add(stage == 2 ? table(sentryTable()) : new byte[0]);
        // The spare empty entry gives entry 24 an end offset.
        entries.add(new byte[0]);
        return entries;
    }

    /** A count byte, then each script as a 16-bit length and its bytes (empty where unused). */
    static byte[] table(byte[][] scripts) {
        Bytes b = new Bytes();
        // The slot count is one byte, so a table holds at most 255 scripts.
        b.u8(scripts.length);
        for (byte[] s : scripts) {
            // Empty slots are written with length 0, so later scripts keep their index.
            byte[] bytes = s == null ? new byte[0] : s;
            b.u16(bytes.length);
            b.bytes(bytes);
        }
        return b.toByteArray();
    }

    /** A condition record: its type and argument, then the opcodes it runs when it holds. */
    static class Rec {
        final int type, arg;
        final int[] ops;

        Rec(int type, int arg, int[] ops) {
            this.type = type;
            this.arg = arg;
            this.ops = ops;
        }
    }

    static Rec always(int... ops) {
        return new Rec(0, 0, ops);
    }

    /** Holds on the pass `n` over the section. */
    static Rec step(int n, int... ops) {
        return new Rec(1, n, ops);
    }

    /** Holds when the flags, keys or probes of `arg` hold (with bit 0x80: when they don't). */
    static Rec when(int arg, int... ops) {
        // The record type follows the argument's width: under 0x100 one byte (type 2), under
        // 0x10000 two (type 3), otherwise four (type 4). NO_AMMO, 0x100000, is type 4.
        return new Rec(arg < 0x100 ? 2 : arg < 0x10000 ? 3 : 4, arg, ops);
    }

    /** A section: its length, the condition flags to rebuild, the records. */
    static byte[] section(int flags, Rec... records) {
        Bytes b = new Bytes();
        for (Rec r : records) {
            b.u8(r.type);
            // Argument bytes by record type: always (0) has none, step (1) and a one-byte when (2)
            // have one, when types 3 and 4 have two and four, low byte first. when(GRAB | KEY_0)
            // is 0x105, so it is type 3 with bytes 05 01.
            int size = new int[] { 0, 1, 1, 2, 4 }[r.type];
            for (int i = 0; i < size; i++) b.u8(r.arg >> (8 * i));
            Bytes body = new Bytes();
            // Ops come in opcode and argument pairs; an odd count reads past the end of the array
            // and throws.
            for (int i = 0; i < r.ops.length; i += 2) {
                body.u8(r.ops[i]);
                body.u8(r.ops[i + 1]);
                // Opcodes whose ARG_SIZES entry is 2 take a 16-bit argument, low byte first:
                // SPEED_X 64 is 04 40 00 and AIM_RATE -96 is 07 A0 FF. The others keep only the
                // low byte, so a QUEUE target must be under 256.
                if (ARG_SIZES[r.ops[i]] == 2) body.u8(r.ops[i + 1] >> 8);
            }
            // The body length is one byte, so a record's opcodes must fit in 255 bytes.
            b.u8(body.size());
            b.bytes(body.toByteArray());
        }
        Bytes s = new Bytes();
        // The length counts the section's own length byte and its 4 flag bytes as well as the
        // records, so an empty section is 5. u8 keeps only the low byte, so a whole section must
        // stay within 255 bytes.
        s.u8(5 + b.size());
        s.u32(flags);
        s.bytes(b.toByteArray());
        return s.toByteArray();
    }

    /** A script: the entry section, the one repeated until the animation loops, the exit one. */
    static byte[] script(byte[]... sections) {
        Bytes b = new Bytes();
        // The sections are joined end to end. Each starts with its own length, so a reader can
        // step from one to the next.
        for (byte[] s : sections) b.bytes(s);
        return b.toByteArray();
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
            // More than 16 entries a row need 5 bits for the index. The choice rests on row 0
            // alone, so every row must be as long.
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
            // A larger frame stops the build here instead of being written.
            if (width * height > 465) throw new IllegalArgumentException("frame over 465 pixels");
            offsets.add(code.size());
            // The longest run one byte can hold: 16 with bitShift 4, 8 with bitShift 5.
            int most = 1 << (8 - bitShift);
            // Runs follow the pixels in row order and may carry over from the end of one row into
            // the next.
            for (int i = 0; i < pixels.length;) {
                int run = 1;
                while (i + run < pixels.length && pixels[i + run] == pixels[i] && run < most) run++;
                // The high bits hold the run length less one and the low bitShift bits the palette
                // index, so an index must fit those bits (under 16, or under 32 with bitShift 5).
                // With bitShift 4, a run of eight pixels of index 1 is 0x71.
                code.u8(((run == 1 ? 0 : run - 1) << bitShift) | pixels[i]);
                i += run;
            }
            sizes.add(new int[] { width, height });
            return sizes.size() - 1;
        }

        /** An animation showing the frames in turn, each for `delay` (0 holds the first). */
        void anim(int anchorX, int anchorY, int delay, int... frames) {
            // Each frame becomes one record with no flip bits. The animation's length is its frame
            // count, stored in one byte.
            for (int frame : frames) records.add(new int[] { frame, 0, delay, anchorX, anchorY });
            lengths.add(frames.length);
        }

        /** The layout with a base size for all frames (flags 0x10 and 0x400), as tilesets use. */
        byte[] tiles() {
            Bytes b = new Bytes();
            // Both flags together. The base size comes from frame 0, so every frame must share it,
            // and the frame count is one byte.
            b.u32(0x410);
            b.u8(sizes.get(0)[0]);
            b.u8(sizes.get(0)[1]);
            b.u8(sizes.size());
            header(b);
            // Offsets are 16-bit, so the pixel code must stay under 64K.
            for (int o : offsets) b.u16(o);
            return b.toByteArray();
        }

        void header(Bytes b) {
            b.u8(bitShift);
            b.u16(code.size());
            b.u8(palette.length);
            b.u8(palette[0].length);
            for (int[] row : palette) for (int c : row) b.u16(c);
            b.bytes(code.toByteArray());
        }

        byte[] toArray() {
            Bytes b = new Bytes();
            b.u32(0x40000);
            header(b);
            b.u16(offsets.size());
            for (int o : offsets) b.u16(o);
            b.u16(sizes.size());
            for (int[] s : sizes) { b.u8(s[0]); b.u8(s[1]); }
            // cell records: cell id (13 bits) and flip bits, x and y offset in the frame
            b.u16(sizes.size());
            // One cell a frame: cell i is frame i at offset 0, 0, and each frame is one cell long.
            for (int i = 0; i < sizes.size(); i++) { b.u16(i); b.u8(0); b.u8(0); }
            b.u16(sizes.size());
            for (int i = 0; i < sizes.size(); i++) b.u8(1);
            b.u16(records.size());
            // The frame index is in the low byte and the flip bits, always 0 here, are above it,
            // so frame numbers must stay under 256. Anchors go out as single bytes, so -2 becomes
            // 0xFE.
            for (int[] r : records) { b.u16(r[0] | r[1] << 8); b.u8(r[2]); b.u8(r[3]); b.u8(r[4]); }
            b.u16(lengths.size());
            for (int n : lengths) b.u8(n);
            return b.toByteArray();
        }
    }

    // ------------------------------------------------------------------ helpers

    static class Bytes extends ByteArrayOutputStream {
        void u8(int v) { write(v & 0xFF); }
        /**
         * Little-endian: u32(0x40000) writes 00 00 04 00.
         */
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
        // The count is 16-bit, so a pack holds at most 65535 entries.
        b.u16(entries.size());
        int offset = 0;
        // Each offset is where an entry starts within the data after the header. Entries of 5, 0
        // and 7 bytes get 0, 5 and 5.
        for (byte[] e : entries) { b.u32(offset); offset += e.length; }
        for (byte[] e : entries) b.bytes(e);
        FileOutputStream out = new FileOutputStream(name);
        b.writeTo(out);
        out.close();
    }
}
