/*
 * Drives the 256x360 reader with the same bulk protocol as L505Module. collectFrame polls with
 * startCommand until a reply carries a score of at least minScore, then requests image packets
 * with ackCommand. Each header packet restarts the sample count, data packets are appended to
 * frameBuffer, and at the footer packet they are copied into outputBuffer, which is returned with
 * the score saved for getScore. The volatile collecting flag, set by startCollecting and cleared
 * by stopCollecting, gates both loops, so another thread can end a waiting call. readVersion runs
 * on the first getVersion and its result is cached.
 */
package com.zc.fingerutil_zc.module;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.util.Arrays;

@SuppressWarnings( {"FieldCanBeLocal", "unused", "DanglingJavadoc"} )
public class L506Module implements FingerModule {
    //--查询手指状态的采集指令 02 04 31 32 33 34
    private final static byte[] startCommand = {0x02, 0x04, 0x31, 0x32, 0x33, 0x34};
    //--读取指纹图像数据的指令 02 04 34 33 32 31
    private final static byte[] ackCommand = {0x02, 0x04, 0x34, 0x33, 0x32, 0x31};
    //--指纹图像数据的包头
    private final static int[] headerPattern = new int[]{
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10,
            0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18,
            0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20,
            0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x30,
            0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
            0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40
    };
    //--指纹图像数据的包尾
    private final static int[] footerPattern = new int[]{
            0x40, 0x3F, 0x3E, 0x3D, 0x3C, 0x3B, 0x3A, 0x39,
            0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31,
            0x30, 0x2F, 0x2E, 0x2D, 0x2C, 0x2B, 0x2A, 0x29,
            0x28, 0x27, 0x26, 0x25, 0x24, 0x23, 0x22, 0x21,
            0x20, 0x1F, 0x1E, 0x1D, 0x1C, 0x1B, 0x1A, 0x19,
            0x18, 0x17, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11,
            0x10, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09,
            0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01
    };
    //--USB端点对象（输入和输出）
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    //--USB连接对象
    private final UsbDeviceConnection connection;
    //--指纹录入过程中采集到的指纹原始数据
    private int[] frameBuffer = new int[256 * 360];
    //--每次USB传输读取的数据
    private byte[] rawBuffer = new byte[64];
    // Counts samples in frameBuffer; it persists across calls and is reset only by a 0xDD state
    // reply or a header packet.
    private int sampleCount = 0;
    //--采集完成后输出的数据
    private int[] outputBuffer = new int[256 * 360];
    //--最后一次采集的指纹分数
    private int lastScore = 0;
    // Volatile because stopCollecting runs on the releasing thread while collectFrame loops on the
    // scan thread.
    private volatile boolean collecting = false;
    /**   最低指纹录入阈值 */
    private int minScore;
    /**  模块固件版本号 */
    private String version;
    //---------------------------------------------------------------------------------------------------------
    /**
     * 获取模块固件版本号
     * @return boolean 该方法返回类型为 boolean表示数据传输状态
     */
    private boolean readVersion() {
        // Builds the 6-byte query, which is followed by a 64-byte reply read, both with 2-second
        // timeouts. Bytes 2 to 5 and byte 6 become the two hex parts, so 0A 0B 0C 0D 01 there
        // gives 0a0b0c0d-01.
        final byte[] buffer = new byte[6];
        buffer[0] = 0x02;
        buffer[1] = 0x04;
        buffer[2] = (byte) 0xEE;
        buffer[3] = (byte) 0xEE;
        buffer[4] = (byte) 0xEE;
        buffer[5] = (byte) 0xEE;
        final byte[] readBuffer = new byte[64];
        // 发送命令等待回应
        int rSend = connection.bulkTransfer(outEndpoint,buffer,buffer.length, 2000);
        int rRead = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length,2000);
        if (rSend > 0 && rRead > 0) {
            String part0 = BitmapUtil.toHexString(readBuffer, 2, 6); // 主版本号 (字节2到字节5)
            String part1 = BitmapUtil.toHexString(readBuffer, 6, 7); // 次版本号 (字节6)
            Log.i("Module L506", "getVersion: " + part0 + "-" + part1);
            version = part0 + "-" + part1;
            return true;
        }
        // No failure is logged here; the caller turns false into the string "null".
        return false;
    }
    /**
     * 初始化端点与连接对象
     * @param inEndpoint  接收数据的端点
     * @param outEndpoint  发送数据的端点
     * @param connection 接口与端点连接对象
     */
    public L506Module(UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbDeviceConnection connection) {
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.connection = connection;
    }

//--------------------------------------------------------------------------------------------------
    @Override
    public int getWidth() {
        // Matches the size frameBuffer and outputBuffer were allocated with, 256 by 360.
        return 256;
    }

    @Override
    public int getHeight() {
        return 360;
    }

    @Override
    public boolean startCollecting() {
        // Only raises the flag; no command is sent, so it cannot fail.
        collecting = true;
        return true;
    }

    @Override
    public boolean stopCollecting() {
        // Clearing the flag lets a blocked collectFrame return null once its current transfer
        // ends.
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
            //================================================================================
            // 发送开始采集命令
            //================================================================================
            score = 0;
            bulkSend = connection.bulkTransfer(outEndpoint, startCommand, startCommand.length, 1500);
            bulkRead = connection.bulkTransfer(inEndpoint, this.rawBuffer, this.rawBuffer.length, 1500);
            packet = BitmapUtil.toIntArray(this.rawBuffer);
            if (bulkSend < 0 || bulkRead < 0) {
                break;
            }
            //================================================================================
            // 手指按下判断，判断分数是否符合要求
            //================================================================================
            if (packet[0] == 0x01 && packet[1] == 0x01 && packet[2] == 0xDD) {
                // 0xDD in byte 2 is tested first, so that value, 221, discards partial samples
                // rather than passing as a score; other 01 01 replies carry a score, and any other
                // reply leaves it 0.
                sampleCount = 0;
            } else if (packet[0] == 0x01 && packet[1] == 0x01) {
                if (packet[2] < minScore) {
                    score = 0;
                    Log.i("Module L506", "Collection: 检测到手指,分数不符合要求 " + packet[2]);
                } else {
                    score = packet[2];
                    Log.i("Module L506", "Collection: 检测到手指 " + score);
                }
            }
            //================================================================================
            // 未检测到合格手指时继续发送采集指令
            //================================================================================
            if (score == 0 && collecting) {
                // If collecting is already false with no score, the image loop is skipped and the
                // call returns null from its end.
                continue;
            }
            //====================================================================================
            // 开始图像采集
            //====================================================================================
            while (collecting) {
                // Each round trip sends ackCommand and reads one packet of up to 64 bytes.
                bulkSend = connection.bulkTransfer(outEndpoint, ackCommand, ackCommand.length, 1500);
                bulkRead = connection.bulkTransfer(inEndpoint, this.rawBuffer, this.rawBuffer.length, 1500);
                // A failed transfer ends the call without touching the frame, so the next call goes
                // on with it; a lost device is not polled packet by packet.
                if (bulkSend < 0 || bulkRead < 0) {
                    Log.i("Module L506", "Collection: 传输错误");
                    return null;
                }
                packet = BitmapUtil.toIntArray(this.rawBuffer);
                // Header and footer match only when all 64 converted bytes equal the pattern.
                if (Arrays.equals(packet, headerPattern)) {
                    Log.i("Module L506", "Collection: 获取到包头");
                    sampleCount = 0;
                } else if (Arrays.equals(packet, footerPattern)) {
                    // getScore reports this value only after the footer, so a failed or stopped
                    // capture leaves the previous score.
                    lastScore = score;
                    // Copies sampleCount entries; positions past it keep whatever the array held
                    // before.
                    System.arraycopy(frameBuffer, 0, outputBuffer, 0, sampleCount);
                    Log.i("Module L506", "Collection:采集完成 " + sampleCount);
                    return outputBuffer;
                } else {
                    for (int i = 0; i < bulkRead; i++) { //noinspection ConstantConditions
                        // Only the values read are appended. 92160 samples is exactly 1440 packets.
                        // More data than that before the footer returns null.
                        if (frameBuffer.length <= sampleCount) {
                            return null;
                        }
                        frameBuffer[sampleCount++] = packet[i];
                    }
                }
            }
            // Reached once collecting turns false before the footer arrives.
            return null;
        }
        //================================================================================
        // 传输错误
        //================================================================================
        Log.i("Module L506", "Collection: 传输错误");
        // Only a failed transfer while polling for a finger arrives here.
        return null;
    }

    @Override
    public int getScore() {
        return lastScore;
    }

    @Override
    public void setMinScore(int minScore) {
        // Out-of-range values are dropped without notice; with the initial 0, every nonzero score
        // passes.
        if (minScore > 0 && minScore <= 100) {
            this.minScore = minScore;
        }
    }

    @Override
    public String getVersion() {
        // The cache fills only on a successful read, so a failure is retried at the next call.
        if(version == null){
            if (readVersion()) {
                return version;
            }
            return "null";
        }

        return version;
    }
}
