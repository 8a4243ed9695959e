// Stand-in for the game's ServerLevel, for the host stand-in in stubs/: not the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The server's one level, with its players. */
public class ServerLevel extends Level {
    public final List<ServerPlayer> players = new ArrayList<>();

    /** addFreshEntity: adds it and sends its spawn packet to every player */
    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        for (ServerPlayer player : players) {
            // Every player gets the packet whatever their distance, unlike the game, which sends
            // it only to players tracking the entity.
            player.f_8906_.f_9742_.send(entity.m_5654_());
        }
        return true;
    }
}
