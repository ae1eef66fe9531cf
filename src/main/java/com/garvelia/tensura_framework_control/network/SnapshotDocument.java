/*
 * Converts snapshot JSON text to and from the wire string carried by the chunk transfer. Text of
 * at most 65,536 chars passes unchanged. Longer text is UTF-8 encoded, gzip-compressed,
 * Base64-encoded and prefixed with "gzip:", and decode reverses this based on the prefix. Both
 * directions check UTF-16 validity and size caps, and counting streams stop oversized data partway
 * through instead of after it is fully built. Every failure surfaces as IllegalArgumentException.
 */
package com.garvelia.tensura_framework_control.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SnapshotDocument {
    public static final int MAX_JSON_CHARACTERS = 64 * 1024 * 1024;
    public static final int MAX_JSON_UTF8_BYTES = 64 * 1024 * 1024;
    public static final int COMPRESSION_THRESHOLD = 64 * 1024;
    public static final String PREFIX = "gzip:";
    /**
     * Matches the assembler's capacity: 2048 × 4000 = 8,192,000 chars.
     */
    private static final int MAX_WIRE_BYTES = SnapshotAssembler.MAX_CHUNKS * SnapshotAssembler.CHUNK_SIZE;
    /**
     * (8,192,000 − 5) / 4 × 3 = 6,143,994 bytes, whose Base64 form of 8,191,992 chars plus the
     * prefix still fits the wire limit.
     */
    private static final int MAX_COMPRESSED_BYTES = (MAX_WIRE_BYTES - PREFIX.length()) / 4 * 3;

    private SnapshotDocument() {
    }

    public static String encode(String document) {
        validateText(document);
        // Compares the char count, so text of 65,536 chars or fewer is returned as is after
        // validation.
        if (document.length() <= COMPRESSION_THRESHOLD) {
            return document;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The writer feeds an outer counter that caps the UTF-8 input, then gzip, then an inner
        // counter that caps the compressed bytes before they reach the buffer.
        try (Writer writer = new OutputStreamWriter(new LimitedOutputStream(new GZIPOutputStream(
            new LimitedOutputStream(output, MAX_COMPRESSED_BYTES)
        ), MAX_JSON_UTF8_BYTES),
            StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT))) {
            // Both the UTF-8 input and the compressed output are bounded.
            writer.write(document);
        } catch (IOException error) {
            // The gzip trailer is written when the writer closes in try-with-resources, so a limit
            // exceeded at close also ends up here.
            throw new IllegalArgumentException("Catalog snapshot compression failed or exceeds transport limit", error);
        }
        String wire = PREFIX + Base64.getEncoder().encodeToString(output.toByteArray());
        // A backstop, since MAX_COMPRESSED_BYTES already keeps the Base64 length within the limit.
        if (wire.length() > MAX_WIRE_BYTES) {
            throw new IllegalArgumentException("Catalog snapshot exceeds wire limit");
        }
        return wire;
    }

    public static String decode(String wire) {
        if (wire == null || wire.isEmpty() || wire.length() > MAX_WIRE_BYTES) {
            throw new IllegalArgumentException("Invalid snapshot wire size");
        }
        // Text without the prefix is treated as plain JSON and is only validated.
        if (!wire.startsWith(PREFIX)) {
            validateText(wire);
            return wire;
        }
        byte[] compressed;
        try {
            // The basic decoder rejects characters outside the Base64 alphabet with
            // IllegalArgumentException, which is rewrapped with a clearer message.
            compressed = Base64.getDecoder().decode(wire.substring(PREFIX.length()));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid compressed snapshot Base64", error);
        }
        if (compressed.length > MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Compressed snapshot exceeds wire limit");
        }
        StringBuilder output = new StringBuilder();
        // The counter sits between gzip and the UTF-8 decoder, so it caps decompressed bytes.
        // Malformed UTF-8 raises a CharacterCodingException, which is an IOException and is caught
        // below.
        try (Reader reader = new InputStreamReader(new LimitedInputStream(new GZIPInputStream(
            new ByteArrayInputStream(compressed)),
            MAX_JSON_UTF8_BYTES),
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Written as a subtraction so the check cannot overflow int. For example, with
                // 67,108,000 chars already held, a read of 8,192 exceeds the 1,864 left and
                // throws.
                if (read > MAX_JSON_CHARACTERS - output.length()) {
                    throw new IllegalArgumentException("Expanded snapshot exceeds character limit");
                }
                output.append(buffer, 0, read);
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("Invalid compressed snapshot or expanded byte limit exceeded", error);
        }
        return output.toString();
    }

    /**
     * Computes the UTF-8 length without encoding: chars below 0x80 count 1, below 0x800 count 2,
     * other BMP chars 3, and a surrogate pair 4. For example, "é" adds 2, "€" adds 3 and an emoji
     * pair adds 4. The byte cap is checked after every char so it stops early.
     */
    private static void validateText(String document) {
        if (document == null || document.isEmpty() || document.length() > MAX_JSON_CHARACTERS) {
            throw new IllegalArgumentException("Catalog snapshot exceeds expanded character limit");
        }
        long bytes = 0;
        for (int index = 0; index < document.length(); index++) {
            char character = document.charAt(index);
            if (Character.isHighSurrogate(character)) {
                // Steps over the low surrogate so that the pair is counted once.
                index++;
                if (index >= document.length() || !Character.isLowSurrogate(document.charAt(index))) {
                    throw new IllegalArgumentException("Invalid snapshot UTF-16");
                }
                bytes += 4;
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException("Invalid snapshot UTF-16");
            } else {
                bytes += character < 0x80 ? 1 : character < 0x800 ? 2 : 3;
            }
            if (bytes > MAX_JSON_UTF8_BYTES) {
                throw new IllegalArgumentException("Catalog snapshot exceeds expanded UTF-8 byte limit");
            }
        }
    }

    /**
     * Counts bytes handed out by the wrapped stream and throws IOException once the total would
     * pass maximum.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final int maximum;
        private int read;

        LimitedInputStream(InputStream input, int maximum) {
            super(input);
            this.maximum = maximum;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value != -1) {
                account(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = in.read(buffer, offset, length);
            // At end of stream the count of -1 is skipped by account, which ignores non-positive
            // counts.
            account(count);
            return count;
        }

        private void account(int count) throws IOException {
            if (count <= 0) {
                return;
            }
            // The subtraction form avoids int overflow when adding count to read.
            if (count > maximum - read) {
                throw new IOException("Expanded snapshot byte limit exceeded");
            }
            read += count;
        }
    }

    /**
     * Reserves room before passing bytes on, so a write over the limit is refused whole and
     * nothing partial reaches the wrapped stream; FilterOutputStream routes write(byte[]) through
     * the three-argument write.
     */
    private static final class LimitedOutputStream extends FilterOutputStream {
        private final int maximum;
        private int written;

        LimitedOutputStream(OutputStream output, int maximum) {
            super(output);
            this.maximum = maximum;
        }

        @Override
        public void write(int value) throws IOException {
            reserve(1);
            out.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            reserve(length);
            out.write(buffer, offset, length);
        }

        private void reserve(int length) throws IOException {
            if (length < 0 || length > maximum - written) {
                throw new IOException("Snapshot byte limit exceeded");
            }
            written += length;
        }
    }
}
