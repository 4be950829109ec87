/*
 * Renders a GPS form field that fills its response from the location coordinator when the button
 * is tapped. The only state is the response held by the form item holder.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.models.static_form.FormItemHolder

/**
 * A GPS field: shows the stored "latitude, longitude" and a button that stores the device's last
 * known position (nothing changes while no position is known). Takes 0.65 of the row's weight,
 * so it must be called inside a Row.
 */
@Composable
fun RowScope.StaticFormGPS(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .weight(0.65f)
            .background(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty response shows the placeholder; any stored text, even text this button did not
        // write, is shown as is.
        Text(text = formItemHolder.response.ifEmpty { "No location set" })
        TextButton(onClick = {
            val coordinator = LocationCoordinator.getInstance()
            coordinator.getLocation()
            coordinator.getLatLon()?.let { latLon ->
                formItemHolder.setResponse("${latLon.first}, ${latLon.second}")
            }
        }) {
            Text("Use Current Location")
        }
    }
}
