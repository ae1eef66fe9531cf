// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a plain body with id, uuid, level, position, rotation, tags and NBT save/load.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps only plain fields: there is no synced data, motion, passengers or level callbacks, so
 * removal just records the reason and ticking does nothing.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    private boolean silent, noGravity, invisible, customNameVisible;
    /**
     * Box size is fixed at 0.6 by 1.8 for every type, and refreshDimensions leaves it unchanged,
     * unlike Minecraft, which takes it from the entity type.
     */
    private float bbWidth = 0.6F, bbHeight = 1.8F;
    private RemovalReason removalReason;
    private boolean invulnerable, shiftKeyDown;
    public int invulnerableTime;
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }
    public void moveTo(Vec3 pos) { setPos(pos); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void refreshDimensions() {}
    public final float getBbWidth() { return bbWidth; }
    public final float getBbHeight() { return bbHeight; }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isRemoved() { return removalReason != null; }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isAlive() { return !isRemoved(); }

    /**
     * A new DamageSources is made on each call, where Minecraft returns the level's shared one.
     */
    public DamageSources damageSources() { return new DamageSources(level.registryAccess()); }
    /**
     * Reports a hit whenever the invulnerable flag is clear and changes nothing; Minecraft's base
     * Entity always returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return !invulnerable; }

    public Stream<Entity> getSelfAndPassengers() { return Stream.of(this); }

    public void tick() {}

    public String getEncodeId() {
        return type.canSerialize() ? String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)) : null;
    }

    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null || removalReason != null && !removalReason.shouldSave()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    /**
     * Writes only position, rotation, invulnerability, UUID and tags, leaving out fields Minecraft
     * saves such as Motion, Fire, Air and OnGround.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        for (double d : new double[] {position.x, position.y, position.z}) pos.add(DoubleTag.valueOf(d));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(number(pos, 0), number(pos, 1), number(pos, 2));
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) { yRot = (float) number(rotation, 0); xRot = (float) number(rotation, 1); }
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        for (Tag t : tag.getList("Tags", Tag.TAG_STRING)) tags.add(t.getAsString());
        readAdditionalSaveData(tag);
    }

    private static double number(ListTag list, int index) { return ((NumericTag) list.get(index)).getAsDouble(); }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public String toString() { return getClass().getSimpleName() + "[" + uuid + "]"; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
