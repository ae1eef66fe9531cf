/*
 * Carries Framework Control panel traffic between client and server as JSON text inside
 * FrameworkControlPayload. On the client, the query and edit helpers build an action message and
 * pass it to send. send stamps protocol 6 and a rising request number, hands the message to the
 * installed sender, and returns that number, or -1 when sending is unavailable. On the server,
 * receiveServer parses the message, throttles each player, and decodes it into a PanelRequest. It
 * then either streams a chunked snapshot or applies one mutation through FrameworkControl, and
 * every failure becomes a reply carrying an error key. The sender and receiver hooks are static
 * and stay inert until platform code installs them, and LAST_QUERY holds per-player throttle state
 * until clear or forget.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;
import com.garvelia.tensura_framework_control.validation.LinkServerSmoke;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class FrameworkControlNetwork {
	/**
	 * Server-to-client sender; while it is null, deliver returns false and snapshot sends nothing.
	 */
	private static BiConsumer<ServerPlayer, FrameworkControlPayload> toPlayer;
	/**
	 * Client-to-server sender; until it is set, available() is false and every send helper returns
	 * -1.
	 */
	private static Consumer<FrameworkControlPayload> toServer;
	/**
	 * Defaults to false, so the client cannot send until a real check is installed.
	 */
	private static BooleanSupplier clientAvailability = () -> false;
	/**
	 * Defaults to a no-op, so payloads that arrive before a receiver is registered are dropped.
	 */
	private static Consumer<FrameworkControlPayload> clientReceiver = ignored -> {};
	/**
	 * Last accepted request time per player, from System.nanoTime, used by the 250 ms throttle. It
	 * is a plain HashMap with no synchronization, and entries stay until forget or clear.
	 */
	private static final Map<UUID, Long> LAST_QUERY = new HashMap<>();
	/**
	 * One id shared by all parts of a single snapshot, incremented once per snapshot across all
	 * players.
	 */
	private static long serial;
	/**
	 * Client request counter; the first real request gets 1, leaving 0 for unsolicited snapshots
	 * and -1 for unsent calls.
	 */
	private static long requestSerial;

	private FrameworkControlNetwork() {
	}

	public static void serverSender(BiConsumer<ServerPlayer, FrameworkControlPayload> sender) {
		toPlayer = sender;
	}

	public static void clientSender(Consumer<FrameworkControlPayload> sender) {
		toServer = sender;
	}

	public static void clientAvailability(BooleanSupplier available) {
		clientAvailability = available;
	}

	public static boolean available() {
		// Both a sender and a true availability check are required.
		return toServer != null && clientAvailability.getAsBoolean();
	}

	public static void clientReceiver(Consumer<FrameworkControlPayload> receiver) {
		clientReceiver = receiver;
	}

	public static void receiveClient(FrameworkControlPayload payload) {
		clientReceiver.accept(payload);
	}

	public static void clear() {
		// Drops every throttle timestamp, so each player's next request is accepted at once.
		LAST_QUERY.clear();
	}

	public static void forget(UUID player) {
		LAST_QUERY.remove(player);
	}

	public static long query() {
		var message = new JsonObject();
		message.addProperty("action", "query");
		return send(message);
	}

	/**
	 * A null value sends reset:true instead of a value property. The revision is passed through
	 * unchanged to FrameworkControl.edit on the server.
	 */
	public static long edit(long revision, String entry, String field, Double value) {
		var message = new JsonObject();
		message.addProperty("action", "edit");
		message.addProperty("revision", revision);
		message.addProperty("entry", entry);
		message.addProperty("field", field);
		if (value == null) {
			message.addProperty("reset", true);
		} else {
			message.addProperty("value", value);
		}
		return send(message);
	}

	/**
	 * kind, operation and skill are sent as given and reach FrameworkControl.editRaceSkill
	 * unchanged.
	 */
	public static long editRaceSkill(long revision, String entry, String kind, String operation, String skill) {
		var message = new JsonObject();
		message.addProperty("action", "race_skill");
		message.addProperty("revision", revision);
		message.addProperty("entry", entry);
		message.addProperty("kind", kind);
		message.addProperty("operation", operation);
		message.addProperty("skill", skill);
		return send(message);
	}

	public static long resetRaceSkills(long revision, String entry) {
		var message = new JsonObject();
		message.addProperty("action", "race_skills_reset");
		message.addProperty("revision", revision);
		message.addProperty("entry", entry);
		return send(message);
	}

	/**
	 * Same shape as editRaceSkill, but routed by the server to FrameworkControl.editMobSkill.
	 */
	public static long editMobSkill(long revision, String entry, String kind, String operation, String skill) {
		var message = new JsonObject();
		message.addProperty("action", "mob_skill");
		message.addProperty("revision", revision);
		message.addProperty("entry", entry);
		message.addProperty("kind", kind);
		message.addProperty("operation", operation);
		message.addProperty("skill", skill);
		return send(message);
	}

	public static long resetMobSkills(long revision, String entry) {
		var message = new JsonObject();
		message.addProperty("action", "mob_skills_reset");
		message.addProperty("revision", revision);
		message.addProperty("entry", entry);
		return send(message);
	}

	/**
	 * protocol and request are added after the caller's fields, so they overwrite any same-named
	 * property.
	 */
	private static long send(JsonObject message) {
		if (!available()) {
			return -1;
		}
		// The counter moves only after the availability check, so calls that return -1 use up no
		// number: two sends in a row return 1 and then 2.
		var request = ++requestSerial;
		message.addProperty("protocol", ProtocolJson.VERSION);
		message.addProperty("request", request);
		toServer.accept(new FrameworkControlPayload(message.toString()));
		return request;
	}

	public static void receiveServer(ServerPlayer player, FrameworkControlPayload payload) {
		// Stays 0 if parsing fails, so the error reply still has a request id to echo.
		var requestId = 0L;
		try {
			var json = ProtocolJson.object(payload.json(), 2048);
			try {
				// A missing or malformed request field is ignored here so the error path can still
				// reply; negative ids are clamped to 0.
				requestId = Math.max(0L, ProtocolJson.integer(json, "request"));
			} catch (RuntimeException ignored) {
			}
			// At most one request per player every 250 ms.
			var now = System.nanoTime();
			// The timestamp is stored before decoding, so malformed or rejected requests also fill
			// the window, while a busy rejection does not refresh it. For example, with a request
			// at t, one at t+100 ms is rejected and one at t+260 ms is accepted.
			var last = LAST_QUERY.get(player.getUUID());
			if (last != null && now - last < 250_000_000L) {
				throw new IllegalArgumentException("tensura_framework_control.error.busy");
			}
			LAST_QUERY.put(player.getUUID(), now);
			var request = PanelRequest.decode(json);
			// Queries skip the permission level and are answered with a snapshot tagged with their
			// own request id.
			if (request.action().equals("query")) {
				snapshot(player, true, request.request());
				return;
			}
			// Only two levels reach the rule code: 2 when the player has permission level 2,
			// otherwise 0.
			var permission = player.hasPermissions(2) ? 2 : 0;
			request.dispatchMutation(permission, mutation -> {
				var actor = player.getGameProfile().getName();
				switch (mutation.action()) {
					case "race_skill" -> FrameworkControl.editRaceSkill(permission, mutation.revision(), mutation.entry(),
							mutation.kind(), mutation.operation(), mutation.skill(), actor);
					case "race_skills_reset" -> FrameworkControl.resetRaceSkills(permission, mutation.revision(), mutation.entry(), actor);
					case "mob_skill" -> FrameworkControl.editMobSkill(permission, mutation.revision(), mutation.entry(),
							mutation.kind(), mutation.operation(), mutation.skill(), actor);
					case "mob_skills_reset" -> FrameworkControl.resetMobSkills(permission, mutation.revision(), mutation.entry(), actor);
					case "edit" -> FrameworkControl.edit(permission, mutation.revision(), mutation.entry(), mutation.field(), mutation.value(), actor);
					// An unknown action ends in the catch block and is reported as
					// invalid_request.
					default -> throw new IllegalArgumentException("Unknown mutation");
				}
			});
			// The success reply carries the rules revision read after the mutation.
			var response = response(request.request());
			response.addProperty("saved", FrameworkControl.rules().revision());
			deliver(player, response);
			if (Boolean.getBoolean("tensura_framework_control.link.smoke")) {
				LinkServerSmoke.edited(player);
			}
			if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) {
				ConcurrentServerSmoke.edited(player);
			}
		} catch (Exception exception) {
			// Known error keys pass through unchanged. Any other message, including a null one
			// turned into "", is replaced by a generic key.
			var message = Objects.toString(exception.getMessage(), "");
			if (!Set.of("tensura_framework_control.error.permission", "tensura_framework_control.error.revision",
					"tensura_framework_control.error.busy", "tensura_framework_control.error.protocol").contains(message)) {
				message = exception instanceof IOException
						? "tensura_framework_control.error.save_failure"
						: "tensura_framework_control.error.invalid_request";
			}
			var response = response(requestId);
			response.addProperty("error", message);
			if (exception instanceof IOException) {
				FrameworkControl.LOG.warn("Framework Control could not save a rule change", exception);
			}
			deliver(player, response);
			if (Boolean.getBoolean("tensura_framework_control.link.smoke")) {
				LinkServerSmoke.rejected(player, exception.getMessage());
			}
			if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) {
				ConcurrentServerSmoke.rejected(player, exception.getMessage());
			}
		}
	}

	/**
	 * Used for pushes that answer no request, so the parts carry request 0.
	 */
	public static void snapshot(ServerPlayer player, boolean open) {
		snapshot(player, open, 0);
	}

	/**
	 * Forwards a test barrier to one player. It requires exactly one of the concurrent and link
	 * keys, with that key's system property set, and it throws if delivery fails.
	 */
	public static void validationMessage(ServerPlayer player, String message) {
		var json = ProtocolJson.object(message, 1024);
		ProtocolJson.version(json);
		if (json.has("concurrent") && !json.has("link")
				&& Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) {
			ProtocolJson.text(json, "concurrent", 16);
		} else if (json.has("link") && !json.has("concurrent")
				&& Boolean.getBoolean("tensura_framework_control.link.smoke")) {
			ProtocolJson.fields(json, Set.of("protocol", "link", "revision"));
			// A link barrier must be ready or race_ready and carry a non-negative revision.
			if (!Set.of("ready", "race_ready").contains(ProtocolJson.text(json, "link", 16))
					|| ProtocolJson.integer(json, "revision") < 0) {
				throw new IllegalArgumentException("Invalid link baseline barrier");
			}
		} else {
			// Reached when both keys or neither are present, or when the matching property is off.
			throw new IllegalStateException("Validation messages are disabled for this test");
		}
		if (!deliver(player, json)) {
			throw new IllegalStateException("Validation participant could not receive its barrier");
		}
	}

	private static JsonObject response(long request) {
		var response = new JsonObject();
		response.addProperty("protocol", ProtocolJson.VERSION);
		response.addProperty("request", request);
		return response;
	}

	/**
	 * Returns false when no sender is installed or the sender throws a RuntimeException; callers
	 * use false to stop sending more.
	 */
	private static boolean deliver(ServerPlayer player, JsonObject response) {
		if (toPlayer == null) {
			return false;
		}
		try {
			toPlayer.accept(player, new FrameworkControlPayload(response.toString()));
			return true;
		} catch (RuntimeException exception) {
			FrameworkControl.LOG.debug("Framework Control panel delivery stopped for {}",
					player.getUUID(), exception);
			return false;
		}
	}

	/**
	 * Does nothing without a sender or a running server. The snapshot is built lazily inside the
	 * supplier, and canEdit reflects permission level 2 at build time.
	 */
	private static void snapshot(ServerPlayer player, boolean open, long request) {
		if (toPlayer == null || FrameworkControl.server() == null) {
			return;
		}
		SnapshotDelivery.send(
				() -> PanelSnapshot.encode(new PanelSnapshot(FrameworkControl.rules(), player.hasPermissions(2),
						Catalog.build(FrameworkControl.server()))),
				parts -> {
					var total = parts.size();
					// Every part of one snapshot shares the id, total, open flag and request. With
					// 3 parts, index runs 0 to 2 with total 3, and sending stops at the first
					// failed delivery.
					var id = ++serial;
					for (int index = 0; index < total; index++) {
						var message = response(request);
						message.addProperty("id", id);
						message.addProperty("index", index);
						message.addProperty("total", total);
						message.addProperty("open", open);
						message.addProperty("data", parts.get(index));
						if (!deliver(player, message)) {
							return;
						}
					}
				},
				exception -> {
					FrameworkControl.LOG.warn("Could not prepare Framework Control catalog for {}; leaving the player connected",
							player.getUUID(), exception);
					// On a build failure the player gets a catalog_failure reply and stays
					// connected.
					var message = response(request);
					message.addProperty("error", "tensura_framework_control.error.catalog_failure");
					deliver(player, message);
				});
	}

}
