// Stand-in for the host (Minecraft): the synched data value kinds the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class EntityDataSerializers {
    /**
     * Each kind here is an empty marker that reads and writes nothing, whereas the host's kinds
     * carry a codec for the packet buffer.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Direction> DIRECTION = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
