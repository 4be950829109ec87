/*
 * Shows one record from a list of OCVItems passed in the arguments: an image carousel, the title,
 * an HTML description in a WebView with an adjustable font size, the admit date, optional action
 * buttons and a logo chosen by subtype. The previous and next containers write a new "inmate" and
 * "title" into the shared arguments map and call onViewInflated again, so every view and listener
 * in that method is rebound on each step. currentInmate tracks the record on screen, and the share
 * menu built in onCreateOptionsMenu reads it. Sharing sends text first, then downloads the first
 * image in the background and adds it to the device image store.
 */
package com.norvario.core.features.inmate_search;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.components.CarouselView;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.builders.DetailButtonBuilderKt;
import com.norvario.core.manifest.runners.ManifestActionRunner;
import com.norvario.core.models.CarouselItem;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.OCVItem;
import com.norvario.core.models.SingleDetailButton;
import com.norvario.core.utility.OCVArgs;

import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.steamcrafted.materialiconlib.MaterialMenuInflater;

public class InmateDetailFragment extends OCVFragment {

    /**
     * Reassigned on every onViewInflated pass; the share listener reads it at click time, so it
     * always shares the record currently shown.
     */
    private OCVItem currentInmate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewInflated() {
        final OCVItem tappedItem = (OCVItem) arguments.get("inmate");
        final Vector<OCVItem> allInmates = (Vector<OCVItem>) arguments.get("inmates");
        ArrayList<String> subtypes = (ArrayList<String>) arguments.get("subtypes");
        // False when the key is absent. The stored value is cast through Serializable and then
        // unboxed.
        boolean showButton = arguments.containsKey("showButton") && (boolean) (Serializable) arguments.get("showButton");

        TextView inmateName =  findViewById(R.id.inmate_name);
        final Button button = findViewById(R.id.extra_button);

        CarouselView carousel = findViewById(R.id.inmate_carousel);
        mAct.setCarouselRatio(carousel, 0.3);

        List<CarouselItem> carouselItems = new ArrayList<>();
        // Images and thumbnails are paired by index, so the thumbnail list needs at least as many
        // entries as the image list, or get(i) throws.
        for (int i = 0; i < tappedItem.getImageUrls().size(); i++) {
            carouselItems.add(new CarouselItem(tappedItem.getImageUrls().get(i), tappedItem.getThumbUrls().get(i)));
        }
        // With no image URLs, a single placeholder entry keeps the carousel from being empty.
        if (carouselItems.isEmpty()){
            carouselItems.add(new CarouselItem(mAct.getResources().getDrawable(R.drawable.placeholder),"Title"));
        }
        carousel.setList(carouselItems);

        // The carousel is still filled but hidden for these two subtypes.
        if (subtypes.contains("noImages") || subtypes.contains("imagesCell")) {
            carousel.setVisibility(View.GONE);
        }

        currentInmate = tappedItem;
        inmateName.setText(tappedItem.getTitle());
        final WebView details =  findViewById(R.id.inmate_detail);
        WebSettings webSettings = details.getSettings();
        SharedPreferences prefs = mAct.getPreferences();
        // Initial font size comes from the "textSize" preference, default 14. The slider set up
        // below can replace it when its progress is restored.
        webSettings.setDefaultFontSize(prefs.getInt("textSize", 14));
        // A fully transparent background lets the layout behind the WebView show through.
        details.setBackgroundColor(0x00000000);
        details.loadDataWithBaseURL(null, tappedItem.getDescription(), "text/html", "utf-8", null);
        details.scrollTo(0,0);

        RelativeLayout lastInmate = findViewById(R.id.last_container);
        RelativeLayout nextInmate = findViewById(R.id.next_container);
        lastInmate.setOnClickListener(view -> {
            // Wraps backwards: adding size keeps the operand non-negative, because Java's % keeps
            // the sign of a negative left side. With 5 items, index 0 gives (5+0-1)%5 = 4 (the
            // last item) and index 3 gives 2.
            arguments.put("inmate", allInmates.get((allInmates.size() + allInmates.indexOf(tappedItem) - 1) % allInmates.size()));
            arguments.put("title", ((OCVItem) arguments.get("inmate")).getTitle());
            mAct.setToolbar(((OCVItem) arguments.get("inmate")).getTitle(), null, true);
            // Rerunning onViewInflated rebinds every view from the updated arguments, and the new
            // listeners capture the new tappedItem, so repeated taps keep stepping.
            onViewInflated();
        });
        nextInmate.setOnClickListener(view -> {
            int lastId = (allInmates.size() + allInmates.indexOf(tappedItem) - 1) % allInmates.size();
            // Wraps forwards: with 5 items, index 4 gives (5+4+1)%5 = 0, the first item.
            arguments.put("inmate", allInmates.get((allInmates.size() + allInmates.indexOf(tappedItem) + 1) % allInmates.size()));
            arguments.put("title", ((OCVItem) arguments.get("inmate")).getTitle());
            mAct.setToolbar(((OCVItem) arguments.get("inmate")).getTitle(), null, true);
            onViewInflated();
        });

        SeekBar slider = findViewById(R.id.font_slider);
        // SeekBar clamps progress to 12..36, so a cached size outside that range is pulled back
        // into it.
        slider.setMin(12);
        slider.setMax(36);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                details.getSettings().setDefaultFontSize(progress);
                // Every change, including the programmatic setProgress below, applies the size to
                // the WebView and caches it under "textSize"/"detailSize".
                TransactionCoordinator.Companion.getInstance().cache("textSize", "detailSize", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Restores the cached size, or 14 when none is cached. SeekBar calls onProgressChanged
        // only when this value differs from the current progress.
        slider.setProgress(TransactionCoordinator.Companion.getInstance().loadForJava("textSize", "detailSize") != null ?
                (int) TransactionCoordinator.Companion.getInstance().loadForJava("textSize", "detailSize") : 14);

        TextView inmateDate = findViewById(R.id.inmate_date);
        if (tappedItem.getDate() != null) {
            // getDate() is formatted with an English locale as full month name, day, year and a
            // 12-hour time.
            inmateDate.setText("Admit Date: " + new SimpleDateFormat("MMMM d, y 'at' hh:mm aaa", Locale.ENGLISH).format(tappedItem.getDate().getTime()));
        }
        RelativeLayout powered_by_logo = findViewById(R.id.powered_by);
        // The app color is applied first. When showButton is set and the item has buttons, the
        // first button's title, colors and action replace it. Color.parseColor throws on a
        // malformed color string.
        mAct.updateBGToAppColor(button);
        if (showButton) {
            button.setVisibility(View.VISIBLE);
            if (tappedItem.hasButton() && !tappedItem.getButtons().isEmpty()) {
                button.setText(tappedItem.getButtons().get(0).title);
                button.setTextColor(Color.parseColor(tappedItem.getButtons().get(0).textColor));
                // PorterDuff SRC replaces the background drawable's pixels with the solid color.
                button.getBackground().setColorFilter(Color.parseColor(tappedItem.getButtons().get(0).backgroundColor), PorterDuff.Mode.SRC);
                button.setOnClickListener(view ->
                        ManifestActionRunner.Companion.getInstance().runFeature(
                        ((ManifestActivity) mAct).getManifest(),
                        tappedItem.getButtons().get(0).action));
            }
        } else {
            button.setVisibility(View.GONE);
        }

        List<SingleDetailButton> detailButtons = (List<SingleDetailButton>) arguments.get("detailButtons");
        SingleDetailButton singleButton = (SingleDetailButton) arguments.get("detailButton");

        LinearLayout detailButtonsContainer = findViewById(R.id.detail_button_list);
        // Buttons come from the "detailButtons" list and the single "detailButton" argument, and
        // the current record's title and the "formDetailID" argument are passed along.
        DetailButtonBuilderKt.createDetailButtons(mAct, detailButtonsContainer, detailButtons, singleButton, null, (String) arguments.get("formDetailID"), currentInmate.getTitle());

        Button vineLinkButton = findViewById(R.id.vine_link_button);
        // Shown only when a FeatureObject is supplied. Its click casts mAct to ManifestActivity,
        // so the host must be one, or the tap throws ClassCastException.
        if (arguments.get("vineLinkButton") != null) {
            vineLinkButton.setVisibility(View.VISIBLE);
            FeatureObject feature = (FeatureObject) arguments.get("vineLinkButton");

            vineLinkButton.setText(feature.getTitle());
            vineLinkButton.setTextColor(Color.parseColor(feature.getTextHex()));
            vineLinkButton.getBackground().setColorFilter(Color.parseColor(feature.getBackgroundHex()), PorterDuff.Mode.SRC);
            vineLinkButton.setOnClickListener(view ->
                    ManifestActionRunner.Companion.getInstance().runFeature(
                            ((ManifestActivity) mAct).getManifest(),
                            feature));
        }

        // The first matching subtype in this order picks the logo drawable. With none of them, the
        // whole powered_by container is hidden instead.
        if (subtypes.contains("spillmanSoftwareDetail"))
        {
            ImageView poweredByLogo = findViewById(R.id.powered_by_logo);
            poweredByLogo.setImageDrawable(mAct.getResources().getDrawable(R.drawable.motorola_solutions));
        }
        else if (subtypes.contains("offenderWatchDetail"))
        {
            ImageView poweredByLogo = findViewById(R.id.powered_by_logo);
            poweredByLogo.setImageDrawable(mAct.getResources().getDrawable(R.drawable.offender_watch));
        }
        else if (subtypes.contains("southernSoftwareDetail"))
        {
            ImageView poweredByLogo = findViewById(R.id.powered_by_logo);
            poweredByLogo.setImageDrawable(mAct.getResources().getDrawable(R.drawable.southern_software));
        }
        else
        {
            powered_by_logo.setVisibility(View.GONE);
        }

    }

    /**
     * Icons are tinted with the theme's foregroundColor attribute. Any exception while inflating
     * or wiring the menu is logged, and the menu is left as inflated so far.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            TypedValue typedValue = new TypedValue();
            mAct.getTheme().resolveAttribute(R.attr.foregroundColor, typedValue, true);
            int color = typedValue.data;

            MaterialMenuInflater.with(getContext())
                    .setDefaultColor(color)
                    .inflate(R.menu.menu_inmates, menu);

            // Returns false, so the click is not consumed and normal menu-item handling still runs
            // afterwards.
            MenuItem.OnMenuItemClickListener listener = (MenuItem item) -> {
                if (item.getItemId() == R.id.menu_inmates_share) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy 'at' HH:mm:ss", Locale.ENGLISH);
                    String extra = "";
                    // A one-element array lets the background lambda store the bitmap for the
                    // completion lambda, since captured locals must be effectively final.
                    Bitmap[] downloadedImage = new Bitmap[1];

                    // Sharing needs a non-empty title. The shared body is the date in 24-hour form
                    // followed by a blank line, if a date exists, and then the description with
                    // its HTML turned into plain text.
                    if (!mAct.isNullOrEmpty(currentInmate.getTitle())) {

                        if (currentInmate.getDate() != null) {
                            extra += sdf.format(currentInmate.getDate().getTime()) + "\n\n";
                        }

                        mAct.share(currentInmate.getTitle(),
                                extra + Html.fromHtml(currentInmate.getDescription()));

                        // The first lambda downloads and decodes the first image URL. Any failure,
                        // including an empty URL list, is caught and logged and leaves the bitmap
                        // null. The second lambda inserts a non-null bitmap into MediaStore,
                        // titled with the trimmed URL.
                        NetworkCoordinator.Companion.getInstance().runAsync(null,() -> {
                            try{
                                downloadedImage[0] = BitmapFactory.decodeStream(new URL(currentInmate.getImageUrls().get(0)).openConnection().getInputStream());
                                Log.d("Image Download Success", "Inmate Search image saved");
                            }catch (Exception e){
                                Log.e("Image Download Failed", e.toString());
                            }
                        }, () -> {
                            mAct.displayToast("Image saved successfully.");
                            if (downloadedImage[0] != null) {
                                MediaStore.Images.Media.insertImage(mAct.getContentResolver(),
                                        downloadedImage[0],
                                        currentInmate.getImageUrls().get(0).trim(),
                                        "Downloaded from inmateSearch");
                            }
                        });

                    } else {
                        mAct.displayToast("Nothing to share");
                    }
                }
                return false;
            };

            menu.findItem(R.id.menu_inmates_share).setOnMenuItemClickListener(listener);
        } catch (Exception e) {
            Log.e("OCV - Layout Error", "Menu failed to inflate");
        }
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.inmate_detail;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Stores the OCVArgs under the "args" key of the fragment's argument bundle and attaches the
     * coordinator activity before returning.
     */
    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args) {
        BaseFragment fragment = new InmateDetailFragment();
        fragment.setCoordinatorAct(act);
        Bundle bundle = new Bundle();
        bundle.putSerializable("args", args);
        fragment.setArguments(bundle);

        return fragment;
    }
}
