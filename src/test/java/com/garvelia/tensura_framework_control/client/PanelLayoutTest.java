/*
 * Checks how PanelCanvas.create scales a window and how PanelLayout.withNavigation places its
 * areas, for a full HD window and a small one. layout() first asserts the containment and ordering
 * rules that both layouts must keep, then returns the layout for checks of exact sizes.
 */
package com.garvelia.tensura_framework_control.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PanelLayoutTest {
    private static void inside(PanelLayout.Rect outer, PanelLayout.Rect... inner) {
        // Edges may touch: a rect counts as inside when it lies on or within the outer rect's
        // edges.
        for (var rect : inner) assertTrue(rect.x() >= outer.x() && rect.y() >= outer.y() && rect.right() <= outer.right()
                && rect.bottom() <= outer.bottom(), rect + " inside " + outer);
    }

    private static PanelLayout layout(PanelCanvas canvas) {
        var layout = PanelLayout.withNavigation(canvas.width(), canvas.height(), false, false, false);
        inside(new PanelLayout.Rect(0, 0, canvas.width(), canvas.height()), layout.sidebar(), layout.workspace());
        inside(layout.sidebar(), layout.catalog());
        inside(layout.workspace(), layout.content(), layout.input(), layout.save(), layout.restore());
        // The sidebar and workspace are side by side, with a gap between them.
        assertTrue(layout.sidebar().right() < layout.workspace().x(), "columns apart");
        assertTrue(layout.content().bottom() < layout.input().y() && layout.input().bottom() < layout.save().y(), "content, input, buttons");
        assertTrue(layout.save().right() < layout.restore().x() && layout.save().y() == layout.restore().y(), "save left of restore");
        return layout;
    }

    @Test
    void fullHdWindowGetsTheDesktopLayout() {
        var canvas = PanelCanvas.create(1920, 1080);
        // A 1920x1080 window at scale 2 gives a canvas of 960x540.
        assertEquals(new PanelCanvas(1920, 1080, 2, 960, 540), canvas);
        var layout = layout(canvas);
        assertFalse(layout.compact());
        // The sidebar stops at 260 wide even though the canvas leaves room for more.
        assertEquals(new PanelLayout.Rect(8, 54, 260, 462), layout.sidebar(), "sidebar width capped at 260");
        assertEquals(14, layout.catalogRows());
        // At GUI scale 3 the window is 640 wide in GUI units, so GUI x 320 is its middle and maps
        // to canvas x 480, half of 960.
        assertEquals(480, canvas.fromGuiX(320, 640), "the middle of a GUI-scale-3 window is the canvas middle");
    }

    @Test
    void smallWindowGetsTheCompactLayout() {
        var canvas = PanelCanvas.create(854, 480);
        // 854x480 at scale 2 gives a canvas of 427x240, which is small enough for the compact
        // layout with four catalog rows.
        assertEquals(new PanelCanvas(854, 480, 2, 427, 240), canvas);
        var layout = layout(canvas);
        assertTrue(layout.compact());
        assertEquals(16, layout.save().height());
        assertEquals(4, layout.catalogRows());
    }
}
