package com.norvario.core.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvario.core.models.PopupObject;
import com.norvario.core.transactions.ExtraLifecycleDelegate;
import com.norvario.core.utility.OCVArgs;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of every screen. A screen is opened with an {@link OCVArgs} stored in its Bundle under the
 * key "args"; the map is unpacked into {@link #arguments}, and its "title" and "analyticsID"
 * become {@link #header} and {@link #analyticsId}. The fragment registers itself with its
 * activity for the extra lifecycle events, which do nothing by default.
 */
public class BaseFragment extends Fragment implements ExtraLifecycleDelegate {

    public CoordinatorActivity mAct;

    /** The arguments the screen was opened with (Bundle key "args"). */
    public OCVArgs arguments = new OCVArgs();

    /** The screen's view once inflated; kept so that it is inflated only once. */
    public View view;

    /** Layout the screen inflates (set by OCVFragment.setLayoutID). */
    public int layoutID;

    /** Whether the activity's toolbar shows while this screen is on top (argument "toolbar"). */
    public boolean usesToolbar = false;

    /** Popup shown when the screen opens (argument "popup"). */
    public PopupObject popup;

    /** Analytics name of the screen (argument "analyticsID"). */
    public String analyticsId;

    /** Toolbar title of the screen (argument "title"). */
    public String header;

    /** Key of this fragment instance in the FragmentCoordinator and its back stack. */
    public String hash = getClass().getSimpleName() + "-" + UUID.randomUUID();

    /**
     * Re-keys this instance from its class and its header, for screens that set their own header
     * when constructed (the key stays unique to the instance).
     */
    public void setHash() {
        hash = getClass().getSimpleName() + "-" + header + "-" + UUID.randomUUID();
    }

    public CoordinatorActivity getCoordinatorAct() {
        return mAct;
    }

    public void setCoordinatorAct(CoordinatorActivity act) {
        mAct = act;
        act.addExtraLifecycleDelegate(this);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        unpackArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A fragment recreated by the system has no activity set yet
        if (mAct == null && getActivity() instanceof CoordinatorActivity) {
            setCoordinatorAct((CoordinatorActivity) getActivity());
        }
        super.onCreate(savedInstanceState);
        unpackArguments(getArguments());
    }

    private void unpackArguments(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        Serializable args = bundle.getSerializable("args");
        if (args instanceof OCVArgs) {
            arguments = (OCVArgs) args;
        }
        // Values set on the fragment before it was created (e.g. an empty analyticsId) are kept
        if (header == null && arguments.get("title") instanceof String) {
            header = (String) arguments.get("title");
        }
        if (analyticsId == null && arguments.get("analyticsID") instanceof String) {
            analyticsId = (String) arguments.get("analyticsID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null && layoutID != 0) {
            view = inflater.inflate(layoutID, container, false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed screen no longer takes part in back presses and results
        if (mAct != null) {
            mAct.removeDelegate(this);
        }
    }

    /** Looks a view up in this screen's view; null before it is inflated. */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPermissions(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return true when the screen handled the back press itself
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
