/*
 * Client-side Binder proxy that turns each RemoteService call into one synchronous transaction on
 * the wrapped IBinder. Every method obtains a request and a reply Parcel and writes the interface
 * token, then its arguments in order. It calls transact with a fixed code from 1 to 9, rethrows
 * any remote exception, and then reads the result. Both parcels are recycled in finally. Codes and
 * argument order must match what the receiving side decodes, and the binder is the only state
 * held.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.os.Parcel;
import android.os.RemoteException;

final class RemoteServiceProxy implements RemoteService {

	private android.os.IBinder binder;

	RemoteServiceProxy(android.os.IBinder binder) {
		this.binder = binder;
	}

	public android.os.IBinder asBinder() {
		return binder;
	}

	@Override
	public void register(String action, String permission)
			throws android.os.RemoteException {

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			// The receiving side checks this token against its own descriptor, so the string must
			// match it exactly.
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			_data.writeString(action);
			_data.writeString(permission);
			// Flag 0 makes the call synchronous: it blocks until the remote side has filled the
			// reply.
			binder.transact(1, _data, _reply, 0);
			// Rethrows an exception the remote side wrote into the reply; it must come before any
			// result is read, because the exception header sits first in the reply.
			_reply.readException();

		} finally {
			// In finally, so the pooled parcels are returned even when transact or readException
			// throws.
			_reply.recycle();
			_data.recycle();
		}
	}

	public void login(String userName, String pwd, String device)
			throws android.os.RemoteException {
		Parcel _data = Parcel.obtain();

		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			_data.writeString(userName);
			_data.writeString(pwd);
			_data.writeString(device);

			binder.transact(2, _data, _reply, 0);

			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void bindOthers(String action) throws android.os.RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			_data.writeString(action);
			binder.transact(3, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public String sActionStr(String action) throws android.os.RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			_data.writeString(action);
			binder.transact(4, _data, _reply, 0);
			_reply.readException();
			// If an earlier step throws, the method exits by exception, so the return below only
			// runs after a successful read.
			_result = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean onNoAction(String action) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			_data.writeString(action);
			binder.transact(5, _data, _reply, 0);
			_reply.readException();
			// The boolean travels as an int: 1 gives true, 0 gives false, and any other nonzero
			// value also gives true.
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int remotePID() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int pid;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");
			// Only the interface token is sent; the reply carries just the int.
			binder.transact(6, _data, _reply, 0);
			_reply.readException();
			pid = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return pid;
	}

	@Override
	public String remoteClazz() throws RemoteException {

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String className;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");

			binder.transact(7, _data, _reply, 0);
			_reply.readException();
			className = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return className;
	}

	@Override
	public int getPriority() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int priority;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");

			binder.transact(8, _data, _reply, 0);
			_reply.readException();
			priority = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return priority;
	}

	@Override
	public String getPushProviderAuthority() throws RemoteException {

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String authority;
		try {
			_data.writeInterfaceToken("com.pelnelor.tina.android.ipc.framework.RemoteService");

			binder.transact(9, _data, _reply, 0);

			_reply.readException();

			authority = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return authority;
	}

}
