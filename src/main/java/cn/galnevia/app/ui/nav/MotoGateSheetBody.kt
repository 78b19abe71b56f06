package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.GateVerdict

/** The `ColumnScope` content of the gate's modal bottom sheet. */
internal fun MotoGateSheetBody(
    verdict: GateVerdict,
    onContinue: () -> Unit,
    onUpgrade: () -> Unit,
    onLogin: () -> Unit,
    onAppeal: () -> Unit,
    onDismiss: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    MotoGateSheetContent(verdict, onContinue, onUpgrade, onLogin, onAppeal, onDismiss)
}
