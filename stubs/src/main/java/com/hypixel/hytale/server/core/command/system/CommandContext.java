// Stand-in for the Hytale server (stubs/): the context of one command call.
package com.hypixel.hytale.server.core.command.system;

/**
 * Carries nothing here; the plugin's commands take no arguments.
 */
public class CommandContext {
}
