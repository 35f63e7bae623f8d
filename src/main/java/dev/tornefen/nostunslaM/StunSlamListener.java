/*
 * Detects an axe hit on a blocking player and then cancels that player's mace hits for a while.
 * The axe handler runs at LOWEST priority to record the break, and the mace handler runs later at
 * HIGH priority to cancel; both skip worlds the plugin reports as disabled. In TICK_WINDOW mode
 * the restriction is a timestamp per attacker–victim pair that expires after the configured
 * window; in REQUIRE_LANDING mode it is a per-attacker flag that the move and fall-damage handlers
 * clear. reloadConfig reads all settings and wipes both kinds of state.
 */
package dev.tornefen.nostunslaM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * All mode, message and window values come from reloadConfig, which the constructor calls, so the
 * fields are set before any event arrives.
 */
public class StunSlamListener implements Listener {

    /**
     * The mode is read only when each event fires, and reloadConfig clears both stores, so
     * switching modes leaves no stale restrictions behind.
     */
    public enum Mode {
        /**
         * Cancels any mace hit within block-window-ticks after breaking a shield.
         * Tweak block-window-ticks to widen/narrow the window.
         */
        TICK_WINDOW,

        /**
         * Cancels any mace hit until the attacker lands after the shield break.
         */
        REQUIRE_LANDING
    }

    private final NoStunSlam plugin;

    // TICK_WINDOW mode: tracks shield-break timestamps
    private final Map<String, Long> shieldBreakTime = new HashMap<>();

    // REQUIRE_LANDING mode: tracks players who must land before mace is allowed
    private final Set<UUID> pendingLanding = new HashSet<>();

    private Mode mode;
    private long blockWindowMs;
    private String blockedMessage;
    private boolean logBlocks;

    public StunSlamListener(NoStunSlam plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        // Uppercased so "require_landing" in config.yml still matches the constant name.
        String modeName = plugin.getConfig().getString("mode", "TICK_WINDOW").toUpperCase();
        try {
            this.mode = Mode.valueOf(modeName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid mode '" + modeName + "' — defaulting to TICK_WINDOW.");
            this.mode = Mode.TICK_WINDOW;
        }

        // Ticks are turned into milliseconds at 50 ms per tick, e.g. the default 10 ticks gives a
        // 500 ms window; the long literal keeps the product in long arithmetic.
        this.blockWindowMs = plugin.getConfig().getInt("block-window-ticks", 10) * 50L;
        this.blockedMessage = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("blocked-message",
                        "&cYou cannot mace so quickly after breaking a shield!"));
        this.logBlocks = plugin.getConfig().getBoolean("log-blocks", false);

        // Clear stale state on reload
        shieldBreakTime.clear();
        // Without this, a break recorded under the old mode would keep blocking under the new one
        // until it was cleaned up.
        pendingLanding.clear();
    }

    public Mode getMode() {
        return mode;
    }

    // ------------------------------------------------------------------ //
    //  Shield-break detection — fires when an axe damages a blocking player
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAxeHit(EntityDamageByEntityEvent event) {
        // Any axe hit on a player who is blocking counts as a shield break here; hits on other
        // entities or without an axe record nothing.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof Player victim)) return;

        if (!plugin.isEnabledInWorld(attacker.getWorld())) return;
        if (!isAxe(attacker.getInventory().getItemInMainHand())) return;
        if (!victim.isBlocking()) return;

        // Axe hit a blocking player — in TICK_WINDOW mode record the timestamp,
        // in REQUIRE_LANDING mode mark the attacker as pending landing.
        String key = makeKey(attacker.getUniqueId(), victim.getUniqueId());

        // TICK_WINDOW is tracked per attacker–victim pair, so the attacker can still mace other
        // targets; REQUIRE_LANDING flags the attacker against every target.
        if (mode == Mode.TICK_WINDOW) {
            shieldBreakTime.put(key, System.currentTimeMillis());
        } else {
            pendingLanding.add(attacker.getUniqueId());
        }

        if (logBlocks) {
            plugin.getLogger().info("[NoStunSlam] Shield break: "
                    + attacker.getName() + " -> " + victim.getName());
        }
    }

    // ------------------------------------------------------------------ //
    //  Mace hit interception
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMaceHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        // Any living target passes, but in TICK_WINDOW mode only player victims can have a stored
        // key, since onAxeHit records only those.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        if (!plugin.isEnabledInWorld(attacker.getWorld())) return;

        ItemStack heldItem = attacker.getInventory().getItemInMainHand();
        // Only the main hand is checked, matching how the axe was detected.
        if (heldItem == null || heldItem.getType() != Material.MACE) return;
        // Bypass is checked after the cheap item checks, and before any state is read or changed.
        if (attacker.hasPermission("nostunslaM.bypass")) return;

        boolean shouldBlock = false;
        String reason = "";

        if (mode == Mode.TICK_WINDOW) {
            String key = makeKey(attacker.getUniqueId(), event.getEntity().getUniqueId());
            Long breakTime = shieldBreakTime.get(key);
            if (breakTime != null) {
                long elapsed = System.currentTimeMillis() - breakTime;
                // The bound is inclusive: with a 500 ms window, a hit 500 ms after the break is
                // still cancelled and one at 501 ms is not.
                if (elapsed <= blockWindowMs) {
                    shouldBlock = true;
                    reason = elapsed + "ms after shield break";
                } else {
                    // Expired entries are removed only when the same pair lands another mace hit;
                    // otherwise they stay until the next reload.
                    shieldBreakTime.remove(key); // expired, clean up
                }
            }
        } else {
            // REQUIRE_LANDING — block if attacker hasn't landed since the shield break
            if (pendingLanding.contains(attacker.getUniqueId())) {
                shouldBlock = true;
                reason = "still airborne after shield break";
            }
        }

        if (shouldBlock) {
            event.setCancelled(true);
            // An empty blocked-message in config silences the chat notice, but the hit is still
            // cancelled.
            if (!blockedMessage.isEmpty()) attacker.sendMessage(blockedMessage);
            if (logBlocks) {
                plugin.getLogger().info("[NoStunSlam] Blocked: "
                        + attacker.getName() + " -> " + event.getEntity() + " (" + reason + ")");
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Landing detection (REQUIRE_LANDING mode only)
    //  Fires each time a player moves — we check if they've touched ground.
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // In TICK_WINDOW mode the timestamp expires on its own, so movement is ignored.
        if (mode != Mode.REQUIRE_LANDING) return;

        Player player = event.getPlayer();
        if (!pendingLanding.contains(player.getUniqueId())) return;

        // The flag is cleared on the first move event that reports the player on the ground, so a
        // mace hit before then is still cancelled.
        if (player.isOnGround()) {
            pendingLanding.remove(player.getUniqueId());
            if (logBlocks) {
                plugin.getLogger().info("[NoStunSlam] " + player.getName()
                        + " landed — restriction lifted.");
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Fall-damage detection (REQUIRE_LANDING mode)
    //  Also treats fall damage as a landing.
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (mode != Mode.REQUIRE_LANDING) return;
        // Fall damage also ends the restriction; since cancelled events are ignored, a fall whose
        // damage another plugin cancelled does not clear it here.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player player)) return;

        // A fall means they've touched the ground
        pendingLanding.remove(player.getUniqueId());
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private static boolean isAxe(ItemStack stack) {
        if (stack == null) return false;
        // Only the six listed axe materials count; any other item, or air, returns false.
        return switch (stack.getType()) {
            case WOODEN_AXE, STONE_AXE, IRON_AXE,
                    GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE -> true;
            default -> false;
        };
    }

    private static String makeKey(UUID attacker, UUID victim) {
        // Joins the two UUID strings with a colon; the order matters, so a hit from victim to
        // attacker uses a different key.
        return attacker + ":" + victim;
    }
}
