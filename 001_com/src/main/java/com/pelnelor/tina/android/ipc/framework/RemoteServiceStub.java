/*
 * Implements the receiving side of RemoteService over Binder. A concrete subclass supplies the
 * method bodies, and onTransact unpacks each incoming Parcel, calls the matching method and writes
 * the result back. Callers holding an IBinder go through asInterface, which returns the local
 * object when it lives in the same process and a RemoteServiceProxy otherwise. The descriptor
 * string is shared by attachInterface, queryLocalInterface, enforceInterface and the
 * INTERFACE_TRANSACTION reply, so all four must stay identical.
 */
package com.pelnelor.tina.android.ipc.framework;

public abstract class RemoteServiceStub extends android.os.Binder implements RemoteService {

    public RemoteServiceStub() {
        // Registering this object under the descriptor is what lets queryLocalInterface in
        // asInterface find it and skip the proxy for same-process callers.
        this.attachInterface(this, "com.pelnelor.tina.android.ipc.framework.RemoteService");
    }

    /**
     * Cast an IBinder object into an RemoteService interface, generating a
     * proxy if needed.
     */
    public static RemoteService asInterface(android.os.IBinder obj) {
        // A null binder yields null rather than a proxy wrapping nothing.
        if ((obj == null)) {
            return null;
        }
        android.os.IInterface iin = obj.queryLocalInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
        // In the same-process case the object is used directly, so calls run without Parcel
        // marshalling.
        if (((iin != null) && (iin instanceof RemoteService))) {
            return ((RemoteService) iin);
        }
        return new RemoteServiceProxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
        switch (code) {
            // Transaction codes are fixed per method and do not follow declaration order: register
            // is 1 and getPriority is 8. The calling side must send the same numbers.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.pelnelor.tina.android.ipc.framework.RemoteService");
                return true;
            }
            case 8: {
                // Rejects a Parcel whose header names a different interface before any argument is
                // read.
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                int _result = this.getPriority();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 9: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                String _result = this.providerAuthorities();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case 6: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                int _result = this.remotePID();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 7: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                String _result = this.remoteClazz();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case 5: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                String action = data.readString();
                boolean result = onNoAction(action);
                reply.writeNoException();
                // Booleans travel as an int, 1 for true and 0 for false.
                reply.writeInt((result ? 1 : 0));
                return true;
            }
            case 1: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                // Arguments are read in the order the caller wrote them, so swapping these reads
                // would pass pid as authority.
                java.lang.String authority = data.readString();
                java.lang.String pid = data.readString();
                this.register(authority, pid);
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                java.lang.String packName = data.readString();
                java.lang.String clazzName = data.readString();
                java.lang.String pid = data.readString();
                this.login(packName, clazzName, pid);
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                String packageName = data.readString();
                bindOthers(packageName);
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface("com.pelnelor.tina.android.ipc.framework.RemoteService");
                String action = data.readString();
                String result = sActionStr(action);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }

        }
        // Codes not handled above fall back to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
