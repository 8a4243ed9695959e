// Stand-in for the game's Vec3Argument, for the host stand-in in stubs/: not the game.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three numbers: x y z. */
public class Vec3Argument implements ArgumentType<Vec3> {
    /** vec3 */
    public static Vec3Argument m_120841_() {
        return new Vec3Argument();
    }

    /** getVec3 */
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Vec3.class);
    }

    @Override
    public Vec3 parse(StringReader reader) throws CommandSyntaxException {
        // Plain numbers only; the game's argument also accepts ~ relative and ^ local coordinates,
        // resolved against the source.
        double x = reader.readDouble();
        skipSpace(reader);
        double y = reader.readDouble();
        skipSpace(reader);
        return new Vec3(x, y, reader.readDouble());
    }

    private static void skipSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        }
        reader.skip();
    }
}
