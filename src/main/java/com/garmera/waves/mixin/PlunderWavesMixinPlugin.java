package com.garmera.waves.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates {@link SodiumFluidRendererMixin}: it only applies when Iris is loaded and the installed
 * Sodium version lies in the verified range. All other mixins always apply.
 */
public class PlunderWavesMixinPlugin implements IMixinConfigPlugin {

	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// The Sodium fluid hook needs Iris and a Sodium version it was verified against.
		FabricLoader loader = FabricLoader.getInstance();
		// Matches by name suffix, so any mixin whose class name ends with this string is gated the
		// same way.
		if (mixinClassName.endsWith("SodiumFluidRendererMixin")) {
			return loader.isModLoaded("iris") && sodiumInVerifiedRange(loader);
		}
		return true;
	}

	private static final String SODIUM_VERIFIED_MIN = "0.8.0";
	private static final String SODIUM_VERIFIED_MAX_EXCLUSIVE = "0.9.0";

	/** True when the installed Sodium is a semantic version in [MIN, MAX_EXCLUSIVE). */
	private static boolean sodiumInVerifiedRange(FabricLoader loader) {
		Version raw = loader.getModContainer("sodium")
				.map(c -> c.getMetadata().getVersion())
				.orElse(null);
		// A missing Sodium yields null, which fails the pattern test just as a non-semantic
		// version does.
		if (!(raw instanceof SemanticVersion have)) {
			// Missing Sodium or a non-semantic version: not verified.
			return false;
		}
		try {
			// Half-open range: 0.8.0 is accepted and 0.9.0 is not. Under semantic version ordering
			// a pre-release such as 0.9.0-beta sorts below 0.9.0 and is accepted, while 0.8.0-beta
			// sorts below 0.8.0 and is rejected.
			return have.compareTo(SemanticVersion.parse(SODIUM_VERIFIED_MIN)) >= 0
					&& have.compareTo(SemanticVersion.parse(SODIUM_VERIFIED_MAX_EXCLUSIVE)) < 0;
		} catch (VersionParsingException e) {
			// Reached only if a bound constant fails to parse, and the hook then stays off.
			return false;
		}
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
}
