// Stand-in implementation of org.bukkit.block.data.type.NoteBlock (default: PIANO, note 0, not powered).
package standin;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.data.type.NoteBlock;

public class NoteBlockDataImpl extends BlockDataImpl implements NoteBlock {
    private Instrument instrument = Instrument.PIANO;
    private Note note = new Note(0);
    private boolean powered;

    public NoteBlockDataImpl() {
        super(Material.NOTE_BLOCK);
    }

    @Override
    public Instrument getInstrument() {
        return instrument;
    }

    @Override
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    @Override
    public Note getNote() {
        return note;
    }

    @Override
    public void setNote(Note note) {
        this.note = note;
    }

    @Override
    public boolean isPowered() {
        return powered;
    }

    @Override
    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
