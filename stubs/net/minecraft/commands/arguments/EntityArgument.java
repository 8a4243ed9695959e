// Stand-in for the game's EntityArgument, for the host stand-in in stubs/: not the game.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One word naming players: @a all, @p the nearest to the source, @s the source's player, or a name. */
public class EntityArgument implements ArgumentType<String> {
    /** players */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** getPlayers: the matching players, empty when none match */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) {
        // No match gives an empty list here; the game's getPlayers throws a syntax error instead.
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> players = source.m_81372_().players;
        Entity self = source.m_81373_();
        return switch (selector) {
            case "@a" -> List.copyOf(players);
            case "@s" -> self instanceof ServerPlayer player ? List.of(player) : List.of();
            case "@p" -> {
                Vec3 from = self != null ? self.position() : new Vec3(0, 0, 0);
                yield players.stream().min(Comparator.comparingDouble(player -> distanceSq(player.position(), from))).stream().toList();
            }
            default -> players.stream().filter(player -> player.getName().equals(selector)).toList();
        };
    }

    private static double distanceSq(Vec3 a, Vec3 b) {
        Vec3 offset = a.m_82520_(-b.f_82479_, -b.f_82480_, -b.f_82481_);
        return offset.m_82526_(offset);
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
