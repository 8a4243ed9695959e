// Stand-in for Forge's Event, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.eventbus.api;

/** Something a bus posts to its listeners. */
public class Event {
}
