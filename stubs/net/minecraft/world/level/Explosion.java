// Stand-in for Minecraft's Explosion: the stand-in game has no explosions; only named by Block.wasExploded.
package net.minecraft.world.level;

public class Explosion {
}
