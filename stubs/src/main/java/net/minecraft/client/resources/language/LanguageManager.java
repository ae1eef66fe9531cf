// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager: the selected language; a reload makes it current.
package net.minecraft.client.resources.language;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
    private String currentCode;

    public LanguageManager(String currentCode) { this.currentCode = currentCode; }

    public String getSelected() { return currentCode; }
    public void setSelected(String code) { currentCode = code; }

    /** Loads en_us, then the selected language over it, and makes that the game's language. */
    public void onResourceManagerReload(ResourceManager manager) {
        List<String> codes = new ArrayList<>(List.of("en_us"));
        if (!currentCode.equals("en_us")) codes.add(currentCode);
        Language.inject(ClientLanguage.loadFrom(manager, codes, false));
    }
}
