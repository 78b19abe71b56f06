/*
 * Submits a ride's intercom report asynchronously; the callback gets success only, and the
 * returned handle cancels it.
 */
package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.ReportBody

/**
 * 对讲举报上报接口。
 *
 * [callback] 只返回是否发送成功；返回值可用于取消请求。
 */
interface IntercomReporter {
    fun report(rideId: String, body: ReportBody, callback: (Boolean) -> Unit): IntercomCancellable
}
