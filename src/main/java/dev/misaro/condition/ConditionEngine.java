/*
 * Decides whether a player meets a text condition. evaluate strips an optional leading negation,
 * splits on semicolons and passes each part to evalSingle, which handles permission and group
 * tests directly or resolves a variable to a string and compares it. Values come from the player,
 * the server, LuckPerms when present, or PlaceholderAPI as the fallback. Only the plugin reference
 * is held, so results reflect the player at call time.
 */
package dev.misaro.condition;

import dev.misaro.MisaroPlugin;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Evaluates rule conditions per-viewer.
 * Expression format: {@code %variable% operator expected_value}
 *
 * Supports multi-condition with {@code ;} separator (AND)
 * and {@code !} prefix (NOT).
 *
 * Built-in variables:
 *   %permission%, %groups%, %group%, %world%, %player%, %ping%, %online%, %health%
 * Operators:
 *   =  !=  |=  <  >  <=  >=
 */
public final class ConditionEngine {

    private final MisaroPlugin plugin;
    /**
     * Two-character operators come first in the alternation so != and <= are not read as = or <;
     * %ping% <= 100 gives var ping, op <=, value 100.
     */
    private static final Pattern EXPR =
            Pattern.compile("%([^%]+)%\\s*(!=|<=|>=|\\|=|=|<|>)\\s*(.+)");

    public ConditionEngine(MisaroPlugin plugin) { this.plugin = plugin; }

    /** Returns true if the player satisfies all conditions, or if condition is blank. */
    public boolean evaluate(Player player, String condition) {
        if (condition == null || condition.isBlank()) return true;

        String cond = condition.trim();
        // The negation wraps the whole AND chain, so !a;b is true unless both a and b hold.
        boolean negate = cond.startsWith("!");
        if (negate) cond = cond.substring(1);

        for (String part : cond.split(";")) {
            // Stops at the first failing part; an empty segment, as in a;;b, does not parse and so
            // passes.
            if (!evalSingle(player, part.trim())) return negate;
        }
        return !negate;
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private boolean evalSingle(Player player, String expr) {
        // Support "permission:node" shorthand
        if (expr.startsWith("permission:")) {
            String node = expr.substring("permission:".length()).trim();
            return checkPermission(player, node);
        }

        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) return true; // unparseable = permissive

        String var = m.group(1);
        String op  = m.group(2);
        String exp = m.group(3).trim();

        if (var.equalsIgnoreCase("permission")) {
            boolean has = checkPermission(player, exp);
            // Any operator other than != is treated as a plain has-permission test.
            return op.equals("!=") ? !has : has;
        }

        if (var.equalsIgnoreCase("groups")) {
            if (plugin.hasLuckPerms()) {
                Set<String> groups = plugin.getLuckPermsHook().getInheritedGroups(player);
                return switch (op) {
                    case "|=" -> groups.contains(exp.toLowerCase());
                    case "="  -> groups.contains(exp.toLowerCase());
                    case "!=" -> !groups.contains(exp.toLowerCase());
                    default   -> false;
                };
            }
            // Without LuckPerms every groups test is false, even one using !=.
            return false;
        }

        String actual = resolveVar(player, var);

        return switch (op) {
            case "="  -> actual.equalsIgnoreCase(exp);
            case "!=" -> !actual.equalsIgnoreCase(exp);
            case "|=" -> actual.toLowerCase().contains(exp.toLowerCase());
            case "<"  -> cmpNum(actual, exp) <  0;
            case ">"  -> cmpNum(actual, exp) >  0;
            case "<=" -> cmpNum(actual, exp) <= 0;
            case ">=" -> cmpNum(actual, exp) >= 0;
            default   -> true;
        };
    }

    private String resolveVar(Player p, String var) {
        return switch (var.toLowerCase()) {
            case "world"  -> p.getWorld().getName();
            case "player" -> p.getName();
            case "ping"   -> String.valueOf(p.getPing());
            case "online" -> String.valueOf(p.getServer().getOnlinePlayers().size());
            // Root locale and one decimal give values like 20.0 regardless of the server's locale.
            case "health" -> String.format(Locale.ROOT, "%.1f", p.getHealth());
            case "group"  -> plugin.hasLuckPerms()
                    ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default";
            // Unknown names go to PlaceholderAPI as %name%; without it the bare name itself is
            // compared.
            default       -> plugin.hasPAPI()
                    ? plugin.getPapiHook().setPlaceholders(p, "%" + var + "%")
                    : var;
        };
    }

    private boolean checkPermission(Player player, String node) {
        if (plugin.hasLuckPerms())
            return plugin.getLuckPermsHook().hasPermission(player, node);
        return player.hasPermission(node);
    }

    private int cmpNum(String a, String b) {
        // Numeric when both sides parse, so 9 < 10 holds; otherwise case-insensitive text order is
        // used, where 9 sorts after 10.
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); }
        catch (NumberFormatException e) { return a.compareToIgnoreCase(b); }
    }
}
