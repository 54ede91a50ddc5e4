/*
 * Downloads an update while writing each progress value into the shared int state, then installs
 * the returned file or shows a short failure toast. The caller sets downloading to true
 * beforehand.
 */
package com.welmetro.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun downloadUpdate(
    context: Context,
    progress: MutableIntState,
    downloading: MutableState<Boolean>,
) {
    val file = Updater.download(context) { progress.intValue = it }
    // Cleared whether or not a file came back, before installing or showing the toast.
    downloading.value = false
    if (file != null) Updater.install(context, file)
    else Toast.makeText(context, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
}
