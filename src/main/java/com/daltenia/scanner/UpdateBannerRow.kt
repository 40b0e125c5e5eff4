/*
 * Renders an update notice with the version name and two buttons. "Later" stores info.latest in
 * laterFor and "update" sets showUpdate to true. The row only writes these states and leaves any
 * response to code that reads them.
 */
package com.daltenia.scanner

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun UpdateBannerRow(
    info: UpdateInfo,
    laterFor: MutableLongState,
    showUpdate: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(
            start = 14.dp,
            top = 6.dp,
            end = 6.dp,
            bottom = 6.dp
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 1f gives the text all width left after the two buttons, which pushes the
        // buttons to the row's end.
        Text(
            text = "Version " + info.name + " is available",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
        // Postpone the banner until a newer version than this one appears
        TextButton(
            onClick = { laterFor.longValue = info.latest },
            content = ComposableSingletons.laterLabel
        )
        // This only sets the flag. It neither changes laterFor nor removes this row.
        TextButton(
            onClick = { showUpdate.value = true },
            content = ComposableSingletons.updateLabel
        )
    }
}
