/*
 * Draws login-screen footer content with Compose: an optional tappable image, a column of coloured
 * full-width buttons, and a request-agency prompt. LoginFooterView reads its footer from the
 * activity's current manifest and looks up the image action and every button by key in that
 * manifest's features map. LoginListFooterView and RequestAgencyView instead read from
 * mAct.originalLoginObject and hand the footer's own objects straight to the runner, using the
 * passed manifest only as the runFeature target. Every tap goes through
 * ManifestActionRunner.getInstance().runFeature. Each view returns without drawing anything when
 * the login data it needs is null.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.MainManifestFeed


/**
 * Renders the footer of manifest.login, where footerImageAction and each entry of buttons are keys
 * into manifest.features rather than feature objects.
 */
@Composable
fun LoginFooterView(mAct: ManifestActivity) {
    val mManifest = mAct.manifest ?: return
    val mLoginObject = mManifest?.login ?: return
    val mLoginFooter = mLoginObject?.footer ?: return
    // The image block is skipped when footerImage is null or empty, so a footer with only buttons
    // still draws them.
    if(!mAct.isNullOrEmpty(mLoginFooter?.footerImage)) {
        val image = mLoginFooter!!.footerImage
        // Height in dp comes from footerImageHeight via toInt, so a value of 120 gives a
        // 120dp-tall image and a missing value gives 60dp; width follows from ContentScale.Fit.
        val height = mLoginFooter?.footerImageHeight?.toInt() ?: 60
        AsyncImage(
            model = image,
            contentDescription = "Image for Splash Screen",
            modifier = Modifier
                .height(height.dp)
                .clickable {
                    // A key with no entry in features, or a null key, leaves the image tappable
                    // but running nothing.
                    val fImageFeature = mManifest!!.features[mLoginFooter?.footerImageAction]
                    if (fImageFeature != null) {
                        ManifestActionRunner.getInstance().runFeature(mManifest, fImageFeature)
                    }
                },
            contentScale = ContentScale.Fit,
        )
    }
    mLoginFooter?.buttons?.let { buttonActionList ->
        for(buttonAction in buttonActionList) {
            // This return leaves the whole composable, not just the loop, so an unmatched key also
            // stops every later button from being drawn.
            val buttonFeature = mManifest.features[buttonAction] ?: return
            // The 8dp gap comes before each button, including the first, which separates it from
            // the image.
            Spacer(Modifier.size(8.dp))
            val cornerRadius = 14
            val buttonCorners = RoundedCornerShape(cornerRadius.dp)
            // Apply the corner radius to the shadow, so the button and shadow have the same shape
            // Pass the corner radius into the button styles
                    val bkgHex = buttonFeature.backgroundHex ?: "#ffffff"
                    // A missing backgroundHex falls back to white; the parsed colour int feeds
                    // both the container colour and the isLightColor check that picks black or
                    // white text.
                    val bkg = android.graphics.Color.parseColor(bkgHex!!)
                        TextButton(
                            modifier = Modifier
                                .height(48.dp)
                                .fillMaxWidth()
                                .shadow(
                                    elevation = 2.dp,
                                    shape = RoundedCornerShape(cornerRadius.dp)
                                ),
                            shape = buttonCorners, // Apply the corner radius here
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = Color(bkg),
                                contentColor = if (mAct.isLightColor(bkg))
                                    Color(android.graphics.Color.parseColor("#000000")) else Color(
                                    android.graphics.Color.parseColor("#ffffff")
                                )
                            ),
                            onClick = {
                                // Fire off button actions
                                ManifestActionRunner.getInstance()
                                    .runFeature(mManifest, buttonFeature)
                            }
                        ) {
                            // title is force-unwrapped, so each button feature must carry a title
                            // before it is composed.
                            Text(
                                buttonFeature.title!!,
                            )
                        }
}}}



/**
 * Renders listFooter from originalLoginObject; here each button entry is itself the feature that
 * is styled and run, and the manifest argument is only the target handed to runFeature.
 */
@Composable
fun LoginListFooterView(irrelevantManifest:MainManifestFeed, mAct: ManifestActivity) {
    val loginObject = mAct.originalLoginObject ?: return
    val mLoginFooter = loginObject?.listFooter ?: return



    if (!mAct.isNullOrEmpty(mLoginFooter?.footerImage)) {
        AsyncImage(
            model = mLoginFooter!!.footerImage,
            contentDescription = "Image for Splash Screen",
            modifier = Modifier
                .height((mLoginFooter!!.footerImageHeight?.toInt() ?: 60).dp)
                .clickable {
                    // footerImageAction is a feature object in this footer and is force-unwrapped,
                    // so it must be set whenever an image is shown and tapped.
                    ManifestActionRunner.getInstance()
                        .runFeature(irrelevantManifest, mLoginFooter.footerImageAction!!)
                },
            contentScale = ContentScale.Fit,
        )
    }

    // Unlike LoginFooterView, there is no lookup that can end the loop early, so every entry in
    // buttons gets a button.
    mLoginFooter?.buttons?.let { buttonActionList ->
        for (buttonAction in buttonActionList) {
            Spacer(Modifier.size(8.dp))
            val cornerRadius = 14
            val buttonCorners = RoundedCornerShape(cornerRadius.dp)
            // Apply the corner radius to the shadow, so the button and shadow have the same shape
            // Pass the corner radius into the button styles

            val bkgHex = buttonAction.backgroundHex ?: "#ffffff"
            val bkg = android.graphics.Color.parseColor(bkgHex!!)

            // Same shape, shadow and colour rules as the other footer's buttons, but 90% of the
            // available width.
            TextButton(
                modifier = Modifier
                    .height(48.dp)
                    .fillMaxWidth(.9f)
                    .shadow(
                        elevation = 2.dp,
                        shape = RoundedCornerShape(cornerRadius.dp)
                    ),
                shape = buttonCorners, // Apply the corner radius here
                colors = ButtonDefaults.textButtonColors(
                    containerColor = Color(bkg),
                    contentColor = if (mAct.isLightColor(bkg))
                        Color(android.graphics.Color.parseColor("#000000")) else Color(
                        android.graphics.Color.parseColor("#ffffff")
                    )
                ),
                onClick = {
                    // Fire off button actions
                    ManifestActionRunner.getInstance()
                        .runFeature(irrelevantManifest, buttonAction)
                }
            ) {
                Text(
                    buttonAction.title!!,
                )
            }
        }
    }
}

/**
 * Shows a centred grey prompt and a link-coloured tappable line, only for login objects whose
 * subtypes include searchOnly.
 */
@Composable
fun RequestAgencyView(irrelevantManifest: MainManifestFeed, mAct: ManifestActivity) {
    val loginObject = mAct.originalLoginObject ?: return
    val requestAgencyOverride = loginObject?.requestAgency ?: return

    if (!mAct.originalLoginObject!!.subtypes.contains("searchOnly")) return

    // Each text is drawn only when set, so either can appear without the other.
    if (requestAgencyOverride.titleText != null) {
        Text(
            requestAgencyOverride.titleText,
            modifier = Modifier
                .fillMaxWidth(.9f),
            textAlign = TextAlign.Center,
            color = Color.Gray,
        )
    }

    if (requestAgencyOverride.buttonText != null) {
        Text(
            requestAgencyOverride.buttonText,
            modifier = Modifier
                .fillMaxWidth(.9f)
                .clickable {
                    // A null feature keeps the text clickable but the tap has no effect.
                    val feature = requestAgencyOverride.feature
                    if (feature != null) {
                        ManifestActionRunner
                            .getInstance()
                            .runFeature(irrelevantManifest, feature)

                    }
                },
            color = Color(android.graphics.Color.parseColor("#0645AD")),
            textAlign = TextAlign.Center,
        )
    }
    // Reached whenever the searchOnly check passes, even if neither text was drawn.
    BasicSpacer(6)
}
