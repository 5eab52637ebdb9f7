/*
 * Talks to the 208x288 reader over two bulk endpoints. collectFrame polls with startCommand until
 * the reply reports a finger scoring at least minScore. It then repeats ackCommand: a header
 * packet resets the sample count, data packets are appended to frameBuffer, and the footer packet
 * copies the samples to outputBuffer, saves the score and returns that array. startCollecting and
 * stopCollecting only set the volatile flag that keeps both loops going, so stopCollecting from
 * another thread ends a blocked collectFrame after its current transfer. The version is cached
 * after its first successful read.
 */
package com.zc.fingerutil_zc.module;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.util.Arrays;

@SuppressWarnings({"FieldCanBeLocal", "DanglingJavadoc", "RedundantSuppression", "unused", "BooleanMethodIsAlwaysInverted"})
public class L505Module implements FingerModule {
    /** 查询手指状态的采集指令 */
    private final static byte[] startCommand = {0x02, 0x04, 0x31, 0x32, 0x33, 0x34};
    /** 读取指纹图像数据的指令 */
    private final static byte[] ackCommand = {0x02, 0x04, 0x34, 0x33, 0x32, 0x31};
    /** 采集成功后获取数据的帧头 */
    private final static int[] headerPattern = new int[]{
            0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,
            0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F,0x10,
            0x11,0x12,0x13,0x14,0x15,0x16,0x17,0x18,
            0x19,0x1A,0x1B,0x1C,0x1D,0x1E,0x1F,0x20,
            0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,
            0x29,0x2A,0x2B,0x2C,0x2D,0x2E,0x2F,0x30,
            0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,
            0x39,0x3A,0x3B,0x3C,0x3D,0x3E,0x3F,0x40
    };
    /** 采集成功后获取数据的帧尾 */
    private final static int[] footerPattern = new int[]{
            0x40,0x3F,0x3E,0x3D,0x3C,0x3B,0x3A,0x39,
            0x38,0x37,0x36,0x35,0x34,0x33,0x32,0x31,
            0x30,0x2F,0x2E,0x2D,0x2C,0x2B,0x2A,0x29,
            0x28,0x27,0x26,0x25,0x24,0x23,0x22,0x21,
            0x20,0x1F,0x1E,0x1D,0x1C,0x1B,0x1A,0x19,
            0x18,0x17,0x16,0x15,0x14,0x13,0x12,0x11,
            0x10,0x0F,0x0E,0x0D,0x0C,0x0B,0x0A,0x09,
            0x08,0x07,0x06,0x05,0x04,0x03,0x02,0x01
    };
    /** 接口与端点连接对象 */
    private UsbDeviceConnection connection;
    /** 接收数据的端点 inEndpoint 发送数据的端点 outEndpoint */
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    // Samples accumulate here across packets and calls; the count is reset only by a 0xDD state
    // reply or a header packet.
    private int[] frameBuffer = new int[208 * 288];
    private byte[] rawBuffer = new byte[64];
    private int sampleCount = 0;
    // Written by stopCollecting on the releasing thread and read by the scan thread, hence
    // volatile.
    private volatile boolean collecting = false;
    // Returned by every successful collectFrame, so callers share it and may overwrite it until
    // the next frame is copied in.
    private int[] outputBuffer = new int[208 * 288];
    private int lastScore = 0;
    /** 本固件的识别最低分数 */
    private int minScore;
    /** 本固件的固件版本号 */
    private String version;
    //-------------------------------------------------------------------------------------------

    /**
     * 主要功能：--获取指纹固件版本号
     * @return 返回的boolean 表示数据传输状态
     */
    private boolean readVersion() {
        // Sends a 6-byte version query and reads up to 64 bytes, each with a 2-second timeout. The
        // version is bytes 2 to 5 and byte 6 in hex, so reply bytes 01 02 03 04 05 there give
        // 01020304-05.
        byte[] buffer = new byte[6];
        buffer[0] = 0x02;
        buffer[1] = 0x04;
        buffer[2] = (byte) 0xEE;
        buffer[3] = (byte) 0xEE;
        buffer[4] = (byte) 0xEE;
        buffer[5] = (byte) 0xEE;

        byte[] readBuffer = new byte[64];

        // 发送命令等待回应
        int successSend = connection.bulkTransfer(outEndpoint, buffer, buffer.length, 2000);
        int successRead = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 2000);

        if (successSend > 0 && successRead > 0) {
            String part0 = BitmapUtil.toHexString(readBuffer, 2, 6); // 主版本号 (字节2到字节5)
            String part1 = BitmapUtil.toHexString(readBuffer, 6, 7); // 次版本号 (字节6)
            Log.i("Module L505", "getVersion: " + part0 + "-" + part1);
            version = part0 + "-" + part1;
            return true;
        } else {
            Log.i("Module L505", "getVersion: " + successSend + "||" + successRead);
        }
        return false;
    }

    /**
     * 初始化端点与连接对象
     * @param inEndpoint  接收数据的端点
     * @param outEndpoint  发送数据的端点
     * @param connection 接口与端点连接对象
     */
    public L505Module(UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbDeviceConnection connection){
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.connection = connection;
    }
    //-------------------------------------------------------------------------------------------
    /** 有关处理指纹原始数据图片的两个宏（定义为常量）*/
    public int getWidth(){
        return 208;
    }
    public int getHeight(){
        return 288;
    }
    /**
     * 开始采集指纹
     * @return true:采集数据结成功 -- false:采集数据出错
     */
    @Override
    public boolean startCollecting() {
        // Sends nothing to the device; it only allows collectFrame's loops to run.
        collecting = true;
        return true;
    }

    /**
     * 停止采集指纹数据
     * @return 成功：true -- 失败：false
     */
    @Override
    public boolean stopCollecting() {
        collecting = false;
        return true;
    }

    /**
     * 主要功能：采集指纹原始数据
     * @return 采集到的指纹原始图片数据 | 获取失败为null
     */
    @Override
    public int[] collectFrame() {
        int score;
        int bulkSend;
        int bulkRead;
        int[] packet;

        while (true) {
            score = 0;
            //--发送指纹采集指令
            bulkSend = connection.bulkTransfer(outEndpoint, startCommand, startCommand.length, 1500);
            bulkRead = connection.bulkTransfer(inEndpoint, this.rawBuffer , this.rawBuffer.length, 1500);
            packet = BitmapUtil.toIntArray(this.rawBuffer); //--本次指纹操作过程的指纹原始数据

            //--指纹操作过程中的 异常检测
            if (bulkSend < 0 || bulkRead < 0) {
                break;
            }

            //--检查所读数据中的手指状态
            if (packet[0] == 0x01 && packet[1] == 0x01 && packet[2] == 0xDD) { //--判断手指有没有按下
                // 0xDD in byte 2 is tested before the score branch, so that value, 221, only
                // discards partial samples instead of passing as a score; any reply not starting
                // 01 01 leaves the score 0.
                sampleCount = 0;
            } else if (packet[0] == 0x01 && packet[1] == 0x01) { //--检测到手指
                if (packet[2] < minScore) { //--如果指纹录入分数不符合要求，继续等待
                    score = 0;
                    Log.i("Module L505", "Collection: 检测到手指,分数不符合要求 " + packet[2]);
                } else { //--指纹录入分数合格，存储分数
                    score = packet[2];
                    Log.i("Module L505", "Collection: 检测到手指 " + score);
                }
            }

            //--未检测到合格手指时继续发送采集指令
            if (score == 0 && collecting) {
                // When collecting is false this is skipped, the image loop does not run and the
                // final return null is reached instead of another poll.
                continue;
            }

            //--开始图像数据采集
            while (this.collecting){
                //--发送采集数据指令
                bulkSend = connection.bulkTransfer(outEndpoint, ackCommand, ackCommand.length, 1500);
                bulkRead = connection.bulkTransfer(inEndpoint, this.rawBuffer, this.rawBuffer.length, 1500);
                // A failed transfer ends the call without touching the frame, so the next call goes
                // on with it; a lost device is not polled packet by packet.
                if (bulkSend < 0 || bulkRead < 0) {
                    Log.i("Module L505", "Collection: 传输错误");
                    return null;
                }

                //--获取设备采集到的数据，并对数据类型进行转换
                packet = BitmapUtil.toIntArray(this.rawBuffer);

                //--接收到包头的数据，到达包头后重新刷新缓冲数组(采集数组)
                if (Arrays.equals(packet , headerPattern)) {
                    // Reached only when all 64 converted bytes equal headerPattern; the footer
                    // test below matches the same way.
                    Log.i("Module L505", "Collection: 获取到包头");
                    sampleCount = 0;
                }
                //--包尾处理，到达包尾后，将采集到的数据存入输出数组，结束采集
                else if (Arrays.equals(packet , footerPattern)) {
                    // The score is recorded only when a whole frame ends, so getScore keeps the
                    // previous frame's score during a capture.
                    lastScore = score;
                    // Only sampleCount entries are copied; the rest of outputBuffer keeps its
                    // earlier contents.
                    System.arraycopy(frameBuffer, 0, outputBuffer, 0, sampleCount);

                    Log.i("Module L505", "Collection:采集完成 " + sampleCount);
                    return outputBuffer;
                }

                //--保存指纹图像所产生的数据
                else {
                    // Each data packet appends the values read, 64 when it is whole. Going past 59904
                    // samples returns null.
                    for (int i = 0; i < bulkRead; i++) {
                        if (frameBuffer.length <= sampleCount) {
                            return null;
                        }
                        frameBuffer[sampleCount++] = packet[i];
                    }
                }
            }
            // Reached when collecting is cleared, either before the image loop or between packets.
            return null;
        }

        // Reached only by a failed poll transfer in the outer loop.
        Log.i("Module L505", "Collection: 传输错误");
        return null;
    }

    /**
     * 获取设备验证当前指纹的的识别分数
     * @return 获取最后一张指纹的识别分数
     */
    @Override
    public int getScore() {
        return lastScore;
    }

    /**
     * 设置设备识别最低分数
     * @param minScore 设备分值 范围：1~100
     */
    @Override
    public void setMinScore(int minScore) {
        // Values outside 1 to 100 are ignored. Until one is set, minScore is 0, so any nonzero
        // score is accepted.
        if (minScore > 0 && minScore <= 100) {
            this.minScore = minScore;
        }
    }

    /**
     * 获取设备固件版本号
     * @return 固件版本号字符串
     */
    @Override
    public String getVersion() {
        // A failed read leaves version null, so the next call queries the device again.
        if (version == null) {
            if (readVersion()) {
                return version;
            }
            return "null";
        }

        return version;
    }
}
