package com.zc.fingerutil_zc.module;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.StandInReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The modules' packet rules, on the stand-in reader's connection, and the version's hex form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.class)
public class ModuleRulesTest {
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    private void plugIn(int productId) {
        UsbDevice device = StandInReader.plugIn(productId, true, new byte[5]);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        connection = manager.openDevice(device);
        usbInterface = device.getInterface(0);
    }

    private L505Module openL505On(int productId) {
        plugIn(productId);
        L505Module module = new L505Module(usbInterface.getEndpoint(0), usbInterface.getEndpoint(1), connection);
        module.startCollecting();
        return module;
    }

    private static int[] samples(int count) {
        int[] gray = new int[count];
        for (int i = 0; i < count; i++) {
            gray[i] = i * 7 % 256;
        }
        return gray;
    }

    @Test
    public void headerDropsAPartialFrame() {
        L505Module module = openL505On(StandInReader.L505);
        int[] gray = samples(208 * 288);
        StandInReader.putFinger(gray, 80);
        // The header and the first data packet are read here, so the module's first frame is
        // partial; the header of the next one must drop it.
        byte[] ack = {0x02, 0x04, 0x34, 0x33, 0x32, 0x31};
        for (int i = 0; i < 2; i++) {
            connection.bulkTransfer(usbInterface.getEndpoint(1), ack, ack.length, 100);
            connection.bulkTransfer(usbInterface.getEndpoint(0), new byte[64], 64, 100);
        }
        module.collectFrame();

        assertArrayEquals(gray, module.collectFrame());
        assertEquals(80, module.getScore());
    }

    @Test
    public void moreDataThanOneFrameBeforeTheFooterGivesNull() {
        L505Module module = openL505On(StandInReader.L506);
        StandInReader.putFinger(samples(256 * 360), 80);

        assertNull(module.collectFrame());
    }

    @Test
    public void aShortOrTimedOutReadAddsNoStaleSamples() {
        // The last packet brings 32 samples: the frame's other 32 slots stay as they were.
        int[] gray = samples(208 * 288 - 32);
        L505Module l505 = openL505On(StandInReader.L505);
        StandInReader.putFinger(gray, 80);
        assertArrayEquals(Arrays.copyOf(gray, 208 * 288), l505.collectFrame());

        // The read of the fifth data packet times out: the frame stops, and the next call takes it
        // up where the reader goes on.
        gray = samples(256 * 360);
        plugIn(StandInReader.L506);
        L506Module l506 = new L506Module(usbInterface.getEndpoint(0), usbInterface.getEndpoint(1), connection);
        l506.startCollecting();
        StandInReader.putFinger(gray, 80);
        StandInReader.delayPacket(5);
        assertNull(l506.collectFrame());
        assertArrayEquals(gray, l506.collectFrame());
    }

    @Test
    public void hexStringPadsEachByteAndEndsBeforeEnd() {
        assertEquals("0aff10", BitmapUtil.toHexString(new byte[]{0x0a, (byte) 0xff, 0x10, 0x01}, 0, 3));
        assertNull(BitmapUtil.toHexString(null, 0, 3));
        assertNull(BitmapUtil.toHexString(new byte[0], 0, 0));
    }
}
