/*
 * Finds the app's PDF directory and opens the newest PDF in it with a viewer app. openPdfFile
 * calls getPdfDirectory, scans it for .pdf files, picks the one with the latest modification time
 * and hands it out as a FileProvider content URI with read permission. Both methods are static and
 * keep no state between calls.
 */
package app.belvira.leather.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import app.belvira.leather.R;

/**
 * Where the app's PDF files are saved, and opening the latest one in another app.
 */
public class PdfPaths {

    /**
     * Must equal the authority of the app's declared FileProvider, whose paths must cover the PDF
     * directory; otherwise getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "app.belvira.leather.fileprovider";
    private static final String DIRECTORY = "pdf";

    /**
     * The PDF directory in the app's external storage ("pdf" under getExternalFilesDir), or in
     * its internal files when no external storage is mounted. The directory exists, and the path
     * ends with a separator, so a file name can be appended directly.
     */
    public static String getPdfDirectory(Context context) {
        File directory = context.getExternalFilesDir(DIRECTORY);
        if (directory == null) {
            directory = new File(context.getFilesDir(), DIRECTORY);
        }
        // getExternalFilesDir already creates its directory, so this call matters for the internal
        // fallback. Its result is ignored because it is false when the directory already exists.
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    /**
     * Opens the most recently saved PDF with an app that views PDFs, through the FileProvider. A
     * toast says so when there is no PDF yet; nothing happens when no app can open it.
     */
    public static void openPdfFile(Context context) {
        File newest = null;
        File[] files = new File(getPdfDirectory(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                // Lowercasing with Locale.ROOT lets "REPORT.PDF" match under any default locale.
                // When two files have the same modification time, the one found first is kept.
                if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        if (newest == null) {
            Toast.makeText(context, context.getResources().getString(R.string.nothing_found), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, newest);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device views PDFs.
        }
    }
}
