/*
 * Computes header geometry for a given screen size. Section tabs go in one row when each would be
 * at least 68 px wide, and otherwise in rows of four. Back and refresh buttons sit right-aligned
 * with a title box to their left. Its contentTop is what PanelLayout.withNavigation uses to push
 * the panels below the header.
 */
package com.garvelia.tensura_framework_control.client;

import java.util.ArrayList;
import java.util.List;

import com.garvelia.tensura_framework_control.client.PanelLayout.Rect;

/**
 * PanelNavigationLayout computes the coordinates of the shared header and the
 * section tabs.
 */
public record PanelNavigationLayout(List<Slot> tabs, int contentTop,
                                    Rect refresh, Rect back, Rect title,
                                    boolean compact, int rows) {
    /** Minimum tab width for putting all sections in a single row. */
    private static final int MIN_SINGLE_ROW_TAB_WIDTH = 68;

    public record Slot(PanelSection section, Rect rect) {}

    public PanelNavigationLayout {
        tabs = List.copyOf(tabs);
    }

    public static PanelNavigationLayout create(int width, int height) {
        int panelWidth = Math.max(1, width);
        boolean compact = height < 260;
        int margin = compact ? 4 : 8;
        int gap = compact ? 2 : 4;
        int tabHeight = compact ? 16 : 20;
        int tabTop = compact ? 17 : 26;

        int usableWidth = panelWidth - margin * 2;
        // At desktop width 400 the eight-tab width is (384 - 28) / 8 = 44, below 68, so tabs use
        // four columns and two rows; at width 700 it is 82 and all eight share one row.
        int columns = (usableWidth - gap * (PanelSection.values().length - 1))
                / PanelSection.values().length >= MIN_SINGLE_ROW_TAB_WIDTH ? PanelSection.values().length : 4;
        int rows = PanelSection.values().length / columns;

        List<Slot> tabs = new ArrayList<>();
        // Each tab spans to the next computed column boundary.
        for (PanelSection section : PanelSection.values()) {
            int column = section.ordinal() % columns;
            int row = section.ordinal() / columns;
            // Column edges come from integer division of usableWidth + gap, so leftover pixels
            // spread across tabs and the last tab ends exactly at the right margin. With usable
            // 384 and four columns, tabs start at 8, 105, 202 and 299, each 93 px wide, the last
            // ending at 392.
            int x = margin + (usableWidth + gap) * column / columns;
            int nextX = margin + (usableWidth + gap) * (column + 1) / columns - gap;
            tabs.add(new Slot(section, new Rect(
                    x,
                    tabTop + row * (tabHeight + gap),
                    Math.max(1, nextX - x), tabHeight)));
        }
        // Bottom of the last tab row; two desktop rows give 26 + 40 + 4 = 70 and so a contentTop
        // of 78.
        int tabBottom = tabTop + rows * tabHeight + gap * (rows - 1);

        // Back and refresh buttons sit right-aligned in the header row above
        // the tabs; the title fills the space to their left.
        int controlTop = compact ? 1 : 2;
        int buttonHeight = compact ? 14 : 20;
        int backWidth = compact ? 44 : 50;
        int refreshWidth = compact ? 50 : 58;
        Rect back = new Rect(panelWidth - margin - backWidth, controlTop, backWidth, buttonHeight);
        Rect refresh = new Rect(back.x() - gap - refreshWidth, controlTop,
                refreshWidth, buttonHeight);
        Rect title = new Rect(margin, compact ? 3 : 7,
                Math.max(1, refresh.x() - gap - margin), 9);
        return new PanelNavigationLayout(tabs, tabBottom + (compact ? 4 : 8),
                refresh, back, title, compact, rows);
    }
}
