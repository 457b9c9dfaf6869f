/*
 * Executor timer task that calls the owning MasterService's connect() when it fires.
 */
package com.pelnelor.sdk.push;

import base.tina.core.task.timer.TimedTask;

final class ReconnectTask extends TimedTask {
    final MasterService owner;

    ReconnectTask(MasterService service, int delay) {
        super(30);
        owner = service;
    }

    @Override
    public final int getTypeId() {
        // Each instance returns its own identity hash as its type id.
        return this.hashCode();
    }

    @Override
    protected final boolean doTimeMethod() {
        base.tina.core.log.Log2.debug("pushsdk", "reconnecting...");
        owner.connect();
        return true;
    }
}
