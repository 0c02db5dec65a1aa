package com.neusoft.tlm.memcache.process;

/**
 * Implemented by MemcacheClientHandler, which reads main first and writes to every connected
 * server.
 */
public interface IMemcachedHandler {
  /**
   * 读取Memcache
   */
  public Object getObject(String key);
  /**
   * 插入或更新 Memcache
   */
  public void insert(String key, Object value);
  /**
   * 插入或更新 Memcache
   */
  public void insert(String key, int expire, Object value);
  /**
   * 删除 value
   */
  public boolean delete(String key);

}
