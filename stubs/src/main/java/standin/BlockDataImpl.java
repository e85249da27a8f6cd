// Stand-in implementation of org.bukkit.block.data.BlockData: plain data of a material without state.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDataImpl implements BlockData {
    private final Material material;

    public BlockDataImpl(Material material) {
        this.material = material;
    }

    /** The default data of a material (NOTE_BLOCK gets NoteBlock data). */
    public static BlockDataImpl createDefault(Material material) {
        return material == Material.NOTE_BLOCK ? new NoteBlockDataImpl() : new BlockDataImpl(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockDataImpl clone() {
        try {
            return (BlockDataImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
