/*
 * Reads and writes cache entries against a main and a backup memcache server, using the shared
 * MemcacheBean flags to choose which servers to call. Spring sets the three properties, then
 * afterPropertiesSet builds the clients through MemcacheClientInit; init does the same outside a
 * container. Writes and deletes go to every connected server, and reads try main first, then
 * backup. Timeouts, interrupts and memcached errors are logged and swallowed, so callers see only
 * return values.
 */
package com.neusoft.tlm.memcache.process;

import com.neusoft.tlm.memcache.bean.MemcacheBean;
import com.neusoft.tlm.memcache.startup.MemcacheClientInit;

import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Memcached的具体处理类
 */
public class MemcacheClientHandler implements IMemcachedHandler,
		InitializingBean {
	private static final Log log = LogFactory
			.getLog(MemcacheClientHandler.class);
	/**
	 * 客户端连接
	 */
	private MemcacheClientInit clientInit = new MemcacheClientInit();
	/**
	 * 服务器TCP/IP地址
	 */
	private String mainUrl;
	/**
	 * 服务器备用TCP/IP地址
	 */
	private String backupUrl;
	/**
	 * 最大连接数
	 */
	private String maxcon;

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}

	/**
	 * Must hold a decimal integer before initialization, because MemcacheClientInit parses it with
	 * Integer.parseInt for each non-empty URL.
	 */
	public void setMaxcon(String maxcon) {
		this.maxcon = maxcon;
	}

	public void init() {
		clientInit.init(mainUrl, backupUrl, maxcon);
		log.debug("主缓存地址：" + mainUrl);
		log.debug("备缓存地址：" + backupUrl);
		log.debug("最大连接数：" + maxcon);
	}

	/**
	 * Spring calls this after the setters have run. Each call, like each init call, builds new
	 * clients and replaces the shared ones.
	 */
	public void afterPropertiesSet() throws Exception {
		clientInit.init(mainUrl, backupUrl, maxcon);
		log.debug("主缓存地址：" + mainUrl);
		log.debug("备缓存地址：" + backupUrl);
		log.debug("最大连接数：" + maxcon);
	}

	/**
	 * True when at least one of main and backup is flagged connected; the third flag is not
	 * consulted.
	 */
	public boolean connectState() {
		if (!MemcacheBean.isMainConnectState()
				&& !MemcacheBean.isBackupConnectState()) {
			return false;
		}
		return true;
	}

	public boolean delete(String key) {
		boolean mainbool = false;
		boolean subbool = false;
		try {
			// If the main delete throws, the backup delete is skipped and the method returns
			// false.
			if (MemcacheBean.isMainConnectState()) {
				mainbool = clientInit.getMainMemcachedClient().delete(key);
			}
			if (MemcacheBean.isBackupConnectState()) {
				subbool = clientInit.getBackupmemcachedClient().delete(key);
			}
			// Succeeds if either server reported the key removed, e.g. main true and backup false
			// gives true.
			if (mainbool || subbool) {
				return true;
			}
		} catch (TimeoutException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
			Thread.currentThread().interrupt();
		} catch (MemcachedException e) {
			log.error(e.getMessage());
		}
		return false;
	}

	public Object getObject(String key) {
		Object object = null;
		try {
			// The result has three cases: null when neither server is flagged connected, an empty
			// string when a server was asked but none had the key, and otherwise the stored value.
			// On an exception, whatever was read so far is returned, which is null if the first
			// get failed.
			if (MemcacheBean.isMainConnectState()) {
				object = clientInit.getMainMemcachedClient().get(key);
				log.debug("Value:" + object);
				// A miss on main falls through to backup: main returns null, backup returns "v",
				// so the result is "v".
				if (object == null && MemcacheBean.isBackupConnectState()) {
					object = clientInit.getBackupmemcachedClient().get(key);
					log.debug("Value:" + object);
				}
			} else if (MemcacheBean.isBackupConnectState()) {
				object = clientInit.getBackupmemcachedClient().get(key);
				log.debug("Value:" + object);
			} else {
				return null;
			}
			if (object == null) {
				object = "";
			}
		} catch (TimeoutException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
			Thread.currentThread().interrupt();
		} catch (MemcachedException e) {
			log.error(e.getMessage());
		}
		return object;
	}

	public void insert(String key, Object value) {
		try {
			if (MemcacheBean.isMainConnectState()) {
				// Expiry 0 stores the entry with no time limit under the memcached protocol; if
				// the main set throws, the backup set is skipped.
				clientInit.getMainMemcachedClient().set(key, 0, value);
				log.debug("Key:" + key + " Value:" + value);
			}
			if (MemcacheBean.isBackupConnectState()) {
				clientInit.getBackupmemcachedClient().set(key, 0, value);
				log.debug("Key:" + key + " Value:" + value);
			}
		} catch (TimeoutException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
			Thread.currentThread().interrupt();
		} catch (MemcachedException e) {
			log.error(e.getMessage());
		}
	}

	public void insert(String key, int expire, Object value) {
		try {
			if (MemcacheBean.isMainConnectState()) {
				// expire goes unchanged to both servers, so both copies share the same lifetime.
				clientInit.getMainMemcachedClient().set(key, expire, value);
				log.debug("Key:" + key + " Expire" + expire + " Value:" + value);
			}
			if (MemcacheBean.isBackupConnectState()) {
				clientInit.getBackupmemcachedClient().set(key, expire, value);
				log.debug("Key:" + key + " Expire" + expire + " Value:" + value);
			}
		} catch (TimeoutException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
			Thread.currentThread().interrupt();
		} catch (MemcachedException e) {
			log.error(e.getMessage());
		}
	}

	public static void main(String[] args) {
	}
}
