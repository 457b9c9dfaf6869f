/*
 * Server side of RemoteService on a Binder. The constructor attaches the object under the
 * descriptor, so asInterface returns it directly within the same process and wraps a foreign
 * binder in RemoteServiceProxy. onTransact maps code FIRST_CALL_TRANSACTION + n to methods in
 * interface order: 0 register, 1 login, 2 bindOthers, 3 sActionStr, 4 onNoAction, 5 remotePID, 6
 * remoteClazz, 7 getPriority, 8 getPushProviderAuthority. Each case checks the interface token,
 * reads the arguments in order, calls the method, then writes the reply header and any result.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteServiceStub extends Binder implements RemoteService {

	/**
	 * Both sides must use this exact string, since enforceInterface compares it against the token
	 * in each parcel.
	 */
	private static final String descriptor = "com.pelnelor.tina.android.ipc.framework.RemoteService";

	public RemoteServiceStub() {

		attachInterface(this, descriptor);
	}

	public static RemoteService asInterface(IBinder ibind) {
		// A null binder yields null rather than a proxy.
		if (ibind == null) {
			return null;
		}
		IInterface iinterface = ibind.queryLocalInterface(descriptor);
		if (iinterface != null && (iinterface instanceof RemoteService)) {
			return (RemoteService) iinterface;
		} else {
			return new RemoteServiceProxy(ibind);
		}
	}

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel source, Parcel dest, int flags) throws RemoteException {

		switch (code) {
		case FIRST_CALL_TRANSACTION: {
			// Rejects a parcel whose interface token differs from the descriptor before any
			// argument is read.
			source.enforceInterface(descriptor);
			final String action = source.readString();
			final String permission = source.readString();
			register(action, permission);
			// The no-exception header goes before any result, matching the order in which a caller
			// reads the reply.
			dest.writeNoException();
			return true;
		}

		case FIRST_CALL_TRANSACTION + 1: {
			source.enforceInterface(descriptor);
			final String s = source.readString();
			final String s1 = source.readString();
			final String s2 = source.readString();
			login(s, s1, s2);
			dest.writeNoException();
			return true;
		}

		case FIRST_CALL_TRANSACTION + 2: {
			source.enforceInterface(descriptor);
			final String bindAction = source.readString();
			bindOthers(bindAction);
			dest.writeNoException();
			return true;
		}

		case FIRST_CALL_TRANSACTION + 3: {
			source.enforceInterface(descriptor);
			final String action = source.readString();
			final String serviceAction = sActionStr(action);
			dest.writeNoException();
			dest.writeString(serviceAction);
			return true;
		}

		case FIRST_CALL_TRANSACTION + 4: {
			source.enforceInterface(descriptor);
			final String action = source.readString();
			final boolean removed = onNoAction(action);
			dest.writeNoException();
			// The boolean is sent as 1 for true and 0 for false.
			dest.writeInt(removed ? 1 : 0);
			return true;
		}

		case FIRST_CALL_TRANSACTION + 5: {
			source.enforceInterface(descriptor);
			int pid = remotePID();
			dest.writeNoException();
			dest.writeInt(pid);
			return true;
		}
		case FIRST_CALL_TRANSACTION + 6: {
			source.enforceInterface(descriptor);
			String className = remoteClazz();
			dest.writeNoException();
			dest.writeString(className);
			return true;
		}
		case FIRST_CALL_TRANSACTION + 7: {
			source.enforceInterface(descriptor);
			int priority = getPriority();
			dest.writeNoException();
			dest.writeInt(priority);
			return true;
		}
		case FIRST_CALL_TRANSACTION + 8: {
			source.enforceInterface(descriptor);
			String authority = getPushProviderAuthority();
			dest.writeNoException();
			dest.writeString(authority);
			return true;
		}

		// Answers the interface query with the descriptor so callers can identify this binder.
		case INTERFACE_TRANSACTION: {
			dest.writeString(descriptor);
			return true;
		}
		}
		// Codes not handled above go to the default Binder handling.
		return super.onTransact(code, source, dest, flags);
	}
}
