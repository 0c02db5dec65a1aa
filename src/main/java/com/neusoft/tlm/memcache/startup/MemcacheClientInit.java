/*
 * Builds xmemcached clients for the main and backup servers from address strings and keeps them in
 * static fields that the handler reads through the getters. For each non-empty URL, init sets up a
 * builder with the pool size and a state listener, then builds the client whose events drive the
 * MemcacheBean flags. A null or empty URL leaves that tier's client and flag unchanged.
 */
package com.neusoft.tlm.memcache.startup;

import com.neusoft.tlm.memcache.bean.MemcacheBean;
import com.neusoft.tlm.memcache.listener.MainMemcacheClientListener;
import com.neusoft.tlm.memcache.listener.SubMemcacheClientListener;
import com.neusoft.tlm.memcache.process.MemcacheClientHandler;

import java.io.IOException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 客户端连接
 */
public class MemcacheClientInit {
	private static final Log log = LogFactory
			.getLog(MemcacheClientInit.class);
	/**
	 * 客户端Builder
	 */
	private MemcachedClientBuilder mainBuilder = null;
	private MemcachedClientBuilder backupBuilder = null;

	/**
	 * 客户端
	 */
	private static MemcachedClient mainMemcachedClient = null;
	/**
	 * These fields are static, so every MemcacheClientInit instance shares one set of clients and
	 * each build overwrites the earlier reference.
	 */
	private static MemcachedClient backupmemcachedClient = null;
	private static MemcachedClient backuponememcachedClient = null;

	/**
	 * <p>
	 * 初始化
	 * <p>
	 * 
	 * @param mainUrl
	 *            主服务器TCP/IP地址
	 * @param backupUrl
	 *            备服务器TCP/IP地址
	 * @param maxcon
	 *            最大连接数
	 */
	public void init(String mainUrl, String backupUrl, String maxcon) {
		// Integer.parseInt(maxcon) throws NumberFormatException on null or non-numeric input, and
		// it runs only when the matching URL is present.
		if (mainUrl != null && !"".equals(mainUrl)) {
			// 设置memcache服务器的地址.
			mainBuilder = new XMemcachedClientBuilder(
					AddrUtil.getAddresses(mainUrl));
			// 设置memcache服务器的连接数
			mainBuilder.setConnectionPoolSize(Integer.parseInt(maxcon));

			/**
			 * 设置状态监听
			 */
			// Must be added before build(), since the builder hands its listeners to the client it
			// creates.
			mainBuilder.addStateListener(new MainMemcacheClientListener());

			connectMainClient();
		}
		if (backupUrl != null && !"".equals(backupUrl)) {
			// 设置memcache服务器的地址.
			backupBuilder = new XMemcachedClientBuilder(
					AddrUtil.getAddresses(backupUrl));
			// 设置memcache服务器的连接数
			backupBuilder.setConnectionPoolSize(Integer.parseInt(maxcon));
			/**
			 * 设置状态监听
			 */
			// Added before build() for the same reason as the main listener.
			backupBuilder.addStateListener(new SubMemcacheClientListener());

			connectSubClient();
		}

	}

	public MemcachedClient getBackuponememcachedClient() {
		return backuponememcachedClient;
	}

	public MemcachedClient getMainMemcachedClient() {
		return mainMemcachedClient;
	}

	public MemcachedClient getBackupmemcachedClient() {
		return backupmemcachedClient;
	}

	/**
	 * 连接主服务器
	 */
	private void connectMainClient() {
		try {
			// On IOException the field keeps its earlier value, null on a first run, and only an
			// error is logged.
			mainMemcachedClient = mainBuilder.build();
		} catch (IOException e) {
			log.error("连接memcache主服务器失败");
		}
	}

	/**
	 * 连接备服务器
	 */
	private void connectSubClient() {
		try {
			// This catches any Exception, wider than the main path's IOException, so a runtime
			// failure while building the backup is also logged and swallowed.
			backupmemcachedClient = backupBuilder.build();

		} catch (Exception e) {
			log.error("连接memcache备服务器失败");
		}
	}

	/**
	 * Manual check: URLs come from system properties with built-in defaults, the pool size is
	 * fixed at one, and the printed flags show what the listeners reported after init.
	 */
	public static void main(String[] args) {
		MemcacheClientHandler handler = new MemcacheClientHandler();
		handler.setMainUrl(System.getProperty("mainUrl", "192.168.47.81:11211"));
		handler.setBackupUrl(System.getProperty("backupUrl", "192.168.47.80:11211"));
		handler.setMaxcon("1");
		handler.init();

		System.out.println(handler.getObject("hello"));
		System.out.println(MemcacheBean.isMainConnectState());
		System.out.println(MemcacheBean.isBackupConnectState());
	}
}
