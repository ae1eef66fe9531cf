/*
 * Tracks a scroll offset kept between zero and content minus viewport, and derives a proportional
 * scrollbar thumb from it. Call measure whenever either size changes so the stored offset is
 * clamped again.
 */
package com.garvelia.tensura_framework_control.client;

final class ScrollViewport {
    private int offset;
    private int viewport;
    private int content;

    void measure(int viewport, int content) {
        // The viewport is kept at least 1, so the thumb arithmetic never divides by zero.
        this.viewport = Math.max(1, viewport);
        this.content = Math.max(0, content);
        set(offset);
    }

    int offset() {
        return offset;
    }

    int maximum() {
        return Math.max(0, content - viewport);
    }

    int content() {
        return content;
    }

    void set(int value) {
        offset = Math.clamp(value, 0, maximum());
    }

    void wheel(double amount) {
        set(offset + (int) Math.round(amount));
    }

    void reveal(int top, int height) {
        if (top < offset) {
            set(top);
        } else if (top + height > offset + viewport) {
            set(top + height - viewport);
        }
    }

    int thumbHeight() {
        // The thumb is viewport squared over content, at least 12 and at most the viewport;
        // viewport 100 with content 400 gives 25.
        return Math.min(viewport, Math.max(12, (int) ((long) viewport * viewport / Math.max(viewport, content))));
    }

    int thumbTop() {
        return maximum() == 0 ? 0 : (int) ((long) (viewport - thumbHeight()) * offset / maximum());
    }

    void drag(double thumbTop) {
        int travel = viewport - thumbHeight();
        set(travel <= 0 ? 0 : (int) Math.round(thumbTop / travel * maximum()));
    }
}
