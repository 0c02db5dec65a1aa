/*
 * Tracks whether the backup memcache client is usable by copying xmemcached lifecycle callbacks
 * into MemcacheBean's backup flag. Start and connect events set the flag true. Disconnect,
 * exception and shutdown events set it false, so the handler skips the backup server on reads,
 * writes and deletes.
 */
package com.neusoft.tlm.memcache.listener;

import com.neusoft.tlm.memcache.bean.MemcacheBean;

import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientStateListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Memcache备服务器状态监听
 */
public class SubMemcacheClientListener implements MemcachedClientStateListener {
	private static final Log log = LogFactory
			.getLog(SubMemcacheClientListener.class);
	@Override
	public void onConnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("连接");
		MemcacheBean.setBackupConnectState(true);
	}

	@Override
	public void onDisconnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("断开连接");
		// Clearing this flag also affects connectState, which then reports true only if the main
		// flag is set.
		MemcacheBean.setBackupConnectState(false);
	}

	@Override
	public void onException(MemcachedClient memcachedClient, Throwable throwable) {
		log.debug("异常");
		MemcacheBean.setBackupConnectState(false);
	}

	@Override
	public void onShutDown(MemcachedClient memcachedClient) {
		log.debug("关闭");
		MemcacheBean.setBackupConnectState(false);
	}

	@Override
	public void onStarted(MemcachedClient memcachedClient) {
		log.debug("启动");
		MemcacheBean.setBackupConnectState(true);
	}
}
