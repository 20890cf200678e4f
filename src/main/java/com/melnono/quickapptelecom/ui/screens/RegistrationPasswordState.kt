/*
 * Creates an empty-string Compose state per call site, which rememberSaveable keeps through
 * recomposition and restores after activity recreation.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun RegistrationPasswordState() = rememberSaveable { mutableStateOf("") }
