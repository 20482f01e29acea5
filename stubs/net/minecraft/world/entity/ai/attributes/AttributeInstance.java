// Stand-in for Minecraft's AttributeInstance: a base value plus modifiers keyed by id.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    public void removeModifier(Identifier id) {
        modifiers.remove(id);
    }

    public double getValue() {
        double base = attribute.value().defaultValue();
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            // Multipliers scale only the default, not base plus additions as in Minecraft, and no
            // range clamp follows.
            value += m.operation() == AttributeModifier.Operation.ADD_VALUE ? m.amount() : base * m.amount();
        }
        return value;
    }
}
