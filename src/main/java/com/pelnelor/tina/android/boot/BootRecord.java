/*
 * Carries one app's reply in a leader vote and orders replies so the preferred candidate sorts
 * first; owner supplies the context whose package name breaks final ties.
 */
package com.pelnelor.tina.android.boot;

public final class BootRecord implements Comparable<BootRecord>
{
	public String packageName;

	public long lastRunTime;

	public String bootAction;

	public int version;

	final VoteReceiver owner;

	public BootRecord(
			VoteReceiver owner,
			String packageName,
			String bootAction,
			long lastRunTime,
			int version)
	{
		this.owner = owner;
		this.packageName = packageName;
		this.lastRunTime = lastRunTime;
		this.bootAction = bootAction;
		this.version = version;
	}

	public final String toString()
	{
		StringBuilder sb = new StringBuilder("pkg: ");
		sb.append(this.packageName).append(" lrT: ").append(this.lastRunTime);
		sb.append(" bootAct: ").append(this.bootAction);
		sb.append(" ver: ").append(this.version);
		return sb.toString();
	}

	/**
	 * Orders by version descending, then lastRunTime descending, then puts the owner's own package
	 * first. For example, versions 3 and 2 give -1, so version 3 sorts ahead. Equal version and
	 * time, with this record being the own package, also gives -1. owner.context must be non-null.
	 */
	public final int compareTo(BootRecord target)
	{
		int ret;

		ret = ((this.version - target.version) > 0) ? -1
				: ((this.version - target.version) == 0) ? 0 : 1;
		ret = ((ret == 0) ? ((((this.lastRunTime - target.lastRunTime) > 0L)) ? -1
				: ((this.lastRunTime - target.lastRunTime) == 0L) ? 0 : 1)
				: ret);

		ret = ((ret == 0) ? ((this.packageName
				.equals(this.owner.context.getPackageName())) ? -1
				: (target.packageName.equals(this.owner.context.getPackageName())) ? 1 : 0) : ret);
		return ret;
	}

}
