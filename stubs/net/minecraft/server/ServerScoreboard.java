package net.minecraft.server;

import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Stand-in for Minecraft's ServerScoreboard: declares the team changes that ServerScoreboardMixin targets. */
public class ServerScoreboard extends Scoreboard {
    /**
     * Only calls on; Minecraft's also sends the change to players.
     */
    @Override
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) { return super.addPlayerToTeam(playerName, team); }

    @Override
    public void removePlayerFromTeam(String playerName, PlayerTeam team) { super.removePlayerFromTeam(playerName, team); }
}
