package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides a Bluetooth LE bearer to MTL.
 */
final class LeBearer extends Bearer {
    /**
     * Log tag shared by every message this bearer writes.
     */
    private final static String TAG = "Mesh:LeBearer";

    private Handler mClientHandler = null;

    /**
     * Service the bridge must expose; if discovery does not find it the connection is closed.
     */
    private final static UUID MESH_SWITCH_SERVICE = UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    private final static UUID MTL_CONTROL_POINT_COMP = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    private final static UUID MTL_CONTROL_POINT_CONT = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");

    private final static UUID MTL_CONTROL_POINT_1 = UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    private final static UUID MTL_CONTROL_POINT_2 = UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");

    private final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Logical control point indexes used by writePacketPart. Each maps to a characteristic pair
     * chosen by mUseOldControlPoints.
     */
    private final static int CTL_POINT_COMP = 0;
    private final static int CTL_POINT_CONT = 1;

    // Messages sent to client handler
    protected static final int MESSAGE_CONNECTED = 1;
    protected static final int MESSAGE_DISCONNECTED = 2;
    protected static final int MESSAGE_MTL_PACKET = 3;

    protected static final String EXTRA_PACKET_DATA = "PACKETDATA";
    protected static final String EXTRA_RSSI = "RSSI";

    /**
     * One control point write carries at most this many bytes, so packets are split into parts of
     * this size.
     */
    private static final int MAX_CHARAC_DATA_LENGTH = 20;

    private static final byte AD_TYPE_SERVICE_DATA = (byte) 0x16;
    private static final byte[] AD_MTL_ID = new byte[] {(byte) 0xF1, (byte) 0xFE};

    /**
     * Offsets into the first advertising structure of a scan record: a length byte, a type byte,
     * two ID bytes, then the MTL packet.
     */
    private static final int AD_DATA_OFFSET_LENGTH = 0;
    private static final int AD_DATA_OFFSET_TYPE = 1;
    private static final int AD_DATA_OFFSET_ID = 2;
    private static final int AD_DATA_OFFSET_PACKET = 4;

    /**
     * The length byte counts the type byte and the two ID bytes as well as the payload, so this
     * many bytes are subtracted to get the packet length.
     */
    private static final int AD_DATA_HEADER_LENGTH = 3;

    private BluetoothManager mBtManager = null;
    private BluetoothAdapter mBtAdapter = null;

    private BluetoothGatt mGattClient = null;

    private boolean mConnected = false;
    private boolean mServicesDiscovered = false;

    // Whether an LE scan has been started
    private boolean mScanning = false;
    /**
     * Write requests waiting for the one in progress to finish. A GATT client allows one
     * outstanding write, so parts go out one at a time.
     */
    private Queue<WriteRequest> requestQueue = new ConcurrentLinkedQueue<>();
    private WriteRequest currentRequest = null;

    /**
     * Set to true if the bridge exposes the old control points.
     */
    private boolean mUseOldControlPoints = false;

    // Partial packet
    private byte [] partialPacket;

    /**
     * Sets up a mesh LE bearer.
     *
     * @param upperLayer
     * the layer above the bearer.
     *
     * @param handler
     * Handler that will be used to deliver events from the manager to the client.
     */
    LeBearer(final MTL upperLayer, Handler handler) {
        super(upperLayer);
        mClientHandler = handler;
    }

    /**
     * Connects to a Mesh switch to use it as a Bluetooth LE bearer.
     *
     * @param context
     *            the Android context
     * @param bridgeDevice
     *            the device that will act as the bridge
     */
    @Override
    synchronized void connect(final Context context, BluetoothDevice bridgeDevice) {

        // The manager and adapter are looked up once and reused by later connects.
        if(mBtAdapter == null) {
            mBtManager = (BluetoothManager) context.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBtManager.getAdapter();
        }

        // The LE scan is how mesh packets arrive from advertisements. closeConnection stops it, and
        // the next connect starts it again.
        if (!mScanning) {
            mBtAdapter.startLeScan(mLeScanCallback);
            mScanning = true;
        }

        // Close any connection we have open
        if (mGattClient != null) {
            // Closes the previous client before a new one is opened, so its GATT resources are
            // released. Its write in progress never calls back, so what was queued for it is dropped.
            mGattClient.close();
            currentRequest = null;
            requestQueue.clear();
        }

        // Connects immediately to the device, without autoconnect
        mGattClient = bridgeDevice.connectGatt(context, false, mGattCallbacks);
    }

    /**
     * Closes any connection we have to a mesh bridge.
     */
    @Override
    void closeConnection() {

        // Scanning is stopped here, and a later connect starts it again.
        if (mScanning) {
            mBtAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }

        if (mConnected) {
            mConnected = false;

            if (mGattClient != null) {
                mGattClient.disconnect();
            }
        }
    }

    /**
     * Allows the MTL layer to send a packet up to its parent transport
     *
     * @param mtlPacket
     * The packet to send to the transport.
     * @param rssi
     * RSSI of the packet being sent up
     */
    void sendPacketToTransport(byte [] mtlPacket, int rssi) {

        // Null packets are dropped. Everything else is wrapped as an MTL packet and carries its
        // RSSI.
        if (mtlPacket != null) {
            queueOnTransport(new Packet(Packet.ProtocolId.MTL, mtlPacket, rssi));
        }
    }

    /* Shutdown the bearer.
     * @see com.calterex.mesh.Bearer#shutdown()
     */
    @Override
    void shutdown() {
        if (mGattClient != null) {
            mGattClient.close();
            // Cleared so that writePacketPart silently does nothing after shutdown.
            mGattClient = null;
        }
    }

    @Override
    synchronized void sendPacket(byte[] packet) {

        // Packets longer than two control point writes (2 x 20 = 40 bytes) are dropped without
        // notice.
        if (packet.length > 2 * MAX_CHARAC_DATA_LENGTH) {
            return;
        }

        WriteRequest request = null;

        // Split packets to two writes if needed
        if (packet.length <= MAX_CHARAC_DATA_LENGTH) {
            request = new WriteRequest(packet, null);
        } else {
            // A 33-byte packet, for example, becomes a 20-byte first part and a 13-byte second
            // part.
            byte[] packet1 = new byte[MAX_CHARAC_DATA_LENGTH];
            System.arraycopy(packet, 0, packet1, 0, packet1.length);

            byte[] packet2 = new byte[packet.length - MAX_CHARAC_DATA_LENGTH];
            System.arraycopy(packet, MAX_CHARAC_DATA_LENGTH, packet2, 0, packet2.length);

            request = new WriteRequest(packet1, packet2);
        }

        if (request != null) {
            // Start writing straight away if no write is in progress, otherwise queue the request
            if (currentRequest == null) {
                currentRequest = request;
                currentRequest.writeNext();
            }
            else {
                requestQueue.add(request);
            }
        }
    }

    /**
     * Callback method for receiving data from scan results.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Advertisements are ignored until the bridge's services have been found.
            if (!mServicesDiscovered) {

                return;
            }

            // At least the length, type and two ID bytes must be present before any of them is
            // read.
            if (scanRecord == null || scanRecord.length < AD_DATA_OFFSET_PACKET) {
                return;
            }

    		// get the service data AD if present
    		if (scanRecord[AD_DATA_OFFSET_TYPE] == AD_TYPE_SERVICE_DATA) {
    			// check the mesh service
    			if (scanRecord[AD_DATA_OFFSET_ID] == AD_MTL_ID[0] &&
    				scanRecord[AD_DATA_OFFSET_ID + 1] == AD_MTL_ID[1]) {

    		        // Strip the Device ID and create new data packet.
    				int packetLength = (scanRecord[AD_DATA_OFFSET_LENGTH] & 0xFF) - AD_DATA_HEADER_LENGTH;
    				// The payload must be non-negative and fit in the record. Length byte 12, for
    				// example, gives a 9-byte packet copied from offsets 4 to 12, which needs a
    				// record of at least 13 bytes.
    				if (packetLength < 0 || packetLength > scanRecord.length - AD_DATA_OFFSET_PACKET) {
    					return;
    				}
    				byte[] mtlPacket = new byte[packetLength];
    		        System.arraycopy(
    		        		scanRecord, AD_DATA_OFFSET_PACKET, mtlPacket, 0, mtlPacket.length);
    		        sendPacketToTransport(mtlPacket, rssi);
    			}
    		}
        }
    };

    /**
     * Callback method for receiving interaction with BLE endpoints
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(
                BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED
                    && mGattClient != null) {

                mConnected = true;
                // The connection only counts as usable once service discovery has finished, which
                // sets mServicesDiscovered.
                mGattClient.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                mConnected = false;
                sendMessage(mClientHandler, MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService controlService =
                        mGattClient.getService(MESH_SWITCH_SERVICE);

                if (controlService == null) {
                    closeConnection();
                } else {
                    // Use the old control points if the bridge exposes them
                    mUseOldControlPoints =
                            controlService.getCharacteristic(MTL_CONTROL_POINT_1) != null;

                    mServicesDiscovered = true;

                    // Enable notification on the first control point; onDescriptorWrite then
                    // enables the second.
                    BluetoothGattCharacteristic controlPoint = controlService.getCharacteristic(
                            mUseOldControlPoints ? MTL_CONTROL_POINT_1 : MTL_CONTROL_POINT_COMP);
                    mGattClient.setCharacteristicNotification(controlPoint, true);
                    BluetoothGattDescriptor ccc = controlPoint.getDescriptor(CCC);
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mGattClient.writeDescriptor(ccc);

                	// Message id 0 tells the client handler that the bridge is ready.
                	Message msgToForward = Message.obtain(mClientHandler, 0);
                	msgToForward.sendToTarget();
                }
            } else {
                closeConnection();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            if(status == BluetoothGatt.GATT_SUCCESS) {

                // Notifications are enabled one control point at a time. The second CCC write
                // starts only after the first succeeds, because Android allows one outstanding
                // GATT operation.
                if (mUseOldControlPoints) {

                    if (characteristic.getUuid().compareTo(MTL_CONTROL_POINT_1) == 0) {
                        BluetoothGattService controlService = mGattClient.getService(MESH_SWITCH_SERVICE);
                        BluetoothGattCharacteristic controlPoint = controlService.getCharacteristic(MTL_CONTROL_POINT_2);

                        mGattClient.setCharacteristicNotification(controlPoint, true);
                        BluetoothGattDescriptor ccc = controlPoint.getDescriptor(CCC);
                        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mGattClient.writeDescriptor(ccc);
                    }
                } else {

                    if (characteristic.getUuid().compareTo(MTL_CONTROL_POINT_COMP) == 0) {
                        BluetoothGattService controlService = mGattClient.getService(MESH_SWITCH_SERVICE);
                        BluetoothGattCharacteristic controlPoint = controlService.getCharacteristic(MTL_CONTROL_POINT_CONT);

                        mGattClient.setCharacteristicNotification(controlPoint, true);
                        BluetoothGattDescriptor ccc = controlPoint.getDescriptor(CCC);
                        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mGattClient.writeDescriptor(ccc);
                    }
                }

            } else {
                // On failure the chain stops here and the second control point gets no
                // notifications.
                Log.e(TAG, "CCC write for " + characteristic.getUuid() + " Failed ");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (LeBearer.this) {

                // A successful write goes on with the request. A failed write is logged, and its
                // request is dropped for the next one.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (currentRequest != null) {

                        // Check if attempt is complete
                        if(currentRequest.allWritten()) {

                            // Go onto the next request
                            writeNextRequest();
                        } else {
                            // Otherwise write second part of request
                            currentRequest.writeNext();
                        }
                    }

                } else {
                    Log.e(TAG, "Characteristic write failed!");
                    writeNextRequest();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // A notification on the complete packet control point ends a packet
            if (characteristic.getUuid().compareTo(MTL_CONTROL_POINT_COMP) == 0)
            {
                // No continuation was received: the packet is complete
                if (partialPacket == null)
                {
                    // Just send the packet out now
                    partialPacket = characteristic.getValue();
                    // Packets received over GATT carry no RSSI, so 0 is passed up.
                    sendPacketToTransport(partialPacket,0);
                    partialPacket = null;
                }
                // This is the second part - we'll need to stitch it back together
                else
                {
                    byte[] localBuffer = characteristic.getValue();
                    // For example, a 20-byte first part and a 13-byte last part are joined into a
                    // 33-byte packet.
                    byte[] packet = new byte[partialPacket.length + localBuffer.length];
                    System.arraycopy(partialPacket, 0, packet, 0, partialPacket.length);
                    System.arraycopy(localBuffer, 0, packet, partialPacket.length, localBuffer.length);
                    sendPacketToTransport(packet,0);
                    partialPacket = null;
                }
            }
            // A notification on the continuation control point holds the first part of a packet,
            // keep it until the rest arrives on the complete packet control point
            else if (characteristic.getUuid().compareTo(MTL_CONTROL_POINT_CONT) == 0)
            {
                // A second continuation that arrives before the complete part is ignored, and the
                // first one is kept.
                if (partialPacket == null)
                {
                    partialPacket = characteristic.getValue();
                }
            }
        }
    };

    /**
     * Send the specified message without arguments.
     *
     * @param h the handler to send the message to
     * @param msgId the id of the message to send
     */
    private void sendMessage(Handler h, int msgId) {

        if (h != null) {
            Message.obtain(h, msgId).sendToTarget();
        }
    }

    // Write requests are queued locally and written one part at a time
    private class WriteRequest {

        // Request data
        private byte[][] mPackets = new byte[2][];
        /**
         * Counts the parts already handed to writePacketPart, 0 to 2.
         */
        private int mNumSent;

        // Request state
        private boolean mAllPacketsSent;

        /**
         * Constructor for new requests.
         *
         * @param packet1
         *            the first 20 bytes of data
         *
         * @param packet2
         *            the remaining bytes of data
         */
        public WriteRequest(byte[] packet1, byte[] packet2) {
            mPackets[0] = packet1;
            mPackets[1] = packet2;

            // Initial user-request state
            mNumSent = 0;
            mAllPacketsSent = false;
        }

        /**
         * Writes the next packet part of this request.
         */
        public void writeNext() {

            // Old control points: the first part always goes to CTL_POINT_COMP and the second to
            // CTL_POINT_CONT.
            if(mUseOldControlPoints) {
                if (mNumSent == 0) {       // If first write in progress
                    mNumSent++;
                    // A short packet needs no second write.
                    mAllPacketsSent = mPackets[1] == null && mPackets[0].length < MAX_CHARAC_DATA_LENGTH;
                    writePacketPart(mPackets[0], CTL_POINT_COMP);
                } else if (mNumSent == 1) { // Second write
                    if (mPackets[1] == null) {  // Requires no second part
                        // if this is a full sized packet then send a zero length packet.
                        if (mPackets[0].length == MAX_CHARAC_DATA_LENGTH) {
                            // send an empty packet to the mesh switch
                            byte [] emptyWrite = new byte[0];
                            mNumSent++;
                            mAllPacketsSent = true;
                            writePacketPart(emptyWrite, CTL_POINT_CONT);
                        }
                    } else {                // Requires second write
                        mNumSent++;
                        mAllPacketsSent = true;
                        writePacketPart(mPackets[1], CTL_POINT_CONT);
                    }
                }
            } else {

                // New control points: a two-part packet sends its first part on the continuation
                // point and ends on the complete point. A one-part packet goes straight to the
                // complete point. The receive side reassembles in the same order.
                if (mNumSent == 0) {       // If first write in progress
                    mNumSent++;

                    if(mPackets[1] != null) {   // Requires a second part
                        writePacketPart(mPackets[0], CTL_POINT_CONT);
                    } else {
                        mAllPacketsSent = true;
                        writePacketPart(mPackets[0], CTL_POINT_COMP);
                    }
                } else if (mNumSent == 1) { // Second write
                    if (mPackets[1] != null) {  // Requires second write
                        mNumSent++;
                        mAllPacketsSent = true;
                        writePacketPart(mPackets[1], CTL_POINT_COMP);
                    }
                }
            }
        }

        /**
         * Tells the caller whether the packet parts are finished writing.
         *
         * @return if all packets have been sent
         */
        public boolean allWritten() {
            return mAllPacketsSent;
        }
    }

    /**
     * Writes the specified data to the bridge's control point.
     *
     * @param data
     * the data to send (must be 20 octets or less in length).
     *
     * @param cpIndex
     * the control point to use, CTL_POINT_COMP or CTL_POINT_CONT.
     */
    private void writePacketPart(byte[] data, int cpIndex) {

        // Only the two control point indexes are accepted. Any other value throws instead of being
        // written.
        if (cpIndex != CTL_POINT_COMP && cpIndex != CTL_POINT_CONT) {
            throw new IndexOutOfBoundsException(
                    "Control point index must be 0 or 1");
        }

        // With no client, no service or no matching characteristic, the data is dropped without an
        // error, and the next request is written.
        if (mGattClient != null) {
            BluetoothGattService serviceObject =
                    mGattClient.getService(MESH_SWITCH_SERVICE);
            if (serviceObject != null) {
                BluetoothGattCharacteristic characteristicObject = null;

                if(mUseOldControlPoints) {
                    if (cpIndex == CTL_POINT_COMP) {
                        characteristicObject = serviceObject.getCharacteristic(MTL_CONTROL_POINT_1);
                    } else if (cpIndex == CTL_POINT_CONT) {
                        characteristicObject = serviceObject.getCharacteristic(MTL_CONTROL_POINT_2);
                    }
                } else {
                    if (cpIndex == CTL_POINT_COMP) {
                        characteristicObject = serviceObject.getCharacteristic(MTL_CONTROL_POINT_COMP);
                    } else if (cpIndex == CTL_POINT_CONT) {
                        characteristicObject = serviceObject.getCharacteristic(MTL_CONTROL_POINT_CONT);
                    }
                }

                if (characteristicObject != null) {

                    // Set the value of the characteristic and write.
                    characteristicObject.setValue(data);
                    // A write that starts ends in onCharacteristicWrite. A false return is logged,
                    // and no callback is expected for it.
                    if (!mGattClient.writeCharacteristic(characteristicObject)) {
                        Log.e(TAG, "Failed to write control point characteristic!");
                    } else {
                        return;
                    }
                }
            }
        }

        // No write was started, so no callback will write the next request.
        writeNextRequest();
    }

    /**
     * Takes the next queued request, if there is one, and writes its first part.
     */
    private void writeNextRequest() {
        currentRequest = requestQueue.poll();
        if (currentRequest != null) {
            currentRequest.writeNext();
        }
    }
}
