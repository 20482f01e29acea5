// Stand-in for Minecraft's ServerLevel: ticks its entities and counts the particles sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** Particles sent, counted by type name. */
    public final Map<String, Integer> particleCounts = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Only tallies the count by name and returns it, while the game sends packets and returns how
     * many players received them.
     */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        particleCounts.merge(particle.name(), count, Integer::sum);
        return count;
    }

    public int particleTotal() {
        return particleCounts.values().stream().mapToInt(Integer::intValue).sum();
    }

    public void tick() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
