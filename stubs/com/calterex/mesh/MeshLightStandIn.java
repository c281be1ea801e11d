/*
 * Stand-in for a mesh light, which can't be had here. It is a plain stand-in, not a model of any
 * light's firmware: attached to the bridge stand-in, it announces itself, plays the device side of
 * the MASP association (its own P-192 key pair and random, using the project's MeshSecurity,
 * Packet and Utils where they do the same work), and then keeps a light state that MCP packets
 * for its address change or ask for.
 */
package com.calterex.mesh;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

public final class MeshLightStandIn {

    /** The algorithms it can answer an association request with. */
    public static final byte P192 = 1;
    public static final byte P256 = 3;

    private static final int HMAC_SIZE = MTL.HMAC_SIZE;
    private static final int KEY_SIZE = 24;
    private static final byte SUPPORTS = 0x03;

    private static final SecureRandom random = new SecureRandom();

    private static final ECDomainParameters P192_CURVE;

    static {
        X9ECParameters curve = ECNamedCurveTable.getByName("secp192r1");
        P192_CURVE = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    private final MeshBridgeStandIn bridge;
    /**
     * This stub takes a new random UUID each time it is made, so the same light never keeps one
     * identity from one test run to the next.
     */
    private final UUID uuid = UUID.randomUUID();
    private final byte[] uuidOnAir;
    private final int uuidHash31;

    private long authCode = 0;
    private byte algorithm = P192;
    private boolean silent = false;
    private byte msn = 0;

    // Association
    private AsymmetricCipherKeyPair keys;
    private final byte[] localKey = new byte[2 * KEY_SIZE];
    private final byte[] phoneKey = new byte[2 * KEY_SIZE];
    private final byte[] localRandom = new byte[8];
    private boolean authKnown;
    private byte[] phoneConfirmation;
    private boolean phoneConfirmed;
    private byte[] sharedSecret;
    private final byte[] encryptedNetworkKey = new byte[16];

    // The light, once associated
    private int deviceId = 0;
    private byte[] networkKey;
    private int sequence = 0;
    // No message that the library sends switches the power, so the light stays on.
    private final byte power = 1;
    private byte level = 0;
    private byte red = 0;
    private byte green = 0;
    private byte blue = 0;
    private int colorTemperature = 0;

    public MeshLightStandIn(MeshBridgeStandIn bridge) {
        this.bridge = bridge;
        uuidOnAir = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        Utils.reverseBytes(uuidOnAir);
        uuidHash31 = MeshSecurity.hashUUID(uuidOnAir, false);
        bridge.attach(this::receive);
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setAuthCode(long authCode) {
        this.authCode = authCode;
    }

    /** Answers an association request with this algorithm, P192 unless set. */
    public void setAlgorithm(byte algorithm) {
        this.algorithm = algorithm;
    }

    /** A silent light answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Broadcasts DEVICE_ID, as an unassociated device does at power up. */
    public void announce() {
        Packet deviceIdPacket = new Packet(Packet.ProtocolId.MASP, MASP.DEVICE_ID.OFFSET_MSN + 1);
        deviceIdPacket.putField(MASP.DEVICE_ID.OPCODE, MASP.HEADER_SPECIAL.OFFSET_OPCODE);
        deviceIdPacket.setRawData(uuidOnAir, 0, MASP.DEVICE_ID.OFFSET_UUID, MASP.DEVICE_ID.UUID_LENGTH);
        deviceIdPacket.putField(msn++, MASP.DEVICE_ID.OFFSET_MSN);
        transmit(deviceIdPacket.getRawData(), MeshSecurity.getHmacKey("MASPKEY"));
    }

    private void receive(byte[] mtlPacket) {
        int length = mtlPacket.length - HMAC_SIZE - 1;
        if (silent || length <= 0) {
            return;
        }
        byte[] payload = Arrays.copyOf(mtlPacket, length);
        byte[] hmac = Arrays.copyOfRange(mtlPacket, length, length + HMAC_SIZE);
        try {
            if (networkKey != null && Arrays.equals(hmac, MeshSecurity.calculateHmac(payload, networkKey, HMAC_SIZE))) {
                receiveMcp(new Packet(Packet.ProtocolId.MCP, AesCtrMcp.decryptMCP(payload, networkKey), 0));
            } else if (Arrays.equals(hmac, MeshSecurity.calcPacketHmac("MASPKEY", payload))) {
                // MASP's placeholder XOR key leaves the payload as it is.
                receiveMasp(new Packet(Packet.ProtocolId.MASP, payload, 0));
            }
        } catch (InvalidKeyException | CryptoFailedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void receiveMasp(Packet request) throws InvalidKeyException {
        byte opcode = request.getByteField(MASP.HEADER.OFFSET_OPCODE);
        if (opcode == MASP.DEVICE_ID.OPCODE || opcode == MASP.DEVICE_INQUIRY.OPCODE
                || request.getIntField(MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, true) != uuidHash31) {
            return;
        }
        switch (opcode) {
        case MASP.ASSOCIATION_REQUEST.OPCODE:
            startAssociation(request.getByteField(MASP.ASSOCIATION_REQUEST.OFFSET_AC_KNOWN) == 1);
            answer(request, MASP.ASSOCIATION_RESPONSE.OPCODE, MASP.ASSOCIATION_RESPONSE.LENGTH,
                    new byte[] {algorithm});
            break;
        case MASP.PUBLIC_KEY_REQUEST.OPCODE: {
            int part = request.getByteField(MASP.PUBLIC_KEY_REQUEST.OFFSET_PARTOF);
            request.copyRawData(MASP.PUBLIC_KEY_REQUEST.OFFSET_PUBLIC_KEY_PART, phoneKey, part * 8, 8);
            if (part == 5) {
                sharedSecret = agree(phoneKey);
            }
            answer(request, MASP.PUBLIC_KEY_RESPONSE.OPCODE, MASP.PUBLIC_KEY_RESPONSE.LENGTH,
                    concat(new byte[] {(byte) part}, Arrays.copyOfRange(localKey, part * 8, part * 8 + 8)));
            break;
        }
        case MASP.CONFIRM_REQUEST.OPCODE:
            phoneConfirmation = request.getArrayField(MASP.CONFIRM_REQUEST.OFFSET_CONFIRMATION, 8, false);
            answer(request, MASP.CONFIRM_RESPONSE.OPCODE, MASP.CONFIRM_RESPONSE.LENGTH,
                    MeshSecurity.calculateHmac(confirmationMessage(localKey), localRandom, 8));
            break;
        case MASP.RANDOM_REQUEST.OPCODE: {
            byte[] phoneRandom = request.getArrayField(MASP.RANDOM_REQUEST.OFFSET_RESPONSE, 8, false);
            phoneConfirmed = Arrays.equals(phoneConfirmation,
                    MeshSecurity.calculateHmac(confirmationMessage(phoneKey), phoneRandom, 8));
            answer(request, MASP.RANDOM_RESPONSE.OPCODE, MASP.RANDOM_RESPONSE.LENGTH, localRandom);
            break;
        }
        case MASP.ID_DISTRIBUTION.OPCODE:
            if (phoneConfirmed) {
                byte[] id = MeshSecurity.generateEncrypted(request.getArrayField(
                        MASP.ID_DISTRIBUTION.OFFSET_ENC_DEVICE_ID, 2, false), sharedSecret, "DeviceID");
                deviceId = Utils.extractIntField(id, 0, 2, true);
                answer(request, MASP.ID_ACK.OPCODE, MASP.ID_ACK.LENGTH, new byte[0]);
            }
            break;
        case MASP.KEY_DISTRIBUTION.OPCODE: {
            if (phoneConfirmed) {
                int part = request.getByteField(MASP.KEY_DISTRIBUTION.OFFSET_PARTOF);
                request.copyRawData(MASP.KEY_DISTRIBUTION.OFFSET_KEY, encryptedNetworkKey, part * 8, 8);
                if (part == 1) {
                    networkKey = MeshSecurity.generateEncrypted(encryptedNetworkKey, sharedSecret, "NetworkKey");
                }
                answer(request, MASP.KEY_ACK.OPCODE, MASP.KEY_ACK.LENGTH, new byte[] {(byte) part});
            }
            break;
        }
        default:
            break;
        }
    }

    private void startAssociation(boolean authKnown) {
        this.authKnown = authKnown;
        phoneConfirmed = false;
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(P192_CURVE, random));
        keys = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) keys.getPublic()).getQ();
        // Y then X, as MaspStateMachine lays out its own key.
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, localKey, 0, KEY_SIZE);
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, localKey, KEY_SIZE, KEY_SIZE);
        random.nextBytes(localRandom);
    }

    private byte[] agree(byte[] key) {
        ECPoint point = P192_CURVE.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(key, KEY_SIZE, 2 * KEY_SIZE)),
                new BigInteger(1, Arrays.copyOf(key, KEY_SIZE)));
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(keys.getPrivate());
        return BigIntegers.asUnsignedByteArray(KEY_SIZE, agreement.calculateAgreement(new ECPublicKeyParameters(point, P192_CURVE)));
    }

    /** The message a confirmation is the HMAC of: algorithms, the chosen one, auth flag, key (Y, X), auth code. */
    private byte[] confirmationMessage(byte[] key) {
        byte[] message = new byte[MASP.SUPPORTED_ALGORITHMS.length + 2 + key.length + 8];
        Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0, message, 0, MASP.SUPPORTED_ALGORITHMS.length, true);
        message[MASP.SUPPORTED_ALGORITHMS.length] = algorithm;
        message[MASP.SUPPORTED_ALGORITHMS.length + 1] = (byte) (authKnown ? 1 : 0);
        System.arraycopy(key, 0, message, MASP.SUPPORTED_ALGORITHMS.length + 2, key.length);
        Utils.putField(authKnown ? authCode : 0, message, message.length - 8, 8, true);
        return message;
    }

    /** Answers a MASP request: opcode, the request's UUID hash bytes, the parameters, MSN. */
    private void answer(Packet request, byte opcode, int length, byte[] params) {
        Packet response = new Packet(Packet.ProtocolId.MASP, length);
        response.putField(opcode, MASP.HEADER.OFFSET_OPCODE);
        response.setRawData(request.getRawData(), MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.OFFSET_UUID_HASH,
                MASP.HEADER.UUID_HASH_LENGTH);
        response.setRawData(params, 0, MASP.HEADER.OFFSET_PARAMS, params.length);
        response.putField(msn++, length - 1);
        transmit(response.getRawData(), MeshSecurity.getHmacKey("MASPKEY"));
    }

    private void receiveMcp(Packet request) throws CryptoFailedException, InvalidKeyException {
        if (request.getIntField(MCP.HEADER.OFFSET_DST_ADDR, MCP.HEADER.DST_ADDR_LENGTH, true) != deviceId
                || request.getByteField(MCP.HEADER.OFFSET_OPCODE) != LightModel.STATE.OPCODE) {
            return;
        }
        switch (request.getByteField(LightModel.GET_STATE.OFFSET_SUB_CODE)) {
        case LightModel.SET_RGB_NO_ACK.SUB_CODE:
            level = request.getByteField(LightModel.SET_RGB_NO_ACK.OFFSET_LEVEL);
            red = request.getByteField(LightModel.SET_RGB_NO_ACK.OFFSET_R);
            green = request.getByteField(LightModel.SET_RGB_NO_ACK.OFFSET_G);
            blue = request.getByteField(LightModel.SET_RGB_NO_ACK.OFFSET_B);
            break;
        case LightModel.SET_COLOR_TEMP.SUB_CODE:
            colorTemperature = request.getIntField(LightModel.SET_COLOR_TEMP.OFFSET_COLOR_TEMP, 2, true);
            break;
        case LightModel.GET_STATE.SUB_CODE: {
            Packet state = new Packet(Packet.ProtocolId.MCP, LightModel.STATE.LENGTH);
            state.putField(++sequence, MCP.HEADER.OFFSET_SQN, MCP.HEADER.SQN_LENGTH, true);
            state.putField(deviceId, MCP.HEADER.OFFSET_SRC_ADDR, MCP.HEADER.SRC_ADDR_LENGTH, true);
            state.putField(request.getIntField(MCP.HEADER.OFFSET_SRC_ADDR, MCP.HEADER.SRC_ADDR_LENGTH, true),
                    MCP.HEADER.OFFSET_DST_ADDR, MCP.HEADER.DST_ADDR_LENGTH, true);
            state.putField(LightModel.STATE.OPCODE, MCP.HEADER.OFFSET_OPCODE);
            state.setRawData(new byte[] {LightModel.STATE.SUB_CODE, power, level, red, green, blue}, 0,
                    LightModel.STATE.OFFSET_SUB_CODE, 6);
            state.putField(colorTemperature, LightModel.STATE.OFFSET_COLOR_TEMP, 2, true);
            state.putField(SUPPORTS, LightModel.STATE.OFFSET_SUPPORTS);
            state.putField(request.getByteField(LightModel.GET_STATE.OFFSET_TID), LightModel.STATE.OFFSET_TID);
            transmit(AesCtrMcp.encryptMCP(state.getRawData(), networkKey), networkKey);
            break;
        }
        default:
            break;
        }
    }

    /** Sends a payload to the phone through the bridge with its HMAC and TTL. */
    private void transmit(byte[] payload, byte[] hmacKey) {
        try {
            byte[] hmac = MeshSecurity.calculateHmac(payload, hmacKey, HMAC_SIZE);
            bridge.transmit(concat(concat(payload, hmac), new byte[] {(byte) MCP.MAX_TTL}));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
