package cn.galnevia.app.data

import android.app.Activity
import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 调起支付宝 SDK 支付。 */
object AlipayPay {

    private const val TAG = "AlipayPay"

    /**
     * 把 [orderString] 交给支付宝 SDK 拉起收银台，返回 SDK 给出的 resultStatus。
     * 拉起失败或 SDK 未返回结果时返回 null（由调用方 fallback）。
     */
    suspend fun pay(activity: Activity, orderString: String): String? = withContext(Dispatchers.IO) {
        // payV2 blocks until the cashier closes, so it runs on IO. Both a throw and a null result
        // become null.
        val result = runCatching { PayTask(activity).payV2(orderString, true) }
            .getOrElse { Log.w(TAG, "payV2 threw: ${it.javaClass.simpleName}"); return@withContext null }
            ?: return@withContext null
        Log.i(TAG, "resultStatus=${result["resultStatus"]} memo=${result["memo"]}")
        // Null when the map lacks resultStatus.
        result["resultStatus"]
    }
}
