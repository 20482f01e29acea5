package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;

import net.minecraft.server.level.ServerPlayer;

/** Wealth gem abilities (skeleton). */
public final class WealthAbilities {
    private WealthAbilities() {}

    public static void register(GemType type) { }
    public static void tick(ServerPlayer player) { }
    public static void onLeave(ServerPlayer player) { }
    public static void saveAll() { }
    public static int amplify(ServerPlayer player) { return 0; }
    public static boolean openPockets(ServerPlayer player) { return false; }
    public static boolean toggleAutoSmelt(ServerPlayer player) { return false; }
    public static boolean autoSmeltOn(ServerPlayer player) { return false; }
    public static boolean durabilityChipOn(ServerPlayer player) { return false; }
    public static void clearDurabilityChip(ServerPlayer player) { }
}
