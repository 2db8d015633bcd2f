// Stand-in for the host (Minecraft): a level as blocks see it (read, write, sounds, events).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;

public interface LevelAccessor extends LevelReader, LevelWriter {
    long getGameTime();

    long getDayTime();

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    void gameEvent(Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos, GameEvent.Context context);

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, net.minecraft.world.phys.Vec3.atCenterOf(pos), new GameEvent.Context(entity, null));
    }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, net.minecraft.world.phys.Vec3.atCenterOf(pos), context);
    }


}
