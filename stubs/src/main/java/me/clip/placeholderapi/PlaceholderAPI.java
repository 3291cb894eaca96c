package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/**
 * Stand-in for PlaceholderAPI, which no registry serves: fills %player_name% and %player_world%
 * from the player and leaves any other placeholder as written.
 */
public final class PlaceholderAPI {

    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName())
                .replace("%player_world%", player.getWorld().getName());
    }
}
