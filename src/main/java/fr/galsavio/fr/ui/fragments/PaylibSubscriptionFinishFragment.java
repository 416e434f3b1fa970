/*
 * Final screen of the subscription flow, setting the stepper to 3 of 3. It either closes the host
 * activity, or opens MainActivity with the transfer menu entry selected.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.utils.BREDFragment;

public class PaylibSubscriptionFinishFragment extends BREDFragment {

    private IndexPathBredSecure stepper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_paylib_subscription_finish, container, false);

        AppCompatButton byPass = v.findViewById(R.id.byPassButton);
        AppCompatButton accept = v.findViewById(R.id.acceptButton);
        stepper = v.findViewById(R.id.stepper);

        stepper.setTotalIndex(3);
        // Uses the last of the three positions and passes true, whereas the earlier steps pass
        // false.
        stepper.indexTarget(3, true);

        byPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the host activity without opening anything else.
                PaylibSubscriptionFinishFragment.this.getActivity().finish();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaylibSubscriptionFinishFragment.this.getActivity(), MainActivity.class);

                Bundle extras = new Bundle();
                // The menu key travels as a serializable extra under SELECT_ITEM.
                extras.putSerializable("SELECT_ITEM", MenuItemKey.PAYLIB_TRANSFER);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so
                // the flow's screens leave the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(extras);

                PaylibSubscriptionFinishFragment.this.getActivity().startActivity(intent);
                // The host is finished after MainActivity starts, so pressing back does not return
                // to this screen.
                PaylibSubscriptionFinishFragment.this.getActivity().finish();
            }
        });

        return v;
    }
}
