/*
 * An Android Service that builds the stack in onCreate (MTL, an LeBearer over it and a LightModel
 * over its MCP) and exposes it to a bound app through LocalBinder. Messages from the stack reach
 * serviceHandler on the main Looper, which re-posts each one to the Handler given by setHandler.
 * Association requests go to MASP, and the next device id goes to MCP.
 */
package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * The service an app binds to: it creates the mesh stack, connects it to a bridge and passes
 * every message of the stack on to the app's Handler.
 */
public final class MeshService extends Service {

    MTL mtl;

    LeBearer bearer;

    private LightModel lightModel;

    private Handler appHandler = null;

    private final IBinder binder = new LocalBinder();

    /**
     * Handler, on the main Looper, that receives the messages of the stack.
     */
    private final Handler serviceHandler = new ServiceMessageHandler(this);

    public final class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    private static class ServiceMessageHandler extends Handler {

        /**
         * The reference is weak, and a static class holds no implicit outer reference, so a queued
         * message does not keep the service reachable.
         */
        private final WeakReference<MeshService> mParent;

        ServiceMessageHandler(MeshService parent) {
            super(Looper.getMainLooper());
            mParent = new WeakReference<MeshService>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is passed on to the app unchanged.
            Handler appHandler = mParent.get().appHandler;
            if (appHandler != null) {
                // A new Message is obtained rather than re-sending msg, since the Looper recycles
                // msg once handleMessage returns. When there is no app handler, the message is
                // dropped.
                Message msgToForward = Message.obtain(appHandler, msg.what);
                msgToForward.setData(msg.getData());
                msgToForward.sendToTarget();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The transport and the bearer refer to each other. MTL is built first, the bearer
        // receives it for handing packets up, and setBearer then gives MTL its outgoing path.
        mtl = new MTL(serviceHandler);
        bearer = new LeBearer(mtl, serviceHandler);
        mtl.setBearer(bearer);
        lightModel = new LightModel(mtl.getMCP());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        bearer.closeConnection();
        bearer.shutdown();
        super.onDestroy();
    }

    /**
     * Sets the Handler that receives the messages of the stack.
     */
    public void setHandler(Handler handler) {
        // Messages that arrive while this is null are dropped, so it must be set before
        // connectBridge for the app to receive message 0.
        appHandler = handler;
    }

    /**
     * Connects to a mesh bridge; the app receives message 0 once it is ready.
     */
    public void connectBridge(BluetoothDevice device) {
        bearer.connect(this, device);
    }

    public void disconnectBridge() {
        bearer.closeConnection();
    }

    /**
     * Associates the device with this UUID hash; the app receives message 101, or 102 on failure.
     *
     * @param uuidHash The UUIDHASH31 of message 100.
     * @param authCode The device's authorisation code, or 0 if it is not known.
     * @throws AssociationFailedException if an association with the same device is in progress.
     */
    public void associateDevice(int uuidHash, long authCode) throws AssociationFailedException {
        mtl.getMASP().associateDevice(uuidHash, authCode);
    }

    /**
     * Sets the device ID that the next association gives.
     */
    public void setNextDeviceId(int deviceId) {
        mtl.getMCP().setNextDeviceId(deviceId);
    }

    public LightModel getLightModel() {
        return lightModel;
    }
}
