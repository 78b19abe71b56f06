/*
 * Delegates entirely to countReplicate, passing the detail, context, counted flag and replicate
 * counter unchanged.
 */
package cn.galnevia.app.ui.detail

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RouteDetail

suspend fun startRun(detail: RouteDetail, context: Context, counted: MutableState<Boolean>, replicate: MutableIntState) = countReplicate(detail, context, counted, replicate)
