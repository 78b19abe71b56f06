/*
 * Fetches the consent text, recomputes its SHA-256 as lowercase hex and compares it with the
 * server's hash before asking for the stored consent verdict. The outcome is kept in one local
 * value, and the finally block applies it to the view model and clears autoOpening even on
 * cancellation or an exception.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyLocalStore
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Automatisches Wieder-Oeffnen ohne Geste: nur wenn der Wortlaut vom Server
// zu seinem Hash passt und die gespeicherte Zustimmung fuer Konto, Version
// und Hash gueltig ist. Sonst (auch bei Fehlern) wird wantConsent gesetzt.
suspend fun CoroutineScope.tryAutoOpen(acctKey: String, vm: RallyViewModel, ctx: Context) {
    // Starts as FALLBACK, so any exception, a hash mismatch, STALE or NONE ends in asking for
    // consent.
    var opened = RallyViewModel.AutoOpen.FALLBACK
    try {
        val text = Api.service.rallyConsentText()
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray uses UTF-8, and each byte becomes two hex digits, so the result is 64
        // lowercase characters.
        val local = digest.digest(text.text.toByteArray()).joinToString("") { "%02x".format(it) }
        if (local == text.sha256.lowercase(Locale.ROOT)) {
            val verdict = RallyAutoShare.verdict(acctKey, text.version, text.sha256)
            when (verdict) {
                RallyAutoShare.Verdict.VALID -> {
                    // NonCancellable lets the acknowledgement request finish even if the scope is
                    // cancelled meanwhile.
                    val ack = withContext(NonCancellable) {
                        rallyShareAck(vm, text)
                    }
                    // A null result from vm.ack still counts as handled, so no consent prompt
                    // follows.
                    opened = if (vm.ack(ack) != null)
                        RallyViewModel.AutoOpen.OPENED
                    else
                        RallyViewModel.AutoOpen.HANDLED
                }
                RallyAutoShare.Verdict.STALE ->
                    RallyAutoShare.clear()  // Wortlaut neu → konsequent neu gefragt
                RallyAutoShare.Verdict.NONE -> {}
            }
        }
    } catch (_: Exception) {
    } finally {
        vm.autoOpening = false
        when (opened) {
            RallyViewModel.AutoOpen.OPENED -> {
                vm.consentFinished(true, ctx)
                RallyLocalStore.markAutoOpened(vm.rideId)
                vm.autoOpened = true
            }
            RallyViewModel.AutoOpen.HANDLED ->
                vm.pendingAfterConsent = null
            RallyViewModel.AutoOpen.FALLBACK ->
                vm.wantConsent = true
        }
    }
}
