// Stand-in for the Paper server (not Paper's code): who runs a command, and gets its answers.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);
}
