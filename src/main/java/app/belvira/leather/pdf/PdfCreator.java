package app.belvira.leather.pdf;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.model.InvoiceItem;
import app.belvira.leather.model.InvoiceSummary;
import app.belvira.leather.model.OrderItem;
import app.belvira.leather.utils.NumberFormatter;

import c.b.b.a1.c_2;
import c.b.b.a1.l2;
import c.b.b.a1.p2;
import c.b.b.a1.s3;
import c.b.b.e;
import c.b.b.h0;
import c.b.b.i0;
import c.b.b.k;
import c.b.b.l;
import c.b.b.m;
import c.b.b.p;
import c.b.b.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Each writer opens the file at destination, fills and closes the document, then shows a toast.
 * Document and IO failures are logged and toasted. Casts, number parsing and list indexing throw
 * runtime exceptions that reach the caller. Toast calls throw on a thread without a Looper.
 */
public class PdfCreator {

    /**
     * Only border, column span, alignment and padding vary between calls. All other cell settings
     * are the same for every cell.
     */
    private l2 createCell(i0 p, int border, int col_span, int alignment, float padding) {
        l2 c = new l2(p);
        c.b(border);
        c.b(new e(0,0,0,60));
        c.m(padding);
        c.d(col_span);
        c.g(3);
        c.a(true);
        c.e(alignment);
        c.h(5);
        return c;
    }

    private i0 createParagraph(String str, p font, int alignment) {
        i0 p = new i0();
        p.f(5.f);
        p.e(5.f);
        p.a(alignment);
        p.a(font);
        p.a(str);
        return p;
    }

    /**
     * rows must hold InvoiceItem entries followed by exactly one InvoiceSummary as its last
     * element.
     */
    public void writeInvoice(String destination, Context context, String code, String username, String orderNum, String date, String invoiceNum, List<Object> rows) {
        k pdfDocument = new k(h0.a, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            s3.a(pdfDocument, new FileOutputStream(file));
            pdfDocument.b();
            pdfDocument.e(context.getResources().getString(R.string.customer_orders));
            pdfDocument.d(context.getResources().getString(R.string.orders));
            pdfDocument.c(context.getResources().getString(R.string.app_name));
            pdfDocument.a(context.getResources().getString(R.string.app_name));
            pdfDocument.b(context.getResources().getString(R.string.app_name));
            e decadeBlack = new e(0, 153, 204, 255);
            // Identity-H is the standard PDF identity CID encoding, which lets an embedded font
            // use glyphs beyond a single-byte range.
            c_2 font = c_2.a("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            p blackFont = new p(font, 18.f, 0, e.d);
            p decadeBlackFont = new p(font, 14.f, 0, decadeBlack);
            p smallBlackFont = new p(font, 14.f, 0, e.d);
            p smallRedFont = new p(font, 12.f, 0, e.c_4);
            p summaryFont = new p(font, 18.f, 0, e.e);

            // The spans in each row must add up to four. The first two cells span the whole width,
            // then four label cells and four value cells fill one row each.
            p2 table = new p2(4);
            table.d(100f);
            table.a(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.a(columnWidths);

            l2 cell;
            cell = createCell(createParagraph(context.getResources().getString(R.string.invoice), blackFont, 1), 0, 4, 1, 20);
            table.a((l2) cell);
            cell = createCell(createParagraph(username, blackFont, 1), 15, 4, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_qty), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_order_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_invoice_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_date), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(orderNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(invoiceNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph("#" + code, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(date, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            pdfDocument.a(table);


            // The five widths sum to 10, so the title column gets 40%. Each item fills two full
            // rows: five single cells, then description (span 4) plus code (span 1).
            p2 detailsTable = new p2(5);
            detailsTable.d(100f);
            columnWidths = new float[]{2f, 2f, 1f, 4f, 1f};
            detailsTable.a(columnWidths);

            cell = createCell(createParagraph(context.getResources().getString(R.string.invoice_detail), blackFont, 1), 0, 5, 1, 10);
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.sum), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.price_with_toman), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.count), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.title), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.row), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            //creating items detail table
            for (int i = 0; i < rows.size() - 1; i++) {
                InvoiceItem row = (InvoiceItem) rows.get(i);
                //sum
                cell = createCell(createParagraph(NumberFormatter.format(Double.parseDouble(row.getSum().trim())), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);
                //price for each
                cell = createCell(createParagraph(NumberFormatter.format(Double.parseDouble(row.getPrice().trim())), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);
                //count
                cell = createCell(createParagraph(row.getCount(), smallBlackFont, 1), 15, 1, 1, 5);
                detailsTable.a((l2) cell);
                //title
                cell = createCell(createParagraph(row.getTitle(), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);
                //index
                cell = createCell(createParagraph(String.valueOf(i), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);

                // The "" + concatenation turns a null description into the text "null" instead of
                // throwing.
                cell = createCell(createParagraph("" + row.getDescription(), smallBlackFont, 0), 15, 4, 0, 5);
                detailsTable.a((l2) cell);

                cell = createCell(createParagraph("#" + code, smallRedFont, 2), 15, 1, 2, 5);
                detailsTable.a((l2) cell);
            }
            pdfDocument.a(detailsTable);


            p2 summaryTable = new p2(3);
            summaryTable.d(100f);
            String price, discount, summary, label;
            // The last element is cast to InvoiceSummary, and anything else throws
            // ClassCastException.
            price = ((InvoiceSummary) rows.get(rows.size() - 1)).getSumTotal();
            discount = ((InvoiceSummary) rows.get(rows.size() - 1)).getDiscount();
            summary = ((InvoiceSummary) rows.get(rows.size() - 1)).getFinalAmount();
            //sum total
            price = NumberFormatter.format(Double.parseDouble(price.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.sum_total) + ":";
            // Each amount cell (span 1) and label cell (span 2) fill one row of the three columns,
            // giving three rows.
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.a((l2) cell);
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.a((l2) cell);
            //discount
            price = NumberFormatter.format(Double.parseDouble(discount.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.discount) + ":";
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.a((l2) cell);
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.a((l2) cell);
            //final amount
            price = NumberFormatter.format(Double.parseDouble(summary.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.final_amount) + ":";
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.a((l2) cell);
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.a((l2) cell);

            pdfDocument.a(summaryTable);

            //closing pdfDocument
            pdfDocument.close();
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        } catch (l e){
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Every element of rows must be a byte[]. Any other type throws ClassCastException.
     */
    public void writeCatalog(String destination, Context context, String code, String accountUsername, List<Object> rows) {
        k pdfDocument = new k(h0.a, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            s3.a(pdfDocument, new FileOutputStream(file));
            pdfDocument.b();
            pdfDocument.e(context.getResources().getString(R.string.catalog));
            pdfDocument.d(context.getResources().getString(R.string.catalog));
            pdfDocument.c(context.getResources().getString(R.string.app_name));
            pdfDocument.a(context.getResources().getString(R.string.app_name));
            pdfDocument.b(context.getResources().getString(R.string.app_name));
            e decadeBlack = new e(0, 153, 204, 255);
            c_2 font = c_2.a("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            p blackFont = new p(font, 18.f, 0, e.d);
            p decadeBlackFont = new p(font, 14.f, 0, decadeBlack);
            p smallBlackFont = new p(font, 14.f, 0, e.d);
            p smallRedFont = new p(font, 12.f, 0, e.c_4);
            p summaryFont = new p(font, 18.f, 0, e.e);

            p2 table = new p2(4);
            table.d(100f);
            table.a(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.a(columnWidths);

            l2 cell;
            cell = createCell(createParagraph(code, blackFont, 1), 0, 4, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(accountUsername, blackFont, 1), 0, 4, 1, 10);
            table.a((l2) cell);

            pdfDocument.a(table);

            for (int i = 0; i < rows.size(); i++) {
                s image = s.b((byte[]) rows.get(i));
                // When the image exceeds the page extent minus both margins, the factor is that
                // extent divided by the image's, as a percent; otherwise it is 100. For example,
                // 575 available and 1150 in the image gives 50. The two axes are computed
                // independently, so they can differ when only one overflows.
                float scaleX = image.E() > (pdfDocument.k().E() - pdfDocument.m() - pdfDocument.n() - 0) ? ((pdfDocument.k().E() - pdfDocument.m() - pdfDocument.n() - 0) / image.E()) * 100 : 100;
                float scaleY = image.z() > (pdfDocument.k().z() - pdfDocument.p() - pdfDocument.h() - 0) ? ((pdfDocument.k().z() - pdfDocument.p() - pdfDocument.h() - 0) / image.z()) * 100 : 100;
                image.b(scaleX, scaleY);
                image.d(1);
                pdfDocument.a((m) image);
            }

            //closing pdfDocument
            pdfDocument.close();
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        }catch (l e){
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every element of rows must be an OrderItem, and there is no summary entry. An empty list
     * yields only the header tables.
     */
    public void writeOrders(String destination, Context context, String code, String username, String orderNum, String date, String invoiceNum, List<Object> rows) {
        k pdfDocument = new k(h0.a, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            s3.a(pdfDocument, new FileOutputStream(file));
            pdfDocument.b();
            pdfDocument.e(context.getResources().getString(R.string.orders));
            pdfDocument.d(context.getResources().getString(R.string.orders));
            pdfDocument.c(context.getResources().getString(R.string.app_name));
            pdfDocument.a(context.getResources().getString(R.string.app_name));
            pdfDocument.b(context.getResources().getString(R.string.app_name));
            e decadeBlack = new e(0, 153, 204, 255);
            c_2 font = c_2.a("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            p blackFont = new p(font, 18.f, 0, e.d);
            p decadeBlackFont = new p(font, 14.f, 0, decadeBlack);
            p smallBlackFont = new p(font, 14.f, 0, e.d);
            p smallRedFont = new p(font, 12.f, 0, e.c_4);
            p summaryFont = new p(font, 18.f, 0, e.e);

            p2 table = new p2(4);
            table.d(100f);
            table.a(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.a(columnWidths);

            l2 cell;
            cell = createCell(createParagraph(context.getResources().getString(R.string.order), blackFont, 1), 0, 4, 1, 20);
            table.a((l2) cell);
            cell = createCell(createParagraph(username, blackFont, 1), 15, 4, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_qty), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_invoice_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_order_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_date), decadeBlackFont, 1), 13, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(orderNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(invoiceNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph("#" + code, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            cell = createCell(createParagraph(date, smallBlackFont, 1), 14, 1, 1, 10);
            table.a((l2) cell);
            pdfDocument.a(table);


            // The widths 1, 4, 1 give the title column two thirds of the width. Each item fills
            // two rows: three single cells, then description (span 2) plus code (span 1).
            p2 detailsTable = new p2(3);
            detailsTable.d(100f);
            columnWidths = new float[]{1f, 4f, 1f};
            detailsTable.a(columnWidths);

            cell = createCell(createParagraph(context.getResources().getString(R.string.order_details), blackFont, 1), 0, 5, 1, 10);
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.count), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.title), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.row), smallBlackFont, 1), 2, 1, 1, 5);
            cell.a(new e(0, 50, 60, 20));
            detailsTable.a((l2) cell);
            //creating items detail table
            for (int i = 0; i < rows.size(); i++) {
                OrderItem row = (OrderItem) rows.get(i);
                //count
                cell = createCell(createParagraph(row.getCount(), smallBlackFont, 1), 15, 1, 1, 5);
                detailsTable.a((l2) cell);
                //title
                cell = createCell(createParagraph(row.getTitle(), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);
                //index
                cell = createCell(createParagraph(String.valueOf(i), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.a((l2) cell);

                cell = createCell(createParagraph("" + row.getDescription(), smallBlackFont, 0), 15, 2, 0, 5);
                detailsTable.a((l2) cell);

                cell = createCell(createParagraph("#" + code, smallRedFont, 2), 15, 1, 2, 5);
                detailsTable.a((l2) cell);
            }
            pdfDocument.a(detailsTable);

            //closing pdfDocument
            pdfDocument.close();
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        }catch (l e){
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
