// Stand-in for NeoForge's BlockCapability: here a block entity offers a capability by implementing its type.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public record BlockCapability<T, C>(ResourceLocation name, Class<T> type) {
}
