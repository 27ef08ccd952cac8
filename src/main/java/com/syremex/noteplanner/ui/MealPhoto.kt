/*
 * Makes a smaller JPEG from photo bytes. The image is decoded, scaled down so its longer side is
 * at most maxPixel (never scaled up), painted onto an opaque RGB canvas and written as a JPEG at
 * the given quality. Any exception along the way, such as data that can't be decoded or a missing
 * JPEG writer, ends in null through runCatching. [forAI] and [thumbnail] only fix the size and
 * quality.
 */
package com.syremex.noteplanner.ui

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt

/**
 * Shrinks a food photo to a JPEG with the JVM's built-in imageio. One helper, two sizes:
 *  - [forAI]      → ~1024px JPEG for the AI.
 *  - [thumbnail]  → small ~320px JPEG thumbnail.
 * Returns null when the data can't be decoded or encoded.
 */
object MealPhoto {
    fun jpeg(data: ByteArray, maxPixel: Int, quality: Double = 0.7): ByteArray? = runCatching {
        // ImageIO.read gives null for bytes it can't decode. Because runCatching is inline, this
        // return leaves jpeg itself with null.
        val src = ImageIO.read(data.inputStream()) ?: return null
        // For a 4000x3000 photo and maxPixel 1024, scale is 0.256, giving 1024x768. An 800x600
        // photo keeps scale 1.0.
        val scale = minOf(1.0, maxPixel.toDouble() / maxOf(src.width, src.height))
        // The floor of 1 keeps a very thin image valid. For 10000x5 at 320, the height would round
        // from 0.16 to 0.
        val w = maxOf(1, (src.width * scale).roundToInt())
        val h = maxOf(1, (src.height * scale).roundToInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.color = Color.WHITE            // JPEG has no alpha — flatten transparency
        g.fillRect(0, 0, w, h)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        ByteArrayOutputStream().use { baos ->
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality.toFloat()
            // Closing this stream at the end of the block flushes its bytes into baos before
            // toByteArray reads them.
            ImageIO.createImageOutputStream(baos).use { ios ->
                writer.output = ios
                writer.write(null, IIOImage(out, null, null), param)
            }
            writer.dispose()
            baos.toByteArray()
        }
    }.getOrNull()

    fun forAI(data: ByteArray): ByteArray? = jpeg(data, 1024, 0.75)

    fun thumbnail(data: ByteArray): ByteArray? = jpeg(data, 320, 0.7)
}
