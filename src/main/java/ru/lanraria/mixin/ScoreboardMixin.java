/*
 * Makes Scoreboard.getPlayersTeam report a player's saved original team instead of a
 * pumpkin-prefixed team, so code asking for that player's team sees the team they held before the
 * pumpkin went on.
 */
package ru.lanraria.mixin;

import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.lanraria.LanraRiaMod;

/**
 * Перехватывает getPlayersTeam(): если команда начинается с "pumpkin_",
 * подменяет результат на оригинальную команду игрока.
 */
@Mixin(Scoreboard.class)
public class ScoreboardMixin {

    @Inject(method = "getPlayersTeam", at = @At("RETURN"), cancellable = true)
    private void restoreOriginalTeam(String playerName, CallbackInfoReturnable<PlayerTeam> cir) {
        PlayerTeam result = cir.getReturnValue();
        // A null result means the player has no team and is returned unchanged.
        if (result == null) return;
        if (!result.getName().startsWith(LanraRiaMod.PUMPKIN_TEAM_PREFIX)) return;

        // Null when there is no saved original or it is empty, in which case the pumpkin team
        // stays the result.
        String originalName = LanraRiaMod.getOriginalTeamName(playerName);
        if (originalName != null) {
            PlayerTeam original = LanraRiaMod.findTeamByName((Scoreboard)(Object)this, originalName);
            // If the original team has been deleted, the pumpkin team is returned.
            if (original != null) {
                cir.setReturnValue(original);
            }
        }
    }
}
