// Stand-in for the Paper server (not Paper's code): both executor and completer.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
