/*
 * Holds three process-wide connection flags, one for each memcache server tier. The state
 * listeners write these flags and the handler reads them before each cache call. The fields are
 * static and volatile, so a flag set on a listener callback thread is seen by request threads
 * without locking.
 */
package com.neusoft.tlm.memcache.bean;

public class MemcacheBean {
	/**
	 * 主memcache服务器
	 */
	private static volatile boolean mainConnectState;
	/**
	 * 备memcache服务器
	 */
	private static volatile boolean backupConnectState;
	/**
	 * 第三备memcache服务器
	 */
	private static volatile boolean backupOneConnectState;
	public static boolean isBackupOneConnectState() {
		return backupOneConnectState;
	}
	public static void setBackupOneConnectState(boolean backupOneConnectState) {
		MemcacheBean.backupOneConnectState = backupOneConnectState;
	}
	public static boolean isMainConnectState() {
		return mainConnectState;
	}
	public static void setMainConnectState(boolean mainConnectState) {
		MemcacheBean.mainConnectState = mainConnectState;
	}
	public static boolean isBackupConnectState() {
		return backupConnectState;
	}
	public static void setBackupConnectState(boolean backupConnectState) {
		MemcacheBean.backupConnectState = backupConnectState;
	}
}
