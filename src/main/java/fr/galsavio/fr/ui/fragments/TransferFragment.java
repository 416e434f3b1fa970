/*
 * Container fragment that picks a MyTransferFragment variant from its own arguments and places it
 * as a child in the transferFragment frame. Each factory sets one key. onCreateView tests them in
 * this order: the Paylib flag, the IDPM id, the insurance flag, the QR code flag, and otherwise a
 * plain instance; the first match wins. Back presses pop the child back stack while it has
 * entries. onStart posts a page tag each time the fragment starts.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

public class TransferFragment extends BREDFragment implements OnBackPressListener {

    public static TransferFragment newInstance(String idPm) {
        Bundle args = new Bundle();

        // Logs the id at error level under the tag "DEBUG".
        Log.e("DEBUG", "TransferFragment idPm : " + idPm);

        args.putString("IDPM", idPm);
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static TransferFragment newInstancePaylib() {
        Bundle args = new Bundle();
        args.putBoolean("TRANSFER_PAYLIB", true);
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

	public static TransferFragment newQrcode() {
		Bundle args = new Bundle();
		args.putBoolean("QRCODE", true);
		TransferFragment fragment = new TransferFragment();
		fragment.setArguments(args);
		return fragment;
	}

    public static TransferFragment newInstanceInsurance(LifeInsuranceContract contract) {
		Bundle args = new Bundle();
		args.putBoolean("VERSEMENT_PREPAR", true);
		args.putSerializable("VERSEMENT_PREPAR_CONTRACT", contract);
		TransferFragment fragment = new TransferFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_transfer,
                container, false);

        // With no arguments, every flag stays false and id stays null, so the plain child is used.
        Bundle args = getArguments();
        Fragment fragment;
        String id = null;

        LifeInsuranceContract contract = null;

        boolean transferPaylib = false;

        boolean displayVersement = false;
        boolean displayVersementFromQRCODE = false;

        if(args != null){
            id = args.getString("IDPM");

            // getBoolean returns false when the key is missing.
            displayVersement = args.getBoolean("VERSEMENT_PREPAR");
            // contract stays null unless newInstanceInsurance built this fragment.
            contract = (LifeInsuranceContract) args.getSerializable("VERSEMENT_PREPAR_CONTRACT");

            transferPaylib = args.getBoolean("TRANSFER_PAYLIB");
            displayVersementFromQRCODE = args.getBoolean("QRCODE");
        }

        // The Paylib flag is tested first, so it wins even if an id were also present.
        if(transferPaylib){
            fragment = MyTransferFragment.newInstancePaylib();
        } else if(id != null){
            fragment = MyTransferFragment.newInstance(id);
        }else if(displayVersement) {
            fragment = MyTransferFragment.newInstanceInsurance(contract);
        } else if(displayVersementFromQRCODE){
			// The QR code flag is handed on under the same key MyTransferFragment reads.
			fragment = new MyTransferFragment();
			fragment.setArguments(args);
		} else {
            fragment = new MyTransferFragment();
        }
        // Copies this fragment's visibility hint to the child, so the child starts with the same
        // visible or hidden state.
        fragment.setUserVisibleHint(getUserVisibleHint());

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.transferFragment, fragment);

        // The child is replaced on every onCreateView, so a re-created view gets a new child.
        transaction.commit();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        CRMManager.postPageTag("new_transfert");
    }

	@Override
	public boolean onBackPressed() {
		// Returns true only when it handled the press by popping a child entry, which
		// popBackStackImmediate does at once. Returning false leaves the press to the caller.
		if(getActivity() != null && isAdded() && getChildFragmentManager().getBackStackEntryCount() != 0) {
			getChildFragmentManager().popBackStackImmediate();
			return true;
		}
		return false;
	}
}
