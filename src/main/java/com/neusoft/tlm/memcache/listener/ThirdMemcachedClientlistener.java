/*
 * Copies xmemcached lifecycle callbacks for a third memcache client into MemcacheBean's backupOne
 * flag. onStarted and onConnected set the flag true, and onDisconnected, onException and
 * onShutDown set it false. Each callback also logs a debug line, so the log shows the order of
 * state changes.
 */
package com.neusoft.tlm.memcache.listener;

import com.neusoft.tlm.memcache.bean.MemcacheBean;

import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientStateListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Memcache第三备服务器状态监听
 */
public class ThirdMemcachedClientlistener implements MemcachedClientStateListener {

	private static final Log log = LogFactory
            .getLog(ThirdMemcachedClientlistener.class);
	@Override
	public void onConnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("连接");
		MemcacheBean.setBackupOneConnectState(true);
		
	}

	@Override
	public void onDisconnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("断开连接");
		MemcacheBean.setBackupOneConnectState(false);
	}

	@Override
	public void onException(MemcachedClient memcachedClient, Throwable throwable) {
		log.debug("异常");
		// As in the other listeners, an exception clears the flag until a later connect or start
		// event sets it again.
		MemcacheBean.setBackupOneConnectState(false);
	}

	@Override
	public void onShutDown(MemcachedClient memcachedClient) {
		log.debug("关闭");
		MemcacheBean.setBackupOneConnectState(false);
	}

	@Override
	public void onStarted(MemcachedClient memcachedClient) {
		log.debug("启动");
		MemcacheBean.setBackupOneConnectState(true);
	}

}
