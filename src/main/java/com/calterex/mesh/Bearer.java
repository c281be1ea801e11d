/*
 * Abstract link between the transport and a bridge device. Subclasses implement connecting,
 * closing, shutdown and sending, while received packets flow up through queueOnTransport to the
 * MTL given at construction.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Base of the bearers that carry MTL packets to and from the mesh.
 */
abstract class Bearer {

    /**
     * The layer that received packets are handed up to.
     */
    private final MTL upperLayer;

    Bearer(MTL upperLayer) {
        this.upperLayer = upperLayer;
    }

    /**
     * Connects to the device that bridges this bearer to the mesh.
     *
     * @param context The Android context.
     * @param bridgeDevice The bridge device.
     */
    abstract void connect(Context context, BluetoothDevice bridgeDevice);

    /**
     * Closes the connection to the bridge.
     */
    abstract void closeConnection();

    /**
     * Releases what the bearer holds.
     */
    abstract void shutdown();

    /**
     * Sends an MTL packet to the mesh.
     *
     * @param packet The whole MTL packet.
     */
    abstract void sendPacket(byte[] packet);

    /**
     * Hands a packet received from the mesh up to the transport.
     *
     * @param packet The received packet.
     */
    void queueOnTransport(Packet packet) {
        // processPacket is called directly, so the transport handles the packet on whatever thread
        // the subclass calls this from.
        upperLayer.processPacket(packet);
    }
}
