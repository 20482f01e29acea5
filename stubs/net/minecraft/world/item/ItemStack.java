// Stand-in for Minecraft's ItemStack: an item, a count and a component map, and the game's codec
// that writes all of them (the registries' ops required) and reads them back to an equal stack.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final Gson GSON = new Gson();

    /** Any stack, the empty one written as {}: id, count and every component. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (!(ops instanceof RegistryOps)) return DataResult.error(() -> "Can't access registry minecraft:item");
            return DataResult.success(ops.fromJson(stack.isEmpty() ? new JsonObject() : toJson(stack)));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps)) return DataResult.error(() -> "Can't access registry minecraft:item");
            try {
                JsonObject json = ops.toJson(input).getAsJsonObject();
                return DataResult.success(json.isEmpty() ? EMPTY : fromJson(json));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not an item stack: " + input + " (" + e.getMessage() + ")");
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        if (item.food() != null) components.put(DataComponents.FOOD, item.food());
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void shrink(int n) { setCount(count - n); }
    public void grow(int n) { setCount(count + n); }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type); else components.put(type, value);
    }


    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Same item and components, any count. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /**
     * Only the item's max damage counts here, while the game also needs the stack to lack the
     * unbreakable component.
     */
    public boolean isDamageableItem() { return item.maxDamage() > 0; }
    public int getMaxDamage() { return item.maxDamage(); }
    public int getDamageValue() { Integer d = get(DataComponents.DAMAGE); return d == null ? 0 : d; }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, damage); }

    /** Wears the stack by {@code amount}; at its max damage it breaks (count 0). */
    public void hurtAndBreak(int amount, ServerLevel level, Player player, Consumer<Item> onBreak) {
        // The amount is not changed by enchantments here, unlike the game's hurtAndBreak, where
        // enchantments such as Unbreaking can reduce it.
        if (!isDamageableItem() || (player != null && player.isCreative())) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            Item broken = item;
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Nothing is told of the break in this stub, while the game's overload passes a callback
        // that reports the broken item for the entity's slot.
        hurtAndBreak(amount, null, entity instanceof Player p ? p : null, broken -> { });
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    private static JsonObject toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("id", "minecraft:" + BuiltInRegistries.ITEM.getKey(stack.item));
        json.addProperty("count", stack.count);
        // Every component is written here, defaults such as food included, while the game writes
        // only the changes from the item's defaults.
        JsonObject parts = new JsonObject();
        stack.components.forEach((type, value) -> parts.add("minecraft:" + type.name(), switch (type.name()) {
            // Only int and string tag values are handled here, where the game keeps every NBT
            // type.
            case "custom_data" -> {
                JsonObject tag = new JsonObject();
                ((CustomData) value).copyTag().values().forEach((key, v) ->
                        tag.add(key, v instanceof Integer i ? new JsonPrimitive(i) : new JsonPrimitive((String) v)));
                yield tag;
            }
            case "custom_name" -> componentToJson((Component) value);
            case "lore" -> {
                JsonArray lines = new JsonArray();
                for (Component line : ((ItemLore) value).lines()) lines.add(componentToJson(line));
                yield lines;
            }
            case "enchantment_glint_override" -> new JsonPrimitive((Boolean) value);
            case "custom_model_data", "food" -> GSON.toJsonTree(value);
            case "damage" -> new JsonPrimitive((Integer) value);
            // Components other than these seven throw here, while the game has a codec for each
            // one.
            default -> throw new IllegalArgumentException("No codec for component " + type.name());
        }));
        json.add("components", parts);
        return json;
    }

    private static ItemStack fromJson(JsonObject json) {
        String id = json.get("id").getAsString();
        Item item = BuiltInRegistries.ITEM.getValue(id.replace("minecraft:", ""));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        ItemStack stack = new ItemStack(item, json.get("count").getAsInt());
        // The written components are the whole map, default ones (food) included.
        stack.components.clear();
        for (Map.Entry<String, JsonElement> part : json.getAsJsonObject("components").entrySet()) {
            JsonElement value = part.getValue();
            switch (part.getKey().replace("minecraft:", "")) {
                case "custom_data" -> {
                    CompoundTag tag = new CompoundTag();
                    for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                        JsonPrimitive v = e.getValue().getAsJsonPrimitive();
                        // Every number is read back as an int tag here, where the game keeps each
                        // NBT type.
                        if (v.isNumber()) tag.putInt(e.getKey(), v.getAsInt()); else tag.putString(e.getKey(), v.getAsString());
                    }
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                case "custom_name" -> stack.set(DataComponents.CUSTOM_NAME, componentFromJson(value));
                case "lore" -> {
                    List<Component> lines = new ArrayList<>();
                    for (JsonElement line : value.getAsJsonArray()) lines.add(componentFromJson(line));
                    stack.set(DataComponents.LORE, new ItemLore(lines));
                }
                case "enchantment_glint_override" -> stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, value.getAsBoolean());
                case "custom_model_data" -> stack.set(DataComponents.CUSTOM_MODEL_DATA, GSON.fromJson(value, CustomModelData.class));
                case "food" -> stack.set(DataComponents.FOOD, GSON.fromJson(value, FoodProperties.class));
                case "damage" -> stack.set(DataComponents.DAMAGE, value.getAsInt());
                default -> throw new IllegalArgumentException("Unknown component " + part.getKey());
            }
        }
        return stack;
    }

    /**
     * Text is written here as text, styles and extra, not in the game's text component format.
     */
    private static JsonObject componentToJson(Component component) {
        MutableComponent text = (MutableComponent) component;
        JsonObject json = new JsonObject();
        json.addProperty("text", text.text());
        JsonArray styles = new JsonArray();
        for (ChatFormatting style : text.styles()) styles.add(style.name());
        json.add("styles", styles);
        JsonArray extra = new JsonArray();
        for (Component sibling : text.siblings()) extra.add(componentToJson(sibling));
        json.add("extra", extra);
        return json;
    }

    private static Component componentFromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        MutableComponent component = Component.literal(json.get("text").getAsString());
        for (JsonElement style : json.getAsJsonArray("styles")) component.withStyle(ChatFormatting.valueOf(style.getAsString()));
        for (JsonElement sibling : json.getAsJsonArray("extra")) component.append(componentFromJson(sibling));
        return component;
    }
}
