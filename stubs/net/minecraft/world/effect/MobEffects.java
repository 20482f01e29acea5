// Stand-in for Minecraft's MobEffects: the effects the mod applies, by name.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Map<String, Holder<MobEffect>> BY_NAME = new LinkedHashMap<>();

    public static final Holder<MobEffect> SPEED = reg("speed");
    public static final Holder<MobEffect> SLOWNESS = reg("slowness");
    public static final Holder<MobEffect> HASTE = reg("haste");
    public static final Holder<MobEffect> MINING_FATIGUE = reg("mining_fatigue");
    public static final Holder<MobEffect> STRENGTH = reg("strength");
    public static final Holder<MobEffect> REGENERATION = reg("regeneration");
    public static final Holder<MobEffect> RESISTANCE = reg("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = reg("fire_resistance");
    public static final Holder<MobEffect> INVISIBILITY = reg("invisibility");
    public static final Holder<MobEffect> BLINDNESS = reg("blindness");
    public static final Holder<MobEffect> NAUSEA = reg("nausea");
    public static final Holder<MobEffect> HUNGER = reg("hunger");
    public static final Holder<MobEffect> WEAKNESS = reg("weakness");
    public static final Holder<MobEffect> WITHER = reg("wither");
    public static final Holder<MobEffect> ABSORPTION = reg("absorption");
    public static final Holder<MobEffect> LUCK = reg("luck");
    public static final Holder<MobEffect> UNLUCK = reg("unluck");
    public static final Holder<MobEffect> DOLPHINS_GRACE = reg("dolphins_grace");
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = reg("hero_of_the_village");

    private MobEffects() {}

    private static Holder<MobEffect> reg(String name) {
        // Holders here are direct ones kept only in BY_NAME, whereas Minecraft registers each
        // effect in its registry and hands out registry reference holders.
        Holder<MobEffect> holder = Holder.direct(new MobEffect(name));
        BY_NAME.put(name, holder);
        return holder;
    }
}
