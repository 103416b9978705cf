// Stand-in for the Hytale server (stubs/): a world, whose tasks run in order on its own side.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

public class World {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final EntityStore entityStore = new EntityStore();
    private final Deque<Runnable> tasks = new ArrayDeque<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /**
     * Queues the task for the world's next tick.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Host side: one tick, running queued tasks, and those they queue, in order.
     */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
