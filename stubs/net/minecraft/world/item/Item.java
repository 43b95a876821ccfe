package net.minecraft.world.item;

/** Stand-in for Minecraft's Item: an item is its registry name. */
public record Item(String name) {
}
