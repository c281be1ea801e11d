package com.calterex.mesh;

/**
 * Defines the constants for light control messaging and sends light
 * control messages to devices with a light control model.
 */
public final class LightModel {

    private MCP mcpLayer = null;

    /**
     * Model number for the light model.
     */
    public static final int MODEL_NUMBER = 0x14;

    // Messages sent to the device.
    protected static final class SET_LEVEL_NO_ACK {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 0;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_LEVEL = 9;
        public static final int LENGTH = 10;
    };
    protected static final class SET_LEVEL {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 1;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_LEVEL = 9;
        public static final int OFFSET_TID = 10;
        public static final int LENGTH = 11;
    };
    /**
     * The duration takes two bytes at offsets 13 and 14, so LENGTH is 15.
     */
    protected static final class SET_RGB_NO_ACK {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 2;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_LEVEL = 9;
        public static final int OFFSET_R = 10;
        public static final int OFFSET_G = 11;
        public static final int OFFSET_B = 12;
        public static final int OFFSET_DURATION = 13;
        public static final int LENGTH = 15;
    };
    protected static final class SET_RGB {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 3;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_LEVEL = 9;
        public static final int OFFSET_R = 10;
        public static final int OFFSET_G = 11;
        public static final int OFFSET_B = 12;
        public static final int OFFSET_DURATION = 13;
        public static final int OFFSET_TID = 15;
        public static final int LENGTH = 16;
    };
    /**
     * Duration takes offsets 11 and 12, sustain 13 and 14, decay 15 and 16, giving LENGTH 17.
     */
    protected static final class SET_POWER_LEVEL_NO_ACK {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 4;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_POWER = 9;
        public static final int OFFSET_LEVEL = 10;
        public static final int OFFSET_DURATION = 11;
        public static final int OFFSET_SUSTAIN = 13;
        public static final int OFFSET_DECAY = 15;
        public static final int LENGTH = 17;
    };
    protected static final class SET_POWER_LEVEL {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 5;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_POWER = 9;
        public static final int OFFSET_LEVEL = 10;
        public static final int OFFSET_DURATION = 11;
        public static final int OFFSET_SUSTAIN = 13;
        public static final int OFFSET_DECAY = 15;
        public static final int OFFSET_TID = 17;
        public static final int LENGTH = 18;
    };
    /**
     * Colour temperature uses offsets 9 and 10 and duration 11 and 12. The transaction id at 13
     * makes LENGTH 14.
     */
    protected static final class SET_COLOR_TEMP
    {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 6;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_COLOR_TEMP = 9;
        public static final int OFFSET_DURATION = 11;
        public static final int OFFSET_TID = 13;
        public static final int LENGTH = 14;
    }
    protected static final class GET_STATE {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 7;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_TID = 9;
        public static final int LENGTH = 10;
    };

    // Messages received from the device.
    protected static final class STATE {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 8;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_POWER = 9;
        public static final int OFFSET_LEVEL = 10;
        public static final int OFFSET_R = 11;
        public static final int OFFSET_G = 12;
        public static final int OFFSET_B = 13;
        public static final int OFFSET_COLOR_TEMP = 14;
        public static final int OFFSET_SUPPORTS = 16;
        public static final int OFFSET_TID = 17;
        public static final int LENGTH = 18;
    };
    /**
     * Same layout as STATE without the transaction id, so LENGTH is one byte shorter.
     */
    protected static final class STATE_NO_ACK {
        public static final byte OPCODE = (byte)0x8a;
        public static final byte SUB_CODE = 9;
        public static final int OFFSET_SUB_CODE = 8;
        public static final int OFFSET_POWER = 9;
        public static final int OFFSET_LEVEL = 10;
        public static final int OFFSET_R = 11;
        public static final int OFFSET_G = 12;
        public static final int OFFSET_B = 13;
        public static final int OFFSET_COLOR_TEMP = 14;
        public static final int OFFSET_SUPPORTS = 16;
        public static final int LENGTH = 17;
    };

    /**
     * Creates an instance of the Light Model class. Requires the MCP layer.
     *
     * @param mcp
     * The MCP layer.
     */
    LightModel(final MCP mcp) {
        this.mcpLayer = mcp;
    }

    // Client methods
    /**
     * Requests that the specified device sets the colour of the light
     * without acknowledgement and with no duration.
     *
     * @param r - colour intensity of red
     *
     * @param g - colour intensity of green
     *
     * @param b - colour intensity of blue
     *
     * @param deviceId
     * The ID of the device to set
     */
    public void setRgb(
    		byte r,
    		byte g,
    		byte b,
    		int deviceId) {

        // Create the packet data.
        final Packet packet = mcpLayer.makeMcpPacket(
            SET_RGB_NO_ACK.LENGTH,
            SET_RGB_NO_ACK.OPCODE,
            MCP.LOCAL_ADDR,
            deviceId);

        packet.putField(SET_RGB_NO_ACK.SUB_CODE,
            SET_RGB_NO_ACK.OFFSET_SUB_CODE);

        // The level byte is always sent as 0 by this method.
        byte level = (byte)0x00;

        packet.putField(
        		level,
        		SET_RGB_NO_ACK.OFFSET_LEVEL);

        packet.putField(
        		r,
        		SET_RGB_NO_ACK.OFFSET_R);

        packet.putField(
        		g,
        		SET_RGB_NO_ACK.OFFSET_G);

        packet.putField(
        		b,
        		SET_RGB_NO_ACK.OFFSET_B);

        // Duration 0 written as a two-byte field, so the colour change is requested with no fade.
        packet.putField(
        		0,
        		SET_RGB_NO_ACK.OFFSET_DURATION,
        		2, true);

        mcpLayer.sendPacket(packet,0);
    }

    /**
     * Requests that the specified device sets the colour temperature of the light.
     *
     * @param temperature in kelvin
     *
     * @param duration in ms
     *
     * @param deviceId
     * The ID of the device to set
     */
    public void setColorTemperature(
            int temperature,
            int duration,
            int deviceId) {

        // Create the packet data.
        final Packet packet = mcpLayer.makeMcpPacket(
        		SET_COLOR_TEMP.LENGTH,
                SET_COLOR_TEMP.OPCODE,
                MCP.LOCAL_ADDR,
                deviceId);

        packet.putField(SET_COLOR_TEMP.SUB_CODE,
        		SET_COLOR_TEMP.OFFSET_SUB_CODE);

        // Temperature is written into two bytes.
        packet.putField(
        		temperature,
        		SET_COLOR_TEMP.OFFSET_COLOR_TEMP,
        		2, true);

        packet.putField(
                duration,
                SET_COLOR_TEMP.OFFSET_DURATION,
                2, true);

        // A fresh transaction id is taken for every message sent.
        packet.putField(
        		mcpLayer.getNextTid(),
        		SET_COLOR_TEMP.OFFSET_TID);

        this.mcpLayer.sendPacket(packet, 0);
    }

    /**
     * Requests the state of the light model of the specified device.
     *
     * @param index
     * Not used
     *
     * @param deviceId
     * The ID of the device to query
     */
    public void requestState(byte index,
            int deviceId) {

        // Create the packet data.
        final Packet packet = mcpLayer
                .makeMcpPacket(GET_STATE.LENGTH, GET_STATE.OPCODE,
                        MCP.LOCAL_ADDR, deviceId);
        packet.putField(GET_STATE.SUB_CODE, GET_STATE.OFFSET_SUB_CODE);
        packet.putField(mcpLayer.getNextTid(), GET_STATE.OFFSET_TID);

        // Send the single response packet.
        mcpLayer.sendPacketSingleResponse(packet, STATE.OPCODE, STATE.SUB_CODE);
    }
}
