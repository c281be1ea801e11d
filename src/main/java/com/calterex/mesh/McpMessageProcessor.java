/*
 * Maps MCP response events to client messages. Each processor is registered under an event key in
 * a static table and given an ordered list of fields through chained addField calls. processEvent
 * later looks up the key that McpStateMachine.getEvent computes, reads the fields from the packet
 * into a Bundle, adds the source address and posts the result with the processor's messageId as
 * what.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The table of MCP responses that are decoded into a message for the client. Each processor
 * reads the fields of one response into a Bundle.
 */
final class McpMessageProcessor {

    enum FieldType { BYTE, INT, LONG, BOOLEAN }

    /**
     * Shared by every processor and keyed by event; registering the same event again replaces the
     * earlier processor.
     */
    private static final SparseArray<McpMessageProcessor> processors = new SparseArray<McpMessageProcessor>();

    private final short messageId;

    private final ArrayList<Field> fields = new ArrayList<Field>();

    private McpMessageProcessor(short messageId) {
        this.messageId = messageId;
    }

    /**
     * Registers a processor for the responses with this opcode.
     */
    static McpMessageProcessor newProcessor(byte opcode, short messageId) {
        return register(opcode & 0xFF, messageId);
    }

    /**
     * Registers a processor for the responses with this opcode and sub code.
     */
    static McpMessageProcessor newProcessor(byte opcode, byte subCode, short messageId) {
        // Masking keeps a negative byte from sign-extending. Opcode 0x12 with sub code 0x34 gives
        // key 0x1234, and a sub code of (byte) 0xF0 gives 0x12F0 rather than a negative key.
        return register(((opcode & 0xFF) << 8) | (subCode & 0xFF), messageId);
    }

    private static McpMessageProcessor register(int event, short messageId) {
        McpMessageProcessor processor = new McpMessageProcessor(messageId);
        processors.put(event, processor);
        return processor;
    }

    /**
     * Returns this so that calls can be chained. Fields are decoded in the order they were added.
     */
    McpMessageProcessor addField(FieldType type, int offset, int length, String key) {
        fields.add(new Field(type, offset, length, key));
        return this;
    }

    /**
     * Decodes a response and sends it to the handler.
     *
     * @param event The event of the packet: its opcode, or (opcode << 8) | sub code.
     * @param handler The handler to send the decoded message to.
     * @param packet The response.
     * @return true if a processor handled the event.
     */
    static boolean processEvent(int event, Handler handler, Packet packet) {
        McpMessageProcessor processor = processors.get(event);
        if (processor == null) {
            return false;
        }

        Bundle data = new Bundle();
        for (Field field : processor.fields) {
            // BYTE and BOOLEAN read one byte and ignore length, and BOOLEAN is true for any
            // nonzero byte. INT and LONG read length bytes, least significant first.
            switch (field.type) {
            case BYTE:
                data.putByte(field.key, packet.getByteField(field.offset));
                break;
            case INT:
                data.putInt(field.key, packet.getIntField(field.offset, field.length, true));
                break;
            case LONG:
                data.putLong(field.key, packet.getLongField(field.offset, field.length, true));
                break;
            case BOOLEAN:
                data.putBoolean(field.key, packet.getByteField(field.offset) != 0);
                break;
            }
        }
        // This is put after the fields, so it replaces any field stored under the same key. Its
        // value is the packet's source address, read least significant byte first.
        data.putInt(UpperProtocolLayer.KEY_DEVICE_ID,
                packet.getIntField(MCP.HEADER.OFFSET_SRC_ADDR, MCP.HEADER.SRC_ADDR_LENGTH, true));

        Message msg = Message.obtain(handler, processor.messageId);
        msg.setData(data);
        msg.sendToTarget();
        return true;
    }

    private static final class Field {
        final FieldType type;
        final int offset;
        final int length;
        final String key;

        Field(FieldType type, int offset, int length, String key) {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.key = key;
        }
    }
}
