// Stand-in for Forge's MinecraftForge, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** the game bus */
    public static final IEventBus EVENT_BUS = new EventBus();
}
