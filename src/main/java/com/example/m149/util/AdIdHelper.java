/*
 * Fetches the device advertising id: it binds to the advertising id service, blocks the caller
 * until the binder arrives, reads the id with one raw binder call and then unbinds. AdIdConnection
 * passes the binder from the connection callback to the waiting thread through a one-slot queue,
 * and AdIdBinder makes the call.
 */
package com.example.m149.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

public class AdIdHelper {

    @SneakyThrows
    public static String getAdvertisingId(Context context) {
        // Connection callbacks are delivered on the main thread, so waiting for the binder there
        // would never return; a message text is returned instead of an id.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return "Cannot call in the main thread, You must call in the other thread";
        } else {
            // Throws NameNotFoundException if that package is absent; @SneakyThrows lets it escape
            // unchecked, as it also does for the interrupt and remote errors below.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdIdConnection connection = new AdIdConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            // If binding is refused, nothing is waited for and the result is an empty string.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // Blocks with no timeout until onServiceConnected supplies the binder.
                    AdIdBinder binder = new AdIdBinder(connection.takeBinder());
                    return binder.fetchId();
                } finally {
                    // Unbinds whether the read succeeded or threw.
                    context.unbindService(connection);
                }
            }

            return "";
        }
    }

    /**
     * Single use: takeBinder may be called once per instance, and a second call throws
     * IllegalStateException.
     */
    private static final class AdIdConnection implements ServiceConnection {
        boolean connected;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdIdConnection() {
            this.connected = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        public IBinder takeBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            } else {
                this.connected = true;
                return this.binderQueue.take();
            }
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                this.binderQueue.put(binder);
            } catch (InterruptedException ignored) {
            }

        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private static final class AdIdBinder implements IInterface {
        private IBinder binder;

        public AdIdBinder(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        // Reads the id through a raw transaction on the advertising id service binder.
        public String fetchId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // Rethrows an error the service reported; the string read after it may be null.
                reply.readException();
                id = reply.readString();
            } finally {
                // Both parcels go back to the pool even when the transaction throws.
                reply.recycle();
                data.recycle();
            }

            return id;
        }
    }
}
