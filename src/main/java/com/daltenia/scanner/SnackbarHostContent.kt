/*
 * Displays whatever snackbar the given SnackbarHostState is currently showing, with the default
 * snackbar look.
 */
package com.daltenia.scanner

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarHostContent(snack: SnackbarHostState) {
    SnackbarHost(hostState = snack)
}
