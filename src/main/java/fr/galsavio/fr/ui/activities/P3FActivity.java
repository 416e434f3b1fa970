package fr.galsavio.fr.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;

/**
 * Pay-in-3 purchases: hosts P3FFragment on the pending transactions it was started with; the
 * fragment pages through them and closes the screen when done.
 */
public class P3FActivity extends BREDActivity {

    private static final String KEY_TRANSACTIONS = "p3FPendingTransactions";

    /**
     * This starts the screen rather than returning one. The transactions travel as a serializable
     * extra, and activity must not be null.
     */
    public static void newInstance(Activity activity, CardP3FPendingTransactions transactions) {
        Intent intent = new Intent(activity, P3FActivity.class);
        intent.putExtra(KEY_TRANSACTIONS, transactions);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        if (savedInstanceState == null) {
            // This is null if the screen was started without the extra.
            CardP3FPendingTransactions transactions = (CardP3FPendingTransactions) getIntent().getSerializableExtra(KEY_TRANSACTIONS);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, P3FFragment.newInstance(transactions)).commit();
        }
    }
}
