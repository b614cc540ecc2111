/*
 * Shows the privacy agreement, read line by line from a text resource packaged under assets, and
 * lets the user close it, agree or refuse. The static start helpers put a boolean "FromView" extra
 * on the intent, and both onCreate and onKeyDown read it: true gives a read-only view with only
 * Close shown, false asks for consent with Agree and Refuse. Every button press, and the back key,
 * goes through onClick, which always finishes the activity. Agree first runs the optional agree
 * callback and records consent in the shared settings; Refuse first runs the optional close
 * callback and afterwards ends the whole process.
 */
package lornedor.fsudisk.fsmediaplayers.ViewPrivacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lornedor.fsudisk.fsmediaplayers.R;
import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;

public class FSMediaPlayerViewPrivacyActivity extends Activity implements View.OnClickListener {

    /**
     * Set as the action of every intent that start() builds; nothing in this class reads it back.
     */
    public static final String PLAY_FROM_PRIVACYGRID = "lornedor.fsudisk.fsmediaplayer.ViewPrivacy.PLAY_FROM_PRIVACYGRID";

    /**
     * Optional callbacks that stay null until the setters below are called. onClick invokes them
     * with a null view, so they must not rely on their argument.
     */
    private View.OnClickListener mOnAgreeClick;
    private View.OnClickListener mOnCloseClick;

    private Button mBtnClose = null;
    private Button mBtnAgree = null;
    private Button mBtnRefuse = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fsmedia_player_view_privacy);

        TextView Text = (TextView) findViewById(R.id.text_view_privacy);

        // The text is looked up through the class loader at "assets/user_privacy.txt" on the
        // packaged classpath rather than through the activity's AssetManager. Each line gets a
        // trailing "\n" because readLine strips line endings. If an IOException interrupts
        // reading, the lines read so far are still shown.
        InputStream input_stream = getClass().getClassLoader().getResourceAsStream("assets/" + "user_privacy.txt");
        StringBuffer result_buffer = new StringBuffer();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(input_stream));
            String line = "";
            while ((line = br.readLine()) != null) {
                result_buffer.append(line + "\n");
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Text.setText(result_buffer.toString()); //现在就是以String格式存储的隐私协议文本，调用Text.setText()就输出了


        mBtnClose = (Button) findViewById(R.id.btnClose);
        mBtnAgree = (Button) findViewById(R.id.btnAgree);
        mBtnRefuse = (Button) findViewById(R.id.btnRefuse);

        // All three buttons share this activity as their listener; onClick tells them apart by
        // comparing view references.
        mBtnClose.setOnClickListener(this);
        mBtnAgree.setOnClickListener(this);
        mBtnRefuse.setOnClickListener(this);

        // The same extra is read again in onKeyDown, so both places must agree on its meaning.
        // INVISIBLE hides a button but, unlike GONE, keeps its space in the layout.
        Bundle SetExtras = getIntent().getExtras();
        boolean FromView = SetExtras.getBoolean("FromView");

        if (FromView) {
            mBtnClose.setVisibility(View.VISIBLE);
            mBtnAgree.setVisibility(View.INVISIBLE);
            mBtnRefuse.setVisibility(View.INVISIBLE);
        } else {
            mBtnClose.setVisibility(View.INVISIBLE);
            mBtnAgree.setVisibility(View.VISIBLE);
            mBtnRefuse.setVisibility(View.VISIBLE);
        }
    }

    public void setAgreeClickListener(View.OnClickListener listener) {
        mOnAgreeClick = listener;
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        mOnCloseClick = listener;
    }

    /**
     * Opens consent mode (FromView false) without FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean FromView) {
        start(context, FromView, false);
    }

    /**
     * Pass NewTask as true when context is not an Activity, for example an Application or Service
     * context, because Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from such a
     * context.
     */
    public static void start(Context context, boolean FromView, boolean NewTask) {
        Intent intent = new Intent(context, FSMediaPlayerViewPrivacyActivity.class);
        intent.setAction(PLAY_FROM_PRIVACYGRID);
        intent.putExtra("FromView", FromView);
        if (NewTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        // Only Agree and Refuse do extra work. Close, or the null view that onKeyDown passes,
        // falls straight through to finish(). For Agree the callback runs before consent is
        // stored. For Refuse, finish() is called first and then System.exit(0) ends the process,
        // so nothing after it runs.
        boolean bExit = false;
        if (v == mBtnAgree) {
            if (mOnAgreeClick != null)
                mOnAgreeClick.onClick(null);
            // Consent is stored as the string "1" under the key "HasAgreePrivacy".
            SettingsUtils.mAppVars.mSettings.SetValue("HasAgreePrivacy", "1");
            SettingsUtils.mAppVars.SaveSettings();  //此时已经保存好了
        } else if (v == mBtnRefuse) {
            bExit = true;
            if (mOnCloseClick != null)
                mOnCloseClick.onClick(null);
        }

        finish();
        if (bExit)
            System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the default back handling does not also run. In
        // view mode it acts like Close through onClick(null). In consent mode it acts like Refuse,
        // so backing out of the agreement ends the app. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Bundle CloseExtras = getIntent().getExtras();
            boolean Close = CloseExtras.getBoolean("FromView");

            if (Close) {
                onClick(null);
            } else {
                onClick(mBtnRefuse);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
