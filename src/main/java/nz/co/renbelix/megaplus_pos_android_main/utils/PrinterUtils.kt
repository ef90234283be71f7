/*
 * Drives a receipt printer over Ethernet or Bluetooth through the posprinter library, printing
 * receipts and daily summaries from JSON payloads. Print requests go into a queue, and a
 * processing flag lets only one job run at a time, with each step posted to the main looper. For
 * each job the old connection is dropped and a new one is connected, with up to three attempts
 * spaced by a delay. On success a POSPrinter is built over it and the payload is printed; 300 ms
 * later the printer is closed and the next job starts. initPrinter sets the address every connect
 * uses and initialises POSConnect with the context.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.POSPrinter
import timber.log.Timber
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

object PrinterUtils {
    /**
     * Used when the given address is blank; it is not a Bluetooth MAC, so it resolves to an
     * Ethernet device.
     */
    private const val DEFAULT_PRINTER_ID = "192.168.0.0"
    /**
     * Attempts count from 1, so a job gets at most three connect calls: the first plus two
     * retries.
     */
    private const val CONNECT_RETRY_MAX = 3
    private const val CONNECT_RETRY_DELAY_MS = 600L

    private var connection: IDeviceConnection? = null

    /**
     * Non-null only between a successful connect and the next close or reset; both print methods
     * treat null as "not connected" and end the job.
     */
    private var printer: POSPrinter? = null
    private lateinit var context: Context
    private var printerId = DEFAULT_PRINTER_ID

    private val mainHandler = Handler(Looper.getMainLooper())
    private val queueLock = Any()
    /**
     * Guarded by queueLock; the chain on the main handler polls it one job at a time.
     */
    private val printQueue: ArrayDeque<PrintJob> = ArrayDeque()
    /**
     * True from the moment a chain is started until a poll finds the queue empty, so at most one
     * chain runs.
     */
    private val isProcessingQueue = AtomicBoolean(false)

    private data class PrintJob(
        val type: PrintJobType,
        val jsonData: String
    ) {
        // Used only in log lines and passed to finishCurrentPrintJob.
        val tag: String
            get() = if (type == PrintJobType.RECEIPT) {
                "receipt"
            } else {
                "daily_summary"
            }
    }

    private enum class PrintJobType {
        RECEIPT,
        DAILY_SUMMARY
    }

    /**
     * Create connection
     */
    fun initPrinter(applicationContext: Context, printerIp: String) {
        // Surrounding whitespace is trimmed, and an empty result falls back to the default
        // address.
        printerId = normalizePrinterId(printerIp)

        context = applicationContext
        POSConnect.init(context)
        // This only creates a device object whose type matches the address; no connect happens
        // until a job runs.
        ensureConnectionReady()
        if (connection == null) {
            Timber.d("PrinterUtils: connection is null, cannot connect")
            return
        }
    }

    /**
     * Queue a receipt print job
     */
    fun connectPrinter(jsonData: String) {
        enqueuePrintJob(PrintJob(PrintJobType.RECEIPT, jsonData))
    }

    /**
     * Queue a Daily Summary print job
     */
    fun connectPrinterToPrintDailySummary(jsonData: String) {
        enqueuePrintJob(PrintJob(PrintJobType.DAILY_SUMMARY, jsonData))
    }

    /**
     * Close Printer
     */
    fun closePrinter() {
        // The connection object is closed but kept; processNextPrintJob resets it before the next
        // job.
        printer = null
        connection?.close()
    }

    private fun enqueuePrintJob(job: PrintJob) {
        var shouldStart = false
        // Adding the job and claiming the flag happen under the same lock as the poll in
        // processNextPrintJob, so a job added as the queue drains is either polled by the running
        // chain or starts a new one.
        synchronized(queueLock) {
            printQueue.add(job)
            Timber.d("[${job.tag}] 打印任务入队, queueSize=${printQueue.size}")
            if (isProcessingQueue.compareAndSet(false, true)) {
                shouldStart = true
            }
        }
        if (shouldStart) {
            // Only the caller that flips the flag from false to true starts the chain, and it runs
            // on the main thread whatever thread enqueued.
            mainHandler.post { processNextPrintJob() }
        }
    }

    private fun processNextPrintJob() {
        val job = synchronized(queueLock) {
            val nextJob = printQueue.poll()
            if (nextJob == null) {
                // Clearing the flag under the lock ends the chain; the next enqueue will start a
                // fresh one.
                isProcessingQueue.set(false)
                return
            }
            nextJob
        }

        Timber.d("[${job.tag}] 开始打印任务, remainingQueueSize=${printQueue.size}")
        // Every job starts from a freshly created connection rather than reusing the previous
        // job's one.
        resetConnection()
        connectAttempt(attempt = 1, job = job)
    }

    private fun connectAttempt(attempt: Int, job: PrintJob) {
        ensureConnectionReady()
        val conn = connection
        if (conn == null) {
            Timber.d("[${job.tag}] 连接对象为空")
            // The job is dropped without a retry, and finishing still advances the queue.
            finishCurrentPrintJob(job.tag)
            return
        }

        // The callback decides the outcome: success prints, and every other code either schedules
        // another attempt or ends the job.
        conn.connect(printerId) { code, msg ->
            Timber.d("[${job.tag}] Printer连接状态: code=$code, msg=$msg, $printerId, attempt=$attempt")
            when (code) {
                POSConnect.CONNECT_SUCCESS -> {
                    Timber.d("[${job.tag}] Printer连接成功")
                    printer = POSPrinter(connection)
                    printQueuedJob(job)
                }

                4,
                7 -> {
                    Timber.d("[${job.tag}] Printer连接中断，重建连接后重试")
                    // For codes 4 and 7 the connection is discarded here; retryOrFinish discards
                    // it again before the delayed attempt.
                    resetConnection()
                    retryOrFinish(attempt, job, "interrupt")
                }

                else -> {
                    Timber.d("[${job.tag}] Printer连接失败: $msg")
                    retryOrFinish(attempt, job, "connect_fail")
                }
            }
        }
    }

    /**
     * Example: attempt 1 fails, so the connection is reset and attempt 2 runs 600 ms later; when
     * attempt 3 fails, 3 >= 3 ends the job, after about 1.2 s of waiting in all.
     */
    private fun retryOrFinish(attempt: Int, job: PrintJob, reason: String) {
        if (attempt >= CONNECT_RETRY_MAX) {
            Timber.d("[${job.tag}] 重试结束, reason=$reason, max=$CONNECT_RETRY_MAX")
            finishCurrentPrintJob(job.tag)
            return
        }
        resetConnection()
        mainHandler.postDelayed({ connectAttempt(attempt + 1, job) }, CONNECT_RETRY_DELAY_MS)
    }

    /**
     * The print methods finish the job themselves, both after printing and when no printer exists.
     * An exception, such as a failed cast of a payload field, is caught here and also finishes the
     * job so the queue keeps moving.
     */
    private fun printQueuedJob(job: PrintJob) {
        try {
            when (job.type) {
                PrintJobType.RECEIPT -> printReceipt(job.jsonData)
                PrintJobType.DAILY_SUMMARY -> printDailySummary(job.jsonData)
            }
        } catch (e: Exception) {
            Timber.d("[${job.tag}] 打印任务异常: ${e.message}")
            finishCurrentPrintJob(job.tag)
        }
    }

    private fun finishCurrentPrintJob(tag: String) {
        // After 300 ms the printer is closed, and processNextPrintJob either takes the next job or
        // clears the processing flag.
        mainHandler.postDelayed({
            Timber.d("[$tag] 0.3秒后关闭打印机连接")
            closePrinter()
            processNextPrintJob()
        }, 300L)
    }

    private fun ensureConnectionReady() {
        val expectedType = resolveDeviceType(printerId)
        // A new object is needed when there is none, when its type differs from the one the
        // address implies, or when reading its type throws.
        val needRecreate = connection == null ||
            runCatching { connection?.connectType == expectedType }.getOrDefault(false).not()

        if (needRecreate) {
            runCatching { connection?.close() }
            Timber.d("创建新的connection对象, printerId=$printerId, type=$expectedType")
            connection = POSConnect.createDevice(expectedType)
            // Any POSPrinter was built on the replaced connection, so it is dropped too.
            printer = null
        }
    }

    private fun resetConnection() {
        runCatching { connection?.close() }
        connection = null
        printer = null
    }

    private fun normalizePrinterId(printerId: String): String {
        val normalized = printerId.trim()
        return if (normalized.isEmpty()) DEFAULT_PRINTER_ID else normalized
    }

    private fun resolveDeviceType(printerId: String): Int {
        return if (isBluetoothMac(printerId)) {
            POSConnect.DEVICE_TYPE_BLUETOOTH
        } else {
            POSConnect.DEVICE_TYPE_ETHERNET
        }
    }

    /**
     * True only for six colon-separated hex pairs in either case, such as "AA:BB:CC:DD:EE:FF"; an
     * IP address or anything else gives Ethernet.
     */
    private fun isBluetoothMac(value: String): Boolean {
        val sequence = value.trim()
        return Regex("(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$").matches(sequence)
    }


    /**
     * Print the Receipt
     */
    fun printReceipt(jsonData: String) {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        // Gson reads every JSON number in this untyped map as a Double, which the "%.2f"
        // formatting and the whole-quantity check below depend on.
        val map: Map<String, Any> = gson.fromJson(jsonData, type)
        Timber.d("Printing receipt with data: $map")
        Timber.d("${map["companyInfo"]}")
        // The payload is parsed before this check, so malformed JSON throws even when no printer
        // is connected.
        if (printer == null) {
            Timber.d("PrinterUtils打印机未连接")
            finishCurrentPrintJob("receipt")
            return
        } else {
            Timber.d("$printer")
            //Header
            printer?.printText("******************************************\n", 1, 8, 0)
            printer?.printText("${map["reference"]}\n\n", 1, 8, 51)
            printer?.printText("******************************************\n\n", 1, 8, 0)

            //Company Info
            val companyInfo = map["companyInfo"] as? Map<*, *>
            printer?.printText("${companyInfo?.get("name")}\n", 1, 8, 17)
            // A missing or non-string website, email, receipt_note or inv_policy counts as empty,
            // and its line is left out.
            if ((companyInfo?.get("website") as? String).orEmpty().isNotEmpty()) {
                printer?.printText("${companyInfo?.get("website")}\n", 1, 8, 0)
            }
            printer?.printText("${companyInfo?.get("address")}\n", 1, 8, 0)
            if ((companyInfo?.get("email") as? String).orEmpty().isNotEmpty()) {
                printer?.printText("${companyInfo?.get("email")}\n", 1, 8, 0)
            }
            printer?.printText("Tel: ${companyInfo?.get("phone")}\n", 1, 8, 0)
            printer?.printText("----------------------------------------\n", 1, 8, 0)

            printer?.printText("Invoice No: ${map["order_reference"]}\n", 1, 8, 0)
            printer?.printText("Tax Invoice GST Reg. No. ${companyInfo?.get("gst_no")}\n",1, 8, 0)
            printer?.printText("Date: ${map["dispatched_date_string"]}\n", 1, 8, 0)
            printer?.printText("----------------------------------------\n", 1, 8, 0)

            //Title: Item | Qty | Price | Total
            printer?.printText(" Item                      Qty  Price  Total\n", 0, 8, 0)

            //中间产品列表 product list
            val products = map["products"] as? List<*>
            Timber.d("Products: $products")
            products?.forEach { product ->
                val productMap = product as Map<*, *>
                // Titles are fitted to 24 columns: a 30-character title becomes its first 23
                // characters plus a space, and a 10-character title is padded with 14 spaces.
                val maxTitleLength = 24

                // title and title_cn must both be strings; otherwise the cast throws and
                // printQueuedJob ends the job partway through the receipt.
                val rawTitle = productMap["title"] as String
                val name = if (rawTitle.length > maxTitleLength) {
                    rawTitle.substring(0, maxTitleLength - 1) + " "
                } else {
                    rawTitle.padEnd(maxTitleLength)
                }
                val nameCn = productMap["title_cn"] as String
                // A whole quantity read as a Double prints without its ".0".
                val qty = productMap["order_qty"]?.let { if (it is Double && it % 1 == 0.0) it.toLong() else it } ?: ""
                val unitRetail = productMap["unit_retail"] ?: ""
                val total = productMap["incl_gst"] ?: ""

                // Format the unit_retail and total values to always show two decimal places
                val formattedUnitRetail = String.format("%.2f", unitRetail)
                val formattedTotal = String.format("%.2f", total)

                printer?.printText(" $name x$qty \$$formattedUnitRetail \$$formattedTotal\n", 0, 8, 0)
                // Each non-blank piece of title_cn between asterisks becomes its own indented
                // line; "A*B* " prints "  * A" and "  * B".
                if (nameCn.contains('*')) {
                    val subItems = nameCn.split("*").map { it.trim() }.filter { it.isNotEmpty() }
                    subItems.forEach { item ->
                        printer?.printText("  * $item\n", 0, 8, 0)
                    }
                }
            }

            printer?.printText("----------------------------------------\n", 1, 8, 0)

            //底部金额统计 bottom amount statistics
            val formattedOrderSubtotal = String.format("%.2f", map["order_subtotal"])
            printer?.printText("Balance Due:   \$$formattedOrderSubtotal\n", 1, 8, 17)
            val formattedOrderGst = String.format("%.2f", map["order_gst"])
            printer?.printText("GST:           \$$formattedOrderGst\n", 1, 8, 17)
            val formattedOrderInclGst = String.format("%.2f", map["order_incl_gst"])
            printer?.printText("Total Paid:    \$$formattedOrderInclGst\n", 1, 8, 17)

            //备注 notes
            if ((map["receipt_note"] as? String).orEmpty().isNotEmpty()) {
                printer?.printText("\nNotes:\n", 1, 8, 0)
                printer?.printText("${map["receipt_note"]}\n", 1, 136, 17)
            }

            //结尾 footer
            printer?.printText("\nThank you for shopping with us!\n", 1, 8, 0)
            if ((companyInfo?.get("inv_policy") as? String).orEmpty().isNotEmpty()) {
                printer?.printText("\nSTORE POLICY:", 1, 8, 0)
                printer?.printText("\n${companyInfo?.get("inv_policy")}\n", 1, 128, 0)
            }
            // The paper is cut before the cash drawer is opened, and only then is the job
            // finished.
            printer?.cutHalfAndFeed(1)
            printer?.openCashBox(0)//打开钱箱 open the cash drawer

            // Close printer after receipt print
            finishCurrentPrintJob("receipt")
        }
    }

    /**
     * Print Daily Summary Receipt
     */
    fun printDailySummary(jsonData: String) {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        val dataMap: Map<String, Any> = gson.fromJson(jsonData, type) //is the entire payload
        // A missing or non-object payments field gives an empty map, so the table has headers and
        // no rows.
        val payments = dataMap["payments"] as? Map<*, *> ?: emptyMap<String, Double>()

        // 打印数据内容
        Timber.d("打印每日结算数据: $payments")
        if (printer == null) {
        Timber.d("打印机未连接")
        finishCurrentPrintJob("daily_summary")
        } else {
            printer?.printText("*********************\n\n", 1, 8, 17)
            printer?.printText("   Daily Summary   \n\n", 1, 8, 17)
            printer?.printText("*********************\n\n", 1, 8, 17)

            printer?.printText("Payment Method              Amount(NZD)\n", 0, 8, 0)
            printer?.printText("------------------------------------------\n", 0, 8, 0)
            //支付方式列表 payment methods
            payments.forEach { (method, amount) ->
                method as String
                // Each key must be a string and is padded to 12 columns so the amounts line up.
                val methodStr = method.padEnd(12)//左对齐
                val formattedAmount = String.format("%.2f", amount)
                printer?.printText("$methodStr  \$$formattedAmount\n", 0, 8, 17)
            }
            printer?.printText("\n\n", 0, 8, 0)

            // One row per denomination and a Total row, each with empty columns for the counts and
            // subtotals to be filled in.
            val nominalList = listOf("100", "50", "20", "10", "5", "2", "1",  "50 c", "20 c", "10 c", "Total")
            printer?.printText("Notes          Qty        Subtotal(NZD)\n", 0, 8, 0)
            printer?.printText("------------------------------------------\n", 0, 8, 0)
            //底部评测表单 bottom evaluation table
            nominalList .forEach{ method ->
                printer?.printText("${method.padEnd(10)}|            |             \n", 0, 8, 0)
                printer?.printText("------------------------------------------\n", 0, 8, 0)
            }
            printer?.printText("\n DEMO TILL !\n", 1, 8, 17)
            printer?.printText("www.shopfront.example!\n", 1, 136, 0)
            // The daily summary ends with a cut and does not open the cash drawer.
            printer?.cutHalfAndFeed(1)

            // Close printer after daily summary print
            finishCurrentPrintJob("daily_summary")
        }

    }

}
