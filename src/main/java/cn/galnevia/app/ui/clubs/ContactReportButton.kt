/*
 * Confirm button of the contact report dialog. A click closes the dialog and then launches
 * sendContactReport in the given scope with the club id, context, report timestamp, notice, alert
 * and login callback.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.Text
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ContactReportButton(
    scope: CoroutineScope,
    clubId: String,
    ctx: Context,
    contactReportedAt: MutableState<Instant?>,
    notice: ClubNoticeState,
    onNeedLogin: () -> Unit,
    confirmContactReport: MutableState<Boolean>,
    alert: MutableState<String?>,
) {
    // Rebuilt only when one of these keys changes; confirmContactReport and alert are not keys, so
    // the instances first captured stay in use.
    val onClick: () -> Unit = remember(
        scope,
        clubId,
        ctx,
        contactReportedAt,
        notice,
        onNeedLogin,
    ) {
        {
            // The dialog closes on the click itself, whatever the launched report later does.
            confirmContactReport.value = false
            scope.launch { sendContactReport(
                clubId = clubId,
                onNeedLogin = onNeedLogin,
                ctx = ctx,
                contactReportedAt = contactReportedAt,
                notice = notice,
                alert = alert,
            ) }
        }
    }
    TextButton(onClick = onClick) { Text("确认反馈") }
}
