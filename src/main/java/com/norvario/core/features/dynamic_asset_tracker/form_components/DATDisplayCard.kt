/*
 * Renders a saved asset-tracker form as a card. The form's type-200 answer is looked up in the
 * feed's dropdowns to find a selection, which supplies the heading, subtitle, image URL and action
 * buttons. The type-100 answer is shown first as a "title: option" line, followed by the other
 * fields, each labelled with its title from the feed's custom field definitions. A locally saved
 * image takes priority over the selection's remote image when the feed's saveImage flag allows it,
 * and either image opens full screen when tapped. The pencil icon only calls edit, so the caller
 * handles editing.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.DATCompletedForm
import com.norvario.core.models.DynamicAssetTrackerFeed

@Composable
fun DATDisplayCard(cacheObjects: DATCompletedForm, feed: DynamicAssetTrackerFeed, mAct: CoordinatorActivity, edit:()->Unit){
    // Each !! throws instead of skipping the card: the form must have a type-200 field, a dropdown
    // whose subfieldID equals that field's ID, and a nested item whose id equals the stored
    // response.
    val item = cacheObjects.fields.firstOrNull{it.type==200}!!
    val dropdown = feed.dropdowns!!.values.firstOrNull{it.subfieldID==item.fieldID}!!
    // Dropdown items hold groups of items, and flatMap merges every group so the response id is
    // matched across all of them, taking the first match.
    val selection = dropdown.items!!.flatMap{i -> i.items}.firstOrNull{it.id==item.response}!!
    val displayText = selection.title
    val displayImageURL = selection.imageURL
    // The state survives recomposition and starts empty; the checks further down treat an empty
    // path as "no saved image".
    val imagePath = remember{ mutableStateOf("")}
    // This runs on every composition. A null or empty location leaves the held value unchanged
    // instead of clearing it.
    cacheObjects.imageFileLocation?.let{
        if(it.isNotEmpty()){
            imagePath.value = it
            Log.e("DAT", imagePath.value)
        }
    }
    val shape = RoundedCornerShape(15.dp)

    Card(shape = shape, modifier = Modifier
        .fillMaxWidth(0.9f)
        .heightIn(min = 300.dp)){
        Column(modifier = Modifier
            .fillMaxWidth(1f)
            .padding(15.dp)){

            Row(modifier = Modifier
                .fillMaxWidth(),verticalAlignment = Alignment.Top){
                // Row weights are relative, so the text gets about 0.7/0.95, roughly 74% of the
                // width, and the icon gets the rest.
                Text(text = displayText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(0.7f))
                AsyncImage(model = R.drawable.pencil,
                    contentDescription = "Edit Item: ${displayText}",
                    alignment = Alignment.CenterEnd,
                    modifier = Modifier
                        .size(25.dp)
                        .weight(0.25f)
                        .clickable {
                            edit()
                        })
            }

            // Unlike the type-200 lookup through subfieldID, the option text here comes from the
            // dropdown keyed directly by the field's ID, matched on the response.
            val selectionField = cacheObjects.fields.firstOrNull{it.type==100}!!
            val selectionStr = feed.formFields!!.customFields.flatMap{f -> f.fields}.firstOrNull{it.fieldID==selectionField.fieldID}!!.title
            val selectionStrSub = feed.dropdowns!![selectionField.fieldID]!!.items!!.firstOrNull{it.id==selectionField.response}!!.title
            Text(text = "$selectionStr: $selectionStrSub")

            // The type-200 field also gets a line here, but it shows the selection's subtitle
            // instead of the raw id stored as its response.
            cacheObjects.fields.filter{it.type!=100}.forEach{
                val fieldTitle = feed.formFields!!.customFields.flatMap{f -> f.fields}.firstOrNull{formItem -> formItem.fieldID==it.fieldID}!!.title
                if(it.type==200){
                    Text(text = "${fieldTitle}: ${selection.subtitle}")
                } else {
                    // A null or empty response produces no line.
                    it.response?.let{
                        if(it.isNotEmpty()){
                            Text(text = "${fieldTitle}: ${it}")
                        }
                    }

                }
            }



            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                BasicSpacer(size = 10)
                // Each button entry is a key into feed.buttons. Every card uses the selection's
                // hex colours, and parseColor throws IllegalArgumentException for a string it
                // cannot parse.
                selection.buttons?.forEach{
                    BasicSpacer(size = 10)
                    Card(modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .clickable {
                            // The key, activity and feed are passed to buttonClick, and the
                            // returned handler runs on each tap.
                            buttonClick(it, mAct, feed).onClick()
                        }, colors = CardDefaults.cardColors(containerColor = Color(android.graphics.Color.parseColor(selection.buttonsFillHex)))){
                        Text(text = feed.buttons!![it]!!.title,
                            color = Color(android.graphics.Color.parseColor(selection.buttonsTextHex)),
                            modifier = Modifier
                                .padding(10.dp)
                                .align(Alignment.CenterHorizontally))
                    }
                }


                BasicSpacer(size = 5)
                // The saved image is shown only when a path exists and the feed allows saved
                // images; otherwise the remote URL branch is tried.
                if(imagePath.value.length>0 && feed.formFields!!.saveImage){
                    AndroidView(
                        factory = {
                            ImageView(it).apply{
                                // The factory decodes the file once when the view is created. The
                                // update block below runs again on recomposition, so a changed
                                // path is decoded again. If decoding fails, decodeFile returns
                                // null, which leaves the view without an image.
                                val bitmap = BitmapFactory.decodeFile(imagePath.value)
                                setImageBitmap(bitmap)
                            }
                        },
                        modifier = Modifier
                            .height(150.dp)
                            .clickable {
                                if (imagePath.value.length > 0) {
                                    // The viewer receives a one-element list, and both numeric
                                    // arguments are 0.
                                    mAct.pushDailyFeedFullScreen(arrayListOf(imagePath.value), 0, 0)
                                }
                            },
                        update = { view ->
                            if (imagePath.value.length > 0) {
                                val bitmap = BitmapFactory.decodeFile(imagePath.value)
                                view.setImageBitmap(bitmap)
                            } else {
                                // When the path is empty at update time, a bundled placeholder
                                // drawable is shown instead.
                                val drawable = AppCompatResources.getDrawable(mAct, R.drawable.sm_picture05)
                                view.setImageDrawable(drawable)
                            }

                        })
                } else if(displayImageURL!=null && displayImageURL!=""){
                    AsyncImage(model = displayImageURL,
                        contentDescription = "Image for ${displayText} Dynamic Asset Tracker Card",
                        modifier = Modifier
                            .fillMaxWidth(0.55f)
                            .clickable {
                                mAct.pushDailyFeedFullScreen(
                                    arrayListOf(displayImageURL),
                                    0,
                                    0
                                )
                            })
                } else{
                    // No saved or remote image to show
                }

            }
        }
    }
}
