/*
 * Activity callbacks beyond the main lifecycle, which the activity passes on to each registered
 * listener. The two boolean methods let a listener consume the event so that it goes no further.
 */
package com.norvario.core.transactions;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * The activity events that a coordinator or fragment registered with the activity
 * (CoordinatorActivity.addExtraLifecycleDelegate) is told about.
 */
public interface ExtraLifecycleDelegate {
    void onNewIntent(Intent intent);

    /**
     * Receives the same arrays that the activity's permission result carries, paired by index.
     */
    void onPermissions(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @return true when the back press was handled here and must go no further
     */
    boolean onBackPressed();

    /**
     * @return true when the key was handled here and must go no further
     */
    boolean onKeyUp(int keyCode, KeyEvent event);
}
