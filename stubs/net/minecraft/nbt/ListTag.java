// Stand-in for the game's ListTag, for the host stand-in in stubs/: not the game.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    /** getString: the string at i, or "" */
    public String m_128778_(int i) {
        // A non-string element gives "" in this stub, unlike the game, which gives the element's
        // text form.
        return i < size() && get(i) instanceof StringTag string ? string.value() : "";
    }

    @Override
    public byte getId() {
        return 9;
    }
}
