package nz.co.renbelix.megaplus_pos_android_main.utils

import nz.co.renbelix.megaplus_pos_android_main.LocalPrinter
import nz.co.renbelix.megaplus_pos_android_main.RecordingBluetoothDevice
import nz.co.renbelix.megaplus_pos_android_main.SocketReader
import nz.co.renbelix.megaplus_pos_android_main.UI.WebAppInterface
import nz.co.renbelix.megaplus_pos_android_main.bridge
import nz.co.renbelix.megaplus_pos_android_main.idleUntil
import nz.co.renbelix.megaplus_pos_android_main.saveSettings
import nz.co.renbelix.megaplus_pos_android_main.startPos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothDevice::class])
class ReceiptPrintingTest {
    private val printer = LocalPrinter()

    @After
    fun tearDown() = printer.close()

    private fun bridgeTo(printerId: String): WebAppInterface {
        saveSettings("PRINTER_ID" to printerId)
        return startPos().bridge()
    }

    private fun receipt(reference: String, website: String? = "acme.example", email: String? = "hi@acme.example") = """
        {"reference":"$reference","order_reference":"INV-$reference","dispatched_date_string":"2026-12-17 10:00",
         "companyInfo":{"name":"Acme Foods",${website?.let { "\"website\":\"$it\"," } ?: ""}"address":"1 Queen St",
           "email":${email?.let { "\"$it\"" }},"phone":"09 555 0100","gst_no":"123-456-789","inv_policy":"No refunds on sale items"},
         "products":[{"title":"Dumpling platter","title_cn":"虾饺 * 烧卖 *","order_qty":2,"unit_retail":4.5,"incl_gst":9},
                     {"title":"Tea","title_cn":"","order_qty":1,"unit_retail":3,"incl_gst":3}],
         "order_subtotal":10.43,"order_gst":1.57,"order_incl_gst":12,"receipt_note":"Leave at the door"}
    """.trimIndent()

    @Test
    fun printReceiptDeliversTheWholeReceiptToTheNetworkPrinter() {
        bridgeTo(printer.id).printReceipt(receipt("R-1001"))
        idleUntil { printer.jobs.size == 1 }

        val job = printer.jobs[0]
        listOf("R-1001", "Acme Foods", "acme.example", "1 Queen St", "hi@acme.example", "Tel: 09 555 0100",
            "Invoice No: INV-R-1001", "GST Reg. No. 123-456-789", "Date: 2026-12-17 10:00",
            " Dumpling platter         x2 \$4.50 \$9.00\n", "  * 虾饺\n", "  * 烧卖\n",
            " Tea                      x1 \$3.00 \$3.00\n",
            "Balance Due:   \$10.43", "GST:           \$1.57", "Total Paid:    \$12.00",
            "Leave at the door", "STORE POLICY:", "No refunds on sale items"
        ).forEach { assertTrue(it, job.contains(it)) }
        val commands = String(printer.rawJobs[0], Charsets.ISO_8859_1)
        assertTrue("bold and underlined note", commands.contains("\u001b!\u0088\u001d!\u0011Leave at the door"))
        assertTrue("partial cut", commands.contains("\u001dVB\u0001"))
        assertTrue("cash drawer", commands.endsWith("\u001bp\u0000\u0019\u00fa"))
    }

    @Test
    fun aBluetoothMacPrinterIdPrintsOverRfcomm() {
        RecordingBluetoothDevice.sockets.clear()
        bridgeTo("AA:BB:CC:00:00:10").printReceipt(receipt("R-BT"))
        idleUntil { RecordingBluetoothDevice.sockets["AA:BB:CC:00:00:10"] != null }
        val socket = RecordingBluetoothDevice.sockets.getValue("AA:BB:CC:00:00:10").single()
        val printer = SocketReader(socket)
        idleUntil { printer.text().contains("Total Paid:    \$12.00") && !socket.isConnected }
        assertTrue(printer.text().contains("R-BT"))
    }

    @Test
    fun printDailySummaryDeliversPaymentsAndTheCashCountTable() {
        bridgeTo(printer.id).printDailySummary("""{"payments":{"Cash":120.5,"EFTPOS":80,"Voucher":10}}""")
        idleUntil { printer.jobs.size == 1 }

        val job = printer.jobs[0]
        listOf("Daily Summary", "Payment Method              Amount(NZD)", "Cash          \$120.50\n",
            "EFTPOS        \$80.00\n", "Voucher       \$10.00\n", "Notes          Qty        Subtotal(NZD)",
            "100       |            |", "50 c      |            |", "Total     |            |"
        ).forEach { assertTrue(it, job.contains(it)) }
        assertTrue(job.endsWith("\u001dVB\u0001"))
    }

    @Test
    fun jobsSentBackToBackPrintInOrderAndAFailedJobDoesNotStopTheQueue() {
        val bridge = bridgeTo(printer.id)
        bridge.printReceipt(receipt("FIRST"))
        bridge.printReceipt("{not a receipt")
        bridge.printDailySummary("""{"payments":{"Cash":1}}""")
        bridge.printReceipt(receipt("NO-WEB-OR-EMAIL", website = null, email = null))
        idleUntil { printer.jobs.size == 4 }

        assertTrue(printer.jobs[0].contains("FIRST") && printer.jobs[0].contains("Total Paid"))
        // The malformed job prints nothing after the printer's reset, and the queue moves on.
        assertEquals("\u001b@", printer.jobs[1])
        assertTrue(printer.jobs[2].contains("Daily Summary"))
        // A store with no website or email leaves those lines out and prints the whole receipt.
        val last = printer.jobs[3]
        assertTrue(last.contains("1 Queen St") && last.contains("No refunds on sale items"))
        assertFalse(last.contains("null"))
    }

    @Test
    fun withNoPrinterListeningAJobIsTriedThreeTimesThenTheQueueMovesOn() {
        val port = ServerSocket(0).use { it.localPort }
        val bridge = bridgeTo("127.0.0.1:$port")
        bridge.printReceipt(receipt("LOST"))
        bridge.printReceipt(receipt("FOUND"))
        fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }
        idleUntil { logged("code=2, msg=Connection refused, 127.0.0.1:$port, attempt=3") }

        LocalPrinter(port).use { late ->
            idleUntil { late.jobs.size == 1 }
            assertTrue(late.jobs[0].contains("FOUND"))
        }
        assertTrue(logged("重试结束, reason=connect_fail, max=3"))
        assertFalse(logged("attempt=4"))
    }
}
