// Stand-in for the OpenVPN engine's service interface (an AIDL interface in the engine): the one
// call OpenVpn makes on the bound service. Local to the process, so Stub has no remote proxy.
package com.rentenix.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OpenVpnServiceInterface extends IInterface {

    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements OpenVpnServiceInterface {
        private static final String DESCRIPTOR = "com.rentenix.openvpn.core.OpenVpnServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OpenVpnServiceInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            return (OpenVpnServiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
