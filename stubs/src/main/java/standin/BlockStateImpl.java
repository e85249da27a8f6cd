// Stand-in implementation of org.bukkit.block.BlockState: a snapshot of a block's data.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Offers only getBlock and getType of Bukkit's BlockState.
 */
public final class BlockStateImpl implements BlockState {
    private final Block block;
    private final BlockDataImpl data;

    public BlockStateImpl(Block block, BlockDataImpl data) {
        this.block = block;
        this.data = data;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }
}
