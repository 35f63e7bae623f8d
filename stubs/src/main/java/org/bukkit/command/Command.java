// Stand-in for the server API: a command, as its executor receives it.
package org.bukkit.command;

public class Command {
}
