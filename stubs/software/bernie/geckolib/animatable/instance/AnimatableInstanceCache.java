// Stand-in for GeckoLib's AnimatableInstanceCache: the animation state of one animatable.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

public class AnimatableInstanceCache {
    private final AnimatableManager manager = new AnimatableManager();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        animatable.registerControllers(manager.registrar());
    }
}
