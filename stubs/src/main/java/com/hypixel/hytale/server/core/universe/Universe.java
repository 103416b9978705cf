// Stand-in for the Hytale server (stubs/): the worlds and the players online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Universe {
    private static Universe instance = new Universe();

    private final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final List<PlayerRef> players = new ArrayList<>();

    public static Universe get() {
        return instance;
    }

    /**
     * Host side: a server start begins with an empty universe.
     */
    public static Universe create() {
        instance = new Universe();
        return instance;
    }

    public List<PlayerRef> getPlayers() {
        return List.copyOf(players);
    }

    public World getWorld(UUID uuid) {
        return worlds.get(uuid);
    }

    public void addWorld(World world) {
        worlds.put(world.getUuid(), world);
    }

    public void addPlayer(PlayerRef playerRef) {
        players.add(playerRef);
    }
}
