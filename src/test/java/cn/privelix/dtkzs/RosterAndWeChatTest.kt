package cn.privelix.dtkzs

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import cn.privelix.dtkzs.wxapi.WXEntryActivity
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared rosters arriving from other apps, and WeChat sign-in without a configured app id. */
@RunWith(RobolectricTestRunner::class)
class RosterAndWeChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /** Serves [bytes] under a content URI named [name], as a sharing app's provider does. */
    private fun served(name: String, bytes: ByteArray): Uri = Uri.parse("content://roster.test/$name").also {
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    private fun send(uri: Uri, type: String = xlsx) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

    @Test
    fun sharedXlsxReachesDartOnceOnLaunchAndOnANewIntent() {
        val (controller, dart) = launchMain(send(served("一班.xlsx", byteArrayOf(1, 2, 3))))
        controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(served("二班.xlsx", byteArrayOf(4)), xlsx))
        assertTrue(dart.received.any { it.first == ROSTER && it.second.method == "available" })
        val first = dart.call(ROSTER, "takeNext").await().value as Map<*, *>
        assertEquals("一班.xlsx", first["name"])
        assertArrayEquals(byteArrayOf(1, 2, 3), first["bytes"] as ByteArray)
        assertEquals("二班.xlsx", (dart.call(ROSTER, "takeNext").await().value as Map<*, *>)["name"])
        assertNull(dart.call(ROSTER, "takeNext").await().value)
    }

    @Test
    fun unreadableSharesAnswerTheirMessageAndOthersAreNotTaken() {
        val (controller, dart) = launchMain()
        fun take(intent: Intent) = controller.newIntent(intent).let { dart.call(ROSTER, "takeNext").await() }
        fun refusal(intent: Intent) = take(intent).also { assertEquals("ROSTER_READ", it.errorCode) }.errorMessage!!
        assertTrue(refusal(send(served("旧.xls", byteArrayOf(1)), "application/vnd.ms-excel")).contains(".xlsx"))
        assertTrue(refusal(send(served("空.xlsx", ByteArray(0)))).contains("为空"))
        assertTrue(refusal(send(served("大.xlsx", ByteArray(10 * 1024 * 1024 + 1)))).contains("10 MB"))
        assertNull(take(send(Uri.fromFile(File(app.filesDir, "名单.xlsx")))).value)
        assertNull(take(send(served("名单.xlsx", byteArrayOf(1)), "text/plain")).value)
    }

    @Test
    fun weChatSignInIsUnavailableWithoutAnAppId() {
        val (_, dart) = launchMain()
        assertEquals(false, dart.call(WECHAT, "isInstalled").await().value)
        assertEquals("WECHAT_UNAVAILABLE", dart.call(WECHAT, "getAuthCode").await().errorCode)
    }

    @Test
    fun weChatEntryIsWhereTheSdkLooksAndFinishesOnAnIntentItCannotHandOn() {
        val entry = ComponentName(app, "${app.packageName}.wxapi.WXEntryActivity")
        assertTrue(app.packageManager.getActivityInfo(entry, 0).exported)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create().get().isFinishing)
    }

    private companion object {
        const val ROSTER = "dtkzs/shared_roster"
        const val WECHAT = "cn.privelix.dtkzs/wechat"
    }
}
