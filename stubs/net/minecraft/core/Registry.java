// Stand-in for Minecraft's Registry: ids to values, filled during the loader's registration events.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();

    public Registry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        // Only a duplicate id throws; the game's registry also rejects one value under two ids and
        // refuses writes once it is frozen.
        if (byId.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : byId.entrySet()) {
            if (e.getValue() == value) {
                return e.getKey();
            }
        }
        return null;
    }
}
