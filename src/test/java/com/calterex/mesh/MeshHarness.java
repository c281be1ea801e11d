package com.calterex.mesh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** MeshService as Robolectric starts it, bound as an app binds it, with the app's messages recorded. */
final class MeshHarness {

    final MeshService service;

    final List<Message> received = new CopyOnWriteArrayList<Message>();

    MeshHarness() {
        MeshService started = Robolectric.buildService(MeshService.class).create().get();
        service = ((MeshService.LocalBinder) started.onBind(new Intent())).getService();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                received.add(copy);
            }
        });
    }

    /** Runs the main Looper, while MTL's transmit thread works, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Waits for the app's next message with this what and takes it from the list. */
    Message await(int what) {
        waitFor(() -> find(what) != null);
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
