/*
 * Runs the provisioning side of a MASP association as a table of states, each reacting to one
 * response opcode and usually answering with the next request. A device ID heard while idle is
 * reported to the client handler. After an association response the machine negotiates the key
 * algorithm, trades public keys part by part, derives a shared secret and checks both sides'
 * confirmation values. It then sends an encrypted device ID and a two-part encrypted network key
 * before reporting success. Progress lives in instance fields shared by the actions, and mPartOf
 * is reused as the part counter for both the public key and the network key; failures go through
 * cancelAssociation, which frees the auth code and tells the client.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/*! \brief MaspStateMachine is the class that implements the Masp state machine
 *
 */

final class MaspStateMachine extends StateMachine
{
    private static final String TAG = "Mesh:MaspStateMachine";
    
    /**
     * State ids passed to the base class; STATE_IDLE is also the start state given to super in the
     * constructor.
     */
    protected static final int STATE_IDLE = 2;
    protected static final int STATE_ASSOC_REQUEST_SENT = 3;
    protected static final int STATE_PUB_KEY_REQUEST_SENT = 4;
    protected static final int STATE_CONFIRM_REQUEST_SENT = 5;
    protected static final int STATE_RANDOM_REQUEST_SENT = 6;
    protected static final int STATE_ID_DIST_SENT = 7;
    protected static final int STATE_KEY_DISTRIBUTE_SENT = 8;
    
    /**
     * One state object per id; the strings are only names, and the constructor binds each object
     * to its id and to its single response action.
     */
    private final TransactionState idle = new TransactionState("MASP:IDLE");
    private final TransactionState assocRequestSent = new TransactionState("MASP:STATE_ASSOC_REQUEST_SENT");
    private final TransactionState pubKeyRequestSent = new TransactionState("MASP:STATE_PUB_KEY_REQUEST_SENT");
    private final TransactionState confirmRequestSent = new TransactionState("MASP:STATE_CONFIRM_REQUEST_SENT");
    private final TransactionState randomRequestSent = new TransactionState("MASP:STATE_RANDOM_REQUEST_SENT");
    private final TransactionState idDistSent = new TransactionState("MASP:WAIT_ID_DIST_ACK");
    private final TransactionState keyDistributeSent = new TransactionState("MASP:STATE_KEY_DISTRIBUTE_SENT");
    
    /**
     * Part counts and sizes in bytes. P192_PARTS is the number of public key packets exchanged
     * each way for the accepted curve, RANDOM_SIZE and AUTH_SIZE size the random, the auth code
     * and the confirmation values, and the network key goes out in NETWORK_KEY_PARTS packets.
     */
    private static final byte P192_PARTS = 6;
    private static final byte P256_PARTS = 8;
    private static final byte RANDOM_SIZE = 8;
    private static final byte AUTH_SIZE = 8;
    private static final int NETWORK_KEY_PARTS = 2;

    /**
     * Raw hash bytes of the remote UUID from the association response, copied into the header of
     * every later request and turned back into an int when the association finishes.
     */
    private byte[] mRemoteUuidHash31 = null;
    
    /**
     * Byte offset into mLocalPubKey192 of the next part to send; reset to 0 before the first part
     * and advanced by one part length per packet.
     */
    private int mLocalPubKeyOffset = 0;
    /**
     * Count of remote key bytes received so far; it also gives the part number expected next and
     * decides whether incoming bytes go to the Y or the X array.
     */
    private int mRemotePubKeyIndex = 0;
    /**
     * Part count for the chosen algorithm; the part numbered one less than this completes the
     * remote key.
     */
    private byte mNumPubKeyParts = 0;
    /**
     * Local public key laid out as Y in the first 24 bytes and X in the next 24, filled when the
     * association response arrives.
     */
    private byte[] mLocalPubKey192 = new byte[P192_PARTS * 8];
    private byte[] mRemotePubKey192X = new byte[P192_PARTS * 4];  // X and Y have half parts each
    private byte[] mRemotePubKey192Y = new byte[P192_PARTS * 4];
    /**
     * Number of the next part to send, first for public key packets and then, after IdAckAction
     * resets it, for network key packets.
     */
    private byte mPartOf = 0;
    private byte[] mSharedSecret;
    private byte[] mLocalConfirmation;
    private byte[] mRemoteConfirmation;
    /**
     * Local random, drawn once the full remote key is in, bound into the local confirmation and
     * only later sent in the random request.
     */
    private byte[] mLocalRandom = new byte[RANDOM_SIZE];
    private byte[] mEncryptedDeviceId;
    private byte[] mEncryptedNetworkKey;
    private int mDeviceId;
    /**
     * Auth code looked up for the remote UUID hash; 0 counts as no auth code and yields flag byte
     * 0 in the confirmation message.
     */
    private long mAuthCode = 0;
    /**
     * Algorithm byte written into the non-legacy confirmation messages; P256 is stored but cancels
     * at once, so only P192 reaches them.
     */
    private byte mSelectedAlgorithm;
    /**
     * True when the peer offered the older P192 value 0; selects the shorter confirmation layout
     * without algorithm and flag bytes.
     */
    private boolean mRC1Association = false;
    
    /**
     * Shared by all instances and used only to draw the local random.
     */
    private static final SecureRandom randomGenerator = new SecureRandom();
    
    /**
     * Registers seven states with the base class, idle as the start, and gives each state one
     * action for the response opcode it waits for.
     */
    MaspStateMachine(int id, Handler handler, MTL transport)
    {
        super(STATE_IDLE, id, handler, transport);
        addTransactionState(STATE_IDLE, idle);
        addTransactionState(STATE_ASSOC_REQUEST_SENT, assocRequestSent);
        addTransactionState(STATE_PUB_KEY_REQUEST_SENT, pubKeyRequestSent);
        addTransactionState(STATE_CONFIRM_REQUEST_SENT, confirmRequestSent);
        addTransactionState(STATE_RANDOM_REQUEST_SENT, randomRequestSent);
        addTransactionState(STATE_ID_DIST_SENT, idDistSent);
        addTransactionState(STATE_KEY_DISTRIBUTE_SENT, keyDistributeSent);
        idle.addActionForEvent(MASP.DEVICE_ID.OPCODE, mDeviceIdReceivedAction);
        assocRequestSent.addActionForEvent(MASP.ASSOCIATION_RESPONSE.OPCODE, mAssociationRspAction);
        pubKeyRequestSent.addActionForEvent(MASP.PUBLIC_KEY_RESPONSE.OPCODE, mPubKeyRspAction);
        confirmRequestSent.addActionForEvent(MASP.CONFIRM_RESPONSE.OPCODE, mConfirmRspAction);
        randomRequestSent.addActionForEvent(MASP.RANDOM_RESPONSE.OPCODE, mRandomRspAction);
        idDistSent.addActionForEvent(MASP.ID_ACK.OPCODE, mIdAckAction);
        keyDistributeSent.addActionForEvent(MASP.KEY_ACK.OPCODE, mKeyAckAction);
    }

    @Override
    protected int getEvent(Packet packet)
    {
        // The first field in any Masp packet is always the event
        return packet.getByteField(MASP.HEADER.OFFSET_OPCODE);
    }

    private final StateAction mDeviceIdReceivedAction = new DeviceIdReceivedAction();
    
    /**
     * Handles a device ID announcement received while idle. The UUID field is read twice: little
     * endian to compute the hash, big endian to build a java UUID. The transaction ends before the
     * client gets a MASP_MESSAGE_START message with the UUID, its hash and the packet RSSI, and
     * the action returns no reply packet.
     */
    private class DeviceIdReceivedAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
            // Convert to big and little endian
            byte[] uuidLittleEndian = packet.getArrayField(MASP.DEVICE_ID.OFFSET_UUID, MASP.DEVICE_ID.UUID_LENGTH, false);
            byte[] uuidBigEndian = packet.getArrayField(MASP.DEVICE_ID.OFFSET_UUID, MASP.DEVICE_ID.UUID_LENGTH, true);
            // Generate the hash value
            int uuidHash31 = MeshSecurity.hashUUID(uuidLittleEndian, false);
            // Convert uuid to long value
            long uuidMsb, uuidLsb;
            // The first 8 bytes of the big endian copy become the high half of the UUID and the
            // next 8 bytes the low half.
            uuidMsb = Utils.extractLongField(uuidBigEndian, 0, Utils.BYTES_IN_LONG, false);
            uuidLsb = Utils.extractLongField(uuidBigEndian, Utils.BYTES_IN_LONG, Utils.BYTES_IN_LONG, false);
            ParcelUuid remoteUuid = new ParcelUuid(new UUID(uuidMsb, uuidLsb));
            
            transactionComplete();

            // Dispatch the result
            Bundle deviceIdBundle = new Bundle();
            Message msg = Message.obtain(getClientHandler(), UpperProtocolLayer.MASP_MESSAGE_START);
            deviceIdBundle.putParcelable("UUID", remoteUuid);
            deviceIdBundle.putInt("UUIDHASH31", uuidHash31);
            deviceIdBundle.putInt("RSSI", packet.getRssi());
            msg.setData(deviceIdBundle);
            msg.sendToTarget();
            return null;
        }
    }

    private final StateAction mAssociationRspAction = new AssociationRspAction();

    /**
     * Handles the association response: records the remote hash and auth code, checks the offered
     * algorithm, loads the local key and starts the public key exchange. Algorithm 3 (P256) or any
     * value other than 0 or 1 cancels the association; 0 and 1 both run P192, and 0 also switches
     * to the legacy confirmation layout.
     */
    private class AssociationRspAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {

            // Store the uuid hash
            mRemoteUuidHash31 = packet.getArrayField(MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
           

            // Get the authcode if needed
            int uuidHash = packet.getIntField(MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, true);
            // The same header bytes are read here as an int to look up the auth code; the raw
            // bytes stored above are what later packets copy.
            mAuthCode =  getTransport().getMASP().getAuthCode(uuidHash);
            
            // Check the parameters
            final byte P192_OLD = 0;
            final byte P192 = 1;
            final byte P256 = 3;
            byte algorithm = packet.getByteField(MASP.ASSOCIATION_RESPONSE.OFFSET_ALGORITHM);
            if(algorithm == P256)
            {
                mNumPubKeyParts = P256_PARTS;
                mSelectedAlgorithm = P256;
                cancelAssociation();
                return null;
            }
            else if(algorithm == P192 || algorithm == P192_OLD)
            {
                mSelectedAlgorithm = P192;
                mNumPubKeyParts = P192_PARTS;
                if(algorithm == P192_OLD)
                    mRC1Association = true;
                else
                    mRC1Association = false;
                // Y goes first and X second, matching the order the remote key is stored in and
                // the order both confirmation messages use.
                System.arraycopy(MeshSecurity.getDhkPublicY(), 0, mLocalPubKey192, 0, 24);
                System.arraycopy(MeshSecurity.getDhkPublicX(), 0, mLocalPubKey192, 24, 24);
            }
            else
            {
                cancelAssociation();
                return null;
            }
            
            // Counters are reset so the exchange starts at part 0, since they keep their values
            // from any earlier run of this machine.
            mPartOf = 0;
            mLocalPubKeyOffset = 0;
            mRemotePubKeyIndex = 0;

            // Sends part 0 of the local key; each public key response then triggers the next local
            // part, so the two sides alternate part by part.
            setState(STATE_PUB_KEY_REQUEST_SENT);
            return makePubKeyPacket();
         }
    }

    /**
     * Builds the public key request for part mPartOf from the current offset, then advances both,
     * so each call sends the next part. Callers must reset mPartOf and mLocalPubKeyOffset before
     * the first call.
     */
    private Packet makePubKeyPacket()
    {
        Packet pubRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.PUBLIC_KEY_REQUEST.LENGTH);

        // Construct a public key packet:
        // 0: Event (public key request)
        pubRequestPacket.putField(MASP.PUBLIC_KEY_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
        // 1: Partner UUID hash 31
        pubRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
        // 5: Part of public key
        pubRequestPacket.putField(mPartOf, MASP.PUBLIC_KEY_REQUEST.OFFSET_PARTOF);
        // 6: Public key part
        pubRequestPacket.setRawData(mLocalPubKey192, mLocalPubKeyOffset,
                MASP.PUBLIC_KEY_REQUEST.OFFSET_PUBLIC_KEY_PART, MASP.PUBLIC_KEY_REQUEST.PUBLIC_KEY_PART_LENGTH);
        // 14: MSN
        pubRequestPacket.putField((byte)0, MASP.PUBLIC_KEY_REQUEST.OFFSET_MSN);
        // Update pointers
        mPartOf++;
        mLocalPubKeyOffset += MASP.PUBLIC_KEY_REQUEST.PUBLIC_KEY_PART_LENGTH;
        
        return pubRequestPacket;
    }
    private final StateAction mPubKeyRspAction = new PubKeyRspAction();

    /**
     * Stores one part of the remote public key per response and answers with the next local part
     * until the last part arrives. It then derives the shared secret, takes a new device ID,
     * encrypts that ID and the network key, builds the local confirmation and sends it. A null
     * secret or any InvalidKeyException cancels the association.
     */
    private class PubKeyRspAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
            byte recvPartOf = packet.getByteField(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PARTOF);
            // The expected part comes from the bytes received so far; if a part is 8 bytes, an
            // index of 16 expects part 2. A response carrying any other part number gets no reply,
            // so a duplicate does not overwrite stored bytes.
            byte expectedPart = (byte) (mRemotePubKeyIndex / MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH);
            if(recvPartOf != expectedPart)
                return null;
            // The first 24 bytes received form Y and the rest form X; an index of 24, for example,
            // writes to X at offset 0.
            if(mRemotePubKeyIndex < 24) {
                packet.copyRawData(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PUBLIC_KEY_PART, mRemotePubKey192Y, mRemotePubKeyIndex,
                        MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH);
            }
            else{
                packet.copyRawData(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PUBLIC_KEY_PART, mRemotePubKey192X, mRemotePubKeyIndex - 24,
                        MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH);
            }
            
            mRemotePubKeyIndex += MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH;

            // The last part number is one less than the part count, for example 5 when six parts
            // are used.
            if(recvPartOf == (mNumPubKeyParts - 1))
            {
                // Got full public key
                mSharedSecret = MeshSecurity.generateDhSecret(mRemotePubKey192X, mRemotePubKey192Y);
                if(mSharedSecret != null)
                {
                    // Generate a device id
                    mDeviceId = getTransport().getMCP().getNextDeviceId();
                    
                    // Try and encrypt the device id
                    byte [] id = new byte[2];
                    // The device ID is packed low byte first: 0x1234 gives id[0] = 0x34 and id[1]
                    // = 0x12.
                    id[1] = (byte)((mDeviceId >> 8) & 0xff);
                    id[0] = (byte)(mDeviceId & 0xff);
                    try {
                        // Both values are encrypted under the shared secret with different label
                        // strings, and both must succeed before any confirmation is built; they
                        // are sent only after the remote confirmation checks out.
                        mEncryptedDeviceId = MeshSecurity.generateEncrypted(id, mSharedSecret, "DeviceID");
                    } catch (InvalidKeyException e) {
                        Log.e(TAG, "Invalid key when generating encrypted device id.");
                        cancelAssociation();
                        return null;
                    }
                    // Try generating the network key
                    try {
                        mEncryptedNetworkKey = MeshSecurity.generateEncrypted(MeshSecurity.getHmacKey("NETKEY"), mSharedSecret, "NetworkKey");
                    } catch (InvalidKeyException e) {
                        Log.e(TAG, "Invalid key when generating encrypted network key.");
                        cancelAssociation();
                        return null;
                    }
                }
                else
                {
                    cancelAssociation();
                    return null;
                }
                
                // Generate confirmation value
                
                randomGenerator.nextBytes(mLocalRandom);
                byte[] message = null;
                
                // Legacy layout: local key (Y then X) followed by the 8-byte auth code. The
                // current layout puts the supported algorithm list, the chosen algorithm and a
                // byte saying whether an auth code is present before the key.
                if(mRC1Association){
                	message = new byte[mLocalPubKey192.length + AUTH_SIZE];
                	Utils.putArrayField(mLocalPubKey192, 0, message, 0, mLocalPubKey192.length, false);
                	Utils.putField(mAuthCode, message, mLocalPubKey192.length, AUTH_SIZE, true);
                }
                else{   
                	message = new byte[MASP.SUPPORTED_ALGORITHMS.length + 1 + 1 + mLocalPubKey192.length + AUTH_SIZE];
                	int offset = 0;
                	Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0, message, offset, MASP.SUPPORTED_ALGORITHMS.length, true);
                	offset += MASP.SUPPORTED_ALGORITHMS.length;
                	message[offset] = mSelectedAlgorithm;
                	offset++;
                	// A zero auth code gives flag 0 and any other value flag 1; the auth code
                	// bytes are appended in both cases.
                	if(mAuthCode == 0){
                		message[offset] = 0;
                	}
                	else
                		message[offset] = 1;
                	offset++;
                	Utils.putArrayField(mLocalPubKey192, 0, message, offset, mLocalPubKey192.length, false);
                	offset += mLocalPubKey192.length;
                	Utils.putField(mAuthCode, message, offset, AUTH_SIZE, true);
                }

                try {
                    // The confirmation is computed from the message and the local random, binding
                    // this side to that random before it is revealed.
                    mLocalConfirmation = MeshSecurity.calculateHmac(message,  mLocalRandom, AUTH_SIZE);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Invalid key when generating local confirmation value.");
                    cancelAssociation();
                    return null;                    
                }
        
                // Send confirmation request
                Packet confRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.CONFIRM_REQUEST.LENGTH);

                confRequestPacket.putField(MASP.CONFIRM_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
                confRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
                confRequestPacket.putField((byte)0, MASP.CONFIRM_REQUEST.OFFSET_MSN);
                confRequestPacket.putField(mLocalConfirmation, 0, MASP.CONFIRM_REQUEST.OFFSET_CONFIRMATION,
                        MASP.CONFIRM_REQUEST.CONFIRMATION_LENGTH, false);
                
                // The next expected event is the confirm response; the local random is not sent
                // until that confirmation has arrived.
                setState(STATE_CONFIRM_REQUEST_SENT);
                return confRequestPacket;
            }
            else
            {
                // Not the last part yet, so the reply is the next local part, keeping the
                // alternating exchange in step.
                setState(STATE_PUB_KEY_REQUEST_SENT);
                return makePubKeyPacket();
             }
        }
    }
    private final StateAction mConfirmRspAction = new ConfirmRspAction();

    /**
     * Stores the remote confirmation and only then reveals the local random, so the remote value
     * checked in RandomRspAction was fixed before the local random was sent.
     */
    private class ConfirmRspAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
            // Store remote confirmation value
            mRemoteConfirmation = packet.getArrayField(MASP.CONFIRM_RESPONSE.OFFSET_CONFIRMATION,
                    MASP.CONFIRM_RESPONSE.CONFIRMATION_LENGTH, false);

            // Send random request
            Packet randRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.RANDOM_REQUEST.LENGTH);

            randRequestPacket.putField(MASP.RANDOM_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
            randRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
            randRequestPacket.putField(mLocalRandom, 0, MASP.RANDOM_REQUEST.OFFSET_RESPONSE,
                    MASP.RANDOM_REQUEST.RESPONSE_LENGTH, false);
            randRequestPacket.putField((byte)0, MASP.RANDOM_REQUEST.OFFSET_MSN);

            setState(STATE_RANDOM_REQUEST_SENT);
            return randRequestPacket;
         }
    }
    private final StateAction mRandomRspAction = new RandomRspAction();

    /**
     * Rebuilds the remote confirmation from the remote public key, the auth code and the random
     * just received, in the same layout as the local one but with the remote key. A match sends
     * the encrypted device ID; a mismatch, for example when the two sides hold different auth
     * codes, cancels the association.
     */
    private class RandomRspAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
           // Generate remote confirmation value
        	byte[] message = null;
        	// The legacy flag set at the association response picks the layout here too, so both
        	// confirmations are built the same way.
        	if(mRC1Association){
        		message = new byte[mRemotePubKey192X.length + mRemotePubKey192Y.length + AUTH_SIZE];
        		Utils.putArrayField(mRemotePubKey192Y, 0, message, 0, mRemotePubKey192Y.length, false);
        		Utils.putArrayField(mRemotePubKey192X, 0, message, mRemotePubKey192Y.length, mRemotePubKey192X.length, false);
        		Utils.putField(mAuthCode, message, message.length - AUTH_SIZE, AUTH_SIZE, true);
        	}
        	else{
        		message = new byte[MASP.SUPPORTED_ALGORITHMS.length + 1 + 1 + mRemotePubKey192X.length   + mRemotePubKey192Y.length+ AUTH_SIZE];
        		int offset = 0;
        		Utils.putArrayField( MASP.SUPPORTED_ALGORITHMS, 0, message, offset, MASP.SUPPORTED_ALGORITHMS.length, true);
        		offset += MASP.SUPPORTED_ALGORITHMS.length;
        		message[offset] = mSelectedAlgorithm;
        		offset++;
        		if(mAuthCode == 0){
        			message[offset] = 0;
        		}   
        		else
        			message[offset] = 1;
        		offset++;
        		Utils.putArrayField(mRemotePubKey192Y, 0, message, offset, mRemotePubKey192Y.length, false);
        		Utils.putArrayField(mRemotePubKey192X, 0, message, offset+mRemotePubKey192Y.length, mRemotePubKey192X.length, false);
        		offset += mRemotePubKey192X.length + mRemotePubKey192Y.length;
        		Utils.putField(mAuthCode, message, offset, AUTH_SIZE, true);
        		
        	}
        	byte[] remoteRandom = packet.getArrayField(MASP.RANDOM_RESPONSE.OFFSET_RESPONSE,
        		MASP.RANDOM_RESPONSE.RESPONSE_LENGTH, false);
            byte[] calcRemoteConfirm = new byte[AUTH_SIZE];
            try {
                calcRemoteConfirm = MeshSecurity.calculateHmac(message,  remoteRandom, AUTH_SIZE);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key when generating remote confirmation.");
                cancelAssociation();
                return null;                    
            }
            

            Packet idPacket = null;
            // Arrays.equals compares length and every byte, so a confirmation of a different
            // length also fails.
            if(Arrays.equals(mRemoteConfirmation, calcRemoteConfirm))
            {
                // Send a ID distribute packet
                idPacket = new Packet(Packet.ProtocolId.MASP, MASP.ID_DISTRIBUTION.LENGTH);
                idPacket.putField(MASP.ID_DISTRIBUTION.OPCODE, MASP.HEADER.OFFSET_OPCODE);
                idPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
                idPacket.putField(mEncryptedDeviceId, 0, MASP.ID_DISTRIBUTION.OFFSET_ENC_DEVICE_ID,
                        MASP.ID_DISTRIBUTION.ENC_DEVICE_ID_LENGTH, false);
                idPacket.putField((byte)0, MASP.ID_DISTRIBUTION.OFFSET_MSN);
                
                setState(STATE_ID_DIST_SENT);
            }
            else
            {
                cancelAssociation();
                return null;
            }
            
            return idPacket;
         }
    }
    /**
     * Builds the key distribution packet for part mPartOf, taking KEY_LENGTH bytes from
     * mEncryptedNetworkKey starting at mPartOf times KEY_LENGTH, then advances mPartOf; part 1
     * thus starts one key length into the array.
     */
    private Packet makeNetKeyPacket()
    {
        Packet keyDistPacket = new Packet(Packet.ProtocolId.MASP, MASP.KEY_DISTRIBUTION.LENGTH);

        keyDistPacket.putField(MASP.KEY_DISTRIBUTION.OPCODE, MASP.HEADER.OFFSET_OPCODE);
        keyDistPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
        keyDistPacket.putField(mPartOf, MASP.KEY_DISTRIBUTION.OFFSET_PARTOF);
        keyDistPacket.putField(mEncryptedNetworkKey, mPartOf * MASP.KEY_DISTRIBUTION.KEY_LENGTH,
                MASP.KEY_DISTRIBUTION.OFFSET_KEY, MASP.KEY_DISTRIBUTION.KEY_LENGTH, false);
        keyDistPacket.putField((byte)0, MASP.KEY_DISTRIBUTION.OFFSET_MSN);
        
        mPartOf++;
        
        return keyDistPacket;
    }
    private final StateAction mIdAckAction = new IdAckAction();

    /**
     * On the ID acknowledgement the shared part counter is reset, because it still holds the
     * public key part count, and part 0 of the network key is sent.
     */
    private class IdAckAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
            mPartOf = 0;
            // send the first key packet
            setState(STATE_KEY_DISTRIBUTE_SENT);
            return makeNetKeyPacket();
         }
    }
    private final StateAction mKeyAckAction = new KeyAckAction();

    /**
     * Accepts only the acknowledgement for the part just sent, numbered mPartOf minus 1, and drops
     * others. After the ID ack, part 0 is sent and mPartOf is 1; ack 0 sends part 1 and makes it
     * 2; ack 1 then matches NETWORK_KEY_PARTS and finishes: the auth code is freed, the
     * transaction ends and the client gets message 101 with the UUID hash and the new device ID.
     */
    private class KeyAckAction extends StateAction
    {
        @Override
        public Packet process(Packet packet)
        {
            if(packet.getByteField(MASP.KEY_ACK.OFFSET_PARTOF) != mPartOf - 1)
                return null;

            if(mPartOf == NETWORK_KEY_PARTS)
            {
                // Got last reply - dispatch the result
                // Remove the authcode
                
                int uuidHash31 = Utils.extractIntField(mRemoteUuidHash31, 0, MASP.HEADER.UUID_HASH_LENGTH, true);
                getTransport().getMASP().removeAuthCode(uuidHash31);
                transactionComplete();
                // Dispatch the result
                Bundle dispatchBundle = new Bundle();
                Message msg = Message.obtain(getClientHandler(), 101);
                dispatchBundle.putInt("UUIDHASH31", uuidHash31);
                dispatchBundle.putInt("DEVICEID", mDeviceId);
                msg.setData(dispatchBundle);
                msg.sendToTarget();                
                
                return null;
            }
            else
            {
                setState(STATE_KEY_DISTRIBUTE_SENT);
                return makeNetKeyPacket();
             }
        }
    }
    /**
     * Before a request is resent, its MSN byte is incremented at an offset chosen by opcode, such
     * as 14 for a public key request, as laid out in makePubKeyPacket.
     */
    @Override
    protected void modifyPacketForResend(Packet packet) {
        
        int msnOffset = 0;
        
        switch(packet.getByteField(MASP.HEADER.OFFSET_OPCODE))
        {
        case MASP.DEVICE_INQUIRY.OPCODE:
            msnOffset = 1;
            break;
        case MASP.ASSOCIATION_REQUEST.OPCODE:
        case MASP.PUBLIC_KEY_REQUEST.OPCODE:
        case MASP.KEY_DISTRIBUTION.OPCODE:
            msnOffset = 14;
            break;
        case MASP.CONFIRM_REQUEST.OPCODE:
        case MASP.RANDOM_REQUEST.OPCODE:
            msnOffset = 13;
            break;
        case MASP.ID_DISTRIBUTION.OPCODE:
            msnOffset = 7;
            break;
        }
            // Increment msn
            byte msn = packet.getByteField(msnOffset);
            // The byte wraps, so an MSN of 127 becomes -128, bit pattern 0x80.
            msn++;
            packet.putField(msn, msnOffset);
    }
    /**
     * Also the failure path for cancelAssociation: the auth code entry for the UUID hash is freed
     * and the client gets message 102.
     */
    @Override
    protected void onTransactionTimeout() {
        /*
         * Notify the client that the masp pairing failed
         */
        // Free the auth code, so the device can be associated again. The machine's id is the UUID
        // hash with its bytes reversed (see MASP.getUniqueId).
        getTransport().getMASP().removeAuthCode(Integer.reverseBytes(getDeviceId()));
        Message.obtain(getClientHandler(), 102).sendToTarget();      
    }
    
    /*
     * Call on failures to send indication to client
     */
    private void cancelAssociation(){
        // The client is notified before the transaction is marked complete.
        onTransactionTimeout();
        transactionComplete();
    }
}
