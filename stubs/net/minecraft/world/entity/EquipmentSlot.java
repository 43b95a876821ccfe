package net.minecraft.world.entity;

/** Stand-in for Minecraft's EquipmentSlot: the head slot only. */
public enum EquipmentSlot { HEAD }
