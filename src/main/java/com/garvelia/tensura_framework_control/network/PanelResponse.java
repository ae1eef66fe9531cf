/*
 * Turns a JSON panel response into one of three shapes: an error, a save acknowledgement, or one
 * chunk of a snapshot. The shape is chosen by the "error" key first, then "saved", otherwise a
 * chunk; fields a shape does not use are null, 0 or false. Chunk fields are bounded by
 * SnapshotAssembler's chunk count and size limits.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;

import java.util.Set;

public record PanelResponse(long request, String error, Long saved, Long id, int total, int index,
							String data, boolean open) {
	public static PanelResponse decode(String json) {
		JsonObject object = ProtocolJson.object(json, 30000);
		ProtocolJson.version(object);
		long request = ProtocolJson.integer(object, "request");
		// Request 0 passes this check, but a save acknowledgement rejects it.
		if (request < 0)
			throw new IllegalArgumentException("Invalid response request ID");
		if (object.has("error")) {
			ProtocolJson.fields(object, Set.of("protocol", "request", "error"));
			return new PanelResponse(request, ProtocolJson.text(object, "error", 512), null, null, 0, 0, null, false);
		}
		if (object.has("saved")) {
			ProtocolJson.fields(object, Set.of("protocol", "request", "saved"));
			long revision = ProtocolJson.integer(object, "saved");
			if (request == 0 || revision < 0)
				throw new IllegalArgumentException("Invalid save acknowledgement");
			return new PanelResponse(request, null, revision, null, 0, 0, null, false);
		}
		ProtocolJson.fields(object, Set.of("protocol", "request", "id", "total", "index", "data", "open"));
		long id = ProtocolJson.integer(object, "id");
		// toIntExact throws ArithmeticException for counts outside int range before the range
		// checks run.
		int total = Math.toIntExact(ProtocolJson.integer(object, "total"));
		int index = Math.toIntExact(ProtocolJson.integer(object, "index"));
		// data must be a JSON string; a number or object here is rejected even though other fields
		// are read leniently.
		if (!object.has("data") || !object.get("data").isJsonPrimitive()
				|| !object.getAsJsonPrimitive("data").isString())
			throw new IllegalArgumentException("Invalid snapshot data");
		String data = object.get("data").getAsString();
		// index must lie in 0 to total minus 1, e.g. total 3 accepts index 0, 1 or 2 and rejects
		// 3.
		if (id < 0 || total < 1 || total > SnapshotAssembler.MAX_CHUNKS || index < 0 || index >= total
				|| data.length() > SnapshotAssembler.CHUNK_SIZE)
			throw new IllegalArgumentException("Invalid snapshot chunk");
		return new PanelResponse(request, null, null, id, total, index, data, ProtocolJson.bool(object, "open"));
	}
}
