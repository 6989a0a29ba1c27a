// Stand-in for NeoForge's RenderLevelStageEvent: posted once per stage of each frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;

    /**
     * Only stage and camera are carried, while NeoForge's event also gives the pose stack,
     * matrices and partial tick.
     */
    public RenderLevelStageEvent(Stage stage, Camera camera) {
        this.stage = stage;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public static final class Stage {
        public static final Stage AFTER_SOLID_BLOCKS = new Stage();
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();
        public static final Stage AFTER_LEVEL = new Stage();

        private Stage() {}
    }
}
