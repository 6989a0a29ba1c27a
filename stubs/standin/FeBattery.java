// Stand-in for another mod's FE device (standin:fe_battery): a block entity that stores FE up to a fixed capacity.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class FeBattery extends BlockEntity implements IEnergyStorage {
    public static final int CAPACITY = 100_000;
    public static final Block BLOCK = new BatteryBlock();
    public static final BlockEntityType<FeBattery> TYPE = BlockEntityType.Builder.of(FeBattery::new, BLOCK).build(null);

    private int stored;

    public FeBattery(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int accepted = Math.max(0, Math.min(CAPACITY - stored, toReceive));
        if (!simulate) {
            stored += accepted;
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        int taken = Math.max(0, Math.min(stored, toExtract));
        if (!simulate) {
            stored -= taken;
        }
        return taken;
    }

    @Override
    public int getEnergyStored() {
        return stored;
    }

    @Override
    public int getMaxEnergyStored() {
        return CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    private static class BatteryBlock extends Block implements EntityBlock {
        BatteryBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new FeBattery(pos, state);
        }
    }
}
