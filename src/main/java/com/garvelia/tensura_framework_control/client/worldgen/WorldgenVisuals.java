/*
 * Draws worldgen registry entries for the client panel as icons, cards and picture views, picking
 * for each entry the first visual it can get: a custom image, a living-mob preview, biome colour
 * swatches, item or spawn-egg stacks, or a fallback category item. Registry lookups are cached in
 * bounded access-ordered maps, and beginFrame drops them whenever it sees a different level or
 * registry access. Per-frame maps record which visual each entry and reference icon actually got.
 * Callers call beginFrame before drawing each frame; origin and cardLabel then prefer that frame's
 * recorded visual over a recomputed guess.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.client.CatalogVisuals;
import com.garvelia.tensura_framework_control.client.PanelSection;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * Implements AutoCloseable because it owns the image store and the mob renderer, and close
 * releases both.
 */
public final class WorldgenVisuals implements AutoCloseable {
    private final WorldgenImages images = new WorldgenImages();
    /**
     * Renders living-mob previews for cards; beginFrame also closes it whenever the level or
     * registry access changes.
     */
    private final CatalogVisuals mobVisuals = new CatalogVisuals();
    // Bounded access-ordered caches: the least recently used entry is evicted once the limit is exceeded.
    private final Map<String, Metadata> metadata = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Metadata> eldest) {
            return size() > 128;
        }
    };
    /**
     * Records which visual each entry key got this frame; origin and cardLabel read it, and
     * beginFrame empties it every frame.
     */
    private final Map<String, Source> rendered = new LinkedHashMap<>();
    /**
     * Items whose rendering threw once; drawItem skips them until the caches reset. Only the key
     * matters, and the value is always true.
     */
    private final Map<Item, Boolean> failedItems = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Item, Boolean> eldest) {
            return size() > 128;
        }
    };
    /**
     * Reference strings resolved to a display name and an icon stack, including misses and
     * failures.
     */
    private final Map<String, ReferenceData> referenceData = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ReferenceData> eldest) {
            return size() > 512;
        }
    };
    /**
     * References whose icon was actually drawn this frame, reported by referenceIconRendered.
     */
    private final Set<String> renderedReferenceIcons = new LinkedHashSet<>();
    /**
     * Compared only by identity in beginFrame; null when no level is loaded or after close.
     */
    private Object level;
    private Object registries;

    public void beginFrame() {
        Minecraft client = Minecraft.getInstance();
        // Null when no level is loaded, so leaving a world also counts as a change.
        Object current = client.level == null ? null : client.level.registryAccess();
        // Cached lookups are only valid for the level and registries they were resolved against.
        if (level != client.level || registries != current) {
            metadata.clear();
            referenceData.clear();
            failedItems.clear();
            mobVisuals.close();
            level = client.level;
            registries = current;
        }
        // Per-frame records are reset on every call, so origin and cardLabel reflect only what
        // this frame drew.
        rendered.clear();
        renderedReferenceIcons.clear();
        images.beginFrame();
    }

    public ReferenceInfo referenceInfo(String reference) {
        return referenceData(reference).info();
    }

    public boolean referenceIconRendered(String reference) {
        return renderedReferenceIcons.contains(reference);
    }

    /**
     * Only a non-empty stack that drawItem really drew is recorded. Unresolved references, items
     * that failed before, and targets without an icon return false.
     */
    public boolean renderReferenceIcon(GuiGraphics graphics, String reference, int x, int y) {
        ReferenceData data = referenceData(reference);
        boolean drawn = !data.stack().isEmpty() && drawItem(graphics, data.stack(), x, y, WorldgenVisualPlan.REFERENCE_ICON_SIZE);
        if (drawn) renderedReferenceIcons.add(reference);
        return drawn;
    }

    private ReferenceData referenceData(String reference) {
        ReferenceData cached = referenceData.get(reference);
        if (cached != null) return cached;
        // Default for unknown or unparseable references: the raw string as the name, empty ids,
        // and registered false.
        ReferenceInfo info = new ReferenceInfo(reference, "", "", Component.literal(reference), false);
        ItemStack stack = ItemStack.EMPTY;
        // The target kind picks the registry: item uses ITEM, declared_block and block use BLOCK,
        // and the mob and entity kinds use ENTITY_TYPE with their spawn egg as the icon.
        WorldgenVisualPlan.ReferenceTarget target = WorldgenVisualPlan.referenceTarget(reference);
        if (target != null) try {
            ResourceLocation id = ResourceLocation.tryParse(target.id());
            Component name = null;
            if (id != null && target.kind().equals("item") && BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                name = Component.translatable(item.getDescriptionId());
                // Air still gets a name but no icon stack; a block whose item is air is handled
                // the same way below.
                if (item != Items.AIR) stack = new ItemStack(item);
            } else if (id != null && Set.of("declared_block", "block").contains(target.kind()) && BuiltInRegistries.BLOCK.containsKey(id)) {
                Block block = BuiltInRegistries.BLOCK.get(id);
                name = block.getName();
                if (block.asItem() != Items.AIR) stack = new ItemStack(block.asItem());
            } else if (id != null && Set.of("mob", "entity", "trigger_entity", "spawner_entity", "template_entity").contains(target.kind()) && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                name = type.getDescription();
                // Entities without a spawn egg keep an empty stack but still become registered.
                SpawnEggItem egg = SpawnEggItem.byId(type);
                if (egg != null) stack = new ItemStack(egg);
            }
            // Only a target found in its registry becomes registered. iconId is the item key of
            // the chosen stack, or empty without one. For example, block minecraft:stone gives
            // minecraft:stone for all three ids.
            if (name != null) info = new ReferenceInfo(target.id(), target.id(), stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), name, true);
        } catch (RuntimeException | LinkageError ignored) {
            stack = ItemStack.EMPTY;
        }
        ReferenceData result = new ReferenceData(info, stack);
        referenceData.put(reference, result);
        return result;
    }

    /**
     * Loot-table cards grow with their wrapped name: 11 pixels per line plus 12 of padding, never
     * under 32. For example, three lines give 3 * 11 + 12 = 45. It wraps at the same width
     * renderLootRegistration uses, so the drawn lines fit.
     */
    public int cardHeight(WorldgenEntry entry, int width, int fallback) {
        if (entry != null && entry.kind().equals("loot_table")) return Math.max(32, Minecraft.getInstance().font.split(displayName(entry), Math.max(20, width - 12)).size() * 11 + 12);
        return fallback;
    }

    /**
     * Loot tables have no picture; their card is only the wrapped, mod-prefixed name, recorded as
     * REGISTRATION.
     */
    private void renderLootRegistration(GuiGraphics graphics, WorldgenEntry entry, WorldgenPanelLayout.Rect rect) {
        WorldgenVisualPlan.Style style = WorldgenVisualPlan.style(entry.kind());
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), style.background());
        graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), style.muted());
        graphics.fill(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.y() + 2, style.accent());
        // The scissor keeps overlong text inside the border, and finally always disables it even
        // if drawing throws.
        graphics.enableScissor(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1);
        try {
            int y = rect.y() + 6;
            for (FormattedCharSequence line : Minecraft.getInstance().font.split(displayName(entry), Math.max(20, rect.width() - 12))) {
                graphics.drawString(Minecraft.getInstance().font, line, rect.x() + 6, y, 0xfff0e4c9);
                y += 11;
            }
            rendered.put(entry.key(), Source.REGISTRATION);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Square icon for lists. Biomes, dimensions and dimension types take the picture path and
     * never show item art.
     */
    public void renderIcon(GuiGraphics graphics, WorldgenEntry entry, int x, int y, int size, float tick) {
        if (entry == null || size <= 0) return;
        if (pictureEntry(entry)) {
            renderPictureThumbnail(graphics, entry, new WorldgenPanelLayout.Rect(x, y, size, size));
            return;
        }
        WorldgenVisualPlan.Style style = WorldgenVisualPlan.style(entry.kind());
        graphics.fill(x, y, x + size, y + size, style.background());
        WorldgenImages.Image image = images.image(entry);
        // A custom image beats every other visual and overwrites any source already recorded for
        // this entry.
        if (image != null) {
            drawImage(graphics, image, x + 1, y + 1, size - 2, size - 2);
            rendered.put(entry.key(), Source.IMAGE);
            return;
        }
        Metadata data = data(entry);
        if (data.colors() != null) {
            drawBiome(graphics, entry, data.colors(), x, y, size);
            // putIfAbsent leaves any source already recorded this frame for this entry unchanged.
            rendered.putIfAbsent(entry.key(), Source.BIOME);
        } else if (!data.items().isEmpty() && drawItem(graphics, data.items().getFirst(), x, y, size)) {
            rendered.putIfAbsent(entry.key(), data.eggs() ? Source.EGGS : Source.ITEMS);
        } else {
            drawItem(graphics, categoryItem(entry), x, y, size);
            graphics.fill(x, y + size - 2, x + size, y + size, style.accent());
            // colors is always null on this branch, so this records CATEGORY.
            rendered.putIfAbsent(entry.key(), data.colors() == null ? Source.CATEGORY : Source.BIOME);
        }
    }

    /**
     * A 14-pixel caption strip is reserved only when the area is at least 32 high. For example, a
     * 100-high rect gets an 86-high picture and a caption baseline at bottom minus 11.
     */
    public void renderPictureView(GuiGraphics graphics, WorldgenEntry entry, WorldgenPanelLayout.Rect rect) {
        if (entry == null || rect.width() <= 0 || rect.height() <= 0) return;
        int footer = rect.height() >= 32 ? 14 : 0;
        renderPictureThumbnail(graphics, entry, new WorldgenPanelLayout.Rect(rect.x(), rect.y(), rect.width(), rect.height() - footer));
        if (footer > 0) {
            graphics.fill(rect.x(), rect.bottom() - footer, rect.right(), rect.bottom(), 0xf01a232b);
            graphics.drawString(Minecraft.getInstance().font, fit(cardLabel(entry, false).getString(), rect.width() - 8), rect.x() + 4, rect.bottom() - 11, 0xffd6e3de);
        }
    }

    /**
     * Pictures come only from custom images. Without one, this records UNAVAILABLE and shows the
     * no-picture text only if the area is at least 64 by 32.
     */
    public void renderPictureThumbnail(GuiGraphics graphics, WorldgenEntry entry, WorldgenPanelLayout.Rect rect) {
        if (entry == null || rect.width() <= 0 || rect.height() <= 0) return;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), WorldgenVisualPlan.style(entry.kind()).background());
        WorldgenImages.Image custom = images.image(entry);
        if (custom != null) {
            drawImage(graphics, custom, rect.x(), rect.y(), rect.width(), rect.height());
            rendered.put(entry.key(), Source.IMAGE);
            return;
        }
        if (rect.width() >= 64 && rect.height() >= 32) graphics.drawString(Minecraft.getInstance().font, fit(text("visual.no_picture").getString(), rect.width() - 12), rect.x() + 6, rect.y() + (rect.height() - 9) / 2, 0xff9caeb8);
        rendered.put(entry.key(), Source.UNAVAILABLE);
    }

    /**
     * Kinds shown only as pictures, never as item or biome swatches.
     */
    private static boolean pictureEntry(WorldgenEntry entry) {
        return entry.kind().equals("biome") || entry.kind().equals("dimension") || entry.kind().equals("dimension_type");
    }

    /**
     * A square visual sits on the left with up to four text lines on the right. Cards under 72
     * high are compact, with 4 pixels of padding and a visual of at most 32; taller cards use 8
     * and at most 80.
     */
    public void renderCard(GuiGraphics graphics, WorldgenEntry entry, WorldgenPanelLayout.Rect rect, float tick, boolean mobPreview) {
        if (entry == null || rect.width() <= 0 || rect.height() <= 0) return;
        if (entry.kind().equals("loot_table")) {
            renderLootRegistration(graphics, entry, rect);
            return;
        }
        WorldgenVisualPlan.Style style = WorldgenVisualPlan.style(entry.kind());
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), style.background());
        graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), style.muted());
        graphics.fill(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.y() + 2, style.accent());
        boolean compact = rect.height() < 72;
        int pad = compact ? 4 : 8;
        // Example: a 60-high card is compact, so side = min(32, 60 - 8) = 32, centred at y + 14.
        int side = Math.min(compact ? 32 : 80, Math.max(1, rect.height() - pad * 2));
        int imageX = rect.x() + pad;
        int imageY = rect.y() + (rect.height() - side) / 2;
        Metadata data = data(entry);
        graphics.enableScissor(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1);
        try {
            graphics.fill(imageX, imageY, imageX + side, imageY + side, 0xff11191f);
            Source source;
            // Mob preview happens only when the caller asks and canPreviewMob finds a level, a
            // player and a living related entity.
            if (mobPreview && canPreviewMob(entry)) {
                mobVisuals.render(graphics, mobEntry(data.mob()), imageX, imageY, side, tick);
                source = Source.MOB;
            } else {
                WorldgenImages.Image image = images.image(entry);
                if (image != null) {
                    drawImage(graphics, image, imageX, imageY, side, side);
                    source = Source.IMAGE;
                } else if (pictureEntry(entry)) {
                    source = Source.UNAVAILABLE;
                } else {
                    if (data.colors() != null) {
                        drawBiome(graphics, entry, data.colors(), imageX, imageY, side);
                        source = Source.BIOME;
                    } else if (!data.items().isEmpty() && drawItems(graphics, data.items(), imageX, imageY, side))
                        source = data.eggs() ? Source.EGGS : Source.ITEMS;
                    else {
                        drawCategory(graphics, entry, imageX, imageY, side);
                        source = Source.CATEGORY;
                    }
                }
            }
            // Overwrites whatever the icon recorded, so origin and cardLabel describe the card.
            rendered.put(entry.key(), source);
            // Text starts 5 or 10 pixels right of the visual. The available width is kept at least
            // 1.
            int textX = imageX + side + (compact ? 5 : 10), available = Math.max(1, rect.right() - pad - textX);
            Font font = Minecraft.getInstance().font;
            String name = displayName(entry).getString();
            graphics.drawString(font, fit(name, available), textX, rect.y() + (compact ? 5 : 11), 0xfff0e4c9);
            // Authorities starting with server collapse to server, client_registry stays, and
            // anything else shows as local; each becomes a translation key suffix.
            String authority = entry.authority().startsWith("server") ? "server" : entry.authority().equals("client_registry") ? "client_registry" : "local";
            var provenance = text("source_value", entry.source()).copy().append(" · ").append(text("authority_short." + authority));
            if (compact) {
                graphics.drawString(font, fit(provenance.getString(), available), textX, rect.y() + 16, 0xffa9bac7);
                // Leave room for the mob preview toggle drawn beside the label.
                int toggle = canPreviewMob(entry) ? 44 : 0;
                graphics.drawString(font, fit(label(source).getString(), Math.max(1, available - toggle)), textX, rect.y() + 27, style.accent());
            } else {
                graphics.drawString(font, fit(entry.id(), available), textX, rect.y() + 28, 0xff9bafbe);
                graphics.drawString(font, fit(provenance.getString(), available), textX, rect.y() + 45, 0xffa9bac7);
                graphics.drawString(font, fit(label(source).getString(), available), textX, rect.y() + 61, style.accent());
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Returns mob when a preview is requested and possible, otherwise what this frame recorded,
     * otherwise a guess from cached metadata. A recorded MOB is ignored when no preview is
     * requested now. Spawn eggs report items, the same id as EGGS.
     */
    public String origin(WorldgenEntry entry, boolean mobPreview) {
        if (entry == null) return "category";
        if (mobPreview && canPreviewMob(entry)) return "mob";
        Source source = rendered.get(entry.key());
        if (source != null && source != Source.MOB) return source.id;
        if (pictureEntry(entry)) return Source.UNAVAILABLE.id;
        Metadata data = data(entry);
        return data.colors() != null ? "biome" : data.items().isEmpty() ? "category" : "items";
    }

    /**
     * Follows the same order as origin but returns the translated label, where spawn eggs get
     * their own label.
     */
    public Component cardLabel(WorldgenEntry entry, boolean mobPreview) {
        if (entry == null) return Component.empty();
        if (mobPreview && canPreviewMob(entry)) return label(Source.MOB);
        Source source = rendered.get(entry.key());
        if (source != null && source != Source.MOB) return label(source);
        if (pictureEntry(entry)) return label(Source.UNAVAILABLE);
        Metadata data = data(entry);
        return label(data.colors() != null ? Source.BIOME : data.items().isEmpty() ? Source.CATEGORY : data.eggs() ? Source.EGGS : Source.ITEMS);
    }

    public boolean canPreviewMob(WorldgenEntry entry) {
        Minecraft client = Minecraft.getInstance();
        // May resolve and cache metadata as a side effect. Loot tables never preview.
        return entry != null && !entry.kind().equals("loot_table") && client.level != null && client.player != null && data(entry).mob() != null;
    }

    /**
     * Loot tables show as mod name, colon, full id. The mod name comes from the namespace, or from
     * the entry source when the id does not parse. A failing platform lookup keeps the namespace.
     */
    public static Component displayName(WorldgenEntry entry) {
        ResourceLocation id = ResourceLocation.tryParse(entry.id());
        if (entry.kind().equals("loot_table")) {
            String namespace = id == null ? entry.source() : id.getNamespace();
            String modName = namespace.equals("minecraft") ? "Minecraft" : namespace;
            try { if (Platform.isModLoaded(namespace)) modName = Platform.getMod(namespace).getName(); } catch (RuntimeException | LinkageError ignored) {}
            return Component.literal(modName + ": " + entry.id());
        }
        if (id != null) {
            // Other kinds try a key made of kind, namespace and path with slashes turned into
            // dots. For example, biome minecraft:forest/dark tries biome.minecraft.forest.dark;
            // without a translation the bare path is shown.
            String key = entry.kind() + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
            if (I18n.exists(key)) return Component.translatable(key);
        }
        return Component.literal(id == null ? entry.id() : id.getPath());
    }

    /**
     * A cache hit needs the same entry instance, not only the same key, so a new entry object with
     * that key is resolved again. A failed resolution caches empty metadata, which renders as the
     * category fallback.
     */
    private Metadata data(WorldgenEntry entry) {
        Metadata cached = metadata.get(entry.key());
        if (cached != null && cached.entry() == entry) return cached;
        try {
            return resolveData(entry);
        } catch (RuntimeException | LinkageError failure) {
            Metadata unavailable = new Metadata(entry, List.of(), false, null, null);
            metadata.put(entry.key(), unavailable);
            return unavailable;
        }
    }

    /**
     * Gathers up to six distinct stacks from the plan's references, a living mob for previews,
     * spawn eggs when no items were found, and biome colours.
     */
    private Metadata resolveData(WorldgenEntry entry) {
        List<ItemStack> items = new ArrayList<>();
        Set<Item> distinct = new LinkedHashSet<>();
        for (WorldgenVisualPlan.Reference reference : WorldgenVisualPlan.references(entry)) {
            ResourceLocation id = ResourceLocation.tryParse(reference.id());
            if (id == null) continue;
            // Block references map to the block's item, and item references to the item. Unknown
            // ids become air and are skipped.
            Item item = reference.block() ? BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id).asItem() : Items.AIR : BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
            if (item != Items.AIR && distinct.add(item)) items.add(new ItemStack(item));
            // Six is the most drawItems ever shows.
            if (items.size() >= WorldgenVisualPlan.MAX_ITEMS) break;
        }
        String mob = null;
        boolean eggs = false;
        int visited = 0;
        for (String candidate : entry.relatedEntityIds()) {
            // At most 256 related ids are examined, in each of the two loops.
            if (++visited > 256) break;
            ResourceLocation id = ResourceLocation.tryParse(candidate);
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) continue;
            var type = BuiltInRegistries.ENTITY_TYPE.get(id);
            // The first living entity wins.
            if (mob == null && living(type)) mob = candidate;
        }
        // Without direct item references, fall back to spawn eggs of the related entities.
        if (items.isEmpty()) {
            visited = 0;
            for (String candidate : entry.relatedEntityIds()) {
                if (++visited > 256 || items.size() >= WorldgenVisualPlan.MAX_ITEMS) break;
                ResourceLocation id = ResourceLocation.tryParse(candidate);
                if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) continue;
                SpawnEggItem egg = SpawnEggItem.byId(BuiltInRegistries.ENTITY_TYPE.get(id));
                if (egg != null && distinct.add(egg)) items.add(new ItemStack(egg));
            }
            eggs = !items.isEmpty();
        }
        int[] colors = null;
        Minecraft client = Minecraft.getInstance();
        // Colours need a loaded level, because biomes are read from its registry access; without
        // one, biomes use the category fallback.
        if (entry.kind().equals("biome") && client.level != null) {
            ResourceLocation id = ResourceLocation.tryParse(entry.id());
            Optional<Registry<Biome>> registry = client.level.registryAccess().registry(Registries.BIOME);
            if (id != null && registry.isPresent() && registry.get().containsKey(id)) {
                Biome biome = registry.get().get(id);
                // Grass colour is sampled at 0, 0. The order is sky, fog, water, grass, which
                // drawBiome splits into quarters.
                if (biome != null) colors = new int[] {biome.getSkyColor(), biome.getFogColor(), biome.getWaterColor(), biome.getGrassColor(0.0D, 0.0D)};
            }
        }
        Metadata result = new Metadata(entry, List.copyOf(items), eggs, mob, colors);
        metadata.put(entry.key(), result);
        return result;
    }

    private static boolean living(EntityType<?> type) {
        // Entities with a default attribute supplier, excluding the player.
        return type != EntityType.PLAYER && DefaultAttributes.hasSupplier(type);
    }

    /**
     * Builds a minimal mob catalog entry for the mob renderer. The ids come from resolveData,
     * where they already parsed.
     */
    private static CatalogEntry mobEntry(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        return new CatalogEntry("mob:" + id, "mob", id, id, false, location.getNamespace(), "", List.of());
    }

    private static ItemStack categoryItem(WorldgenEntry entry) {
        PanelSection section = PanelSection.forWorldgenKind(entry.kind());
        // Per-section fallback: stone bricks, grass block, ender eye, map, chest, and paper for
        // any other section.
        Item item = section == PanelSection.STRUCTURE ? Items.STONE_BRICKS : section == PanelSection.BIOME ? Items.GRASS_BLOCK : section == PanelSection.DIMENSION ? Items.ENDER_EYE : section == PanelSection.TERRAIN ? Items.MAP : section == PanelSection.LOOT ? Items.CHEST : Items.PAPER;
        return new ItemStack(item);
    }

    /**
     * Draws a muted square, the category item and an accent bar; drawBiome draws on top of it.
     */
    private void drawCategory(GuiGraphics graphics, WorldgenEntry entry, int x, int y, int size) {
        WorldgenVisualPlan.Style style = WorldgenVisualPlan.style(entry.kind());
        graphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, style.muted());
        drawItem(graphics, categoryItem(entry), x, y, size);
        graphics.fill(x + 3, y + size - 4, x + size - 3, y + size - 2, style.accent());
    }

    private void drawBiome(GuiGraphics graphics, WorldgenEntry entry, int[] colors, int x, int y, int size) {
        drawCategory(graphics, entry, x, y, size);
        // Example: size 80 gives inset 8 and span 64, so four 16-pixel swatches, 5 pixels tall,
        // end 8 above the bottom. Full alpha is OR-ed into each RGB colour.
        int inset = Math.max(2, size / 10), span = size - inset * 2;
        // Sky, fog, water and grass colours as a strip along the bottom.
        for (int i = 0; i < colors.length; i++) {
            graphics.fill(x + inset + span * i / 4, y + size - inset - 5, x + inset + span * (i + 1) / 4, y + size - inset, 0xff000000 | colors[i]);
        }
    }

    private boolean drawItems(GuiGraphics graphics, List<ItemStack> items, int x, int y, int size) {
        // Under 48 pixels, up to three items go in two columns; otherwise up to six go in three.
        // Returns true if any item drew.
        int count = Math.min(items.size(), size < 48 ? 3 : 6);
        if (count == 1) return drawItem(graphics, items.getFirst(), x, y, size);
        // cell is at least 16, so drawItem accepts it. Example: size 80 with six items gives cell
        // 26, two rows and startY = y + (80 - 52) / 2 = y + 14.
        int columns = size < 48 ? 2 : 3, cell = Math.max(16, size / columns), rows = (count + columns - 1) / columns, startY = y + Math.max(0, (size - rows * cell) / 2);
        boolean any = false;
        for (int i = 0; i < count; i++) {
            int cellX = x + i % columns * cell, cellY = startY + i / columns * cell;
            graphics.fill(cellX + 1, cellY + 1, Math.min(x + size, cellX + cell - 1), Math.min(y + size, cellY + cell - 1), 0xff25313b);
            any |= drawItem(graphics, items.get(i), cellX, cellY, cell);
        }
        return any;
    }

    private boolean drawItem(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        // Refuses empty stacks, items that failed before, and areas under 16 pixels.
        if (stack.isEmpty() || failedItems.containsKey(stack.getItem()) || size < 16) return false;
        // Sizes 16 to 31 draw at 1x, 32 to 63 at 2x, and 64 or more at 3x, centred in the box. For
        // example, size 80 draws 48 pixels offset by 16.
        int scale = size >= 64 ? 3 : size >= 32 ? 2 : 1;
        int pixels = 16 * scale;
        // Render through a separate GuiGraphics so the scaled pose does not leak into the caller's stack.
        GuiGraphics itemGraphics = new GuiGraphics(Minecraft.getInstance(), graphics.bufferSource());
        itemGraphics.pose().last().pose().set(graphics.pose().last().pose());
        itemGraphics.pose().last().normal().set(graphics.pose().last().normal());
        itemGraphics.pose().translate(x + (size - pixels) / 2.0F, y + (size - pixels) / 2.0F, 0.0F);
        itemGraphics.pose().scale(scale, scale, 1.0F);
        // Flushes the caller's pending geometry first, so it is drawn before the item scissor is
        // set.
        graphics.flush();
        graphics.enableScissor(x, y, x + size, y + size);
        try {
            itemGraphics.renderItem(stack, 0, 0);
            itemGraphics.flush();
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // A throwing item goes into failedItems and is not retried until the caches reset.
            failedItems.put(stack.getItem(), true);
            return false;
        } finally {
            try {
                // This flush also runs after a failed renderItem, and a failure here marks the
                // item as failed as well.
                itemGraphics.flush();
            } catch (RuntimeException | LinkageError failure) {
                failedItems.put(stack.getItem(), true);
            } finally {
                graphics.disableScissor();
                // Restores depth writes, the depth test and item lighting for whatever the caller
                // draws next.
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                Lighting.setupFor3DItems();
            }
        }
    }

    private static void drawImage(GuiGraphics graphics, WorldgenImages.Image image, int x, int y, int width, int height) {
        // Scales the whole texture into the bounds that WorldgenVisualPlan.fit returns, and draws
        // nothing if those bounds are empty.
        WorldgenVisualPlan.Bounds fitted = WorldgenVisualPlan.fit(image.width(), image.height(), x, y, width, height);
        if (fitted.width() <= 0 || fitted.height() <= 0) return;
        graphics.blit(image.texture(), fitted.x(), fitted.y(), fitted.width(), fitted.height(), 0.0F, 0.0F, image.width(), image.height(), image.width(), image.height());
    }

    private static Component label(Source source) {
        return text("visual." + source.label);
    }

    private static Component text(String key, Object... args) {
        // All panel text lives under the tensura_framework_control.worldgen. key prefix.
        return Component.translatable("tensura_framework_control.worldgen." + key, args);
    }

    private static String fit(String value, int width) {
        Font font = Minecraft.getInstance().font;
        // Cuts the string to the pixel width after reserving room for the ellipsis it appends.
        return font.width(value) <= width ? value : font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }

    @Override
    public void close() {
        images.close();
        mobVisuals.close();
        metadata.clear();
        referenceData.clear();
        renderedReferenceIcons.clear();
        rendered.clear();
        failedItems.clear();
        // Forgetting level and registries makes the next beginFrame treat the current level as
        // new.
        registries = null;
        level = null;
    }

    private enum Source {
        /**
         * id feeds origin and label picks the translation. EGGS shares the items id but has its
         * own spawn_egg label.
         */
        IMAGE("image", "image"), MOB("mob", "mob"), ITEMS("items", "items"), EGGS("items", "spawn_egg"), BIOME("biome", "biome"), REGISTRATION("registration", "registration"), UNAVAILABLE("unavailable", "unavailable"), CATEGORY("category", "category");
        final String id, label;
        Source(String id, String label) { this.id = id; this.label = label; }
    }

    /**
     * colors is null for non-biomes or when the biome is unavailable; mob is null when no living
     * related entity exists.
     */
    private record Metadata(WorldgenEntry entry, List<ItemStack> items, boolean eggs, String mob, int[] colors) {}
    /**
     * code is the raw reference; registeredId and iconId stay empty unless the target was found in
     * its registry.
     */
    public record ReferenceInfo(String code, String registeredId, String iconId, Component name, boolean registered) {}
    private record ReferenceData(ReferenceInfo info, ItemStack stack) {}
}
