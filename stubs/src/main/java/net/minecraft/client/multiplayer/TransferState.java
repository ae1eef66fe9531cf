// Stand-in for Minecraft's net.minecraft.client.multiplayer.TransferState: data carried over a server transfer (unused here).
package net.minecraft.client.multiplayer;

public record TransferState() {}
