/*
 * Serializes the panel snapshot of rules, an edit flag and the catalog for the client, and checks
 * incoming snapshots before trusting them. encode streams Gson output into BoundedDocument, capped
 * at 67108864 characters, then passes it through SnapshotDocument.encode. decode reverses that
 * under the same cap and checks every catalog row, field and cross-reference. Only then does it
 * bind the record with RuleStore.JSON, keeping the rules that RulesJson validated separately.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.rule.RulesJson;

import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record PanelSnapshot(Rules rules, boolean canEdit, List<CatalogEntry> catalog) {
	/**
	 * Cap on relatedSkills rows per catalog entry in decode; an entry with 1025 rows is rejected.
	 */
	public static final int MAX_RELATED_SKILLS = 1024;
	private static final Gson TRANSPORT_JSON = new GsonBuilder().create();

	public PanelSnapshot {
		// List.copyOf gives an unmodifiable list and throws on a null list or null elements.
		catalog = List.copyOf(catalog);
	}

	public static String encode(PanelSnapshot snapshot) {
		var output = new BoundedDocument();
		TRANSPORT_JSON.toJson(snapshot, output);
		return SnapshotDocument.encode(output.value.toString());
	}

	public static PanelSnapshot decode(String data) {
		var json = ProtocolJson.object(SnapshotDocument.decode(data), SnapshotDocument.MAX_JSON_CHARACTERS);
		ProtocolJson.fields(json, Set.of("rules", "canEdit", "catalog"));
		// Only the type is checked here; the value is taken later from the bound record.
		ProtocolJson.bool(json, "canEdit");
		var rulesJson = object(json, "rules");
		var validatedRules = RulesJson.decode(rulesJson, false);
		if (!json.has("catalog") || !json.get("catalog").isJsonArray()) {
			throw new IllegalArgumentException("Invalid snapshot catalog");
		}
		// Keys are collected across all rows and references are checked only at the end, so a
		// skill may be referenced before its own row appears.
		var keys = new HashSet<String>();
		var referencedSkills = new HashSet<String>();
		for (var element : json.getAsJsonArray("catalog")) {
			if (!element.isJsonObject()) {
				throw new IllegalArgumentException("Invalid catalog row");
			}
			var entryJson = element.getAsJsonObject();
			ProtocolJson.fields(entryJson, Set.of("key", "kind", "id", "name", "translated", "source",
					"category", "fields", "relatedSkills", "relatedSkillsNote", "raceSkillOptions"));
			var key = ProtocolJson.text(entryJson, "key", 256);
			var kind = ProtocolJson.text(entryJson, "kind", 16);
			var id = ProtocolJson.text(entryJson, "id", 240);
			entryKey(key);
			// The key must equal kind + ":" + id: kind skill with id mod:fire needs key
			// skill:mod:fire.
			if (!keys.add(key) || !key.equals(kind + ":" + id)
					|| !Set.of("skill", "race", "mob").contains(kind)) {
				throw new IllegalArgumentException("Inconsistent catalog row");
			}
			ProtocolJson.text(entryJson, "name", 2048);
			ProtocolJson.bool(entryJson, "translated");
			// Since entryKey forces two colons in key and key equals kind:id, id always contains a
			// colon here. For id mod:fire, source must be mod.
			if (!ProtocolJson.text(entryJson, "source", 240).equals(id.substring(0, id.indexOf(':')))) {
				throw new IllegalArgumentException("Inconsistent catalog source");
			}
			ProtocolJson.text(entryJson, "category", 256);
			// Race and mob rows must have raceSkillOptions, while skill rows may omit it or send
			// null.
			if (kind.equals("race") || kind.equals("mob")) {
				var options = object(entryJson, "raceSkillOptions");
				ProtocolJson.fields(options, Set.of("nativeIntrinsic", "nativeLearnable",
						"intrinsicRemovalSupported", "learnableRemovalSupported"));
				ProtocolJson.bool(options, "intrinsicRemovalSupported");
				ProtocolJson.bool(options, "learnableRemovalSupported");
				// Native skills count as references and must also exist in the catalog.
				for (var skill : RulesJson.ids(options, "nativeIntrinsic")) {
					referencedSkills.add("skill:" + skill);
				}
				for (var skill : RulesJson.ids(options, "nativeLearnable")) {
					referencedSkills.add("skill:" + skill);
				}
			} else if (entryJson.has("raceSkillOptions") && !entryJson.get("raceSkillOptions").isJsonNull()) {
				throw new IllegalArgumentException("Roster options on a skill row");
			}
			ProtocolJson.string(entryJson, "relatedSkillsNote", 2048);
			if (!entryJson.has("relatedSkills") || !entryJson.get("relatedSkills").isJsonArray()
					|| entryJson.getAsJsonArray("relatedSkills").size() > MAX_RELATED_SKILLS) {
				throw new IllegalArgumentException("Invalid related skills");
			}
			var relatedIds = new HashSet<String>();
			for (var relatedElement : entryJson.getAsJsonArray("relatedSkills")) {
				if (!relatedElement.isJsonObject()) {
					throw new IllegalArgumentException("Invalid related skill");
				}
				var related = relatedElement.getAsJsonObject();
				ProtocolJson.fields(related, Set.of("id", "source", "conditional", "description"));
				var relatedId = ProtocolJson.text(related, "id", 240);
				// Related ids must fit the skill key pattern and be unique within their row.
				entryKey("skill:" + relatedId);
				if (!relatedIds.add(relatedId)) {
					throw new IllegalArgumentException("Duplicate related skill");
				}
				ProtocolJson.text(related, "source", 256);
				ProtocolJson.bool(related, "conditional");
				ProtocolJson.string(related, "description", 2048);
				referencedSkills.add("skill:" + relatedId);
			}
			if (!entryJson.has("fields") || !entryJson.get("fields").isJsonArray()) {
				throw new IllegalArgumentException("Invalid catalog fields");
			}
			var fieldKeys = new HashSet<String>();
			for (var fieldElement : entryJson.getAsJsonArray("fields")) {
				if (!fieldElement.isJsonObject()) {
					throw new IllegalArgumentException("Invalid catalog field");
				}
				var field = fieldElement.getAsJsonObject();
				ProtocolJson.fields(field, Set.of("key", "label", "value", "unit", "editable",
						"minimum", "maximum", "integer"));
				var fieldKey = ProtocolJson.text(field, "key", 256);
				fieldKey(fieldKey);
				// Field keys only need to be unique within one catalog row.
				if (!fieldKeys.add(fieldKey)) {
					throw new IllegalArgumentException("Duplicate catalog field");
				}
				ProtocolJson.text(field, "label", 2048);
				ProtocolJson.text(field, "value", 16384);
				// Any string up to 256 characters, including an empty one, is accepted as a unit.
				if (!field.has("unit") || !field.get("unit").isJsonPrimitive()
						|| !field.getAsJsonPrimitive("unit").isString()
						|| field.get("unit").getAsString().length() > 256) {
					throw new IllegalArgumentException("Invalid field unit");
				}
				ProtocolJson.bool(field, "editable");
				ProtocolJson.bool(field, "integer");
				// The minimum may equal the maximum but not exceed it.
				if (ProtocolJson.finite(field, "minimum") > ProtocolJson.finite(field, "maximum")) {
					throw new IllegalArgumentException("Invalid field range");
				}
			}
		}
		if (!keys.containsAll(referencedSkills)) {
			throw new IllegalArgumentException("Related skill is absent from catalog");
		}
		// Binding happens only after every check has passed.
		var framed = RuleStore.JSON.fromJson(json, PanelSnapshot.class);
		return new PanelSnapshot(validatedRules, framed.canEdit(), framed.catalog());
	}

	private static JsonObject object(JsonObject json, String field) {
		if (!json.has(field) || !json.get(field).isJsonObject()) {
			throw new IllegalArgumentException("Invalid snapshot " + field);
		}
		return json.getAsJsonObject(field);
	}

	private static void entryKey(String key) {
		// Allows kind, then namespace, then path, where the path may contain slashes:
		// skill:mod:fire/ball matches, but any uppercase letter fails.
		if (key.length() > 256 || !key.matches("(?:skill|race|mob):[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Invalid catalog key");
		}
	}

	private static void fieldKey(String key) {
		// Unlike entry keys, field keys are a single lowercase token that may contain colons.
		if (key.isBlank() || key.length() > 256 || !key.matches("[a-z0-9_./:-]+")) {
			throw new IllegalArgumentException("Invalid field key");
		}
	}

	/**
	 * A Writer that stops Gson once the total output would pass 67108864 characters; flush and
	 * close have nothing to do.
	 */
	private static final class BoundedDocument extends Writer {
		private final StringBuilder value = new StringBuilder();

		private void ensureCapacity(int characters) {
			// Comparing against the remaining room avoids int overflow from adding characters to
			// the current length, and negative counts are rejected.
			if (characters < 0
					|| characters > SnapshotDocument.MAX_JSON_CHARACTERS - value.length()) {
				throw new IllegalArgumentException(
						"Catalog snapshot exceeds expanded character limit");
			}
		}

		@Override
		public void write(char[] source, int offset, int length) {
			Objects.checkFromIndexSize(offset, length, source.length);
			ensureCapacity(length);
			value.append(source, offset, length);
		}

		@Override
		public void write(String source, int offset, int length) {
			Objects.checkFromIndexSize(offset, length, source.length());
			ensureCapacity(length);
			// StringBuilder.append(CharSequence, start, end) takes an end index, hence offset +
			// length.
			value.append(source, offset, offset + length);
		}

		@Override
		public void write(int character) {
			ensureCapacity(1);
			value.append((char) character);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
