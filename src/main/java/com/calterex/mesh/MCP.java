/*
 * Handles mesh control packets. It builds the eight-byte header (24-bit sequence number, source,
 * destination, opcode), hands out device addresses, sequence numbers and transaction ids from
 * atomic counters, and picks the state machine id for each packet. A static block registers
 * McpMessageProcessor decoders that name fields at fixed byte offsets for selected opcodes. On
 * receipt MTL calls isSqnValid, which tracks the last sequence number per source to drop repeats
 * and large jumps, and then decryptPacket; on send MTL calls encryptPacket, both using the key
 * stored under NETKEY.
 */
package com.calterex.mesh;

import android.os.Handler;
import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MCP protocol layer.
 */
final class MCP extends UpperProtocolLayer {
    @SuppressWarnings("unused")
    private static final String TAG = "Mesh:MCP";
    /* Broadcast Address base values */
    protected static final int GROUP_ADDR_BASE = 0x0000;

    /**
     * Device addresses start at 0x8000, which is also LOCAL_ADDR; lastAddress starts there, so the
     * first getNextDeviceId returns 0x8001.
     */
    protected static final int DEVICE_ADDR_BASE = 0x8000;

    /**
     * The broadcast address equals the group base, 0, and isSqnValid applies no check to packets
     * whose source is 0.
     */
    protected static final int BROADCAST_ADDR = GROUP_ADDR_BASE;

    protected static final int LOCAL_ADDR = DEVICE_ADDR_BASE;

    static final byte OPCODE_TYPE_MASK = (byte) 0x80;

    /**
     * The largest forward step, 512, that isSqnValid accepts between two packets from one source.
     */
    static final int MAX_SQN_INCREMENT = 0x200;

    /**
     * The largest value that fits the three-byte sequence field, used by isSqnValid to compute
     * steps across a rollover.
     */
    static final long MAX_SQN = 0xFFFFFF;

    static final long SQN_OVERFLOW_MASK = 0xFF000000L;

    static final int MAX_TTL = 0xFF;

    /**
     * These matchers will try to match a command by its opcode. The single param will be matched by
     * their type id, if defined, or any type otherwise.
     */
    static {

        // MCP_DEVICEAUTHRESP
        McpMessageProcessor.newProcessor((byte) 10, (short) 0xCA).addField(
                McpMessageProcessor.FieldType.LONG, 8, 8, "UUIDHASH64");

        // MCP_LATESTDEVICEINFO
        McpMessageProcessor.newProcessor((byte) 12, (short) 0xD2)
                .addField(McpMessageProcessor.FieldType.BYTE, 8, 1,
                        "DEVICEINFO").addField(McpMessageProcessor.FieldType.LONG,
                        9, 8, "DEVICEINFORMATION");

        // MCP_LATESTGROUPINFO
        McpMessageProcessor.newProcessor((byte) 14, (short) 0xCC).addField(
                McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO").addField(
                McpMessageProcessor.FieldType.BYTE, 9, 1, "NUMGROUPIDS");

        // MCP_LATESTGROUP
        McpMessageProcessor.newProcessor((byte) 17, (short) 0xCD).addField(
                McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO").addField(McpMessageProcessor.FieldType.BYTE,
                9, 1, "GROUPINDEX").addField(McpMessageProcessor.FieldType.INT,
                11, 2, "GROUPID");

        // MCP_LATESTPARAMETER
        McpMessageProcessor.newProcessor((byte) 0x81, (byte) 0x02, (short) 0xCE)
                .addField(McpMessageProcessor.FieldType.INT, 9, 2,
                        "RELAYACTIVE");

        // MCP_LATESTBEARERFIRMWAREVERSION
        McpMessageProcessor.newProcessor((byte) 121, (short) 0xCF)
                .addField(McpMessageProcessor.FieldType.INT,
                        8, 2,
                        "FWVERMAJ").addField(McpMessageProcessor.FieldType.INT,
                        10, 2,
                        "FWVERMIN");

        // MCP_LATESTMODELSTATE - ONOFF
        McpMessageProcessor.newProcessor((byte) 0x89,
                (byte) 5, (short) 0xD1).addField(McpMessageProcessor.FieldType.BYTE,
                9, 1, "POWERSTATE");

        // MCP_LATESTMODELSTATE - LIGHTCONTROL
        McpMessageProcessor.newProcessor(LightModel.STATE.OPCODE,
                LightModel.STATE.SUB_CODE, (short) 0xD0).addField(McpMessageProcessor.FieldType.BYTE,
                LightModel.STATE.OFFSET_POWER, 1, "POWERSTATE")
                .addField(McpMessageProcessor.FieldType.BYTE, LightModel.STATE.OFFSET_LEVEL, 1,
                        "LEVEL").addField(McpMessageProcessor.FieldType.BYTE, LightModel.STATE.OFFSET_R, 1,
                        "RED").addField(McpMessageProcessor.FieldType.BYTE, LightModel.STATE.OFFSET_G, 1,
                        "GREEN").addField(McpMessageProcessor.FieldType.BYTE, LightModel.STATE.OFFSET_B, 1,
                        "BLUE").addField(McpMessageProcessor.FieldType.INT, LightModel.STATE.OFFSET_COLOR_TEMP, 2,
                        "COLORTEMP").addField(
                        McpMessageProcessor.FieldType.BYTE,
                        LightModel.STATE.OFFSET_SUPPORTS, 1, "SUPPORTS");

        // MCP_LATESTMODELSTATE - DEVICEPINGRSP
        McpMessageProcessor.newProcessor((byte) 0x82,
                (byte) 1, (short) 0xD3).addField(McpMessageProcessor.FieldType.INT,
                9, 4, "PINGAB").addField(McpMessageProcessor.FieldType.BYTE,
                13, 1, "PINGTTL").addField(McpMessageProcessor.FieldType.BYTE,
                14, 1, "PINGRSSI");

        // MCP_LATESTMODELSTATE - MOTIONSENSOR
        McpMessageProcessor.newProcessor((byte) 0x84,
                (byte) 1, (short) 0xD4).addField(McpMessageProcessor.FieldType.BOOLEAN,
                9, 1, "ATTRACTATT");
    }

    static final class HEADER {
        public static final int OFFSET_SQN = 0;

        public static final int SQN_LENGTH = 3;

        public static final int OFFSET_SRC_ADDR = OFFSET_SQN + SQN_LENGTH;

        public static final int SRC_ADDR_LENGTH = 2;

        public static final int OFFSET_DST_ADDR = OFFSET_SRC_ADDR + SRC_ADDR_LENGTH;

        public static final int DST_ADDR_LENGTH = 2;

        public static final int OFFSET_OPCODE = OFFSET_DST_ADDR + DST_ADDR_LENGTH;

        public static final int OPCODE_LENGTH = 1;

        public static final int OFFSET_PARAMS = OFFSET_OPCODE + OPCODE_LENGTH;

        /**
         * Sequence number at 0 to 2, source at 3 and 4, destination at 5 and 6, opcode at 7 and
         * parameters from 8, so the header is 8 bytes long, the same as MIN_PACKET_SIZE.
         */
        public static final int LENGTH = OFFSET_PARAMS;
    }

    /**
     * Holds the last address handed out, not the next one; incrementAndGet makes concurrent
     * callers get distinct addresses.
     */
    private AtomicInteger lastAddress = new AtomicInteger(LOCAL_ADDR);

    private AtomicInteger nextSequence;

    private AtomicInteger nextTid;

    /**
     * The last accepted sequence number for each source address. The map itself is not
     * synchronized; its shown caller, isSqnValid, runs inside MTL's synchronized processPacket.
     */
    private SparseArray<Long> receivedSqns = new SparseArray<Long>();

    MCP(MTL mtlLayer, Handler handler) {
        super(mtlLayer, handler, true);
        // The starting sequence number is random and masked to 24 bits, so it lies between 0 and
        // 0xFFFFFF.
        nextSequence = new AtomicInteger(new SecureRandom().nextInt() & 0x00FFFFFF);
        nextTid = new AtomicInteger();
    }

    protected StateMachine getStateMachineInstance(int id) {
        return new McpStateMachine(id, mLocalHandler, mtlLayer);
    }

    @Override
    protected int getUniqueTxId(Packet packet) {
        // A special id takes precedence; 0 means none, so a special id that happens to be 0 also
        // falls back to the destination address.
        int uniqueId = getSpecialId(packet);
        if (uniqueId != 0) {
            return uniqueId;
        }
        // Messages not involved in association process have device address as UID
        return packet.getIntField(HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
    }

    @Override
    protected int getUniqueRxId(Packet packet) {
        int uniqueId = getSpecialId(packet);
        if (uniqueId != 0) {
            return uniqueId;
        }
        // Receive uses the source address, so a reply from device X gets the same id as a request
        // sent to X.
        return packet.getIntField(HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
    }

    /**
     * Generate next device ID.
     *
     * @return Generated device ID.
     */
    int getNextDeviceId() {
        // The counter is incremented before it is returned; after setNextDeviceId(0x8010) this
        // returns 0x8010.
        return lastAddress.incrementAndGet();
    }

    /**
     * Set the ID that the next call to getNextDeviceId returns.
     *
     * @param id The ID to set.
     */
    void setNextDeviceId(int id) {
        // Stores id - 1 because getNextDeviceId increments before returning.
        lastAddress.set(id - 1);
    }

    /**
     * Generate next sequence number.
     *
     * @return Generated sequence number.
     */
    long getNextSequenceNo() {
        // Only the low 24 bits are used, so 0xFFFFFF is followed by 0, the rollover isSqnValid
        // accepts. The int counter wrapping at 2^31 does not break this sequence, since 2^32 is a
        // multiple of 2^24.
        return nextSequence.incrementAndGet() & 0xFFFFFF;
    }

    /**
     * Generate next transaction identifier.
     *
     * @return Generated transaction idenfier.
     */
    byte getNextTid() {
        // Wraps to 0 after 255, and the first value returned is 1.
        return (byte) (nextTid.incrementAndGet() & 0xFF);
    }

    /**
     * <pre>
     *          SQN[3]
     *             |       SRC[2]
     *             |           |       DST[2]
     *             |           |           |   OPCODE[1]  PARAMS[n]
     *             |           |           |         |       |
     * </pre>
     *
     */
    Packet makeMcpPacket(int length, byte opcode, int sourceId, int destinationId) {
        // length must include the eight header bytes, and the caller fills the parameters from
        // OFFSET_PARAMS. Each call uses up a sequence number even if the packet is never sent.
        Packet packet = new Packet(Packet.ProtocolId.MCP, length);
        packet.putField(getNextSequenceNo(), HEADER.OFFSET_SQN, HEADER.SQN_LENGTH, true);
        packet.putField(sourceId, HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        packet.putField(destinationId, HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
        packet.putField(opcode, HEADER.OFFSET_OPCODE);
        return packet;
    }

    private int getSpecialId(Packet packet) {
        // Long.SIZE / 16 is 64 / 16 = 4, half of an eight-byte value.
        final int SKIP_HALF_LONG = Long.SIZE / 16;

        // These packets are identified by the second half of the 8-byte value at the start
        // of their parameters instead of by an address.
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == 10) {
            // For opcode 10 the id is read from the parameter bytes after the first four, starting
            // at offset 8 + 4 = 12.
            return packet.getIntField(HEADER.OFFSET_PARAMS + SKIP_HALF_LONG,
                    Utils.BYTES_IN_LONG - SKIP_HALF_LONG, false);
        } else if (packet.getByteField(HEADER.OFFSET_OPCODE) == 5) {
            return packet.getIntField(HEADER.OFFSET_PARAMS + SKIP_HALF_LONG,
                    Utils.BYTES_IN_LONG - SKIP_HALF_LONG, false);
        }
        // 0 tells both callers to fall back to an address.
        return 0;
    }

    static final byte[] networkIv = new byte[8];

    @Override
    protected byte[] encryptPacket(byte[] packet) throws CryptoFailedException {
        // The key is looked up on every call, so a key later stored under NETKEY applies from the
        // next packet.
        byte[] key = MeshSecurity.getHmacKey("NETKEY");
        return AesCtrMcp.encryptMCP(packet, key);
    }

    @Override
    protected void decryptPacket(byte[] packet) throws CryptoFailedException {
        byte[] key = MeshSecurity.getHmacKey("NETKEY");

        byte[] decrypted = AesCtrMcp.decryptMCP(packet, key);
        // The result is copied back into the caller's array because MTL keeps using that same
        // message array after this call.
        System.arraycopy(decrypted, 0, packet, 0, packet.length);

    }

    /**
     * Equal to HEADER.LENGTH, so a shorter message cannot hold a full header.
     */
    static final int MIN_PACKET_SIZE = 8;

    boolean isSqnValid(byte[] packet) {

        // The sequence number is the first three bytes of the message, and the source address is
        // the next two.
        long newSequence = Utils.extractLongField(packet, HEADER.OFFSET_SQN, HEADER.SQN_LENGTH,
                true);
        int sourceId = Utils.extractIntField(packet, HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH,
                true);
        // Messages with source 0 are accepted without a check and their sequence numbers are never
        // recorded.
        if (sourceId == 0) {
            return true;
        }

        Long previousVal = receivedSqns.get(sourceId);
        if (previousVal != null) {
            long previousSequence = previousVal.longValue();
            // Accepted steps are 1 to 512. For example, previous 100 and new 105 give 5 and pass,
            // while an equal number gives 0 and fails, so a repeated packet is dropped.
            long diff = newSequence - previousSequence;

            // This catches a rollover
            if (diff < 0) {
                // A negative difference is treated as a wrap past MAX_SQN: previous 0xFFFFFE and
                // new 0x000001 give (0xFFFFFF - 0xFFFFFE) + 1 + 1 = 3, which is accepted.
                diff = (MCP.MAX_SQN - previousSequence) + newSequence + 1;
            }

            if (diff <= MCP.MAX_SQN_INCREMENT && diff >= 1) {
                receivedSqns.put(sourceId, newSequence);
                return true;
            } else {
                // A rejected number leaves the stored value unchanged, so later packets are still
                // measured from the last accepted one.
                return false;
            }
        } else {
            // The first packet seen from a source is accepted whatever its number, and that number
            // starts the window.
            receivedSqns.put(sourceId, newSequence);
            return true;
        }
    }

}
