// Stand-in for Minecraft's MinecraftServer: one level, the player list, commands, recipes, the tick
// counter and the task queue that server.execute fills (drained between ticks and at each tick).
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Consumer<String> output;
    private int tickCount;

    public MinecraftServer(Consumer<String> output) {
        this.output = output;
    }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerLevel overworld() { return overworld; }
    public Commands getCommands() { return commands; }

    /** Prints a line to the server console. */
    public void say(String line) {
        output.accept(line);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runPendingTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Registers the commands and fires the start event. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new net.minecraft.commands.CommandBuildContext() { },
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    /**
     * Fires only the end-of-tick event; on the real server Fabric also fires the start-of-tick
     * event before the level ticks.
     */
    public void tick() {
        tickCount++;
        runPendingTasks();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runPendingTasks();
    }

    /**
     * Writes nothing to disk here and always passes true for both flags, while the game saves
     * players and levels before this event.
     */
    public void saveEverything() {
        ServerLifecycleEvents.AFTER_SAVE.invoker().onAfterSave(this, true, true);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** After every player was disconnected. */
    public void stopped() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
