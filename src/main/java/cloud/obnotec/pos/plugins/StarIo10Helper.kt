/*
 * Turns receipt images into Star raster print jobs and sends them to the first USB printer found.
 * A base64 PNG is decoded, rescaled to a 384- or 576-dot width, flattened onto white and checked
 * for any dark pixel. It is then passed to the StarGraphic command builder, and the bytes come
 * back with the bitmap size as a RasterCommandResult. A drawn test image takes the same builder
 * path. Printing and diagnostics each open a port, use it and release it in a finally block, and
 * the object keeps no state between calls.
 */
package cloud.obnotec.pos.plugins

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import android.util.Log
import com.starmicronics.stario.StarIOPort
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt

object StarIo10Helper {
    private const val TAG = "StarIo10"

    private fun createTestBitmap(): Bitmap {
        val width = 576
        val height = 120
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 36f
        }
        canvas.drawText("BuildAble POS Test", 24f, 48f, paint)
        canvas.drawText("StarGraphic Raster OK", 24f, 88f, paint)
        val line = Paint().apply { color = Color.BLACK }
        canvas.drawRect(24f, 96f, (width - 24).toFloat(), 112f, line)
        return bitmap
    }

    /**
     * Only the command bytes are kept; the size fields of the result are dropped.
     */
    fun buildRasterTestCommand(): ByteArray = buildRasterCommandFromBitmap(createTestBitmap()).command

    /**
     * Steps run in a fixed order: size check, decode, resize and flatten, blank check, build. Once
     * prepared, the working bitmap is recycled both on the blank path and after building, so the
     * returned bytes are all that survives. Short, undecodable or blank input raises an exception
     * rather than returning null.
     */
    fun buildRasterCommandFromPngBase64(base64: String): RasterCommandResult {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        Log.d(TAG, "PNG payload: ${bytes.size} bytes (base64 len ${base64.length})")
        // Payloads under 50 bytes are rejected before decoding, so a cut-off transfer gets its own
        // message instead of the generic decode failure.
        if (bytes.size < 50) {
            throw Exception("Receipt PNG too small (${bytes.size} bytes) — image may have been truncated")
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw Exception("Failed to decode receipt PNG")
        Log.d(TAG, "Decoded receipt bitmap: ${decoded.width}x${decoded.height}")
        val bitmap = prepareBitmapForPrint(decoded)
        // The identity check keeps a bitmap from being recycled while it is still the one being
        // printed.
        if (decoded !== bitmap) decoded.recycle()
        if (!hasVisibleInk(bitmap)) {
            bitmap.recycle()
            throw Exception("Receipt image is blank — nothing to print")
        }
        return try {
            buildRasterCommandFromBitmap(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Normalize thermal receipt bitmaps: scale to paper width and
     * flatten transparency onto white.
     */
    private fun prepareBitmapForPrint(source: Bitmap): Bitmap {
        // Sources up to 400 px wide map to 384 dots and wider ones to 576. For example, 300x900
        // scales by 1.28 to 384x1152, and 800x2000 scales by 0.72 to 576x1440. Height keeps the
        // aspect ratio and never drops below 1.
        val printWidth = if (source.width <= 400) 384 else 576
        val scaled = if (source.width != printWidth) {
            val scale = printWidth.toFloat() / source.width
            val scaledHeight = (source.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, printWidth, scaledHeight, true)
        } else {
            source
        }
        // Drawing onto a canvas already filled with white composites any transparent or partly
        // transparent pixels over white, so the result is fully opaque.
        val flattened = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(flattened)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(scaled, 0f, 0f, null)
        // Frees only the intermediate scaled copy; the source stays with the caller.
        if (scaled !== source) scaled.recycle()
        return flattened
    }

    private fun hasVisibleInk(bitmap: Bitmap): Boolean {
        // Samples a grid of about 24 steps per axis rather than every pixel; a 576x1440 image is
        // read every 24 px across and every 60 px down.
        val stepX = (bitmap.width / 24).coerceAtLeast(1)
        val stepY = (bitmap.height / 24).coerceAtLeast(1)
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val pixel = bitmap.getPixel(x, y)
                // The channel sum runs from 0 to 765, with pure white at 765, so any sampled pixel
                // under 700 counts as ink.
                val luminance = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
                if (luminance < 700) return true
            }
        }
        return false
    }

    fun buildRasterCommandFromBitmap(bitmap: Bitmap): RasterCommandResult {
        val printWidth = bitmap.width
        // The print width is the bitmap's own width, so the bitmap must already match the paper,
        // as prepareBitmapForPrint ensures.
        val builder: ICommandBuilder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic)
        // Calls must stay in this order: begin, printable area, image, cut, end. The commands are
        // read only after endDocument.
        builder.beginDocument()
        builder.appendPrintableArea(ICommandBuilder.PrintableAreaType.Standard)
        builder.appendBitmap(bitmap, true, printWidth, true)
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
        builder.endDocument()
        val command = builder.commands
        Log.d(TAG, "ICommandBuilder generated ${command.size} bytes (StarGraphic) for ${printWidth}x${bitmap.height}px")
        return RasterCommandResult(
            command = command,
            bitmapWidth = bitmap.width,
            bitmapHeight = bitmap.height,
        )
    }

    /**
     * Always uses the first USB port in the search result; a null list and an empty list raise the
     * same exception.
     */
    fun printRasterViaStarIo(context: Context, command: ByteArray): Map<String, Any?> {
        val portList = StarIOPort.searchPrinter("USB:", context)
            ?: throw Exception("StarIO: no USB printers found")
        if (portList.isEmpty()) throw Exception("StarIO: no USB printers found")

        val portInfo = portList[0]
        val portName = portInfo.portName
        Log.d(TAG, "StarIO transport: port=$portName model=${portInfo.modelName}")

        var port: StarIOPort? = null
        try {
            // Waits up to 10 s to open. A null port becomes an exception, and port stays null, so
            // the finally block has nothing to release.
            port = StarIOPort.getPort(portName, "StarGraphic", 10_000, context)
                ?: throw Exception("StarIO: getPort returned null")
            Log.d(TAG, "StarIO sending ${command.size} bytes")
            port.writePort(command, 0, command.size)
            // Keeps the port open for 400 ms after the write before the finally block releases it.
            Thread.sleep(400)
            return mapOf(
                "success" to true,
                "identifier" to portName,
                "commandLength" to command.size,
                "transport" to "StarIOPort",
            )
        } finally {
            // Release errors are only logged, so they never replace the returned map or an
            // exception from the write.
            try {
                if (port != null) StarIOPort.releasePort(port)
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing port", e)
            }
        }
    }

    /** Light-weight connectivity probe. */
    fun runDiagnostics(context: Context): String {
        // Reports problems as text instead of throwing: open, status and release failures are each
        // written into the report, and the open timeout is 5 s. The search runs outside the try,
        // so an exception from it still propagates.
        val sb = StringBuilder("Star printer diagnostics\n")
        val ports = StarIOPort.searchPrinter("USB:", context)
        if (ports == null || ports.isEmpty()) {
            sb.append("ERROR: No USB printer found\n")
            return sb.toString()
        }
        val info = ports[0]
        sb.append("Found: ${info.portName} model=${info.modelName}\n")
        var port: StarIOPort? = null
        try {
            port = StarIOPort.getPort(info.portName, "StarGraphic", 5_000, context)
            if (port == null) {
                sb.append("getPort returned null\n")
                return sb.toString()
            }
            sb.append("Port opened OK (StarGraphic)\n")
            try {
                // Status errors are caught separately, so the report keeps the "opened" line and
                // the port is still released.
                val status = port.retreiveStatus()
                sb.append("Status: offline=${status.offline} coverOpen=${status.coverOpen} paperEmpty=${status.receiptPaperEmpty}\n")
            } catch (e: Exception) {
                sb.append("retrieveStatus failed: ${e.message}\n")
            }
        } catch (e: Exception) {
            sb.append("Open failed: ${e.message}\n")
        } finally {
            try {
                if (port != null) {
                    StarIOPort.releasePort(port)
                    sb.append("Port released\n")
                }
            } catch (e: Exception) {
                sb.append("Release failed: ${e.message}\n")
            }
        }
        return sb.toString()
    }
}
