/*
 * Receives WeChat SDK callbacks. Each launching or new intent goes to WeChatManager, and responses
 * are passed on to it. The activity finishes after a response or a request, or when the intent
 * isn't handled.
 */
package cn.privelix.dtkzs.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.privelix.dtkzs.WeChatManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WeChatManager.handleIntent(this, intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return the newest intent.
        setIntent(intent)
        if (!WeChatManager.handleIntent(this, intent, this)) finish()
    }

    /**
     * Requests are not processed, only dismissed.
     */
    override fun onReq(req: BaseReq) = finish()

    override fun onResp(resp: BaseResp) {
        WeChatManager.handleResp(resp)
        finish()
    }
}
