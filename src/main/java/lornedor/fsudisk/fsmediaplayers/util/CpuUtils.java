/*
 * Reads the CPU serial number by running cat on /proc/cpuinfo in a child process and scanning its
 * output line by line. getCPUSerial is the only entry point and keeps no state between calls.
 */
package lornedor.fsudisk.fsmediaplayers.util;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class CpuUtils {
    /**
     * 获取Android设备CPU序列号
     * @return String 足以标识唯一性的Android设备识别码
     */public static String getCPUSerial()//获取CPU序列号
    {
        // cpuAddress starts at a fixed fallback. That fallback is returned unchanged when no line
        // contains "Serial", when the output ends first, or when any exception is thrown.
        String str = "", strCPU = "", cpuAddress = "0000000000000000";
        Process pp = null;
        try
        {
            //读取CPU信息
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            //查找CPU序列号
            for (int i = 1; i < 100; i ++)
            {
                // At most 99 lines are read (i runs from 1 to 99), so a Serial line after that is
                // not found.
                str = input.readLine();
                if (str != null)
                {
                    //查找到序列号所在行
                    if (str.indexOf("Serial") > -1)
                    {
                        //提取序列号
                        strCPU = str.substring(str.indexOf(":") + 1, str.length());
                        //去空格
                        cpuAddress = strCPU.trim();
                        // Only the first matching line is used. The value is everything after its
                        // first colon, trimmed, e.g. "Serial  : 12ab" gives "12ab".
                        break;
                    }
                }
                else
                {
                    //文件结尾
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Ends the child process and closes its streams.
            if (pp != null) pp.destroy();
        }

        return cpuAddress;
    }
}
