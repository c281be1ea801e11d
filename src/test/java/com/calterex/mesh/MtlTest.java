/*
 * Robolectric tests of MTL on its own. setUp gives it a Handler that copies each message into
 * received, and a Bearer whose sendPacket only queues the bytes in sent, so no radio is involved.
 * receive feeds a packet in as if it came from the bearer, then idles the main looper so the
 * resulting messages are posted before the test checks whats. The static builders lay out packets
 * as devices put them on air, and MeshServiceTest uses them too.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MtlTest {

    /**
     * The mesh address the tests use for the light they send to and hear from.
     */
    private static final int LIGHT = 0x8001;

    private final List<Message> received = new ArrayList<Message>();

    /**
     * A blocking queue, because MTL calls sendPacket from its own thread, as
     * requestGoesOutWhileTheMainThreadIsBusy shows, and nextSent waits on it.
     */
    private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

    private MTL mtl;

    @Before
    public void setUp() {
        mtl = new MTL(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles the message once handleMessage returns, which would clear
                // what and the data bundle, so the test keeps a copy.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                received.add(copy);
            }
        });
        // Connecting, closing and shutting down do nothing here; MTL only needs somewhere to send
        // its packets.
        mtl.setBearer(new Bearer(mtl) {
            @Override
            void connect(Context context, BluetoothDevice bridgeDevice) {
            }

            @Override
            void closeConnection() {
            }

            @Override
            void shutdown() {
            }

            @Override
            void sendPacket(byte[] packet) {
                sent.add(packet);
            }
        });
    }

    /** Wraps a payload as a device does: encrypted payload, HMAC and TTL. */
    static byte[] onAir(byte[] payload, String keyName) throws Exception {
        // Only NETKEY payloads are encrypted; MASP payloads go out as they are. The HMAC covers
        // the bytes as sent. For deviceId, the 18 payload bytes become 27: the payload, 8 HMAC
        // bytes and the TTL.
        byte[] encrypted = keyName.equals("NETKEY")
                ? AesCtrMcp.encryptMCP(payload, MeshSecurity.getHmacKey(keyName)) : payload;
        byte[] packet = Arrays.copyOf(encrypted, encrypted.length + 9);
        System.arraycopy(MeshSecurity.calcPacketHmac(keyName, encrypted), 0, packet, encrypted.length, 8);
        packet[packet.length - 1] = (byte) 0xFF;
        return packet;
    }

    static byte[] deviceId(byte msn) {
        // The opcode sits at offset 0, a 16-byte UUID of 0xA0 to 0xAF at offsets 1 to 16, and the
        // MSN at 17. A different MSN makes otherwise identical packets differ.
        byte[] payload = new byte[18];
        payload[0] = MASP.DEVICE_ID.OPCODE;
        for (int i = 0; i < 16; i++) {
            payload[1 + i] = (byte) (0xA0 + i);
        }
        payload[17] = msn;
        return payload;
    }

    static byte[] lightState(long sqn, byte tid) {
        return lightState(LIGHT, sqn, tid);
    }

    static byte[] lightState(int source, long sqn, byte tid) {
        // Builds the state in clear and addresses it to 0x8000, the source address MTL puts on
        // what the phone sends (see the first test). Power, level, red, green and blue are 1, 100,
        // 10, 20 and 30, which lightStateDecryptsAndDecodesIntoItsFields checks.
        Packet state = new Packet(Packet.ProtocolId.MCP, LightModel.STATE.LENGTH);
        state.putField(sqn, MCP.HEADER.OFFSET_SQN, MCP.HEADER.SQN_LENGTH, true);
        state.putField(source, MCP.HEADER.OFFSET_SRC_ADDR, 2, true);
        state.putField(0x8000, MCP.HEADER.OFFSET_DST_ADDR, 2, true);
        state.putField(LightModel.STATE.OPCODE, MCP.HEADER.OFFSET_OPCODE);
        state.putField(LightModel.STATE.SUB_CODE, LightModel.STATE.OFFSET_SUB_CODE);
        state.setRawData(new byte[] {1, 100, 10, 20, 30}, 0, LightModel.STATE.OFFSET_POWER, 5);
        state.putField(2700, LightModel.STATE.OFFSET_COLOR_TEMP, 2, true);
        state.putField((byte) 3, LightModel.STATE.OFFSET_SUPPORTS);
        state.putField(tid, LightModel.STATE.OFFSET_TID);
        return state.getRawData();
    }

    private void receive(byte[] packet) {
        // The packet comes in as MTL data with RSSI -60, which message 100 reports back.
        mtl.processPacket(new Packet(Packet.ProtocolId.MTL, packet, -60));
        MeshHarness.idle();
    }

    private List<Integer> whats() {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message message : received) {
            whats.add(message.what);
        }
        return whats;
    }

    private byte[] nextSent() throws InterruptedException {
        // Idling first runs what MTL posted to the main looper. The poll then waits up to five
        // seconds for MTL's thread and fails the test if nothing was queued.
        MeshHarness.idle();
        byte[] packet = sent.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing was sent", packet);
        return packet;
    }

    @Test
    public void sentMcpPacketIsEncryptedWithHmacAndTtlAndDroppedWhenHandedBack() throws Exception {
        new LightModel(mtl.getMCP()).setRgb((byte) 1, (byte) 2, (byte) 3, LIGHT);
        byte[] packet = nextSent();

        int payload = LightModel.SET_RGB_NO_ACK.LENGTH;
        // The payload, 8 HMAC bytes and the TTL byte.
        assertEquals(payload + 9, packet.length);
        byte[] encrypted = Arrays.copyOf(packet, payload);
        assertArrayEquals(MeshSecurity.calcPacketHmac("NETKEY", encrypted),
                Arrays.copyOfRange(packet, payload, payload + 8));
        assertEquals((byte) 0xFF, packet[packet.length - 1]);
        // SQN and SRC in clear, the rest encrypted.
        assertEquals(0x8000, Utils.extractIntField(packet, MCP.HEADER.OFFSET_SRC_ADDR, 2, true));
        byte[] plain = AesCtrMcp.decryptMCP(encrypted, MeshSecurity.getHmacKey("NETKEY"));
        // Decryption changes the bytes from offset 5 on, which shows they went out encrypted.
        assertFalse(Arrays.equals(Arrays.copyOfRange(encrypted, 5, payload), Arrays.copyOfRange(plain, 5, payload)));
        assertEquals(LIGHT, Utils.extractIntField(plain, MCP.HEADER.OFFSET_DST_ADDR, 2, true));
        // The last three of these bytes are the red, green and blue given to setRgb.
        assertArrayEquals(new byte[] {(byte) 0x8A, 2, 0, 1, 2, 3}, Arrays.copyOfRange(plain, 7, 13));

        // A MASP packet that MTL sent comes back from the bridge: dropped.
        mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, deviceId((byte) 0), 0));
        // These are the exact bytes MTL sent, fed straight back to it, and no message may result.
        receive(nextSent());
        assertEquals(new ArrayList<Integer>(), whats());
    }

    @Test
    public void requestGoesOutWhileTheMainThreadIsBusy() throws Exception {
        // The test holds the main thread, and the layer and its machine work on their own.
        new LightModel(mtl.getMCP()).requestState((byte) 0, LIGHT);
        // There is no idle call here, so the main looper never runs and the packet can only come
        // from MTL's own thread.
        assertNotNull("nothing was sent", sent.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deviceIdReachesClientAsMessage100() throws Exception {
        receive(onAir(deviceId((byte) 0), "MASPKEY"));
        assertEquals(Arrays.asList(100), whats());
        // These are the RSSI that receive passed in and the 31-bit hash of the 16 UUID bytes at
        // offsets 1 to 16.
        assertEquals(-60, received.get(0).getData().getInt("RSSI"));
        assertEquals(MeshSecurity.hashUUID(Arrays.copyOfRange(deviceId((byte) 0), 1, 17), false),
                received.get(0).getData().getInt("UUIDHASH31"));
    }

    @Test
    public void packetWithUnknownHmacIsDropped() throws Exception {
        byte[] packet = onAir(deviceId((byte) 0), "MASPKEY");
        // The byte before the TTL is the last HMAC byte. Flipping one bit makes the HMAC match no
        // key, so nothing reaches the client.
        packet[packet.length - 2] ^= 1;
        receive(packet);
        assertEquals(new ArrayList<Integer>(), whats());
    }

    @Test
    public void lightStateDecryptsAndDecodesIntoItsFields() throws Exception {
        // The state received below answers this request; nextSent takes the request off the queue.
        new LightModel(mtl.getMCP()).requestState((byte) 0, LIGHT);
        nextSent();
        receive(onAir(lightState(7, (byte) 1), "NETKEY"));

        // A light state reaches the client as message 0xD0, with its fields decoded from the
        // decrypted packet.
        assertEquals(Arrays.asList(0xD0), whats());
        Bundle state = received.get(0).getData();
        assertEquals(1, state.getByte("POWERSTATE"));
        assertEquals(100, state.getByte("LEVEL"));
        assertEquals(10, state.getByte("RED"));
        assertEquals(20, state.getByte("GREEN"));
        assertEquals(30, state.getByte("BLUE"));
        assertEquals(2700, state.getInt("COLORTEMP"));
        assertEquals(3, state.getByte("SUPPORTS"));
        // DEVICEID is the source address of the state packet.
        assertEquals(LIGHT, state.getInt("DEVICEID"));
    }

    @Test
    public void answerReachesItsRequestAfterAllMachinesWereBusy() throws Exception {
        LightModel light = new LightModel(mtl.getMCP());
        // Ten requests, to 0x8001 through 0x800A, each go out at once and leave every machine
        // busy, which the comment below relies on.
        for (int device = LIGHT; device < LIGHT + 10; device++) {
            light.requestState((byte) 0, device);
            nextSent();
        }
        // The request to the eleventh light and a packet from it both wait for a machine.
        int eleventh = LIGHT + 10;
        light.requestState((byte) 0, eleventh);
        // This state from the eleventh light arrives while its request is still waiting.
        receive(onAir(lightState(eleventh, 1, (byte) 9), "NETKEY"));
        // The first freed machine takes the request, the second one must leave the packet waiting.
        receive(onAir(lightState(LIGHT, 1, (byte) 1), "NETKEY"));
        // The eleventh request has now gone out.
        nextSent();
        receive(onAir(lightState(LIGHT + 1, 1, (byte) 1), "NETKEY"));

        // This uses SQN 2, since this source already used 1 for the packet left waiting. An SQN
        // that does not advance is dropped, as the next test shows.
        receive(onAir(lightState(eleventh, 2, (byte) 1), "NETKEY"));
        // The last message is the eleventh light's answer, so it reached its request.
        assertEquals(eleventh, received.get(received.size() - 1).getData().getInt("DEVICEID"));
    }

    @Test
    public void mcpSequenceNumberMustAdvanceAndMayRollOver() throws Exception {
        LightModel light = new LightModel(mtl.getMCP());
        light.requestState((byte) 0, LIGHT);
        nextSent();
        receive(onAir(lightState(0xFFFFFF, (byte) 1), "NETKEY"));
        light.requestState((byte) 0, LIGHT);
        nextSent();
        // This state repeats SQN 0xFFFFFF with a new TID. It is dropped even though a request is
        // pending, so only one 0xD0 has arrived so far.
        receive(onAir(lightState(0xFFFFFF, (byte) 2), "NETKEY"));
        assertEquals(Arrays.asList(0xD0), whats());

        // 0 after 0xFFFFFF counts as advancing, so this state reaches the client.
        receive(onAir(lightState(0, (byte) 2), "NETKEY"));
        assertEquals(Arrays.asList(0xD0, 0xD0), whats());
    }
}
