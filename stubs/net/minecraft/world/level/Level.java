// Stand-in for Minecraft's Level: entities, a map of blocks (air by default), raycasts (sounds are not
// played) and the registry access.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    private static final DimensionType OVERWORLD = new DimensionType(-64, 384);

    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = new RandomSource(0L);
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess() { };

    public boolean isClientSide() { return false; }

    public abstract MinecraftServer getServer();

    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return damageSources; }
    public RegistryAccess registryAccess() { return registryAccess; }
    /**
     * Every level gives these overworld bounds here, whatever dimension it stands for.
     */
    public DimensionType dimensionType() { return OVERWORLD; }
    public int getMinY() { return OVERWORLD.minY(); }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> allEntities() { return new ArrayList<>(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    /** Walks the blocks on the segment and stops at the first one with a collision shape. */
    public BlockHitResult clip(ClipContext context) {
        // Samples the segment every 0.05 blocks and ignores the context's block and fluid modes,
        // so it can miss a corner that the game's exact block-by-block walk would hit.
        Vec3 from = context.from();
        Vec3 to = context.to();
        double length = from.distanceTo(to);
        BlockPos last = null;
        for (double d = 0; d <= length + 0.05; d += 0.05) {
            Vec3 at = length == 0 ? from : from.add(to.subtract(from).scale(Math.min(d, length) / length));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            last = pos;
            if (getBlockState(pos).getCollisionShape(this, pos).isEmpty()) continue;
            Vec3 hit = new AABB(pos).clip(from, to).orElse(at);
            return new BlockHitResult(hit, false);
        }
        return BlockHitResult.miss(to);
    }

    /**
     * Plays nothing in this stub, while the game's Level sends the sound to nearby players.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }
}
