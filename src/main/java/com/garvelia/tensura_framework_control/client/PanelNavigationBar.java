/*
 * Turns each tab slot of a PanelNavigationLayout into a vanilla Button whose state comes from
 * caller-supplied callbacks. The supplier names the current section, the predicate says which
 * sections can be used, and the consumer performs navigation. Buttons keep no copy of that state,
 * so every frame re-queries it while drawing, and each click re-checks it before navigating.
 */
package com.garvelia.tensura_framework_control.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * PanelNavigationBar fills a precomputed layout with vanilla buttons and a
 * simple renderer. The layout owns coordinates; the bar owns interaction and
 * availability state.
 */
public final class PanelNavigationBar {
    private PanelNavigationBar() {}

    /**
     * Returns one button per slot in tab order as an unmodifiable list; all buttons share the same
     * three callbacks.
     */
    public static List<Button> create(PanelNavigationLayout layout,
                                      Supplier<PanelSection> current,
                                      Predicate<PanelSection> available,
                                      Consumer<PanelSection> navigate) {
        return layout.tabs().stream()
                .map(slot -> (Button) new TabButton(slot, current, available, navigate))
                .toList();
    }

    private static final class TabButton extends Button {
        private final PanelSection section;
        private final Supplier<PanelSection> current;
        private final Predicate<PanelSection> available;
        /**
         * Last tooltip state built: 0 plain, 1 selected, 2 unavailable; the initial -1 makes the
         * constructor's first update always build a tooltip.
         */
        private int tooltipState = -1;

        private TabButton(PanelNavigationLayout.Slot slot, Supplier<PanelSection> current,
                          Predicate<PanelSection> available, Consumer<PanelSection> navigate) {
            super(slot.rect().x(), slot.rect().y(), slot.rect().width(), slot.rect().height(),
                    Component.translatable(slot.section().translationKey()), button -> {
                        // Clicks on an unavailable tab or on the tab that is already current do
                        // nothing, so navigate only receives real section changes.
                        if (available.test(slot.section()) && current.get() != slot.section()) {
                            navigate.accept(slot.section());
                        }
                    }, DEFAULT_NARRATION);
            this.section = slot.section();
            this.current = current;
            this.available = available;
            updateAvailability();
        }

        /**
         * Refreshes active from the predicate and replaces the tooltip only when the 0/1/2 state
         * changes, so a stable tab does not build a new Tooltip every frame. Unavailable wins over
         * selected. Returns whether this tab is the current section.
         */
        private boolean updateAvailability() {
            active = available.test(section);
            boolean selected = current.get() == section;
            int state = !active ? 2 : selected ? 1 : 0;
            if (state != tooltipState) {
                tooltipState = state;
                setTooltip(Tooltip.create(switch (state) {
                    case 2 -> Component.translatable("tensura_framework_control.nav.world_required");
                    case 1 -> Component.translatable("tensura_framework_control.nav.current", getMessage());
                    default -> getMessage();
                }));
            }
            return selected;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                    float partialTick) {
            boolean selected = updateAvailability();
            boolean hovered = active && isHoveredOrFocused();
            // Fill and text colours follow the same priority: unavailable, then selected, then
            // hovered, where hover only counts on active tabs. A selected tab gets a 2 px gold
            // underline and a hovered one a 1 px grey line, both inset 2 px from the sides.
            int background = !active ? 0xA01D2228 : selected ? 0xFF30343A :
                    hovered ? 0xFF39414A : 0xD024292F;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
            if (selected) {
                graphics.fill(getX() + 2, getY() + getHeight() - 2, getX() + getWidth() - 2,
                        getY() + getHeight(), 0xFFE2C575);
            } else if (hovered) {
                graphics.fill(getX() + 2, getY() + getHeight() - 1, getX() + getWidth() - 2,
                        getY() + getHeight(), 0xFF8E9BA9);
            }
            int color = !active ? 0x778390 : selected ? 0xF2D994 :
                    hovered ? 0xFFFFFF : 0xC5CED8;
            renderString(graphics, Minecraft.getInstance().font, color);
        }
    }
}
