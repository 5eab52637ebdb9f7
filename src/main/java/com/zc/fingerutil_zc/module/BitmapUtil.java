/*
 * Converts raw sample bytes to ints, renders sample arrays as ARGB bitmaps in a two-color or gray
 * form, scales bitmaps uniformly and formats bytes as hex for the modules' version strings.
 */
package com.zc.fingerutil_zc.module;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

@SuppressWarnings("ALL")
public class BitmapUtil {
    static int[] toIntArray(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0 to 255, so the byte 0xF0 becomes 240 rather than -16.
            values[i] = data[i] & 0xFF;
        }

        return values;
    }

    /**
     *      根据图像数组对象，形成位图对象
     * @param color     0-红色 1-黑色
     * @param threshold 阈值 Threshold
     * @param data      图像数组对象
     * @param length    图像数组对象上的元素个数
     * @param width     位图对象 宽度
     * @param height    位图对象 高度
     * @return 实例化后的位图对象 Bitmap
     */
    public static Bitmap applyColorMap(int color, int[] data, int threshold, int length, int width, int height) {
        // Overwrites data in place. Samples above the threshold become fully transparent and the
        // rest opaque red or black; a color other than 0 or 1 leaves those samples unchanged.
        // setPixels then reads width times height entries with a row stride of width.
        for (int i = 0; i < length; i++) {
            if (data[i] > threshold) {
                data[i] = Color.argb(0, 0xFF, 0xFF, 0xFF);
            } else if (color == 0) {
                // Red
                data[i] = Color.argb(255, 255, 0, 0);
            } else if (color == 1) {
                // Black
                data[i] = Color.argb(255, 0, 0, 0);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(data, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static Bitmap applyGrayMap(int color, int[] data, int length, int width, int height) {
        for (int i = 0; i < length; i++) {
            // Red mode keeps red at full and sets green and blue to the sample, so 40 gives a deep
            // red and 255 gives white; black mode gives plain gray, such as 40, 40, 40.
            if (color == 0) {
                // Red
                data[i] = Color.argb(255, 0xFF, data[i], data[i]);
            } else if (color == 1) {
                // Black
                data[i] = Color.argb(255, data[i], data[i], data[i]);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(data, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 实现对 Bitmap图像的合适的缩放适合的尺寸比
     * @param src    实现等比放大的初始位图数据 Bitmap
     * @param scale 图像结果放大的尺寸比 scale
     * @return 缩放后的 Bitmap
     */
    public static Bitmap scaleBitmap(Bitmap src, float scale) {
        if (src == null) {
            return null;
        }
        // 记录src的宽高
        int width = src.getWidth();
        int height = src.getHeight();
        // 创建一个Matrix
        Matrix matrix = new Matrix();
        // 设置Matrix的缩放因子
        matrix.preScale(scale, scale);
        // 使用新的Matrix创建新的Bitmap并返回
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, false);
    }

    // convert byte to hex
    static String toHexString(byte[] buffer, int start, int end) {
        // Writes two lowercase hex digits per byte from start up to but not including end, so
        // bytes 0x0A, 0xFF give 0aff; a null or empty buffer gives null.
        StringBuilder result = new StringBuilder("");
        if (buffer != null && buffer.length > 0) {
            for (int i = start; i < end; i++) {
                String hex = Integer.toHexString(buffer[i] & 0xFF);
                if (hex.length() < 2) result.append(0);
                result.append(hex);
            }
        } else {
            return null;
        }
        return result.toString().toLowerCase();
    }
}
