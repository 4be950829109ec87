/*
 * Small Compose building blocks, two of which bridge to classic Android pieces. The GIF is loaded
 * by Glide into an ImageView hosted by AndroidView, and the keyboard state is derived from the
 * window's IME insets.
 */
package com.norvario.core.utility

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide

/** Whether the soft keyboard is showing now; changes as the keyboard opens and closes. */
@Composable
fun keyboardAsState(): State<Boolean> {
    // The IME bottom inset is 0 while the keyboard is hidden, and reading it here makes this
    // composable recompose when the inset changes.
    val isOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // rememberUpdatedState returns one State object whose value is refreshed on each
    // recomposition.
    return rememberUpdatedState(isOpen)
}

/** An animated GIF from the app's drawables, played in a loop. */
@Composable
fun ComposeGIF(context: Context, modifier: Modifier = Modifier, @DrawableRes gifResource: Int) {
    // factory creates the ImageView once, and update starts the Glide GIF load into it.
    AndroidView(
        factory = { ImageView(context) },
        modifier = modifier,
        update = { Glide.with(context).asGif().load(gifResource).into(it) }
    )
}

/** One line of text of [size] sp that scrolls sideways when it is wider than its space. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MarqueeText(text: String?, size: Int, modifier: Modifier = Modifier) {
    // A null text shows as empty. maxLines = 1 keeps the text on one line. With Int.MAX_VALUE
    // iterations the scrolling is practically endless, and basicMarquee only moves the text when
    // it overflows. basicMarquee is marked experimental, hence the opt-in.
    Text(
        text = text ?: "",
        fontSize = size.sp,
        maxLines = 1,
        modifier = modifier.basicMarquee(iterations = Int.MAX_VALUE)
    )
}
