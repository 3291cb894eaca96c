package dev.misaro.hook;

import dev.misaro.MisaroPlugin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI integration. Only built when PlaceholderAPI is installed, so the class is never
 * touched without it.
 */
public final class PlaceholderAPIHook {

    public PlaceholderAPIHook(MisaroPlugin plugin) {}

    /** Returns text with every %...% placeholder PlaceholderAPI knows filled in for the player. */
    public String setPlaceholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
