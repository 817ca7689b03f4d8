// Stand-in for the Flutter embedding (a host program): no Dart runtime is loaded here; it keeps
// the loader's order (start, then wait for completion) and where Flutter's assets lie in the APK.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    @Volatile private var started = false

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }

    /** Flutter's assets are packed under flutter_assets/ in the APK's assets. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
