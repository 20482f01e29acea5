package com.dalveto.blissgems.mixin;

import com.dalveto.blissgems.abilities.AstraAbilities;
import com.dalveto.blissgems.abilities.FireAbilities;

import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands a fireball's hit to the Fire and Astra impact handlers before vanilla handles it; a hit
 * that one of them consumed is cancelled, so a marked ball never deals its vanilla hit.
 */
@Mixin(LargeFireball.class)
public class LargeFireballMixin {

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void blissgems$onHit(HitResult result, CallbackInfo ci) {
        LargeFireball ball = (LargeFireball) (Object) this;
        boolean consumed = false;
        if (result instanceof EntityHitResult hit) {
            consumed = AstraAbilities.blinkImpactEntity(ball, hit.getEntity()) || FireAbilities.impactEntity(ball, hit.getEntity());
        } else if (result instanceof BlockHitResult hit) {
            consumed = AstraAbilities.blinkImpactBlock(ball, hit.getLocation()) || FireAbilities.impactBlock(ball, hit.getLocation());
        }
        if (consumed) ci.cancel();
    }
}
