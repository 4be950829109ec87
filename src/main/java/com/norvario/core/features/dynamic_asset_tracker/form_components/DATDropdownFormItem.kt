/*
 * Renders a single-choice form field as a clickable card that shows the current answer. Tapping
 * the card opens a menu, and each pick writes straight into the response state that the caller
 * owns. Errors only add a red border. A blank first entry lets the user clear the answer. The
 * sample composable at the end feeds in four options and an empty error list.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvario.core.models.DATError
import com.norvario.core.models.static_form.FormItem

@Composable
fun DATDropdownFormItem(formItem: FormItem,errors:List<DATError>, response: MutableState<String>){
    // The open flag is remembered per call site, so it survives recomposition. Dismissing the menu
    // or picking any item sets it back to false.
    val dropdownDropped = remember{ mutableStateOf(false) }
    val mod=Modifier.height(50.dp).fillMaxWidth().padding(horizontal=10.dp)
    Card(modifier=mod.clickable(onClick={
        dropdownDropped.value=true
    }).then(if(errors.isNotEmpty()){ Modifier.border(0.5.dp,Color.Red) } else Modifier ),
        ){
        Box(modifier= Modifier.fillMaxSize(),
            contentAlignment=Alignment.Center){
            Text(response.value)
            DropdownMenu(expanded=dropdownDropped.value,onDismissRequest={
                dropdownDropped.value=false
            }){
                // This blank entry sets the response to an empty string, which clears the user's
                // choice.
                DropdownMenuItem(text={ }, onClick={
                    response.value=""
                    dropdownDropped.value=false
                })
                // The elements list must be non-null here. If it is empty, the menu shows only the
                // blank entry.
                for(option in formItem.elements!!){
                    DropdownMenuItem(text={ Text(option) }, onClick={
                        response.value=option
                        dropdownDropped.value=false
                    })
                }

            }
        }
    }
}





@Composable
fun testingLainDropdown(){
    val testForm=FormItem(elements=listOf("Let's","All","Love","Lain"), "sampleUser7", tagName="Lain Iwakura")
    val response= remember{mutableStateOf("")}
    DATDropdownFormItem(testForm, arrayListOf(), response)
}
