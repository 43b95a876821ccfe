package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender: the mod sends no packets, so it has no members. */
public interface PacketSender {
}
