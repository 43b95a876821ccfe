/*
 * Replaces the real server with a console loop: each non-empty line other than stop runs one
 * command from a small made-up set (join, leave, item, list, team), then fires the end-of-tick
 * event once, where Minecraft's server ticks on a clock. Runtime exceptions from a command are
 * printed, and the loop goes on.
 */
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Stand-in for Minecraft's dedicated server: a console that reads one command a line from standard
 * input until "stop" or the end of input, and runs one server tick after each.
 */
public class DedicatedServer extends MinecraftServer {
    /** Players who ever joined, so one who comes back is the same player, wearing what they wore. */
    private final Map<String, ServerPlayer> players = new HashMap<>();

    public void runServer() throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String command = line.trim();
            if (command.equals("stop")) break;
            if (command.isEmpty()) continue;
            try {
                runCommand(command);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Incomplete command: " + command);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        }
    }

    private void runCommand(String command) {
        String[] a = command.split("\\s+");
        ServerScoreboard scoreboard = getScoreboard();
        switch (a[0]) {
            case "join" -> {
                ServerPlayer player = players.computeIfAbsent(a[1], ServerPlayer::new);
                if (getPlayerList().getPlayers().contains(player)) throw new IllegalStateException(a[1] + " is already online");
                getPlayerList().getPlayers().add(player);
                // Listeners get null as the packet sender here, unlike Fabric, which passes a real
                // one.
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, this);
                System.out.println(a[1] + " joined the game");
            }
            case "leave" -> {
                ServerPlayer player = online(a[1]);
                // The disconnect event fires before the player leaves the list, so listeners still
                // find them online.
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), this);
                getPlayerList().getPlayers().remove(player);
                System.out.println(a[1] + " left the game");
            }
            case "item" -> {
                if (!command.matches("item replace entity \\S+ armor\\.head with \\S+")) {
                    throw new IllegalArgumentException("usage: item replace entity <player> armor.head with <item>");
                }
                online(a[3]).setItemSlot(EquipmentSlot.HEAD, new ItemStack(new Item(a[6])));
                System.out.println("Replaced armor.head of " + a[3] + " with " + a[6]);
            }
            case "list" -> getPlayerList().getPlayers().forEach(p -> {
                PlayerTeam team = scoreboard.getPlayersTeam(p.getScoreboardName());
                System.out.println(p.getScoreboardName() + " team=" + (team == null ? "none" : team.getName())
                        + " head=" + p.getItemBySlot(EquipmentSlot.HEAD));
            });
            case "team" -> System.out.println(switch (a[1]) {
                case "add" -> "Created team " + scoreboard.addPlayerTeam(a[2]).getName();
                case "remove" -> {
                    scoreboard.removePlayerTeam(team(a[2]));
                    yield "Removed team " + a[2];
                }
                case "join" -> (scoreboard.addPlayerToTeam(a[3], team(a[2])) ? "Added " : "Could not add ") + a[3] + " to team " + a[2];
                case "leave" -> {
                    PlayerTeam team = scoreboard.getPlayersTeam(a[2]);
                    if (team == null) throw new IllegalStateException(a[2] + " is not on a team");
                    scoreboard.removePlayerFromTeam(a[2], team);
                    yield "Removed " + a[2] + " from team " + team.getName();
                }
                case "modify" -> {
                    switch (a[3]) {
                        case "color" -> team(a[2]).setColor(a[4]);
                        case "prefix" -> team(a[2]).setPlayerPrefix(a[4]);
                        default -> throw new IllegalArgumentException("unknown team option: " + a[3]);
                    }
                    yield "Set " + a[3] + " of team " + a[2] + " to " + a[4];
                }
                case "list" -> scoreboard.getPlayerTeams().stream().map(String::valueOf).reduce("Teams:", (s, t) -> s + "\n" + t);
                default -> throw new IllegalArgumentException("unknown team command: " + a[1]);
            });
            default -> throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    private ServerPlayer online(String name) {
        return getPlayerList().getPlayers().stream().filter(p -> p.getScoreboardName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private PlayerTeam team(String name) {
        return getScoreboard().getPlayerTeams().stream().filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown team: " + name));
    }
}
