/*
 * Supplies helpers for the route detail screen. They drop one user's checkins from shared list
 * state on the device only, load a route's checkins with failures turned into null, draw a small
 * rounded text chip, and pull a server error message out of a failed HTTP response.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.util.concurrent.CancellationException

// Hides every checkin of the given user from the local list only.
private fun removeUserCheckins(context: Context, checkinsList: MutableState<List<Checkin>>, checkin: Checkin, uid: String) {
  // Assigning a new filtered list rather than mutating the old one makes Compose readers of this
  // state recompose; nothing is sent to the server.
  checkinsList.value = checkinsList.value.filter { it.userId != uid }
  Toast.makeText(context, "夹具:已在本地藏掉该用户的打卡", Toast.LENGTH_SHORT).show()
}

// Returns null on any failure except coroutine cancellation.
internal suspend fun loadCheckins(routeId: String): List<Checkin>? = try {
  Api.service.checkins(routeId, 8).items
} catch (e: CancellationException) {
  // Rethrowing lets cancellation stop the caller's coroutine instead of being read as a failed
  // load.
  throw e
} catch (e: Exception) {
  null
}

@Composable
internal fun Tag(s: String) {
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(6.dp))
      .background(AppColors.line)
      .padding(horizontal = 8.dp, vertical = 3.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Text(s, fontSize = 11.sp, color = AppColors.sub)
  }
}

internal fun HttpException.serverErrorMessage(): String? =
  runCatching {
    // The error body can be read only once, so a later call on the same exception yields null.
    val raw = response()?.errorBody()?.string().orEmpty()
    if (raw.isBlank()) {
      null
    } else {
      val json = Json { ignoreUnknownKeys = true }
      // Extra server fields are ignored; a blank or missing error field, or a body that fails to
      // decode, gives null through takeIf or runCatching.
      json.decodeFromString<ApiErrorEnvelope>(raw).error?.takeIf { it.isNotBlank() }
    }
  }.getOrNull()
