package cn.galnevia.app.ui.createroute

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Restores the host window's prior soft-input mode on dispose, if one was saved. */
fun DisposableEffectScope.SoftInputRestore(old: Int?, hostWindow: Window): DisposableEffectResult =
    onDispose {
        // A null old means nothing was saved, so the window mode is left as it is.
        if (old != null) hostWindow.setSoftInputMode(old)
    }
