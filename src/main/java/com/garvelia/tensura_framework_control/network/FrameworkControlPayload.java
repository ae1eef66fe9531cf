/*
 * Wraps one JSON string as a custom packet under the panel_v6 id, which is the only type this
 * record reports.
 */
package com.garvelia.tensura_framework_control.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FrameworkControlPayload(String json) implements CustomPacketPayload {
	public static final Type<FrameworkControlPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("tensura_framework_control", "panel_v6"));
	/**
	 * The 30000 limit is passed to both writeUtf and readUtf, so longer text cannot cross the wire
	 * either way.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FrameworkControlPayload> CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeUtf(payload.json(), 30000),
			buffer -> new FrameworkControlPayload(buffer.readUtf(30000)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
