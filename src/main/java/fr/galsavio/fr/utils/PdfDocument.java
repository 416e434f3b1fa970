/*
 * Builds a one-page PDF checklist from a list of document families, then saves it and opens it in
 * a PDF viewer. It lays out Android views off-screen and draws them onto the PDF page canvas.
 * createTitle and createText make the rows. createPdf walks families, sub-sections and client
 * documents, adding a heading per sub-section and a text row per client document, then measures,
 * lays out and draws the whole column onto the page. Each run deletes the files already in the
 * cache subfolder before writing checklist.pdf there.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectDocClient;
import fr.galsavio.fr.immo.model.ImmoCollectGed;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class PdfDocument {

    /**
     * Returns a plain TextView for a sub-section heading with 20-pixel side margins; the
     * empty-string concatenation turns a null title into the text "null" instead of throwing.
     */
    public static View createTitle(Context context, String title) {
        TextView titleTxt = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        titleTxt.setLayoutParams(params);
        titleTxt.setVisibility(View.VISIBLE);
        titleTxt.setText("" + title);
        titleTxt.setTextColor(ContextCompat.getColor(context, R.color.bred_blue_new));
        // The value is in scaled pixels, so this is 6 sp.
        titleTxt.setTextSize(6);
        return titleTxt;
    }

    /**
     * Inflates the checklist row layout with no parent and fills its two text fields: the client
     * document label as the main line and the example list as the secondary line.
     */
    public static View createText(Context context, String intitule, String subDesc) {

        View v = View.inflate(context, R.layout.immo_checklist_item, null);
        AppCompatTextView description = v.findViewById(R.id.description);
        AppCompatTextView subDescription = v.findViewById(R.id.subDescription);
        description.setText(intitule);


        subDescription.setText(subDesc);
        return v;
    }

    /**
     * Does nothing below API level 19, where the platform PDF API is absent; all rows go on a
     * single 600 by 1200 point page.
     */
    public static void createPdf(Activity context, ArrayList<ImmoCollectDoc> familleDoc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
            android.graphics.pdf.PdfDocument.PageInfo pageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(600, 1200, 1).create();
            android.graphics.pdf.PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            // Canvas density is set to 72, the PDF point resolution.
            canvas.setDensity(72);
            // The column is never attached to a window; it exists only to be drawn onto the page
            // canvas.
            LinearLayout pageLayout = new LinearLayout(context);
            pageLayout.setOrientation(LinearLayout.VERTICAL);

            for (ImmoCollectDoc doc : familleDoc) {
                // Families without sub-sections add nothing, while each sub-section adds a heading
                // even when it has no documents.
                if (doc.subSections != null && !doc.subSections.isEmpty()) {
                    for (ImmoCollectSubSection subSection : doc.subSections) {
                        pageLayout.addView(createTitle(context, subSection.libelle + ""));
                        if (subSection.documents != null && !subSection.documents.isEmpty()) {
                            for (ImmoCollectSubSectionDocClient docClient : subSection.documents) {

                                // Collects the distinct trimmed labels of the client documents,
                                // then of the GED entries, in first-seen order, so a label
                                // repeated in either list or in both appears once.
                                if (docClient != null && docClient != null && docClient.documentsClient != null) {
                                    ArrayList<String> documentsLibelle = new ArrayList<>();
                                    String titresIncrustes = "";
                                    for (ImmoCollectDocClient imDocClient : docClient.documentsClient) {
                                        if (!documentsLibelle.contains(imDocClient.libelle.trim())) {
                                            documentsLibelle.add(imDocClient.libelle.trim());
                                        }
                                    }
                                    for (ImmoCollectGed imDocClient : docClient.familleGed) {
                                        if (!documentsLibelle.contains(imDocClient.libelle.trim())) {
                                            documentsLibelle.add(imDocClient.libelle.trim());
                                        }
                                    }
                                    // Example: labels "Bulletin" and "Avis" build "Bulletin, Avis,
                                    // ", and the cut below yields "Bulletin, Avis"; with no labels
                                    // the string stays empty and the row reads "Exemple : ".
                                    for (String docClientLibelle : documentsLibelle) {
                                        titresIncrustes += docClientLibelle + ", ";
                                    }
                                    // drop the trailing separator
                                    if (titresIncrustes.length() >= 2) {
                                        titresIncrustes = titresIncrustes.substring(0, titresIncrustes.length() - 2);
                                    }
                                    pageLayout.addView(createText(context, docClient.libelle + "", "" + "Exemple : " + titresIncrustes));
                                }
                            }
                        }
                    }
                }
            }
            // A detached view has no size until measured and laid out, so both steps must come
            // before draw; EXACTLY specs force the column to the full canvas width and height.
            pageLayout.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
            pageLayout.layout(0, 0, canvas.getWidth(),
                    canvas.getHeight());
            pageLayout.draw(canvas);
            // The page must be finished before writeTo, which does not accept a document with a
            // page still open.
            document.finishPage(page);

            // The file goes in a subfolder of the app cache directory; the FileProvider authority
            // used below must expose this path, or getUriForFile throws.
            File saveFolder = new File(context.getCacheDir(), "bred_tmp");
            if (!saveFolder.exists()) {
                saveFolder.mkdir();
            }
            try {
                // Clearing is wrapped in a catch, so a listing or delete failure does not stop the
                // PDF from being written.
                for (File file : saveFolder.listFiles()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String targetPdf = saveFolder.getPath() + "/checklist.pdf";
            Log.e("PDF_DEBUG", "targetPdf : " + targetPdf);
            File filePath = new File(targetPdf);
            // A write failure is only logged; the code still closes the document and tries to open
            // the file.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    document.writeTo(new FileOutputStream(filePath));
                }
                Log.e("PDF_DEBUG", "PDF CREATED");
            } catch (IOException e) {
                Log.e("PDF_DEBUG", "PDF ERROR : " + e);
            }
            document.close();
            // The content URI and the read grant let an external viewer read a file in the app's
            // private cache, and NEW_TASK lets the viewer start in its own task.
            Uri contentUri = FileProvider.getUriForFile(context, "fr.galsavio.fr.provider", filePath);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "Pas de lecteur de pdf installé.", Toast.LENGTH_LONG).show();
            }
        }
    }

}
