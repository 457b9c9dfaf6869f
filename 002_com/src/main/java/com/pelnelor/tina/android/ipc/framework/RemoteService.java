package com.pelnelor.tina.android.ipc.framework;

import android.os.IInterface;

/**
 * Each method has a fixed transaction code in RemoteServiceStub.onTransact, so keep the two in
 * step.
 */
public interface RemoteService extends IInterface {

	void register(String token, String url);

	void login(String formatSid, String agent, String secureKey);

	void bindOthers(String sid);

	String sActionStr(String action);

	boolean onNoAction(String actionName);

	int remotePID();

	String remoteClazz();

	int getPriority();

	String getPushProviderAuthority();
	
}
