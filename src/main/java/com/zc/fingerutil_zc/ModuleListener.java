package com.zc.fingerutil_zc;

/**
 * success(2010) and error(-2010) are called from the background scan thread, not the caller's
 * thread.
 */
public interface ModuleListener {
    /**
     * 操作成功
     *
     * @param code -- 2008  设备连接成功
     *             -- 2009  设备连接释放
     *             -- 2010  录入指纹成功
     */
    void success(int code);

    /**
     * 操作失败
     *
     * @param code -- -2001 设备未初始化
     *             -- -2003 参数有误
     *             -- -2008 设备连接失败
     *             -- -2009 设备连接释放失败
     *             -- -2010 指纹采集失败
     */
    void error(int code);
}
