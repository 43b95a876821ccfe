package net.minecraft.world.item;

/** Stand-in for Minecraft's ItemStack: one item, no count or tags. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);
    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public boolean is(Item item) { return this.item.equals(item); }
    public ItemStack copy() { return new ItemStack(item); }

    @Override
    public String toString() { return item.name(); }
}
