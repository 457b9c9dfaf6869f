/*
 * Comparator that sorts vote answers with the receiver's own package first and the rest by package
 * name.
 */
package com.pelnelor.tina.android.boot;

import java.util.Comparator;

/**
 * Orders the answers of a vote before the election: the receiver's own package first, the others
 * by package name, so that ties are broken the same way in every vote.
 */
final class BootRecordComparator implements Comparator<BootRecord> {

	private final VoteReceiver receiver;

	BootRecordComparator(VoteReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public int compare(BootRecord lhs, BootRecord rhs) {
		// Example with own package "b": "c", "b", "a" sort to "b", "a", "c"; a null name compares
		// as the text "null" through String.valueOf.
		String own = receiver.context.getPackageName();
		if (own.equals(lhs.packageName) != own.equals(rhs.packageName)) {
			return own.equals(lhs.packageName) ? -1 : 1;
		}
		return String.valueOf(lhs.packageName).compareTo(String.valueOf(rhs.packageName));
	}
}
