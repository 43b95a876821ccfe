package net.minecraft.world.item;

/** Stand-in for Minecraft's Items: the items that the mod and the console name. */
public class Items {
    public static final Item AIR = new Item("air");
    public static final Item CARVED_PUMPKIN = new Item("carved_pumpkin");
}
