// Stand-in for Forge's RegisterEvent, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus when registries take their values. */
public class RegisterEvent extends Event {
}
