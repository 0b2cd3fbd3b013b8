/*
 * Shows one sale as an on-screen receipt and lets the user print it or share it as text.
 * ReceiptScreen finds the sale among the current shop's sales by id. It works out one timestamp
 * and date string and passes them to the card, the share message and the print job, so all three
 * show the same date. Printing goes through printReceipt, whose PrintDocumentAdapter reports one
 * page at layout and draws the receipt onto a 300 by 500 PDF page at write.
 */
package com.raldavia.malyaar.ui

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Sale
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.Jalali

import java.io.FileOutputStream

// ---- Receipt -------------------------------------------------------------------

@Composable
fun ReceiptScreen(state: AppState, saleId: Long) {
    // With no shop selected this returns before any UI is emitted, so the screen is blank, without
    // even the top bar.
    val shop = state.shop ?: return
    // Loads every sale of the shop and scans them for the id; an unknown id yields null, which is
    // handled only after the top bar so the user can still go back.
    val sale = state.db.listSales(shop.id).find { it.id == saleId }
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TopBar("رسید", onBack = { state.back() })
        // Column is an inline function, so this return leaves ReceiptScreen itself after the note
        // is shown.
        if (sale == null) { EmptyNote("این فروش پیدا نشد."); return }

        // The sale's own moment (stored in UTC; now if it does not parse). Computed once per
        // composition and shared by the card, the share text and the print job.
        val soldAt = state.db.parseIsoMillis(sale.createdAt) ?: System.currentTimeMillis()
        // Passing soldAt makes the date line follow the sale's stored moment rather than the
        // current time.
        val datePart = Jalali.today(soldAt).withWeekday()

        // The shared receipt text.
        val receiptText = "دکان ${shop.name}\n$datePart\nفروش: ${DariNumbers.money(sale.amount)} افغانی\nتشکر"

        // The on-screen "paper" receipt.
        Card(
            modifier = Modifier.padding(vertical = 8.dp),
            shape = MalyaarCardShape,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(shop.name, style = MaterialTheme.typography.headlineMedium)
                Text(
                    "$datePart — ${Jalali.nowTime(soldAt)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))

                if (sale.itemName.isNotEmpty()) {
                    // The unit is wrapped in parentheses only when present; an empty unit leaves
                    // just a trailing space after the item name.
                    val unit = if (sale.unit.isNotEmpty()) "(${sale.unit})" else ""
                    Text("${sale.itemName} $unit", style = MaterialTheme.typography.bodyLarge)
                }
                Text(
                    "فروش: ${DariNumbers.money(sale.amount)} افغانی",
                    style = MaterialTheme.typography.titleLarge,
                )
                // A sale without a recorded profit (null) shows no profit line at all.
                sale.profit?.let {
                    Text(
                        "سود حدوداً: ${DariNumbers.money(it)} افغانی",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (sale.note.isNotEmpty()) {
                    Text("یادداشت: ${sale.note}", style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(12.dp))
                Text("تشکر", style = MaterialTheme.typography.titleLarge)
            }
        }

        Spacer(Modifier.height(12.dp))

        // The print job receives only the shop name, raw amount, item name and date string; unit,
        // profit, note and time are not printed.
        BigButton("چاپ رسید", onClick = { printReceipt(ctx, shop.name, sale.amount, sale.itemName, datePart) })

        Spacer(Modifier.height(8.dp))

        // The shared text is receiptText, which carries shop, date and amount but not the item,
        // profit or note.
        BigOutlineButton(
            "هم\u200cرسانی متن رسید",
            onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, receiptText)
                }
                ctx.startActivity(Intent.createChooser(intent, "رسید را بفرست"))
            },
        )

        Spacer(Modifier.height(8.dp))
        // This line is always displayed, whether or not a print was attempted.
        Text(
            "چاپ خراب شد، فروش سر جایش است.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// ---- Printing --------------------------------------------------------------
//
// Renders the receipt as a one-page PDF and hands it to the system print service.
private fun printReceipt(context: Context, shopName: String, amount: Long, itemName: String, date: String) {
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val adapter = object : PrintDocumentAdapter() {
        // Layout ignores the attributes and the cancellation signal; it always reports a single
        // page and passes true so the framework treats the layout as changed and proceeds to
        // onWrite.
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: Bundle?,
        ) {
            callback?.onLayoutFinished(
                PrintDocumentInfo.Builder("malyaar-receipt")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build(),
                true,
            )
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?,
        ) {
            val pdf = PdfDocument()
            // The page is 300 by 500 PDF points, so x = 150 below is the horizontal middle, and
            // CENTER alignment centres each line on it.
            val pageInfo = PdfDocument.PageInfo.Builder(300, 500, 1).create()
            val page = pdf.startPage(pageInfo)
            val paint = Paint().apply {
                textSize = 16f
                textAlign = Paint.Align.CENTER
            }
            val canvas = page.canvas
            // Baselines start at 60 and step 30 per line, with 40 before the thanks line: with an
            // item name the lines sit at 60, 90, 120, 150 and 190; without one, the thanks line
            // lands at 160.
            var y = 60f
            canvas.drawText(shopName, 150f, y, paint); y += 30f
            canvas.drawText(date, 150f, y, paint); y += 30f
            if (itemName.isNotEmpty()) {
                canvas.drawText(itemName, 150f, y, paint); y += 30f
            }
            canvas.drawText("مجموع: $amount افغانی", 150f, y, paint); y += 40f
            canvas.drawText("تشکر", 150f, y, paint)
            pdf.finishPage(page)
            // Success reports ALL_PAGES whatever range was requested; any exception's message goes
            // to onWriteFailed, and finally closes the document on both paths.
            try {
                // A null destination makes FileOutputStream throw NullPointerException, which the
                // catch below turns into a failed write.
                FileOutputStream(destination?.fileDescriptor).use { pdf.writeTo(it) }
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback?.onWriteFailed(e.message)
            } finally {
                pdf.close()
            }
        }
    }
    // Default print attributes are passed, so the user picks paper and printer in the system
    // dialog; the job name labels it in the print queue.
    printManager.print("MalYaar Receipt", adapter, PrintAttributes.Builder().build())
}
