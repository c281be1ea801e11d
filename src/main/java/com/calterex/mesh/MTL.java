/*
 * Sits between the bearer and the MASP and MCP layers. Outgoing packets are queued by
 * transmitPacket and taken by a thread started in the constructor, which encrypts each one through
 * its layer, appends an eight-byte HMAC and a TTL byte, and passes the result to the bearer.
 * Incoming data goes through processPacket, which drops repeats by HMAC, tries the NETKEY HMAC for
 * MCP and then the MASPKEY HMAC for MASP, and hands the decrypted message up. Both paths record
 * HMACs in one bounded history, so a copy of one of this node's own packets that comes back is
 * discarded.
 */
package com.calterex.mesh;

import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;

final class MTL extends ProtocolLayer {

    private static final String TAG = "Mesh:MTL";

    private static final String NETWORK_KEY_PHRASE = "PLACEHOLDER-KEY";

    static final int HMAC_SIZE = 8;

    /**
     * The nine trailing bytes after the message: the eight-byte HMAC followed by one TTL byte.
     */
    private static final int HEADER_SIZE = 9;

    private MASP maspLayer;

    private MCP mcpLayer;

    private Bearer bearer;

    private Handler messageHandler = null;

    /**
     * Holds at most 10 packets, and transmitPacket blocks while the queue is full.
     */
    private ArrayBlockingQueue<Packet> txQueue = new ArrayBlockingQueue<Packet>(10);

    private static final int PACKET_HISTORY_SIZE = 100;

    /**
     * Insertion order lets addSeenPacket evict the oldest HMAC first.
     */
    private LinkedHashSet<Long> packetHistory = new LinkedHashSet<Long>(PACKET_HISTORY_SIZE);

    MTL(Handler handler) {
        Runnable txThread = new Runnable() {

            @Override
            public void run() {
                // An interrupt, either as the flag or while take is waiting, ends the transmit
                // loop.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Packet packet = txQueue.take();
                        processPacketFromAbove(packet);

                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };

        new Thread(txThread).start();

        messageHandler = handler;
        // Keys are stored and DH keys generated before the layers are created and started, so they
        // are in place by the time either layer sends or receives.
        MeshSecurity.storeHmacKey("MASPKEY", "", "\0MASP");
        MeshSecurity.storeHmacKey("NETKEY", NETWORK_KEY_PHRASE, "\0MCP");
        MeshSecurity.generateDhKeys();

        maspLayer = new MASP(this, messageHandler);
        mcpLayer = new MCP(this, messageHandler);

        maspLayer.start();
        mcpLayer.start();
    }

    /**
     * Queues a packet for sending. The transmit thread passes it to processPacketFromAbove, which
     * hands it to the bearer.
     * 
     * @param packet Packet to send.
     */
    void transmitPacket(Packet packet) {
        try {
            if (txQueue != null) {
                // Blocks the caller until the transmit thread has made room.
                txQueue.put(packet);
            }
        } catch (InterruptedException e) {
            // The packet is not queued; the caller's thread keeps its interrupt.
            Thread.currentThread().interrupt();
        }
    }

    void setBearer(Bearer bearer) {
        this.bearer = bearer;
    }

    private synchronized void addSeenPacket(long packetHmac) {
        // At 100 entries the oldest HMAC, first in iteration order, is dropped before the new one
        // is added, so the history never grows beyond 100.
        if (packetHistory.size() >= PACKET_HISTORY_SIZE) {
            packetHistory.remove(packetHistory.iterator().next());
            packetHistory.add(packetHmac);
        } else {
            packetHistory.add(packetHmac);
        }
    }

    synchronized void resetHistory() {
        packetHistory.clear();
    }

    /**
     * Handles a packet from the bearer. It is synchronized with the transmit thread, which adds the
     * packets it sends to the same history.
     */
    @Override
    synchronized void processPacket(Packet packet) {
        /*
         * If the payload length is <= 0, then this cannot be an MTL packet.
         */
        if (packet.getDataLength() - HEADER_SIZE <= 0) {
            // Throw away the packet
            return;
        }

        // Everything except the nine-byte trailer is the message; for 30 bytes of data the message
        // is bytes 0 to 20, the HMAC 21 to 28 and the TTL byte 29.
        byte[] message = packet.getArrayField(0, packet.getDataLength() - HEADER_SIZE, false);
        // The HMAC read as a number is the key for the duplicate history. It is recorded before
        // the HMAC is checked, so packets that match neither key are also remembered.
        long hmacVal = packet.getLongField(message.length, HMAC_SIZE, false);

        // If we have seen this packet before, then ignore this packet.
        if (packetHistory.contains(hmacVal)) {
            // Throw away the packet
            return;
        }

        // Add the packet hmac to the packet history.
        addSeenPacket(hmacVal);

        /*
         * Extract the HMAC
         */
        byte[] hmac = packet.getArrayField(message.length, HMAC_SIZE, false);

        /*
         * Try the MCP HMAC.
         */
        byte[] mcpHmac = MeshSecurity.calcPacketHmac("NETKEY", message);
        // MCP is tried first, and the HMAC covers the message as received, still encrypted.
        if (mcpHmac != null && Arrays.equals(hmac, mcpHmac)) {
            // A message shorter than the MCP header is logged and dropped.
            if (message.length < MCP.MIN_PACKET_SIZE) {
                Log.e(TAG, "Bad MCP packet received. Length is too short (length= " + message.length + ")");
                // Throw away the packet
                return;
            }

            // Repeated or out-of-window sequence numbers are dropped here, before any decryption
            // is attempted.
            if (!mcpLayer.isSqnValid(message)) {
                // Throw away the packet
                return;
            }

            try {
                mcpLayer.decryptPacket(message);
            } catch (CryptoFailedException e) {
                Log.e(TAG, "Failed to decrypt MCP packet. Dropped.");
                return;
            }

            // decryptPacket wrote into message, so the new Packet holds the plain bytes together
            // with the bearer's RSSI.
            Packet mcpPacket = new Packet(Packet.ProtocolId.MCP, message, packet.getRssi());
            mcpLayer.processReceivedPacket(mcpPacket);
        } else {
            /*
             * Try the MASP HMAC.
             */
            byte[] maspHmac = MeshSecurity.calcPacketHmac("MASPKEY", message);

            // If neither HMAC matches, the packet is dropped without a log entry.
            if (maspHmac != null && Arrays.equals(hmac, maspHmac)) {
                maspLayer.decryptPacket(message);
                Packet maspPacket = new Packet(Packet.ProtocolId.MASP, message, packet.getRssi());
                maspLayer.processReceivedPacket(maspPacket);
            }
        }
    }

    void processPacketFromAbove(Packet packet) {
        byte[] encData = null;
        byte[] hmac = null;
        // Every packet leaves with TTL 0xFF, the same value as MCP.MAX_TTL.
        byte ttl = (byte) 0xFF;

        // A protocol id that is neither MASP nor MCP leaves encData null, so the packet is logged
        // below and not sent.
        if (packet.getProtocolId() == Packet.ProtocolId.MASP) {
            encData = maspLayer.encryptPacket(packet.getRawData());

            if (encData != null) {
                hmac = MeshSecurity.calcPacketHmac("MASPKEY", encData);
            }
        }
        else if (packet.getProtocolId() == Packet.ProtocolId.MCP) {
            try {
                encData = mcpLayer.encryptPacket(packet.getRawData());
            }
            catch (CryptoFailedException e) {
                encData = null;
            }

            if (encData != null) {
                // The HMAC is computed over the encrypted bytes, matching processPacket, which
                // checks it before decrypting.
                hmac = MeshSecurity.calcPacketHmac("NETKEY", encData);
            }
        }

        if (encData == null) {
            Log.e(TAG, "Encryption failed! Packet not sent.");
        }
        else {
            // The buffer is the encrypted message plus the nine-byte trailer of HMAC and TTL.
            byte[] packetToSend = new byte[encData.length + HEADER_SIZE];
            // The node's own HMAC is recorded before sending, so a copy relayed back to this node
            // is ignored by processPacket.
            addSeenPacket(Utils.extractLongField(hmac, 0, HMAC_SIZE, false));
            System.arraycopy(encData, 0, packetToSend, 0, encData.length);

            // Copy in HMAC
            System.arraycopy(hmac, 0, packetToSend, encData.length, HMAC_SIZE);

            // Add in ttl
            packetToSend[packetToSend.length - 1] = ttl;

            // Sending runs on the transmit thread.
            bearer.sendPacket(packetToSend);
        }
    }

    MCP getMCP() {
        return mcpLayer;
    }

    MASP getMASP() {
        return maspLayer;
    }
}
