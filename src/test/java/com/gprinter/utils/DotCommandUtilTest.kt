package com.gprinter.utils

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DotCommandUtilTest {
    /** width x 2, black but for a white last column. */
    private fun blackWithWhiteEdge(width: Int) = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        for (y in 0 until 2) setPixel(width - 1, y, Color.WHITE)
    }

    @Test
    fun turnsABitmapIntoPrinterDots() {
        val logo = DotCommandUtil.scaleBitmap(blackWithWhiteEdge(8), 16, 4, true)
        assertEquals(16, logo.width)
        assertEquals(4, logo.height)
        // Dark pixels are 1 bits by default, the first pixel in bit 7.
        assertArrayEquals(bytes(0xFF, 0xFC, 0xFF, 0xFC, 0xFF, 0xFC, 0xFF, 0xFC), DotCommandUtil.getDotBytes(logo, false))
    }

    @Test
    fun aPartialLastBytePadsWithWhiteAfterItsPixels() {
        val bitmap = blackWithWhiteEdge(10)
        assertArrayEquals(bytes(0xFF, 0x80, 0xFF, 0x80), DotCommandUtil.getDotBytes(bitmap, false, true))
        assertArrayEquals(bytes(0x00, 0x7F, 0x00, 0x7F), DotCommandUtil.getDotBytes(bitmap, false, false))
    }

    @Test
    fun greyscaleAndThresholdOrDither() {
        val red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val grey = DotCommandUtil.toGrayscale(red).getPixel(0, 0)
        assertEquals(Color.red(grey).toDouble(), Color.green(grey).toDouble(), 8.0)
        assertEquals(Color.green(grey).toDouble(), Color.blue(grey).toDouble(), 8.0)

        val midGrey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(140, 140, 140)) }
        assertEquals(setOf(Color.WHITE), DotCommandUtil.getPixelArray(midGrey, false).toSet())
        assertEquals(setOf(Color.WHITE, Color.BLACK), DotCommandUtil.getPixelArray(midGrey, true).toSet())
        // Error spread past 255 or below 0 keeps a near-white pixel white and a near-black one black.
        fun dithered(vararg greys: Int) = DotCommandUtil.getPixelArray(Bitmap.createBitmap(
            greys.map { Color.rgb(it, it, it) }.toIntArray(), greys.size, 1, Bitmap.Config.ARGB_8888), true).toList()
        assertEquals(listOf(Color.BLACK, Color.WHITE), dithered(120, 250))
        assertEquals(listOf(Color.WHITE, Color.BLACK), dithered(135, 5))
        assertSame(midGrey, DotCommandUtil.scaleBitmap(midGrey, 8, 8, false))
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
