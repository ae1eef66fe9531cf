/*
 * Draws small catalog previews in the GUI. Skills get their own icon, a category sheet or a "?".
 * Races and mobs get a live entity turning in place, drawn through the inventory entity renderer.
 * Preview entities are cached by entry key in an access-ordered map tied to the current client
 * level and local player, and a change of either closes the whole cache. Races are shown on a fake
 * remote player wearing the local player's skin, falling back to a plain player or "?" on errors.
 * Optional tensura_tno classes are found by reflection for slime zoom and per-UUID cleanup.
 */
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

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.resources.PlayerSkin;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CatalogVisuals {
    /**
     * Cap on cached previews; trim evicts least recently used entries beyond it.
     */
    private static final int MAX_PREVIEWS = 64;
    /**
     * Simple class names looked up under the tensura_tno race client package; each class found
     * adds its public forget(UUID) method to the cleanup run by release for preview players.
     */
    private static final String[] TNO_MANAGERS = {
        "PlayerSlimeRenderManager",
        "PlayerOrcRenderManager",
        "PlayerLizardmanRenderManager",
        "PlayerFoxSpiritRenderManager"
    };
    /**
     * Entity that renderEntity is drawing right now, restored to its earlier value in a finally
     * block; static so isRenderingPreview needs no instance.
     */
    private static Entity renderingPreview;

    /**
     * Access-ordered because of the third argument, so each get moves an entry to the end and the
     * first entry iterated is the least recently used.
     */
    private final Map<String, Preview> previews = new LinkedHashMap<>(16, .75F, true);
    private final List<Method> optionalCleanup = new ArrayList<>();
    private ClientLevel level;
    private AbstractClientPlayer owner;
    /**
     * Both resolved flags are set before their lookup is tried, so a failed lookup is never
     * retried.
     */
    private boolean cleanupResolved;
    private boolean slimePredicateResolved;
    private Method slimePredicate;

    /**
     * Identity comparison, so only the exact instance passed to renderEntity matches while it is
     * drawn.
     */
    public static boolean isRenderingPreview(Entity entity) {
        return renderingPreview == entity;
    }

    /**
     * Skills bypass the entity cache. Otherwise the cache is resynchronized first, and nothing is
     * drawn without a level or player. A missing entry is created once and cached even when
     * creation yields no entity, so a bad id draws "?" without being retried each frame.
     */
    public void render(GuiGraphics graphics, CatalogEntry entry, int x, int y, int size, float partialTicks) {
        if (entry == null || size <= 0) return;
        if ("skill".equals(entry.kind())) {
            renderSkill(graphics, entry.id(), x, y, size);
            return;
        }
        var minecraft = Minecraft.getInstance();
        synchronizeContext(minecraft);
        if (this.level == null || minecraft.player == null) return;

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
            // A race preview that fails to draw is released and replaced in the cache by a
            // raceless preview player, which is drawn at once.
            if (preview.entity instanceof PreviewPlayer player && player.hasPreviewRace) {
                release(player);
                try {
                    var fallback = new Preview(prepare(new PreviewPlayer(this.level, minecraft.player), minecraft));
                    this.previews.put(entry.key(), fallback);
                    renderEntity(graphics, fallback.entity, x, y, size, partialTicks);
                    return;
                } catch (RuntimeException | LinkageError fallbackError) {
                    // Reads the cache back because put may already hold the fallback; marking it
                    // failed stops later frames from retrying.
                    var failed = this.previews.get(entry.key());
                    if (failed != null) failed.failed = true;
                    warn(entry.key(), fallbackError);
                }
            }
            question(graphics, x, y, size);
        }
    }

    /**
     * Tries the skill's own icon, then a category sheet in the tensura namespace, then "?".
     * Unparseable ids, unknown skills and any thrown error all end at "?".
     */
    public void renderSkill(GuiGraphics graphics, String id, int x, int y, int size) {
        if (size <= 0) return;
        var minecraft = Minecraft.getInstance();
        var key = ResourceLocation.tryParse(id);
        try {
            ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
            if (skill != null && drawIcon(graphics, skill.getSkillIcon(), x, y, size)) return;
            var icon = categoryIcon(skill);
            if (icon != null && minecraft.getResourceManager().getResource(icon.texture()).isPresent()) {
                graphics.blit(icon.texture(), x, y, size, size, 0, 0, icon.width(), icon.height(), icon.width(), icon.textureHeight());
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        question(graphics, x, y, size);
    }

    /**
     * Resolves the icon in three steps: as a texture path, as textures/<path>.png in the same
     * namespace, then as a GUI atlas sprite. For example tensura:skill/foo tries
     * tensura:skill/foo, then tensura:textures/skill/foo.png. Texture forms are drawn as a whole
     * 16x16 image scaled to size; returns false only when none resolves.
     */
    private boolean drawIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, int size) {
        if (icon == null) return false;
        var minecraft = Minecraft.getInstance();
        var texture = icon;
        if (minecraft.getResourceManager().getResource(texture).isEmpty()) {
            texture = ResourceLocation.fromNamespaceAndPath(icon.getNamespace(), "textures/" + icon.getPath() + ".png");
            if (minecraft.getResourceManager().getResource(texture).isEmpty()) {
                var sprite = minecraft.getGuiSprites().getSprite(icon);
                // A missing GUI sprite resolves to the missing-texture sprite.
                if (!sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())) {
                    graphics.blit(x, y, 0, size, size, sprite);
                    return true;
                }
                return false;
            }
        }
        graphics.blit(texture, x, y, size, size, 0, 0, 16, 16, 16, 16);
        return true;
    }

    /**
     * Skill and Magic pick a sheet named after their type's namespace, Battlewill uses one fixed
     * 16x16 icon, and anything else returns null so the caller shows "?".
     */
    private static Icon categoryIcon(ManasSkill skill) {
        if (skill instanceof Skill normal) return sheet("textures/gui/skill/" + normal.getType().getNamespace() + ".png");
        if (skill instanceof Magic magic) return sheet("textures/gui/magic/" + magic.getType().getNamespace() + "_magic_button.png");
        if (skill instanceof Battlewill) return new Icon(texture("textures/gui/battlewill/battlewill_tab_icon.png"), 16, 16, 16);
        return null;
    }

    /**
     * Draws the top-left 32x32 region of a texture 32 wide and 64 tall.
     */
    private static Icon sheet(String path) {
        return new Icon(texture(path), 32, 32, 64);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    /**
     * Returns a Preview for every outcome, with a null entity when the id doesn't parse, the race
     * isn't registered, the mob id is unknown or the created entity isn't living.
     */
    private Preview create(CatalogEntry entry, Minecraft minecraft) {
        LivingEntity entity = null;
        try {
            var key = ResourceLocation.tryParse(entry.id());
            if (key == null) return new Preview(null);
            if ("race".equals(entry.kind())) {
                if (RaceAPI.getRaceRegistry().get(key) == null) return new Preview(null);
                var player = new PreviewPlayer(this.level, minecraft.player);
                entity = player;
                // Without a RaceStorage the throw sends the entry to the plain-player fallback
                // below.
                if (!(RaceAPI.getRaceFrom(player) instanceof RaceStorage storage)) throw new IllegalStateException("Preview race storage is unavailable");
                // Builds {race_key:{race:"<id>"}} and loads it so the fake player takes that race;
                // dimensions are recomputed after the race is set.
                var selection = new CompoundTag();
                selection.putString("race", key.toString());
                var saved = new CompoundTag();
                saved.put("race_key", selection);
                storage.load(saved);
                player.hasPreviewRace = true;
                player.refreshDimensions();
            } else if ("mob".equals(entry.kind()) && BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                var created = BuiltInRegistries.ENTITY_TYPE.get(key).create(this.level);
                // Only living entities can be handed to the inventory renderer, so any other
                // created entity is discarded and the preview stays empty.
                if (created instanceof LivingEntity living) entity = living;
                else if (created != null) created.discard();
            }
            if (entity != null) prepare(entity, minecraft);
            return new Preview(entity);
        } catch (RuntimeException | LinkageError error) {
            warn(entry.key(), error);
            if (entity != null) release(entity);
            // A failed race entry still gets a player preview, just without the race, instead of
            // "?".
            if ("race".equals(entry.kind())) {
                try {
                    return new Preview(prepare(new PreviewPlayer(this.level, minecraft.player), minecraft));
                } catch (RuntimeException | LinkageError fallbackError) {
                    warn(entry.key(), fallbackError);
                }
            }
            return new Preview(null);
        }
    }

    /**
     * Places the entity at the local player's position and turns off sound, gravity, physics,
     * invisibility and its name tag; returns the same entity so calls can chain.
     */
    private static <T extends LivingEntity> T prepare(T entity, Minecraft minecraft) {
        entity.setPos(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        entity.setSilent(true);
        entity.setNoGravity(true);
        entity.setInvisible(false);
        entity.setCustomNameVisible(false);
        entity.noPhysics = true;
        return entity;
    }

    /**
     * Saves the dispatcher's shadow, hitbox and camera state, poses the entity, draws it clipped
     * to the box and restores everything in finally blocks.
     */
    private void renderEntity(GuiGraphics graphics, LivingEntity entity, int x, int y, int size, float partialTicks) {
        var minecraft = Minecraft.getInstance();
        var dispatcher = minecraft.getEntityRenderDispatcher();
        var shadow = ((PreviewRenderStateAccess) dispatcher).frameworkControl$renderShadow();
        var hitboxes = dispatcher.shouldRenderHitBoxes();
        var quaternion = new Quaternionf(dispatcher.cameraOrientation());
        // Yaw advances 2.5 degrees per tick, a full turn every 144 ticks; at game time 24010 with
        // partialTicks .5, ticks is 10.5 and yaw 26.25.
        float ticks = (entity.level().getGameTime() % 24000L) + partialTicks, yaw = ticks * 2.5F;
        // Masking keeps tickCount non-negative after the long-to-int cast.
        entity.tickCount = (int) (entity.level().getGameTime() & Integer.MAX_VALUE);
        // Current and previous rotations are set equal so interpolation between them adds no
        // wobble.
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yBodyRotO = yaw;
        entity.yHeadRot = yaw;
        entity.yHeadRotO = yaw;
        entity.setXRot(0);
        entity.xRotO = 0;
        // Floored at 0.1 so the zoom division never uses zero.
        float height = Math.max(.1F, entity.getBbHeight()), width = Math.max(.1F, entity.getBbWidth());
        float visualZoom = hasNativeSlimeAppearance(entity) ? 5.0F / 3.0F : 1.0F;
        // The larger of height and 1.35 times width fills 82% of the box: a 1.8 tall, 0.6 wide
        // player in a 64-pixel box gets 64 * .82 / 1.8, about 29.2, times 5/3 when the slime
        // appearance applies.
        float zoom = size * .82F / Math.max(height, width * 1.35F) * visualZoom;
        var offset = new Quaternionf().rotateX(-.12F);
        // A separate GuiGraphics sharing the buffer source, with a copy of the current pose, so
        // the renderer works on its own pose stack.
        var previewGraphics = new GuiGraphics(minecraft, graphics.bufferSource());
        previewGraphics.pose().last().pose().set(graphics.pose().last().pose());
        previewGraphics.pose().last().normal().set(graphics.pose().last().normal());
        // Flushing before the scissor keeps earlier batched drawing from being clipped to the
        // preview box.
        graphics.flush();
        graphics.enableScissor(x, y, x + size, y + size);
        var previous = renderingPreview;
        renderingPreview = entity;
        try {
            dispatcher.setRenderHitBoxes(false);
            InventoryScreen.renderEntityInInventory(previewGraphics, x + size / 2.0F, y + size / 2.0F, zoom, new Vector3f(0, height / (2.0F * visualZoom), 0), new Quaternionf().rotateZ((float) Math.PI).mul(offset), offset, entity);
        } finally {
            // Restoration runs even when drawing throws, putting back the preview marker, camera,
            // shadow and hitbox flags, removing the scissor and resetting depth and item lighting
            // for the rest of the screen.
            try {
                graphics.flush();
            } finally {
                renderingPreview = previous;
                dispatcher.overrideCameraOrientation(quaternion);
                dispatcher.setRenderShadow(shadow);
                dispatcher.setRenderHitBoxes(hitboxes);
                graphics.disableScissor();
                RenderSystem.depthMask(true);
                RenderSystem.clear(256, Minecraft.ON_OSX);
                RenderSystem.enableDepthTest();
                Lighting.setupFor3DItems();
            }
        }
    }

    /**
     * Only preview players are checked. The tensura_tno predicate is looked up once without
     * initializing its class; an absent mod, class or method, a throw, or any result but TRUE
     * gives false.
     */
    private boolean hasNativeSlimeAppearance(LivingEntity entity) {
        if (!(entity instanceof PreviewPlayer)) return false;
        if (!this.slimePredicateResolved) {
            this.slimePredicateResolved = true;
            if (Platform.isModLoaded("tensura_tno")) {
                try {
                    var type = Class.forName("com.tensura_tno.client.race.PlayerSlimeRenderManager", false, CatalogVisuals.class.getClassLoader());
                    this.slimePredicate = type.getMethod("shouldRenderAsSlime", Player.class);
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

    /**
     * Identity checks: a new level or local player object drops every cached preview, since each
     * was built in the old level.
     */
    private void synchronizeContext(Minecraft minecraft) {
        if (this.level != minecraft.level || this.owner != minecraft.player) {
            close();
            this.level = minecraft.level;
            this.owner = minecraft.player;
        }
    }

    /**
     * Removes from the head, the least recently used entry, until MAX_PREVIEWS remain, releasing
     * each removed entity.
     */
    private void trim() {
        while (this.previews.size() > MAX_PREVIEWS) {
            var iterator = this.previews.entrySet().iterator();
            var removed = iterator.next().getValue();
            iterator.remove();
            if (removed.entity != null) release(removed.entity);
        }
    }

    /**
     * Preview players get every resolved forget call with their random UUID before being
     * discarded; errors at each step are swallowed so cleanup goes on.
     */
    private void release(LivingEntity entity) {
        if (entity instanceof PreviewPlayer) {
            resolveCleanup();
            for (var cleanup : this.optionalCleanup) {
                try {
                    cleanup.invoke(null, entity.getUUID());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
        }
        try {
            entity.discard();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Runs at most once; classes are loaded without initialization and those that lack
     * forget(UUID) are skipped.
     */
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

    /**
     * Also clears level and owner so the next render's synchronizeContext adopts the current
     * context.
     */
    public void close() {
        for (var preview : this.previews.values()) if (preview.entity != null) release(preview.entity);
        this.previews.clear();
        this.level = null;
        this.owner = null;
    }

    /**
     * Subtracts 9 from size to center the text vertically, clamped at zero for boxes smaller than
     * that.
     */
    private static void question(GuiGraphics graphics, int x, int y, int size) {
        graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("?"), x + size / 2, y + Math.max(0, (size - 9) / 2), 0xFFB7C4D5);
    }

    /**
     * Logged at debug level with only the error's toString.
     */
    private static void warn(String key, Throwable error) {
        FrameworkControl.LOG.debug("FrameworkControl preview {} unavailable: {}", key, error.toString());
    }

    /**
     * width and height give the drawn region and the texture width; textureHeight is the texture's
     * full height.
     */
    private record Icon(ResourceLocation texture, int width, int height, int textureHeight) {
    }

    /**
     * Cache entry: entity is null when nothing can be drawn, and failed, once set after a render
     * error, makes the entry draw "?".
     */
    private static final class Preview {
        private final LivingEntity entity;
        private boolean failed;

        private Preview(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * Fake remote player whose skin and model parts are read live from the appearance player, so
     * later changes there show without rebuilding. It never reports spectator.
     */
    private static final class PreviewPlayer extends RemotePlayer {
        private final AbstractClientPlayer appearance;
        private boolean hasPreviewRace;

        private PreviewPlayer(ClientLevel level, AbstractClientPlayer appearance) {
            super(level, profile(appearance));
            this.appearance = appearance;
        }

        /**
         * A fresh random UUID keeps it distinct from the real player in anything keyed by UUID,
         * such as the forget calls; name and properties are copied from the real profile.
         */
        private static GameProfile profile(AbstractClientPlayer appearance) {
            var profile = new GameProfile(UUID.randomUUID(), appearance.getGameProfile().getName());
            profile.getProperties().putAll(appearance.getGameProfile().getProperties());
            return profile;
        }

        @Override
        public PlayerSkin getSkin() {
            // appearance is still null while the superclass constructor runs, so calls made then
            // use the default.
            return this.appearance == null ? super.getSkin() : this.appearance.getSkin();
        }

        @Override
        public boolean isModelPartShown(PlayerModelPart part) {
            return this.appearance == null ? super.isModelPartShown(part) : this.appearance.isModelPartShown(part);
        }

        @Override
        public boolean isSpectator() {
            return false;
        }
    }
}
