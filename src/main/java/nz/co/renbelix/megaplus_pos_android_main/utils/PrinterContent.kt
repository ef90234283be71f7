/*
 * Builds the raw command bytes for one label on a gprinter label printer, plus the helpers for
 * loading and rotating its logo. getLabel creates a LabelCommand and sets page size, gap,
 * direction, density and tear mode, then clears the buffer. It then adds text rows, an optional
 * description block, an optional logo and a QR code, and ends with print, beep and cash-drawer
 * commands. Every position is worked out in millimetres on an upright 40 mm wide page, converted
 * to dots, and passed through mapPointForRotation90 when the label is printed sideways.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.gprinter.command.LabelCommand
import java.net.URL
import java.util.Vector
import timber.log.Timber

object PrinterContent {

    /**
     * Millimetres are turned into printer dots by multiplying by this factor, so 2 mm becomes 16
     * dots.
     */
    private const val BASE_DOTS_PER_MM = 8
    private const val BASE_PAGE_WIDTH_MM = 40
    /**
     * These image offsets are only used in rotated mode, where each becomes a dot count; for
     * example, the 9 mm up shift is 72 dots.
     */
    private const val IMAGE_INNER_SHIFT_MM = 4
    private const val IMAGE_UP_SHIFT_MM = 9
    private const val LOGO_EXTRA_INNER_SHIFT_MM = 3

    private data class XY(val x: Int, val y: Int)

    /**
     * Maps an upright-layout point in dots to the rotated page: the old y, measured back from the
     * page height, becomes x, and the old x becomes y. With a 60 mm height, x=8 and y=16 map to
     * rx=480-16=464 and ry=8. blockSizeDots moves the point back by an image's size, so the box
     * keeps its corner after the flip.
     */
    private fun mapPointForRotation90(
        x: Int,
        y: Int,
        basePageHeightMm: Int,
        rotate90: Boolean,
        blockSizeDots: Int = 0
    ): XY {
        /**
         * Without rotation the layout coordinates are already printer coordinates.
         */
        if (!rotate90) return XY(x, y)
        val basePageHeightDots = basePageHeightMm * BASE_DOTS_PER_MM
        // 将逻辑坐标系旋转到打印机旋转坐标系；blockSizeDots 用于按物料块大小修正镜像边界
        val rx = basePageHeightDots - y - blockSizeDots
        val ry = x
        return XY(rx, ry)
    }

    private fun targetRotation(rotate90: Boolean): LabelCommand.ROTATION {
        return if (rotate90) {
            LabelCommand.ROTATION.ROTATION_90
        } else {
            LabelCommand.ROTATION.ROTATION_0
        }
    }

    /**
     * Returns the full command buffer for one label. pageSizeHeight is the upright label height in
     * mm. The text rows are fixed at 2, 5, 7.5, 12 and 15.5 mm. The info rows, the description,
     * the logo and the QR code are stacked below them or placed from the bottom edge.
     */
    public fun getLabel(
        context: Context,
        gap: Int,
        pageSizeHeight: Int,
        reference: String,
        cur: String,
        count: String,
        time: String,
        name: String,
        nameEn: String,
        shortDesc: String,
        infos: List<String>,
        logoURL: String,
        qrcodeURL: String,
        logoSize: Int,
        qrcodeSize: Int,
        printRotate90: Boolean
    ): Vector<Byte> {
        val tsc = LabelCommand()
        // A leading line break goes out before the first TSPL command.
        tsc.addUserCommand("\r\n")
        // 标签尺寸。标签宽度40mm，标签高度用传入参数。单位毫米(mm).
        val basePageWidthMm = BASE_PAGE_WIDTH_MM
        // In rotated mode the width and height are swapped, so a 60 mm tall label is sent as 60 by
        // 40 mm.
        val pageSizeWidth = if (printRotate90) pageSizeHeight else basePageWidthMm
        val printedPageHeight = if (printRotate90) basePageWidthMm else pageSizeHeight
        val tspl_dot = BASE_DOTS_PER_MM
        val paddingLeft = 1
        // 旋转方向：当需要顺时针 rotate90 时，使用 90° 方向命令。
        val printRotation = targetRotation(printRotate90)
        tsc.addSize(pageSizeWidth, printedPageHeight)
        // （垂直间距） 两张标签之间的间距（缝隙高度）
        tsc.addGap(gap)
        // 设置打印方向
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL)
        // 设置原点坐标
        tsc.addReference(0, 0)
        // 设置打印浓度
        tsc.addDensity(LabelCommand.DENSITY.DNESITY4)
        // 撕纸模式开启
        tsc.addTear(LabelCommand.RESPONSE_MODE.ON)
        // 清除打印缓冲区
        tsc.addCls()

        // 绘制简体中文
        var p = mapPointForRotation90(paddingLeft * tspl_dot, 2 * tspl_dot, pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            reference
        )

        // The counter starts 6 mm from the right edge: (40-6)*8 = 272 dots.
        p = mapPointForRotation90((basePageWidthMm - 6) * tspl_dot, 2 * tspl_dot, pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            "$cur/$count"
        )

        val base_y = 5

        p = mapPointForRotation90(paddingLeft * tspl_dot, base_y * tspl_dot, pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            "-----------------------------"
        )

        // The time sits at 7.5 mm, which is 60 dots down, and is indented 11 mm.
        var textY: Double = base_y+2.5
        p = mapPointForRotation90((paddingLeft + 10) * tspl_dot, (textY * tspl_dot).toInt(), pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            time
        )

        textY = base_y + 7.0

        // textY is 12.0, so truncating it before scaling still gives 96 dots.
        p = mapPointForRotation90(paddingLeft * tspl_dot, textY.toInt() * tspl_dot, pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            name
        )

        textY = base_y + 10.5

        // 15.5 mm becomes 124 dots after scaling and truncation.
        p = mapPointForRotation90(paddingLeft * tspl_dot, (textY * tspl_dot).toInt(), pageSizeHeight, printRotate90)
        tsc.addText(
            p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
            LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
            nameEn
        )


        val skuY = 15.0
        for (info in infos) {
            for (i in infos.indices) {
                // Info row i goes at (i+1)*4+15 mm, so the first row is at 19 mm (152 dots), 4 mm
                // apart.
                p = mapPointForRotation90(paddingLeft * tspl_dot, ((i + 1) * 4 + skuY.toInt()) * tspl_dot, pageSizeHeight, printRotate90)
                tsc.addText(
                    p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
                    LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                    infos[i]
                )
            }
        }

        if (shortDesc.isNotEmpty()) {
            // The separator sits 1 mm above the row after the last info line. With two infos this
            // is 3*4+14 = 26 mm.
            p = mapPointForRotation90(paddingLeft * tspl_dot, ((infos.size + 1) * 4 + (skuY - 1).toInt()) * tspl_dot, pageSizeHeight, printRotate90)
            tsc.addText(
                p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                "-----------------------------"
            )
            // This splits on real newlines and also on a literal backslash-n pair, so either form
            // in the text starts a new row.
            val shortDescLines: List<String> =
                shortDesc.split("\n", "\\n")
            for ((i, s) in shortDescLines.withIndex()) {
                // Description lines start 3 mm below the separator and then step by 4 mm.
                p = mapPointForRotation90(paddingLeft * tspl_dot, (((infos.size + 1) * 4 + (skuY + 2).toInt()) + i * 4) * tspl_dot, pageSizeHeight, printRotate90)
                tsc.addText(
                    p.x, p.y, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, printRotation,
                    LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                    s
                )
            }
        }

        // If the download or decode fails, this is null and the logo is skipped, but the rest of
        // the label still prints.
        val logoBitmap: Bitmap? = getBitmapFromUrl(logoURL)
        // In rotated mode the QR module size drops by one but never goes below 2.
        val effectiveQrCodeSize = if (printRotate90) maxOf(2, qrcodeSize - 1) else qrcodeSize
        // 旋转打印时图片（logo、二维码）的偏移，单位为点
        val imageUpShiftDots = if (printRotate90) tspl_dot * IMAGE_UP_SHIFT_MM else 0
        val imageInnerShiftDots = if (printRotate90) tspl_dot * IMAGE_INNER_SHIFT_MM else 0
        val logoExtraInnerShiftDots = if (printRotate90) tspl_dot * LOGO_EXTRA_INNER_SHIFT_MM else 0
        if (logoBitmap != null) {
            val logoBoxSizeDots = logoSize * tspl_dot
            val printableLogoBitmap =
                if (printRotate90) rotateBitmap90(logoBitmap) else logoBitmap
            // The logo's top edge is placed eff*3.5 mm above the bottom. With a 60 mm page and
            // size 4, that is (60-14)*8 = 368 dots.
            p = mapPointForRotation90(
                1 * tspl_dot - imageInnerShiftDots + logoExtraInnerShiftDots,
                ((pageSizeHeight - effectiveQrCodeSize * 3.5) * tspl_dot).toInt() - imageUpShiftDots,
                pageSizeHeight,
                printRotate90,
                logoBoxSizeDots
            )
            // The logo box is sized in dots from logoSize in millimetres.
            tsc.drawJPGImage(p.x, p.y, logoBoxSizeDots, printableLogoBitmap)
        }
        val qrBoxSizeDots = effectiveQrCodeSize * tspl_dot
        Timber.d(qrcodeURL)
        // The QR code sits eff*3.5 mm in from the right. With size 4, that is (40-14)*8 = 208
        // dots, at the same height as the logo.
        p = mapPointForRotation90(
            ((basePageWidthMm - effectiveQrCodeSize * 3.5) * tspl_dot).toInt() - imageInnerShiftDots,
            ((pageSizeHeight - effectiveQrCodeSize * 3.5) * tspl_dot).toInt() - imageUpShiftDots,
            pageSizeHeight,
            printRotate90,
            qrBoxSizeDots
        )
        tsc.addQRCode(
            p.x, p.y, LabelCommand.EEC.LEVEL_L, effectiveQrCodeSize,
            printRotation, qrcodeURL
        )

        // This prints one set with one copy, then beeps and pulses the cash drawer.
        tsc.addPrint(1, 1)
        tsc.addSound(2, 100)
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255)
        return tsc.command
    }

    /**
     * Downloads and decodes an image over a URL connection on the calling thread, returning null
     * on any exception.
     */
    fun getBitmapFromUrl(url: String): Bitmap? {
        return try {
            // 创建代表网址的URL对象
            val connection = URL(url).openConnection()
            connection.connect()

            // use closes the stream even if decoding throws. A stream that is not an image makes
            // decodeStream return null.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Returns a new bitmap turned 90° clockwise, with filtering. The width and height swap.
     */
    private fun rotateBitmap90(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(90f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
