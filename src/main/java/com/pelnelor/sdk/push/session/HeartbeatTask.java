/*
 * Timed task that pings through its owning PushSession until that session is no longer alive or
 * connected.
 */
package com.pelnelor.sdk.push.session;

import base.tina.core.task.timer.TimedTask;

/**
 * Pings the push server every delay seconds while the session is connected; ends once it is not.
 */
final class HeartbeatTask extends TimedTask {
    final PushSession owner;

    HeartbeatTask(PushSession session, int delay) {
        super(delay);
        owner = session;
    }

    /**
     * Uses the instance's hash code as its type id rather than a shared constant.
     */
    @Override
    public final int getTypeId() {
        return this.hashCode();
    }

    @Override
    protected final boolean doTimeMethod() {
        // Returning true ends the task; returning false keeps it repeating.
        if (!owner.isAlive() || !owner.isConnected()) {
            return true;
        }
        owner.sendPing();
        return false;
    }
}
