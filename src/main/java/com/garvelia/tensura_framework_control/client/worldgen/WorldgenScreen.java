/*
 * Lets the user browse worldgen catalog entries in a scrollable, filtered list, with a detail pane
 * for the selected entry. For structure, biome and dimension sections the pane shows a structure
 * scene or a picture instead of text, unless information mode is on. Each tick, updateState pulls
 * the catalog view. It refilters the list when the index object changes, then turns the selected
 * entry into wrapped Line rows whose cumulative heights in lineOffsets drive drawing, hit testing
 * and scrolling. Each section keeps its own navigation state across section switches. initPanel
 * must run before filtering, because the update methods return early while widgets are null.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.client.FrameworkControlScreen;
import com.garvelia.tensura_framework_control.client.IndependentPanelScreen;
import com.garvelia.tensura_framework_control.client.LootEditorScreen;
import com.garvelia.tensura_framework_control.client.PanelButtons;
import com.garvelia.tensura_framework_control.client.PanelLayout;
import com.garvelia.tensura_framework_control.client.PanelNavigationBar;
import com.garvelia.tensura_framework_control.client.PanelNavigationLayout;
import com.garvelia.tensura_framework_control.client.PanelSection;
import com.garvelia.tensura_framework_control.client.worldgen.structure.StructurePreview;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class WorldgenScreen extends IndependentPanelScreen {
    /**
     * Every list row is exactly this tall, so the list's content height is filtered.size() * 25
     * and a pointer y maps to a row by integer division.
     */
    private static final int ROW_HEIGHT = 25;
    /**
     * Height of a plain detail line and of a section heading highlight. Wheel scrolling in the
     * detail pane moves three of these, 33 pixels, per notch.
     */
    private static final int LINE_HEIGHT = 11;
    /**
     * Hard cap on detail rows. add and addReference stop appending once it is reached, and
     * rebuildDetails then overwrites the final slot with a truncation notice.
     */
    private static final int MAX_DETAIL_LINES = 1024;

    /**
     * Screen restored by onClose. It is also the fallback management panel when it is a
     * FrameworkControlScreen.
     */
    private final Screen parent;
    private final WorldgenVisuals visuals = new WorldgenVisuals();
    private final StructurePreview structurePreview = new StructurePreview();
    /**
     * Panel set through attachManagementPanel, which takes precedence over the parent in
     * managementPanel().
     */
    private FrameworkControlScreen managementPanel;
    private WorldgenPanelLayout layout;
    private PanelNavigationLayout navigation;
    private PanelSection section = PanelSection.STRUCTURE;
    /**
     * Most recent catalog view. It stays null until the first updateState after initPanel, so the
     * filtering and rendering paths assume init has run.
     */
    private ClientWorldgenCatalog.View view;
    /**
     * Index object last used for filtering, compared by identity so the list is only rebuilt when
     * the catalog hands out a different index. Setting it to null forces a rebuild on the next
     * update.
     */
    private WorldgenIndex seenIndex;
    /**
     * Resolved entry whose detail rows are currently built. Null means rows are stale or nothing
     * is selected, and the next updateState rebuilds them.
     */
    private WorldgenEntry detailEntry;
    /**
     * Error, loading and truncated flags of the selected entry joined with colons. A change here
     * rebuilds the detail rows even when the resolved entry object is unchanged.
     */
    private String detailState = "";
    /**
     * Entries passing the section, kind, source and query filters, in index order. This list is
     * what the list pane draws and what row indices refer to.
     */
    private List<WorldgenEntry> filtered = List.of();
    /**
     * Key lookup for the filtered entries. selected() returns null whenever the selected key has
     * been filtered out.
     */
    private Map<String, WorldgenEntry> filteredByKey = Map.of();
    private List<Line> lines = List.of();
    /**
     * Prefix sums of line heights, always one longer than lines. Element i is the top of line i
     * relative to the text origin and the last element is the total text height. The initial
     * single zero means no content.
     */
    private int[] lineOffsets = {0};
    /**
     * Subtype filter within the section. An empty string means every kind the section accepts.
     */
    private String kind = "structure";
    private String selectedKey;
    /**
     * Mirrors of the two edit boxes. They let text survive widget rebuilds and section switches,
     * and rebuildFilter reads these fields, not the widgets.
     */
    private String queryValue = "";
    private String sourceValue = "";
    private EditBox search;
    private EditBox source;
    private Button kindButton;
    private Button scopeButton;
    private Button lootButton;
    private Button filterButton;
    private Button mobPreviewButton;
    private Button previousButton;
    private Button nextButton;
    private Button variantButton;
    private Button resetButton;
    private Button informationButton;
    private int listOffset;
    private int detailOffset;
    // 0 = idle, 1 = list scrollbar, 2 = detail scrollbar, 3 = structure scene rotation
    private int dragging;
    /**
     * Distance from the scrollbar thumb's top to the pointer at grab time. Subtracting it while
     * dragging keeps the thumb from jumping under the cursor.
     */
    private double dragGrab;
    /**
     * Set while edit box values are changed from code. The responders then skip resetting the list
     * scroll and refiltering, so the caller controls the order of those steps.
     */
    private boolean binding;
    /**
     * Whether the source filter box is shown. WorldgenPanelLayout is created with this flag, so
     * toggling it needs a full widget rebuild.
     */
    private boolean sourceExpanded;
    /**
     * Whether the detail card shows a mob instead of the entry image. It is cleared when the
     * selection changes or a mob preview is not available.
     */
    private boolean mobPreview;
    private boolean informationMode;
    /**
     * Selected key for which mobPreview was last valid. When it differs from selectedKey,
     * updateState resets the mob preview.
     */
    private String previewKey;
    /**
     * Number of entries matching the section and kind before the source and query filters. It is
     * shown next to the filtered count.
     */
    private long categoryTotal;
    /**
     * Transient footer text, such as a failed navigation notice. An empty message lets the footer
     * fall back to the scope or network text.
     */
    private Component message = Component.empty();
    /**
     * One saved ViewState per section, written by rememberSection and read back by changeSection.
     */
    private final Map<PanelSection, ViewState> states = new EnumMap<>(PanelSection.class);
    // Open/closed state of detail groups per entry, evicting the oldest once the cap is exceeded
    private final LinkedHashMap<String, Boolean> groups = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Keys are "selectedKey/group". Once more than 1536 exist, the earliest inserted key
            // is dropped and that group returns to the default used by groupOpen.
            return size() > 1536;
        }
    };

    /**
     * One rendered detail row. A non-empty target makes it clickable navigation, and a non-empty
     * group makes it a toggle header. A referenceRow is indented 21 pixels for an icon slot, icon
     * marks the first wrapped line of a reference that owns an icon, and height lets reference
     * rows differ from LINE_HEIGHT.
     */
    private record Line(FormattedCharSequence text, String target, boolean heading, String group,
                        boolean referenceRow, boolean icon, int height) {
        /**
         * Shorthand for ordinary text and heading rows: not a reference, no icon, standard height.
         */
        Line(FormattedCharSequence text, String target, boolean heading, String group) {
            this(text, target, heading, group, false, false, LINE_HEIGHT);
        }
    }

    /**
     * Snapshot of the fields that make up one section's navigation, so switching away and back
     * restores filters, selection and both scroll positions.
     */
    private record ViewState(String kind, String query, String source, String selectedKey,
                             int listOffset, int detailOffset, boolean sourceExpanded,
                             boolean informationMode) {
    }

    /**
     * The title comes from the worldgen translation prefix. Widgets are not created until
     * initPanel.
     */
    public WorldgenScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    public Screen parentScreen() {
        return parent;
    }

    /**
     * Prefers an explicitly attached panel, then the parent if it is a FrameworkControlScreen,
     * otherwise null.
     */
    public FrameworkControlScreen managementPanel() {
        return managementPanel != null
                ? managementPanel
                : parent instanceof FrameworkControlScreen panel ? panel : null;
    }

    public void attachManagementPanel(FrameworkControlScreen panel) {
        managementPanel = panel;
    }

    /**
     * True for this screen, for LootEditorScreen, and for any class declared directly inside
     * LootEditorScreen. A null screen gives false because the last test is guarded by the null
     * check.
     */
    public static boolean keepsPanelRepliesInBackground(Screen screen) {
        return screen instanceof WorldgenScreen
                || screen instanceof LootEditorScreen
                || screen != null && screen.getClass().getEnclosingClass() == LootEditorScreen.class;
    }

    /**
     * Builds a translatable component under the worldgen key prefix, passing arguments through for
     * placeholders.
     */
    private static Component text(String key, Object... arguments) {
        return Component.translatable("tensura_framework_control.worldgen." + key, arguments);
    }

    /**
     * Stores the current navigation fields under the current section, replacing any earlier
     * snapshot.
     */
    private void rememberSection() {
        states.put(section, new ViewState(kind, queryValue, sourceValue, selectedKey, listOffset,
                detailOffset, sourceExpanded, informationMode));
    }

    /**
     * Swaps navigation state without touching widgets, so callers must rebuild widgets or set the
     * screen afterwards. Leaving the structure section closes its preview. With no saved state the
     * kind defaults to the section id and every other field to empty or zero. The detail entry,
     * lines, message and drag mode are always cleared.
     */
    private void changeSection(PanelSection next) {
        if (section == next) {
            return;
        }
        if (section == PanelSection.STRUCTURE) {
            structurePreview.close();
        }
        rememberSection();
        section = next;
        ViewState state = states.get(next);
        kind = state == null ? next.id() : state.kind();
        queryValue = state == null ? "" : state.query();
        sourceValue = state == null ? "" : state.source();
        selectedKey = state == null ? null : state.selectedKey();
        listOffset = state == null ? 0 : state.listOffset();
        detailOffset = state == null ? 0 : state.detailOffset();
        sourceExpanded = state != null && state.sourceExpanded();
        informationMode = state != null && state.informationMode();
        detailEntry = null;
        lines = List.of();
        message = Component.empty();
        dragging = 0;
    }

    /**
     * Ignores null and non-worldgen sections. If this screen is already showing, widgets are
     * rebuilt in place; otherwise setScreen opens it, which runs init.
     */
    public void showSection(PanelSection next) {
        if (next == null || !next.worldgen()) {
            return;
        }
        changeSection(next);
        var client = Minecraft.getInstance();
        if (client.screen == this) {
            rebuildWidgets();
        } else {
            client.setScreen(this);
        }
    }

    /**
     * Worldgen sections are switched within this screen. Any other section saves the current state
     * and hands off to the management panel, or to FrameworkControlClient when none exists, with
     * this screen passed along as the return point.
     */
    private void navigateSection(PanelSection next) {
        if (next.worldgen()) {
            if (next != section) {
                showSection(next);
            }
            return;
        }
        rememberSection();
        var panel = managementPanel();
        if (panel != null) {
            panel.showCategory(next.id(), this);
        } else {
            FrameworkControlClient.openCategory(next.id(), this);
        }
    }

    /**
     * Recreates every widget from the stored fields, so it runs on first open and on every
     * rebuildWidgets. It ends by clearing seenIndex and detailEntry so that updateState refilters
     * and rebuilds the details from scratch.
     */
    @Override
    protected void initPanel() {
        navigation = PanelNavigationLayout.create(width, height);
        layout = WorldgenPanelLayout.create(width, height, sourceExpanded);
        // Worldgen targets are always enabled. Other sections need a loaded level and player.
        for (Button button : PanelNavigationBar.create(
                navigation,
                () -> section,
                target -> target.worldgen()
                        || minecraft.level != null && minecraft.player != null,
                this::navigateSection)) {
            addRenderableWidget(button);
        }
        PanelLayout.Rect refresh = navigation.refresh();
        PanelLayout.Rect back = navigation.back();
        addRenderableWidget(PanelButtons.builder(text("refresh"), b -> {
            // Clearing seenIndex after the catalog refresh forces a refilter even if the same
            // index object comes back.
            ClientWorldgenCatalog.refresh();
            seenIndex = null;
            detailEntry = null;
            message = Component.empty();
            updateState();
        }).bounds(refresh.x(), refresh.y(), refresh.width(), refresh.height()).build());
        addRenderableWidget(PanelButtons.builder(text("back"), b -> onClose())
                .bounds(back.x(), back.y(), back.width(), back.height()).build());

        WorldgenPanelLayout.Rect searchRect = layout.search();
        search = new EditBox(font, searchRect.x(), searchRect.y(), searchRect.width(), searchRect.height(), text("search"));
        search.setHint(Component.translatable("tensura_framework_control.nav.search_short"));
        search.setTooltip(Tooltip.create(text("search")));
        search.setMaxLength(256);
        // The stored query is applied before the responder is attached, so restoring it on rebuild
        // does not reset the list scroll.
        search.setValue(queryValue);
        // User typing jumps the list back to the top and refilters. rebuildFilter may also
        // auto-select the first match.
        search.setResponder(value -> {
            queryValue = value;
            if (!binding) {
                listOffset = 0;
                rebuildFilter();
            }
        });
        addRenderableWidget(search);
        WorldgenPanelLayout.Rect filterRect = layout.filter();
        // The glyph shows the current state. The click needs a rebuild because the layout depends
        // on sourceExpanded.
        filterButton = addRenderableWidget(PanelButtons.builder(Component.literal(sourceExpanded ? "−" : "+"), b -> {
            sourceExpanded = !sourceExpanded;
            rebuildWidgets();
        }).bounds(filterRect.x(), filterRect.y(), filterRect.width(), filterRect.height()).build());
        filterButton.setTooltip(Tooltip.create(text("filter_toggle")));
        WorldgenPanelLayout.Rect sourceRect = layout.source();
        source = new EditBox(font, sourceRect.x(), sourceRect.y(),
                sourceRect.width(), sourceRect.height(), text("source"));
        source.setHint(Component.translatable("tensura_framework_control.nav.source_short"));
        source.setTooltip(Tooltip.create(text("source")));
        source.setMaxLength(128);
        source.setValue(sourceValue);
        source.setResponder(value -> {
            sourceValue = value;
            if (!binding) {
                listOffset = 0;
                rebuildFilter();
            }
        });
        source.visible = sourceExpanded;
        addRenderableWidget(source);

        WorldgenPanelLayout.Rect scopeRect = layout.scope();
        // Switches the catalog between local and server data. seenIndex is cleared so the new
        // index is filtered even when it is identical by reference.
        scopeButton = addRenderableWidget(PanelButtons.builder(text("local_short"), b -> {
            ClientWorldgenCatalog.toggleSource();
            seenIndex = null;
            message = Component.empty();
            updateState();
        }).bounds(scopeRect.x(), scopeRect.y(), scopeRect.width(), scopeRect.height()).build());
        WorldgenPanelLayout.Rect subtype = layout.subtype();
        kindButton = addRenderableWidget(PanelButtons.builder(kindLabel(), b -> {
            // Cycles through "" (all kinds), then each kind the section lists. For kinds A and B
            // the list is ["", A, B]; from B at index 2 the next is (2 + 1) % 3 = 0, meaning all.
            // A kind not in the list gives indexOf -1, so the next pick is index 0.
            List<String> kinds = new ArrayList<>();
            kinds.add("");
            kinds.addAll(section.worldgenKinds());
            kind = kinds.get((kinds.indexOf(kind) + 1) % kinds.size());
            kindButton.setMessage(kindLabel());
            listOffset = 0;
            selectedKey = null;
            detailOffset = 0;
            rebuildFilter();
        }).bounds(subtype.x(), subtype.y(), subtype.width(), subtype.height()).build());
        // The cycle button is only useful when the section has more than one kind.
        kindButton.active = section.worldgenKinds().size() > 1;
        kindButton.setTooltip(Tooltip.create(text("subtype_hint")));
        // Opens the loot editor only for loot_table entries, giving it the catalog-resolved entry.
        lootButton = addRenderableWidget(PanelButtons.builder(text("custom_loot"), b -> {
            WorldgenEntry entry = selected();
            if (entry != null && entry.kind().equals("loot_table")) {
                LootEditorScreen.open(this, ClientWorldgenCatalog.resolve(entry));
            }
        }).bounds(layout.detail().x(), layout.footer(), layout.detail().width(), 18).build());

        WorldgenPanelLayout.Rect previewToggle = layout.previewToggleRect(detailOffset);
        // Registered with addWidget rather than addRenderableWidget, so the screen does not draw
        // it. renderDetails draws it only when visible, inside the detail scissor.
        mobPreviewButton = addWidget(PanelButtons.builder(text("visual.mob_toggle_short"), b -> {
            if (detailEntry != null && visuals.canPreviewMob(detailEntry)) {
                mobPreview = !mobPreview;
                updatePreviewButton();
            }
        }).bounds(previewToggle.x(), previewToggle.y(),
                previewToggle.width(), previewToggle.height()).build());
        mobPreviewButton.setTooltip(Tooltip.create(text("visual.mob_toggle_hint")));
        // The five scene controls take layout slots 0 to 4. sceneControlBoundsForValidation uses
        // the same indices.
        previousButton = presentationButton(0, Component.literal("‹"), "scene.previous",
                structurePreview::previous);
        nextButton = presentationButton(1, Component.literal("›"), "scene.next", structurePreview::next);
        variantButton = presentationButton(2, text("scene.refresh_short"), "scene.refresh_hint",
                structurePreview::refresh);
        resetButton = presentationButton(3, text("scene.reset_short"), "scene.reset_hint",
                structurePreview::resetView);
        // Flips between the presentation and the text detail view. Ending any drag prevents a
        // scene rotation from carrying into text scrolling, and the re-clamp fits the scroll to
        // the other body's height.
        informationButton = presentationButton(4, text("scene.info_short"), "scene.info_hint", () -> {
            informationMode = !informationMode;
            dragging = 0;
            clampScroll();
            updatePresentationButtons();
        });

        seenIndex = null;
        detailEntry = null;
        updateState();
    }

    /**
     * Builds a control at a presentation slot with a tooltip. Like the preview toggle, it is added
     * without rendering and is drawn explicitly in render.
     */
    private Button presentationButton(int index, Component label, String hint, Runnable action) {
        var bounds = layout.presentationButton(index);
        var button = addWidget(PanelButtons.builder(label, b -> action.run())
                .bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height()).build());
        button.setTooltip(Tooltip.create(text(hint)));
        return button;
    }

    /**
     * Structure, biome and dimension sections have a graphical view in place of the plain detail
     * pane.
     */
    private boolean hasPresentation() {
        return section == PanelSection.STRUCTURE
                || section == PanelSection.BIOME
                || section == PanelSection.DIMENSION;
    }

    /**
     * The structure scene is shown when the section is structure and information mode is off.
     */
    private boolean sceneMode() {
        return section == PanelSection.STRUCTURE && !informationMode;
    }

    /**
     * Biomes and dimensions show a picture unless information mode is on.
     */
    private boolean pictureMode() {
        return (section == PanelSection.BIOME || section == PanelSection.DIMENSION)
                && !informationMode;
    }

    /**
     * Text details are drawn for sections without a presentation, or when the user switched to
     * information mode.
     */
    private boolean detailMode() {
        return !hasPresentation() || informationMode;
    }

    /**
     * Presentation sections use a body below the presentation controls; other sections use the
     * whole detail rect.
     */
    private WorldgenPanelLayout.Rect detailBody() {
        return hasPresentation() ? layout.informationBody() : layout.detail();
    }

    /**
     * The card scrolls with detailOffset. Its height is decided by visuals for the current entry
     * within the layout's base rect.
     */
    private WorldgenPanelLayout.Rect previewBounds() {
        WorldgenPanelLayout.Rect base = hasPresentation()
                ? layout.informationPreviewRect(detailOffset)
                : layout.previewRect(detailOffset);
        int height = visuals.cardHeight(detailEntry, base.width(), base.height());
        return new WorldgenPanelLayout.Rect(base.x(), base.y(), base.width(), height);
    }

    /**
     * Detail text begins 8 pixels below the bottom of the preview card.
     */
    private int detailTextInset() {
        return previewBounds().height() + 8;
    }

    /**
     * The layout gives the toggle position relative to the plain detail rect. Presentation
     * sections shift it down by the gap between the information body and the detail rect.
     */
    private WorldgenPanelLayout.Rect previewToggleBounds() {
        WorldgenPanelLayout.Rect rectangle = layout.previewToggleRect(detailOffset);
        if (hasPresentation()) {
            rectangle = new WorldgenPanelLayout.Rect(rectangle.x(),
                    rectangle.y() + layout.informationBody().y() - layout.detail().y(),
                    rectangle.width(), rectangle.height());
        }
        return rectangle;
    }

    /**
     * Called every frame and after state updates, so visibility and labels always follow the
     * current mode and scene status. It returns early before the buttons exist.
     */
    private void updatePresentationButtons() {
        if (informationButton == null) {
            return;
        }
        boolean available = detailEntry != null;
        informationButton.visible = hasPresentation();
        informationButton.active = available;
        informationButton.setMessage(text(informationMode
                ? (section == PanelSection.STRUCTURE ? "scene.view_short" : "picture.view_short")
                : "scene.info_short"));
        // Scope and subtype buttons hide only in the structure scene, where the presentation
        // controls occupy that space.
        scopeButton.visible = kindButton.visible = !hasPresentation()
                || informationMode || pictureMode();
        WorldgenPanelLayout.Rect scopeBounds = hasPresentation()
                ? layout.informationScope() : layout.scope();
        WorldgenPanelLayout.Rect subtypeBounds = hasPresentation()
                ? layout.informationSubtype() : layout.subtype();
        scopeButton.setX(scopeBounds.x());
        scopeButton.setWidth(scopeBounds.width());
        kindButton.setX(subtypeBounds.x());
        kindButton.setWidth(subtypeBounds.width());
        StructurePreview.Status status = structurePreview.status();
        // Previous and next need a detail entry and a scene that reports it can cycle variants.
        previousButton.active = nextButton.active = available && status.canCycle();
        boolean scene = sceneMode();
        previousButton.visible = nextButton.visible = variantButton.visible =
                resetButton.visible = scene;
        variantButton.active = resetButton.active = available;
        // Focus is dropped from any control that became hidden, so keyboard input cannot reach an
        // invisible button.
        for (Button button : List.of(previousButton, nextButton, variantButton,
                resetButton, informationButton)) {
            if (!button.visible && getFocused() == button) {
                setFocused(null);
            }
        }
    }

    /**
     * An empty kind shows the "all" label. Other kinds use a translation when one exists and the
     * raw kind otherwise.
     */
    private Component kindLabel() {
        if (kind.isEmpty()) {
            return text("subtype_all");
        }
        String key = "tensura_framework_control.worldgen.kind." + kind;
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(kind);
    }

    /**
     * Polled every tick and after user actions. It returns until initPanel has created the scope
     * button, because it writes to widgets.
     */
    private void updateState() {
        if (scopeButton == null) {
            return;
        }
        view = ClientWorldgenCatalog.view();
        scopeButton.setMessage(text(view.serverView() ? "server_short" : "local_short"));
        scopeButton.active = view.serverAvailable();
        scopeButton.setTooltip(Tooltip.create(text(view.serverView() ? "server_notice" : "local_notice")
                .copy().append("\n").append(text("definition_notice"))));
        // Identity comparison: only a new index object triggers refiltering.
        if (seenIndex != view.index()) {
            seenIndex = view.index();
            rebuildFilter();
        }
        WorldgenEntry selected = selected();
        // A new selection starts with the image rather than the mob preview.
        if (!Objects.equals(previewKey, selectedKey)) {
            previewKey = selectedKey;
            mobPreview = false;
        }
        if (selected != null) {
            // The detail request is issued on every update while an entry is selected. The
            // resolved entry may later gain details as they arrive.
            ClientWorldgenCatalog.requestDetail(selected.key());
            WorldgenEntry resolved = ClientWorldgenCatalog.resolve(selected);
            // For example, a loading detail with no error and no truncation gives ":true:false".
            // When loading finishes it becomes ":false:false", which forces a rebuild.
            String currentDetailState = ClientWorldgenCatalog.detailError(selected.key()) + ":"
                    + ClientWorldgenCatalog.detailLoading(selected.key()) + ":"
                    + ClientWorldgenCatalog.detailTruncated(selected.key());
            // Reference comparison: a different resolved object, or a changed flag string,
            // rebuilds the rows.
            if (detailEntry != resolved || !detailState.equals(currentDetailState)) {
                detailEntry = resolved;
                detailState = currentDetailState;
                rebuildDetails();
            }
        } else if (detailEntry != null || !lines.isEmpty()) {
            detailEntry = null;
            lines = List.of();
            detailOffset = 0;
        }
        lootButton.visible = selected != null && selected.kind().equals("loot_table");
        // selected is non-null here because visible is false otherwise and && stops before the key
        // lookup. Loot editing waits for details to finish loading.
        lootButton.active = lootButton.visible && !ClientWorldgenCatalog.detailLoading(selected.key());
        clampScroll();
        updatePresentationButtons();
    }

    /**
     * Moves the mob preview toggle with the scrolled card. It is shown only in text mode, for
     * non-presentation sections whose entry supports a mob preview, and only when it lies fully
     * inside the body with a 1 pixel margin. An unavailable preview also forces mobPreview off.
     */
    private void updatePreviewButton() {
        if (mobPreviewButton == null || layout == null) {
            return;
        }
        WorldgenPanelLayout.Rect rectangle = previewToggleBounds();
        mobPreviewButton.setX(rectangle.x());
        mobPreviewButton.setY(rectangle.y());
        mobPreviewButton.setWidth(rectangle.width());
        boolean available = !hasPresentation()
                && detailEntry != null
                && visuals.canPreviewMob(detailEntry);
        mobPreviewButton.visible = detailMode()
                && available
                && rectangle.y() >= detailBody().y() + 1
                && rectangle.bottom() <= detailBody().bottom() - 1;
        mobPreviewButton.active = mobPreviewButton.visible;
        mobPreviewButton.setMessage(text(mobPreview
                ? "visual.image_toggle_short"
                : "visual.mob_toggle_short"));
        if (!available) {
            mobPreview = false;
        }
        if (!mobPreviewButton.visible && getFocused() == mobPreviewButton) {
            setFocused(null);
        }
    }

    /**
     * Null when nothing is selected or when the selected entry is not in the current filtered
     * list.
     */
    private WorldgenEntry selected() {
        return selectedKey == null ? null : filteredByKey.get(selectedKey);
    }

    /**
     * An entry must belong to the section and, when a kind is chosen, have exactly that kind.
     */
    private boolean matchesKind(WorldgenEntry entry) {
        return section.matchesWorldgenKind(entry.kind())
                && (kind.isEmpty() || entry.kind().equals(kind));
    }

    /**
     * Requires a view and both edit boxes, so it does nothing before init. Matching ignores case
     * via Locale.ROOT. The source text matches the entry's source or its id namespace. The query
     * matches the id, the display name, the source, or any related entity id.
     */
    private void rebuildFilter() {
        if (view == null || search == null || source == null) {
            return;
        }
        String query = queryValue.trim().toLowerCase(Locale.ROOT);
        String mod = sourceValue.trim().toLowerCase(Locale.ROOT);
        filtered = view.index().entries().stream()
                .filter(this::matchesKind)
                .filter(entry -> mod.isEmpty()
                        || entry.source().toLowerCase(Locale.ROOT).contains(mod)
                        || entry.id().substring(0, Math.max(0, entry.id().indexOf(':')))
                        .toLowerCase(Locale.ROOT).contains(mod))
                .filter(entry -> query.isEmpty()
                        || entry.id().toLowerCase(Locale.ROOT).contains(query)
                        || entryName(entry).getString().toLowerCase(Locale.ROOT).contains(query)
                        || entry.source().toLowerCase(Locale.ROOT).contains(query)
                        || entry.relatedEntityIds().stream()
                        .anyMatch(id -> id.toLowerCase(Locale.ROOT).contains(query)))
                .toList();
        categoryTotal = view.index().entries().stream().filter(this::matchesKind).count();
        Map<String, WorldgenEntry> keyed = new HashMap<>();
        filtered.forEach(entry -> keyed.put(entry.key(), entry));
        filteredByKey = keyed;
        // Auto-selects the first filtered entry when the current selection is absent. While the
        // view is loading, a missing non-null key is kept so that a restored selection can
        // reappear once the index arrives.
        if (selected() == null && (selectedKey == null || !view.loading())) {
            selectedKey = filtered.isEmpty() ? null : filtered.getFirst().key();
            detailEntry = null;
            detailOffset = 0;
        }
        // Keeps the list scroll within the new content height.
        listOffset = Math.clamp(listOffset, 0, listMaximum());
    }

    /**
     * Open state is stored per selected key and group. Without a stored value, advanced,
     * references and notes start closed and every other group starts open.
     */
    private boolean groupOpen(String group) {
        return groups.getOrDefault(selectedKey + "/" + group,
                !Set.of("advanced", "references", "notes").contains(group));
    }

    /**
     * Adds a heading row such as "+ Label (3)". The sign shows the current state, and the group id
     * makes the row a toggle target.
     */
    private void group(List<Line> result, String id, Component label, int count) {
        add(result, Component.literal(groupOpen(id) ? "− " : "+ ")
                .append(label).append(" (" + count + ")"), "", true, id);
    }

    /**
     * Builds the rows in a fixed order: status notices, registered id, entities, summary,
     * structures, references, advanced raw details, notes. Then it computes lineOffsets and
     * re-clamps the scroll. Every appended row respects MAX_DETAIL_LINES.
     */
    private void rebuildDetails() {
        if (detailEntry == null) {
            lines = List.of();
            return;
        }
        List<Line> result = new ArrayList<>();
        // An error notice takes precedence over the loading notice. Loading is only mentioned for
        // the server view.
        if (!ClientWorldgenCatalog.detailError(detailEntry.key()).isEmpty()) {
            add(result, text("detail_failed"), "", false);
        } else if (view.serverView() && ClientWorldgenCatalog.detailLoading(detailEntry.key())) {
            add(result, text("detail_loading"), "", false);
        }
        if (ClientWorldgenCatalog.detailTruncated(detailEntry.key())) {
            add(result, text("detail_truncated"), "", false);
        }
        // Loot tables skip the registered id row; the entry tooltip omits their id too.
        if (!detailEntry.kind().equals("loot_table")) {
            add(result, text("registered_id", detailEntry.id()), "", false);
        }
        if (!detailEntry.relatedEntityIds().isEmpty()) {
            group(result, "entities", text("entities"), detailEntry.relatedEntityIds().size());
            if (groupOpen("entities")) {
                for (String id : detailEntry.relatedEntityIds()) {
                    // Entity ids get the mob: prefix, so a click opens the mob view through
                    // navigate.
                    addReference(result, "mob:" + id);
                }
            }
        }
        List<WorldgenDetailSummary.Field> summary = WorldgenDetailSummary.fields(
                detailEntry.kind(), detailEntry.details());
        if (!summary.isEmpty()) {
            group(result, "summary", text("summary"), summary.size());
            if (groupOpen("summary")) {
                for (WorldgenDetailSummary.Field field : summary) {
                    // Only the literal strings "true" and "false" are translated; other values are
                    // shown as is.
                    Component value = field.value().equals("true") || field.value().equals("false")
                            ? text("boolean." + field.value())
                            : Component.literal(field.value());
                    add(result, text("summary." + field.label()).copy()
                            .append(": ").append(value), "", false);
                }
            }
        }
        if (!detailEntry.relatedStructures().isEmpty()) {
            group(result, "structures", text("structures"), detailEntry.relatedStructures().size());
            if (groupOpen("structures")) {
                for (String id : detailEntry.relatedStructures()) {
                    // The row target is "structure:" plus the id. navigate selects the entry whose
                    // key equals that target.
                    add(result, Component.literal(id), "structure:" + id, false);
                }
            }
        }
        if (!detailEntry.references().isEmpty()) {
            group(result, "references", text("references"), detailEntry.references().size());
            if (groupOpen("references")) {
                for (String reference : detailEntry.references()) {
                    addReference(result, reference);
                }
            }
        }
        if (!detailEntry.details().isEmpty()) {
            group(result, "advanced", text("advanced"), detailEntry.details().size());
            if (groupOpen("advanced")) {
                detailEntry.details().forEach((key, entryValue) ->
                        add(result, Component.literal(key + ": " + entryValue), "", false));
            }
        }
        // The count includes one extra row for the fixed definition notice shown before the
        // entry's own notes.
        group(result, "notes", text("notice"), detailEntry.notes().size() + 1);
        if (groupOpen("notes")) {
            add(result, text("definition_notice"), "", false);
            for (String note : detailEntry.notes()) {
                add(result, Component.literal(note), "", false);
            }
        }
        // When the cap is hit, the final row becomes the first wrapped line of the truncation
        // notice. It has no target or group, so it cannot be clicked.
        if (result.size() >= MAX_DETAIL_LINES) {
            result.set(MAX_DETAIL_LINES - 1, new Line(
                    font.split(text("detail_truncated"),
                            Math.max(20, layout.detail().width() - 14)).getFirst(), "", false, ""));
        }
        lines = List.copyOf(result);
        // Prefix sums: heights 11, 22 and 11 give offsets [0, 11, 33, 44], where 44 is the total
        // text height.
        lineOffsets = new int[lines.size() + 1];
        for (int i = 0; i < lines.size(); i++) {
            lineOffsets[i + 1] = lineOffsets[i] + lines.get(i).height();
        }
        clampScroll();
    }

    private Component entryName(WorldgenEntry entry) {
        return WorldgenVisuals.displayName(entry);
    }

    /**
     * A reference becomes one or more reference rows sharing the same target, so consecutive rows
     * act as one block for hover and lookup. The wrap width leaves room for 14 pixels of padding
     * and the 21 pixel icon indent. Only the first wrapped row carries the icon, and
     * WorldgenVisualPlan chooses each row's height.
     */
    private void addReference(List<Line> result, String reference) {
        if (result.size() >= MAX_DETAIL_LINES) {
            return;
        }
        var info = visuals.referenceInfo(reference);
        int width = Math.max(20, layout.detail().width() - 14 - WorldgenVisualPlan.REFERENCE_TEXT_INSET);
        String code = info.code().length() > 4096
                ? info.code().substring(0, 4096) + "…"
                : info.code();
        var wrapped = font.split(Component.literal(code), width);
        boolean icon = !info.iconId().isEmpty();
        for (int i = 0; i < wrapped.size() && result.size() < MAX_DETAIL_LINES; i++) {
            int height = WorldgenVisualPlan.referenceLineHeight(wrapped.size(), i, icon);
            result.add(new Line(wrapped.get(i), reference, false, "",
                    true, icon && i == 0, height));
        }
    }

    private void add(List<Line> result, Component text, String target, boolean heading) {
        add(result, text, target, heading, "");
    }

    /**
     * Text longer than 4096 characters is cut and ends with an ellipsis before wrapping. Wrapping
     * uses the detail width minus 14, never below 20 pixels. Each wrapped piece becomes its own
     * row with the same target, heading flag and group, until the cap is reached.
     */
    private void add(List<Line> result, Component text, String target, boolean heading, String group) {
        if (result.size() >= MAX_DETAIL_LINES) {
            return;
        }
        String raw = text.getString();
        if (raw.length() > 4096) {
            text = Component.literal(raw.substring(0, 4096) + "…");
        }
        int available = Math.max(20, layout.detail().width() - 14);
        for (FormattedCharSequence line : font.split(text, available)) {
            if (result.size() >= MAX_DETAIL_LINES) {
                break;
            }
            result.add(new Line(line, target, heading, group));
        }
    }

    @Override
    public void tick() {
        updateState();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        visuals.close();
        structurePreview.close();
        mobPreview = false;
        super.removed();
    }

    @Override
    public void onClose() {
        rememberSection();
        var panel = managementPanel();
        if (panel != null && !FrameworkControlClient.isLocalBrowse()) {
            PanelSnapshot latest = FrameworkControlClient.snapshot();
            if (latest != null) {
                panel.update(latest);
            }
        }
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF0181B20);
    }

    /**
     * Cuts text to a pixel width and appends an ellipsis, reserving the ellipsis width first. A
     * negative width clamps to zero, leaving only the ellipsis.
     */
    private String fit(String value, int available) {
        if (font.width(value) <= available) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, available - font.width("…"))) + "…";
    }

    /**
     * Largest list scroll. For example, 10 entries make 250 pixels; with a 200 pixel list the
     * maximum is 50, and a short list gives 0.
     */
    private int listMaximum() {
        return Math.max(0, filtered.size() * ROW_HEIGHT - layout.list().height());
    }

    /**
     * Card inset plus total text height plus 4 pixels of bottom slack. It is zero with no entry.
     */
    private int detailContentHeight() {
        return detailEntry == null ? 0 : detailTextInset()
                + lineOffsets[lineOffsets.length - 1] + 4;
    }

    private int detailMaximum() {
        return Math.max(0, detailContentHeight() - detailBody().height());
    }

    /**
     * Both scrolls are kept in range, and the detail scroll only while an entry exists. The
     * preview toggle is then repositioned, because its place depends on detailOffset. Nothing
     * happens before layout is created.
     */
    private void clampScroll() {
        if (layout == null) {
            return;
        }
        listOffset = Math.clamp(listOffset, 0, listMaximum());
        if (detailEntry != null) {
            detailOffset = Math.clamp(detailOffset, 0, detailMaximum());
        }
        updatePreviewButton();
    }

    /**
     * Nothing is drawn when content fits. The thumb is proportional with a 12 pixel minimum.
     * Example: a 100 pixel track with 400 pixels of content gives a 25 pixel thumb, and an offset
     * of 150 out of 300 puts its top 75 * 150 / 300 = 37 pixels down.
     */
    private void scrollbar(GuiGraphics graphics, WorldgenPanelLayout.Rect rect, int offset, int content) {
        if (content <= rect.height()) {
            return;
        }
        int thumb = Math.max(12, (int) ((long) rect.height() * rect.height() / content));
        int top = rect.y() + (int) ((long) (rect.height() - thumb) * offset
                / Math.max(1, content - rect.height()));
        graphics.fill(rect.right() - 4, rect.y(), rect.right() - 1, rect.bottom(), 0xFF30343B);
        graphics.fill(rect.right() - 4, top, rect.right() - 1, top + thumb, 0xFFB3B7BD);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        visuals.beginFrame();
        // The scene preview is pointed at the current entry every frame, passing the full index
        // for its lookups.
        if (section == PanelSection.STRUCTURE && detailEntry != null) {
            structurePreview.select(detailEntry, view.index().entries(),
                    ClientWorldgenCatalog.localPreviewResources());
        }
        updatePresentationButtons();
        PanelLayout.Rect titleRect = navigation.title();
        graphics.drawString(font, fit(title.getString(), titleRect.width()),
                titleRect.x(), titleRect.y(), 0xFFFFFF);
        Component coverage = text("category_count", filtered.size(), categoryTotal);
        // A trailing " …" marks loading and " *" marks a partial index.
        String suffix = view.loading() ? " …" : view.index().partial() ? " *" : "";
        graphics.drawString(font, fit(coverage.getString() + suffix, layout.list().width()),
                layout.list().x(), layout.countY(), view.index().partial() ? 0xE2CA81 : 0xB7C7D5);

        for (WorldgenPanelLayout.Rect rect : List.of(layout.list(), layout.detail())) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xFF1A212A);
            graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), 0xFF465465);
        }
        WorldgenPanelLayout.Rect detail = detailBody();
        if (detailMode()) {
            renderDetails(graphics, mouseX, mouseY, partialTick);
        } else {
            renderPresentation(graphics);
        }
        // These controls were added without rendering, so they are drawn here, only when visible.
        for (Button button : List.of(previousButton, nextButton, variantButton, resetButton, informationButton)) {
            if (button.visible) {
                button.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        WorldgenPanelLayout.Rect list = layout.list();
        // The clip leaves out the 5 pixel strip on the right where the scrollbar is drawn.
        graphics.enableScissor(list.x() + 1, list.y() + 1, list.right() - 5, list.bottom() - 1);
        try {
            // Starts at the first row that can be visible and stops once a row begins below the
            // list.
            int first = listOffset / ROW_HEIGHT;
            for (int index = first; index < filtered.size(); index++) {
                int y = list.y() + index * ROW_HEIGHT - listOffset;
                if (y >= list.bottom()) {
                    break;
                }
                WorldgenEntry entry = filtered.get(index);
                boolean selected = entry.key().equals(selectedKey);
                boolean hovered = list.contains(mouseX, mouseY)
                        && mouseY >= y && mouseY < y + ROW_HEIGHT;
                if (selected || hovered) {
                    graphics.fill(list.x() + 1, y, list.right() - 5, y + ROW_HEIGHT,
                            selected ? 0xFF304355 : 0xFF243243);
                }
                if (selected) {
                    graphics.fill(list.x() + 1, y + 2, list.x() + 3, y + ROW_HEIGHT - 2, 0xFFE4CA86);
                }
                renderListThumbnail(graphics, entry, list.x() + 5, y + 2, partialTick);
                graphics.drawString(font, fit(entryName(entry).getString(), list.width() - 39),
                        list.x() + 29, y + 3, selected ? 0xF5DE9D : 0xE7EDF3);
                String kindKey = "tensura_framework_control.worldgen.kind." + entry.kind();
                String label = I18n.exists(kindKey) ? Component.translatable(kindKey).getString() : entry.kind();
                graphics.drawString(font, fit(label + " · " + entry.source(), list.width() - 39),
                        list.x() + 29, y + 14, 0x96AABD);
            }
        } finally {
            graphics.disableScissor();
        }
        scrollbar(graphics, list, listOffset, filtered.size() * ROW_HEIGHT);
        if (detailMode()) {
            scrollbar(graphics, detail, detailOffset, detailContentHeight());
        }
        if (filtered.isEmpty() && !view.loading()) {
            graphics.drawString(font, fit(text("empty").getString(), list.width() - 10),
                    list.x() + 5, list.y() + 6, 0xAAAAAA);
        }
        // The footer spans the full width unless the loot button shares the footer line.
        int footerWidth = lootButton.visible ? layout.list().width() : width - 8;
        Component footer = message.getString().isEmpty()
                ? text(view.serverView() ? "server_footer" : "local_footer")
                : message;
        // Without a message, a non-empty network status replaces the default scope footer.
        if (message.getString().isEmpty() && !view.status().isEmpty()) {
            footer = text("network_notice", view.status());
        }
        graphics.drawString(font, fit(footer.getString(), footerWidth - 2),
                layout.list().x(), layout.footer() + 5,
                message.getString().isEmpty() ? 0xB6BBC4 : 0xE2CA81);

        // Hovering the count line shows totals plus index diagnostics, capped at 1800 characters.
        if (mouseX >= list.x() && mouseX < list.right()
                && mouseY >= layout.countY() - 2 && mouseY < list.y()) {
            Component notice = text(view.loading() ? "loading"
                    : view.index().partial() ? "partial_count" : "count",
                    filtered.size(), view.index().entries().size());
            String diagnostics = String.join("\n", view.index().diagnostics());
            if (!diagnostics.isEmpty()) {
                notice = notice.copy().append("\n"
                        + diagnostics.substring(0, Math.min(1800, diagnostics.length())));
            }
            graphics.renderTooltip(font, font.split(notice,
                    Math.max(80, Math.min(width - 20, 360))), mouseX, mouseY);
        } else if (layout.detail().contains(mouseX, mouseY)) {
            Line line = detailMode() ? lineAt(mouseY) : null;
            // Inside the detail rect, tooltips are tried in priority order: the presentation
            // status bar, the preview card image area, a group header, a reference row, then any
            // other targeted row.
            if (!detailMode()
                    && detailEntry != null
                    && layout.presentationStatus().contains(mouseX, mouseY)) {
                Component tip = Component.literal(detailEntry.id()).append("\n")
                        .append(text("source_value", detailEntry.source()));
                if (sceneMode()) {
                    tip = tip.copy().append("\n").append(text("scene.interact_hint"))
                            .append("\n").append(structurePreview.status().detail());
                }
                if (sceneMode() && structurePreview.meshInfo().lodFactor() > 1) {
                    tip = tip.copy().append("\n").append(text("scene.lod_hint",
                            structurePreview.meshInfo().lodFactor()));
                }
                graphics.renderTooltip(font, font.split(tip,
                        Math.max(80, Math.min(width - 20, 360))), mouseX, mouseY);
            } else if (detailMode()
                    && detailEntry != null
                    && previewBounds().contains(mouseX, mouseY)
                    && mouseX < previewBounds().x()
                    + (layout.previewHeight() < 72 ? 40 : 96)
                    && !mobPreviewButton.isMouseOver(mouseX, mouseY)) {
                renderEntryTooltip(graphics, detailEntry, mobPreview, mouseX, mouseY);
            } else if (line != null && !line.group().isEmpty()) {
                graphics.renderTooltip(font, text("group_hint"), mouseX, mouseY);
            } else if (line != null && line.referenceRow()) {
                renderReferenceTooltip(graphics, line.target(), mouseX, mouseY);
            } else if (line != null && !line.target().isEmpty()) {
                graphics.renderTooltip(font, Component.literal(line.target()), mouseX, mouseY);
            }
        } else if (list.contains(mouseX, mouseY)) {
            // Same row mapping as clicks: the pointer's offset into the scrolled content divided
            // by the row height.
            int index = (mouseY - list.y() + listOffset) / ROW_HEIGHT;
            if (index >= 0 && index < filtered.size()) {
                renderEntryTooltip(graphics, filtered.get(index), false, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws the preview card and then the text rows, clipped to the body minus the scrollbar
     * strip. Rows are laid out with lineOffsets from an origin that follows the card inset and
     * detailOffset.
     */
    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        WorldgenPanelLayout.Rect detail = detailBody();
        graphics.enableScissor(detail.x() + 1, detail.y() + 1, detail.right() - 5, detail.bottom() - 1);
        try {
            if (detailEntry != null) {
                WorldgenPanelLayout.Rect preview = previewBounds();
                if (preview.bottom() > detail.y() && preview.y() < detail.bottom()) {
                    if (section == PanelSection.STRUCTURE) {
                        renderStructureInformationCard(graphics, preview);
                    } else {
                        visuals.renderCard(graphics, detailEntry, preview, partialTick, mobPreview);
                    }
                }
                // The toggle follows the card as it scrolls, so it is repositioned before drawing.
                updatePreviewButton();
                if (mobPreviewButton.visible) {
                    mobPreviewButton.render(graphics, mouseX, mouseY, partialTick);
                }
            }
            int originY = detail.y() + detailTextInset() - detailOffset + 3;
            for (int index = 0; index < lines.size(); index++) {
                int y = originY + lineOffsets[index];
                if (y >= detail.bottom()) {
                    // Offsets only increase, so the first row starting below the body ends the
                    // loop.
                    return;
                }
                Line line = lines.get(index);
                // Skips rows that end above the body. A row with an icon counts as at least 17
                // pixels tall, so its icon is not cut off early.
                if (y + Math.max(line.height(), line.icon() ? 17 : 0) <= detail.y()) {
                    continue;
                }
                if (line.heading()) {
                    graphics.fill(detail.x() + 3, y - 1, detail.right() - 7,
                            y + LINE_HEIGHT - 1, 0xFF252F3B);
                }
                // Group headers and reference rows get a hover highlight covering their full
                // height.
                if ((!line.group().isEmpty() || line.referenceRow())
                        && detail.contains(mouseX, mouseY)
                        && mouseY >= y
                        && mouseY < y + line.height()) {
                    graphics.fill(detail.x() + 3, y - 1, detail.right() - 7,
                            y + line.height() - 1, 0xFF344255);
                }
                if (line.icon()) {
                    visuals.renderReferenceIcon(graphics, line.target(), detail.x() + 5, y + 1);
                }
                // Reference rows shift right by 21 pixels to make room for the icon. Headings,
                // untargeted rows and targeted rows each have their own colour.
                graphics.drawString(font, line.text(),
                        detail.x() + 5 + (line.referenceRow() ? WorldgenVisualPlan.REFERENCE_TEXT_INSET : 0), y,
                        line.heading() ? 0xE5CD93 : line.target().isEmpty() ? 0xC6D1DE : 0x88C9EF);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Draws the scene or picture clipped to the presentation view, then one status line
     * underneath. It does nothing without a detail entry.
     */
    private void renderPresentation(GuiGraphics graphics) {
        if (detailEntry == null) {
            return;
        }
        WorldgenPanelLayout.Rect rectangle = layout.presentationView();
        graphics.enableScissor(rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom());
        try {
            if (sceneMode()) {
                graphics.fill(rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom(), 0xFF141C25);
                // If the scene could not draw, a centred loading or unavailable label is shown
                // instead.
                boolean rendered = structurePreview.render(graphics, rectangle.x(), rectangle.y(),
                        rectangle.width(), rectangle.height());
                if (!rendered) {
                    String phase = structurePreview.status().phase();
                    String label = text("scene." + (phase.equals("loading") ? "loading" : "unavailable")).getString();
                    graphics.drawString(font, fit(label, rectangle.width() - 12),
                            rectangle.x() + 6, rectangle.y() + Math.max(2, (rectangle.height() - 9) / 2), 0xAEBAC8);
                }
            } else {
                visuals.renderPictureView(graphics, detailEntry, rectangle);
            }
        } finally {
            graphics.disableScissor();
        }
        WorldgenPanelLayout.Rect statusRect = layout.presentationStatus();
        Component status;
        if (sceneMode()) {
            StructurePreview.Status state = structurePreview.status();
            // The variant number is shown 1-based, and the count never below 1. A trailing star
            // marks a partial scene.
            if (state.phase().equals("ready") || state.phase().equals("partial")) {
                status = text("scene.variant", state.variantIndex() + 1, Math.max(1, state.variantCount()))
                        .copy().append(" · ").append(text("scene.blocks", state.blockCount()));
                if (state.partial()) {
                    status = status.copy().append(" *");
                }
            } else {
                status = text("scene." + (state.phase().equals("loading") ? "loading" : "unavailable"));
            }
            // A level-of-detail factor above 1 is shown as a prefix to the status.
            int lod = structurePreview.meshInfo().lodFactor();
            if (lod > 1) {
                status = text("scene.lod_short", lod).copy().append(" · ").append(status);
            }
        } else {
            status = Component.literal(detailEntry.id());
        }
        graphics.drawString(font, fit(status.getString(), statusRect.width() - 4),
                statusRect.x() + 2, statusRect.y() + 1, 0xA9BAC7);
    }

    /**
     * Structures use a scene thumbnail, with a drawn placeholder when none is ready. Biomes and
     * dimensions use a picture thumbnail, and other sections an icon, always 20 pixels square.
     */
    private void renderListThumbnail(GuiGraphics graphics, WorldgenEntry entry, int x, int y, float partialTick) {
        if (section == PanelSection.STRUCTURE) {
            if (!structurePreview.renderThumbnail(graphics, entry.key(), x, y, 20, 20)) {
                renderBuildingPlaceholder(graphics, x, y, 20);
            }
        } else if (section == PanelSection.BIOME || section == PanelSection.DIMENSION) {
            visuals.renderPictureThumbnail(graphics, entry,
                    new WorldgenPanelLayout.Rect(x, y, 20, 20));
        } else {
            visuals.renderIcon(graphics, entry, x, y, 20, partialTick);
        }
    }

    /**
     * Draws a simple house out of rectangles. With size 20 the body spans x + 5 to x + 15 and y +
     * 6 to y + 16, the roof bar sits 2 pixels above, and the door spans x + 9 to x + 12 and y + 12
     * to y + 16.
     */
    private void renderBuildingPlaceholder(GuiGraphics graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFF24313F);
        int left = x + size / 4;
        int right = x + size * 3 / 4;
        graphics.fill(left, y + size / 3, right, y + size * 4 / 5, 0xFF728591);
        graphics.fill(left - 2, y + size / 3 - 2, right + 2, y + size / 3, 0xFFBEA36E);
        graphics.fill(x + size / 2 - 1, y + size * 3 / 5, x + size / 2 + 2,
                y + size * 4 / 5, 0xFF24313F);
    }

    /**
     * Text-mode header for structures. Padding is 4 for cards shorter than 72 pixels and 8
     * otherwise, and the thumbnail is a square of the card height minus both paddings. The source
     * line only fits on the taller card.
     */
    private void renderStructureInformationCard(GuiGraphics graphics,
                                                WorldgenPanelLayout.Rect rectangle) {
        graphics.fill(rectangle.x(), rectangle.y(), rectangle.right(),
                rectangle.bottom(), 0xFF202C38);
        int pad = rectangle.height() < 72 ? 4 : 8;
        int side = rectangle.height() - pad * 2;
        int x = rectangle.x() + pad;
        int y = rectangle.y() + pad;
        if (!structurePreview.renderThumbnail(graphics, detailEntry.key(), x, y, side, side)) {
            renderBuildingPlaceholder(graphics, x, y, side);
        }
        int textX = x + side + pad;
        int available = rectangle.right() - textX - pad;
        graphics.drawString(font, fit(entryName(detailEntry).getString(), available),
                textX, y + 2, 0xF0E4C9);
        graphics.drawString(font, fit(detailEntry.id(), available), textX, y + 13, 0xA9BAC7);
        if (rectangle.height() >= 72) {
            graphics.drawString(font, fit(text("source_value", detailEntry.source()).getString(), available),
                    textX, y + 30, 0xA9BAC7);
        }
    }

    /**
     * Structure tooltips always name the scene view; other sections ask visuals for the card
     * label. Loot tables omit the kind and id line.
     */
    private void renderEntryTooltip(GuiGraphics graphics, WorldgenEntry entry,
                                    boolean preview, int x, int y) {
        Component visualLabel = section == PanelSection.STRUCTURE
                ? text("scene.view_short")
                : visuals.cardLabel(entry, preview);
        Component tip = WorldgenVisuals.displayName(entry).copy();
        if (!entry.kind().equals("loot_table")) {
            tip = tip.copy().append("\n" + entry.kind() + ": " + entry.id());
        }
        tip = tip.copy().append("\n").append(text("source_value", entry.source()))
                .append("\n").append(visualLabel);
        graphics.renderTooltip(font, font.split(tip, Math.max(80, Math.min(width - 20, 360))), x, y);
    }

    /**
     * The raw reference is added only when the display name differs from it. The icon's item id is
     * added when one exists.
     */
    private void renderReferenceTooltip(GuiGraphics graphics, String reference, int x, int y) {
        var info = visuals.referenceInfo(reference);
        Component tip = info.name().copy();
        if (!tip.getString().equals(reference)) {
            tip = tip.copy().append("\n" + reference);
        }
        if (!info.iconId().isEmpty()) {
            tip = tip.copy().append("\n").append(text("reference.icon_item", info.iconId()));
        }
        graphics.renderTooltip(font, font.split(tip, Math.max(80, Math.min(width - 20, 360))), x, y);
    }

    /**
     * Screen y of a detail row. It uses the same origin as renderDetails, including the 3 pixel
     * top gap.
     */
    private int detailLineY(int index) {
        return detailBody().y() + detailTextInset() + lineOffsets[index] - detailOffset + 3;
    }

    /**
     * Maps a screen y to a row by binary search over lineOffsets. An exact hit returns that index;
     * otherwise the insertion point minus one is used. With offsets [0, 11, 33, 44], relative 20
     * gives -3, so index 1. Relative 50 gives index 3, which is past the last row, so null.
     */
    private Line lineAt(double y) {
        if (!detailMode() || y < detailBody().y()) {
            return null;
        }
        double relative = y - detailBody().y() + detailOffset - detailTextInset() - 3;
        if (relative < 0) {
            return null;
        }
        int index = Arrays.binarySearch(lineOffsets, (int) relative);
        if (index < 0) {
            index = -index - 2;
        }
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    @Override
    protected boolean canvasMouseClicked(double x, double y, int button) {
        if (super.canvasMouseClicked(x, y, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        WorldgenPanelLayout.Rect list = layout.list();
        WorldgenPanelLayout.Rect detail = detailBody();
        if (list.contains(x, y)) {
            if (x >= list.right() - 6 && listMaximum() > 0) {
                dragging = 1;
                // Records where on the thumb the pointer grabbed it.
                dragGrab = y - thumbTop(list, listOffset, filtered.size() * ROW_HEIGHT);
                return true;
            }
            int index = ((int) y - list.y() + listOffset) / ROW_HEIGHT;
            if (index >= 0 && index < filtered.size()) {
                selectedKey = filtered.get(index).key();
                // Clearing detailEntry and the scroll makes updateState build fresh rows for the
                // new selection.
                detailEntry = null;
                detailOffset = 0;
                message = Component.empty();
                updateState();
            }
            return true;
        }
        if (sceneMode() && detailEntry != null && layout.presentationView().contains(x, y)) {
            dragging = 3;
            return true;
        }
        if (!detailMode() && layout.detail().contains(x, y)) {
            return true;
        }
        if (detail.contains(x, y)) {
            if (x >= detail.right() - 6 && detailMaximum() > 0) {
                dragging = 2;
                dragGrab = y - thumbTop(detail, detailOffset, detailContentHeight());
                return true;
            }
            Line line = lineAt(y);
            if (line != null && !line.group().isEmpty()) {
                String key = selectedKey + "/" + line.group();
                // Stores the inverse of the current open state, defaults included, then rebuilds
                // so the header sign and child rows change.
                groups.put(key, !groupOpen(line.group()));
                rebuildDetails();
            } else if (line != null && !line.target().isEmpty()) {
                navigate(line.target());
            }
            return true;
        }
        return false;
    }

    /**
     * Same thumb geometry as scrollbar, computed as a double so drag grabs are exact.
     */
    private double thumbTop(WorldgenPanelLayout.Rect rect, int offset, int content) {
        int thumb = Math.max(12, (int) ((long) rect.height() * rect.height() / Math.max(1, content)));
        return rect.y() + (double) (rect.height() - thumb) * offset / Math.max(1, content - rect.height());
    }

    @Override
    protected boolean canvasMouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging == 3 && button == 0) {
            structurePreview.drag(dx, dy);
            return true;
        }
        if (dragging != 0 && button == 0) {
            WorldgenPanelLayout.Rect rect = dragging == 1 ? layout.list() : detailBody();
            int content = dragging == 1 ? filtered.size() * ROW_HEIGHT : detailContentHeight();
            int thumb = Math.max(12, (int) ((long) rect.height() * rect.height() / Math.max(1, content)));
            int offset = (int) Math.round((y - rect.y() - dragGrab)
                    / Math.max(1, rect.height() - thumb) * Math.max(0, content - rect.height()));
            if (dragging == 1) {
                listOffset = offset;
            } else {
                detailOffset = offset;
            }
            clampScroll();
            return true;
        }
        return super.canvasMouseDragged(x, y, button, dx, dy);
    }

    @Override
    protected boolean canvasMouseReleased(double x, double y, int button) {
        if (dragging != 0) {
            dragging = 0;
            return true;
        }
        return super.canvasMouseReleased(x, y, button);
    }

    @Override
    protected boolean canvasMouseScrolled(
            double x, double y, double horizontal, double vertical) {
        if (layout.list().contains(x, y)) {
            listOffset -= (int) Math.round(vertical * ROW_HEIGHT);
            clampScroll();
            return true;
        }
        if (sceneMode()
                && detailEntry != null
                && layout.presentationView().contains(x, y)) {
            structurePreview.zoom(vertical);
            return true;
        }
        if (detailMode() && detailBody().contains(x, y)) {
            detailOffset -= (int) Math.round(vertical * 3 * LINE_HEIGHT);
            clampScroll();
            return true;
        }
        if (layout.detail().contains(x, y)) {
            return true;
        }
        return super.canvasMouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Trigger, template and spawner entity prefixes become mob:. Mob targets open the mob view, or
     * set an unavailable message. Other targets are matched against index keys. A match switches
     * section if needed, clears both filters while binding is set, selects the entry and scrolls
     * the list so its row is at the top.
     */
    private void navigate(String target) {
        for (String prefix : List.of("trigger_entity:", "template_entity:", "spawner_entity:")) {
            if (target.startsWith(prefix)) {
                target = "mob:" + target.substring(prefix.length());
                break;
            }
        }
        if (target.startsWith("mob:")) {
            rememberSection();
            if (!ClientWorldgenCatalog.openMob(target.substring(4), this)) {
                message = text("mob_unavailable");
            }
            return;
        }
        for (WorldgenEntry entry : view.index().entries()) {
            if (!entry.key().equals(target)) {
                continue;
            }
            PanelSection next = PanelSection.forWorldgenKind(entry.kind());
            if (next != null) {
                if (next != section) {
                    changeSection(next);
                    rebuildWidgets();
                }
                kind = entry.kind();
                sourceValue = "";
                queryValue = "";
                binding = true;
                try {
                    search.setValue("");
                    source.setValue("");
                } finally {
                    binding = false;
                }
                kindButton.setMessage(kindLabel());
                rebuildFilter();
                selectedKey = entry.key();
                detailEntry = null;
                detailOffset = 0;
                int index = filtered.indexOf(entry);
                // The entry may still be absent from filtered; an index of -1 then clamps to 0.
                listOffset = Math.max(0, index * ROW_HEIGHT);
                updateState();
                return;
            }
            // Keys are assumed unique, so the search stops at the first match even if no section
            // accepts its kind. That case falls through to the unavailable message.
            break;
        }
        // Item and item tag targets report their id; anything else reports that it is unavailable.
        message = text(target.startsWith("item:") || target.startsWith("item_tag:")
                ? "reference_id" : "reference_unavailable", target);
    }

    /**
     * Switches to the kind's section, puts the id in the search box with the source cleared, and
     * selects the filtered entry whose id matches exactly. It returns false if no section accepts
     * the kind or no exact match exists.
     */
    public boolean selectForValidation(String selectedKind, String id) {
        validationMode();
        PanelSection next = PanelSection.forWorldgenKind(selectedKind);
        if (next == null) {
            return false;
        }
        if (next != section) {
            changeSection(next);
            rebuildWidgets();
        }
        kind = selectedKind;
        binding = true;
        try {
            search.setValue(id);
            source.setValue("");
        } finally {
            binding = false;
        }
        kindButton.setMessage(kindLabel());
        rebuildFilter();
        for (WorldgenEntry entry : filtered) {
            if (entry.id().equals(id)) {
                selectedKey = entry.key();
                detailEntry = null;
                detailOffset = 0;
                updateState();
                return true;
            }
        }
        return false;
    }

    public String selectedKeyForValidation() {
        validationMode();
        return selectedKey;
    }

    public int displayedEntriesForValidation() {
        validationMode();
        return filtered.size();
    }

    public boolean loadingForValidation() {
        validationMode();
        return view.loading();
    }

    public boolean serverViewForValidation() {
        validationMode();
        return view.serverView();
    }

    public PanelSection sectionForValidation() {
        validationMode();
        return section;
    }

    public String navigationStateForValidation() {
        validationMode();
        // Fields are joined with newlines in a fixed order, so the result can be compared as one
        // string.
        return section.id() + "\n" + kind + "\n" + queryValue + "\n" + sourceValue
                + "\n" + selectedKey + "\n" + listOffset + "\n" + detailOffset
                + "\n" + informationMode;
    }

    public WorldgenPanelLayout.Rect detailBoundsForValidation() {
        validationMode();
        return detailBody();
    }

    public boolean advancedExpandedForValidation() {
        validationMode();
        return groupOpen("advanced");
    }

    /**
     * Returns a y 4 pixels inside the first header row of the group, a point that lineAt resolves
     * to that row. Integer.MIN_VALUE means the group has no row.
     */
    public int detailGroupYForValidation(String group) {
        validationMode();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).group().equals(group)) {
                return detailLineY(i) + 4;
            }
        }
        return Integer.MIN_VALUE;
    }

    public int detailTargetYForValidation(String target) {
        validationMode();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).target().equals(target)) {
                return detailLineY(i) + 4;
            }
        }
        return Integer.MIN_VALUE;
    }

    public WorldgenPanelLayout.Rect previewBoundsForValidation() {
        validationMode();
        return detailMode() ? previewBounds() : layout.presentationView();
    }

    public WorldgenPanelLayout.Rect previewToggleBoundsForValidation() {
        validationMode();
        return previewToggleBounds();
    }

    public boolean mobPreviewForValidation() {
        validationMode();
        return mobPreview;
    }

    public boolean previewToggleVisibleForValidation() {
        validationMode();
        updatePreviewButton();
        return mobPreviewButton.visible;
    }

    public String visualLabelForValidation() {
        validationMode();
        return detailEntry == null ? ""
                : section == PanelSection.STRUCTURE
                ? text("scene.view_short").getString()
                : visuals.cardLabel(detailEntry, mobPreview).getString();
    }

    public String visualOriginForValidation() {
        validationMode();
        return detailEntry == null ? ""
                : section == PanelSection.STRUCTURE
                ? "structure"
                : visuals.origin(detailEntry, mobPreview);
    }

    public int previewHeightForValidation() {
        validationMode();
        return previewBounds().height();
    }

    public record ReferenceRowForValidation(
            String reference, String code, String registeredId, String iconId,
            WorldgenPanelLayout.Rect bounds, WorldgenPanelLayout.Rect iconBounds,
            boolean iconRendered, List<String> codeLines) {
    }

    /**
     * Groups consecutive reference rows with the same target into one block and reports only
     * blocks overlapping the detail body. The bounds match the hover highlight, and the icon
     * bounds are empty when the reference has no icon.
     */
    public List<ReferenceRowForValidation> visibleReferenceRowsForValidation() {
        validationMode();
        if (!detailMode()) {
            return List.of();
        }
        List<ReferenceRowForValidation> result = new ArrayList<>();
        for (int i = 0; i < lines.size();) {
            Line first = lines.get(i);
            if (!first.referenceRow()) {
                i++;
                continue;
            }
            int start = i;
            List<String> codeLines = new ArrayList<>();
            do {
                codeLines.add(plainText(lines.get(i).text()));
                i++;
            } while (i < lines.size()
                    && lines.get(i).referenceRow()
                    && lines.get(i).target().equals(first.target()));
            int y = detailLineY(start);
            int height = lineOffsets[i] - lineOffsets[start];
            WorldgenPanelLayout.Rect body = detailBody();
            if (y < body.bottom() && y + height > body.y()) {
                var info = visuals.referenceInfo(first.target());
                var bounds = new WorldgenPanelLayout.Rect(body.x() + 3, y - 1, body.width() - 10, height);
                var icon = new WorldgenPanelLayout.Rect(body.x() + 5, y + 1,
                        info.iconId().isEmpty() ? 0 : WorldgenVisualPlan.REFERENCE_ICON_SIZE, info.iconId().isEmpty() ? 0 : WorldgenVisualPlan.REFERENCE_ICON_SIZE);
                result.add(new ReferenceRowForValidation(first.target(), info.code(), info.registeredId(),
                        info.iconId(), bounds, icon, visuals.referenceIconRendered(first.target()),
                        List.copyOf(codeLines)));
            }
        }
        return List.copyOf(result);
    }

    public WorldgenPanelLayout.Rect referenceIconBoundsForValidation(String reference) {
        validationMode();
        return visibleReferenceRowsForValidation().stream()
                .filter(row -> row.reference().equals(reference))
                .map(ReferenceRowForValidation::iconBounds)
                .findFirst().orElse(null);
    }

    public String referenceTextForValidation(String reference) {
        validationMode();
        return visuals.referenceInfo(reference).code();
    }

    public String registrationLabelForValidation() {
        validationMode();
        return detailEntry == null ? "" : WorldgenVisuals.displayName(detailEntry).getString();
    }

    /**
     * Flattens a formatted sequence to its code points, dropping all styling.
     */
    private static String plainText(FormattedCharSequence sequence) {
        StringBuilder result = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            result.appendCodePoint(codePoint);
            return true;
        });
        return result.toString();
    }

    public String presentationModeForValidation() {
        validationMode();
        return sceneMode() ? "scene" : pictureMode() ? "picture" : "information";
    }

    public boolean infoVisibleForValidation() {
        validationMode();
        return informationButton != null && informationButton.visible;
    }

    public WorldgenPanelLayout.Rect sceneBoundsForValidation() {
        validationMode();
        return layout.presentationView();
    }

    public StructurePreview.Status sceneStatusForValidation() {
        validationMode();
        return structurePreview.status();
    }

    public StructurePreview.RenderEvidence sceneEvidenceForValidation() {
        validationMode();
        return structurePreview.evidence();
    }

    public StructurePreview.SceneInfo sceneInfoForValidation() {
        validationMode();
        return structurePreview.sceneInfo();
    }

    public StructurePreview.MeshInfo sceneMeshInfoForValidation() {
        validationMode();
        return structurePreview.meshInfo();
    }

    public StructurePreview.RenderingLimits sceneRenderingLimitsForValidation() {
        validationMode();
        return StructurePreview.renderingLimits();
    }

    public WorldgenPanelLayout.Rect sceneControlBoundsForValidation(String control) {
        validationMode();
        // Control names map to the same slots used when the buttons were created; any other name
        // throws.
        int index = switch (control) {
            case "previous" -> 0;
            case "next" -> 1;
            case "refresh" -> 2;
            case "reset" -> 3;
            case "info" -> 4;
            default -> throw new IllegalArgumentException(control);
        };
        return layout.presentationButton(index);
    }

    /**
     * Every validation accessor calls this first. Boolean.getBoolean is true only when the system
     * property equals "true", ignoring case, so otherwise an IllegalStateException is thrown.
     */
    private static void validationMode() {
        if (!Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke")) {
            throw new IllegalStateException("Validation mode is disabled");
        }
    }
}
