/*
 * Drives screens for UI smoke checks by reading private fields and calling private methods by
 * name, then sending real clicks and wheel scrolls. Row clicks ask the screen's own row-geometry
 * method for a y position and scroll until that row lies inside the viewport, then click it.
 * Several helpers also read screen state afterwards to confirm that the click took effect.
 * Failures to converge raise AssertionError instead of returning false.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

final class UiSmokeClicks {
    private UiSmokeClicks() {
    }

    /**
     * The search starts at the runtime class and walks up through superclasses, so private parent
     * fields are found; a subclass field shadows a parent field of the same name. If no class
     * declares the field, NoSuchFieldException names the runtime class.
     */
    static Object member(Object screen, String name) throws ReflectiveOperationException {
        Class<?> type = screen.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(screen);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchFieldException(screen.getClass().getName() + "." + name);
    }

    /**
     * Uses the same superclass walk, matching the exact parameter types. An exception thrown
     * inside the invoked method arrives wrapped in InvocationTargetException.
     */
    static Object method(Object screen, String name, Class<?>[] types, Object... arguments)
        throws ReflectiveOperationException {
        Class<?> type = screen.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(screen, arguments);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchMethodException(screen.getClass().getName() + "." + name);
    }

    static boolean click(Screen screen, double x, double y) {
        // Button 0 is the primary mouse button; coordinates are given in the screen's own space
        // and are converted first.
        return screen.mouseClicked(nativeX(screen, x), nativeY(screen, y), 0);
    }

    static boolean scroll(Screen screen, double x, double y, double amount) {
        // The horizontal scroll delta is always zero; amount is the vertical delta.
        return screen.mouseScrolled(nativeX(screen, x), nativeY(screen, y), 0.0, amount);
    }

    private static double nativeX(Screen screen, double x) {
        // Panel screens convert the value through minecraftMouseX; any other screen receives it
        // unchanged.
        return screen instanceof IndependentPanelScreen panel ? panel.minecraftMouseX(x) : x;
    }

    private static double nativeY(Screen screen, double y) {
        return screen instanceof IndependentPanelScreen panel ? panel.minecraftMouseY(y) : y;
    }

    static boolean widget(Screen screen, AbstractWidget widget) {
        // A hidden or inactive widget is not clicked and reports false; otherwise the click lands
        // on the widget's center.
        return widget.visible && widget.active
            && click(
            screen,
            widget.getX() + widget.getWidth() / 2.0,
            widget.getY() + widget.getHeight() / 2.0
        );
    }

    static boolean tab(Screen screen, String kind) throws ReflectiveOperationException {
        // Being on the requested tab already counts as success without a click; otherwise the
        // click must succeed and kind must equal the request afterwards.
        if (kind.equals(member(screen, "kind"))) return true;
        @SuppressWarnings("unchecked")
        Button button = ((Map<String, Button>) member(screen, "tabs")).get(kind);
        return button != null && widget(screen, button) && kind.equals(member(screen, "kind"));
    }

    static boolean catalogRow(Screen screen, int index) throws ReflectiveOperationException {
        int count = (Integer) member(screen, "rowCount");
        // A negative index or an empty list fails at once; an index past rowCount is not checked
        // here.
        if (index < 0 || count < 1) return false;
        PanelLayout.Rect viewport;
        String geometry;
        if (screen instanceof FrameworkControlScreen) {
            viewport = ((PanelLayout) member(screen, "layout")).catalog();
            geometry = "catalogRowY";
        } else {
            int top = (Integer) member(screen, "listY");
            int bottom = (Integer) member(screen, "listBottom");
            // With leftWidth 200, listY 40 and listBottom 240, this gives Rect(12, 40, 188, 200).
            viewport = new PanelLayout.Rect(
                12, top, Math.max(1, (Integer) member(screen, "leftWidth") - 12), Math.max(1, bottom - top)
            );
            geometry = "rosterEntryY";
        }

        return scrollAndClick(screen, viewport, geometry, index);
    }

    private static boolean scrollAndClick(
        Screen screen,
        PanelLayout.Rect viewport,
        String geometry,
        int index
    ) throws ReflectiveOperationException {
        // int.class makes reflection find geometry methods that take a primitive int index.
        return scrollAndClick(screen, viewport, geometry, int.class, index);
    }

    private static boolean scrollAndClick(
        Screen screen,
        PanelLayout.Rect viewport,
        String geometry,
        Class<?> indexType,
        Object index
    ) throws ReflectiveOperationException {
        // Click x sits half of width minus 8 in from the left, but at least 2 in; width 188 gives
        // x + 90. The wheel is turned at the vertical middle.
        int x = viewport.x() + Math.max(2, (viewport.width() - 8) / 2);
        int wheelY = viewport.y() + viewport.height() / 2;
        for (int attempt = 0; attempt < 1200; attempt++) {
            int y = (Integer) method(
                screen,
                geometry,
                new Class<?>[]{indexType},
                index
            );
            // A row counts as visible only when its y lies at least one pixel inside the top edge
            // and below bottom minus one.
            if (y >= viewport.y() + 1 && y < viewport.bottom() - 1) {
                return click(screen, x, y);
            }
            // Positive wheel values reveal earlier rows.
            scroll(screen, x, wheelY, y < viewport.y() + 1 ? 1.0 : -1.0);
            int next = (Integer) method(
                screen,
                geometry,
                new Class<?>[]{indexType},
                index
            );
            // A scroll that leaves y unchanged means the row cannot come into range, so the loop
            // fails at once instead of using up its remaining attempts.
            if (next == y) {
                throw new AssertionError(
                    "Actual continuous scroll did not move " + geometry + " index=" + index
                        + " y=" + y + " viewport=" + viewport
                );
            }
        }

        // This is reached only after 1200 scrolls that each moved the row without bringing it into
        // range.
        throw new AssertionError(
            "Actual continuous scrolling exceeded its validation bound for " + geometry
                + " index=" + index + " y=" + method(screen, geometry, new Class<?>[]{indexType}, index)
                + " viewport=" + viewport
        );
    }

    static int fieldCount(FrameworkControlScreen screen) throws ReflectiveOperationException {
        // An empty type array selects the no-argument overload.
        return (Integer) method(screen, "visibleFieldCount", new Class<?>[0]);
    }

    @SuppressWarnings("unchecked")
    static boolean field(
        FrameworkControlScreen screen,
        CatalogEntry row,
        String key
    ) throws ReflectiveOperationException {
        List<CatalogEntry.Field> fields = (List<CatalogEntry.Field>) method(
            screen, "displayFields", new Class<?>[0]
        );
        // Takes the position of the first displayed field with this key; if the key is not
        // displayed, it returns false without scrolling.
        int index = -1;
        for (int current = 0; current < fields.size(); current++) {
            if (fields.get(current).key().equals(key)) {
                index = current;
                break;
            }
        }

        if (index < 0) return false;
        // Success also requires selectedField to equal the key after the click.
        return scrollAndClick(
            screen,
            ((PanelLayout) member(screen, "layout")).content(),
            "fieldRowY",
            index
        ) && key.equals(member(screen, "selectedField"));
    }

    static boolean relation(FrameworkControlScreen screen, int index) throws ReflectiveOperationException {
        return scrollAndClick(
            screen,
            ((PanelLayout) member(screen, "layout")).content(),
            "relatedRowY",
            index
        );
    }

    static boolean group(FrameworkControlScreen screen, String fieldKey) throws ReflectiveOperationException {
        // String.class selects a groupRowY overload keyed by the field key rather than by a row
        // index.
        return scrollAndClick(
            screen,
            ((PanelLayout) member(screen, "layout")).content(),
            "groupRowY",
            String.class,
            fieldKey
        );
    }

}
