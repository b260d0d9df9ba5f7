/*
 * Runs one scripted, animated map entity whose behaviour is picked by `kind`. Positions are fixed
 * point with 8 fractional bits, so `posX >> 8` is a pixel. The constructor loads the first
 * animation frame, and `configure` sets per-kind state and queues a first script into a ring
 * buffer. Each tick `update` calls `stepScript` until it makes no more progress; `stepScript`
 * rebuilds `activeFlags` through `refreshConditions`, tests the condition blocks of the current
 * phase and runs matching opcode bodies through `executeOpcode`. After the scripts, `update`
 * applies velocity and kind rules, and `render` picks a frame variant before `drawSprite` draws;
 * the `animFrames` banks, the grid size and scratch statics are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameObject {
    /**
     * Source of all frame data and drawing; when it is null the animation and drawing helpers
     * return early.
     */
    public Tile sprite;
    /**
     * Fixed point with 8 fractional bits, like `posY`: a value of 10240 is pixel 40. Moving it
     * without `setPosition` or clearing `boundsValid` leaves `computeBounds` returning the old
     * box.
     */
    public int posX;
    public int posY;
    /**
     * Pixel size of the current frame, taken from `frameBounds` when the sprite has flag 0x200 and
     * from the sprite's base size otherwise.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Signed origin of the current frame, read from bytes 3 and 4 of its record; drawing and
     * bounds subtract it from the position, or measure it from the far edge when mirrored.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Index into the sprite's `animStart` and `animLength`; `setAnimation` restarts the frame
     * counters only when it changes.
     */
    public int animation;
    public int frameIndex;
    /**
     * Byte offset of the current 5-byte frame record in `sprite.animRecords`; `advanceFrame` reads
     * the frame delay at offset 2 from it.
     */
    public int stepOffset;
    /**
     * Grows by `speed` on each `advanceFrame` call; the frame advances once it reaches the
     * record's delay.
     */
    public int frameTimer;
    /**
     * Top three bits (mask 0xE0) of the record's second byte; bits 0x40 and 0x80 are XORed with
     * the same bits of `flags` when drawing.
     */
    public int baseFlags;
    /**
     * Tile number of the current frame, up to 13 bits wide.
     */
    public int frameTile;
    public int speed;
    /**
     * Bit field shared by many rules: 0x80 faces right (opcode 2 moves toward +x when set) and
     * mirrors drawing and bounds, 0x40 flips vertically, 0x20 hides the sprite, 0x8 follows the
     * tile under the feet, and 0x1 (called down here) stops most per-kind rules. Other bits are
     * per kind.
     */
    public int flags;
    /**
     * Scratch written by `advanceFrame` with the current record's delay and shared by every
     * instance.
     */
    public static int currentDelay;
    /**
     * Counts wraps of `frameIndex` past the animation's end; script phase 1, the kind 42 effects
     * and the alert markers wait for it to turn positive.
     */
    public int loopCount;
    /**
     * Pixel box as left, top, right, bottom; `computeBounds` returns this same array, so holders
     * of it see later updates.
     */
    public int[] bounds;
    /**
     * While true `computeBounds` returns `bounds` untouched; `setBox` and kinds 10 and 50 set it
     * so their hand-made boxes survive until the position changes.
     */
    public boolean boundsValid;
    public int variant;
    public int kind;
    /**
     * Twelve general slots whose meaning depends on `kind`: walk targets, counters, script
     * offsets, angles or line end points.
     */
    public int[] attributes;
    /**
     * For scripted kinds, condition arguments that overlap this mask are tested with
     * `checkConditions`, and a nonzero low nibble clears `pendingMask` at each phase start. Kinds
     * 11, 12 and 51 keep a script id here for `GameScreen.runScript` instead.
     */
    public int spriteMask;
    /**
     * Child objects; kind 1 uses slots 0 to 4, kinds 2 and 5 only slot 0.
     */
    public GameObject[] parts;
    /**
     * Scratch alias to a child, rewritten by `refreshConditions` and by opcodes 9 and 12 before
     * each use.
     */
    public GameObject partner;
    /**
     * For kinds 1 and 2 these two are per-tick x and y velocities in fixed point, added in
     * `update` and zeroed by `snapToGrid`; kind 11 keeps its timer reload value and kind 51 its
     * fuse count in `waitCounter`.
     */
    public int waitCounter;
    public int moveCounter;
    /**
     * Hit points for kinds 1 and 2, a countdown for kind 11 and the frame variant for kind 42.
     */
    public int timer;
    /**
     * Size of one map grid cell in pixels; movement, snapping and range checks are multiples of
     * it.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Scratch holding the combined flip bits passed to `drawFrame`.
     */
    public static int tempFlags;
    /**
     * Argument width per opcode: 1 reads one byte, 2 reads a little-endian 16-bit value, anything
     * else skips one byte. It covers opcodes 0 to 14, so a larger opcode byte throws.
     */
    public byte[] argSizeTable;
    /**
     * Argument width in bytes for condition types 0 to 4; type 0 reads nothing and leaves the
     * previous `arg` in place.
     */
    public byte[] argLengthTable;
    /**
     * Direction keys released since the current phase began, collected by kind 1's
     * `refreshConditions`; pressing one of them again sets condition bit 0x40.
     */
    public int pendingMask;
    /**
     * Script banks indexed by bank, script and byte; `configure` points `scripts` at one bank
     * chosen by kind and `GameScreen.stageIndex`.
     */
    public static byte[][][] animFrames;
    /**
     * Written by `queueScript` at `scriptWrite` and read at `scriptStart`; the queue is empty when
     * the two offsets are equal.
     */
    public byte[] scriptBuffer;
    /**
     * Even offsets 0 to 60 into `scriptBuffer`; each wraps to 0 once it passes 60, giving 31 entry
     * slots.
     */
    public int scriptStart;
    public int scriptWrite;
    public byte[][] scripts;
    /**
     * Script now running, or null when idle; clearing it makes the next `stepScript` start the
     * queue head.
     */
    public byte[] script;
    /**
     * Offset of the current phase header within `script`.
     */
    public int scriptPos;
    /**
     * Passes made through the current phase, compared with the argument of condition type 1.
     */
    public int scriptStep;
    /**
     * Header mask of the current phase; `refreshConditions` runs a costly scan or trace only when
     * its bit is set here.
     */
    public long condFlags;
    /**
     * Condition bits found true for the current pass; condition types 2 to 4 test script arguments
     * against it.
     */
    public long activeFlags;

    public GameObject( Tile sprite, int kind, int[] cfg, int groupId ) {
        // Added to `frameTimer` per `advanceFrame` call, so a record delay of 10 holds a frame for
        // four calls (3, 6, 9, 12).
        speed = 3;
        bounds = new int[4];
        attributes = new int[12];
        argSizeTable = new byte[]{ 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1 };
        argLengthTable = new byte[]{ 0, 1, 1, 2, 4 };
        this.sprite = sprite;
        // Runs with `animation` 0 before `configure`, so kinds that call `setAnimation` replace
        // this frame.
        loadFrame();
        // ring buffer of queued scripts, two bytes each: script index and phase
        scriptBuffer = new byte[62];
        // Kind -1 builds a bare sprite holder that the caller configures later, as `aim` and event
        // 2 handling do.
        if( kind != -1 ) {
            configure( kind, cfg );
        }
        // A group id of -1 leaves the object unregistered, and the caller must register it itself
        // if needed.
        if( groupId != -1 ) {
            GameScreen.registerObject( this, groupId );
        }
    }

    /**
     * Stores `kind` and applies per-kind setup. `cfg` holds the variant in slot 0, a pixel
     * position in slots 1 and 2, extra flag bits in slot 3 and kind data from slot 4; kinds 9 and
     * 42 accept a null `cfg`, while the other kinds read its entries and need it.
     */
    public void configure( int kind, int[] cfg ) {
        this.kind = kind;
        if( cfg != null ) {
            // Pixels become fixed point here, so cfg values 40 and 25 give 10240 and 6400.
            setPosition( cfg[1] << 8, cfg[2] << 8 );
            variant = cfg[0];
        }
        if( kind == 1 ) {
            // Slot 0 is a companion sprite and slot 1 a line object of kind 9; slot 2 is filled by
            // opcode 9 with argument 4, slot 3 by `refreshConditions`, and slot 4 by the marker
            // spawned at the end of `refreshConditions`.
            parts = new GameObject[5];
            parts[0] = new GameObject( GameScreen.sprites[1], 0, null, -1 );
            parts[1] = new GameObject( GameScreen.sprites[10], 9, null, -1 );
            spriteMask = 0xF00F;
            // Flag 0x800 makes this object count as a hit for the line traces of other kinds,
            // which test `lastHit.flags & 0x800`.
            flags |= 0x100 | cfg[3] | 0x800;
            parts[0].flags |= 0x1;
            scripts = GameObject.animFrames[0];
            queueScript( cfg[4] );
            // Snapping puts the feet on the bottom pixel row of their cell, and `moveUpUntilFree`
            // then lifts them out of any solid tile.
            snapToGrid();
            moveUpUntilFree();
            // `timer` is kind 1's hit points; `applyDamage` subtracts damage from it.
            timer = 60;
            // Attribute 5 is a count that `aim` lowers on each shot and opcode 9 with argument 7
            // refills to 7 from attribute 6; attribute 7 is the meter `update` drains and refills
            // between -1 and 120.
            setAttribute( 5, 0x7 );
            setAttribute( 6, 0x5 );
            setAttribute( 7, 0x78 );
        }
        if( kind == 2 ) {
            parts = new GameObject[1];
            // Attributes 0 to 4 become offsets that `executeOpcode` adds when a script queues the
            // matching row of `guardScripts`.
            for( int i = 0; i <= 4; ++i ) {
                setAttribute( i, cfg[4 + i] );
            }
            // Flag 0x1000 makes this object visible to the scans of kind 1 and of other kind 2
            // objects; `update` clears it while attribute 5 equals 5.
            spriteMask = 0xF000;
            flags = (0x1000 | cfg[3]);
            scripts = GameObject.animFrames[1 + GameScreen.stageIndex];
            queueScript( GameScreen.guardScripts[0][GameScreen.stageIndex] + getAttribute( 0 ) );
            snapToGrid();
            setAttribute( 9, cfg[3] );
            // Attribute 5 holds a state that opcode 14 rewrites and opcode 10 with argument 3
            // reads as a walk target choice 1 to 3.
            if( variant == 8 ) {
                setAttribute( 5, -1 );
            } else {
                setAttribute( 5, 0 );
            }
            // Walk targets for attribute 5 values 1, 2 and 3: home, then home plus cfg 9 or cfg 10
            // cells. With `cellWidth` 16 and cfg 9 of 3, attribute 7 is `posX` plus 12288, 48
            // pixels to the right.
            setAttribute( 6, posX );
            setAttribute( 7, posX + cfg[9] * GameObject.cellWidth * 256 );
            setAttribute( 8, posX + cfg[10] * GameObject.cellWidth * 256 );
            // With 3 hit points, one positive hit of damage 1 removes 2 or 3 of them in
            // `applyDamage`.
            timer = 3;
        }
        if( kind == 5 ) {
            parts = new GameObject[1];
            // The kind 9 child draws a line for this object; it is registered in group 1, and its
            // two colour attributes replace the ones kind 9 sets.
            parts[0] = new GameObject( GameScreen.sprites[10], 9, null, 1 );
            parts[0].setAttribute( 5, 11468800 );
            parts[0].setAttribute( 6, 5767168 );
            setAttribute( 0, cfg[4] );
            setAttribute( 1, cfg[5] );
            setAttribute( 2, cfg[6] );
            scripts = GameObject.animFrames[19 + GameScreen.stageIndex];
            queueScript( GameScreen.sentryScripts[GameScreen.stageIndex] + getAttribute( 0 ) );
            snapToGrid();
            // Same rule as `updateTileFlag`: bit 0 of the tile under the feet sets flag 0x8, and a
            // tile of -1 counts as clear.
            int tile = GameScreen.level.tileAt( posX >> 8, posY >> 8 );
            if( tile != -1 && ( tile & 0x1 ) != 0x0 ) {
                flags |= 0x8;
            } else {
                flags &= 0xFFFFFFF7;
            }
        }
        if( kind == 9 ) {
            // Attributes 5 and 6 are the two line colours that `render` picks between by bit 0 of
            // attribute 0.
            setAttribute( 5, 16711680 );
            setAttribute( 6, 11010048 );
            setAnimation( 1 );
        }
        if( kind == 10 ) {
            // A trigger area: 0x20 hides the sprite and attributes 0 and 1 give width and height
            // in pixels, so a width of 32 at pixel x 100 spans 100 to 132. Setting `boundsValid`
            // keeps `computeBounds` from replacing this box.
            flags = (0x20 | cfg[3]);
            setAttribute( 0, cfg[4] );
            setAttribute( 1, cfg[5] );
            setAttribute( 2, cfg[6] );
            setBound( 0, posX >> 8 );
            setBound( 1, posY >> 8 );
            setBound( 2, ( posX >> 8 ) + getAttribute( 0 ) );
            setBound( 3, ( posY >> 8 ) + getAttribute( 1 ) );
            boundsValid = true;
        }
        if( kind == 11 ) {
            // A countdown trigger: cfg 1 is both the x position and the tick count, kept in
            // `waitCounter` for reloads, and cfg 2 is the script id run when it expires.
            flags = (0x21 | cfg[3]);
            timer = (waitCounter = cfg[1]);
            spriteMask = cfg[2];
        }
        if( kind == 12 ) {
            // Runs the script in `spriteMask` when `GameScreen.overloaded` arms it; the rules are
            // in `update`.
            flags = (0x21 | cfg[3]);
            spriteMask = cfg[4];
        }
        if( kind == 42 ) {
            flags |= 0x100;
        }
        if( kind == 50 ) {
            // Same area as kind 10 plus flag 0x2000, which `aim` reads for its hit volume; this
            // kind fires from `applyDamage` rather than from `update`.
            flags = (0x2020 | cfg[3]);
            setAttribute( 0, cfg[4] );
            setAttribute( 1, cfg[5] );
            setAttribute( 2, cfg[6] );
            setBound( 0, posX >> 8 );
            setBound( 1, posY >> 8 );
            setBound( 2, ( posX >> 8 ) + getAttribute( 0 ) );
            setBound( 3, ( posY >> 8 ) + getAttribute( 1 ) );
            boundsValid = true;
        }
        if( kind == 51 ) {
            // A fused object whose `spriteMask` holds the script run when it explodes; `update`
            // lights the fuse on contact.
            flags |= (0x2000 | cfg[3]);
            spriteMask = cfg[4];
            setAnimation( 4 );
            snapToGrid();
            updateTileFlag();
        }
        if( kind == 52 ) {
            flags |= (0x2000 | cfg[3]);
            // Attribute 3 offsets the turret script in opcode 1, attribute 5 names the script run
            // on hit, and attribute 1 feeds the trace angle in `refreshConditions`.
            setAttribute( 3, cfg[4] );
            setAttribute( 4, cfg[5] );
            setAttribute( 5, cfg[6] );
            scripts = GameObject.animFrames[7 + GameScreen.stageIndex];
            queueScript( GameScreen.turretScripts[GameScreen.stageIndex] + getAttribute( 3 ) );
            snapToGrid();
            updateTileFlag();
        }
        if( kind == 53 ) {
            flags |= (0x2000 | cfg[3]);
            // Attribute 0 offsets the camera script in opcode 1, attribute 1 names the script
            // event 3 runs, and attribute 2 the one run on hit.
            setAttribute( 0, cfg[4] );
            setAttribute( 1, cfg[5] );
            setAttribute( 2, cfg[6] );
            scripts = GameObject.animFrames[13 + GameScreen.stageIndex];
            queueScript( GameScreen.cameraScripts[GameScreen.stageIndex] + getAttribute( 0 ) );
            snapToGrid();
            updateTileFlag();
        }
    }

    /**
     * Sets flag 0x8 when the tile under the feet has bit 0 set and clears it for an empty (-1) or
     * even tile; `render` then calls `setFrame(1)` or `setFrame(0)`.
     */
    private void updateTileFlag() {
        int tile = GameScreen.level.tileAt( posX >> 8, posY >> 8 );
        if( tile != -1 && ( tile & 0x1 ) != 0x0 ) {
            flags |= 0x8;
        } else {
            flags &= 0xFFFFFFF7;
        }
    }

    /**
     * Decodes the 5-byte record of the current frame, returning early when the sprite, its
     * records, the animation's frames or its cell sizes are missing. A `frameIndex` past the end
     * wraps to 0 and counts a loop, so a 4-frame animation at index 4 shows frame 0 with
     * `loopCount` raised by one.
     */
    public void loadFrame() {
        if( sprite == null ) {
            return;
        }
        if( sprite.animRecords == null ) {
            return;
        }
        if( sprite.animRecords.length == 0 ) {
            return;
        }
        if( ( sprite.animLength[animation] & 0xFF ) == 0x0 ) {
            return;
        }
        if( sprite.cellSizes == null ) {
            return;
        }
        boundsValid = false;
        if( frameIndex >= ( sprite.animLength[animation] & 0xFF ) ) {
            frameIndex = 0;
            ++loopCount;
        }

        // `frameTile` briefly holds the record number; times 5 gives that record's byte offset.
        frameTile = sprite.animStart[animation] + frameIndex;
        stepOffset = frameTile * 5;
        // Bytes 0 and 1 form a 13-bit tile number: bytes 0x34 and 0x21 give 0x34 + (0x01 << 8) =
        // 308, and the 0x20 left in byte 1 goes to `baseFlags`.
        frameTile = ( ( sprite.animRecords[stepOffset] & 0xFF ) + ( ( sprite.animRecords[stepOffset + 1] & 0x1F ) << 8 ) );
        // Record bytes are signed, so origins range from -128 to 127.
        offsetX = sprite.animRecords[stepOffset + 3];
        offsetY = sprite.animRecords[stepOffset + 4];
        baseFlags = ( sprite.animRecords[stepOffset + 1] & 0xE0 );
        if( ( sprite.flags & 0x200L ) != 0x0L ) {
            frameWidth = ( sprite.frameBounds[frameTile * 2] & 0xFF );
            frameHeight = ( sprite.frameBounds[frameTile * 2 + 1] & 0xFF );
        } else {
            frameWidth = sprite.baseWidth;
            frameHeight = sprite.baseHeight;
        }
    }

    /**
     * An index beyond `animStart` falls back to 0. Asking again for the running animation keeps
     * its frame and timer, which is why opcode 0 sets `animation` to -1 first.
     */
    public void setAnimation( int index ) {
        if( sprite == null ) {
            return;
        }
        if( index >= sprite.animStart.length ) {
            index = 0;
        }
        if( index != animation ) {
            frameTimer = (frameIndex = (loopCount = 0));
        }
        animation = index;
        loadFrame();
    }

    /**
     * A record delay of 0 freezes the frame. The timer resets to 0 instead of keeping the excess,
     * so with `speed` 3 and delay 10 each frame lasts four calls.
     */
    public void advanceFrame() {
        if( sprite == null ) {
            return;
        }
        if( sprite.animRecords == null ) {
            return;
        }
        if( sprite.animRecords.length == 0 ) {
            return;
        }
        GameObject.currentDelay = sprite.animRecords[stepOffset + 2] & 0xFF;
        if( GameObject.currentDelay == 0 ) {
            return;
        }
        frameTimer += speed;
        if( frameTimer < GameObject.currentDelay ) {
            return;
        }
        frameTimer = 0;
        ++frameIndex;
        loadFrame();
    }

    /**
     * Flag 0x20 skips drawing. The flip bits are the record's XOR the object's, so a frame stored
     * mirrored is drawn unmirrored when the object faces right. Mirrored, the origin is measured
     * from the right edge: at pixel 100, camera 40, width 24 and origin 8, x is 52 normally and 44
     * mirrored.
     */
    public void drawSprite( int cameraX, int cameraY ) {
        if( ( flags & 0x20 ) != 0x0 ) {
            return;
        }

        GameObject.tempFlags = ( ( baseFlags & 0xC0 ) ^ ( flags & 0xC0 ) );
        int drawX = ( posX >> 8 ) - ( cameraX >> 8 ) - ( ( flags & 0x80 ) == 0x0 ? offsetX : ( frameWidth - offsetX ) );
        int drawY = ( posY >> 8 ) - ( cameraY >> 8 );
        // The frame is drawn with its origin at the feet, so `posY` marks the anchor row rather
        // than the frame's top.
        int originY = ( ( flags & 0x40 ) == 0x0 ) ? offsetY : ( frameHeight - offsetY );
        sprite.drawFrame( frameTile, drawX, drawY - originY, GameObject.tempFlags );
    }

    /**
     * Mirrors the box the same way `drawSprite` places the frame: at pixel 100 with origin 8 and
     * width 24 it spans 92 to 116, or 84 to 108 with flag 0x80. The same array comes back each
     * time and stays valid until `setPosition`, `snapToGrid`, a frame change or a moving opcode
     * clears `boundsValid`.
     */
    public int[] computeBounds() {
        if( boundsValid ) {
            return bounds;
        }
        boundsValid = true;
        if( ( flags & 0x80 ) == 0x0 ) {
            setBound( 0, ( posX >> 8 ) - offsetX );
            setBound( 2, ( posX >> 8 ) - offsetX + frameWidth );
        } else {
            setBound( 0, ( posX >> 8 ) + offsetX - frameWidth );
            setBound( 2, ( posX >> 8 ) + offsetX );
        }
        if( ( flags & 0x40 ) == 0x0 ) {
            setBound( 1, ( posY >> 8 ) - offsetY );
            setBound( 3, ( posY >> 8 ) - offsetY + frameHeight );
        } else {
            setBound( 1, ( posY >> 8 ) + offsetY - frameHeight );
            setBound( 3, ( posY >> 8 ) + offsetY );
        }
        return bounds;
    }

    /**
     * Applies `damage` from a source at `sourceX`. The meaning of negative values depends on
     * the kind.
     */
    public GameObject applyDamage( int damage, int sourceX, int sourceY ) {
        GameObject spawned = null;
        // Damage effects per kind; kinds without a case ignore the call.
        switch( kind ) {
            case 1: {
                int random = GameScreen.random.nextInt();
                // A hit on an object already at or below zero still lowers `timer` but does not
                // rerun the death sequence.
                boolean alreadyDead = timer <= 0;
                int[] box = computeBounds();
                int hitY = ( ( box[1] + box[3] << 7 ) - Math.abs( random ) % ( frameHeight << 7 ) );
                GameScreen.noOpEvent( 1000, 100 );
                timer -= damage;
                // While `GameScreen.stats[1]` is nonzero hit points go back to 60 after every hit,
                // so the death branch cannot run.
                if( GameScreen.stats[1] != 0x0 ) {
                    timer = 60;
                }
                if( !alreadyDead ) {
                    if( timer <= 0 ) {
                        // An object held in slot 2 is let go first through opcode 9 with argument
                        // 4.
                        if( parts[2] != null ) {
                            executeOpcode( 9, 4 );
                        }
                        parts[0].flags |= 0x20;
                        parts[1].flags |= 0x20;
                        flags |= 0x1;
                        // Clearing `script` and rewinding `scriptWrite` to `scriptStart` empties
                        // the queue, so the death script queued next runs first.
                        script = null;
                        scriptWrite = scriptStart;
                        // For animations 53, 110 and 90 the object moves one cell against its
                        // facing and two cells down (`cellHeight << 9`), gets a velocity of half a
                        // cell per tick in y and queues script 90; other deaths queue 108 with
                        // flag 0x20000 or 109 without.
                        if( animation != 53 && animation != 110 && animation != 90 ) {
                            if( ( flags & 0x20000 ) != 0x0 ) {
                                queueScript( 108 );
                            } else {
                                queueScript( 109 );
                            }
                        } else {
                            posX += ( ( ( flags & 0x80 ) == 0x0 ) ? 256 : -256 ) * GameObject.cellWidth;
                            posY += ( GameObject.cellHeight << 9 );
                            moveCounter = ( GameObject.cellHeight << 7 );
                            boundsValid = false;
                            queueScript( 90 );
                        }
                        GameScreen.runScript( 1001, this );
                    } else {
                        // A survivable hit sets 0x2, which `refreshConditions` turns into
                        // condition bit 0x20 once.
                        flags |= 0x2;
                    }
                }
                break;
            }
            case 2: {
                // Positive damage costs double, plus once more during animation 61 or when
                // attribute 5 is not 3, 4 or -1; damage 1 on 3 hit points leaves 1 or 0. Negative
                // damage from opcode 9 adds hit points instead.
                timer -= damage << 1;
                if( animation == 61 || ( ( getAttribute( 5 ) != 4 && getAttribute( 5 ) != -1 && getAttribute( 5 ) != 3 ) ) ) {
                    timer -= damage;
                }
                // Negative damage knocks the object down: on an object that was up it sets 0x8000,
                // counts `counters[2]` and raises `gaugeBase`; on one already down it clears
                // 0x8000.
                if( damage < 0 ) {
                    if( ( flags & 0x1 ) == 0x0 ) {
                        flags |= 0x8000;
                        GameScreen.counters[2]++;
                        GameScreen.gaugeBase += ( GameScreen.gaugeIncrements[GameScreen.stageIndex] >> GameScreen.knockOutAlarmShift[GameScreen.stageIndex] );
                    } else {
                        flags &= 0xFFFF7FFF;
                    }
                    script = null;
                    scriptWrite = scriptStart;
                    // In each pair the lower script (46 or 23) is picked when the source lies
                    // ahead of the facing direction and the higher one when it lies behind; -2
                    // uses 46/47 and other values 23/24.
                    if( damage == -2 ) {
                        if( ( flags & 0x80 ) != 0x0 ) {
                            queueScript( ( sourceX > posX ) ? 46 : 47 );
                        } else {
                            queueScript( ( sourceX < posX ) ? 46 : 47 );
                        }
                    } else if( ( flags & 0x80 ) != 0x0 ) {
                        queueScript( ( sourceX > posX ) ? 23 : 24 );
                    } else {
                        queueScript( ( sourceX < posX ) ? 23 : 24 );
                    }
                    flags |= 0x1;
                    // The marker in slot 0 is unregistered and dropped.
                    if( parts[0] != null ) {
                        GameScreen.unregisterObject( parts[0] );
                        parts[0] = null;
                    }
                } else if( ( ( flags & 0x1 ) == 0x0 || damage >= 5 ) && timer <= 0 ) {
                    if( ( flags & 0x8000 ) != 0x0 ) {
                        GameScreen.counters[2]--;
                    }
                    GameScreen.counters[3]++;
                    GameScreen.gaugeBase += ( GameScreen.gaugeIncrements[GameScreen.stageIndex] >> GameScreen.killAlarmShift[GameScreen.stageIndex] );
                    if( parts[0] != null ) {
                        GameScreen.unregisterObject( parts[0] );
                        parts[0] = null;
                    }
                    snapToGrid();
                    script = null;
                    scriptWrite = scriptStart;
                    if( ( flags & 0x80 ) != 0x0 ) {
                        queueScript( ( sourceX > posX ) ? 23 : 24 );
                    } else {
                        queueScript( ( sourceX < posX ) ? 23 : 24 );
                    }
                    flags |= 0x1;
                } else if( ( flags & 0x1 ) == 0x0 ) {
                    script = null;
                    scriptWrite = scriptStart;
                    queueScript( 21 );
                    queueScript( 22 );
                    if( getAttribute( 5 ) == 4 ) {
                        executeOpcode( 1, GameScreen.guardScripts[4][GameScreen.stageIndex] );
                    } else {
                        executeOpcode( 1, GameScreen.guardScripts[3][GameScreen.stageIndex] );
                    }
                }
                // Bits 0x8000, 0x400 and 0x200 are cleared on every call for this kind, whichever
                // branch ran.
                flags &= 0xFFFF79FF;
                break;
            }
            case 50: {
                // Runs the script named by attribute 2 and removes the object at once.
                GameScreen.runScript( getAttribute( 2 ), this );
                GameScreen.unregisterObject( this );
                break;
            }
            case 51: {
                // The first hit starts the fuse at 1 and `update` adds 1 per tick, exploding when
                // it passes 5, five ticks later. Damage below 5 sets it to 5 at once, so the next
                // increment in `update` explodes it.
                if( waitCounter == 0 ) {
                    ++waitCounter;
                }
                if( damage < 5 ) {
                    waitCounter = 5;
                    break;
                }
                break;
            }
            case 52: {
                // Runs the hit script from attribute 5, then replaces all queued work with script
                // 0 and sets 0x1 and 0x8000.
                GameScreen.runScript( getAttribute( 5 ), this );
                script = null;
                scriptWrite = scriptStart;
                queueScript( 0 );
                flags |= 0x8001;
                break;
            }
            case 53: {
                GameScreen.runScript( getAttribute( 2 ), this );
                script = null;
                scriptWrite = scriptStart;
                queueScript( 0 );
                flags |= 0x8001;
                break;
            }
            default:
                break;
        }
        if( spawned != null ) {
            GameScreen.registerObject( spawned, 1 );
        }
        return spawned;
    }

    /**
     * One tick: runs scripts until `stepScript` makes no progress, then applies the kind rules.
     * Kinds 1 and 2 sample the tile before the scripts move them, so entering a new tile class is
     * seen.
     */
    public void update() {
        int prevTile = 0;
        GameObject spawned = null;
        if( kind == 1 || kind == 2 ) {
            prevTile = GameScreen.level.tileAt( posX >> 8, posY >> 8 );
        }
        // Each true result means a script started, ended or changed phase, so several phases can
        // finish in one tick; the loop stops when a phase waits or the queue is empty.
        while( stepScript() ) {
        }
        switch( kind ) {
            case 1: {
                // The velocities set by opcodes 4 and 5 are applied here, after the scripts have
                // run.
                setPosition( posX + waitCounter, posY + moveCounter );
                int[] box = computeBounds();
                int tile = GameScreen.level.tileAt( box[0] + box[2] >> 1, posY >> 8 );
                // Low nibbles 10 and 11 (`& 0xE == 0xA`) form one tile class; entering it from
                // another class raises alarm 2 once rather than every tick.
                if( ( prevTile & 0xE ) != 0xA && ( tile & 0xE ) == 0xA ) {
                    GameScreen.raiseAlarm( this, 2 );
                }
                // Attribute 7 drains by 1 per tick in that class while 0x20000 is set; from 120
                // the first hit point is lost on the 121st tick, and one more each tick while it
                // stays clamped at -1. Elsewhere it refills by 2 up to 120.
                if( ( tile & 0xE ) == 0xA && ( flags & 0x20000 ) != 0x0 ) {
                    addAttribute( 7, -1 );
                    if( getAttribute( 7 ) < 0 ) {
                        setAttribute( 7, -1 );
                        --timer;
                    }
                } else {
                    addAttribute( 7, 2 );
                    if( getAttribute( 7 ) > 120 ) {
                        setAttribute( 7, 120 );
                    }
                }
                // Setting 1 first lets `applyDamage` see a living object, so its 1 damage runs the
                // death branch.
                if( timer <= 0 && ( flags & 0x1 ) == 0x0 && GameScreen.subState == 0 ) {
                    timer = 1;
                    applyDamage( 1, posX, posY );
                    GameScreen.runScript( 1001, this );
                }
                // Tiles with low nibble 9 leave flag 0x8 as it was; otherwise bit 0 of the tile or
                // attribute 4 equal to 1 sets it, and flag 0x80000 from opcode 14 forces it
                // afterwards.
                if( ( tile & 0xF ) != 0x9 ) {
                    if( ( tile != -1 && ( tile & 0x1 ) != 0x0 ) || getAttribute( 4 ) == 1 ) {
                        flags |= 0x8;
                    } else {
                        flags &= 0xFFFFFFF7;
                    }
                }
                if( ( flags & 0x80000 ) != 0x0 ) {
                    flags |= 0x8;
                }
                // While aiming (0x200), attribute 1 is a turning speed clamped to ±2048 and
                // attribute 0 an angle in 8.8 form clamped to ±100 before and after the speed is
                // added. Attribute 2 holds last tick's speed; when no opcode 7 changed it, the
                // speed halves, so 1024 decays to 512, 256 and on.
                if( ( flags & 0x200 ) != 0x0 ) {
                    // The line child's attribute 0 counts ticks spent aiming from -4, and `render`
                    // only shows the line once it is positive.
                    parts[1].addAttribute( 0, 1 );
                    if( Math.abs( attributes[1] ) > 2048 ) {
                        attributes[1] = 2048 * ( ( attributes[1] >= 0 ) ? 1 : -1 );
                    }
                    if( Math.abs( attributes[0] ) >> 8 > 100 ) {
                        attributes[0] = 100 * ( ( attributes[0] >= 0 ) ? 1 : -1 ) << 8;
                    }
                    attributes[0] += attributes[1];
                    if( Math.abs( attributes[0] ) >> 8 > 100 ) {
                        attributes[0] = 100 * ( ( attributes[0] >= 0 ) ? 1 : -1 ) << 8;
                    }
                    if( attributes[1] == attributes[2] ) {
                        attributes[1] >>= 1;
                    }
                    attributes[2] = attributes[1];
                    // The line starts 2 pixels ahead of the feet, 14 pixels up during animations
                    // 27 to 40 and 21 otherwise.
                    parts[1].attributes[1] = ( posX >> 8 ) + ( ( ( flags & 0x80 ) != 0x0 ) ? 2 : -2 );
                    if( animation >= 27 && animation <= 40 ) {
                        parts[1].attributes[2] = ( posY >> 8 ) - 14;
                    } else {
                        parts[1].attributes[2] = ( posY >> 8 ) - 21;
                    }
                } else {
                    // Outside aiming both children are hidden.
                    parts[0].flags |= 0x20;
                    parts[1].flags |= 0x20;
                }
                if( GameScreen.stats[1] != 0x0 ) {
                    timer = 60;
                }
                break;
            }
            case 2: {
                setPosition( posX + waitCounter, posY + moveCounter );
                // A downed object records in 0x100 whether a script is still running.
                if( ( flags & 0x1 ) != 0x0 ) {
                    if( script != null ) {
                        flags |= 0x100;
                    } else {
                        flags &= 0xFFFFFEFF;
                    }
                }
                // `(flags & 0xD) == 0x5` holds when bits 0x1 and 0x4 are set and 0x8 is clear. The
                // scan then takes objects flagged 0x1000 but neither 0x1 nor 0x10000 that this
                // object stands in front of, and traces from one cell above these feet to 10
                // pixels short of each; a reported hit raises alarm 3 and spawns one marker.
                if( ( flags & 0xD ) == 0x5 ) {
                    for( int i = 0; i < GameScreen.activeCount; ++i ) {
                        GameObject other = GameScreen.activeObjects[i];
                        if( other != null && ( other.flags & 0x10001 ) == 0x0 && ( other.flags & 0x1000 ) != 0x0 && ( ( ( other.flags & 0x80 ) != 0x0 || posX <= other.posX ) && ( ( other.flags & 0x80 ) == 0x0 || posX >= other.posX ) ) ) {
                            int[] otherBox = other.computeBounds();
                            GameScreen.level.traceLine( posX >> 8, ( posY >> 8 ) - GameObject.cellHeight, ( other.posX >> 8 ) + ( ( posX > other.posX ) ? -10 : 10 ), ( otherBox[1] + otherBox[3] >> 1 ) + ( -other.frameHeight >> 2 ), 4096 );
                            if( MapView.lastHit != null ) {
                                if( !GameScreen.overloaded && GameScreen.musicEnabled && parts[0] == null ) {
                                    parts[0] = new GameObject( GameScreen.sprites[5], 42, null, 1 );
                                    parts[0].setAnimation( 5 );
                                    parts[0].setPosition( posX, bounds[1] << 8 );
                                }
                                GameScreen.raiseAlarm( this, 3 );
                            }
                        }
                    }
                }
                // Attribute 5 equal to 5 removes 0x1000 and so hides this object from the scans
                // that look for that flag.
                if( getAttribute( 5 ) == 5 ) {
                    flags &= 0xFFFFEFFF;
                } else {
                    flags |= 0x1000;
                }
                int[] box = computeBounds();
                int tile = GameScreen.level.tileAt( box[0] + box[2] >> 1, posY >> 8 );
                if( ( prevTile & 0xE ) != 0xA && ( tile & 0xE ) == 0xA ) {
                    GameScreen.raiseAlarm( this, 2 );
                }
                if( ( tile & 0xF ) != 0x9 ) {
                    if( tile == -1 || ( tile & 0x1 ) == 0x0 ) {
                        flags &= 0xFFFFFFF7;
                    } else {
                        flags |= 0x8;
                    }
                }
                // The rest applies only while aiming (0x200); with 0x400 as well, the shot is
                // fired this tick.
                if( ( flags & 0x200 ) == 0x0 ) {
                    break;
                }
                if( ( flags & 0x400 ) != 0x0 ) {
                    GameScreen.playSound( 0, 1, 100, 0 );
                    GameObject lastHit = MapView.lastHit;
                    // Damage 20 goes to the object the last line trace hit, if it carries flag
                    // 0x800.
                    if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                        lastHit.applyDamage( 20, posX, posY );
                    }
                    spawned = null;
                    // Each firing and aiming pose is a triple of up, level and down, picked by
                    // comparing the player's pixel height with ±3 cells. With `cellHeight` 16 a
                    // player 50 pixels higher gives -50 <= -48, so the first pose of the triple.
                    if( animation >= 11 && animation <= 13 ) {
                        if( GameScreen.player.posY - posY >> 8 <= -GameObject.cellHeight * 3 ) {
                            setAnimation( 11 );
                            break;
                        }
                        if( GameScreen.player.posY - posY >> 8 >= GameObject.cellHeight * 3 ) {
                            setAnimation( 13 );
                            break;
                        }
                        setAnimation( 12 );
                        break;
                    } else if( animation >= 5 && animation <= 7 ) {
                        if( GameScreen.player.posY - posY >> 8 <= -GameObject.cellHeight * 3 ) {
                            setAnimation( 5 );
                            break;
                        }
                        if( GameScreen.player.posY - posY >> 8 >= GameObject.cellHeight * 3 ) {
                            setAnimation( 7 );
                            break;
                        }
                        setAnimation( 6 );
                        break;
                    }
                    break;
                }
                // Without 0x400 the same choice is made among the non-firing triples 8 to 10 and 2
                // to 4.
                if( animation >= 8 && animation <= 10 ) {
                    if( GameScreen.player.posY - posY >> 8 <= -GameObject.cellHeight * 3 ) {
                        setAnimation( 8 );
                        break;
                    }
                    if( GameScreen.player.posY - posY >> 8 >= GameObject.cellHeight * 3 ) {
                        setAnimation( 10 );
                        break;
                    }
                    setAnimation( 9 );
                    break;
                } else if( animation >= 2 && animation <= 4 ) {
                    if( GameScreen.player.posY - posY >> 8 <= -GameObject.cellHeight * 3 ) {
                        setAnimation( 2 );
                        break;
                    }
                    if( GameScreen.player.posY - posY >> 8 >= GameObject.cellHeight * 3 ) {
                        setAnimation( 4 );
                        break;
                    }
                    setAnimation( 3 );
                    break;
                }
                break;
            }
            case 10: {
                // A disabled trigger (0x1) also drops its inside state bit 0x400.
                if( ( flags & 0x1 ) != 0x0 ) {
                    flags &= 0xFFFFFBFF;
                    break;
                }
                // Entering grows the box by one cell on each side and leaving shrinks it back, so
                // the player must move a cell farther out to re-arm it. Entry runs the script in
                // attribute 2 and removes the trigger unless flag 0x2 keeps it.
                boolean overlaps = overlaps( GameScreen.player.computeBounds() );
                if( ( flags & 0x400 ) != 0x0 && !overlaps ) {
                    flags &= 0xFFFFFBFF;
                    bounds[0] += GameObject.cellWidth;
                    bounds[2] -= GameObject.cellWidth;
                    bounds[1] += GameObject.cellHeight;
                    bounds[3] -= GameObject.cellHeight;
                    break;
                }
                if( ( flags & 0x400 ) == 0x0 && overlaps ) {
                    bounds[0] -= GameObject.cellWidth;
                    bounds[2] += GameObject.cellWidth;
                    bounds[1] -= GameObject.cellHeight;
                    bounds[3] += GameObject.cellHeight;
                    flags |= 0x400;
                    GameScreen.runScript( getAttribute( 2 ), this );
                    if( ( flags & 0x2 ) == 0x0 ) {
                        GameScreen.unregisterObject( this );
                    }
                }
                break;
            }
            case 11: {
                // Counts down while enabled and fires once `timer` goes negative, so a start of 3
                // fires on the fourth tick (2, 1, 0, -1). With flag 0x2 it disables itself with
                // 0x1 and reloads; otherwise it is removed.
                if( ( flags & 0x1 ) != 0x0 ) {
                    break;
                }
                --timer;
                if( timer >= 0 ) {
                    break;
                }
                GameScreen.runScript( spriteMask, this );
                if( ( flags & 0x2 ) == 0x0 ) {
                    GameScreen.unregisterObject( this );
                    break;
                }
                flags |= 0x1;
                timer = waitCounter;
                break;
            }
            case 12: {
                // While overloaded it re-arms by clearing 0x1 unless it already fired (0x400);
                // outside the overload 0x400 is cleared. A trigger kept by 0x2 therefore fires at
                // most once per overload.
                if( GameScreen.overloaded ) {
                    if( ( flags & 0x400 ) == 0x0 ) {
                        flags &= 0xFFFFFFFE;
                    }
                } else {
                    flags &= 0xFFFFFBFF;
                }
                if( ( flags & 0x1 ) != 0x0 ) {
                    break;
                }
                flags |= 0x400;
                GameScreen.runScript( spriteMask, this );
                GameScreen.triggerOverload( this );
                if( ( flags & 0x2 ) != 0x0 ) {
                    flags |= 0x1;
                    break;
                }
                GameScreen.unregisterObject( this );
                break;
            }
            case 51: {
                // `continue` inside the inner switch moves the outer loop to the next object,
                // while `break` falls through to `applyDamage`.
                for( int j = 0; j < GameScreen.activeCount; ++j ) {
                    GameObject other = GameScreen.activeObjects[j];
                    // Only objects on the very same row (equal `posY`) flagged 0x800 or 0x1000
                    // count; kind 1 must be within a quarter cell of this position unless its
                    // attribute 4 is 3, and kind 2 within one cell.
                    if( other != null && other != this && other.posY == posY && ( other.flags & 0x1800 ) != 0x0 ) {
                        switch( other.kind ) {
                            case 1: {
                                int[] otherBox = other.computeBounds();
                                if( other.getAttribute( 4 ) == 3 || ( Math.abs( ( otherBox[0] + otherBox[2] >> 1 ) - ( posX >> 8 ) ) > ( GameObject.cellWidth >> 2 ) && Math.abs( ( other.posX >> 8 ) - ( posX >> 8 ) ) > ( GameObject.cellWidth >> 2 ) ) ) {
                                    continue;
                                }
                                break;
                            }
                            case 2: {
                                if( Math.abs( other.posX - posX ) > ( GameObject.cellWidth << 8 ) ) {
                                    continue;
                                }
                                break;
                            }
                            default:
                                continue;
                        }
                        // Damage 1 is below 5, so `applyDamage` sets the fuse to 5 and the
                        // increment below explodes it in this same tick.
                        applyDamage( 1, posX, posY );
                        break;
                    }
                }
                if( waitCounter != 0 ) {
                    ++waitCounter;
                }
                if( waitCounter <= 5 ) {
                    break;
                }
                // Explosion: runs the optional script, removes this object and deals 60 damage to
                // each object flagged 0x800, 0x1000 or 0x2000 whose box centre is within 3 cells
                // across (`cellWidth * 768`) and whose feet are within 2 cells vertically.
                GameScreen.noOpEvent( 1000, 1000 );
                if( spriteMask != 0x0 ) {
                    GameScreen.runScript( spriteMask, this );
                }
                GameScreen.unregisterObject( this );
                GameScreen.playSound( 0, 1, 100, 3 );
                for( int k = 0; k < GameScreen.activeCount; ++k ) {
                    GameObject other = GameScreen.activeObjects[k];
                    int[] otherBox = other != null ? other.computeBounds() : null;
                    if( other != null && ( other.flags & 0x3800 ) != 0x0 && Math.abs( ( otherBox[0] + otherBox[2] << 7 ) - posX ) <= GameObject.cellWidth * 768 && Math.abs( other.posY - posY ) <= GameObject.cellHeight * 512 ) {
                        other.applyDamage( 60, posX, posY );
                    }
                }
                GameScreen.raiseAlarm( this, 3 );
                // The blast effect registers itself in group 1 from its constructor, so no
                // reference is kept here.
                new GameObject( GameScreen.sprites[4], 42, null, 1 ).setPosition( posX, posY );
                break;
            }
            case 52: {
                // Attribute 1, changed by opcode 7, wraps from above 4352 (17 in 8.8 form) to
                // -4352.
                if( getAttribute( 1 ) <= 4352 ) {
                    break;
                }
                setAttribute( 1, -4352 );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears `boundsValid` so the next `computeBounds` follows the new position.
     */
    public void setPosition( int x, int y ) {
        posX = x;
        posY = y;
        boundsValid = false;
    }

    /**
     * Centres x in its cell, puts y on the cell's bottom pixel row and stops movement. With
     * 16-pixel cells, pixel (37, 50) becomes (40, 63). Integer division truncates toward zero, so
     * negative coordinates snap toward 0.
     */
    public void snapToGrid() {
        posX = posX >> 8;
        posX /= GameObject.cellWidth;
        posX *= GameObject.cellWidth;
        posX += GameObject.cellWidth >> 1;
        posX = posX << 8;
        posY = posY >> 8;
        posY /= GameObject.cellHeight;
        posY *= GameObject.cellHeight;
        posY += GameObject.cellHeight - 1;
        posY = posY << 8;
        boundsValid = false;
        waitCounter = (moveCounter = 0);
    }

    /**
     * Per-kind frame choice and child upkeep before `drawSprite`; hidden kind 9 lines and finished
     * kind 42 effects return without drawing.
     */
    public void render( int cameraX, int cameraY ) {
        switch( kind ) {
            case 1: {
                // While aiming but not firing, the line child is hidden when its counter is not
                // positive or when a 10-pixel tip from its start would point against the facing
                // direction.
                if( ( flags & 0x200 ) != 0x0 && ( flags & 0x400 ) == 0x0 ) {
                    if( parts[1].getAttribute( 0 ) > 0 ) {
                        final int lineX = parts[1].getAttribute( 1 ) - ( cameraX >> 8 );
                        final int lineY = parts[1].getAttribute( 2 ) - ( cameraY >> 8 );
                        final int dx = parts[1].getAttribute( 3 ) - parts[1].getAttribute( 1 );
                        final int dy = parts[1].getAttribute( 4 ) - parts[1].getAttribute( 2 );
                        int length = GameScreen.integerSqrt( dx * dx + dy * dy );
                        if( length != 0 ) {
                            int tipX = lineX + 10 * dx / length;
                            int tipY = lineY + 10 * dy / length;
                            if( ( ( flags & 0x80 ) == 0x0 && tipX > parts[1].getAttribute( 1 ) - ( cameraX >> 8 ) ) || ( ( flags & 0x80 ) != 0x0 && tipX < parts[1].getAttribute( 1 ) - ( cameraX >> 8 ) ) ) {
                                parts[1].flags |= 0x20;
                            }
                        }
                    } else {
                        parts[1].flags |= 0x20;
                    }
                }
                if( ( flags & 0x8 ) != 0x0 ) {
                    sprite.setFrame( 1 );
                    parts[0].sprite.setFrame( 1 );
                } else {
                    sprite.setFrame( 0 );
                    parts[0].sprite.setFrame( 0 );
                }
                // The marker in slot 4 follows the top centre of the box (`bounds[0] + bounds[2]
                // << 7` is the centre in fixed point) until its animation has looped once, then is
                // dropped.
                if( parts[4] != null ) {
                    if( parts[4].loopCount > 0 ) {
                        parts[4] = null;
                        break;
                    }
                    parts[4].setPosition( bounds[0] + bounds[2] << 7, bounds[1] << 8 );
                    break;
                }
                break;
            }
            case 2: {
                if( ( flags & 0x8 ) != 0x0 ) {
                    sprite.setFrame( 1 );
                } else {
                    sprite.setFrame( 0 );
                }
                if( parts[0] != null ) {
                    if( parts[0].loopCount > 0 ) {
                        parts[0] = null;
                        break;
                    }
                    // This marker sits at the middle of the box on both axes.
                    parts[0].setPosition( bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7 );
                    break;
                }
                break;
            }
            case 5:
            case 51:
            case 52:
            case 53: {
                // These kinds recheck the tile under them on every render and show variant 1 on
                // tiles with bit 0 set.
                final int tileAt = GameScreen.level.tileAt( posX >> 8, posY >> 8 );
                if( tileAt != -1 && ( tileAt & 0x1 ) != 0x0 ) {
                    flags |= 0x8;
                } else {
                    flags &= 0xFFFFFFF7;
                }
                if( ( flags & 0x8 ) != 0x0 ) {
                    sprite.setFrame( 1 );
                    break;
                }
                sprite.setFrame( 0 );
                break;
            }
            case 9: {
                // A hidden line sets its box to -1 on all sides and skips drawing.
                if( ( flags & 0x20 ) != 0x0 ) {
                    for( int i = 0; i < 4; ++i ) {
                        bounds[i] = -1;
                    }
                    return;
                }
                // Bit 0 of attribute 0 picks the colour in attribute 5 or 6. After drawing,
                // attributes 1 to 3 reset to 0 while attribute 4 is kept, so the owner must set
                // the end points again before the next frame.
                if( ( getAttribute( 0 ) & 0x1 ) == 0x0 ) {
                    Tile.graphics.setColor( getAttribute( 5 ) );
                } else {
                    Tile.graphics.setColor( getAttribute( 6 ) );
                }
                Tile.graphics.drawLine( getAttribute( 1 ) - ( cameraX >> 8 ), getAttribute( 2 ) - ( cameraY >> 8 ), getAttribute( 3 ) - ( cameraX >> 8 ), getAttribute( 4 ) - ( cameraY >> 8 ) );
                for( int j = 1; j <= 3; ++j ) {
                    attributes[j] = 0;
                }
                break;
            }
            case 42: {
                flags |= 0x100;
                // The frame variant comes from `timer`, and the effect is removed without drawing
                // once its animation has run through once.
                sprite.setFrame( timer );
                if( loopCount > 0 ) {
                    GameScreen.unregisterObject( this );
                    return;
                }
                break;
            }
            default:
                break;
        }
        drawSprite( cameraX, cameraY );
    }

    /**
     * Inclusive box test against a point (fewer than 4 entries) or a box. Bounds 10, 10, 20, 20
     * overlap the box 20, 5, 30, 15 because touching edges count; the point 21, 15 does not.
     */
    public boolean overlaps( final int[] area ) {
        computeBounds();
        if( bounds[2] >= area[0] && bounds[3] >= area[1] ) {
            if( area.length < 4 ) {
                return bounds[0] <= area[0] && bounds[1] <= area[1];
            }
            return bounds[0] <= area[2] && bounds[1] <= area[3];
        }
        return false;
    }

    /**
     * Lifts the object one pixel (256 in fixed point) per step while the point at its feet is
     * solid.
     */
    public void moveUpUntilFree() {
        while( GameScreen.level.isSolid( posX >> 8, posY >> 8 ) ) {
            posY -= 256;
        }
    }

    /**
     * Queues one step script per whole cell between `posX` and `targetX`; a distance under one
     * cell returns false with nothing queued. A turn (script 7) comes first when the target lies
     * behind the facing, and steps alternate 9 and 11, or 10 and 12 while overloaded, so three
     * cells queue 9, 11, 9.
     */
    public boolean walkToX( final int targetX ) {
        final int cells = ( targetX - posX ) / ( GameObject.cellWidth << 8 );
        boolean firstStep = true;
        if( cells == 0 ) {
            return false;
        }
        if( ( flags & 0x80 ) == 0x0 ) {
            if( cells > 0 ) {
                queueScript( 7 );
            }
        } else if( cells < 0 ) {
            queueScript( 7 );
        }
        int i = Math.abs( cells );
        while( i-- > 0 ) {
            if( GameScreen.overloaded ) {
                queueScript( firstStep ? 10 : 12 );
            } else {
                queueScript( firstStep ? 9 : 11 );
            }
            firstStep = !firstStep;
        }
        return true;
    }

    /**
     * Updates kind 1's pose, line child and shot. The angle is attribute 0 in whole units,
     * mirrored as 285 minus it when facing left, and traced from the line start held in the line
     * child's attributes 1 and 2.
     */
    public void aim() {
        GameObject effect = null;
        int angle = getAttribute( 0 ) >> 8;
        if( ( flags & 0x80 ) == 0x0 ) {
            angle = 285 - angle;
        }
        final int[] target = GameScreen.level.traceAngle( parts[1].getAttribute( 1 ), parts[1].getAttribute( 2 ), angle, 200, 12288 );
        if( animation >= 12 && animation <= 25 ) {
            // The pose steps by 2 for every 80/3 angle units: attribute 0 of -40 << 8 gives -(-40)
            // * 3 / 80 * 2 = 2, so pose 20, or 21 while firing (0x400). Angles clamped to ±100
            // keep it within 12 to 25.
            setAnimation( 18 + ( ( ( flags & 0x400 ) != 0x0 ) ? 1 : 0 ) + -( getAttribute( 0 ) >> 8 ) * 3 / 80 * 2 );
            parts[0].setAnimation( animation );
            // The companion copies this object's flags with 0x1 added, so it mirrors the same way.
            parts[0].flags = (flags | 0x1);
            parts[1].flags &= 0xFFFFFFDF;
            effect = new GameObject( GameScreen.sprites[6], -1, null, -1 );
        } else if( animation >= 27 && animation <= 40 ) {
            setAnimation( 33 + ( ( ( flags & 0x400 ) != 0x0 ) ? 1 : 0 ) + -( getAttribute( 0 ) >> 8 ) * 3 / 80 * 2 );
            parts[0].setAnimation( animation );
            parts[0].flags = (flags | 0x1);
            parts[1].flags &= 0xFFFFFFDF;
            effect = new GameObject( GameScreen.sprites[6], -1, null, -1 );
        } else {
            // Outside both pose ranges the line is hidden, and the companion stays only for
            // animations 41 and 42.
            if( animation != 41 && animation != 42 ) {
                parts[0].flags |= 0x20;
            } else {
                parts[0].setAnimation( animation );
                parts[0].flags = (flags | 0x1);
            }
            parts[1].flags |= 0x20;
        }
        parts[0].setPosition( posX, posY );
        final int startX = parts[1].getAttribute( 1 );
        final int startY = parts[1].getAttribute( 2 );
        final int dx = target[0] - parts[1].getAttribute( 1 );
        final int dy = target[1] - parts[1].getAttribute( 2 );
        final int length = GameScreen.integerSqrt( dx * dx + dy * dy );
        // The tip is drawn 10 px from the start toward the path's end.
        if( length != 0 && dx != 0 ) {
            int tipX = startX + 10 * dx / length;
            int tipY = startY + 10 * dy / length;
            // If the 10-pixel tip already passes the target the line shrinks to the target point;
            // otherwise it runs from the tip to the target.
            if( ( ( flags & 0x80 ) == 0x0 && tipX < target[0] ) || ( ( flags & 0x80 ) != 0x0 && tipX > target[0] ) ) {
                parts[1].setBox( target[0], target[1], target[0], target[1] );
            } else {
                parts[1].setBox( tipX, tipY, target[0], target[1] );
            }
        }
        // A shot counts in `counters[1]`, takes one from attribute 5, spawns a mirrored kind 42
        // flash with the pose animation and deals 1 damage to the traced object, at volume 100 for
        // objects flagged 0x2000 and 50 for others.
        if( ( flags & 0x400 ) != 0x0 ) {
            GameScreen.counters[1]++;
            addAttribute( 5, -1 );
            if( effect != null ) {
                effect.configure( 42, null );
                effect.flags |= (flags & 0x80);
                effect.setPosition( posX, posY );
                effect.setAnimation( animation );
                GameScreen.registerObject( effect, 1 );
            }
            final GameObject lastHit = MapView.lastHit;
            if( lastHit != null ) {
                if( ( lastHit.flags & 0x2000 ) != 0x0 ) {
                    GameScreen.playSound( 0, 1, 100, 1 );
                } else {
                    GameScreen.playSound( 0, 1, 50, 1 );
                }
                lastHit.applyDamage( 1, posX, posY );
            } else {
                GameScreen.playSound( 0, 1, 100, 1 );
            }
        }
        // The line stays hidden until the aim counter turns positive.
        if( parts[1].getAttribute( 0 ) <= 0 ) {
            parts[1].flags |= 0x20;
        }
    }

    /**
     * Makes this object a line from (x1, y1) to (x2, y2) in pixels: the end point becomes its
     * position, the end points go into attributes 1 to 4, and the box is padded by 2 pixels and
     * marked valid. For (10, 50) to (30, 20) the box is 8, 18, 32, 52.
     */
    public void setBox( final int x1, final int y1, final int x2, final int y2 ) {
        posX = x2 << 8;
        posY = y2 << 8;
        setAttribute( 1, x1 );
        setAttribute( 2, y1 );
        setAttribute( 3, x2 );
        setAttribute( 4, y2 );
        setBound( 0, ( ( x1 < x2 ) ? x1 : x2 ) - 2 );
        setBound( 1, ( ( y1 < y2 ) ? y1 : y2 ) - 2 );
        setBound( 2, ( ( x1 > x2 ) ? x1 : x2 ) + 2 );
        setBound( 3, ( ( y1 > y2 ) ? y1 : y2 ) + 2 );
        boundsValid = true;
    }

    public void setAttribute( final int index, final int value ) {
        attributes[index] = value;
    }

    public int getAttribute( final int index ) {
        return attributes[index];
    }

    public void addAttribute( final int index, final int delta ) {
        attributes[index] += delta;
    }

    public void setBound( final int index, final int value ) {
        bounds[index] = value;
    }

    /**
     * Reads one script bank: a count byte, then per script a little-endian 16-bit length and that
     * many bytes. `animFrames` must already hold an outer array with room for `index`. An
     * exception ends the read, leaving later entries of the bank null.
     */
    public static void loadFrames( final InputStream inputStream, final int index ) {
        try {
            final int count = inputStream.read() & 0xFF;
            GameObject.animFrames[index] = new byte[count][];
            for( int i = 0; i < count; ++i ) {
                final int low = inputStream.read();
                final int high = inputStream.read();
                GameObject.animFrames[index][i] = new byte[( low & 0xFF ) | ( high & 0xFF ) << 8];
                // A `DataInputStream` only adds `readFully` and keeps no buffer of its own, so no
                // bytes are lost between scripts.
                new DataInputStream( inputStream ).readFully( GameObject.animFrames[index][i] );
            }
        } catch( Exception ex ) {
        }
    }

    /**
     * A script is a chain of phases, each starting with a 5-byte header of its byte length (header
     * included) and a 32-bit little-endian `condFlags`, followed by condition blocks. The phase is
     * clamped to 2 and earlier phases are skipped by their lengths: with phase 1 and a 20-byte
     * first phase, `scriptPos` becomes 20.
     */
    public void startScript( final int index, int phase ) {
        if( phase > 2 ) {
            phase = 2;
        }
        scriptPos = 0;
        script = scripts[index];
        for( int j = 0; j < phase; ++j ) {
            scriptPos += ( script[scriptPos] & 0xFF );
        }
        // Condition bits from the previous script are dropped, and `pendingMask` resets for kinds
        // whose `spriteMask` low nibble is set.
        activeFlags = 0L;
        condFlags = ( ( script[scriptPos + 1] & 0xFF ) | ( ( script[scriptPos + 2] & 0xFF ) << 8 ) | ( ( script[scriptPos + 3] & 0xFF ) << 16 ) | ( ( script[scriptPos + 4] & 0xFF ) << 24 ) );
        if( ( spriteMask & 0xF ) != 0x0 ) {
            pendingMask = 0;
        }
    }

    /**
     * Appends a script index with phase 0; the index is stored as a byte and read back with `&
     * 0xFF`, so only 0 to 255 survive.
     */
    public void queueScript( final int index ) {
        scriptBuffer[scriptWrite] = (byte)index;
        scriptBuffer[scriptWrite + 1] = 0;
        scriptWrite += 2;
        if( scriptWrite > 60 ) {
            scriptWrite = 0;
        }
    }

    /**
     * Makes one pass over the current phase and returns true when the caller should call again: a
     * script started, ended, was cleared or changed phase. It returns false when idle or while
     * phase 1 waits for its animation to loop.
     */
    public boolean stepScript() {
        int arg = 0;
        boolean matched = false;
        boolean finished = false;
        // An idle object starts the queue head at the phase stored with that entry.
        if( script == null && scriptStart != scriptWrite ) {
            startScript( scriptBuffer[scriptStart] & 0xFF, scriptBuffer[scriptStart + 1] );
        }
        if( script == null ) {
            return false;
        }
        // Conditions are rebuilt before every pass, so they reflect what the previous pass's
        // opcodes changed.
        refreshConditions();
        int i = scriptPos + 5;
        final int end = scriptPos + ( script[scriptPos] & 0xFF );
        // Each block is a type byte, an argument sized by `argLengthTable`, a body length byte and
        // that many body bytes.
        while( i < end ) {
            final int condType = ( script[i++] & 0xFF );
            switch( argLengthTable[condType] ) {
                case 1: {
                    arg = ( script[i++] & 0xFF );
                    break;
                }
                case 2: {
                    arg = ( script[i] & 0xFF ) | ( ( script[i + 1] & 0xFF ) << 8 );
                    i += 2;
                    break;
                }
                case 4: {
                    arg = ( ( script[i] & 0xFF ) | ( ( script[i + 1] & 0xFF ) << 8 ) | ( ( script[i + 2] & 0xFF ) << 16 ) | ( ( script[i + 3] & 0xFF ) << 24 ) );
                    i += 4;
                    break;
                }
            }
            final int bodyLength = ( script[i++] & 0xFF );
            // Type 0 always matches and type 1 matches on one pass number. Types 2, 3 and 4 differ
            // only in argument width (1, 2 and 4 bytes) and test flag bits: without overlap with
            // `spriteMask` every argument bit must be active, or none when bit 0x80 is set.
            switch( condType ) {
                case 0:
                    matched = true;
                    break;
                case 2:
                case 3:
                case 4: {
                    // With overlap, the non-mask bits must be active and `checkConditions` must
                    // pass, or fail when 0x80 is set. For kind 1 (`spriteMask` 0xF00F), argument
                    // 0x1043 needs active bit 0x40 and then input test 3 with probe 1.
                    if( ( arg & spriteMask ) != 0x0 ) {
                        if( ( arg & 0x80 ) == 0x0 ) {
                            if( ( activeFlags & ( arg & ~spriteMask ) ) == ( arg & ~spriteMask ) ) {
                                if( checkConditions( arg ) ) {
                                    matched = true;
                                }
                            }
                        } else {
                            arg &= 0xFFFFFF7F;
                            if( ( activeFlags & ( arg & ~spriteMask ) ) == ( arg & ~spriteMask ) ) {
                                if( !checkConditions( arg ) ) {
                                    matched = true;
                                }
                            }
                        }
                    } else if( ( arg & 0x80 ) == 0x0 ) {
                        if( ( activeFlags & arg ) == arg ) {
                            matched = true;
                        }
                    } else {
                        arg &= 0xFFFFFF7F;
                        if( ( activeFlags & arg ) == 0x0L ) {
                            matched = true;
                        }
                    }
                    break;
                }
                case 1: {
                    if( scriptStep == arg ) {
                        matched = true;
                        break;
                    }
                    break;
                }
            }
            // A matched body runs each opcode in turn, taking argument widths from `argSizeTable`,
            // and stops early if an opcode cleared `script`.
            if( matched ) {
                final int bodyEnd = bodyLength + i;
                while( i < bodyEnd ) {
                    if( script == null ) {
                        break;
                    }
                    final int opcode = ( script[i++] & 0xFF );
                    if( argSizeTable[opcode] == 1 ) {
                        arg = ( script[i++] & 0xFF );
                    } else if( argSizeTable[opcode] == 2 ) {
                        arg = ( script[i] & 0xFF ) | ( ( script[i + 1] & 0xFF ) << 8 );
                        i += 2;
                    } else {
                        ++i;
                    }
                    // An opcode returning true (queueing with opcode 1, or opcode 11) ends the
                    // script after this block, though the rest of the body still runs.
                    finished |= executeOpcode( opcode, arg );
                }
            } else {
                // Unmatched bodies are skipped by their length.
                i += bodyLength;
            }
            if( script == null ) {
                return true;
            }
            // Ending pops the queue head, so the next call starts the following entry.
            if( finished ) {
                script = null;
                scriptStart += 2;
                if( scriptStart > 60 ) {
                    scriptStart = 0;
                }
                return true;
            }
            matched = false;
        }
        // After a full pass, the phase stored with the queue entry decides what follows: phase 0
        // makes one pass and moves on at once, phase 1 makes one pass per tick until `loopCount`
        // is positive, and phase 2 makes one pass and ends the script.
        ++scriptStep;
        switch( scriptBuffer[scriptStart + 1] ) {
            case 0:
                scriptStep = 0;
                if( ( spriteMask & 0xF ) != 0x0 ) {
                    pendingMask = 0;
                }
                scriptPos += ( script[scriptPos] & 0xFF );
                condFlags = (short)( ( script[scriptPos + 1] & 0xFF ) | ( ( script[scriptPos + 2] & 0xFF ) << 8 ) | ( ( script[scriptPos + 3] & 0xFF ) << 16 ) | ( ( script[scriptPos + 4] & 0xFF ) << 24 ) );
                // The new phase is written back into the queue entry, so a script cleared without
                // popping restarts at this phase.
                scriptBuffer[scriptStart + 1] = 1;
                return true;
            case 1:
                // While phase 1 waits, `scriptStep` keeps counting, so type 1 conditions can match
                // on later ticks.
                if( loopCount == 0 ) {
                    return false;
                }
                if( ( spriteMask & 0xF ) != 0x0 ) {
                    pendingMask = 0;
                }
                scriptPos += ( script[scriptPos] & 0xFF );
                condFlags = (short)( ( script[scriptPos + 1] & 0xFF ) | ( ( script[scriptPos + 2] & 0xFF ) << 8 ) | ( ( script[scriptPos + 3] & 0xFF ) << 16 ) | ( ( script[scriptPos + 4] & 0xFF ) << 24 ) );
                scriptBuffer[scriptStart + 1] = 2;
                return true;
            case 2:
                script = null;
                scriptStart += 2;
                if( scriptStart > 60 ) {
                    scriptStart = 0;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs one opcode with its already decoded argument and returns true only when the script
     * should end, for opcodes 1 and 11.
     */
    public boolean executeOpcode( final int opcode, int arg ) {
        switch( opcode ) {
            case 0: {
                // Forcing -1 first makes `setAnimation` restart from frame 0 even for the running
                // animation.
                animation = -1;
                setAnimation( arg );
                break;
            }
            case 1: {
                // A queued index equal to a kind's base script for the current stage is offset by
                // a per-object attribute. For kind 2 with attribute 3 of 2, queuing
                // `guardScripts[3][stage]` queues that value plus 2.
                switch( kind ) {
                    case 2: {
                        int i = 0;
                        while (i <= 4) {
                            if( arg == GameScreen.guardScripts[i][GameScreen.stageIndex] ) {
                                queueScript( arg + getAttribute( i ) );
                                break;
                            } else {
                                i++;
                            }
                        }
                        if( i > 4 ) {
                            queueScript( arg );
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if( arg == GameScreen.sentryScripts[GameScreen.stageIndex] ) {
                            queueScript( arg + getAttribute( 0 ) );
                            break;
                        }
                        queueScript( arg );
                        break;
                    }
                    case 52: {
                        if( arg == GameScreen.turretScripts[GameScreen.stageIndex] ) {
                            queueScript( arg + getAttribute( 3 ) );
                            break;
                        }
                        queueScript( arg );
                        break;
                    }
                    case 53: {
                        if( arg == GameScreen.cameraScripts[GameScreen.stageIndex] ) {
                            queueScript( arg + getAttribute( 0 ) );
                            break;
                        }
                        queueScript( arg );
                        break;
                    }
                    default: {
                        queueScript( arg );
                        break;
                    }
                }
                return true;
            }
            case 2: {
                // 16-bit arguments are signed
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                // Moves by arg times `cellWidth` in fixed point, so 256 is one cell: with 16-pixel
                // cells, 128 while facing left subtracts 2048, half a cell. Negative values move
                // backward.
                final int dir = ( ( flags & 0x80 ) == 0x0 ) ? -1 : 1;
                posX += arg * dir * GameObject.cellWidth;
                boundsValid = false;
                break;
            }
            case 3: {
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                posY += arg * GameObject.cellHeight;
                boundsValid = false;
                break;
            }
            case 4: {
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                final int dir = ( ( flags & 0x80 ) == 0x0 ) ? -1 : 1;
                // Same scaling as opcodes 2 and 3, added to the per-tick velocity instead of the
                // position.
                waitCounter += arg * dir * GameObject.cellWidth;
                break;
            }
            case 5: {
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                moveCounter += arg * GameObject.cellHeight;
                break;
            }
            case 6: {
                // 0 faces left, 1 faces right and 2 flips only bit 0x80, keeping the others.
                if( arg == 0 ) {
                    flags &= 0xFFFFFF7F;
                }
                if( arg == 1 ) {
                    flags |= 0x80;
                }
                if( arg == 2 ) {
                    flags = flags & 0xFFFFFF7F | ( flags ^ 0x80 ) & 0x80;
                }
                break;
            }
            case 7: {
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                // Opcode 7 adds to the turning speed and opcode 8 sets the angle that `update` and
                // `aim` use.
                addAttribute( 1, arg );
                break;
            }
            case 8: {
                if( ( arg & 0x8000 ) != 0x0 ) {
                    arg -= 0x10000;
                }
                setAttribute( 0, arg );
                break;
            }
            case 9: {
                // 0 ends aiming and firing; 1 starts aiming, clears firing and restarts the line
                // counter at -4; 2 fires.
                if( arg == 0 ) {
                    flags &= 0xFFFFF9FF;
                }
                if( arg == 1 ) {
                    flags |= 0x200;
                    flags &= 0xFFFFFBFF;
                    if( kind == 1 ) {
                        parts[1].setAttribute( 0, -4 );
                    }
                }
                if( arg == 2 ) {
                    flags |= 0x400;
                }
                // Every kind 2 object that is up, within one cell across of this box centre and
                // more than one but at most five (argument 3) or three (argument 5) cells below
                // these feet gets damage -1 or -2 and is snapped to the grid.
                if( arg == 3 || arg == 5 ) {
                    computeBounds();
                    for( int i = 0; i < GameScreen.activeCount; ++i ) {
                        final GameObject other = GameScreen.activeObjects[i];
                        final int dx = other != null ? ( bounds[0] + bounds[2] << 7 ) - other.posX : 0;
                        if( other != null && other.kind == 2 && ( other.flags & 0x1 ) == 0x0 && ( ( posY + GameObject.cellHeight * 1280 >= other.posY && arg == 3 ) || ( posY + GameObject.cellHeight * 768 >= other.posY && arg == 5 ) ) && posY + ( GameObject.cellHeight << 8 ) < other.posY && Math.abs( dx ) <= GameObject.cellWidth << 8 ) {
                            if( ( other.flags & 0x1 ) == 0x0 ) {
                                GameScreen.playSound( 6, 1, 100, 1 );
                            }
                            other.applyDamage( ( arg == 5 ) ? -2 : -1, posX, posY );
                            other.snapToGrid();
                        }
                    }
                }
                // With an object held in slot 2, it is let go with script 78 and a knock-out count
                // if it was up, or 84 if down, and marked 0x8001. Otherwise the candidate in slot
                // 3 becomes held: it moves one cell ahead, gets script 73 and event 2, or 80 if
                // down, and takes this object's facing.
                if( arg == 4 ) {
                    partner = parts[2];
                    if( partner != null ) {
                        flags &= 0xFFFEFFFF;
                        partner.script = null;
                        partner.scriptWrite = partner.scriptStart;
                        if( ( partner.flags & 0x1 ) == 0x0 ) {
                            GameScreen.counters[2]++;
                            GameScreen.gaugeBase += ( GameScreen.gaugeIncrements[GameScreen.stageIndex] >> GameScreen.knockOutAlarmShift[GameScreen.stageIndex] );
                            GameScreen.playSound( 6, 1, 100, 1 );
                            partner.queueScript( 78 );
                        } else {
                            partner.queueScript( 84 );
                        }
                        partner.flags &= 0xFFFEFFFF;
                        partner.flags |= 0x8001;
                        parts[2] = null;
                    } else if( parts[3] != null ) {
                        flags |= 0x10000;
                        partner = (parts[2] = parts[3]);
                        partner.posX = posX + ( ( ( ( flags & 0x80 ) == 0x0 ) ? -GameObject.cellWidth : GameObject.cellWidth ) << 8 );
                        partner.script = null;
                        partner.scriptWrite = partner.scriptStart;
                        partner.flags |= 0x10000;
                        if( ( partner.flags & 0x1 ) == 0x0 ) {
                            partner.queueScript( 73 );
                            GameScreen.playSound( 7, 1, 100, 1 );
                            partner.executeOpcode( 12, 502 );
                        } else {
                            partner.queueScript( 80 );
                        }
                        partner.flags &= 0xFFFFFF7F;
                        partner.flags |= (flags & 0x80);
                    }
                }
                // When attribute 5 is 0 or less, one is taken from attribute 6 and, if that leaves
                // 0 or more, attribute 5 becomes 7. From 0 and 2 the result is 7 and 1; from 0 and
                // 0 it is 0 and -1.
                if( arg == 7 && getAttribute( 5 ) <= 0 ) {
                    addAttribute( 6, -1 );
                    if( getAttribute( 6 ) >= 0 ) {
                        setAttribute( 5, 7 );
                        break;
                    }
                    break;
                }
                break;
            }
            case 10: {
                switch( arg ) {
                    case 1: {
                        // Moves to the end of the last traced path, one cell above it.
                        posX = MapView.lastPath[0] << 8;
                        posY = MapView.lastPath[1] - GameObject.cellHeight << 8;
                        break;
                    }
                    case 2: {
                        moveUpUntilFree();
                        break;
                    }
                    case 3: {
                        int targetX = 0;
                        // Attribute 5 values 1 to 3 pick targets in attributes 6 to 8; any other
                        // value walks toward x 0.
                        switch( getAttribute( 5 ) ) {
                            case 1:
                                targetX = getAttribute( 6 );
                                break;
                            case 2:
                                targetX = getAttribute( 7 );
                                break;
                            case 3:
                                targetX = getAttribute( 8 );
                                break;
                        }
                        // On arrival the facing comes from bit 0x80 of attribute 9 (cfg 3).
                        // Otherwise a final turn is queued after the steps when the walk heads
                        // away from that facing.
                        if( !walkToX( targetX ) ) {
                            flags &= 0xFFFFFF7F;
                            flags |= (getAttribute( 9 ) & 0x80);
                            break;
                        }
                        if( ( getAttribute( 9 ) & 0x80 ) == 0x0 ) {
                            if( posX >= targetX ) {
                                break;
                            }
                            queueScript( 7 );
                            break;
                        } else {
                            if( posX <= targetX ) {
                                break;
                            }
                            queueScript( 7 );
                            break;
                        }
                    }
                }
                // Every argument ends in a snap to the grid, which also zeroes velocity.
                snapToGrid();
                break;
            }
            case 11: {
                return true;
            }
            case 12: {
                // Arguments 500 to 599 are events numbered from 500, handled per kind without
                // `runScript`, and always return false; other arguments name a script for
                // `GameScreen.runScript`.
                if( arg >= 500 && arg < 600 ) {
                    final int event = arg - 500;
                    switch( kind ) {
                        case 1: {
                            partner = parts[2];
                            // A partner running script 74 or 81 is interrupted so the event script
                            // starts next. The event branches below dereference `partner`, so they
                            // need slot 2 filled.
                            if( partner != null && ( partner.script == partner.scripts[74] || partner.script == partner.scripts[81] ) ) {
                                partner.script = null;
                                partner.scriptWrite = partner.scriptStart;
                            }
                            // Each event queues a partner script, the first number when the
                            // partner is down (0x1): event 0 gives 82 or 76, event 1 83 or 77,
                            // event 3 81 or 74, and event 2 always 75.
                            if( event == 0 ) {
                                if( ( partner.flags & 0x1 ) != 0x0 ) {
                                    partner.queueScript( 82 );
                                } else {
                                    partner.queueScript( 76 );
                                }
                            }
                            if( event == 1 ) {
                                if( ( partner.flags & 0x1 ) != 0x0 ) {
                                    partner.queueScript( 83 );
                                } else {
                                    partner.queueScript( 77 );
                                }
                            }
                            if( event == 2 ) {
                                partner.queueScript( 75 );
                            }
                            if( event == 3 ) {
                                if( ( partner.flags & 0x1 ) != 0x0 ) {
                                    partner.queueScript( 81 );
                                } else {
                                    partner.queueScript( 74 );
                                }
                            }
                            // Events 4 and 5 let go of the partner, mark it 0x8001 and queue 39 or
                            // 24; event 4 also counts a knock-out when it was up.
                            if( event == 4 ) {
                                if( ( partner.flags & 0x1 ) == 0x0 ) {
                                    GameScreen.counters[2]++;
                                }
                                flags &= 0xFFFEFFFF;
                                partner.flags &= 0xFFFEFFFF;
                                partner.flags |= 0x8001;
                                partner.queueScript( 39 );
                                parts[2] = null;
                            }
                            if( event == 5 ) {
                                flags &= 0xFFFEFFFF;
                                partner.flags &= 0xFFFEFFFF;
                                partner.flags |= 0x8001;
                                partner.queueScript( 24 );
                                parts[2] = null;
                            }
                            if( event == 7 ) {
                                partner.queueScript( 86 );
                                break;
                            }
                            break;
                        }
                        case 2: {
                            boolean created = false;
                            // Events up to 5 create the marker in slot 0 when missing; event 0
                            // sets its `loopCount` to -50, so `render` keeps it for 51 loops
                            // before dropping it.
                            if( parts[0] == null && event <= 5 ) {
                                created = true;
                                parts[0] = new GameObject( GameScreen.sprites[5], -1, null, -1 );
                            }
                            partner = parts[0];
                            if( event == 0 ) {
                                partner.setAnimation( 0 );
                                partner.loopCount = -50;
                            }
                            if( event == 1 ) {
                                partner.setAnimation( 3 );
                            }
                            if( event == 2 ) {
                                partner.setAnimation( 2 );
                                if( ( flags & 0x10000 ) == 0x0 ) {
                                    GameScreen.playSound( 4, 1, 100, 0 );
                                }
                            }
                            if( event == 3 ) {
                                partner.setAnimation( 1 );
                                GameScreen.playSound( 4, 1, 100, 2 );
                            }
                            // Events 6 to 8 stop before the marker is configured; 7 and 8 only
                            // play sounds.
                            if( event == 6 ) {
                                break;
                            }
                            if( event == 7 ) {
                                GameScreen.playSound( 1, 1, 100, 1 );
                                break;
                            }
                            if( event == 8 ) {
                                GameScreen.playSound( 2, 1, 100, 1 );
                                break;
                            }
                            // Configuring as kind 42 sets flag 0x100; a marker made here is
                            // registered in group 1.
                            partner.configure( 42, null );
                            if( created ) {
                                GameScreen.registerObject( partner, 1 );
                                break;
                            }
                            break;
                        }
                        case 5:
                        case 52:
                        case 53: {
                            if( event == 0 ) {
                                // Drops the entries queued after the running one, which events
                                // always come from, and leaves the running script alone.
                                scriptWrite = ( scriptStart + 2 > 60 ) ? 0 : scriptStart + 2;
                                GameObject effect = new GameObject( GameScreen.sprites[5], 42, null, 1 );
                                effect.setAnimation( 1 );
                                effect.setPosition( posX, posY );
                            }
                            // Events 1 and 2 run attribute 4's script and event 3 attribute 1's;
                            // clearing `script` makes the queue head restart at its stored phase
                            // on the next `stepScript`.
                            if( event == 1 ) {
                                GameScreen.runScript( getAttribute( 4 ), this );
                                script = null;
                            }
                            if( event == 2 ) {
                                GameScreen.runScript( getAttribute( 4 ), this );
                                script = null;
                            }
                            if( event == 3 ) {
                                GameScreen.runScript( getAttribute( 1 ), this );
                                script = null;
                                break;
                            }
                            break;
                        }
                    }
                    return false;
                }
                // Other arguments run a script through `GameScreen` with this object passed along.
                GameScreen.runScript( arg, this );
                break;
            }
            case 13: {
                GameScreen.raiseAlarm( this, arg );
                break;
            }
            case 14: {
                // For kind 1, attribute 4 records the argument and some values switch bits: 1 and
                // 11 set and clear 0x80000 (forced tile flag 0x8), 2 and 12 set and clear 0x20000
                // (meter drain). Kind 2 stores the argument in attribute 5.
                if( kind == 1 ) {
                    setAttribute( 4, arg );
                    if( arg == 1 ) {
                        flags |= 0x80000;
                    }
                    if( arg == 0xB ) {
                        flags &= 0xFFF7FFFF;
                    }
                    if( arg == 2 ) {
                        flags |= 0x20000;
                    }
                    if( arg == 12 ) {
                        flags &= 0xFFFDFFFF;
                    }
                }
                if( kind == 2 ) {
                    setAttribute( 5, arg );
                    break;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Rebuilds `activeFlags` for the coming pass; the phase header in `condFlags` decides which
     * scans and traces run. `partner` is reset to slot 0 first, which kind 5 relies on for its
     * line child.
     */
    public void refreshConditions() {
        if( parts != null ) {
            partner = parts[0];
        }
        switch( kind ) {
            case 1: {
                // Kind 1 keeps only bit 0x40 between passes.
                activeFlags &= 0x40L;
                // Released direction keys collect in `pendingMask`; holding one of them again
                // later in the same phase sets 0x40, as a second press of one direction does.
                pendingMask |= ( GameScreen.releasedKeys & ( GameScreen.keyLeft | GameScreen.keyDown | GameScreen.keyUp | GameScreen.keyRight ) );
                if( ( GameScreen.prevKeys & pendingMask ) != 0x0 ) {
                    activeFlags |= 0x40L;
                }
                if( ( flags & 0x80 ) != 0x0 ) {
                    activeFlags |= 0x10L;
                }
                // One-shot: the hit mark from `applyDamage` is consumed here.
                if( ( flags & 0x2 ) != 0x0 ) {
                    activeFlags |= 0x20L;
                    flags &= 0xFFFFFFFD;
                }
                // Bit 0x100 looks for an object flagged 0x1000 that is up, on the same row within
                // two cells, facing the same way (or at the same x) with this object behind it.
                // The first found becomes the candidate in slot 3; none clears the slot.
                if( ( condFlags & 0x100L ) != 0x0L ) {
                    computeBounds();
                    int i = 0;
                    while( i < GameScreen.activeCount ) {
                        final GameObject other = GameScreen.activeObjects[i];
                        if( other != null && ( other.flags & 0x1000 ) != 0x0 && posY == other.posY && Math.abs( posX - other.posX ) <= GameObject.cellWidth << 9 && ( other.flags & 0x1 ) == 0x0 && ( ( flags & 0x80 ) == ( other.flags & 0x80 ) || posX == other.posX ) && ( ( ( flags & 0x80 ) != 0x0 || posX >= other.posX ) && ( ( flags & 0x80 ) == 0x0 || posX <= other.posX ) ) ) {
                            parts[3] = other;
                            activeFlags |= 0x100L;
                            break;
                        }
                        else {
                            ++i;
                        }
                    }
                    if( i == GameScreen.activeCount ) {
                        parts[3] = null;
                    }
                }
                // Bit 0x200 accepts a downed object overlapping this one on the same row, only
                // when 0x100 found nothing.
                if( ( condFlags & 0x200L ) != 0x0L && ( activeFlags & 0x100L ) == 0x0L ) {
                    final GameObject overlap = GameScreen.findOverlap( this, 4096 );
                    if( overlap != null && posY == overlap.posY && ( overlap.flags & 0x1 ) != 0x0 ) {
                        parts[3] = overlap;
                        activeFlags |= 0x200L;
                    }
                }
                // Bit 0x400 needs the overload and checks only the first eligible object in front;
                // a trace 21 pixels above both feet must report a hit.
                if( ( condFlags & 0x400L ) != 0x0L && GameScreen.overloaded ) {
                    for( int j = 0; j < GameScreen.activeCount; ++j ) {
                        final GameObject other = GameScreen.activeObjects[j];
                        if( other != null && ( other.flags & 0x1000 ) != 0x0 && ( other.flags & 0x10001 ) == 0x0 && ( ( ( ( flags & 0x80 ) == 0x0 && posX > other.posX ) || ( ( flags & 0x80 ) != 0x0 && posX < other.posX ) ) ) ) {
                            GameScreen.level.traceLine( posX >> 8, ( posY >> 8 ) - 21, ( other.posX >> 8 ) + ( ( ( flags & 0x80 ) == 0x0 ) ? -2 : 2 ), ( other.posY >> 8 ) - 21, 266240 );
                            if( MapView.lastHit != null ) {
                                activeFlags |= 0x400L;
                                break;
                            }
                            break;
                        }
                    }
                }
                // Bit 0x800 means attribute 5 is 0 or less, and 0x100000 that attributes 5 and 6
                // both are.
                if( ( condFlags & 0x800L ) != 0x0L && getAttribute( 5 ) <= 0 ) {
                    activeFlags |= 0x800L;
                }
                if( ( condFlags & 0x100000L ) != 0x0L && getAttribute( 5 ) <= 0 && getAttribute( 6 ) <= 0 ) {
                    activeFlags |= 0x100000L;
                }
                break;
            }
            case 2: {
                GameObject target = GameScreen.player;
                final int[] playerBox = target.computeBounds();
                activeFlags = 0L;
                int slope;
                // `slope` divides the fixed-point horizontal distance by the vertical pixel
                // distance to the player's bottom edge, so 256 or more means at least as far
                // across as up or down. 40 pixels across and 20 up give 10240 / 20 = 512; the same
                // row counts as 256.
                if( posY >> 8 == playerBox[3] ) {
                    slope = 256;
                } else {
                    slope = Math.abs( ( posX - target.posX ) / ( ( posY >> 8 ) - playerBox[3] ) );
                }
                // Bit 0x1 needs this object flagged 0x4, the player without 0x8 unless overloaded,
                // a slope of 256 or more or of 0 with the player's bottom at most three cells
                // above these feet, and the player ahead; the trace must then hit an object
                // flagged 0x800.
                if( ( condFlags & 0x1L ) != 0x0L && ( flags & 0x4 ) != 0x0 && ( GameScreen.overloaded || ( target.flags & 0x8 ) == 0x0 ) && ( slope >= 256 || ( slope == 0 && ( posY >> 8 ) - playerBox[3] <= GameObject.cellHeight * 3 ) ) && ( ( ( flags & 0x80 ) == 0x0 && posX >= target.posX ) || ( ( flags & 0x80 ) != 0x0 && posX <= target.posX ) ) ) {
                    final int[] targetBox = target.computeBounds();
                    // The aim point is the player's box centre, moved by a quarter of the box
                    // height one way or the other by bit 0 of attribute 10, and shifted by a
                    // quarter of the vertical gap between the player's bottom and these feet.
                    GameScreen.level.traceLine( posX >> 8, ( posY >> 8 ) - 21, ( targetBox[0] + targetBox[2] >> 1 ) + ( ( ( flags & 0x80 ) == 0x0 ) ? -2 : 2 ), ( targetBox[1] + targetBox[3] >> 1 ) + ( ( targetBox[3] << 8 ) - posY >> 10 ) + ( ( ( ( getAttribute( 10 ) & 0x1 ) == 0x0 ) ? -( targetBox[3] - targetBox[1] ) : ( targetBox[3] - targetBox[1] ) ) >> 2 ), 264192 );
                    if( MapView.lastHit != null && ( MapView.lastHit.flags & 0x800 ) != 0x0 ) {
                        activeFlags |= 0x1L;
                    }
                }
                if( ( condFlags & 0x400L ) != 0x0L && ( flags & 0x4 ) != 0x0 && ( GameScreen.overloaded || ( target.flags & 0x8 ) == 0x0 ) ) {
                    final int[] targetBox = target.computeBounds();
                    GameScreen.level.traceLine( posX >> 8, ( posY >> 8 ) - 21, ( targetBox[0] + targetBox[2] >> 1 ) + ( ( posX > target.posX ) ? -2 : 2 ), ( targetBox[1] + targetBox[3] >> 1 ) + ( ( targetBox[3] << 8 ) - posY >> 10 ) + ( ( ( ( getAttribute( 10 ) & 0x1 ) == 0x0 ) ? -( targetBox[3] - targetBox[1] ) : ( targetBox[3] - targetBox[1] ) ) >> 2 ), 264192 );
                    final GameObject lastHit = MapView.lastHit;
                    if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                        activeFlags |= 0x400L;
                    }
                }
                // When a requested sight test misses, attribute 10 advances, so the next pass aims
                // at the other quarter.
                if( ( condFlags & 0x401L ) != 0x0L && ( activeFlags & 0x401L ) == 0x0L ) {
                    addAttribute( 10, 1 );
                }
                final GameObject player = GameScreen.player;
                if( ( flags & 0x80 ) != 0x0 ) {
                    activeFlags |= 0x10L;
                }
                if( ( flags & 0x1 ) != 0x0 ) {
                    activeFlags |= 0x200L;
                }
                // Bit 0x8 marks the player as behind this object's facing.
                if( ( condFlags & 0x8L ) != 0x0L && ( ( ( flags & 0x80 ) == 0x0 && posX < player.posX ) || ( ( flags & 0x80 ) != 0x0 && posX >= player.posX ) ) ) {
                    activeFlags |= 0x8L;
                }
                // Bit 0x100 means the player carries 0x10000 and this object stands in front of
                // the player's facing.
                if( ( condFlags & 0x100L ) != 0x0L && ( player.flags & 0x10000 ) != 0x0 && ( ( ( player.flags & 0x80 ) == 0x0 && posX < player.posX ) || ( ( player.flags & 0x80 ) != 0x0 && posX > player.posX ) ) ) {
                    activeFlags |= 0x100L;
                }
                break;
            }
            case 5: {
                activeFlags = 0L;
                // The line child is hidden on each pass and shown again only when the trace below
                // runs.
                partner.flags |= 0x20;
                if( ( flags & 0x1 ) == 0x0 && ( condFlags & 0x1L ) != 0x0L ) {
                    // Angle 285 faces left, the same mirror base `aim` uses; the muzzle sits 4
                    // pixels ahead and 15 up.
                    final int angle = ( ( flags & 0x80 ) == 0x0 ) ? 285 : 0;
                    final int[] path = GameScreen.level.traceAngle( ( posX >> 8 ) + ( ( ( flags & 0x80 ) == 0x0 ) ? -4 : 4 ), ( posY >> 8 ) - 15, angle, 128, 264192 );
                    final GameObject lastHit = MapView.lastHit;
                    if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                        activeFlags |= 0x1L;
                    }
                    partner.setBox( ( posX >> 8 ) + ( ( ( flags & 0x80 ) == 0x0 ) ? -4 : 4 ), ( posY >> 8 ) - 15, path[0], path[1] );
                    partner.flags &= 0xFFFFFFDF;
                    // While firing (0x400) each pass plays the shot sound and deals 10 damage to a
                    // traced target flagged 0x800.
                    if( ( flags & 0x400 ) != 0x0 ) {
                        GameScreen.playSound( 0, 1, 100, 0 );
                        if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                            lastHit.applyDamage( 10, posX, posY );
                        }
                    }
                }
                break;
            }
            case 52: {
                final GameObject player = GameScreen.player;
                activeFlags = 0L;
                if( ( flags & 0x1 ) == 0x0 && ( player.flags & 0x8 ) == 0x0 && ( condFlags & 0x1L ) != 0x0L ) {
                    // The trace angle is attributes 0 and 1 summed in 8.8 form, minus 141; it runs
                    // only while the player lacks flag 0x8.
                    final int angle = ( getAttribute( 0 ) + getAttribute( 1 ) >> 8 ) - 141;
                    GameScreen.level.traceAngle( posX >> 8, posY >> 8, angle, 200, 264192 );
                    final GameObject lastHit = MapView.lastHit;
                    if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                        activeFlags |= 0x1L;
                    }
                }
                break;
            }
            case 53: {
                final GameObject player = GameScreen.player;
                activeFlags = 0L;
                // Needs the player's attribute 4 not to be 6; the aim point alternates by
                // `GameScreen.frameTick` rather than by an attribute.
                if( ( flags & 0x1 ) == 0x0 && player.getAttribute( 4 ) != 6 && ( condFlags & 0x1L ) != 0x0L ) {
                    final int[] playerBox = player.computeBounds();
                    GameScreen.level.traceLine( posX >> 8, posY >> 8, ( playerBox[0] + playerBox[2] >> 1 ) + ( ( posX > player.posX ) ? -2 : 2 ), ( playerBox[1] + playerBox[3] >> 1 ) + ( ( playerBox[3] << 8 ) - posY >> 10 ) + ( ( ( ( GameScreen.frameTick & 0x1 ) == 0x0 ) ? -( playerBox[3] - playerBox[1] ) : ( playerBox[3] - playerBox[1] ) ) >> 2 ), 264192 );
                    final GameObject lastHit = MapView.lastHit;
                    if( lastHit != null && ( lastHit.flags & 0x800 ) != 0x0 ) {
                        activeFlags |= 0x1L;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Any object other than the player that sets bit 0x1 gives the player a marker in slot 4
        // when none exists, unless overloaded or with music off.
        if( this != GameScreen.player && ( activeFlags & 0x1L ) != 0x0L && !GameScreen.overloaded && GameScreen.musicEnabled && GameScreen.player.parts[4] == null ) {
            GameScreen.player.parts[4] = new GameObject( GameScreen.sprites[5], 42, null, 1 );
            GameScreen.player.parts[4].setAnimation( 5 );
        }
    }

    /**
     * The low nibble picks an input test and bits 12 to 15 a terrain probe; a zero nibble passes
     * the input part. Tests 3 and 4 want the key toward or away from the facing, read from
     * `pressedKeys` while aiming (0x200) and from `prevKeys` otherwise.
     */
    public boolean checkConditions( final long cond ) {
        boolean result = false;
        final boolean facingRight = ( flags & 0x80 ) != 0x0;
        if( ( cond & 0xFL ) != 0x0L ) {
            switch( (int)( cond & 0xFL ) ) {
                case 1 : {
                    if( ( GameScreen.prevKeys & GameScreen.keyUp ) != 0x0 ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 2 : {
                    if( ( GameScreen.prevKeys & GameScreen.keyDown ) != 0x0 ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 3 : {
                    if( ( flags & 0x200 ) != 0x0 ) {
                        if( ( ( !facingRight && ( GameScreen.pressedKeys & GameScreen.keyLeft ) != 0x0 ) || ( facingRight && ( GameScreen.pressedKeys & GameScreen.keyRight ) != 0x0 ) ) ) {
                            result = true;
                            break;
                        }
                    }
                    else if( ( ( !facingRight && ( GameScreen.prevKeys & GameScreen.keyLeft ) != 0x0 ) || ( facingRight && ( GameScreen.prevKeys & GameScreen.keyRight ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 4 : {
                    if( ( flags & 0x200 ) != 0x0 ) {
                        if( ( ( facingRight && ( GameScreen.pressedKeys & GameScreen.keyLeft ) != 0x0 ) || ( !facingRight && ( GameScreen.pressedKeys & GameScreen.keyRight ) != 0x0 ) ) ) {
                            result = true;
                            break;
                        }
                    }
                    else if( ( ( facingRight && ( GameScreen.prevKeys & GameScreen.keyLeft ) != 0x0 ) || ( !facingRight && ( GameScreen.prevKeys & GameScreen.keyRight ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 5 : {
                    if( ( GameScreen.pressedKeys & GameScreen.keyZero ) != 0x0 ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 6 : {
                    if( ( GameScreen.pressedKeys & GameScreen.keyFire ) != 0x0 ) {
                        result = true;
                        break;
                    }
                    break;
                }
                // Tests 7 and 9 want `key1` or `key7` when facing left and `key3` or `key9` when
                // facing right; 8 and 10 swap the sides.
                case 7 : {
                    if( ( ( !facingRight && ( GameScreen.prevKeys & GameScreen.key1 ) != 0x0 ) || ( facingRight && ( GameScreen.prevKeys & GameScreen.key3 ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 8 : {
                    if( ( ( facingRight && ( GameScreen.prevKeys & GameScreen.key1 ) != 0x0 ) || ( !facingRight && ( GameScreen.prevKeys & GameScreen.key3 ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 9 : {
                    if( ( ( !facingRight && ( GameScreen.prevKeys & GameScreen.key7 ) != 0x0 ) || ( facingRight && ( GameScreen.prevKeys & GameScreen.key9 ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
                case 10 : {
                    if( ( ( facingRight && ( GameScreen.prevKeys & GameScreen.key7 ) != 0x0 ) || ( !facingRight && ( GameScreen.prevKeys & GameScreen.key9 ) != 0x0 ) ) ) {
                        result = true;
                        break;
                    }
                    break;
                }
            }
        } else {
            result = true;
        }
        if( ( cond & 0xF000L ) != 0x0L ) {
            final int dir = facingRight ? 1 : -1;
            // Probe 1 fails on a blocked path, 2-11 and 13 require `probeTerrain`, and 12 always
            // fails.
            final int probe = ( int )( cond & 0xF000L ) >>> 12;
            // The trace runs from the feet to where this tick's velocity would take them, and a
            // nonzero third result entry counts as blocked.
            if( probe == 1 && GameScreen.level.traceLine( posX >> 8, posY >> 8, posX + waitCounter >> 8, posY + moveCounter >> 8, 0 )[2] != 0x0 ) {
                result = false;
            }
            if( probe >= 2 && probe <= 11 && !GameScreen.level.probeTerrain( probe, posX >> 8, posY >> 8, dir ) ) {
                result = false;
            }
            if( probe == 12 ) {
                result = false;
            }
            if( probe == 13 && !GameScreen.level.probeTerrain( 13, posX >> 8, posY >> 8, dir ) ) {
                result = false;
            }
        }
        return result;
    }
}
