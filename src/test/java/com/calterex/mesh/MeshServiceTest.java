/*
 * Robolectric tests that run the mesh service from MeshHarness against a MeshBridgeStandIn on the
 * shadowed Bluetooth adapter. They check which control points get notifications, what happens when
 * the bridge lacks the mesh service or the link drops, how outgoing packets are cut into control
 * point writes, and how bridge packets reach the client by notification or by advertisement. Each
 * test first calls connect, which creates the bridge that the helpers below read. A second connect
 * replaces that bridge, so its write log and its set of notifying control points start empty
 * again.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeshServiceTest {

    /**
     * Made fresh in setUp for every test, so no messages or service state carry over from one test
     * to the next.
     */
    private MeshHarness mesh;

    private MeshBridgeStandIn bridge;

    @Before
    public void setUp() {
        mesh = new MeshHarness();
    }

    /**
     * Waits for message 0 only when the bridge has the mesh service.
     * bridgeWithoutMeshServiceIsClosed shows that no message reaches the client from a bridge
     * without it, so waiting there would not end.
     */
    private void connect(MeshBridgeStandIn.Profile profile) {
        bridge = new MeshBridgeStandIn(profile);
        mesh.service.connectBridge(bridge.getDevice());
        if (profile != MeshBridgeStandIn.Profile.NO_MESH_SERVICE) {
            mesh.await(0);
        }
    }

    /** The phone enabled notifications on these control points and no others. */
    private void assertNotifying(UUID... controlPoints) {
        // Compares sets, so the order in which notifications were enabled does not matter, but any
        // extra or missing control point fails the test.
        assertEquals(new HashSet<UUID>(Arrays.asList(controlPoints)), bridge.getNotifyingControlPoints());
    }

    /** The control points and lengths of the writes from the given one on. */
    private List<String> writesFrom(int first) {
        List<String> writes = new ArrayList<String>();
        List<Map.Entry<UUID, byte[]>> all = bridge.getWrites();
        for (Map.Entry<UUID, byte[]> write : all.subList(first, all.size())) {
            writes.add((write.getKey().equals(MeshBridgeStandIn.CONTROL_POINT_CONT) ? "CONT"
                    : write.getKey().equals(MeshBridgeStandIn.CONTROL_POINT_COMP) ? "COMP"
                    : write.getKey().equals(MeshBridgeStandIn.CONTROL_POINT_1) ? "CP1" : "CP2")
                    + ":" + write.getValue().length);
        }
        return writes;
    }

    @Test
    public void connectingGivesMessage0AndNotificationsOnBothControlPoints() {
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        assertNotifying(MeshBridgeStandIn.CONTROL_POINT_COMP, MeshBridgeStandIn.CONTROL_POINT_CONT);
    }

    @Test
    public void bridgeWithoutMeshServiceIsClosed() {
        connect(MeshBridgeStandIn.Profile.NO_MESH_SERVICE);
        mesh.await(2);
        // The first BluetoothGatt the shadowed device handed out is the service's connection, and
        // it must end up disconnected.
        assertFalse(shadowOf(shadowOf(bridge.getDevice()).getBluetoothGatts().get(0)).isConnected());
        assertEquals(0, mesh.received.size());
    }

    @Test
    public void droppedLinkGivesMessage2() {
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        shadowOf(bridge.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        mesh.await(2);
    }

    @Test
    public void reconnectedBridgeStillBringsAdvertisements() throws Exception {
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        mesh.service.disconnectBridge();
        mesh.await(2);
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        bridge.setAdvertising(true);
        // The DEVICE_ID packet goes out as an LE advertisement, and the client receives it as
        // message 100, as in MtlTest.
        bridge.transmit(MtlTest.onAir(MtlTest.deviceId((byte) 0), "MASPKEY"));
        mesh.await(100);
    }

    @Test
    public void bridgeWithNewControlPointsAfterOneWithOldOnesUsesTheNewOnes() {
        connect(MeshBridgeStandIn.Profile.OLD_CONTROL_POINTS);
        mesh.service.disconnectBridge();
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        assertNotifying(MeshBridgeStandIn.CONTROL_POINT_COMP, MeshBridgeStandIn.CONTROL_POINT_CONT);
    }

    @Test
    public void longPacketsGoOutAsContThenCompOneAfterAnotherAndOneOver40BytesIsNotSent() {
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        // The set RGB packet is 15 payload bytes plus 8 HMAC bytes and the TTL byte, 24 in all: 20
        // go to CONT and the remaining 4 to COMP.
        mesh.service.getLightModel().setRgb((byte) 1, (byte) 2, (byte) 3, 0x8001);
        MeshHarness.waitFor(() -> bridge.getWrites().size() == 2);
        assertEquals(Arrays.asList("CONT:20", "COMP:4"), writesFrom(0));

        // The second 12-byte packet is sent while the first one is still being written.
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, 32));
        // Each 12-byte payload makes 21 bytes on air: a full 20-byte CONT write and then 1 byte on
        // COMP. The 32-byte payload above makes 41 bytes, over the 40-byte limit.
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, 12));
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, 12));
        MeshHarness.waitFor(() -> bridge.getWrites().size() >= 6);
        // Exactly four writes follow the first two, so any write of the 41-byte packet would make
        // the list differ.
        assertEquals(Arrays.asList("CONT:20", "COMP:1", "CONT:20", "COMP:1"), writesFrom(2));
    }

    @Test
    public void oldControlPointsFollowAFullPacketWithAnEmptyWriteAndAShortOneWithNothing() {
        connect(MeshBridgeStandIn.Profile.OLD_CONTROL_POINTS);
        assertNotifying(MeshBridgeStandIn.CONTROL_POINT_1, MeshBridgeStandIn.CONTROL_POINT_2);
        // 11 payload bytes make exactly 20 on air, which is one full CP1 write. The old control
        // points follow it with an empty CP2 write that ends the packet.
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MCP, 11));
        MeshHarness.waitFor(() -> bridge.getWrites().size() == 2);
        assertEquals(Arrays.asList("CP1:20", "CP2:0"), writesFrom(0));

        // A short packet takes one write, and the next one follows it.
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, 5));
        mesh.service.mtl.transmitPacket(new Packet(Packet.ProtocolId.MASP, 5));
        MeshHarness.waitFor(() -> bridge.getWrites().size() == 4);
        // 5 payload bytes make 14 on air, less than a full part, so each packet is a single CP1
        // write with no CP2 write after it.
        assertEquals(Arrays.asList("CP1:14", "CP1:14"), writesFrom(2));
    }

    @Test
    public void packetFromBridgeArrivesAsTwoNotificationsAndAsAdvertisement() throws Exception {
        connect(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        byte[] notified = MtlTest.onAir(MtlTest.deviceId((byte) 0), "MASPKEY");
        // 18 payload bytes, 8 HMAC bytes and the TTL byte make 27, more than one 20-byte part, so
        // the bridge notifies 20 bytes on CONT and 7 on COMP.
        assertEquals(27, notified.length);
        bridge.transmit(notified);
        // A packet that came by notification is reported with RSSI 0.
        assertEquals(0, mesh.await(100).getData().getInt("RSSI"));

        bridge.setAdvertising(true);
        // MSN 1 makes this a different packet from the one notified above.
        bridge.transmit(MtlTest.onAir(MtlTest.deviceId((byte) 1), "MASPKEY"));
        // By advertisement, the RSSI given to the scan callback is what reaches the client.
        assertEquals(MeshBridgeStandIn.ADVERTISEMENT_RSSI, mesh.await(100).getData().getInt("RSSI"));
    }
}
