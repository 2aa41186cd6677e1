import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds either every frame's pixels decoded once (bitDepth 20 or less) or the packed data plus
 * palette, with one frame decoded at a time (above 20).
 */
public class Sprite {
    // Collision rectangle edges (left, top, right, bottom)
    public byte[][] leftEdges;    // Left edges of collision rectangles
    public byte[][] topEdges;     // Top edges of collision rectangles
    public byte[][] rightEdges;   // Right edges of collision rectangles
    public byte[][] bottomEdges;  // Bottom edges of collision rectangles

    public byte[] rectCounts;     // Number of collision rectangles per frame

    public boolean loaded;        // If the sprite is loaded into memory
    private short[] pixels = null;       // Pixel data for the image
    private short[] frameOffsets = null; // Offsets in the pixel buffer for each frame

    public byte[] widths = null;  // Widths of all sprite frames
    public byte[] heights = null; // Heights of all sprite frames
    public byte[] xOffsets = null; // X-offsets for drawing frames
    public byte[] yOffsets = null; // Y-offsets for drawing frames

    public int currentFrame = 1; // Current frame being displayed

    public int frameCount;        // Total number of frames
    public short offsetX = 0;     // X-offset for drawing the sprite
    public short offsetY = 0;     // Y-offset for drawing the sprite
    public short totalWidth;      // Full width of the sprite
    public short totalHeight;     // Full height of the sprite
    public int flipFlag = 0;      // Flip flag for the image
    private boolean transparent = true; // Transparency flag
    private short[] palette = null; // Color palette for the sprite
    private byte[] compressedData = null; // Compressed pixel data
    private byte bitDepth;        // Bit-depth of the sprite
    private int pixelOffset;      // Offset into the pixel array for the current frame
    private boolean useAltBuffer; // Whether to use an alternate buffer

    /** Constructor for the sprite */
    public Sprite(InputStream inputStream, boolean useAltBuffer) {
        try {
            this.useAltBuffer = useAltBuffer;

            // Read header information
            bitDepth = (byte) inputStream.read(); // Read bit-depth
            byte paletteLength = (byte) inputStream.read(); // Length of color palette
            transparent = inputStream.read() == 1; // Read transparency flag

            loaded = true; // Mark sprite as loaded

            frameCount = inputStream.read(); // Number of frames
            // 16-bit values are little-endian, low byte first: bytes 0x80, 0x01 give 384.
            totalWidth = (short) (inputStream.read() | (inputStream.read() << 8)); // Full width
            totalHeight = (short) (inputStream.read() | (inputStream.read() << 8)); // Full height

            // Initialize arrays for frame metadata
            widths = new byte[frameCount];
            heights = new byte[frameCount];
            xOffsets = new byte[frameCount];
            yOffsets = new byte[frameCount];
            frameOffsets = new short[frameCount];

            // Read frame metadata
            new DataInputStream(inputStream).readFully(widths);      // Read frame widths
            new DataInputStream(inputStream).readFully(heights);     // Read frame heights
            new DataInputStream(inputStream).readFully(xOffsets);    // Read frame X-offsets
            new DataInputStream(inputStream).readFully(yOffsets);    // Read frame Y-offsets

            // Read frame pixel offsets
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = (short) (inputStream.read() | (inputStream.read() << 8));
            }

            // Read palette
            palette = new short[paletteLength];
            for (int i = 0; i < paletteLength; i++) {
                palette[i] = (short) (inputStream.read() | (inputStream.read() << 8));
            }

            // Read pixel data size
            int pixelDataSize = inputStream.read() | (inputStream.read() << 8);

            // Above 20 the packed bytes and the palette are kept, and setFrame decodes one frame
            // at a time.
            if (bitDepth > 20) {
                // Handle compressed data
                compressedData = new byte[pixelDataSize];
                new DataInputStream(inputStream).readFully(compressedData);

                // Allocate pixel buffer
                if (!useAltBuffer) {
                    // setFrame writes whole groups of 2 or 4 pixels, so it can run up to 3 entries
                    // past widths*heights. For example, pixelCount 5 with four pixels per byte
                    // fills indices 0 to 7. The extra 4 entries absorb that.
                    pixels = new short[totalWidth * totalHeight + 4];
                }
            } else {
                // Handle uncompressed data
                int pixelsPerByte = 8;
                // bitDepth here holds the colour count: 2 gives 8 pixels per byte with a 1-bit
                // index, 4 gives 4 per byte with 2 bits, and 16 gives 2 per byte with 4 bits.
                if (bitDepth == 4) pixelsPerByte = 4;
                else if (bitDepth == 16) pixelsPerByte = 2;

                pixels = null;
                if (!useAltBuffer) {
                    pixels = new short[pixelDataSize * pixelsPerByte];
                }

                // Decode uncompressed pixel data
                int pixelDataIndex = 0;
                // For 16, the shift of 8 is capped to 4 and the mask is 15. Byte 0x3A then gives
                // palette[10] and then palette[3], low bits first.
                int shiftAmount = bitDepth >> 1;
                if (shiftAmount > 2) shiftAmount = 4;
                int bitDepthMask = bitDepth - 1;

                // A do-while reads at least one byte, so pixelDataSize must be 1 or more.
                do {
                    int byteData = inputStream.read();
                    int pixelIndex = pixelDataIndex * pixelsPerByte;

                    for (int bit = 0; bit < pixelsPerByte; bit++) {
                        pixels[pixelIndex] = palette[byteData & bitDepthMask];
                        byteData >>= shiftAmount;
                        pixelIndex++;
                    }
                } while (++pixelDataIndex < pixelDataSize);
                // The palette is already applied to every pixel, so it is not needed again here.
                // The packed path keeps it for setFrame.
                palette = null; // Free palette memory
            }
        } catch (Exception e) {
            // Handle any errors during sprite initialization
        }

        // Set initial frame
        setFrame(0);
        offsetX = offsetY = 0;

        System.gc(); // Request garbage collection
    }

    /** Sets the current frame to be displayed */
    public void setFrame(int frame) {
        // Frames frameCount to 2*frameCount-1 are the same frames mirrored. With frameCount 6,
        // frame 8 draws frame 2 flipped.
        if (frame >= frameCount) {
            // If the frame index is out of range, flip horizontally
            frame -= frameCount;
            // 8192 is DirectGraphics FLIP_HORIZONTAL, passed straight to drawPixels.
            flipFlag = 8192; // Set flip flag for horizontal flipping
        } else {
            flipFlag = 0; // No flip
        }

        // A packed frame is decoded to the start of its buffer, so its offset is 0. Unpacked
        // frames share one buffer and are picked by their frameOffsets entry.
        if (bitDepth > 16) {
            // High bit-depth sprite
            pixelOffset = 0;
            // The loops below advance i once more inside the body, so each step fills 2 or 4
            // pixels from one data byte.
            int pixelCount = widths[frame] * heights[frame];
            int dataIndex = frameOffsets[frame];

            // 36 packs two 4-bit indices per byte, low nibble first. Any other value above 16
            // packs four 2-bit indices, lowest bits first.
            if (bitDepth == 36) {
                // 4-bit color
                if (!useAltBuffer) {
                    for (int i = 0; i < pixelCount; i++) {
                        pixels[i++] = palette[compressedData[dataIndex] & 0xF];
                        pixels[i] = palette[(compressedData[dataIndex++] & 0xFF) >> 4];
                    }
                } else {
                    // GameCanvas.shortBuffer is shared, so each setFrame overwrites it. A sprite
                    // using it must be drawn before another sprite sets its frame. The buffer must
                    // also hold the largest frame plus 3 entries.
                    short[] altBuffer = GameCanvas.shortBuffer;
                    for (int i = 0; i < pixelCount; i++) {
                        altBuffer[i++] = palette[compressedData[dataIndex] & 0xF];
                        altBuffer[i] = palette[(compressedData[dataIndex++] & 0xFF) >> 4];
                    }
                }
            } else {
                // 2-bit color
                if (!useAltBuffer) {
                    for (int i = 0; i < pixelCount; i++) {
                        int data = compressedData[dataIndex++] & 0xFF;
                        pixels[i++] = palette[data & 3];
                        data >>= 2;
                        pixels[i++] = palette[data & 3];
                        data >>= 2;
                        pixels[i++] = palette[data & 3];
                        pixels[i] = palette[data >> 2 & 3];
                    }
                } else {
                    short[] altBuffer = GameCanvas.shortBuffer;
                    for (int i = 0; i < pixelCount; i++) {
                        int data = compressedData[dataIndex++] & 0xFF;
                        altBuffer[i++] = palette[data & 3];
                        data >>= 2;
                        altBuffer[i++] = palette[data & 3];
                        data >>= 2;
                        altBuffer[i++] = palette[data & 3];
                        altBuffer[i] = palette[data >> 2 & 3];
                    }
                }
            }
        } else {
            // Low bit-depth sprite
            pixelOffset = frameOffsets[frame];
        }

        currentFrame = frame;
    }

    /** Sets the drawing offset for the sprite */
    public void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    /** Draws the sprite on the screen */
    public void draw() {
        // Resets the clip to the whole 128x128 screen, because the menu narrows it.
        GameCanvas.screen.setClip(0, 0, 128, 128); // Set clipping area

        if (!useAltBuffer) {
            // Use main buffer
            if (flipFlag == 0) {
                // Pixels are 4444 ARGB shorts, and the scanline length equals the frame width.
                GameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset,
                        widths[currentFrame],
                        offsetX + xOffsets[currentFrame],
                        offsetY + yOffsets[currentFrame],
                        widths[currentFrame],
                        heights[currentFrame],
                        0,
                        4444);
            } else {
                // The x position is mirrored within totalWidth. With totalWidth 40, xOffset 5 and
                // width 20, the frame lands at offsetX+15, so its right margin of 5 becomes a left
                // margin.
                GameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset,
                        widths[currentFrame],
                        offsetX + totalWidth - xOffsets[currentFrame] - widths[currentFrame],
                        offsetY + yOffsets[currentFrame],
                        widths[currentFrame],
                        heights[currentFrame],
                        flipFlag,
                        4444);
            }
        } else {
            // Use alternate buffer
            if (flipFlag == 0) {
                GameCanvas.directGraphics.drawPixels(GameCanvas.shortBuffer, transparent, pixelOffset,
                        widths[currentFrame],
                        offsetX + xOffsets[currentFrame],
                        offsetY + yOffsets[currentFrame],
                        widths[currentFrame],
                        heights[currentFrame],
                        0,
                        4444);
            } else {
                GameCanvas.directGraphics.drawPixels(GameCanvas.shortBuffer, transparent, pixelOffset,
                        widths[currentFrame],
                        offsetX + totalWidth - xOffsets[currentFrame] - widths[currentFrame],
                        offsetY + yOffsets[currentFrame],
                        widths[currentFrame],
                        heights[currentFrame],
                        flipFlag,
                        4444);
            }
        }
    }

    public void readCollisionRects(InputStream inputStream) {
        try {
            byte totalFrames = (byte) inputStream.read(); // Total number of frames
            // maxRects and rectSize are read only to advance the stream. The arrays below always
            // hold two rectangles per frame, indexed as [rectangle][frame].
            int maxRects = inputStream.read() & 0xFF;     // Max collision rectangles
            int rectSize = inputStream.read() & 0xFF;     // Rectangle size (ignored)

            // Initialize collision rectangle arrays
            leftEdges = new byte[2][totalFrames];
            topEdges = new byte[2][totalFrames];
            rightEdges = new byte[2][totalFrames];
            bottomEdges = new byte[2][totalFrames];
            rectCounts = new byte[totalFrames]; // Array to store rectangle counts for each frame

            // Skip four header bytes
            inputStream.read(); 
            inputStream.read();
            inputStream.read();
            inputStream.read();
            // Skip two bytes for each frame and two more entries
            for (int i = 0; i < totalFrames + 2; i++) {
                inputStream.read(); // Skip lower byte
                inputStream.read(); // Skip upper byte
            }

            // Read collision rectangles for each frame
            for (int frame = 0; frame < totalFrames; frame++) {
                int rectCount = inputStream.read(); // Number of rectangles for this frame
                rectCounts[frame] = (byte) rectCount; // rect count.

                for (int i = 0; i < rectCount; i++) {
                    leftEdges[i][frame] = (byte) (inputStream.read() & 0xFF);           // Left
                    topEdges[i][frame] = (byte) (inputStream.read() & 0xFF);            // Top
                    // Width and height are turned into right and bottom edges: left 10 with width
                    // 20 gives right 30.
                    rightEdges[i][frame] = (byte) (leftEdges[i][frame] + (inputStream.read() & 0xFF));  // Right
                    bottomEdges[i][frame] = (byte) (topEdges[i][frame] + (inputStream.read() & 0xFF));  // Bottom
                }
            }
        } catch (Exception e) {
            // Handle any errors during reading
            System.out.println("Error in read collision rects:");
        }
    }
}
