package com.norvario.core.components

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import com.norvario.core.models.FeatureObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MutableCollectionMutableState", "UnrememberedMutableState")
@Composable
fun FeatureIconsGrid(
    features: List<FeatureObject>,
    colorManager: FeatureIconsColorManager,
    backgroundImage: SubmenuIconBackgroundImageConfig?,
    numColumns: Int,
    iconType: FeatureIconType,
    iconSize: Int,
    isScrollable: Boolean,
    isWidget: Boolean = false,
    runFeature: (FeatureObject) -> Unit
) {
    //currently shared between all rows
    val maxRowHeight = remember { mutableStateOf(0.dp) }
    // Current number of columns: it starts at numColumns and only ever drops by one per overflow,
    // never below 1.
    val done = remember { mutableStateOf(numColumns) }
    // Rebuilt on every recomposition with every typed feature marked as overflowing. Icons, rows
    // and background stay hidden and the spinner shows until each title's onTextLayout clears its
    // entry. With no typed features nothing is pending, so the grid just wraps its content.
    val visualOverflowStatuses = features.associateWith { it.type != null }.toMutableMap()
    // Plain local reset on every recomposition. A report is acted on only when its column count is
    // below the last one handled, and counts of 100 or more never act.
    var lastColumnSizeRedrawn = 100
    val showRows = remember { mutableStateOf(true) }

    // Filling the height while overflow is unresolved gives the centred spinner room, since the
    // hidden rows may be shorter.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (visualOverflowStatuses.values.contains(true) && done.value != 1) Modifier.fillMaxHeight() else Modifier.height(
                IntrinsicSize.Min
            )),
        contentAlignment = Alignment.TopStart
    ) {
        if (backgroundImage != null) AsyncImage(
            model = backgroundImage.imageURL,
            contentDescription = "Background Image",
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
                .drawWithContent {
                    //only display when not overflowing, when only 1 column is being displayed, or in a widget
                    if (!visualOverflowStatuses.values.contains(true) || done.value == 1 || isWidget) drawContent()
                },
            contentScale = if (backgroundImage.scaleType == "fit") ContentScale.Fit else ContentScale.Crop,
            alpha = backgroundImage.alpha.toFloat(),
        )

        CircularProgressIndicator( //still visible during overflow animations to show loading
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.Center)
                .drawWithContent {
                    // Exactly when the icons are hidden, so either the spinner or the grid is
                    // visible, never both outside widgets.
                    if (visualOverflowStatuses.values.contains(true) && done.value != 1 && !isWidget) drawContent()
                },
            color = Color.Gray,
            strokeWidth = 6.dp
        )

        val module = if (isScrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier

        Column(
            modifier = module,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //calculate all features UI ahead of time
            val features =
                features.map { FeatureIconUIHolder(it, colorManager, iconType, iconSize) { runFeature(it) } }

            //show a given number of items per row
            if (showRows.value) features.chunked(done.value).forEach { rowFeatures ->
                FeatureIconsRow(rowFeatures, FeatureIconsRowConfig(
                    maxRowHeight,
                    visualOverflowStatuses,
                    isWidget || done.value == 1, //widgets always count as minimum columns
                    done.value,
                    { columnsWithActualOverflow ->
                        //don't run on every consecutive column that overflows
                        if (columnsWithActualOverflow < lastColumnSizeRedrawn) {
                            // Recorded before the coroutine starts, so the other titles that
                            // overflow in the same layout pass, reporting the same count, don't
                            // queue extra decrements.
                            lastColumnSizeRedrawn = columnsWithActualOverflow
                            //if detected text overflow, hide the rows and redraw them with one column less,
                            //only when we're not in 1 column mode + not a widget view
                            if (done.value > 1 && !isWidget) CoroutineScope(Dispatchers.Main).launch {
                                // Hiding the rows first removes every title layout built for the
                                // old column count, so no stale overflow report arrives after the
                                // decrement. With numColumns 4 and one overflowing title, the rows
                                // vanish for 750 ms, come back 3 per row, and the cycle repeats
                                // down to 1 column at most.
                                showRows.value = false; delay(750); done.value--; showRows.value = true
                            }
                        }
                    }
                ))
            }
        }
    }
}

@Composable
fun FeatureIconsRow(features: List<FeatureIconUIHolder>, rowConfig: FeatureIconsRowConfig) {
    val density = LocalDensity.current
    //default 0 doesn't resize, but if maxRowHeight gets changed by a row, it triggers here and applies behavior to all uses of maxRowHeight
    val animatedSize = remember { mutableStateOf(0.dp) }
    // Keyed on the shared height, so each row re-reads it whenever any row raises it.
    LaunchedEffect(rowConfig.maxRowHeight.value) {
        //read the maxRowHeight once it's configured, so it can match all other rows
        animatedSize.value = rowConfig.maxRowHeight.value
    }

    // Until the first shared height arrives the row keeps its natural height and draws nothing,
    // which hides the first unaligned pass.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .then(
                if (animatedSize.value == 0.dp) Modifier else Modifier.height(animatedSize.value)
            ) //always apply size after it's been configured to ensure same heights among rows
            .onGloballyPositioned { coordinates ->
                val height = with(density) { coordinates.size.height.toDp() }
                // Only ever raised, so every row converges on the tallest row, including heights
                // measured at earlier column counts.
                if (height > rowConfig.maxRowHeight.value) rowConfig.maxRowHeight.value =
                    height //calculate and upgrade biggest row
            }
            .drawWithContent {
                //only display the content if prior detection and state updates have completed initial setup
                if (animatedSize.value != 0.dp) drawContent()
            },
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        features.forEach { featureHolder ->
            //show empty space for features without a type
            if (featureHolder.feature.type == null)
                // An empty weighted slot keeps the remaining icons in their column positions.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {}
            else//show the icon if it's there
                FeatureIcon(featureHolder, rowConfig)
        }
    }
}

@Composable
fun RowScope.FeatureIcon(featureHolder: FeatureIconUIHolder, rowConfig: FeatureIconsRowConfig) {
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(6.dp)
            .drawWithContent {
                //only display when either not overflowing, or when only 1 column is being displayed
                if (!rowConfig.visualOverflowStatuses.values.contains(true) || rowConfig.isMinimumColumns)
                    drawContent()
            }
            .clickable { featureHolder.openFeature() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        //size wrapper to allow for circle backgrounds
        val wrapperModifier = when (featureHolder.iconType) {
            FeatureIconType.ICON -> Modifier.size(featureHolder.iconSize.dp)
            // The 4 extra dp minus 2 dp padding per side keep the image at iconSize, e.g. iconSize
            // 48 gives a 52 dp circle around a 48 dp image. Half of the 4 px stroke falls outside
            // the box.
            FeatureIconType.CIRCLE -> Modifier
                .size((featureHolder.iconSize + 4).dp)
                .drawBehind {
                    drawCircle(
                        color = featureHolder.circleColor,
                        radius = size.maxDimension / 2,
                        style = Stroke(width = 4f)
                    )
                }
                .padding(2.dp)
            FeatureIconType.FILLED_CIRCLE -> Modifier
                .size((featureHolder.iconSize + 4).dp)
                .drawBehind {
                    drawCircle(
                        color = featureHolder.circleColor,
                        radius = size.maxDimension / 2
                    )
                }
                .padding(2.dp)
        }

        // A URL image takes precedence over the local icon. With neither, only the title shows.
        if (!featureHolder.feature.imageURL.isNullOrEmpty())
            AsyncImage(
                model = featureHolder.feature.imageURL,
                contentDescription = featureHolder.feature.title,
                modifier = wrapperModifier
            )
        else if (featureHolder.icon != null)
            // Only the local icon is tinted with iconColor. URL images keep their own colours.
            Image(
                bitmap = featureHolder.icon.toBitmap().asImageBitmap(),
                contentDescription = featureHolder.feature.title,
                modifier = wrapperModifier,
                colorFilter = ColorFilter.tint(featureHolder.iconColor)
            )

        // Every typed feature needs a non-null title, or this throws.
        Text(
            text = featureHolder.feature.title!!,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            color = featureHolder.textColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            onTextLayout = {
                //record the overflow status and reduce the columns when the text doesn't fit
                rowConfig.visualOverflowStatuses[featureHolder.feature] = it.hasVisualOverflow
                if (it.hasVisualOverflow) rowConfig.reduceColumns(rowConfig.columnsDrawnWith)
            }
        )
    }
}
