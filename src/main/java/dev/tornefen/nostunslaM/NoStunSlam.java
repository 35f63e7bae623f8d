/*
 * Blocks stunslams per world: every world has blocking on unless its name is in a disabled set,
 * which is stored in worlds.yml beside config.yml. onEnable loads that set before creating the
 * StunSlamListener, which asks isEnabledInWorld on each hit. The admin command toggles worlds,
 * reports status or reloads config, and each toggle writes the set back to disk at once. onDisable
 * saves the set a final time.
 */
package dev.tornefen.nostunslaM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class NoStunSlam extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Created in onEnable after both files are loaded, so its constructor already sees the final
     * config; the reload command reaches its reloadConfig through this field.
     */
    private StunSlamListener listener;
    /**
     * World names where blocking is off; a world missing from the set counts as enabled, so new or
     * unknown worlds are blocked by default.
     */
    private final Set<String> disabledWorlds = new HashSet<>();
    private File worldsFile;
    /**
     * Kept after loading so each save writes into the same YAML object and file that were loaded.
     */
    private YamlConfiguration worldsConfig;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when none exists there, so the
        // listener's getConfig reads have a file behind them.
        saveDefaultConfig();

        // All worlds are enabled (blocked) by default
        loadWorldsFile();

        // Must come after the world set is loaded, because the listener checks isEnabledInWorld on
        // every event it handles.
        listener = new StunSlamListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        getCommand("nostunslaM").setExecutor(this);
        getCommand("nostunslaM").setTabCompleter(this);

        // The window shown here is read again with the same default of 10 that the listener uses,
        // so the log matches its setting.
        getLogger().info("NoStunSlam enabled. Mode: " + listener.getMode()
                + ", window: " + getConfig().getInt("block-window-ticks", 10) + " ticks.");
        if (!disabledWorlds.isEmpty()) {
            getLogger().info("Stunslam blocking DISABLED in: " + disabledWorlds);
        }
    }

    @Override
    public void onDisable() {
        // Writes the in-memory set once more, so the file matches it even if it was changed
        // without a toggle.
        saveWorldsFile();
        getLogger().info("NoStunSlam disabled.");
    }

    // ------------------------------------------------------------------ //
    //  World tracking (enabled by default, stored as a disabled blocklist)
    // ------------------------------------------------------------------ //

    public boolean isEnabledInWorld(World world) {
        // Matches by name, so a world recreated under the same name keeps its disabled state.
        return !disabledWorlds.contains(world.getName());
    }

    /**
     * Flips the world's membership, persists right away and returns the new state, e.g. a world in
     * the set is removed and true (enabled) comes back.
     */
    public boolean toggleWorld(World world) {
        String name = world.getName();
        if (disabledWorlds.contains(name)) {
            disabledWorlds.remove(name);
        } else {
            disabledWorlds.add(name);
        }
        // Saving on every toggle means a later reload, which re-reads the file, does not undo the
        // change.
        saveWorldsFile();
        return !disabledWorlds.contains(name); // returns new state (true = enabled)
    }

    private void loadWorldsFile() {
        worldsFile = new File(getDataFolder(), "worlds.yml");
        // On a first run the folder and an empty file are created; a failure is only logged, and
        // loading still runs.
        if (!worldsFile.exists()) {
            try {
                getDataFolder().mkdirs();
                worldsFile.createNewFile();
            } catch (IOException e) {
                getLogger().warning("Could not create worlds.yml: " + e.getMessage());
            }
        }
        // An empty or missing file gives an empty list below, so all worlds start enabled.
        worldsConfig = YamlConfiguration.loadConfiguration(worldsFile);
        // Clearing first makes a reload replace the set rather than merge into it.
        disabledWorlds.clear();
        disabledWorlds.addAll(worldsConfig.getStringList("disabled-worlds"));
    }

    private void saveWorldsFile() {
        // The set is copied into a list so it is written as a YAML list; its order follows HashSet
        // iteration.
        worldsConfig.set("disabled-worlds", List.copyOf(disabledWorlds));
        try {
            worldsConfig.save(worldsFile);
        } catch (IOException e) {
            getLogger().warning("Could not save worlds.yml: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ //
    //  /nostunslam command
    //  /nostunslam toggle          — toggles for the player's current world
    //  /nostunslam toggle <world>  — toggles for a named world
    //  /nostunslam status          — shows if enabled in current world
    //  /nostunslam reload          — reloads config.yml
    // ------------------------------------------------------------------ //

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {

        // Checked before any argument parsing, so without the admin permission even the help text
        // is withheld; every path returns true, so the command's usage message is never shown.
        if (!sender.hasPermission("nostunslaM.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
            return true;
        }

        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("toggle")) {
                // The console has no current world, so it is pointed to the two-argument form.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(ChatColor.RED + "Use: /nostunslaM toggle <worldName> from console.");
                    return true;
                }
                World world = player.getWorld();
                boolean enabledNow = toggleWorld(world);
                sender.sendMessage(ChatColor.GOLD + "[NoStunSlam] " + ChatColor.WHITE
                        + "Stunslam blocking in " + ChatColor.AQUA + world.getName()
                        + ChatColor.WHITE + " is now "
                        + (enabledNow ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED")
                        + ChatColor.WHITE + ".");
                return true;
            }

            if (args[0].equalsIgnoreCase("status")) {
                if (!(sender instanceof Player player)) {
                    // Console status lists only the disabled worlds, since every other world is
                    // enabled.
                    sender.sendMessage(ChatColor.YELLOW + "Disabled worlds: " + disabledWorlds);
                    return true;
                }
                World world = player.getWorld();
                boolean enabledInWorld = isEnabledInWorld(world);
                sender.sendMessage(ChatColor.GOLD + "[NoStunSlam] " + ChatColor.WHITE
                        + "Stunslam blocking in " + ChatColor.AQUA + world.getName()
                        + ChatColor.WHITE + ": "
                        + (enabledInWorld ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                // Order matters: config.yml is re-read first so listener.reloadConfig sees the new
                // values, and worlds.yml is re-read so hand edits to it take effect.
                reloadConfig();
                loadWorldsFile();
                listener.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "[NoStunSlam] Config reloaded.");
                return true;
            }
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            // Lookup is by the exact name given; an unknown name changes nothing and only reports
            // the error.
            World world = getServer().getWorld(args[1]);
            if (world == null) {
                sender.sendMessage(ChatColor.RED + "World '" + args[1] + "' not found.");
                return true;
            }
            boolean enabledNow = toggleWorld(world);
            sender.sendMessage(ChatColor.GOLD + "[NoStunSlam] " + ChatColor.WHITE
                    + "Stunslam blocking in " + ChatColor.AQUA + world.getName()
                    + ChatColor.WHITE + " is now "
                    + (enabledNow ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED")
                    + ChatColor.WHITE + ".");
            return true;
        }

        // Any argument count or word not matched above ends here with the help list.
        sender.sendMessage(ChatColor.YELLOW + "NoStunSlam commands:");
        sender.sendMessage(ChatColor.YELLOW + "  /nostunslaM toggle           " + ChatColor.WHITE + "- Toggle for your current world");
        sender.sendMessage(ChatColor.YELLOW + "  /nostunslaM toggle <world>   " + ChatColor.WHITE + "- Toggle for a specific world");
        sender.sendMessage(ChatColor.YELLOW + "  /nostunslaM status           " + ChatColor.WHITE + "- Show status for current world");
        sender.sendMessage(ChatColor.YELLOW + "  /nostunslaM reload           " + ChatColor.WHITE + "- Reload config");
        return true;
    }

    // ------------------------------------------------------------------ //
    //  Tab completion
    // ------------------------------------------------------------------ //

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        // Without the permission nothing is suggested, matching the check in onCommand.
        if (!sender.hasPermission("nostunslaM.admin")) return List.of();

        if (args.length == 1) {
            // Lowercased so "T" or "t" both match "toggle"; the candidates are already lowercase.
            String prefix = args[0].toLowerCase();
            return List.of("toggle", "status", "reload").stream()
                    .filter(s -> s.startsWith(prefix))
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            String prefix = args[1].toLowerCase();
            List<String> worldNames = new ArrayList<>();
            for (World world : getServer().getWorlds()) {
                // Compared case-insensitively but added in the world's own case, e.g. "wor" offers
                // "World_Nether".
                if (world.getName().toLowerCase().startsWith(prefix)) {
                    worldNames.add(world.getName());
                }
            }
            return worldNames;
        }

        return List.of();
    }
}
