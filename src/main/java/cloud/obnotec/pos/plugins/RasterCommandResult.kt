/*
 * Holds raster printer command bytes together with the pixel size of the bitmap they were built
 * from.
 */
package cloud.obnotec.pos.plugins

data class RasterCommandResult(
    val command: ByteArray,
    val bitmapWidth: Int,
    val bitmapHeight: Int,
)
