/*
 * Fetches events from a Google Calendar API v3 events feed for a window of months around today and
 * lists them in a RecyclerView of event rows and section-header rows, scrolled to the first event
 * that has not yet ended. onViewInflated builds the request URL from the "feed" and optional
 * "delta" arguments and passes it to GCalendarParser. Its receive callback sets up the empty-state
 * text and an anonymous BaseAdapter that picks each row's layout and binding from the item's
 * style. Tapping an event row opens a dialog whose actions come from detailView.
 */
package com.norvario.core.features.gcalendar;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.base.recycler.BaseAdapter;
import com.norvario.core.base.recycler.BaseViewHolder;
import com.norvario.core.dialog.DialogItem;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.features.webview.WebviewFragment;
import com.norvario.core.models.CalendarItem;
import com.norvario.core.parsers.GCalendarParser;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.SerialPair;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class GCalendarFragment extends OCVFragment {

    /**
     * Total width in months of the requested window, split evenly before and after today; the
     * default 24 gives 12 months back and 12 forward.
     */
    private int monthsDelta = 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewInflated() {
        String key = "YOUR_GOOGLE_API_KEY";
        String calendarID = (String) arguments.get("feed");
        String calendarRequest = "https://www.googleapis.com/calendar/v3/calendars/" + calendarID + "/events?key=" + key + "&singleEvents=true&orderBy=startTime&maxResults=2500";

        // A "delta" argument replaces the default. Zero or negative becomes 12, and odd values are
        // rounded up so the halving below splits evenly: 5 becomes 6, giving 3 months back and 3
        // forward.
        if (arguments.get("delta") != null) {
            monthsDelta = (int) (Serializable) arguments.get("delta");
            if (monthsDelta <= 0) {
                monthsDelta = 12;
            } else if (monthsDelta % 2 != 0) {
                monthsDelta++;
            }
        }

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar before = Calendar.getInstance();
        before.setTime(new Date());
        // The same Calendar is moved twice. With delta 24 it first goes back 12 months, and then
        // the full 24 is added from there, so it lands 12 months ahead of today. The variable
        // names don't match other deltas.
        before.add(Calendar.MONTH, -(monthsDelta/2));
        Date lastMonth = before.getTime();
        before.add(Calendar.MONTH, monthsDelta);
        Date oneYearAfter = before.getTime();
        // Both bounds are appended as yyyy-MM-dd dates joined to a fixed time-and-offset suffix.
        calendarRequest += "&orderBy=startTime&maxResults=2500&timeMin=" + dt.format(lastMonth) + "T03:16:00-0600&timeMax=" + dt.format(oneYearAfter) + "T03:16:00-0600";

        GCalendarParser.parse(new ReturnDelegate<Vector<CalendarItem>>() {
            @Override
            public void receive(Vector<CalendarItem> calendarItems) {

                // Counts items from the front until the first one whose end date is after now.
                // Items with a null end date are counted as past. For end dates of yesterday,
                // yesterday and tomorrow the result is 2.
                int scrollPosition = 0;
                for (CalendarItem item : calendarItems) {
                    if ((item.getEndDate() != null && new Date().compareTo(item.getEndDate()) < 0 )) {
                        break;
                    } else {
                        scrollPosition++;
                    }
                }
                // No upcoming event found: start at the top
                if (scrollPosition == calendarItems.size()) {
                    scrollPosition = 0;
                }

                // The title is first set as plain text. The branch below re-renders it as HTML and
                // shows it only when the parsed list has exactly two items and the title is
                // non-null; otherwise the view is hidden.
                String noDataTitle = (String) arguments.get("emptyDataTitle");

                ((TextView)findViewById(R.id.no_entries)).setText(noDataTitle);

                if (calendarItems.size() == 2) {
                    if (noDataTitle != null) {
                        ((TextView) findViewById(R.id.no_entries)).setText(HtmlCompat.fromHtml(noDataTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        findViewById(R.id.no_entries).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.no_entries).setVisibility(View.GONE);
                }

                final RecyclerView recyclerView = findViewById(R.id.google_calendar_list);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mAct);
                recyclerView.setLayoutManager(linearLayoutManager);
                // The adapter is built with the RecyclerView and the parsed items, and no
                // reference to it is kept here.
                new BaseAdapter<GCalendarViewHolder, CalendarItem>(mAct, recyclerView, calendarItems, R.layout.gcal_item) {
                    @Override
                    public int getItemViewType(int position) {
                        // The item's style is the view type: instantiateViewHolder inflates
                        // gcal_item for -1 and section_header for any other value.
                        return getItems().get(position).getStyle();
                    }

                    @Override
                    protected GCalendarViewHolder instantiateViewHolder(ViewGroup parent, int viewType) {
                        if (viewType == -1) {
                            return new GCalendarViewHolder(LayoutInflater.from(mAct).inflate(R.layout.gcal_item, parent, false));
                        } else {
                            return new GCalendarViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_header, parent, false));
                        }
                    }

                    @Override
                    public void onBind(GCalendarViewHolder holder, final CalendarItem item, int position) {

                        // This format is used only to compare start and end clock text. A null
                        // end, or an end whose hh:mm aa matches the start (midnight to midnight,
                        // for example), shows "All day". Otherwise the uncorrupted start and end
                        // times are shown as a range.
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);

                        // Style 2 rows are bound as headers and get no click listener; every other
                        // style gets event binding.
                        if (item.getStyle() != 2) {
                            holder.itemView.setOnClickListener(v -> OCVDialog.createDialog(mAct,
                                    new OCVArgs(new SerialPair("title", Html.fromHtml(item.getDescription()).toString())),
                                    detailView(item)));

                            if (item.getEndDate() != null && !sdf.format(item.getEndDate()).equals(sdf.format(item.getStartDate()))) {
                                holder.time.setText(formatTimeFromDate(item.getUncorruptedStartTime()) + " - " + formatTimeFromDate(item.getUncorruptedEndTime()));
                            } else {
                                holder.time.setText("All day");
                            }

                            holder.title.setText(item.getTitle());
                        } else {
                            // formatYearFromDate supplies the leading ", " so a header reads as
                            // the title followed by a comma and the four-digit year.
                            holder.headerTitle.setText(item.getTitle() + formatYearFromDate(item.getStartDate()));
                        }
                    }
                };

                // Runs after the adapter is created, so the computed index refers to the bound
                // list.
                recyclerView.scrollToPosition(scrollPosition);
            }

            @Override
            public void error(String errorMsg) {

            }
        }, calendarRequest);

    }

    /**
     * Each holder looks up all three ids whichever layout it was inflated from, so only the fields
     * present in that layout point at views.
     */
    private class GCalendarViewHolder extends BaseViewHolder {
        TextView title;
        TextView time;
        TextView headerTitle;

        public GCalendarViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews() {
            title = findViewById(R.id.gcal_title);
            time = findViewById(R.id.gcal_time);
            headerTitle = findViewById(R.id.header_title_tv);
        }
    }

    /**
     * Builds four dialog actions. Maps directions use the item's address, the calendar action adds
     * the whole item, sharing joins title, description and uncorrupted times, and the browser
     * action opens the item's HTML link in a WebviewFragment, passing this fragment's extend value
     * as both "ads" and "extend".
     */
    private DialogItem[] detailView(final CalendarItem item) {

        return new DialogItem[] {
                new DialogItem("Open in Maps", () -> TransactionCoordinator.Companion.getInstance().getDirections(item.getAddress())),
                new DialogItem("Add To My Calendar", () -> TransactionCoordinator.Companion.getInstance().addCalendarEvent(item)),
                new DialogItem("Share Event", () -> mAct.share(item.getTitle() + "\n" + item.getDescription() + "\n" +
                            item.getUncorruptedStartTime() + " - " + item.getUncorruptedEndTime())),
                new DialogItem("Open in Browser", () -> FragmentCoordinator.Companion.getInstance().newFragment(WebviewFragment.newInstance(new OCVArgs(
                        new SerialPair("title", "Event"),
                        new SerialPair("link", item.getHtmlLink()),
                        new SerialPair("ads", extend),
                        new SerialPair("extend", extend)), mAct)))
                };
    }

    /**
     * Formats in the device's default time zone as 12-hour hh:mm plus am/pm, using the default
     * locale; null gives "Invalid Date".
     */
    public static String formatTimeFromDate(Date date) {

        if (date == null) {
            return "Invalid Date";
        }

        ZonedDateTime zdt = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());

        return zdt.format(  DateTimeFormatter.ofPattern("hh:mm a")  );
    }

    /**
     * Null gives "Invalid Date" without the comma prefix, and any exception during formatting
     * gives an empty string, so appending the result to a header never throws.
     */
    public static String formatYearFromDate(Date date) {
        try {
            if (date == null) {
                return "Invalid Date";
            }

            ZonedDateTime zdt = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());

            return ", " + zdt.format(DateTimeFormatter.ofPattern("yyyy"));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.gcal_frag;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Stores the OCVArgs under the "args" key of the fragment's argument bundle and attaches the
     * coordinator activity before returning.
     */
    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args) {
        BaseFragment fragment = new GCalendarFragment();
        fragment.setCoordinatorAct(act);
        Bundle bundle = new Bundle();
        bundle.putSerializable("args", args);
        fragment.setArguments(bundle);

        return fragment;
    }
}
