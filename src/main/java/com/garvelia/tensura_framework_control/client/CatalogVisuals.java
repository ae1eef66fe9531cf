package com.garvelia.tensura_framework_control.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.mixin.PreviewRenderStateAccess;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1047;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_7923;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CatalogVisuals {
    private static final int MAX_PREVIEWS = 64;
    private static final String[] TNO_MANAGERS = {
        "PlayerSlimeRenderManager",
        "PlayerOrcRenderManager",
        "PlayerLizardmanRenderManager",
        "PlayerFoxSpiritRenderManager"
    };
    private static class_1297 renderingPreview;

    private final Map<String, Preview> previews = new LinkedHashMap<>(16, .75F, true);
    private final List<Method> optionalCleanup = new ArrayList<>();
    private class_638 level;
    private class_742 owner;
    private boolean cleanupResolved;
    private boolean slimePredicateResolved;
    private Method slimePredicate;

    public static boolean isRenderingPreview(class_1297 entity) {
        return renderingPreview == entity;
    }

    public void render(class_332 graphics, CatalogEntry entry, int x, int y, int size, float partialTicks) {
        if (entry == null || size <= 0) return;
        if ("skill".equals(entry.kind())) {
            renderSkill(graphics, entry.id(), x, y, size);
            return;
        }
        var minecraft = class_310.method_1551();
        synchronizeContext(minecraft);
        if (this.level == null || minecraft.field_1724 == null) return;

        var preview = this.previews.get(entry.key());
        if (preview == null) {
            preview = create(entry, minecraft);
            this.previews.put(entry.key(), preview);
            trim();
        }
        if (preview.entity == null || preview.failed) {
            question(graphics, x, y, size);
            return;
        }
        try {
            renderEntity(graphics, preview.entity, x, y, size, partialTicks);
        } catch (RuntimeException | LinkageError error) {
            preview.failed = true;
            warn(entry.key(), error);
            if (preview.entity instanceof PreviewPlayer player && player.hasPreviewRace) {
                release(player);
                try {
                    var fallback = new Preview(prepare(new PreviewPlayer(this.level, minecraft.field_1724), minecraft));
                    this.previews.put(entry.key(), fallback);
                    renderEntity(graphics, fallback.entity, x, y, size, partialTicks);
                    return;
                } catch (RuntimeException | LinkageError fallbackError) {
                    var failed = this.previews.get(entry.key());
                    if (failed != null) failed.failed = true;
                    warn(entry.key(), fallbackError);
                }
            }
            question(graphics, x, y, size);
        }
    }

    public void renderSkill(class_332 graphics, String id, int x, int y, int size) {
        if (size <= 0) return;
        var minecraft = class_310.method_1551();
        var key = class_2960.method_12829(id);
        try {
            ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
            if (skill != null && drawIcon(graphics, skill.getSkillIcon(), x, y, size)) return;
            var icon = categoryIcon(skill);
            if (icon != null && minecraft.method_1478().method_14486(icon.texture()).isPresent()) {
                graphics.method_25293(icon.texture(), x, y, size, size, 0, 0, icon.width(), icon.height(), icon.width(), icon.textureHeight());
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        question(graphics, x, y, size);
    }

    private boolean drawIcon(class_332 graphics, class_2960 icon, int x, int y, int size) {
        if (icon == null) return false;
        var minecraft = class_310.method_1551();
        var texture = icon;
        if (minecraft.method_1478().method_14486(texture).isEmpty()) {
            texture = class_2960.method_60655(icon.method_12836(), "textures/" + icon.method_12832() + ".png");
            if (minecraft.method_1478().method_14486(texture).isEmpty()) {
                var sprite = minecraft.method_52699().method_18667(icon);
                // A missing GUI sprite resolves to the missing-texture sprite.
                if (!sprite.method_45851().method_45816().equals(class_1047.method_4539())) {
                    graphics.method_25298(x, y, 0, size, size, sprite);
                    return true;
                }
                return false;
            }
        }
        graphics.method_25293(texture, x, y, size, size, 0, 0, 16, 16, 16, 16);
        return true;
    }

    private static Icon categoryIcon(ManasSkill skill) {
        if (skill instanceof Skill normal) return sheet("textures/gui/skill/" + normal.getType().getNamespace() + ".png");
        if ((Object) skill instanceof Magic magic) return sheet("textures/gui/magic/" + magic.getType().getNamespace() + "_magic_button.png");
        if ((Object) skill instanceof Battlewill) return new Icon(texture("textures/gui/battlewill/battlewill_tab_icon.png"), 16, 16, 16);
        return null;
    }

    private static Icon sheet(String path) {
        return new Icon(texture(path), 32, 32, 64);
    }

    private static class_2960 texture(String path) {
        return class_2960.method_60655("tensura", path);
    }

    private Preview create(CatalogEntry entry, class_310 minecraft) {
        class_1309 entity = null;
        try {
            var key = class_2960.method_12829(entry.id());
            if (key == null) return new Preview(null);
            if ("race".equals(entry.kind())) {
                if (RaceAPI.getRaceRegistry().get(key) == null) return new Preview(null);
                var player = new PreviewPlayer(this.level, minecraft.field_1724);
                entity = player;
                if (!(RaceAPI.getRaceFrom(player) instanceof RaceStorage storage)) throw new IllegalStateException("Preview race storage is unavailable");
                var selection = new class_2487();
                selection.method_10582("race", key.toString());
                var saved = new class_2487();
                saved.method_10566("race_key", selection);
                storage.load(saved);
                player.hasPreviewRace = true;
                player.method_18382();
            } else if ("mob".equals(entry.kind()) && class_7923.field_41177.method_10250(key)) {
                var created = class_7923.field_41177.method_10223(key).method_5883(this.level);
                if (created instanceof class_1309 living) entity = living;
                else if (created != null) created.method_31472();
            }
            if (entity != null) prepare(entity, minecraft);
            return new Preview(entity);
        } catch (RuntimeException | LinkageError error) {
            warn(entry.key(), error);
            if (entity != null) release(entity);
            if ("race".equals(entry.kind())) {
                try {
                    return new Preview(prepare(new PreviewPlayer(this.level, minecraft.field_1724), minecraft));
                } catch (RuntimeException | LinkageError fallbackError) {
                    warn(entry.key(), fallbackError);
                }
            }
            return new Preview(null);
        }
    }

    private static <T extends class_1309> T prepare(T entity, class_310 minecraft) {
        entity.method_5814(minecraft.field_1724.method_23317(), minecraft.field_1724.method_23318(), minecraft.field_1724.method_23321());
        entity.method_5803(true);
        entity.method_5875(true);
        entity.method_5648(false);
        entity.method_5880(false);
        entity.field_5960 = true;
        return entity;
    }

    private void renderEntity(class_332 graphics, class_1309 entity, int x, int y, int size, float partialTicks) {
        var minecraft = class_310.method_1551();
        var dispatcher = minecraft.method_1561();
        var shadow = ((PreviewRenderStateAccess) dispatcher).frameworkControl$renderShadow();
        var hitboxes = dispatcher.method_3958();
        var quaternion = new Quaternionf(dispatcher.method_24197());
        float ticks = (entity.method_37908().method_8510() % 24000L) + partialTicks, yaw = ticks * 2.5F;
        entity.field_6012 = (int) (entity.method_37908().method_8510() & Integer.MAX_VALUE);
        entity.method_36456(yaw);
        entity.field_5982 = yaw;
        entity.field_6283 = yaw;
        entity.field_6220 = yaw;
        entity.field_6241 = yaw;
        entity.field_6259 = yaw;
        entity.method_36457(0);
        entity.field_6004 = 0;
        float height = Math.max(.1F, entity.method_17682()), width = Math.max(.1F, entity.method_17681());
        float visualZoom = hasNativeSlimeAppearance(entity) ? 5.0F / 3.0F : 1.0F;
        float zoom = size * .82F / Math.max(height, width * 1.35F) * visualZoom;
        var offset = new Quaternionf().rotateX(-.12F);
        var previewGraphics = new class_332(minecraft, graphics.method_51450());
        previewGraphics.method_51448().method_23760().method_23761().set(graphics.method_51448().method_23760().method_23761());
        previewGraphics.method_51448().method_23760().method_23762().set(graphics.method_51448().method_23760().method_23762());
        graphics.method_51452();
        graphics.method_44379(x, y, x + size, y + size);
        var previous = renderingPreview;
        renderingPreview = entity;
        try {
            dispatcher.method_3955(false);
            class_490.method_48472(previewGraphics, x + size / 2.0F, y + size / 2.0F, zoom, new Vector3f(0, height / (2.0F * visualZoom), 0), new Quaternionf().rotateZ((float) Math.PI).mul(offset), offset, entity);
        } finally {
            try {
                graphics.method_51452();
            } finally {
                renderingPreview = previous;
                dispatcher.method_24196(quaternion);
                dispatcher.method_3948(shadow);
                dispatcher.method_3955(hitboxes);
                graphics.method_44380();
                RenderSystem.depthMask(true);
                RenderSystem.clear(256, class_310.field_1703);
                RenderSystem.enableDepthTest();
                class_308.method_24211();
            }
        }
    }

    private boolean hasNativeSlimeAppearance(class_1309 entity) {
        if (!(entity instanceof PreviewPlayer)) return false;
        if (!this.slimePredicateResolved) {
            this.slimePredicateResolved = true;
            if (Platform.isModLoaded("tensura_tno")) {
                try {
                    var type = Class.forName("com.tensura_tno.client.race.PlayerSlimeRenderManager", false, CatalogVisuals.class.getClassLoader());
                    this.slimePredicate = type.getMethod("shouldRenderAsSlime", class_1657.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
        }
        if (this.slimePredicate == null) return false;
        try {
            return Boolean.TRUE.equals(this.slimePredicate.invoke(null, entity));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private void synchronizeContext(class_310 minecraft) {
        if (this.level != minecraft.field_1687 || this.owner != minecraft.field_1724) {
            close();
            this.level = minecraft.field_1687;
            this.owner = minecraft.field_1724;
        }
    }

    private void trim() {
        while (this.previews.size() > MAX_PREVIEWS) {
            var iterator = this.previews.entrySet().iterator();
            var removed = iterator.next().getValue();
            iterator.remove();
            if (removed.entity != null) release(removed.entity);
        }
    }

    private void release(class_1309 entity) {
        if (entity instanceof PreviewPlayer) {
            resolveCleanup();
            for (var cleanup : this.optionalCleanup) {
                try {
                    cleanup.invoke(null, entity.method_5667());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
        }
        try {
            entity.method_31472();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private void resolveCleanup() {
        if (this.cleanupResolved) return;
        this.cleanupResolved = true;
        if (!Platform.isModLoaded("tensura_tno")) return;
        for (var manager : TNO_MANAGERS) {
            try {
                var type = Class.forName("com.tensura_tno.client.race." + manager, false, CatalogVisuals.class.getClassLoader());
                this.optionalCleanup.add(type.getMethod("forget", UUID.class));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Optional companion preview managers are present only with their own add-ons.
            }
        }
    }

    public void close() {
        for (var preview : this.previews.values()) if (preview.entity != null) release(preview.entity);
        this.previews.clear();
        this.level = null;
        this.owner = null;
    }

    private static void question(class_332 graphics, int x, int y, int size) {
        graphics.method_27534(class_310.method_1551().field_1772, class_2561.method_43470("?"), x + size / 2, y + Math.max(0, (size - 9) / 2), 0xFFB7C4D5);
    }

    private static void warn(String key, Throwable error) {
        FrameworkControl.LOG.debug("FrameworkControl preview {} unavailable: {}", key, error.toString());
    }

    private record Icon(class_2960 texture, int width, int height, int textureHeight) {
    }

    private static final class Preview {
        private final class_1309 entity;
        private boolean failed;

        private Preview(class_1309 entity) {
            this.entity = entity;
        }
    }

    private static final class PreviewPlayer extends class_745 {
        private final class_742 appearance;
        private boolean hasPreviewRace;

        private PreviewPlayer(class_638 level, class_742 appearance) {
            super(level, profile(appearance));
            this.appearance = appearance;
        }

        private static GameProfile profile(class_742 appearance) {
            var profile = new GameProfile(UUID.randomUUID(), appearance.method_7334().getName());
            profile.getProperties().putAll(appearance.method_7334().getProperties());
            return profile;
        }

        @Override
        public class_8685 method_52814() {
            return this.appearance == null ? super.method_52814() : this.appearance.method_52814();
        }

        @Override
        public boolean method_7348(class_1664 part) {
            return this.appearance == null ? super.method_7348(part) : this.appearance.method_7348(part);
        }

        @Override
        public boolean method_7325() {
            return false;
        }
    }
}
