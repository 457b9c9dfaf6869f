/*
 * Binder interface the service exposes across processes: registering, login, binding others, and
 * queries for action string, process id, class name, priority and provider authority.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteService extends IInterface {

	void register(String action, String permission) throws RemoteException;

	void login(String formatSid, String agent, String secureKey) throws RemoteException;

	void bindOthers(String action) throws RemoteException;

	String sActionStr(String action) throws RemoteException;

	/**
	 * The stub returns this result to the caller as an int, 1 or 0.
	 */
	boolean onNoAction(String actionName) throws RemoteException;

	int remotePID() throws RemoteException;

	String remoteClazz() throws RemoteException;

	int getPriority() throws RemoteException;

	String getPushProviderAuthority() throws RemoteException;
	
}
