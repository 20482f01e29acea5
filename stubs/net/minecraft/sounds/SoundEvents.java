// Stand-in for Minecraft's SoundEvents (the ones the mod plays).
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent GHAST_SHOOT = new SoundEvent("ghast_shoot");
    public static final SoundEvent GENERIC_EXPLODE = new SoundEvent("generic_explode");
    public static final SoundEvent FIRE_EXTINGUISH = new SoundEvent("fire_extinguish");
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("enderman_teleport");
    public static final SoundEvent WIND_CHARGE_BURST = new SoundEvent("wind_charge_burst");
    public static final SoundEvent BEACON_ACTIVATE = new SoundEvent("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = new SoundEvent("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = new SoundEvent("beacon_deactivate");
    public static final SoundEvent WARDEN_SONIC_BOOM = new SoundEvent("warden_sonic_boom");

    private SoundEvents() {}
}
