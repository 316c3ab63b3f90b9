/**
 * Reads numbered entries from a pack resource through one shared forward-only stream, plus
 * little-endian encode and decode helpers and two small math utilities. openPack reads a
 * little-endian entry count and that many end offsets, so entry data starts at dataOffset, 4 bytes
 * per int after the header. readEntry calls loadEntry to bring the stream to an entry, skipping
 * forward or reopening from the start when it is already past, then reads entrySizes bytes.
 * packPos counts consumed bytes so loadEntry can work out the gap; every read must go through
 * these methods to keep it right.
 */
public class cGame31 {
    static boolean openPack(String name) {
        // Asking for the pack already open keeps the stream and its position. Any failure while
        // opening is swallowed, so the result is true in every case.
        if (name.equals(cGame.packName)) {
            return true;
        }

        try {
            if (cGame.packStream != null) {
                cGame.packStream.close();
                cGame.packStream = null;
                new StringBuffer().append("after ").append(cGame.packName).append(" pack close").toString();
            }

            cGame.packName = name;
            cGame.packStream = cGame.packName.getClass().getResourceAsStream(name);
            cGame.packPos = 0;
            new StringBuffer().append("after ").append(name).append(" pack open").toString();
            cGame.entryCount = readInt();
            cGame.dataOffset = 4;
            cGame.entryOffsets = new int[cGame.entryCount + 1];
            cGame.entrySizes = new int[cGame.entryCount];
            cGame.entryOffsets[0] = 0;

            for (int i = 0; i < cGame.entryCount; ++i) {
                cGame.entryOffsets[i + 1] = readInt();
                cGame.dataOffset += 4;
                // One byte less than the span, because loadEntry reads one byte at the entry's
                // start before the data; offsets 0 and 10 give a size of 9.
                cGame.entrySizes[i] = cGame.entryOffsets[i + 1] - cGame.entryOffsets[i] - 1;
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    static void loadEntry(int index) {
        // The entry's absolute stream position.
        int remaining = cGame.entryOffsets[index] + cGame.dataOffset;
        if (cGame.packPos == remaining) {
            readByte();
            return;
        }

        // The stream cannot go back, so an entry behind the current position reopens the pack and
        // skips from byte 0, with remaining still absolute.
        if (cGame.packPos > remaining) {
            try {
                cGame.packStream.close();
            } catch (Exception ignored) {
            }
            cGame.packStream = cGame.packName.getClass().getResourceAsStream(cGame.packName);
            cGame.packPos = 0;
        } else {
            remaining -= cGame.packPos;
        }

        skipBytes(remaining);
        readByte();
    }

    static void skipBytes(int count) {
        if (cGame.scratch == null) {
            cGame.scratch = new byte[256];
        }

        // Skips by reading into a shared 256-byte scratch buffer, in full chunks and then the
        // rest.
        while (count > 256) {
            readBytes(cGame.scratch, 0, 256);
            count -= 256;
        }

        if (count > 0) {
            readBytes(cGame.scratch, 0, count);
        }
    }

    static void closePack() {
        if (cGame.packName != null) {
            if (cGame.packStream != null) {
                try {
                    cGame.packStream.close();
                    cGame.packStream = null;
                } catch (Exception ignored) {
                }
            }

            cGame.entryOffsets = null;
            cGame.entrySizes = null;
            new StringBuffer().append("after ").append(cGame.packName).append(" pack close").toString();
            cGame.packPos = -1;
            cGame.packName = null;
        }
    }

    static int readByte() {
        int value = 0;
        try {
            value = cGame.packStream.read();
        } catch (Exception ignored) {
        }

        // End of stream (-1) does not advance packPos; a read that throws leaves value at 0, which
        // does count.
        if (value >= 0) {
            ++cGame.packPos;
        }

        return value;
    }

    static int readFully(byte[] bs) {
        return readBytes(bs, 0, bs.length);
    }

    static int readBytes(byte[] bs, int offset, int length) {
        int pos = offset;
        int left = length;
        try {
            while (left > 0) {
                int read = cGame.packStream.read(bs, pos, left);
                left -= read;
                pos += read;
            }
        } catch (Exception ignored) {
        }

        // packPos always advances by the full requested length.
        cGame.packPos += length;
        return length;
    }

    static byte[] readEntry(int index) {
        // Out-of-range indexes give null instead of touching the stream.
        if (index < 0 || index >= cGame.entryCount) {
            return null;
        }

        loadEntry(index);
        byte[] bs = new byte[cGame.entrySizes[index]];
        readFully(bs);
        return bs;
    }

    static int readUnsignedByte() {
        return readByte() & 255;
    }

    static int readUnsignedShort() {
        return readLittleEndianShort();
    }

    static int readLittleEndianShort() {
        // Java evaluates the left read first, so that byte is the low one: bytes 0x34 then 0x12
        // give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    static int readInt() {
        return readLittleEndianInt();
    }

    static int readLittleEndianInt() {
        return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
    }

    static int writeIntLittleEndian(byte[] bs, int offset, int value) {
        // Returns offset + 4 so calls can be chained through a buffer.
        bs[offset++] = (byte) (value & 255);
        bs[offset++] = (byte) (value >>> 8 & 255);
        bs[offset++] = (byte) (value >>> 16 & 255);
        bs[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    static int writeLongLittleEndian(byte[] bs, int offset, long value) {
        bs[offset++] = (byte) (int) (value & 255L);
        bs[offset++] = (byte) (int) (value >>> 8 & 255L);
        bs[offset++] = (byte) (int) (value >>> 16 & 255L);
        bs[offset++] = (byte) (int) (value >>> 24 & 255L);
        bs[offset++] = (byte) (int) (value >>> 32 & 255L);
        bs[offset++] = (byte) (int) (value >>> 40 & 255L);
        bs[offset++] = (byte) (int) (value >>> 48 & 255L);
        bs[offset++] = (byte) (int) (value >>> 56 & 255L);
        return offset;
    }

    static short decodeShort(byte[] bs, int offset) {
        // The cast gives a signed result, so bytes 0xFF, 0xFF decode to -1.
        return (short) (bs[offset++] & 255 | (bs[offset] & 255) << 8);
    }

    static int decodeInt(byte[] bs, int offset) {
        return bs[offset++] & 255 | (bs[offset++] & 255) << 8 | (bs[offset++] & 255) << 16 | (bs[offset] & 255) << 24;
    }

    static long decodeLong(byte[] bs, int offset) {
        return bs[offset++] & 255 | (long) (bs[offset++] & 255) << 8 | (long) (bs[offset++] & 255) << 16
                | (long) (bs[offset++] & 255) << 24 | (long) (bs[offset++] & 255) << 32 | (long) (bs[offset++] & 255) << 40
                | (long) (bs[offset++] & 255) << 48 | (long) (bs[offset] & 255) << 56;
    }

    static int randomRange(int min, int max) {
        // When max is above min the result lies in [min, max): min 3, max 7 and value 10 give 3 +
        // 10 % 4 = 5. Equal bounds return max.
        if (max != min) {
            int value = cGame.random.nextInt();
            if (value < 0) {
                value = -value;
            }

            return min + value % (max - min);
        }

        return max;
    }

    /**
     * Approximates sqrt(x*x + y*y).
     */
    public static int approximateVectorLength(int x, int y) {
        // Works out to the larger value plus about 3/8 of the smaller one: (3, 4) gives 7 - 1 = 6
        // and (30, 40) gives 70 - 15 - 7 + 3 = 51, against exact lengths of 5 and 50.
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        int min = ay >= ax ? ax : ay;
        return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
    }

}
