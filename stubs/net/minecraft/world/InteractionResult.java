// Stand-in for Minecraft's InteractionResult (the constants the mod returns and compares).
package net.minecraft.world;

/**
 * Identity-only constants here; the game's two success results share one Success type.
 */
public final class InteractionResult {
    public static final InteractionResult PASS = new InteractionResult("PASS");
    public static final InteractionResult FAIL = new InteractionResult("FAIL");
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS");
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER");

    private final String name;

    private InteractionResult(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
