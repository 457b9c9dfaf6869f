/*
 * Reports free space in bytes on the data partition and on external storage by asking StatFs about
 * the directory and multiplying its count of available blocks by the block size; the size
 * constants step by factors of 1024 for scaling those results.
 */
package com.pelnelor.tina.android.db.api.provider.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

@SuppressWarnings("deprecation")
public final class StorageUtils {

	public static long BYTE = 1L;
	public static long KILOBYTE = 1024 * BYTE;
	public static long MEGABYTE = 1024 * KILOBYTE;
	public static long GIGABYTE = 1024 * MEGABYTE;
	public static long TERABYTE = 1024 * GIGABYTE;
	
	/**
	 * 返回数据分区的可用空间（字节）
	 */
    public static long getDataAvailableSize() {
    	StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
    	long blockSize = statFs.getBlockSize();  
    	long availBlocks = statFs.getAvailableBlocks();  
    	// Both counts are held in long variables before multiplying, so the product cannot
    	// overflow int; for example 1,000 blocks of 4,096 bytes give 4,096,000.
    	return availBlocks * blockSize;
    }
	
	/**
	 * 返回外部存储的可用空间（字节），未挂载时返回-1
	 */
    public static long getExternalAvailableSize() {
    	// Only the exact MEDIA_MOUNTED state counts, so storage that is mounted read-only also
    	// falls through to -1.
    	if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
    		File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();  
            long availBlocks = stat.getAvailableBlocks(); 
            return availBlocks * blockSize;
    	}
    	return -1;
    }
}
