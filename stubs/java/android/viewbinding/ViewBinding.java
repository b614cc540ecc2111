package android.viewbinding;

import android.view.View;

/**
 * Stand-in for the ViewBinding interface of the androidx viewbinding runtime, which no registry
 * here serves: the generated binding classes in databinding/ implement it.
 */
public interface ViewBinding {
    /**
     * The outermost view of the bound layout.
     */
    View getRoot();
}
