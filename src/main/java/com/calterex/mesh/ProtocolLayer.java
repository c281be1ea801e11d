package com.calterex.mesh;

/**
 * A layer of the mesh stack that takes packets handed up to it from the layer below.
 */
abstract class ProtocolLayer {

    /**
     * Processes a packet received from the layer below.
     *
     * @param packet The received packet.
     */
    abstract void processPacket(Packet packet);
}
