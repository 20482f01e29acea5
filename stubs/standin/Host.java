// Stand-in host: a dedicated server that loads the mod through fabric.mod.json (its main
// entrypoints and mixin configs), fires the start and stop events, lets players join and leave,
// ticks, keeps each player's inventory in world/playerdata across leave, join and restarts, and
// attaches one client running the mod's client entrypoints to a player who asks for it.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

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
        // Every joining player starts at 0 64 0, unlike a real server, which places new players at
        // the world spawn and returning ones where they left.
        player.setPos(0, 64, 0);
        server.overworld().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        loadPlayer(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        if (withClient) {
            if (client == null) {
                List<Object> clientEntrypoints = entrypoints("client");
                client = new Minecraft(gameDir);
                for (Object entrypoint : clientEntrypoints) ((ClientModInitializer) entrypoint).onInitializeClient();
            }
            if (client.serverPlayer() != null) {
                // The one client leaves its old game first and ticks once disconnected.
                client.attach(null);
                client.tick();
            }
            client.attach(player);
        }
        return player;
    }

    public void leave(ServerPlayer player) {
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        savePlayer(player);
        server.getPlayerList().getPlayers().remove(player);
        server.overworld().removeEntity(player);
        if (client != null && client.serverPlayer() == player) client.attach(null);
    }

    public void tick() {
        server.tick();
        // A dedicated server has no client; here the one client runs in the same process and ticks
        // right after the server on each Host tick.
        if (client != null) client.tick();
        server.runPendingTasks();
    }

    /** Saves the players, then fires the world-save event. */
    public void save() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) savePlayer(player);
        server.saveEverything();
    }

    private Path playerData(ServerPlayer player) {
        return gameDir.resolve("world/playerdata/" + player.getUUID() + ".json");
    }

    /**
     * Only the inventory and the selected slot are written, as JSON. The game instead saves the
     * whole player, with position, health, effects and more, as NBT in a .dat file.
     */
    private void savePlayer(ServerPlayer player) {
        RegistryOps<JsonElement> ops = player.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonArray items = new JsonArray();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            items.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, inventory.getItem(slot)).getOrThrow());
        }
        JsonObject root = new JsonObject();
        root.add("inventory", items);
        root.addProperty("selected", inventory.getSelectedSlot());
        try {
            Files.createDirectories(playerData(player).getParent());
            Files.writeString(playerData(player), root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadPlayer(ServerPlayer player) {
        if (!Files.isRegularFile(playerData(player))) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(playerData(player))).getAsJsonObject();
            RegistryOps<JsonElement> ops = player.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            JsonArray items = root.getAsJsonArray("inventory");
            for (int slot = 0; slot < items.size(); slot++) {
                player.getInventory().setItem(slot, ItemStack.OPTIONAL_CODEC.parse(ops, items.get(slot)).getOrThrow());
            }
            player.getInventory().setSelectedSlot(root.get("selected").getAsInt());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stopping event, then every player is disconnected, then the stopped event. */
    public void stop() {
        server.stop();
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) leave(player);
        server.stopped();
    }
}
