/*
 * Shows a PDF inside an AlertDialog built by a DialogFragment. onCreateDialog reads the arguments,
 * sets up the buttons and the PDFView, and then starts one background task. The task either
 * decodes a base64 argument or downloads the document from a URL. Either way the bytes go to
 * FileDisplay, which writes them to a File and calls back, and display then loads that File on the
 * UI thread. Listeners passed to setActionListener and setCancelListener are only read when the
 * dialog is built, so they must be set before the dialog is shown.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.FileUtils;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PDFViewerFragment extends DialogFragment
{
    /**
     * Argument keys. newInstance stores only the title, raw data, action text and send-button
     * flag; the others must be put into the arguments by the caller.
     */
    public static String KEY_DATA        = "data";
    public static String KEY_RAWDATA        = "rawdata";
    public static String KEY_TITLE       = "title";
    public static String KEY_ACTION_TEXT = "action_text";
    public static String KEY_CANCEL_ACTION_TEXT = "cancel_action_text";
    public static String KEY_CANCELABLE_OUTSIDE  = "";
    public static String KEY_SHOW_SEND_BUTTON  = "show_send_button";

    private String         title;
    private String         url;
    private String         raw;
    private String actionButtonText, cancelActionButtonText;
    private boolean        cancelableOutside        = true;
    private boolean        showSendButton = true;
    private View           mainView;
    private TextView msgTxtView;

    private PDFView m_pdf_view;


    /**
     * The dialog opens on the raw data path, because raw is stored and takes priority in
     * onCreateDialog.
     */
    public static PDFViewerFragment newInstance(String title, String actionText, String raw, boolean showSendButton)
    {
        PDFViewerFragment mFragment = new PDFViewerFragment();
        Bundle arguments = new Bundle();

        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_RAWDATA, raw);
        arguments.putString(KEY_ACTION_TEXT, actionText);
        arguments.putBoolean(KEY_SHOW_SEND_BUTTON, showSendButton);

        mFragment.setArguments(arguments);

        return mFragment;
    }

    private DialogInterface.OnClickListener confirmListener;

    /**
     * Must be called before the dialog is created; later calls do not reach the buttons already
     * built.
     */
    public void setActionListener(DialogInterface.OnClickListener listener)
    {
        this.confirmListener = listener;
    }

    private DialogInterface.OnClickListener cancelListener;

    public void setCancelListener(DialogInterface.OnClickListener listener)
    {
        this.cancelListener = listener;
    }

    private void getArgumentsFromBundle()
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            title = arguments.getString(KEY_TITLE);
            url = arguments.getString(KEY_DATA);
            raw = arguments.getString(KEY_RAWDATA);
            actionButtonText = arguments.getString(KEY_ACTION_TEXT);
            cancelActionButtonText= arguments.getString(KEY_CANCEL_ACTION_TEXT);
            // getBoolean returns false when the key is absent, so instances made by newInstance
            // are marked non-cancelable in onCreateDialog.
            cancelableOutside = arguments.getBoolean(KEY_CANCELABLE_OUTSIDE);
            showSendButton = arguments.getBoolean(KEY_SHOW_SEND_BUTTON);
        }
    }

    /**
     * Page the next load opens on. display resets it to 0 when resetPage is true.
     */
    Integer pageNumber = 0;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Arguments are re-read on every dialog creation, so the fields match the Bundle each
        // time.
        getArgumentsFromBundle();

        android.app.AlertDialog.Builder builder = null;

        // instanciation du builder
        builder = new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_OLD);


        if (title != null)
        {
            builder.setTitle(title);
        }

        if (!cancelableOutside)
        {
            builder.setCancelable(cancelableOutside);
        }

        // Button matrix: both texts give both buttons with their listeners. Only an action text
        // adds a plain "Annuler" dismiss button. Only a cancel text gives a single negative
        // button. Neither gives a lone "Terminer" button.
        if (actionButtonText != null && cancelActionButtonText != null)
        {
            builder.setPositiveButton(this.actionButtonText, this.confirmListener);
            builder.setNegativeButton(this.cancelActionButtonText, this.cancelListener);
        }
        else if(actionButtonText != null && cancelActionButtonText == null){
            builder.setPositiveButton(this.actionButtonText, this.confirmListener);
            builder.setNegativeButton("Annuler", null);
        }
        else if( actionButtonText == null && cancelActionButtonText != null ){
            builder.setNegativeButton(this.cancelActionButtonText, this.cancelListener);
        }
        else if ( actionButtonText == null )
        {
            builder.setNegativeButton("Terminer", null);
        }
        else
        {
            builder.setNegativeButton("Terminer", null);
        }

        if( showSendButton )
        {
            // The mail is only sent when both url and title are set. On the raw data path url
            // comes from KEY_DATA, so the button does nothing unless that key was also given.
            builder.setNeutralButton("ENVOYER", (DialogInterface dialog, int which) -> {
                if( url != null && title != null ){
                    FileUtils.sendMailWithFilesAttachment(getActivity(),null,url,title,"",title);
                }
            });
        }


        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the dialog window does not exist yet; the builder
        // attaches it with setView.
        mainView = inflater.inflate(R.layout.fragment_ext_lib_pdf, null);

        msgTxtView = mainView.findViewById(R.id.errorMessage);
        m_pdf_view = mainView.findViewById(R.id.pdfView);
        m_pdf_view.setVisibility(View.VISIBLE);

        builder.setView(mainView);


        // Raw data wins over the URL when both are present.
        if( raw != null ){
            new MyAsyncTaskFromRaw().execute(raw);
        } else {
            new MyAsyncTask().execute(url);
        }

        return builder.create();
    }


    /**
     * Posted to the UI thread because it is called from FileDisplay callbacks that may run off it.
     * A null or empty file, or a missing PDFView, leaves the view as it is.
     */
    private void display( File file, boolean resetPage )
    {
        getActivity().runOnUiThread(() -> {

            if( resetPage ){
                pageNumber = 0;
            }

            if( file != null && file.length() > 0 && m_pdf_view != null )
            {
                // With no Context the document still loads, but without the scroll handle.
                if( getContext() != null ){

                    DefaultScrollHandle scrollHandler = new DefaultScrollHandle(getContext());

                    PDFView.Configurator configurator = m_pdf_view.fromFile(file);
                    configurator.defaultPage(pageNumber);
                    configurator.enableAnnotationRendering(false);
                    configurator.scrollHandle(scrollHandler);
                    configurator.load();

                }else{

                    PDFView.Configurator configurator = m_pdf_view.fromFile(file);
                    configurator.defaultPage(pageNumber);
                    configurator.enableAnnotationRendering(false);
                    configurator.load();
                }
            }
        });
    }


    /**
     * Decodes the base64 argument off the UI thread and then checks that the fragment is still
     * attached before writing and showing it. Any exception is printed and nothing is shown.
     */
    private class MyAsyncTaskFromRaw extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                Log.e("PDF", "RAW : " + params);

                byte[] rawPdf = Base64.decode(params[0]);

                if (getActivity() != null
                        && !getActivity().isFinishing() && isAdded())
                {
                    // The file name is fixed for this path, so each raw document is written under
                    // the same name.
                    checkStoragePermissionForDataDisplayFromRaw(rawPdf, "flux_bred");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Runs DownloadFile on a background thread; the Volley callbacks then deliver the result.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            DownloadFile(params[0]);
            return null;
        }
    }

    /**
     * Adds a full-size LoadingView over the dialog content through the UI thread, then requests
     * the raw bytes. result[0] is the body and result[1] the file name. Nothing happens when the
     * fragment is detached.
     */
    public void DownloadFile(String fileUrl)
    {
            Activity myActivity = getActivity();

            if (myActivity != null && isAdded())
            {
                LoadingView loadingView = new LoadingView(myActivity);

                myActivity.runOnUiThread(() -> ((ViewGroup) mainView).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)));

                BREDVolleyApiClient.getInstance().getRawData(fileUrl, new Callback< Object[] >()
                {
                    @Override
                    public void success(Object[] result)
                    {
                        if (getActivity() != null && isAdded()) // Si l'activity n'est plus alors on ne traite pas les données
                        {
                            byte[] rawPdf = (byte[]) result[0];

                            try {

                                String tmp_result = new String(rawPdf);
                                // Line breaks are removed from the whole body before parsing it as
                                // JSON.
                                tmp_result = tmp_result.replaceAll("\n", "");

                                // Extract the data from an arbitrary JSON string.
                                JSONTokener tokenizer = new JSONTokener(tmp_result);
                                Object value = tokenizer.nextValue();

                                // A JSON object body is read as a wrapper whose fluxPdf field
                                // holds base64 PDF data. Any other body, or a parse error, keeps
                                // the original bytes. Example: {"fluxPdf":"..."} is decoded, while
                                // raw PDF bytes pass through unchanged.
                                if (value instanceof JSONObject) {
                                    JSONObject fluxPdf = (JSONObject) value;
                                    String pdf = fluxPdf.optString("fluxPdf");
                                    pdf = pdf.trim().replaceAll("\n", "").replaceAll("\r", "");
                                    rawPdf = Base64.decode(pdf);
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            if( getActivity() != null && ( !getActivity().isFinishing() ) && isAdded() ) {
                                checkStoragePermissionForDataDisplay(rawPdf, (String) result[1]);
                            }

                            // Closed once display has been started, not after the PDF finishes
                            // rendering.
                            loadingView.close();
                        }

                    }

                    @Override
                    public void failure(BREDError error)
                    {
                        // With an activity, the error goes to the host's error manager, which
                        // needs the host to be a BREDActivity. Without one, the title, message and
                        // code are written into the dialog's error text view.
                        FragmentActivity activity = getActivity();

                        Log.e("DEBUG", "failure dans pdfviewfragment (getRawData) ");

                        if (activity != null)
                        {
                            Log.e("DEBUG", "addErrorMessage normal ");

                            loadingView.close();

                            ((BREDActivity) activity).getErrorManager().addErrorMessage(error);
                        }
                        else
                        {
                            Log.e("DEBUG", "message textview");
                            if (msgTxtView != null)
                            {
                                msgTxtView.setText(error.getErrorTitle() + "\n" + error.getErrorMessage() + "\n" + error.getErrorCode());
                            }
                        }
                    }
                });
            }
    }

    /**
     * Hands the bytes to FileDisplay, which calls PDFdisplay with the stored File. The size is
     * logged before it is shown.
     */
    @SuppressLint("WrongConstant")
    private void checkStoragePermissionForDataDisplay(byte[] rawData, String fileName)
    {
        FileDisplay.showInputStreamFromRawPdf(getActivity(), rawData, fileName, new FileDisplay.PdfViewerListener() {
            @Override
            public void PDFdisplay(File file, boolean resetPage) {

                Log.e("DEBUGFILE", "2 Size file : " + getFolderSizeLabel(file) );

                display(file, resetPage );
            }
        });

    }

    /**
     * Divides by 1000 for KB, then by 1024 for MB. Example: 2,048,000 bytes gives 2048.0 KB, which
     * is at least 1024, so "2.0 MB"; 500,000 bytes gives "500.0 KB".
     */
    public static String getFolderSizeLabel(File file ) {
        double size = getFolderSize(file) / 1000d;
        if (size >= 1024) return (size / 1024d) + " MB";
        else return size + " KB";
    }

    /**
     * Sums file lengths recursively for a directory; for a plain file it returns its own length.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                size += getFolderSize(child);
            }
        }
        else {
            size = file.length();
        }
        return size;
    }

    /**
     * Same flow as checkStoragePermissionForDataDisplay, used by the raw data task; only the log
     * tag differs.
     */
    @SuppressLint("WrongConstant")
    private void checkStoragePermissionForDataDisplayFromRaw(byte[] rawData, String fileName)
    {
        FileDisplay.showInputStreamFromRawPdf(getActivity(), rawData, fileName, new FileDisplay.PdfViewerListener() {
            @Override
            public void PDFdisplay(File file, boolean resetPage) {
                Log.e("DEBUGFILE", "1 Size file : " + getFolderSizeLabel(file) );
                display(file, resetPage);
            }
        } );

    }

}
