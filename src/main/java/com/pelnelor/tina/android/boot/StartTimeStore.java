/*
 * Getter and setter for one stored last-start time.
 */
package com.pelnelor.tina.android.boot;

/**
 * The store of the time this app last started its service, which the vote compares.
 */
public interface StartTimeStore {

	long getLastStartTime();

	void setLastStartTime(long lastStartTime);
}
