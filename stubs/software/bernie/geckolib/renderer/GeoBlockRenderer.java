// Stand-in for GeckoLib's GeoBlockRenderer: loads the model's geometry and texture and records the model drawn.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import standin.FrameRecord;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    private final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    /**
     * Unlike GeckoLib's, this render ignores partialTick and draws nothing: it checks both assets
     * exist on the classpath, then records model, texture and position.
     */
    @Override
    public void render(T animatable, float partialTick) {
        ResourceLocation geo = requireAsset(model.getModelResource(animatable));
        ResourceLocation texture = requireAsset(model.getTextureResource(animatable));
        BlockPos pos = animatable.getBlockPos();
        FrameRecord.addModel(geo + " (" + texture + ") at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }

    private static ResourceLocation requireAsset(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        if (GeoBlockRenderer.class.getClassLoader().getResource(path) == null) {
            throw new IllegalStateException("Unable to find resource: " + id);
        }
        return id;
    }
}
