// Stand-in for the server: its worlds, players, commands and plug-in manager. It loads one plug-in
// from a jar or classes folder as a server does, and its main method drives it by console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;

    public Server(String... worldNames) {
        for (String name : worldNames) worlds.put(name.toLowerCase(), new World(name));
    }

    public World getWorld(String name) {
        return worlds.get(name.toLowerCase());
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Only a command declared in plugin.yml is found, by any case. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** A player joins a loaded world, on the ground and holding nothing. */
    public Player join(String name, String world) {
        if (getWorld(world) == null) throw new IllegalArgumentException("no world " + world);
        Player player = new Player(name, getWorld(world));
        players.put(name, player);
        return player;
    }

    /**
     * Loads a plug-in from a jar or classes folder by its plugin.yml and enables it. Its data folder
     * is dataFolder, or when null the plug-in's name beside the jar.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File file, File dataFolder) throws Exception {
        URL[] urls = {file.toURI().toURL()};
        ClassLoader resources = new URLClassLoader(urls, null);
        Map<String, Object> description;
        try (InputStream in = resources.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.keySet().forEach(command -> commands.put(command.toLowerCase(), new PluginCommand()));
        ClassLoader classes = new URLClassLoader(urls, Server.class.getClassLoader());
        plugin = (JavaPlugin) classes.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, dataFolder != null ? dataFolder : new File(file.getAbsoluteFile().getParentFile(), name), resources);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs a command line: the first word, "/" optional, picks the command; false when none is declared. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = getCommand(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Completes a command line's last word; a trailing space gives an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** One console line: a verb of the stand-in's own, else a command line run as the console. */
    public void console(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> join(words[1], words[2]);
            case "perm" -> player(words[1]).permissions.add(words[2]);
            case "as" -> dispatch(player(words[1]), words[2]);
            case "tab" -> System.out.println(tabComplete(words[1].equals("console") ? console : player(words[1]), words[2]));
            case "hold" -> player(words[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase())));
            case "block" -> player(words[1]).setBlocking(words[2].equals("on"));
            case "hit" -> {
                EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(player(words[1]), player(words[2]), DamageCause.ENTITY_ATTACK);
                pluginManager.callEvent(hit);
                System.out.println(hit.isCancelled() ? "hit cancelled" : "hit lands");
            }
            case "move" -> {
                player(words[1]).setOnGround(words[2].equals("ground"));
                pluginManager.callEvent(new PlayerMoveEvent(player(words[1])));
            }
            case "fall" -> pluginManager.callEvent(new EntityDamageEvent(player(words[1]), DamageCause.FALL));
            default -> {
                if (!line.isBlank() && !dispatch(console, line)) System.out.println("Unknown command or verb: " + words[0]);
            }
        }
    }

    /** Loads the plug-in jar named by args[0], then reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server("world", "world_nether", "world_the_end");
        server.load(new File(args[0]), null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
    }
}
