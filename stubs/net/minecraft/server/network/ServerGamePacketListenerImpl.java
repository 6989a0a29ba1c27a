// Stand-in for Minecraft's ServerGamePacketListenerImpl: sends payloads to the player's client.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final IPayloadContext clientContext;

    public ServerGamePacketListenerImpl(IPayloadContext clientContext) {
        this.clientContext = clientContext;
    }

    /**
     * This stub hands the payload to NetworkRegistry.deliver instead of the player's connection.
     */
    public void send(CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, true, clientContext);
    }
}
