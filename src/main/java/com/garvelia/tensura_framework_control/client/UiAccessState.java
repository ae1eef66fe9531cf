/*
 * Holds a local switch, on by default, that gates opening from a keybinding; openFromKeybinding
 * runs the opener only when allowed and reports whether it ran.
 */
package com.garvelia.tensura_framework_control.client;

public final class UiAccessState {
    private boolean localEnabled = true;

    public void local(boolean enabled) {
        localEnabled = enabled;
    }

    public boolean allowsKeybinding() {
        return localEnabled;
    }

    public boolean openFromKeybinding(Runnable open) {
        if (!allowsKeybinding()) return false;
        open.run();
        return true;
    }
}
