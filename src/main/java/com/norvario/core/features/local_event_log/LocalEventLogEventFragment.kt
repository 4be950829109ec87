/*
 * Shows a two-tab Compose screen inside a fragment: a form for recording an event, and a history
 * of cached events. onCreateView gets a view model keyed by the "title" argument and shows
 * EventFormScreen or EventLogScreen based on the pager index. Submitting the form calls saveEvent
 * on the view model. Once lastEventSaved has entries, the form is replaced by a summary and a QR
 * image. Each history card keeps its own QR bitmap and asks the view model to build codes or
 * delete events, and the share menu item runs the exportCSV lambda set during composition.
 */
package com.norvario.core.features.local_event_log

import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.HPager
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.models.static_form.FormFeed
import com.norvario.core.models.static_form.FormItem
import com.norvario.core.models.static_form.FormValidatorFactoryDefault
import com.norvario.core.models.static_form.StaticForm
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class LocalEventLogEventFragment : OCVFragment() {

	/**
	 * Assigned on every composition of the content in onCreateView and null before the first one,
	 * so the share menu item does nothing until the screen has composed.
	 */
	private var exportCSV: (()-> Unit)? = null
	companion object {

		@JvmStatic
		fun newInstance(args: OCVArgs, activity: CoordinatorActivity) : BaseFragment {
			val instance = LocalEventLogEventFragment() as BaseFragment
			instance.setCoordinatorAct(activity)
			val bundle = Bundle()
			bundle.putSerializable("args", args)
			instance.setArguments(bundle)
			return instance
		}
	}

	/**
	 * Left empty because onCreateView builds the view in code and inflates no layout.
	 */
	override fun setLayoutID() {
	}

	override fun onViewInflated() {
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): ComposeView {
		// Hides the options menu at first; EventLogScreen turns it on while the History tab is
		// shown.
		setHasOptionsMenu(false)
		// Lets the Compose content draw behind the system bars instead of being inset by the
		// window.
		WindowCompat.setDecorFitsSystemWindows(mAct.window, false)

		return ComposeView(requireContext()).apply {
			// Disposes the composition when the view tree's lifecycle is destroyed, so it follows
			// the fragment's view and not the fragment itself.
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			setContent {
				// View Model retrieval
				val title = arguments?.get("title") as String
				// The factory passes the title into the view model's constructor.
				val factory = viewModelProviderFactoryOf {
					LocalEventLogEventViewModel(title)
				}
				// Using the title as key gives each titled log its own view model instance within
				// the same owner.
				val viewModel: LocalEventLogEventViewModel = viewModel(key=title, factory=factory)

				// Captures the current view model and activity so the menu callback exports
				// through the same instance the screen is showing.
				exportCSV = { viewModel.exportCSV(mAct, title) }
				val feed = arguments?.get("feed") as FormFeed
				// Uses remember, not rememberSaveable, so the selected tab survives recomposition
				// but resets to Record when the view is recreated.
				val pagerState = remember {
					mutableIntStateOf(0)
				}
				// The no-argument collectAsState reads a StateFlow, so the history list recomposes
				// whenever it emits a new value.
				val cachedEvents = viewModel.cachedEvents.collectAsState().value
				Column (
					modifier = Modifier
						.fillMaxSize()
						.background(MaterialTheme.colorScheme.surfaceContainerHigh)
						.padding(12.dp),
					horizontalAlignment = Alignment.CenterHorizontally
				) {
					HPager(
						pagerState,
						listOf("Record", "History")
					)
					BasicSpacer(16)
					// Index 0 is the "Record" tab; any other index shows "History".
					if (pagerState.intValue == 0) {
						EventFormScreen(
							feed = feed,
							model = viewModel
						)
					} else {
						// The cast is unchecked, so a wrongly typed element would only fail when a
						// row reads it.
						@Suppress("UNCHECKED_CAST")
						EventLogScreen(
							cachedEvents = cachedEvents as List<Map<FormItem, String>>,
							generateQRCode = { payload -> viewModel.getQRBitmap(payload) },
							delete = { cardData -> viewModel.deleteEvent(cardData) }
						)
					}
				}
			}
		}
	}

	@Composable
	private fun EventFormScreen(feed: FormFeed, model: LocalEventLogEventViewModel) {
		// Keeps the share item hidden on the Record tab, since it is only turned on by the history
		// screen.
		setHasOptionsMenu(false)

		// An empty lastEventSaved means there is nothing to confirm yet, so the form is shown;
		// once it holds entries, the summary and QR code are shown instead.
		if (model.lastEventSaved.value.isEmpty()) {
			StaticForm(
				formFeed = feed,
				validator = FormValidatorFactoryDefault(),
				cancel = { },
				submit = { formData -> model.saveEvent(feed, formData) }
			)
		} else {
			Column(
				horizontalAlignment = Alignment.Start,
				modifier = Modifier.verticalScroll(rememberScrollState())
			) {
				Card(
					colors = CardDefaults.cardColors(
						containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
					),
					elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
					modifier = Modifier
						.fillMaxWidth()
						.background(
							MaterialTheme.colorScheme.surfaceContainerLowest,
							RoundedCornerShape(14.dp)
						)
				) {
					Column(modifier = Modifier.padding(16.dp)) {
						Text(
							text = "Successfully logged event:",
							color = MaterialTheme.colorScheme.onSurface,
							fontSize = 16.sp,
							fontWeight = FontWeight.Bold
						)
						model.lastEventSaved.value.forEach {
							CachedFormRow(entry = it)
						}
						Text(
							text = "To send this event, scan the QR code below",
							color = MaterialTheme.colorScheme.onSurface,
							fontSize = 16.sp
						)
					}
				}
				BasicSpacer(12)
				// Requires recordTabQRCode to be set whenever lastEventSaved has entries; a null
				// here throws during composition.
				Image(
					painter = BitmapPainter(model.recordTabQRCode!!.asImageBitmap()),
					contentDescription = "QR Code",
					modifier = Modifier
						.fillMaxWidth()
						.clip(RoundedCornerShape(14.dp)),
					contentScale = ContentScale.FillWidth
				)
			}
		}
	}

	@Composable
	private fun EventLogScreen(
		cachedEvents: List<Map<FormItem, String>>,
		generateQRCode: (payload: Map<FormItem, String>) -> Bitmap,
		delete: (payload: Map<FormItem, String>) -> Unit
	) {
		setHasOptionsMenu(true)
		// Only scroll when there is history, so the empty message can fill the screen
		Column(
			horizontalAlignment = Alignment.Start,
			modifier = Modifier
				.then(
					if (cachedEvents.isEmpty()) Modifier else Modifier.verticalScroll(rememberScrollState())
				)
		) {
			// Shown alone in the unscrolled column so the fillMaxSize box can centre the message;
			// the forEach below then adds nothing.
			if (cachedEvents.isEmpty()) {
				Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
					Text(
						text = "Submit an event in the Record tab to view history",
						modifier = Modifier.padding(12.dp),
						color = MaterialTheme.colorScheme.onSurface,
						fontSize = 20.sp,
						textAlign = TextAlign.Center
					)
				}
			}
			// Each event's QR bitmap lives in state remembered with that event's map as key, so it
			// starts as null and resets when the map changes.
			cachedEvents.forEach { formData ->
				var bitmap by remember(formData) {  mutableStateOf<Bitmap?>(null) }
				Card(
					colors =
					CardDefaults.cardColors(
						containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
					),
					elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
					modifier = Modifier
						.fillMaxWidth()
						.background(
							MaterialTheme.colorScheme.surfaceContainerLowest,
							RoundedCornerShape(14.dp)
						)
				) {
					Column(
						modifier = Modifier.padding(16.dp)
					) {
						Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
							formData.forEach {
								CachedFormRow(entry = it)
							}
						}
						// The QR image appears only after the button has generated a bitmap for
						// this card.
						bitmap?.let { qrCode ->
							Image(
								painter = BitmapPainter(qrCode.asImageBitmap()),
								contentDescription = "QR Code",
								modifier = Modifier
									.fillMaxWidth()
									.clip(RoundedCornerShape(14.dp)),
								contentScale = ContentScale.FillWidth
							)
						}
						Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
							// The button sees the card's bitmap and can clear it or fill it from
							// generateQRCode, which toggles the image above.
							LogQRButton(
								bitmap = bitmap,
								setQRBitmap = { value -> bitmap = value },
								updateQRCode = { bitmap = generateQRCode(formData) }
							)
							// Hands the whole field map of this event to the view model's
							// deleteEvent.
							LogDeleteButton(
								delete = {
									delete(formData)
								}
							)
						}
					}
				}
				BasicSpacer(16)
			}
		}
	}

	@Composable
	internal fun CachedFormRow(entry: Map.Entry<FormItem, String>) {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			modifier = Modifier.fillMaxWidth()
		) {
			Text(
				text = entry.key.title,
				fontSize = 16.sp,
				fontWeight = FontWeight.Bold,
				textAlign = TextAlign.Start,
				modifier = Modifier.weight(1f / 2f)
			)
			Text(
				text = entry.value.ifEmpty { "-" }.replace("|", ", "),
				fontSize = 16.sp,
				textAlign = TextAlign.Center,
				modifier = Modifier.weight(1f / 2f)
			)
		}
	}

	@Composable
	internal fun LogQRButton(
		bitmap: Bitmap?,
		setQRBitmap: (value: Bitmap?) -> Unit,
		updateQRCode: () -> Unit)
	{
		Card(
			shape = RoundedCornerShape(14.dp),
			colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
			modifier = Modifier
				.fillMaxWidth()
				.height(48.dp)
				.clickable {
					// First tap generates the code, the next one hides it again
					if (bitmap == null) {
						updateQRCode()
					} else {
						setQRBitmap(null)
					}
				},
		) {
			// Shows one label when no code is displayed and another while the code is visible.
			val text = if (bitmap == null) "QR Scan" else "Scan QR Code with future_development"

			Text(
				text = text,
				color = MaterialTheme.colorScheme.onPrimary,
				fontSize = 16.sp,
				fontWeight = FontWeight.Bold,
				textAlign = TextAlign.Center,
				modifier = Modifier.fillMaxSize().padding(12.dp)
			)
		}
	}

	@Composable
	internal fun LogDeleteButton(delete: () -> Unit) {
		Card(
			shape = RoundedCornerShape(14.dp),
			colors = CardDefaults.cardColors(
				containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
			),
			modifier = Modifier
				.fillMaxWidth()
				.height(48.dp)
				.border(
					2.dp,
					MaterialTheme.colorScheme.primary,
					RoundedCornerShape(14.dp)
				)
				.clickable { delete() }
		) {
			Text(
				text = "Delete event",
				color = MaterialTheme.colorScheme.onSurface,
				fontSize = 16.sp,
				fontWeight = FontWeight.Bold,
				textAlign = TextAlign.Center,
				modifier = Modifier.fillMaxSize().padding(12.dp)
			)
		}
	}

	override fun onClick(v: View) {
	}

	/**
	 * Tints menu icons with the theme's foregroundColor and links the share item to the CSV
	 * export.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		val colorAttr = TypedValue()
		// With resolveRefs set to true, a reference is followed to its final value, so
		// colorAttr.data holds the colour itself.
		mAct.theme.resolveAttribute(R.attr.foregroundColor, colorAttr, true)
		MaterialMenuInflater.with(context)
			.setDefaultColor(colorAttr.data)
			.inflate(R.menu.menu_basic_share, menu)
		val exportCsv = menu.findItem(R.id.menu_share)
		// The safe call keeps a tap harmless if the content has not composed and exportCSV is
		// still null.
		OptionsMenuManager.createMenuOptionItem(exportCsv) { exportCSV?.invoke() }
	}
}
