package com.dalveto.blissgems.ability;

import com.dalveto.blissgems.config.BlissConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooled scheduler for delayed and repeating ability effects. One
 * {@link #tick} walks all live tasks per server tick.
 *
 * <ul>
 *   <li><b>Global ceiling</b> ({@link BlissConfig#taskGlobalCap}), enforced on
 *       both schedule paths with one throttled warn per player.</li>
 *   <li><b>Per-player ceiling</b> ({@link BlissConfig#taskPerPlayerCap})
 *       counts live tasks owned by that player (active + deferred), with a
 *       throttled warn.</li>
 *   <li><b>Self-validating</b> — a task whose owner is no longer online is
 *       dropped before it runs. A task that throws is logged and dropped, not
 *       rethrown.</li>
 *   <li><b>Per-player cancellation</b> via {@link #cancelPlayer}.</li>
 * </ul>
 */
public final class AbilityTaskScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-tasks");

    private AbilityTaskScheduler() { }

    /**
     * A deferred effect. Runs at {@code runAtTick}, then every
     * {@code intervalTicks} until {@code runsLeft} is used up.
     */
    private static final class ScheduledTask {
        final UUID owner;
        long runAtTick;
        final long intervalTicks;
        int runsLeft;
        final Runnable action;

        ScheduledTask(UUID owner, long runAtTick, long intervalTicks, int runsLeft, Runnable action) {
            this.owner = owner;
            this.runAtTick = runAtTick;
            this.intervalTicks = intervalTicks;
            this.runsLeft = runsLeft;
            this.action = action;
        }
    }

    private static final List<ScheduledTask> TASKS = new ArrayList<>();
    /** Tasks scheduled from inside {@link #tick} — drained at the end of the pass. */
    private static final List<ScheduledTask> DEFERRED = new ArrayList<>();
    /**
     * Owners cancelled while a {@link #tick} pass is walking {@link #TASKS} —
     * removing from the list being iterated would throw a
     * {@link java.util.ConcurrentModificationException}. Consulted by the
     * in-flight pass and cleared at the end of it.
     */
    private static final Set<UUID> PENDING_CANCEL = new HashSet<>();
    /** True while {@link #tick} walks {@link #TASKS}. */
    private static boolean ticking;
    private static final Set<UUID> WARNED_PLAYERS = new HashSet<>();

    /**
     * Runs {@code action} once, {@code delayTicks} from now, gated by the caps.
     *
     * @return {@code true} if accepted
     */
    public static boolean oneShot(ServerPlayer player, int delayTicks, Runnable action) {
        MinecraftServer server = player.level().getServer();
        // A negative delay counts as 0, so the task is due on the next pass.
        return schedule(player, server.getTickCount() + Math.max(0, delayTicks), 0, 1, action);
    }

    /**
     * Runs {@code action} every {@code intervalTicks}, up to {@code maxRuns}
     * times, gated by the caps. First run is one interval from now.
     *
     * @return {@code true} if accepted
     */
    public static boolean repeating(ServerPlayer player, int intervalTicks, int maxRuns, Runnable action) {
        MinecraftServer server = player.level().getServer();
        // An interval of 0 or less becomes 1, meaning every tick, and maxRuns below 1 becomes 1.
        // For example, interval 20 with 5 runs fires at now+20 through now+100.
        int interval = Math.max(1, intervalTicks);
        return schedule(player, server.getTickCount() + interval, interval, Math.max(1, maxRuns), action);
    }

    /** Per-tick entry: runs due tasks, drops owner-less ones, drains deferrals. */
    public static void tick(MinecraftServer server) {
        if (!TASKS.isEmpty()) {
            // This must be set before iterating. It makes cancelPlayer and schedule, when called
            // from an action, divert to PENDING_CANCEL and DEFERRED.
            ticking = true;
            try {
                long now = server.getTickCount();
                Iterator<ScheduledTask> it = TASKS.iterator();
                while (it.hasNext()) {
                    ScheduledTask task = it.next();
                    // Owner cancelled earlier in this pass.
                    if (PENDING_CANCEL.contains(task.owner)) {
                        it.remove();
                        continue;
                    }
                    // A task that is not yet due stays in place untouched.
                    if (now < task.runAtTick) continue;
                    ServerPlayer owner = server.getPlayerList().getPlayer(task.owner);
                    // If the owner is offline, the task is dropped without running.
                    if (owner == null) {
                        it.remove();
                        continue;
                    }
                    // A throwing task is dropped rather than unwinding the server tick.
                    try {
                        // Only a RuntimeException is caught here. An Error still propagates, and
                        // the finally block resets the flag.
                        task.action.run();
                    } catch (RuntimeException e) {
                        LOGGER.error("Ability task for {} threw; task dropped", task.owner, e);
                        it.remove();
                        continue;
                    }
                    // The action itself may have cancelled its owner; don't keep the task.
                    if (PENDING_CANCEL.contains(task.owner)) {
                        it.remove();
                        continue;
                    }
                    task.runsLeft--;
                    if (task.runsLeft <= 0) {
                        it.remove();
                    } else {
                        // The next run counts from the previous due tick, not from now. After a
                        // late pass, the task fires once per pass until it catches up.
                        task.runAtTick += task.intervalTicks;
                    }
                }
            } finally {
                // This is reset even if the pass throws. Otherwise later cancels would only be
                // recorded and never remove anything directly.
                ticking = false;
            }
            // Apply the cancellations noted during the pass now it has left TASKS alone.
            if (!PENDING_CANCEL.isEmpty()) {
                // The in-pass check only catches tasks reached after the cancel, so tasks the
                // iterator had already passed are removed here.
                TASKS.removeIf(task -> PENDING_CANCEL.contains(task.owner));
            }
        }
        if (!DEFERRED.isEmpty()) {
            // A task queued mid-pass whose owner was cancelled in the same pass is dropped here.
            DEFERRED.removeIf(task -> PENDING_CANCEL.contains(task.owner));
            // Deferred tasks join only after the pass, so none runs in the pass that created it.
            TASKS.addAll(DEFERRED);
            DEFERRED.clear();
        }
        // The set is cleared every tick, including ticks where TASKS was empty.
        PENDING_CANCEL.clear();
    }

    /**
     * Drops every pending task owned by {@code player} and resets their warn-once state.
     */
    public static void cancelPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        // Mid-pass, record the cancellation for the in-flight iterator instead of racing it;
        // tick() clears the set when it finishes. Outside a pass, remove directly.
        if (ticking) {
            // A recorded cancel also filters DEFERRED when it is drained.
            PENDING_CANCEL.add(id);
        } else {
            TASKS.removeIf(task -> task.owner.equals(id));
        }
        // DEFERRED is never iterated during a pass, so it can be filtered directly even mid-pass.
        DEFERRED.removeIf(task -> task.owner.equals(id));
        // Clearing this lets a later refusal for this player be logged again.
        WARNED_PLAYERS.remove(id);
    }

    /** Cap-gated enqueue shared by both schedule paths; {@link #tick} drains {@link #DEFERRED}. */
    private static boolean schedule(ServerPlayer player, long runAtTick, long intervalTicks,
                                    int runsLeft, Runnable action) {
        // A null action or a non-positive run count is refused without a warning.
        if (action == null || runsLeft <= 0) return false;
        // Both lists count toward the ceiling. With >=, a cap of N admits exactly N tasks.
        if (TASKS.size() + DEFERRED.size() >= BlissConfig.taskGlobalCap()) {
            warnOnce(player, "global task ceiling reached");
            return false;
        }
        UUID id = player.getUUID();
        // This is a linear scan of both lists on every schedule.
        int owned = countOwned(id, TASKS) + countOwned(id, DEFERRED);
        if (owned >= BlissConfig.taskPerPlayerCap()) {
            warnOnce(player, "per-player task ceiling reached");
            return false;
        }
        ScheduledTask task = new ScheduledTask(id, runAtTick, intervalTicks, runsLeft, action);
        // From inside a tick pass (an action queueing a follow-up) go to the
        // deferral list so the iterator over TASKS is not disturbed.
        if (ticking) {
            DEFERRED.add(task);
        } else {
            TASKS.add(task);
        }
        return true;
    }

    private static int countOwned(UUID id, List<ScheduledTask> list) {
        int n = 0;
        for (ScheduledTask t : list) {
            if (t.owner.equals(id)) n++;
        }
        return n;
    }

    private static void warnOnce(ServerPlayer player, String reason) {
        UUID id = player.getUUID();
        // One flag per player covers both ceilings, so only the first refusal reason is logged
        // until cancelPlayer runs.
        if (WARNED_PLAYERS.add(id)) {
            LOGGER.warn("Refusing scheduled ability task for {}: {}", player.getGameProfile().name(), reason);
        }
    }
}
