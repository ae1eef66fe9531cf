/*
 * A client screen for editing which skills a race or mob key gets as intrinsic or learnable, on
 * top of that key's native candidates. The left pane lists catalog skill rows that pass two text
 * filters, sorted so edited ones come first. The right pane shows the selected skill's state and
 * the added, removed and native groups for the current tab. Include, exclude, restore and
 * reset-all send requests through FrameworkControlNetwork and record one Pending entry, which
 * blocks further edits and closing. Results come back through update, saved and message, and a
 * save counts as done only once a snapshot at or past the acknowledged revision is held.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.gui.components.Tooltip;
import org.lwjgl.glfw.GLFW;

/**
 * Independent two-pane race/mob intrinsic and learnable Skill roster editor.
 */
public final class RaceSkillConfigScreen extends IndependentPanelScreen {
    private static final int MARGIN = 8;
    private static final int GAP = 8;
    /**
     * Control height outside compact mode; compact layouts use 18 instead.
     */
    private static final int CONTROL_HEIGHT = 20;

    /**
     * Screen returned to on close; it also receives every snapshot this screen accepts, so both
     * stay in step.
     */
    private final FrameworkControlScreen parent;
    /**
     * Either the original "mob:"-prefixed key or the normalized race key; fixed for the screen's
     * lifetime and used for network calls, policy lookup and choosing the translation prefix in
     * text.
     */
    private final String raceKey;
    private final CatalogVisuals visuals = new CatalogVisuals();
    /**
     * Last selected skill id per tab kind, so switching between intrinsic and learnable brings
     * back each tab's own selection.
     */
    private final Map<String, String> selections = new HashMap<>();

    private PanelSnapshot snapshot;
    /**
     * Catalog row whose key equals raceKey, or null when the snapshot lacks it; a null row
     * disables editing and empties the native candidates.
     */
    private CatalogEntry raceRow;
    private RaceSkillPolicy racePolicy;
    /**
     * Current tab; additions, exclusions, nativeCandidates and removalSupported all read the
     * intrinsic or learnable side from this value. Only "intrinsic" and "learnable" are ever
     * assigned.
     */
    private String kind = "intrinsic";
    private String selectedId;
    private EditBox search;
    private EditBox source;
    private Button include;
    private Button exclude;
    private Button restore;
    private Button resetAll;
    private Button back;
    private Button previous;
    private Button next;
    private Button help;
    private final Map<String, Button> tabs = new LinkedHashMap<>();
    private int leftWidth;
    private int rowCount;
    /**
     * Derived from catalogScroll in clampCatalogScroll, and reset to zero whenever the filters or
     * tab change.
     */
    private int page;
    /**
     * Counts ticks toward the periodic rebuild in tick.
     */
    private int nameRefreshTicks;
    private int listY;
    private int listBottom;
    private int rowHeight;
    private int workspaceX;
    private int workspaceWidth;
    private int detailsTop;
    private int detailsBottom;
    /**
     * Pixel offset into the detail lines, clamped every frame against maximumDetailScroll.
     */
    private int detailScroll;
    private boolean draggingDetails;
    private boolean draggingCatalog;
    /**
     * Decides whether Page Up/Down scroll the details or the catalog; set by clicks and wheel use
     * on either pane.
     */
    private boolean detailsFocused;
    private boolean showHelp;
    private boolean compact;
    private double detailGrabOffset;
    private double catalogGrabOffset;
    /**
     * Pixel offset into the catalog list, kept as a double so wheel steps of 1.5 rows keep their
     * fractional position.
     */
    private double catalogScroll;
    /**
     * Skill catalog rows by id, rebuilt in readRace; resolves names for roster ids even when the
     * filters hide those rows.
     */
    private Map<String, CatalogEntry> skillsById = Map.of();
    /**
     * Memoized, wrapped detail rows for the selected roster.
     */
    private List<DetailLine> detailCache;
    /**
     * Selection and tab the cache was built for; a cache hit needs both to match.
     */
    private String detailCacheSelection;
    private String detailCacheKind;
    /**
     * Skill rows passing the search and source filters, in display order; selected() resolves
     * against this list, so a skill the filters hide counts as unselected.
     */
    private List<CatalogEntry> filtered = List.of();
    private Component status = Component.empty();
    /**
     * The single outstanding edit request, or null; while set, the edit buttons, back and onClose
     * are all blocked.
     */
    private Pending pending;

    /**
     * Outstanding request: the id returned by the network call, tab and operation at submit time,
     * started as System.nanoTime for the timeout, and acknowledgedRevision, which stays null until
     * saved reports the server revision.
     */
    private record Pending(long request, String kind, String operation, String skillId, long started,
            Long acknowledgedRevision) {
    }

    /**
     * One wrapped line of the details pane; skillId is set only on lines that list a roster skill,
     * so hovering them can show that skill's tooltip.
     */
    private record DetailLine(FormattedCharSequence text, int color, String skillId) {
        private DetailLine(FormattedCharSequence text, int color) {
            this(text, color, null);
        }
    }

    public RaceSkillConfigScreen(FrameworkControlScreen parent, PanelSnapshot snapshot, String raceKey) {
        super(Component.translatable(raceKey.startsWith("mob:")
                ? "tensura_framework_control.mob_skills.title"
                : "tensura_framework_control.race_skills.title"));
        this.parent = Objects.requireNonNull(parent);
        this.snapshot = Objects.requireNonNull(snapshot);
        if (raceKey.startsWith("mob:")) {
            // The return value is discarded; for mob keys the original string, prefix included, is
            // kept as raceKey, while other keys go through raceKey normalization.
            RaceSkillPolicy.id(raceKey.substring(4));
            this.raceKey = raceKey;
        } else {
            this.raceKey = RaceSkillPolicy.raceKey(raceKey);
        }
        // Resolves row, policy and skill index before any widget exists; the filtering inside
        // refreshFilter waits until initPanel creates the text boxes.
        readRace();
    }

    public String raceKey() {
        return raceKey;
    }

    public String entryKey() {
        return raceKey;
    }

    private boolean isMob() {
        return raceKey.startsWith("mob:");
    }

    public FrameworkControlScreen parentPanel() {
        return parent;
    }

    public void update(PanelSnapshot incoming) {
        // Snapshots whose rules revision is lower than the held one are dropped, so a late reply
        // cannot roll back a newer state; in local browse mode every snapshot is taken. Example:
        // holding revision 12, an incoming 11 returns early, while 12 or 13 is applied.
        if (!FrameworkControlClient.isLocalBrowse() && incoming.rules().revision() < snapshot.rules().revision()) {
            return;
        }
        snapshot = incoming;
        readRace();
        // Forwards the snapshot so the parent screen matches this one when it is shown again.
        parent.update(incoming);
        // Must run after snapshot is replaced, because completion compares the new revision with
        // the acknowledged one.
        boolean saved = completeSave();
        refreshFilter();
        updateControls();
        // "updated" is shown only when no save just finished and none is still waiting, so it
        // never hides "saving" or "saved".
        if (!saved && pending == null) {
            status = text("updated");
        }
    }

    public void saved(long request, long revision) {
        // Records the server revision of a successful save on the matching pending request; a
        // reply for another request, or a negative revision, leaves it unchanged. Example: pending
        // request 7 and saved(7, 42) store 42; if the snapshot is still at 41, the save stays
        // pending until update brings revision 42.
        if (pending != null && pending.request() == request && revision >= 0L) {
            pending = new Pending(pending.request(), pending.kind(), pending.operation(),
                    pending.skillId(), pending.started(), revision);
        }
        completeSave();
        updateControls();
    }

    public void message(long request, Component message) {
        // Ends the matching pending request, whether from a failure reply or the timeout in tick;
        // a message for another request still replaces the status but keeps the pending one.
        if (pending != null && pending.request() == request) {
            pending = null;
        }
        status = message;
        updateControls();
    }

    private boolean completeSave() {
        // A save finishes only when it has been acknowledged and the held snapshot has reached
        // that revision, so the list already reflects the change when "saved" appears.
        if (pending == null || pending.acknowledgedRevision() == null
                || snapshot.rules().revision() < pending.acknowledgedRevision()) {
            return false;
        }
        pending = null;
        status = text("saved");
        return true;
    }

    @Override
    public void tick() {
        // Stop waiting for an answer after ten seconds.
        if (pending != null && System.nanoTime() - pending.started() > 10_000_000_000L) {
            // Goes through the failure path so the pending request is cleared and the controls
            // unlock.
            message(pending.request(), Component.translatable("tensura_framework_control.error.timeout"));
        }
        // Every ten ticks the detail cache is dropped and the filter rerun, so names shown and
        // searched are rebuilt from ClientCatalogNames.
        if (++nameRefreshTicks >= 10) {
            nameRefreshTicks = 0;
            detailCache = null;
            refreshFilter();
        }
    }

    @Override
    protected void initPanel() {
        // Wrapping depends on workspaceWidth, which can change on resize, so cached detail lines
        // are discarded.
        detailCache = null;
        draggingCatalog = false;
        draggingDetails = false;
        // Compact mode, below 230 pixels of height, shrinks controls and vertical offsets
        // throughout the layout.
        compact = height < 230;
        // The left pane takes 38% of the width, clamped to 124..244, then capped so at least 188
        // pixels stay for the workspace, but never below 80. Example: width 400 gives 152; width
        // 250 gives 95, raised to 124, then capped to 80, leaving workspaceX 88 and workspaceWidth
        // 154.
        leftWidth = Math.clamp(width * 38 / 100, 124, 244);
        leftWidth = Math.min(leftWidth, Math.max(80, width - 188));
        workspaceX = leftWidth + GAP;
        workspaceWidth = Math.max(1, width - workspaceX - MARGIN);
        int control = compact ? 18 : CONTROL_HEIGHT;
        int headerY = compact ? 20 : 24;
        int searchY = compact ? 42 : 50;
        int footerY = height - (compact ? 33 : 37);
        int actionY = height - (compact ? 54 : 62);
        listY = compact ? 84 : 98;
        // The max keeps the list at least one pixel tall on very short screens.
        listBottom = Math.max(listY + 1, height - (compact ? 38 : 42));
        rowHeight = compact ? 20 : 22;
        // Whole rows that fit the list. Example: height 300, not compact: listY 98, listBottom
        // 258, rowHeight 22, so 160 / 22 = 7 rows; at least 1.
        rowCount = Math.max(1, (listBottom - listY) / rowHeight);
        detailsTop = compact ? 70 : 84;
        // Initial bound just above the action row; updateControls recomputes it, because the bound
        // moves down when the editing buttons are hidden.
        detailsBottom = Math.max(detailsTop + 1,
                actionY - 4);

        int refresh = Math.clamp(width / 5, 60, 98);
        // Two tabs share the header width left after the margins, the refresh button and an 8
        // pixel allowance, 4 pixels of which separate the tabs.
        int tabWidth = Math.max(1, (width - 2 * MARGIN - refresh - 8) / 2);
        tabs.clear();
        int index = 0;
        for (String tab : List.of("intrinsic", "learnable")) {
            // Switching tabs stores the current selection under the old kind, restores the new
            // kind's last selection, and resets paging and both scroll offsets before refiltering.
            Button button = addRenderableWidget(PanelButtons.builder(text(tab), ignored -> {
                if (selectedId != null) {
                    selections.put(kind, selectedId);
                }
                kind = tab;
                selectedId = selections.get(tab);
                page = 0;
                catalogScroll = 0.0;
                detailScroll = 0;
                refreshFilter();
                updateTabs();
            }).bounds(MARGIN + index++ * (tabWidth + 4), headerY, tabWidth, control).build());
            tabs.put(tab, button);
        }

        int navigation = compact ? 18 : 20;
        int navigationGap = 4;
        back = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.roster.back"),
                        ignored -> onClose())
                .bounds(MARGIN + navigation + navigationGap, footerY,
                        leftWidth - 2 * MARGIN - 2 * (navigation + navigationGap), control).build());
        back.setTooltip(Tooltip.create(text("back")));
        addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.refresh"),
                        ignored -> {
                            status = Component.translatable("tensura_framework_control.loading");
                            // Asks for a fresh panel; the new snapshot arrives later through
                            // update.
                            FrameworkControlClient.open();
                        })
                .bounds(width - MARGIN - refresh, headerY, refresh, control).build());

        // initPanel runs again on resize and recreates the boxes, so typed filter text is carried
        // over from the old widgets.
        String previousSearch = search == null ? "" : search.getValue();
        String previousSource = source == null ? "" : source.getValue();
        search = new EditBox(font, MARGIN, searchY, leftWidth - 2 * MARGIN, control,
                Component.translatable("tensura_framework_control.search"));
        search.setMaxLength(256);
        search.setHint(Component.translatable("tensura_framework_control.search"));
        search.setValue(previousSearch);
        // Any change to the filter text returns both panes to the top and refilters.
        search.setResponder(ignored -> {
            page = 0;
            catalogScroll = 0.0;
            detailScroll = 0;
            refreshFilter();
        });
        addRenderableWidget(search);
        source = new EditBox(font, MARGIN, compact ? 63 : 73, leftWidth - 2 * MARGIN, control,
                Component.translatable("tensura_framework_control.source"));
        source.setMaxLength(256);
        source.setHint(Component.translatable("tensura_framework_control.source"));
        source.setValue(previousSource);
        source.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.source_hint")));
        source.setResponder(ignored -> {
            page = 0;
            catalogScroll = 0.0;
            detailScroll = 0;
            refreshFilter();
        });
        addRenderableWidget(source);

        // Toggles the details pane between the roster groups and the help text; the cache must be
        // cleared because detailLines keys only on selection and kind, not on showHelp.
        help = addRenderableWidget(PanelButtons.builder(Component.literal("?"), ignored -> {
            showHelp = !showHelp;
            detailCache = null;
            detailScroll = 0;
            help.setMessage(Component.literal(showHelp ? "\u00D7" : "?"));
            detailsFocused = true;
            // Clears widget focus so Page Up/Down go to the details pane.
            setFocused(null);
        }).bounds(width - MARGIN - 20, compact ? 42 : 51, 20, control).build());
        // Restores the right label after a rebuild, since showHelp survives initPanel.
        help.setMessage(Component.literal(showHelp ? "\u00D7" : "?"));

        // Three buttons share the workspace with two 3 pixel gaps, and restore takes the remainder
        // so rounding loss is absorbed. Example: workspaceWidth 154 gives widths 49, 49 and 50.
        int buttonWidth = (workspaceWidth - 6) / 3;
        include = addRenderableWidget(PanelButtons.builder(text("include"), ignored -> submit("include"))
                .bounds(workspaceX, actionY, buttonWidth, control).build());
        exclude = addRenderableWidget(PanelButtons.builder(text("exclude"), ignored -> submit("exclude"))
                .bounds(workspaceX + buttonWidth + 3, actionY, buttonWidth, control).build());
        restore = addRenderableWidget(PanelButtons.builder(text("restore"), ignored -> submit("restore"))
                .bounds(workspaceX + 2 * (buttonWidth + 3), actionY,
                        workspaceWidth - 2 * (buttonWidth + 3), control).build());
        resetAll = addRenderableWidget(PanelButtons.builder(text("reset_all"), ignored -> resetAll())
                .bounds(workspaceX, footerY, workspaceWidth, control).build());
        // The arrow buttons scroll by a whole viewport height, not by single rows.
        previous = addRenderableWidget(PanelButtons.builder(Component.literal("\u25B2"),
                ignored -> scrollCatalog(-catalogViewport())).bounds(MARGIN, footerY, navigation, control).build());
        next = addRenderableWidget(PanelButtons.builder(Component.literal("\u25BC"),
                ignored -> scrollCatalog(catalogViewport()))
                .bounds(leftWidth - MARGIN - navigation, footerY, navigation, control).build());
        // search and source exist only from here on, so this is the first filtering pass that
        // actually runs.
        refreshFilter();
        updateTabs();
        updateControls();
    }

    private void readRace() {
        // Linear scan for the row with exactly this key; null when absent.
        raceRow = snapshot.catalog().stream().filter(row -> row.key().equals(raceKey)).findFirst().orElse(null);
        // Mob and race keys read separate policy lookups on the same rules.
        racePolicy = isMob()
                ? snapshot.rules().mobSkillPolicy(raceKey)
                : snapshot.rules().raceSkillPolicy(raceKey);
        var byId = new HashMap<String, CatalogEntry>();
        // A later row with a repeated id replaces the earlier one in the index.
        snapshot.catalog().stream().filter(row -> row.kind().equals("skill")).forEach(row -> byId.put(row.id(), row));
        skillsById = byId;
        detailCache = null;
    }

    private CatalogEntry race() {
        return raceRow;
    }

    /**
     * Resolves the selection against the filtered list, so a selected skill that the filters hide
     * yields null and disables the edit buttons.
     */
    private CatalogEntry selected() {
        return filtered.stream().filter(row -> row.id().equals(selectedId)).findFirst().orElse(null);
    }

    private RaceSkillPolicy policy() {
        return racePolicy;
    }

    private List<String> additions() {
        return kind.equals("intrinsic") ? policy().intrinsicAdd() : policy().learnableAdd();
    }

    private List<String> exclusions() {
        return kind.equals("intrinsic") ? policy().intrinsicRemove() : policy().learnableRemove();
    }

    /**
     * Native options come from the race row; a missing row or missing options gives an empty list
     * instead of null.
     */
    private List<String> nativeCandidates() {
        CatalogEntry row = race();
        return row == null || row.raceSkillOptions() == null ? List.of()
                : kind.equals("intrinsic") ? row.raceSkillOptions().nativeIntrinsic()
                        : row.raceSkillOptions().nativeLearnable();
    }

    /**
     * Exclusion needs the race row to declare removal support for the current kind; without a row
     * it counts as unsupported.
     */
    private boolean removalSupported() {
        CatalogEntry row = race();
        return row != null && row.raceSkillOptions() != null && (kind.equals("intrinsic")
                ? row.raceSkillOptions().intrinsicRemovalSupported()
                : row.raceSkillOptions().learnableRemovalSupported());
    }

    /**
     * A skill can be included as learnable only if its catalog row carries a "learning_required"
     * field.
     */
    private boolean learningSupported(CatalogEntry row) {
        return row != null && row.fields().stream().anyMatch(field -> field.key().equals("learning_required"));
    }

    /**
     * Editing needs edit rights, a live connection (not local browse, network available) and a
     * race row with skill options; pending state and selection are checked by callers.
     */
    private boolean canEdit() {
        return snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse()
                && FrameworkControlNetwork.available()
                && race() != null && race().raceSkillOptions() != null;
    }

    /**
     * Explicit additions win over exclusions, which win over native membership; a skill in neither
     * list is labeled by whether the race offers it natively.
     */
    private String state(CatalogEntry row) {
        if (additions().contains(row.id())) {
            return "included";
        }
        if (exclusions().contains(row.id())) {
            return "excluded";
        }
        return nativeCandidates().contains(row.id()) ? "native_candidate" : "native_unlisted";
    }

    /**
     * Green for added, red for excluded, grey otherwise, as RGB without alpha; callers add alpha
     * when filling.
     */
    private int stateColor(CatalogEntry row) {
        return additions().contains(row.id()) ? 0x91DCA1
                : exclusions().contains(row.id()) ? 0xF29B91 : 0xC2C2C2;
    }

    private void refreshFilter() {
        // The constructor and update can reach here before initPanel has built the boxes;
        // filtering waits until then.
        if (search == null || source == null) {
            return;
        }
        String before = selectedId;
        // Lists are copied into sets once, so the comparator does hash lookups rather than list
        // scans per comparison.
        Set<String> added = new HashSet<>(additions());
        Set<String> removed = new HashSet<>(exclusions());
        Set<String> nativeIds = new HashSet<>(nativeCandidates());
        filtered = snapshot.catalog().stream().filter(row -> row.kind().equals("skill"))
                .filter(row -> CatalogSearch.matches(search.getValue(), source.getValue(),
                        ClientCatalogNames.name(row).getString(), ClientCatalogLabels.searchAliases(row),
                        row.id(), row.source(), row.category()))
                .sorted(Comparator.comparingInt((CatalogEntry row) -> added.contains(row.id()) || removed.contains(row.id())
                                ? 0 : nativeIds.contains(row.id()) ? 1 : 2)
                        .thenComparing(CatalogEntry::key))
                .toList();
        // The filtered size may have changed, so the scroll bound is rechecked before selection
        // and drawing.
        clampCatalogScroll();
        // If the previous selection is filtered out, falls back to the first visible row, or null
        // when nothing matches.
        if (selected() == null) {
            selectedId = filtered.isEmpty() ? null : filtered.getFirst().id();
        }
        if (!Objects.equals(before, selectedId)) {
            detailScroll = 0;
        }
        // Keeps the per-tab memory in line with whatever is now selected.
        if (selectedId != null) {
            selections.put(kind, selectedId);
        }
        updateControls();
    }

    private int maxPage() {
        // Index of the last page of rowCount entries. Example: 15 entries with 7 rows give 14 / 7
        // = 2; an empty list gives 0.
        return Math.max(0, (filtered.size() - 1) / Math.max(1, rowCount));
    }

    private void updateTabs() {
        tabs.forEach((tab, button) -> {
            // The current tab is disabled and labeled as current, so clicking it again does
            // nothing.
            button.active = !tab.equals(kind);
            button.setMessage(tab.equals(kind)
                    ? Component.translatable("tensura_framework_control.tab.current", text(tab))
                    : text(tab));
            button.setTooltip(Tooltip.create(text("future_only")));
        });
    }

    private void updateControls() {
        // Buttons do not exist before initPanel; nothing to update then.
        if (include == null) {
            return;
        }
        // Visibility depends only on rights and browse mode; activity below also needs the network
        // and the race row, so a visible button can still be disabled.
        boolean editable = snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse();
        include.visible = editable;
        exclude.visible = editable;
        restore.visible = editable;
        resetAll.visible = editable;
        // The details pane extends toward the bottom when the action buttons are hidden.
        detailsBottom = Math.max(detailsTop + 1,
                editable ? include.getY() - 4 : height - 18);
        CatalogEntry row = selected();
        boolean localEdit = canEdit() && pending == null && row != null;
        // Learnable includes need learning support, and a skill already added cannot be included
        // again; localEdit being true guarantees row is non-null for the id lookups.
        include.active = localEdit && (kind.equals("intrinsic") || learningSupported(row))
                && !additions().contains(row.id());
        exclude.active = localEdit && removalSupported() && !exclusions().contains(row.id());
        // Restore applies only when the skill has an explicit addition or exclusion to undo.
        restore.active = localEdit && (additions().contains(row.id()) || exclusions().contains(row.id()));
        // Reset-all does not depend on the selected row and needs a non-empty policy.
        resetAll.active = canEdit() && pending == null && !policy().isEmpty();
        back.active = pending == null;
        // The arrow buttons follow the pixel scroll bounds, not page.
        previous.active = catalogScroll > 0.0;
        next.active = catalogScroll < maximumCatalogScroll();
        include.setTooltip(Tooltip.create(text(kind.equals("learnable") && !learningSupported(row)
                ? "learning_unsupported" : "include_hint")));
        exclude.setTooltip(Tooltip.create(text(removalSupported() ? "exclude_hint" : "removal_unsupported")));
        restore.setTooltip(Tooltip.create(text("restore_hint")));
        resetAll.setTooltip(Tooltip.create(text("reset_all_hint")));
        // The help button tooltip gathers the same notes the help view shows, adding the
        // unsupported notes when they apply.
        MutableComponent explanation = Component.translatable("tensura_framework_control.roster.help")
                .append("\n\n").append(text("future_only"))
                .append("\n\n").append(text("native_hint"));
        if (kind.equals("learnable") && !learningSupported(row)) {
            explanation.append("\n\n").append(text("learning_unsupported"));
        }
        if (!removalSupported()) {
            explanation.append("\n\n").append(text("removal_unsupported"));
        }
        help.setTooltip(Tooltip.create(explanation));
    }

    private void submit(String operation) {
        CatalogEntry row = selected();
        // Rechecks edit rights, pending state, selection and the learning and removal support
        // rules before anything is sent.
        if (!canEdit() || pending != null || row == null
                || operation.equals("include") && kind.equals("learnable") && !learningSupported(row)
                || operation.equals("exclude") && !removalSupported()) {
            return;
        }
        try {
            // The request carries the current rules revision; the returned id ties later saved and
            // message replies to this request.
            long request = isMob()
                    ? FrameworkControlNetwork.editMobSkill(snapshot.rules().revision(), raceKey,
                    kind, operation, row.id())
                    : FrameworkControlNetwork.editRaceSkill(snapshot.rules().revision(), raceKey,
                    kind, operation, row.id());
            // A negative id means the request was not sent, so no pending state is recorded.
            if (request < 0L) {
                status = Component.translatable("tensura_framework_control.error.unavailable");
                return;
            }
            // acknowledgedRevision starts null; saved fills it in.
            pending = new Pending(request, kind, operation, row.id(), System.nanoTime(), null);
            status = Component.translatable("tensura_framework_control.saving");
            updateControls();
        } catch (RuntimeException failure) {
            status = Component.translatable("tensura_framework_control.error.unavailable");
        }
    }

    private void resetAll() {
        if (!canEdit() || pending != null || policy().isEmpty()) {
            return;
        }
        try {
            long request = isMob()
                    ? FrameworkControlNetwork.resetMobSkills(snapshot.rules().revision(), raceKey)
                    : FrameworkControlNetwork.resetRaceSkills(snapshot.rules().revision(), raceKey);
            if (request < 0L) {
                status = Component.translatable("tensura_framework_control.error.unavailable");
                return;
            }
            // Tab and selection are recorded as they are; the reset itself covers the whole policy
            // of this key.
            pending = new Pending(request, kind, "reset_all", selectedId, System.nanoTime(), null);
            status = Component.translatable("tensura_framework_control.saving");
            updateControls();
        } catch (RuntimeException failure) {
            status = Component.translatable("tensura_framework_control.error.unavailable");
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Both frames start below the tab row and end 15 pixels above the bottom, leaving the
        // status line outside them.
        panel(graphics, MARGIN - 2, compact ? 40 : 48,
                leftWidth, height - 15);
        panel(graphics, workspaceX - 3, compact ? 40 : 48,
                width - MARGIN + 2, height - 15);
    }

    /**
     * Translucent fill with a lighter top and left edge and a darker bottom and right edge.
     */
    private void panel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0xA0121212);
        graphics.fill(left, top, right, top + 1, 0xFF626262);
        graphics.fill(left, bottom - 1, right, bottom, 0xFF393939);
        graphics.fill(left, top + 1, left + 1, bottom - 1, 0xFF626262);
        graphics.fill(right - 1, top + 1, right, bottom - 1, 0xFF393939);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        CatalogEntry race = race();
        // Without a catalog row, the key is shown with its prefix removed: four characters for mob
        // keys, five otherwise.
        String name = race == null ? raceKey.substring(isMob() ? 4 : 5) : ClientCatalogNames.name(race).getString();
        Component tooltip = null;
        Component heading = text("heading", name);
        int titleY = compact ? 7 : 9;
        gfx.drawString(font, font.plainSubstrByWidth(heading.getString(), width - 2 * MARGIN), MARGIN,
                titleY, 0xFFFFFF);
        // Show the full title only while hovering its text.
        int headerTextBottom = compact
                ? titleY + font.lineHeight + 2
                : 21;
        if (mouseY >= (compact ? titleY - 2 : 6) && mouseY < headerTextBottom) {
            tooltip = heading;
        }

        // Clamped first, since the filtered list may have shrunk since the last frame.
        clampCatalogScroll();
        // Only rows that can reach the viewport are drawn: start at the row under the scroll
        // offset and take ceil(viewport / rowHeight) + 1 to cover partial rows at both edges.
        // Example: viewport 160 and rowHeight 22 give 8 + 1 = 9 rows.
        int firstRow = (int) (catalogScroll / rowHeight);
        int visibleRows = (catalogViewport() + rowHeight - 1) / rowHeight + 1;
        // The scissor clips rows that overhang the list edges after scrolling.
        gfx.enableScissor(MARGIN - 2, listY, leftWidth - MARGIN, listBottom);
        for (int visibleIndex = 0; visibleIndex < visibleRows && firstRow + visibleIndex < filtered.size();
                visibleIndex++) {
            CatalogEntry row = filtered.get(firstRow + visibleIndex);
            // rosterEntryY returns the row centre; subtracting half a row gives its top.
            int top = rosterEntryY(firstRow + visibleIndex) - rowHeight / 2;
            // Hover is limited to the visible part of the row, so partly hidden rows react only
            // where they show.
            boolean hovered = mouseX >= MARGIN - 2 && mouseX < leftWidth - MARGIN
                    && mouseY >= Math.max(top, listY) && mouseY < Math.min(top + rowHeight, listBottom);
            if (row.id().equals(selectedId)) {
                gfx.fill(MARGIN - 1, top, leftWidth - MARGIN - 1, top + rowHeight - 1, 0x665E5E5E);
                gfx.fill(MARGIN - 1, top, MARGIN, top + rowHeight - 1, 0xFFDBDBDB);
            } else if (hovered) {
                gfx.fill(MARGIN - 1, top, leftWidth - MARGIN - 1, top + rowHeight - 1, 0x334B4B4B);
            }
            visuals.renderSkill(gfx, row.id(), MARGIN + 3, top + (rowHeight - 16) / 2, 16);
            int textWidth = Math.max(1, leftWidth - MARGIN - 40);
            gfx.drawString(font, font.plainSubstrByWidth(ClientCatalogNames.name(row).getString(), textWidth),
                    32, top + (compact ? (rowHeight - 9) / 2 : 7), 0xFFFFFF);
            // On the learnable tab, a skill without learning support is reported as not learnable
            // whatever its roster state.
            String rowState = kind.equals("learnable") && !learningSupported(row) ? "not_learnable" : state(row);
            // The coloured marker bar appears only for explicit edits, not for native skills.
            if (additions().contains(row.id()) || exclusions().contains(row.id())) {
                gfx.fill(leftWidth - MARGIN - 5, top + 5, leftWidth - MARGIN - 3,
                        top + rowHeight - 5, 0xFF000000 | stateColor(row));
            }
            if (hovered) {
                tooltip = ClientCatalogNames.name(row).copy()
                        .append("\n" + row.id() + "\n" + row.source() + "\n").append(text(rowState));
            }
        }
        gfx.disableScissor();
        if (maximumCatalogScroll() > 0.0) {
            drawCatalogScrollbar(gfx);
        }

        CatalogEntry row = selected();
        if (row != null) {
            int headerY = compact ? 42 : 51;
            visuals.renderSkill(gfx, row.id(), workspaceX, headerY, 24);
            var lines = font.split(ClientCatalogNames.name(row), Math.max(1, workspaceWidth - 56));
            for (int index = 0; index < Math.min(2, lines.size()); index++) {
                gfx.drawString(font, lines.get(index), workspaceX + 30, headerY + 1 + index * (9 + 1),
                        0xFFFFFF);
            }
            // Header hover leaves out the 24 pixels at the right that hold the help button.
            if (mouseX >= workspaceX && mouseX < width - MARGIN - 24
                    && mouseY >= (compact ? 40 : 48)
                    && mouseY < detailsTop) {
                tooltip = ClientCatalogNames.name(row).copy()
                        .append("\n" + row.id() + "\n" + row.source());
            }
            List<DetailLine> details = detailLines(row);
            int maximum = maximumDetailScroll(details.size());
            // Clamping each frame keeps the offset valid after the content shrinks, for example
            // after toggling help.
            detailScroll = Math.clamp(detailScroll, 0, maximum);
            gfx.enableScissor(workspaceX, detailsTop, width - MARGIN, detailsBottom);
            for (int index = 0; index < details.size(); index++) {
                // Each detail line takes 9 plus 2 pixels; lines wholly outside the pane are
                // skipped.
                int y = detailsTop + index * (9 + 2) - detailScroll;
                if (y + 9 <= detailsTop || y >= detailsBottom) {
                    continue;
                }
                DetailLine line = details.get(index);
                gfx.drawString(font, line.text(), workspaceX, y, line.color());
                // Hovering a listed skill shows its name, id and source.
                if (line.skillId() != null && mouseX >= workspaceX && mouseX < width - MARGIN - 7
                        && mouseY >= Math.max(y, detailsTop)
                        && mouseY < Math.min(y + 9 + 2, detailsBottom)) {
                    CatalogEntry skill = skillsById.get(line.skillId());
                    tooltip = skill == null ? Component.literal(line.skillId())
                            : ClientCatalogNames.name(skill).copy()
                            .append("\n" + skill.id() + "\n" + skill.source());
                }
            }
            gfx.disableScissor();
            if (maximum > 0) {
                drawDetailScrollbar(gfx, details.size(), maximum);
            }
        } else {
            // Placeholder shown when no row matches the filters.
            gfx.drawString(font, font.plainSubstrByWidth(
                            Component.translatable("tensura_framework_control.entries", 0, 1, 1).getString(),
                            workspaceWidth), workspaceX, detailsTop,
                    0xABC6DF);
        }

        // Bottom left shows the access mode, bottom right the latest status.
        String mode = FrameworkControlClient.isLocalBrowse()
                ? "tensura_framework_control.local_browse"
                : snapshot.canEdit() ? "tensura_framework_control.admin"
                        : "tensura_framework_control.readonly";
        Component statusLine = Component.translatable(mode);
        gfx.drawString(font, font.plainSubstrByWidth(statusLine.getString(), leftWidth - 2 * MARGIN), MARGIN,
                height - 11, 0xBFBFBF);
        gfx.drawString(font, font.plainSubstrByWidth(status.getString(), workspaceWidth), workspaceX,
                height - 11, 0xFFD580);
        // Both bottom lines are truncated, so the bottom strip shows the full text as a tooltip,
        // overriding other hovers.
        if (mouseY >= height - 15) {
            tooltip = mouseX < leftWidth ? statusLine : status;
        }
        // An empty status produces no tooltip.
        if (tooltip != null && !tooltip.getString().isEmpty()) {
            gfx.renderTooltip(font, font.split(tooltip, Math.min(320, width - 2 * MARGIN)),
                    mouseX, mouseY);
        }
    }

    private List<DetailLine> detailLines(CatalogEntry row) {
        // A cache hit needs the same selected id and tab; other inputs to the content, such as
        // showHelp, the policy, the width or names, are handled by clearing detailCache where they
        // change.
        if (detailCache != null && row.id().equals(detailCacheSelection) && kind.equals(detailCacheKind)) {
            return detailCache;
        }
        var lines = new ArrayList<DetailLine>();
        // The first line is always the selected skill's own state.
        append(lines, text(state(row)), stateColor(row));
        if (showHelp) {
            append(lines, text("future_only"), 0xD7C18C);
            append(lines, text("native_hint"), 0xC2C2C2);
            if (kind.equals("learnable") && !learningSupported(row)) {
                append(lines, text("learning_unsupported"), 0xF29B91);
            }
            if (!removalSupported()) {
                append(lines, text("removal_unsupported"), 0xF29B91);
            }
        } else {
            // Normal view: the future note, a not-learnable warning when relevant, then the added,
            // removed and native groups, each listing every id with a count.
            append(lines, Component.translatable(isMob()
                    ? "tensura_framework_control.roster.future_mob"
                    : "tensura_framework_control.roster.future"), 0xD7C18C);
            if (kind.equals("learnable") && !learningSupported(row)) {
                append(lines, text("not_learnable"), 0xF29B91);
            }
            appendRosterGroup(lines, "added", additions(), 0x91DCA1);
            appendRosterGroup(lines, "removed", exclusions(), 0xF29B91);
            appendRosterGroup(lines, "native", nativeCandidates(), 0xC2C2C2);
        }
        detailCacheSelection = row.id();
        detailCacheKind = kind;
        // Stored as an unmodifiable copy, so the returned list cannot alter the cache.
        detailCache = List.copyOf(lines);
        return detailCache;
    }

    private void append(List<DetailLine> lines, Component message, int color) {
        // Wraps to the workspace width minus room for the scrollbar; each wrapped piece becomes
        // its own line with no skill id.
        for (FormattedCharSequence formatted : font.split(message, Math.max(1, workspaceWidth - 9))) {
            lines.add(new DetailLine(formatted, color));
        }
    }

    private void appendRosterGroup(List<DetailLine> lines, String key, List<String> ids, int color) {
        // Writes a heading with the group size, then an indented empty note when there are no ids,
        // otherwise one indented entry per id, showing the raw id when the catalog lacks it. Every
        // wrapped piece of an entry carries its id for hover tooltips.
        append(lines, Component.translatable("tensura_framework_control.roster." + key)
                .append(" (" + ids.size() + ")"), color);
        if (ids.isEmpty()) {
            append(lines, Component.literal("  ")
                            .append(Component.translatable("tensura_framework_control.roster.empty")),
                    0x929292);
            return;
        }
        for (String id : ids) {
            CatalogEntry skill = skillsById.get(id);
            Component name = skill == null ? Component.literal(id) : ClientCatalogNames.name(skill);
            for (FormattedCharSequence formatted : font.split(Component.literal("  ").append(name),
                    Math.max(1, workspaceWidth - 9))) {
                lines.add(new DetailLine(formatted, 0xEEEEEE, id));
            }
        }
    }

    private int maximumDetailScroll(int rowCount) {
        // Content height minus viewport height, floored at zero. Example with a 9 pixel line
        // height: 30 lines of 11 pixels in a 200 pixel pane give 330 - 200 = 130.
        return Math.max(0, rowCount * (font.lineHeight + 2) - (detailsBottom - detailsTop));
    }

    private void drawDetailScrollbar(GuiGraphics graphics, int rowCount, int maximum) {
        int viewport = detailsBottom - detailsTop;
        // Thumb length is proportional to the visible share of content, at least 12 pixels or the
        // whole viewport if smaller. Example: viewport 200 and 330 pixels of content give 40000 /
        // 330 = 121.
        int thumb = Math.clamp(viewport * viewport / Math.max(1, rowCount * (font.lineHeight + 2)),
                Math.min(12, viewport), viewport);
        // Callers draw only when maximum is above zero, which keeps this division defined.
        // Continuing: offset 65 of 130 places the thumb 65 * 79 / 130 = 39 pixels down.
        int y = detailsTop + detailScroll * (viewport - thumb) / maximum;
        int right = width - MARGIN - 1;
        graphics.fill(right - 3, detailsTop, right, detailsBottom, 0xFF292929);
        graphics.fill(right - 3, y, right, y + thumb, 0xFF999999);
    }

    private int catalogViewport() {
        // List height in pixels, at least 1 so it can divide safely.
        return Math.max(1, listBottom - listY);
    }

    private double maximumCatalogScroll() {
        // Total row height minus viewport; for example 30 rows of 22 in a 160 pixel viewport give
        // 500.
        return Math.max(0.0, (double) filtered.size() * rowHeight - catalogViewport());
    }

    private void clampCatalogScroll() {
        catalogScroll = Math.clamp(catalogScroll, 0.0, maximumCatalogScroll());
        // page is recomputed from the pixel offset, one page per rowCount rows, capped at maxPage.
        page = Math.min(maxPage(), (int) (catalogScroll / Math.max(1, rowCount * rowHeight)));
    }

    private void scrollCatalog(double delta) {
        catalogScroll += delta;
        clampCatalogScroll();
        updateControls();
    }

    private void drawCatalogScrollbar(GuiGraphics graphics) {
        int viewport = catalogViewport();
        int thumb = catalogThumb();
        // Drawn only when maximumCatalogScroll is positive, which keeps this division defined.
        // Example: scroll 250 of 500, viewport 160 and thumb 38 put the thumb 61 pixels below
        // listY.
        int y = listY + (int) Math.round(catalogScroll * (viewport - thumb) / maximumCatalogScroll());
        int right = leftWidth - 3;
        graphics.fill(right - 3, listY, right, listBottom, 0xFF292929);
        graphics.fill(right - 3, y, right, y + thumb, 0xFF999999);
    }

    private int catalogThumb() {
        int viewport = catalogViewport();
        // Same proportion rule as the details thumb; 30 rows of 22 in a 160 pixel viewport give
        // 25600 / 660 = 38.
        return Math.clamp(viewport * viewport / Math.max(1, filtered.size() * rowHeight),
                Math.min(12, viewport), viewport);
    }

    int rosterEntryY(int absoluteRow) {
        // Centre y of a row counted from the top of the whole filtered list, after subtracting the
        // rounded scroll offset.
        return listY + absoluteRow * rowHeight - (int) Math.round(catalogScroll) + rowHeight / 2;
    }

    int rosterRowY(int visibleRow) {
        // Centre Y of a row counted from the first row visible in the scrolled list.
        return rosterEntryY((int) (catalogScroll / rowHeight) + visibleRow);
    }

    @Override
    protected boolean canvasMouseClicked(double mouseX, double mouseY, int button) {
        // The strip between the list's right edge and the pane edge acts as the catalog scrollbar
        // when the list can scroll. Clicking on the thumb keeps the grab point; clicking elsewhere
        // centres the thumb on the cursor and jumps there.
        if (button == 0 && mouseX >= leftWidth - MARGIN && mouseX < leftWidth
                && mouseY >= listY && mouseY < listBottom && maximumCatalogScroll() > 0.0) {
            int viewport = catalogViewport();
            int thumb = catalogThumb();
            int thumbY = listY + (int) Math.round(catalogScroll * (viewport - thumb) / maximumCatalogScroll());
            catalogGrabOffset = mouseY >= thumbY && mouseY < thumbY + thumb ? mouseY - thumbY : thumb / 2.0;
            draggingCatalog = true;
            detailsFocused = false;
            setFocused(null);
            dragCatalog(mouseY);
            return true;
        }
        // Clicks inside the details pane always focus it and are consumed; within 7 pixels of the
        // right edge they start a thumb drag when the details can scroll.
        if (button == 0 && mouseX >= workspaceX && mouseX < width - MARGIN
                && mouseY >= detailsTop && mouseY < detailsBottom) {
            detailsFocused = true;
            setFocused(null);
            CatalogEntry row = selected();
            if (row != null && mouseX >= width - MARGIN - 7) {
                int count = detailLines(row).size();
                int maximum = maximumDetailScroll(count);
                if (maximum > 0) {
                    int viewport = detailsBottom - detailsTop;
                    int thumb = Math.clamp(viewport * viewport / Math.max(1, count * (font.lineHeight + 2)),
                            Math.min(12, viewport), viewport);
                    // Same thumb position formula as drawDetailScrollbar, so the grab offset
                    // matches what is drawn.
                    int thumbY = detailsTop + detailScroll * (viewport - thumb) / maximum;
                    detailGrabOffset = mouseY >= thumbY && mouseY < thumbY + thumb
                            ? mouseY - thumbY : thumb / 2.0;
                    draggingDetails = true;
                    dragDetails(mouseY);
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && mouseX >= MARGIN - 2 && mouseX < leftWidth - MARGIN
                && mouseY >= listY && mouseY < listBottom) {
            // Maps the click to a list index by adding the scroll offset. Example: listY 98,
            // scroll 44 and a click at y 120 give (22 + 44) / 22 = 3.
            int index = ((int) mouseY - listY + (int) Math.round(catalogScroll)) / rowHeight;
            if (index >= 0 && index < filtered.size()) {
                selectedId = filtered.get(index).id();
                selections.put(kind, selectedId);
                detailScroll = 0;
                detailsFocused = false;
                setFocused(null);
                updateControls();
                return true;
            }
        }
        return super.canvasMouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean canvasMouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Purely horizontal scrolling is left to the base class.
        if (vertical == 0.0) {
            return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        if (mouseX >= MARGIN - 2 && mouseX < leftWidth && mouseY >= listY && mouseY < listBottom) {
            // One wheel notch moves the catalog 1.5 rows; a positive vertical value scrolls up.
            scrollCatalog(-vertical * rowHeight * 1.5);
            detailsFocused = false;
            return true;
        }
        if (mouseX >= workspaceX && mouseX < width - MARGIN && mouseY >= detailsTop && mouseY < detailsBottom) {
            // One notch moves the details three lines of lineHeight + 2 pixels.
            scrollDetails((int) Math.round(-vertical * (font.lineHeight + 2) * 3.0));
            detailsFocused = true;
            return true;
        }
        return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    private void scrollDetails(int delta) {
        CatalogEntry row = selected();
        // With no selection the offset resets to zero.
        detailScroll = row == null ? 0
                : Math.clamp(detailScroll + delta, 0, maximumDetailScroll(detailLines(row).size()));
    }

    private void dragDetails(double mouseY) {
        CatalogEntry row = selected();
        if (row == null) {
            return;
        }
        int count = detailLines(row).size();
        int viewport = detailsBottom - detailsTop;
        int maximum = maximumDetailScroll(count);
        int thumb = Math.clamp(viewport * viewport / Math.max(1, count * (font.lineHeight + 2)),
                Math.min(12, viewport), viewport);
        // Maps the thumb top, cursor minus grab offset, onto 0..1 of the free track, then onto the
        // scroll range.
        double fraction = Math.clamp((mouseY - detailsTop - detailGrabOffset) / Math.max(1, viewport - thumb),
                0.0, 1.0);
        detailScroll = (int) Math.round(fraction * maximum);
    }

    private void dragCatalog(double mouseY) {
        double fraction = Math.clamp((mouseY - listY - catalogGrabOffset)
                / Math.max(1, catalogViewport() - catalogThumb()), 0.0, 1.0);
        catalogScroll = fraction * maximumCatalogScroll();
        // Clamping afterwards also brings page in line with the new offset.
        clampCatalogScroll();
        updateControls();
    }

    @Override
    protected boolean canvasMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A drag keeps working after the cursor leaves the scrollbar, until the button is
        // released.
        if (button == 0 && draggingDetails) {
            dragDetails(mouseY);
            return true;
        }
        if (button == 0 && draggingCatalog) {
            dragCatalog(mouseY);
            return true;
        }
        return super.canvasMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    protected boolean canvasMouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingDetails) {
            draggingDetails = false;
            return true;
        }
        if (button == 0 && draggingCatalog) {
            draggingCatalog = false;
            return true;
        }
        return super.canvasMouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Page Up/Down are taken only while neither text box has focus, so typing keeps its normal
        // keys; they move a full pane height in whichever pane has focus.
        if (search != null && !search.isFocused() && source != null && !source.isFocused()
                && (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN)) {
            int direction = keyCode == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1;
            if (detailsFocused) {
                scrollDetails(direction * Math.max(font.lineHeight + 2, detailsBottom - detailsTop));
            } else {
                scrollCatalog(direction * catalogViewport());
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Leaving is refused while a request is pending; the status shows the pending_back text
        // and the screen stays open.
        if (pending != null) {
            status = text("pending_back");
            return;
        }
        // Hands the latest accepted snapshot to the parent before switching back to it.
        parent.update(snapshot);
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Closes the visuals helper before the base cleanup runs.
        visuals.close();
        super.removed();
    }

    private Component text(String key, Object... arguments) {
        // Every key is prefixed with mob_skills or race_skills by isMob, so each local key has a
        // mob and a race variant.
        return Component.translatable("tensura_framework_control." + (isMob() ? "mob_skills." : "race_skills.")
                + key, arguments);
    }
}
