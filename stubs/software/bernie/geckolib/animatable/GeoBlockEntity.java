// Stand-in for GeckoLib's GeoBlockEntity: a block entity drawn by a GeoBlockRenderer.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
