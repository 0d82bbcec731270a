/*
 * Mixin config plugin that gates one mixin on another mod. Any mixin class whose name ends in
 * BetterSmokeWindMixin applies only when the Fabric loader reports the mod id bettersmoke as
 * loaded, and every other mixin applies. It logs when that mixin is queued and, only once, after
 * it has been applied.
 */
package com.garmera.wind.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the BetterSmoke compat mixin only when BetterSmoke is loaded; all
 * other mixins always apply.
 */
public class PlunderWindMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOG = LoggerFactory.getLogger("windlink/mixin");
    /**
     * Set after the first apply message so later postApply calls for the same mixin stay silent.
     */
    private static boolean betterSmokeReported = false;

    @Override public void onLoad(String mixinPackage) {}
    /**
     * Returning null here and from getMixins leaves the config file's refmap and mixin list
     * unchanged.
     */
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName.endsWith("BetterSmokeWindMixin")) {
            boolean present = FabricLoader.getInstance().isModLoaded("bettersmoke");
            if (present) {
                LOG.info("BetterSmoke detected: queueing the shared-wind compat mixin for WindManager");
            }
            return present;
        }
        return true;
    }

    @Override public List<String> getMixins() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public void preApply(String targetClassName, ClassNode classNode, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode classNode, String mixinClassName, IMixinInfo mixinInfo) {
        if (!betterSmokeReported
                && mixinClassName != null
                && mixinClassName.endsWith("BetterSmokeWindMixin")) {
            betterSmokeReported = true;
            LOG.info("BetterSmoke compat applied: WindManager now rides the shared wind field");
        }
    }
}
