/*
 * Builds PDF files on the device for three layouts: an invoice with item lines and totals, a
 * catalog of images, and an order list. Each public method opens an A4 document with 10-point
 * margins, writes it to the destination path, fills metadata from string resources, and embeds one
 * TrueType font for all text. Tables are made from cells produced by createCell wrapping
 * paragraphs from createParagraph, with every cell set to right-to-left text. A toast reports
 * success after the document is closed, or shows the exception message on a DocumentException or
 * IOException; other exceptions reach the caller.
 */
package app.belvira.leather.pdf;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.model.InvoiceItem;
import app.belvira.leather.model.InvoiceSummary;
import app.belvira.leather.model.OrderItem;
import app.belvira.leather.utils.NumberFormatter;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.Color;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfCreator {

    /**
     * Wraps a paragraph in a table cell. In iText the border argument is a bitmask of TOP 1,
     * BOTTOM 2, LEFT 4 and RIGHT 8, so 15 draws all four sides, 13 leaves out the bottom, 14
     * leaves out the top, 2 draws only the bottom and 0 draws none. Alignment uses Element's left,
     * center and right values 0, 1 and 2, and colspan is the number of table columns the cell
     * covers.
     */
    private PdfPCell createCell(Paragraph p, int border, int colspan, int alignment, float padding) {
        PdfPCell cell = new PdfPCell(p);
        cell.setBorder(border);
        // Black with alpha 60 out of 255 gives a light translucent grey for every border drawn.
        cell.setBorderColor(new Color(0,0,0,60));
        cell.setPadding(padding);
        cell.setColspan(colspan);
        // Only the text inside the cell runs right to left. The table keeps its default direction,
        // so cells are still placed left to right in the order they are added.
        cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        // Padding is measured from the font's ascender rather than the full line height, which
        // keeps the text vertically centered in its cell.
        cell.setUseAscender(true);
        cell.setHorizontalAlignment(alignment);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Builds a paragraph with 5 points of space above and below. The font must be set before the
     * text is added so the added text takes that font.
     */
    private Paragraph createParagraph(String text, Font font, int alignment) {
        Paragraph p = new Paragraph();
        p.setSpacingBefore(5.f);
        p.setSpacingAfter(5.f);
        p.setAlignment(alignment);
        p.setFont(font);
        p.add(text);
        return p;
    }

    /**
     * Writes an invoice PDF. All elements of rows except the last must be InvoiceItem, and the
     * last must be the InvoiceSummary that holds the totals. With an empty list the item loop is
     * skipped and reading the summary throws IndexOutOfBoundsException, which this method does not
     * catch. Amount strings must parse as doubles after trimming, or NumberFormatException
     * propagates.
     */
    public void writeInvoice(String destination, Context context, String code, String username, String orderNum, String date, String invoiceNum, List<Object> rows) {
        Document pdfDocument = new Document(PageSize.A4, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            // The writer must be attached before open(), since it is the writer that sends the
            // pages into the file stream.
            PdfWriter.getInstance(pdfDocument, new FileOutputStream(file));
            pdfDocument.open();
            pdfDocument.addTitle(context.getResources().getString(R.string.customer_orders));
            pdfDocument.addSubject(context.getResources().getString(R.string.orders));
            pdfDocument.addKeywords(context.getResources().getString(R.string.app_name));
            pdfDocument.addAuthor(context.getResources().getString(R.string.app_name));
            pdfDocument.addCreator(context.getResources().getString(R.string.app_name));
            // Despite its name, this color is a blue, with RGB 0, 153, 204 and full opacity.
            Color decadeBlack = new Color(0, 153, 204, 255);
            // Identity-H is iText's Unicode horizontal encoding, and the final true embeds the
            // font in the PDF. This lets the right-to-left glyphs display on readers that do not
            // have the font installed.
            BaseFont font = BaseFont.createFont("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            Font blackFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);
            Font decadeBlackFont = new Font(font, 14.f, Font.NORMAL, decadeBlack);
            Font smallBlackFont = new Font(font, 14.f, Font.NORMAL, Color.BLACK);
            Font smallRedFont = new Font(font, 12.f, Font.NORMAL, Color.RED);
            Font summaryFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);

            // The header table has four equal columns. A cell spanning all four takes a full row,
            // and single-column cells fill the rows four at a time.
            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100f);
            table.setSpacingAfter(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.setWidths(columnWidths);

            PdfPCell cell;
            // Title row with no border and 20 points of padding, which is more than the other
            // cells use.
            cell = createCell(createParagraph(context.getResources().getString(R.string.invoice), blackFont, 1), 0, 4, 1, 20);
            table.addCell(cell);
            // All four borders, so the username forms a boxed full-width row under the title.
            cell = createCell(createParagraph(username, blackFont, 1), 15, 4, 1, 10);
            table.addCell(cell);
            // The label cells have no bottom border (13) and the value cells below them have no
            // top border (14). Each label and the value under it read as one box split by no line.
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_qty), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_order_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_invoice_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_date), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(orderNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(invoiceNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            // The code is shown with a leading "#" in the third value column.
            cell = createCell(createParagraph("#" + code, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(date, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            pdfDocument.add(table);


            // Item table with five columns. The widths 2, 2, 1, 4, 1 sum to 10, giving sum and
            // price 20% each, count 10%, title 40% and row number 10% of the page width.
            PdfPTable detailsTable = new PdfPTable(5);
            detailsTable.setWidthPercentage(100f);
            columnWidths = new float[]{2f, 2f, 1f, 4f, 1f};
            detailsTable.setWidths(columnWidths);

            cell = createCell(createParagraph(context.getResources().getString(R.string.invoice_detail), blackFont, 1), 0, 5, 1, 10);
            detailsTable.addCell(cell);
            // The header cells carry only a bottom border and a faint tinted background. They are
            // added sum, price, count, title, row, so the row column lands at the far right.
            cell = createCell(createParagraph(context.getResources().getString(R.string.sum), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.price_with_toman), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.count), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.title), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.row), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            //creating items detail table
            for (int i = 0; i < rows.size() - 1; i++) {
                // The loop stops one element short of the end because the last element is the
                // summary. Each item fills two table rows: five single cells, then an explanation
                // spanning four columns and the code in the last one.
                InvoiceItem row = (InvoiceItem) rows.get(i);
                //sum
                cell = createCell(createParagraph(NumberFormatter.format(Double.parseDouble(row.getTotal().trim())), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);
                //price for each
                cell = createCell(createParagraph(NumberFormatter.format(Double.parseDouble(row.getPrice().trim())), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);
                //count
                cell = createCell(createParagraph(row.getQuantity(), smallBlackFont, 1), 15, 1, 1, 5);
                detailsTable.addCell(cell);
                //title
                cell = createCell(createParagraph(row.getTitle(), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);
                //index
                cell = createCell(createParagraph(String.valueOf(i), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);

                // Concatenating with "" turns a null explanation into the text "null" instead of
                // throwing.
                cell = createCell(createParagraph("" + row.getExplanation(), smallBlackFont, 0), 15, 4, 0, 5);
                detailsTable.addCell(cell);

                // The code is printed in small red text, right-aligned, on every item, in the
                // column under the row number.
                cell = createCell(createParagraph("#" + code, smallRedFont, 2), 15, 1, 2, 5);
                detailsTable.addCell(cell);
            }
            // Everything in the item table is added in one step once the loop has finished.
            pdfDocument.add(detailsTable);


            // The summary table has three equal columns. Each total uses one row: the amount in
            // the first column and the label spanning the other two.
            PdfPTable summaryTable = new PdfPTable(3);
            summaryTable.setWidthPercentage(100f);
            String price, discount, summary, label;
            // The summary is always the last element of rows, which is the same element the item
            // loop skipped.
            price = ((InvoiceSummary) rows.get(rows.size() - 1)).getSubtotal();
            discount = ((InvoiceSummary) rows.get(rows.size() - 1)).getDiscount();
            summary = ((InvoiceSummary) rows.get(rows.size() - 1)).getFinalAmount();
            //sum total
            price = NumberFormatter.format(Double.parseDouble(price.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.sum_total) + ":";
            // Amount cell with no border. The text is the parsed and formatted value followed by
            // the currency word from resources.
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.addCell(cell);
            // Label spanning two columns, with a colon appended to the resource text.
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.addCell(cell);
            //discount
            price = NumberFormatter.format(Double.parseDouble(discount.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.discount) + ":";
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.addCell(cell);
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.addCell(cell);
            //final amount
            price = NumberFormatter.format(Double.parseDouble(summary.trim())) + " " + context.getResources().getString(R.string.toman);
            label = context.getResources().getString(R.string.final_amount) + ":";
            cell = createCell(createParagraph(price, summaryFont, 2), 0, 1, 0, 5);
            summaryTable.addCell(cell);
            cell = createCell(createParagraph(label, summaryFont, 2), 0, 2, 2, 5);
            summaryTable.addCell(cell);

            pdfDocument.add(summaryTable);

            //closing pdfDocument
            pdfDocument.close();
            // Success is reported only after close() has finished writing the document.
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        } catch (DocumentException e){
            // These catches cover font loading, file creation and table errors. The failure is
            // logged under the tag PDFCreator and the exception message is shown to the user.
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Writes a catalog PDF: a header with the title and store name, then one image per element of
     * rows. Each element must be a byte array of image data, or the cast throws
     * ClassCastException, which this method does not catch. An empty list produces a document with
     * only the header.
     */
    public void writeCatalog(String destination, Context context, String title, String storeName, List<?> rows) {
        Document pdfDocument = new Document(PageSize.A4, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            PdfWriter.getInstance(pdfDocument, new FileOutputStream(file));
            pdfDocument.open();
            pdfDocument.addTitle(context.getResources().getString(R.string.catalog));
            pdfDocument.addSubject(context.getResources().getString(R.string.catalog));
            pdfDocument.addKeywords(context.getResources().getString(R.string.app_name));
            pdfDocument.addAuthor(context.getResources().getString(R.string.app_name));
            pdfDocument.addCreator(context.getResources().getString(R.string.app_name));
            Color decadeBlack = new Color(0, 153, 204, 255);
            BaseFont font = BaseFont.createFont("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            Font blackFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);
            Font decadeBlackFont = new Font(font, 14.f, Font.NORMAL, decadeBlack);
            Font smallBlackFont = new Font(font, 14.f, Font.NORMAL, Color.BLACK);
            Font smallRedFont = new Font(font, 12.f, Font.NORMAL, Color.RED);
            Font summaryFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);

            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100f);
            table.setSpacingAfter(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.setWidths(columnWidths);

            PdfPCell cell;
            // Title and store name each take a full-width row with no border.
            cell = createCell(createParagraph(title, blackFont, 1), 0, 4, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(storeName, blackFont, 1), 0, 4, 1, 10);
            table.addCell(cell);

            pdfDocument.add(table);

            for (int i = 0; i < rows.size(); i++) {
                // iText reads the image format from the bytes themselves. Data it cannot read
                // raises an IOException, which the catch below reports.
                Image image = Image.getInstance((byte[]) rows.get(i));
                // The usable width is the page width minus the left and right margins. On A4 that
                // is 595 minus 20, or about 575 points, so an image 1150 wide gets scaleX = 575 /
                // 1150 × 100 = 50 percent. Images that already fit stay at 100.
                float scaleX = image.getWidth() > (pdfDocument.getPageSize().getWidth() - pdfDocument.leftMargin() - pdfDocument.rightMargin() - 0) ? ((pdfDocument.getPageSize().getWidth() - pdfDocument.leftMargin() - pdfDocument.rightMargin() - 0) / image.getWidth()) * 100 : 100;
                // Height follows the same rule with A4's height of about 842 minus 20, leaving
                // roughly 822 points of room.
                float scaleY = image.getHeight() > (pdfDocument.getPageSize().getHeight() - pdfDocument.topMargin() - pdfDocument.bottomMargin() - 0) ? ((pdfDocument.getPageSize().getHeight() - pdfDocument.topMargin() - pdfDocument.bottomMargin() - 0) / image.getHeight()) * 100 : 100;
                // Each axis is scaled separately. An image too large in only one direction is
                // shrunk in that direction alone, so its proportions can change.
                image.scalePercent(scaleX, scaleY);
                image.setAlignment(Image.MIDDLE);
                pdfDocument.add(image);
            }

            //closing pdfDocument
            pdfDocument.close();
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        }catch (DocumentException e){
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes an order PDF. The header is laid out like the invoice's, and every element of rows
     * must be an OrderItem. Unlike writeInvoice, there is no trailing summary element and no
     * totals table, so the loop covers the whole list.
     */
    public void writeOrders(String destination, Context context, String code, String username, String orderNum, String date, String invoiceNum, List<?> rows) {
        Document pdfDocument = new Document(PageSize.A4, 10.0f, 10.0f, 10.0f, 10.0f);
        try {
            File file = new File(destination);
            PdfWriter.getInstance(pdfDocument, new FileOutputStream(file));
            pdfDocument.open();
            pdfDocument.addTitle(context.getResources().getString(R.string.orders));
            pdfDocument.addSubject(context.getResources().getString(R.string.orders));
            pdfDocument.addKeywords(context.getResources().getString(R.string.app_name));
            pdfDocument.addAuthor(context.getResources().getString(R.string.app_name));
            pdfDocument.addCreator(context.getResources().getString(R.string.app_name));
            Color decadeBlack = new Color(0, 153, 204, 255);
            BaseFont font = BaseFont.createFont("assets/fonts/XB Zar.ttf",
                    "Identity-H", true);
            Font blackFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);
            Font decadeBlackFont = new Font(font, 14.f, Font.NORMAL, decadeBlack);
            Font smallBlackFont = new Font(font, 14.f, Font.NORMAL, Color.BLACK);
            Font smallRedFont = new Font(font, 12.f, Font.NORMAL, Color.RED);
            Font summaryFont = new Font(font, 18.f, Font.NORMAL, Color.BLACK);

            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100f);
            table.setSpacingAfter(30f);
            float[] columnWidths = new float[]{1f, 1f, 1f, 1f};
            table.setWidths(columnWidths);

            PdfPCell cell;
            cell = createCell(createParagraph(context.getResources().getString(R.string.order), blackFont, 1), 0, 4, 1, 20);
            table.addCell(cell);
            cell = createCell(createParagraph(username, blackFont, 1), 15, 4, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_qty), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_invoice_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_order_number), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.view_date), decadeBlackFont, 1), 13, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(orderNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(invoiceNum, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph("#" + code, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            cell = createCell(createParagraph(date, smallBlackFont, 1), 14, 1, 1, 10);
            table.addCell(cell);
            pdfDocument.add(table);


            // Item table with three columns. The widths 1, 4, 1 give count and row number one
            // sixth of the width each and the product name two thirds.
            PdfPTable detailsTable = new PdfPTable(3);
            detailsTable.setWidthPercentage(100f);
            columnWidths = new float[]{1f, 4f, 1f};
            detailsTable.setWidths(columnWidths);

            cell = createCell(createParagraph(context.getResources().getString(R.string.order_details), blackFont, 1), 0, 5, 1, 10);
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.count), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.title), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            cell = createCell(createParagraph(context.getResources().getString(R.string.row), smallBlackFont, 1), 2, 1, 1, 5);
            cell.setBackgroundColor(new Color(0, 50, 60, 20));
            detailsTable.addCell(cell);
            //creating items detail table
            for (int i = 0; i < rows.size(); i++) {
                // Each order item fills two table rows: count, name and index, then an explanation
                // spanning two columns and the code in the third.
                OrderItem row = (OrderItem) rows.get(i);
                //count
                cell = createCell(createParagraph(row.getCount(), smallBlackFont, 1), 15, 1, 1, 5);
                detailsTable.addCell(cell);
                //title
                cell = createCell(createParagraph(row.getProductName(), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);
                //index
                cell = createCell(createParagraph(String.valueOf(i), smallBlackFont, 0), 15, 1, 0, 5);
                detailsTable.addCell(cell);

                // A null explanation is printed as the text "null" because of the string
                // concatenation.
                cell = createCell(createParagraph("" + row.getExplain(), smallBlackFont, 0), 15, 2, 0, 5);
                detailsTable.addCell(cell);

                // The code appears in small red text under the row number column on every item.
                cell = createCell(createParagraph("#" + code, smallRedFont, 2), 15, 1, 2, 5);
                detailsTable.addCell(cell);
            }
            // Once the details table is added the document is complete, since orders have no
            // totals section.
            pdfDocument.add(detailsTable);

            //closing pdfDocument
            pdfDocument.close();
            Toast.makeText(context, context.getResources().getString(R.string.pdf_success), Toast.LENGTH_SHORT).show();
        }catch (DocumentException e){
            Log.e("PDFCreator", "DocumentException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            Log.e("PDFCreator", "ioException:" + e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
