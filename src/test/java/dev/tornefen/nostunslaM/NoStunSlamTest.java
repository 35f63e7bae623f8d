/*
 * Loads the compiled plug-in into the Server class with a temporary data folder and joins alice,
 * bob and carol to world, with only alice given the admin permission. It then drives the plug-in
 * the way a server would: commands go through dispatch and tabComplete, and combat goes through
 * damage and move events handed to the plug-in manager. Results are read back from each sender's
 * message list, from the files in the data folder and from messages caught on the NoStunSlam
 * logger. Every test calls start first, because the fields stay empty until then.
 */
package dev.tornefen.nostunslaM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in from target/classes into the stand-in server, as the server loads its jar. */
class NoStunSlamTest {
    /**
     * JUnit gives each test a fresh empty directory to use as the plug-in's data folder, so
     * config.yml and worlds.yml never carry over between tests.
     */
    @TempDir
    Path dir;
    Server server;
    Player alice, bob, carol;
    /**
     * Holds the raw message text of each log record, without its level or filled-in parameters.
     */
    final List<String> log = new ArrayList<>();
    final Handler logHandler = new Handler() {
        public void publish(LogRecord record) { log.add(record.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    /** Starts a server whose data folder holds this config.yml, or none when null. */
    void start(String config) throws Exception {
        // The file is written before loading because enabling reads the config; with null, nothing
        // is written and the bundled config.yml gets copied in, as the first test checks.
        if (config != null) Files.writeString(dir.resolve("config.yml"), config);
        // The handler is attached before load so that the enable lines are caught; JavaPlugin.init
        // names the logger after plugin.yml's name, so that name must be NoStunSlam.
        Logger.getLogger("NoStunSlam").addHandler(logHandler);
        server = new Server("world", "world_nether");
        // target/classes must already hold the compiled plug-in and its plugin.yml; load reads
        // plugin.yml there, registers the declared commands and calls onEnable.
        server.load(new File("target/classes"), dir.toFile());
        alice = server.join("alice", "world");
        bob = server.join("bob", "world");
        carol = server.join("carol", "world");
        // Permissions match by exact name, so bob and carol have none and alice has only this one.
        alice.permissions.add("nostunslaM.admin");
    }

    /**
     * Loggers are shared across the whole JVM, so a handler left attached would keep filling an
     * earlier test's list.
     */
    @AfterEach
    void removeLogHandler() {
        Logger.getLogger("NoStunSlam").removeHandler(logHandler);
    }

    /**
     * Returns only the newest console message, or an empty string when there is none, so a
     * multi-line reply yields just its last line.
     */
    String console(String line) {
        server.dispatch(server.getConsoleSender(), line);
        return last(server.getConsoleSender().messages);
    }

    static String last(List<String> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /**
     * The item stays in the attacker's hand afterwards; the result is true when some handler
     * cancelled this ENTITY_ATTACK hit.
     */
    boolean cancelled(Player attacker, Material item, Player victim) {
        attacker.getInventory().setItemInMainHand(new ItemStack(item));
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK);
        server.getPluginManager().callEvent(hit);
        return hit.isCancelled();
    }

    @Test
    void enableWritesConfigAndWorldsFileAndRegistersTheCommand() throws Exception {
        start(null);
        assertTrue(Files.readString(dir.resolve("config.yml")).contains("block-window-ticks: 10"));
        assertTrue(Files.exists(dir.resolve("worlds.yml")));
        assertTrue(log.contains("NoStunSlam enabled. Mode: TICK_WINDOW, window: 10 ticks."));
        // The leading slash and the upper-case name still reach the command, because dispatch
        // strips the slash and command lookup ignores case.
        assertEquals("§eDisabled worlds: []", console("/NOSTUNSLAM status"));
    }

    @Test
    void toggleFlipsThePlayersWorldOrANamedOne() throws Exception {
        start(null);
        // alice stands in world, so toggle with no name acts on her world; the console must name
        // one.
        server.dispatch(alice, "nostunslaM toggle");
        assertTrue(last(alice.messages).contains("world§f is now §cDISABLED"));
        assertTrue(Files.readString(dir.resolve("worlds.yml")).contains("- world"));
        assertTrue(console("nostunslaM toggle world_nether").contains("world_nether§f is now §cDISABLED"));
        assertTrue(console("nostunslaM toggle world").contains("world§f is now §aENABLED"));
        assertEquals("§cUse: /nostunslaM toggle <worldName> from console.", console("nostunslaM toggle"));
        assertEquals("§cWorld 'nope' not found.", console("nostunslaM toggle nope"));
    }

    @Test
    void statusShowsThePlayersWorldOrTheDisabledList() throws Exception {
        start(null);
        console("nostunslaM toggle world");
        server.dispatch(alice, "nostunslaM status");
        assertTrue(last(alice.messages).endsWith("world§f: §cDISABLED"));
        assertEquals("§eDisabled worlds: [world]", console("nostunslaM status"));
    }

    @Test
    void reloadReadsBothFilesAndDropsPendingBlocks() throws Exception {
        start(null);
        bob.setBlocking(true);
        // alice's axe breaks bob's shield, which leaves a block on her mace within the default
        // ten-tick window.
        cancelled(alice, Material.IRON_AXE, bob);
        console("nostunslaM toggle world");
        // This edit takes effect only through reload, which enables world again.
        Files.writeString(dir.resolve("worlds.yml"), "disabled-worlds: [world_nether]");
        assertEquals("§a[NoStunSlam] Config reloaded.", console("nostunslaM reload"));
        // world is enabled and the window is still open, so this hit landing shows that reload
        // dropped the pending block.
        assertFalse(cancelled(alice, Material.MACE, bob));
        assertEquals("§eDisabled worlds: [world_nether]", console("nostunslaM status"));
        Files.writeString(dir.resolve("config.yml"), "mode: require_landing");
        console("nostunslaM reload");
        cancelled(alice, Material.IRON_AXE, bob);
        // In this mode the block applies to any victim, not only to the player whose shield broke.
        assertTrue(cancelled(alice, Material.MACE, carol));
        // Reloading without changing the config still clears the pending block.
        console("nostunslaM reload");
        assertFalse(cancelled(alice, Material.MACE, carol));
    }

    @Test
    void everySubcommandNeedsAdminAndOtherFormsShowUsage() throws Exception {
        start(null);
        server.dispatch(bob, "nostunslaM toggle world");
        assertEquals(List.of("§cYou don't have permission to do that."), bob.messages);
        console("nostunslaM toggle world extra");
        // This list holds every console message of the test, so its size equals the usage length
        // only because nothing was sent to the console earlier.
        List<String> usage = server.getConsoleSender().messages;
        assertEquals(5, usage.size());
        assertEquals("§eNoStunSlam commands:", usage.get(0));
        assertTrue(console("nostunslaM reloads").contains("Reload config"));
    }

    @Test
    void tabCompletesSubcommandsThenWorldsOnlyWithAdmin() throws Exception {
        start(null);
        assertEquals(List.of("toggle", "status", "reload"), server.tabComplete(alice, "nostunslaM "));
        assertEquals(List.of("status"), server.tabComplete(alice, "nostunslaM ST"));
        assertEquals(List.of("world", "world_nether"), server.tabComplete(alice, "nostunslaM toggle W"));
        assertEquals(List.of("world_nether"), server.tabComplete(alice, "nostunslaM toggle world_"));
        assertEquals(List.of(), server.tabComplete(bob, "nostunslaM "));
    }

    @Test
    void tickWindowCancelsMaceAfterAxeOnBlockingPlayerOnly() throws Exception {
        start(null);
        bob.setBlocking(true);
        // The axe hit on a blocking victim lands; it only opens the window.
        assertFalse(cancelled(alice, Material.DIAMOND_AXE, bob));
        assertTrue(cancelled(alice, Material.MACE, bob));
        assertEquals("§cYou cannot mace so quickly after breaking a shield!", last(alice.messages));
        // In tick-window mode, only the victim whose shield broke is protected.
        assertFalse(cancelled(alice, Material.MACE, carol));
        // An axe on a player who isn't blocking, or an empty hand against one who is, opens no
        // window.
        cancelled(alice, Material.WOODEN_AXE, carol);
        assertFalse(cancelled(alice, Material.MACE, carol));
        carol.setBlocking(true);
        cancelled(alice, Material.AIR, carol);
        assertFalse(cancelled(alice, Material.MACE, carol));
        // Disabling the world lets the mace through, and enabling it again shows that the pending
        // block survived the toggle.
        console("nostunslaM toggle world");
        assertFalse(cancelled(alice, Material.MACE, bob));
        console("nostunslaM toggle world");
        assertTrue(cancelled(alice, Material.MACE, bob));
        alice.permissions.add("nostunslaM.bypass");
        assertFalse(cancelled(alice, Material.MACE, bob));
    }

    @Test
    void tickWindowLetsAHitPastTheWindowLandAndLogsWhenAsked() throws Exception {
        // Sets a two-tick window, turns logging on and gives an empty blocked-message, so the
        // attacker is told nothing.
        start("block-window-ticks: 2\nlog-blocks: true\nblocked-message: ''");
        bob.setBlocking(true);
        cancelled(alice, Material.NETHERITE_AXE, bob);
        assertTrue(cancelled(alice, Material.MACE, bob));
        assertTrue(alice.messages.isEmpty());
        assertTrue(log.contains("[NoStunSlam] Shield break: alice -> bob"));
        assertTrue(log.get(log.size() - 1).startsWith("[NoStunSlam] Blocked: alice -> bob ("));
        // 150 ms outlasts two ticks at the usual 50 ms a tick, so the window is expected to have
        // run out by wall-clock time.
        Thread.sleep(150);
        assertFalse(cancelled(alice, Material.MACE, bob));
    }

    @Test
    void requireLandingCancelsMaceUntilGroundMoveOrFallDamage() throws Exception {
        start("mode: REQUIRE_LANDING");
        bob.setBlocking(true);
        cancelled(alice, Material.GOLDEN_AXE, bob);
        // The block outlasts a move made while airborne.
        alice.setOnGround(false);
        server.getPluginManager().callEvent(new PlayerMoveEvent(alice));
        assertTrue(cancelled(alice, Material.MACE, carol));
        alice.setOnGround(true);
        server.getPluginManager().callEvent(new PlayerMoveEvent(alice));
        assertFalse(cancelled(alice, Material.MACE, bob));
        cancelled(alice, Material.STONE_AXE, bob);
        assertTrue(cancelled(alice, Material.MACE, bob));
        // Fall damage to alice also clears the block.
        server.getPluginManager().callEvent(new EntityDamageEvent(alice, DamageCause.FALL));
        assertFalse(cancelled(alice, Material.MACE, bob));
    }

    @Test
    void disabledWorldsOutlastARestartAndABadModeFallsBack() throws Exception {
        // An unknown mode is logged upper-cased and replaced by TICK_WINDOW.
        start("mode: bogus");
        assertTrue(log.contains("Invalid mode 'BOGUS' — defaulting to TICK_WINDOW."));
        assertTrue(log.contains("NoStunSlam enabled. Mode: TICK_WINDOW, window: 10 ticks."));
        console("nostunslaM toggle world_nether");
        // The next start builds a new Server on the same data folder, so both files carry over.
        server.stop();
        start(null);
        // The existing config.yml is kept rather than replaced by the default.
        assertEquals("mode: bogus", Files.readString(dir.resolve("config.yml")));
        assertEquals("§eDisabled worlds: [world_nether]", console("nostunslaM status"));
    }
}
