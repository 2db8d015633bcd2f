// Stand-in for the host (Minecraft): the selected language.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() { return selected; }
}
