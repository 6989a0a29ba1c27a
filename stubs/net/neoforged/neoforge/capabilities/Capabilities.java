// Stand-in for NeoForge's Capabilities: only the FE energy storage capability.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {
    private Capabilities() {}

    public static final class EnergyStorage {
        /**
         * Only BLOCK exists here, while NeoForge also defines ENTITY and ITEM energy capabilities.
         */
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                new BlockCapability<>(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() {}
    }
}
