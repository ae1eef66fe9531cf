/*
 * Reads a structure template stored as binary NBT, which may be gzip-compressed, and collects the
 * identifiers it declares: entities, spawner entities, jigsaw pools, notable palette blocks,
 * block-entity ids, data-marker texts and loot tables. read first parses the whole stream into a
 * reduced tree of maps and lists. That tree keeps only keys in KEPT, and only the state and nbt of
 * each block. During parsing, check enforces depth, node, work, time and interrupt limits, and
 * BoundedInput caps the decompressed bytes. The tree is walked only after parsing finishes,
 * because palette reads usedStates, which block fills as blocks are read. Overflowing a cap sets
 * truncated, while malformed or over-budget input throws IOException.
 */
package com.garvelia.tensura_framework_control.worldgen;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

final class TemplateDeclarations {
  /**
   * Each set holds at most 256 values through add; truncated reports that a cap, string limit or
   * depth limit dropped data.
   */
  record Result(Set<String> entities, Set<String> spawnerEntities, Set<String> pools,
                Set<String> blocks, Set<String> blockEntities, Set<String> markers, Set<String> lootTables,
                boolean truncated) {}

  /**
   * Compound keys outside this set are skipped in the stream without building values; keys inside
   * it are also subject to the duplicate check in value.
   */
  private static final Set<String> KEPT = Set.of("entities", "blocks", "palette", "palettes", "nbt",
      "id", "Name", "Passengers", "SpawnData", "SpawnPotentials", "data",
      "entity", "EntityId", "metadata", "mode", "pool", "name", "target", "final_state",
      "Health", "PersistenceRequired", "state", "is_Awaken", "LootTable", "DeathLootTable");
  private final DataInputStream input;
  private final int maxDepth;
  /**
   * Palette indices referenced by at least one block's state; filled while parsing, read
   * afterwards by palette.
   */
  private final Set<Integer> usedStates = new HashSet<>();
  /**
   * The five-second deadline starts at construction, so it covers the whole parse of one template.
   */
  private final long deadline = System.nanoTime() + 5_000_000_000L;
  /**
   * nodes counts only retained values, while work counts every visited value, skipped ones
   * included.
   */
  private int nodes = 400_000;
  private int work = 4_000_000;
  private boolean truncated;

  private TemplateDeclarations(InputStream stream, int depth) {
    this.input = new DataInputStream(new BufferedInputStream(stream, 65_536));
    this.maxDepth = depth;
  }

  static Result read(byte[] raw, int expandedLimit, int maxDepth) throws IOException {
    InputStream bytes = new ByteArrayInputStream(raw);
    // These two bytes are the gzip magic number; anything else is read as uncompressed NBT.
    if (raw.length > 1 && (raw[0] & 255) == 0x1f && (raw[1] & 255) == 0x8b) {
      bytes = new GZIPInputStream(bytes, 65_536);
    }
    // The limit applies after decompression, so a small compressed file can't expand past
    // expandedLimit.
    try (InputStream bounded = new BoundedInput(bytes, expandedLimit)) {
      TemplateDeclarations reader = new TemplateDeclarations(bounded, maxDepth);
      if (reader.input.readUnsignedByte() != 10) {
        throw new IOException("Expected compound NBT");
      }
      reader.input.readUTF();
      Object root = reader.value(10, 0, "");
      // Any byte after the root compound rejects the whole template.
      if (reader.input.read() != -1) {
        throw new IOException("Trailing NBT content");
      }
      Set<String> entities = new LinkedHashSet<>(), spawners = new LinkedHashSet<>();
      Set<String> pools = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
      Set<String> blockEntities = new LinkedHashSet<>(), markers = new LinkedHashSet<>();
      Set<String> loot = new LinkedHashSet<>();
      if (root instanceof Map<?, ?> map) {
        reader.entityIds(map.get("entities"), entities, 0);
        Map<Integer, Set<String>> states = new HashMap<>();
        reader.palette(map.get("palette"), blocks, states);
        // States from every entry of palettes are merged by index, so one state number can map to
        // several block names.
        if (map.get("palettes") instanceof List<?> list) {
          for (Object palette : list) {
            reader.palette(palette, blocks, states);
          }
        }
        reader.inspectBlocks(map.get("blocks"), blockEntities, markers, pools, spawners, states);
        reader.lootIds(map, loot, 0);
      }
      return new Result(Set.copyOf(entities), Set.copyOf(spawners), Set.copyOf(pools),
          Set.copyOf(blocks), Set.copyOf(blockEntities), Set.copyOf(markers),
          Set.copyOf(loot), reader.truncated);
    }
  }

  private void check(int depth, boolean relevant) throws IOException {
    if (depth > maxDepth || --work < 0 || relevant && --nodes < 0) {
      throw new IOException("NBT depth/node budget exceeded");
    }
    // The clock and interrupt flag are checked only when the low ten bits of work are zero, once
    // per 1,024 calls.
    if ((work & 1023) == 0 && (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)) {
      throw new InterruptedIOException("NBT time/cancellation budget exceeded");
    }
  }

  /**
   * Returns a boxed number, a String, a List or a Map, or null for byte, int and long arrays,
   * whose contents are skipped. name is the key the value was stored under and decides how lists
   * are handled.
   */
  private Object value(int tag, int depth, String name) throws IOException {
    check(depth, true);
    return switch (tag) {
      case 1 -> input.readByte();
      case 2 -> input.readShort();
      case 3 -> input.readInt();
      case 4 -> input.readLong();
      case 5 -> input.readFloat();
      case 6 -> input.readDouble();
      case 7, 11, 12 -> {
        int n = count();
        // The element width is 1 byte for tag 7, 4 for tag 11 and 8 for tag 12, so an array of
        // 1,000 longs skips 8,000 bytes.
        skip(n * (tag == 7 ? 1L : tag == 11 ? 4L : 8L));
        yield null;
      }
      case 8 -> limited(input.readUTF(), 4_096);
      case 9 -> {
        int child = input.readUnsignedByte();
        int count = count();
        // Tag ids above 12 are invalid, and a list of end tags must be empty.
        if (child > 12 || (child == 0 && count != 0)) {
          throw new IOException("Invalid NBT list tag");
        }
        // Capacity is capped so that a large declared count can't reserve memory before any
        // element is read.
        List<Object> list = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
          // Inside a blocks list, compound items go through block; the name is passed down, so
          // nested lists inherit it.
          Object item = name.equals("blocks") && child == 10
              ? block(depth + 1) : value(child, depth + 1, name);
          // Items past the cap are still parsed so the stream stays aligned, then dropped and
          // flagged; null items never count toward the cap.
          if (item != null) {
            if (list.size() < (name.equals("blocks") ? 4_096 : 8_192)) {
              list.add(item);
            } else {
              truncated = true;
            }
          }
        }
        yield list;
      }
      case 10 -> {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int child = input.readUnsignedByte(); child != 0;
             child = input.readUnsignedByte()) {
          String key = input.readUTF();
          if (KEPT.contains(key)) {
            if (map.containsKey(key)) {
              throw new IOException("Duplicate retained NBT key");
            }
            map.put(key, value(child, depth + 1, key));
          } else {
            skipValue(child, depth + 1);
          }
        }
        yield map;
      }
      default -> throw new IOException("Invalid NBT tag " + tag);
    };
  }

  /**
   * Yields a map only when the block has an nbt compound. A block with only a state returns null
   * but still records that state in usedStates, so its palette name gets indexed.
   */
  private Object block(int depth) throws IOException {
    check(depth, false);
    Object nbt = null;
    int state = -1;
    boolean stateSeen = false;
    boolean nbtSeen = false;
    for (int tag = input.readUnsignedByte(); tag != 0; tag = input.readUnsignedByte()) {
      String name = input.readUTF();
      if (name.equals("state") && tag == 3) {
        if (stateSeen) {
          throw new IOException("Duplicate block state");
        }
        stateSeen = true;
        state = input.readInt();
        if (state < 0 || state > 65_535) {
          throw new IOException("Invalid palette state");
        }
        usedStates.add(state);
      } else if (name.equals("nbt") && tag == 10) {
        if (nbtSeen) {
          throw new IOException("Duplicate block NBT");
        }
        nbtSeen = true;
        nbt = value(tag, depth + 1, name);
      } else {
        skipValue(tag, depth + 1);
      }
    }
    // state stays -1 when the block had nbt but no state, and no palette index matches -1.
    return nbt == null ? null : Map.of("nbt", nbt, "state", state);
  }

  /**
   * Consumes one value without storing it; check still charges work and depth, but not nodes.
   */
  private void skipValue(int tag, int depth) throws IOException {
    check(depth, false);
    switch (tag) {
      case 1 -> skip(1);
      case 2 -> skip(2);
      case 3, 5 -> skip(4);
      case 4, 6 -> skip(8);
      case 7, 11, 12 -> { int n = count(); skip(n * (tag == 7 ? 1L : tag == 11 ? 4L : 8L)); }
      case 8 -> skip(input.readUnsignedShort());
      case 9 -> {
        int child = input.readUnsignedByte();
        int n = count();
        if (child > 12 || (child == 0 && n != 0)) {
          throw new IOException("Invalid NBT list tag");
        }
        // Lists of fixed-width numbers are skipped in one call, for example 500 shorts as 1,000
        // bytes; other element types are walked one by one.
        int width = switch (child) { case 1 -> 1; case 2 -> 2; case 3, 5 -> 4; case 4, 6 -> 8; default -> 0; };
        if (width > 0) {
          skip((long) n * width);
        } else {
          for (int index = 0; index < n; index++) {
            skipValue(child, depth + 1);
          }
        }
      }
      case 10 -> {
        int child;
        while ((child = input.readUnsignedByte()) != 0) {
          skip(input.readUnsignedShort());
          skipValue(child, depth + 1);
        }
      }
      default -> throw new IOException("Invalid NBT tag " + tag);
    }
  }

  /**
   * With lengths capped at 2,000,000 and elements at most 8 bytes, one array skip stays within
   * skip's limit.
   */
  private int count() throws IOException {
    int n = input.readInt();
    if (n < 0 || n > 2_000_000) {
      throw new IOException("NBT array/list length exceeded");
    }
    return n;
  }

  /**
   * skipNBytes throws EOFException if the stream ends early, so input that is cut short fails
   * instead of reading as empty.
   */
  private void skip(long bytes) throws IOException {
    if (bytes < 0 || bytes > 33_554_432) {
      throw new IOException("NBT skip limit exceeded");
    }
    input.skipNBytes(bytes);
  }

  /**
   * If the last kept char is a high surrogate, it is dropped too. A 4,097-char string with a high
   * surrogate at index 4,095 therefore comes back as 4,095 chars.
   */
  private String limited(String value, int limit) {
    if (value.length() <= limit) {
      return value;
    }
    truncated = true;
    int end = limit;
    if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(0, end);
  }

  /**
   * Re-adding a value that is already present at the cap is not counted as truncation.
   */
  private void add(Set<String> values, String value) {
    if (values.size() >= 256 && !values.contains(value)) {
      truncated = true;
    } else {
      values.add(value);
    }
  }

  /**
   * Collects ids from every map reachable through the listed keys, covering passengers, spawn data
   * and nested entity tags. Past maxDepth it flags truncation instead of throwing.
   */
  private void entityIds(Object value, Set<String> result, int depth) {
    if (depth > maxDepth) {
      truncated = true;
    } else if (value instanceof List<?> list) {
      list.forEach(child -> entityIds(child, result, depth + 1));
    } else if (value instanceof Map<?, ?> map) {
      if (map.get("id") instanceof String text && WorldgenScanner.validId(text)) {
        add(result, text);
      }
      for (String key : List.of("nbt", "Passengers", "data", "entity", "SpawnData", "SpawnPotentials")) {
        if (map.containsKey(key)) {
          entityIds(map.get(key), result, depth + 1);
        }
      }
    }
  }

  private void inspectBlocks(Object value, Set<String> blockEntities, Set<String> markers,
                             Set<String> pools, Set<String> spawners, Map<Integer, Set<String>> states) {
    if (!(value instanceof List<?> list)) {
      return;
    }
    for (Object item : list) {
      if (item instanceof Map<?, ?> block && block.get("nbt") instanceof Map<?, ?> nbt) {
        Object id = nbt.get("id");
        if (id instanceof String name && WorldgenScanner.validId(name)) {
          add(blockEntities, name);
        }
        Set<String> placed = block.get("state") instanceof Integer state
            ? states.getOrDefault(state, Set.of()) : Set.of();
        // A marker counts only when the palette name and the block-entity id both name a structure
        // block, mode is DATA and metadata isn't blank.
        if (placed.contains("minecraft:structure_block")
            && "minecraft:structure_block".equals(id)
            && "DATA".equals(nbt.get("mode"))
            && nbt.get("metadata") instanceof String text && !text.isBlank()) {
          add(markers, limited(text, 256));
        }
        if (placed.contains("minecraft:jigsaw")
            && "minecraft:jigsaw".equals(id)
            && nbt.get("pool") instanceof String poolName && WorldgenScanner.validId(poolName)) {
          add(pools, poolName);
        }
        entityIds(nbt.get("SpawnData"), spawners, 0);
        entityIds(nbt.get("SpawnPotentials"), spawners, 0);
        if (nbt.get("EntityId") instanceof String entityId && WorldgenScanner.validId(entityId)) {
          add(spawners, entityId);
        }
      }
    }
  }

  /**
   * Scans every retained map and list, so loot tables on entities and on block entities are both
   * found.
   */
  private void lootIds(Object value, Set<String> loot, int depth) {
    if (depth > maxDepth) {
      truncated = true;
    } else if (value instanceof List<?> list) {
      list.forEach(child -> lootIds(child, loot, depth + 1));
    } else if (value instanceof Map<?, ?> map) {
      for (String field : List.of("LootTable", "DeathLootTable")) {
        if (map.get(field) instanceof String id && WorldgenScanner.validId(id)) {
          add(loot, id);
        }
      }
      for (Object child : map.values()) {
        if (child instanceof Map<?, ?> || child instanceof List<?>) {
          lootIds(child, loot, depth + 1);
        }
      }
    }
  }

  private void palette(Object value, Set<String> blocks, Map<Integer, Set<String>> states) {
    // Only indices that some block uses are recorded. Of those, blocks keeps only names containing
    // altar, core or spawner, plus jigsaw and structure block.
    if (value instanceof List<?> list) for (int i = 0; i < list.size(); i++) {
      if (usedStates.contains(i) && list.get(i) instanceof Map<?, ?> map
          && map.get("Name") instanceof String name && WorldgenScanner.validId(name)) {
        states.computeIfAbsent(i, ignored -> new HashSet<>()).add(name);
        if (name.contains("altar") || name.contains("core") || name.contains("spawner")
            || name.equals("minecraft:jigsaw") || name.equals("minecraft:structure_block")) {
          add(blocks, name);
        }
      }
    }
  }

  private static final class BoundedInput extends FilterInputStream {
    private long remaining;
    BoundedInput(InputStream input, long limit) {
      super(input);
      remaining = limit;
    }

    @Override
    public int read() throws IOException {
      int b = super.read();
      if (b != -1 && --remaining < 0) {
        throw new IOException("Expanded NBT byte budget exceeded");
      }
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Asking for at most remaining+1 bytes means an overrun shows up after one extra byte: with
      // 0 remaining, it reads 1 byte and throws if one arrives.
      int n = super.read(b, off, (int) Math.min(len, Math.max(1L, remaining + 1L)));
      if (n > 0 && (remaining -= n) < 0) {
        throw new IOException("Expanded NBT byte budget exceeded");
      }
      return n;
    }

    @Override
    public long skip(long count) throws IOException {
      // Skipped bytes are charged the same way, so skipValue can't jump past the limit.
      long n = super.skip(Math.min(count, Math.max(1L, remaining + 1L)));
      if ((remaining -= n) < 0) {
        throw new IOException("Expanded NBT byte budget exceeded");
      }
      return n;
    }
  }
}
