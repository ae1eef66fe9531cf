/*
 * Wraps a single JSON string as a custom packet payload under the worldgen_v1 channel id.
 */
package com.garvelia.tensura_framework_control.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carrier for bounded world-generation directory messages. */
public record WorldgenPayload(String json) implements CustomPacketPayload {
    public static final Type<WorldgenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_framework_control", "worldgen_v1"));
    /**
     * Both directions use the same 30000 limit; writeUtf and readUtf reject longer strings rather
     * than truncating them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldgenPayload> CODEC = StreamCodec.of(
            (buffer, value) -> buffer.writeUtf(value.json, 30000),
            buffer -> new WorldgenPayload(buffer.readUtf(30000)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
