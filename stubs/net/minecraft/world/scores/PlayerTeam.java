/*
 * Plain getters and setters over team settings, whose defaults match a new Minecraft team, with
 * colour and prefix kept as strings. toString gives the one-line form that the console's team list
 * prints and the tests match against.
 */
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's PlayerTeam: its name, players and settings; text and colour kept as plain strings. */
public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new HashSet<>();
    private String playerPrefix = "";
    private String playerSuffix = "";
    private String color = "reset";
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private Visibility deathMessageVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) { this.name = name; }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public String getPlayerPrefix() { return playerPrefix; }
    public void setPlayerPrefix(String prefix) { playerPrefix = prefix; }
    public String getPlayerSuffix() { return playerSuffix; }
    public void setPlayerSuffix(String suffix) { playerSuffix = suffix; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public Visibility getNameTagVisibility() { return nameTagVisibility; }
    public void setNameTagVisibility(Visibility visibility) { nameTagVisibility = visibility; }
    public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
    public void setDeathMessageVisibility(Visibility visibility) { deathMessageVisibility = visibility; }
    public CollisionRule getCollisionRule() { return collisionRule; }
    public void setCollisionRule(CollisionRule rule) { collisionRule = rule; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { allowFriendlyFire = allow; }
    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    public void setSeeFriendlyInvisibles(boolean see) { seeFriendlyInvisibles = see; }

    @Override
    public String toString() {
        return name + " " + players + " nametag=" + nameTagVisibility + " color=" + color + " prefix=" + playerPrefix
                + " suffix=" + playerSuffix + " deathMessages=" + deathMessageVisibility + " collision=" + collisionRule
                + " friendlyFire=" + allowFriendlyFire + " seeFriendlyInvisibles=" + seeFriendlyInvisibles;
    }
}
