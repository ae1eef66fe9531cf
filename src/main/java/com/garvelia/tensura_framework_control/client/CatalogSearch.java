/*
 * Decides whether a catalog row matches a free-text query and a source filter by normalizing every
 * string the same way: formatting codes removed, NFKC folding, root-locale lowercasing and runs of
 * whitespace collapsed to one space. A row matches when each space-separated query term occurs in
 * the joined name, aliases, id, source and category. Each filter term must also occur in the
 * source alone.
 */
package com.garvelia.tensura_framework_control.client;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class CatalogSearch {
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-orx]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private CatalogSearch() {}

    public static String normalize(String value) {
        if (value == null) return "";
        var plain = FORMATTING.matcher(value).replaceAll("");
        var normalized = Normalizer.normalize(plain, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        return WHITESPACE.matcher(normalized).replaceAll(" ").strip();
    }

    public static boolean matches(String query, String sourceFilter, String clientName, String serverAliases, String id, String source, String category) {
        var searchable = normalize(safe(clientName) + ' ' + safe(serverAliases) + ' ' + safe(id) + ' ' + safe(source) + ' ' + safe(category));
        return containsTerms(searchable, normalize(query)) && containsTerms(normalize(source), normalize(sourceFilter));
    }

    private static boolean containsTerms(String haystack, String needle) {
        // A null or blank query or filter normalizes to empty and so matches everything.
        if (needle.isEmpty()) return true;
        // Terms match as substrings, so "sl" matches "slime".
        for (var term : needle.split(" ")) if (!haystack.contains(term)) return false;
        return true;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
