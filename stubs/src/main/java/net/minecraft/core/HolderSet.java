// Stand-in for Minecraft's net.minecraft.core.HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> contents = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public int size() { return contents.size(); }
            @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
        };
    }
}
