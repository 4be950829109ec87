/*
 * Shows the assets stored in a local database as a searchable list, with an add button, a share
 * action and an info action that edits one saved location and address record. Each database read
 * or write goes through NetworkCoordinator.runAsync: the background block runs first and the
 * optional second block then updates views. Sharing takes three steps in a fixed order. The
 * selected assets are written as text into saved_assets_info under the app's external files
 * directory, that folder is zipped to dir1/dir2/assets.zip, and the zip is sent through an
 * ACTION_SEND intent. The database handle is taken in onCreate and released in onDestroy.
 */
package com.norvario.core.features.asset_tracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.QuickTextWatcher;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.recycler.BaseAdapter;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.models.AssetTracker;
import com.norvario.core.models.AssetTrackerLocation;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.OptionsMenuManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.steamcrafted.materialiconlib.MaterialMenuInflater;

/**
 * Implements OnDateSetListener, but its onDateSet callback has an empty body, so a date picker
 * bound to this fragment changes nothing here.
 */
public class AssetTrackerFragment extends OCVFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Log tag used for the debug lines written while zipping.
     */
    private static final String TAG = "ASSET TRACKER TAG";
    private RecyclerView assetRecycler;
    private TextView emptyAssets;
    /**
     * Replaced by each background load in onViewInflated and setupShareList, and the add-asset
     * dialog receives whichever list is current when the button is tapped.
     */
    private List<AssetTracker> assetList;
    /**
     * Set from the database singleton in onCreate and released through destroyInstance in
     * onDestroy.
     */
    private AssetTrackerAppDatabase db;
    private EditText etLocation, etAddress;
    /**
     * Fresh record built from the info form on each save.
     */
    private AssetTrackerLocation locationAsset;
    /**
     * First stored location, loaded when the info dialog opens and deleted on save before the new
     * record is inserted, so one save replaces it rather than adding a second entry.
     */
    private AssetTrackerLocation savedLocationAsset;
    /**
     * Request code that onActivityResult matches before reading a photo result.
     */
    private static final int RC_TAKE_PHOTO = 1;
    /**
     * Bound by setupViews to a view in the share dialog layout, and filled by onActivityResult.
     */
    private ImageView imageOne;
    private RecyclerView shareRecycler;
    /**
     * Built when the share dialog opens; its shareListItems are read only when the share button is
     * pressed.
     */
    private AssetTrackerShareFragmentAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        db = AssetTrackerAppDatabase.getAppDatabase(mAct);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        TypedValue typedValue = new TypedValue();
        // Passing true resolves theme references, so typedValue.data holds the final color int
        // used as the default tint for the menu icons.
        mAct.getTheme().resolveAttribute(R.attr.foregroundColor, typedValue, true);
        int color = typedValue.data;
        MaterialMenuInflater.with(getContext())
                .setDefaultColor(color)
                .inflate(R.menu.menu_asset_tracker, menu);

        // The callback must return a value, so each menu lambda returns null after doing its work.
        OptionsMenuManager.Companion.createMenuOptionItem(menu.findItem(R.id.menu_share), () -> {
                    setupShareList();
            return null;
        });

        menu.findItem(R.id.menu_info).setContentDescription("Change location or address information.");

        if (menu.findItem(R.id.menu_info) != null) {
            OptionsMenuManager.Companion.createMenuOptionItem(menu.findItem(R.id.menu_info), () -> {
                // Inflated with no parent because the dialog, not this fragment, hosts the form.
                View addAssetView = LayoutInflater.from(mAct).inflate(R.layout.asset_tracker_location_form, null);
                OCVDialog.createDialog(mAct, "Info", addAssetView);

                // currentDialog is read right after createDialog, so it is the dialog just built,
                // which holds the save button.
                AppCompatTextView dialogSave = (AppCompatTextView) OCVDialog.currentDialog.findViewById(R.id.dialog_save);
                dialogSave.setVisibility(View.VISIBLE);

                etLocation = addAssetView.findViewById(R.id.et_location);
                etAddress = addAssetView.findViewById(R.id.et_address);

                // Locations are read off the main thread, and the fields are filled in the second
                // block only if a record was found.
                NetworkCoordinator.Companion.getInstance().runAsync(
                        null,
                        () -> {
                            List<AssetTrackerLocation> getLocations = db
                                    .assetTrackerLocationDAO().getAllLocs();
                            if (!getLocations.isEmpty()) {
                                // Only the first stored location is shown and later replaced, even
                                // if the table holds more than one.
                                savedLocationAsset = getLocations.get(0);
                            }
                        },
                        () -> {
                            if (savedLocationAsset != null) {
                                etLocation.setText(savedLocationAsset.getLocationTitle());
                                etAddress.setText(savedLocationAsset.getAddress());
                            }
                        }
                );

                dialogSave.setOnClickListener(v -> {
                    // Blank or whitespace-only fields are left unset on the new record instead of
                    // being stored as empty strings.
                    locationAsset = new AssetTrackerLocation();

                    if (!etLocation.getText().toString().trim().isEmpty()) {
                        locationAsset.setLocationTitle(etLocation.getText().toString().trim());
                    }
                    if (!etAddress.getText().toString().trim().isEmpty()) {
                        locationAsset.setAddress(etAddress.getText().toString().trim());
                    }

                    NetworkCoordinator.Companion.getInstance().runAsync(
                            null,
                            () -> {
                                // The delete and the insert run in the same background block, so
                                // the old record is removed before the new one is added.
                                if (savedLocationAsset != null) {
                                    db.assetTrackerLocationDAO().delete(savedLocationAsset);
                                }
                                db.assetTrackerLocationDAO().insert(locationAsset);
                            },
                            null
                    );

                    // The dialog closes at once, without waiting for the background write to
                    // finish.
                    OCVDialog.currentDialog.dismiss();
                });
                return null;
            });
        }
    }

    @Override
    public void onViewInflated() {
        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.asset_fab);
        assetRecycler = (RecyclerView) findViewById(R.id.asset_tracker_main_rv);
        emptyAssets = (TextView) findViewById(R.id.tv_empty_assets);
        EditText search = (EditText) findViewById(R.id.asset_search);
        LinearLayout searchBarLayout = (LinearLayout) findViewById(R.id.search_bar_layout);
        searchBarLayout.setBackgroundColor(mAct.getNavBarColor());

        // Assets load in the background, and the adapter is built in the UI block once the list is
        // ready.
        NetworkCoordinator.Companion.getInstance().runAsync(
                null,
                () -> assetList = db.assetTrackerDAO().getAll(),
                () -> {
                    assetRecycler.setLayoutManager(new LinearLayoutManager(mAct));
                    // The adapter gets its own Vector copy of the list. It is not kept in a
                    // variable; the next line reads it back from assetRecycler, which relies on
                    // the constructor attaching it. Filtering by the current search text applies
                    // anything typed before the load finished.
                    new AssetTrackerFragmentAdapter(getContext(), mAct, new Vector<AssetTracker>(assetList), db, this, assetRecycler);
                    ((BaseAdapter) assetRecycler.getAdapter()).filter(search.getText().toString());

                    search.addTextChangedListener(new QuickTextWatcher() {
                        @Override
                        public void onTextUpdated(String text) {
                            ((BaseAdapter) assetRecycler.getAdapter()).filter(text);
                            TextView noResultsText = (TextView) findViewById(R.id.empty_search_placeholder);
                            // With five stored assets and a query that matches none, the count is
                            // 0 and the list is not empty, so the no-results text shows. With no
                            // stored assets at all, the empty-assets message handles it instead.
                            if (assetRecycler.getAdapter().getItemCount() == 0 && !assetList.isEmpty()) {
                                assetRecycler.setVisibility(View.GONE);
                                noResultsText.setVisibility(View.VISIBLE);
                            } else {
                                assetRecycler.setVisibility(View.VISIBLE);
                                noResultsText.setVisibility(View.GONE);
                            }
                        }
                    });
                        // Shows the empty-assets message when the loaded list has no entries.
                        if (assetList != null) {
                            displayMessageIfEmpty(assetList.size());
                        }
                    }
        );
        addButton.setContentDescription("Add asset.");
        // The dialog receives the list, recycler, database and empty-state view, so it can update
        // them after an asset is added.
        addButton.setOnClickListener(v -> OCVDialog.createAssetDialog(mAct, assetList, assetRecycler, db, emptyAssets, null,
                true
        ));
    }

    /**
     * Only hides the list for a length of zero or less. A length of 3 leaves both views unchanged,
     * so this never shows the list again.
     */
    public void displayMessageIfEmpty(int length) {
        if (length <= 0) {
            assetRecycler.setVisibility(View.GONE);
            emptyAssets.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.asset_tracker_main;
    }

    /**
     * Binds imageOne from the share dialog view, which is the target that onActivityResult later
     * fills.
     */
    public void setupViews(View v) {
        imageOne = (ImageView) v.findViewById(R.id.imageview_one);

    }

    /**
     * Reloads all assets before the dialog opens, so the share list reflects the current database
     * contents.
     */
    public void setupShareList() {

        NetworkCoordinator.Companion.getInstance().runAsync(
                null,
                () -> assetList = db.assetTrackerDAO().getAll(),
                () -> {
                    View addAssetView = LayoutInflater.from(mAct).inflate(R.layout.asset_tracker_share_asset, null);
                    OCVDialog.createDialog(mAct, "Share Asset", addAssetView);

                    shareRecycler = addAssetView.findViewById(R.id.shareAssetMenu);
                    shareRecycler.setLayoutManager(new LinearLayoutManager(mAct));
                    shareRecycler.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    setupViews(addAssetView);

                    Button share_asset_button = addAssetView.findViewById(R.id.shareAssetButton);
                    share_asset_button.setOnClickListener(v -> {
                        // The order matters: the text file must exist before it is zipped, and the
                        // zip must exist before sendZip points an intent at it.
                        writeSharedAssetsToFile(mAdapter.shareListItems);

                        try {
                            // A zip failure is only printed, and sendZip still runs with whatever
                            // assets.zip is on disk.
                            zipFolder("saved_assets_info");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        sendZip();

                    });

                    // Created after the click listener is set, which works because the listener
                    // reads mAdapter only when the button is pressed.
                    mAdapter = new AssetTrackerShareFragmentAdapter(getContext(), mAct, assetList);
                    shareRecycler.setAdapter(mAdapter);
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result carries a thumbnail Bitmap under the "data" extra, and it is shown only
        // for this request code with RESULT_OK.
        if (requestCode == RC_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                imageOne.setImageBitmap(imageBitmap);
            }
        }
    }

    /**
     * Writes each asset as a block of labelled lines followed by a blank line. The catch only
     * prints the stack trace, so callers cannot tell that the write failed.
     */
    public void writeSharedAssetsToFile(List<AssetTracker> listAssets) {
        try {
            if (getContext() == null) {
                return;
            }

            String filesDir = String.valueOf(getContext().getExternalFilesDir(null));// Obtains the external storage directory for the current app
            File exportFolder = new File(filesDir + "/" + "saved_assets_info");// Subdirectory folder to group shared assets in
            if (!exportFolder.exists()) {// If that folder does not exist, create it.
                exportFolder.mkdirs();// mkdirs() creates folder and its parents if they don't exist
            }
            File output_file = new File(exportFolder, "saved_assets.txt");
            // With append false, each share overwrites saved_assets.txt, so the file holds only
            // the current selection.
            boolean append = false;
            FileOutputStream fos = new FileOutputStream(output_file, append);
            int max_assets = listAssets.size();
            int counter = 0;
            PrintWriter writer = new PrintWriter(fos);
            // Loops through list of shared assets writing them to a txt file
            while (counter < max_assets) {
                AssetTracker currentAsset = listAssets.get(counter);
                writer.println("Asset name = " + currentAsset.getItemName());
                writer.println("Asset description = " + currentAsset.getItemDescription());
                writer.println("Asset purchase amount = " + currentAsset.getItemAmount());

                if (currentAsset.getDate() != null) {
                    // The pattern gives the full English month name, the day without padding, and
                    // the year, whatever the device locale.
                    SimpleDateFormat format = new SimpleDateFormat("MMMM d, y",
                            Locale.ENGLISH);

                    String showDate = format.format(currentAsset.getDate());
                    String date_string = "Asset purchase date = " + showDate;
                    writer.println(date_string);
                } else {
                    writer.println("Asset purchase date = null");
                }
                // String concatenation turns a null serial number or room name into the text
                // "null", matching the explicit null lines for the date and images.
                writer.println("Serial # = " + currentAsset.getSerialNumber());
                writer.println("Room name = " + currentAsset.getRoomName());
                if (currentAsset.getImageOneFilePath() != null) {
                    writer.println("Image one filepath = " + currentAsset.getImageOneFilePath());
                } else {
                    writer.println("Image one filepath = null");
                }
                if (currentAsset.getImageTwoFilePath() != null) {
                    writer.println("Image two filepath = " + currentAsset.getImageTwoFilePath());
                } else {
                    writer.println("Image two filepath = null");
                }
                if (currentAsset.getImageThreeFilePath() != null) {
                    writer.println("Image three filepath = " + currentAsset.getImageThreeFilePath());
                } else {
                    writer.println("Image three filepath = null");
                }
                writer.println();

                counter++;
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the top-level entries of targetFolder into dir1/dir2/assets.zip. Each entry is named by
     * its file name only, so the archive has no folder paths. An IOException raised inside is
     * logged, not rethrown, and only failures while closing streams in finally reach the caller.
     */
    public void zipFolder(String targetFolder) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        FileInputStream fis = null;

        try {
            if (getContext() == null) {
                return;
            }

            String filesDir = String.valueOf(getContext().getExternalFilesDir(null));// Obtains the external storage directory for the current app
            File exportFolder = new File(filesDir + "/" + "dir1" + "/" + "dir2");// Subdirectory folder to hold the zipped assets
            // Creates the folders each time; if they already exist, this has no effect.
            exportFolder.mkdirs();
            File outputFile = new File(exportFolder, "assets.zip");
            if (isExternalStorageWritable()) {
                fos = new FileOutputStream(outputFile);
                zipOut = new ZipOutputStream(fos);
                File inputFolder = new File(filesDir + "/" + targetFolder);
                File[] files = inputFolder.listFiles();
                Log.d(TAG, "Zip directory: " + inputFolder.getName());

                // listFiles returns null when the folder is missing or is not a directory, so an
                // empty archive is closed and the method returns.
                if (files == null) {
                    zipOut.close();
                    return;
                }

                for (File input : files) {
                    Log.d(TAG, "Adding file: " + input.getName());
                    // Copies in 1024-byte chunks. read returns -1 at the end of the file, which
                    // ends the loop.
                    byte[] buffer = new byte[1024];
                    fis = new FileInputStream(input);
                    zipOut.putNextEntry(new ZipEntry(input.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zipOut.write(buffer, 0, length);
                    }
                    zipOut.closeEntry();
                    fis.close();
                }
                zipOut.close();
            } else {
                // Thrown so the catch below logs the unmounted-storage case like any other I/O
                // failure.
                throw new IOException();
            }
        } catch (IOException ioe) {
            Log.e("", ioe.getMessage());
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zipOut != null) {
                zipOut.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }


    /**
     * Only the MEDIA_MOUNTED state allows both reading and writing, so any other state returns
     * false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Rebuilds the same dir1/dir2/assets.zip path that zipFolder writes, so the two must change
     * together.
     */
    public void sendZip() {
        if (getContext() == null) {
            return;
        }

        String filesDir = String.valueOf(getContext().getExternalFilesDir(null));// Obtains the external storage directory for the current app
        File exportFolder = new File(filesDir + "/" + "dir1" + "/" + "dir2");// Subdirectory folder holding the zipped assets
        File zippedFile = new File(exportFolder, "assets.zip");


        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", zippedFile));
        intent.setType("application/zip");
        // Starts the send intent directly, without wrapping it in a chooser.
        startActivity(intent);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    }

    @Override
    public void onDestroy() {
        // Releases the database singleton before the base class tears the fragment down.
        AssetTrackerAppDatabase.destroyInstance();
        super.onDestroy();
    }

    /**
     * Stores the arguments under the "args" key and attaches the coordinator activity before the
     * fragment is shown.
     */
    public static BaseFragment newInstance(CoordinatorActivity coordinatorActivity, OCVArgs ocvArgs) {
        BaseFragment fragment = new AssetTrackerFragment();
        fragment.setCoordinatorAct(coordinatorActivity);

        Bundle bundle = new Bundle();
        bundle.putSerializable("args", ocvArgs);
        fragment.setArguments(bundle);

        return fragment;
    }
}
