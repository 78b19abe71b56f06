/*
 * Matches startRun for the joined case: countReplicate receives all four arguments unchanged and
 * does the work.
 */
package cn.galnevia.app.ui.detail

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RouteDetail

suspend fun startRunJoined(detail: RouteDetail, context: Context, counted: MutableState<Boolean>, replicate: MutableIntState) = countReplicate(detail, context, counted, replicate)
