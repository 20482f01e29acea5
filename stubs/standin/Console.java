// Stand-in host: the dedicated-server console (the README's start command). It loads the mod through
// the Host, then reads one line at a time and prints what each line did. Verbs act for the current
// player unless a name is given; see the README for the list.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import com.dalveto.blissgems.energy.EnergyManager;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import com.dalveto.blissgems.network.KeyConfigPayloads;

public final class Console {
    private static final String VERBS = "join NAME [op] [client] | leave NAME | as NAME | /command | tab /command | "
            + "give ITEM [COUNT] | select SLOT | offhand SLOT | put SLOT | take N | look YAW PITCH | tp X Y Z | sneak on|off | air on|off | "
            + "use | useon X Y Z | swap | eat | attack NAME | break X Y Z | block X Y Z TYPE | spawn TYPE NAME X Y Z | "
            + "hurt NAME AMOUNT [by NAME] | shoot NAME | kill NAME [by NAME] | packet request|apply A B C D|trigger N | "
            + "key NAME | click X Y [BUTTON] | screen FILE.png | tick [N] | show [NAME] | save | stop";

    private final PrintStream out;
    private final Host host;
    private final Map<String, LivingEntity> mobs = new LinkedHashMap<>();
    private ServerPlayer actor;

    public Console(Path gameDir, PrintStream out) {
        this.out = out;
        this.host = new Host(gameDir, out::println);
    }

    public Host host() {
        return host;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "").toAbsolutePath();
        Files.createDirectories(dir);
        Console console = new Console(dir, System.out);
        System.out.println("Stand-in server started in " + dir + ". Verbs: " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (System.console() == null) System.out.println("> " + line);
            if (!console.run(line)) return;
        }
        console.run("stop");
    }

    /** Runs one line; false once the server has stopped. */
    public boolean run(String line) {
        line = line.stripLeading();
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        try {
            if (w[0].equals("stop")) {
                host.stop();
                out.println("Server stopped.");
                return false;
            }
            verb(line, w);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            out.println("usage: " + VERBS);
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        host.server.runPendingTasks();
        return true;
    }

    private void verb(String line, String[] w) {
        ServerLevel level = host.server.overworld();
        if (line.startsWith("/")) {
            host.server.getCommands().performPrefixedCommand(actor().createCommandSourceStack(), line);
            return;
        }
        switch (w[0]) {
            case "join" -> {
                List<String> flags = Arrays.asList(w).subList(2, w.length);
                actor = host.join(w[1], flags.contains("op"), flags.contains("client"));
                out.println(w[1] + " joined" + (flags.contains("client") ? " with the client" : ""));
            }
            case "leave" -> {
                ServerPlayer player = player(w[1]);
                host.leave(player);
                if (actor == player) actor = null;
                out.println(w[1] + " left");
            }
            case "as" -> actor = player(w[1]);
            case "tab" -> {
                String input = line.substring(4).stripLeading();
                try {
                    List<String> options = host.server.getCommands().getDispatcher().getCompletionSuggestions(
                            input.startsWith("/") ? input.substring(1) : input, actor().createCommandSourceStack());
                    out.println("completions: " + String.join(", ", options));
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                    out.println("completions: none (" + e.getMessage() + ")");
                }
            }
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getValue(w[1].replace("minecraft:", ""));
                if (item == null) throw new IllegalArgumentException("unknown item " + w[1]);
                ItemStack stack = new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1);
                if (!actor().getInventory().add(stack)) actor().drop(stack, false);
                out.println("gave " + w[1]);
            }
            case "select" -> {
                // As the game does on a hotbar change: a use from the main hand stops.
                if (actor().isUsingItem() && actor().getUsedItemHand() == InteractionHand.MAIN_HAND) actor().stopUsingItem();
                actor().getInventory().setSelectedSlot(Integer.parseInt(w[1]));
            }
            case "offhand" -> {
                Inventory inv = actor().getInventory();
                int slot = Integer.parseInt(w[1]);
                ItemStack moved = inv.getItem(slot);
                inv.setItem(slot, inv.getItem(Inventory.OFFHAND_SLOT));
                inv.setItem(Inventory.OFFHAND_SLOT, moved);
            }
            case "put" -> {
                Container container = openContainer();
                int slot = Integer.parseInt(w[1]);
                ItemStack moved = actor().getInventory().getItem(slot);
                if (moved.isEmpty()) throw new IllegalArgumentException("inventory slot " + slot + " is empty");
                // Moves the whole stack into the first empty container slot and never merges it
                // into a matching partial stack, unlike a shift-click in the game, which fills
                // partial stacks first.
                int free = 0;
                while (free < container.getContainerSize() && !container.getItem(free).isEmpty()) free++;
                if (free == container.getContainerSize()) throw new IllegalArgumentException("the container is full");
                container.setItem(free, moved);
                actor().getInventory().setItem(slot, ItemStack.EMPTY);
                out.println("put " + describe(moved) + " in container slot " + free);
            }
            case "take" -> {
                Container container = openContainer();
                int slot = Integer.parseInt(w[1]);
                ItemStack taken = container.getItem(slot);
                if (taken.isEmpty()) throw new IllegalArgumentException("container slot " + slot + " is empty");
                container.setItem(slot, ItemStack.EMPTY);
                out.println("took " + describe(taken) + " from container slot " + slot);
                if (!actor().getInventory().add(taken)) actor().drop(taken, false);
            }
            case "look" -> {
                actor().setYRot(Float.parseFloat(w[1]));
                actor().setXRot(Float.parseFloat(w[2]));
            }
            case "tp" -> actor().teleportTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "sneak" -> actor().setShiftKeyDown(on(w[1]));
            case "air" -> actor().setOnGround(!on(w[1]));
            // Only the Fabric UseItemCallback runs here; when it passes, the held item's own use
            // is not called, unlike the game, where the item's use follows a passing callback.
            case "use" -> out.println("use: " + UseItemCallback.EVENT.invoker().interact(actor(), level, InteractionHand.MAIN_HAND));
            case "useon" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                // The hit point is always the top centre of the block, whatever the player's
                // position or look, unlike the game, which takes it from the player's ray trace.
                BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), false);
                InteractionResult result = UseBlockCallback.EVENT.invoker().interact(actor(), level, InteractionHand.MAIN_HAND, hit);
                if (result == InteractionResult.PASS) {
                    ItemStack held = actor().getMainHandItem();
                    result = held.getItem().useOn(new UseOnContext(level, actor(), held, pos));
                }
                if (result == InteractionResult.PASS) {
                    result = UseItemCallback.EVENT.invoker().interact(actor(), level, InteractionHand.MAIN_HAND);
                }
                out.println("useon: " + result);
            }
            case "swap" -> actor().connection.handlePlayerAction(
                    new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND));
            case "eat" -> {
                if (actor().getMainHandItem().get(DataComponents.FOOD) == null) throw new IllegalArgumentException("not holding food");
                // The use always lasts 32 ticks, whatever the food, unlike the game, where the
                // item's consumable component sets how long eating takes.
                actor().startUsingItem(InteractionHand.MAIN_HAND, 32);
                out.println("eating (32 ticks)");
            }
            case "attack" -> {
                LivingEntity target = living(w[1]);
                InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(actor(), level,
                        InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
                // When no handler takes the attack, the target takes a fixed 1 damage, unlike the
                // game, which uses the player's attack-damage attribute, enchantments and attack
                // cooldown.
                if (result == InteractionResult.PASS) target.hurtServer(level, actor().damageSources().playerAttack(actor()), 1.0F);
                out.println("attacked " + w[1] + ": health " + target.getHealth());
            }
            case "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) throw new IllegalArgumentException("no block at " + pos);
                // No PlayerBlockBreakEvents.BEFORE fires, so no handler can cancel the break. The
                // block drops its single item with no loot table, tool or game-mode check, unlike
                // the game, and AFTER receives a null block entity.
                level.setBlock(pos, Blocks.AIR.defaultBlockState());
                Item drop = state.getBlock().dropItem();
                if (!new ItemStack(drop).isEmpty()) {
                    level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(drop)));
                }
                PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, actor(), pos, state, null);
                out.println("broke " + state + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            }
            case "block" -> {
                Block block = Blocks.BY_NAME.get(w[4]);
                if (block == null) throw new IllegalArgumentException("unknown block " + w[4]);
                level.setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), block.defaultBlockState());
            }
            case "spawn" -> {
                EntityType<?> type = EntityType.BY_NAME.get(w[1]);
                if (type == null) throw new IllegalArgumentException("unknown entity type " + w[1]);
                LivingEntity mob = (LivingEntity) type.create(level);
                mob.setPos(Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                level.addFreshEntity(mob);
                mobs.put(w[2], mob);
                out.println("spawned " + w[1] + " " + w[2]);
            }
            case "hurt" -> {
                LivingEntity target = living(w[1]);
                DamageSource source = w.length > 4 && w[3].equals("by") ? attackBy(w[4]) : level.damageSources().generic();
                boolean landed = target.hurtServer(level, source, Float.parseFloat(w[2]));
                out.println("hurt " + w[1] + (landed ? "" : " (cancelled)") + ": health " + target.getHealth());
            }
            case "shoot" -> {
                LivingEntity target = living(w[1]);
                Arrow arrow = new Arrow(level, actor());
                arrow.setPos(target.getX(), target.getY() + 1, target.getZ());
                level.addFreshEntity(arrow);
                // The arrow is placed at the target and its hit is applied at once, so no flight,
                // aim or gravity takes part, unlike a shot in the game.
                arrow.onHit(new EntityHitResult(target));
                out.println("shot " + w[1] + ": health " + target.getHealth());
            }
            case "kill" -> {
                LivingEntity target = living(w[1]);
                target.die(w.length > 3 && w[2].equals("by") ? attackBy(w[3]) : level.damageSources().generic());
                out.println("killed " + w[1]);
            }
            case "packet" -> packet(w);
            case "key" -> {
                InputConstants.Key key = InputConstants.getKey(w[1]);
                if (key.equals(InputConstants.UNKNOWN)) out.println("unknown key " + w[1]);
                else client().pressKey(key);
            }
            case "click" -> client().click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
            case "screen" -> screen(w[1]);
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) host.tick();
                out.println("tick " + host.server.getTickCount());
            }
            case "show" -> show(w.length > 1 ? living(w[1]) : actor());
            case "save" -> {
                host.save();
                out.println("saved");
            }
            default -> out.println("usage: " + VERBS);
        }
    }

    private void packet(String[] w) {
        CustomPacketPayload payload = switch (w[1]) {
            case "request" -> new KeyConfigPayloads.KeyMenuRequestC2S();
            case "apply" -> new KeyConfigPayloads.KeyBindApplyC2S(new int[]{
                    Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])});
            case "trigger" -> new KeyConfigPayloads.AbilityTriggerC2S(Integer.parseInt(w[2]));
            default -> throw new ArrayIndexOutOfBoundsException();
        };
        ServerPlayNetworking.deliver(actor(), payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    private void screen(String file) {
        Screen screen = client().gui.screen();
        if (screen == null) {
            out.println("no screen is open");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client().guiWidth(), client().guiHeight());
        screen.extractRenderState(graphics, client().mouseX(), client().mouseY(), 0.0F);
        try {
            ImageIO.write(graphics.image(), "png", Path.of(file).toFile());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        out.println("screen " + screen.getTitle().getString() + " saved to " + file);
        for (String text : graphics.texts()) out.println("  " + text);
    }

    private void show(LivingEntity e) {
        String name = e instanceof ServerPlayer p ? p.getGameProfile().name() : e.getType() + " " + nameOf(e);
        out.printf(Locale.ROOT, "%s at %s motion %s health %.1f/%.1f fire %d fall %.1f%s%n", name, e.position(),
                e.getDeltaMovement(), e.getHealth(), e.getMaxHealth(), e.getRemainingFireTicks(), e.fallDistance,
                e.onGround() ? "" : " (in the air)");
        StringJoiner effects = new StringJoiner(", ");
        for (MobEffectInstance effect : e.getActiveEffects()) effects.add(effect.toString());
        out.println("  effects: " + effects);
        StringJoiner attributes = new StringJoiner(", ");
        for (AttributeInstance a : e.attributeInstances()) attributes.add(a.getAttribute().value().name() + " " + a.getValue());
        out.println("  attributes: " + attributes);
        if (e instanceof ServerPlayer p) {
            Inventory inv = p.getInventory();
            for (int slot = 0; slot < Inventory.MAIN_SIZE; slot++) {
                if (!inv.getItem(slot).isEmpty()) {
                    out.println("  slot " + slot + (slot == inv.getSelectedSlot() ? " (selected)" : "") + ": " + describe(inv.getItem(slot)));
                }
            }
            out.println("  offhand: " + (p.getOffhandItem().isEmpty() ? "empty" : describe(p.getOffhandItem())));
            out.println("  energy: " + EnergyManager.energy(p) + "  food " + p.getFoodData().getFoodLevel()
                    + " saturation " + p.getFoodData().getSaturationLevel() + "  experience " + p.totalExperience);
            if (p.containerMenu instanceof ChestMenu chest) {
                out.println("  open container: " + p.menuTitle().getString());
                for (int slot = 0; slot < chest.getContainer().getContainerSize(); slot++) {
                    ItemStack stack = chest.getContainer().getItem(slot);
                    if (!stack.isEmpty()) out.println("  container slot " + slot + ": " + describe(stack));
                }
            }
        }
        ServerLevel level = host.server.overworld();
        out.println("  particles: " + level.particleTotal() + " " + level.particleCounts);
    }

    static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getCount() + " " + stack.getItem());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) text.append(" \"").append(name.getString()).append('"');
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) text.append(' ').append(data.copyTag());
        if (stack.isDamageableItem()) text.append(" damage ").append(stack.getDamageValue()).append('/').append(stack.getMaxDamage());
        return text.toString();
    }

    private String nameOf(Entity e) {
        for (Map.Entry<String, LivingEntity> entry : mobs.entrySet()) if (entry.getValue() == e) return entry.getKey();
        return "#" + e.getId();
    }

    private DamageSource attackBy(String name) {
        LivingEntity attacker = living(name);
        return attacker instanceof ServerPlayer p ? p.damageSources().playerAttack(p)
                : new DamageSource("mob", attacker, attacker);
    }

    private static boolean on(String word) {
        if (!word.equals("on") && !word.equals("off")) throw new ArrayIndexOutOfBoundsException();
        return word.equals("on");
    }

    private Container openContainer() {
        if (!(actor().containerMenu instanceof ChestMenu chest)) throw new IllegalStateException("no container is open");
        return chest.getContainer();
    }

    private ServerPlayer actor() {
        if (actor == null) throw new IllegalStateException("no player: join NAME first");
        return actor;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** A player or a spawned mob by name. */
    public LivingEntity living(String name) {
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        LivingEntity mob = mobs.get(name);
        if (mob == null) throw new IllegalArgumentException("nobody called " + name);
        return mob;
    }

    private net.minecraft.client.Minecraft client() {
        if (host.client() == null) throw new IllegalStateException("no client: join NAME client first");
        return host.client();
    }
}
