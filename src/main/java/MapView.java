import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    // ------------------------------------------------------------------ fields
    public Layer[] layers;          // tile layers

    public int vx;                  // view scroll x (pixels)
    public int vy;                  // view scroll y (pixels)
    public int dx;                  // delta x (pixels moved since last paint)
    public int dy;                  // delta y

    public int mapCols;             // map width in columns
    public int mapRows;             // map height in rows

    public int tileW;               // tile pixel width
    public int tileH;               // tile pixel height

    public boolean dirty;           // true = buffer needs redraw from scratch

    public Image buffer;            // off-screen render buffer

    public int offX;                // horizontal drawing offset
    public int offY;                // vertical drawing offset

    public int windowW;             // visible viewport width
    public int windowH;             // visible viewport height

    public int bgColor;             // colour set before drawing the layers (0x1A49B5)

    // Results of the last trace
    public static int[] lastPath; // [x, y, hitFlag, axisFlag] from last trace
    public static GameObject lastHit;         // GameObject hit by last trace (null = none)

    // Scroll boundary limits
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    // Temp buffer for sortByFirst (max 32 entries)
    public int[][] sortBuffer = new int[32][2];


    // ------------------------------------------------------------------ loadLayers
    /**
     * Reads the map layers from stream, one Layer per entry.
     * @param total    number of layers to read
     * @param rtFlag   one byte per layer (lowest byte for layer 0), passed to each Layer
     */
    public void loadLayers(InputStream stream, int total, long rtFlag) {
        byte[] header = new byte[6];

        bgColor = 0x1A49B5;
        // Starting the scroll at -128 ensures the first scrollTo produces a non-zero delta, which
        // forces paint to redraw.
        vx = -128;
        vy = -128;

        // A read error leaves the remaining layer slots null; later code indexing layers would
        // then fail.
        try {
            layers = new Layer[total];
            for (int i = 0; i < total; i++) {
                // Each layer gets its own byte of rtFlag: layer i reads bits 8i..8i+7, so at most
                // 8 layers carry distinct values.
                layers[i] = new Layer(stream, (int) ((rtFlag >> (i << 3)) & 0xFF));
            }
        } catch (Exception ex) {
            // ignore read errors
        }

        System.gc();
    }

    // ------------------------------------------------------------------ setup
    /**
     * Initialise the map view.
     * @param windowW  visible viewport width in pixels
     * @param windowH  visible viewport height in pixels
     * @param tiles    one Tile per layer
     * @param mapMode  true = bind tiles to layers and size the viewport, false = create the buffer and set bounds
     */
    public void setup(int windowW, int windowH, Tile[] tiles, boolean mapMode) {
        if (mapMode) {
            // Assign tile and metadata to each layer
            for (int idx = 0; idx < layers.length; idx++) {
                layers[idx].tile       = tiles[idx];
                layers[idx].unitWidth   = tiles[idx].baseWidth;
                layers[idx].unitHeight  = tiles[idx].baseHeight;
                layers[idx].depth       = tiles[idx].bitShift;
            }

            mapCols = layers[0].width;
            mapRows = layers[0].height;
            tileW   = layers[0].tile.baseWidth;
            tileH   = layers[0].tile.baseHeight;

            this.windowW = windowW;
            this.windowH = windowH;

            // Round up window dimensions to tile multiples
            if ((this.windowW % tileW) != 0) {
                this.windowW = (1 + (this.windowW / tileW)) * tileW;
            }
            if ((this.windowH % tileH) != 0) {
                this.windowH = (1 + (this.windowH / tileH)) * tileH;
            }

        } else {
            // Create off-screen buffer and fill black
            buffer = Image.createImage(120, 120);
            buffer.getGraphics().setColor(0xFF000000);
            buffer.getGraphics().fillRect(0, 0, 128, 128);

            // Compute map pixel bounds and apply to scroll limits
            setBounds(0, 0, mapCols * tileW, mapRows * tileH);
        }
    }

    // ------------------------------------------------------------------ tileAt
    /**
     * Returns the tile value at world position (x, y).
     * Checks layer 0 first; if value <= 0 and layer 1 exists, uses layer 1 with bit 4 set.
     */
    public int tileAt(int x, int y) {
        // There is no range check: x or y outside the map, or negative, yields an index outside
        // the layer.
        int idx = (x / tileW) + (y / tileH) * mapCols;
        int cell = layers[0].valueAt(idx);
        if (layers.length > 1 && cell <= 0) {
            // Bit 4 marks a value taken from layer 1; callers masking with 0xF see only the low
            // type bits.
            cell = layers[1].valueAt(idx) | 0x10;
        }
        return cell;
    }

    // ------------------------------------------------------------------ isSolid
    /**
     * Returns true if the tile at (x,y) has solid collision (type 9 or 4).
     */
    public boolean isSolid(int x, int y) {
        int cell = tileAt(x, y) & 0xF;
        return cell == 9 || cell == 4;
    }

    // ------------------------------------------------------------------ probeTerrain
    /**
     * Tile check around pixel (x,y) for the given check kind.
     * @param probe     kind of check (2..11, 13)
     * @param x         world x
     * @param y         world y
     * @param dir       horizontal direction multiplying the tile width
     * @return true if the check for this kind holds
     */
    public boolean probeTerrain(int probe, int x, int y, int dir) {
        if (probe == 2 && !isSolid(x, y + tileH)) return true;
        if (probe == 3 && (isSolid(x + tileW * dir, y - tileH) || isSolid(x + tileW * dir, y - tileH * 2))) return true;
        if (probe == 4 && isSolid(x + tileW * dir, y - tileH)) return true;
        if (probe == 5 && !isSolid(x + tileW * dir, y + tileH)) return true;
        if (probe == 6 && !isSolid(x, y - tileH * 2)) return true;
        if (probe == 7 && !isSolid(x, y - tileH) && isSolid(x + tileW * dir, y - tileH) && !isSolid(x + tileW * dir, y - tileH * 2) && !isSolid(x + tileW * dir, y - tileH * 3)) return true;

        if (probe == 8) {
            int cell = tileAt(x, y) & 0xF;
            return cell == 6 || cell == 7 || cell == 4;
        }

        if (probe == 9) {
            boolean col = true;
            // Probes four tiles down the column one tile width behind the direction of travel,
            // from y to y + 3 tile heights; true only when all four are clear.
            for (int idx = 0; idx <= 3; idx++) {
                col = col & !isSolid(x - tileW * dir, y + tileH * idx);
            }
            return col;
        }

        // Modes 10 and 11 test the tile type one row above (x, y).
        int above = tileAt(x, y - tileH) & 0xF;
        if (probe == 10 && (above == 2 || above == 3)) return true;
        if (probe == 11 && above == 12) return true;

        if (probe == 13 && (tileAt(x, y) & 0xF) == 8) return true;

        return false;
    }

    // ------------------------------------------------------------------ setBounds
    /**
     * Set the world scroll boundaries; clamps min to 0, max to (mapCols+1)*tileW etc.
     */
    public void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        if (this.minX < 0)   this.minX = 0;
        if (this.minY < 0)   this.minY = 0;
        // Max bounds may extend one tile past the map edge and are capped at the last pixel of
        // that extra tile.
        if (this.maxX >= (mapCols + 1) * tileW) this.maxX = (mapCols + 1) * tileW - 1;
        if (this.maxY >= (mapRows + 1) * tileH) this.maxY = (mapRows + 1) * tileH - 1;
    }

    // ------------------------------------------------------------------ scrollTo
    /**
     * Scroll the viewport to display world position (newX, newY), clamped to bounds.
     */
    public void scrollTo(int newX, int newY) {
        if (newX < minX)          newX = minX;
        if (newY < minY)          newY = minY;
        // Max clamping runs after min clamping, so when the window is larger than the bounds the
        // view ends up below minX or minY.
        if (newX + windowW > maxX) newX = maxX - windowW;
        if (newY + windowH > maxY) newY = maxY - windowH;

        dx = newX - vx;
        dy = newY - vy;
        vy = newY;
        vx = newX;
    }

    // ------------------------------------------------------------------ paint
    /**
     * Draw the map into g. Re-renders the off-screen buffer if dirty or if scroll moved.
     */
    public void paint(Graphics g) {
        // The buffer is redrawn only when marked dirty or after a scroll; otherwise the old image
        // is reused.
        if (dirty || dx != 0 || dy != 0) {
            dirty = false;
            Graphics bg = buffer.getGraphics();
            bg.setClip(8, 0, 112, 120);
            drawMap(bg);
            // Frees sprite slot 8 after every redraw so the next gc call can reclaim it.
            GameScreen.sprites[8] = null;
            System.gc();
        }

        g.setClip(8, 0, 112, 120);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ------------------------------------------------------------------ drawMap
    /**
     * Render the full map into g:
     *   1. Rebuild and draw the gradient sprite 9 from the stage's two palette colours
     *   2. Draw sprite 12 on stages 1 and 2
     *   3. Clear bits in palette entries 20 and 26 of layer 0 on stages 0-2
     *   4. Compute visible tile range from scroll + tile size
     *   5. Draw each layer tile by tile
     */
    public void drawMap(Graphics g) {
        int color1 = GameScreen.palette[GameScreen.stageIndex * 2];
        int color2 = GameScreen.palette[GameScreen.stageIndex * 2 + 1];

        // Rebuild sprite 9 with a 16-step gradient between the two palette colors
        for (int step = 0; step < 16; step++) {
            int blended = GameScreen.blendColor(color1, color2, (step * 100) / 16);
            // Packs the top 4 bits of each 8-bit ARGB channel into a 16-bit 4444 value.
            GameScreen.sprites[9].colors[step] = (short) (((blended >>> 16) & 0xF000) | ((blended >>> 12) & 0xF00) | ((blended >>> 8) & 0xF0) | ((blended >>> 4) & 0xF));
        }
        Tile.bindGraphics(g);

        // Repeat sprite 9 in 2-pixel steps
        for (int py = 0; py < 112; py += 2) {
            GameScreen.sprites[9].drawFrame(0, py + 8, 0, 0);
        }

        // Sprite 12 on stages 1 and 2
        if (GameScreen.stageIndex == 1 || GameScreen.stageIndex == 2) {
            GameScreen.sprites[12].drawFrame(0, 100, 8, 0);
        }

        // Clear bits in palette entries 20 and 26 on stages 0-2
        if (GameScreen.stageIndex <= 2) {
            // These masks change layer 0's tile pixel data in place, so the change stays in effect
            // after this call.
            layers[0].tile.colors[20] &= 0xAFFF;
            layers[0].tile.colors[26] &= 0xBFFF;
        }

        // Tile-index bounds for the current viewport
        int tileLeft   = vx / tileW;
        // 112 and 120 are the clip width and height used in paint, so only the visible tiles are
        // drawn.
        int tileRight  = (vx + 112) / tileW;
        int tileTop    = vy / tileH;
        int tileBottom = (vy + 120) / tileH;

        Tile.bindGraphics(g);

        // Draw each layer tile by tile
        for (int li = 0; li < layers.length; li++) {
            Tile.graphics.setColor(bgColor);

            for (int row = tileTop; row <= tileBottom; row++) {
                // offY/offX shift the whole grid; subtracting vx/vy converts world to buffer
                // coordinates.
                int py = offY + row * tileH - vy;
                int idx = tileLeft + row * mapCols;

                for (int col = tileLeft; col <= tileRight; col++) {
                    int px = offX + col * tileW - vx;
                    layers[li].drawTile(idx, px, py);
                    idx++;
                }
            }
        }
    }

    // ------------------------------------------------------------------ traceAngle
    /**
     * Traces a path from (fromX, fromY) at the given angle and power.
     * Returns [hitX, hitY, hitFlag, axisFlag].
     *
     * Algorithm:
     *   1. Immediately returns [fromX,fromY,1] if origin tile is solid.
     *   2. Normalises angle to 0..569 via modulo 570.
     *   3. Determines dir (+1 = right, -1 = left) and uses sub-ranges 0-142, 143-285,
     *      286-427, 428+ to fold the angle.
     *   4. Computes two scans:
     *        horizontal from slope(t, 0) scaled by power and 100-t*t/200
     *        vertical from slope(t, 1) scaled by power and t-t*t*t/60000
     *   5. Merges the two scans, then replaces the end point with the first
     *      GameObject crossed by the path, if any.
     *
     * @param fromX     start x pixel
     * @param fromY     start y pixel
     * @param angle     angle, taken modulo 570
     * @param power     path length scale
     * @param spriteMask bitmask for GameObject flags to consider
     */
    public int[] traceAngle(int fromX, int fromY, int angle, int power, int spriteMask) {
        int dir = -1;
        lastHit = null;

        // A start inside a solid tile returns a three-element array without index 3.
        if (isSolid(fromX, fromY)) {
            return lastPath = new int[]{fromX, fromY, 1};
        }

        // Java's % keeps the sign of the dividend, so a negative angle needs 570 added to land in
        // 0..569.
        int t = angle % 570;
        if (t < 0) t += 570;

        int dist1;
        // Folds the angle so that each quarter maps back toward -142..142 while dir keeps the
        // horizontal side. Example: t = 300 becomes -15 with dir -1; t = 500 becomes -70 with dir
        // 1.
        if (t <= 142) {
            dir = 1;
            // t stays as-is
        } else if (t <= 285) {
            t = -(t - 285);
        } else if (t <= 427) {
            t = -(t - 285);
        } else if (t < 570) {
            t -= 570;
            dir = 1;
        }

        // Horizontal scan using slope(t,0) and (100 - t*t/200)
        dist1 = power * (100 - (t * t) / 200) / 100;
        int[] path1 = scanLine(false, fromX, fromY, slope(t, 0), dir, dist1, 0);

        // Vertical scan using slope(t,1) and (t - t*t*t/60000)
        int dist2 = Math.abs(power * (t - (t * t * t) / 60000) / 100);
        int[] path2 = scanLine(true, fromX, fromY, slope(t, 1), dir, dist2, 1);

        // Merge: prefer the hit with smaller horizontal or vertical distance
        if (t >= -17 && t <= 17) {
            // shallow angle: path1 replaces x
            path1[0] += fromX;
        } else if (Math.abs(path1[0]) < Math.abs(path2[0])) {
            path1[0] += fromX;
        } else {
            path1[0] = fromX + path2[0];
            path1[3] = 0;
        }

        // Outside -128..128 the y result always comes from the vertical scan.
        if (t > -128 && t < 128) {
            if (Math.abs(path1[1]) < Math.abs(path2[1])) {
                path1[1] = fromY - path1[1];
            } else {
                path1[1] = fromY - path2[1];
                path1[3] = 0;
            }
        } else {
            path1[1] = fromY - path2[1];
            path1[3] = 0;
        }

        path1[2] |= path2[2];

        // Straight-line length of the merged path, used as the radius for the sprite search.
        int dist = GameScreen.integerSqrt((fromX - path1[0]) * (fromX - path1[0]) + (fromY - path1[1]) * (fromY - path1[1]));
        lastPath = path1;

        // Check for sprite collision along the path
        GameObject[] sprites = findNearbySprites(fromX, fromY, dist, dir, spriteMask);
        // Direction is folded into the slope here because findIntersection only uses lastPath,
        // which is set just above.
        int[] hit = findIntersection(sprites, slope(t, 0) * dir, fromX, fromY);

        if (lastHit != null) {
            path1[0] = hit[0];
            path1[1] = hit[1];
        }

        return lastPath;
    }

    // ------------------------------------------------------------------ traceLine
    /**
     * Casts a straight ray from (x, y) toward (targetX, targetY).
     * Returns [hitX, hitY, hitFlag, axisFlag], same format as traceAngle.
     */
    public int[] traceLine(int x, int y, int targetX, int targetY, int spriteMask) {
        int dir = -1;
        lastHit = null;

        // A start inside a solid tile returns a three-element array; callers reading index 3 must
        // check the length first.
        if (isSolid(x, y)) {
            return lastPath = new int[]{x, y, 1};
        }

        // A zero-length ray returns without scanning, with hitFlag 0.
        if (x == targetX && y == targetY) {
            return lastPath = new int[]{x, y, 0};
        }

        if (x < targetX) dir = 1;

        int dxT = Math.abs(x - targetX);
        long slopeH = (dxT != 0) ? (-(targetY - y) * 1000) / dxT : 0;

        int[] path1 = scanLine(false, x, y, slopeH, dir, dxT, 0);

        int dyT = Math.abs(y - targetY);
        // The sign of this slope picks the vertical direction inside scanLine, so swapping the
        // operands would flip the ray.
        long slopeV = (dyT != 0) ? (dir * (targetX - x) * 1000) / (y - targetY) : 0;

        int[] path2 = scanLine(true, x, y, slopeV, dir, dyT, (targetY - y > 0) ? -1 : 1);

        // Merge path1 and path2
        if (dyT < 8) {
            path1[0] += x;
        } else if (Math.abs(path1[0]) < Math.abs(path2[0])) {
            path1[0] += x;
        } else {
            path1[0] = path2[0] + x;
            path1[3] = 0;
        }

        // A near-vertical ray (dxT under 8) always takes y from the vertical scan.
        if (dxT < 8) {
            path1[1] = y - path2[1];
            path1[3] = 0;
        } else if (Math.abs(path1[1]) < Math.abs(path2[1])) {
            path1[1] = y - path1[1];
        } else {
            path1[1] = y - path2[1];
            path1[3] = 0;
        }

        path1[2] |= path2[2];
        lastPath = path1;

        // Check for sprite intersection along the traced path
        int dist = GameScreen.integerSqrt((x - path1[0]) * (x - path1[0]) + (y - path1[1]) * (y - path1[1]));

        GameObject[] sprites = findNearbySprites(x, y, dist, dir, spriteMask);
        int[] hit = findIntersection(sprites, slopeH * dir, x, y);

        if (lastHit != null) {
            path1[0] = hit[0];
            path1[1] = hit[1];
        }

        return lastPath;
    }

    // ------------------------------------------------------------------ scanLine
    /**
     * Steps a ray in tile-size increments from (px, py) until a solid tile or maxDist.
     * @param alongY    true = step along y (tile height), false = step along x (tile width)
     * @param px        start x
     * @param py        start y
     * @param slopeVal  slope as integer (divided by 1000 for actual slope)
     * @param stepDir   +1 = moving right, -1 = moving left
     * @param maxDist   maximum pixel distance to scan
     * @param axisFlag  vertical direction used when stepping y and slopeVal is 0
     * @return [dx, dy, hitFlag, 0] when stepping y, [dx, dy, hitFlag, 1] when stepping x
     */
    public int[] scanLine(boolean alongY, int px, int py, long slopeVal, int stepDir, int maxDist, int axisFlag) {
        int hit = 0;
        int step;

        if (alongY) {
            // Stepping y axis; the slope's sign picks the vertical direction
            if (slopeVal != 0) {
                // A non-zero slope decides the vertical direction by its sign; the axisFlag
                // argument is used only when the slope is 0.
                axisFlag = (slopeVal > 0) ? 1 : -1;
            }
            // Multiplying by stepDir and axisFlag turns the x drift so that it matches the chosen
            // vertical direction.
            slopeVal *= stepDir * axisFlag;
            int start;
            if (axisFlag == -1) {
                start = tileH - (py % tileH);
            } else {
                start = py % tileH;
            }

            for (step = start + 1; step <= maxDist && !isSolid(px + (int) ((step * slopeVal) / 1000), py - axisFlag * step); step += tileH) {
            }
        } else {
            // Stepping x axis
            int start;
            // The first step reaches the next tile border in the direction of travel. Example: px
            // = 37, tileW 16, moving right gives start 11, so the first probe is at 37 + 12 = 49.
            if (stepDir == 1) {
                start = tileW - (px % tileW);
            } else {
                start = px % tileW;
            }

            // Steps land one pixel past each tile border along x; y follows the slope, scaled down
            // by 1000.
            for (step = start + 1; step <= maxDist && !isSolid(px + stepDir * step, py - (int) ((step * slopeVal) / 1000)); step += tileW) {
            }
        }

        // Clamp to maxDist if no hit
        if (step > maxDist) {
            step = maxDist;
        } else {
            hit = 1;
        }

        if (alongY) {
            return new int[]{(int) ((step * slopeVal) / 1000), axisFlag * step, hit, 0};
        }
        return new int[]{step * stepDir, (int) ((step * slopeVal) / 1000), hit, 1};
    }

    // ------------------------------------------------------------------ slope
    /**
     * Computes integer slope (multiplied by 1000) for a normalised angle t.
     * @param t    normalised angle
     * @param type 0 = cubic/quadratic ratio; 1 = quadratic/cubic ratio
     */
    public long slope(int t, int type) {
        // Quadratic component: 100 - t*t/200, clamped positive or negative
        long quadComp = 100 - (t * t) / 200;
        // Within -142..142 the quadratic part is kept at least 1; outside that it is forced
        // negative, since 100 - t*t/200 crosses zero near 141.
        if (t >= -142 && t <= 142) {
            quadComp = (quadComp <= 0) ? 1 : quadComp;
        } else if (quadComp >= 0) {
            quadComp = -1;
        }

        // Cubic component: t - t*t*t/60000, clamped similarly
        long cubicComp = t - (t * t * t) / 60000;
        // Zero or sign-flipped cubic values are pushed to 1 inside 0 < t < 285 and to -1 outside
        // it, keeping each sign consistent with its angle range.
        if (t > 0 && t < 285) {
            cubicComp = (cubicComp <= 0) ? 1 : cubicComp;
        } else if (cubicComp >= 0) {
            cubicComp = -1;
        }

        // Pick numerator and denominator depending on type
        long numer = (type == 1) ? quadComp : cubicComp;
        long denom = (type == 1) ? cubicComp : quadComp;

        // Both components are forced non-zero above, so the division never divides by zero.
        // Example: t = 100, type 0 gives cubic 100 - 16 = 84 and quad 100 - 50 = 50, so 1000 * 84
        // / 50 = 1680.
        return (1000 * numer) / denom;
    }

    // ------------------------------------------------------------------ sortByFirst
    /**
     * Bubble-sort: rearranges array so that value[i][0] is in ascending order.
     * @param arr  2D array; sort is performed on element [n][0]
     * @param n     number of valid elements
     */
    public void sortByFirst(int[][] arr, int n) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            // Swaps whole rows, so column 1 (the object index) stays paired with its distance; n
            // of 0 or 1 leaves the array untouched.
            for (int i = 0; i < n - 1; i++) {
                if (arr[i][0] > arr[i + 1][0]) {
                    int[] tmp = arr[i];
                    arr[i] = arr[i + 1];
                    arr[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
    }

    // ------------------------------------------------------------------ findNearbySprites
    /**
     * Searches GameScreen.activeObjects for objects whose center is within maxDist + 1 pixels,
     * do not have flag bit 0 set, and pass the direction filter.
     *
     * @param px        reference x
     * @param py        reference y
     * @param maxDist   search radius (typically the hit distance from tile cast)
     * @param dirFilter -1 = only objects to the left (x <= px); 1 = only right
     * @param typeMask  bits of which at least one must be set in GameObject.flags
     * @return GameObject[] sorted by distance ascending
     */
    public GameObject[] findNearbySprites(int px, int py, int maxDist, int dirFilter, int typeMask) {
        int count = 0;

        for (int i = 0; i < GameScreen.activeCount; i++) {
            // Objects with flag bit 0 set are skipped, as are those sharing no bit with typeMask.
            if (GameScreen.activeObjects[i] == null || (GameScreen.activeObjects[i].flags & 1) != 0) continue;
            if ((GameScreen.activeObjects[i].flags & typeMask) == 0) continue;

            int[] bb = GameScreen.activeObjects[i].computeBounds();
            int cx = (bb[0] + bb[2]) >> 1;
            int cy = (bb[1] + bb[3]) >> 1;

            // With dirFilter -1 only objects at or left of px pass, with 1 only those at or right;
            // any other value lets every side through.
            if ((cx <= px || dirFilter != -1) && (cx >= px || dirFilter != 1)) {
                int tdx = cx - px;
                int tdy = cy - py;
                int distVal = GameScreen.integerSqrt(tdx * tdx + tdy * tdy);

                if (distVal <= maxDist + 1) {
                    // sortBuffer has 32 rows, so more than 32 matching objects overflow it with an
                    // ArrayIndexOutOfBoundsException.
                    sortBuffer[count][0] = distVal;
                    sortBuffer[count++][1] = i;
                }
            }
        }

        sortByFirst(sortBuffer, count);

        GameObject[] result = new GameObject[count];
        for (int i = 0; i < count; i++) {
            result[i] = GameScreen.activeObjects[sortBuffer[i][1]];
        }
        return result;
    }

    // ------------------------------------------------------------------ findIntersection
    /**
     * Tests a ray from (px, py) toward lastPath[0], lastPath[1] against a set of sprite bounding boxes.
     * Sets lastHit to the first intersected GameObject.
     * Returns [hitX, hitY, 2, 0] using fixed-point (>> 8) interpolation, or null if nothing is hit.
     *
     * @param objects  candidate GameObjects (sorted by distance, from findNearbySprites)
     * @param slopeVal  slope of the approach ray (passed but unused in segment test)
     * @param px        ray start x
     * @param py        ray start y
     */
    public int[] findIntersection(GameObject[] objects, long slopeVal, int px, int py) {
        // lastHit stays null when nothing is crossed; callers read it to decide whether to replace
        // their end point.
        lastHit = null;

        int rayStartX = px;
        int rayStartY = py;
        // The ray ends at the tile trace result, so lastPath must already hold the merged end
        // point before this runs.
        int rayEndX   = lastPath[0];
        int rayEndY   = lastPath[1];

        int dxR = rayEndX - rayStartX;
        int dyR = rayEndY - rayStartY;

        // Objects arrive sorted by distance, so the first segment crossed is the nearest hit and
        // the loop returns at once.
        for (int i = 0; i < objects.length; i++) {
            int[] bb = objects[i].computeBounds();

            // Determine segment: use horizontal or vertical line of bbox
            int segX0, segX1, segY0, segY1;
            // A box wider than it is tall is tested through its horizontal centre line, otherwise
            // through its vertical one, so one segment test stands in for the whole box.
            if (bb[2] - bb[0] >= bb[3] - bb[1]) {
                // wider than tall: horizontal center line
                segX0 = bb[0];
                segX1 = bb[2];
                segY0 = (bb[1] + bb[3]) >> 1;
                segY1 = (bb[1] + bb[3]) >> 1;
            } else {
                // taller than wide: vertical center line
                segX0 = (bb[0] + bb[2]) >> 1;
                segX1 = (bb[0] + bb[2]) >> 1;
                segY0 = bb[1];
                segY1 = bb[3];
            }

            int segDx = segX1 - segX0;
            int segDy = segY1 - segY0;
            int px0 = segX0 - rayStartX;
            int py0 = segY0 - rayStartY;

            int det = dyR * segDx - dxR * segDy;
            // Parallel ray and segment give det 0; skipping here also keeps the divisions below
            // from dividing by zero.
            if (det == 0) continue;

            // Fixed-point Cramer's rule: u, v in [0, 256]
            int u = (((dxR * py0 - dyR * px0) << 8) / det);
            int v = (((segDx * py0 - segDy * px0) << 8) / det);

            if (u >= 0 && u <= 256 && v >= 0 && v <= 256) {
                lastHit = objects[i];
                // Return intersection point using u parameter
                return new int[]{segX0 + ((u * segDx) >> 8), segY0 + ((u * segDy) >> 8), 2, 0};
            }
        }

        return null;
    }
}
