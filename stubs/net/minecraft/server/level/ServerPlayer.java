/*
 * A player is just a name plus items by slot, starting empty.
 */
package net.minecraft.server.level;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's ServerPlayer: a name and what is in each slot. */
public class ServerPlayer {
    private final String name;
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    public ServerPlayer(String name) { this.name = name; }

    public String getScoreboardName() { return name; }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return slots.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { slots.put(slot, stack); }
}
