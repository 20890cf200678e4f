package com.melnono.quickapptelecom.ui.screens

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.melnono.quickapptelecom.network.RetrofitClient

import java.net.URI
import java.net.URL
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Null for a missing or blank image; a data: or http(s) URL is used as it is, and a relative path
 * is resolved against the backend's base URL.
 */
internal fun getImageUrl(image: String?): String? = when {
    image.isNullOrBlank() -> null
    image.startsWith("data:") || image.startsWith("http://") || image.startsWith("https://") -> image
    else -> URI(RetrofitClient.baseUrl).resolve(image).toString()
}

/**
 * Shows a data:image/...;base64, URL decoded, or the image fetched from a remote URL off the main
 * thread; fallback shows while there is no image and when decoding or loading fails.
 */
@Composable
internal fun Base64OrRemoteImage(
    url: String,
    modifier: Modifier,
    contentScale: ContentScale,
    fallback: @Composable () -> Unit
) {
    // Keyed on url, so a new url starts a new load.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            try {
                val bytes = if (url.startsWith("data:")) {
                    // If "base64," is absent, substringAfter gives back the whole string. The ':'
                    // of "data:" then makes decoding throw, and the fallback shows.
                    Base64.getDecoder().decode(url.substringAfter("base64,"))
                } else {
                    // readBytes blocks, which is why the whole block runs on Dispatchers.IO.
                    URL(url).readBytes()
                }
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
            } catch (e: Exception) {
                // Any failure yields null, so the fallback stays on screen.
                Log.w("ServicesScreen", "Cannot show image $url", e)
                null
            }
        }
    }
    // The bitmap starts as null, so the fallback also shows while an image is still loading.
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = contentScale) } ?: fallback()
}
