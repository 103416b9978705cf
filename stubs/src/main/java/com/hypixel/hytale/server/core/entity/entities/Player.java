// Stand-in for the Hytale server (stubs/): the player component of a player's entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Also the sender of the player's commands. Every permission node is granted unless denied.
 */
public class Player implements CommandSender {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(null);
    private final World world;
    private final Ref<EntityStore> reference;
    private final PageManager pageManager;
    private final Set<String> deniedNodes = new HashSet<>();

    public Player(World world, Ref<EntityStore> reference, PageManager pageManager) {
        this.world = world;
        this.reference = reference;
        this.pageManager = pageManager;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    /**
     * Host side: takes a permission node from the player.
     */
    public void deny(String node) {
        deniedNodes.add(node);
    }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) {
        return !deniedNodes.contains(node) && defaultValue;
    }
}
