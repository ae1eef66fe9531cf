// Stand-in for FML's net.neoforged.fml.ModList: the loaded mods' containers, filled by the loader in load order.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public List<ModContainer> getSortedMods() { return List.copyOf(mods); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
