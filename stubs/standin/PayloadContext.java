// The stand-in game's payload context: the receiving player and the receiving side's main-thread queue.
package standin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

record PayloadContext(Supplier<? extends Player> receiver, Executor mainThread) implements IPayloadContext {
    @Override
    public Player player() {
        return receiver.get();
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, mainThread);
    }
}
