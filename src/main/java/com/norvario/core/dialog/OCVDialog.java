/*
 * Builds and shows every dialog of the app through the private show() helper. show() prunes closed
 * dialogs from openDialogs, then shows and records the new one, so dismissAll() can reach whatever
 * is still up. Dialogs holding a custom view or a choice list also overwrite the static
 * currentDialog, so dismiss() reaches the latest of them without a reference; plain alerts and
 * confirmations skip that step. Forms build their EditTexts with vendorField(), read them back
 * with emptyToNull(), and hook Save in an OnShowListener so an empty name keeps the dialog open.
 * Results go back through Delegate and ReturnDelegate callbacks, while the asset form writes to
 * the database and refreshes the list it was given.
 */
package com.norvario.core.dialog;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.base.recycler.BaseAdapter;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.asset_tracker.AssetTrackerAppDatabase;
import com.norvario.core.features.vendor_scanner.VendorItem;
import com.norvario.core.models.AssetTracker;
import com.norvario.core.models.OCVImage;
import com.norvario.core.models.EmergencyChecklistItem;
import com.norvario.core.models.InfoItem;
import com.norvario.core.models.enums.InfoType;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.transactions.SocialMediaDelegate;
import com.norvario.core.utility.OCVArgs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The app's dialogs.
 * <p>
 * {@link #currentDialog} is the last dialog opened with a view or a list of choices
 * (createDialog, createImageDialog, createSocialMediaDialog, ...): the one {@link #dismiss()}
 * closes, so a button inside such a dialog closes it with {@code OCVDialog.dismiss()}. Alert
 * dialogs (createAlertDialog, the confirm dialogs) open on top of it and leave it current.
 * {@link #dismissAll()} closes every dialog opened here that is still showing.
 */
public final class OCVDialog {

    /**
     * Static and shared by every caller. Each view or list dialog replaces it before showing, so
     * it holds only the most recent one. It is never cleared, so it may refer to a dialog that has
     * already closed.
     */
    public static Dialog currentDialog;

    /** The dialogs opened here that may still be showing. */
    private static final List<Dialog> openDialogs = new ArrayList<>();

    /**
     * No instances: all state and methods are static.
     */
    private OCVDialog() {
    }

    /** Closes {@link #currentDialog}. */
    public static void dismiss() {
        // The isShowing check makes a second call, or a call after the user closed the dialog, do
        // nothing.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /** Closes every dialog opened here. */
    public static void dismissAll() {
        // Loops over a copy, so the list itself is not walked while dialogs close.
        for (Dialog dialog : new ArrayList<>(openDialogs)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Emptied even of dialogs that had already closed on their own; otherwise show() would
        // only prune them on its next call.
        openDialogs.clear();
    }

    // ---- dialogs with a view or a list of choices (they become currentDialog) ----

    /** A dialog showing {@code view} under {@code title} (no title when it is empty). */
    public static AlertDialog createDialog(CoordinatorActivity act, String title, View view) {
        // view is the dialog's whole content and no buttons are added, so closing is left to back
        // or to a dismiss() call made from inside the view.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(view)
                .create();
        currentDialog = dialog;
        return show(dialog);
    }

    /** As {@link #createDialog(CoordinatorActivity, String, View)}; {@code onClose} receives true once the dialog has closed. */
    public static AlertDialog createDialog(CoordinatorActivity act, String title, View view, final ReturnDelegate<Boolean> onClose) {
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(view)
                .create();
        // Fires on every kind of close (back, dismiss(), dismissAll()) and always passes true.
        dialog.setOnDismissListener(d -> onClose.receive(true));
        currentDialog = dialog;
        return show(dialog);
    }

    /** A list of choices titled by {@code args} "title"; choosing one closes the dialog and runs it. */
    public static AlertDialog createDialog(CoordinatorActivity act, OCVArgs args, DialogItem... items) {
        // Passes dismissOnSelect as true, so the list closes before the chosen item's delegate
        // runs.
        return createDialog(act, args, true, items);
    }

    /**
     * A list of choices titled by {@code args} "title". A choice runs its delegate; with
     * {@code dismissOnSelect} the dialog closes first, otherwise it stays open behind whatever
     * the choice opens. Null items (unfilled slots of the caller's array) are left out.
     */
    public static AlertDialog createDialog(final CoordinatorActivity act, OCVArgs args, final boolean dismissOnSelect, DialogItem... items) {
        // The non-null items are copied into one list that both the adapter and the click listener
        // use, so a clicked position maps to the item that row showed. An array {a, null, b} gives
        // two rows: a at 0 and b at 1.
        final List<DialogItem> choices = new ArrayList<>();
        if (items != null) {
            for (DialogItem item : items) {
                if (item != null) {
                    choices.add(item);
                }
            }
        }
        // A null args or a missing "title" leaves the dialog untitled; a title that is not a
        // String is shown through toString().
        Object title = args != null ? args.get("title") : null;

        ListView list = new ListView(act);
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(title != null ? title.toString() : null)
                .setView(list)
                .create();

        // Converts 16dp to pixels for the gap between icon and label: density 2.0 gives 32 px, and
        // 1.5 gives 24 px.
        final int iconPadding = Math.round(16 * act.getResources().getDisplayMetrics().density);
        list.setAdapter(new ArrayAdapter<DialogItem>(act, android.R.layout.simple_list_item_1, choices) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The platform row layout is a plain TextView. The text is set here because
                // ArrayAdapter would otherwise show DialogItem.toString().
                TextView row = (TextView) super.getView(position, convertView, parent);
                DialogItem item = getItem(position);
                row.setText(item.text);
                // A null icon also clears a drawable that a recycled row kept from another item.
                row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
                row.setCompoundDrawablePadding(iconPadding);
                return row;
            }
        });
        // The list has no header, so a position indexes choices directly.
        list.setOnItemClickListener((parent, view, position, id) -> {
            DialogItem item = choices.get(position);
            // Closes through its own reference, not currentDialog, so this list closes even if
            // another dialog became current after it opened.
            if (dismissOnSelect) {
                dialog.dismiss();
            }
            // An item without a delegate only closes the list, or does nothing when
            // dismissOnSelect is false.
            if (item.delegate != null) {
                item.delegate.execute();
            }
        });

        currentDialog = dialog;
        return show(dialog);
    }

    /** The image at {@code url} (a link or a file path), fitted to the dialog; a tap closes it. */
    public static AlertDialog createImageDialog(CoordinatorActivity act, String url) {
        ImageView image = new ImageView(act);
        // With bounds adjusted and FIT_CENTER, the view takes the image's aspect ratio instead of
        // stretching the image to fill the dialog.
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setView(image)
                .create();
        image.setOnClickListener(v -> dialog.dismiss());
        // Glide loads asynchronously and ties the request to the activity's lifecycle, so the
        // dialog can appear empty until the image arrives.
        Glide.with(act).load(url).into(image);
        currentDialog = dialog;
        return show(dialog);
    }

    /**
     * The choices of a social media feature: {@code args} "title" (the feature's title),
     * "subtypes" (the networks it offers: facebook, twitter, instagram, youtube) and "feed" (the
     * page: a link, or the page name on each network). Each network offered opens the page on
     * that network; when the subtypes name none, the one choice opens the feed link itself.
     */
    public static AlertDialog createSocialMediaDialog(CoordinatorActivity act, OCVArgs args) {
        // Unlike createDialog, args is read directly here, so callers must pass a non-null args.
        Object titleArg = args.get("title");
        Object feedArg = args.get("feed");
        Object subtypesArg = args.get("subtypes");
        String title = titleArg != null ? titleArg.toString() : null;
        String feed = feedArg != null ? feedArg.toString() : null;

        List<DialogItem> items = new ArrayList<>();
        // A "subtypes" value that is not a List, or is absent, adds no rows and leads to the
        // single link choice below.
        if (subtypesArg instanceof List) {
            for (Object subtype : (List<?>) subtypesArg) {
                if (subtype == null) {
                    continue;
                }
                String type = subtype.toString();
                // Subtypes for which getNetworkName gives null are skipped. A subtype listed twice
                // gives two rows.
                String network = SocialMediaDelegate.getNetworkName(type);
                if (network != null) {
                    items.add(new DialogItem(network, new SocialMediaDelegate(act, type, title, feed)));
                }
            }
        }
        // Fallback when no network row was made: one row, labelled by the title or by "Open"
        // without one, opens the feed as a plain link.
        if (items.isEmpty()) {
            items.add(new DialogItem(title != null ? title : "Open", new SocialMediaDelegate(act, "link", title, feed)));
        }
        // args is passed on, so its "title" also titles the list.
        return createDialog(act, args, items.toArray(new DialogItem[0]));
    }

    /**
     * The notice of a form that takes no answers now: {@code popup}, the form's own inactive
     * view, is shown under a dialog with {@code message}; {@code onClose} runs once the dialog has
     * closed.
     */
    public static AlertDialog createInactiveFormDialog(CoordinatorActivity act, String message, View popup, final Delegate onClose) {
        // popup stays in the caller's layout: it is only made visible here, never placed inside
        // the dialog.
        if (popup != null) {
            popup.setVisibility(View.VISIBLE);
        }
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        // OK has no handler of its own, so onClose runs on every close. This dialog never becomes
        // currentDialog.
        dialog.setOnDismissListener(d -> onClose.execute());
        return show(dialog);
    }

    /** The section titles to add a checklist item to; the one chosen goes to {@code delegate}. */
    public static AlertDialog createInitialInfoChecklistDialog(CoordinatorActivity act, List<String> sections, final ReturnDelegate<String> delegate) {
        List<DialogItem> items = new ArrayList<>();
        // Each lambda captures its own section, so tapping the second row hands the second title
        // to delegate. An empty sections list gives an empty list dialog.
        for (final String section : sections) {
            items.add(new DialogItem(section, () -> delegate.receive(section)));
        }
        OCVArgs args = new OCVArgs("title", "Add an item to");
        return createDialog(act, args, items.toArray(new DialogItem[0]));
    }

    /** A checklist item of the user's own: its name and a description; Save hands it to {@code delegate}. An item needs a name. */
    public static AlertDialog createInfoChecklistItemDialog(CoordinatorActivity act, final ReturnDelegate<EmergencyChecklistItem> delegate) {
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        // 20dp in pixels for the sides, half of it at the top and none at the bottom; density 3.0
        // gives 60 px sides and 30 px top. Every form below lays out the same way.
        int padding = Math.round(20 * act.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        final EditText title = vendorField(act, form, "Item", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final EditText description = vendorField(act, form, "Description", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("Add Checklist Item")
                .setView(form)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Save's real listener is set only once the dialog shows, when getButton can return the
        // button. The builder's default handler closes on any click; this one lets a failed check
        // keep the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String itemTitle = title.getText().toString().trim();
            // Because of trim(), a name of only spaces counts as empty and shows the field error
            // instead.
            if (itemTitle.isEmpty()) {
                title.setError("Please enter an item");
                return;
            }
            dialog.dismiss();
            // Cancel or back never reaches delegate. A blank description is passed as null.
            delegate.receive(new EmergencyChecklistItem(itemTitle, emptyToNull(description)));
        }));
        currentDialog = dialog;
        return show(dialog);
    }

    /** The categories of the emergency contacts; the one chosen goes to {@code delegate}. */
    public static AlertDialog createInitialInfoContactDialog(CoordinatorActivity act, final ReturnDelegate<InfoType> delegate) {
        List<DialogItem> items = new ArrayList<>();
        // One row per InfoType constant, in declaration order, each labelled by infoTypeName.
        for (final InfoType type : InfoType.values()) {
            items.add(new DialogItem(infoTypeName(type), () -> delegate.receive(type)));
        }
        OCVArgs args = new OCVArgs("title", "Add a contact to");
        return createDialog(act, args, items.toArray(new DialogItem[0]));
    }

    /** As {@link #createInfoContactItemDialog(CoordinatorActivity, ReturnDelegate, InfoType, InfoItem)} for a new contact of {@code type}. */
    public static AlertDialog createInfoContactItemDialog(CoordinatorActivity act, final ReturnDelegate<InfoItem> delegate, final InfoType type) {
        return createInfoContactItemDialog(act, delegate, type, null);
    }

    /**
     * The form of an emergency contact of {@code type}, with the fields that category uses:
     * family (name, relation, birthday, address, phone, home phone, medical info), medical (name,
     * relation, address, phone, description), insurance (name, insurance type, phone, policy
     * number, description), out of town and important numbers (name, phone, description),
     * location (name, phone, address, description); every field when the type is unknown. Save
     * writes the fields into {@code item} (a new contact of {@code type} when null) and hands it
     * to {@code delegate}; a contact needs a name.
     */
    public static AlertDialog createInfoContactItemDialog(CoordinatorActivity act, final ReturnDelegate<InfoItem> delegate, final InfoType type, InfoItem item) {
        // With item null, a fresh InfoItem is filled in. Otherwise the caller's object is changed
        // in place, and only when Save passes the name check.
        final boolean isNew = item == null;
        final InfoItem contact = isNew ? new InfoItem() : item;
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * act.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        // Free text with the first letter of each sentence capitalised, shared by several fields.
        int text = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        final EditText name = vendorField(act, form, "Name", contact.getTitle(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Fields join the form in this order, so a FAMILY form reads Name, Relation, Birthday,
        // Address, Phone, Home Phone, Medical Info. For INSURANCE the same type field is labelled
        // Insurance Type. A field the type does not use stays null and is skipped on save.
        final EditText relation = infoTypeIn(type, InfoType.FAMILY, InfoType.MEDICAL, InfoType.INSURANCE)
                ? vendorField(act, form, type == InfoType.INSURANCE ? "Insurance Type" : "Relation", contact.getType(), text) : null;
        final EditText birthday = infoTypeIn(type, InfoType.FAMILY)
                ? vendorField(act, form, "Birthday", contact.getBirthday(), InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE) : null;
        final EditText address = infoTypeIn(type, InfoType.FAMILY, InfoType.MEDICAL, InfoType.LOCATIONS)
                ? vendorField(act, form, "Address", contact.getAddress(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS) : null;
        final EditText phone = vendorField(act, form, "Phone", contact.getPhone(), InputType.TYPE_CLASS_PHONE);
        final EditText homePhone = infoTypeIn(type, InfoType.FAMILY)
                ? vendorField(act, form, "Home Phone", contact.getHomePhone(), InputType.TYPE_CLASS_PHONE) : null;
        final EditText medInfo = infoTypeIn(type, InfoType.FAMILY)
                ? vendorField(act, form, "Medical Info", contact.getMedInfo(), text | InputType.TYPE_TEXT_FLAG_MULTI_LINE) : null;
        final EditText policyNo = infoTypeIn(type, InfoType.INSURANCE)
                ? vendorField(act, form, "Policy Number", contact.getPolicyNo(), InputType.TYPE_CLASS_TEXT) : null;
        final EditText description = infoTypeIn(type, InfoType.MEDICAL, InfoType.INSURANCE, InfoType.OUT_OF_TOWN, InfoType.LOCATIONS, InfoType.IMPORTANT_NUMBERS)
                ? vendorField(act, form, "Description", contact.getDescription(), text | InputType.TYPE_TEXT_FLAG_MULTI_LINE) : null;

        // A ScrollView wraps the form because the full form, shown when type is null, can be
        // taller than the screen.
        ScrollView scroll = new ScrollView(act);
        scroll.addView(form);
        // A null type gives the title "Add Emergency Contact" without calling infoTypeName, whose
        // switch would throw on null.
        String category = type != null ? infoTypeName(type) : "Emergency";
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle((isNew ? "Add " : "Edit ") + category + " Contact")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String contactName = name.getText().toString().trim();
            if (contactName.isEmpty()) {
                name.setError("Please enter a name");
                return;
            }
            contact.setTitle(contactName);
            // Only a new contact is given its category. An edited contact keeps its item type
            // whatever type is passed.
            if (isNew) {
                contact.setItemType(type);
            }
            // Fields that were not shown keep the item's existing values. A shown field left blank
            // clears its value to null.
            if (relation != null) contact.setType(emptyToNull(relation));
            if (birthday != null) contact.setBirthday(emptyToNull(birthday));
            if (address != null) contact.setAddress(emptyToNull(address));
            // Phone is on every form, so it is always written.
            contact.setPhone(emptyToNull(phone));
            if (homePhone != null) contact.setHomePhone(emptyToNull(homePhone));
            if (medInfo != null) contact.setMedInfo(emptyToNull(medInfo));
            if (policyNo != null) contact.setPolicyNo(emptyToNull(policyNo));
            if (description != null) contact.setDescription(emptyToNull(description));
            dialog.dismiss();
            delegate.receive(contact);
        }));
        currentDialog = dialog;
        return show(dialog);
    }

    /** The name of an emergency contacts category, as the contacts list heads it. */
    private static String infoTypeName(InfoType type) {
        // A switch on a null enum throws, so a known type must be passed. IMPORTANT_NUMBERS and
        // any constant not listed fall to "Important Numbers".
        switch (type) {
            case FAMILY:
                return "Family";
            case MEDICAL:
                return "Medical";
            case INSURANCE:
                return "Insurance";
            case OUT_OF_TOWN:
                return "Out of Town";
            case LOCATIONS:
                return "Location";
            default:
                return "Important Numbers";
        }
    }

    /** Whether {@code type} is one of {@code types}; an unknown (null) type counts as every one. */
    private static boolean infoTypeIn(InfoType type, InfoType... types) {
        // Null matches every type, which is how a contact of unknown type gets every field.
        if (type == null) {
            return true;
        }
        for (InfoType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The vendor form of the vendor scanner: name, job title, address, phone and email of
     * {@code item}. Save writes the fields into {@code item} and hands it to {@code delegate}
     * ({@code isNew}: a vendor being added, otherwise one being edited); a vendor needs a name.
     */
    public static AlertDialog createVendorDialog(final ReturnDelegate<VendorItem> delegate, CoordinatorActivity act, final VendorItem item, boolean isNew) {
        // item must be non-null: it supplies the starting values and receives the saved ones.
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * act.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        final EditText name = vendorField(act, form, "Name", item.getName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText title = vendorField(act, form, "Job Title", item.getTitle(), InputType.TYPE_CLASS_TEXT);
        final EditText address = vendorField(act, form, "Address", item.getAddress(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        final EditText phone = vendorField(act, form, "Phone", item.getPhone(), InputType.TYPE_CLASS_PHONE);
        final EditText email = vendorField(act, form, "Email", item.getEmail(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(isNew ? "Add Vendor" : "Edit Vendor")
                .setView(form)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String vendorName = name.getText().toString().trim();
            if (vendorName.isEmpty()) {
                name.setError("Please enter a name");
                return;
            }
            // item is changed in place and the same object is handed back; isNew only changes the
            // title.
            item.setName(vendorName);
            item.setTitle(emptyToNull(title));
            item.setAddress(emptyToNull(address));
            item.setPhone(emptyToNull(phone));
            item.setEmail(emptyToNull(email));
            dialog.dismiss();
            delegate.receive(item);
        }));
        currentDialog = dialog;
        return show(dialog);
    }

    /** The note of a vendor: Save writes it into {@code item} and hands {@code item} to {@code delegate}. */
    public static AlertDialog createVendorNoteDialog(final ReturnDelegate<VendorItem> delegate, CoordinatorActivity act, final VendorItem item) {
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * act.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        final EditText note = vendorField(act, form, "Note", item.getNotes(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Save uses the builder's listener here, which closes the dialog on any click. There is no
        // check, and an empty note is stored as null.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("Note for " + item.getName())
                .setView(form)
                .setPositiveButton("Save", (d, which) -> {
                    item.setNotes(emptyToNull(note));
                    delegate.receive(item);
                })
                .setNegativeButton("Cancel", null)
                .create();
        currentDialog = dialog;
        return show(dialog);
    }

    /**
     * Adds a full-width EditText to form and returns it so the caller can read it on save. The
     * hint labels the field, and a null value leaves it empty. Every form in this class builds its
     * fields here.
     */
    private static EditText vendorField(CoordinatorActivity act, LinearLayout form, String hint, String value, int inputType) {
        EditText field = new EditText(act);
        field.setHint(hint);
        field.setInputType(inputType);
        if (value != null) {
            field.setText(value);
        }
        form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Blank or space-only input becomes null, so empty fields are stored as absent rather than as
     * an empty string.
     */
    private static String emptyToNull(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The asset form of the asset tracker: name, description, purchase amount and date, serial
     * number, room and up to three photos. With {@code isNew} a new asset is added, otherwise
     * {@code asset} is edited. Save writes it to {@code db}, then reloads {@code assetList} and the
     * list of {@code recycler} from the database and shows {@code emptyView} only when no asset is left.
     */
    public static AlertDialog createAssetDialog(final CoordinatorActivity act, final List<AssetTracker> assetList, final RecyclerView recycler,
                                                final AssetTrackerAppDatabase db, final TextView emptyView, AssetTracker asset, final boolean isNew) {
        // A null asset gives a fresh AssetTracker. isNew, not this null check, decides between
        // insert and update on save.
        final AssetTracker item = asset != null ? asset : new AssetTracker();
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * act.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        final EditText name = vendorField(act, form, "Name", item.getItemName(), InputType.TYPE_CLASS_TEXT);
        final EditText description = vendorField(act, form, "Description", item.getItemDescription(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final EditText amount = vendorField(act, form, "Purchase Amount", item.getItemAmount(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final EditText serial = vendorField(act, form, "Serial Number", item.getSerialNumber(), InputType.TYPE_CLASS_TEXT);
        final EditText room = vendorField(act, form, "Room", item.getRoomName(), InputType.TYPE_CLASS_TEXT);

        // Full English month name, day without a leading zero, then the year.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, y", Locale.ENGLISH);
        // A one-element array, so the picker's lambda can replace the date, which a captured local
        // cannot be.
        final Date[] date = {item.getDate()};
        final TextView dateView = new TextView(act);
        dateView.setPadding(0, padding / 2, 0, padding / 2);
        dateView.setText(date[0] != null ? "Purchase Date: " + dateFormat.format(date[0]) : "Set Purchase Date");
        dateView.setOnClickListener(v -> {
            // The picker opens at the chosen date, or at today when none is set.
            final Calendar calendar = Calendar.getInstance();
            if (date[0] != null) {
                calendar.setTime(date[0]);
            }
            new DatePickerDialog(act, (picker, year, month, day) -> {
                // The picker's month is zero-based like Calendar's, so it passes through
                // unchanged. set(year, month, day) keeps the calendar's time of day, so the stored
                // time is that of the earlier date or of now.
                calendar.set(year, month, day);
                date[0] = calendar.getTime();
                dateView.setText("Purchase Date: " + dateFormat.format(date[0]));
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        form.addView(dateView);

        // Three fixed slots matching the three image paths; null marks a free slot.
        final String[] photos = {item.getImageOneFilePath(), item.getImageTwoFilePath(), item.getImageThreeFilePath()};
        final TextView photoView = new TextView(act);
        photoView.setPadding(0, padding / 2, 0, padding / 2);
        photoView.setText(assetPhotoLabel(photos));
        photoView.setOnClickListener(v -> {
            // Fills the first free slot, so with {a, null, c} the new photo goes to slot 1. When
            // all three are set, only the toast shows.
            for (int i = 0; i < photos.length; i++) {
                if (photos[i] == null) {
                    // slot is fixed at tap time, and photos[slot] stays null until receive runs,
                    // so a second tap before the first photo returns asks for the same slot again.
                    final int slot = i;
                    TransactionCoordinator.Companion.getInstance().askForImageTake(new ReturnDelegate<OCVImage>() {
                        @Override
                        public void receive(OCVImage value) {
                            photos[slot] = value.getFilePath().toString();
                            photoView.setText(assetPhotoLabel(photos));
                        }
                    });
                    return;
                }
            }
            act.displayToast("An asset holds up to three photos.");
        });
        form.addView(photoView);

        ScrollView scroll = new ScrollView(act);
        scroll.addView(form);
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(isNew ? "Add Asset" : "Edit Asset")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String assetName = name.getText().toString().trim();
            if (assetName.isEmpty()) {
                name.setError("Please enter a name");
                return;
            }
            // All fields are copied into item here. The work passed to runAsync below only writes
            // and reads the database.
            item.setItemName(assetName);
            item.setItemDescription(emptyToNull(description));
            item.setItemAmount(emptyToNull(amount));
            item.setSerialNumber(emptyToNull(serial));
            item.setRoomName(emptyToNull(room));
            item.setDate(date[0]);
            item.setImageOneFilePath(photos[0]);
            item.setImageTwoFilePath(photos[1]);
            item.setImageThreeFilePath(photos[2]);
            dialog.dismiss();
            // Filled by the first lambda given to runAsync and read by the second.
            final List<AssetTracker> reloaded = new ArrayList<>();
            NetworkCoordinator.Companion.getInstance().runAsync(
                    null,
                    () -> {
                        if (isNew) {
                            db.assetTrackerDAO().insert(item);
                        } else {
                            db.assetTrackerDAO().update(item);
                        }
                        // After the write the whole table is read back, so the list shows the
                        // stored contents, not just this asset.
                        reloaded.addAll(db.assetTrackerDAO().getAll());
                    },
                    () -> {
                        // assetList is refilled in place so other holders of that list see the
                        // change. When it is null, a Vector copy of reloaded goes to the adapter
                        // instead.
                        if (assetList != null) {
                            assetList.clear();
                            assetList.addAll(reloaded);
                        }
                        if (recycler.getAdapter() instanceof BaseAdapter) {
                            ((BaseAdapter<?, AssetTracker>) recycler.getAdapter()).setItems(assetList != null ? assetList : new Vector<>(reloaded));
                        }
                        // Visibility follows the reloaded count: an empty table hides the list and
                        // shows emptyView.
                        recycler.setVisibility(reloaded.isEmpty() ? View.GONE : View.VISIBLE);
                        if (emptyView != null) {
                            emptyView.setVisibility(reloaded.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });
        }));
        currentDialog = dialog;
        return show(dialog);
    }

    /**
     * Counts filled slots: {a, null, null} gives "Add Photo (1 of 3)" and all three give "Photos:
     * 3 of 3".
     */
    private static String assetPhotoLabel(String[] photos) {
        int count = 0;
        for (String photo : photos) {
            if (photo != null) {
                count++;
            }
        }
        return count < photos.length ? "Add Photo (" + count + " of " + photos.length + ")" : "Photos: " + count + " of " + photos.length;
    }

    // ---- alert dialogs (message and buttons; currentDialog stays as it is) ----

    public static AlertDialog createAlertDialog(CoordinatorActivity act, String message) {
        // Alerts go through show(), so dismissAll() closes them, but they never replace
        // currentDialog.
        return show(new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    public static AlertDialog createAlertDialog(CoordinatorActivity act, String title, String message) {
        return show(new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    /** Asks to confirm {@code message}: OK runs {@code onConfirm}, Cancel does nothing. */
    public static AlertDialog createAlertDialog(CoordinatorActivity act, String message, final Delegate onConfirm) {
        // Only OK calls onConfirm; Cancel and back just close.
        return show(new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton("OK", (d, which) -> onConfirm.execute())
                .setNegativeButton("Cancel", null)
                .create());
    }

    /** {@code message} with two buttons: {@code positive} runs {@code onPositive}, {@code negative} only closes. */
    public static AlertDialog createAlertDialog(CoordinatorActivity act, String message, String positive, String negative, final Delegate onPositive) {
        // A null title leaves the dialog untitled.
        return createAlertDialog(act, null, message, positive, negative, onPositive);
    }

    public static AlertDialog createAlertDialog(CoordinatorActivity act, String title, String message, String positive, String negative, final Delegate onPositive) {
        return show(new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (d, which) -> onPositive.execute())
                .setNegativeButton(negative, null)
                .create());
    }

    /**
     * A notice without buttons, e.g. "please wait" while a job runs; the caller dismisses the
     * returned dialog when the job is done. {@code cancelable} lets the user close it with back.
     */
    public static AlertDialog createAlertDialog(CoordinatorActivity act, String message, boolean cancelable) {
        return createAlertDialog(act, null, message, cancelable);
    }

    /**
     * With no buttons and cancelable false, only the returned reference or dismissAll() can close
     * it.
     */
    public static AlertDialog createAlertDialog(CoordinatorActivity act, String title, String message, boolean cancelable) {
        return show(new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .create());
    }

    // ---- confirm dialogs: the delegate receives true for yes, false for no ----

    /** Asks to leave the screen; yes tells {@code delegate} and then goes back. */
    public static AlertDialog createConfirmExitDialog(CoordinatorActivity act, final ReturnDelegate<Boolean> delegate) {
        return show(new AlertDialog.Builder(act)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", (d, which) -> {
                    delegate.receive(true);
                    FragmentCoordinator.Companion.getInstance().popBackStack(null);
                })
                .setNegativeButton("No", (d, which) -> delegate.receive(false))
                .create());
    }

    public static AlertDialog createConfirmDeleteDialog(CoordinatorActivity act, ReturnDelegate<Boolean> delegate) {
        return createConfirmDialog(act, "Are you sure you want to delete this item?", delegate);
    }

    public static AlertDialog createConfirmClearAllDialog(CoordinatorActivity act, ReturnDelegate<Boolean> delegate) {
        return createConfirmDialog(act, "Are you sure you want to clear all items?", delegate);
    }

    public static AlertDialog createConfirmClearAllChecksDialog(CoordinatorActivity act, ReturnDelegate<Boolean> delegate) {
        return createConfirmDialog(act, "Are you sure you want to clear all checks?", delegate);
    }

    /**
     * Closing with back runs neither button's handler, so delegate may receive nothing at all.
     */
    private static AlertDialog createConfirmDialog(CoordinatorActivity act, String question, final ReturnDelegate<Boolean> delegate) {
        return show(new AlertDialog.Builder(act)
                .setMessage(question)
                .setPositiveButton("Yes", (d, which) -> delegate.receive(true))
                .setNegativeButton("No", (d, which) -> delegate.receive(false))
                .create());
    }

    /** Offers the OffenderWatch sign-up page, where alerts about offenders near an address are set up. */
    public static AlertDialog createOffenderOverlayDialog(final String signupURL, final CoordinatorActivity act) {
        return show(new AlertDialog.Builder(act)
                .setTitle("OffenderWatch")
                .setMessage("Sign up to be notified when an offender moves near an address of your choice.")
                .setPositiveButton("Sign Up", (d, which) -> {
                    // A failure to start the viewer, such as no app able to open the link, is only
                    // logged; the dialog closes either way.
                    try {
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupURL)));
                    } catch (Exception e) {
                        OCVLog.e(OCVLog.ERROR, "Could not open " + signupURL + ": " + e.getMessage());
                    }
                })
                .setNegativeButton("Close", null)
                .create());
    }

    /**
     * Drops tracked dialogs that are no longer showing, then shows and records the new one. The
     * generic return hands back the caller's own dialog type.
     */
    private static <D extends Dialog> D show(D dialog) {
        Iterator<Dialog> it = openDialogs.iterator();
        while (it.hasNext()) {
            if (!it.next().isShowing()) {
                it.remove();
            }
        }
        // Shown before it is added, so a dialog whose show() throws is never tracked.
        dialog.show();
        openDialogs.add(dialog);
        return dialog;
    }
}
