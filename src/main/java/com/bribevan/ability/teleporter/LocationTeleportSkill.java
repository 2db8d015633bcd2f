/*
 * Lets a player save named positions and later teleport back to one, taking along their mounts,
 * riders and eligible creatures nearby. Client GUI messages reach the context, which adds, removes
 * or teleports to an entry in the player's LocationData and resends the list to the client after a
 * change. A teleport checks dimension, exp and CP through LocationTeleportRules and looks for a
 * safe landing spot near the saved position. Only then does it record companions and riding links
 * and spend CP. It moves the player, then each companion at its old offset, restores the mounts,
 * grants exp and sets the cooldown.
 */
package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.network.DataSync;
import com.bribevan.registry.ModSounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocationTeleportSkill extends Skill {

	/**
	 * Channel names the client sends; onClientMessage ignores any other channel.
	 */
	public static final String CHANNEL_ADD = "add";
	public static final String CHANNEL_REMOVE = "remove";
	public static final String CHANNEL_TELEPORT = "teleport";

	/**
	 * Payload keys: the name is read for add, the index for remove and teleport.
	 */
	public static final String NAME_KEY = "name";
	public static final String INDEX_KEY = "index";

	/**
	 * Prefix of every translation key used for refusal messages.
	 */
	private static final String LANG = "bribevan.gui.location_teleport.";

	public LocationTeleportSkill(Properties props) {
		super(props);
	}

	@Override
	public SkillContext createContext(ServerPlayer player) {
		return new LocationContext(player, this);
	}

	/**
	 * Compares coordinates only, so a location in another dimension still gets a distance from the
	 * player's current position.
	 */
	public static double distance(Player player, LocationData.SavedLocation location) {
		return player.position().distanceTo(location.pos());
	}

	public static boolean crossesDimension(Player player, LocationData.SavedLocation location) {
		return !player.level().dimension().equals(location.dimension());
	}

	/**
	 * Same cost formula the teleport charges, computed from the player's current position.
	 */
	public static float cpCost(float exp, Player player, LocationData.SavedLocation location) {
		return LocationTeleportRules.cpCost(exp, distance(player, location),
				crossesDimension(player, location));
	}

	/** The translation key describing why a teleport is refused, or {@code null} for "go". */
	@Nullable
	public static String problemKey(LocationTeleportRules.Problem problem) {
		// deny accepts the null from NONE and then plays only the refusal sound.
		return switch (problem) {
			case NONE -> null;
			case MISSING_DIMENSION -> LANG + "err_missing_dimension";
			case CROSS_DIMENSION_EXP -> LANG + "err_exp";
			case CP -> LANG + "err_cp";
		};
	}

	/**
	 * First safe landing spot for {@code entity} arriving at {@code feet}, trying each search offset in turn.
	 */
	public static Optional<Vec3> findDestination(ServerLevel level, Entity entity, Vec3 feet) {
		// Only x and z are checked, before any chunk is loaded.
		if (!level.getWorldBorder().isWithinBounds(feet.x, feet.z)) {
			return Optional.empty();        // outside the world border
		}
		// The chunks are loaded first because the validation below reads blocks at each offset
		// position.
		loadChunksAround(level, feet, 7.0);
		// Offsets are tried in the order searchOffsets returns them and the first valid spot wins,
		// so that order sets the preference.
		for (int[] offset : LocationTeleportRules.searchOffsets()) {
			Optional<Vec3> spot = SafeTeleport.validate(level, entity,
					feet.add(offset[0], offset[1], offset[2]));
			if (spot.isPresent()) {
				return spot;
			}
		}
		return Optional.empty();
	}

	/** Loads every chunk within {@code radius} blocks of {@code center} so the placement checks can read them. */
	private static void loadChunksAround(ServerLevel level, Vec3 center, double radius) {
		// Example: center.x = 20.5 and radius 7 give blocks 13 and 27, which are sections 0 and 1,
		// so two chunk columns are loaded on x.
		int minX = SectionPos.blockToSectionCoord(Math.floor(center.x - radius));
		int maxX = SectionPos.blockToSectionCoord(Math.floor(center.x + radius));
		int minZ = SectionPos.blockToSectionCoord(Math.floor(center.z - radius));
		int maxZ = SectionPos.blockToSectionCoord(Math.floor(center.z + radius));
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				// Called only to bring the chunk in; the returned chunk is discarded.
				level.getChunk(x, z);
			}
		}
	}

	/**
	 * What comes along: the player's whole vehicle chain and everything riding it, plus every living thing
	 * close enough to the player, as long as each one may be carried.
	 */
	public static List<Entity> companions(ServerPlayer player) {
		// A LinkedHashSet keeps discovery order and drops an entity seen twice.
		Set<Entity> riding = new LinkedHashSet<>();
		Entity root = player.getRootVehicle();
		// When the player rides nothing, the root vehicle is the player itself and is not added.
		if (root != player) {
			riding.add(root);
		}
		for (Entity passenger : root.getIndirectPassengers()) {
			riding.add(passenger);
		}
		// A mounted player is among the root's indirect passengers and must not carry itself.
		riding.remove(player);
		Set<Entity> out = new LinkedHashSet<>();
		for (Entity entity : riding) {
			// riding = true lets the rules treat members of the mount chain differently from
			// bystanders.
			if (canCarry(player, entity, true)) {
				out.add(entity);
			}
		}

		// The inflated box is a coarse query; the distanceTo filter then trims it to 5 blocks.
		double r = 5.0;
		for (LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(r),
				e -> e != player && e.isAlive() && e.distanceTo(player) <= r)) {
			// An entity already accepted as a rider is not duplicated by the set. One refused as a
			// rider can still be accepted here under the non-riding rule.
			if (canCarry(player, entity, false)) {
				out.add(entity);
			}
		}
		return new ArrayList<>(out);
	}

	/**
	 * Reduces the entity to plain flags for the rules. Ownership counts only when the owner UUID
	 * equals the player's, and a leash only when this player holds it.
	 */
	private static boolean canCarry(ServerPlayer player, Entity entity, boolean riding) {
		return LocationTeleportRules.canCarry(
				entity instanceof Player,
				entity instanceof Enemy,
				entity instanceof OwnableEntity o && player.getUUID().equals(o.getOwnerUUID()),
				entity instanceof Leashable l && l.isLeashed() && l.getLeashHolder() == player,
				riding,
				entity.getBbWidth(), entity.getBbHeight());
	}

	public static final class LocationContext extends SkillContext {

		LocationContext(ServerPlayer player, LocationTeleportSkill skill) {
			super(player, skill);
		}

		@Override
		protected void onKeyUp() {
			// Nothing to execute on release: the GUI messages drive everything.
		}

		@Override
		protected void onClientMessage(String channel, CompoundTag data) {
			// A missing key reads as "" or 0, so a message without an index targets entry 0.
			switch (channel) {
				case CHANNEL_ADD -> add(data.getString(NAME_KEY));
				case CHANNEL_REMOVE -> remove(data.getInt(INDEX_KEY));
				case CHANNEL_TELEPORT -> teleport(data.getInt(INDEX_KEY));
				default -> {
				}
			}
		}

		public void add(String rawName) {
			ServerPlayer player = getPlayer();
			LocationData data = LocationData.get(player);
			// A full list is refused before the name is sanitised or anything is stored.
			if (data.isFull()) {
				deny(LANG + "err_full");
				return;
			}
			data.add(new LocationData.SavedLocation(LocationTeleportRules.sanitizeName(rawName),
					player.level().dimension(), player.position()));
			DataSync.sendLocations(player);
		}

		public void remove(int index) {
			ServerPlayer player = getPlayer();
			// The list is resent only when remove reports a change, so a bad index sends nothing.
			if (LocationData.get(player).remove(index)) {
				DataSync.sendLocations(player);
			}
		}

		public void teleport(int index) {
			ServerPlayer player = getPlayer();
			Optional<LocationData.SavedLocation> found = LocationData.get(player).get(index);
			// These cases return silently, with no refusal sound.
			if (found.isEmpty() || !player.isAlive() || CooldownData.get(player).isInCooldown(getSkill().getId())) {
				return;
			}
			LocationData.SavedLocation location = found.get();
			float exp = getSkillExp();
			// getLevel gives null when the dimension isn't loaded on this server, which check
			// reports as MISSING_DIMENSION.
			ServerLevel target = player.server.getLevel(location.dimension());
			boolean cross = LocationTeleportSkill.crossesDimension(player, location);
			double distance = LocationTeleportSkill.distance(player, location);
			// The cost comes from the pre-teleport distance and is used both for the check and for
			// the later consume.
			float cp = LocationTeleportRules.cpCost(exp, distance, cross);

			// canConsume only tests affordability; CP is spent after a landing spot is found, so a
			// blocked destination costs nothing.
			LocationTeleportRules.Problem problem = LocationTeleportRules.check(
					target != null, cross, exp, canConsume(LocationTeleportRules.overload(), cp));
			if (problem != LocationTeleportRules.Problem.NONE) {
				deny(LocationTeleportSkill.problemKey(problem));
				return;
			}

			// Search for a free landing spot near the saved position.
			Optional<Vec3> dest = LocationTeleportSkill.findDestination(target, player, location.pos());
			if (dest.isEmpty()) {
				deny(LANG + "err_blocked");
				return;
			}

			// Collect companions and riding state before anything moves.
			List<Entity> companions = LocationTeleportSkill.companions(player);
			Entity vehicle = player.getVehicle();
			// A snapshot, because the live passenger list can change once the player moves.
			List<Entity> passengers = List.copyOf(player.getPassengers());
			// Consume can still refuse here, and that is reported as a CP error.
			if (!consume(LocationTeleportRules.overload(), cp)) {
				deny(LANG + "err_cp");
				return;
			}

			Vec3 from = player.position();
			ServerLevel origin = player.serverLevel();
			// A null player argument makes the sound play for everyone nearby, the caster
			// included.
			origin.playSound(null, from.x, from.y, from.z, ModSounds.TP.get(), SoundSource.PLAYERS,
					0.4F, 1.0F);

			// Offset of each companion from the player's position before leaving.
			Map<Entity, Vec3> offsets = new IdentityHashMap<>();
			for (Entity companion : companions) {
				// Example: companion at (10, 64, 5) and player at (8, 64, 5) give offset (2, 0,
				// 0), tried at (102, 70, 100) if the player lands at (100, 70, 100).
				offsets.put(companion, companion.position().subtract(from));
			}
			if (!SafeTeleport.teleport(player, target, dest.get())) {
				// Teleport failed: the CP is already spent.
				terminate();
				return;
			}

			Vec3 arrived = dest.get();
			Map<Entity, Entity> moved = new IdentityHashMap<>();
			for (Entity companion : companions) {
				// The returned entity may be a different object from the one passed in, so mounts
				// are restored through this map rather than the originals.
				Entity result = moveCompanion(companion, target, arrived, offsets.get(companion));
				if (result != null) {
					moved.put(companion, result);
				}
			}
			// Restore riding: the player remounts the moved vehicle, then moved passengers remount the player.
			Entity newVehicle = vehicle == null ? null : moved.get(vehicle);
			// Remounting needs both in the same level; a companion placed elsewhere is left
			// unmounted.
			if (newVehicle != null && newVehicle.level() == player.level()) {
				player.startRiding(newVehicle, true);
			}
			for (Entity passenger : passengers) {
				Entity newPassenger = moved.get(passenger);
				if (newPassenger != null && newPassenger.level() == player.level()) {
					newPassenger.startRiding(player, true);
				}
			}

			target.playSound(null, arrived.x, arrived.y, arrived.z, ModSounds.TP.get(), SoundSource.PLAYERS,
					0.4F, 1.0F);
			// Exp comes from the distance measured before leaving, and the cooldown from the exp
			// before this gain.
			addSkillExp(LocationTeleportRules.expGain(distance));
			setCooldown(LocationTeleportRules.cooldown(exp));
			terminate();
		}

		/** Same offset in the same frame, so the group arrives in the formation it had. */
		@Nullable
		private static Entity moveCompanion(Entity companion, ServerLevel level, Vec3 playerFeet, Vec3 offset) {
			// A companion that died since collection is skipped.
			if (!companion.isAlive()) {
				return null;
			}
			// Try the kept offset first, then the player's own spot; if neither is safe the companion stays
			// behind.
			Optional<Vec3> spot = SafeTeleport.validate(level, companion, playerFeet.add(offset));
			if (spot.isEmpty()) {
				spot = SafeTeleport.validate(level, companion, playerFeet);
			}
			// If teleportEntity returns null, Optional.map yields empty and the companion counts
			// as not moved.
			return spot.map(pos -> SafeTeleport.teleportEntity(companion, level, pos)).orElse(null);
		}

		private void deny(@Nullable String key) {
			ServerPlayer player = getPlayer();
			if (key != null) {
				player.displayClientMessage(Component.translatable(key), true);
			}
			player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
		}
	}
}
