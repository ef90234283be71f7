package com.gprinter.zb

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZebraImageAndroidTest {
    /** 30 x 20: columns 0-9 black, 10-19 grey, 20-29 white. */
    private fun bands() = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 30) for (y in 0 until 20) {
            setPixel(x, y, if (x < 10) Color.BLACK else if (x < 20) Color.rgb(128, 128, 128) else Color.WHITE)
        }
    }

    @Test
    fun writesAOneBitDitheredPngOfTheBitmap() {
        val image = ZebraImageAndroid(bands())
        val png = ByteArrayOutputStream().also { image.writeDitheredPng(it) }.toByteArray()
        val dithered = BitmapFactory.decodeByteArray(png, 0, png.size)

        assertEquals(30, dithered.width)
        assertEquals(20, dithered.height)
        val columns = (0 until 30).map { x -> (0 until 20).map { y -> dithered.getPixel(x, y) } }
        assertTrue(columns.flatten().all { it == Color.BLACK || it == Color.WHITE })
        assertTrue(columns.subList(0, 10).flatten().all { it == Color.BLACK })
        assertTrue(columns.subList(20, 30).flatten().all { it == Color.WHITE })
        val grey = columns.subList(10, 20).flatten()
        assertTrue(grey.count { it == Color.BLACK } in 50..150)

        assertArrayEquals(Base64.getEncoder().encode(png), image.getDitheredB64EncodedPng())
    }

    @Test
    fun scaleImageAndGetRowActOnTheHeldBitmap() {
        val image = ZebraImageAndroid(bands())
        assertEquals(Color.BLACK, image.getRow(0)[0])
        assertNull(image.getRow(20))

        assertTrue(image.scaleImage(15, 10))
        assertEquals(15, image.getRow(9).size)
        assertNull(image.getRow(10))
        assertEquals(false, image.scaleImage(0, 10))
        assertEquals(15, image.width)
    }
}
