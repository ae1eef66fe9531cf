/*
 * Collects custom loot drops for one loot-table entry and writes them out as an export on a
 * background thread. The constructor starts an asynchronous read of the local loot definition and
 * records the result back on the client thread. add turns the text fields into checked Drop rows,
 * undo and the mode toggle edit that list, and export hands a snapshot of the rows plus a deep
 * copy of the definition to a single-thread executor. The flags loading, exporting, edited and
 * exported tie these steps together and drive the status line and which buttons are enabled,
 * refreshed every tick. DraftPreview shows a scrollable, wrapped copy of the rows, and
 * package-private hooks press the same buttons during validation runs.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.client.worldgen.ClientWorldgenCatalog;
import com.garvelia.tensura_framework_control.loot.CustomLootExporter;
import com.garvelia.tensura_framework_control.loot.SkillBookLootConfig;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;

public final class LootEditorScreen extends IndependentPanelScreen {
    // Single background worker with a one-slot queue; further exports are rejected while busy.
    private static final ThreadPoolExecutor EXPORTS = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), task -> {
                Thread thread = new Thread(task, "framework-loot-export");
                thread.setDaemon(true);
                return thread;
            });
    private final Screen parent;
    private final WorldgenEntry entry;
    /**
     * Rows added so far, capped at 64 by add and updateButtons. The list is only changed on the
     * client thread; the worker and preview receive immutable copies instead.
     */
    private final List<CustomLootExporter.Drop> drafts = new ArrayList<>();
    private EditBox item;
    private EditBox skill;
    private EditBox minimum;
    private EditBox maximum;
    private EditBox chance;
    private Button modeButton;
    private Button exportButton;
    private Button addButton;
    private Button undoButton;
    private Button previewButton;
    private CustomLootExporter.Mode mode = CustomLootExporter.Mode.APPEND;

    /**
     * Loaded loot-table JSON. It is null while loading, when the table is missing, or after a
     * failed read, and APPEND export requires it to be non-null.
     */
    private JsonObject original;
    private boolean loading = true;
    private boolean exporting;
    /**
     * Set by any row or mode change so that a late load result does not overwrite the status
     * message the user is reading.
     */
    private boolean edited;
    private boolean sourceFailed;
    private Component status = Component.translatable("tensura_framework_control.loot.loading");
    /**
     * Responders copy each keystroke into these strings, so when initPanel runs again the rebuilt
     * edit boxes keep what the user typed.
     */
    private String itemDraft = "minecraft:diamond";
    private String skillDraft = "";
    private String minDraft = "1";
    private String maxDraft = "1";
    private String chanceDraft = "0.05";
    /**
     * Directory of the last successful export. draftChanged clears it so the status line never
     * shows a path that no longer matches the current rows.
     */
    private Path exported;

    private LootEditorScreen(Screen parent, WorldgenEntry entry) {
        super(Component.translatable("tensura_framework_control.loot.title"));
        this.parent = parent;
        this.entry = entry;
        // The completion callback runs on whichever thread finishes the read, so every field
        // update is posted to the client thread. loading is always cleared, but the status is
        // replaced only if no edit, export or earlier result has set it.
        ClientWorldgenCatalog.readLocalLootDefinition(entry.id()).whenComplete((definition, failure) -> Minecraft.getInstance()
                .execute(() -> {
                    original = definition;
                    loading = false;
                    sourceFailed = failure != null;
                    if (!edited && !exporting && exported == null) {
                        status = Component.translatable(failure != null
                                ? "tensura_framework_control.loot.source_failed"
                                : definition == null
                                        ? "tensura_framework_control.loot.source_missing"
                                        : "tensura_framework_control.loot.ready");
                    }
                }));
    }

    /**
     * Only loot_table entries get an editor; any other kind is ignored and the current screen
     * stays open.
     */
    public static void open(Screen parent, WorldgenEntry entry) {
        if (!entry.kind().equals("loot_table")) {
            return;
        }

        Minecraft.getInstance().setScreen(new LootEditorScreen(parent, entry));
    }

    @Override
    protected void initPanel() {
        // Item and skill span the full width inside 8-pixel margins, and the numeric row is split
        // into three columns with 6-pixel gaps. For width 316, available is 300 and third is 96,
        // so the columns start at 8, 110 and 212, with chance taking the remaining 300-192-12=96.
        int available = Math.max(1, this.width - 16);
        int third = Math.max(1, (available - 12) / 3);
        this.item = this.field(8, 52, available, this.itemDraft, 240, value -> this.itemDraft = value);
        this.skill = this.field(8, 86, available, this.skillDraft, 240, value -> this.skillDraft = value);
        this.minimum = this.field(8, 120, third, this.minDraft, 3, value -> this.minDraft = value);
        this.maximum = this.field(8 + third + 6, 120, third, this.maxDraft, 3, value -> this.maxDraft = value);
        this.chance = this.field(8 + third * 2 + 12, 120, Math.max(1, available - third * 2 - 12), this.chanceDraft, 16,
                value -> this.chanceDraft = value);
        // The footer sits 35 pixels above the bottom but never higher than y=145, just below the
        // numeric row at 120+18. The six buttons share width minus 24 with 2-pixel gaps, and Back
        // stretches to 6 pixels from the right edge.
        int footer = Math.max(145, this.height - 35);
        int buttonWidth = Math.max(1, (this.width - 24) / 6);
        this.addButton = this.addRenderableWidget(PanelButtons.builder(this.tr("add"), b -> this.add()).bounds(6, footer, buttonWidth, 18).build());
        this.undoButton = this.addRenderableWidget(PanelButtons.builder(this.tr("undo"), b -> {
            if (this.exporting) {
                return;
            }

            // Undo removes the newest row; on an empty list it only resets the status.
            if (!this.drafts.isEmpty()) {
                this.drafts.removeLast();
                this.draftChanged();
            }

            this.status = this.tr("ready");
            this.updateButtons();
        }).bounds(8 + buttonWidth, footer, buttonWidth, 18).build());
        // Preview gets an immutable copy, so rows added after it opens do not appear in it.
        this.previewButton = this.addRenderableWidget(PanelButtons.builder(this.tr("preview"), b -> this.minecraft.setScreen(
                new DraftPreview(this, List.copyOf(this.drafts)))).bounds(10 + buttonWidth * 2, footer, buttonWidth, 18).build());
        this.modeButton = this.addRenderableWidget(PanelButtons.builder(this.modeLabel(), b -> {
            if (this.exporting) {
                return;
            }

            // Toggling counts as an edit and clears the exported path, because any earlier export
            // was written under the other mode.
            this.mode = this.mode == CustomLootExporter.Mode.APPEND
                    ? CustomLootExporter.Mode.REPLACE
                    : CustomLootExporter.Mode.APPEND;
            this.draftChanged();
            this.modeButton.setMessage(this.modeLabel());
            this.status = this.tr(this.mode == CustomLootExporter.Mode.APPEND ? "append_hint" : "replace_hint");
        }).bounds(12 + buttonWidth * 3, footer, buttonWidth, 18).build());
        this.modeButton.setTooltip(Tooltip.create(this.tr("mode_hint")));
        this.exportButton = this.addRenderableWidget(PanelButtons.builder(this.tr("export"), b -> this.export())
                .bounds(14 + buttonWidth * 4, footer, buttonWidth, 18).build());
        this.addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.back"), b -> this.onClose())
                .bounds(16 + buttonWidth * 5, footer, Math.max(1, this.width - (16 + buttonWidth * 5 + 6)), 18).build());
        this.updateButtons();
    }

    private Component tr(String key) {
        return Component.translatable("tensura_framework_control.loot." + key);
    }

    private Component modeLabel() {
        return this.tr(this.mode == CustomLootExporter.Mode.APPEND ? "append" : "replace");
    }

    /**
     * setMaxLength is applied before setValue so an oversized draft is cut to the limit, and the
     * responder is attached last so the initial fill does not fire it.
     */
    private EditBox field(int x, int y, int w, String value, int length, Consumer<String> change) {
        EditBox box = new EditBox(this.font, x, y, w, 18, Component.empty());
        box.setMaxLength(length);
        box.setValue(value);
        box.setResponder(change);
        return this.addRenderableWidget(box);
    }

    private void add() {
        if (this.exporting) {
            return;
        }

        // Parse and registry failures, such as NumberFormatException from the numeric fields or a
        // malformed id from ResourceLocation.parse, are RuntimeExceptions caught below and
        // reported as the generic invalid status, with the list left unchanged.
        try {
            // This limit matches the one in updateButtons. The exception text is never shown; only
            // the invalid status is.
            if (this.drafts.size() >= 64) {
                throw new IllegalArgumentException("Maximum64 rows");
            }

            CustomLootExporter.Drop draft = new CustomLootExporter.Drop(this.item.getValue().strip(),
                    Integer.parseInt(this.minimum.getValue()), Integer.parseInt(this.maximum.getValue()),
                    Double.parseDouble(this.chance.getValue()), this.skill.getValue().strip());
            ResourceLocation itemId = ResourceLocation.parse(draft.item());
            // Air is rejected explicitly because the registry check alone only filters out unknown
            // ids.
            if (!BuiltInRegistries.ITEM.containsKey(itemId) || draft.item().equals("minecraft:air")) {
                throw new IllegalArgumentException("Unknown item");
            }

            // Only the maximum is compared with the item's default max stack size; for example, an
            // ender pearl with maximum 20 fails because its stack size is 16.
            if (draft.maximum() > BuiltInRegistries.ITEM.get(itemId).getDefaultInstance().getMaxStackSize()) {
                throw new IllegalArgumentException("Count exceeds native item stack size");
            }

            // An empty skill means a plain item drop. A non-empty id must resolve in the skill
            // registry, match both the definition's own registry name and the registry's reverse
            // lookup, and pass SkillBookLootConfig.eligibleSkill.
            if (!draft.skill().isEmpty()) {
                ResourceLocation skillId = ResourceLocation.parse(draft.skill());
                ManasSkill definition = SkillAPI.getSkillRegistry().get(skillId);
                if (definition == null || !skillId.equals(definition.getRegistryName())
                        || !skillId.equals(SkillAPI.getSkillRegistry().getId(definition))) {
                    throw new IllegalArgumentException("Unknown skill");
                }

                if (!SkillBookLootConfig.eligibleSkill(definition)) {
                    throw new IllegalArgumentException("Skill Books does not support this skill category");
                }
            }

            this.drafts.add(draft);
            this.draftChanged();
            this.status = Component.translatable("tensura_framework_control.loot.added", this.drafts.size());
        } catch (RuntimeException invalid) {
            this.status = this.tr("invalid");
        }

        this.updateButtons();
    }

    private void draftChanged() {
        this.edited = true;
        this.exported = null;
    }

    /**
     * Requests are refused while another export from this screen is running or when there are no
     * rows.
     */
    private void export() {
        if (this.exporting) {
            return;
        }

        if (this.drafts.isEmpty()) {
            this.status = this.tr("empty");
            return;
        }

        // APPEND builds on the loaded definition, so it waits for the load to finish and fails
        // when no definition exists. REPLACE can proceed with a null base.
        if (this.mode == CustomLootExporter.Mode.APPEND && (this.loading || this.original == null)) {
            this.status = this.tr(this.loading ? "loading" : this.sourceFailed ? "source_failed" : "source_missing");
            return;
        }

        // Everything the worker uses is captured here on the client thread (a row snapshot, a deep
        // copy of the definition and the mode), so later edits cannot change an export already in
        // progress.
        List<CustomLootExporter.Drop> snapshot = List.copyOf(this.drafts);

        JsonObject base = this.original == null ? null : this.original.deepCopy();
        CustomLootExporter.Mode exportMode = this.mode;
        Path root = this.minecraft.gameDirectory.toPath().resolve("config/tensura_framework_control/loot-exports");
        // exporting is set before submitting so the buttons disable at once. It is cleared by one
        // of the posted callbacks or by the rejection branch below.
        this.exporting = true;
        this.status = this.tr("exporting");
        this.updateButtons();
        try {
            EXPORTS.execute(() -> {
                try {
                    CustomLootExporter.Result result = CustomLootExporter.export(root, this.entry.id(), base, snapshot, exportMode);
                    // Results return through Minecraft.execute so screen fields are only written
                    // on the client thread.
                    Minecraft.getInstance().execute(() -> {
                        this.exported = result.directory();
                        this.exporting = false;
                        this.status = this.tr("exported");
                    });
                } catch (Exception failure) {
                    Minecraft.getInstance().execute(() -> {
                        this.exporting = false;
                        this.status = this.tr("export_failed");
                    });
                }
            });
        } catch (RejectedExecutionException busy) {
            // When the worker is busy and its one queue slot is full, execute throws, so the flag
            // set above is rolled back here.
            this.exporting = false;
            this.status = this.tr("busy");
        }
    }

    private void updateButtons() {
        // updateButtons can be called before initPanel has created the widgets, so it returns
        // early until they exist. Preview does not depend on exporting because it only reads a
        // copy of the rows.
        if (this.exportButton == null)
            return;
        this.exportButton.active = !this.exporting && !this.drafts.isEmpty();
        this.addButton.active = !this.exporting && this.drafts.size() < 64;
        this.undoButton.active = !this.exporting && !this.drafts.isEmpty();
        this.modeButton.active = !this.exporting;
        this.previewButton.active = !this.drafts.isEmpty();
    }

    /**
     * Polled every tick because export completion arrives asynchronously and must re-enable the
     * buttons.
     */
    @Override
    public void tick() {
        this.updateButtons();
    }
    /**
     * Returns to the screen that opened the editor. open always builds a fresh instance, so the
     * next editor starts with an empty row list.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xFF171C23);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, 7, 0xFFFFFF);
        g.drawString(this.font, this.font.plainSubstrByWidth(this.entry.id(), Math.max(1, this.width - 16)), 8, 24, 0xD6CC92, false);
        g.drawString(this.font, this.tr("item"), 8, 40, 0xFFFFFF, false);
        g.drawString(this.font, this.tr("skill"), 8, 74, 0xFFFFFF, false);
        // Same column positions as initPanel, since (width-28)/3 equals (available-12)/3 when
        // available is width-16.
        int third = Math.max(1, (this.width - 28) / 3);
        g.drawString(this.font, this.tr("minimum"), 8, 108, 0xFFFFFF, false);
        g.drawString(this.font, this.tr("maximum"), 8 + third + 6, 108, 0xFFFFFF, false);
        g.drawString(this.font, this.tr("chance"), 8 + third * 2 + 12, 108, 0xFFFFFF, false);
        int y = 144;
        // Rows use 11-pixel lines from y=144 down to 4 pixels above the footer.
        int bottom = Math.max(145, this.height - 35) - 4;
        // Show the most recent rows that fit above the footer.
        int i = Math.max(0, this.drafts.size() - Math.max(0, (bottom - y) / 11));
        // With height 240, bottom is 201 and (201-144)/11 gives 5 rows. With 8 drafts, i starts at
        // 3 and rows 4 to 8 are drawn.
        for (; i < this.drafts.size() && y + 10 <= bottom; y += 11, i++) {
            CustomLootExporter.Drop d = this.drafts.get(i);
            String text = (i + 1) + ". " + d.item() + " " + d.minimum() + ".." + d.maximum()
                    + " @" + d.chance() + (d.skill().isEmpty() ? "" : " " + d.skill());
            g.drawString(this.font, this.font.plainSubstrByWidth(text, Math.max(1, this.width - 16)), 8, y, 0xBBBBBB, false);
        }

        // The status is followed by the exported path. Because the line is cut to the screen
        // width, hovering over the bottom strip shows the full text as a tooltip.
        String message = this.status.getString() + (this.exported == null ? "" : " " + this.exported);
        g.drawString(this.font, this.font.plainSubstrByWidth(message, Math.max(1, this.width - 16)), 8, this.height - 12, 0xDDD49C, false);
        if (mouseY >= this.height - 15) {
            g.renderTooltip(this.font, Component.literal(message), mouseX, mouseY);
        }
    }

    /**
     * Read-only, scrollable view of a row snapshot that returns to the same editor on close. The
     * mode label and entry id are read from the editor each time initPanel runs.
     */
    private static final class DraftPreview extends IndependentPanelScreen {
        private final LootEditorScreen editor;
        private final List<CustomLootExporter.Drop> rows;
        private List<FormattedCharSequence> lines = List.of();
        /**
         * Index of the first wrapped line shown.
         */
        private int offset;

        DraftPreview(LootEditorScreen editor, List<CustomLootExporter.Drop> rows) {
            super(editor.tr("preview"));
            this.editor = editor;
            this.rows = rows;
        }

        @Override
        protected void initPanel() {
            List<FormattedCharSequence> built = new ArrayList<>();
            // Lines are wrapped to width-20 and rebuilt every time initPanel runs, so the clamp
            // below keeps offset valid for the new line count.
            built.addAll(this.font.split(this.editor.modeLabel(), Math.max(1, this.width - 20)));
            built.addAll(this.font.split(Component.literal(this.editor.entry.id()), Math.max(1, this.width - 20)));
            for (int i = 0; i < this.rows.size(); i++) {
                CustomLootExporter.Drop row = this.rows.get(i);
                built.addAll(this.font.split(Component.literal((i + 1) + ". " + row.item() + " " + row.minimum() + ".." + row.maximum()
                        + " @" + row.chance() + (row.skill().isEmpty() ? "" : " [" + row.skill() + "]")), Math.max(1, this.width - 20)));
            }

            this.lines = List.copyOf(built);
            // (height-62)/11 lines fit on screen. For example, height 240 gives 16, so with 20
            // lines offset is clamped to 0..4.
            this.offset = Math.clamp(this.offset, 0, Math.max(0, this.lines.size() - Math.max(1, (this.height - 62) / 11)));
            this.addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.back"), b -> this.onClose())
                    .bounds(8, this.height - 26, Math.max(1, this.width - 16), 18).build());
        }
        @Override
        protected boolean canvasMouseScrolled(double x, double y, double horizontal, double vertical) {
            int visible = Math.max(1, (this.height - 62) / 11);
            // Each wheel step moves three lines whatever the size of the delta, because only its
            // sign is used. A positive vertical value scrolls up by lowering offset.
            this.offset = Math.max(0, Math.min(Math.max(0, this.lines.size() - visible), this.offset - (int) Math.signum(vertical) * 3));
            return true;
        }

        @Override
        public void onClose() {
            this.minecraft.setScreen(this.editor);
        }

        @Override
        public boolean isPauseScreen() {
            return true;
        }

        @Override
        public void renderBackground(GuiGraphics g, int x, int y, float tick) {
            g.fill(0, 0, this.width, this.height, 0xFF171C23);
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float tick) {
            super.render(g, x, y, tick);
            g.drawCenteredString(this.font, this.title, this.width / 2, 10, 0xFFFFFF);
            int i = this.offset;
            int top = 30;
            // Lines are drawn from offset until the next one would reach 32 pixels above the
            // bottom, leaving room for Back.
            for (; i < this.lines.size() && top + 10 < this.height - 32; i++, top += 11) {
                g.drawString(this.font, this.lines.get(i), 8, top, 0xDDDDDD, false);
            }

            int visible = Math.max(1, (this.height - 62) / 11);
            if (this.lines.size() > visible) {
                // The thumb length follows the visible fraction of the lines, with a minimum of
                // 12, and its top moves along the rest of the track as offset goes from 0 to its
                // maximum. With 16 of 32 lines visible, the track is 176 and the thumb is 88, and
                // offset 8 of 16 puts the thumb top at 30+44=74.
                int track = visible * 11;
                int thumb = Math.max(12, track * visible / this.lines.size());
                int thumbTop = 30 + (track - thumb) * this.offset / Math.max(1, this.lines.size() - visible);
                g.fill(this.width - 5, 30, this.width - 3, 30 + track, 0xFF3C4652);
                g.fill(this.width - 5, thumbTop, this.width - 3, thumbTop + thumb, 0xFFB3B7BD);
            }
        }
    }

    // Validation hooks only work when the smoke-test property is set and the client directory checks out.
    private void validationMode() {
        // If either check fails, every *ForValidation hook throws IllegalStateException before
        // doing anything else.
        if (!Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke")
                || !ProductionClientPaths.configured()) {
            throw new IllegalStateException("Owned worldgen validation is disabled");
        }

        try {
            // The game directory is made absolute and normalized before checking, and an
            // IOException from the check is rethrown as IllegalStateException.
            ProductionClientPaths.verify(this.minecraft.gameDirectory.toPath().toAbsolutePath()
                    .normalize());
        } catch (IOException failure) {
            throw new IllegalStateException("Invalid owned client directory", failure);
        }
    }

    /**
     * True once the local definition read has finished, whether it succeeded or not.
     */
    boolean readyForValidation() {
        this.validationMode();
        return !this.loading;
    }

    boolean localSourceForValidation() {
        this.validationMode();
        return this.original != null;
    }

    /**
     * Fills the boxes, which also updates the draft strings through the responders, then presses
     * Add as a user would. It returns true only if exactly one row was appended, so an invalid or
     * blocked row gives false.
     */
    boolean addForValidation(String itemId, String skillId, int min, int max, double probability) {
        this.validationMode();
        int before = this.drafts.size();
        this.item.setValue(itemId);
        this.skill.setValue(skillId);
        this.minimum.setValue(Integer.toString(min));
        this.maximum.setValue(Integer.toString(max));
        this.chance.setValue(Double.toString(probability));
        this.updateButtons();
        if (this.addButton.active) {
            this.addButton.onPress();
        }

        return this.drafts.size() == before + 1;
    }

    void undoForValidation() {
        this.validationMode();
        this.updateButtons();
        if (this.undoButton.active) {
            this.undoButton.onPress();
        }
    }

    void setModeForValidation(CustomLootExporter.Mode desired) {
        this.validationMode();
        this.updateButtons();
        // Presses only when the mode differs, because the button toggles rather than sets the
        // mode.
        if (this.mode != desired && this.modeButton.active) {
            this.modeButton.onPress();
        }
    }

    void previewForValidation() {
        this.validationMode();
        this.updateButtons();
        if (this.previewButton.active) {
            this.previewButton.onPress();
        }
    }

    /**
     * Export runs asynchronously; callers poll exportingForValidation and exportedForValidation
     * for the outcome.
     */
    void exportForValidation() {
        this.validationMode();
        this.updateButtons();
        if (this.exportButton.active) {
            this.exportButton.onPress();
        }
    }

    List<CustomLootExporter.Drop> rowsForValidation() {
        this.validationMode();
        return List.copyOf(this.drafts);
    }

    boolean exportingForValidation() {
        this.validationMode();
        return this.exporting;
    }

    Path exportedForValidation() {
        this.validationMode();
        return this.exported;
    }

    /**
     * Static so it can check whatever screen is current. It also passes through the validation
     * gate and requires the owning editor to have finished loading.
     */
    static boolean previewVisibleForValidation(Screen screen) {
        return screen instanceof DraftPreview preview && preview.editor.readyForValidation();
    }
}
