/*
 * Tests association and light control through MeshService, with the app's messages recorded by
 * MeshHarness. Each test starts from a bridge that has sent message 0, makes MeshLightStandIn
 * lights announce themselves and checks the messages the stack produces. runClock steps the main
 * Looper's clock wherever a timeout must fire.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightAssociationTest {

    private MeshHarness mesh;

    private MeshBridgeStandIn bridge;

    @Before
    public void setUp() {
        mesh = new MeshHarness();
        bridge = new MeshBridgeStandIn(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        mesh.service.connectBridge(bridge.getDevice());
        mesh.await(0);
    }

    private int announce(MeshLightStandIn light) {
        light.announce();
        // await removes message 100 from the recorded list, so later size checks do not count it.
        return mesh.await(100).getData().getInt("UUIDHASH31");
    }

    /** Moves the clock on by the machines' timeout this many times, each once they have done their work. */
    private static void runClock(int timeouts) {
        for (int i = 0; i < timeouts; i++) {
            MeshHarness.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // A final pass lets the work of the last timeout finish before the caller looks at the
        // results.
        MeshHarness.idle();
    }

    @Test
    public void announcementGivesMessage100WithUuidHashAndRssi() {
        MeshLightStandIn light = new MeshLightStandIn(bridge);
        bridge.setAdvertising(true);
        light.announce();
        Bundle announced = mesh.await(100).getData();

        assertEquals(new ParcelUuid(light.getUuid()), announced.getParcelable("UUID"));
        // The UUID is laid out as 16 bytes, most significant first, and then reversed, so the hash
        // is taken over the least significant byte first; that hash must match UUIDHASH31.
        byte[] onAir = ByteBuffer.allocate(16).putLong(light.getUuid().getMostSignificantBits())
                .putLong(light.getUuid().getLeastSignificantBits()).array();
        Utils.reverseBytes(onAir);
        assertEquals(MeshSecurity.hashUUID(onAir, false), announced.getInt("UUIDHASH31"));
        assertEquals(MeshBridgeStandIn.ADVERTISEMENT_RSSI, announced.getInt("RSSI"));
    }

    @Test
    public void associationGivesMessage101AndTheLightAnswersUnderItsAddress() throws Exception {
        MeshLightStandIn light = new MeshLightStandIn(bridge);
        light.setAuthCode(0x1234);
        int hash = announce(light);
        // This is set before associateDevice so that the association gives 0x8010, the id the
        // state request below is sent to.
        mesh.service.setNextDeviceId(0x8010);
        mesh.service.associateDevice(hash, 0x1234);

        Bundle associated = mesh.await(101).getData();
        assertEquals(hash, associated.getInt("UUIDHASH31"));
        assertEquals(0x8010, associated.getInt("DEVICEID"));

        mesh.service.getLightModel().requestState((byte) 0, 0x8010);
        // A DEVICEID of 0x8010 in the 0xD0 message shows that the light answered under the id it
        // was given.
        assertEquals(0x8010, mesh.await(0xD0).getData().getInt("DEVICEID"));
    }

    @Test
    public void associationFailsWithP256AWrongAuthCodeOrSilence() throws Exception {
        MeshLightStandIn p256 = new MeshLightStandIn(bridge);
        p256.setAlgorithm(MeshLightStandIn.P256);
        mesh.service.associateDevice(announce(p256), 0);
        mesh.await(102);

        MeshLightStandIn locked = new MeshLightStandIn(bridge);
        locked.setAuthCode(42);
        mesh.service.associateDevice(announce(locked), 43);
        mesh.await(102);

        MeshLightStandIn silent = new MeshLightStandIn(bridge);
        int hash = announce(silent);
        // Silence starts after the announcement, so message 100 still arrives and only the
        // association goes unanswered.
        silent.setSilent(true);
        mesh.service.associateDevice(hash, 0);
        // Running one timeout per send attempt lets every attempt expire before message 102 is
        // awaited.
        runClock(Packet.DEFAULT_SEND_ATTEMPTS);
        mesh.await(102);
        // Each await removed its message, so an empty list means no other message, such as a 101,
        // arrived.
        assertEquals(0, mesh.received.size());
    }

    @Test
    public void failedAssociationLeavesTheDeviceFreeForItsAuthCode() throws Exception {
        MeshLightStandIn light = new MeshLightStandIn(bridge);
        light.setAuthCode(777);
        int hash = announce(light);
        mesh.service.associateDevice(hash, 778);
        mesh.await(102);
        // The same hash is accepted again after a failure, which shows that the failed attempt did
        // not leave the device in use.
        mesh.service.associateDevice(hash, 777);
        mesh.await(101);
    }

    @Test
    public void secondAssociationWithTheSameHashAndAuthCodeWhileTheFirstRunsThrows() throws Exception {
        int hash = announce(new MeshLightStandIn(bridge));
        mesh.service.associateDevice(hash, 7);
        try {
            // The first association is still in progress, since nothing has run the Loopers since
            // it started.
            mesh.service.associateDevice(hash, 7);
            fail("associated twice");
        } catch (AssociationFailedException expected) {
        }
    }

    @Test
    public void colourAndColourTemperatureAreSetAndReadBack() throws Exception {
        mesh.service.associateDevice(announce(new MeshLightStandIn(bridge)), 0);
        int deviceId = mesh.await(101).getData().getInt("DEVICEID");

        LightModel light = mesh.service.getLightModel();
        light.setRgb((byte) 10, (byte) 20, (byte) 30, deviceId);
        light.setColorTemperature(2700, 0, deviceId);
        light.requestState((byte) 0, deviceId);

        Bundle state = mesh.await(0xD0).getData();
        // Values under 128 keep their sign when stored as bytes, so they compare equal to the int
        // literals without masking.
        assertEquals(10, state.getByte("RED"));
        assertEquals(20, state.getByte("GREEN"));
        assertEquals(30, state.getByte("BLUE"));
        assertEquals(2700, state.getInt("COLORTEMP"));
        assertEquals(deviceId, state.getInt("DEVICEID"));
    }

    @Test
    public void unansweredRequestIsSentAgainWithANewSequenceNumberThenGives200() {
        // No light has been given 0x8020, so the request is never answered and only timeouts move
        // the transaction on.
        mesh.service.getLightModel().requestState((byte) 0, 0x8020);
        MeshHarness.waitFor(() -> bridge.getWrites().size() == 1);
        runClock(1);
        MeshHarness.waitFor(() -> bridge.getWrites().size() == 2);
        // The first three bytes of each write, read least significant first, must differ, which
        // shows that the resend carries a new sequence number.
        assertNotEquals(Utils.extractIntField(bridge.getWrites().get(0).getValue(), 0, 3, true),
                Utils.extractIntField(bridge.getWrites().get(1).getValue(), 0, 3, true));

        runClock(Packet.DEFAULT_SEND_ATTEMPTS - 1);
        assertEquals(0x8A08, mesh.await(200).getData().getInt("EXPECTEDOPCODE"));
        MeshHarness.waitFor(() -> bridge.getWrites().size() >= Packet.DEFAULT_SEND_ATTEMPTS);
        // The writes are one first send plus DEFAULT_SEND_ATTEMPTS - 1 resends; after message 200
        // reports the failure, the count stays at the attempt limit.
        assertEquals(Packet.DEFAULT_SEND_ATTEMPTS, bridge.getWrites().size());
    }
}
