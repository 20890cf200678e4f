/*
 * A no-argument callback that hides the convert gains dialog by setting its shared visibility
 * state to false.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.runtime.MutableState

internal class ConvertGainsDialogDismiss(private val showConvertGainsDialog: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showConvertGainsDialog.value = false
  }
}
