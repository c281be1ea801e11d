package com.calterex.mesh;

/**
 * The action a TransactionState runs when the event it is registered for is received.
 */
abstract class StateAction {

    /**
     * Processes a received packet.
     *
     * @param packet The received packet.
     * @return The packet to send in reply, or null if there is none.
     */
    public abstract Packet process(Packet packet);
}
