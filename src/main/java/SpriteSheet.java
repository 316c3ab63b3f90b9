/*
 * Parses a packed sheet of image parts (rectangles in a sheet image), frames built from positioned
 * part records (which may nest other frames), and animations made of timed frame records, then
 * measures and draws them. Sheet images are decoded lazily by patching each image's own bytes into
 * one shared buffer, which is released after use, so load must run first and every image needed
 * must be decoded before the buffers are dropped. Bounds are computed in units of 1/256 pixel,
 * while drawing works in pixels and clips the whole sheet image to each part. Text is drawn as a
 * row of character frames, with byte codes that switch images and placeholders filled from the
 * static argument slots in order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: frames built from parts cut out of decoded sheet images, and animations of those
 * frames; as the bitmap font, its glyphs are such frames. The static argument and line buffers
 * are shared by every instance, so layout and drawing calls must not overlap.
 */
final class SpriteSheet {

    int rectCount;
    /**
     * Four unsigned bytes per part (x, y, width and height in the sheet image), so part n starts
     * at index n*4.
     */
    byte[] glyphRects;
    int imageDataLength;

    /**
     * Per frame: frameCounts is the number of part records and frameStarts the index of the first
     * one in subFrames; a frame's records are consecutive.
     */
    byte[] frameCounts;
    short[] frameStarts;
    /**
     * Four bytes per frame, read only by computeBounds when useKeyframe is set: signed x and y
     * offsets, then unsigned width and height.
     */
    byte[] glyphOffsets;
    /**
     * Four bytes per part record: low byte of the index, signed x and y offsets in pixels, and a
     * flag byte. Bits 6-7 of the flag byte give index bits 8-9, bit 0x10 makes the index a nested
     * frame rather than a part, and the low four bits are XORed into the flip flags. Example:
     * index byte 5 with flag 0x40 gives index 261.
     */
    byte[] subFrames;
    /**
     * Per animation: charIndex is its frame count and charFirstFrame the index of its first 5-byte
     * record in frameData.
     */
    byte[] charIndex;
    short[] charFirstFrame;
    /**
     * Five bytes per animation frame: low byte of the frame index, duration, signed x and y
     * offsets, and a flag byte laid out as in subFrames, except that bit 0x10 is not checked.
     */
    byte[] frameData;

    /**
     * One block of (imageEntryCount*3)+4 bytes per image, copied over imageBuffer at offset 41
     * before that image is decoded.
     */
    byte[] sheetData;
    int imageCount;
    /**
     * Image whose pixels drawSubImage uses; text control codes change it while a line is drawn.
     */
    int colorIndex;
    int imageEntryCount;

    byte[] imageBuffer;
    Image[] images;
    Image[][] frames;
    /**
     * When set, every loadImage call ends by dropping the decode buffers.
     */
    boolean releaseAfterUse = true;

    /**
     * Clip saved by saveClip and put back by drawSubImage after each part.
     */
    int savedClipX = 0;
    int savedClipY = 0;
    int savedClipW = 0;
    int savedClipH = 0;
    /**
     * Maps a character code to the frame drawn for it; the first part of that frame gives the
     * glyph's width and offsets.
     */
    byte[] charToFrame;
    /**
     * Extra pixels between text lines, added to the height of part 0.
     */
    int fontSpacing = 2;

    /**
     * Index of the byte that ends each line, with entry 0 set one before the first byte; 20
     * entries hold up to 19 lines.
     */
    static int[] lineBreaks = new int[20];
    /**
     * Cursors into the argument slots, advanced as '}' and '{' placeholders are consumed.
     */
    static int intArgIndex;
    static int strArgIndex;

    /**
     * Zero-terminated decimal text written by formatInt.
     */
    static byte[] numberBuffer = new byte[10];
    /**
     * Six slots each: intArgs for '}', stringArgs for '{', and stringArgIds as the resource id
     * used when the stringArgs slot is null.
     */
    static int[] intArgs = new int[6];
    static byte[][] stringArgs = new byte[6][];
    static int[] stringArgIds = new int[6];

    /**
     * Parses the sheet from pos. Each section is a 16-bit little-endian count followed by its
     * records, in the order parts, part records, frames, animation frames and animations, then
     * come the image data and the per-image blocks. Any exception is swallowed, so the fields
     * already read stay set.
     */
    final void load(byte[] data, int pos) {
        try {
            // Skips a six-byte header that nothing here reads.
            pos += 6;
            rectCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (rectCount > 0) {
                glyphRects = new byte[rectCount << 2];
                System.arraycopy(data, pos, glyphRects, 0, glyphRects.length);
                pos += glyphRects.length;
            }
            int i;
            if ((i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                subFrames = new byte[i << 2];
                System.arraycopy(data, pos, subFrames, 0, subFrames.length);
                pos += subFrames.length;
            }
            int j,
             k;
            if ((i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                frameCounts = new byte[i];
                frameStarts = new short[i];
                for (j = 0; j < i; j++) {
                    frameCounts[j] = data[pos++];
                    // Each frame entry is four bytes, and the second byte is not used.
                    pos++;
                    frameStarts[j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                // A second table of four bytes per frame follows and is skipped unread.
                pos += i << 2;
            }
            if ((i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                frameData = new byte[i * 5];
                System.arraycopy(data, pos, frameData, 0, frameData.length);
                pos += frameData.length;
            }
            if ((i = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                charIndex = new byte[i];
                charFirstFrame = new short[i];
                for (j = 0; j < i; j++) {
                    charIndex[j] = data[pos++];
                    pos++;
                    charFirstFrame[j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            // imageBuffer holds the shared image data; each image is decoded from it after its own
            // block is patched in.
            imageDataLength = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            imageBuffer = new byte[imageDataLength];
            System.arraycopy(data, pos, imageBuffer, 0, imageDataLength);
            k = pos + imageDataLength;
            imageCount = data[k++] & 0xFF;
            images = new Image[imageCount];
            imageEntryCount = data[k++] & 0xFF;
            // A count byte of 0 stands for 256 entries, since one byte cannot hold 256.
            if (imageEntryCount == 0) {
                imageEntryCount = 256;
            }
            // j is the size of each image's own block and l the size of the shared block after it;
            // with 16 entries j is 52 and l is 20.
            j = (imageEntryCount * 3) + 4;
            int l = imageEntryCount + 4;
            // the block following the per-image data is shared by all images
            System.arraycopy(data, k + j, imageBuffer, 41 + j + 8, l);
            sheetData = new byte[imageCount * j];
            for (i = 0; i < imageCount; i++) {
                // The blocks repeat every j + l bytes, so image i's own block starts at k +
                // i*(j+l); with 16 entries, image 2's block starts at k + 144.
                System.arraycopy(data, k + (i * (j + l)), sheetData, i * j, j);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the addStep calls: drops the buffers, so no further image can be decoded.
     */
    final void start() {
        imageBuffer = null;
        sheetData = null;
    }

    /**
     * Decodes image i at most once, by copying its block into imageBuffer at offset 41 and
     * decoding the whole buffer. With releaseAfterUse set, the first call drops the buffers, so
     * any image still undecoded can no longer be decoded.
     */
    final void loadImage(int i) {
        int j = (imageEntryCount * 3) + 4;
        if (images[i] == null && imageBuffer != null) {
            System.arraycopy(sheetData, i * j, imageBuffer, 41, j);
            images[i] = Image.createImage(imageBuffer, 0, imageDataLength);
        }
        if (releaseAfterUse) {
            start();
        }
    }

    /**
     * Decodes every image while the buffers are kept, then drops them; after this, loadImage does
     * nothing for images already decoded.
     */
    final void preloadImages() {
        releaseAfterUse = false;
        for (int i = 0; i < imageCount; i++) {
            loadImage(i);
        }
        releaseAfterUse = true;
        start();
    }

    /**
     * Decodes image palette and cuts rectangles first..last (last -1: to the end) out of it as
     * stand-alone images into frames[palette]; tile maps draw those.
     */
    final void addStep(int palette, int first, int last) {
        // With releaseAfterUse set, this call also drops the buffers, so the images of other
        // palettes must already be decoded (for example by preloadImages) before addStep reaches
        // them.
        loadImage(palette);
        if (frames == null) {
            frames = new Image[imageCount][];
        }
        if (frames[palette] == null) {
            frames[palette] = new Image[rectCount];
        }
        if (last < 0) {
            last = rectCount - 1;
        }
        // Each part becomes its own Image with transform 0, indexed by part number, so
        // frames[palette][n] matches glyphRects entry n.
        for (; first <= last; first++) {
            int i = first << 2;
            frames[palette][first] = Image.createImage(images[palette], glyphRects[i] & 0xFF, glyphRects[i + 1] & 0xFF,
                    glyphRects[i + 2] & 0xFF, glyphRects[i + 3] & 0xFF, 0);
        }
    }

    /**
     * Duration byte of frame f in animation c, from 0 to 255.
     */
    final int getFrameTime(int c, int f) {
        return frameData[((charFirstFrame[c] + f) * 5) + 1] & 0xFF;
    }

    final int getFrameCount(int c) {
        return charIndex[c] & 0xFF;
    }

    /**
     * Fills b with the bounds of frame f of animation c placed at x, y (in 1/256 pixel). The
     * record's offset is added to or subtracted from the origin according to the x and y flip
     * bits, and the record's own flip bits are XORed into flags before computeBounds runs.
     */
    final void getAnimFrameRect(int[] b, int c, int f, int x, int y, int flags, int originX, int originY, boolean recompute) {
        int i = (charFirstFrame[c] + f) * 5;
        // The frame index takes bits 8-9 from the top two bits of the flag byte, so it can reach
        // 1023.
        int j = frameData[i] & 0xFF | (frameData[i + 4] & 0xC0) << 2;
        int l,
         i1;
        if ((flags & 1) != 0) {
            l = originX + frameData[i + 2];
        } else {
            l = originX - frameData[i + 2];
        }
        if ((flags & 2) != 0) {
            i1 = originY + frameData[i + 3];
        } else {
            i1 = originY - frameData[i + 3];
        }
        computeBounds(b, j, x, y, flags ^ (frameData[i + 4] & 0xF), l, i1, recompute);
    }

    /**
     * The rectangle of the animation's first frame.
     */
    final void getAnimRect(int[] b, int anim, int x, int y) {
        getAnimFrameRect(b, anim, 0, x, y, 0, 0, 0, false);
    }

    /**
     * Writes left, top, right and bottom into b, in units of 1/256 pixel, as the <<8 shifts show.
     * Flag bit 1 mirrors horizontally and bit 2 vertically: the box is then placed by its far edge
     * instead of its near edge.
     */
    final void computeBounds(int[] b, int frame, int x, int y, int flags, int px, int py, boolean useKeyframe) {
        if (useKeyframe) {
            int i = frame << 2;
            byte dx = glyphOffsets[i++];
            byte dy = glyphOffsets[i++];
            int w = glyphOffsets[i++] & 0xFF;
            int h = glyphOffsets[i] & 0xFF;
            int l,
             i1;
            if ((flags & 1) != 0) {
                l = px + (dx + w);
            } else {
                l = px - dx;
            }
            if ((flags & 2) != 0) {
                i1 = py + (dy + h);
            } else {
                i1 = py - dy;
            }
            b[0] = x - (l << 8);
            b[1] = y - (i1 << 8);
            b[2] = b[0] + (w << 8);
            b[3] = b[1] + (h << 8);
        } else {
            // The union of all parts' boxes is kept as its minimum corner (i, j) and size (k, l).
            // It starts as an empty box at 0,0, so the origin always lies inside it. b is only
            // scratch for each part, which lets the nested recursion overwrite it.
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            int i1 = frameCounts[frame] & 0xFF;
            for (int j1 = 0; j1 < i1; j1++) {
                computeSubBounds(b, frame, j1, flags, px, py);
                // Example: parts spanning x from -256 to 512 and from 256 to 768 leave i = -256
                // and k = 1024.
                if (b[0] < i) {
                    k = i + k - b[0];
                    i = b[0];
                }
                if (b[1] < j) {
                    l = j + l - b[1];
                    j = b[1];
                }
                if (b[2] > i + k) {
                    k = b[2] - i;
                }
                if (b[3] > j + l) {
                    l = b[3] - j;
                }
            }
            int k1 = px << 8;
            int l1 = py << 8;
            int r,
             s;
            // With the x flip, the box's right edge i+k is measured from the origin, so b[0] = x -
            // px*256 - (i+k); otherwise b[0] = x - px*256 + i.
            if ((flags & 1) != 0) {
                r = k1 + (i + k);
            } else {
                r = k1 - i;
            }
            if ((flags & 2) != 0) {
                s = l1 + (j + l);
            } else {
                s = l1 - j;
            }
            b[0] = x - r;
            b[1] = y - s;
            b[2] = b[0] + k;
            b[3] = b[1] + l;
        }
    }

    /**
     * Box of one part record relative to its frame, in 1/256 pixel. A nested frame gets its own
     * union computed recursively and then shifted by the record's offset; a plain part is its
     * rectangle's size placed at that offset.
     */
    private void computeSubBounds(int[] b, int frame, int idx, int flags, int px, int py) {
        int i = (frameStarts[frame] + idx) << 2;
        int fl = subFrames[i + 3] & 0xFF;
        int frIdx = (subFrames[i] & 0xFF) | ((fl & 0xC0) << 2);
        int sx = subFrames[i + 1] << 8;
        int sy = subFrames[i + 2] << 8;
        if ((fl & 0x10) != 0) {
            computeBounds(b, frIdx, 0, 0, flags ^ (fl & 0xF), px, py, false);
            b[0] += sx;
            b[1] += sy;
            b[2] += sx;
            b[3] += sy;
        } else {
            b[0] = sx;
            b[1] = sy;
            b[2] = sx + ((glyphRects[(frIdx << 2) + 2] & 0xFF) << 8);
            b[3] = sy + ((glyphRects[(frIdx << 2) + 3] & 0xFF) << 8);
        }
    }

    /**
     * Box of part frame's rectangle with its corner at x, y, the size scaled by 256.
     */
    final void setBounds(int[] b, int frame, int x, int y) {
        b[0] = x;
        b[1] = y;
        b[2] = x + ((glyphRects[(frame << 2) + 2] & 0xFF) << 8);
        b[3] = y + ((glyphRects[(frame << 2) + 3] & 0xFF) << 8);
    }

    /**
     * The record's offsets are subtracted from the anchor, and the frame is drawn with its parts
     * measured from x - sx, y - sy.
     */
    final void paintAnimFrame(Graphics g, int c, int f, int x, int y, int flags, int anchorX, int anchorY) {
        int i = (charFirstFrame[c] + f) * 5;
        int frame = frameData[i] & 0xFF | (frameData[i + 4] & 0xC0) << 2;
        int sx = anchorX - frameData[i + 2];
        int sy = anchorY - frameData[i + 3];
        drawFrame(g, frame, x - sx, y - sy, flags, sx, sy);
    }

    /**
     * Draws the animation's first frame.
     */
    final void paintAnim(Graphics g, int anim, int x, int y, int flags) {
        paintAnimFrame(g, anim, 0, x, y, flags, 0, 0);
    }

    /**
     * Draws each part record of the frame in order, so later parts cover earlier ones; records
     * flagged 0x10 recurse into the nested frame with the combined flip bits. dx and dy are the
     * pixel position of the frame's origin, and each record's offset is added to it.
     */
    final void drawFrame(Graphics g, int frame, int dx, int dy, int flags, int x, int y) {
        int idx = frameCounts[frame] & 0xFF;
        // The clip is saved here because drawSubImage narrows it for each part and restores this
        // saved value after each one.
        saveClip(g);
        for (int j = 0; j < idx; j++) {
            int i = (frameStarts[frame] + j) << 2;
            int fl = subFrames[i + 3] & 0xFF;
            int frIdx = (subFrames[i] & 0xFF) | ((fl & 0xC0) << 2);
            int sx = dx + subFrames[i + 1];
            int sy = dy + subFrames[i + 2];
            if ((fl & 0x10) != 0) {
                drawFrame(g, frIdx, sx, sy, flags ^ (fl & 0xF), x, y);
            } else {
                drawSubImage(g, frIdx, sx, sy);
            }
        }
    }

    /**
     * Draws the whole sheet clipped to the part's rectangle, offset so that the rectangle's corner
     * lands at dx, dy. The current image is decoded on first use, and the buffers are kept so that
     * the sheet's other palettes can still be decoded when they are drawn.
     */
    final void drawSubImage(Graphics g, int subIdx, int dx, int dy) {
        if (images[colorIndex] == null) {
            boolean release = releaseAfterUse;
            releaseAfterUse = false;
            loadImage(colorIndex);
            releaseAfterUse = release;
        }
        if (images[colorIndex] != null) {
            int i = subIdx << 2;
            int ox = glyphRects[i] & 0xFF;
            int oy = glyphRects[i + 1] & 0xFF;
            // clipRect intersects with the current clip, so it relies on saveClip having stored
            // the clip to restore; drawFrame and drawLine call saveClip first.
            g.clipRect(dx, dy, glyphRects[i + 2] & 0xFF, glyphRects[i + 3] & 0xFF);
            g.drawImage(images[colorIndex], dx - ox, dy - oy, 0);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
    }

    /**
     * Clears all six string slots, so '{' placeholders fall back to the ids in stringArgIds.
     */
    static void flush() {
        for (int i = 0; i < 6; i++) {
            stringArgs[i] = null;
        }
    }

    /**
     * Sets string slot idx and rewinds the string cursor, so the next '{' takes slot 0.
     */
    static void setSprite(byte[] data, int idx) {
        stringArgs[idx] = data;
        strArgIndex = 0;
    }

    /**
     * Sets the resource id used for slot idx when that slot holds no string, and also rewinds the
     * string cursor.
     */
    static void setSpriteIndex(int val, int idx) {
        stringArgIds[idx] = val;
        strArgIndex = 0;
    }

    /**
     * Puts val into int placeholder idx, the one the idx-th '}' takes.
     */
    static void drawNumber(int val, int idx) {
        intArgs[idx] = val;
        intArgIndex = 0;
    }

    /**
     * Rewinds both cursors. drawLine advances them without restoring them, so text drawn again
     * must start after this call or after one of the setters.
     */
    static void tick() {
        strArgIndex = 0;
        intArgIndex = 0;
    }

    /**
     * Digits are written least significant first and then reversed in place: 305 is written as
     * 5,0,3 and swapped to 3,0,5, with a 0 at index 3. Zero writes "0", and values below zero
     * write an empty string, since the loop runs only while val > 0.
     */
    private static void formatInt(int val) {
        // The last byte is zeroed so that byteLength scans for the terminator instead of taking
        // the whole array.
        numberBuffer[numberBuffer.length - 1] = (byte) 0;
        if (val == 0) {
            numberBuffer[0] = (byte) 48;
            numberBuffer[1] = (byte) 0;
            return;
        }
        int idx = 0;
        for (; val > 0; val /= 10) {
            numberBuffer[idx++] = (byte) ((val % 10) + 48);
        }
        numberBuffer[idx] = (byte) 0;
        int half = idx >> 1;
        for (int i = 0; i < half; i++) {
            idx--;
            byte tmp = numberBuffer[idx];
            numberBuffer[idx] = numberBuffer[i];
            numberBuffer[i] = tmp;
        }
    }

    /**
     * Sums the pixel width of len bytes from start, expanding placeholders as drawLine does. The
     * cursors are restored at the end, so measuring before drawing consumes no arguments.
     */
    int measureText(byte[] str, int start, int len) {
        int width = 0;
        int end = start + len;
        int sIdx = strArgIndex;
        int iIdx = intArgIndex;
        for (; start < end; start++) {
            int ch;
            // A negative byte starts a two-byte UTF-8 sequence: its code is decoded and the second
            // byte is skipped.
            if ((ch = str[start]) < 0) {
                ch = decodeUtf8Char(str, start);
                start++;
            }
            if (ch == 123) {
                if (stringArgs[strArgIndex] != null) {
                    width += measureBytes(stringArgs[strArgIndex++]);
                } else {
                    width += measureBytes(cGame32.getResource(stringArgIds[strArgIndex++]));
                }
            } else if (ch == 125) {
                formatInt(intArgs[intArgIndex++]);
                width += measureBytes(numberBuffer);
            } else if (ch == 94) {
                String ver = GloftPETZ.instance.getAppProperty("MIDlet-Version");
                width += measureString(ver == null ? "NULL" : ver);
                width += 2;
            } else if (ch == 96) {
                width += 7;
            } else if ((ch < 1 || ch > 9) && (ch < 11 || ch > 16)) {
                if (ch >= 21 && ch < 26) {
                    width += measureBytes(cGame.keyTable[ch - 21]);
                } else if (ch == 32 || ch == 17) {
                    // A space as the last byte is skipped, because lines from wrapText end on
                    // their break byte, and that byte must not count toward alignment.
                    if (start == end - 1) {
                        continue;
                    }
                    width += glyphRects[2];
                } else {
                    // A glyph adds its part width, its first part's x offset and one pixel of
                    // spacing, matching the advance in drawLine.
                    width += charWidth(ch) + subFrames[(frameStarts[charToFrame[ch] & 0xFF] << 2) + 1] + 1;
                }
            }
        }
        strArgIndex = sIdx;
        intArgIndex = iIdx;
        return width;
    }

    private int measureString(String str) {
        return measureBytes(str.getBytes());
    }

    final int measureBytes(byte[] str) {
        return measureText(str, 0, byteLength(str));
    }

    /**
     * A buffer ending in 0 is measured up to its first 0, so {'a','b',0,0} gives 2; any other
     * buffer counts in full. The array must not be empty.
     */
    private static int byteLength(byte[] str) {
        int len = str.length;
        if (str[len - 1] == 0) {
            len = 0;
            for (; len < str.length && str[len] != 0; len++);
        }
        return len;
    }

    /**
     * Splits bytes start..end-1 into lines no wider than maxWidth where possible, breaking at
     * newlines and at the last space seen on an overflowing line; a word with no space before it
     * on its line is never split. Each break index is the byte that ends a line, so line n runs
     * from lineBreaks[n]+1 through lineBreaks[n+1].
     */
    final int wrapText(byte[] str, int start, int end, int maxWidth) {
        int lineCount = 0;
        int lineLen = 0;
        int wordLen = 0;
        int breakPos = -1;
        int sIdx = strArgIndex;
        int iIdx = intArgIndex;
        lineBreaks[0] = start - 1;
        for (int i = start; i < end; i++) {
            int ch;
            int widthAdd;
            if ((ch = str[i]) == 123) {
                if (stringArgs[strArgIndex] != null) {
                    widthAdd = measureBytes(stringArgs[strArgIndex++]);
                } else {
                    widthAdd = measureBytes(cGame32.getResource(stringArgIds[strArgIndex++]));
                }
            } else if (ch == 125) {
                formatInt(intArgs[intArgIndex++]);
                widthAdd = measureBytes(numberBuffer);
            } else if (ch == 94) {
                String ver = GloftPETZ.instance.getAppProperty("MIDlet-Version");
                widthAdd = measureString(ver == null ? "NULL" : ver);
            } else if (ch == 96) {
                widthAdd = 7;
            } else if (ch >= 21 && ch < 26) {
                widthAdd = measureBytes(cGame.keyTable[ch - 21]);
            } else if (ch == 32 || ch == 17) {
                widthAdd = glyphRects[2];
            } else if ((ch >= 1 && ch <= 9) || (ch >= 11 && ch <= 16)) {
                continue;
            } else if (ch == 10) {
                wordLen = 0;
                lineCount++;
                lineBreaks[lineCount] = i;
                lineLen = 0;
                breakPos = -1;
                continue;
            } else {
                if (ch < 0) {
                    ch = decodeUtf8Char(str, i);
                    i++;
                }
                widthAdd = charWidth(ch) + subFrames[(frameStarts[charToFrame[ch] & 0xFF] << 2) + 1];
            }
            // Each character's width is padded with the x offset of the sheet's first part record.
            int gap = subFrames[1] + widthAdd;
            wordLen += gap;
            lineLen += gap;
            // A space becomes the break candidate and starts a new word; wordLen is the width
            // carried to the next line if the break happens there.
            if (ch == 32) {
                breakPos = i;
                wordLen = 0;
            }
            // Example: with maxWidth 50, once "aaa bbb" reaches 54 the line breaks at the space,
            // and the new line starts with the width of "bbb".
            if (lineLen > maxWidth && breakPos != -1) {
                lineCount++;
                lineBreaks[lineCount] = breakPos;
                lineLen = wordLen;
                breakPos = -1;
            }
        }
        strArgIndex = sIdx;
        intArgIndex = iIdx;
        // The last line always ends at end, so an empty range still yields one line.
        lineCount++;
        lineBreaks[lineCount] = end;
        return lineCount;
    }

    /**
     * Width of the first part of the character's frame, using only the low byte of that part's
     * index. Space and code 17 use the width of part 0, and newline is 0.
     */
    final int charWidth(int ch) {
        if (ch == 32 || ch == 17) {
            return glyphRects[2];
        }
        if (ch == 10) {
            return 0;
        }
        return glyphRects[((subFrames[frameStarts[charToFrame[ch] & 0xFF] << 2] & 0xFF) << 2) + 2];
    }

    /**
     * Draws a buffer as lines, wrapped at wrapWidth when it is positive and otherwise split at
     * newlines. It shows maxLines lines from startLine, or all of them when maxLines <= 0, and
     * returns how many lines were drawn.
     */
    final int drawLabel(Graphics g, byte[] str, int x, int y, int align, int wrapWidth, int startLine, int maxLines) {
        int ascent = y - subFrames[2];
        int len = byteLength(str);
        int totalLines;
        if (wrapWidth > 0) {
            // The end is len-1, so the last byte is not scanned for breaks but still belongs to
            // the last line.
            totalLines = wrapText(str, 0, len - 1, wrapWidth);
        } else {
            totalLines = splitLines(str, 0, len - 1, '\n');
        }
        int lastLine;
        if (maxLines <= 0) {
            lastLine = totalLines;
        } else {
            lastLine = startLine + maxLines;
        }
        if (lastLine > totalLines) {
            lastLine = totalLines;
        }
        int nextBreak = lineBreaks[startLine] + 1;
        if ((lineBreaks[startLine + 1] - lineBreaks[startLine]) == 1
                && nextBreak < str.length && str[nextBreak] == 10) {
            startLine++;
        }
        int count = lastLine - startLine;
        int lineH = fontSpacing + glyphRects[3];
        // The align bits follow the Graphics anchors: BOTTOM (0x20) lifts the block by its full
        // height, and VCENTER (0x02) by half of it less one spacing. Example: 3 lines of height 10
        // with spacing 2 give lineH 12, a lift of 36 for BOTTOM and 17 for VCENTER.
        if ((align & 0x20) != 0) {
            ascent -= lineH * count;
        } else if ((align & 0x02) != 0) {
            ascent -= (lineH * count - fontSpacing) >> 1;
        }
        // Vertical placement is done here, so each line is drawn with TOP to keep drawLine from
        // shifting it again.
        align = align & ~(0x02 | 0x20) | 0x10;
        // Control codes in the text change colorIndex, so it is put back after all the lines are
        // drawn.
        int savedImg = colorIndex;
        for (int i = startLine; i < lastLine; i++) {
            drawLine(g, str, x, ascent, align, lineBreaks[i] + 1, lineBreaks[i + 1] - lineBreaks[i]);
            ascent += lineH;
        }
        colorIndex = savedImg;
        return count;
    }

    /**
     * Combines the low five bits of the lead byte with the low six bits of the next byte; only the
     * two-byte form is decoded.
     */
    private static int decodeUtf8Char(byte[] data, int idx) {
        return (data[idx] & 0x1F) << 6 | (data[idx + 1] & 0x3F);
    }

    /**
     * Draws len bytes from offset as one line at x, y (the top of the glyph frames) and returns
     * the pixels advanced. Placeholders draw their text through recursive calls with align 0, and
     * the argument cursors advance without being restored here.
     */
    private int drawLine(Graphics g, byte[] str, int x, int y, int align, int offset, int len) {
        int end = offset + len;
        int curX = x;
        int curY = y;
        // Image indexes past the last image fall back to image 2.
        if (colorIndex >= imageCount) {
            colorIndex = 2;
        }
        // HCENTER (1) and RIGHT (8) need the line width first; centering rounds up, so a width of
        // 25 shifts the line left by 13.
        if ((align & (1 | 8)) != 0) {
            int width = measureText(str, offset, len);
            if ((align & 8) != 0) {
                curX -= width;
            } else {
                curX -= (width + 1) >> 1;
            }
        }
        if ((align & 0x22) != 0) {
            byte fontHeight = glyphRects[3];
            if ((align & 0x20) != 0) {
                curY -= fontHeight;
            } else {
                curY -= fontHeight >> 1;
            }
        }
        saveClip(g);
        for (; offset < end; offset++) {
            int ch;
            if ((ch = str[offset]) < 0) {
                ch = decodeUtf8Char(str, offset);
                offset++;
            }
            if (ch == 123) {
                byte[] strArg;
                if (stringArgs[strArgIndex] != null) {
                    strArg = stringArgs[strArgIndex++];
                } else {
                    strArg = cGame32.getResource(stringArgIds[strArgIndex++]);
                }
                int savedImg = colorIndex;
                // A string that is one of the key table entries, compared by identity, is drawn
                // with image 0.
                for (int j = 0; j < 5; j++) {
                    if (cGame.keyTable[j] == strArg) {
                        colorIndex = 0;
                        break;
                    }
                }
                curX += drawLine(g, strArg, curX, curY, 0, 0, byteLength(strArg));
                colorIndex = savedImg;
            } else if (ch == 125) {
                formatInt(intArgs[intArgIndex++]);
                curX += drawLine(g, numberBuffer, curX, curY, 0, 0, byteLength(numberBuffer));
            } else if (ch == 94) {
                String ver = GloftPETZ.instance.getAppProperty("MIDlet-Version");
                byte[] verBytes = (ver == null ? "NULL" : ver).getBytes();
                curX += drawLine(g, verBytes, curX, curY, 0, 0, byteLength(verBytes));
            } else if ((ch >= 1 && ch <= 9) || (ch >= 11 && ch <= 16)) {
                // control codes select the image used for the following glyphs
                colorIndex = ch - (ch <= 9 ? 1 : 2);
                // Codes 1-9 give images 0-8 and codes 11-16 give images 9-14, skipping newline;
                // code 12 gives image 10, which falls back to 2 when there are fewer than 11
                // images.
                if (colorIndex >= imageCount) {
                    colorIndex = 2;
                }
            } else if (ch >= 21 && ch < 26) {
                // Codes 21-25 draw the matching key table entry with image 0.
                byte[] slot = cGame.keyTable[ch - 21];
                int savedImg = colorIndex;
                colorIndex = 0;
                int drawn = drawLine(g, slot, curX, curY, 0, 0, byteLength(slot));
                colorIndex = savedImg;
                curX += drawn;
            } else if (ch == 32 || ch == 17) {
                curX += glyphRects[2];
            } else {
                int advance;
                // Glyphs of zero width draw nothing. Each part of the character's frame is drawn
                // directly as an image part, without checking the nested-frame bit.
                if ((advance = charWidth(ch)) > 0) {
                    int frame = charToFrame[ch] & 0xFF;
                    for (int j = 0; j < frameCounts[frame]; j++) {
                        int fi = (frameStarts[frame] + j) << 2;
                        drawSubImage(g, subFrames[fi] & 0xFF, curX + subFrames[fi + 1], curY + subFrames[fi + 2]);
                    }
                    // The advance matches measureText: the width, one pixel, and the first part's
                    // x offset.
                    curX += advance + 1 + subFrames[(frameStarts[frame] << 2) + 1];
                }
            }
        }
        return curX - x;
    }

    /**
     * Draws the frame for character ch with its top moved by the y offset of the sheet's first
     * part record and by the vertical anchor bits; returns x unchanged, not an advance.
     */
    final int drawChar(Graphics g, char ch, int x, int y, int align) {
        int by = y - subFrames[2];
        if ((align & 0x22) != 0) {
            byte fontHeight = glyphRects[3];
            if ((align & 0x20) != 0) {
                by -= fontHeight;
            } else {
                by -= fontHeight >> 1;
            }
        }
        drawFrame(g, charToFrame[ch] & 0xFF, x, by, 0, 0, 0);
        return x;
    }

    /**
     * Draws the bytes of str in the default charset as a single unwrapped line.
     */
    final int drawLabel(Graphics g, String str, int x, int y, int align) {
        return drawText(g, str.getBytes(), x, y, align);
    }

    /**
     * Draws one line with no wrapping and returns its width, restoring colorIndex afterwards; the
     * top is moved up by the first part record's y offset, as in the wrapped drawLabel.
     */
    final int drawText(Graphics g, byte[] str, int x, int y, int align) {
        int top = y - subFrames[2];
        int savedImg = colorIndex;
        int w = drawLine(g, str, x, top, align, 0, byteLength(str));
        colorIndex = savedImg;
        return w;
    }

    /**
     * Fills lineBreaks with the index of each delim byte, in the same layout as wrapText. Example:
     * "ab", a newline and "cd" with end 4 give -1, 2, 4, that is, bytes 0-2 and then bytes 3-4.
     */
    private static int splitLines(byte[] data, int start, int end, char delim) {
        int lineCount = 0;
        lineBreaks[0] = start - 1;
        for (int i = start; i < end; i++) {
            if (data[i] == delim) {
                lineCount++;
                lineBreaks[lineCount] = i;
            }
        }
        lineCount++;
        lineBreaks[lineCount] = end;
        return lineCount;
    }
}
