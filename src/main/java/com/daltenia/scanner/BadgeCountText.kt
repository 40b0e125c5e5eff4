/*
 * Renders the badge count as decimal text, so 12 shows as "12".
 */
package com.daltenia.scanner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BadgeCountText(n: Int) {
    Text(text = n.toString())
}
