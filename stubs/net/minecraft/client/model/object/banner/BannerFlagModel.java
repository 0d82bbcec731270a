// Stand-in for Minecraft (no registry serves it): the banner's flag model, a target of the wind
// mixins (which the stand-in host does not apply).
package net.minecraft.client.model.object.banner;

public class BannerFlagModel {
}
