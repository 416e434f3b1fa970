/*
 * Shows one aggregator screen chosen by the integer "function" intent extra: it inflates
 * activity_agregator, then places a fragment in R.id.content_frame and passes chosen intent extras
 * on as that fragment's arguments. Value 0 opens the bank login fragment, 1 the poste detail
 * fragment and 2 the aggregator fragment. Any other value, including the -1 used when the extra is
 * absent, leaves the frame empty.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyAccountAggregatorPosteDetailFragment;

public class AgregatorActivity extends BREDActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before the transactions below, because content_frame is a view of this
        // layout.
        setContentView(R.layout.activity_agregator);

        // -1 is the fallback when the extra is missing; it matches no case and reaches default.
        int function = getIntent().getIntExtra("function",-1);
        switch(function) {
            case 0:
                Log.e("DEBUG", "LOGIN 1");

                String migration = getIntent().getStringExtra("migration");
                // A non-empty migration value goes through the fragment's factory with only
                // migration and identifier. A null or empty value builds the arguments by hand
                // instead.
                if(migration != null && !migration.isEmpty()) {
                    Log.e("DEBUG", "LOGIN 2");
                    AccountAggregatorBankLoginFragment fragment = AccountAggregatorBankLoginFragment.newInstance(migration,getIntent().getStringExtra("identifier"));
                    FragmentManager mFragmentManager = getSupportFragmentManager();

                    FragmentTransaction ft = mFragmentManager.beginTransaction();

                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();
                } else {
                    Log.e("DEBUG", "LOGIN 3");
                    Bundle params = new Bundle();
                    AccountAggregatorBankLoginFragment fragment = new AccountAggregatorBankLoginFragment();
                    params.putString("identifier", getIntent().getStringExtra("identifier"));
                    // The caller's "Title" extra is stored under the lower-case key "title" here,
                    // while the case 1 branch keeps the key "Title".
                    params.putString("title", getIntent().getStringExtra("Title"));
                    params.putString("update", getIntent().getStringExtra("update"));
                    params.putString("accountGroupId",getIntent().getStringExtra("accountGroupId"));
                    // bank is passed on as a Serializable and is null if the caller left it out.
                    params.putSerializable("bank",getIntent().getSerializableExtra("bank"));
                    fragment.setArguments(params);

                    FragmentManager mFragmentManager = getSupportFragmentManager();

                    FragmentTransaction ft = mFragmentManager.beginTransaction();

                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();
                }
                break;
            case 1 :
                Fragment fragment = new MyAccountAggregatorPosteDetailFragment();
                Bundle params = new Bundle();
                params.putString("identifier",getIntent().getStringExtra("identifier"));
                params.putString("accountGroupId",getIntent().getStringExtra("accountGroupId"));
                params.putString("Title",getIntent().getStringExtra("Title"));
                // selectedID carries the caller's string list as given, or null when it is absent.
                params.putStringArrayList("selectedID",getIntent().getStringArrayListExtra("selectedID"));
                fragment.setArguments(params);

                FragmentManager mFragmentManager = getSupportFragmentManager();

                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
                break;
            case 2 :
                AccountAggregatorFragment fragment2 = new AccountAggregatorFragment();
                FragmentManager mFragmentManager2 = getSupportFragmentManager();

                FragmentTransaction ft2 = mFragmentManager2.beginTransaction();
                ft2.replace(R.id.content_frame, fragment2);
                ft2.commit();
            // Case 2 also reaches this point, because it has no break; this branch does nothing.
            default:
                break;
        }

    }


}
