/*
 * Reads the skill book loot config, whose lines have the form pattern(id@chance, ...), and
 * attaches its entries to loot-table rows of a WorldgenIndex. parse turns lines into ordered
 * Rules, and Selector picks for one table id the winning rule among exact and '*'-glob patterns,
 * with glob matching done by prefix, suffix and KMP searches for the middle pieces. enrich reads
 * the file under the config root, shares one work budget across all rows, and marks the index
 * partial when the budget runs out or the file cannot be used. eligibleSkill tests a skill
 * object's class chain by class name only.
 */
package com.garvelia.tensura_framework_control.loot;

import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Parses the regular config supplied by Tensura Skill Books without linking to that mod. */
public final class SkillBookLootConfig {
    public static final String BOOK = "tensura_skill_books:skill_study_book";
    /**
     * Names are compared as strings, so no class from either package has to be loadable.
     */
    private static final Set<String> ELIGIBLE_CLASSES = Set.of(
            "io.github.manasmods.tensura.ability.skill.Skill",
            "com.github.manasmods.tensura.ability.skill.Skill",
            "io.github.manasmods.tensura.ability.battlewill.Battlewill",
            "com.github.manasmods.tensura.ability.battlewill.Battlewill",
            "io.github.manasmods.tensura.ability.magic.Magic",
            "com.github.manasmods.tensura.ability.magic.Magic");

    public record Rule(String tablePattern, Map<String, Double> entries) {
        public Rule {
            entries = Map.copyOf(entries);
        }
    }

    private SkillBookLootConfig() {
    }

    public static List<Rule> parse(String text) {
        if (text.length() > 2_097_152) {
            throw new IllegalArgumentException("Skill Books config too large");
        }
        List<Rule> rules = new ArrayList<>();
        for (String line : text.split("\\R")) {
            if (rules.size() >= 20_000) {
                break;
            }
            String value = line.strip();
            if (value.isEmpty() || value.startsWith("#") || value.length() > 8192) {
                continue;
            }
            int open = value.indexOf('(');
            if (open < 1 || !value.endsWith(")") || value.indexOf('(', open + 1) >= 0) {
                continue;
            }
            String pattern = value.substring(0, open).strip().toLowerCase(java.util.Locale.ROOT);
            if (!pattern.matches("[a-z0-9_.*/-]+:[a-z0-9_.*/-]+")) {
                continue;
            }
            Map<String, Double> entries = new LinkedHashMap<>();
            // Entries are split on ',' or ';'. The last '@' separates id from chance, and an empty
            // id (at < 1) skips the token.
            for (String token : value.substring(open + 1, value.length() - 1).split("[,;]")) {
                int at = token.lastIndexOf('@');
                if (at < 1) {
                    continue;
                }
                String id = token.substring(0, at).strip();
                try {
                    // Bad numbers are silently dropped, and a repeated id overwrites the earlier
                    // chance. As a worked case, "0.1" becomes 0.1f, and Float.toString gives
                    // "0.1", so the stored double is 0.1 rather than 0.100000001490116.
                    float chance = Float.parseFloat(token.substring(at + 1).strip());
                    // Keep the runtime read bounded; reward boxes are ruled out.
                    if (WorldgenScanner.validId(id) && !id.endsWith(":skill_reward_box")
                            && Float.isFinite(chance) && chance >= 0.0F && chance <= 1.0F && entries.size() < 256) {
                        // Round through the float value before widening to double.
                        entries.put(id, Double.parseDouble(Float.toString(chance)));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // A rule is kept even when no entry survived, so it can still win selection and yield
            // an empty map for its tables.
            rules.add(new Rule(pattern, entries));
        }
        return List.copyOf(rules);
    }

    /** Matches a value against a *-only glob pattern. */
    public static boolean matches(String pattern, String value) {
        // Compiles the pattern on every call; nothing is cached.
        return Glob.compile(pattern).matches(value);
    }

    public static Map<String, Double> entries(List<Rule> rules, String table) {
        // Uses a fresh work counter and an unbounded budget.
        return new Selector(rules).entries(table, new long[]{0L}, Long.MAX_VALUE);
    }

    /** KMP matcher for one literal piece between wildcards; search is linear in table length. */
    private record Literal(String text, int[] prefix) {
        static Literal compile(String text) {
            int[] prefix = new int[text.length()];
            for (int i = 1, j = 0; i < text.length(); i++) {
                while (j > 0 && text.charAt(i) != text.charAt(j)) {
                    j = prefix[j - 1];
                }
                if (text.charAt(i) == text.charAt(j)) {
                    j++;
                }
                prefix[i] = j;
            }
            return new Literal(text, prefix);
        }

        /**
         * Returns the start of the first occurrence lying entirely inside [from, limit), or -1;
         * Glob only builds Literals from non-empty pieces.
         */
        int find(String value, int from, int limit) {
            for (int i = from, j = 0; i < limit; i++) {
                while (j > 0 && value.charAt(i) != text.charAt(j)) {
                    j = prefix[j - 1];
                }
                if (value.charAt(i) == text.charAt(j)) {
                    j++;
                }
                if (j == text.length()) {
                    return i - text.length() + 1;
                }
            }
            return -1;
        }
    }

    /**
     * exact is set only for star-free patterns; otherwise first and last are anchors, and cost is
     * the pattern length, counted as work units.
     */
    private record Glob(String exact, String first, String last, List<Literal> middle, int cost) {
        static Glob compile(String pattern) {
            if (!pattern.contains("*")) {
                return new Glob(pattern, "", "", List.of(), pattern.length());
            }
            // A limit of -1 keeps empty leading and trailing pieces: "a*b*c" gives [a, b, c],
            // "*x*" gives ["", "x", ""], and empty middle pieces from "**" are skipped.
            String[] pieces = pattern.split("\\*", -1);
            List<Literal> middle = new ArrayList<>();
            for (int i = 1; i < pieces.length - 1; i++) {
                if (!pieces[i].isEmpty()) {
                    middle.add(Literal.compile(pieces[i]));
                }
            }
            return new Glob(null, pieces[0], pieces[pieces.length - 1], List.copyOf(middle), pattern.length());
        }

        boolean matches(String value) {
            if (exact != null) {
                return exact.equals(value);
            }
            // The anchors must fit without overlapping: "a*a" fails on "a" because 1 + 1 > 1.
            if (first.length() + last.length() > value.length()
                    || !value.startsWith(first) || !value.endsWith(last)) {
                return false;
            }
            int cursor = first.length();
            int limit = value.length() - last.length();
            // Taking the leftmost match of each middle piece is enough, because a later match only
            // leaves less room for the pieces after it.
            for (Literal part : middle) {
                int found = part.find(value, cursor, limit);
                if (found < 0) {
                    return false;
                }
                cursor = found + part.text.length();
            }
            return cursor <= limit;
        }
    }

    private record IndexedRule(int index, Rule rule, Glob pattern) {
    }

    /**
     * Exact patterns sit in a map, where a later duplicate overwrites an earlier one, so the last
     * one wins; wildcard rules keep their config order.
     */
    private static final class Selector {
        private final Map<String, IndexedRule> exact = new HashMap<>();
        private final List<IndexedRule> wildcard = new ArrayList<>();

        Selector(List<Rule> rules) {
            for (int i = 0; i < rules.size(); i++) {
                Rule rule = rules.get(i);
                IndexedRule indexed = new IndexedRule(i, rule, Glob.compile(rule.tablePattern()));
                if (rule.tablePattern().contains("*")) {
                    wildcard.add(indexed);
                } else {
                    exact.put(rule.tablePattern(), indexed);
                }
            }
        }

        Map<String, Double> entries(String table, long[] work, long budget) {
            IndexedRule selected = exact.get(table);
            work[0]++;
            for (IndexedRule candidate : wildcard) {
                // Later rules win; wildcards before the selected rule cannot override it.
                if (selected != null && candidate.index <= selected.index) {
                    continue;
                }
                work[0] += candidate.pattern.cost + table.length();
                if (work[0] > budget) {
                    return Map.of();
                }
                if (candidate.pattern.matches(table)) {
                    selected = candidate;
                }
            }
            return selected == null ? Map.of() : selected.rule.entries();
        }

    }

    /**
     * Walks superclasses only, not interfaces; null is never eligible.
     */
    public static boolean eligibleSkill(Object skill) {
        if (skill == null) {
            return false;
        }
        for (Class<?> type = skill.getClass(); type != null; type = type.getSuperclass()) {
            if (ELIGIBLE_CLASSES.contains(type.getName())) {
                return true;
            }
        }
        return false;
    }

    public static WorldgenIndex enrich(WorldgenIndex index, Path configRoot, String authority) {
        Path file = configRoot.resolve("tensura_skill_books/tensura_skill_books-loot-tables.txt");
        try {
            // Any symbolic link on the path returns the index unchanged, without a diagnostic.
            for (Path cursor = file.toAbsolutePath(); cursor != null; cursor = cursor.getParent()) {
                if (Files.isSymbolicLink(cursor)) {
                    return index;
                }
            }
            if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                return index;
            }
            byte[] bytes;
            try (java.io.InputStream stream = Files.newInputStream(file)) {
                // One byte past the cap distinguishes legal exactly-2 MiB files from oversized input.
                bytes = stream.readNBytes(2_097_153);
            }
            if (bytes.length > 2_097_152) {
                throw new IOException("Skill Books config exceeds read budget");
            }
            // Decoding with new String replaces malformed UTF-8 rather than failing.
            List<Rule> rules = parse(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
            Selector selector = new Selector(rules);
            List<WorldgenEntry> rows = new ArrayList<>();
            long[] work = {0L};
            boolean displayPartial = false;
            for (WorldgenEntry row : index.entries()) {
                // Rows that are not loot tables always pass through; after the shared budget is
                // spent, loot tables pass through unannotated too.
                if (!row.kind().equals("loot_table") || work[0] > 2_000_000L) {
                    rows.add(row);
                    continue;
                }
                Map<String, Double> configured = selector.entries(row.id(), work, 2_000_000L);
                if (configured.isEmpty()) {
                    rows.add(row);
                    continue;
                }
                // The row's collections are copied so the original entry stays unchanged.
                Map<String, String> details = new LinkedHashMap<>(row.details());
                Set<String> references = new LinkedHashSet<>(row.references());
                for (Map.Entry<String, Double> configuredEntry : configured.entrySet()) {
                    // Each entry costs one work unit; details stop at 64 and references at 256,
                    // which marks the display as partial.
                    if (++work[0] > 2_000_000L || details.size() >= 64 || references.size() >= 256) {
                        displayPartial = true;
                        break;
                    }
                    details.put("skill_books." + configuredEntry.getKey(), "independent chance=" + configuredEntry.getValue());
                    references.add((configuredEntry.getKey().equals(BOOK) ? "item:" : "skill:")
                            + configuredEntry.getKey());
                }
                List<String> notes = new ArrayList<>(row.notes());
                // The note is added at most once per row, and only while the row has fewer than 32
                // notes.
                if (notes.size() < 32 && notes.stream().noneMatch(note -> note.startsWith("Skill Books file ("))) {
                    notes.add("Skill Books file (" + authority
                            + "): independent final chances; activation, supported-skill filtering and refresh/reload still belong to Skill Books. Empty defaults add no drops.");
                }
                rows.add(new WorldgenEntry(row.kind(), row.id(), row.source(), row.authority(), details,
                        row.relatedEntityIds(), row.relatedStructures(), List.copyOf(references), notes));
            }
            List<String> diagnostics = new ArrayList<>(index.diagnostics());
            // The budget diagnostic is added at most once, and only while there are fewer than 64
            // diagnostics.
            if ((work[0] > 2_000_000L || displayPartial) && diagnostics.size() < 64) {
                diagnostics.add("Skill Books matching/display budget reached; remaining loot definitions are still listed and original config is unchanged.");
            }
            return new WorldgenIndex(rows, diagnostics, index.partial() || work[0] > 2_000_000L || displayPartial,
                    index.resourcesRead(), index.bytesRead());
        } catch (IOException | RuntimeException failure) {
            List<String> diagnostics = new ArrayList<>(index.diagnostics());
            diagnostics.add("Skill Books config unavailable: " + failure.getClass().getSimpleName());
            return new WorldgenIndex(index.entries(), diagnostics, true, index.resourcesRead(), index.bytesRead());
        }
    }
}
