/*
 * Receives WeChat pay callbacks in a short-lived activity. The intent, whether at creation or on
 * reuse, goes to WeChatShare.handleIntent with this activity as handler, and the activity then
 * finishes at once.
 */
package cn.galnevia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.ui.share.WeChatShare
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信支付回调入口:错误码交给 [AppPay.onWeChatPayResp],随即关闭。 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatShare.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent.
        setIntent(intent)
        WeChatShare.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // Responses of any other type, or a null one, are ignored.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) AppPay.onWeChatPayResp(resp.errCode)
    }
}
