/*
 * Abstract base for screens in a manifest-driven app that builds each screen's view from bundle
 * arguments and keeps the shared toolbar in step with the fragment stack. onCreate reads the
 * toolbar flag, popup and analytics ID from the arguments, starts a performance view-load span,
 * applies the manifest language for page fragments and may show a popup dialog. onCreateView
 * inflates the subclass layout only once, wrapping it in an ad container when an "adFeed" argument
 * exists, and then calls onViewInflated. setCoordinatorAct is meant to run before the view is
 * built, because it stores the activity and asks the subclass for its layout ID. updateToolbar
 * runs from several lifecycle and visibility hooks and picks a nav bar or toolbar variant from the
 * manifest's open-to-feature settings and the fragment stack depth.
 */
package com.norvario.core.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bugsnag.android.performance.BugsnagPerformance;
import com.bugsnag.android.performance.Span;
import com.bugsnag.android.performance.ViewType;
import com.bumptech.glide.Glide;
import com.norvario.core.R;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.page.PageFragment;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.builders.ManifestBuilder;
import com.norvario.core.manifest.builders.NavBarBuilder;
import com.norvario.core.manifest.runners.ManifestActionRunner;
import com.norvario.core.models.Ad;
import com.norvario.core.models.AdsFeed;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.models.PopupObject;
import com.norvario.core.parsers.AdController;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.utility.AnalyticsManager;
import com.norvario.core.utility.OCVArgs;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

public abstract class OCVFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Started in onCreate and ended in onResume, in both places only when a non-null "analyticsID"
     * argument exists; the span is named by that ID.
     */
    Span viewSpan;
    /**
     * Called once, right after the layout is inflated and assigned to view in onCreateView;
     * exceptions thrown here are caught there.
     */
    public abstract void onViewInflated();
    /**
     * Called from setCoordinatorAct while no view exists; it must set layoutID before onCreateView
     * inflates it.
     */
    public abstract void setLayoutID();

    /**
     * Kept from the first inflation only, so subclasses can read it inside onViewInflated.
     */
    protected Bundle savedInstanceState;
    /**
     * Stays false until an ad feed downloads, then takes the feed's extend flag.
     */
    protected boolean extend = false;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // The span is created before the popup and toolbar handling below, so it covers the whole
        // view load up to onResume.
        if(!isArgumentNull("analyticsID")){
            viewSpan = BugsnagPerformance.startViewLoadSpan(ViewType.FRAGMENT, (String)(arguments.get("analyticsID")));
        }

        // Page fragments make the manifest's language code the default locale and push it into the
        // resource configuration, so strings resolve in that language.
        if (this instanceof PageFragment){
            Configuration config = getResources().getConfiguration();
            Locale locale = new Locale(((ManifestActivity)mAct).getLanguageCode());
            Locale.setDefault(locale);
            config.setLocale(locale);
            mAct.createConfigurationContext(config);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // A "toolbar" argument overrides usesToolbar; without one the inherited value stays.
        if(arguments!=null&&arguments.containsKey("toolbar")) {
            usesToolbar = (Boolean) arguments.get("toolbar");
        }

        if(arguments!=null&&arguments.containsKey("popup")){
            popup = (PopupObject)arguments.get("popup");
        }

        if(popup!=null){

            // The key joins the popup title, the title argument and the analytics ID; e.g.
            // "Welcome" + "News" + "news1" gives "WelcomeNewsnews1", so one popup counts
            // separately per screen.
            String popupKey = popup.getPopupTitle();

            if(!isArgumentNull("title")){
                popupKey += (String)arguments.get("title");
            }

            if(!isArgumentNull("analyticsID")){
                popupKey += (String)arguments.get("analyticsID");
            }

            // Keys of popups already shown are cached under "popup"/"showOnce"; on first use the
            // cache returns null and an empty vector is used.
            Vector<String> shownPopups = (Vector<String>)TransactionCoordinator.Companion.getInstance().loadForJava("popup", "showOnce");

            if(shownPopups == null){
                shownPopups = new Vector<>();
            }

            // A popup shows when it is not show-once or its key is not yet recorded. The key is
            // cached even in test runs, where only the dialog is skipped.
            if(popup != null && (!popup.getPopupShowOnce() || !shownPopups.contains(popupKey))) {
                shownPopups.add(popupKey);
                TransactionCoordinator.Companion.getInstance().cache("popup", "showOnce", shownPopups);
                if(!mAct.isTestRun()) {
                    handlePopup();
                }
            }

        }

        // Feature-open analytics is sent only for toolbar screens with a non-empty analytics ID;
        // any exception is printed and ignored so screen creation continues.
        if(mAct.isNotNullOrEmpty(analyticsId)&&usesToolbar){
            try {
                AnalyticsManager.openFeature(analyticsId);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // The fragment adds no menu items; onCreateOptionsMenu also clears the menu.
        setHasOptionsMenu(false);
    }

    /**
     * Onboarding popups never get a dialog here. Other popups get the feature_dialog layout:
     * description hidden when empty, then one button per item.
     */
    void handlePopup(){

        if(popup.getPopupType().equals("onboarding")){
            return;
        }

        ScrollView layout = (ScrollView) LayoutInflater.from(mAct).inflate(R.layout.feature_dialog, null, false);

        TextView popupDescription = layout.findViewById(R.id.feature_dialog_description);

        if(!popup.getPopupDesc().isEmpty()) {
            popupDescription.setText(popup.getPopupDesc());
        } else {
            popupDescription.setVisibility(View.GONE);
        }

        MainManifestFeed manifest = ((ManifestActivity)mAct).getManifest();

        LinearLayout root = layout.findViewById(R.id.linearRoot);

        if(popup.getItems() != null && !popup.getItems().isEmpty()) {
            for (String popupItem : popup.getItems()) {
                Button btn = (Button) LayoutInflater.from(mAct).inflate(R.layout.popup_item_button, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, so these are 10 px, not dp.
                params.setMargins(10, 10, 10, 10);
                btn.setLayoutParams(params);
                // Each item must be a key in the manifest's feature map; the button title and the
                // feature it runs both come from that entry.
                btn.setText(manifest.getFeatures().get(popupItem).getTitle());
                btn.setOnClickListener(view -> {
                    ManifestActionRunner.Companion.getInstance().runFeature(manifest, manifest.getFeatures().get(popupItem));
                    // The dialog is dismissed after the feature is started, so the chosen screen
                    // opens without the popup over it.
                    OCVDialog.dismiss();
                });
                root.addView(btn);
            }
        }

        OCVDialog.createDialog(mAct, popup.getPopupTitle(), layout);
    }

    /**
     * Downloads the feed named by the "adFeed" argument. On success the ad card is shown and
     * filled with auto-flipping images; on error the message is only logged and the card stays as
     * the layout left it.
     */
    protected void setupAds(){
        AdController adController = new AdController(mAct);

        adController.download((String)arguments.get("adFeed"), new ReturnDelegate<AdsFeed>() {
            @Override
            public void receive(AdsFeed adObject) {

                extend = adObject.getExtend();
                findViewById(R.id.ad_card).setVisibility(View.VISIBLE);

                ViewFlipper viewFlipper = findViewById(R.id.ad_flipper);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.ad_card).getLayoutParams();
                // Card height is display width times the feed ratio; e.g. width 1080 px and ratio
                // 0.5 give 540 px.
                params.height = (int) (mAct.getWindow().getWindowManager().getDefaultDisplay().getWidth() * adObject.getRatio());
                findViewById(R.id.ad_card).setLayoutParams(params);

                // The feed delay is in seconds and the flipper wants milliseconds, so a delay of 5
                // becomes 5000.
                viewFlipper.setFlipInterval(adObject.getDelay()*1000);
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mAct, R.anim.enter_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mAct, R.anim.leave_right));
                viewFlipper.setAutoStart(true);

                for (Ad ad: adObject.getAds()) {
                    ImageView image = new ImageView(mAct);
                    image.setId(View.generateViewId());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Glide loads each image asynchronously, so images may appear after flipping
                    // has started.
                    Glide.with(mAct).load(ad.getAdImageURL()).into(image);
                    image.setOnClickListener(v -> {
                        FeatureObject featureObject = ad.getFeatureItem();
                        // The ad's feature runs with a null manifest, unlike the popup buttons,
                        // which pass the activity's manifest.
                        ManifestActionRunner.Companion.getInstance().runFeature(null, featureObject);
                    });
                    viewFlipper.addView(image);
                }

                viewFlipper.startFlipping();

            }

            @Override
            public void error(String error) {
                OCVLog.d("OCV - Parse Error", error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        // Ensures mAct is set from the host activity before updateToolbar dereferences it.
        validate();

        updateToolbar();

        // The coordinator is pointed at this fragment's child manager each time its view is
        // requested, so the most recently created screen owns child transactions.
        FragmentCoordinator.Companion.getInstance().setChildFragmentManager(OCVFragment.this.getChildFragmentManager());

        // Handle invalid fragments
        try {

            // Inflate main view if it has not yet been inflated
            if (view == null) {

                // Inflate view
                if (arguments.get("adFeed") != null) {
                    // With ads, ad_root becomes the root and the subclass layout is inflated into
                    // its frag_container below.
                    view = inflater.inflate(R.layout.ad_root, null);
                    setupAds();
                    ((FrameLayout)findViewById(R.id.frag_container)).addView(inflater.inflate(layoutID, null));
                }
                else {
                    // Without ads the subclass layout is the root view.
                    view = inflater.inflate(layoutID, null);
                }

                // Stored before onViewInflated so the subclass sees it during setup.
                OCVFragment.this.savedInstanceState = savedInstanceState;

                // Set language code for page fragment
                if (this instanceof PageFragment){
                    Configuration config = getResources().getConfiguration();
                    Locale locale = new Locale(((ManifestActivity)mAct).getLanguageCode());
                    Locale.setDefault(locale);
                    config.setLocale(locale);
                    mAct.createConfigurationContext(config);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }

                // Reached only on first inflation; later onCreateView calls return the existing
                // view without re-running setup.
                onViewInflated();
                OCVLog.i("OCV - Information", "[" + getClass().getSimpleName() + " opened]");
            }
        }
        catch (Exception e) {
            // Any exception in inflation or setup is logged and replaced by an empty View, so the
            // fragment still returns a view.
            if (e.getMessage() != null){
                Log.e("OCV - Critical Error", e.getMessage());
            }
            e.printStackTrace();
            view = new View(mAct);
        }

        // Returns the retained view, which onDestroyView detaches so it can be attached again.
        return view;
    }

    @Override
    public void onDestroyView() {
        // Since view is reused across onCreateView calls, the parent must drop it; a view that
        // still has a parent cannot be added to another container.
        super.onDestroyView();
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    /**
     * Tells the activity to stop its loading indicator; subclasses call this when their content is
     * ready.
     */
    protected void finishLoading(){
        mAct.stopLoading();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        if(menu!=null){
            // Clearing removes items other fragments or the activity already added, so none show
            // for this screen.
            menu.clear();
        }
    }

    /**
     * Fills mAct lazily from the host activity, cast to ManifestActivity; while detached
     * getActivity returns null and mAct stays null.
     */
    public void validate() {
        if (mAct == null) {
            mAct = (ManifestActivity)getActivity();
        }
    }

    @Override
    public boolean getUserVisibleHint() {
        // The toolbar is refreshed whenever visibility is queried, not only when it changes.
        updateToolbar();
        return super.getUserVisibleHint();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        updateToolbar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a change to visible re-reads the toolbar argument and redraws; becoming hidden
        // leaves the toolbar as it is.
        super.setUserVisibleHint(isVisibleToUser);

        // Make Fragment Visible
        if (isVisibleToUser) {
            if (arguments!=null&&arguments.containsKey("toolbar")) {
                usesToolbar = (Boolean) arguments.get("toolbar");
            }

            updateToolbar();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!isArgumentNull("analyticsID")) {
            // Ends the span started in onCreate under the same argument check.
            viewSpan.end();
        }

        validate();
        if (arguments!=null&&arguments.containsKey("toolbar")) {
            usesToolbar = (Boolean) arguments.get("toolbar");
        }
        updateToolbar();
    }

    private void updateToolbar() {
        // All-in-one mode with an open-to-feature: at the root (stack below 2) with no custom bar
        // yet, the toolbar is hidden and a manifest nav bar is inserted at the top of the base
        // layout; deeper, that bar is removed and the toolbar returns.
        if(((ManifestActivity)mAct).isAllInOnePublic()&&mAct.isNotNullOrEmpty((((ManifestActivity)mAct).getManifest().getOpenToFeature()))){
            if(FragmentCoordinator.Companion.getInstance().getFragStack().size()<2&&mAct.allInOneSpecialNavBar==null){

                // Setup regular navbar
                mAct.findViewById(R.id.toolbar_root).setVisibility(View.GONE);
                LinearLayout baseLayout = (LinearLayout)mAct.findViewById(R.id.activity_base_layout);
                MainManifestFeed manifest = ((ManifestActivity)mAct).getManifest();

                NavBarBuilder navBarBuilder = new NavBarBuilder(mAct, manifest.getIOSShowNavBar(), manifest.getNavBarLeftWeatherWidget(), manifest.getIOSShowNavBarSettings(), manifest.getTitle(), manifest.getNavBarImageURL(), manifest.getNavBarLeftButtonKey(), manifest.getNavBarColor(), manifest.getNavBarTextColor(), null, manifest.getNavBar());
                RelativeLayout navBar = navBarBuilder.buildNavBar(LayoutInflater.from(mAct), false);
                navBar.addView(ManifestBuilder.buildSettingsWidget(mAct, ((ManifestActivity)mAct).getManifest().getNavBarColor(), new ImageView(mAct), 21, 15));

                // Stored on the activity so the bar is built once and later calls know whether to
                // remove it.
                mAct.allInOneSpecialNavBar = navBar;

                baseLayout.addView(navBar, 0);

            } else if(FragmentCoordinator.Companion.getInstance().getFragStack().size()>1&&mAct.allInOneSpecialNavBar!=null){

                // Remove regular navbar
                LinearLayout baseLayout = (LinearLayout) (mAct.findViewById(R.id.activity_base_layout));
                baseLayout.removeView(mAct.allInOneSpecialNavBar);
                mAct.allInOneSpecialNavBar = null;
                mAct.setToolbarWithRightIcon(header, null);
                mAct.findViewById(R.id.toolbar_root).setVisibility(View.VISIBLE);

            } else if(FragmentCoordinator.Companion.getInstance().getFragStack().size()>1){
                mAct.setToolbar(header, null, true);
                mAct.findViewById(R.id.toolbar_root).setVisibility(View.VISIBLE);
            }
        } else if(usesToolbar){
            ManifestActivity newAct = (ManifestActivity)mAct;
            // Open-to-feature root screens get the single-feature toolbar; deeper screens drop
            // that toolbar's settings icon and use the standard one.
            if(mAct.isNotNullOrEmpty((newAct.getManifest().getOpenToFeature()))&&FragmentCoordinator.Companion.getInstance().getFragStack().size()<2){
                newAct.setSingleFeatureToolbar(mAct, header);
            } else if(mAct.isNotNullOrEmpty(newAct.getManifest().getOpenToFeature())) {
                ((RelativeLayout)mAct.findViewById(R.id.toolbar_relative)).removeView(newAct.getOpenToFeatureSettingsIcon());
                mAct.setToolbarWithRightIcon(header, null);
            } else {
                mAct.setToolbarWithRightIcon(header, null);
            }
            mAct.findViewById(R.id.toolbar_root).setVisibility(View.VISIBLE);
        } else if(!((ManifestActivity)mAct).getWidgetDoNotHideToolbar()){
            mAct.findViewById(R.id.toolbar_root).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only refreshes mAct; no other pause work is done here.
        validate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        validate();
        OCVLog.i("OCV - Information", "[" + getClass().getSimpleName() + " closed]");

        // Unlike openFeature in onCreate, close is sent regardless of usesToolbar; the ID is
        // URL-encoded first.
        if(mAct.isNotNullOrEmpty(analyticsId)){

            try {
                AnalyticsManager.closeFeature(URLEncoder.encode(analyticsId));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the key is absent or mapped to null; arguments itself must be non-null.
     */
    protected boolean isArgumentNull(String key){
        return !arguments.containsKey(key) || arguments.get(key) == null;
    }

    @Override
    public void setCoordinatorAct(CoordinatorActivity act) {
        mAct = act;

        // The layout ID is requested only while no view exists, so a retained view keeps its
        // layout.
        if (view == null) {
            setLayoutID();
        }

        // Registration returns false when this fragment is already a lifecycle delegate, which is
        // only logged.
        if (!mAct.addExtraLifecycleDelegate(this)) {
            Log.w ("OCV - Warning", "Extra Lifecycle Delegate already added!");
        }
    }

    /**
     * Creates a plain BaseFragment, wires it to the activity and stores the args serialized under
     * "args".
     */
    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args){

        BaseFragment frag = new BaseFragment();
        frag.setCoordinatorAct(act);

        Bundle bundle = new Bundle();
        bundle.putSerializable("args", args);
        frag.setArguments(bundle);

        return frag;
    }
}
