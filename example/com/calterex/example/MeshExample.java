/*
 * Drives the library end to end as an app would: a Robolectric-built MeshService is bound, given a
 * Handler that records every message by its what, connected to a MeshBridgeStandIn, and then used
 * to associate a MeshLightStandIn and set and query its colour. Each step waits for the message
 * the step before produces, because the stack answers asynchronously: 0 for a ready bridge, 100
 * for the announcement, 101 for the association and 0xD0 for the state read back.
 */
package com.calterex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.calterex.mesh.AssociationFailedException;
import com.calterex.mesh.LightModel;
import com.calterex.mesh.MeshBridgeStandIn;
import com.calterex.mesh.MeshLightStandIn;
import com.calterex.mesh.MeshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, with only the library's public API: it starts MeshService, connects it to a
 * bridge, associates the light that announces itself and sets and reads back its colour. Robolectric
 * is the host; the bridge and the light are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshExample {

    /**
     * Holds the latest Bundle for each message what. A later message with the same what replaces
     * the earlier one, and entries are never removed.
     */
    private final SparseArray<Bundle> received = new SparseArray<Bundle>();

    @Test
    public void run() throws AssociationFailedException, InterruptedException {
        MeshBridgeStandIn bridge = new MeshBridgeStandIn(MeshBridgeStandIn.Profile.CONTROL_POINTS);
        MeshLightStandIn lamp = new MeshLightStandIn(bridge);

        MeshService service = ((MeshService.LocalBinder) Robolectric.buildService(MeshService.class)
                .create().get().onBind(new Intent())).getService();
        // The handler is set before connectBridge because the service drops messages while it has
        // no handler, and message 0 would be lost.
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message " + msg.what + " " + msg.getData());
                received.put(msg.what, msg.getData());
            }
        });

        service.connectBridge(bridge.getDevice());
        waitFor(0);
        lamp.announce();
        service.associateDevice(waitFor(100).getInt("UUIDHASH31"), 0);
        int deviceId = waitFor(101).getInt("DEVICEID");

        LightModel light = service.getLightModel();
        // The components travel as signed bytes, so 255 becomes -1; the printout masks them with
        // 0xFF to show 255 again.
        light.setRgb((byte) 255, (byte) 160, (byte) 40, deviceId);
        light.setColorTemperature(3000, 0, deviceId);
        light.requestState((byte) 0, deviceId);
        Bundle state = waitFor(0xD0);
        System.out.printf("light %#x: power %d, level %d, red %d, green %d, blue %d, %d K, supports %d%n",
                state.getInt("DEVICEID"), state.getByte("POWERSTATE"), state.getByte("LEVEL") & 0xFF,
                state.getByte("RED") & 0xFF, state.getByte("GREEN") & 0xFF, state.getByte("BLUE") & 0xFF,
                state.getInt("COLORTEMP"), state.getByte("SUPPORTS"));
    }

    /** Runs the main Looper until the message arrives. */
    private Bundle waitFor(int what) throws InterruptedException {
        // Entries stay in received, so waiting for a what that has already arrived returns its
        // stored Bundle at once. There is no limit on the wait.
        while (received.get(what) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return received.get(what);
    }
}
