/*
 * Stand-in for the L505/L506 USB fingerprint reader, which cannot be plugged in here. It is not
 * the device: it plugs a UsbDevice into Robolectric's UsbManager and, as a shadow of
 * UsbDeviceConnection, answers the bulk transfers of the readers' protocol with what its caller
 * gave it. Used by the tests and the example with @Config(shadows = StandInReader.class).
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StandInReader extends ShadowUsbDeviceConnection {
    /** Product ids of the L505 (208x288 samples) and L506 (256x360) readers, vendor id 1155. */
    public static final int L505 = 22295;
    public static final int L506 = 22296;

    private static final byte[] VERSION_COMMAND = {0x02, 0x04, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE};
    private static final byte[] POLL_COMMAND = {0x02, 0x04, 0x31, 0x32, 0x33, 0x34};
    private static final byte[] ACK_COMMAND = {0x02, 0x04, 0x34, 0x33, 0x32, 0x31};
    private static final int PACKET = 64;

    /** The scan thread transfers while the caller's thread changes the reader: all state is behind it. */
    private static final Object lock = new Object();
    private static UsbDevice device;
    private static byte[] firmware;
    private static boolean unplugged;
    /** The finger's gray samples, row by row; null until a finger is put on. */
    private static byte[] samples;
    private static int score;
    private static boolean fingerOn;
    /** Next packet of the frame: 0 is the header, then the samples, then the footer. */
    private static int packet;
    /** Packet of the frame that the reader is late with once, or -1. */
    private static int late;
    /** The answer to the last command written, sent on the next read. */
    private static byte[] reply;

    /**
     * Plugs in a reader afresh, with permission for the app or without it. firmware holds the 5
     * version bytes that the reader reports.
     */
    public static UsbDevice plugIn(int productId, boolean permitted, byte... firmware) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, productId, 0, 0, 0,
                null, null, "1.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        synchronized (lock) {
            device = usbDevice;
            StandInReader.firmware = firmware.clone();
            unplugged = false;
            samples = null;
            fingerOn = false;
            late = -1;
            reply = null;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permitted);
        return usbDevice;
    }

    /** Puts a finger on: gray samples 0..255 of one frame, row by row, and the score it reports. */
    public static void putFinger(int[] gray, int fingerScore) {
        byte[] frame = new byte[gray.length];
        for (int i = 0; i < gray.length; i++) {
            frame[i] = (byte) gray[i];
        }
        synchronized (lock) {
            samples = frame;
            score = fingerScore;
            fingerOn = true;
            packet = 0;
        }
    }

    /** Lifts the finger: polls answer that none is on, and a frame already asked for still comes. */
    public static void liftFinger() {
        synchronized (lock) {
            fingerOn = false;
        }
    }

    /**
     * The reader is late with that packet of the frame (0 the header, then the data packets): the
     * read after its ack times out, and the next ack gets it.
     */
    public static void delayPacket(int number) {
        synchronized (lock) {
            late = number;
        }
    }

    /** Unplugs the reader: it leaves the device list and every transfer returns -1. */
    public static void unplug() {
        synchronized (lock) {
            unplugged = true;
        }
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (lock) {
            if (unplugged) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] command = Arrays.copyOf(buffer, length);
                if (Arrays.equals(command, VERSION_COMMAND)) {
                    reply = new byte[PACKET];
                    System.arraycopy(firmware, 0, reply, 2, firmware.length);
                } else if (Arrays.equals(command, POLL_COMMAND)) {
                    reply = new byte[]{0x01, 0x01, fingerOn ? (byte) score : (byte) 0xDD};
                } else if (Arrays.equals(command, ACK_COMMAND)) {
                    if (packet == late) {
                        late = -1;
                        reply = null;
                    } else {
                        reply = nextPacket();
                    }
                } else {
                    reply = null;
                }
                return length;
            }
            // A read with nothing to answer times out.
            if (reply == null) {
                return -1;
            }
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, n);
            reply = null;
            return n;
        }
    }

    private static byte[] nextPacket() {
        if (samples == null) {
            return null;
        }
        int dataPackets = (samples.length + PACKET - 1) / PACKET;
        byte[] next;
        if (packet == 0 || packet == dataPackets + 1) {
            // The header counts 01..40, the footer 40..01.
            next = new byte[PACKET];
            for (int i = 0; i < PACKET; i++) {
                next[i] = (byte) (packet == 0 ? i + 1 : PACKET - i);
            }
        } else {
            int from = (packet - 1) * PACKET;
            next = Arrays.copyOfRange(samples, from, Math.min(from + PACKET, samples.length));
        }
        packet = (packet + 1) % (dataPackets + 2);
        return next;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
