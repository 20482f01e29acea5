// Stand-in for Minecraft's ChestMenu: a chest-like view of rows of nine slots of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    private ChestMenu(int containerId, Container container, int rows) {
        super(containerId);
        if (container.getContainerSize() < rows * 9) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + rows * 9);
        }
        this.container = container;
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        // Ignores the inventory, while the game's ChestMenu adds its slots and calls startOpen on
        // the container.
        return new ChestMenu(containerId, container, 3);
    }

    public Container getContainer() {
        return container;
    }
}
