/*
 * Shows either the profile form or an overview with a profile card and an event list, switching on
 * the editingProfile flow. Composition gets a LocalEventLogViewModel keyed by the "url" argument
 * and collects its profile and event form feeds. Each recomposition refreshes eventForms and
 * eventURLFromTitle. Submitting the profile caches it under "LocalEventLog"/"Profile".
 * startFormEditing later checks that entry, then matches a URL back to a loaded event form and
 * pushes LocalEventLogEventFragment through FragmentCoordinator.
 */
package com.norvario.core.features.local_event_log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormFeed
import com.norvario.core.models.static_form.FormItem
import com.norvario.core.models.static_form.FormValidatorFactoryDefault
import com.norvario.core.models.static_form.StaticForm
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The local event log: the attendee's profile (filled in once, editable) and the list of events
 * that can be logged. Tapping an event opens its form ([LocalEventLogEventFragment]). The feed
 * ("url" argument) names the profile form and each event form.
 */
class LocalEventLogFragment : OCVFragment() {

    /** Whether the profile form is shown instead of the overview. */
    private val editingProfile = MutableStateFlow(false)

    /** The event forms loaded so far, by event title. */
    private var eventForms: Map<String, FormFeed> = emptyMap()
    /**
     * Maps an event title to its form URL. It is null until the first composition sets it, and
     * while it is null startFormEditing does nothing.
     */
    private var eventURLFromTitle: ((String) -> String)? = null

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = LocalEventLogFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            // The OCVArgs travel under the "args" key of the fragment's arguments.
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        // Without a saved profile the profile form comes first: event QR codes carry the profile.
        editingProfile.value = TransactionCoordinator.getInstance()
            .load<Map<FormItem, String>>("LocalEventLog", "Profile") == null

        // This strategy disposes the composition when the view tree's lifecycle is destroyed, not
        // when the view detaches.
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Keying by the URL gives each feed its own view model instance in the store.
                val viewModel: LocalEventLogViewModel = viewModel(
                    key = arguments.get("url") as String,
                    factory = viewModelProviderFactoryOf {
                        CreateLocalEventLogViewModel(this@LocalEventLogFragment).invoke()
                    }
                )
                // Reassigned on every recomposition, so startFormEditing uses the view model of
                // the latest composition.
                eventURLFromTitle = EventUrlFromTitle(viewModel)
                val profileFeed by viewModel.formFeed.collectAsState()
                val eventFeeds by viewModel.eventFeeds.collectAsState()
                val editing by editingProfile.collectAsState()
                // Only feeds that have finished loading are kept, unwrapped to non-null;
                // eventForms is overwritten with this map on each recomposition.
                val loadedForms = eventFeeds.filterValues { it != null }.mapValues { it.value!! }
                eventForms = loadedForms

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (editing) {
                        // A feed whose sections are null counts as not loaded yet.
                        if (profileFeed.sections == null) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Loading profile form…")
                            }
                        } else {
                            // Cancel returns to the overview without saving. Submit saves first
                            // and then switches back, so the profile is cached before any event
                            // can be opened.
                            StaticForm(
                                formFeed = profileFeed,
                                validator = FormValidatorFactoryDefault(),
                                cancel = { editingProfile.value = false },
                                submit = { answers ->
                                    saveProfile(profileFeed, answers)
                                    editingProfile.value = false
                                }
                            )
                        }
                    } else {
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            Card(
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The card gets a callback that flips the screen back to the
                                // profile form.
                                val profileCard = ViewProfileCardContent { editingProfile.value = true }
                                with(profileCard) { invoke() }
                            }
                            BasicSpacer(16)
                            Card(
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Only loaded event forms are listed, so an event whose feed is
                                // still null does not appear.
                                ViewActivityCardContent(
                                    loadedForms,
                                    this@LocalEventLogFragment,
                                    EventUrlFromTitle(viewModel)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /** Caches the profile answers (by field ID) as a map of the profile form's fields to their answers. */
    private fun saveProfile(feed: FormFeed, answers: Map<String, String>) {
        // LinkedHashMap keeps the form's field order, and a missing answer is stored as an empty
        // string. With null sections an empty map is cached, which still counts as a saved profile
        // for the null checks.
        val profile = LinkedHashMap<FormItem, String>()
        feed.sections?.flatMap { it.fields }?.forEach { item ->
            profile[item] = answers[item.fieldID] ?: ""
        }
        TransactionCoordinator.getInstance().cache("LocalEventLog", "Profile", profile)
    }

    /**
     * Opens the form of the event whose form URL is [url]. Events need a profile (it goes into
     * their QR code), so without one the profile form is shown first.
     */
    fun startFormEditing(url: String) {
        // The cache is read on each call, so a profile saved after onCreateView is seen here.
        if (TransactionCoordinator.getInstance().load<Map<FormItem, String>>("LocalEventLog", "Profile") == null) {
            mAct.displayToast("Please fill in your profile first.")
            editingProfile.value = true
            return
        }
        val toURL = eventURLFromTitle ?: return
        // Linear search over the loaded forms for the first title whose URL equals url. An event
        // that is unloaded or unmatched is ignored without any message.
        val entry = eventForms.entries.firstOrNull { toURL(it.key) == url } ?: return
        // The event fragment receives the event title, its loaded FormFeed and the form URL as
        // "title", "feed" and "url".
        FragmentCoordinator.getInstance().newFragment(
            LocalEventLogEventFragment.newInstance(
                OCVArgs(
                    SerialPair("title", entry.key),
                    SerialPair("feed", entry.value),
                    SerialPair("url", url)
                ),
                mAct
            )
        )
    }

    override fun onClick(v: View) {
    }
}
