/*
 * Drives a USB fingerprint reader on Android through one shared instance. initDevice finds a
 * permitted device with one of two product IDs, claims an interface with bulk IN and OUT
 * endpoints, wraps the connection in the matching FingerModule and starts ScanThread, which calls
 * collectFinger in a loop. Each captured frame becomes a thresholded or gray bitmap scaled to the
 * preview size, its score is stored, and the static listener gets numeric success and error codes.
 * releaseDevice stops the module, joins the thread and closes the connection, and getFingerData
 * returns the last capture.
 */
package com.zc.fingerutil_zc;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zc.fingerutil_zc.module.BitmapUtil;
import com.zc.fingerutil_zc.module.FingerModule;
import com.zc.fingerutil_zc.module.L505Module;
import com.zc.fingerutil_zc.module.L506Module;

import java.util.HashMap;

@SuppressWarnings("FieldCanBeLocal")
public class ZCFingerUtil {
    /*参数设置*/
    // *******************************************************************************************
    /** 预览图像宽度  */
    private int previewWidth;
    /** 预览图像高度 */
    private int previewHeight;
    /** 指纹录入位图颜色 */
    private int fingerColor;
    /** 指纹录入位图模式 */
    private int fingerMode;
    // *******************************************************************************************
    /*指纹采集过程中产生的数据*/
    // *******************************************************************************************
    /** 本次指纹录入的位图 */
    private Bitmap fingerPrint;
    /** 本次指纹录入的分数 */
    private int fingerScore;
    /** 本次指纹录入的原始数据 */
    private int[] frameData;
    /** 本次指纹录入的原始数据的宽、高*/
    private int width, height;
    // *******************************************************************************************
    /*模块通信所依赖的对象*/
    // *******************************************************************************************
    /** 供获取和设置设备参数和数据使用*/
    private UsbDeviceConnection connection;
    /**
     * Set by checkInterface and handed to the module; both are cleared whenever an interface lacks
     * either direction.
     */
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    // *******************************************************************************************
    /*采集过程所依赖的对象*/
    // *******************************************************************************************
    /** 用户传入的成功/失败回调监听 */
    private static ModuleListener listener;
    /** 设备型号对象 */
    private FingerModule module;
    /** 设备固件版本号*/
    private String deviceVersion;
    /** 标识设备采集线程状态 */
    private volatile boolean running = false;
    /** 设备采集线程对象 */
    private ScanThread scanThread;
    // *******************************************************************************************

    private class ScanThread extends Thread {
        /**
         * Each collectFinger call blocks inside the module's collectFrame until a frame arrives, a
         * transfer fails or collecting stops, so running is rechecked once per capture attempt;
         * releaseDevice clears it and then joins.
         */
        @Override
        public void run() {
            Log.i("ZCFingerUtil", "run: 开启线程");
            while (running) {
                collectFinger();
            }
            Log.i("ZCFingerUtil", "run: 关闭线程");
        }
    }

    /**
     * 对USB接口、连接对象、模块类型进行初始化
     * @param context 安卓上下文对象
     * @return 若初始化失败，返回的值为null
     */
    private FingerModule findModule(Context context) {
        // Devices without permission are skipped. The first device with a known product ID is
        // tried, and the search stops there whether or not its interface check succeeds. The
        // result is the module field, which is set only on success.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = manager.getDeviceList();
        if (deviceHashMap.isEmpty()) {
            Log.i("ZCFingerUtil", "getModuleTool: USB设备列表为空");
            return null;
        }
        for (UsbDevice device : deviceHashMap.values()) {
            if (!manager.hasPermission(device)) {
                continue;
            }
            if (device.getVendorId() == 1155 &&
                    device.getProductId() == 22295) {
                if (checkInterface(manager, device)) {
                    width = 208;
                    height = 288;
                    // Sized for the model, but collectFinger later points frameData at the
                    // module's own output array.
                    frameData = new int[width * height];
                    module = new L505Module(inEndpoint, outEndpoint, connection);
                    Log.i("ZCFingerUtil", "initDevice: PID_505");
                }
                break;
            } else if (device.getVendorId() == 1155 &&
                    device.getProductId() == 22296) {
                if (checkInterface(manager, device)) {
                    width = 256;
                    height = 360;
                    frameData = new int[width * height];
                    module = new L506Module(inEndpoint, outEndpoint, connection);
                    Log.i("ZCFingerUtil", "initDevice: PID_506");
                }
                break;
            }
        }
        return module;
    }

    /**
     * 根据传入参数，匹配端点 inEndpoint/outEndpoint，并打开设备连接
     * @param manager UsbManager对象
     * @param device UsbDevice对象
     * @return 成功：true -- 失败：false
     */
    private boolean checkInterface(UsbManager manager, UsbDevice device) {
        // The first interface with both a bulk IN and a bulk OUT endpoint is taken. Otherwise both
        // are cleared before the next interface is checked.
        UsbInterface usbInterface = null;
        UsbEndpoint endpoint;
        int n = device.getInterfaceCount();

        // Endpoints found are kept in the fields; when several bulk endpoints of one interface
        // share a direction, the last one listed wins.
        for (int i = 0; i < n; i++) {
            int m = device.getInterface(i).getEndpointCount();
            for (int j = 0; j < m; j++) {
                endpoint = device.getInterface(i).getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN){
                        inEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                    }
                }
            }

            if (inEndpoint != null && outEndpoint != null) {
                usbInterface = device.getInterface(i);
                break;
            } else {
                inEndpoint = null;
                outEndpoint = null;
            }
        }

        // Claiming with force set detaches any kernel driver bound to the interface. On a failed
        // claim the opened connection is closed and cleared, so nothing is left open.
        if (inEndpoint != null && outEndpoint != null && usbInterface != null) {
            connection = manager.openDevice(device);
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                return true;
            } else {
                if (connection != null) {
                    connection.close();
                    connection = null;
                    Log.e("ZCFingerUtil", "checkInterface: 端点连接错误");
                }
            }
        } else {
            Log.e("ZCFingerUtil", "checkInterface: 端点错误");
        }
        return false;
    }

    /**
     * 获取 指纹录入的原始数据和本次录入的分数，并转换为位图数据
     */
    private void collectFinger() {
        Log.i("ZCFingerUtil", "FingerCollect: 开始调用函数");

        // releaseDevice sets module to null only after joining, so the module stays while the
        // thread runs.
        if (module == null) {
            Log.i("ZCFingerUtil", "FingerCollect: 设备丢失");
            return;
        }
        // frameData now refers to the module's output array, which the bitmap builders then
        // overwrite in place with ARGB colors.
        frameData = module.collectFrame();

        if (frameData == null) {
            // Skips the error when releaseDevice has stopped collecting.
            if (running) {
                listener.error(-2010);
            }
            return;
        }

        // Mode 0 picks a cut from the frame; a computed cut of 0 makes buildBitmap fall back to
        // the gray rendering, which mode 1 asks for directly.
        if (fingerMode == 0) {
            int fingerThreshold = ThresholdCalculator.computeThreshold(frameData);
            fingerPrint = buildBitmap(fingerColor, fingerThreshold, previewWidth, previewHeight);
        } else if (fingerMode == 1) {
            fingerPrint = buildBitmap(fingerColor, 0, previewWidth, previewHeight);
        }

        // Score and bitmap are both stored before the listener hears 2010 on this thread, so a
        // listener that calls getFingerData sees this capture.
        fingerScore = module.getScore();
        listener.success(2010);
    }

    /**
     * 获取指纹位图数据
     * @param buildMode 指纹生成的位图颜色模式 0-红色 1-黑色
     * @param threshold 阈值
     * @param previewWidth 生成位图宽度
     * @param previewHeight 生成位图高度
     * @return 位图对象Bitmap
     */
    private Bitmap buildBitmap(int buildMode, int threshold, int previewWidth, int previewHeight) {
        Bitmap bmp, devBmp;
        float scale;

        if (threshold == 0) {
            // Both builders take width and height from the module, not from the fields set in
            // findModule.
            devBmp = BitmapUtil.applyGrayMap(buildMode, frameData, frameData.length, module.getWidth(), module.getHeight());
        } else {
            devBmp = BitmapUtil.applyColorMap(buildMode, frameData, threshold, frameData.length, module.getWidth(), module.getHeight());
        }

        // Fits the image inside the preview using the smaller ratio. For example, 208x288 into a
        // 416x864 preview gives ratios 2 and 3, so the scale is 2 and the result is 416x576. When
        // the two ratios are equal, that common ratio is used.
        if ((float) previewHeight / module.getHeight() > (float) previewWidth / module.getWidth()) {
            scale = (float) previewWidth / module.getWidth();
        } else if ((float) previewHeight / module.getHeight() < (float) previewWidth / module.getWidth()) {
            scale = (float) previewHeight / module.getHeight();
        } else {
            scale = (float) previewWidth / module.getWidth();
        }

        bmp = BitmapUtil.scaleBitmap(devBmp, scale);
        devBmp.recycle();
        return bmp;
    }

    // *******************************************************************************************
    // 单例管理类
    private static ZCFingerUtil instance;
    public static ZCFingerUtil getInstance(ModuleListener moduleListener){
        // The instance is created once under a class lock. Every call, later ones included,
        // replaces the shared static listener, so the latest caller receives all callbacks.
        if (instance == null) {
            synchronized (ZCFingerUtil.class) {
                if (instance == null) {
                    instance = new ZCFingerUtil();
                }
            }
        }

        setListener(moduleListener);
        return instance;
    }
    private ZCFingerUtil(){}
    private static void setListener(ModuleListener moduleListener){
        listener = moduleListener;
    }
    // *******************************************************************************************

    /**
     * 对设备进行初始化/打开设备
     * @param context 安卓上下文对象
     * @param previewWidth 图片宽度
     * @param previewHeight 图片高度
     * @return 成功：true -- 失败：false
     */
    public boolean initDevice(Context context, int previewWidth, int previewHeight) {
        Log.i("ZCFingerUtil", "initDevice: 开始初始化");
        // A running scan thread counts as a bad argument, so a second initDevice without
        // releaseDevice is refused with -2003.
        if (context == null || previewWidth <= 0 || previewHeight <= 0 || running) {
            listener.error(-2003);
            return false;
        }

        // findModule fills connection, endpoints, frame size and module as side effects.
        if (findModule(context) == null) {
            listener.error(-2008);
            return false;
        }

        // The preview size is stored only after a device is found, so a failed call keeps the
        // previous size.
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        if (!module.startCollecting()) {
            // Nothing stays open, so a later initDevice starts afresh.
            connection.close();
            connection = null;
            module = null;
            listener.error(-2008);
            return false;
        }

        listener.success(2008);

        // The firmware version is read before the scan thread starts, so its bulk transfers do not
        // interleave with collectFrame's on the same endpoints.
        if (scanThread == null) {
            deviceVersion = module.getVersion();
            running = true;
            scanThread = new ScanThread();
            scanThread.start();
        }
        return true;
    }

    /**
     * 释放设备
     * @return 成功：true -- 失败：false
     */
    public boolean releaseDevice() {
        width = 0;
        height = 0;

        // Order matters here. running and stopCollecting both have to be cleared so collectFrame
        // and the thread loop can exit before join. A frame already read is still built, so module
        // and frameData are cleared, and the connection is closed, only after the thread is done.
        if (scanThread != null) {
            running = false;
            if (module != null){
                module.stopCollecting();
            }
            try {
                scanThread.join();
                scanThread = null;
                module = null;
            } catch (InterruptedException e) {
                // An interrupted join leaves thread, module and connection in place and reports
                // -2009, so releaseDevice can be called again.
                e.printStackTrace();
                listener.error(-2009);
                return false;
            }
        }
        frameData = null;

        // Reached even if no thread was started.
        if (connection != null) {
            connection.close();
            connection = null;
        }

        // Success is reported even when nothing was open. The last bitmap and score are kept, so
        // getFingerData still returns them.
        listener.success(2009);
        Log.i("ZCFingerUtil", "releaseDevice: 关闭成功");
        return true;
    }

    // *******************************************************************************************
    /*设置*/
    // *******************************************************************************************
    /**
     * 设置指纹模式
     * @param fingerMode 0-阈值模式  1-灰度模式
     * @return 成功：true -- 失败：false
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean setFingerMode(int fingerMode) {
        // Any value other than 1 becomes 0; the mode takes effect at the next capture.
        this.fingerMode = (fingerMode == 1 ? 1 : 0);
        return true;
    }

    /**
     * 设置指纹位图颜色
     * @param fingerColor 0-红色  1-黑色
     * @return 成功：true -- 失败：false
     */
    @SuppressWarnings("SameReturnValue")
    public boolean setFingerColor(int fingerColor) {
        // Any value other than 1 becomes 0, red.
        this.fingerColor = (fingerColor == 1 ? 1 : 0);
        return true;
    }

    /**
     * 设置指纹辨认分数
     * @param fingerScore 录入辨认分数 1-100
     * @return 成功：true -- 失败：false
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean setFingerScore(int fingerScore) {
        // Needs a module, so this works only between initDevice and releaseDevice. The module
        // would otherwise ignore an out-of-range value without reporting it.
        if (module == null) {
            listener.error(-2001);
            return false;
        }

        if (fingerScore <= 0 || fingerScore > 100) {
            listener.error(-2003);
            return false;
        }

        module.setMinScore(fingerScore);
        return true;
    }
    // *******************************************************************************************
    /*数据获取*/
    // *******************************************************************************************
    @Deprecated
    public Bitmap getFingerPrint() {
        return fingerPrint;
    }

    @Deprecated
    public int getFingerScore() {
        return fingerScore;
    }

    /**
     * @return  对象数组中第一个元素是指纹采集的分数：Object[0] = score
     *          对象数组中第二个元素是指纹采集时生成的位图：Object[1] = Bitmap
     */
    public Object[] getFingerData() {
        // Returns null until a capture has produced both a nonzero score and a bitmap; otherwise
        // the array is an Integer score followed by the Bitmap.
        if (fingerScore == 0 || fingerPrint == null) {
            return null;
        } else {
            return new Object[]{fingerScore, fingerPrint};
        }
    }
    // *******************************************************************************************
    /*信息获取*/
    // *******************************************************************************************
    /**
     * 获取模块的固件版本
     * @return 固件版本号
     */
    public String getDeviceVersion(){
        // Gives the string "null" when no module is held, and otherwise the value cached at
        // initDevice, which is also "null" if that read failed.
        return (module == null)? "null" : deviceVersion;
    }

    /**
     * 获取SDK的版本
     * @return 对应SDK版本
     */
    public double getSDKVersion() {
        // Fixed value, independent of the attached device.
        return 1.1;
    }
    // *******************************************************************************************
}
