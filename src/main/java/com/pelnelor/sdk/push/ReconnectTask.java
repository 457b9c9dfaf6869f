package com.pelnelor.sdk.push;

import base.tina.core.task.timer.TimedTask;

final class ReconnectTask extends TimedTask {
    final MasterService owner;

    ReconnectTask(MasterService ms, int key) {
        super(30);
        owner = ms;
    }

    @Override
    public final int getTypeId() {
        return this.hashCode();
    }

    @Override
    protected final boolean doTimeMethod() {
        base.tina.core.log.Log2.debug("pushsdk", "reconnecting...");
        owner.connect();
        return true;
    }
}
