/*
 * Read-only source of the strings and version code that vote and boot broadcasts use; each
 * implementation decides their values.
 */
package com.pelnelor.tina.android.ipc.framework.boot;

/**
 * Actions, permissions and data of the vote and of the boot result; each app supplies its own
 * values from its resources.
 */
public interface BootConfig {

	/** Action of the boot result broadcast. */
	String getConsultAction();

	/** Host of the data uri of vote and boot result broadcasts. */
	String getAppDomain();

	String getVotePermission();

	String getScheme();

	String getVoteAction();

	/** scheme://host of the vote broadcasts. */
	String getSchemeUri();

	/** Permission of the one-off receiver that gathers the vote answers. */
	String getVoteReceivePermission();

	/** Boot action of this app's master service. */
	String getProtectServiceAction();

	/** Action of the table sync broadcasts. */
	String getSynAction();

	int getVersionCode();
}
