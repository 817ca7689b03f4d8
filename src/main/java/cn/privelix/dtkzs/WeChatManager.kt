/*
 * Wraps the WeChat OpenSDK to request an OAuth authorization code and delivers the outcome on the
 * main thread. api() creates and registers one IWXAPI the first time it is needed. getAuthCode()
 * then stores one pair of success and error callbacks and schedules a 120-second timeout.
 * handleResp() or fail() settles that request later. pendingActive is the shared flag that lets
 * only the first of these run a callback, and the others return once they see it cleared.
 * handleIntent() passes the result intent received by an activity to the SDK, which reports the
 * response to the supplied handler.
 */
package cn.privelix.dtkzs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 微信 SDK 管理：
 *  - 单例 IWXAPI。
 *  - 收到回调后通过 [pending] 异步返回给调用方。
 */
object WeChatManager {
    /** 移动应用（app）AppID。 */
    const val APP_ID: String = "YOUR_WECHAT_APP_ID"
    private const val TAG = "WeChatLogin"

    /** 授权请求携带的 state。 */
    private const val STATE = "dtkzs_wechat_login"

    /** 授权作用域。 */
    private const val SCOPE = "snsapi_userinfo"

    /**
     * Cached after the first configured api() call and reused for as long as the object lives.
     */
    private var api: IWXAPI? = null
    /**
     * The success and error callbacks are always set and cleared together, and they belong to the
     * single outstanding request.
     */
    private var pending: ((String?) -> Unit)? = null
    private var pendingError: ((String?) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * True only while a request is outstanding; compareAndSet(true, false) in fail and handleResp
     * lets a request's callbacks fire at most once.
     */
    private val pendingActive = AtomicBoolean(false)
    /**
     * Keeps the posted timeout runnable so it can be removed when the request settles or is
     * replaced.
     */
    private var timeout: Runnable? = null

    /** 是否已正确配置真实 APP ID。 */
    private fun configured(): Boolean = APP_ID.startsWith("wx") && !APP_ID.contains("YOUR")

    /** 获取（或初始化）微信 API；未配置时返回 null。 */
    fun api(context: Context): IWXAPI? {
        // api() returns null unless APP_ID starts with "wx" and contains no "YOUR"; isInstalled is
        // then false and getAuthCode reports WECHAT_UNAVAILABLE.
        if (!configured()) return null
        api?.let { return it }
        // The application context keeps the singleton from holding the calling activity; the true
        // argument turns on the SDK's signature check.
        val created = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        created.registerApp(APP_ID)
        api = created
        return created
    }

    /** 当前设备是否安装微信（用于是否显示"微信登录"入口）。 */
    fun isInstalled(context: Context): Boolean = api(context)?.isWXAppInstalled == true

    /**
     * 发起 OAuth 授权请求；结果通过回调异步返回：
     *  - 成功：cb 收到 authCode
     *  - 用户取消：cb 收到 null
     *  - 失败/超时：onError 收到错误码
     *
     * 注意：单次仅持有一个 pending，重复发起会覆盖上一次。
     */
    fun getAuthCode(
        context: Context,
        onError: (String?) -> Unit,
        cb: (String?) -> Unit,
    ) {
        val api = api(context)
        if (api == null || !api.isWXAppInstalled) {
            // The error is posted instead of called directly, so it arrives asynchronously on the
            // main thread like every other outcome.
            main.post { onError("WECHAT_UNAVAILABLE") }
            return
        }

        // 覆盖上一次：原回调收到 null
        val old = pending
        // The old timeout is removed first; if it stayed posted, it would later call fail()
        // against the new request.
        timeout?.let(main::removeCallbacks)
        pending = null
        // A replaced request that is still active gets null, the same value as a cancel; a request
        // that already settled is not notified again.
        if (pendingActive.getAndSet(false) && old != null) {
            main.post { old(null) }
        }
        pending = cb
        pendingError = onError
        pendingActive.set(true)
        val req = SendAuth.Req().apply {
            scope = SCOPE
            state = STATE
        }

        // If no response arrives within 120 000 ms, fail reports WECHAT_TIMEOUT; when the request
        // settles earlier the runnable is removed, and the flag check would make a late run do
        // nothing.
        val expire = Runnable { fail("WECHAT_TIMEOUT") }
        main.postDelayed(expire, 120_000L)
        timeout = expire
        try {
            // If sendReq returns false or throws, the request ends at once with
            // WECHAT_SEND_FAILED, and the timeout is cleared too.
            if (!api.sendReq(req)) {
                fail("WECHAT_SEND_FAILED")
            }
        } catch (_: Exception) {
            fail("WECHAT_SEND_FAILED")
        }
    }

    private fun fail(code: String) {
        // The guard makes fail idempotent, so a timeout that fires after a send failure finds the
        // flag already false and returns.
        if (!pendingActive.compareAndSet(true, false)) return
        val error = pendingError
        pending = null
        pendingError = null
        timeout?.let(main::removeCallbacks)
        timeout = null
        main.post { error?.invoke(code) }
    }

    /**
     * 处理授权回调结果：
     *  - 用户授权：返回 SendAuth.Resp.code
     *  - 用户取消：返回 null
     *  - 其他错误：交给 onError
     */
    fun handleResp(resp: BaseResp) {
        // Responses of any other command type are ignored and leave the pending request untouched.
        if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
            return
        }
        // Any code other than OK or user cancel becomes an error string; for example, errCode -4
        // yields WECHAT_-4.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK &&
            resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL
        ) {
            fail("WECHAT_${resp.errCode}")
            return
        }
        // A success without a usable code counts as a failure, so cb never gets null for it,
        // because null would read as a cancel.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK &&
            (resp as? SendAuth.Resp)?.code.isNullOrBlank()
        ) {
            fail("WECHAT_EMPTY_CODE")
            return
        }
        // The state is cleared before the flag is checked, so a response arriving after a timeout
        // finds the flag false and delivers nothing.
        val cb = pending
        pending = null
        pendingError = null
        timeout?.let(main::removeCallbacks)
        timeout = null
        if (!pendingActive.compareAndSet(true, false) || cb == null) return
        // A cancel reaches this branch with ERR_USER_CANCEL, so cb receives null.
        val code = if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            (resp as? SendAuth.Resp)?.code
        } else {
            null
        }
        // Only whether a code exists is logged, never the code itself.
        Log.i(
            TAG,
            "handleResp errCode=${resp.errCode} hasCode=${code != null}",
        )
        main.post { cb(code) }
    }

    /** 将微信回调 Intent 交给 SDK 处理。 */
    fun handleIntent(activity: Activity, intent: Intent, handler: IWXAPIEventHandler): Boolean {
        // Returns false without passing the intent to the SDK when api() is null.
        val wxApi = api(activity) ?: return false
        return wxApi.handleIntent(intent, handler)
    }
}
