/*
 * Holds the model id list and a pick callback, and draws the entry at a given index as clickable
 * text that reports that id.
 */
package com.misalia.assistant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ModelPickerItem(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    // One clickable row per model id, followed by a divider.
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val id =
            items[index]
        Text(
            text = id,
            style = MaterialTheme.typography.bodyMedium,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = ModelPickAction(onPick, id))
                    .padding(vertical = 10.dp),
        )
        HorizontalDivider()
    }
}
