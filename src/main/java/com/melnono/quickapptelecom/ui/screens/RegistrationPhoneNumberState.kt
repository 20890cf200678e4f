/*
 * Same pattern: each call returns its own saveable string state starting empty, restored via saved
 * instance state after recreation.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun RegistrationPhoneNumberState() = rememberSaveable { mutableStateOf("") }
