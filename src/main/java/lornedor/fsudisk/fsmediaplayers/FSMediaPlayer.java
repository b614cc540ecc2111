package lornedor.fsudisk.fsmediaplayers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Main screen: the title bar form_title and, in R.id.container, the FSBrowserFragment.
 */
public class FSMediaPlayer extends FragmentActivity {
    // Static flag, so it reflects only the most recently created or destroyed instance.
    public static boolean isActive;
    private FSBrowserFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActive = true;
        super.onCreate(savedInstanceState);
        // form_title is the window's custom title bar; this needs a theme with a title and no
        // action bar.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_fsmediaplayer);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.form_title);
        ImageView folderMenu = (ImageView) findViewById(R.id.folder_menu);
        // A fragment restored by super.onCreate is kept; it only needs the new title bar's menu
        // before its view is created.
        mFragment = (FSBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mFragment == null) {
            mFragment = new FSBrowserFragment();
            // Set before the fragment's onCreate, which hands it to the list adapter.
            mFragment.folder_menu = folderMenu;
            // commitNow runs the fragment's onCreate here, so getTitle below can use the disk shell.
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commitNow();
        } else {
            mFragment.folder_menu = folderMenu;
        }
        ((TextView) findViewById(R.id.text)).setText(mFragment.getTitle());
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    /**
     * Back inside a disk folder goes up one level; at the root it leaves as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !mFragment.isRootDirectory()) {
            mFragment.showParentDirectory();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
