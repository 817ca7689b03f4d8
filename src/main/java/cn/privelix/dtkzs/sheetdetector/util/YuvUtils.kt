package cn.privelix.dtkzs.sheetdetector.util

/**
 * YUV 工具：目前仅原样返回传入的 JPEG 字节。
 */
object YuvUtils {
    /**
     * The same array instance is returned, so both holders see any change to it.
     */
    fun passthroughJpeg(bytes: ByteArray): ByteArray = bytes
}
