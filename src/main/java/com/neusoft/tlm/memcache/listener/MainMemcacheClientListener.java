/*
 * Tracks whether the main memcache client is usable by copying xmemcached lifecycle callbacks into
 * MemcacheBean's main flag. Start and connect events set the flag true. Disconnect, exception and
 * shutdown events set it false, so MemcacheClientHandler stops reading and writing the main server
 * until a later start or connect event.
 */
package com.neusoft.tlm.memcache.listener;

import com.neusoft.tlm.memcache.bean.MemcacheBean;

import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientStateListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Memcache主服务器状态监听
 */
public class MainMemcacheClientListener implements MemcachedClientStateListener {
	
	  private static final Log log = LogFactory
              .getLog(MainMemcacheClientListener.class);
	
	@Override
	public void onConnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("连接");
		MemcacheBean.setMainConnectState(true);
			
	}

	@Override
	public void onDisconnected(MemcachedClient memcachedClient,
			InetSocketAddress inetSocketAddress) {
		log.debug("断开连接");
		MemcacheBean.setMainConnectState(false);
	}

	@Override
	public void onException(MemcachedClient memcachedClient, Throwable throwable) {
		log.debug("异常");
		// Any client exception, not only a lost link, marks the main server down until the next
		// onConnected or onStarted.
		MemcacheBean.setMainConnectState(false);
	}

	@Override
	public void onShutDown(MemcachedClient memcachedClient) {
		log.debug("关闭");
		MemcacheBean.setMainConnectState(false);
	}

	@Override
	public void onStarted(MemcachedClient memcachedClient) {
		log.debug("启动");
		MemcacheBean.setMainConnectState(true);
	}

}
