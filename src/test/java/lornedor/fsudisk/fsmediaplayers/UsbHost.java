/*
 * Fakes the host side of USB storage for Robolectric tests. device builds a UsbDevice whose one
 * interface has a bulk IN and a bulk OUT endpoint. plug and unplug add it to and remove it from
 * the shadow UsbManager, and answerPermission sends the reply broadcast. As the shadow of
 * UsbDeviceConnection, ShadowUsbConnection gives each connection a fixed descriptor and serial. It
 * serves bulk IN reads from packetsIn, a static queue shared by every connection that a test fills
 * before the app reads.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a phone with USB disks plugged in: it builds devices, plugs them into
 * UsbManager and answers permission requests with the system's broadcast.
 */
public final class UsbHost {
    /** The permission action the app's USBStorageHelper listens for. */
    public static final String PERMISSION_ACTION = "lornedor.fsudisk.fsmediaplayer.USB_PERMISSION";

    /** A device connection as the system hands it out: a real file descriptor and a serial. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Every connection gets the same descriptor, 9, whichever device was opened.
         */
        @Implementation
        protected int getFileDescriptor() {
            return 9;
        }

        @Implementation
        protected String getSerial() {
            return "FSUDISK0001";
        }

        /** The device's next answers to bulk reads, one packet each; with none left a read times out. */
        public static final ArrayDeque<byte[]> packetsIn = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only IN transfers are scripted; OUT transfers go to Robolectric's own
            // ShadowUsbDeviceConnection.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            byte[] packet = packetsIn.poll();
            if (packet == null) {
                // A negative count is what bulkTransfer reports on failure, so the caller sees a
                // failed read.
                return -1;
            }
            // The whole packet is copied whatever length says, so each queued packet must fit the
            // caller's buffer; a longer one makes arraycopy throw.
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }
    }

    public static UsbDevice device(String busDev, int vid, int pid, int interfaceClass) {
        // Address 0x81 is endpoint 1 IN and 0x02 is endpoint 2 OUT, both bulk with 512-byte
        // packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        // In the USB mass-storage class, subclass 6 with protocol 0x50 is the SCSI transparent
        // command set over bulk-only transport. The class itself comes from the caller, so tests
        // can also build devices that are not storage.
        UsbInterface iface = new UsbInterface(0, 0, "MSC", interfaceClass, 6, 0x50);
        iface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[]{iface});
        // The bus.dev key becomes the device path: "008.015" gives "/dev/bus/usb/008/015".
        return new UsbDevice.Builder("/dev/bus/usb/" + busDev.replace('.', '/'), vid, pid, 0, 0, 0,
                "Maker", "Disk", "1.00", new UsbConfiguration[]{cfg}, "FSUDISK0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "FSUDISK0001";
            }
        });
    }

    public static UsbDevice plugDisk(String busDev, boolean permission) {
        return plug(device(busDev, 0x090C, 0x1000, UsbConstants.USB_CLASS_MASS_STORAGE), permission);
    }

    public static UsbDevice plug(UsbDevice device, boolean permission) {
        // The flag decides whether UsbManager reports permission for the device from the start.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    /** What the system does once the user answers the permission dialog. */
    public static void answerPermission(UsbDevice device, boolean granted) {
        if (granted) {
            // Permission is recorded before the broadcast goes out, so a receiver that asks
            // UsbManager on receipt sees it. A denial leaves the earlier state as it was.
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        }
        Intent answer = new Intent(PERMISSION_ACTION);
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        RuntimeEnvironment.getApplication().sendBroadcast(answer);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
