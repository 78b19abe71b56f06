/*
 * Shows each string emitted by the flow it collects as a short toast, one toast per value.
 */
package cn.galnevia.app.ui.discover

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** events → Toast。 */
internal class ToastCollector(
    private val ctx: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(ctx, value, Toast.LENGTH_SHORT).show()
    }
}
