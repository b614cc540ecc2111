/*
 * Keeps two sets of persisted key/value settings, both handled as text through StringList.
 * GlobalSettings uses Settings.dat in a LorneDor/FSMediaPlayer folder on external storage, and it
 * re-reads and rewrites the whole file on every get or set. ContextSettings holds one shared
 * in-memory StringList that LoadSettings fills from, and SaveSettings writes to, FSSettings.dat in
 * the app's private files directory. ContextSettings.InitSettings(Context) must be called first;
 * until then both methods return without any file I/O. The static block creates one holder of each
 * kind when the class loads.
 */
package lornedor.fsudisk.fsmediaplayers.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import lornedor.common.string.StringList;

public class SettingsUtils
{
    //全局变量
    public static GlobalSettings mGlobals = null;
    /**
     * Both holders are created by the static block, so mGlobals is non-null for calls to the
     * instance method GetSettingValue. ContextSettings has only static members, so mAppVars is
     * just another way to reach them.
     */
    public static ContextSettings mAppVars = null;
    static { InitSettings(); }

    //初始化全局变量
    private static void InitSettings()
    {
        // The null checks make repeat calls keep the existing instances.
        if (mGlobals == null)
            mGlobals = new GlobalSettings();
        if (mAppVars == null)
            mAppVars = new ContextSettings();
    }

    //公共全局变量类
    public static class GlobalSettings
    {
        //-----------------------------------成员变量-----------------------------------
        private static Boolean bInited = false;

        /**
         * Path of Settings.dat, assigned by InitSettings once external storage is mounted. The get
         * and set methods only read it after bInited is true.
         */
        private static String sSettingsFile;

        //-----------------------------------成员函数-----------------------------------

        //初始化
        private static void InitSettings()
        {
            // Runs at the start of every get and set until it succeeds. It needs mounted external
            // storage, creates both folder levels if missing, and creates an empty Settings.dat if
            // absent. bInited becomes true only when the file already existed or could be created,
            // so a failed attempt is retried on the next call.
            if ((!bInited) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                //SD卡存在
                String strPath = Environment.getExternalStorageDirectory() + "/LorneDor";
                File labpath = new File(strPath);
                if (!labpath.exists())
                    labpath.mkdirs();
                strPath += "/FSMediaPlayer";
                labpath = new File(strPath);
                if (!labpath.exists())
                    labpath.mkdirs();

                //SET FILE PATHS
                sSettingsFile = strPath + "/Settings.dat";

                //文件检测
                if (labpath.exists())
                {
                    labpath = new File(sSettingsFile);
                    if (!labpath.exists())
                    {
                        //文件不存在则创建
                        FileOutputStream ostm = null;
                        try
                        {
                            ostm = new FileOutputStream(labpath);
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        if (ostm != null)
                        {
                            // 关闭文件
                            try
                            {
                                ostm.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            //初始化完成
                            bInited = true;
                        }
                    }
                    else
                        //初始化完成
                        bInited = true;
                }
            }
        }

        //获取配置值
        public String GetSettingValue(String strID)
        {
            //初始化判断
            InitSettings();
            // An empty string is returned while the settings file is not ready.
            if (!bInited)
                return "";

            //读取配置文件内容
            String strTxt = "";
            File file = new File(sSettingsFile);
            if (file.exists())
            {
                FileInputStream in = null;
                try
                {
                    in = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                byte[] instreambuffer = null;
                try
                {
                    // The whole file goes into one buffer sized by file.length(), and it is
                    // decoded with the platform default charset.
                    instreambuffer = new byte[(int)file.length()];
                    in.read(instreambuffer);
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                strTxt = new String(instreambuffer);
            }

            //列表解析器
            StringList listCur = new StringList();
            // CaseSensitive is cleared before parsing, matching SetSettingValue, so keys are
            // compared the same way when written and when read.
            listCur.CaseSensitive = false;
            listCur.setTextStr(strTxt);

            //获取值并返回
            return listCur.GetValue(strID);
        }

        //设定配置值
        public static boolean SetSettingValue(String strID, String strValue)
        {
            //初始化判断
            InitSettings();
            // Returns false without reading or writing anything while initialisation has not
            // succeeded.
            if (!bInited)
                return false;

            //读取内容
            String strTxt = "";
            // Read-modify-write: the current file is parsed, only strID is changed through
            // SetValue, and the full text from getTextStr is written back, so all other keys are
            // kept.
            File file = new File(sSettingsFile);
            if (file.exists())
            {
                FileInputStream in = null;
                byte[] instreambuffer = null;
                try
                {
                    in = new FileInputStream(file);
                    instreambuffer = new byte[(int)file.length()];
                    in.read(instreambuffer);
                    in.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                strTxt = new String(instreambuffer);
            }

            //操作列表
            StringList listCur = new StringList();
            listCur.CaseSensitive = false;
            listCur.setTextStr(strTxt);
            listCur.SetValue(strID, strValue);
            strTxt = listCur.getTextStr();

            //写入文件
            FileOutputStream ostm = null;
            File file2 = new File(sSettingsFile);
            // Returns true only when the file could be opened and the text written.
            if (file2.exists())
            {
                try
                {
                    // FileOutputStream without append truncates the file, so the write replaces
                    // the old contents. The text is encoded with the platform default charset.
                    ostm = new FileOutputStream(file2);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                if (ostm != null)
                {
                    boolean bWritten = true;
                    try
                    {
                        ostm.write(strTxt.getBytes());
                        ostm.flush();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        bWritten = false;
                    }

                    // The stream is closed even after a failed write. The result reflects only the
                    // write and flush, not the close.
                    try
                    {
                        ostm.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    return bWritten;
                }
            }
            return false;
        }
    }

    //应用变量类
    public static class ContextSettings
    {
        //成员变量
        private static Context mContext = null;
        /**
         * Shared in-memory list. LoadSettings and SaveSettings create it on first use, so it stays
         * null until one of them runs.
         */
        public static StringList mSettings=null;

        /**
         * Stores the context whose private files directory holds FSSettings.dat. It must be called
         * before LoadSettings or SaveSettings do any I/O.
         */
        public static void InitSettings(Context ctx)
        {
            mContext = ctx;
        }

        //保存设置
        public static void SaveSettings()
        {
            // The list is created before the context check, so mSettings is non-null afterwards
            // even when no context has been set.
            if (mSettings == null)
                mSettings = new StringList();
            if (mContext == null)
                return;

            String strTxt = "";
            if (mSettings != null)
                strTxt = mSettings.getTextStr();

            //SET FILE NAME
            File file = new File(mContext.getFilesDir() + "/FSSettings.dat");
            // The file checked here is getFilesDir()/FSSettings.dat, the same file openFileOutput
            // opens below by name.
            if (!file.exists())
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            FileOutputStream ostm = null;
            BufferedWriter bw = null;
            try
            {
                // MODE_PRIVATE creates or truncates the file in getFilesDir, so the list text
                // replaces the old contents.
                ostm = mContext.openFileOutput("FSSettings.dat", Context.MODE_PRIVATE);
                // OutputStreamWriter encodes the list text with the platform default charset.
                bw = new BufferedWriter(new OutputStreamWriter(ostm));
                bw.write(strTxt);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // bw is closed first so its buffered text is flushed into ostm before ostm itself
                // is closed.
                if (bw != null)
                {
                    try
                    {
                        bw.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (ostm != null)
                {
                    try
                    {
                        ostm.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        //加载设置
        public static void LoadSettings()
        {
            // Lines are passed to Add one at a time on top of whatever mSettings already holds;
            // the list is not cleared first.
            if (mSettings == null)
                mSettings = new StringList();
            if (mContext == null)
                return;

            FileInputStream in = null;
            BufferedReader br = null;
            try
            {
                in = mContext.openFileInput("FSSettings.dat");
                br = new BufferedReader(new InputStreamReader(in));
                String line = "";
                line = br.readLine();
                while (line != null)
                {
                    mSettings.Add(line);
                    line = br.readLine();
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
