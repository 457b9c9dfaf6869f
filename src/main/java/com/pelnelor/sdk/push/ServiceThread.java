/*
 * Calls MasterService.connect() on a new thread, away from the main looper.
 */
package com.pelnelor.sdk.push;

 final class ServiceThread extends Thread {
    final MasterService service;

    ServiceThread(MasterService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.connect();
    }
}
