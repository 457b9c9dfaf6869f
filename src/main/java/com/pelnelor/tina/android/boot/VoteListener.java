/*
 * A single callback that hands a finished vote receiver back for unregistering.
 */
package com.pelnelor.tina.android.boot;

/**
 * Told by a {@link VoteReceiver} when its vote is over.
 */
public interface VoteListener {

	void unregister(VoteReceiver receiver);
}
