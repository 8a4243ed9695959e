// Stand-in for the game's Component, for the host stand-in in stubs/: not the game.
package net.minecraft.network.chat;

/** Chat text. */
public class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /** literal */
    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
