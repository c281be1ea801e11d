/*
 * Starts MeshService through Robolectric, binds it and keeps a copy of every message it posts to
 * the app. Tests then run all Loopers with idle, poll conditions with waitFor and take messages
 * out with await.
 */
package com.calterex.mesh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** MeshService as Robolectric starts it, bound as an app binds it, with the app's messages recorded. */
final class MeshHarness {

    final MeshService service;

    /**
     * find iterates over a snapshot of this CopyOnWriteArrayList, so adds from the handler or
     * removals by await during the iteration raise no ConcurrentModificationException.
     */
    final List<Message> received = new CopyOnWriteArrayList<Message>();

    MeshHarness() {
        MeshService started = Robolectric.buildService(MeshService.class).create().get();
        service = ((MeshService.LocalBinder) started.onBind(new Intent())).getService();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the Looper recycles msg once handleMessage returns.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                received.add(copy);
            }
        });
    }

    /**
     * Runs every Looper, the main one and those of the layers and machines, until none has work due.
     * The layers' and machines' Loopers also run by themselves, so it ends only after a second quiet
     * pass, a moment later, in which what they were passing on has arrived.
     */
    static void idle() {
        int quietPasses = 0;
        // A pass that does any work resets the count, and two quiet passes in a row end the loop.
        // For example, a pass with work, then a quiet pass with a 10 ms sleep, then another quiet
        // pass ends after three passes; work in the third pass starts the count again.
        while (quietPasses < 2) {
            boolean ran = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                boolean idle;
                try {
                    idle = shadowOf(looper).isIdle();
                } catch (NullPointerException beingBuilt) {
                    // Robolectric lists a machine's new Looper before its shadow is ready: look again.
                    ran = true;
                    continue;
                }
                if (!idle) {
                    shadowOf(looper).idle();
                    ran = true;
                }
            }
            quietPasses = ran ? 0 : quietPasses + 1;
            if (quietPasses == 1) {
                sleep(10);
            }
        }
    }

    /** Runs the Loopers, while MTL's transmit thread works, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // There are at most 1000 tries with a 5 ms sleep each, so a condition that never holds
        // fails after at least five seconds.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(5);
        }
        fail("timed out");
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for the app's next message with this what and takes it from the list. */
    Message await(int what) {
        waitFor(() -> find(what) != null);
        // find returns the earliest-arrived message with this what. Removing it means the next
        // await for the same what waits for a new one.
        Message message = find(what);
        received.remove(message);
        return message;
    }

    private Message find(int what) {
        for (Message message : received) {
            if (message.what == what) {
                return message;
            }
        }
        return null;
    }
}
