package com.garmera.waves.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.garmera.waves.PlunderWaves;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.bridge.BridgeDebug;
import com.garmera.waves.bridge.ShaderTagBridge;

import net.irisshaders.iris.vertices.sodium.terrain.VertexEncoderInterface;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps a per-column tag into Iris's block id for every fluid quad Sodium writes.
 * {@code render} publishes the tag for the fluid's column, {@code writeQuad} overrides the
 * block id with it for the duration of one quad, and the tag is cleared when {@code render}
 * returns. All hooks are optional ({@code require = 0}).
 */
@Mixin(
        targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer",
        priority = 2000,
        remap = false
)
public class SodiumFluidRendererMixin {

	/**
	 * With require = 0, a missing or renamed target method makes this hook silently not apply
	 * instead of failing the launch.
	 */
	@Inject(
			method = "render", at = @At("HEAD"), cancellable = false,
			require = 0
	)
	private void plunderwaves$beginFluid(
			final CallbackInfo ci,
			@Local(argsOnly = true, ordinal = 0) final BlockPos worldPos
	) {
		// All four hooks test this flag, so with stamping off the bridge and the encoder are never
		// touched.
		if (!PlunderWaves.isStampingBlockIds()) return;
		if (worldPos == null) {
			// Publish the unknown-column sentinel so these quads cannot inherit a previous fluid tag.
			ShaderTagBridge.set(PlunderWaterData.NO_TAG);
			return;
		}
		// The tag depends only on X and Z, so every fluid block in one column gets the same tag.
		final int tag = PlunderWaves.tagForColumn(worldPos.getX(), worldPos.getZ());
		ShaderTagBridge.set(tag);
		BridgeDebug.fluid(worldPos.getX(), worldPos.getZ(), tag);
	}

	@Inject(
			method = "render", at = @At("RETURN"), cancellable = false,
			require = 0
	)
	private void plunderwaves$endFluid(final CallbackInfo ci) {
		if (!PlunderWaves.isStampingBlockIds()) return;
		// Clearing here keeps quads written after this fluid from picking up its tag.
		ShaderTagBridge.clear();
	}

	/**
	 * Overrides the encoder's block id with the current column tag immediately before a quad is
	 * written, when a valid tag is set.
	 */
	@Inject(method = "writeQuad", at = @At("HEAD"), cancellable = false, require = 0)
	private void plunderwaves$tagQuad(final CallbackInfo ci) {
		if (!PlunderWaves.isStampingBlockIds()) return;
		final int tag = ShaderTagBridge.get();
		// A negative tag, including the -1 sentinel, leaves the encoder's own block id in place.
		if (tag >= 0) {
			((VertexEncoderInterface) this).overrideBlock(tag);
			BridgeDebug.beginBlock(8, tag);
		}
	}

	/**
	 * Restores the encoder's own block id once the quad has been written, so later writes
	 * do not keep the fluid tag.
	 */
	@Inject(method = "writeQuad", at = @At("RETURN"), cancellable = false, require = 0)
	private void plunderwaves$restoreQuad(final CallbackInfo ci) {
		if (!PlunderWaves.isStampingBlockIds()) return;
		// Mirrors the test in tagQuad so restoreBlock only follows a matching overrideBlock. This
		// relies on the tag not changing while one quad is written.
		if (ShaderTagBridge.get() >= 0) {
			((VertexEncoderInterface) this).restoreBlock();
		}
	}
}
