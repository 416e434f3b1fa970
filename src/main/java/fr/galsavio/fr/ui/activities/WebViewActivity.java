package fr.galsavio.fr.ui.activities;

import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.WebviewFragment;

/**
 * Shows the web page given by the "url" extra (complaint form, banner links) in WebviewFragment.
 */
public class WebViewActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Added only on a fresh start, so after recreation the restored fragment is kept rather
        // than duplicated.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("url");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, WebviewFragment.newInstance(url)).commit();
        }
    }
}
