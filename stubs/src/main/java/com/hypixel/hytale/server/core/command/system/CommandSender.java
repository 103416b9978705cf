// Stand-in for the Hytale server (stubs/): who sends a command.
package com.hypixel.hytale.server.core.command.system;

public interface CommandSender {
    /**
     * Whether the sender holds the node; the default answers for a node he was never given.
     */
    boolean hasPermission(String node, boolean defaultValue);
}
