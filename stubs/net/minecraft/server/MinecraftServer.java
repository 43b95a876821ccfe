package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

/** Stand-in for Minecraft's MinecraftServer: its scoreboard and player list. */
public abstract class MinecraftServer {
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final PlayerList playerList = new PlayerList();

    public ServerScoreboard getScoreboard() { return scoreboard; }
    public PlayerList getPlayerList() { return playerList; }
}
