// Stand-in for Forge's NetworkDirection, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.network;

/**
 * Forge also has the two login directions.
 */
public enum NetworkDirection {
    PLAY_TO_CLIENT,
    PLAY_TO_SERVER
}
