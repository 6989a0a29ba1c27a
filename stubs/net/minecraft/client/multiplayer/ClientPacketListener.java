// Stand-in for Minecraft's ClientPacketListener: sends payloads to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final IPayloadContext serverContext;

    public ClientPacketListener(IPayloadContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * This stub hands the payload to NetworkRegistry.deliver instead of a network connection.
     */
    public void send(CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, false, serverContext);
    }
}
