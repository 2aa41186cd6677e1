/*
 * Loads a level's metatile map, the tile graphics and the collision masks from bundled resources.
 * It draws 8x8 tiles from two layers into a 152x128 short pixel buffer and scrolls that buffer one
 * pixel at a time as a horizontal ring. loadTiles must run before loadMasks, because it sets the
 * mask lengths. loadLevel and loadTiles must both run before initPosition, which fills the buffer.
 * Each scrollLeft or scrollRight call draws part of the incoming tile column, and paint blits the
 * ring in up to two pieces. The static map, attribute and mask arrays are shared with tileAt for
 * collision lookups.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class ScrollingMap {

    /**
     * Holds the unpacked 2-bit palette indices of the tile being drawn; flipBuf receives its
     * mirrored copy when the tile is flipped.
     */
    private static int[][] tileBuf = new int[8][8];
    private static final int[][] flipBuf = new int[8][8];
    int tileX;
    int tileY;
    private int rowCursor;
    private int colCursor;
    /**
     * Moves by one per scroll call and is bounded by -7 and 2440 in scrollLeft and scrollRight.
     */
    public static int scrollPos;
    public int firstColumn;
    public int firstRow;
    /**
     * upFillCount and downFillCount count how many rows of the incoming column are already drawn
     * while scrolling left or right.
     */
    private int upFillCount;
    private int downFillCount;
    /**
     * Pixel steps taken into the current tile column: it is negative going left and positive going
     * right, and it resets to 0 after eight steps.
     */
    private int pendingSteps;
    private int drawX1;
    private int drawX0;
    /**
     * stepCounter is the buffer column where the second blit begins; drawX1, blitWidthA and
     * blitWidthB place and size the two pieces drawn by paint.
     */
    private int stepCounter;
    private int blitWidthA;
    private int blitWidthB;
    /**
     * Buffer tile column (0 to 18) that receives the next incoming map column; it wraps around the
     * 19 columns.
     */
    private int ringColumn;
    private int ringIndex;
    public byte tileCol;
    public byte tileRow;
    private int maskALength;
    private int maskBLength;
    private short[][][] palettes = new short[2][][];
    /**
     * Nine rows of 161 metatile indices per layer; each index covers 2x2 tiles, so the map is 322
     * by 18 tiles.
     */
    public static byte[][] tileIndices = new byte[2][1449];
    /**
     * 152 pixels wide (19 tile columns) by 128 rows (16 tile rows); 19 times 8 times 16 times 8
     * gives 19456.
     */
    public short[] screenBuffer = new short[19456];
    private byte[][] tileColors = new byte[2][];
    private byte[][] tilePalettes = new byte[2][];
    public static byte[] maskA = null;
    public static byte[] maskB = null;
    public static byte[][] tileAttrs = new byte[2][];
    private int reserved;
    private int rowStep;
    /**
     * Number of tile rows drawn per pixel step, indexed by rowStep; eight steps of 2 rows fill all
     * 16 rows of a column.
     */
    private byte[] rowSpeeds = new byte[8];
    static Graphics graphics;
    static boolean initialized = false;

    public void loadLevel(int levelIndex) {
        System.gc();
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/levels");
            // The resource starts with a 4-byte entry per level, so level 3 skips 8 bytes to reach
            // its entry.
            resourceAsStream.skip(levelIndex - 1 << 2);
            // The entry's first two bytes form a little-endian distance, which is skipped from the
            // current stream position.
            resourceAsStream.skip(resourceAsStream.read() + (resourceAsStream.read() << 8));
            System.gc();
            for (int plane = 0; plane <= 1; ++plane) {
                System.gc();
                for (int y = 0; y < 18; y += 2) {
                    for (int x = 0; x < 322; x += 2) {
                        int value = resourceAsStream.read();
                        // The expression (y/2*322)/2 reduces to (y/2)*161 + x/2, so y=4, x=10
                        // stores at index 327.
                        tileIndices[plane][y / 2 * 322 / 2 + x / 2] = (byte) (value & 0xff);
                    }
                }
                System.gc();
            }
            resourceAsStream.close();
            System.gc();
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * The 18x16 visible tiles are drawn into buffer columns 0 to 17; column 18 is left free as the
     * first ring column.
     */
    public void initPosition(int column, int row) {
        drawX0 = -8;
        drawX1 = -8;
        rowStep = 0;
        pendingSteps = 0;
        upFillCount = 0;
        downFillCount = 0;
        this.firstColumn = column;
        this.firstRow = row;
        tileRow = 0;
        do {
            tileCol = 0;
            do {
                tileX = tileCol;
                tileY = tileRow;
                drawTile(0);
                drawTile(1);
            } while (++tileCol < 18);
        } while (++tileRow < 16);
        // This blit state draws the whole buffer from column 0 at x=-8, so the first 8 pixels fall
        // off screen.
        ringColumn = 18;
        ringIndex = 0;
        blitWidthB = 152;
        drawX1 = 144;
        blitWidthA = 0;
        stepCounter = 0;
        // The pixel position is 8 per tile plus one, so firstColumn 10 gives 81.
        scrollPos = this.firstColumn << 3;
        scrollPos++;
    }

    public void loadTiles(int n) {
        ScrollingMap.graphics = null;
        System.gc();
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/tbgs");
            resourceAsStream.skip(n - 1 << 2);
            resourceAsStream.skip(resourceAsStream.read() + (resourceAsStream.read() << 8));
            for (int plane = 1; plane <= 2; ++plane) {
                resourceAsStream.read();
                // Sizes in this resource are big-endian, unlike the little-endian offset in the
                // index.
                final int mapWidth = (resourceAsStream.read() << 8) + resourceAsStream.read();
                final int mapHeight = (resourceAsStream.read() << 8) + resourceAsStream.read();
                tileAttrs[plane - 1] = null;
                System.gc();
                // Each metatile record takes 8 bytes in tileAttrs (4 tiles times 2 bytes).
                tileAttrs[plane - 1] = new byte[mapWidth * mapHeight * 2];
                resourceAsStream.read();
                final int paletteCount = (resourceAsStream.read() << 8) + resourceAsStream.read();
                resourceAsStream.read();
                final int tileCount = (resourceAsStream.read() << 8) + resourceAsStream.read();
                if (plane == 1) {
                    // loadMasks reads this many mask bytes per layer, so it depends on this call
                    // having run first.
                    this.maskALength = tileCount;
                }
                if (plane == 2) {
                    this.maskBLength = tileCount;
                }
                // Each tile takes 16 bytes: 8 rows of 2 bytes, each byte packing four 2-bit
                // pixels.
                tileColors[plane - 1] = new byte[tileCount << 4];
                tilePalettes[plane - 1] = new byte[tileCount];
                resourceAsStream.read();
                palettes[plane - 1] = new short[paletteCount][4];
                for (int entry = 0; entry < paletteCount; ++entry) {
                    for (int component = 0; component < 4; ++component) {
                        palettes[plane - 1][entry][component] = (short) ((resourceAsStream.read() << 8) + resourceAsStream.read());
                    }
                }
                System.gc();
                // A DataInputStream has no buffer of its own, so a new wrapper each time still
                // reads straight on from the current position.
                new DataInputStream(resourceAsStream).readFully(tilePalettes[plane - 1]);
                new DataInputStream(resourceAsStream).readFully(tileColors[plane - 1]);
                new DataInputStream(resourceAsStream).readFully(tileAttrs[plane - 1]);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
        ScrollingMap.scrollPos = 0;
        this.firstColumn = 0;
        this.firstRow = 0;
        System.gc();
        this.colCursor = 2;
        this.rowStep = 0;
        // With colCursor 2 and rowStep 0, all eight entries become 2. The loop below then only
        // moves index 0 to 4 to 8 and exits, because rowStep is never positive.
        for (int index = 0; index < 8; ++index) {
            this.rowSpeeds[index] = (byte) this.colCursor;
        }
        int index = 0;
        do {
            if (this.rowStep > 0) {
                this.rowSpeeds[index]++;
                --this.rowStep;
            }
            if ((index += 4) > 7 && this.rowStep > 0) {
                index = index - 7;
            }
        } while (index < 8);
    }

    void loadMasks(int nOffset) {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/masks");
            resourceAsStream.skip(nOffset - 1 << 1 << 1);
            resourceAsStream.skip(resourceAsStream.read() + (resourceAsStream.read() << 8));
            // Both arrays are indexed by tile id, so each has one byte per tile of its layer.
            maskA = new byte[this.maskALength];
            for (int i = 0; i < this.maskALength; ++i) {
                maskA[i] = (byte) resourceAsStream.read();
            }
            maskB = new byte[this.maskBLength];
            for (int j = 0; j < this.maskBLength; ++j) {
                maskB[j] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    private void drawTile(int plane) {
        // plane 0 clears the cell before drawing, plane 1 is drawn over it
        final int col = tileCol + firstColumn;
        final int row = tileRow + firstRow;
        // Metatile index times 8 plus 2 for an odd column plus 4 for an odd row; col 3, row 2
        // reads metatile entry 1+161=162 and adds 2.
        final int cell = (tileIndices[plane][(col >> 1) + (row >> 1) * 161] << 3) + ((col & 1) << 1) + ((row & 1) << 2);
        final int id = tileAttrs[plane][cell + 1] & 0xFF;
        // The top three bits of the first attribute byte give 0 to 7; only the even values 2, 4
        // and 6 mirror the tile.
        final int flip = (tileAttrs[plane][cell] & 0xE0) >> 5;
        final short[] palette = palettes[plane][tilePalettes[plane][id] & 0xFF];
        int src = id << 4;
        // Destination is the buffer cell (tileX, tileY); cell (2, 1) starts at 8*152 + 16 = 1232.
        int offset = (tileY << 3) * 152 + (tileX << 3);
        // each pixel is a 2-bit palette index, four pixels per byte
        for (int y = 0; y < 8; y++) {
            int bits = tileColors[plane][src++] & 0xFF;
            tileBuf[y][0] = bits >> 6;
            tileBuf[y][1] = bits >> 4 & 3;
            tileBuf[y][2] = bits >> 2 & 3;
            tileBuf[y][3] = bits & 3;
            bits = tileColors[plane][src++] & 0xFF;
            tileBuf[y][4] = bits >> 6;
            tileBuf[y][5] = bits >> 4 & 3;
            tileBuf[y][6] = bits >> 2 & 3;
            tileBuf[y][7] = bits & 3;
        }
        int[][] fbuf = flipBuf;
        // Case 2 flips rows top to bottom, 4 flips columns left to right and 6 does both; 0 and
        // odd values use tileBuf unchanged.
        switch (flip) {
            case 0:
                fbuf = tileBuf;
                break;
            case 2:
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        fbuf[7 - y][x] = tileBuf[y][x];
                    }
                }
                break;
            case 4:
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        fbuf[y][7 - x] = tileBuf[y][x];
                    }
                }
                break;
            case 6:
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        fbuf[7 - y][7 - x] = tileBuf[y][x];
                    }
                }
                break;
            default:
                System.out.println("Expected man:" + flip);
                fbuf = tileBuf;
                break;
        }
        if (plane == 0) {
            final int start = offset;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    this.screenBuffer[offset + x] = 207;
                }
                offset += 152;
            }
            offset = start;
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                final short color = palette[fbuf[y][x]];
                // 2319 marks a transparent pixel
                if (color != 2319) {
                    this.screenBuffer[offset + x] = color;
                }
            }
            offset += 152;
        }
    }

    public void scrollLeft() {
        if (ScrollingMap.scrollPos == -7) {
            return;
        }
        if (this.firstColumn > 0 && this.pendingSteps < 1 && this.upFillCount < 16) {
            // Map data comes from the column just before the left edge, but it is drawn into ring
            // column ringColumn.
            this.tileCol = -1;
            // Only 16 rows exist, so upFillCount stays below 16 and each call draws the next
            // rowSpeeds[rowStep] rows.
            this.rowCursor = this.firstRow + this.upFillCount - 1;
            this.colCursor = this.upFillCount;
            this.tileRow = (byte) this.upFillCount;
            int i = 0;
            do {
                // Two rows per step across eight steps from pendingSteps 0 to -7 fill the column
                // just in time for the tile boundary.
                if (i < this.rowSpeeds[this.rowStep] && this.upFillCount < 16 && this.rowCursor < 18) {
                    if (this.colCursor > 16) {
                        this.colCursor -= 16;
                    }
                    this.tileX = this.ringColumn;
                    this.tileY = this.colCursor;
                    this.drawTile(0);
                    this.drawTile(1);
                    ++this.upFillCount;
                    ++this.rowCursor;
                    ++this.colCursor;
                    ++this.tileRow;
                }
            } while (++i < this.rowSpeeds[this.rowStep]);
            ++this.rowStep;
        }
        --ScrollingMap.scrollPos;
        --this.pendingSteps;
        // Reaching 0 after a reversal drops any half-drawn column, so the other direction starts
        // its fill from row 0.
        if (this.pendingSteps == 0) {
            this.downFillCount = (this.upFillCount = 0);
            this.rowStep = 0;
        }
        // The eighth step crosses a tile: the map origin moves one column and the ring column
        // moves back, wrapping from -1 to 18.
        if (this.pendingSteps < -7) {
            this.rowStep = 0;
            --this.firstColumn;
            this.downFillCount = (this.upFillCount = 0);
            this.pendingSteps = 0;
            --this.ringColumn;
            this.ringColumn = ((this.ringColumn < 0) ? 18 : this.ringColumn);
            --this.ringIndex;
            this.ringIndex = ((this.ringIndex < 0) ? 18 : this.ringIndex);
        }
        ++this.drawX1;
        --this.stepCounter;
        ++this.blitWidthB;
        --this.blitWidthA;
        // From 1 the counter hits 0 and the whole buffer is shown from column 0 at x=-8 again. The
        // next step gives A 151 pixels at x=-7 and B 1 pixel from column 151 at x=-8.
        if (this.stepCounter <= 0) {
            this.drawX1 = -8;
            this.blitWidthA = 152;
            this.blitWidthB = 0;
            this.stepCounter = 152;
        }
    }

    public void scrollRight() {
        if (ScrollingMap.scrollPos == 2440) {
            return;
        }
        // Same steps as scrollLeft mirrored. Data comes from the column just past the right edge.
        if (this.firstColumn < 305 && this.pendingSteps > -1 && this.downFillCount < 16) {
            this.tileCol = 18;
            this.rowCursor = this.firstRow + this.downFillCount - 1;
            this.colCursor = this.downFillCount;
            this.tileRow = (byte) this.downFillCount;
            int i = 0;
            do {
                if (i < this.rowSpeeds[this.rowStep] && this.downFillCount < 16 && this.rowCursor < 18) {
                    if (this.colCursor > 16) {
                        this.colCursor -= 16;
                    }
                    this.tileX = this.ringColumn;
                    this.tileY = this.colCursor;
                    this.drawTile(0);
                    this.drawTile(1);
                    ++this.downFillCount;
                    ++this.rowCursor;
                    ++this.tileRow;
                    ++this.colCursor;
                }
            } while (++i < this.rowSpeeds[this.rowStep]);
            ++this.rowStep;
        }
        ++ScrollingMap.scrollPos;
        ++this.pendingSteps;
        if (this.pendingSteps == 0) {
            this.rowStep = 0;
            this.downFillCount = (this.upFillCount = 0);
        }
        if (this.pendingSteps > 7) {
            this.rowStep = 0;
            ++this.firstColumn;
            this.downFillCount = (this.upFillCount = 0);
            this.pendingSteps = 0;
            ++this.ringColumn;
            this.ringColumn = ((this.ringColumn > 18) ? 0 : this.ringColumn);
            ++this.ringIndex;
            this.ringIndex = ((this.ringIndex > 18) ? 0 : this.ringIndex);
        }
        --this.drawX1;
        ++this.stepCounter;
        --this.blitWidthB;
        ++this.blitWidthA;
        // After 152 steps right the ring wraps to the same single-piece layout that initPosition
        // sets.
        if (this.stepCounter >= 152) {
            this.drawX1 = 144;
            this.blitWidthA = 0;
            this.blitWidthB = 152;
            this.stepCounter = 0;
        }
    }

    public void paint(Graphics graphics) {
        // Piece B draws the buffer from column stepCounter at x=-8 and piece A draws from column 0
        // right after it, so the two together show the ring in order.
        if (this.blitWidthA > 0) {
            GameCanvas.directGraphics.drawPixels(this.screenBuffer, false, 0, 152, this.drawX1, 0, this.blitWidthA, 128, 0, 444);
        }
        if (this.blitWidthB > 0) {
            GameCanvas.directGraphics.drawPixels(this.screenBuffer, false, this.stepCounter, 152, this.drawX0, 0, this.blitWidthB, 128, 0, 444);
        }
    }

    /**
     * Takes pixel coordinates and returns 0 outside the 2576x144 map; otherwise it returns layer
     * 0's mask value if nonzero, else layer 1's.
     */
    public static byte tileAt(int x, int y) {
        if (x < 0 || x >= 2576) {
            return 0;
        }
        if (y < 0 || y >= 144) {
            return 0;
        }
        final int cx = x >> 3;
        final int cy = y >> 3;
        // For x=20, y=10, cx=2 and cy=1 read metatile entry 1 and add 4 for the odd row.
        final int frontCell = (tileIndices[0][(cx >> 1) + (cy >> 1) * 161] << 3) + ((cx & 1) << 1) + ((cy & 1) << 2);
        final int frontId = tileAttrs[0][frontCell + 1] & 0xFF;
        if (ScrollingMap.maskA[frontId] != 0) {
            return ScrollingMap.maskA[frontId];
        }
        final int backCell = (tileIndices[1][(cx >> 1) + (cy >> 1) * 161] << 3) + ((cx & 1) << 1) + ((cy & 1) << 2);
        return ScrollingMap.maskB[tileAttrs[1][backCell + 1] & 0xFF];
    }
}
