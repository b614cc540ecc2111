/*
 * Reports the Wi-Fi MAC address as text, and getMac picks one of three lookups by Android API
 * level. Below API 23 it asks WifiManager, on API 23 it reads the wlan0 address file in sysfs, and
 * from API 24 on it walks NetworkInterface for wlan0. The helpers share no state, and each falls
 * back to a fixed colon-separated string when its lookup fails.
 */
package lornedor.fsudisk.fsmediaplayers.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NetWorkUtils
{
    /**
     * Returns the fallback string for a null context or a missing WifiManager, and null when no
     * connection info is available. Otherwise it returns the reported address, upper-cased with an
     * English locale so the result does not depend on the device's default locale.
     */
    private static String getMacDefault(Context context)
    {
        String mac = "00:00:00:00:00:00";
        if (context == null)
            return mac;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return mac;

        WifiInfo info = null;
        try
        {
            info = wifi.getConnectionInfo();
        } catch (Exception e)
        {
        }
        if (info == null)
            return null;
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac))
            mac = mac.toUpperCase(Locale.ENGLISH);

        return mac;
    }

    /**
     * Returns the first line of the sysfs file as it is, which is null for an empty file. An
     * IOException leaves the fallback string.
     */
    private static String getMacAddress()
    {
        String mac = "00:00:00:00:00:00";
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")));
            mac = br.readLine();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (br != null) br.close();
            } catch (IOException e)
            {
            }
        }
        return mac;
    }

    /**
     * Interface names are matched case-insensitively. The fallback string is returned when the
     * interface has no hardware address, is not found, or enumeration throws.
     */
    private static String getMacFromHardware(String name)
    {
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all)
            {
                if (nif.getName().equalsIgnoreCase(name))
                {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "00:00:00:00:00:00";
                    }

                    StringBuilder res1 = new StringBuilder();
                    // Each byte is formatted as two uppercase hex digits plus a colon, then the
                    // trailing colon is removed, e.g. bytes 0x0A, 0xFF give "0A:FF".
                    for (byte b : macBytes)
                    {
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0)
                    {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "00:00:00:00:00:00";
    }

    public static String getMac(Context context)
    {
        String mac;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            mac = getMacDefault(context);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            mac = getMacAddress();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mac = getMacFromHardware("wlan0");
        else
            mac = "";

        return mac;
    }
}
