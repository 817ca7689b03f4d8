// Stand-in for the Flutter embedding (a host program): the codec platform views name. The
// stand-in messenger carries plain objects, so it encodes nothing.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
