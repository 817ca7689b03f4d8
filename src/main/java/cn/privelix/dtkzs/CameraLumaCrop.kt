/*
 * Copies a rectangle from a strided camera luma plane into a tightly packed width × height array,
 * row by row. Bounds are checked first, then each row is read with one bulk copy when pixelStride
 * is 1, or byte by byte otherwise.
 */
package cn.privelix.dtkzs

import java.nio.ByteBuffer

object CameraLumaCrop {
    /**
     * Copies a rectangle of bytes from a strided camera luma plane.
     */
    fun copy(
        buffer: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
    ): ByteArray {
        require(left >= 0 && top >= 0 && width > 0 && height > 0)
        require(rowStride > 0 && pixelStride > 0)
        // This is the index of the last byte read, the bottom-right pixel: with top 2, height 3,
        // rowStride 100, left 10, width 4 and pixelStride 2 it is 4*100 + 13*2 = 426.
        val required = (top + height - 1) * rowStride + (left + width - 1) * pixelStride
        require(required < buffer.limit())
        // A duplicate has its own position, so the bulk reads below leave the caller's buffer
        // position unchanged.
        val source = buffer.duplicate()
        val output = ByteArray(width * height)
        repeat(height) { row ->
            val sourceRow = (top + row) * rowStride + left * pixelStride
            val targetRow = row * width
            if (pixelStride == 1) {
                source.position(sourceRow)
                source.get(output, targetRow, width)
            } else {
                for (x in 0 until width) {
                    output[targetRow + x] = source.get(sourceRow + x * pixelStride)
                }
            }
        }
        return output
    }
}
