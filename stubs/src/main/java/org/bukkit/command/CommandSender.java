// Stand-in for the server API: who runs a command.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);

    /** The message as a terminal shows it, without colour codes. */
    static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }
}
