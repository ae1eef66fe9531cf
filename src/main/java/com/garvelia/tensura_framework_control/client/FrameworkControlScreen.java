/*
 * Client screen for browsing catalog entries one kind at a time, filtering them by search text and
 * source text, and viewing or editing each entry's numeric fields. The catalog list drives the
 * screen. refreshFilter builds the filtered list, applyFilter picks a selected key, and
 * selectField recomputes the layout, rebuilds the grouped work rows and syncs the value box and
 * buttons. An edit is sent through FrameworkControlNetwork together with the snapshot revision and
 * is tracked in a PanelEditSession. It resolves when saved, message or a newer snapshot arrives
 * through update. View state is kept per kind and scroll offsets per entry, so switching
 * categories, jumping to a related skill and coming back all restore where the user was.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenScreen;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FrameworkControlScreen extends IndependentPanelScreen {
	/**
	 * Fixed pixel height of a catalog row and of a related-skill row, so list positions are
	 * multiples of it; for example, list index 3 starts 72 pixels below the list top before
	 * scrolling.
	 */
	private static final int ROW_HEIGHT = 24;
	/**
	 * Height of a field row whose label and value are stacked on two lines (label at y+1, value at
	 * y+12) instead of sharing one line.
	 */
	private static final int FIELD_HEIGHT = ROW_HEIGHT;
	/**
	 * Draws the icons for catalog rows and related-skill rows; it is closed in removed().
	 */
	private final CatalogVisuals visuals = new CatalogVisuals();
	/**
	 * Latest panel data. update() replaces it, but while not browsing locally it ignores snapshots
	 * with an older rules revision.
	 */
	private PanelSnapshot snapshot;
	/**
	 * Catalog kind currently listed. matchingCatalog keeps only entries of this kind, and it is
	 * also the key into categoryViews.
	 */
	private String kind = "skill";
	/**
	 * Key of the selected entry, such as "skill:<id>" or "mob:<id>". It may name an entry that is
	 * not in filtered, in which case selected() returns null.
	 */
	private String selectedKey;
	/**
	 * Key of the selected field of the selected entry. selectField falls back to the first
	 * displayed field when this no longer matches one.
	 */
	private String selectedField;
	private EditBox search;
	private EditBox source;
	private EditBox value;
	private Button save;
	private Button reset;
	private Button related;
	private Button back;
	private Button raceSkills;
	/**
	 * Roster sub-screen kept between openings. It is reused when the button is pressed again for
	 * the same entry key and replaced when the key differs.
	 */
	private RaceSkillConfigScreen raceSkillScreen;
	/**
	 * Entry to return to after jumpToSkill, together with the kind and filter texts that were
	 * active then. It is null when there is no return target, which hides the back button.
	 */
	private String returnKey;
	private String returnKind, returnSearch, returnSource;
	/**
	 * Screen that onClose opens instead of the default close. It is set when this panel was
	 * reached from a worldgen browser or through focusMob.
	 */
	private Screen worldgenReturn;
	private WorldgenScreen worldgenBrowser;
	private PanelNavigationLayout navigation;
	/**
	 * Saved filters, selection, view flags and scroll offsets per catalog kind. rememberCategory
	 * writes them and showCategory reads them back when switching to that kind.
	 */
	private final Map<String, CategoryView> categoryViews = new HashMap<>();
	/**
	 * Derived from the catalog scroll offset in updateNavigation. fieldPage and skillPage are
	 * reset to zero whenever the selection changes.
	 */
	private int page;
	private int fieldPage;
	private int skillPage;
	private int leftWidth;
	private int rowCount;
	/**
	 * Counts ticks so the catalog is matched again only on every tenth tick.
	 */
	private int nameRefreshTicks;
	private PanelLayout layout;
	private Button previousPage;
	private Button nextPage;
	private Button sourceToggle;
	/**
	 * Pane whose scrollbar is being dragged: 1 for the catalog list, 2 for the work area, 0 when
	 * no drag is active.
	 */
	private int scrollingPane;
	/**
	 * Distance from the thumb's top to the point where it was grabbed, so the thumb does not jump
	 * under the cursor while dragging.
	 */
	private double scrollGrab;
	/**
	 * When true, the work area lists related skills instead of the entry's fields and the value
	 * editor is hidden.
	 */
	private boolean showSkills;
	private boolean sourceExpanded;

	/**
	 * One kind's saved view: both filter texts, the selected entry and field, the skills and
	 * source-row flags, and the catalog and work scroll offsets.
	 */
	private record CategoryView(
			String query,
			String source,
			String selected,
			String field,
			boolean skills,
			boolean expanded,
			int listOffset,
			int workOffset
	) {
	}

	private final ScrollViewport catalogScroll = new ScrollViewport();
	private final ScrollViewport workScroll = new ScrollViewport();
	/**
	 * Work-area scroll offsets keyed by the selected key, a colon and showSkills, so the field
	 * view and the skill view of one entry each keep their own offset.
	 */
	private final Map<String, Integer> positions = new HashMap<>();
	/**
	 * Collapsed field groups, stored as "<entry key>/<group>". A group listed here contributes
	 * only its heading row.
	 */
	private final Set<String> collapsed = new HashSet<>();
	/**
	 * Flattened work-area layout built by rebuildRows. It holds heading rows, whose field is null,
	 * and field rows, with tops measured in pixels from the content top before scrolling.
	 */
	private List<WorkRow> workRows = List.of();

	/**
	 * One line of the work area: the group it belongs to, its field or null for a group heading,
	 * its text, and its vertical span in unscrolled pixels.
	 */
	private record WorkRow(
			String group,
			CatalogEntry.Field field,
			Component label,
			int top,
			int height
	) {
	}

	/**
	 * Entries of the current kind that match both filters, in snapshot order. A row's unscrolled
	 * position is its index times ROW_HEIGHT.
	 */
	private List<CatalogEntry> filtered = List.of();
	private Component status = Component.empty();
	/**
	 * True while the edit session holds a draft for the current entry and field.
	 */
	private boolean dirty;
	/**
	 * Mirrors whether the edit session has an unanswered request. While it is set, save and reset
	 * stay inactive.
	 */
	private boolean pending;
	/**
	 * Set while code writes the value box, so the box's responder does not record that write as a
	 * user draft.
	 */
	private boolean binding;
	/**
	 * Set while code writes both filter boxes, so their responders do not refilter after each
	 * single write.
	 */
	private boolean filterBinding;
	private final PanelEditSession editing = new PanelEditSession();
	/**
	 * Navigation buttons by section id, in PanelSection order. The map is cleared and refilled on
	 * every initPanel.
	 */
	private final Map<String, Button> tabs = new LinkedHashMap<>();

	public FrameworkControlScreen(final PanelSnapshot snapshot) {
		super(Component.literal("Tensura Framework Control"));
		this.snapshot = snapshot;
	}

	/**
	 * Status message that belongs to no request; it passes 0 as the request id to the edit
	 * session's reject.
	 */
	public void message(final Component message) {
		this.message(0L, message);
	}

	/**
	 * Reports a failed or rejected request. The edit session rejects that request id, the message
	 * becomes the status, and selectField recomputes which controls are active.
	 */
	public void message(final long request, final Component message) {
		this.editing.reject(request);
		this.status = message;
		this.selectField();
	}

	/**
	 * Called when a request is confirmed with a revision. The saved status appears only if the
	 * edit session reports it is in sync with the current snapshot; otherwise update() tries again
	 * when the next snapshot arrives.
	 */
	public void saved(final long request, final long revision) {
		this.editing.acknowledge(request, revision);
		this.completeSave();
		this.selectField();
	}

	/**
	 * Returns true and sets the saved status only when the edit session reports it is synchronized
	 * with the current snapshot's rules revision.
	 */
	private boolean completeSave() {
		if (!this.editing.synchronizedRevision(this.snapshot.rules().revision())) {
			return false;
		}
		this.status = Component.translatable("tensura_framework_control.saved");
		return true;
	}

	/**
	 * Applies a snapshot. Outside local browsing, a snapshot older than the current revision is
	 * dropped so a late reply cannot roll the view back; an equal revision is still applied.
	 * Before the filter boxes exist, only the snapshot is stored. After that, the filter and
	 * selection are recomputed. Unless a request is pending or a save just completed, the status
	 * reports the update, using the dirty variant when the revision moved while a draft existed.
	 */
	public void update(final PanelSnapshot incoming) {
		if (!FrameworkControlClient.isLocalBrowse()
				&& incoming.rules().revision() < this.snapshot.rules().revision()) {
			return;
		}
		final boolean changed = incoming.rules().revision() != this.snapshot.rules().revision();
		this.snapshot = incoming;
		final boolean saved = this.completeSave();
		if (this.search == null || this.source == null) return;
		this.refreshFilter();
		this.selectField();
		if (!this.pending && !saved) {
			this.status = Component.translatable(
					this.dirty && changed
							? "tensura_framework_control.updated_dirty"
							: "tensura_framework_control.updated"
			);
		}
	}

	@Override
	public void tick() {
		// Passes the current time to the edit session; a reported timeout is shown like a rejected
		// request.
		if (this.editing.timeout(System.nanoTime())) {
			this.message(Component.translatable("tensura_framework_control.error.timeout"));
		}
		// Every tenth tick the catalog is matched again, because the match uses display names and
		// labels computed on the client. A different result reapplies the filter; an equal one
		// only rebuilds the work rows.
		if (++this.nameRefreshTicks < 10) return;
		this.nameRefreshTicks = 0;
		if (this.search == null || this.source == null) return;
		final List<CatalogEntry> matching = this.matchingCatalog();
		if (!matching.equals(this.filtered)) this.applyFilter(matching);
		else this.rebuildRows();
	}

	/**
	 * Builds every widget for the current screen size. The layout takes whether a toolbar is
	 * needed (non-skill kinds) and whether the editor row is hidden (skills view or no edit
	 * access). Creation order matters: the filter boxes must exist before refreshFilter, and both
	 * toolbar buttons before the final selectField repositions them.
	 */
	@Override
	protected void initPanel() {
		layout = PanelLayout.withNavigation(
				width, height, !kind.equals("skill"),
				showSkills || !hasEditor(), sourceExpanded
		);
		navigation = PanelNavigationLayout.create(width, height);
		leftWidth = layout.sidebar().right();
		// Kept at least 1 so page arithmetic in maxPage and jumpToSkill never divides by zero; for
		// example, a 190-pixel catalog gives 7 rows.
		rowCount = Math.max(1, layout.catalog().height() / ROW_HEIGHT);
		final boolean compact = layout.compact();
		final int margin = compact ? 4 : 8;
		final int controlHeight = compact ? 16 : 20;
		tabs.clear();
		// Buttons come back in PanelSection order, so button i is filed under
		// PanelSection.values()[i]. Worldgen sections are always available; the others need a
		// loaded level and player.
		final List<Button> navigationButtons = PanelNavigationBar.create(
				navigation,
				() -> PanelSection.forCatalogKind(kind),
				section -> section.worldgen()
						|| minecraft.level != null && minecraft.player != null,
				this::navigateSection
		);
		for (int index = 0; index < navigationButtons.size(); index++) {
			tabs.put(PanelSection.values()[index].id(),
					addRenderableWidget(navigationButtons.get(index)));
		}
		addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.refresh"),
						button -> {
							status = Component.translatable("tensura_framework_control.loading");
							FrameworkControlClient.open();
						})
				.bounds(navigation.refresh().x(), navigation.refresh().y(),
						navigation.refresh().width(), navigation.refresh().height())
				.build());
		addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.worldgen.back"),
						button -> onClose())
				.bounds(navigation.back().x(), navigation.back().y(),
						navigation.back().width(), navigation.back().height())
				.build());
		// Read before the boxes are replaced, so a resize or rebuild keeps the typed filter texts.
		final String oldSearch = search == null ? "" : search.getValue();
		final String oldSource = source == null ? "" : source.getValue();
		final int searchY = layout.sidebar().y() + 2;
		// Width leaves room for the square filter toggle and the gaps at the right end of the
		// sidebar.
		search = new EditBox(font,
				layout.sidebar().x() + 4, searchY,
				layout.sidebar().width() - controlHeight - 12,
				controlHeight,
				Component.translatable("tensura_framework_control.search"));
		search.setHint(Component.translatable("tensura_framework_control.nav.search_short"));
		search.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.search")));
		search.setMaxLength(256);
		search.setValue(oldSearch);
		// A typed change returns the list to the top and refilters. Programmatic writes made under
		// filterBinding are skipped.
		search.setResponder(value -> {
			if (filterBinding) return;
			page = 0; catalogScroll.set(0); refreshFilter();
		});
		addRenderableWidget(search);
		sourceToggle = addRenderableWidget(PanelButtons.builder(
						Component.literal("≡"),
						button -> {
							// Showing or hiding the source row changes the layout, so selectField
							// recomputes it.
							sourceExpanded = !sourceExpanded;
							selectField();
						})
				.bounds(layout.sidebar().right() - controlHeight - 4, searchY,
						controlHeight, controlHeight)
				.build());
		sourceToggle.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.layout.filter")));
		// Sits one control height plus 2 pixels below the search box and spans the full sidebar
		// width; it is shown only when sourceExpanded is set.
		source = new EditBox(font,
				layout.sidebar().x() + 4, searchY + controlHeight + 2,
				layout.sidebar().width() - 8,
				controlHeight,
				Component.translatable("tensura_framework_control.source"));
		source.setHint(Component.translatable("tensura_framework_control.nav.source_short"));
		source.setMaxLength(256);
		source.setValue(oldSource);
		source.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.source_hint")));
		source.setResponder(value -> {
			if (filterBinding) return;
			page = 0; catalogScroll.set(0); refreshFilter();
		});
		addRenderableWidget(source);
		value = new EditBox(font,
				layout.input().x(), layout.input().y(),
				layout.input().width(), layout.input().height(),
				Component.translatable("tensura_framework_control.value"));
		value.setMaxLength(32);
		// Each change is stored as a draft for the current entry and field, so unsaved text
		// survives switching fields. Writes made by selectField under binding are ignored.
		value.setResponder(content -> {
			if (binding) return;
			editing.draft(target(), content);
			dirty = editing.dirty(target());
			updateInputValidity();
		});
		addRenderableWidget(value);
		save = addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.save"),
						button -> submit(false))
				.bounds(layout.save().x(), layout.save().y(),
						layout.save().width(), layout.save().height())
				.build());
		reset = addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.reset"),
						button -> submit(true))
				.bounds(layout.restore().x(), layout.restore().y(),
						layout.restore().width(), layout.restore().height())
				.build());
		// The page buttons clamp page to 0..maxPage. updateNavigation then recomputes page from
		// the scroll offset and sets both buttons invisible.
		previousPage = addRenderableWidget(PanelButtons.builder(
						Component.literal("<"),
						b -> { page = Math.max(0, page - 1); updateNavigation(); })
				.bounds(layout.sidebarFooter().x(), layout.sidebarFooter().y(), 22,
						layout.sidebarFooter().height())
				.build());
		nextPage = addRenderableWidget(PanelButtons.builder(
						Component.literal(">"),
						b -> { page = Math.min(maxPage(), page + 1); updateNavigation(); })
				.bounds(layout.sidebarFooter().right() - 22, layout.sidebarFooter().y(), 22,
						layout.sidebarFooter().height())
				.build());
		// Placed between the page buttons, 26 pixels in from each side of the footer; it returns
		// to the entry that jumpToSkill left.
		back = addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.details.back"),
						b -> returnToOrigin())
				.bounds(layout.sidebarFooter().x() + 26, layout.sidebarFooter().y(),
						Math.max(1, layout.sidebarFooter().width() - 52), layout.sidebarFooter().height())
				.build());
		back.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.details.back")));
		// Switches between field values and related skills. The offset is saved under the old
		// view's position key, and the other view's saved offset is then restored.
		related = addRenderableWidget(PanelButtons.builder(
						Component.empty(),
						b -> {
							rememberPosition();
							showSkills = !showSkills;
							skillPage = 0;
							restorePosition();
							selectField();
						})
				.bounds(layout.toolbar().x(), layout.toolbar().y(),
						Math.max(1, (layout.toolbar().width() - 4) / 2), layout.toolbar().height())
				.build());
		// Opens the roster sub-screen only for race or mob entries and only when no request is
		// pending. The existing sub-screen is reused, refreshed with the current snapshot, when it
		// belongs to the same entry.
		raceSkills = addRenderableWidget(PanelButtons.builder(
						Component.translatable("tensura_framework_control.race_skills.open"),
						b -> {
							final CatalogEntry row = selected();
							if (row == null
									|| !row.kind().equals("race") && !row.kind().equals("mob")
									|| editing.pending() != null) return;
							if (raceSkillScreen == null
									|| !raceSkillScreen.entryKey().equals(row.key())) {
								raceSkillScreen = new RaceSkillConfigScreen(this, snapshot, row.key());
							} else {
								raceSkillScreen.update(snapshot);
							}
							minecraft.setScreen(raceSkillScreen);
						})
				.bounds(layout.toolbar().x() + (layout.toolbar().width() + 4) / 2, layout.toolbar().y(),
						Math.max(1, (layout.toolbar().width() - 4) / 2), layout.toolbar().height())
				.build());
		raceSkills.setTooltip(Tooltip.create(
				Component.translatable("tensura_framework_control.race_skills.open_hint")));
		// Initial sync: filter, select a field, bring the selected row into view, then measure the
		// catalog scroll.
		refreshFilter();
		selectField();
		scrollSelectedCatalogIntoView();
		updateNavigation();
	}

	private Component name(final CatalogEntry row) {
		return ClientCatalogNames.name(row);
	}

	private void updateTabs() {
	}

	/**
	 * Saves the current kind's view into categoryViews. Before the filter boxes exist, only the
	 * per-entry work scroll is remembered.
	 */
	private void rememberCategory() {
		rememberPosition();
		if (search != null && source != null) {
			categoryViews.put(kind, new CategoryView(
					search.getValue(), source.getValue(), selectedKey,
					selectedField, showSkills, sourceExpanded,
					catalogScroll.offset(), workScroll.offset()
			));
		}
	}

	/**
	 * Worldgen sections hand off to a WorldgenScreen, using the browser that is the return target
	 * or a cached one, and create one when neither exists. Other sections switch this screen's
	 * catalog kind.
	 */
	private void navigateSection(final PanelSection section) {
		if (section.worldgen()) {
			rememberCategory();
			FrameworkControlClient.retainPanel(this);
			if (worldgenReturn instanceof WorldgenScreen browser) {
				worldgenBrowser = browser;
			}
			if (worldgenBrowser == null) {
				worldgenBrowser = new WorldgenScreen(this);
			}
			worldgenBrowser.showSection(section);
			return;
		}
		showCategory(section.id(), null);
	}

	/**
	 * Switches to the catalog kind next and ignores kinds that map to no section. A snapshot held
	 * by FrameworkControlClient is applied first when not browsing locally. If the kind changes,
	 * the old kind's view is saved, the new kind's filters and flags are restored or cleared, and
	 * the widgets are rebuilt if this screen is showing. Saved scroll offsets are applied last,
	 * after the switch has reset them to zero.
	 */
	public void showCategory(final String next, final WorldgenScreen browser) {
		if (PanelSection.forCatalogKind(next) == null) return;
		FrameworkControlClient.retainPanel(this);
		FrameworkControlClient.completeLocalCatalogue(this);
		final PanelSnapshot latest = FrameworkControlClient.snapshot();
		if (latest != null && !FrameworkControlClient.isLocalBrowse()) update(latest);
		if (browser != null) {
			worldgenBrowser = browser;
			if (browser.parentScreen() != this) worldgenReturn = browser;
		}
		if (!kind.equals(next)) {
			rememberCategory();
			kind = next;
			final CategoryView saved = categoryViews.get(next);
			selectedKey = saved == null ? null : saved.selected();
			selectedField = saved == null ? null : saved.field();
			showSkills = saved != null && saved.skills();
			sourceExpanded = saved != null && saved.expanded();
			skillPage = 0; fieldPage = 0; page = 0;
			// Stops the box responders from refiltering halfway through the switch, while only one
			// of the two filters has its new value.
			filterBinding = true;
			try {
				if (search != null) search.setValue(saved == null ? "" : saved.query());
				if (source != null) source.setValue(saved == null ? "" : saved.source());
			} finally {
				filterBinding = false;
			}
			catalogScroll.set(0);
			workScroll.set(0);
			if (minecraft != null && minecraft.screen == this) rebuildWidgets();
		}
		if (Minecraft.getInstance().screen != this) {
			Minecraft.getInstance().setScreen(this);
		}
		final CategoryView restored = categoryViews.get(next);
		if (restored != null) {
			catalogScroll.set(restored.listOffset());
			workScroll.set(restored.workOffset());
		}
	}

	/**
	 * Remembers the view first so it can be restored when reopened. If a return screen was set,
	 * closing goes back to it.
	 */
	@Override
	public void onClose() {
		rememberCategory();
		if (worldgenReturn != null) minecraft.setScreen(worldgenReturn);
		else super.onClose();
	}

	/**
	 * Looks the key up in filtered only, so an entry hidden by the filters counts as no selection.
	 */
	private CatalogEntry selected() {
		return filtered.stream()
				.filter(row -> row.key().equals(selectedKey))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Shows the entry "mob:<id>" with the search set to id and makes returnTo the close target.
	 * Returns false, changing nothing, when the snapshot has no such mob. selectedKey is set again
	 * after setFilters because refiltering picks the first match when the mob is not in the
	 * filtered list.
	 */
	public boolean focusMob(final String id, final Screen returnTo) {
		if (snapshot.catalog().stream()
				.noneMatch(row -> row.key().equals("mob:" + id))) return false;
		FrameworkControlClient.retainPanel(this);
		rememberCategory();
		worldgenReturn = returnTo;
		if (returnTo instanceof WorldgenScreen browser) {
			worldgenBrowser = browser;
		}
		kind = "mob"; showSkills = false;
		selectedKey = "mob:" + id; selectedField = null; skillPage = 0; fieldPage = 0;
		setFilters(id, "");
		selectedKey = "mob:" + id;
		updateTabs();
		restorePosition();
		selectField();
		scrollSelectedCatalogIntoView();
		return true;
	}

	/**
	 * Editing needs edit rights in the snapshot and a server session rather than local browsing.
	 */
	private boolean hasEditor() {
		return snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse();
	}

	/**
	 * Resolves selectedField among the selected entry's visible fields. Returns null when either
	 * the entry or the field is missing.
	 */
	private CatalogEntry.Field field() {
		final CatalogEntry row = selected();
		return row == null ? null : row.fields().stream()
				.filter(ClientCatalogDisplay::visibleField)
				.filter(f -> f.key().equals(selectedField))
				.findFirst().orElse(null);
	}

	/**
	 * Visible fields except energy_note, which is shown only in the heading tooltip.
	 */
	List<CatalogEntry.Field> displayFields() {
		final CatalogEntry row = selected();
		return row == null ? List.of() : row.fields().stream()
				.filter(ClientCatalogDisplay::visibleField)
				.filter(field -> !field.key().equals("energy_note"))
				.toList();
	}

	int fieldsPerPage() {
		return visibleFieldCount();
	}

	/**
	 * On-screen vertical centre of catalog row index after scrolling; for example, index 2 with
	 * offset 10 gives catalog top + 48 - 10 + 12.
	 */
	int catalogRowY(final int index) {
		return layout.catalog().y() + index * ROW_HEIGHT
				- catalogScroll.offset() + ROW_HEIGHT / 2;
	}

	/**
	 * Centre of the index-th displayed field, found through its work row. Returns
	 * Integer.MIN_VALUE when the index is out of range or the field's group is collapsed, because
	 * then it has no row.
	 */
	int fieldRowY(final int index) {
		final List<CatalogEntry.Field> fields = displayFields();
		if (index < 0 || index >= fields.size()) return Integer.MIN_VALUE;
		return workRows.stream()
				.filter(row -> row.field != null
						&& row.field.key().equals(fields.get(index).key()))
				.mapToInt(row -> layout.content().y() + row.top
						- workScroll.offset() + row.height / 2)
				.findFirst().orElse(Integer.MIN_VALUE);
	}

	/**
	 * Centre of related-skill row index in the skills view, which uses fixed ROW_HEIGHT rows.
	 */
	int relatedRowY(final int index) {
		return layout.content().y() + index * ROW_HEIGHT
				- workScroll.offset() + ROW_HEIGHT / 2;
	}

	/**
	 * Counts field rows lying wholly inside the current work viewport; headings and partly visible
	 * rows are not counted.
	 */
	int visibleFieldCount() {
		return (int) workRows.stream()
				.filter(row -> row.field != null
						&& row.top >= workScroll.offset()
						&& row.top + row.height
						<= workScroll.offset()
						+ layout.content().height())
				.count();
	}

	Component editorTitle() {
		final CatalogEntry.Field field = field();
		return field == null
				? Component.empty()
				: ClientCatalogLabels.fieldLabel(selected(), field);
	}

	/**
	 * Centre of the heading of the group that holds fieldKey. When the field has no row because
	 * its group is collapsed, the group name is derived from the key as in rebuildRows, except
	 * that every skill field maps to "progress". Returns Integer.MIN_VALUE when no such heading
	 * exists.
	 */
	int groupRowY(final String fieldKey) {
		String group = workRows.stream()
				.filter(row -> row.field != null && row.field.key().equals(fieldKey))
				.map(WorkRow::group)
				.findFirst()
				.orElse(null);
		if (group == null) {
			final int mode = fieldMode(fieldKey);
			group = mode >= 0
					? "mode:" + mode
					: kind.equals("skill")
							? "progress"
							: fieldKey.startsWith("attribute.")
									? "attributes"
									: "energy";
		}
		final String selectedGroup = group;
		return workRows.stream()
				.filter(row -> row.field == null && row.group.equals(selectedGroup))
				.mapToInt(row -> layout.content().y() + row.top
						- workScroll.offset() + row.height / 2)
				.findFirst().orElse(Integer.MIN_VALUE);
	}

	/**
	 * Derives the field's group from its key in the same way as groupRowY and checks whether the
	 * selected entry has that group collapsed.
	 */
	boolean groupCollapsed(final String fieldKey) {
		final int mode = fieldMode(fieldKey);
		final String group = mode >= 0
				? "mode:" + mode
				: kind.equals("skill")
						? "progress"
						: fieldKey.startsWith("attribute.")
								? "attributes"
								: "energy";
		return collapsed.contains(selectedKey + "/" + group);
	}

	/**
	 * For example, "<key>:true" for an entry's skills view and "<key>:false" for its field view.
	 */
	private String positionKey() {
		return selectedKey + ":" + showSkills;
	}

	private void rememberPosition() {
		if (selectedKey != null) positions.put(positionKey(), workScroll.offset());
	}

	/**
	 * Scroll is zeroed and rows rebuilt first, so the viewport is measured for the new content
	 * before the saved offset is applied. An entry with no saved offset starts at the top.
	 */
	private void restorePosition() {
		workScroll.set(0);
		rebuildRows();
		workScroll.set(positions.getOrDefault(positionKey(), 0));
	}

	/**
	 * Asks the catalog viewport to reveal the selected row's pixel span. Nothing changes when the
	 * selection is not in filtered.
	 */
	private void scrollSelectedCatalogIntoView() {
		for (int index = 0; index < filtered.size(); index++) {
			if (filtered.get(index).key().equals(selectedKey)) {
				catalogScroll.reveal(index * ROW_HEIGHT, ROW_HEIGHT);
				break;
			}
		}
	}

	/**
	 * Re-measures the catalog against the list length and derives page from the offset; for
	 * example, offset 340 with 7 rows per page (168 pixels) gives page 2.
	 */
	private void updateNavigation() {
		catalogScroll.measure(layout.catalog().height(), filtered.size() * ROW_HEIGHT);
		page = catalogScroll.offset() / Math.max(1, rowCount * ROW_HEIGHT);
		if (previousPage != null) previousPage.visible = false;
		if (nextPage != null) nextPage.visible = false;
	}

	private PanelEditSession.Target target() {
		return selectedKey == null || selectedField == null
				? null
				: new PanelEditSession.Target(selectedKey, selectedField);
	}

	/**
	 * Last page index. An empty list gives 0, because -1 divided by rowCount truncates to 0 in
	 * Java.
	 */
	private int maxPage() {
		return Math.max(0, (filtered.size() - 1) / rowCount);
	}

	private void refreshFilter() {
		if (search == null || source == null) return;
		applyFilter(matchingCatalog());
	}

	/**
	 * Keeps entries of the current kind that CatalogSearch accepts for the search and source
	 * texts, checked against the display name, search aliases, id, source and category.
	 */
	private List<CatalogEntry> matchingCatalog() {
		final String text = search.getValue();
		final String mod = source.getValue();
		return snapshot.catalog().stream()
				.filter(row -> row.kind().equals(kind))
				.filter(row -> CatalogSearch.matches(
						text,
						mod,
						name(row).getString(),
						ClientCatalogLabels.searchAliases(row),
						row.id(), row.source(), row.category()))
				.toList();
	}

	/**
	 * When the selected entry dropped out of the new list, its work scroll is saved and the first
	 * match, or nothing, becomes selected, starting from its first field.
	 */
	private void applyFilter(final List<CatalogEntry> matching) {
		filtered = matching;
		if (selected() == null) {
			rememberPosition();
			selectedKey = filtered.isEmpty() ? null : filtered.get(0).key();
			selectedField = null; fieldPage = 0; skillPage = 0;
			restorePosition();
		}
		selectField();
	}

	/**
	 * Central sync after any change of selection, mode or data. It picks a field if the current
	 * one is gone, recomputes the layout from the entry's kind and the editor's visibility, and
	 * rebuilds rows. It then updates the source row, toolbar buttons, editor visibility, hint,
	 * editability and shown value. Before initPanel has created the value box, it stops after
	 * rebuilding rows.
	 */
	private void selectField() {
		final CatalogEntry row = selected();
		final List<CatalogEntry.Field> fields = displayFields();
		if (row != null && field() == null) {
			selectedField = fields.isEmpty() ? null : fields.get(0).key();
		}
		// The toolbar flag follows the selected entry, so an empty list gets no toolbar even for
		// non-skill kinds.
		layout = PanelLayout.withNavigation(
				width, height,
				row != null && !row.kind().equals("skill"),
				showSkills || !hasEditor(), sourceExpanded
		);
		rowCount = Math.max(1, layout.catalog().height() / ROW_HEIGHT);
		rebuildRows();
		final CatalogEntry.Field field = field();
		if (value == null) return;
		pending = editing.pending() != null;
		final boolean allowed = !showSkills
				&& hasEditor()
				&& field != null
				&& field.editable();
		// Hiding the source row moves focus off it to the search box, so keystrokes do not go to
		// an invisible box.
		source.visible = sourceExpanded;
		if (!source.visible && getFocused() == source) setFocused(search);
		// A dot marks the toggle while a source filter is set, so a hidden filter can still be
		// noticed.
		sourceToggle.setMessage(Component.literal(source.getValue().isBlank() ? "≡" : "≡•"));
		if (related != null) {
			related.visible = row != null && !row.kind().equals("skill");
			related.active = related.visible;
			related.setMessage(Component.translatable(
					layout.compact()
							? (showSkills
									? "tensura_framework_control.nav.values_short"
									: "tensura_framework_control.nav.skills_short")
							: (showSkills
									? "tensura_framework_control.details.values"
									: "tensura_framework_control.details.skills"),
					row == null ? 0 : row.relatedSkills().size()));
			related.setTooltip(Tooltip.create(
					Component.translatable("tensura_framework_control.details.skills_hint")));
		}
		if (raceSkills != null) {
			raceSkills.visible = row != null
					&& (row.kind().equals("race") || row.kind().equals("mob"));
			raceSkills.active = raceSkills.visible && editing.pending() == null;
			raceSkills.setMessage(Component.translatable(
					layout.compact()
							? "tensura_framework_control.nav.roster_short"
							: row != null && row.kind().equals("mob")
									? "tensura_framework_control.mob_skills.open"
									: "tensura_framework_control.race_skills.open"));
			raceSkills.setTooltip(Tooltip.create(
					Component.translatable(row != null && row.kind().equals("mob")
							? "tensura_framework_control.mob_skills.open_hint"
							: "tensura_framework_control.race_skills.open_hint")));
		}
		// The two buttons split the bar with a 4-pixel gap, and the right one takes the remainder;
		// for example, width 201 gives 98 and 99 pixels.
		if (related != null && raceSkills != null) {
			final PanelLayout.Rect bar = layout.toolbar();
			final int half = Math.max(1, (bar.width() - 4) / 2);
			related.setX(bar.x()); related.setY(bar.y()); related.setWidth(half);
			raceSkills.setX(bar.x() + half + 4); raceSkills.setY(bar.y());
			raceSkills.setWidth(Math.max(1, bar.width() - half - 4));
		}
		reset.visible = save.visible = value.visible = !showSkills && hasEditor();
		// Shown only while the return target still exists in the catalog.
		back.visible = returnKey != null
				&& snapshot.catalog().stream()
						.anyMatch(entry -> entry.key().equals(returnKey));
		if (!value.visible && getFocused() == value) setFocused(null);
		final Component hint = field == null
				? Component.translatable("tensura_framework_control.value")
				: field.editable()
				? inputRange(field)
				: Component.translatable(readOnlyInformation(field)
						? "tensura_framework_control.readonly_info_hint"
						: "tensura_framework_control.framework_unsupported_hint");
		// The hint is cut to the box width minus 8 pixels; the full text stays available in the
		// tooltip.
		value.setHint(Component.literal(font.plainSubstrByWidth(
				hint.getString(), Math.max(0, value.getWidth() - 8))));
		value.setTooltip(Tooltip.create(hint));
		// While a request is pending, only the field it targets is locked, so other fields can
		// still be drafted; save and reset stay off either way.
		value.setEditable(allowed && (!pending || !editing.pending().target().equals(target())));
		save.active = allowed && !pending;
		reset.active = allowed && !pending;
		// A stored draft takes priority over the entry's value, so switching fields and back keeps
		// unsaved text. Writing under binding stops the responder from recording it as a new
		// draft.
		final String draft = editing.draft(target());
		dirty = draft != null;
		final String shown = draft != null ? draft : ClientCatalogDisplay.inputValue(field);
		if (!value.getValue().equals(shown)) {
			binding = true;
			try { value.setValue(shown); } finally { binding = false; }
		}
		updateInputValidity();
		updateNavigation();
	}

	/**
	 * Text is parsed as a double and checked by the field. Unparsable text throws
	 * NumberFormatException, a subclass of IllegalArgumentException, so both cases count as
	 * invalid. Blank text stays white, and save follows validity.
	 */
	private void updateInputValidity() {
		if (value == null || save == null) return;
		final CatalogEntry.Field field = field();
		boolean valid = field != null && field.editable();
		if (valid) {
			try { field.validate(Double.valueOf(value.getValue())); }
			catch (final IllegalArgumentException invalid) { valid = false; }
		}
		value.setTextColor(valid || value.getValue().isBlank() ? 0xFFFFFF : 0xFF8888);
		save.active = !showSkills && hasEditor() && valid && !pending;
	}

	/**
	 * Label and value share one line when the content is at least 250 pixels wide or when both fit
	 * with 20 pixels to spare; otherwise they are stacked.
	 */
	private boolean inline(final CatalogEntry.Field field) {
		return layout.content().width() >= 250
				|| font.width(Component.translatable(field.label()))
				+ font.width(fieldAmount(field)) + 20 < layout.content().width();
	}

	/**
	 * With no entry or layout, the work area is empty. In skills view there are no rows and only
	 * the list height of one ROW_HEIGHT per related skill is measured. Otherwise fields are
	 * grouped in first-seen order by mode index or by kind-based name. Each group adds a heading
	 * and then, unless collapsed, its rows and a gap; for example, a non-compact group with
	 * heading 18, two inline fields of 20 and gap 4 puts the next group at 62.
	 */
	private void rebuildRows() {
		final CatalogEntry entry = selected();
		if (entry == null || layout == null) {
			workRows = List.of();
			workScroll.measure(layout == null ? 1 : layout.content().height(), 0);
			return;
		}
		if (showSkills) {
			workRows = List.of();
			workScroll.measure(layout.content().height(), entry.relatedSkills().size() * ROW_HEIGHT);
			return;
		}
		final Map<String, List<CatalogEntry.Field>> groups = new LinkedHashMap<>();
		for (final CatalogEntry.Field field : displayFields()) {
			final int mode = fieldMode(field.key());
			final String group = mode >= 0
					? "mode:" + mode
					: entry.kind().equals("skill")
							? field.key().equals("energy_note") ? "support" : "progress"
							: field.key().startsWith("attribute.") ? "attributes" : "energy";
			groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(field);
		}
		final List<WorkRow> rows = new ArrayList<>();
		int y = 0;
		for (final Map.Entry<String, List<CatalogEntry.Field>> group : groups.entrySet()) {
			// Keys of the form "mode:<n>" become the entry's mode name; substring(5) drops the
			// "mode:" prefix.
			final Component label = group.getKey().startsWith("mode:")
					? ClientCatalogLabels.modeName(entry, Integer.parseInt(group.getKey().substring(5)))
					: Component.translatable(
							"tensura_framework_control.layout.group." + group.getKey());
			final int headingHeight = layout.compact() ? 14 : 18;
			rows.add(new WorkRow(group.getKey(), null, label, y, headingHeight));
			y += headingHeight;
			// A collapsed group skips both its field rows and its trailing gap, leaving just the
			// heading.
			if (collapsed.contains(entry.key() + "/" + group.getKey())) continue;
			for (final CatalogEntry.Field field : group.getValue()) {
				final int height = inline(field)
						? (layout.compact() ? 16 : 20)
						: FIELD_HEIGHT;
				rows.add(new WorkRow(group.getKey(), field, Component.translatable(field.label()), y, height));
				y += height;
			}
			y += layout.compact() ? 2 : 4;
		}
		workRows = List.copyOf(rows);
		workScroll.measure(layout.content().height(), y);
	}

	// Mode index from "cd.<n>" or "energy_*.<n>" keys; -1 when the key has none.
	private static int fieldMode(final String key) {
		final String raw = key.startsWith("cd.")
				? key.substring(3)
				: key.startsWith("energy_") && key.contains(".")
						? key.substring(key.lastIndexOf('.') + 1)
						: null;
		if (raw == null) return -1;
		try {
			final int mode = Integer.parseInt(raw);
			// Only 0..127 counts as a mode; for example, "cd.200" gives -1, and that field falls
			// into the kind-based groups.
			return mode >= 0 && mode < 128 ? mode : -1;
		} catch (final NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Sends a new value, or a reset when restore is true and the number is null, for the selected
	 * field. Nothing happens without a field, edit access, an editable field, or while a request
	 * is pending. The value is validated locally first. A negative request id or a runtime error
	 * is reported as unavailable. Otherwise the session records the request with its target, text,
	 * restore flag and send time, which tick checks for timeouts.
	 */
	private void submit(boolean restore) {
		final CatalogEntry row = selected();
		final CatalogEntry.Field field = field();
		if (row == null || field == null || !hasEditor() || !field.editable() || pending)
			return;
		final Double number;
		try {
			// Double.valueOf throws NumberFormatException on bad text, which the same catch
			// handles as a failed validation.
			number = restore ? null : Double.valueOf(value.getValue());
			field.validate(number);
		} catch (final IllegalArgumentException failure) {
			status = Component.translatable(
					"tensura_framework_control.invalid_value",
					inputRange(field));
			return;
		}
		try {
			final long request = FrameworkControlNetwork.edit(
					snapshot.rules().revision(), row.key(), field.key(), number);
			if (request < 0L) {
				message(Component.translatable(
						"tensura_framework_control.error.unavailable"));
				return;
			}
			editing.submit(request, target(), value.getValue(), restore, System.nanoTime());
			selectField();
			status = Component.translatable("tensura_framework_control.saving");
		} catch (final RuntimeException failure) {
			message(Component.translatable("tensura_framework_control.error.unavailable"));
		}
	}

	/**
	 * Tooltip text: the field label, a read-only or unsupported tag for non-editable fields, and
	 * the displayed amount.
	 */
	private String fieldText(final CatalogEntry.Field field) {
		String label = ClientCatalogLabels.fieldLabel(selected(), field).getString();
		if (!field.editable()) {
			label += " [" + Component.translatable(readOnlyInformation(field)
					? "tensura_framework_control.readonly_info"
					: "tensura_framework_control.framework_unsupported").getString() + "]";
		}
		return label + ": " + fieldAmount(field);
	}

	private String fieldAmount(final CatalogEntry.Field field) {
		final String amount = ClientCatalogDisplay.value(field).getString();
		// Dynamic and contextual values are shown as they come, without a unit appended.
		if (Set.of("dynamic", "dynamic_energy", "contextual").contains(field.value())) {
			return amount;
		}
		final String unit = ClientCatalogDisplay.unit(field).getString();
		return amount + (unit.isBlank() ? "" : " " + unit);
	}

	private boolean readOnlyInformation(final CatalogEntry.Field field) {
		return ClientCatalogDisplay.readOnlyInformation(field);
	}

	/**
	 * Bounds are printed without trailing zeros or exponent notation; for example, 100.0 gives
	 * "100" and 0.50 gives "0.5". A blank unit uses the "none" key; otherwise the unit string
	 * itself is used as a translation key.
	 */
	private Component inputRange(final CatalogEntry.Field field) {
		final String unit = field.unit().isBlank()
				? "tensura_framework_control.unit.none"
				: field.unit();
		return Component.translatable(
				"tensura_framework_control.input_range",
				BigDecimal.valueOf(field.minimum()).stripTrailingZeros().toPlainString(),
				BigDecimal.valueOf(field.maximum()).stripTrailingZeros().toPlainString(),
				Component.translatable(unit),
				Component.translatable(field.integer()
						? "tensura_framework_control.integer"
						: "tensura_framework_control.decimal"));
	}

	/**
	 * Related-skill rows that fit after a 14-pixel reserve, never fewer than 1.
	 */
	int relatedCount() {
		return Math.max(1, (layout.content().height() - 14) / ROW_HEIGHT);
	}

	/**
	 * Uses the skill entry's display name when the snapshot has "skill:<id>", otherwise the raw
	 * id.
	 */
	private Component relatedName(final CatalogEntry.RelatedSkill relation) {
		return snapshot.catalog().stream()
				.filter(entry -> entry.key().equals("skill:" + relation.id()))
				.findFirst().map(this::name)
				.orElse(Component.literal(relation.id()));
	}

	private Component relationNote(final String note) {
		return ClientCatalogDisplay.relatedNote(note);
	}

	private String relationDescription(final CatalogEntry.RelatedSkill relation) {
		return ClientCatalogDisplay.relatedDescription(relation).getString();
	}

	/**
	 * Opens the related skill "skill:<id>" and records the origin entry, kind and filters for
	 * returnToOrigin. selectedKey is set again after setFilters because refiltering replaces it
	 * when the search does not match the skill.
	 */
	private void jumpToSkill(final String id) {
		rememberPosition();
		returnKey = selectedKey; returnKind = kind;
		returnSearch = search.getValue(); returnSource = source.getValue();
		kind = "skill"; showSkills = false; selectedKey = "skill:" + id;
		selectedField = null; skillPage = 0; fieldPage = 0;
		setFilters(id, "");
		selectedKey = "skill:" + id;
		for (int index = 0; index < filtered.size(); index++) {
			if (filtered.get(index).key().equals(selectedKey)) {
				page = index / rowCount;
				break;
			}
		}
		updateTabs();
		restorePosition();
		selectField();
		scrollSelectedCatalogIntoView();
		status = Component.translatable("tensura_framework_control.details.opened_skill");
	}

	/**
	 * Restores the recorded kind and filters and reselects the origin entry in its skills view,
	 * where the jump started. Clearing returnKey hides the back button again.
	 */
	private void returnToOrigin() {
		final String origin = returnKey;
		if (origin == null) return;
		rememberPosition();
		kind = returnKind; showSkills = true; selectedKey = origin;
		selectedField = null; skillPage = 0; fieldPage = 0;
		setFilters(returnSearch, returnSource);
		selectedKey = origin;
		for (int index = 0; index < filtered.size(); index++) {
			if (filtered.get(index).key().equals(origin)) {
				page = index / rowCount;
				break;
			}
		}
		returnKey = null;
		updateTabs();
		restorePosition();
		selectField();
		scrollSelectedCatalogIntoView();
	}

	/**
	 * Writes both boxes under filterBinding and then refilters once from the top, instead of once
	 * per box.
	 */
	private void setFilters(final String text, final String mod) {
		filterBinding = true;
		try {
			search.setValue(text); source.setValue(mod);
		} finally {
			filterBinding = false;
		}
		catalogScroll.set(0);
		refreshFilter();
	}

	/**
	 * Fills and outlines the sidebar and workspace panels behind the widgets; before the first
	 * layout there is nothing to draw.
	 */
	@Override
	public void renderBackground(
			final GuiGraphics graphics,
			final int mouseX,
			final int mouseY,
			final float partialTick
	) {
		super.renderBackground(graphics, mouseX, mouseY, partialTick);
		if (layout == null) return;
		for (final PanelLayout.Rect panel : List.of(layout.sidebar(), layout.workspace())) {
			graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xE0181818);
			graphics.renderOutline(panel.x(), panel.y(), panel.width(), panel.height(), 0xFF666666);
		}
	}

	/**
	 * Cuts text to the available pixels, leaving room for an ellipsis; a width of zero or less
	 * yields an empty string.
	 */
	private String fit(final String text, final int available) {
		if (available <= 0) return "";
		if (font.width(text) <= available) return text;
		return font.plainSubstrByWidth(text, Math.max(0, available - font.width("…"))) + "…";
	}

	/**
	 * Draws a 3-pixel track along the right edge of the area and the thumb at its offset, but only
	 * when the content overflows.
	 */
	private void scrollbar(
			final GuiGraphics graphics,
			final PanelLayout.Rect area,
			final ScrollViewport scroll
	) {
		if (scroll.maximum() <= 0) return;
		final int y = area.y() + scroll.thumbTop();
		graphics.fill(area.right() - 4, area.y(), area.right() - 1, area.bottom(), 0xFF292929);
		graphics.fill(area.right() - 4, y, area.right() - 1,
				y + scroll.thumbHeight(), 0xFF999999);
	}

	/**
	 * Draws the title and access badge, the clipped catalog list, the footer count, then the
	 * selected entry's heading and either related skills or grouped field rows, and finally the
	 * editor caption and status line. Only one tooltip is drawn; each hover test overwrites it, so
	 * the later areas win.
	 */
	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		String tooltip = null;
		final String access = Component.translatable(
				FrameworkControlClient.isLocalBrowse()
						? "tensura_framework_control.local_browse"
						: snapshot.canEdit()
								? "tensura_framework_control.admin"
								: "tensura_framework_control.readonly").getString();
		final PanelLayout.Rect titleArea = navigation.title();
		// The badge is capped at a third of the title width, and the title is cut to the rest.
		final int badgeWidth = Math.min(titleArea.width() / 3, font.width(access));
		graphics.drawString(font, fit(title.getString(), titleArea.width() - badgeWidth - 8),
				titleArea.x(),
				titleArea.y() + Math.max(0, (titleArea.height() - font.lineHeight) / 2),
				0xFFFFFF);
		graphics.drawString(font, fit(access, badgeWidth),
				titleArea.right() - badgeWidth,
				titleArea.y() + Math.max(0, (titleArea.height() - font.lineHeight) / 2),
				0xBBBBBB);
		final PanelLayout.Rect list = layout.catalog();
		graphics.enableScissor(list.x(), list.y(), list.right(), list.bottom());
		// Starts at the first row the offset reaches and stops once a row begins below the list.
		final int first = catalogScroll.offset() / ROW_HEIGHT;
		for (int index = first; index < filtered.size(); index++) {
			final int y = list.y() + index * ROW_HEIGHT - catalogScroll.offset();
			if (y >= list.bottom()) break;
			final CatalogEntry item = filtered.get(index);
			if (item.key().equals(selectedKey)) {
				graphics.fill(list.x(), y, list.right() - 6,
						y + ROW_HEIGHT - 1, 0x405E5E5E);
				graphics.fill(list.x(), y, list.x() + 1, y + ROW_HEIGHT - 1, 0xFFDDDDDD);
			} else if (list.contains(mouseX, mouseY)
					&& mouseY >= y && mouseY < y + ROW_HEIGHT) {
				graphics.fill(list.x(), y, list.right() - 6,
						y + ROW_HEIGHT - 1, 0x20FFFFFF);
			}
			this.visuals.render(graphics, item, list.x() + 2, y + 2, 20, partialTick);
			graphics.drawString(font, fit(name(item).getString(), list.width() - 32), list.x() + 26, y + 8, 0xFFFFFF);
			// Hover excludes the 6-pixel scrollbar strip, which matches the click handling.
			if (list.contains(mouseX, mouseY)
					&& mouseX < list.right() - 6
					&& mouseY >= y && mouseY < y + ROW_HEIGHT) {
				tooltip = name(item).getString() + "\n" + item.id() + "\n"
						+ item.source() + " · " + ClientCatalogLabels.category(item).getString();
			}
		}
		graphics.disableScissor();
		this.scrollbar(graphics, list, catalogScroll);
		// The footer shows the match count only when the back button is not using that space.
		if (!back.visible) {
			final String count = Component.translatable(
					"tensura_framework_control.layout.count", filtered.size()).getString();
			graphics.drawCenteredString(font, fit(count, layout.sidebarFooter().width()),
					layout.sidebarFooter().x() + layout.sidebarFooter().width() / 2,
					layout.sidebarFooter().y() + 6, 0xAAAAAA);
		}
		final CatalogEntry entry = selected();
		final PanelLayout.Rect area = layout.content();
		final int x = area.x();
		final int available = Math.max(1, area.width() - 8);
		if (entry == null) {
			graphics.drawWordWrap(font, Component.translatable(
					"tensura_framework_control.layout.empty"),
					x, layout.workspace().y() + 6, available, 0xAAAAAA);
		} else {
			final String heading = name(entry).getString();
			final String category = ClientCatalogLabels.category(entry).getString();
			// In compact non-skill layouts the toolbar shares the heading's line, so the heading
			// stops 4 pixels before it.
			final int headingWidth = layout.compact()
					&& !entry.kind().equals("skill")
							? layout.toolbar().x() - x - 4
							: available;
			graphics.drawString(font, fit(heading, headingWidth), x,
					layout.workspace().y() + (layout.compact() ? 4 : 5), 0xFFFFFF);
			if (!layout.compact()) {
				graphics.drawString(font, fit(category, available), x,
						layout.workspace().y() + 19, 0xAAAAAA);
			}
			// The heading tooltip adds the related-skills note in skills view, otherwise the
			// energy_note value when the entry has one.
			if (mouseX >= x
					&& mouseX < area.right()
					&& mouseY >= layout.workspace().y() + 2
					&& mouseY < layout.toolbar().y()) {
				tooltip = heading + "\n" + entry.id() + "\n" + entry.source() + " · "
						+ category + (showSkills
								? "\n" + relationNote(entry.relatedSkillsNote()).getString()
								: entry.fields().stream()
										.filter(field -> field.key().equals("energy_note"))
										.map(field -> "\n" + ClientCatalogDisplay.value(field).getString())
										.findFirst().orElse(""));
			}
			graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
			if (showSkills) {
				// First related-skill row the offset reaches; the loop stops below the area.
				final int start = workScroll.offset() / ROW_HEIGHT;
				for (int index = start; index < entry.relatedSkills().size(); index++) {
					final CatalogEntry.RelatedSkill relation = entry.relatedSkills().get(index);
					final int y = area.y() + index * ROW_HEIGHT - workScroll.offset();
					if (y >= area.bottom()) break;
					this.visuals.renderSkill(graphics, relation.id(), x + 2, y + 2, 20);
					final String label = relatedName(relation).getString();
					graphics.drawString(font, fit(label, available - 26), x + 26, y + 8, 0xFFFFFF);
					final String scope = Component.translatable(
							relation.conditional() ? "tensura_framework_control.details.candidate"
									: "tensura_framework_control.details.declared").getString();
					if (area.contains(mouseX, mouseY)
							&& mouseX < area.right() - 6 && mouseY >= y
							&& mouseY < y + ROW_HEIGHT) {
						tooltip = label + "\n" + relation.id() + "\n"
								+ scope + "\n" + relationDescription(relation) + "\n"
								+ Component.translatable(
										"tensura_framework_control.details.jump_hint")
										.getString();
					}
				}
				if (entry.relatedSkills().isEmpty()) {
					graphics.drawWordWrap(font, Component.translatable(
							"tensura_framework_control.details.no_declared_skills"),
							x, area.y() + 2, available, 0xAAAAAA);
				}
			} else {
				for (final WorkRow item : workRows) {
					final int y = area.y() + item.top - workScroll.offset();
					// Rows wholly outside the viewport are skipped; partly visible ones are drawn
					// and clipped by the scissor.
					if (y + item.height <= area.y() || y >= area.bottom()) continue;
					if (item.field == null) {
						final boolean open = !collapsed.contains(entry.key() + "/" + item.group);
						graphics.fill(x, y + item.height - 1, area.right() - 6,
								y + item.height, 0xFF444444);
						graphics.drawString(font,
								fit((open ? "− " : "+ ") + item.label.getString(), available),
								x + 2, y + (layout.compact() ? 2 : 4), 0xDDD3AA);
						if (area.contains(mouseX, mouseY)
								&& mouseX < area.right() - 6
								&& mouseY >= y && mouseY < y + item.height) {
							tooltip = item.label.getString() + "\n"
									+ Component.translatable(
											"tensura_framework_control.layout.group_hint").getString();
						}
						continue;
					}
					final CatalogEntry.Field field = item.field;
					if (field.key().equals(selectedField)) {
						graphics.fill(x, y, area.right() - 6, y + item.height - 1,
								0x305E5E5E);
						graphics.fill(x, y, x + 1, y + item.height - 1, 0xFFDDDDDD);
					}
					final int color = field.editable() ? 0xEEEEEE : 0xAAAAAA;
					final String amount = fieldAmount(field);
					if (inline(field)) {
						// The value gets at most 48% of the width; for example, 300 pixels
						// available allows 144 for the amount.
						final int valueWidth = Math.min(
								available * 48 / 100, font.width(amount));
						final int textY = y + (layout.compact() ? 3 : 6);
						graphics.drawString(font, fit(item.label.getString(),
								available - valueWidth - 12), x + 5, textY, color);
						graphics.drawString(font, fit(amount, valueWidth),
								area.right() - 7 - valueWidth, textY, 0xC5D7BB);
					} else {
						graphics.drawString(font, fit(item.label.getString(),
								available - 5), x + 5, y + 1, color);
						graphics.drawString(font, fit(amount, available - 5),
								x + 5, y + 12, 0xC5D7BB);
					}
					if (area.contains(mouseX, mouseY)
							&& mouseX < area.right() - 6 && mouseY >= y
							&& mouseY < y + item.height) {
						tooltip = fieldText(field) + "\n"
								+ (field.editable()
										? Component.translatable(
												"tensura_framework_control.allowed_range",
												inputRange(field)).getString()
										: Component.translatable(readOnlyInformation(field)
												? "tensura_framework_control.readonly_info_hint"
												: "tensura_framework_control.framework_unsupported_hint").getString());
					}
				}
				if (workRows.isEmpty()) {
					graphics.drawWordWrap(font, Component.translatable(
							"tensura_framework_control.layout.empty"),
							x, area.y() + 2, available, 0xAAAAAA);
				}
			}
			graphics.disableScissor();
			this.scrollbar(graphics, area, workScroll);
		}
		if (value.visible) {
			// The caption naming the edited field sits just above the input box.
			final int y = layout.input().y() - (layout.compact() ? 11 : 13);
			final String editingLabel = editorTitle().getString();
			graphics.drawString(font, fit(editingLabel, layout.input().width()),
					layout.input().x(), y, 0xDDD3AA);
			if (mouseX >= layout.input().x()
					&& mouseX < layout.input().right()
					&& mouseY >= y - 1 && mouseY < layout.input().y()) {
				tooltip = editingLabel + (field() == null
						? ""
						: "\n" + inputRange(field()).getString());
			}
		}
		if (!status.getString().isBlank()) {
			graphics.drawString(font, fit(status.getString(), width - 16),
					8, layout.statusY(), 0xFFD580);
			// Hovering anywhere from the status line down to the bottom shows the full status,
			// which may be cut on screen.
			if (mouseY >= layout.statusY() - 1 && mouseY < height) {
				tooltip = status.getString();
			}
		}
		if (tooltip != null) {
			// Wrapped to at most 320 pixels, or the screen width minus 24 when that is smaller.
			graphics.renderTooltip(font,
					font.split(Component.literal(tooltip), Math.min(320, width - 24)),
					mouseX, mouseY);
		}
	}

	/**
	 * Handles left clicks only. In either pane, the rightmost 6 pixels start a scrollbar drag when
	 * the pane can scroll. A catalog click selects the row under the cursor after saving the old
	 * entry's scroll; clicking the already selected row is consumed with no change. In the work
	 * area, a skills-view click jumps to that skill, a heading toggles its group, and a field row
	 * selects the field.
	 */
	@Override
	protected boolean canvasMouseClicked(
			final double mouseX,
			final double mouseY,
			final int button
	) {
		if (super.canvasMouseClicked(mouseX, mouseY, button)) return true;
		if (button != 0) return false;
		final PanelLayout.Rect list = layout.catalog();
		final PanelLayout.Rect area = layout.content();
		if (list.contains(mouseX, mouseY)) {
			if (mouseX >= list.right() - 6 && catalogScroll.maximum() > 0) {
				beginDrag(1, mouseY);
				return true;
			}
			// For example, a click 30 pixels below the list top with offset 50 gives (30 + 50) /
			// 24 = row 3.
			final int index = (int) (mouseY - list.y() + catalogScroll.offset()) / ROW_HEIGHT;
			if (index < 0 || index >= filtered.size()) return false;
			if (filtered.get(index).key().equals(selectedKey)) return true;
			rememberPosition();
			selectedKey = filtered.get(index).key();
			selectedField = null;
			fieldPage = 0;
			skillPage = 0;
			restorePosition();
			selectField();
			return true;
		}
		if (area.contains(mouseX, mouseY)) {
			if (mouseX >= area.right() - 6 && workScroll.maximum() > 0) {
				beginDrag(2, mouseY);
				return true;
			}
			final int position = (int) (mouseY - area.y() + workScroll.offset());
			if (showSkills) {
				final CatalogEntry entry = selected();
				final int index = position / ROW_HEIGHT;
				if (entry != null
						&& index >= 0 && index < entry.relatedSkills().size()) {
					jumpToSkill(entry.relatedSkills().get(index).id());
					return true;
				}
				return false;
			}
			for (final WorkRow item : workRows) {
				if (position < item.top || position >= item.top + item.height) continue;
				if (item.field == null) {
					final String key = selectedKey + "/" + item.group;
					// remove returns false when the group was open, so one call both tests the
					// state and toggles it.
					if (!collapsed.remove(key)) collapsed.add(key);
					rebuildRows();
				} else {
					selectedField = item.field.key();
					selectField();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Grabbing the thumb keeps the grab point. Clicking elsewhere on the track centres the thumb
	 * on the cursor, and the move is applied at once.
	 */
	private void beginDrag(final int pane, final double mouseY) {
		scrollingPane = pane;
		final PanelLayout.Rect area = pane == 1 ? layout.catalog() : layout.content();
		final ScrollViewport scroll = pane == 1 ? catalogScroll : workScroll;
		final double relative = mouseY - area.y();
		final double top = scroll.thumbTop();
		scrollGrab = relative >= top && relative < top + scroll.thumbHeight()
				? relative - top
				: scroll.thumbHeight() / 2.0;
		dragScroll(mouseY);
	}

	/**
	 * The thumb's top follows the cursor minus the grab offset. The work offset of the current
	 * entry is saved after each step.
	 */
	private void dragScroll(final double mouseY) {
		final PanelLayout.Rect area = scrollingPane == 1 ? layout.catalog() : layout.content();
		final ScrollViewport scroll = scrollingPane == 1 ? catalogScroll : workScroll;
		scroll.drag(mouseY - area.y() - scrollGrab);
		rememberPosition();
	}

	/**
	 * Drags move the grabbed pane only while a left-button scrollbar drag is active.
	 */
	@Override
	protected boolean canvasMouseDragged(
			final double mouseX,
			final double mouseY,
			final int button,
			final double deltaX,
			final double deltaY
	) {
		if (button == 0 && scrollingPane != 0) {
			dragScroll(mouseY);
			return true;
		}
		return super.canvasMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	/**
	 * Ends a scrollbar drag so later drags go back to the base class.
	 */
	@Override
	protected boolean canvasMouseReleased(
			final double mouseX,
			final double mouseY,
			final int button
	) {
		if (button == 0 && scrollingPane != 0) {
			scrollingPane = 0;
			return true;
		}
		return super.canvasMouseReleased(mouseX, mouseY, button);
	}

	/**
	 * One notch moves the catalog by a row (24 pixels) and the work area by 20 pixels. The value
	 * is negated because a positive wheel value scrolls up.
	 */
	@Override
	protected boolean canvasMouseScrolled(
			final double mouseX,
			final double mouseY,
			final double horizontal,
			final double vertical
	) {
		if (vertical == 0.0) {
			return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
		}
		if (layout.catalog().contains(mouseX, mouseY)) {
			catalogScroll.wheel(-vertical * ROW_HEIGHT);
			updateNavigation();
		} else if (layout.content().contains(mouseX, mouseY)) {
			workScroll.wheel(-vertical * 20.0);
			rememberPosition();
		} else {
			return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
		}
		return true;
	}

	/**
	 * Keeps the game running while the panel is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Saves the work scroll and closes the icon renderer before the base class cleanup.
	 */
	@Override
	public void removed() {
		rememberPosition();
		this.visuals.close();
		super.removed();
	}
}
