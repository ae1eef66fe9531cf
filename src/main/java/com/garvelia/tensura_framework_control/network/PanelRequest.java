/*
 * Turns a JSON panel request into an immutable record and gates mutations behind a permission
 * check. decode branches on "action": "query" carries only the request ID, the four skill roster
 * actions carry a revision and entry key (plus kind, operation and skill unless they reset), and
 * "edit" carries entry, field and either a finite value or a reset. Fields an action does not use
 * stay null, or 0 for revision. Callers run state changes through dispatchMutation, which checks
 * the action and permission level before invoking the supplied callback.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.io.IOException;
import java.util.Set;

/**
 * value is null for an edit that resets; kind, operation and skill are set only for "race_skill"
 * and "mob_skill".
 */
public record PanelRequest(long request, String action, long revision, String entry, String field, Double value,
						   String kind, String operation, String skill) {
	@FunctionalInterface
	public interface Mutation {
		void apply(PanelRequest request) throws IOException;
	}

	/**
	 * Leaves kind, operation and skill null; used for query, reset and edit requests.
	 */
	public PanelRequest(long request, String action, long revision, String entry, String field, Double value) {
		this(request, action, revision, entry, field, value, null, null, null);
	}

	/**
	 * The action check runs before the permission check, so an unknown action fails with
	 * IllegalArgumentException at any level, and "query" can never be dispatched; level 1 fails
	 * with SecurityException, level 2 or more runs the callback.
	 */
	public void dispatchMutation(int level, Mutation mutation) throws IOException {
		if (!Set.of("edit", "race_skill", "race_skills_reset", "mob_skill", "mob_skills_reset").contains(action))
			throw new IllegalArgumentException("Unknown mutation");
		if (level < 2)
			throw new SecurityException("tensura_framework_control.error.permission");
		mutation.apply(this);
	}

	/**
	 * 2048 is the size limit handed to ProtocolJson.object for the raw request text.
	 */
	public static PanelRequest decode(String json) {
		return decode(ProtocolJson.object(json, 2048));
	}

	public static PanelRequest decode(JsonObject object) {
		ProtocolJson.version(object);
		long request = ProtocolJson.integer(object, "request");
		// Zero and negative IDs are rejected here, unlike responses, which accept 0.
		if (request <= 0)
			throw new IllegalArgumentException("Invalid request ID");
		String action = ProtocolJson.text(object, "action", 24);
		if (action.equals("query")) {
			ProtocolJson.fields(object, Set.of("protocol", "request", "action"));
			return new PanelRequest(request, action, 0, null, null, null);
		}
		if (Set.of("race_skill", "race_skills_reset", "mob_skill", "mob_skills_reset").contains(action)) {
			// Both flags come from the action name, e.g. "mob_skills_reset" gives mob true and
			// reset true, "race_skill" gives both false.
			boolean mob = action.startsWith("mob_");
			boolean reset = action.endsWith("_reset");
			ProtocolJson.fields(object, !reset
					? Set.of("protocol", "request", "action", "revision", "entry", "kind", "operation", "skill")
					: Set.of("protocol", "request", "action", "revision", "entry"));
			long revision = ProtocolJson.integer(object, "revision");
			if (revision < 0)
				throw new IllegalArgumentException("Invalid revision");
			String supplied = ProtocolJson.text(object, "entry", 256);
			String key = mob ? mobKey(supplied) : RaceSkillPolicy.raceKey(supplied);
			if (reset)
				return new PanelRequest(request, action, revision, key, null, null);
			String kind = ProtocolJson.text(object, "kind", 16);
			String operation = ProtocolJson.text(object, "operation", 16);
			String skill = RaceSkillPolicy.id(ProtocolJson.text(object, "skill", 240));
			// Kind and operation are checked only after all three values are read, so a missing
			// skill field fails first.
			if (!Set.of("intrinsic", "learnable").contains(kind) || !Set.of("include", "exclude", "restore").contains(operation))
				throw new IllegalArgumentException("Unknown skill roster operation");
			return new PanelRequest(request, action, revision, key, null, null, kind, operation, skill);
		}
		if (!action.equals("edit"))
			throw new IllegalArgumentException("Unknown request");
		ProtocolJson.fields(object, Set.of("protocol", "request", "action", "revision", "entry", "field", "reset",
				"value"));
		long revision = ProtocolJson.integer(object, "revision");
		if (revision < 0)
			throw new IllegalArgumentException("Invalid revision");
		boolean reset = false;
		if (object.has("reset"))
			reset = ProtocolJson.bool(object, "reset");
		// With reset false or absent a finite value is required; with reset true the value key
		// must be absent and value stays null.
		if (reset && object.has("value"))
			throw new IllegalArgumentException("Ambiguous edit");
		Double value = reset ? null : Double.valueOf(ProtocolJson.finite(object, "value"));
		return new PanelRequest(request, action, revision,
				ProtocolJson.text(object, "entry", 256), ProtocolJson.text(object, "field", 256), value);
	}

	/**
	 * Requires the "mob:" prefix and at most 256 chars; the suffix is passed to RaceSkillPolicy.id
	 * only for its checks, and the key is returned unchanged.
	 */
	private static String mobKey(String key) {
		if (!key.startsWith("mob:") || key.length() > 256)
			throw new IllegalArgumentException("Invalid mob key");
		RaceSkillPolicy.id(key.substring(4));
		return key;
	}
}
