// Stand-in for the host (Minecraft): what a connecting player brings (profile, client settings).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile gameProfile, boolean transferred) {
        return new CommonListenerCookie(gameProfile, 0, ClientInformation.createDefault(), transferred);
    }
}
