/*
 * Runs a conference booth tracker screen. It downloads a booth feed and its booth list, shows the
 * booths in a searchable list filtered by all, unvisited or visited, and marks booths visited when
 * their code is scanned or typed. It also keeps a user profile and sends the profile with the
 * visited-booth map as JSON in an HTTP POST. Control runs from onViewInflated through loadProfile
 * and loadVisitedBooths to parseFeed and then parseBooths. That path ends in buildLayout when the
 * profile is complete, or in the profile dialog, whose first successful save calls parseFeed(true)
 * to build the list. The visited map is cached under a per-instance header, the profile under a
 * shared header, and the last submission's time and count decide whether the submit button shows.
 */
package com.norvario.core.features.conference_booth_tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.QuickTextWatcher;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.PermissionCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.base.recycler.BaseAdapter;
import com.norvario.core.base.recycler.BaseViewHolder;
import com.norvario.core.models.BoothTrackerFeed;
import com.norvario.core.models.ContactEntry;
import com.norvario.core.models.ContactEntryType;
import com.norvario.core.models.ContactsFeed;
import com.norvario.core.parsers.ConferenceBoothController;
import com.norvario.core.parsers.ContactsController;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.OptionsMenuManager;
import com.savvyapps.togglebuttonlayout.Toggle;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import de.klimek.scanner.ScannerView;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.steamcrafted.materialiconlib.MaterialMenuInflater;

public class BoothTrackerFragment extends OCVFragment {
    /**
     * The last booth feed received. parseFeed sets it before parseBooths runs, and the profile
     * dialog labels and the spreadsheet id used by submitVisitedBooths read it, so both need a
     * feed to have loaded first.
     */
    BoothTrackerFeed data;
    /**
     * Feed identifier read from the fragment arguments under "feed" and passed to
     * ConferenceBoothController.download.
     */
    String feed;
    RecyclerView boothRecycler;
    /**
     * Visited flag per booth, keyed by each booth entry's getJobTitle value and true once that
     * booth's code has been accepted. loadVisitedBooths may replace the whole map from cache, and
     * parseBooths adds false only for keys not already present.
     */
    HashMap<String, Boolean> visitedBooths;
    /**
     * The ITEM entries of the booth feed sorted by title, or an empty list if that download
     * failed; it stays null until a parseBooths callback has run.
     */
    List<ContactEntry> booths;
    /**
     * The saved profile. It is replaced only when a complete, changed profile is saved from the
     * profile dialog.
     */
    BoothTrackerProfile profile;
    /**
     * Code the profile verification scan or typed entry must equal exactly; taken from the feed in
     * parseFeed.
     */
    String verifyCode;
    EditText search;
    ToggleButtonLayout toggleButtonLayout;
    String share;
    /**
     * Shared singleton used both for the cache reads and writes and for the call, email,
     * directions and link actions in the booth dialog.
     */
    TransactionCoordinator transactionCoordinator = TransactionCoordinator.Companion.getInstance();
    TextView lastSubmission;
    CardView submit;
    Boolean noChecks,isVerified;

    @Override
    public void onViewInflated() {
        // Needed so that onCreateOptionsMenu is called and the share and profile menu items
        // appear.
        this.setHasOptionsMenu(true);
        boothRecycler = (RecyclerView) findViewById(R.id.booth_recycler);
        // The cast assumes the argument is a String; a missing key leaves feed null for the
        // download.
        feed = (String) arguments.get("feed");
        share = "";
        noChecks = isVerified = false;
        visitedBooths = new HashMap<>();
        lastSubmission = findViewById(R.id.last_submission);
        toggleButtonLayout = findViewById(R.id.booth_tracker_toggle);

        submit = findViewById(R.id.booth_submit_card);
        TextView submitText = submit.findViewById(R.id.booth_submit_text);
        submit.setCardBackgroundColor(mAct.getAppColor());
        submitText.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        // Tapping submit does nothing until the profile is complete, so a submission always
        // carries a full profile.
        submit.setOnClickListener(v -> {
            if(profile.isComplete()){
                showSubmitDialog();
            }
        });

        // A fresh profile is created first so profile is never null, even when loadProfile finds
        // nothing cached.
        profile = new BoothTrackerProfile();
        loadProfile();
        loadVisitedBooths();
        // A complete profile goes straight to the booth list; an incomplete one makes the booth
        // download end by opening the profile dialog instead.
        parseFeed(profile.isComplete());
    }

    /**
     * Counts the true values in visitedBooths; for example {A:true, B:false, C:true} gives 2.
     */
    private int numberVisited(){
        int visited = 0;
        for(Boolean bool : visitedBooths.values()){
            if(bool){visited++;}
        }
        return visited;
    }

    /**
     * Only valid after buildLayout, because it needs booths, search and an adapter on the
     * recycler. It rewrites the "N of M booths visited" label, then refreshes rows and reapplies
     * the current filter so the unvisited and visited toggles reflect the change.
     */
    private void updateVisitedBooths(){
        int count = numberVisited();
        TextView visitedBooths = findViewById(R.id.visited_booths_count);
        visitedBooths.setText(count+" of "+booths.size()+" booths visited");
        visitedBooths.setVisibility(View.VISIBLE);
        boothRecycler.getAdapter().notifyDataSetChanged();
        updateAdapter((BaseAdapter<BoothViewHolder, ContactEntry>) boothRecycler.getAdapter(),search.getText().toString());
    }

    /**
     * Shows the given epoch-millisecond time in the default locale as day/month/year and a 12-hour
     * hour with minutes.
     */
    private void updateLastSubmission(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        lastSubmission.setVisibility(View.VISIBLE);
        lastSubmission.setText("Last Submission: "+formatter.format(calendar.getTime()));
    }

    /**
     * Reads the cached submission time for this instance. With no cached time the label is hidden,
     * and with one it is rewritten in the same format as updateLastSubmission.
     */
    private void updateLastSubmissionFromCache(){
        if(transactionCoordinator.loadForJava(getCacheHeader(), "last-submission-time") != null){
            long lastSubmission = (long) transactionCoordinator.loadForJava(getCacheHeader(), "last-submission-time");
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastSubmission);
            this.lastSubmission.setText("Last Submission: "+formatter.format(calendar.getTime()));
        }
        else{
            lastSubmission.setVisibility(View.GONE);
        }
    }

    /**
     * Shows submit only when more booths are visited now than at the last successful submission.
     * For example, a cached count of 3 shows the button at 4 visits and hides it at 3; with no
     * cached count, one visit is enough.
     */
    private void refreshSubmitButton(){
        if(transactionCoordinator.loadForJava(getCacheHeader(), "last-submission-count") != null){
            if(numberVisited() > (int) transactionCoordinator.loadForJava(getCacheHeader(), "last-submission-count")){
                submit.setVisibility(View.VISIBLE);
            }
            else{
                submit.setVisibility(View.GONE);
            }
        }
        else{
            if(numberVisited() > 0){
                submit.setVisibility(View.VISIBLE);
            }
            else{
                submit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the loading indicator, which buildLayout or the error callback later stops. On
     * success it stores the feed and verify code, then hands the feed's booth list identifier to
     * parseBooths, passing builtLayout along to choose between list and profile dialog.
     */
    public void parseFeed(boolean builtLayout) {
        mAct.startLoading();
        new ConferenceBoothController(mAct).download(feed, new ReturnDelegate<BoothTrackerFeed>() {
            @Override
            public void receive(BoothTrackerFeed val) {
                // A null feed is routed to this delegate's own error path with the message "No
                // content".
                if (val != null){
                    data = val;
                    verifyCode = data.getProfileVerifyCode();
                    // Only an explicit false hides the state field; a null setting leaves the
                    // profile's showState as it was.
                    if(data.getShowState() != null && !data.getShowState()){
                        profile.setShowState(false);
                    }
                    parseBooths(data.getBooths(), builtLayout);
                }
                else{
                    error("No content");
                }
            }

            // A failed feed download stops the loading indicator started above and says so.
            @Override
            public void error(String output) {
                mAct.stopLoading();
                mAct.displayToast(output);
            }
        });
    }

    /**
     * Downloads the contacts feed that lists the booths, keeps only ITEM entries as booths,
     * registers each one in visitedBooths, and then builds the list or shows the profile dialog.
     */
    public void parseBooths(String feed, Boolean buildLayout){
        new ContactsController(mAct).download(feed, new ReturnDelegate<ContactsFeed>() {
            @Override
            public void receive(ContactsFeed val) {
                // A null response is treated as an error, so it also ends in the layout or profile
                // dialog with an empty booth list.
                if(val == null){
                    error("No Response");
                    return;
                }
                // postProcess flattens the grouped feed into one list, with an entry for each
                // group key placed before that group's entries.
                Vector<ContactEntry> contactList = postProcess(val);
                List<ContactEntry> items = new ArrayList<>();
                for(ContactEntry entry : contactList){
                    // Entries of any other type are left out of the booth list and the visited
                    // map.
                    if(entry.getType() == ContactEntryType.ITEM){
                        items.add(entry);
                        // containsKey keeps cached true flags from loadVisitedBooths, and new
                        // booths start unvisited. Two booths with the same job-title value share
                        // one flag, so scanning either one marks both.
                        if(!visitedBooths.containsKey(entry.getJobTitle())){
                            visitedBooths.put(entry.getJobTitle(), false);
                        }
                    }
                }
                // Sorts by title, so a booth with a null title makes the comparator throw.
                items.sort(Comparator.comparing(ContactEntry::getTitle));
                booths = items;

                if(buildLayout){
                    buildLayout();
                }
                else{
                    showProfileDialog();
                }
            }

            // If the booth list fails to load, the layout is still built with an empty list, or
            // the profile dialog is shown, as when the list loads.
            @Override
            public void error(String output) {
                booths = new ArrayList<>();
                if(buildLayout){
                    buildLayout();
                }
                else{
                    showProfileDialog();
                }
            }
        });
    }

    /**
     * Sets up the recycler, the search box, submission state, the filtering adapter and the toggle
     * filter, then applies the initial filter. It must run before any method that uses search,
     * booths in the list or the recycler adapter.
     */
    public void buildLayout(){
        mAct.stopLoading();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mAct);
        layoutManager.setSmoothScrollbarEnabled(true);
        boothRecycler.setLayoutManager(layoutManager);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(boothRecycler.getContext(), layoutManager.getOrientation());
        boothRecycler.addItemDecoration(itemDecoration);
        // search is first assigned here, so updateVisitedBooths and the filter listeners cannot
        // run before this line.
        search = findViewById(R.id.booth_search);
        updateLastSubmissionFromCache();
        refreshSubmitButton();

        // The adapter receives a new Vector holding the same booth entries, and filtering runs
        // through inFilter below.
        final BaseAdapter<BoothViewHolder, ContactEntry> adapter = new BaseAdapter<BoothViewHolder, ContactEntry>(mAct, boothRecycler
                , new Vector((Collection) booths), R.layout.conference_booth_item) {

            @Override
            protected BoothViewHolder instantiateViewHolder(ViewGroup parent, int viewType) {
                return new BoothViewHolder(getView(parent));
            }

            // Every optional row field is set to visible or gone on every bind, so a recycled row
            // never keeps text or an image from an earlier booth.
            @Override
            public void onBind(final BoothViewHolder holder, final ContactEntry item, int pos) {
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
                if(!mAct.isNullOrEmpty(item.getImage())){
                    Glide.with(mAct).load(item.getImage()).into(holder.boothImage);
                    holder.boothImage.setVisibility(View.VISIBLE);
                }
                else{
                    holder.boothImage.setVisibility(View.GONE);
                }

                if (!mAct.isNullOrEmpty(item.getPhone())) {
                    holder.phone.setText("Phone: " + item.getPhone());
                    holder.phone.setVisibility(View.VISIBLE);
                } else {
                    holder.phone.setVisibility(View.GONE);
                }


                if (!mAct.isNullOrEmpty(item.getEmail())) {
                    holder.email.setText("Email: " + item.getEmail());
                    holder.email.setVisibility(View.VISIBLE);
                } else {
                    holder.email.setVisibility(View.GONE);
                }


                if (!mAct.isNullOrEmpty(item.getAddress())) {
                    holder.address.setText("Address: " + item.getAddress());
                    holder.address.setVisibility(View.VISIBLE);
                } else {
                    holder.address.setVisibility(View.GONE);
                }


                if (!mAct.isNullOrEmpty(item.getWebsite())) {
                    holder.website.setText("Website: " + item.getWebsite());
                    holder.website.setVisibility(View.VISIBLE);
                } else {
                    holder.website.setVisibility(View.GONE);
                }


                if (!mAct.isNullOrEmpty(item.getDescription())) {
                    holder.description.setText(item.getDescription());
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    holder.description.setVisibility(View.GONE);
                }

                // The visited checkbox appears only for booths that have a scan code, read from
                // getFax. Its state comes from visitedBooths, which parseBooths has filled for
                // every ITEM key, so the unboxing does not meet a missing entry.
                if (mAct.isNullOrEmpty(item.getFax())) {
                    holder.scanned.setVisibility(View.GONE);
                } else {
                    holder.scanned.setVisibility(View.VISIBLE);
                    holder.scanned.setChecked(visitedBooths.get(item.getJobTitle()));
                }

                // The row's checkbox is passed in so that a successful scan inside the booth
                // dialog can tick it directly.
                holder.itemView.setOnClickListener(v -> {
                    showBoothDialog(item, holder.scanned);
                });
            }

            //Matches the filter against title or description, limited by the selected toggle
            @Override
            public boolean inFilter(ContactEntry entry, String filter) {
                List<Toggle> toggleList = toggleButtonLayout.getToggles();


                // The first toggle matches on the search text alone. The test is case-insensitive
                // using English lowercasing, so filter "expo" matches title "Tech EXPO Hall", and
                // a null description fails only the description half.
                if(toggleList.get(0).isSelected()) {
                    return entry.getTitle().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH)) ||
                            (
                                    (entry.getDescription() != null) &&
                                            entry.getDescription().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))
                            );
                }

                // The second toggle keeps only matching booths whose visited flag is false.
                if(toggleList.get(1).isSelected())
                {
                    return (!(visitedBooths.get(entry.getJobTitle()))) &&
                            (entry.getTitle().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))
                                    ||
                                    (
                                            (entry.getDescription() !=null) && (entry.getDescription().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH)))
                                    )
                            );
                }

                // The third toggle keeps only matching booths already marked visited. With no
                // toggle selected, every booth is filtered out.
                if(toggleList.get(2).isSelected())
                {
                    return (visitedBooths.get(entry.getJobTitle())) &&
                            (entry.getTitle().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))
                                    ||
                                    (
                                            (entry.getDescription() !=null) && (entry.getDescription().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH)))
                                    )
                            );
                }

                return false;
            }
        };

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                     @Override
                     public void onChanged() {

                     }
                 }
        );

        //Setting up the accessibility descriptions of the toggle buttons
        toggleButtonLayout.getToggles().get(0).getToggleView().
                setContentDescription("Show"+toggleButtonLayout.getToggles().get(0).getTitle()+"booths.");
        toggleButtonLayout.getToggles().get(1).getToggleView().
                setContentDescription("Show"+toggleButtonLayout.getToggles().get(1).getTitle()+"booths.");
        toggleButtonLayout.getToggles().get(2).getToggleView().
                setContentDescription("Show"+toggleButtonLayout.getToggles().get(2).getTitle()+"booths.");




        // Any toggle change reapplies the filter with the current search text; the lambda returns
        // null because the listener expects a Unit-returning function.
        toggleButtonLayout.setOnToggledListener((toggleableView, isOn, b) -> {
            updateAdapter(adapter,search.getText().toString());
            return null;
        });

        // Fixed light gray background behind the toggles, independent of the app color.
        toggleButtonLayout.setBackgroundColor(Color.LTGRAY);
        // Clicks the first toggle programmatically so a filter is selected before the first
        // updateAdapter call; otherwise inFilter would reject every booth.
        toggleButtonLayout.getToggles().get(0).getToggleView().callOnClick();

        share = share + booths.toString();
        // Sets the visited count label, and through it applies the filter for the first time.
        updateVisitedBooths();
        updateAdapter(adapter,search.getText().toString());
        // Each text change refilters the same adapter with the new text.
        search.addTextChangedListener(new QuickTextWatcher() {
            @Override
            public void onTextUpdated(String text) {
                updateAdapter(adapter,text);
            }
        });
    }

    /**
     * Holds the title, description, image, visited checkbox and contact lines of one
     * conference_booth_item row, looked up in bindViews.
     */
    class BoothViewHolder extends BaseViewHolder {
        TextView title;
        TextView description;
        ImageView boothImage;
        CheckBox scanned;
        TextView phone;
        TextView email;
        TextView address;
        TextView website;

        public BoothViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews() {
            title = findViewById(R.id.booth_title);
            description = findViewById(R.id.booth_description);
            boothImage = findViewById(R.id.booth_image_view);
            scanned = findViewById(R.id.booth_visited);
            phone = findViewById(R.id.booth_phone);
            email = findViewById(R.id.booth_email);
            address = findViewById(R.id.booth_address);
            website = findViewById(R.id.booth_website);
        }
    }

    /**
     * Filters the adapter with the text, then shows or hides the list based on how many items
     * remain.
     */
    private void updateAdapter(BaseAdapter<BoothViewHolder, ContactEntry> adapter, String filter){
        adapter.filter(filter);
        showHideRecycler();
    }

    /**
     * An empty result hides the list container with INVISIBLE, which keeps its space, and makes
     * the no-results view reachable by accessibility services; any result reverses both.
     */
    private void showHideRecycler(){
        if(boothRecycler.getAdapter().getItemCount()<1){
            findViewById(R.id.recycler_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.booth_tracker_no_results).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        else{
            findViewById(R.id.recycler_container).setVisibility(View.VISIBLE);
            findViewById(R.id.booth_tracker_no_results).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Resolves the theme's foregroundColor attribute to tint the menu icons. The share item opens
     * the scan-any dialog and the profile item opens the profile prompt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final TypedValue typedValue = new TypedValue();
        mAct.getTheme().resolveAttribute(R.attr.foregroundColor, typedValue, true);
        @ColorInt int foregroundColor = typedValue.data;
        MaterialMenuInflater.with(getContext())
                .setDefaultColor(foregroundColor)
                .inflate(R.menu.menu_conference_booth, menu);
        OptionsMenuManager.Companion.createMenuOptionItem(menu.findItem(R.id.menu_booth_share), () -> {
            showScanAnyDialog();
            return null;
        });
        OptionsMenuManager.Companion.createMenuOptionItem(menu.findItem(R.id.menu_booth_profile), () -> {
            showProfilePrompt();
            return null;
        });
    }

    @Override
    public void setLayoutID() {
        // The main booth tracker layout inflated for this fragment.
        layoutID = R.layout.conference_booth_main;
    }

    /**
     * Offers edit, show QR code and dismiss; each choice dismisses this prompt before opening the
     * next dialog, so two dialogs never stack.
     */
    private void showProfilePrompt(){
        Dialog d = new Dialog(mAct, R.style.OCVAlertDialog);
        View v = profilePromptView();
        CardView cardView = v.findViewById(R.id.booth_profile_prompt_container);
        cardView.setCardBackgroundColor(mAct.getAppColor());

        TextView dialogTitle = v.findViewById(R.id.booth_profile_prompt_header);
        dialogTitle.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        View editButton = v.findViewById(R.id.booth_profile_prompt_edit);
        View codeButton = v.findViewById(R.id.booth_profile_prompt_show_qr);
        View dismiss = v.findViewById(R.id.booth_profile_prompt_dismiss);
        dismiss.setOnClickListener(view -> {
            d.dismiss();
        });
        dismiss.setContentDescription("Close popup.");
        editButton.setOnClickListener(view -> {
            d.dismiss();
            showProfileDialog();
        });
        codeButton.setOnClickListener(view -> {
            d.dismiss();
            showQrCodeDialog();
        });
        d.setContentView(v);
        d.show();
    }

    /**
     * Edits the profile and handles verification. The one-element array lets the lambdas below
     * change the verified flag, which a plain local captured by a lambda could not.
     */
    private void showProfileDialog(){
        Dialog d = new Dialog(mAct, R.style.OCVAlertDialog);
        View v = profileView();
        boolean[] verified = new boolean[1];
        verified[0] = profile.getVerified();

        CardView cardView = v.findViewById(R.id.profile_container);
        cardView.setCardBackgroundColor(mAct.getAppColor());

        TextView dialogTitle = v.findViewById(R.id.profile_header);
        dialogTitle.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        v.findViewById(R.id.booth_profile_dismiss).setVisibility(View.VISIBLE);
        v.findViewById(R.id.booth_profile_dismiss).setOnClickListener(view -> {
            d.dismiss();
        });
        v.findViewById(R.id.booth_profile_dismiss).setContentDescription("Close popup.");
        EditText profileName = v.findViewById(R.id.profile_name_edit);
        EditText profileJobTitle = v.findViewById(R.id.profile_job_title_edit);
        EditText profileCounty = v.findViewById(R.id.profile_county_edit);
        TextView profileCountyTitle = v.findViewById(R.id.profile_county_text);
        TextView profileNameText = v.findViewById(R.id.profile_name_text);
        TextView profileJobTitleText = v.findViewById(R.id.profile_job_title_text);
        TextView profileWorkPhoneText = v.findViewById(R.id.profile_work_phone_text);
        TextView profileWorkEmailText = v.findViewById(R.id.profile_work_email_text);
        Spinner profileState = v.findViewById(R.id.profile_state_edit);
        EditText profileWorkPhone = v.findViewById(R.id.profile_work_phone_edit);
        EditText profileWorkEmail = v.findViewById(R.id.profile_work_email_edit);
        TextView profileVerify = v.findViewById(R.id.profile_verify_edit);
        TextView profileVerifyText = v.findViewById(R.id.profile_verify_text);

        // Feed-supplied labels replace the layout's default labels and become the content
        // descriptions of the matching inputs; a null label keeps the default.
        if(data.getCountyParishTitle() != null){
            profileCountyTitle.setText(data.getCountyParishTitle());
            profileCounty.setContentDescription(data.getCountyParishTitle());
        }
        if(data.getNameTitle() != null){
            profileNameText.setText(data.getNameTitle());
            profileName.setContentDescription(data.getNameTitle());
        }
        if(data.getJobTitle() != null){
            profileJobTitleText.setText(data.getJobTitle());
            profileJobTitle.setContentDescription(data.getJobTitle());
        }
        if(data.getWorkPhoneTitle() != null){
            profileWorkPhoneText.setText(data.getWorkPhoneTitle());
            profileWorkPhone.setContentDescription(data.getWorkPhoneTitle());
        }
        if(data.getWorkEmailTitle() != null){
            profileWorkEmailText.setText(data.getWorkEmailTitle());
            profileWorkEmail.setContentDescription(data.getWorkEmailTitle());
        }
        if(data.getVerifyTitle() != null){
            profileVerifyText.setText(data.getVerifyTitle());
        }
        // Only an explicit false hides the verify row; when the setting is null the row stays
        // visible.
        if(data.getShowVerify() != null && !data.getShowVerify()){
            v.findViewById(R.id.profile_verify_edit).setVisibility(View.GONE);
            v.findViewById(R.id.profile_verify_text).setVisibility(View.GONE);
        }
        if(data.getShowState() != null && !data.getShowState()){
            v.findViewById(R.id.profile_state_edit).setVisibility(View.GONE);
            v.findViewById(R.id.profile_state_text).setVisibility(View.GONE);
        }

        // The state spinner's choices come from the states string array, shown with the booth
        // profile spinner layouts.
        ArrayAdapter<CharSequence> statesList = ArrayAdapter.createFromResource(mAct,R.array.states,R.layout.booth_profile_spinner_item);
        statesList.setDropDownViewResource(R.layout.booth_profile_spinner_dropdown_item);
        profileState.setAdapter(statesList);

        // Formats the work phone number as it is typed.
        profileWorkPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Fields are prefilled only from a complete profile; an incomplete one opens the dialog
        // blank. Verified is shown as text, as the verify row has no input of its own.
        if(profile.isComplete()){
            profileName.setText(profile.getName());
            profileJobTitle.setText(profile.getJobTitle());
            profileCounty.setText(profile.getCounty());
            profileState.setSelection(profile.getStateIndex());
            profileWorkPhone.setText(profile.getWorkPhone());
            profileWorkEmail.setText(profile.getWorkEmail());
            if(verified[0]){
                profileVerify.setText("Verified");
            }
        }
        // Edits collect into a new profile object, so closing without saving leaves the stored
        // profile untouched; showState is copied so a hidden state field stays hidden.
        BoothTrackerProfile posProfile = new BoothTrackerProfile();
        posProfile.setShowState(profile.getShowState());
        // A verified profile only gets a toast. Otherwise camera permission is requested, and only
        // when it is granted does a scanner dialog open that accepts either a scanned or a typed
        // code.
        profileVerify.setOnClickListener(view -> {
            if(verified[0]){
                mAct.displayToast("You have already been verified.");
            }
            else if(PermissionCoordinator.Companion.getInstance()
                    .requestPermissionWithForce(PermissionCoordinator.Companion
                            .getRequestCode(Manifest.permission.CAMERA)))
            {
                Dialog scannerDialog = new Dialog(mAct,R.style.OCVAlertDialog);
                View scannerView = scannerView();
                scannerView.findViewById(R.id.booth_scanner_dismiss).setOnClickListener(view1 -> {
                    scannerDialog.dismiss();
                });
                CardView scannerViewContainer = scannerView.findViewById(R.id.booth_scanner_container);
                scannerViewContainer.setCardBackgroundColor(mAct.getAppColor());

                TextView scannerViewHeader = scannerView.findViewById(R.id.booth_scanner_header);
                scannerViewHeader.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
                ScannerView scanner = scannerView.findViewById(R.id.booth_scanner_camera);
                EditText scannerEdit = scannerView.findViewById(R.id.booth_scanner_edit);

                // Marks the profile verified only inside this dialog; the flag is stored only when
                // Save is pressed and the profile is saved.
                Delegate execution = new Delegate() {
                    @Override
                    public void execute() {
                        verified[0] = true;
                        profileVerify.setText("Verified");
                        scannerDialog.dismiss();
                        mAct.displayToast("You have been verified as a Sheriff");
                    }
                };

                // The typed code is checked only on the keyboard's Go action and must equal
                // verifyCode exactly; other editor actions are ignored.
                scannerEdit.setOnEditorActionListener((view1,actionId, event) -> {
                    if(actionId == EditorInfo.IME_ACTION_GO){
                        if(scannerEdit.getText().toString().equals(verifyCode)){
                            execution.execute();
                            return true;
                        }
                        else{
                            mAct.displayToast("Invalid Code");
                            return false;
                        }
                    }
                    return false;

                });

                // Scanning stops whenever the scanner dialog closes, by any route, so the camera
                // is released.
                scannerDialog.setOnDismissListener(di -> scanner.stopScanning());
                scannerDialog.setContentView(scannerView);
                scannerDialog.show();

                // The whole decoded text is compared with verifyCode, unlike booth scans, and the
                // comparison runs on the UI thread because it touches views.
                scanner.setOnDecodedCallback(code -> {
                    vibrateOnScannerDecoded();

                    mAct.runOnUiThread(() -> {
                        if(code.equals(verifyCode)){
                            execution.execute();
                        }
                        else{
                            mAct.displayToast("Invalid Code");
                        }
                    });
                });

                scanner.startScanning();
            }
            else{
                mAct.displayToast("Please enable Camera permission to scan codes.");
            }
        });

        // Blank text fields are left unset on posProfile, so posProfile.isComplete() decides
        // whether the typed values are enough.
        v.findViewById(R.id.profile_save_button).setOnClickListener(button -> {
            if(!mAct.isNullOrEmpty(profileName.getText().toString())){
                posProfile.setName(profileName.getText().toString());
            }
            if(!mAct.isNullOrEmpty(profileJobTitle.getText().toString())){
                posProfile.setJobTitle(profileJobTitle.getText().toString());
            }
            if(!mAct.isNullOrEmpty(profileCounty.getText().toString())){
                posProfile.setCounty(profileCounty.getText().toString());
            }
            // The state is always recorded, as both its spinner position and its text, even when
            // the state row is hidden.
            posProfile.setState(profileState.getSelectedItemPosition(),profileState.getSelectedItem().toString());
            if(!mAct.isNullOrEmpty(profileWorkPhone.getText().toString())){
                posProfile.setWorkPhone(profileWorkPhone.getText().toString());
            }
            if(!mAct.isNullOrEmpty(profileWorkEmail.getText().toString())){
                posProfile.setWorkEmail(profileWorkEmail.getText().toString());
            }
            posProfile.setVerified(verified[0]);

            // The first time the profile becomes complete, parseFeed(true) builds the booth list
            // that the startup path skipped. The profile is replaced, cached and the submit button
            // rechecked only when the new values differ from the stored ones.
            if(posProfile.isComplete()){
                if(!profile.isComplete()){
                    parseFeed(true);
                }
                if(!profile.equals(posProfile)){
                    profile = posProfile;
                    saveProfile();
                    refreshSubmitButton();
                }
                d.dismiss();
            }
            else{
                mAct.displayToast("Please fill out profile fields.");
            }
        });

        d.setContentView(v);
        // Leaving this dialog while the stored profile is still incomplete leaves the screen as
        // well, so the booth list is never shown without a profile.
        d.setOnDismissListener(dialogInterface -> {
            if(!profile.isComplete()){
                mAct.onBackPressed();
            }
        });
        d.show();
    }

    /**
     * Shows one booth with buttons for scanning its code, calling, emailing, directions, its
     * website, saving it as a contact and sharing it as a vCard; a button is hidden when its data
     * is absent.
     */
    private void showBoothDialog(ContactEntry item, CheckBox scanned){
        Dialog d = new Dialog(mAct, R.style.OCVAlertDialog);
        View v = boothView();

        CardView cardView = v.findViewById(R.id.booth_popup_container);
        cardView.setCardBackgroundColor(mAct.getAppColor());

        TextView dialogTitle = v.findViewById(R.id.booth_popup_header);
        dialogTitle.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        dialogTitle.setText(item.getTitle());
        v.findViewById(R.id.booth_popup_dismiss).setOnClickListener(view -> {
            d.dismiss();
        });
        v.findViewById(R.id.booth_popup_dismiss).setContentDescription("Close popup.");
            //Initializing Buttons
        CardView scanButton = v.findViewById(R.id.booth_button_scan);
        CardView phoneButton = v.findViewById(R.id.booth_button_call);
        CardView emailButton = v.findViewById(R.id.booth_button_email);
        CardView directionButton = v.findViewById(R.id.booth_button_address);
        CardView websiteButton = v.findViewById(R.id.booth_button_website);
        CardView contactButton = v.findViewById(R.id.booth_button_save);
        CardView vCardButton = v.findViewById(R.id.booth_button_share);

        //Checking all values to see if we should have particular buttons avaliable
        if(visitedBooths.get(item.getJobTitle()) || mAct.isNullOrEmpty(item.getFax()))
        {
            // Scanning is offered only for unvisited booths that have a scan code.
            scanButton.setVisibility(View.GONE);

        }

        // Checks the visited flag again when tapped, then asks for camera permission before
        // opening the scanner.
        scanButton.setOnClickListener(button -> {
            if(visitedBooths.get(item.getJobTitle())){
                mAct.displayToast("You have already scanned a code for this booth!");
            }
            else if(PermissionCoordinator.Companion.getInstance()
                    .requestPermissionWithForce(PermissionCoordinator.Companion
                            .getRequestCode(Manifest.permission.CAMERA)))
            {
                Dialog scannerDialog = new Dialog(mAct,R.style.OCVAlertDialog);
                View scannerView = scannerView();
                scannerView.findViewById(R.id.booth_scanner_dismiss).setOnClickListener(view -> {
                    scannerDialog.dismiss();
                });
                CardView scannerViewContainer = scannerView.findViewById(R.id.booth_scanner_container);
                scannerViewContainer.setCardBackgroundColor(mAct.getAppColor());

                TextView scannerViewHeader = scannerView.findViewById(R.id.booth_scanner_header);
                scannerViewHeader.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
                ScannerView scanner = scannerView.findViewById(R.id.booth_scanner_camera);
                EditText scannerEdit = scannerView.findViewById(R.id.booth_scanner_edit);

                // Runs on an accepted code. It ticks the row, records and caches the visit, closes
                // both dialogs, confirms the booth and refreshes the count; submit is shown
                // directly because a new visit always exceeds the last submitted count.
                Delegate execution = () -> {
                        scanned.setChecked(true);
                        visitedBooths.put(item.getJobTitle(),true);
                        saveVisitedBooths();
                        scannerDialog.dismiss();
                        d.dismiss();
                        showScannedBoothDialog(item.getTitle());
                        scanButton.setVisibility(View.GONE);
                        updateVisitedBooths();
                        submit.setVisibility(View.VISIBLE);
                };

                // Any editor action that is not Go with a code equal to the booth's getFax value
                // shows Invalid Code, and true is returned only when the code is accepted.
                scannerEdit.setOnEditorActionListener((view, actionId, event) -> {
                        if(actionId == EditorInfo.IME_ACTION_GO && scannerEdit.getText().toString().equals(item.getFax())){
                            execution.execute();
                            return true;
                        }
                        mAct.displayToast("Invalid Code");
                        return false;
                    });


                scannerDialog.setOnDismissListener(di -> scanner.stopScanning());
                scannerDialog.setContentView(scannerView);
                scannerDialog.show();

                // Only the part after the first underscore is compared with getFax, so "B12_XYZ"
                // is checked as "XYZ". With no underscore, indexOf returns -1, the substring
                // starts at 0 and the whole text is compared.
                scanner.setOnDecodedCallback(code -> {
                    vibrateOnScannerDecoded();
                    code = code.substring(code.indexOf('_')+1);
                    String finalCode = code;
                    mAct.runOnUiThread(() -> {
                        if(finalCode.equals(item.getFax())){
                            execution.execute();
                        }
                        else{
                            mAct.displayToast("Invalid Code");
                        }
                    });
                });

                scanner.startScanning();
            }
            else{
                mAct.displayToast("Please enable Camera permission to scan codes.");
            }
        });

        //Add the link functionality to all the buttons present on the popup
        if(mAct.isNullOrEmpty(item.getPhone())){
            phoneButton.setVisibility(View.GONE);
        }
        else{
            phoneButton.setOnClickListener(task -> {transactionCoordinator.call(item.getPhone());});
        }

        if(mAct.isNullOrEmpty(item.getEmail())){
            emailButton.setVisibility(View.GONE);
        }
        else{
            emailButton.setOnClickListener(task -> {transactionCoordinator.email(item.getEmail());});
        }

        if(mAct.isNullOrEmpty(item.getAddress())){
            directionButton.setVisibility(View.GONE);
        }
        else{
            directionButton.setOnClickListener(task -> {transactionCoordinator.getDirections(item.getAddress());});
        }

        if(mAct.isNullOrEmpty(item.getWebsite())){
            websiteButton.setVisibility(View.GONE);
        }
        else{
            websiteButton.setOnClickListener(task -> {transactionCoordinator.openLink(item.getWebsite());});
        }

        // Save-contact and share stay available when any one of phone, email, website or address
        // is present.
        if(mAct.isNullOrEmpty(item.getPhone()) && mAct.isNullOrEmpty(item.getEmail()) && mAct.isNullOrEmpty(item.getWebsite()) && mAct.isNullOrEmpty(item.getAddress())){
            contactButton.setVisibility(View.GONE);
            vCardButton.setVisibility(View.GONE);
        }

        
        //Showing contact page for device
        contactButton.setOnClickListener(button -> {
            // An insert intent with the raw-contact type opens the contacts app's new-contact
            // screen, prefilled with the name and whichever optional fields exist.
            Intent addContact = new Intent(Intent.ACTION_INSERT);
            addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            addContact.putExtra(ContactsContract.Intents.Insert.NAME, item.getTitle());

            if(!mAct.isNullOrEmpty(item.getPhone())){
                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, item.getPhone());
            }
            if(!mAct.isNullOrEmpty(item.getEmail())){
                addContact.putExtra(ContactsContract.Intents.Insert.EMAIL, item.getEmail());
            }
            if(!mAct.isNullOrEmpty(item.getAddress())){
                addContact.putExtra(ContactsContract.Intents.Insert.POSTAL, item.getAddress());
            }
            if(!mAct.isNullOrEmpty(item.getDescription())){
                addContact.putExtra(ContactsContract.Intents.Insert.NOTES, item.getDescription());
            }
            startActivity(addContact);

        });

        //Creating vcard file for the device
        vCardButton.setOnClickListener(button -> {
            // Writes the card to a fixed file name in the app's external files directory, so each
            // share overwrites the previous one. The FileProvider authority is the package name
            // plus ".provider", and the read grant lets the receiving app open the file.
            File vcard = new File(mAct.getExternalFilesDir(null), "generated.vcf");
            VCard card = new VCard();
            // Builds a vCard 3.0 with the booth title as the given name and only the non-empty
            // phone, email, address and description.
            card.setVersion(VCardVersion.V3_0);
            StructuredName name = new StructuredName();
            name.setGiven(item.getTitle());
            card.setStructuredName(name);

            if(!mAct.isNullOrEmpty(item.getPhone())){
                card.addTelephoneNumber(new Telephone(item.getPhone()));
            }
            if(!mAct.isNullOrEmpty(item.getEmail())){
                card.addEmail(new Email(item.getEmail()));
            }
            if(!mAct.isNullOrEmpty(item.getAddress())){
                Address address = new Address();
                address.setStreetAddress(item.getAddress());
                card.addAddress(address);
            }
            if(!mAct.isNullOrEmpty(item.getDescription())){
                card.addNote(new Note(item.getDescription()));
            }

            try {
                card.write(vcard);
                Intent shareVCard = new Intent();
                shareVCard.setAction(Intent.ACTION_SEND);
                Uri uri = FileProvider.getUriForFile(mAct,mAct.getApplicationContext().getPackageName() + ".provider",vcard);
                shareVCard.putExtra(Intent.EXTRA_STREAM,uri);
                shareVCard.setType("text/x-vcard");
                shareVCard.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareVCard);
            } catch (IOException ioException) {
                // A write or share failure is only logged, and the user sees nothing.
                ioException.printStackTrace();
            }
        });

        d.setContentView(v);
        d.show();
    }

    /**
     * One 150 ms pulse at amplitude 10 on the 1 to 255 scale, to confirm a decode.
     */
    private void vibrateOnScannerDecoded() {
        final Vibrator vibrator = (Vibrator) mAct.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(150, 10));
    }

    /**
     * Confirms a scan from the booth dialog with a single Dismiss button.
     */
    private void showScannedBoothDialog(String boothName){
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct, R.style.OCVAlertDialog);
        builder.setTitle(boothName+" scanned!")
                .setNegativeButton("Dismiss",null);
        builder.create().show();
    }

    /**
     * Like showScannedBoothDialog, with an extra button that opens a fresh scan-any dialog.
     */
    private void showScannedBoothDialogWithAnother(String boothName){
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct, R.style.OCVAlertDialog);
        builder.setMessage("Scan another booth?")
                .setTitle(boothName+" scanned!")
                .setNegativeButton("Dismiss",null)
                .setPositiveButton("Scan Another", (dialogInterface, i) -> {
                    showScanAnyDialog();
                });
        builder.create().show();
    }

    /**
     * Scans any booth from the menu, camera only, as the typed-code box is hidden. The decoded
     * text is split at its first underscore: the part before must equal a booth's job-title value
     * and the part after its getFax value.
     */
    private void showScanAnyDialog(){
        if(PermissionCoordinator.Companion.getInstance()
                .requestPermissionWithForce(PermissionCoordinator.Companion
                        .getRequestCode(Manifest.permission.CAMERA)))
        {
            Dialog scannerDialog = new Dialog(mAct,R.style.OCVAlertDialog);
            View scannerView = scannerView();
            scannerView.findViewById(R.id.booth_scanner_dismiss).setOnClickListener(view -> {
                scannerDialog.dismiss();
            });
            scannerView.findViewById(R.id.booth_scanner_dismiss).setContentDescription("Close popup.");
            CardView scannerViewContainer = scannerView.findViewById(R.id.booth_scanner_container);
            scannerViewContainer.setCardBackgroundColor(mAct.getAppColor());

            TextView scannerViewHeader = scannerView.findViewById(R.id.booth_scanner_header);
            scannerViewHeader.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
            ScannerView scanner = scannerView.findViewById(R.id.booth_scanner_camera);
            EditText scannerEdit = scannerView.findViewById(R.id.booth_scanner_edit);
            scannerEdit.setVisibility(View.GONE);

            scannerDialog.setOnDismissListener(di -> scanner.stopScanning());
            scannerDialog.setContentView(scannerView);
            scannerDialog.show();

            // The decode callback may run off the UI thread, so the code is handled on it.
            scanner.setOnDecodedCallback(decoded -> mAct.runOnUiThread(() -> {
                String code = decoded;
                vibrateOnScannerDecoded();
                // Text without an underscore cannot name a booth and is rejected at once.
                if(code.indexOf('_') != -1){
                    String fullCode = code;
                    // For "B12_XYZ", code becomes "B12" and codeTwo becomes "XYZ"; if there are
                    // more underscores, codeTwo keeps everything after the first.
                    code = code.substring(0,code.indexOf("_"));
                    String codeTwo = fullCode.substring(fullCode.indexOf('_')+1);
                    boolean found=false;
                    for(ContactEntry entry : booths){
                        // found lets only the first matching booth act, though the loop still
                        // visits the remaining entries.
                        if(code.equals(entry.getJobTitle()) && codeTwo.equals(entry.getFax()) && !found){
                            found=true;
                            if(visitedBooths.get(entry.getJobTitle())){
                                mAct.displayToast("You've already visited this booth!");
                            }
                            else{
                                visitedBooths.put(entry.getJobTitle(),true);
                                saveVisitedBooths();
                                scannerDialog.dismiss();
                                showScannedBoothDialogWithAnother(entry.getTitle());
                                updateVisitedBooths();
                                submit.setVisibility(View.VISIBLE);
                                scannerDialog.dismiss();
                            }
                        }
                    }
                    // No matching booth, including an empty booth list, shows Invalid Code.
                    if(!found){
                        mAct.displayToast("Invalid Code");
                    }
                }
                else{
                    mAct.displayToast("Invalid Code");
                }
            }));

            scanner.startScanning();
        }
        else{
            mAct.displayToast("Please enable Camera permission to scan codes.");
        }
    }

    /**
     * Shows the profile's toString text as a QR code sized to three quarters of the screen's
     * smaller dimension; for a 1080 by 2340 display, 1080 * 3 / 4 gives 810 pixels.
     */
    private void showQrCodeDialog(){
        Dialog d = new Dialog(mAct, R.style.OCVAlertDialog);
        View v = qrCodeView();
        CardView cardView = v.findViewById(R.id.booth_profile_qr_code_container);
        cardView.setCardBackgroundColor(mAct.getAppColor());

        TextView dialogTitle = v.findViewById(R.id.booth_profile_qr_code_header);
        dialogTitle.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        dialogTitle.setText("QR Code for "+profile.getName());
        ImageView qrCodeView = v.findViewById(R.id.booth_profile_qr_code_image);
        View dismiss = v.findViewById(R.id.booth_profile_qr_code_dismiss);
        dismiss.setOnClickListener(view -> {
            d.dismiss();
        });
        dismiss.setContentDescription("Close popup.");

        //Generating QR Code from profile
        Display display = ((WindowManager) mAct.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder( profile.toString(), null
                , QRGContents.Type.TEXT, smallerDimension);
        Bitmap bitmap = qrgEncoder.getBitmap();

        // A failed encode is only logged; the null bitmap is still set, which leaves the image
        // empty.
        if(bitmap==null){
            Log.e("Tag","QR bitmap encoding failed");
        }

        qrCodeView.setImageBitmap(bitmap);
        d.setContentView(v);
        d.show();
    }

    //Popup that does a final confirmation that the user wants to submit their data
    private void showSubmitDialog(){
        Dialog d = new Dialog(mAct, R.style.OCVAlertDialog);
        View v = submitView();
        CardView cardView = v.findViewById(R.id.booth_submit_container);
        cardView.setCardBackgroundColor(mAct.getAppColor());

        TextView dialogTitle = v.findViewById(R.id.booth_submit_header);
        dialogTitle.setTextColor(Color.parseColor(mAct.getContrastColorHex()));
        View dismiss = v.findViewById(R.id.booth_submit_dismiss);
        dismiss.setOnClickListener(view -> {
            d.dismiss();
        });
        dismiss.setContentDescription("Close popup.");
        View cancelSubmit = v.findViewById(R.id.booth_submit_cancel);
        cancelSubmit.setOnClickListener(view -> {
           d.dismiss();
        });
        View confirmSubmit = v.findViewById(R.id.booth_submit_confirm);
        // The confirm button is disabled and relabelled before the request starts so repeated taps
        // cannot send several submissions; the retry path re-enables it.
        confirmSubmit.setOnClickListener(view -> {
            v.findViewById(R.id.booth_submit_confirm).setClickable(false);
            ((Button) v.findViewById(R.id.booth_submit_confirm)).setText("Submitting...");
            submitVisitedBooths(d, (Button) v.findViewById(R.id.booth_submit_confirm));
        });

        d.setContentView(v);
        d.show();
    }

    /**
     * Tells the user that submit stays hidden until another booth is visited, which
     * refreshSubmitButton enforces through the cached count.
     */
    private void showSuccessfulSubimssion(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct, R.style.OCVAlertDialog);
        builder.setTitle("Submission Successful")
                .setMessage("Your profile and booth interactions have been submitted successfully. " +
                        "Please note that the submit button will not show until you interact with another booth.")
                .setNegativeButton("Dismiss",null);
        builder.create().show();
    }

    /**
     * The dialog layouts are inflated without a parent and handed to Dialog.setContentView by
     * their callers.
     */
    private View profileView(){
        return LayoutInflater.from(mAct).inflate(R.layout.conference_booth_profile, null,false);
    }
    private View profilePromptView(){
        return LayoutInflater.from(mAct).inflate(R.layout.booth_profile_prompt, null,false);
    }

    private View boothView(){
        return LayoutInflater.from(mAct).inflate(R.layout.booth_popup, null, false);
    }

    private View scannerView(){
        return LayoutInflater.from(mAct).inflate(R.layout.qr_code_scanner_layout, null, false);
    }

    private View qrCodeView(){
        return LayoutInflater.from(mAct).inflate(R.layout.booth_profile_qr_code, null, false);
    }

    private View submitView(){
        return LayoutInflater.from(mAct).inflate(R.layout.booth_submit_layout, null, false);
    }

    /**
     * The profile is cached under the shared header, so it carries across tracker instances, while
     * visited booths use the per-instance header.
     */
    private void saveProfile(){
        transactionCoordinator.cache(getStaticCacheHeader(), "profile", profile);
    }

    /**
     * Prefers the shared profile. Otherwise it takes one cached under this instance's header and
     * copies it to the shared header, and with neither it keeps the fresh empty profile.
     */
    private void loadProfile(){
        if(transactionCoordinator.loadForJava(getStaticCacheHeader(), "profile") != null){
            profile = (BoothTrackerProfile) transactionCoordinator.loadForJava(getStaticCacheHeader(), "profile");
        }
        else if(transactionCoordinator.loadForJava(getCacheHeader(), "profile") != null){
            profile = (BoothTrackerProfile) transactionCoordinator.loadForJava(getCacheHeader(), "profile");
            saveProfile();
        }
    }

    /**
     * Caches the whole visited map after each accepted scan so visits survive leaving the screen.
     */
    private void saveVisitedBooths(){
        transactionCoordinator.cache(getCacheHeader(), "booths", visitedBooths);
    }

    private void loadVisitedBooths(){
        if(transactionCoordinator.loadForJava(getCacheHeader(), "booths") != null){
            // Unchecked cast; the cached value is the map stored by saveVisitedBooths.
            visitedBooths = (HashMap<String, Boolean>) transactionCoordinator.loadForJava(getCacheHeader(), "booths");
        }
    }

    /**
     * Stores when the submission happened and how many booths were visited then, which
     * refreshSubmitButton compares against later.
     */
    private void saveLastSubmission(){
        long now = System.currentTimeMillis();
        transactionCoordinator.cache(getCacheHeader(),"last-submission-time", now);
        transactionCoordinator.cache(getCacheHeader(),"last-submission-count", numberVisited());
        updateLastSubmission(now);
    }

    /**
     * Prefix joined with analyticsId, so analyticsId "42" gives "boothTracker42" and each tracker
     * keeps its own visits and submissions.
     */
    private String getCacheHeader(){
        return "boothTracker"+analyticsId;
    }
    private String getStaticCacheHeader() { return "boothTracker";}

    /**
     * Builds the JSON body from the profile map merged with the visited map and posts it off the
     * UI thread with the spreadsheet id as a query parameter; the confirm button and dialog are
     * passed in so the result can update them.
     */
    private void submitVisitedBooths(Dialog d, Button button){
        // A refused or failed submission gives the confirm button back so the user can retry
        Runnable retry = () -> {
            button.setText("Submit");
            button.setClickable(true);
            mAct.displayToast("Failed to submit. Please try again.");
        };
        NetworkCoordinator.Companion.getInstance().runAsync(null, () -> {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                String endpoint = "https://sheets.api.example/prod/append";
                String sheetID = "?spreadsheetId="+data.getGoogleSheet().getSheetID();
                sheetID.getBytes(StandardCharsets.UTF_8);
                String str = null;
                ObjectMapper mapper = new ObjectMapper();
                // putAll merges booth flags into the profile's fields, and a booth key equal to a
                // profile key replaces that field; for example name plus boothA:true becomes
                // {"name":...,"boothA":true}.
                HashMap<String, Object> maps = profile.toHashMap();
                maps.putAll(visitedBooths);
                str = mapper.writeValueAsString(maps);


                Log.d("Mapper to String", str);

                HttpPost request = new HttpPost(endpoint+sheetID);

                request.setEntity(new StringEntity(str, StandardCharsets.UTF_8));
                // The API key header is read from a string resource, and the body is declared as
                // UTF-8 JSON.
                request.setHeader("X-API-Key",getResources().getString(R.string.aws_api_key));
                request.setHeader("Content-Type","application/json");
                request.setHeader("Accept","*/*");

                CloseableHttpResponse response = client.execute(request);
                Log.d("Response:", response.toString());
                client.close();
                // Success is decided by searching the response's text form for "200 OK", not by
                // reading the status code as a number. Any other status, or a failed request,
                // restores the confirm button on the UI thread so the user can retry.
                if (response.toString().contains("200 OK")) {
                    mAct.displayToast("Submission Successful");
                    d.dismiss();
                    // View updates and the cached submission count run on the UI thread, since
                    // this block runs on the network thread.
                    mAct.runOnUiThread(() -> {
                        showSuccessfulSubimssion();
                        submit.setVisibility(View.GONE);
                        saveLastSubmission();
                    });
                } else {
                    mAct.runOnUiThread(retry);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mAct.runOnUiThread(retry);
            }
        }, null);
    }

    /**
     * Flattens the feed's grouped entries. For each key it adds an entry made from the key, except
     * for "default", and then that key's entries if its list is non-null, so a group with a null
     * list contributes only its key entry. The order follows the map's key iteration.
     */
    private Vector<ContactEntry> postProcess(ContactsFeed feed){
        Vector<ContactEntry> contacts = new Vector<ContactEntry>();
        for(String key : feed.getEntries().keySet()) {
            if(!key.equals("default")){
                contacts.add(new ContactEntry(key));
            }
            if(feed.getEntries().get(key) == null) continue;
            contacts.addAll(feed.getEntries().get(key));
        }
        return contacts;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the fragment with the coordinator activity and stores the OCVArgs as a serializable
     * under "args" in the fragment's arguments bundle.
     */
    public static BaseFragment newInstance(CoordinatorActivity mAct, OCVArgs args){
        BoothTrackerFragment f = new BoothTrackerFragment();
        f.setCoordinatorAct(mAct);
        Bundle b = new Bundle();
        b.putSerializable("args", args);
        f.setArguments(b);
        return f;
    }
}
