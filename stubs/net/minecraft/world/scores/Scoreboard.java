package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's Scoreboard: teams by name and each player's one team. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teamsByName.put(name, team);
        return team;
    }

    /** The team's players are left with no team. */
    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        team.getPlayers().forEach(teamsByPlayer::remove);
    }

    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }

    public PlayerTeam getPlayersTeam(String playerName) { return teamsByPlayer.get(playerName); }

    /** A player on another team leaves it first. */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        // Minecraft's leaves the old team by calling removePlayerFromTeam; this stub skips that
        // call.
        PlayerTeam old = teamsByPlayer.put(playerName, team);
        if (old != null) old.getPlayers().remove(playerName);
        return team.getPlayers().add(playerName);
    }

    /** A player who is not on that team stays as they are. */
    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (teamsByPlayer.remove(playerName, team)) team.getPlayers().remove(playerName);
    }
}
