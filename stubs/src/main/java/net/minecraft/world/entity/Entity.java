// Stand-in for the host (Minecraft): an entity with position, rotation, motion, passengers, tags, synched data and attachments.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean noPhysics;
    public float fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int invulnerableTime;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private boolean onGround;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean shiftKeyDown;
    @Nullable private RemovalReason removalReason;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private Pose pose = Pose.STANDING;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only the subclass's entries are defined; Minecraft's Entity first defines its own shared
        // flags, air supply, custom name and similar entries, which this stub keeps as plain
        // fields or leaves out.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockY() { return blockPosition.getY(); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public final void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    /**
     * Moves on either side and leaves passengers behind; in Minecraft this acts only in a server
     * level and carries passengers along.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        return changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING)) != null;
    }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setRot(yRot, xRot); }
    public double lerpTargetX() { return getX(); }
    public double lerpTargetY() { return getY(); }
    public double lerpTargetZ() { return getZ(); }

    // Moves the entity into another level: a copy for plain entities, the entity itself for players.
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved() || !(level instanceof ServerLevel)) return null;
        ServerLevel to = transition.newLevel();
        Vec3 pos = transition.pos();
        if (to == level) {
            moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            return this;
        }
        Entity copy = type.create(to);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        // Passengers only dismount here, and the transition's post-transition callback never runs;
        // Minecraft moves passengers across with the entity and calls that callback.
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        return copy;
    }
    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        load(tag);
        attachments.putAll(other.attachments);
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360.0F); setXRot(xRot % 360.0F); }
    /**
     * Returns the body yaw; Minecraft's base Entity returns 0 here, and only LivingEntity tracks a
     * separate head yaw.
     */
    public float getYHeadRot() { return yRot; }
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0);
        double g = -yRot * (Math.PI / 180.0);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) {
        double x = Mth.lerp(partial, xo, getX()), y = Mth.lerp(partial, yo, getY()) + getEyeHeight(), z = Mth.lerp(partial, zo, getZ());
        return new Vec3(x, y, z);
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        Vec3 to = from.add(getViewVector(partial).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    /**
     * Adds the offset with no collision, so movement never updates onGround, the collision flags
     * or fallDistance; Minecraft's move resolves collisions and sets them.
     */
    public void move(MoverType type, Vec3 by) {
        setPos(getX() + by.x, getY() + by.y, getZ() + by.z);
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isPushedByFluid() { return true; }

    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(getPose()); setPos(getX(), getY(), getZ()); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public void tick() { baseTick(); }
    /**
     * Here baseTick itself records the old position and counts tickCount; in Minecraft the level
     * does both before calling tick, and baseTick also handles fire, fluids and portals.
     */
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        tickCount++;
    }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }
    public void unsetRemoved() { removalReason = null; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    /**
     * Returns true for any damage the entity is not invulnerable to, while Minecraft's base
     * Entity.hurt returns false in both cases.
     */
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source); }
    public boolean isInvulnerableTo(DamageSource source) {
        // Only the out-of-world key lifts invulnerability here, where Minecraft checks the
        // bypasses-invulnerability tag; fire immunity and fall-immune entity types are not applied
        // either.
        return isRemoved() || invulnerable && !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !source.isCreativePlayer();
    }
    public boolean fireImmune() { return type.fireImmune(); }

    public boolean isPickable() { return false; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isPushable() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }
    /**
     * Always false, with no invisibility flag; Minecraft reads it from the synched shared flags.
     * isAlliedTo likewise ignores teams here.
     */
    public boolean isInvisible() { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    /**
     * A fixed 64-block limit; Minecraft scales the limit by bounding box size and view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0; }

    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    @Override public void sendSystemMessage(Component message) {}
    protected int getPermissionLevel() { return 0; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level instanceof ServerLevel sl ? sl : null,
                getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }


    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) { all.add(p); p.getIndirectPassengers().forEach(all::add); }
        return all;
    }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        // Only riding oneself is refused; Minecraft also walks the vehicle chain and refuses a
        // vehicle already riding this entity.
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // Seats each rider at the top of the vehicle's box without checking it is a passenger;
        // Minecraft uses riding and attachment points.
        callback.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }
    public boolean shouldRiderSit() { return true; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    @Nullable @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    @Nullable public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
    @Nullable @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
    @Nullable public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
    @Nullable @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return (T) attachments.get(type); }
    @Nullable public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return getExistingDataOrNull(type.get()); }
    public <T> Optional<T> getExistingData(AttachmentType<T> type) { return Optional.ofNullable(getExistingDataOrNull(type)); }
    public <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }

    // Copies attachments from another entity: all of them, or on death only those marked copyOnDeath.
    public void copyAttachmentsFrom(Entity other, boolean death) {
        other.attachments.forEach((type, value) -> { if (!death || type.copyOnDeath()) attachments.put(type, value); });
    }

    @SuppressWarnings("unchecked")
    private <T> void saveAttachment(CompoundTag out, AttachmentType<T> type, Object value) {
        ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (id != null && type.shouldSerialize((T) value)) type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result().ifPresent(t -> out.put(id.toString(), t));
    }

    private <T> void loadAttachment(AttachmentType<T> type, Tag tag) {
        type.codec().parse(NbtOps.INSTANCE, tag).result().ifPresent(v -> attachments.put(type, v));
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and motion go into separate keys here; Minecraft stores them as the lists Pos
        // and Motion, with rotation in Rotation.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("NoGravity", noGravity);
        tag.putUUID("UUID", uuid);
        CompoundTag tagList = new CompoundTag();
        // Tags are saved as a compound of true flags; Minecraft writes a list of strings under
        // Tags.
        for (String t : tags) tagList.putBoolean(t, true);
        tag.put("Tags", tagList);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> saveAttachment(saved, type, value));
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setOldPosAndRot();
        deltaMovement = new Vec3(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        yRot = tag.getFloat("YRot");
        xRot = tag.getFloat("XRot");
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        tags.addAll(tag.getCompound("Tags").getAllKeys());
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.isSerializable()) loadAttachment(type, saved.get(key));
        }
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    /**
     * Only three of Minecraft's reasons exist; the unload reasons, one of which saves, are absent,
     * so a removed entity never reports shouldBeSaved true.
     */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
