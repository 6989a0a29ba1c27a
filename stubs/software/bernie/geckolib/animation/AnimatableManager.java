// Stand-in for GeckoLib's AnimatableManager: counts the animation controllers an animatable registers.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    private final ControllerRegistrar registrar = new ControllerRegistrar();

    public ControllerRegistrar registrar() {
        return registrar;
    }

    public static class ControllerRegistrar {
        private int controllers;

        public ControllerRegistrar add(Object controller) {
            controllers++;
            return this;
        }
    }
}
