// Stand-in host: a dedicated server that loads the mod through fabric.mod.json (its main
// entrypoints and mixin configs), fires the start and stop events, lets players join and leave,
// ticks, and attaches one client running the mod's client entrypoints to a player who asks for it.
package standin;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Host {
    private final Path gameDir;
    private final JsonObject modJson;
    public final MinecraftServer server;
    private Minecraft client;

    public Host(Path gameDir, Consumer<String> output) {
        this.gameDir = gameDir;
        FabricLoader.setup(gameDir, EnvType.SERVER);
        modJson = JsonParser.parseReader(new InputStreamReader(Mixins.resource("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement config : modJson.getAsJsonArray("mixins")) Mixins.load(config.getAsString());
        server = new MinecraftServer(output);
        for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
        server.start();
    }

    private List<Object> entrypoints(String kind) {
        List<Object> out = new ArrayList<>();
        JsonObject all = modJson.getAsJsonObject("entrypoints");
        if (!all.has(kind)) return out;
        for (JsonElement name : all.getAsJsonArray(kind)) {
            try {
                out.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return out;
    }

    public Minecraft client() {
        return client;
    }

    /** An offline-mode player joins at 0 64 0; with {@code withClient} the client is attached to them. */
    public ServerPlayer join(String name, boolean op, boolean withClient) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name), op ? 4 : 0);
        player.setPos(0, 64, 0);
        server.overworld().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        if (withClient) {
            if (client == null) {
                List<Object> clientEntrypoints = entrypoints("client");
                client = new Minecraft(gameDir);
                for (Object entrypoint : clientEntrypoints) ((ClientModInitializer) entrypoint).onInitializeClient();
            }
            client.attach(player);
        }
        return player;
    }

    public void leave(ServerPlayer player) {
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        server.getPlayerList().getPlayers().remove(player);
        server.overworld().removeEntity(player);
        if (client != null && client.serverPlayer() == player) client.attach(null);
    }

    public void tick() {
        server.tick();
        if (client != null) client.tick();
        server.runPendingTasks();
    }

    /** The stop event, then every player is disconnected. */
    public void stop() {
        server.stop();
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) leave(player);
    }
}
