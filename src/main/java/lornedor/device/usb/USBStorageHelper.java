/*
 * Wraps Android's USB host API so a caller can list attached mass-storage devices by "bus.address"
 * names, get permission for one, open it and run control and bulk transfers through a libusb-style
 * handle and error code. Create registers a broadcast receiver for a package-specific permission
 * action. RequestPermission asks UsbManager on a worker thread, and the receiver records the
 * answer and can post MSG_USB_PERMISSION to PermissionHandler. Open succeeds only once permission
 * is held; it keeps the connection's file descriptor as FileHandle and fills the public descriptor
 * fields and endpoints. Transfers check the handle passed in against FileHandle, and Close resets
 * this state and can also unregister the receiver.
 */
package lornedor.device.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import lornedor.common.string.StringList;

public class USBStorageHelper {
    private static final String TAG = "Secuzre/Device/usb/USBStorageHelper";
    private IntentFilter FFilter;
    /**
     * Set only after registerReceiver succeeds, so unRegRcv never unregisters a receiver that
     * failed to register.
     */
    private boolean bRegRcv;
    public boolean FRequestingPermission;
    public boolean FGrantedPermission;
    public boolean FoundDev;
    private Intent usbIntent;
    private Context FContext;
    /**
     * Returned by the transfer methods when there is no open connection, the handle does not
     * match, or no endpoints were found.
     */
    final public int LIBUSB_ERROR_NOT_SUPPORTED = -12;
    private UsbDeviceConnection FUsbDeviceConnection;
    private UsbInterface FUsbInterface;
    private UsbEndpoint FEndpointIn;
    private UsbEndpoint FEndpointOut;
    /**
     * Upper bound on one bulk chunk; mUSBBuffer is allocated at this size, so a chunk never
     * overruns it.
     */
    private final int mMaxUSBSize = 65536;
    private UsbDevice mUsbDevice;
    private UsbManager FUsbManager;
    private PendingIntent mPermissionIntent;
    public static final String ACTION_USB_PERMISSION = ".USB_PERMISSION";
    private String mAppPkgName;
    public boolean FReceivePermission;
    public String FReceiveActionName;
    private byte[] mTransferBuffer;
    /**
     * Staging buffer shared by both directions of BulkTransfer; that method holds the lock on this
     * object while using it.
     */
    private  byte[] mUSBBuffer = new byte[mMaxUSBSize];
    /**
     * -1 while nothing is open; otherwise the descriptor from the open connection, which callers
     * must pass back as the handle of each transfer.
     */
    public int FileHandle;
    public String Name;
    public String BusNum;
    public String DevAddr;
    public int n_type;
    public int n_speed;
    public int nb_ifaces;
    public int wVid;
    public int wPid;
    public int endpoint_in;
    public int endpoint_out;
    /**
     * Leaves FContext null, so Create(context, AppPkgName) must run before use; without it
     * FUsbManager stays null and lookups return empty results.
     */
    public USBStorageHelper() {
    }
    public void Create(Context context, String AppPkgName) {
        FContext = context;
        mAppPkgName = AppPkgName;
        Create();
    }
    public USBStorageHelper(Context context, String AppPkgName) {
        Create(context, AppPkgName);
    }
    /**
     * Releases the connection and unregisters the receiver when the object is collected.
     */
    @Override
    protected void finalize()
    {
        Destroy();
    }
    /**
     * Type codes returned by GetUSBType and stored in n_type.
     */
    private static final int USB_GENERIC=0;
    private static final int USB_MASS_STORAGE =1;
    private static final int USB_PRINTER=3;
    private static final int USB_HID =2;
    private static final int USB_HUB=4;

    /**
     * Interface subclass values that GetUSBType accepts; any other subclass leaves the device
     * unclassified.
     */
    private static final int USB_SC_RBC=1;
    private static final int USB_SC_SCSI=6;
    /**
     * Returns the descriptor, or -1 when a connection already exists, permission is not yet held,
     * the device is gone, or no usable descriptor is returned.
     */
    private int ConnectUSB(String DevName) throws InterruptedException {
        int fileDescriptor = -1;
        if (FUsbDeviceConnection != null) return -1;
        if (!RequestPermission(DevName)) return -1;
        // RequestPermission returns true only when permission was already held, so reaching here
        // means it is granted.
        FGrantedPermission = true;
        UsbDevice device = FindDevice(DevName);
        if (device == null) return -1;
        mUsbDevice = device;
        final UsbDeviceConnection connection = FUsbManager.openDevice(device);
        FUsbDeviceConnection = connection;
        if (connection != null) {
            fileDescriptor = connection.getFileDescriptor();
            // A descriptor of 0 is treated as a failure, the same as -1.
            if (fileDescriptor == 0) fileDescriptor = -1;
            if (fileDescriptor == -1) {
                FUsbInterface = null;
                FUsbDeviceConnection.close();
                FUsbDeviceConnection = null;
                mUsbDevice = null;
            }
        }
        return fileDescriptor;
    }

    /**
     * Inner class, so it reads mAppPkgName of the helper that created it; FUSB must be set before
     * a broadcast arrives, as RegRcv does.
     */
    public class USBBroadcastReceiver extends BroadcastReceiver {
        public USBStorageHelper FUSB;
        public USBBroadcastReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "....................BroadcastReceiver onReceive  action == " + action);
            // Every received action is recorded, even ones that are not the permission answer.
            FReceiveActionName = action;
            if ((mAppPkgName + ACTION_USB_PERMISSION).equals(action)) {
                synchronized (this) {
                    FUSB.FRequestingPermission = false;
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // Marks that an answer arrived, so a caller polling the fields can tell a
                    // denial from a request still pending.
                    FUSB.FReceivePermission = true;
                    FUSB.FGrantedPermission =  hasPermission;
                    if (PermissionHandler != null) {
                        PermissionHandler.post(PostPermissionMsg);
                    }
                }
            }
        }
        /**
         * Runs on PermissionHandler's thread; it waits 100 ms there, then sends MSG_USB_PERMISSION
         * with arg1 set to 1 when granted and 0 when denied.
         */
        Runnable PostPermissionMsg = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = PermissionHandler.obtainMessage(MSG_USB_PERMISSION, null);
                if (FUSB.FGrantedPermission) msg.arg1 = 1;
                else msg.arg1 = 0;
                PermissionHandler.sendMessage(msg);
            }
        };
    }
    public USBBroadcastReceiver FReceiver;
    /**
     * FReceiver is dropped even when bRegRcv is false, so a later RegRcv starts with a new
     * receiver.
     */
    public void unRegRcv() {
        if (FContext == null) return;
        if (FReceiver == null) return;

        if (bRegRcv) FContext.unregisterReceiver(FReceiver);
        FReceiver = null;
    }
    public static final int MSG_USB_PERMISSION = 1234;
    public Handler PermissionHandler;
    /**
     * Needs FContext and mAppPkgName set, so it runs from Create; the PendingIntent built here is
     * what RequestPermission hands to UsbManager.
     */
    public void RegRcv() {
        FReceiver = new USBBroadcastReceiver();
        if (FReceiver == null) return;
        FReceiver.FUSB = this;
        usbIntent = new Intent();
        usbIntent.setAction(mAppPkgName + ACTION_USB_PERMISSION);
        // Explicit, so the answer reaches only this app; mutable, as the USB service fills in
        // the device and the grant.
        usbIntent.setPackage(FContext.getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(FContext, 0, usbIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        FFilter = new IntentFilter(mAppPkgName + ACTION_USB_PERMISSION);
        if (FFilter == null) return;
        try {
            // From API 33 the receiver is registered as not exported, so only the system and this
            // app can deliver to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                FContext.registerReceiver(FReceiver, FFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                FContext.registerReceiver(FReceiver, FFilter);
            bRegRcv = true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot register the USB permission receiver", e);
        }
    }
    /**
     * Resets the connection state first, so a missing context or USB service still leaves the
     * object closed; in those cases no receiver is registered.
     */
    public void Create() {
        bRegRcv = false;
        FReceiveActionName = "";
        FileHandle = -1;
        FUsbDeviceConnection = null;
        if (FContext == null) return;
        FUsbManager = (UsbManager) FContext.getSystemService(Context.USB_SERVICE);
        if (FUsbManager == null) return;
        RegRcv();
    }
    public void Destroy() {
        Close(true);
    }
    public boolean Close() {
        return Close(false);
    }
    /**
     * Does not release the claimed interface; only Close(bFreeRcv, true) does.
     */
    public boolean Close(boolean bFreeRcv) {
        return Close(bFreeRcv, false);
    }
    /**
     * The device fields are reset only when a connection was actually open, and only then does it
     * return true; the receiver is unregistered on request either way.
     */
    public boolean Close(boolean bFreeRcv, boolean bCloseInterface) {
        boolean ret = false;
        if (DisConnectUSB(bCloseInterface)) {
            FileHandle = -1;
            Name = "";
            BusNum = "";
            DevAddr = "";
            n_type = 0;
            n_speed = 0;
            nb_ifaces = 0;
            wVid = 0;
            wPid = 0;
            endpoint_in = 0;
            endpoint_out = 0;
            ret = true;
        }
        if (bFreeRcv) unRegRcv();
        return ret;
    }

    public boolean DisConnectUSB() {
        return DisConnectUSB(false);
    }
    /**
     * Releases the interface only when asked; closing the connection then clears every reference
     * to the device and its endpoints.
     */
    public boolean DisConnectUSB(boolean bClearInterface) {
        if (FUsbDeviceConnection == null) return false;
        if (bClearInterface && FUsbInterface != null)  FUsbDeviceConnection.releaseInterface(FUsbInterface);
        FUsbDeviceConnection.close();
        FUsbDeviceConnection = null;
        FUsbInterface = null;
        mUsbDevice = null;
        FEndpointIn = null;
        FEndpointOut = null;
        return true;
    }
    /**
     * Matches DevName case-insensitively against the "bus.address" form of each attached device's
     * path; returns null when nothing matches.
     */
    public UsbDevice FindDevice(String DevName) {
        UsbDevice ret = null;
        if (DevName == null) return ret;
        if (FUsbManager == null) return ret;
        HashMap<String, UsbDevice> deviceList = FUsbManager.getDeviceList();
        if(deviceList.size() == 0) return null;
        UsbDevice device;
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        String sDevName;
        while (deviceIterator.hasNext()){
            device = deviceIterator.next();
            if (device == null) continue;
            // "/dev/bus/usb/001/002" becomes "001.002"
            sDevName = device.getDeviceName();
            sDevName = sDevName.replaceAll("/dev/bus/usb/", "").replaceAll("/", ".");
            if ((sDevName.compareToIgnoreCase(DevName) == 0)) {
                ret = device;
                break;
            }
        }
        return ret;
    }
    /**
     * Only mass-storage devices are listed; each is stored under its "bus.address" name with an
     * uppercase hex "VID.PID" value, for example vendor 4660 and product 43981 give "1234.ABCD".
     */
    public StringList GetList() {
        UsbDevice device;
        StringList ret = new StringList();
        if (FUsbManager == null) return ret;
        HashMap<String, UsbDevice> deviceList = FUsbManager.getDeviceList();
        if(deviceList.size() == 0) return ret;
        Iterator<UsbDevice>deviceIterator = deviceList.values().iterator();
        String sDevName;
        int wVid;
        int wPid;
        while (deviceIterator.hasNext()){
            device = deviceIterator.next();
            if (device == null) continue;
            if (!IsMassStorage(device)) continue;
            wVid = device.getVendorId();
            wPid = device.getProductId();
            sDevName = device.getDeviceName();
            sDevName = sDevName.replaceAll("/dev/bus/usb/", "").replaceAll("/", ".");
            ret.SetValue(sDevName, String.format("%04x.%04x", wVid, wPid).toUpperCase());
        }
        return ret;
    }
    /**
     * Opens a short-lived second connection just to read the serial and then closes it; the local
     * mUsbDevice hides the field, so the open connection is untouched.
     */
    public String GetSerialNumber(String DevName) {
        String ret = "";
        UsbDevice mUsbDevice = FindDevice(DevName);
        if (mUsbDevice == null) return ret;
        if (FUsbManager == null) return ret;
        UsbDeviceConnection connection = FUsbManager.openDevice(mUsbDevice);
        if (connection== null) return ret;
        ret = connection.getSerial();
        connection.close();
        return ret;
    }
    /**
     * Reads the serial from the connection opened by Open; returns an empty string when nothing is
     * open.
     */
    public String GetSerialNumber() {

        if (FUsbDeviceConnection == null) return "";
        String ret = FUsbDeviceConnection.getSerial();
        return ret;
    }
    /**
     * Only the first interface is checked, and a type is given only for subclass 6 or 1; class 8
     * with subclass 6 gives USB_MASS_STORAGE, class 3 with subclass 1 gives USB_HID, and anything
     * else returns -1.
     */
    public int GetUSBType(UsbDevice device) {
        int ret = -1;
        int bInterfaceClass;
        int bInterfaceSubClass;
        if (device == null) return ret;
        if (device.getInterfaceCount() == 0) return ret;
        UsbInterface ui = device.getInterface(0);
        if (ui == null) return ret;
        bInterfaceClass = ui.getInterfaceClass();
        bInterfaceSubClass = ui.getInterfaceSubclass();
        if ((bInterfaceSubClass == USB_SC_SCSI) || (bInterfaceSubClass == USB_SC_RBC)) {
            if (bInterfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) ret = USB_MASS_STORAGE;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_HID) ret = USB_HID;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_PRINTER) ret = USB_PRINTER;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_HUB) ret = USB_HUB;
            else ret = USB_GENERIC;
        }
        return ret;
    }
    /**
     * Unlike the device overload, returns USB_GENERIC when the name is not found or there is no
     * manager, so IsMassStorage(String) is false in those cases.
     */
    public int GetUSBType(String DevName) {
        int ret = USB_GENERIC;
        UsbDevice device;
        String sDevName;
        if (FUsbManager == null) return ret;
        HashMap<String, UsbDevice> deviceList = FUsbManager.getDeviceList();
        if(deviceList.size() == 0)
            return ret;
        Iterator<UsbDevice>deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()){
            device = deviceIterator.next();
            sDevName = device.getDeviceName();
            sDevName = sDevName.replaceAll("/dev/bus/usb/", "").replaceAll("/", ".");
            if (sDevName.compareToIgnoreCase(DevName) == 0) {
                ret = GetUSBType(device);
                break;
            }
        }
        return ret;
    }
    public boolean IsMassStorage(UsbDevice device) {
        return (GetUSBType(device) == USB_MASS_STORAGE);
    }
    public boolean IsGeneric(UsbDevice device) {
        return (GetUSBType(device) == USB_GENERIC);
    }
    public boolean IsMassStorage(String DevName) {
        return (GetUSBType(DevName) == USB_MASS_STORAGE);
    }


    /**
     * Fills the public descriptor fields for a device; when the device is the opened one, it also
     * picks the endpoints and interface that BulkTransfer and Open use.
     */
    private boolean collectUsbDeviceInfo(UsbDevice device) {
        BusNum = "";
        DevAddr = "";
        n_type = 0;
        n_speed = 0;
        nb_ifaces = 0;
        wVid = 0;
        wPid = 0;
        endpoint_in = 0;
        endpoint_out = 0;
        if (device == null) return false;
        String sDevName = device.getDeviceName();
        sDevName = sDevName.replaceAll("/dev/bus/usb/", "").replaceAll("/", ".");
        // "001.002" gives BusNum "001" and DevAddr "002"; a name without a dot leaves both empty.
        int p = sDevName.indexOf(".");
        if (p > -1) {
            BusNum = sDevName.substring(0, p);
            sDevName = sDevName.substring(p + 1);
            p = sDevName.indexOf(".");
            if (p > 0) {
                DevAddr = sDevName.substring(0, p);
            } else {
                DevAddr = sDevName;
            }
        }
        wVid = device.getVendorId();
        wPid = device.getProductId();
        // Speed is not read from the device; it is always reported as 3.
        n_speed = 3;
        nb_ifaces = device.getInterfaceCount();
        // Vendor and product ids are already stored when this returns false for a device without
        // interfaces.
        if (nb_ifaces == 0) return false;
        UsbInterface ui = device.getInterface(0);
        if (ui == null) return false;
        int bInterfaceClass = ui.getInterfaceClass();
        int bInterfaceSubClass = ui.getInterfaceSubclass();
        // Same classification as GetUSBType, but an unmatched subclass leaves n_type at 0 instead
        // of -1.
        if ((bInterfaceSubClass == USB_SC_SCSI) || (bInterfaceSubClass == USB_SC_RBC)) {
            if (bInterfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) n_type = USB_MASS_STORAGE;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_HID) n_type = USB_HID;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_PRINTER) n_type = USB_PRINTER;
            else if (bInterfaceClass == UsbConstants.USB_CLASS_HUB) n_type = USB_HUB;
            else n_type = USB_GENERIC;
        }
        endpoint_in = 0;
        endpoint_out = 0;
        UsbEndpoint ue;
        // Keeps the first IN and the first OUT endpoint found across all interfaces, in order;
        // later ones are ignored.
        for (int i = 0; i < nb_ifaces; i++) {
            ui = device.getInterface(i);
            if (ui == null) continue;
            if (ui.getEndpointCount() <= 0) continue;
            for (int j = 0; j < ui.getEndpointCount(); j++) {
                ue = ui.getEndpoint(j);
                if (ue == null) continue;
                // skip control endpoints
                if ((ue.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) && ((ue.getAttributes() & UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_CONTROL)) continue;
                if (ue.getDirection() ==UsbConstants.USB_DIR_IN ) {
                   if  (endpoint_in == 0) {
                       endpoint_in = ue.getAddress();
                       // Endpoint objects are kept only for the opened device; other devices just
                       // report addresses.
                       if (device == mUsbDevice) {
                           FEndpointIn = ue;
                       }
                       // FUsbInterface becomes the interface where the first OUT endpoint is
                       // found, or where the IN endpoint is found once OUT is already known; it is
                       // only set while still null.
                       if ((FUsbInterface == null) && (endpoint_out != 0)) FUsbInterface = ui;
                    }
                } else {
                    if (endpoint_out == 0) {
                        endpoint_out = ue.getAddress();
                        if (device == mUsbDevice) {
                            FEndpointOut = ue;
                        }
                        if ((FUsbInterface == null) && (endpoint_out != 0)) FUsbInterface = ui;
                    }
               }
             }
        }
        return true;
    }
    public boolean Open(String sDevName) throws InterruptedException {
          return Open(sDevName, false);
    }
    /**
     * Fails when something is already open; the interface is claimed with force only when
     * requested and one was found.
     */
    public boolean Open(String sDevName, Boolean bClaimInterface) throws InterruptedException {
        if ((FUsbDeviceConnection != null) || (FileHandle != -1)) return false;
        FileHandle = ConnectUSB(sDevName);
        if (FileHandle == -1) return false;
        Name = sDevName;
        // The result is ignored, so Open still succeeds when no endpoints were found; transfers
        // then return the error code.
        collectUsbDeviceInfo(mUsbDevice);
        if (bClaimInterface && (FUsbInterface != null)) FUsbDeviceConnection.claimInterface(FUsbInterface, true);
        return true;
    }
    /**
     * A null or empty name only asks whether anything is open; otherwise the open device's Name
     * must equal it exactly, with case counted.
     */
    public boolean HasOpen(String sDevName) {
        boolean bRet = false;
        if ((FUsbDeviceConnection != null) || (FileHandle != -1)) bRet = true;
        if (bRet && (sDevName != null)) {
            if (sDevName.length() != 0) {
                if (!Name.equals(sDevName)) bRet = false;
            }
        }
        return bRet;
    }
    /**
     * Reallocates only when the size changes, so repeated calls with one size return the same
     * array with its old contents.
     */
    public byte[]  getTransferBuffer(int size) {
        if ((mTransferBuffer == null) || (mTransferBuffer.length != size)) {
            mTransferBuffer = new byte[size];
        }
        return mTransferBuffer;
    }
    /**
     * Passes the request straight to the connection; the result is its byte count or negative
     * error, or -12 when the handle or connection does not match.
     */
    public int ControlTransfer(int handle, int requestType, int request,
                               int value, int index, byte[]  buf,
                               int length, int timeoutInMs) {
        synchronized (this)
        {
            if ((FUsbDeviceConnection == null)) return LIBUSB_ERROR_NOT_SUPPORTED;
            if ((FileHandle == -1)) return LIBUSB_ERROR_NOT_SUPPORTED;
            if (handle != FileHandle) return LIBUSB_ERROR_NOT_SUPPORTED;
            return FUsbDeviceConnection.controlTransfer(requestType, request, value, index, buf, length, timeoutInMs);
        }
    }
    /**
     * The endpoint address picks the direction; a handle that does not match, or an address
     * matching neither endpoint, returns 0 instead of an error.
     */
    public int BulkTransfer(int handle, int endpoint, byte[]  buf,int length, int timeoutInMs)
    {
        int nRet = 0;
        synchronized (this)
        {
            int nSize = 0;
            if ((FUsbDeviceConnection == null) || (FileHandle == -1)) return LIBUSB_ERROR_NOT_SUPPORTED;
            if (handle != FileHandle) return 0;
            if ((FEndpointIn == null) && (FEndpointOut == null)) return LIBUSB_ERROR_NOT_SUPPORTED;
            if ((FEndpointIn != null) && (endpoint == FEndpointIn.getAddress()))
            {
                // Chunks are one max packet size, capped at 65536; nSize only shrinks, so with
                // length 1000 and packet 512 it reads 512 and then 488.
                nSize = FEndpointIn.getMaxPacketSize();
                if (nSize > mMaxUSBSize) nSize = mMaxUSBSize;
                int done = 0;
                while ((length - done) > 0)
                {
                    int temp_nRet;
                    int nLen = length - done;
                    if (nSize > nLen) nSize = nLen;
                    temp_nRet = FUsbDeviceConnection.bulkTransfer(FEndpointIn, mUSBBuffer, nSize, timeoutInMs);
                    // Data is copied out at offset done; a negative result is returned at once,
                    // discarding the count gathered so far.
                    if (temp_nRet >= 0)  System.arraycopy(mUSBBuffer, 0, buf, done, temp_nRet);
                    if (temp_nRet < 0) return temp_nRet;
                    done = done + temp_nRet;
                    nRet = nRet + temp_nRet;
                    // A short or zero-length packet ends the transfer.
                    if (temp_nRet < nSize) break;
                }
            }
            else if ((FEndpointOut != null) && (endpoint == FEndpointOut.getAddress())) {
                // Each chunk is copied into mUSBBuffer and then written; with length 1000 and
                // packet 64 it sends fifteen chunks of 64 and one of 40.
                nSize = FEndpointOut.getMaxPacketSize();
                if (nSize > mMaxUSBSize) nSize = mMaxUSBSize;
                int done = 0;
                while ((length - done) > 0)
                {
                    int temp_nRet;
                    int nLen = length - done;
                    if (nSize > nLen) nSize = nLen;
                    System.arraycopy(buf, done, mUSBBuffer, 0, nSize);
                    temp_nRet = FUsbDeviceConnection.bulkTransfer(FEndpointOut, mUSBBuffer, nSize, timeoutInMs);
                    if (temp_nRet < 0) return temp_nRet;
                    done = done + temp_nRet;
                    nRet = nRet + temp_nRet;
                }
            }
        }
        return nRet;
    }
    public boolean getRequestingPermission() {
        return FRequestingPermission;
    }
    /**
     * Returns true only when permission is already held. Otherwise it starts the request and
     * returns false; join waits only for the request call, not for the user's answer, which later
     * arrives through the receiver, so a call after the grant returns true.
     */
    public boolean RequestPermission(String DevName) throws InterruptedException {
        FRequestingPermission = false;
        FoundDev = false;
        UsbDevice device = FindDevice(DevName);
        if (device == null) return false;
        FoundDev = true;
        boolean ret = FUsbManager.hasPermission(device);
        if (!ret) {
            FReceiveActionName = "";
            FReceivePermission = false;
            FRequestingPermission = true;
            // the result arrives asynchronously through USBBroadcastReceiver
            UDevRequestPermissionThread usbThread = new UDevRequestPermissionThread(device);
            usbThread.start();
            usbThread.join();
        }
        return ret;

    }
    /**
     * Calls requestPermission on its own thread with the PendingIntent that RegRcv built, so the
     * answer is broadcast to the package-specific action.
     */
    private class UDevRequestPermissionThread extends Thread {
        UsbDevice FDev;
            public UDevRequestPermissionThread(UsbDevice device) {
                FDev = device;
            }
            @Override
            public void run() {
                synchronized (this) {
                    FUsbManager.requestPermission(FDev, mPermissionIntent);
                }
            }
        }
}
