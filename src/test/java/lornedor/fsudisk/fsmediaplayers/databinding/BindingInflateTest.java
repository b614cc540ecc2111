/*
 * Inflates every binding class in BINDINGS inside a Robolectric activity and checks what each one
 * found. A class with a one-argument static inflate is inflated on its own. A class that only has
 * inflate(LayoutInflater, ViewGroup) gets a RelativeLayout parent, which must become its root.
 * assertViews then walks the binding's public instance fields; each must hold a View or a nested
 * binding, which is walked the same way.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.viewbinding.ViewBinding;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindingInflateTest {
    /**
     * Only classes listed here are checked; a new layout's binding must be added to be covered.
     */
    private static final Class<?>[] BINDINGS = {
            ActivityFsmediaPlayerViewPrivacyBinding.class, ActivityFsmediaplayerBinding.class,
            ActivityImageViewerBinding.class, ActivityMusicPlayerBinding.class,
            ActivityVideoPlayerBinding.class, DirectoryViewBinding.class, DirectoryViewItemBinding.class,
            FormTitleBinding.class, MediaPlayerAppStarterActivityBinding.class,
            MediaPlayerVolumeProgressBarBinding.class, MusicPlayerBottomBarBinding.class,
            MusicPlayerMiniPanelBinding.class, MusicPlayerPanelBinding.class,
            MusicPlayerProgressBarBinding.class, MusicPlayerSonglistItemBinding.class,
            MusicPlayerSonglistItemCommonBinding.class, MusicPlayerSonglistTopBarBinding.class,
            MusicPlayerTopBarBinding.class, ShadowTopBinding.class};

    /** Each binding inflates its own layout and finds every view it names, nested bindings too. */
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Class<?> type : BINDINGS) {
            ViewBinding binding;
            try {
                // The receiver is null because inflate is static on generated bindings.
                binding = (ViewBinding) type.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            } catch (NoSuchMethodException mergeLayout) {
                RelativeLayout parent = new RelativeLayout(activity);
                // Bindings of merge layouts lack the one-argument inflate and attach their views
                // straight to the parent passed in.
                binding = (ViewBinding) type.getMethod("inflate", LayoutInflater.class,
                        android.view.ViewGroup.class).invoke(null, inflater, parent);
                assertSame(type.getSimpleName(), parent, binding.getRoot());
            }
            assertViews(type.getSimpleName(), binding);
        }
    }

    private static void assertViews(String name, ViewBinding binding) throws IllegalAccessException {
        assertNotNull(name, binding.getRoot());
        for (Field field : binding.getClass().getFields()) {
            // Static fields hold no views of this inflated layout, so only instance fields are
            // checked.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object view = field.get(binding);
            if (view instanceof ViewBinding) {
                // The message grows at each level, so a failure names the full path from the top
                // binding down to the field.
                assertViews(name + "." + field.getName(), (ViewBinding) view);
            } else {
                // A null field fails too, because null is not an instance of View.
                assertTrue(name + "." + field.getName(), view instanceof View);
            }
        }
    }
}
