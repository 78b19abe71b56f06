package cn.galnevia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.galnevia.app.ui.share.WeChatShare
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信回调入口(登录授权与分享):回包交给 [WeChatShare],随即关闭。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process restarted by this callback has no api yet; the pending login needs it.
        WeChatShare.prepareForCallback(this)
        WeChatShare.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatShare.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // Share results need no handling; only the login reply goes on.
        if (resp is SendAuth.Resp) WeChatShare.dispatchAuthResp(this, resp)
    }
}
