/*
 * Runs one MCP transaction on the StateMachine base, starting in STATE_NONE. It turns received
 * packets into the event keys that McpMessageProcessor registers, and it renumbers the packets it
 * resends.
 */
package com.calterex.mesh;

import android.os.Handler;

/**
 * The state machine of one MCP transaction with a device.
 */
final class McpStateMachine extends StateMachine {

    /**
     * The initial state has no actions, so a packet that arrives unasked ends its transaction.
     */
    private final TransactionState none = new TransactionState("MCP:NONE");

    McpStateMachine(int id, Handler handler, MTL transport) {
        super(STATE_NONE, id, handler, transport);
        // The initial id passed to super is registered here, so the machine has a state for the id
        // it starts in.
        addTransactionState(STATE_NONE, none);
    }

    /**
     * @return The opcode, or for opcodes of the typed kind (opcode << 8) | sub code.
     */
    @Override
    protected int getEvent(Packet packet) {
        byte opcode = packet.getByteField(MCP.HEADER.OFFSET_OPCODE);
        if ((opcode & MCP.OPCODE_TYPE_MASK) != 0) {
            // For a typed opcode the first parameter byte is the sub code, which gives the same
            // key that the two-byte newProcessor overload builds.
            return ((opcode & 0xFF) << 8) | (packet.getByteField(MCP.HEADER.OFFSET_PARAMS) & 0xFF);
        }
        return opcode & 0xFF;
    }

    /**
     * Gives the packet a new sequence number, so that the retransmission passes the receiver's
     * replay check.
     */
    @Override
    protected void modifyPacketForResend(Packet packet) {
        packet.putField(getTransport().getMCP().getNextSequenceNo(), MCP.HEADER.OFFSET_SQN,
                MCP.HEADER.SQN_LENGTH, true);
    }
}
