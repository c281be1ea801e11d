/*
 * Builds and routes the association messages that let a device join the mesh. Nested classes fix
 * the opcode and byte offsets of each message, getUniqueId maps each packet to the id of the state
 * machine that handles it, and associateDevice builds and sends the first request. Authorisation
 * codes passed to associateDevice are kept per UUID hash in a concurrent map until removeAuthCode
 * clears them, and getAuthCode reports 0 when none is held. Outgoing packets go through the XOR
 * routine on a copy and incoming ones in place, and MTL adds or checks the MASPKEY HMAC around
 * these calls.
 */
package com.calterex.mesh;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * MASP protocol layer.
 */
final class MASP extends UpperProtocolLayer {
    /**
     * Header fields for all MASP packets
     */
    protected static final class HEADER {
        /**
         * The opcode is the first byte in both header layouts, so getUniqueId can read it at
         * offset 0 before it knows which layout applies.
         */
        public static final int OFFSET_OPCODE = 0;

        public static final int OFFSET_UUID_HASH = 1;

        public static final int UUID_HASH_LENGTH = 4;

        /**
         * Parameters start after the one-byte opcode and the four-byte hash, at offset 5, and
         * every class built on HEADER counts its offsets from here.
         */
        public static final int OFFSET_PARAMS = OFFSET_UUID_HASH + UUID_HASH_LENGTH;
    }

    /**
     * Header fields for MASP packets that carry no UUID hash
     */
    protected static final class HEADER_SPECIAL {
        public static final int OFFSET_OPCODE = 0;

        /**
         * Inquiry and device-id messages carry no hash, so their parameters begin right after the
         * opcode, at offset 1.
         */
        public static final int OFFSET_PARAMS = OFFSET_OPCODE + 1;
    }

    /**
     * Broadcast by an unassociated device at power up:
     *
     * DeviceID → Broadcast
     */
    protected static final class DEVICE_INQUIRY {
        /**
         * getUniqueId maps every packet with this opcode to id 0, so all inquiries share one state
         * machine.
         */
        public static final byte OPCODE = 0x00;

        /**
         * The MSN is the only parameter, at offset 1.
         */
        public static final int OFFSET_MSN = HEADER_SPECIAL.OFFSET_PARAMS;
    }

    /**
     * Reply to DEVICE_INQUIRY :
     *
     * DeviceID → Broadcast
     */
    protected static final class DEVICE_ID {
        public static final byte OPCODE = 0x01;

        /**
         * The full UUID fills offsets 1 to 16, and getUniqueId computes this packet's id from
         * those 16 bytes because no hash field exists.
         */
        public static final int OFFSET_UUID = HEADER_SPECIAL.OFFSET_PARAMS;

        public static final int UUID_LENGTH = 16;

        /**
         * The MSN follows the UUID at offset 17.
         */
        public static final int OFFSET_MSN = OFFSET_UUID + UUID_LENGTH;
    }

    /**
     * Sent to try to associate with a device. The UUID_H contained in the up/down header will identify
     * the device to associate with:
     *
     * Controller → UUID_H
     */
    protected static final class ASSOCIATION_REQUEST {
        public static final byte OPCODE = 0x02;

        /**
         * Offset 5 holds a flag that associateDevice sets to 1 when it was given a non-zero
         * authorisation code and to 0 otherwise.
         */
        public static final int OFFSET_AC_KNOWN = HEADER.OFFSET_PARAMS;

        public static final int AC_KNOWN_LENGTH = 1;

        /**
         * The eight algorithm bytes fill offsets 6 to 13 and are copied from SUPPORTED_ALGORITHMS.
         */
        public static final int OFFSET_ALGORITHMS = OFFSET_AC_KNOWN + AC_KNOWN_LENGTH;

        public static final int ALGORITHMS_LENGTH = 8;

        // supported algorithm values and supported features

        public static final int OFFSET_MSN = OFFSET_ALGORITHMS + ALGORITHMS_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The MSN sits at offset 14, so LENGTH is 15, the buffer size associateDevice allocates.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent instead of ASSOCIATION_REQUEST_AC the standard algorithm is not supported with the device:
     *
     * DeviceID → Controller
     */
    protected static final class ASSOCIATION_RESPONSE {
        public static final byte OPCODE = 0x03;

        public static final int OFFSET_ALGORITHM = HEADER.OFFSET_PARAMS;

        public static final int ALGORITHM_LENGTH = 1;

        public static final int OFFSET_MSN = OFFSET_ALGORITHM + ALGORITHM_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The algorithm byte is at 5 and the MSN at 6, giving 7 bytes in all.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to request the Public Key of the Device:
     *
     * Controller → UUID_H
     */
    protected static final class PUBLIC_KEY_REQUEST {
        public static final byte OPCODE = 0x04;

        public static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;

        public static final int PARTOF_LENGTH = 1;

        /**
         * The part index at 5 selects which eight-byte slice of the key this message carries, and
         * the slice fills offsets 6 to 13.
         */
        public static final int OFFSET_PUBLIC_KEY_PART = OFFSET_PARTOF + PARTOF_LENGTH;

        // 8 bytes are used for now
        public static final int PUBLIC_KEY_PART_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_PUBLIC_KEY_PART + PUBLIC_KEY_PART_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The MSN is at 14, so the message is 15 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to return the Public Key of the Device:
     *
     * DeviceID → Controller
     */
    protected static final class PUBLIC_KEY_RESPONSE {
        public static final byte OPCODE = 0x05;

        public static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;

        public static final int PARTOF_LENGTH = 1;

        public static final int OFFSET_PUBLIC_KEY_PART = OFFSET_PARTOF + PARTOF_LENGTH;

        // 8 bytes are used for now
        public static final int PUBLIC_KEY_PART_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_PUBLIC_KEY_PART + PUBLIC_KEY_PART_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * Same layout as the request: part index at 5, key bytes 6 to 13, MSN at 14, 15 bytes in
         * all.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to request a confirmation to the Device:
     *
     * Controller → UUID_H
     */
    protected static final class CONFIRM_REQUEST {
        public static final byte OPCODE = 0x06;

        public static final int OFFSET_CONFIRMATION = HEADER.OFFSET_PARAMS;

        public static final int CONFIRMATION_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_CONFIRMATION + CONFIRMATION_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The confirmation fills offsets 5 to 12, the MSN is at 13, and the message is 14 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to return a confirmation from the Device:
     *
     * DeviceID → Controller
     */
    protected static final class CONFIRM_RESPONSE {
        public static final byte OPCODE = 0x07;

        public static final int OFFSET_CONFIRMATION = HEADER.OFFSET_PARAMS;

        public static final int CONFIRMATION_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_CONFIRMATION + CONFIRMATION_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * Same layout as CONFIRM_REQUEST: confirmation at 5 to 12, MSN at 13, 14 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to request the Random Number of the Device:
     *
     * Controller → UUID_H
     */
    protected static final class RANDOM_REQUEST {
        public static final byte OPCODE = 0x08;

        public static final int OFFSET_RESPONSE = HEADER.OFFSET_PARAMS;

        public static final int RESPONSE_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_RESPONSE + RESPONSE_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The eight-byte value fills offsets 5 to 12, the MSN is at 13, and the message is 14
         * bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to return the Random Number of the Device:
     *
     * DeviceID → Controller
     */
    protected static final class RANDOM_RESPONSE {
        public static final byte OPCODE = 0x09;

        public static final int OFFSET_RESPONSE = HEADER.OFFSET_PARAMS;

        public static final int RESPONSE_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_RESPONSE + RESPONSE_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * Same layout as RANDOM_REQUEST: value at 5 to 12, MSN at 13, 14 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to send the real device UUID (UUID) in an encrypted form from the Controller :
     *
     * UUID_H → Controller
     */
    protected static final class ID_DISTRIBUTION {
        public static final byte OPCODE = 0x0A;

        public static final int OFFSET_ENC_DEVICE_ID = HEADER.OFFSET_PARAMS;

        public static final int ENC_DEVICE_ID_LENGTH = 2;

        public static final int OFFSET_MSN = OFFSET_ENC_DEVICE_ID + ENC_DEVICE_ID_LENGTH;

        public static final int MSN_LENGTH = 1;

        /**
         * The two-byte encrypted id is at 5 and 6 and the MSN at 7, giving 8 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent after valid encrypted device UUID is received.
     *
     * DeviceID → Broadcast
     */
    protected static final class ID_ACK {
        public static final byte OPCODE = 0x0B;

        public static final int OFFSET_MSN = HEADER.OFFSET_PARAMS;

        public static final int MSN_LENGTH = 1;

        /**
         * Only the MSN follows the header, at 5, so the message is 6 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + MSN_LENGTH;
    }

    /**
     * Sent to distribute Keys to device from the Controller
     */
    protected static final class KEY_DISTRIBUTION {
        public static final byte OPCODE = 0x0C;

        public static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;

        public static final int PARTOF_LENGTH = 1;

        public static final int OFFSET_KEY = OFFSET_PARTOF + PARTOF_LENGTH;

        public static final int KEY_LENGTH = 8;

        public static final int OFFSET_MSN = OFFSET_KEY + KEY_LENGTH;

        /**
         * Part index at 5, key bytes 6 to 13 and the one-byte MSN at 14 give 15 bytes; the 1
         * stands for the MSN length.
         */
        public static final int LENGTH = OFFSET_MSN + 1;
    }

    /**
     * Sent from the device to ack keys.
     *
     * DeviceID → Controller
     */
    protected static final class KEY_ACK {
        public static final byte OPCODE = 0x0D;

        public static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;

        public static final int PARTOF_LENGTH = 1;

        public static final int OFFSET_MSN = OFFSET_PARTOF + PARTOF_LENGTH;

        /**
         * Part index at 5 and the MSN at 6 give 7 bytes.
         */
        public static final int LENGTH = OFFSET_MSN + 1;
    }

    // supported algorithm: standard algorithm is used as default
    static final byte[] SUPPORTED_ALGORITHMS = {0, 0, 0, 0, 0, 0, 0, 0x01};

    static final byte[] networkIv = new byte[8];

    /**
     * Keyed by UUID hash. The concurrent map makes the check-and-insert in associateDevice atomic,
     * so two threads cannot both register a code for one hash.
     */
    private ConcurrentHashMap<Integer, Long> authCodes = new ConcurrentHashMap<Integer, Long>();

    MASP(MTL mtlLayer, Handler handler) {
        super(mtlLayer, handler, false);
    }

    /**
     * Creates the MASP state machine for one id and gives it the shared handler and the MTL layer.
     */
    protected StateMachine getStateMachineInstance(int id) {
        return new MaspStateMachine(id, mLocalHandler, mtlLayer);
    }

    /**
     * Transmit and receive use the same rule, because apart from inquiry and device-id every MASP
     * message carries the device's UUID hash at the same place, so a request and its reply yield
     * one id.
     */
    @Override
    protected int getUniqueTxId(Packet packet) {
        return getUniqueId(packet);
    }

    @Override
    protected int getUniqueRxId(Packet packet) {
        return getUniqueId(packet);
    }

    /**
     * Picks the id from the opcode: inquiries all get 0, a device-id message gets a value computed
     * from its full UUID, and every other message uses the hash stored in its header.
     */
    private int getUniqueId(Packet packet) {
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == DEVICE_INQUIRY.OPCODE) {
            return 0;
        } else if (packet.getByteField(HEADER.OFFSET_OPCODE) == DEVICE_ID.OPCODE) {
            byte[] uuid = packet.getArrayField(DEVICE_ID.OFFSET_UUID, DEVICE_ID.UUID_LENGTH, false);
            // DEVICE_ID has no hash field, so its id is computed from the 16 UUID bytes at offsets
            // 1 to 16.
            return MeshSecurity.hashUUID(uuid, true);
        } else {
            // Any other opcode is identified by the four hash bytes at offsets 1 to 4.
            return packet.getIntField(HEADER.OFFSET_UUID_HASH, HEADER.UUID_HASH_LENGTH, false);
        }
    }

    /**
     * Starts MASP association with device. It is different from MCP association as device has to
     * authorize the association unlike in MCP where device's UUID is public so device does not have
     * to authorize associating with it.
     * 
     * @param uuidHash Hash of device's UUID.
     * @param acCode Number that ties the state machine used in the association process to a specific
     *            device
     * @throws AssociationFailedException if association is already in progress with device that has
     *             the same uuidHash
     */
    protected void associateDevice(int uuidHash, long acCode) throws AssociationFailedException {
        // The buffer is ASSOCIATION_REQUEST.LENGTH, 15 bytes, and its hash goes into bytes 1 to 4
        // below.
        Packet assRequestPacket = new Packet(Packet.ProtocolId.MASP,
                ASSOCIATION_REQUEST.LENGTH);
        assRequestPacket.putField(ASSOCIATION_REQUEST.OPCODE, HEADER.OFFSET_OPCODE);
        assRequestPacket.putField(uuidHash, HEADER.OFFSET_UUID_HASH, HEADER.UUID_HASH_LENGTH, true);
        // A code of 0 means no code: nothing is stored, the flag byte is 0, and getAuthCode later
        // returns 0 for this hash.
        if (acCode != 0) {
            // This will fail if an association is already in progress with this uuidHash
            Long key = authCodes.putIfAbsent(uuidHash, acCode);
            if (key != null) {
                // The exception is thrown before the packet is sent, so a refused request never
                // reaches the mesh.
                throw new AssociationFailedException("Association already in progress with "
                        + "a device with the same authorisation code");
            }
            assRequestPacket.putField((byte) 0x01, ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
        } else {
            assRequestPacket.putField((byte) 0x00, ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
        }
        // All eight SUPPORTED_ALGORITHMS bytes are copied to offsets 6 to 13.
        assRequestPacket.putField(SUPPORTED_ALGORITHMS, 0, ASSOCIATION_REQUEST.OFFSET_ALGORITHMS,
                ASSOCIATION_REQUEST.ALGORITHMS_LENGTH, true);
        // The MSN of this first message is written as 0.
        assRequestPacket.putField((byte) 0x00, ASSOCIATION_REQUEST.OFFSET_MSN);
        sendPacket(assRequestPacket, 3);
    }

    /**
     * Get the authorization code.
     *
     * @param deviceUuidHash Device id.
     * @return The device's authorization code.
     */
    protected long getAuthCode(int deviceUuidHash) {
        Long authCode = authCodes.get(deviceUuidHash);
        // An absent entry gives 0, the same value associateDevice treats as no code, so callers
        // cannot tell a missing entry from a zero code.
        if (authCode == null) {
            return 0;
        }
        return authCode;
    }

    /**
     * Frees the hash so associateDevice can register a new code for it; removing a hash that is
     * not present does nothing.
     */
    protected void removeAuthCode(int deviceUuidHash) {
        authCodes.remove(deviceUuidHash);
    }

    /**
     * The key used for encryption of MASP packets.
     */
    private static final byte[] XOR_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * An index past the end of XOR_KEY reuses its last byte, so input of any length is handled;
     * byte 30, for example, uses key byte 24. XORing twice with the same bytes restores the input,
     * which is why encryption and decryption share this routine.
     */
    private void xorBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ XOR_KEY[Math.min(i, XOR_KEY.length - 1)]);
        }
    }

    @Override
    protected byte[] encryptPacket(byte[] packet) {
        // Works on a copy, so the raw data of the caller's Packet is left as it was.
        byte[] encPacket = new byte[packet.length];
        System.arraycopy(packet, 0, encPacket, 0, encPacket.length);
        xorBytes(encPacket);
        return encPacket;
    }

    @Override
    protected void decryptPacket(byte[] packet) {
        // Changes the array in place; MTL then wraps that same array in a new Packet.
        xorBytes(packet);
    }
}
