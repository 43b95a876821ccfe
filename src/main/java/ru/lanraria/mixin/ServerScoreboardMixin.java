package ru.lanraria.mixin;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.lanraria.LanraRiaMod;

/**
 * Перехватывает реальные изменения команд в ServerScoreboard.
 * Мод сам ставит ALLOW_TEAM_CHANGE.set(true) во время смены pumpkin-команд.
 */
@Mixin(ServerScoreboard.class)
public class ServerScoreboardMixin {

    @Inject(method = "addPlayerToTeam", at = @At("HEAD"), cancellable = true)
    private void interceptAddToTeam(String playerName, PlayerTeam team, CallbackInfoReturnable<Boolean> cir) {
        // Changes the mod makes itself pass through unchanged, as do moves into pumpkin teams.
        if (LanraRiaMod.ALLOW_TEAM_CHANGE.get()) return;
        if (team.getName().startsWith(LanraRiaMod.PUMPKIN_TEAM_PREFIX)) return;
        if (LanraRiaMod.isPumpkinPlayerByName(playerName)) {
            // Joining another team while hidden is refused but recorded, so the player lands on
            // that team when the pumpkin comes off.
            LanraRiaMod.setOriginalTeamName(playerName, team.getName());
            cir.setReturnValue(false);
        }
    }

    /**
     * Leaving the original team is cancelled, so the player stays on the pumpkin team; it only
     * clears the saved original, so unequipping then leaves the player with no team.
     */
    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;Lnet/minecraft/world/scores/PlayerTeam;)V",
            at = @At("HEAD"), cancellable = true)
    private void interceptRemoveFromTeam(String playerName, PlayerTeam team, CallbackInfo ci) {
        if (LanraRiaMod.ALLOW_TEAM_CHANGE.get()) return;
        if (team.getName().startsWith(LanraRiaMod.PUMPKIN_TEAM_PREFIX)) return;
        if (LanraRiaMod.isPumpkinPlayerByName(playerName)) {
            LanraRiaMod.setOriginalTeamName(playerName, null);
            ci.cancel();
        }
    }
}
