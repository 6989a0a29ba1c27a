// Stand-in for Minecraft's ResourceKey: an id inside a named registry.
package net.minecraft.resources;

/**
 * Minecraft interns keys and compares them by identity; here create makes a new key on each call
 * and equals compares the two locations.
 */
public final class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
        return new ResourceKey<>(registry, location);
    }

    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registry; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
