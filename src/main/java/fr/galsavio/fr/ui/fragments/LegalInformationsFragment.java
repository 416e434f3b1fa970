/*
 * Displays the legal notice, an HTML page bundled as a raw resource, in a WebView, above the app's
 * version string.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LegalInformationsFragment extends BREDFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_legal_informations, container, false);

        WebView webView = v.findViewById(R.id.webView);

        // The HTML is loaded as a string with a fixed base URL and typed as UTF-8 HTML.
        webView.loadDataWithBaseURL("fake://not/needed",readTextFromResource(R.raw.mentionslegales), "text/html", "utf-8", "");

        TextView buildVersionTextView = v.findViewById(R.id.buildVersionTextView);
        buildVersionTextView.setText(Config.APP_VERSION);

        return v;
    }

    /**
     * Copies the raw resource byte by byte until read returns -1, then converts it with the
     * platform default charset. On an IOException it prints the trace and returns whatever was
     * read so far.
     */
    private String readTextFromResource(int resourceID)
    {
        InputStream raw = getResources().openRawResource(resourceID);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int i;
        try
        {
            i = raw.read();
            while (i != -1)
            {
                stream.write(i);
                i = raw.read();
            }
            raw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return stream.toString();
    }
}
