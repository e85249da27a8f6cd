// Stand-in for the Bukkit API (org.bukkit.block.data.type.NoteBlock): note block state (instrument, note, powered).
package org.bukkit.block.data.type;

import org.bukkit.Instrument;
import org.bukkit.Note;
import org.bukkit.block.data.Powerable;

public interface NoteBlock extends Powerable {
    Instrument getInstrument();

    void setInstrument(Instrument instrument);

    Note getNote();

    void setNote(Note note);
}
