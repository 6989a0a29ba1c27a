// Stand-in for GeckoLib's DefaultedBlockGeoModel: geo/block/<name>.geo.json and textures/block/<name>.png.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;

    /**
     * No animation path is built, unlike GeckoLib, which also expects
     * animations/block/<name>.animation.json.
     */
    public DefaultedBlockGeoModel(ResourceLocation assetSubpath) {
        this.model = ResourceLocation.fromNamespaceAndPath(assetSubpath.getNamespace(), "geo/block/" + assetSubpath.getPath() + ".geo.json");
        this.texture = ResourceLocation.fromNamespaceAndPath(assetSubpath.getNamespace(), "textures/block/" + assetSubpath.getPath() + ".png");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }
}
