package com.zc.fingerutil_zc.module;

/**
 * collectFrame blocks until it gets a frame, a failure or stopCollecting, and returns null for
 * anything but a frame. The shown implementations reuse the returned array.
 */
public interface FingerModule {
    /**
     * 开始采集指纹数据
     * @return 成功：true -- 失败：false
     */
    boolean startCollecting();

    /**
     * 停止采集指纹数据
     * @return 成功：true -- 失败：false
     */
    boolean stopCollecting();

    /**
     * 获取指纹数据
     * @return 指纹数据原始数据 | 获取失败为null
     */
    int[] collectFrame();

    /**
     * 获取当前获取指纹的识别分数
     * @return 获取最后一张指纹的识别分数
     */
    int getScore();

    /**
     * 设置设备识别最低分数
     * @param minScore 设备分值 范围：1~100
     */
    void setMinScore(int minScore);

    /**
     * 获取设备固件版本号
     * @return 固件版本号字符串
     */
    String getVersion();

    /** 获取模块的图像宽度 */
    int getWidth();

    /** 获取模块的图像高度 */
    int getHeight();
}
