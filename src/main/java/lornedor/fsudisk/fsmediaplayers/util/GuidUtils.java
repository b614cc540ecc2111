/*
 * Returns the device identifier from TelephonyManager. It returns the "[No Permission]"
 * placeholder when READ_PHONE_STATE is not granted or the service is unavailable.
 */
package lornedor.fsudisk.fsmediaplayers.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

public class GuidUtils
{
    // 获取IMEI、校验是否具有权限
    public static String getGUID(Context context)
    {
        // 获取 IMEI
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if(hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
            return "[No Permission]";

        if(tm == null)
            return "[No Permission]";

        String id = "[No Permission]";
        try
        {
            // Below API 26 (O) getDeviceId is used, and getImei otherwise. If either call throws,
            // id keeps the placeholder, and a null result becomes an empty string.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                id=tm.getDeviceId();
            else
                id=tm.getImei();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(id == null)
            id = "";

        return id;
    }
}
