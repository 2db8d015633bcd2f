// Stand-in for the host (Minecraft): GL blend factor names.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { SRC_ALPHA }
    public enum DestFactor { ONE }
}
