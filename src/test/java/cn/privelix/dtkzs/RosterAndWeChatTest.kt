/*
 * Checks how MainActivity takes spreadsheet rosters shared by other apps and hands them to Dart
 * over the shared_roster channel, and how the WeChat channel behaves with no app id. SharingApp,
 * registered under the roster.test authority, serves named byte arrays at content URIs. Send and
 * view intents carry those URIs into the activity, either on launch or as new intents. Dart drains
 * the queue with takeNext, which answers each accepted file once, in arrival order, and then null.
 */
package cn.privelix.dtkzs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import cn.privelix.dtkzs.wxapi.WXEntryActivity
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

/** Shared rosters arriving from other apps, and WeChat sign-in without a configured app id. */
@RunWith(RobolectricTestRunner::class)
class RosterAndWeChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * Registering SharingApp for roster.test lets the activity's content resolver reach the files
     * map that served fills.
     */
    private val provider = Robolectric.setupContentProvider(SharingApp::class.java, "roster.test")

    /** Serves [bytes] named [name] under an opaque content URI, as a sharing app's provider does. */
    private fun served(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://roster.test/${provider.files.size}").also { provider.files[it] = name to bytes }

    /**
     * The type defaults to xlsx; tests pass other types to see which shares are refused and which
     * are ignored.
     */
    private fun send(uri: Uri, type: String = xlsx) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

    @Test
    fun sharedXlsxReachesDartOnceOnLaunchAndOnANewIntent() {
        // One file is shared at launch and the second arrives later through ACTION_VIEW, so both
        // paths feed the same queue.
        val (controller, dart) = launchMain(send(served("一班.xlsx", byteArrayOf(1, 2, 3))))
        controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(served("二班.xlsx", byteArrayOf(4)), xlsx))
        // The activity tells Dart a roster is waiting by calling its available method.
        assertTrue(dart.received.any { it.first == ROSTER && it.second.method == "available" })
        val first = dart.call(ROSTER, "takeNext").await().value as Map<*, *>
        assertEquals("一班.xlsx", first["name"])
        assertArrayEquals(byteArrayOf(1, 2, 3), first["bytes"] as ByteArray)
        assertEquals("二班.xlsx", (dart.call(ROSTER, "takeNext").await().value as Map<*, *>)["name"])
        // Once both files have been taken, a third call answers null.
        assertNull(dart.call(ROSTER, "takeNext").await().value)
    }

    @Test
    fun unreadableSharesAnswerTheirMessageAndOthersAreNotTaken() {
        val (controller, dart) = launchMain()
        // Each intent goes in as a new intent, and its outcome is read from the takeNext that
        // follows.
        fun take(intent: Intent) = controller.newIntent(intent).let { dart.call(ROSTER, "takeNext").await() }
        fun refusal(intent: Intent) = take(intent).also { assertEquals("ROSTER_READ", it.errorCode) }.errorMessage!!
        // An .xls share, an empty file and an oversized file each come back as ROSTER_READ errors,
        // and each error message names the rule that was broken.
        assertTrue(refusal(send(served("旧.xls", byteArrayOf(1)), "application/vnd.ms-excel")).contains(".xlsx"))
        assertTrue(refusal(send(served("空.xlsx", ByteArray(0)))).contains("为空"))
        // 10 * 1024 * 1024 + 1 is one byte over the 10 MB limit that the message states.
        assertTrue(refusal(send(served("大.xlsx", ByteArray(10 * 1024 * 1024 + 1)))).contains("10 MB"))
        // A file URI and a text/plain share are not taken at all: takeNext answers null rather
        // than an error.
        assertNull(take(send(Uri.fromFile(File(app.filesDir, "名单.xlsx")))).value)
        assertNull(take(send(served("名单.xlsx", byteArrayOf(1)), "text/plain")).value)
    }

    @Test
    fun weChatSignInIsUnavailableWithoutAnAppId() {
        val (_, dart) = launchMain()
        assertEquals(false, dart.call(WECHAT, "isInstalled").await().value)
        // Without an app id, getAuthCode fails with WECHAT_UNAVAILABLE instead of starting a
        // sign-in.
        assertEquals("WECHAT_UNAVAILABLE", dart.call(WECHAT, "getAuthCode").await().errorCode)
    }

    @Test
    fun weChatEntryIsWhereTheSdkLooksAndFinishesOnAnIntentItCannotHandOn() {
        // The WeChat SDK looks for its entry activity at the package name plus
        // .wxapi.WXEntryActivity, so the manifest must declare it there and export it.
        val entry = ComponentName(app, "${app.packageName}.wxapi.WXEntryActivity")
        assertTrue(app.packageManager.getActivityInfo(entry, 0).exported)
        // An empty intent carries nothing to hand on, so the activity is already finishing once
        // created.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create().get().isFinishing)
    }

    private companion object {
        const val ROSTER = "dtkzs/shared_roster"
        const val WECHAT = "cn.privelix.dtkzs/wechat"
    }
}

/** A sharing app's files: each name from a query, the bytes from [openFile]. */
class SharingApp : ContentProvider() {
    /**
     * Maps each served URI to its display name and bytes; served numbers each new URI by the map
     * size, so every file gets its own path.
     */
    val files = mutableMapOf<Uri, Pair<String, ByteArray>>()

    override fun onCreate() = true
    /**
     * Answers a known URI with one row holding its display name and byte count, and an unknown URI
     * with an empty cursor; the requested columns are ignored.
     */
    override fun query(uri: Uri, columns: Array<out String>?, where: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { files[uri]?.let { (name, bytes) -> addRow(arrayOf(name, bytes.size)) } }
    /**
     * Writes the bytes to a cache file named by the URI's last segment and opens it read-only; an
     * unknown URI throws from getValue.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, uri.lastPathSegment!!).apply { writeBytes(files.getValue(uri).second) },
        ParcelFileDescriptor.MODE_READ_ONLY,
    )
    /**
     * The provider reports no MIME type of its own.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
}
