/*
 * Hides a player's name tag while a carved pumpkin is on their head by moving them into a
 * per-player team whose name-tag visibility is NEVER, and moves them back when the pumpkin comes
 * off. A handler at the end of each server tick compares every player's head slot with the copy
 * stored on the previous tick, so the equip and unequip paths run only on the change. The set of
 * tracked pumpkin players and the map of saved original team names are shared with the scoreboard
 * mixins through the public static methods. The original-team map is merged in from a JSON file at
 * start-up and rewritten on equip, unequip and setOriginalTeamName. Team changes made here run
 * inside withTeamChangeAllowed, so the mixins let them through.
 */
package ru.lanraria;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

import org.slf4j.Logger;

public class LanraRiaMod implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final String PUMPKIN_TEAM_PREFIX = "pumpkin_";

    /**
     * Names of players this class has moved into a pumpkin team. The set is held only in memory
     * and a player is dropped on disconnect, so the tick check starts tracking them again.
     */
    private static final Set<String> pumpkinPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Player name to the team they held before the pumpkin, where an empty string means no team or
     * none known.
     */
    private static final Map<String, String> originalTeams = new ConcurrentHashMap<>();
    /**
     * Copy of each player's head slot from the last tick. A missing entry counts as not a pumpkin,
     * so a player who joins already wearing one triggers the equip path on their first tick.
     */
    private static final Map<String, ItemStack> lastHelmet = new ConcurrentHashMap<>();

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson builds a HashMap of strings rather than a raw
     * map.
     */
    private static final Type STATE_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();
    /**
     * Assigned in onInitialize before loadState, and loadState and saveState both rely on it being
     * set.
     */
    private static Path stateFile;

    /** When true, mixin allows real team membership changes for pumpkin players */
    public static final ThreadLocal<Boolean> ALLOW_TEAM_CHANGE = ThreadLocal.withInitial(() -> false);

    @Override
    public void onInitialize() {
        System.out.println("[LanraRia] INIT START");

        // Any exception here is printed and swallowed, so a failure before the handlers are
        // registered leaves the mod loaded but inactive.
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir().resolve("lanraria");
            Files.createDirectories(configDir);
            stateFile = configDir.resolve("state.json");
            // Must come after stateFile is assigned.
            loadState();

            LOGGER.info("LanraRia initialized - watching for pumpkin hats");

            // ===== Каждый тик: проверяем надета ли тыква =====
            ServerTickEvents.END_SERVER_TICK.register(server -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    checkHelmet(server, player);
                }
            });

            // ===== Join: если игрок заходит уже с тыквой (перезаход) =====
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
                ServerPlayer player = handler.getPlayer();
                String name = player.getScoreboardName();
                // Clearing the entry makes the next tick see no previous helmet for this player.
                lastHelmet.remove(name);

                // Если игрок уже в pumpkin-команде (например, после краша),
                // а тыквы на нём нет — возвращаем его в исходную команду
                Scoreboard sb = server.getScoreboard();
                PlayerTeam pumpkinTeam = findPumpkinTeamForPlayer(sb, name);
                if (pumpkinTeam != null) {
                    ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
                    // If the pumpkin is still worn nothing happens here, and the first tick then
                    // calls onPumpkinEquipped, which finds this team and only starts tracking.
                    if (!helmet.is(Items.CARVED_PUMPKIN)) {
                        LOGGER.warn("{} is on pumpkin team without pumpkin - restoring", name);
                        restorePlayer(server, player, name, pumpkinTeam);
                    }
                }
                LOGGER.debug("Player joined: {}", name);
            });

            // ===== Disconnect: очищаем =====
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
                String name = handler.getPlayer().getScoreboardName();
                // Tracking ends but the team membership and the saved original stay, so the join
                // handler and the equip path deal with them on the next login.
                pumpkinPlayers.remove(name);
                lastHelmet.remove(name);
            });

            System.out.println("[LanraRia] INIT DONE");
        } catch (Exception e) {
            System.out.println("[LanraRia] INIT FAILED: " + e);
            e.printStackTrace();
        }
    }

    // ===== Восстановление при заходе: убираем из pumpkin-команды и возвращаем на original =====

    private static void restorePlayer(MinecraftServer server, ServerPlayer player, String name, PlayerTeam pumpkinTeam) {
        // The saved original is only read here; the entry stays in originalTeams and the state
        // file is not rewritten.
        String original = originalTeams.get(name);
        LOGGER.info("Restoring {} from pumpkin team — original='{}'", name, original);
        if (original != null && !original.isEmpty()) {
            // If the original team no longer exists, the player is only taken out of the pumpkin
            // team.
            PlayerTeam originalTeam = findTeamByName(server.getScoreboard(), original);
            withTeamChangeAllowed(() -> {
                server.getScoreboard().removePlayerFromTeam(name, pumpkinTeam);
                if (originalTeam != null) {
                    server.getScoreboard().addPlayerToTeam(name, originalTeam);
                }
                // The pumpkin team is deleted once the player has left it.
                server.getScoreboard().removePlayerTeam(pumpkinTeam);
            });
        } else {
            // original нет/не сохранён — просто убираем из pumpkin и удаляем команду
            withTeamChangeAllowed(() -> {
                server.getScoreboard().removePlayerFromTeam(name, pumpkinTeam);
                server.getScoreboard().removePlayerTeam(pumpkinTeam);
            });
        }
    }

    // ===== Проверяем шлем каждый тик =====

    private static void checkHelmet(MinecraftServer server, ServerPlayer player) {
        String name = player.getScoreboardName();
        ItemStack current = player.getItemBySlot(EquipmentSlot.HEAD);
        // A copy is stored so later changes to the live stack cannot alter the comparison, and put
        // returns the previous copy, or null on the first tick.
        ItemStack previous = lastHelmet.put(name, current.copy());

        boolean nowPumpkin = current.is(Items.CARVED_PUMPKIN);
        boolean wasPumpkin = previous != null && previous.is(Items.CARVED_PUMPKIN);

        // With the head slot air, pumpkin, pumpkin over three ticks, only the second tick sees
        // nowPumpkin true and wasPumpkin false, so the equip path runs once.
        if (nowPumpkin && !wasPumpkin) {
            // Только что надел тыкву
            LOGGER.info("{} equipped a pumpkin - hiding nametag", name);
            onPumpkinEquipped(server, player, name);
        } else if (!nowPumpkin && wasPumpkin && pumpkinPlayers.contains(name)) {
            // Только что снял тыкву
            LOGGER.info("{} removed pumpkin - restoring nametag", name);
            // Only players the equip path is tracking are restored.
            onPumpkinUnequipped(server, player, name);
        }
    }

    // ===== Надел тыкву: переносим в pumpkin-команду =====

    private static void onPumpkinEquipped(MinecraftServer server, ServerPlayer player, String name) {
        // Stops the move from happening twice for a player who is already tracked.
        if (pumpkinPlayers.contains(name)) return;

        Scoreboard sb = server.getScoreboard();

        // Проверяем: уже в pumpkin-команде? (перезаход с тыквой)
        if (findPumpkinTeamForPlayer(sb, name) != null) {
            // The player is already in a pumpkin team, for example after reconnecting with the
            // pumpkin on, so an original loaded from the state file is kept and is set to an empty
            // string only when none is known.
            LOGGER.info("{} already on pumpkin team — just tracking", name);
            pumpkinPlayers.add(name);
            if (!originalTeams.containsKey(name)) originalTeams.put(name, "");
            return;
        }

        // Запоминаем текущую команду
        PlayerTeam currentTeam = sb.getPlayersTeam(name);
        // The check above ruled out a pumpkin-prefixed team, so ScoreboardMixin leaves this result
        // unchanged and it is the player's real team.
        String original = currentTeam != null ? currentTeam.getName() : null;

        LOGGER.info("Equip {} — current='{}', pumpkin_team='{}'", name, original, PUMPKIN_TEAM_PREFIX + sanitize(name));

        // sanitize drops characters outside letters, digits and underscore, so "Steve.Jr" gives
        // the team "pumpkin_SteveJr".
        String pumpkinName = PUMPKIN_TEAM_PREFIX + sanitize(name);
        PlayerTeam existing = findTeamByName(sb, pumpkinName);

        // Everything in the lambda runs with ALLOW_TEAM_CHANGE set on this thread.
        withTeamChangeAllowed(() -> {
            PlayerTeam pumpkinTeam = existing != null ? existing : sb.addPlayerTeam(pumpkinName);
            if (currentTeam != null) {
                // The player's prefix, suffix, colour and other team rules carry over, so only the
                // name tag changes; visibility is then forced to NEVER.
                copyTeamSettings(currentTeam, pumpkinTeam);
                sb.removePlayerFromTeam(name, currentTeam);
            }
            pumpkinTeam.setNameTagVisibility(Team.Visibility.NEVER);
            sb.addPlayerToTeam(name, pumpkinTeam);
        });

        // Tracking and the saved original are set only after the move, and an empty string records
        // that there was no team.
        pumpkinPlayers.add(name);
        originalTeams.put(name, original != null ? original : "");
        saveState();
    }

    // ===== Снял тыкву: возвращаем в original =====

    private static void onPumpkinUnequipped(MinecraftServer server, ServerPlayer player, String name) {
        if (!pumpkinPlayers.contains(name)) return;

        // Removed before the team changes, so getOriginalTeamName returns null from here on, and
        // the removal is saved at the end.
        String original = originalTeams.remove(name);
        Scoreboard sb = server.getScoreboard();

        String pumpkinName = PUMPKIN_TEAM_PREFIX + sanitize(name);

        LOGGER.info("Unequip {} — original='{}', pumpkin='{}'", name, original, pumpkinName);

        withTeamChangeAllowed(() -> {
            // Found by the name built from the player's name, not by membership as in
            // findPumpkinTeamForPlayer.
            PlayerTeam pumpkinTeam = findTeamByName(sb, pumpkinName);

            if (pumpkinTeam != null) {
                sb.removePlayerFromTeam(name, pumpkinTeam);
            } else {
                LOGGER.warn("Pumpkin team {} not found — may have been deleted externally", pumpkinName);
            }

            // Возвращаем в original
            if (original != null && !original.isEmpty()) {
                // With no saved original, or an empty one, the player ends up with no team.
                PlayerTeam originalTeam = findTeamByName(sb, original);
                if (originalTeam != null) {
                    boolean ok = sb.addPlayerToTeam(name, originalTeam);
                    LOGGER.info("Moved {} back to '{}': {}", name, original, ok);
                } else {
                    LOGGER.warn("Original team '{}' not found for {} — team was likely deleted", original, name);
                }
            }

            if (pumpkinTeam != null) {
                // The pumpkin team is deleted only after the player has been put back.
                sb.removePlayerTeam(pumpkinTeam);
            }
        });

        // The player is still tracked while the lambda runs; the mixins let these changes through
        // only because ALLOW_TEAM_CHANGE is set.
        pumpkinPlayers.remove(name);
        saveState();
    }

    // ===== Persistence =====

    private static void loadState() {
        // No file means there is no saved state yet.
        if (!Files.exists(stateFile)) return;
        try (Reader reader = Files.newBufferedReader(stateFile)) {
            // Gson returns null when the file holds no JSON value, which the null check covers.
            Map<String, String> loaded = GSON.fromJson(reader, STATE_TYPE);
            if (loaded != null) {
                // Loaded entries are merged into the map, not replacing it. An IOException or a JSON
                // syntax error leaves the map as it is.
                originalTeams.putAll(loaded);
                LOGGER.info("Loaded {} saved pumpkin states from {}", loaded.size(), stateFile);
            }
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load state file", e);
        }
    }

    private static void saveState() {
        // Gson serialises a plain copy, so changes to the concurrent map during the write do not
        // reach the file.
        Map<String, String> snapshot = new HashMap<>(originalTeams);
        try {
            Files.createDirectories(stateFile.getParent());
            // The file is truncated and rewritten in full on each save.
            try (Writer writer = Files.newBufferedWriter(stateFile)) {
                GSON.toJson(snapshot, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save state file", e);
        }
    }

    // ===== Mixin API =====

    public static void withTeamChangeAllowed(Runnable action) {
        ALLOW_TEAM_CHANGE.set(true);
        // The finally block resets the flag even if the action throws; a nested call sets it to
        // false when the inner call ends.
        try { action.run(); } finally { ALLOW_TEAM_CHANGE.set(false); }
    }

    public static boolean isPumpkinPlayerByName(String playerName) {
        return pumpkinPlayers.contains(playerName);
    }

    public static String getOriginalTeamName(String playerName) {
        String name = originalTeams.get(playerName);
        // An empty string is turned into null, so callers see "no team" and "not known" the same
        // way.
        return name != null && !name.isEmpty() ? name : null;
    }

    public static void setOriginalTeamName(String playerName, String teamName) {
        // A null team name removes the entry, and each call rewrites the state file.
        if (teamName == null) originalTeams.remove(playerName);
        else originalTeams.put(playerName, teamName);
        saveState();
    }

    // ===== Helpers =====

    public static PlayerTeam findTeamByName(Scoreboard sb, String name) {
        // Linear scan by exact name; returns null when no team matches.
        for (PlayerTeam t : sb.getPlayerTeams()) {
            if (t.getName().equals(name)) return t;
        }
        return null;
    }

    private static PlayerTeam findPumpkinTeamForPlayer(Scoreboard sb, String playerName) {
        for (PlayerTeam t : sb.getPlayerTeams()) {
            // Returns the first pumpkin-prefixed team that lists the player, whatever its suffix.
            if (t.getName().startsWith(PUMPKIN_TEAM_PREFIX) && t.getPlayers().contains(playerName)) {
                return t;
            }
        }
        return null;
    }

    private static void copyTeamSettings(PlayerTeam from, PlayerTeam to) {
        // Name-tag visibility is not copied here, because onPumpkinEquipped sets it to NEVER
        // afterwards.
        to.setPlayerPrefix(from.getPlayerPrefix());
        to.setPlayerSuffix(from.getPlayerSuffix());
        to.setColor(from.getColor());
        to.setDeathMessageVisibility(from.getDeathMessageVisibility());
        to.setCollisionRule(from.getCollisionRule());
        to.setAllowFriendlyFire(from.isAllowFriendlyFire());
        to.setSeeFriendlyInvisibles(from.canSeeFriendlyInvisibles());
    }

    private static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9_]", "");
    }
}
