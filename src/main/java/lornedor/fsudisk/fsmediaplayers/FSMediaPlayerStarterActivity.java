package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lornedor.fsudisk.fsmediaplayers.ViewPrivacy.FSMediaPlayerViewPrivacyActivity;
import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;

/**
 * Launcher: shows the splash and loads the app settings. Until "HasAgreePrivacy" is "1" every
 * resume opens the privacy screen in agree/refuse mode (refuse ends the process there); once it
 * is "1", the main screen is opened and the splash finishes.
 */
public class FSMediaPlayerStarterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_app_starter_activity);
        SettingsUtils.ContextSettings.InitSettings(getApplicationContext());
        SettingsUtils.ContextSettings.LoadSettings();
    }

    /**
     * Runs after onCreate and again when the privacy screen closes, so the setting saved by Agree
     * is seen here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ("1".equals(SettingsUtils.mAppVars.mSettings.GetValue("HasAgreePrivacy"))) {
            startActivity(new Intent(this, FSMediaPlayer.class));
            finish();
        } else {
            FSMediaPlayerViewPrivacyActivity.start(this, false);
        }
    }
}
