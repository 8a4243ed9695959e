// Stand-in for the game's CommandSourceStack, for the host stand-in in stubs/: not the game.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player, or the server console (no entity). Its messages are printed. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String name;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, String name, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return server.getLevel();
    }

    /** getEntity, null for the console */
    public Entity m_81373_() {
        return entity;
    }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        System.out.println("[" + name + "] ERROR " + message.getString());
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        m_243053_(message.get());
    }
}
