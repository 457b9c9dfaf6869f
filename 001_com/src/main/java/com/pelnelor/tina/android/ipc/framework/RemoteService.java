/*
 * Declares the Binder interface a client uses to query and direct a service that may run in
 * another process. RemoteServiceStub dispatches incoming calls to these methods, and every method
 * can throw RemoteException because the call may cross processes.
 */
package com.pelnelor.tina.android.ipc.framework;

public interface RemoteService extends android.os.IInterface {
    public int getPriority() throws android.os.RemoteException;

    public String providerAuthorities() throws android.os.RemoteException;

    public int remotePID() throws android.os.RemoteException;

    public String remoteClazz() throws android.os.RemoteException;

    public boolean onNoAction(String action) throws android.os.RemoteException;

    public void register(String authority, String pid) throws android.os.RemoteException;

    public void login(String packageName, String clazzName, String pid) throws android.os.RemoteException;

    public void bindOthers(String packageName) throws android.os.RemoteException;

    public String sActionStr(String action) throws android.os.RemoteException;

}
