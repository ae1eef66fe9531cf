/*
 * Computes pixel rectangles for a two-column worldgen panel from the screen size. create derives a
 * left list column with search, filter and source controls, and a right detail column topped by
 * scope and subtype selectors. The instance methods then carve previews, toolbar buttons and a
 * status line out of those stored rectangles. Sizes below 240 by 160 are raised to that minimum,
 * and heights under 260 switch to a compact set of control, margin and button sizes. The record
 * holds no mutable state, so every derived rectangle is recomputed on each call.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.garvelia.tensura_framework_control.client.PanelNavigationLayout;

public record WorldgenPanelLayout(int width, int height, Rect list, Rect detail, int footer, Rect search,
                                  Rect source, Rect filter, Rect scope, Rect subtype, int countY) {
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }

        /**
         * Half-open test: the right and bottom edges lie outside, so two adjacent rectangles never
         * both claim a border pixel.
         */
        public boolean contains(double px, double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }

    public static WorldgenPanelLayout create(int width, int height) {
        return create(width, height, false);
    }

    public int previewHeight() {
        return height < 260 ? 40 : 96;
    }

    public int detailTextInset() {
        return previewHeight() + 8;
    }

    public Rect previewRect(int scrollOffset) {
        return new Rect(detail.x() + 4, detail.y() + 4 - scrollOffset, Math.max(1, detail.width() - 12),
                previewHeight());
    }

    public Rect previewToggleRect(int scrollOffset) {
        Rect preview = previewRect(scrollOffset);
        // The toggle sits in the preview's bottom-right corner, 4 px in from the right and 3 px up
        // from the bottom, and it scrolls with the preview because it is built from previewRect.
        int buttonWidth = height < 260 ? 40 : 52;
        int buttonHeight = height < 260 ? 14 : 18;
        return new Rect(preview.right() - buttonWidth - 4, preview.bottom() - buttonHeight - 3, buttonWidth,
                buttonHeight);
    }

    public Rect presentationToolbar() {
        return new Rect(scope.x(), scope.y(), subtype.right() - scope.x(), scope.height());
    }

    public Rect informationBody() {
        return detail;
    }

    public Rect informationScope() {
        Rect bar = presentationToolbar();
        // Scope takes two fifths of the space left of the right-aligned info button, with a floor
        // of 32 px.
        int available = presentationButton(4).x() - bar.x() - 4;
        return new Rect(bar.x(), bar.y(), Math.max(32, available * 2 / 5), bar.height());
    }

    public Rect informationSubtype() {
        Rect scope = informationScope();
        return new Rect(scope.right() + 4, scope.y(),
                Math.max(16, presentationButton(4).x() - scope.right() - 8), scope.height());
    }
    public Rect presentationView() {
        Rect body = informationBody();
        return new Rect(body.x() + 2, body.y(), Math.max(1, body.width() - 4),
                Math.max(1, body.height() - 14));
    }

    public Rect presentationStatus() {
        Rect view = presentationView();
        return new Rect(view.x(), view.bottom() + 1, view.width(), 11);
    }

    public Rect presentationButton(int index) {
        Rect bar = presentationToolbar();
        int small = height < 260 ? 20 : 24;
        // Example at full height with a 240 px bar: info = min(70, max(32, 80)) = 70, and action =
        // min(58, (240 - 70 - 48 - 8) / 2) = 57. Buttons 0 and 1 are 24 px each.
        int info = Math.min(height < 260 ? 44 : 70, Math.max(32, bar.width() / 3));
        int action = Math.max(16, Math.min(height < 260 ? 34 : 58,
                (bar.width() - info - small * 2 - 8) / 2));
        int[] widths = {small, small, action, action, info};
        int x = bar.x();
        for (int i = 0; i < index; i++) x += widths[i] + 2;
        // Buttons 0 to 3 run left to right with 2 px gaps, while the info button is pinned to the
        // bar's right edge.
        if (index == 4) x = bar.right() - info;
        return new Rect(x, bar.y(), widths[index], bar.height());
    }
    public Rect informationPreviewRect(int scrollOffset) {
        Rect body = informationBody();
        return new Rect(body.x() + 4, body.y() + 4 - scrollOffset,
                Math.max(1, body.width() - 12), previewHeight());
    }

    public static WorldgenPanelLayout create(int width, int height, boolean sourceExpanded) {
        int w = Math.max(240, width);
        int h = Math.max(160, height);
        int top = PanelNavigationLayout.create(w, h).contentTop();
        int control = h < 260 ? 16 : 20;
        int margin = h < 260 ? 4 : 8;
        int gap = h < 260 ? 4 : 8;
        // The list column takes 34% of the width, kept within 112..260. It then shrinks so the
        // detail column keeps about 150 px, but never below 96. Example at 400x300: side 136,
        // rightX 152, rightWidth 240.
        int side = Math.clamp(w * 34 / 100, 112, 260);
        side = Math.min(side, Math.max(96, w - margin * 2 - gap - 150));
        int rightX = margin + side + gap;
        int rightWidth = w - margin - rightX;
        // An expanded source row adds another control height plus 2 px, which pushes the count
        // line and the list top further down.
        int countY = top + control + (sourceExpanded ? control + 2 : 0) + 5;
        int listTop = countY + 13;
        int detailTop = top + control + 4;
        int footer = h - 23;
        int scopeWidth = Math.max(48, Math.min(130, rightWidth * 2 / 5));
        return new WorldgenPanelLayout(
                w, h,
                new Rect(margin, listTop, side, Math.max(32, footer - listTop - 3)),
                new Rect(rightX, detailTop, rightWidth, Math.max(32, footer - detailTop - 3)),
                footer,
                new Rect(margin, top, side - control - 3, control),
                new Rect(margin, top + control + 2, side, control),
                new Rect(margin + side - control, top, control, control),
                new Rect(rightX, top, scopeWidth, control),
                new Rect(rightX + scopeWidth + 4, top, rightWidth - scopeWidth - 4, control),
                countY);
    }
}
