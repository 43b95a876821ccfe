package net.minecraft.world.scores;

/** Stand-in for Minecraft's Team: only the setting types that the mod uses. */
public abstract class Team {
    /**
     * Minecraft also has the two team-based options here, which this stub lacks.
     */
    public enum Visibility { ALWAYS, NEVER }

    public enum CollisionRule { ALWAYS, NEVER }
}
