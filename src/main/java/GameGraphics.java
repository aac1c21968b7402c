import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite loading, text rendering, widget drawing and the block physics
// simulation, built on top of GameCanvas.
public abstract class GameGraphics extends GameCanvas {

    // =========================================================
    // IMAGE HANDLING
    // =========================================================

    // ---- CRC-32 table for PNG chunk CRCs -----------------
    private static int[] crcTable;

    // ---- Buffer for binary → PNG conversion ---------------
    private static byte[] pngBuffer;
    /**
     * Write cursor into pngBuffer; loadImageStrip sets it to 8 after writing the signature, and
     * writePngChunk advances it past each chunk it appends.
     */
    private static int pngBufferPos;
    // IHDR payload: width, height, bit depth 8, colour type 3 (indexed)
    private static final byte[] pngHeaderTemplate = {
        0, 0, 0, 0,
        0, 0, 0, 0,
        8, 3, 0, 0, 0
    };

    // Group that may be dragged by the pointer, and the node currently pinned to the pointer.
    static int newestPieceGroup;
    /**
     * Holds the hits id of the body the pointer pulls. stepSimulation sets it to -1 when no body
     * of the drag group carries that id, and a value of -1 makes the next drag step choose the
     * nearest body.
     */
    static int pinnedNodeId;
    /**
     * Becomes true once the pinned body is within half a cell of the pointer target in both axes,
     * which doubles the pull from 10 to 20 cells per squared time step; choosing a new nearest
     * body clears it again.
     */
    private static boolean pinLocked;

    // Pixel count of all decoded images currently tracked.
    private static int imageMemoryBytes;
    /**
     * fillTiled stores the Graphics clip here before narrowing it and writes it back when done;
     * drawImageClipped keeps its own saved clip in locals, so the drawSprite calls made inside
     * fillTiled leave these values alone.
     */
    private static int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

    // Static initializer: compute CRC-32 table
    static {
        // One entry per byte value: each is shifted right eight times, XORing in the reflected
        // CRC-32 polynomial whenever the low bit was set, giving the table writePngChunk uses for
        // the checksum that PNG requires on every chunk.
        crcTable = new int[256];
        for (int i = 0; i < crcTable.length; i++) {
            int r = i;
            int j = 8;
            while (--j >= 0)
                if ((r & 1) != 0)
                    r = 0xEDB88320 ^ r >>> 1;
                else
                    r = r >>> 1;
            crcTable[i] = r;
        }
        newestPieceGroup = 0;
        pinnedNodeId = 0;
        pinLocked = false;
        imageMemoryBytes = 0;
    }

    // Checks whether seq matches the last entries of the 16-slot ring buffer ending at idx.
    static boolean matchCyclic(int[] buf, int idx, int[] seq) {
        int n = seq.length;
        // With start = 17 - n the slots compared are idx - n + 1 through idx, wrapping modulo 16;
        // for example n = 3 and idx = 0 compares slots 14, 15 and 0 with seq[0], seq[1] and
        // seq[2]. idx must not be negative, since Java's % keeps the sign of a negative sum.
        int start = 16 - n + 1;
        for (int i = 0; i < n; i++)
            if (buf[(idx + start + i) % 16] != seq[i])
                return false;
        return true;
    }

    /**
     * Queues a floating text entry stored as a pair {endTime, duration} followed by {int[]{1, x,
     * y, flags, color}, str}; the leading 1 is the kind that drawTimedFrames draws as text.
     */
    static void addTimedFrame(Vector v, long endTime, long duration, int x, int y, String str, int flags, int color) {
        Object entry[] = {
            new int[]{
                1, x, y, flags, color
            },
            str
        };
        Vector pair = new Vector();
        pair.addElement(new long[]{
            endTime, duration
        });
        pair.addElement(entry);
        v.addElement(pair);
    }

    /**
     * Draws every queued entry and drops expired ones in the same pass. The first time value acts
     * as the start, the entry lives until start plus duration, and the fifth int is the number of
     * pixels the text rises over that span.
     */
    static void drawTimedFrames(Graphics g, Vector v, long now) {
        for (int i = 0; i < v.size(); i++) {
            Vector pair = (Vector)v.elementAt(i);
            Enumeration en = pair.elements();
            long tv[] = (long[])en.nextElement();
            Object data = en.nextElement();
            long endTime = tv[0];
            long duration = tv[1];
            if (endTime + duration <= now) {
                // Decrementing i after the removal keeps the loop on the element that moved into
                // the freed slot.
                v.removeElementAt(i--);
                continue;
            }
            int viz[] = (int[])((Object[])data)[0];
            int vizLength = viz[0];
            int x = viz[1];
            int y = viz[2];
            int flags = viz[3];
            int color = viz[4];
            // Linear rise: with endTime 1000, duration 500 and color 20, now 1250 gives t = 250 *
            // 20 / 500 = 10, so the text is drawn 10 pixels above y.
            int t = (int)(((now - endTime) * color) / duration);
            // Only kind 1 has a drawing; an entry of any other kind stays queued without being
            // drawn until it expires.
            switch (vizLength) {
            case 1:
                drawText(g, x, y - t, (String)((Object[])data)[1], flags);
                break;

            default:
                break;
            }
        }
    }

    static boolean isQueueEmpty() {
        return eventQueue.isEmpty();
    }

    // ---- Map a logical tile-kind number to an image base -------
    static int mapTileIndex(int tile) {
        switch (tile) {
        case 0:
            return 0;

        case 7:
            return 9;

        case 1:
            return 6;

        case 2:
            return 12;

        case 3:
            return 11;

        case 5:
            return 13;
        }
        // Kinds not listed above, such as 4 and 6, get base 0, the same as kind 0.
        return 0;
    }

    // ---- Pick a random tile variant per cell, avoiding equal neighbours -------
    static void autoTileMask(byte[] map, int mapOffset, int imageBase, int tileMax, int[] buffer, int x, int y) {
        // Every slot starts at -1, the value maskAt returns outside the grid, so a cell whose
        // neighbours have no variant yet is treated like a border cell.
        for (int i = 0; i < y * x; i++)
            buffer[i] = -1;

        // Cells are filled in row-major order, so when a cell is visited its right and lower
        // neighbours are still -1 and only the left and upper variants can actually be avoided.
        for (int idx = 0; idx < y * x; idx++) {
            // Empty map cells keep -1 and receive no variant.
            if (map[idx + mapOffset] == 0)
                continue;
            int px = idx % x;
            int py = idx / x;
            int i = idx;
            int right = maskAt(buffer, px + 1, py, x, y);
            int left = maskAt(buffer, px - 1, py, x, y);
            int down = maskAt(buffer, px, py + 1, x, y);
            int up = maskAt(buffer, px, py - 1, x, y);
            int r = right;
            int l = left;
            int d = down;
            int upVal = up;
            int max = tileMax;
            int variant;
            // With no assigned neighbour a single draw is enough.
            if (r == l && d == upVal && r == -1 && d == -1) {
                variant = randomInt(max);
            } else {
                // At most five draws are made; if every draw collides with a neighbour, for
                // instance when tileMax leaves too few distinct values, the fifth draw is kept
                // anyway.
                int tries = 5;
                do {
                    variant = randomInt(max);
                    tries--;
                } while ((variant == r || variant == l || variant == d || variant == upVal) && tries > 0);
            }
            buffer[i] = variant;
        }

        // The base is added to every slot, empty cells included, which therefore end at imageBase
        // - 1; with imageBase 6 an empty cell holds 5. buffer must hold at least x * y entries.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] += imageBase;
    }


    // Returns the value at (x, y) in the mask array, or -1 if out of bounds.
    private static int maskAt(int[] mask, int x, int y, int width, int height) {
        // Returning -1 outside the grid makes the edges behave like cells that have no variant
        // yet.
        if (x < 0 || x >= width || y < 0 || y >= height)
            return -1;
        return mask[x + y * width];
    }

    // Loads the objects of level section 'init' into the simulation and the animations list.
    static void loadLevelObjects(int init) {
        // Without resource bytes nothing is read and the animation list keeps its previous
        // entries.
        if (resourceBytes == null)
            return;
        animations.removeAllElements();
        // Group numbers are handed out counting downward from -1; every record uses at least one,
        // and a static piece uses one per map cell.
        int rememberPos = -1;
        readSectionOffset(init - 1);
        // skip the fixed header and two length-prefixed blocks
        readPosition += 11;
        // The current position is fetched before readByte runs, so the new position is the old one
        // plus the length value plus one, skipping the length byte and the block it announces.
        readPosition = readPosition + readByte() + 1;
        readPosition = readPosition + readByte() + 1;
        // Number of object records that follow.
        int writeIdx = readByte();
        for (int j = 0; j < writeIdx; j++) {
            // Fields of one record are read in this order: sprite init bytes (image section, tile
            // base, tile count), the two anchor values, the movement path, the rotation path, a
            // frame list, a byte array whose first value selects the action below, an inline map,
            // its size pair, the flip type, the dynamic flag and a time offset.
            int spriteinit[] = readByteArray();
            int bar = readShort();
            int bar2 = readShort();
            int[] aux1 = readMixedArray();
            int[] aux2 = readShortArray();
            int[] aux3 = readByteArray();
            int[] aux4 = readByteArray();
            // Remembers where the inline map's length byte sits; mapOffset later points one byte
            // past it, at the map cells.
            int edata = readPosition;
            int e = readByte();
            readPosition += e;
            int aux5[] = readByteArray();
            int type = readByte();
            boolean d = readByte() == 1;
            int o = readShort();
            // Position just past the record; the image lookup below moves the reader elsewhere,
            // and the reader is put back here before the next record.
            int pos = readPosition;
            if (spriteinit != null) {
                int imageinit = spriteinit[0];
                int tileBase = spriteinit[1];
                int tileMax = spriteinit[2];
                // skipSections moves the reader into image section imageinit, whose first two
                // bytes give the map width and height in cells.
                skipSections(imageinit);
                int w = readByte();
                int h = readByte();
                // As addressed here, the w * h map cells begin one byte past the read position,
                // and right after them come the link byte count and the link triples used by
                // buildMesh.
                int mapOffset = readPosition + 1;
                // linkCount counts bytes, not links: buildMesh steps through it three at a time,
                // so a value of 6 yields two links.
                int linkCount = resourceBytes[readPosition + w * h + 1];
                int linkOffset = readPosition + w * h + 2;
                // an inline map replaces the one of the image section
                if (e != 0) {
                    mapOffset = edata + 1;
                    linkCount = 0;
                    w = aux5[0];
                    h = aux5[1];
                }
                // A piece with a movement or rotation path is always made dynamic, whatever its
                // flag byte said.
                if ((aux1 != null) || (aux2 != null))
                    d = true;
                int sprite3XY[] = new int[2];
                sprite3XY[0] = bar;
                sprite3XY[1] = bar2;
                // resolveAnchor turns the two anchor values into a cell offset plus alignment
                // flags; with a base of 0, 0, plain numbers become absolute cell positions.
                sprite3XY = resolveAnchor(0, 0, sprite3XY);
                // Positions are 16.16 fixed point in cell units, so cell 3 becomes 3 << 16.
                int x = sprite3XY[0] << 16;
                int y = sprite3XY[1] << 16;
                int flags = sprite3XY[2];
                // boardRows and boardColumns serve here as the field height and width in cells.
                int keyDownLong = boardRows << 16;
                int keyFireLong = boardColumns << 16;
                int height = h << 16;
                int len = w << 16;
                // Alignment against the field: with boardRows 12 and a piece 3 cells high, flag
                // 0x20 adds (12 - 3) << 16 and puts the piece on the bottom rows; 0x40 and 8
                // centre it, and 4 pushes it against the right edge.
                if ((flags & 0x20) != 0)
                    y += keyDownLong - height;
                if ((flags & 0x40) != 0)
                    y += keyDownLong / 2 - height / 2;
                if ((flags & 8) != 0)
                    x += keyFireLong / 2 - len / 2;
                if ((flags & 4) != 0)
                    x += keyFireLong - len;
                int buffer[] = new int[w * h];
                // Random variants are assigned first; the branch below overwrites them when the
                // section offers one tile or none.
                autoTileMask(resourceBytes, mapOffset, mapTileIndex(tileBase), tileMax, buffer, w, h);
                if (tileMax <= 1) {
                    // use the map values themselves as tiles (zero stays the empty tile)
                    for (int i = 0; i < w * h; i++) {
                        // With tileBase 1 (base 6) a cell value of 3 becomes 3 - 1 + 6 = 8. A zero
                        // cell also gets the base added, but buildMesh creates no body for a zero
                        // cell, so that entry is never drawn.
                        int t = resourceBytes[i + mapOffset];
                        if (t != 0)
                            t--;
                        if (tileBase != 0)
                            t += mapTileIndex(tileBase);
                        buffer[i] = t;
                    }

                }
                // buildMesh creates the bodies under group rememberPos with the flip type as read
                // and returns the next group number, which is rememberPos itself for a dynamic
                // piece and w * h lower for a static one.
                rememberPos = buildMesh(resourceBytes, mapOffset, resourceBytes, linkOffset, linkCount, x, y, w, h, rememberPos, buffer, type, d);
                // The entry is given the group value buildMesh returned, which for a dynamic piece
                // is the same value its bodies received, so updateLinkedNodes moves exactly those
                // bodies.
                Box sprite = new Box(x, y, -1L, -1L, 0, rememberPos);
                sprite.pathXs = aux1;
                sprite.pathYs = aux2;
                // Priority -1 entries drive their group's bodies in updateLinkedNodes and are
                // skipped by drawSpriteGroup, which only draws priority 1.
                sprite.priority = -1;
                // The offset is added to the clock before the path tables are sampled, so pieces
                // sharing a path can run out of phase; -1 means no offset.
                if (o != -1)
                    sprite.duration = o;
                else
                    sprite.duration = 0L;
                animations.addElement(sprite);
                // A static piece gives up one more group number here.
                if (!d)
                    rememberPos--;
            }
            readPosition = pos;
            if (aux4 != null) {
                switch (aux4[0]) {
                case 0: {
                    // fill the bottom rows of the field with random blocks
                    int length = aux4[1];
                    // Kinds cycle through rowCount values from a random start, e.g. rowCount 5
                    // starting at 3 gives 3, 4, 0, 1 and so on; filling runs column by column from
                    // the bottom row up.
                    int variant = randomInt(rowCount);
                    for (int col = 0; col < boardColumns; col++) {
                        for (int row = 0; row < length; row++) {
                            // Subtraction binds tighter than <<, so y is (boardRows - row - 1) <<
                            // 16; every block gets its own group number through rememberPos--.
                            addNode(col << 16, boardRows - row - 1 << 16, variant++ % rowCount, rememberPos--, d);
                        }
                    }
                    break;
                }

                case 1: {
                    // A key entry: drawSpriteGroup draws it instead of bodies being created, using
                    // the "keys" sprite, the frame list aux3 cycled over the period aux1[0], and
                    // the movement path aux1. aux1 must be present for this action.
                    Box sprite2 = new Box(bar << 16, bar2 << 16, -1L, -1L, 0, rememberPos);
                    sprite2.layer = findSpriteIndex("keys");
                    sprite2.pathZs = aux3;
                    sprite2.timeStamp = aux1[0];
                    sprite2.pathXs = aux1;
                    sprite2.priority = 1;
                    animations.addElement(sprite2);
                    break;
                }

                default:
                    break;
                }
            }
            // One group number per record, on top of those used above.
            rememberPos--;
        }

        // Applies all paths at time 0 so moving and rotating pieces sit at their first key
        // positions before the first simulation step.
        updateLinkedNodes(0L, animations);
    }


    /**
     * Loads one image; when that fails the same path with ".png" replaced by ".jpg" is tried, and
     * if both fail null is returned, which trackImageMemory ignores.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            try {
                image = Image.createImage(replace(".png", ".jpg", path));
            } catch (Exception e1) {}
        }
        trackImageMemory(image, true);
        return image;
    }

    // ---- Redirect a sprite to its entry in the shared "map" sprite --------------------------------
    private static void bindMapEntry(int sprite, String b1) {
        // The "map" sprite is looked up in imageCache without being loaded, so nothing happens
        // until a sprite of that name has been loaded.
        Object _a = imageCache.get("map");
        if (_a != null && sprite != -1) {
            int _aa = ((Integer)_a).intValue();
            SpriteSheet s = getSprite(_aa);
            if (s == null)
                return;
            // The map sheet's cache maps resource names to frame offsets, filled by loadSprite
            // from the ":res" and "ofs" properties.
            _a = s.cache.get(b1);
            if (_a == null) {
                return;
            } else {
                int aa2 = ((Integer)_a).intValue();
                // From here on the sprite is an alias: frame f of it is measured and drawn as
                // frame f + counter of the map sheet stored in frameDelay, so with an offset of 40
                // frame 2 becomes map frame 42.
                sprites[sprite].counter = aa2;
                sprites[sprite].looping = true;
                sprites[sprite].frameDelay = _aa;
                return;
            }
        }
    }

    // Find sprite by name, loading it if not already in image cache
    public static int findSpriteIndex(String a1) {
        // Names are loaded on first use and then served from imageCache, so repeated calls return
        // the same slot.
        int spr;
        Object obj = imageCache.get(a1);
        if (obj == null) {
            spr = loadSprite(a1);
        } else {
            spr = ((Integer)obj).intValue();
        }
        // Aliasing to the map sheet is tried on every lookup until it succeeds. When loadSprite
        // returned -1 or the slot holds no sheet, the access below throws, the exception is
        // swallowed and the index is returned as it is.
        try {
            SpriteSheet s = sprites[spr];
            if (!s.looping) {
                bindMapEntry(spr, a1);
            }
        } catch (Exception e) {}
        return spr;
    }

    // =========================================================
    // SPRITE REGISTRY
    // =========================================================

    // Returns the SpriteSheet at index spr, or null if out of range.
    public static SpriteSheet getSprite(int spr) {
        // cellSize bounds every slot index used here.
        if (spr < 0 || spr >= cellSize)
            return null;
        return sprites[spr];
    }


    // Release the images and data for a SpriteSheet, freeing memory.
    public static void releaseSprite(int spr) {
        if (spr < 0 || spr >= cellSize)
            return;
        SpriteSheet s = sprites[spr];
        if (s != null && s.images != null) {
            for (int i = 0; i < s.images.length; i++) {
                // Each image's pixel count is taken off the tracked total before its reference is
                // dropped.
                trackImageMemory(s.images[i], false);
                s.images[i] = null;
            }
        }
        sprites[spr] = null;
        // Requests a collection so the released images can be reclaimed.
        System.gc();
    }


    // Values of 0x2000 and above are keywords: returns v - 0x2000 for them, else -1.
    private static int stripFlagBit(int v) {
        // For example 0x2004 gives 4, while a plain value such as 5 or -3 gives -1; resolveAnchor
        // and drawWidget use this to tell keywords from numbers.
        v = v >= 0x2000 ? v -= 0x2000 : -1;
        return v;
    }

    // Load a sprite sheet from resource and register it. Returns the slot index.
    public static int loadSprite(String a1) {
        int spr;
        // The next free slot is frameCounter, which this method advances only at its end, so slots
        // are used in load order; once frameCounter reaches cellSize, -1 is returned.
        if ((spr = frameCounter) < 0 || spr >= cellSize)
            return -1;
        imageCache.put(a1, new Integer(spr));
        // The ":image" list holds a path and two numbers; the numbers are a frame range for a
        // wildcard path and a frame width and height for a grid sheet.
        Vector v = getListProperty(a1 + ":image");
        String png = "";
        int aux1 = 0;
        int aux2 = 0;
        if (v.size() > 0)
            png = "/" + (String)v.elementAt(0);
        if (v.size() >= 2)
            aux1 = parseInt((String)v.elementAt(1));
        if (v.size() >= 3)
            aux2 = parseInt((String)v.elementAt(2));
        // count decides how frames are located: 0 separate images, 1 a grid of equal frames, 2
        // imagemap rectangles of four ints, 3 eight-byte records in rawData.
        SpriteSheet sprite = new SpriteSheet();
        sprite.originY = getIntArrayProperty(a1, "background", fillModeNames);
        sprite.tileIds = getIntArrayProperty(a1, "layout", frameTypeNames);
        sprite.originX = getIntArrayProperty(a1, "imagemap", null);
        sprite.offsets = getIntArrayProperty(a1, "caption", alignmentNames);
        sprite.palette = getIntArrayProperty(a1, "anim", null);
        sprite.paletteSize = getSectionIntProperty(a1, "ttl");
        sprite.counter = 0;
        sprite.looping = false;
        String mapFilename;
        if ((mapFilename = getSectionProperty(a1, "map")) != null) {
            DataInputStream dataInput = null;
            try {
                dataInput = new DataInputStream(resourceClass.getResourceAsStream("/" + mapFilename));
                // Exactly 2000 bytes are requested, room for 250 eight-byte frame records; a
                // shorter resource ends the loop with an exception that is caught, leaving the
                // remaining bytes zero.
                sprite.rawData = new byte[2000];
                for (int i = 0; i < sprite.rawData.length; i++)
                    sprite.rawData[i] = dataInput.readByte();
            } catch (Exception e) {
            } finally {
                try { dataInput.close(); } catch (Exception e) {}
            }
        }
        if (sprite.tileIds == null) {
            // Without a layout the image is centred: keywords 1 and 4 resolve in resolveAnchor to
            // flags 8 and 0x40.
            sprite.tileIds = new int[]{
                0x2001, 0x2004
            };
        } else if (sprite.tileIds.length == 2) {
            // A two-value layout is an anchor pair, so it is read again with alignmentNames
            // instead of frameTypeNames.
            sprite.tileIds = getIntArrayProperty(a1, "layout", alignmentNames);
        }
        if (png.length() == 0) {
            // No image resource.
        } else if (png.indexOf("*") != -1) {
            // Load multiple frames in a row
            String wildcard = "*";
            // "**" pads frame numbers below 10 with a zero, so 7 becomes "07"; it is checked
            // separately because the single "*" test also matches it.
            if (png.indexOf("**") != -1)
                wildcard = "**";
            // The range is inclusive, so 1 to 4 gives four images; a frame that fails to load
            // stays null and measures 0.
            sprite.images = new Image[aux2 - aux1 + 1];
            int index = 0;
            for (int i = aux1; i <= aux2; i++) {
                String x = String.valueOf(i);
                if (i < 10 && wildcard.equals("**"))
                    x = "0" + x;
                String framePath = replace(wildcard, x, png);
                sprite.images[index++] = loadImage(framePath);
            }
        } else if (png.indexOf(".bin") != -1) {
            try {
                DataInputStream dataInput = new DataInputStream(resourceClass.getResourceAsStream(png));
                sprite.images = loadImageStrip(dataInput);
                dataInput.close();
            } catch (Exception e) {}
        } else if (aux1 == 0 && aux2 == 0) {
            sprite.count = 0;
            sprite.images = new Image[1];
            sprite.images[0] = loadImage(png);
            if (sprite.originX != null)
                sprite.count = 2;
            if (sprite.rawData != null) {
                sprite.count = 3;
                sprite.cache = new Hashtable();
                int[] ofs = getIntArrayProperty(a1, "ofs", null);
                String str;
                int off;
                int i = 0;
                // The ":res" names and the "ofs" values pair up by position; these offsets are
                // what bindMapEntry stores as an alias's frame offset.
                for (Enumeration en = getListProperty(a1 + ":res").elements(); en.hasMoreElements(); i++) {
                    str = (String)en.nextElement();
                    off = ofs[i];
                    sprite.cache.put(str, new Integer(off));
                }

            }
        } else {
            // Grid sheet: the two numbers are the frame width and height, and frames are numbered
            // row by row.
            sprite.count = 1;
            sprite.images = new Image[1];
            sprite.images[0] = loadImage(png);
            sprite.frameWidth = aux1;
            sprite.frameHeight = aux2;
        }
        // Stored before the font setup below so that getSprite finds the new sheet.
        sprites[spr] = sprite;
        if (getSectionProperty(a1, "charset") != null) {
            String a2 = getSectionProperty(a1, "charset");
            String a3 = getSectionProperty(a1, "metrics");
            String a4 = getSectionProperty(a1, "convtable");
            int aa1 = getSectionIntProperty(a1, "fontwidth");
            int aa2 = getSectionIntProperty(a1, "fontheight");
            int d = getSectionIntProperty(a1, "baseline");
            // owner keeps {int[]{fontwidth, fontheight, baseline}, String[]{charset, metrics,
            // convtable}} for the font branch below.
            Object obj1[] = {
                new int[]{
                    aa1, aa2, d
                }, new String[]{
                    a2, a3, a4
                }
            };
            sprite.owner = obj1;
            int cs = spr;
            SpriteSheet f;
            // make this sprite the current font
            if ((f = getSprite(cs)) != null && (f != null && f.owner != null)) {
                obj1 = (Object[])f.owner;
                int sizes[] = (int[])obj1[0];
                String strings[] = (String[])obj1[1];
                // fontCharWidth is the advance of a character with no width digit in fontCharWidths.
                fontCharWidth = sizes[0];
                fontLineHeight = sizes[1];
                fontBaseline = sizes[2];
                fontCharset = strings[0];
                fontCharWidths = strings[1];
                fontConvTable = strings[2];
                fontSprite = cs;
            }
            // Lets the font's glyphs come from the shared map sheet when that sheet has an entry
            // of this name.
            bindMapEntry(fontSprite, a1);
        }
        frameCounter++;
        return spr;
    }

    // =========================================================
    // SPRITE MEASUREMENT
    // =========================================================

    // Returns the pixel width of frame frm in sprite spr.
    public static int getSpriteWidth(int spr, int frm) {
        SpriteSheet s;
        if ((s = getSprite(spr)) == null)
            return 0;
        // -1 is the no-frame value, and callers such as drawWidget may pass it.
        if (frm == -1)
            return 0;
        // For an alias the frame is shifted by counter and measured in the map sheet.
        if (s.looping) {
            frm += s.counter;
            if ((s = getSprite(s.frameDelay)) == null)
                return 0;
        }
        // An out-of-range index or a missing array lands in the catch and measures 0.
        try {
            switch (s.count) {
            default:
                break;

            case 0:
                if (s.images[frm] != null)
                    return s.images[frm].getWidth();
                break;

            case 3:
                // Byte 6 of the frame's eight-byte record, read unsigned; frame 3 reads
                // rawData[30].
                return 0xff & s.rawData[(frm << 3) + 6];

            case 2:
                // Third of the four ints per frame; frame 2 reads originX[10].
                return s.originX[(frm << 2) + 2];

            case 1:
                return s.frameWidth;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    // Returns the pixel height of frame frm in sprite spr.
    public static int getSpriteHeight(int spr, int i) {
        SpriteSheet s;
        if ((s = getSprite(spr)) == null)
            return 0;
        if (i == -1)
            return 0;
        if (s.looping) {
            i += s.counter;
            if ((s = getSprite(s.frameDelay)) == null)
                return 0;
        }
        try {
            switch (s.count) {
            default:
                break;

            case 0:
                if (s.images[i] != null)
                    return s.images[i].getHeight();
                break;

            case 3:
                // Byte 7 of the record, read unsigned, so heights run from 0 to 255.
                return 0xff & s.rawData[(i << 3) + 7];

            case 2:
                // Fourth int of the frame's rectangle.
                return s.originX[(i << 2) + 3];

            case 1:
                return s.frameHeight;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    // =========================================================
    // TEXT MEASUREMENT AND RENDERING
    // =========================================================

    // Replaces characters through the font's conversion table (pairs of replacement, original).
    private static String convertChars(String text) {
        if (text == null)
            return null;
        if (fontConvTable == null)
            return text;

        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // indexOf finds only the first occurrence, so a character that first appears at an
            // even index is left as is. With the table "aAbB", 'A' at index 1 becomes 'a' while
            // 'a' at index 0 stays.
            int asch = fontConvTable.indexOf(c);
            if (asch != -1 && asch % 2 != 0 && asch > 0) {
                c = fontConvTable.charAt(asch - 1);
            }
            stringbuffer.append(c);
        }

        return stringbuffer.toString();
    }

    // Returns the total pixel width of an entire string by summing advance widths.
    public static int getTextWidth(String s) {
        if (s == null) {
            return 0;
        }
        // Converted first so the width matches the characters drawText will actually draw.
        String workStr = convertChars(s);

        int f = 0;
        for (int i = 0; i < workStr.length(); i++) {
            f += getCharAdvance(workStr.charAt(i));
        }
        return f;
    }

    // Returns the line height of the current font.
    public static int getLineHeight() { return fontLineHeight; }

    // Returns the advance width (distance to next character) for a single character code.
    public static int getCharAdvance(int cr) {
        // With no font loaded every character measures 0.
        if (fontCharset == null)
            return 0;
        // Without metrics the font is treated as fixed width.
        if (fontCharWidths == null)
            return fontCharWidth;

        int size = fontCharWidth;
        int i = fontCharset.indexOf(cr);
        if (i != -1)
            size = fontCharWidths.charAt(i) - '0';
        return size;
    }
    // =========================================================
    // ALIGNED TEXT DRAWING
    // =========================================================
    // Draws 'str' anchored inside the rectangle x/y/w/h according to the anchor flags.
    public static void drawAlignedText(Graphics g, int x, int y, int w, int h, String str, int flags) {
        // Vertically adjust to bottom of rectangle
        if ((flags & 0x20) != 0)
            y += h - fontLineHeight;
        // Vertically center
        if ((flags & 0x40) != 0)
            y += h / 2 - fontBaseline;
        // Horizontally adjust to rectangle's horizontal center
        if ((flags & 8) != 0)
            x += w / 2 - getTextWidth(str) / 2;
        // Horizontally adjust to rectangle's right edge
        if ((flags & 4) != 0)
            x += w - getTextWidth(str);
        // The position is already aligned against the rectangle, so drawText gets no flags.
        // Vertical centring here uses the baseline (h 40 and baseline 6 move y by 14), unlike
        // drawText's own 0x40, which uses half the line height.
        drawText(g, x, y, str, 0);
    }

    // Draw text string at (x,y) with the current font
    public static void drawText(Graphics g, int x, int y, String str, int flags) {
        if (str == null)
            return;
        if (fontCharset == null)
            return;
        String property = convertChars(str);
        // Flags align the string around the point (x, y): 8 centres it, 4 ends it at x, 0x20 puts
        // its bottom at y and 0x40 centres it vertically. Bit 2 has no branch, so it leaves the
        // text left aligned.
        if ((flags & 8) != 0)
            x -= getTextWidth(property) / 2;
        if ((flags & 4) != 0)
            x -= getTextWidth(property);
        if ((flags & 0x20) != 0)
            y -= fontLineHeight;
        if ((flags & 0x40) != 0)
            y -= fontLineHeight / 2;
        // Each character's frame in the font sprite is its position in the charset; a character
        // missing from the charset is not drawn but still advances by fontCharWidth.
        for (int i = 0; i < property.length(); i++) {
            int chr = property.charAt(i);
            int idx = fontCharset.indexOf(chr);
            int advance = getCharAdvance(chr);
            if (idx != -1)
                drawSprite(g, fontSprite, idx, x, y);
            x += advance;
        }
    }

    // =========================================================
    // TILED / BORDER RENDERING
    // =========================================================

    // Fill a rectangular area with a single sprite frame tiled repeatedly.
    public static void fillTiled(Graphics g, int image, int k, int x, int y, int w, int h) {
        // Nothing is drawn for an empty or negative area.
        if (w <= 0 || h <= 0)
            return;
        int tx = getSpriteWidth(image, k);
        int ty = getSpriteHeight(image, k);
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        int h0 = x;
        int k0 = y;
        int h2 = x;
        h2 += w;
        int k2 = y;
        k2 += h;
        // The clip becomes the intersection of the current clip and the target area, and it is
        // narrowed only when the two overlap; otherwise the old clip stays and the tiles fall
        // outside it.
        if (x <= savedClipX)
            h0 = savedClipX;
        if (y <= savedClipY)
            k0 = savedClipY;
        if (h0 < savedClipWidth + savedClipX && h2 > savedClipX && k0 < savedClipHeight + savedClipY && k2 > savedClipY) {
            if (h2 > savedClipWidth + savedClipX)
                h2 = savedClipWidth + savedClipX;
            if (k2 > savedClipHeight + savedClipY)
                k2 = savedClipHeight + savedClipY;
            g.setClip(h0, k0, h2 - h0, k2 - k0);
        }
        int width = tx;
        int height = ty;
        if (width > 0 && height > 0) {
            // Tiles start at (x, y) and step by the frame size until the area is covered, the last
            // row and column being cut by the clip: w 50 with 16-pixel tiles places columns at 0,
            // 16, 32 and 48, the last one showing 2 pixels. A frame measuring 0 draws nothing.
            for (int i = 0; i < h; i += height) {
                for (int col = 0; col < w; col += width) {
                    drawSprite(g, image, k, x + col, y + i);
                }

            }

        }
        // Restores the clip saved above, so callers see their clip unchanged.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // =========================================================
    // SPRITE ANIMATION
    // =========================================================

    // Returns the animation frame of the sprite at curTime, 0 if it has no animation,
    // or -1 if curTime is outside the animation.
    private static int pickAnimFrame(int sprite, long curTime, boolean t1) {
        SpriteSheet s;
        if ((s = getSprite(sprite)) == null) {
            return 0;
        }
        if (s.palette == null)
            return 0;
        // palette lists the frames and paletteSize ("ttl") the total time: with ttl 600 and four
        // frames, time 250 gives index 250 * 4 / 600 = 1.
        int nLocalAnims = s.palette.length;
        if (s.paletteSize != 0 && nLocalAnims != 0) {
            // Wrapping makes the animation loop; without it a time at or beyond ttl falls outside
            // and yields -1. A ttl of 0 always yields -1.
            if (t1) curTime = curTime % s.paletteSize;
            long ccdrawEnd;
            if ((ccdrawEnd = (curTime * nLocalAnims / s.paletteSize)) >= 0L && ccdrawEnd < nLocalAnims)
                return s.palette[(int)ccdrawEnd];
        }
        return -1;
    }

    // Draw one animation step of the sprite.
    // Returns the frame drawn (-1 if the animation is over).
    private static int drawAnimFrame(Graphics g, int sprite, long curTime, int x, int y, boolean t1) {
        int pa;
        // drawExplosionsInternal relies on the -1 return to know an explosion cell has finished.
        if ((pa = pickAnimFrame(sprite, curTime, false)) != -1)
            drawSprite(g, sprite, pa, x, y);
        return pa;
    }

    // Draws a widget: background fill, frame layout and caption text.
    public static void drawWidget(Graphics g, int backgroundSprite, int x, int y, int w, int h, String text) {
        SpriteSheet background;
        if ((background = getSprite(backgroundSprite)) == null)
            return;
        Graphics c = g;
        // Three layers are drawn, each over the previous one: the background fill, the layout
        // images, then the caption.
        if (background.originY != null)
            switch (stripFlagBit(background.originY[0])) {
            case 0:
                c.setColor(background.originY[1]);
                c.fillRect(x, y, w, h);
                break;

            case 1:
            case 2: {
                // gradient: 1 = horizontal, 2 = vertical
                int fromColor = background.originY[1];
                int toColor = background.originY[2];
                int mode = stripFlagBit(background.originY[0]);
                int ofs = y;
                int max = y + h;
                // Keyword 1 runs the gradient across x and keyword 2 down y; an empty span gives
                // len 0 and the loop does not run.
                if (mode == 1) {
                    ofs = x;
                    max = x + w;
                }
                int len = max - ofs;
                int r0 = fromColor >> 16 & 0xff;
                int g0 = fromColor >> 8 & 0xff;
                int b0 = fromColor & 0xff;
                int r1 = toColor >> 16 & 0xff;
                int g1 = toColor >> 8 & 0xff;
                int b1 = toColor & 0xff;
                for (int i = ofs; i < max; i++) {
                    // Each channel is blended separately with integer division; from 0x000000 to
                    // 0xFF0000 over 100 pixels, pixel 50 gets red 50 * 255 / 100 = 127. Addition
                    // binds tighter than <<, so each blended channel is shifted into place as a
                    // whole.
                    c.setColor(r0 + (i - ofs) * (r1 - r0) / len << 16 | g0 + (i - ofs) * (g1 - g0) / len << 8 | b0 + (i - ofs) * (b1 - b0) / len);
                    if (mode == 2) {
                        c.drawLine(x, i, x + w - 1, i);
                    } else {
                        c.drawLine(i, y, i, y + h - 1);
                    }
                }
                break;
            }

            default:
                break;
            }
        if (background.tileIds != null) {
            // A two-value layout is an anchor pair: frame 0 is placed at the resolved position
            // with the resolved flags.
            if (background.tileIds.length == 2) {
                int[] align = resolveAnchor(x, y, background.tileIds);
                if (background.images != null)
                    drawSpriteFrame(c, backgroundSprite, 0, align[0], align[1], w, h, align[2]);
            } else {
                int[] bgtypes = background.tileIds;
                // The first layout value is the keyword; the remaining values are frame numbers.
                switch (stripFlagBit(bgtypes[0])) {
                case 2:
                    fillTiled(c, backgroundSprite, 0, x, y, w, h);
                    break;

                case 1: {
                    // nine-patch frame with optional extra decorations
                    int spriteWidths[] = new int[bgtypes.length];
                    int spriteHeights[] = new int[bgtypes.length];
                    for (int i = 0; i < bgtypes.length; i++) {
                        spriteWidths[i] = getSpriteWidth(backgroundSprite, bgtypes[i]);
                        spriteHeights[i] = getSpriteHeight(backgroundSprite, bgtypes[i]);
                    }

                    // The centre fill comes first so the corners and edges are drawn over it; each
                    // edge spans the space left between its two corners.
                    fillTiled(c, backgroundSprite, bgtypes[5], x + spriteWidths[4], y + spriteHeights[2], w - spriteWidths[4] - spriteWidths[6], h - spriteHeights[2] - spriteHeights[8]);
                    drawSprite(c, backgroundSprite, bgtypes[1], x, y);
                    // Flag 4 puts frame 3 at the right, 32 (0x20) puts frame 7 at the bottom and
                    // 36 (0x24) puts frame 9 in the bottom-right corner.
                    drawSpriteFrame(c, backgroundSprite, bgtypes[3], x, y, w, h, 4);
                    drawSpriteFrame(c, backgroundSprite, bgtypes[7], x, y, w, h, 32);
                    drawSpriteFrame(c, backgroundSprite, bgtypes[9], x, y, w, h, 36);
                    fillTiled(c, backgroundSprite, bgtypes[2], x + spriteWidths[1], y, w - spriteWidths[1] - spriteWidths[3], spriteHeights[2]);
                    fillTiled(c, backgroundSprite, bgtypes[4], x, y + spriteHeights[1], spriteWidths[4], h - spriteHeights[1] - spriteHeights[7]);
                    fillTiled(c, backgroundSprite, bgtypes[6], x + w - spriteWidths[6], y + spriteHeights[1], spriteWidths[6], h - spriteHeights[1] - spriteHeights[7]);
                    fillTiled(c, backgroundSprite, bgtypes[8], x + spriteWidths[7], y + h - spriteHeights[8], w - spriteWidths[7] - spriteWidths[9], spriteHeights[8]);
                    // Optional decorations: 24 centres horizontally on the top edge (its bit 0x10
                    // has no branch in drawSpriteFrame), 66 and 68 centre vertically on the left
                    // and right edges, 40 centres on the bottom edge and 72 centres in the whole
                    // rectangle.
                    if (bgtypes.length >= 14) {
                        drawSpriteFrame(c, backgroundSprite, bgtypes[10], x, y, w, h, 24);
                        drawSpriteFrame(c, backgroundSprite, bgtypes[11], x, y, w, h, 66);
                        drawSpriteFrame(c, backgroundSprite, bgtypes[12], x, y, w, h, 68);
                        drawSpriteFrame(c, backgroundSprite, bgtypes[13], x, y, w, h, 40);
                        if (bgtypes.length >= 15)
                            drawSpriteFrame(c, backgroundSprite, bgtypes[14], x, y, w, h, 72);
                    }
                    break;
                }

                case 3: {
                    // a single image stretched by repeating its edge rows and columns around the centre
                    int tilesX = 0;
                    int tilesY = 0;
                    // The rectangles are built once, on the first draw, and the sheet switches to
                    // count 2 so that frames 0 to 8 become the whole image, its top row, left
                    // column, right column, bottom row and its four corner pixels; later draws
                    // reuse them.
                    if (background.originX == null) {
                        tilesX = getSpriteWidth(backgroundSprite, 0);
                        tilesY = getSpriteHeight(backgroundSprite, 0);
                        background.count = 2;
                        background.originX = new int[36];
                        background.originX[0] = 0;
                        background.originX[1] = 0;
                        background.originX[2] = tilesX;
                        background.originX[3] = tilesY;
                        background.originX[4] = 0;
                        background.originX[5] = 0;
                        background.originX[6] = tilesX;
                        background.originX[7] = 1;
                        background.originX[8] = 0;
                        background.originX[9] = 0;
                        background.originX[10] = 1;
                        background.originX[11] = tilesY;
                        background.originX[12] = tilesX - 1;
                        background.originX[13] = 0;
                        background.originX[14] = 1;
                        background.originX[15] = tilesY;
                        background.originX[16] = 0;
                        background.originX[17] = tilesY - 1;
                        background.originX[18] = tilesX;
                        background.originX[19] = 1;
                        background.originX[20] = 0;
                        background.originX[21] = 0;
                        background.originX[22] = 1;
                        background.originX[23] = 1;
                        background.originX[24] = tilesX - 1;
                        background.originX[25] = 0;
                        background.originX[26] = 1;
                        background.originX[27] = 1;
                        background.originX[28] = 0;
                        background.originX[29] = tilesY - 1;
                        background.originX[30] = 1;
                        background.originX[31] = 1;
                        background.originX[32] = tilesX - 1;
                        background.originX[33] = tilesY - 1;
                        background.originX[34] = 1;
                        background.originX[35] = 1;
                    }
                    // Frame 0 of the rebuilt rectangles still measures the full image.
                    tilesX = getSpriteWidth(backgroundSprite, 0);
                    tilesY = getSpriteHeight(backgroundSprite, 0);
                    // The image is centred; its edge rows and columns are repeated outward to fill
                    // the rest of the rectangle, and the corner pixels fill the four corner areas.
                    int centreX = x + w / 2 - tilesX / 2;
                    int centreY = y + h / 2 - tilesY / 2;
                    fillTiled(c, backgroundSprite, 1, centreX, y, tilesX, centreY - y);
                    fillTiled(c, backgroundSprite, 2, x, centreY, centreX - x, tilesY);
                    fillTiled(c, backgroundSprite, 3, centreX + tilesX, centreY, x + w - centreX - tilesX, tilesY);
                    fillTiled(c, backgroundSprite, 4, centreX, centreY + tilesY, tilesX, y + h - centreY - tilesY);
                    fillTiled(c, backgroundSprite, 5, x, y, centreX - x, centreY - y);
                    fillTiled(c, backgroundSprite, 6, centreX + tilesX, y, x + w - centreX - tilesX, centreY - y);
                    fillTiled(c, backgroundSprite, 7, x, centreY + tilesY, centreX - x, y + h - centreY - tilesY);
                    fillTiled(c, backgroundSprite, 8, centreX + tilesX, centreY + tilesY, x + w - centreX - tilesX, y + h - centreY - tilesY);
                    // The centred image is drawn last, over the fills.
                    drawSprite(c, backgroundSprite, 0, centreX, centreY);
                    break;
                }

                default:
                    break;
                }
            }
        }
        if (text != null) {
            // The caption offsets are an anchor pair resolved against the widget's corner, and the
            // resulting flags align the text inside the rectangle.
            int spriteXY[] = resolveAnchor(x, y, background.offsets);
            drawAlignedText(c, spriteXY[0], spriteXY[1], w, h, text, spriteXY[2]);
        }
    }

    // Resolves a {horizontal, vertical} layout pair into {x, y, anchor flags}.
    // Plain numbers are offsets; keyword values select an alignment.
    private static int[] resolveAnchor(int x, int y, int[] buf) {
        int flagValue = 0;
        int nx = x;
        int result[];
        int ny = y;
        result = new int[3];
        // Horizontal value: a plain number adds to x, keyword 2 right-aligns (flag 4), keyword 1
        // centres (flag 8), and any other keyword leaves left alignment.
        switch (stripFlagBit(buf[0])) {
        case -1:
            nx += buf[0];
            break;

        case 2:
            flagValue = 4;
            break;

        case 1:
            flagValue = 8;
            break;
        }
        // Vertical value: a plain number adds to y, keyword 5 aligns to the bottom (0x20) and
        // keyword 4 centres (0x40). For {0x2001, 10} at (100, 50) the result is {100, 60, 8}.
        switch (stripFlagBit(buf[1])) {
        case -1:
            ny += buf[1];
            break;

        case 5:
            flagValue |= 0x20;
            break;

        case 4:
            flagValue |= 0x40;
            break;
        }
        result[0] = nx;
        result[1] = ny;
        result[2] = flagValue;
        return result;
    }

    // Draws frame frm of the sprite with its upper-left corner at (x, y).
    public static void drawSprite(Graphics g, int sprite, int frm, int x, int y) {
        drawSpriteFrame(g, sprite, frm, x, y, 0, 0, 0);
    }

    /**
     * With a zero-sized rectangle the flags align the frame around the point: 0x48 centres it on
     * (x, y), and 4 puts its right edge at x.
     */
    public static void drawSpriteAnchored(Graphics g, int sprite, int frm, int x, int y, int flags) {
        drawSpriteFrame(g, sprite, frm, x, y, 0, 0, flags);
    }

    // Draws frame frm of the sprite aligned inside the rectangle x/y/w/h by the anchor flags
    // (4 = right, 0x20 = bottom, 8 = horizontal centre, 0x40 = vertical centre). frm -1 draws nothing.
    public static void drawSpriteFrame(Graphics g, int sprite, int frm, int x, int y, int w, int h, int border_flags) {
        SpriteSheet s;
        if ((s = getSprite(sprite)) == null)
            return;
        if (frm == -1)
            return;
        if (s.looping) {
            // the frame lives in the shared map sprite
            frm += s.counter;
            sprite = s.frameDelay;
            if ((s = getSprite(s.frameDelay)) == null)
                return;
        }
        // The flags are applied in this order, each adjusting the position on its own, and the
        // measurements use the redirected sprite and frame.
        if ((border_flags & 4) != 0)
            x = x + w - getSpriteWidth(sprite, frm);
        if ((border_flags & 0x20) != 0)
            y = y + h - getSpriteHeight(sprite, frm);
        if ((border_flags & 8) != 0)
            x = x + w / 2 - getSpriteWidth(sprite, frm) / 2;
        if ((border_flags & 0x40) != 0)
            y = y + h / 2 - getSpriteHeight(sprite, frm) / 2;
        switch (s.count) {
        case 0:
            if (s.images == null || frm < 0 || frm >= s.images.length)
                break;
            if (s.images[frm] != null)
                g.drawImage(s.images[frm], x, y, 20);
            break;

        case 1: {
            Image image = s.images[0];
            if (image != null) {
                // Grid frames are numbered row by row: with four columns, frame 5 is column 1 of
                // row 1.
                int columns = image.getWidth() / s.frameWidth;
                drawImageClipped(g, image, x, y, (frm % columns) * s.frameWidth, (frm / columns) * s.frameHeight, s.frameWidth, s.frameHeight);
            }
            break;
        }

        case 3:
            // Record bytes 0 to 3 give the source rectangle and bytes 4 and 5 a draw offset, all
            // read unsigned; a frame whose record would run past rawData draws nothing.
            int inddd = frm << 3;
            if (inddd + 8 > s.rawData.length)
                return;
            int dx = 0xff & s.rawData[inddd + 4];
            int dy = 0xff & s.rawData[inddd + 5];
            drawImageClipped(g, s.images[0], x + dx, y + dy, 0xff & s.rawData[inddd], 0xff & s.rawData[inddd + 1], 0xff & s.rawData[inddd + 2], 0xff & s.rawData[inddd + 3]);
            break;

        case 2:
            // Four ints per frame: source x, y, width and height within the single image.
            int ind = frm << 2;
            if (ind + 4 > s.originX.length)
                return;
            drawImageClipped(g, s.images[0], x, y, s.originX[ind], s.originX[ind + 1], s.originX[ind + 2], s.originX[ind + 3]);
            break;
        }
    }

    // Extracts a rectangular sub-region from the source image and draws it at (sx, sy).
    private static void drawImageClipped(Graphics g, Image source, int sx, int sy, int ox, int oy, int ow, int oh) {
        if (source == null)
            return;
        int ig = 0;
        int jg = 0;
        int wg = 0;
        int hg = 0;
        ig = g.getClipX();
        jg = g.getClipY();
        wg = g.getClipWidth();
        hg = g.getClipHeight();
        int h = sx;
        int k = sy;
        int w = sx + ow;
        int h2 = sy + oh;
        if (sx <= ig)
            h = ig;
        if (sy <= jg)
            k = jg;
        // The clip becomes the overlap of the current clip and the destination rectangle; with no
        // overlap nothing is drawn.
        if (h < ig + wg && w > ig && k < jg + hg && h2 > jg) {
            if (w > ig + wg)
                w = ig + wg;
            if (h2 > jg + hg)
                h2 = jg + hg;
            g.setClip(h, k, w - h, h2 - k);
            // The whole image is drawn shifted so that source point (ox, oy) lands on (sx, sy);
            // with ox 32 and sx 100 the image starts at x 68 and the clip shows only the wanted
            // region. The old clip is restored afterwards.
            g.drawImage(source, sx - ox, sy - oy, 20);
            g.setClip(ig, jg, wg, hg);
        }
    }

    // =========================================================
    // IMAGE LOADING (binary sprite strip)
    // =========================================================

    private static void writePngChunk(int typeId, byte[] data) {
        int len = 0;
        if (data != null)
            len = data.length;

        writeInt32(pngBuffer, pngBufferPos, len);
        // startPos marks the type field, where the CRC begins.
        int startPos = pngBufferPos += 4;
        writeInt32(pngBuffer, pngBufferPos, typeId);
        pngBufferPos += 4;
        for (int i = 0; i < len; i++)
            pngBuffer[pngBufferPos++] = data[i];

        byte[] buf = pngBuffer;
        int pos = startPos;
        int n = len + 4;
        // The CRC starts with all bits set and its complement is stored, the CRC-32 form PNG uses;
        // the loop runs len + 4 times, covering type and data.
        int crc = -1;
        for (; --n >= 0; crc = crcTable[(crc ^ buf[pos++]) & 0xff] ^ crc >>> 8);
        writeInt32(pngBuffer, pngBufferPos, ~crc);
        pngBufferPos += 4;
    }

    /**
     * Writes v big-endian, the byte order PNG uses for lengths, types, CRCs and sizes.
     */
    private static void writeInt32(byte[] buf, int pos, int v) {
        buf[pos++] = (byte)(v >>> 24);
        buf[pos++] = (byte)(v >>> 16);
        buf[pos++] = (byte)(v >>> 8);
        buf[pos] = (byte)v;
    }

    // Reads a strip of indexed images: palette records followed by image records,
    // each image is rebuilt as a PNG file in memory.
    private static Image[] loadImageStrip(DataInputStream dataInput) {
        Vector vector = new Vector();
        try {
            short totalCompressedLen = 0, totalDecompressZLen = 0;
            byte[] aux1 = null, aux2 = null;
            while (true) {
                // Every record starts with a type byte and a second byte that is skipped.
                byte recordType = dataInput.readByte();
                dataInput.readByte();
                // Type 0 holds the palette and the transparency table, each with a two-byte
                // length; both are kept for all images that follow until the next type 0 record.
                if (recordType == 0) {
                    aux1 = new byte[totalCompressedLen = dataInput.readShort()];
                    for (int i = 0; i < totalCompressedLen; i++)
                        aux1[i] = dataInput.readByte();

                    aux2 = new byte[totalDecompressZLen = dataInput.readShort()];
                    for (int i = 0; i < totalDecompressZLen; i++)
                        aux2[i] = dataInput.readByte();
                    continue;
                }
                // Any other type is an image: width and height as unsigned bytes, so at most 255,
                // then the compressed pixel data with an unsigned two-byte length.
                int width = 255 & dataInput.readByte();
                int height = 255 & dataInput.readByte();
                int lengthCompressed = 65535 & dataInput.readShort();
                try {
                    byte[] extractedData = new byte[lengthCompressed];
                    for (int i = 0; i < lengthCompressed; i++)
                        extractedData[i] = dataInput.readByte();

                    // The extra 81 bytes cover the eight-byte signature, the 13-byte header
                    // payload and 12 bytes of length, type and CRC for each of the five chunks (8
                    // + 13 + 60).
                    pngBuffer = new byte[totalCompressedLen + totalDecompressZLen + extractedData.length + 81];
                    pngBufferPos = 8;
                    // The standard eight-byte PNG signature.
                    writeInt32(pngBuffer, 0, 0x89504E47);
                    writeInt32(pngBuffer, 4, 0x0D0A1A0A);
                    // The shared header template receives this image's size; its upper size bytes
                    // stay zero because both sizes are below 256.
                    writeInt32(pngHeaderTemplate, 0, width);
                    writeInt32(pngHeaderTemplate, 4, height);
                    // Chunks in the order PNG requires: IHDR, PLTE (palette), tRNS (transparency),
                    // IDAT (pixel data) and the empty IEND.
                    writePngChunk(0x49484452, pngHeaderTemplate);
                    writePngChunk(0x504c5445, aux1);
                    writePngChunk(0x74524e53, aux2);
                    writePngChunk(0x49444154, extractedData);
                    writePngChunk(0x49454e44, null);
                    Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
                    trackImageMemory(image, true);
                    vector.addElement(image);
                } catch (OutOfMemoryError e) {
                    // Running out of memory ends the strip with the images made so far.
                    break;
                }
            }
        } catch (Exception exception) {}
        // The loop has no end marker; reading past the end of the stream throws, which is caught,
        // so the strip ends there. null is returned when no image was made.
        Image images[] = null;
        int imageCount = vector.size();
        if (imageCount != 0) {
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++)
                images[i] = (Image)vector.elementAt(i);

        }
        return images;
    }

    // =========================================================
    // MULTI-LINE TEXT RENDERING
    // =========================================================

    // Splits the text on '\n' and draws each line centred, or split at a tab into
    // a left and a right part. A line "%s" draws nothing; its position is returned.
    // firstItemY: total height of the block, used for vertical centring.
    public static int[] drawMultilineText(Graphics g, int x, int y, int w, int h, String str, int firstItemY, int flags) {
        Vector vector1 = split(str, String.valueOf("\n"));
        int[] ps = null;
        int lines = vector1.size();
        String word;
        int height = fontLineHeight;
        int y1 = y;
        // With flag 0x40 the block is centred vertically using firstItemY, normally getTextHeight
        // of the same text; otherwise it starts at y.
        if ((flags & 0x40) != 0)
            y1 = y + h / 2 - firstItemY / 2;
        for (int i = 0; i < lines; i++) {
            word = ((String)vector1.elementAt(i)).trim();
            getTextWidth(word);
            int aux2 = word.indexOf("\t");
            // The placeholder yields {centre x, line top}; if several lines hold "%s" the last one
            // wins, and null is returned when there is none.
            if (word.compareTo("%s") == 0) {
                ps = new int[]{
                    x + w / 2, y1
                };
            } else if (aux2 != -1) {
                // Flag 2 has no branch in drawText, so the left part starts at x, while flag 4
                // makes the right part end at x + w.
                drawText(g, x, y1, word.substring(0, aux2), 2);
                drawText(g, x + w, y1, word.substring(aux2 + 1), 4);
            } else {
                drawText(g, x + w / 2, y1, word, 8);
            }
            // Blank lines advance by half a line, the same rule getTextHeight uses, so the two
            // agree.
            if (word.length() != 0)
                y1 += height;
            else
                y1 += height / 2;
        }
        return ps;
    }

    // Returns the total pixel height that drawMultilineText() would occupy for
    // str.
    public static int getTextHeight(String s) {
        int height = 0;
        Vector vector = split(s, String.valueOf("\n"));
        int j = vector.size();
        height = fontLineHeight;
        int f = 0;
        for (int i = 0; i < j; i++) {
            String si = (String)vector.elementAt(i);
            // For "A\n\nB" with a line height of 12 the height is 12 + 6 + 12 = 30; lines holding
            // only whitespace count as blank.
            si = si.trim();
            if (si.length() == 0)
                f += height / 2;
            else
                f += height;
        }

        return f;
    }


    // =========================================================
    // TEXT WRAPPING
    // =========================================================

    // Wraps text to the given width and splits it into pages ('\r') of at most pageHeight pixels.
    // "\n---\n" forces a page break. Unless fullPage is set, room is left below the text.
    public static String wrapText(String s, int width, int pageHeight, boolean fullPage) {
        String s2 = new String("\n---\n");
        String sec_breaks = new String("\r");
        // First pass: the page-break marker becomes '\r', then each page and each paragraph is
        // wrapped greedily word by word.
        s = replace(s2, sec_breaks, s);
        StringBuffer sb = new StringBuffer();
        // Each word after the first on a line costs its width plus the width of a space.
        int nblanks = getCharAdvance(' ');
        Vector vec = split(s, sec_breaks);
        for (int i = 0; i < vec.size(); i++) {
            if (i != 0)
                sb.append(sec_breaks);
            String word, s1 = (String)vec.elementAt(i);
            Vector vec2 = split(s1, "\n");
            for (int j = 0; j < vec2.size(); j++) {
                word = (String)vec2.elementAt(j);
                int len = word.length();
                Vector vec3 = split(word, " ");
                int f2 = 0;
                if (j != 0)
                    sb.append("\n");
                for (int k = 0; k < vec3.size(); k++) {
                    int delta = 0;
                    word = (String)vec3.elementAt(k);
                    delta = getTextWidth(word);
                    if (f2 != 0)
                        delta += nblanks;
                    // When the next word would pass width it starts a new line; a single word
                    // wider than width is still placed whole.
                    if ((f2 + delta) > width) {
                        sb.append("\n");
                        f2 = 0;
                    }
                    if (f2 != 0)
                        sb.append(' ');
                    sb.append(word);
                    f2 += delta;
                }
            }
        }
        int view = fontLineHeight;
        // Second pass: lines are counted like getTextHeight (blank lines as half), and a page
        // break replaces the newline once the page already holds maxHeight. pageHeight 100 with
        // line height 10 gives 98, or 98 - 25 = 73 when room is left below.
        int maxHeight = (pageHeight - 2);
        if (!fullPage)
            maxHeight -= view / 2 + view + view;
        s = sb.toString();
        sb.setLength(0);
        vec = split(s, sec_breaks);
        for (int i = 0; i < vec.size(); i++) {
            int g_y = 0;
            if (i != 0)
                sb.append(sec_breaks);
            Vector vec2 = split((String)vec.elementAt(i), "\n");
            for (int j = 0; j < vec2.size(); j++) {
                if (j != 0) {
                    // The check runs before a line is added, so a page can pass maxHeight by up to
                    // one line.
                    if (g_y >= maxHeight) {
                        sb.append(sec_breaks);
                        g_y = 0;
                    } else {
                        sb.append("\n");
                    }
                }
                String s1 = (String)vec2.elementAt(j);
                sb.append(s1);
                if (s1.length() != 0)
                    g_y += view;
                else
                    g_y += view / 2;
            }
        }
        return sb.toString();
    }

    // =========================================================
    // PHYSICS ENGINE
    // =========================================================

    // ---- World bounds (16.16 fixed point) ------------------------
    static void initSimulation(int i2, int level, int x, int unit, int y, int i4) {
        maxY = i4;
        minX = 1;
        maxX = unit;
        frameStart = i2 - 1;
        frameStart <<= 16;
        frameEnd = level - 1;
        frameEnd <<= 16;
    }

    // Returns {avgX, avgY} (16.16) of all bodies of the group; midpoints selects the rest positions.
    private static long[] averageOfGroup(int group, boolean midpoints) {
        long[] r = new long[2];
        long sumX = 0, sumY = 0;
        int count = 0;
        // Bodies form a list linked through parent starting at firstBox; every loop over bodies
        // walks it this way.
        for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
            if (group == boxp.layer) {
                if (midpoints) {
                    sumX += boxp.posX;
                    sumY += boxp.posY;
                } else {
                    sumX += boxp.startX;
                    sumY += boxp.startY;
                }
                count++;
            }
        }
        // An empty group yields {0, 0}.
        if (count == 0)
            return r;
        long avgX = sumX / count;
        long avgY = sumY / count;
        r[0] = avgX;
        r[1] = avgY;
        return r;
    }

    // Rotates all bodies of the group a small step around their centre. Returns the number rotated.
    public static int rotateGroup(int group, int newZ) {
        // Only newZ 1 rotates; any other value returns 0 and moves nothing.
        if (newZ != 1)
            return 0;
        long[] a;
        long avgX = (a = averageOfGroup(group, false))[0];
        long avgY = a[1];
        // The step angle is three times the squared time step, at least 69, in sinCosFixed's
        // units; a time step of 9830 gives 9830 * 9830 >> 16 = 1474, so 4422.
        long r = accumulatedTime * accumulatedTime >> 16;
        if ((r = r * 3L) < 69L)
            r = 69L;
        long sinres1 = (a = sinCosFixed(r))[0];
        long cosres1 = a[1];
        int count = 0;
        for (Box box = firstBox; box != null; box = box.parent) {
            if (group != box.layer)
                continue;
            // Only current positions change; previous positions are left as they are, so the next
            // integration step treats the turn as motion.
            long bx = box.startX - avgX;
            long by = box.startY - avgY;
            long bxm = (bx * cosres1 >> 16) - (by * sinres1 >> 16);
            long bym = (bx * sinres1 >> 16) + (by * cosres1 >> 16);
            box.startX = bxm + avgX;
            box.startY = bym + avgY;
            count++;
        }

        return count;
    }

    // Resets all body lists. Call before beginning a new level.
    public static void resetSimulation() {
        // Only the list heads are cleared; the bodies and edges are dropped with them, and the
        // counter for fresh baseLayer values restarts at 0.
        firstBox = null;
        firstEdge = null;
        minY = 0;
        topBodyY = 0L;
    }

    // Sets gravity, damping and the time step for a field of the larger of the two sizes.
    public static void setSimulationScale(int score2, int score1) {
        int speed = score2;
        if (speed < score1)
            speed = score1;
        // fallAcceleration is set to 655 just above, so the scale is 98304 and the time step is
        // 98304 divided by the larger size: sizes 12 and 8 give 8192, one eighth of a unit.
        long scale = 65536L;
        gravityX = 0L;
        // Vertical acceleration is 2.0 in 16.16, and 655 is a damping of about 0.01.
        sessionEnd = 131072L;
        fallAcceleration = 655L;
        if (655L != 0L)
            scale = 98304L;
        accumulatedTime = scale / speed;
    }

    // Step physics simulation by one frame (three sub-steps): Verlet integration,
    // edge springs, pointer dragging, block matching and explosions, bounds clamping,
    // then the rotation of linked bodies.
    public static void stepSimulation(int strength) {
        for (int step = 0; step < 3; step++) {
            // Damped Verlet: the new position is (2 - k) times the current one minus (1 - k) times
            // the previous one, plus acceleration times dt squared; k = 655 gives keep 130417 and
            // damp 64881.
            long keep = 131072L - fallAcceleration;
            long damp = 65536L - fallAcceleration;
            long qa = accumulatedTime * accumulatedTime >> 16;
            for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
                // Bodies with the visible flag set are not integrated, though edges and the
                // pointer can still move them.
                if (boxp.visible)
                    continue;
                long dx = qa * 0L >> 16;
                long dy = sessionEnd * qa >> 16;
                // A body the pointer held during the previous sub-step skips gravity once; the
                // flag goes back to 1 right after.
                if (boxp.gravityFlag == 0)
                    dy = 0L;
                long cx = boxp.startX;
                long cy = boxp.startY;
                long px = boxp.endX;
                long py = boxp.endY;
                boxp.endX = cx;
                boxp.endY = cy;
                // Without damping this is plain Verlet: the position advances by its last
                // displacement plus the acceleration.
                if (fallAcceleration == 0L) {
                    boxp.startX += cx + dx - px;
                    boxp.startY += cy + dy - py;
                } else {
                    boxp.startX = (keep * cx - damp * px >> 16) + dx;
                    boxp.startY = (keep * cy - damp * py >> 16) + dy;
                }
                boxp.gravityFlag = 1;
            }
            for (Edge edge = firstEdge; edge != null; edge = edge.prev) {
                if (edge.vertexB == null)
                    continue;
                if (edge.vertexA == null)
                    continue;
                long dx = edge.vertexB.startX - edge.vertexA.startX;
                long dy = edge.vertexB.startY - edge.vertexA.startY;
                // d runs from A to B; the correction is distanceSquared / (|d|² + lengthSquared8)
                // minus one half, and each end moves by d times it, apart when positive and
                // together when negative, without any square root.
                long stretch = edge.distanceSquared / ((dx * dx + dy * dy >> 16) + edge.lengthSquared8) - 32768L;
                long mx = dx * stretch >> 16;
                long my = dy * stretch >> 16;
                edge.vertexA.startX -= mx;
                edge.vertexA.startY -= my;
                edge.vertexB.startX += mx;
                edge.vertexB.startY += my;
            }
            // Pointer dragging only acts on the group held in newestPieceGroup.
            if (!wrapEnabled && isPointerDown) {
                int group = dragGroup;
                if (newestPieceGroup == group) {
                    // Pointer pixels become cells: subtract the field origin, divide by the cell
                    // size and take off half a cell, so the body's centre ends under the pointer.
                    // With 100 pixels and a 20-pixel cell the target is 293273, which
                    // updateScreenPositions draws at 90, centred on 100.
                    long targetX = ((pointerX - scrollbarWidth << 16) - 32768L) / maxX - 32768L;
                    long targetY = ((pointerY - menuWidth << 16) - 32768L) / maxX - 32768L;
                    // With no pinned body the nearest body of the group is chosen; bodies that are
                    // solid, have the visible flag or belong to another group are skipped.
                    if (pinnedNodeId == -1) {
                        long lowestdist = 4294967295L;
                        for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
                            if (boxp.solid || boxp.visible || boxp.layer != group) continue;
                            long dx = targetX - boxp.startX;
                            long dy = targetY - boxp.startY;
                            // Squared distance in 16.16; lowestdist starts at 0xFFFFFFFF, so the
                            // first candidate is always taken, and each body not closer than the
                            // best found so far has its health set to 0.
                            long curdist = (dx * dx >> 16) + (dy * dy >> 16);
                            if (curdist < lowestdist) {
                                lowestdist = curdist;
                                pinnedNodeId = boxp.hits;
                                pinLocked = false;
                            } else {
                                boxp.health = 0;
                            }
                        }
                    }
                    int found = 0;
                    for (Box box = firstBox; box != null; box = box.parent) {
                        // Only the body whose hits id matches the pin is pulled.
                        if (box.hits != pinnedNodeId || box.layer != dragGroup) continue;
                        box.gravityFlag = 0;
                        long dx = targetX - box.startX;
                        long dy = targetY - box.startY;
                        long adx = dx > 0L ? dx : -dx;
                        long ady = dy > 0L ? dy : -dy;
                        long sx = dx > 0L ? 1L : -1L;
                        long sy = dy > 0L ? 1L : -1L;
                        long qa2 = accumulatedTime * accumulatedTime >> 16;
                        // The pull is 10 cells per squared step, 20 once locked, applied only by
                        // direction sign; the vertical pull adds the gravity value sessionEnd on
                        // top.
                        long force = 655360L;
                        if (adx < 32768L && ady < 32768L) pinLocked = true;
                        if (pinLocked) force = 1310720L;
                        long forcex = sx * ((force + 0L) * qa2) >> 16;
                        long forcey = sy * ((sessionEnd + force) * qa2) >> 16;
                        box.startX += forcex;
                        box.startY += forcey;
                        int arrived = 0;
                        // Within a quarter cell in both axes the body snaps onto the target, and
                        // so does its previous position, which stops its motion.
                        if (adx < 16384L && ady < 16384L) {
                            box.startX = targetX;
                            box.startY = targetY;
                            box.endX = targetX;
                            box.endY = targetY;
                            arrived = 1;
                        }
                        // health drops each time the body arrives at or leaves the target and
                        // rises while it stays in the same state.
                        if (box.onTarget != arrived) box.health--;
                        else box.health++;
                        box.onTarget = arrived;
                        found++;
                    }

                    // No body carries the pinned id any more, for example after it was removed, so
                    // the next sub-step picks the nearest body again.
                    if (found == 0) {
                        pinnedNodeId = -1;
                    }
                }
            }
            // Matching, pushing apart and explosions run only while bit 0x400000 of upperOptionBits
            // is set.
            if ((upperOptionBits & 0x400000) != 0) {
                for (Box box = firstBox; box != null; box = box.parent) {
                    box.neighbour = null;
                    box.owner = null;
                    // Bodies with negative state and a baseLayer between 0 and 16384 receive a
                    // fresh baseLayer from the counter minY, offset by 16384.
                    if (box.state < 0 && box.baseLayer >= 0 && box.baseLayer <= 16384) {
                        box.baseLayer = minY + 16384;
                        minY++;
                    }
                }
                for (Edge edge = firstEdge; edge != null; edge = edge.prev) {
                    if (edge.vertexB == null)
                        continue;
                    if (edge.vertexA == null)
                        continue;
                    Box ab = edge.vertexA;
                    Box bb = edge.vertexB;
                    // Edges no longer than the reach (minX cells) between bodies of the same kind
                    // make the two ends neighbours.
                    if (ab.kind == bb.kind && edge.length <= minX << 16) {
                        ab.neighbour = bb;
                        bb.neighbour = ab;
                    }
                }
                // touching bodies: merge matching kinds, push apart, trigger by solid bodies
                for (Box box = firstBox; box != null; box = box.parent) {
                    long cx = box.startX;
                    long cy = box.startY;
                    int side = box.baseLayer;
                    int texp = box.kind;
                    for (Box other = box.parent; other != null; other = other.parent) {
                        // Pairs with the same baseLayer neither match nor push; each unordered
                        // pair is visited once because the inner loop starts after box.
                        if (other.baseLayer == side) continue;
                        long dx = other.startX - cx;
                        long dy = other.startY - cy;
                        long sqr = dx * dx + dy * dy;
                        // 4294967296 is one cell squared at the scale of sqr, so only bodies
                        // within one cell interact.
                        if (sqr > 4294967296L) continue;
                        int textp2 = other.kind;
                        // Kind 9 never matches; kind 13 takes the other body's kind, and once texp
                        // has changed it keeps that kind for the remaining pairs of this box.
                        if (texp != 9 && textp2 != 9) {
                            // 13 matches any kind
                            if (texp == 13) {
                                texp = textp2;
                            }
                            if (textp2 == 13) {
                                textp2 = texp;
                            }
                            if (texp == textp2) {
                                other.kind = texp;
                                box.kind = texp;
                                if (box.neighbour == null) {
                                    box.neighbour = other;
                                } else if (box.owner == null && box.neighbour != other) {
                                    box.owner = other;
                                }
                                if (other.neighbour == null) {
                                    other.neighbour = box;
                                } else if (other.owner == null && other.neighbour != box) {
                                    other.owner = box;
                                }
                            }
                        }
                        other.dirty = true;
                        box.dirty = true;
                        if (sqr <= 4294967296L) {
                            // The push is 1 / (|d|² + 1) minus one half: zero one cell apart, 0.3
                            // at half a cell, where each body moves 0.15 and they end 0.8 apart;
                            // bodies with the visible flag are not pushed.
                            long dist = 4294967296L / ((sqr >> 16) + 65536L) - 32768L;
                            long dxv = dx * dist >> 16;
                            long dyv = dy * dist >> 16;
                            if (!box.visible) {
                                box.startX -= dxv;
                                box.startY -= dyv;
                            }
                            if (!other.visible) {
                                other.startX += dxv;
                                other.startY += dyv;
                            }
                            // Within half a cell (a squared distance of one quarter) of a solid
                            // body, non-solid bodies get timeStamp 1, which harvestReached removes
                            // at any time from 1 on.
                            if (sqr <= 1073741824L && (box.solid || other.solid)) {
                                if (!box.solid) box.timeStamp = 1L;
                                if (!other.solid) other.timeStamp = 1L;
                            }
                        }
                    }

                }

                // With minX 1 the bomb radius squared is (2 cells)² and the dynamite band's
                // squared half-height is half a cell², about 0.7 cells.
                long reach = minX << 16;
                long colliderkind8 = (reach << 1) * (reach << 1);
                long colliderkind3 = reach * reach;
                for (Box box = firstBox; box != null; box = box.parent) {
                    // a body with two matching neighbours starts its removal
                    if (box.neighbour != null && box.owner != null && box.timeStamp == -1L)
                        box.timeStamp = 0L;
                    // timeStamp values: -1 alive, 0 pending, 1 marked for immediate removal,
                    // larger values a removal time from countAndStampReached. A pending or timed
                    // body passes the pending state to its partners, so chains of matches clear
                    // together.
                    if (box.timeStamp != -1L && box.timeStamp != 1L) {
                        if (box.neighbour != null && box.neighbour.timeStamp == -1L)
                            box.neighbour.timeStamp = 0L;
                        if (box.owner != null && box.owner.timeStamp == -1L)
                            box.owner.timeStamp = 0L;
                    }
                    long cx = box.startX;
                    long cy = box.startY;
                    // A bomb that touched another body and is alive or pending marks every body
                    // other than kind 9 within two cells, then itself.
                    if (box.dirty && box.kind == 11 && box.timeStamp <= 0L) {
                        // bomb: everything within the radius
                        for (Box other = firstBox; other != null; other = other.parent) {
                            if (other.kind != 9) {
                                long dx = other.startX - cx;
                                long dy = other.startY - cy;
                                if (dx * dx + dy * dy < colliderkind8) {
                                    other.timeStamp = 1L;
                                }
                            }
                        }
                        box.timeStamp = 1L;
                    } else if (box.dirty && box.kind == 12 && box.timeStamp <= 0L) {
                        // dynamite: the whole row
                        for (Box other = firstBox; other != null; other = other.parent) {
                            long dy;
                            // Dynamite marks every body other than kind 9 whose centre lies within
                            // about 0.7 cells vertically of its own, across the whole field.
                            if (other.kind != 9 && (dy = other.startY - cy) * dy <= colliderkind3 / 2L) {
                                other.timeStamp = 1L;
                            }
                        }
                        box.timeStamp = 1L;
                    }
                }
            }
            int group = strength;
            // topBodyY first finds the highest point of the active group (strength); once it is at
            // or below the top edge, hasLeaderboard is set and the group is clamped at the top
            // like all others.
            topBodyY = frameEnd;
            for (Box box = firstBox; box != null; box = box.parent) {
                if (box.startY < topBodyY && box.layer == group)
                    topBodyY = box.startY;
            }
            if (topBodyY >= 0L)
                hasLeaderboard = true;
            topBodyY = frameEnd;
            for (Box box = firstBox; box != null; box = box.parent) {
                long dx = box.startX;
                long dy = box.startY;
                if (dx < 0L) dx = 0L;
                // Until then the active group may sit above the field, so a new piece can enter
                // from above.
                if ((hasLeaderboard || box.layer != group) && dy < 0L) dy = 0L;
                if (dx > frameStart) dx = frameStart;
                if (dy > frameEnd) dy = frameEnd;
                box.startX = dx;
                box.startY = dy;
                // topBodyY ends as the smallest y of all bodies after clamping.
                if (box.startY < topBodyY) topBodyY = box.startY;
            }

        }
        // Bodies not driven by paths lose their rotation here; short edges below give it back.
        for (Box box = firstBox; box != null; box = box.parent) {
            if (!box.solid)
                box.elapsed = 0L;
        }
        if (maxY != 1) {
            for (Edge edge = firstEdge; edge != null; edge = edge.prev) {
                if (edge.vertexB == null) continue;
                if (edge.vertexA == null) continue;
                // Edges of up to one cell, used only when more than one rotation frame exists,
                // give both ends the edge's current angle minus its stored angle, so linked blocks
                // turn together.
                if (edge.length > 65536L) continue;
                long res1 = atan2Approx(edge.vertexB.startY - edge.vertexA.startY, edge.vertexB.startX - edge.vertexA.startX) - edge.angle;
                edge.vertexA.elapsed = res1;
                edge.vertexB.elapsed = res1;
            }
        }

    }

    // Recompute the screen positions and rotated frames of all bodies.
    // mx,my: screen position of the field origin.
    static void updateScreenPositions(int mx, int my) {
        for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
            // Screen position is origin plus position times the cell size, rounded: 3.5 cells
            // (229376) with 20-pixel cells gives 70.
            boxp.offset = mx + (int)(boxp.startX * maxX + 32768L >> 16);
            boxp.weight = my + (int)(boxp.startY * maxX + 32768L >> 16);
            int i4 = boxp.kind * maxY;
            long tt = boxp.elapsed;
            // Negative angles are shifted up by 823524 so the frame index below is not negative.
            if (tt < 0L)
                tt += 823524L;
            // The frame is kind times maxY plus the rotation frame modulo maxY; with maxY 8, kind
            // 2 and angle 0 the rotation frame is 131072 / 411762 = 0, so colour is 16.
            boxp.colour = i4 + (int)(((tt + 4096L) * maxY << 2) / 411762L) % maxY;
        }
    }

    // Add a body at rest to the front of the body list.
    private static Box addNode(long x, long y, int type, int color, boolean flag) {
        Box bd = new Box(x, y, 0L, 0L, type, color);
        bd.visible = flag;
        // New bodies go to the head; parent leads toward older bodies and firstChild back toward
        // newer ones, which removeNode relies on.
        bd.parent = firstBox;
        firstBox = bd;
        if (bd.parent != null)
            bd.parent.firstChild = bd;
        // retryCount is raised here and lowered in removeNode, once per body; clearing
        // hasLeaderboard lets the active group sit above the field again until it has fully
        // entered.
        retryCount++;
        hasLeaderboard = false;
        // hits gets the next id from lastRetryTime, and the pointer pin refers to bodies by this
        // id.
        bd.hits = lastRetryTime++;
        return bd;
    }

    // Gives pending bodies their removal time; returns {newly stamped, all stamped}.
    static int[] countAndStampReached(long atTime, int gap) {
        int stampedCount = 0, reachedCount = 0;
        Box boxp;
        for (boxp = firstBox; boxp != null; boxp = boxp.parent) {
            // With atTime 1000 and gap 300 a pending body gets 1300; reachedCount includes bodies
            // stamped in this call.
            if (boxp.timeStamp == 0L) {
                boxp.timeStamp = atTime + gap;
                stampedCount++;
            }
            if (boxp.timeStamp != -1L)
                reachedCount++;
        }

        int r[] = {
            stampedCount, reachedCount
        };
        return r;
    }

    // Removes the bodies whose removal time has come and returns copies of them at their screen positions.
    public static Vector harvestReached(long atTime) {
        Vector harvested = new Vector();
        Box boxp;
        for (boxp = firstBox; boxp != null; boxp = boxp.parent) {
            if (boxp.timeStamp == -1L) continue;
            if (boxp.timeStamp > atTime) continue;
            // The copy is built from the screen position in 16.16 pixels, the kind and the group,
            // which spawnSparks and drawExplosionsInternal use; the body's own position is in
            // cells.
            harvested.addElement(new Box(boxp.offset << 16, boxp.weight << 16, 0L, 0L, boxp.kind, boxp.layer));
            // removeNode leaves boxp.parent intact, so the loop continues with the next body.
            removeNode(boxp);
        }

        return harvested;
    }

    // Unlinks a body and all edges attached to it.
    private static void removeNode(Box boxp) {
        // Removing the head makes its successor the new head; otherwise the head stays.
        Box newList = boxp == firstBox ? (firstBox.parent != null ? firstBox.parent : null) : firstBox;
        if (boxp.firstChild != null)
            boxp.firstChild.parent = boxp.parent;
        if (boxp.parent != null)
            boxp.parent.firstChild = boxp.firstChild;
        firstBox = newList;
        for (Edge edge = firstEdge; edge != null; edge = edge.prev) {
            // Every edge using the body as any of its three vertices is unlinked; edge.prev is
            // left intact so the loop carries on.
            if (boxp == edge.vertexA || boxp == edge.vertexB || boxp == edge.vertexC) {
                Edge newEdgeList = edge == firstEdge ? (firstEdge.prev != null ? firstEdge.prev : null) : firstEdge;
                if (edge.next != null)
                    edge.next.prev = edge.prev;
                if (edge.prev != null)
                    edge.prev.next = edge.next;
                // The state of each vertex of a removed edge drops by one, the removed body
                // included.
                if (edge.vertexA != null)
                    edge.vertexA.state--;
                if (edge.vertexB != null)
                    edge.vertexB.state--;
                if (edge.vertexC != null)
                    edge.vertexC.state--;
                firstEdge = newEdgeList;
            }
        }
        retryCount--;
    }

    // Add an edge constraint between two bodies and return it.
    private static Edge addLink(Box bdi, Box bdo_1, Box bdo_2) {
        Edge boneeo = new Edge(bdi, bdo_1, bdo_2);
        // Edges go to the head: prev leads to older edges, next back to newer ones.
        boneeo.prev = firstEdge;
        firstEdge = boneeo;
        if (boneeo.prev != null)
            boneeo.prev.next = boneeo;
        return boneeo;
    }

    // Creates a body for every non-empty map cell and links them by the (a, b, c) index
    // triples at collef[collefi..]; c == -1 means a plain two-body link.
    // flip: 0=none, 1=vertical, 2=horizontal, 3=both.
    // Returns the next free group number.
    static int buildMesh(byte[] map, int mapos, byte[] collef, int collefi, int coln, int texxo, int texyo, int w, int h, int layer, int[] offsets, int flip, boolean makeDynamic) {
        // Cell index to body; empty cells stay null, and links to them give edges with a null end,
        // which stepSimulation skips.
        Box table[] = new Box[h * w];
        for (int i = 0; i < h * w; i++)
            table[i] = null;
        for (int i = 0; i < h * w; i++) {
            int col = i % w;
            int row = i / w;
            // Mirroring reflects around half the size: with w 4, columns 0 to 3 become 2, 1, 0 and
            // -1.
            if (flip == 2) {
                col = w / 2 - col;
            } else if (flip == 1) {
                row = h / 2 - row;
            } else if (flip == 3) {
                col = w / 2 - col;
                row = h / 2 - row;
            }
            if (map[i + mapos] != 0)
                table[i] = addNode(texxo + (col << 16), texyo + (row << 16), offsets[i], layer, makeDynamic);
            // For a static piece every cell, empty or not, uses a new group number, so each body
            // gets its own group.
            if (layer < 0 && !makeDynamic)
                layer--;
        }

        if (coln != 0) {
            // coln is a byte count, three per link; the indices are signed bytes into table.
            for (int i = 0; i < coln; i += 3) {
                if (collef[i + collefi + 2] == -1) {
                    addLink(table[collef[i + collefi]], table[collef[i + collefi + 1]], null);
                } else {
                    addLink(table[collef[i + collefi]], table[collef[i + collefi + 1]], table[collef[i + collefi + 2]]);
                }
            }
        }

        return layer;
    }

    // =========================================================
    // PHYSICS MATH
    // =========================================================

    // Integer square root using Newton's method.
    public static long isqrt(long _x) {
        long x1 = _x;
        if (_x <= 0L)
            return 0L;
        // The first guess depends on magnitude: 16383, 1023, 63, 7, or the value itself for 4 and
        // below.
        long g = (_x & ~0xffffL) != 0L ? ((_x & ~0xffffffL) != 0L ? 16383L : 1023L)
                : ((_x & 0xff00L) != 0L ? 63L : (_x > 4L ? 7L : _x));
        while (_x != 0L) {
            long sum = _x / g + g;
            // Newton step with the average rounded up; the estimate is kept while it keeps
            // decreasing. For 10 the estimates are 7, 4, 3, and 3 is returned.
            g = (sum >> 1) + (sum & 1L);
            if (x1 > g) {
                x1 = g;
                continue;
            }
            // For 12 the estimates stop at 4, and since 12 = 4 * 3 the result is lowered to 3, the
            // floor of the root.
            if (_x / x1 == x1 - 1L && _x % x1 == 0L)
                x1 -= 1L;
            return x1;
        }

        return 0L;
    }

    // atan2 approximation; result in 16.16 radians.
    static long atan2Approx(long _y, long _x) {
        long dy = _y;
        if (_y < 0L)
            dy = -_y;
        // Adding 1 to |y| keeps both denominators non-zero at the origin.
        long dy1 = dy + 1L;
        long r;
        long r2;
        // Both branches map x and |y| to a ratio between -1 and 1 and add a cubic correction to a
        // base angle, one base for x < 0 and another otherwise; the sign then follows y.
        if (_x < 0L) {
            r = (_x + dy1 << 16) / (dy1 - _x);
            r2 = 154410L;
        } else {
            r = (_x - dy1 << 16) / (_x + dy1);
            r2 = 51470L;
        }
        long angle = r2 + (((12864L * (r * r >> 16) >> 16) - 64336L) * r >> 16);
        if (_y < 0L)
            angle = -angle;
        return angle;
    }

    // Moves all bodies of the group by the given direction; upward only while the group may leave the top.
    public static int applyImpulse(int vec, int x, int y) {
        long accel = accumulatedTime * accumulatedTime >> 16;
        // x and y act as direction multipliers: each unit moves 10 cells times dt² horizontally,
        // and vertically gravity plus 10.
        long moveX = x * (655360L * accel) >> 16;
        long moveY = y * ((sessionEnd + 655360L) * accel) >> 16;
        int count = 0;
        for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
            if (vec != boxp.layer) continue;
            boxp.startX += moveX;
            // Upward moves are ignored until the group has fully entered the field
            // (hasLeaderboard).
            if (moveY >= 0L || hasLeaderboard)
                boxp.startY += moveY;
            count++;
        }
        // The count is the number of bodies in the group, so 0 means the group has no bodies.
        return count;
    }

    // Draws all bodies (bodies due for removal blink) and, if enabled, the edges.
    public static int drawParticles(Graphics g, long strength) {
        int npart = 0;
        // The blink phase flips every 100 time units: 250 gives 2, an even value, so marked bodies
        // are hidden.
        boolean flash = (int)(strength / 100L) % 2 != 0;
        int bombSpriteID = findSpriteIndex("bomb");
        int dynSpriteID = findSpriteIndex("dyn");
        int clonerSpriteID = findSpriteIndex("cloner");
        int spriteID = findSpriteIndex("blocks");
        // Alive bodies (-1) are always drawn, pending, marked or timed ones only on blink steps.
        for (Box boxp = firstBox; boxp != null; boxp = boxp.parent) {
            // Bit 0x40000 of upperOptionBits enables drawing bodies. The returned count includes
            // bodies that were not drawn.
            if ((boxp.timeStamp == -1L || (boxp.timeStamp >= 0L && flash)) && (upperOptionBits & 0x40000) != 0) {
                if (boxp.kind == 11)
                    boxp.colour = pickAnimFrame(bombSpriteID, strength, true);
                else if (boxp.kind == 12)
                    boxp.colour = pickAnimFrame(dynSpriteID, strength, true);
                else if (boxp.kind == 13)
                    boxp.colour = pickAnimFrame(clonerSpriteID, strength, true);
                else if (boxp.visible && !boxp.solid && boxp.kind < 6 && maxY >= 8)
                    // fixed blocks use their own frames
                    boxp.colour = boxp.kind + 89;
                // Special kinds take their looping animation frame from their own sprite, but the
                // frame is drawn from the "blocks" sprite.
                drawSprite(g, spriteID, boxp.colour, boxp.offset, boxp.weight);
            }
            npart++;
        }
        if ((upperOptionBits & 0x10000) != 0) {
            g.setColor(0xFFFFFF);
            // Edge lines join cell centres, half a cell from the bodies' top-left positions.
            int bal = maxX / 2;
            for (Edge edge = firstEdge; edge != null; edge = edge.prev) {
                if (edge.vertexB == null) continue;
                if (edge.vertexA == null) continue;
                Box b1 = edge.vertexA;
                Box b2 = edge.vertexB;
                g.drawLine(b1.offset + bal, b1.weight + bal, b2.offset + bal, b2.weight + bal);
            }
        }
        return npart;
    }

    // Spawns a burst of sparks from each body in sources into noded, then animates,
    // moves, draws and expires the sparks.
    static void spawnSparks(Graphics g, int burstColor, long time, Vector sources, Vector noded, long life) {
        int sprite = findSpriteIndex("stars");
        SpriteSheet s;
        if ((s = getSprite(sprite)) == null) return;
        int nz[] = s.palette;
        int maxframes = nz.length;
        // These are the statics stepSimulation and applyImpulse use, so the physics time step
        // stays changed until it is set again, for example by setSimulationScale.
        lockMs = 60;
        // Initial spark speed is 196608 * 60 / burstColor, shrinking as burstColor grows.
        long sep = 196608L * lockMs / burstColor;
        accumulatedTime = 851968L / burstColor;
        gravityX = 0L;
        sessionEnd = 131072L;
        int bursts = 5;
        // Eight sparks per source when bufferIndex is above 128, otherwise five.
        if (bufferIndex > 128) bursts = 8;
        Box boneo, bp;
        for (int i = 0; i < sources.size(); i++) {
            boneo = (Box)sources.elementAt(i);
            // Directions are spaced evenly by 65536 / bursts, starting from a random angle.
            long dz = 65536L / bursts;
            int angle = randomInt(411762);
            for (int a = 0; a < bursts; a++) {
                long resz[] = sinCosFixed(angle);
                angle += (int) dz;
                long sdir = resz[0] * sep / 65536L;
                long sdir2 = resz[1] * sep / 65536L;
                // When the sources come from harvestReached their positions are pixels in 16.16,
                // so sparks move and are drawn in pixels.
                noded.addElement(new Box(boneo.startX, boneo.startY, sdir, sdir2, boneo.kind, 0));
            }

        }

        for (int i = 0; i < noded.size(); i++) {
            bp = (Box)noded.elementAt(i);
            // A spark still at -1 gets its expiry time now; once time reaches it the spark is
            // removed.
            if (bp.timeStamp == -1L) bp.timeStamp = time + life;
            if (bp.timeStamp != -1L && bp.timeStamp <= time) {
                noded.removeElementAt(i--);
            } else {
                // The frame runs through the star animation over the spark's life: life 1000, four
                // frames and 500 elapsed give index 2; the kind picks a row of four frames, kinds
                // above 5 sharing row 6.
                int t = (int) ((time + life - bp.timeStamp) * maxframes / life);
                int k = bp.kind;
                if (k > 5) k = 6;
                bp.colour = (k << 2) + nz[t];
            }
        }
        long dt_ya = accumulatedTime * accumulatedTime >> 16;
        long forcex = dt_ya * 0L >> 16;
        long forcey = sessionEnd * dt_ya >> 16;

        for (int i = 0; i < noded.size(); i++) {
            bp = (Box)noded.elementAt(i);
            long lx = bp.startX;
            long ly = bp.startY;
            long px = bp.endX;
            long py = bp.endY;
            bp.endX = lx;
            bp.endY = ly;
            // Plain Verlet without damping, with gravity only.
            bp.startX += lx + forcex - px;
            bp.startY += ly + forcey - py;
        }

        for (int i = 0; i < noded.size(); i++) {
            bp = (Box)noded.elementAt(i);
            bp.offset = (int) (bp.startX >> 16);
            bp.weight = (int) (bp.startY >> 16);
            int base = maxX / 2 - 5;
            drawSprite(g, sprite, bp.colour, base + bp.offset, base + bp.weight);
        }
    }

    // Approximate {sin, cos} in 16.16; 0x10000 is a full turn.
    private static long[] sinCosFixed(long _r) {
        // Bits 0 to 13 give the position inside a quarter turn scaled to 0..255 and bits 14 and 15
        // the quarter; higher bits are ignored, so angles wrap every 0x10000.
        long r = ((_r & 0x3fffL) << 8) / 16384L;
        long quadrant = _r & 0xc000L;
        long c, si;
        // For angle 0: r = 0, t = -128, p = 128, so the results are 0 and 256, scaled below to 0
        // and 65536.
        if (quadrant == 0L) {
            long t = r - 128L;
            long p = -212L * t / 256L * t / 256L + 181L;
            c = p + t;
            si = p - t;
        } else if (quadrant == 16384L) {
            long t = 128L - r;
            long p = -212L * t / 256L * t / 256L + 181L;
            c = t + p;
            si = t - p;
        } else if (quadrant == 32768L) {
            long t = r - 128L;
            long p = 212L * t / 256L * t / 256L - 181L;
            c = p - t;
            si = p + t;
        } else {
            long t = r - 128L;
            long p = -212L * t / 256L * t / 256L + 181L;
            c = t - p;
            si = t + p;
        }
        long res[] = new long[2];
        // Shifting by 8 turns the 0..256 scale into 16.16.
        res[0] = c << 8;
        res[1] = si << 8;
        return res;
    }

    // Draws six twinkling stars scattered around the bodies of group stars_type.
    static void drawStarfield(Graphics g, int x, int y, int w, int h, boolean isNewGame, int stars_type, int x1, int starfield_height, long lastRunTime) {
        boolean firstRun = false;
        // The six star slots are created on first use and kept in statics between calls.
        if (starX == null) {
            starX = new int[6];
            starY = new int[6];
            starFlags = new int[6];
            starTile = new int[6];
            firstRun = true;
        }
        int[] nz = new int[]{
            0, 1, 2, 3, 2, 1, 0
        };
        int length = nz.length;
        int starsSpriteID = findSpriteIndex("stars");
        int w1 = getSpriteWidth(starsSpriteID, 0);
        int h1 = getSpriteHeight(starsSpriteID, 0);
        Vector positions = new Vector();
        for (Box rp = firstBox; rp != null; rp = rp.parent) {
            if (stars_type != rp.layer) continue;
            int pos[] = new int[3];
            pos[0] = rp.offset;
            pos[1] = rp.weight;
            pos[2] = rp.kind;
            positions.addElement(pos);
        }

        int count = positions.size();
        // The clip set here stays in effect after return.
        g.setClip(x, y, w, h);
        for (int i = 0; i < 6; i++) {
            if (firstRun || isNewGame) {
                starTile[i] = randomInt(300);
            }
            // animOffset is the cycle index at the previous call's time (frameCounterOffset) and
            // tile the index now, so tile being smaller means the cycle wrapped.
            long animOffset = (starTile[i] + frameCounterOffset) % 300L * length / 300L;
            // Each star has its own phase in a 300-unit cycle: phase 100 at time 250 gives (350 %
            // 300) * 7 / 300 = 1, frame 1 of the twinkle list.
            long tile = (starTile[i] + lastRunTime) % 300L * length / 300L;
            int tile2 = starFlags[i];
            if (tile2 > 6)
                tile2 = 6;
            // Kinds above 6 share the sixth row of four frames.
            int frame = nz[(int) tile] + (tile2 << 2);
            // a star that finished its cycle moves to a new place
            if (tile < animOffset || firstRun || isNewGame) {
                // A star moves after finishing a cycle, on first use and on a new game; with no
                // bodies in the group it is reset to 0, 0 and not drawn.
                if (isNewGame || count == 0) {
                    starX[i] = 0;
                    starY[i] = 0;
                }
                if (count != 0) {
                    int pos[] = (int[])positions.elementAt(randomInt(count));
                    // Placed near a random body of the group, at a random offset that keeps the
                    // star within x1 pixels of it; starFlags takes that body's kind for the frame
                    // row.
                    starX[i] = pos[0] + randomInt(x1 - w1);
                    starY[i] = pos[1] + randomInt(x1 - h1);
                    starFlags[i] = pos[2];
                }
            }
            if (count != 0)
                drawSprite(g, starsSpriteID, frame, starX[i], starY[i]);
        }

        // Kept to detect the wrap on the next call.
        frameCounterOffset = lastRunTime;
    }

    // Linear interpolation in a keyframe table: 'height' keys spread over 'interval',
    // each 'width' values wide; returns column 'column' in 16.16.
    private static long interpolateTable(int[] table, int height, long time, long interval, int width, int column) {
        // height keys give height - 1 segments spread over interval; with pathYs {1000, 0, 90,
        // 180}, height 3 and time 600, the segment is 1, between 90 and 180.
        int segStart = (int) (((height - 1) * (time % interval)) / interval);
        int segEnd = (segStart + 1) % height;
        // At the last key the segment ends on itself.
        if (column + segEnd * width > table.length)
            segEnd = segStart;
        long v1 = table[column + segStart * width] << 16;
        long v2 = table[column + segEnd * width] << 16;
        // interval becomes one segment's length, and the time inside it gives the blend: 600 % 500
        // = 100 yields 90 + 90 * 100 / 500 = 108, shifted by 16.
        if (height > 1)
            interval /= height - 1;
        return v1 + (v2 - v1) * (time % interval) / interval;
    }

    // Draws the animated key sprites (priority 1) of the list, scaled by factor.
    static void drawSpriteGroup(Graphics g, int cx, int cy, long cdn, int factor, Vector aux) {
        for (Enumeration en = aux.elements(); en.hasMoreElements();) {
            Box sprite2 = (Box)en.nextElement();
            // Only key entries (priority 1) that have a frame list are drawn.
            if (sprite2.priority != 1) continue;
            if (sprite2.pathZs == null) continue;
            int bone4 = sprite2.pathZs[0];
            int length = sprite2.pathZs.length;
            long ttw;
            // The frame cycles through pathZs over the period held in timeStamp; with a zero
            // period the first frame is used.
            if (sprite2.timeStamp != 0L && length != 0 && (ttw = cdn % sprite2.timeStamp * length / sprite2.timeStamp) >= 0L && ttw < length)
                bone4 = sprite2.pathZs[(int)ttw];
            sprite2.offset = (int) (sprite2.startX >> 16);
            sprite2.weight = (int) (sprite2.startY >> 16);
            // loadLevelObjects places key entries in cell units, so factor acts as the cell size
            // in pixels; 0x48 centres the sprite on the point.
            drawSpriteAnchored(g, sprite2.layer, bone4, cx + sprite2.offset * factor, cy + sprite2.weight * factor, 0x48);
        }

    }

    // Applies the rotation (pathYs) and movement (pathXs) paths of the animation entries to their groups.
    static void updateLinkedNodes(long cdn, Vector aux) {
        for (Enumeration en = aux.elements(); en.hasMoreElements();) {
            Box sprite3 = (Box)en.nextElement();
            if (sprite3.pathYs != null) {
                int period = sprite3.pathYs[0];
                int type_count1 = sprite3.pathYs.length - 1;
                // pathYs holds the period, then keys in degrees: dividing the 16.16 degree value
                // by 360 gives sinCosFixed's units, so 108 degrees becomes 19660.
                long alpha = interpolateTable(sprite3.pathYs, type_count1, cdn + sprite3.duration, period, 1, 1) / 360L;
                int typed = sprite3.layer;
                // The centre comes from the rest positions, so each call rotates from the layout
                // rather than building on the last step.
                long[] a = averageOfGroup(typed, true);
                long cx = a[0];
                long cy = a[1];
                a = sinCosFixed(alpha);
                long sinRes = a[0];
                long cosRes = a[1];
                for (Box boxp2 = firstBox; boxp2 != null; boxp2 = boxp2.parent) {
                    if (typed != boxp2.layer) continue;
                    long dx1 = boxp2.posX - cx;
                    long dy1 = boxp2.posY - cy;
                    long deltaX = dx1 * cosRes - dy1 * sinRes >> 16;
                    long deltaY = dx1 * sinRes + dy1 * cosRes >> 16;
                    boxp2.startX = deltaX + cx;
                    boxp2.startY = deltaY + cy;
                    // elapsed is the angle the body is drawn at: a body on the centre uses the
                    // path angle directly, any other the change in its bearing from the centre.
                    if (boxp2.startX == boxp2.posX && boxp2.startY == boxp2.posY)
                        boxp2.elapsed = atan2Approx(sinRes, cosRes);
                    else
                        boxp2.elapsed = atan2Approx(cy - boxp2.startY, cx - boxp2.startX)
                                        - atan2Approx(cy - boxp2.posY, cx - boxp2.posX);
                    // solid marks the body as path driven: stepSimulation keeps its angle and the
                    // nearest-body search skips it.
                    boxp2.solid = true;
                }

            }
            if (sprite3.pathXs != null) {
                long baseline = sprite3.pathXs[0];
                // pathXs holds the period, then (dx, dy) pairs: {2000, 0, 0, 3, 0} at time 500
                // gives segment 0 and dx = 3 * 500 / 2000 = 0.75 cell.
                int type_count2 = (sprite3.pathXs.length - 1) / 2;
                long dx1 = interpolateTable(sprite3.pathXs, type_count2, cdn + sprite3.duration, baseline, 2, 1);
                long dy1 = interpolateTable(sprite3.pathXs, type_count2, cdn + sprite3.duration, baseline, 2, 2);
                // The entry's own position follows the path too; drawSpriteGroup draws key sprites
                // there.
                sprite3.startX = sprite3.posX + dx1;
                sprite3.startY = sprite3.posY + dy1;
                // Only non-key entries move bodies.
                if (sprite3.priority != 1) {
                    int typed = sprite3.layer;
                    for (Box boxp2 = firstBox; boxp2 != null; boxp2 = boxp2.parent) {
                        if (boxp2.layer != typed) continue;
                        // A group that also rotates moves from its rotated positions.
                        boxp2.startX = (sprite3.pathYs != null ? boxp2.startX : boxp2.posX) + dx1;
                        boxp2.startY = (sprite3.pathYs != null ? boxp2.startY : boxp2.posY) + dy1;
                        boxp2.solid = true;
                    }

                }
            }
        }

    }

    // Adds explosions for removed bombs (kind 11) and dynamite (kind 12), draws them and
    // drops the finished ones. Bombs explode in a 3x3 pattern, dynamite along the row.
    static void drawExplosionsInternal(Graphics g, int showRule, int pixelScale, int spacing, long cdn, Vector explosions, Vector explodingSprites) {
        int xd = spacing;
        int yd = spacing;
        for (int i = 0; i < explodingSprites.size(); i++) {
            Box boneo = (Box)explodingSprites.elementAt(i);
            // Each removed bomb or dynamite copy, at its pixel position from harvestReached,
            // starts an explosion.
            if (boneo.kind == 11 || boneo.kind == 12)
                explosions.addElement(new Box(boneo.startX, boneo.startY, 0L, 0L, boneo.kind, 0));
        }

        int expl = findSpriteIndex("expl");
        for (int i = 0; i < explosions.size(); i++) {
            Box boxp = (Box)explosions.elementAt(i);
            boxp.offset = (int) (boxp.startX >> 16);
            boxp.weight = (int) (boxp.startY >> 16);
            // An explosion still at -1 takes the current time as its start.
            if (boxp.timeStamp == -1L)
                boxp.timeStamp = cdn;
            boolean destroyed = true;
            long timeLeft = 0L;
            if (boxp.kind == 11) {
                // Bomb: nine cells on a 3x3 grid spaced by spacing, row by row, each starting 50
                // time units after the previous one (0 to 400).
                for (int t2y = -yd; t2y <= yd; t2y += yd) {
                    for (int t2x = -xd; t2x <= xd; t2x += xd) {
                        int frame = drawAnimFrame(g, expl, cdn - boxp.timeStamp - timeLeft, boxp.offset + t2x, boxp.weight + t2y, false);
                        timeLeft += 50L;
                        if (frame != -1)
                            destroyed = false;
                    }

                }

            } else if (boxp.kind == 12) {
                // Dynamite: cells along its row from showRule to showRule + pixelScale, also 50
                // units apart.
                for (int t2x = showRule; t2x <= showRule + pixelScale; t2x += xd) {
                    int frame = drawAnimFrame(g, expl, cdn - boxp.timeStamp - timeLeft, t2x, boxp.weight, false);
                    timeLeft += 50L;
                    if (frame != -1)
                        destroyed = false;
                }

            }

            // The explosion is dropped once every cell's animation reports -1.
            if (destroyed) {
                explosions.removeElementAt(i--);
            }
        }

    }

    // =========================================================
    // MEMORY TRACKING
    // =========================================================

    // Tracks the pixel count of decoded images.
    static void trackImageMemory(Image image, boolean add) {
        if (image == null) return;
        // Counts width times height, whatever the pixel format.
        int size = image.getWidth() * image.getHeight();
        imageMemoryBytes += add ? size : -size;
    }
}
