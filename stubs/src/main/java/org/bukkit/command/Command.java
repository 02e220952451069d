// Stand-in for the Paper server (not Paper's code): a command, as handed to its executor.
package org.bukkit.command;

public class Command {
}
