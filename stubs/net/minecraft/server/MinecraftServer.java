// Stand-in for the game's MinecraftServer, for the host stand-in in stubs/: not the game.
package net.minecraft.server;

import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** A server for one world folder: its level and its commands. */
public class MinecraftServer {
    private final Path worldFolder;
    /**
     * There is only one level in this stub, unlike the game's server, which holds one level per
     * dimension.
     */
    private final ServerLevel level = new ServerLevel();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** getWorldPath: the resource's path in the world folder */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.getId());
    }

    public Path getWorldFolder() {
        return worldFolder;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }
}
