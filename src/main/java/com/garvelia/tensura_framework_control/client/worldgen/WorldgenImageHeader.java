/*
 * Checks a PNG byte array's structure before it reaches an image decoder and returns its width and
 * height. validate walks the chunks in order, checking each CRC, the IHDR fields and the chunk
 * order while joining all IDAT payloads; expectedBytes then computes the exact raw size the image
 * must inflate to, and inflateExactly decompresses the joined payloads to confirm it. Every
 * failure surfaces as the same IOException from invalid().
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class WorldgenImageHeader {
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MAX_DIMENSION = 1024;
    public static final int MAX_PIXELS = 1024 * 1024;
    private static final byte[] SIGNATURE = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final int IHDR = 0x49484452;
    private static final int IDAT = 0x49444154;
    private static final int IEND = 0x49454e44;
    private static final int PLTE = 0x504c5445;

    private WorldgenImageHeader() {
    }


    public record Size(int width, int height) {
        public long pixels() {
            return (long) width * height;
        }
    }

    public static Size validate(byte[] png) throws IOException {
        // The 45-byte floor equals the 8-byte signature plus a 25-byte IHDR chunk plus one more
        // 12-byte chunk frame; anything shorter or over 2 MiB is rejected before parsing.
        if (png == null || png.length < 45 || png.length > MAX_BYTES) throw invalid();
        for (int i = 0; i < SIGNATURE.length; i++) if (png[i] != SIGNATURE[i]) throw invalid();
        int offset = 8;
        int chunks = 0;
        int width = 0;
        int height = 0;
        int depth = 0;
        int channels = 0;
        int interlace = 0;
        boolean header = false;
        boolean ended = false;
        boolean imageData = false;
        boolean dataEnded = false;
        boolean palette = false;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.min(png.length, 8192));
        while (offset < png.length) {
            // Each chunk needs 12 bytes for length, type and CRC, and the count cap bounds the
            // loop for files made of many empty chunks.
            if (++chunks > 4096 || png.length - offset < 12) throw invalid();
            int length = integer(png, offset);
            int type = integer(png, offset + 4);
            // A negative length, or one that would run past the end of the array, is rejected, so
            // the CRC and data reads below stay in bounds.
            if (length < 0 || length > png.length - offset - 12) throw invalid();
            CRC32 crc = new CRC32();
            // The CRC covers the four type bytes plus the data, starting at offset + 4.
            crc.update(png, offset + 4, length + 4);
            if ((int) crc.getValue() != integer(png, offset + 8 + length)) throw invalid();
            int data = offset + 8;
            if (!header && type != IHDR) throw invalid();
            if (type == IHDR) {
                if (header || length != 13) throw invalid();
                width = integer(png, data);
                height = integer(png, data + 4);
                // The long product keeps width times height from overflowing; with both sides
                // capped at 1024, the pixel cap of 1,048,576 is reached only by a full 1024 by
                // 1024 image.
                if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION || (long) width * height > MAX_PIXELS) throw invalid();
                depth = png[data + 8] & 0xff;
                int color = png[data + 9] & 0xff;
                // Channels per PNG colour type: greyscale and indexed 1, RGB 3, greyscale with
                // alpha 2, RGBA 4; other colour types map to 0 and are rejected below.
                channels = switch (color) {
                    case 0, 3 -> 1;
                    case 2 -> 3;
                    case 4 -> 2;
                    case 6 -> 4;
                    default -> 0;
                };
                boolean validDepth = color == 3 ? depth == 1 || depth == 2 || depth == 4 || depth == 8 : color == 0 ? depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 16 : depth == 8 || depth == 16;
                interlace = png[data + 12] & 0xff;
                // Bytes 10 and 11 are the compression and filter methods, which must be 0, and
                // interlace may only be 0 (none) or 1 (Adam7).
                if (channels == 0 || !validDepth || png[data + 10] != 0 || png[data + 11] != 0 || interlace > 1) throw invalid();
                header = true;
            } else if (type == PLTE) {
                // A palette must come before any image data, appear once, and hold 1 to 256
                // three-byte entries.
                if (imageData || palette || length == 0 || length > 768 || length % 3 != 0) throw invalid();
                palette = true;
            } else if (type == IDAT) {
                // Byte 25 is the colour type of the leading IHDR chunk; indexed images need a palette first.
                if (dataEnded || ended || (png[25] & 0xff) == 3 && !palette) throw invalid();
                imageData = true;
                // Payloads are joined because one zlib stream may be split over several IDAT
                // chunks.
                compressed.write(png, data, length);
            } else if (type == IEND) {
                // IEND must be empty, follow image data and finish exactly at the last byte, so
                // any trailing bytes fail.
                if (!imageData || length != 0 || offset + 12 != png.length) throw invalid();
                ended = true;
            } else {
                // Unknown chunks must be ancillary (lower-case first letter).
                if ((png[offset + 4] & 0x20) == 0) throw invalid();
                // An ancillary chunk after image data closes the IDAT run, so any later IDAT is
                // rejected as not consecutive.
                if (imageData) dataEnded = true;
            }
            offset += length + 12;
            if (ended) break;
        }
        if (!header || !ended) throw invalid();
        // Bits per pixel is channels times depth, for example 4 × 8 = 32 for 8-bit RGBA.
        long expected = expectedBytes(width, height, channels * depth, interlace);
        inflateExactly(compressed.toByteArray(), expected);
        return new Size(width, height);
    }

    /**
     * Raw size is each row's bits rounded up to whole bytes plus one filter byte, times the row
     * count: a 16 by 16 8-bit RGBA image gives 16 × (64 + 1) = 1040. Interlaced images add up the
     * seven Adam7 sub-images built from these start offsets and steps; in the same image pass 0 is
     * 2 by 2 pixels, giving 2 × (8 + 1) = 18 bytes, and empty passes add nothing.
     */
    private static long expectedBytes(int width, int height, int bits, int interlace) {
        if (interlace == 0) return height * ((((long) width * bits + 7) / 8) + 1L);
        int[] x = {0, 4, 0, 2, 0, 1, 0};
        int[] y = {0, 0, 4, 0, 2, 0, 1};
        int[] dx = {8, 8, 4, 4, 2, 2, 1};
        int[] dy = {8, 8, 8, 4, 4, 2, 2};
        long total = 0;
        for (int pass = 0; pass < 7; pass++) {
            int w = Math.max(0, (width - x[pass] + dx[pass] - 1) / dx[pass]);
            int h = Math.max(0, (height - y[pass] + dy[pass] - 1) / dy[pass]);
            if (w > 0 && h > 0) total += h * ((((long) w * bits + 7) / 8) + 1L);
        }
        return total;
    }

    /**
     * Inflates into a fixed buffer only to count bytes. It stops once output exceeds expected, a
     * preset dictionary is requested, or inflate returns nothing without finishing because input
     * ran out; at the end the count must match exactly and no compressed bytes may follow the
     * stream.
     */
    private static void inflateExactly(byte[] compressed, long expected) throws IOException {
        Inflater inflater = new Inflater();
        byte[] buffer = new byte[8192];
        long total = 0;
        try {
            inflater.setInput(compressed);
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                total += read;
                if (total > expected || inflater.needsDictionary() || read == 0 && !inflater.finished()) throw invalid();
            }
            if (total != expected || inflater.getRemaining() != 0) throw invalid();
        } catch (DataFormatException failure) {
            throw new IOException("Invalid preview PNG", failure);
        } finally {
            inflater.end();
        }
    }

    /**
     * Reads a big-endian 32-bit value; lengths of 2^31 or more come out negative, which the length
     * check rejects.
     */
    private static int integer(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    private static IOException invalid() {
        return new IOException("Invalid or oversized preview PNG");
    }
}
