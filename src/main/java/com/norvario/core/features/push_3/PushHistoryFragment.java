/*
 * Shows the user's push notification history as one scrolling list, split into an active section
 * and an inactive section under sticky headers. The history is fetched through Push3Handler and
 * cached with TransactionCoordinator under "push"/"history"; if the fetch fails, the cached copy
 * is shown instead, and if that is empty too, the push registration is verified. setupRecycler
 * stores the fetched list as a master copy. processPushHistory rebuilds the shown list from that
 * copy each time the search text or the language changes. Titles, descriptions and search matching
 * use the per-language maps when the selected language code has text, and otherwise the default
 * fields. A push ID passed in the arguments opens that push's page directly, but only if the push
 * is still active.
 */
package com.norvario.core.features.push_3;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brandongogetap.stickyheaders.StickyLayoutManager;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.page.PageFragment;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.models.OCVItem;
import com.norvario.core.models.PushHeader;
import com.norvario.core.models.PushModel;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.FailableDelegate;
import com.norvario.core.utility.LanguageManager;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.OptionsMenuManager;
import com.norvario.core.utility.SerialPair;
import com.norvario.model.PushHistoryGetDataPushHistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import net.steamcrafted.materialiconlib.MaterialMenuInflater;

public class PushHistoryFragment extends OCVFragment {
    /**
     * The list the adapter shows, with header rows and placeholder rows mixed in;
     * processPushHistory clears and refills it in place.
     */
    private ArrayList<PushModel> pushHistory = new ArrayList<>();
    /**
     * Master copy of the fetched pushes, filled in setupRecycler; every call to processPushHistory
     * restores pushHistory from it before sorting and filtering.
     */
    private ArrayList<PushModel> staticPushHistoryList = new ArrayList<>();
    SwipeRefreshLayout historySwipeLayout;
    /**
     * OCVItem forms of the shown rows, one vector per section, passed as the "items" sibling list
     * when a push page is opened.
     */
    Vector<OCVItem> activePushes = new Vector<>();
    Vector<OCVItem> inactivePushes = new Vector<>();

    /**
     * Set when the arguments carry a "pushID"; while it is set, processPushHistory tries to open
     * the matching push.
     */
    private boolean  openToPush = false;
    private String pushID = "";

    private PushHistoryAdapter adapter = null;
    private EditText searchBar;
    private Spinner languageSpinner;
    /**
     * Code of the language used for titles, descriptions, search and date formatting; the spinner
     * changes it.
     */
    private String languageCode = null;
    String activeText;
    String inActiveText;
    /**
     * When true, the first step of runHistoryAsync calls startLoading again and then clears the
     * flag, so the loader is shown once per request.
     */
    boolean loading = false;
    /**
     * Set when the fetch failed and the cached list was loaded instead; the last step of
     * runHistoryAsync reads it to show or hide the cache message.
     */
    private boolean offline = false;
    private boolean verify = false;
    /**
     * Raw server lists: checkForUpdates compares the size of newPushHistory with the size of
     * oldPushHistory, which runHistoryAsync sets, to decide whether to refresh.
     */
    private List<PushHistoryGetDataPushHistoryItem> newPushHistory;
    private List<PushHistoryGetDataPushHistoryItem> oldPushHistory;
    /**
     * Counts failed verifications across calls; a retry happens only while it is below 3.
     */
    int retryAttempts = 0;

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Inflates the push menu with icons tinted to the theme's foregroundColor attribute; the
     * wizard item opens the Registration dialog.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        TypedValue typedValue = new TypedValue();
        mAct.getTheme().resolveAttribute(R.attr.foregroundColor, typedValue, true);
        int color = typedValue.data;
        MaterialMenuInflater.with(getContext())
                .setDefaultColor(color)
                .inflate(R.menu.menu_push, menu);

        OptionsMenuManager.Companion.createMenuOptionItem(menu.findItem(R.id.menu_wizard), () -> {
            Registration reg = new Registration(mAct);
            reg.initDialog();
            // The menu callback has a return value, so null is returned after the dialog starts.
            return null;
        });

    }

    /**
     * Resolves the section labels, reads the push to open, wires up the search bar, swipe refresh
     * and push callback, and then starts the first fetch.
     */
    @Override
    public void onViewInflated() {
        /*if the manifest has a ticker active override set the activeText to that string
         * else set it to "Active"
         */
        MainManifestFeed manifest = ((ManifestActivity)mAct).getParser().getCurrentManifest();
        if (manifest.getTickerActiveOverride() != null)  {
            activeText = manifest.getTickerActiveOverride();
        } else { //default value
            activeText = mAct.getResources().getString(R.string.active);
        }
        /*If the manifest has a ticker inactive override set the inActiveText to that string
         * else set it to "Inactive"
         */
        if (manifest.getTickerInactiveOverride() != null) {
            inActiveText = manifest.getTickerInactiveOverride();
        } else { //default value
            inActiveText = mAct.getResources().getString(R.string.inactive);
        }
        mAct.startLoading();
        setHasOptionsMenu(true);
        // The pushID is taken out of the arguments once it is read, so that a later inflation with
        // the same arguments won't open the same push again.
        if (arguments.containsKey("pushID") && arguments.get("pushID") != null) {
            openToPush = true;
            pushID = (String) arguments.get("pushID");
            arguments.remove("pushID");
        }

        searchBar = findViewById(R.id.search);
        View bar = findViewById(R.id.search_bar);
        mAct.updateBGToColor(bar, mAct.getNavBarColor());

        searchBar.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // On the keyboard's Done action, filters by the trimmed query and puts a new adapter on
        // the filtered list. While a search runs, no headers or placeholder rows are added, so a
        // count of zero means no match, and the empty-search placeholder is shown in place of the
        // list.
        searchBar.setOnEditorActionListener((v, actionId, event) -> {
            processPushHistory(searchBar.getText().toString().trim());
            // adapter is set only by setupRecycler, so it is still null before the first load has
            // finished.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            RecyclerView recycler = findViewById(R.id.history);
            recycler.setAdapter(null);
            adapter = new PushHistoryAdapter(mAct, pushHistory);
            recycler.setAdapter(adapter);
            TextView noItems = findViewById(R.id.empty_search_placeholder);
            if (adapter.getItemCount() == 0) {
                recycler.setVisibility(View.GONE);
                noItems.setVisibility(View.VISIBLE);
            } else {
                recycler.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
            // Returning false leaves the action unconsumed, so the default Done handling still
            // runs.
            return false;
        });

        //rebuilds the full list when the search text is cleared
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Only an empty text rebuilds the list; typing filters nothing until Done is
                // pressed.
                if (text.toString().isEmpty()) {
                    processPushHistory("");
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        languageSpinner = findViewById(R.id.spinner_language);
        languageCode = ((ManifestActivity)mAct).getLanguageCode();
        historySwipeLayout = findViewById(R.id.history_swipe);
        historySwipeLayout.setOnRefreshListener(() -> {
            // Clearing the text fires the watcher above, which restores the full list before the
            // reload starts.
            searchBar.getText().clear();
            runHistoryAsync();
        });
        // Without a push to open, the cached history is loaded first. With a push to open, a
        // size-only update check runs. A failed cache load sets loading so that the fetch shows
        // the loader again.
        try {
            if (!openToPush) {
                pushHistory = (ArrayList<PushModel>) TransactionCoordinator.Companion.getInstance().loadForJava("push", "history");
            } else {
                checkForUpdates();
                loading = true;
            }
        } catch (Exception e) {
            loading = true;
        }

        Push3Handler.addPushCallback(onPushReceived, "PushHistoryFragment");
        runHistoryAsync();
    }

    /**
     * Callback registered with the Push3Handler; checks for new push history when a push arrives.
     */
    public final Delegate onPushReceived = () -> checkForUpdates();

    /**
     * Fetches the history again and refreshes the screen only when the number of entries differs
     * from oldPushHistory. A new push that replaces an old one, leaving the count the same, is not
     * shown until the next full load.
     */
    private void checkForUpdates() {
        NetworkCoordinator.Companion.getInstance().runAsync(() -> {
            Push3Handler.initClient(mAct);
            Push3Handler.loadToken(mAct);
        }, () -> {
            try {
                Push3Handler.updatePushHistory();
                newPushHistory = Push3Handler.getPushHistory();
                if (oldPushHistory.size() != newPushHistory.size()) {
                    mAct.runOnUiThread(this::updatePushHistory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, null);

    }

    /**
     * Turns each server item into a PushModel in a brand-new list. A null input leaves pushHistory
     * as it was, so an earlier adapter still holds the list it was given.
     */
    private void addHistoryItems(List<PushHistoryGetDataPushHistoryItem> items) {
        if (items == null) {
            return;
        }
        pushHistory = new ArrayList<>();
        for (PushHistoryGetDataPushHistoryItem item : items) {
            final PushModel push = new PushModel(item);
            pushHistory.add(push);
        }
    }

    /**
     * Rebuilds pushHistory from the handler's current list, caches it, and rebuilds the recycler.
     */
    private void updatePushHistory() {
        ArrayList<PushModel> oldPushHistory = pushHistory;
        addHistoryItems(Push3Handler.getPushHistory());
        // The old list has already been through processPushHistory, so it carries two PushHeader
        // rows that the freshly built list lacks. A difference of exactly two is therefore taken
        // as no change: the old list is kept and the cache is not rewritten.
        if (oldPushHistory != null && oldPushHistory.size() == pushHistory.size() + 2) {
            this.pushHistory = oldPushHistory;
        } else {
            TransactionCoordinator.Companion.getInstance().cache("push", "history", pushHistory);
        }

        // This runs on the UI thread, so the recycler is rebuilt there.
        mAct.runOnUiThread(this::setupRecycler);
        historySwipeLayout.setRefreshing(false);
    }




    /**
     * Loads the history in three steps passed to runAsync. The first prepares the push client and
     * token. The second fetches the history and caches it, or falls back to the cache. The third
     * reads the offline and verify flags that the second set and either shows the list or verifies
     * the registration.
     */
    private void runHistoryAsync() {
        NetworkCoordinator.Companion.getInstance().runAsync(() -> {
            Push3Handler.initClient(mAct);
            Push3Handler.loadToken(mAct);
            if (loading) {
                mAct.startLoading();
                loading = false;
            }

        }, () -> {
            // Both flags are reset on each run, so the result of a previous attempt never carries
            // over.
            offline = false;
            verify = false;
            try {
                Push3Handler.updatePushHistory();
                oldPushHistory = Push3Handler.getPushHistory();
                addHistoryItems(oldPushHistory);
                // An empty result is not cached, so it never overwrites a non-empty cached
                // history.
                if (!pushHistory.isEmpty()) {
                    TransactionCoordinator.Companion.getInstance().cache("push", "history", pushHistory);
                }
            } catch (Exception e) {
                e.printStackTrace();
                OCVLog.e("OCV - Push", "Something went wrong in Push History. Starting verify process!");
                try {
                    // On failure, the cached list is shown and marked as offline data. An empty
                    // cache, or a cache that fails to load, falls through to verification.
                    pushHistory = (ArrayList<PushModel>) TransactionCoordinator.Companion.getInstance().loadForJava("push", "history");
                    offline = true;
                    if (pushHistory.isEmpty()) {
                        verify = true;
                    }
                } catch (Exception ex) {
                    verify = true;
                }

            }
        }, () -> {
            if (offline)  {
                mAct.displayToast("It seems you are offline. You are viewing cached data.");
                mAct.showCacheMessage();
            } else {
                mAct.hideCacheMessage();
            }

            // Verification success means the registration is fine but the history is missing, so
            // the dialog explains this and the list is still built. Each failure increments
            // retryAttempts: the counts 1 and 2 retry the whole load, and the count 3 shows the
            // final dialog.
            if (verify) {
                Push3Handler.verifyUserPush(mAct, new FailableDelegate() {
                    @Override
                    public void onSuccess() {
                        OCVDialog.createAlertDialog(
                                mAct,
                                "Error",
                                "Failed to get Push History, but your push registration is verified. Try restarting the app."
                        );
                        setupRecycler();
                    }

                    @Override
                    public void onFailure() {
                        retryAttempts++;
                        if (retryAttempts < 3) {
                            runHistoryAsync();
                        } else {
                            OCVDialog.createAlertDialog(
                                    mAct,
                                    "Error",
                                    "Failed to get Push History, and we were unable to verify your push registration. Try restarting the app."
                            );
                        }
                    }
                }, "");
            } else {
                setupRecycler();
            }
        });

    }
    /**
     * Builds the language spinner and fills the recycler with the current push history.
     */
    private void setupRecycler() {
        // Nothing is built for a null history; the loader and refresh indicator are left as they
        // are.
        if (pushHistory == null) {
            return;
        }
        mAct.stopLoading();
        historySwipeLayout.setRefreshing(false);
        // Stores the fetched list as the master copy before processPushHistory clears and rebuilds
        // pushHistory from it.
        staticPushHistoryList.clear();
        staticPushHistoryList.addAll(pushHistory);

        //This splits the array list into active and inactive push history items
        processPushHistory(null);

        // The spinner is built once, from the first push that has any per-language title; the
        // break ends the loop after that push. Pushes with no language titles leave the spinner as
        // it was.
        for (PushModel push : pushHistory) {
            if (!push.getLang_title().isEmpty()) {
                languageSpinner.setVisibility(View.VISIBLE);
                // Option items in the language spinner dropdown menu
                Set<String> spinner = new LinkedHashSet<>();
                languageSpinner.setContentDescription("Language currently set to English."); //SETTING SPINNER'S DEFAULT CONTENT DESCRIPTION
                spinner.add("English");
                for (PushModel item: pushHistory) {
                    if (item.getLang_title().get("es") != null) {
                        languageSpinner.setContentDescription("Language currently set to Español.");
                        spinner.add("Español");
                    }
                    if (item.getLang_title().get("fr") != null) {
                        languageSpinner.setContentDescription("Language currently set to Français.");
                        spinner.add("Français");
                    }
                    if (item.getLang_title().get("it") != null) {
                        languageSpinner.setContentDescription("Language currently set to Italiano.");
                        spinner.add("Italiano");
                    }
                }
                Vector<String> listOfLanguages = new Vector<>(spinner);

                // Add listener to populate the Spinner for language selection
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mAct,
                        R.layout.spinner_item, listOfLanguages);
                languageSpinner.setAdapter(dataAdapter);
                languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        //SETTING SPINNER'S CONTENT DESCRIPTION TO CURRENT LANGUAGE SELECTED
                        LanguageManager language = LanguageManager.Companion.getLanguageFromName(((String) parent.getItemAtPosition(position)));
                        // A language name that LanguageManager does not know falls back to the
                        // code "en".
                        if (language == null) {
                            languageCode = "en";
                        } else {
                            languageCode = language.getLanguageCode();
                        }
                        // Clearing the search fires the text watcher, which rebuilds pushHistory
                        // with the new languageCode before the new adapter is attached.
                        searchBar.getText().clear();
                        adapter.notifyDataSetChanged();
                        RecyclerView recycler = findViewById(R.id.history);
                        recycler.setAdapter(null);
                        adapter = new PushHistoryAdapter(mAct, pushHistory);
                        // language is null for an unknown name, which falls back to English as
                        // above.
                        languageSpinner.setContentDescription("The current language is set to "+ ((language == null) ? "English" : language.getLanguageName()));
                        recycler.setAdapter(adapter);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Selects the user's language if the pushes offer it, otherwise English
                // Index 0 = English, all others are order given
                String defaultLang = getDefaultLanguage(((ManifestActivity)mAct).getLanguageCode(), listOfLanguages);
                // Example: with the user's code "fr" and the options [English, Español],
                // getDefaultLanguage returns "en", the name "English" is found at index 0, and
                // that item is selected.
                if (defaultLang != null) {
                    languageCode = defaultLang;
                    LanguageManager defaultLanguage = LanguageManager.Companion.getLanguageFromCode(defaultLang );
                    String language = (defaultLanguage != null)? defaultLanguage.getLanguageName() : "English"; // if null then default is english
                    int spinnerPosition = listOfLanguages.indexOf(language);
                    languageSpinner.setSelection(spinnerPosition);
                }
                break;
            }

        }

        // A new adapter and StickyLayoutManager are attached to the rebuilt list on each call.
        RecyclerView recycler = findViewById(R.id.history);
        adapter = new PushHistoryAdapter(mAct, pushHistory);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new StickyLayoutManager(mAct, adapter));
        mAct.stopLoading();
    }

   /**
    * Drops every PushHeader row so that the sections can be rebuilt without duplicate headers.
    */
   private void removeHeaders() {
       pushHistory.removeIf(PushHeader.class::isInstance);
   }

   /**
    * Rebuilds pushHistory from the master copy. A null or empty searchQ gives the full view, with
    * a header and a placeholder row for each empty section. Otherwise only matching pushes are
    * shown, with no headers. The method also fills activePushes and inactivePushes and, when
    * openToPush is set, opens the requested push.
    */
   private void processPushHistory(String searchQ) {
       ArrayList<PushModel> activePush = new ArrayList<>();
       ArrayList<PushModel> inactivePush = new ArrayList<>();
       pushHistory.clear();
       pushHistory.addAll(staticPushHistoryList);
       removeHeaders();
       

       // Sorts newest first by the date field: dates 100 and 200 come out as 200, then 100.
       pushHistory.sort((pushModel, t1) -> Long.compare(t1.date, pushModel.date));

       for (PushModel itemPush : pushHistory) {
           if (itemPush.active == 1) {
               activePush.add(itemPush);
               OCVLog.i("OCV - Push", activeText +": "+ itemPush.channel);
           } else {
               inactivePush.add(itemPush);
           }
       }
       pushHistory.clear();
       // Headers are added only when no search is running, so search results are a flat list.
       if (mAct.isNullOrEmpty(searchQ))
       pushHistory.add(new PushHeader(activeText));
       if (activePush.isEmpty() && mAct.isNullOrEmpty(searchQ)) {
           PushModel push = new PushModel();
           push.active = 1;
           push.channel = mAct.getResources().getString(R.string.none);
           push.push = mAct.getResources().getString(R.string.no_entry_available);
           push.summary = mAct.getResources().getString(R.string.no_active_notifications);
           activePush.add(push);
       }
       pushHistory.addAll(
               activePush.stream()
                       .filter(pushModel  -> {
                           if (mAct.isNullOrEmpty(searchQ))
                               return true;
                           // A push matches if the query appears, ignoring case in the default
                           // locale, in its title for languageCode (or in push when that title is
                           // empty) or in its content for languageCode (or in getDescription()
                           // when that content is empty).
                           return (  (mAct.isNullOrEmpty(pushModel.getLang_title().get(languageCode)))? pushModel.push : pushModel.getLang_title().get(languageCode))
                                   .toLowerCase(Locale.getDefault()).contains(searchQ.toLowerCase(Locale.getDefault()))  //Searches Title
                                   ||
                                   ((mAct.isNullOrEmpty(pushModel.getLang_content().get(languageCode)))? pushModel.getDescription() : pushModel.getLang_content().get(languageCode)) //Uses the description in the selected language if present, else the default description
                                   .toLowerCase(Locale.getDefault()).contains(searchQ.toLowerCase(Locale.getDefault()));  //Searches Description
                       })
                       .collect(Collectors.toList())

       );

       if (mAct.isNullOrEmpty(searchQ))
       pushHistory.add(new PushHeader(inActiveText));
       if (inactivePush.isEmpty() && mAct.isNullOrEmpty(searchQ)) {
           PushModel push = new PushModel();
           push.active = 1;
           push.channel = mAct.getResources().getString(R.string.none);
           push.push = mAct.getResources().getString(R.string.no_entry_available);
           push.summary = mAct.getResources().getString(R.string.no_inactive_notifications);
           inactivePush.add(push);

       }
       pushHistory.addAll(
               inactivePush.stream()
                       .filter(pushModel -> {
                               if (mAct.isNullOrEmpty(searchQ)) {
                                   return true;
                               }
                               // Same match rule as for the active section, applied to the
                               // inactive pushes.
                               return (  (mAct.isNullOrEmpty(pushModel.getLang_title().get(languageCode)))? pushModel.push : pushModel.getLang_title().get(languageCode))
                                       .toLowerCase(Locale.getDefault()).contains(searchQ.toLowerCase(Locale.getDefault()))
                                       ||
                                       ((mAct.isNullOrEmpty(pushModel.getLang_content().get(languageCode)))? pushModel.getDescription() : pushModel.getLang_content().get(languageCode))
                                               .toLowerCase(Locale.getDefault()).contains(searchQ.toLowerCase(Locale.getDefault()));
                           }
                       )
                       .collect(Collectors.toList())
       );
       activePushes = new Vector<>();
       inactivePushes = new Vector<>();
       PushModel openToModel = null;
       // Only rows with a non-null getTitle() become OCVItems. The section label is put in front
       // of each title, for example "Active - " plus the title. When several IDs match pushID,
       // ignoring case, the last one wins.
       for (PushModel item : pushHistory) {
           if (item.getTitle() != null) {
               OCVItem oItem = new OCVItem();
               oItem.setTitle(((item.active == 1)? activeText + " - " : inActiveText + " - ") + item.getTitle());
               oItem.setDescription(item.getDescription());
               Calendar ocDate = Calendar.getInstance();
               // date holds seconds, so it is multiplied by 1000L to get the milliseconds that
               // Date expects.
               Date date = new Date(item.date*1000L);
               ocDate.setTime(date);
               oItem.setDate(ocDate);
               oItem.setImageUrls(new Vector<>(item.imageUrls));
               oItem.setThumbUrls(new Vector<>(item.imageUrls));
               oItem.setLang_content(item.getLang_content());
               oItem.setLang_title(item.getLang_title());
               if (item.active == 1) {
                   activePushes.add(oItem);
               } else {
                   inactivePushes.add(oItem);
               }
               if (item.id!=null &&  item.id.equalsIgnoreCase(pushID)) {
                   openToModel = item;
               }
           }
       }

       if (openToPush) {
           // Only an active match opens a page, and openToPush is cleared only then; an inactive
           // or missing match shows a toast.
           if (openToModel != null && openToModel.active == 1) {
               OCVItem oItem = new OCVItem();
               oItem.setTitle(openToModel.getTitle());
               oItem.setDescription(openToModel.getDescription());
               Calendar ocDate = Calendar.getInstance();
               Date date = new Date(openToModel.date*1000L);
               ocDate.setTime(date);
               oItem.setDate(ocDate);
               oItem.setImageUrls(new Vector<>(openToModel.imageUrls));
               oItem.setThumbUrls(new Vector<>(openToModel.imageUrls));
               oItem.setLang_content(openToModel.getLang_content());
               oItem.setLang_title(openToModel.getLang_title());

               FragmentCoordinator.Companion.getInstance().newFragment(PageFragment.newInstance(
                   new OCVArgs(
                           new SerialPair("title", openToModel.getTitle()),
                           new SerialPair("showDate", true),
                           new SerialPair("item", oItem),
                           new SerialPair("items", (openToModel.active == 1)? activePushes : inactivePushes)
                   ) ,
                   mAct
               ));
               openToPush = false;
           } else {
               mAct.displayToast("This notification is no longer active.");
           }
       }

   }

   //Title and Description are HTML encoded
   private void setTitleAndContent(PushHistoryAdapter.PushHistoryItemVM holder, String title, String description, Boolean isHeader) {
       holder.title.setText(Html.fromHtml(title));
       if(!isHeader)
        holder.description.setText(Html.fromHtml(description));
   }

    /**
     * Returns currentLang when its language name, or "English" for an unknown code, is in the
     * list, and "en" otherwise. Example: "es" with [English, Español] returns "es".
     */
    private String getDefaultLanguage(String currentLang, List<String> languageList) {
        LanguageManager defaultLanguage = LanguageManager.Companion.getLanguageFromCode(currentLang);
        boolean contains = languageList.contains( (defaultLanguage == null)? "English" : defaultLanguage.getLanguageName());
        return (contains)? currentLang : "en";
    }

    /**
     * Binds pushHistory rows to two layouts. View type 0 is a push and type 1 is a PushHeader. The
     * sticky-header layout manager reads the same list through getAdapterData.
     */
    class PushHistoryAdapter extends RecyclerView.Adapter<PushHistoryAdapter.PushHistoryItemVM> implements StickyHeaderHandler {
        private final CoordinatorActivity mAct;
        private final ArrayList<PushModel>   pushHistoryItems;


        /**
         * Keeps the list it is given by reference, so later in-place changes to pushHistory show
         * up after notifyDataSetChanged.
         */
        public PushHistoryAdapter(CoordinatorActivity act, ArrayList<PushModel> items) {
            this.mAct                   = act;
            this.pushHistoryItems          = items;
        }

        @Override
        public PushHistoryItemVM onCreateViewHolder(ViewGroup viewGroup, int i) {
            View row;

            // The view type from getItemViewType chooses the layout: 0 gives push_item, and any
            // other value gives push_header.
            row = LayoutInflater.from(mAct).inflate((i == 0) ? R.layout.push_item : R.layout.push_header, viewGroup, false);

            return new PushHistoryItemVM(row);
        }

        @Override
        public void onBindViewHolder(final PushHistoryItemVM holder, int i) {
            // Holders are not recycled; rows are bound with their own listeners and Glide targets
            // each time.
            holder.setIsRecyclable(false);
            PushModel item = pushHistoryItems.get(i);
            // Uses the title and content for languageCode when present, and otherwise falls back
            // to push and summary.
            setTitleAndContent(holder,
                    (mAct.isNullOrEmpty(item.getLang_title().get(languageCode)))? item.push : item.getLang_title().get(languageCode),
                    (mAct.isNullOrEmpty(item.getLang_content().get(languageCode)))? item.summary : item.getLang_content().get(languageCode),
                    (item instanceof PushHeader)
            );

            // Header rows get the app colour on their title and skip the image, channel, date and
            // click handling below.
            if (item instanceof PushHeader) {
                ((ManifestActivity)getContext()).updateBGToAppColor(holder.title);
                return;
            }

            // Only the first image URL is shown, center-cropped with corners rounded by 20. With
            // no images, any pending Glide load on the view is cleared and the container is
            // hidden.
            if (!item.imageUrls.isEmpty()) {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(20));
                Glide.with(getContext())
                        .load(item.imageUrls.get(0))
                        .apply(requestOptions)
                        .into(holder.image);
                holder.image.setContentDescription("image");
                holder.pushContainer.setVisibility(View.VISIBLE);
            } else {
                Glide.with(getContext()).clear(holder.image);
                holder.pushContainer.setVisibility(View.GONE);
            }

            // Rows whose channel is "None" or "Ninguna" get no "via" text, and below they get no
            // click handler either.
            if ((!item.channel.equals("None")) && (!item.channel.equals("Ninguna"))) {
                holder.via.setText(mAct.getResources().getString(R.string.via) + " " + item.channel);
            } else {
                holder.via.setText("");
            }

            // The date pattern uses the locale of the selected language, or Locale.US when the
            // code is not known.
            SimpleDateFormat fmt = new SimpleDateFormat( "MM/dd/yyyy HH:mm aa",
                    (LanguageManager.Companion.getLanguageFromCode(languageCode) != null) ? LanguageManager.Companion.getLanguageFromCode(languageCode).getLocale() : Locale.US
            );

            // Pushes from the last week show a relative time from getTimeDifference, and older
            // pushes show the formatted date. The content description always gives the full date.
            if ((System.currentTimeMillis() - (item.date*1000L)) <= 604800000L) { //604800000 is a week in milliseconds
                holder.via.setText(
                        holder.via.getText()
                        + " | "
                        + mAct.getTimeDifference((int)item.date)
                );
                holder.via.setContentDescription("Posted " + mAct.getResources().getString(R.string.via) + " " + item.channel + " at " + fmt.format(new Date(item.date*1000L)));

            }else  {
                holder.via.setText(
                        holder.via.getText()
                        + " | "
                         + fmt.format(new Date(item.date*1000L))
                );
                holder.via.setContentDescription("Posted " + mAct.getResources().getString(R.string.via) + " " + item.channel + " at " + fmt.format(new Date(item.date*1000L)));
            }

            // When the channel text was left empty, the text starts with " |", so the whole line
            // is hidden.
            if (holder.via.getText().toString().subSequence(0, 2).equals(" |")) {
                holder.via.setVisibility(View.GONE);
            }

            if ((!item.channel.equals("None")) && (!item.channel.equals("Ninguna"))) {
                // Opens the push in a PageFragment, with the long date-time and channel as extra
                // text and the push's own section vector as its sibling items.
                holder.itemView.setOnClickListener(view -> {
                    OCVItem oItem = new OCVItem();
                    oItem.setTitle(item.getTitle());
                    oItem.setDescription(item.getDescription());
                    Calendar ocDate = Calendar.getInstance();
                    Date date = new Date(item.date*1000L);
                    ocDate.setTime(date);
                    oItem.setDate(ocDate);
                    oItem.setImageUrls(new Vector<>(item.imageUrls));
                    oItem.setThumbUrls(new Vector<>(item.imageUrls));
                    /**
                     * The following lines deal specifically with the language feature of the Push Histories
                     */
                    oItem.setLang_content(item.getLang_content());
                    oItem.setLang_title(item.getLang_title());
                    // This second setTitle replaces the plain title set above with the
                    // section-prefixed one.
                    oItem.setTitle(((item.active == 1)? activeText + " - " : inActiveText + " - ") + item.getTitle());

                    FragmentCoordinator.Companion.getInstance().newFragment(
                            PageFragment.newInstance(new OCVArgs(
                                    new SerialPair("title", item.getTitle()),
                                    new SerialPair("item", oItem),
                                    new SerialPair("language", languageCode),
                                    new SerialPair("extra", (java.text.DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(item.date*1000L)) + "\nChannel: " + item.channel),
                                    new SerialPair("items", ((item.active == 1)? activePushes : inactivePushes))
                            ),  mAct
                        )
                    );
                });
            }


        }


        /**
         * Returns 1 for PushHeader rows and 0 for pushes; onCreateViewHolder relies on these two
         * values.
         */
        @Override
        public int getItemViewType(int i) {
            PushModel m = pushHistoryItems.get(i);
            return (m instanceof PushHeader) ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return pushHistoryItems.size();
        }

        /**
         * Returns the adapter's own list so that the sticky-header handling sees the same rows,
         * headers included.
         */
        @Override
        public List<?> getAdapterData() {
            return pushHistoryItems;
        }

        /**
         * Looks up all row views once. For header rows, binding touches only title, so the other
         * lookups go unused there.
         */
        class PushHistoryItemVM extends RecyclerView.ViewHolder {
            final TextView          title, description, via;
            final ImageView         image;
            final ConstraintLayout pushContainer;

            public PushHistoryItemVM(View view) {
                super(view);
                title = view.findViewById(R.id.push_title);
                description = view.findViewById(R.id.push_description);
                via = view.findViewById(R.id.push_channel);
                image = view.findViewById(R.id.push_image);
                pushContainer = view.findViewById(R.id.push_container);
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.push3_history_frag;
    }

    /**
     * Removes the push callback by the key used when it was registered, so no update check runs
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        Push3Handler.removePushCallback("PushHistoryFragment");
        super.onDestroy();
    }

    /**
     * Wraps the OCVArgs in a Bundle under "args" and attaches the activity before returning the
     * fragment.
     */
    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args) {
        BaseFragment fragment = new PushHistoryFragment();
        fragment.setCoordinatorAct(act);
        Bundle bundle = new Bundle();
        bundle.putSerializable("args", args);
        fragment.setArguments(bundle);
        return fragment;
    }
}
