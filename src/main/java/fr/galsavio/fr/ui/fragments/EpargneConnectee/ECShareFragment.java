/*
 * Shows the screen for sharing a child's savings project and sends the invitations to a backend.
 * Arguments hold the child, the project and a type string, and the type picks cagnotte or livret
 * texts. The add button opens the nested dialog, which checks the form and returns an ECGuest to
 * this fragment through onActivityResult, and that guest goes into the adapter's list. On send,
 * the list and the message are turned into one JSON request for ECManager, while a loading overlay
 * covers the screen until a callback closes it.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECGuest;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments must be set through newInstance, since onCreateView reads the child, project and type
 * from them without null checks on the values.
 */
public class ECShareFragment extends BREDFragment 
{
    /**
     * The same "type" key string is used by the nested dialog's own KEY_TYPE field, so the value
     * from addPersonFragment reaches it.
     */
    private static String KEY_CHILD     = "child";
    private static String KEY_PROJECT   = "ecproject";
	private static String KEY_TYPE      = "type";

	
	private EditText message = null;
	private ECChild child;
	private ECProject projet;
	/**
	 * Holds the guests added so far and is the only source for both the send guard and the request
	 * body.
	 */
	private InvitationAdapter adapter;
	private String type;

	/**
	 * Create the share fragment and fill it
	 * @param pChild Child model
	 * @param pProject Project model
	 * @param type Project type
	 * @return Fragment instance
	 */
	public static ECShareFragment newInstance(ECChild pChild, ECProject pProject, String type) 
	{
		ECShareFragment fragment = new ECShareFragment();

		Bundle args = new Bundle();
		args.putSerializable(KEY_CHILD, pChild);
		args.putSerializable(KEY_PROJECT, pProject);
		args.putString(KEY_TYPE,type);

		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Read the arguments
		if (getArguments() != null)
		{
			// Child and project must be Serializable, as they travel in the Bundle.
			this.child = (ECChild) getArguments().getSerializable(KEY_CHILD);
			this.projet = (ECProject) getArguments().getSerializable(KEY_PROJECT);
			this.type = getArguments().getString(KEY_TYPE);



		}


		View v = inflater.inflate(R.layout.fragment_ec_share, container, false);
		Button button = v.findViewById(R.id.send);

		message = v.findViewById(R.id.message);

		TextView nom = v.findViewById(R.id.title);
		ListView lstview = v.findViewById(R.id.listInvitation);
		TextView top = v.findViewById(R.id.messageTop);
		TextView messageUrlTextView = v.findViewById(R.id.messageUrl);

		AppCompatButton addPersonButton = v.findViewById(R.id.addPerson);
        addPersonButton.setOnClickListener(v2 -> addPersonFragment(type));

		// The footer is inflated with no parent and serves as the list's empty view.
		LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inf.inflate(R.layout.ec_footer_invitation, null);

		adapter = new InvitationAdapter(getContext());
		lstview.setAdapter(adapter);

		lstview.setEmptyView(view);


		// The child must be non-null here, and type must be non-null at the next check, or view
		// creation throws.
		nom.setText(this.child.prenom);



		// Any type other than the cagnotte key, in any letter case, falls through to the livret
		// texts.
		if(type.equalsIgnoreCase(ECProject.KEY_CAGNOTTE))
		{
			message.setBackgroundResource(R.drawable.custom_roundedborder);
			top.setText(String.format(getResources().getString(R.string.ec_cagnotte_share_message), UserManager.getUser().prenom + " " + UserManager.getUser().nom));
			messageUrlTextView.setText(String.format(getResources().getString(R.string.ec_share_url), projet.shortUrl));
			message.setHint(String.format(getResources().getString(R.string.ec_cagnotte_share_message_hint), child.prenom));
			nom.setBackgroundResource(R.color.ec_red);



		}
		else
		{
			top.setText(String.format(getResources().getString(R.string.ec_livret_share_message), UserManager.getUser().prenom + " " + UserManager.getUser().nom));
			messageUrlTextView.setText(String.format(getResources().getString(R.string.ec_share_url), projet.shortUrl));
			message.setHint(String.format(getResources().getString(R.string.ec_livret_share_message_hint), child.prenom));



		}
		     button.setOnClickListener(v1 -> sendInvitations());
        return v;
	}


	private void sendInvitations()
	{
		// With no guests there is nothing to send, so an alert is shown and no request is made.
		if(adapter.mData.isEmpty() == true)
		{

			AlertDialog.Builder dial = new AlertDialog.Builder(getContext());
			dial.setMessage("Vous devez rajouter des invitations");
			dial.setCancelable(true);
			dial.setTitle("Échec de la demande");
			AlertDialog al = dial.create();
			al.show();
			return;
		}

		// An empty message is replaced by the hint text, so the request always carries some
		// message.
		if(message.getText().toString().isEmpty() || message.getText().toString().equalsIgnoreCase(""))
		{
			if(type.equalsIgnoreCase(ECProject.KEY_CAGNOTTE))
			{
				message.setText(String.format(getResources().getString(R.string.ec_cagnotte_share_message_hint), child.prenom));

			}
			else
			{
				message.setText(String.format(getResources().getString(R.string.ec_livret_share_message_hint), child.prenom));


			}
		}
		final LoadingView loadingView = new LoadingView(getActivity());
		// The overlay is added only while the view exists, and both callbacks close it.
		if(getView() != null)
			((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


		// The request is built from the guest list and message text at the moment of the tap.
		ECManager.getSharedInstance().sendInvitations(child, projet.idCagnotte, prepareRequestParams(), new Callback<JSONArray>()
        {
			@Override
			public void success(JSONArray data)
			{
			// On success, popping the back stack returns to the screen that opened this one.
			FragmentManager fm = getFragmentManager();

				if(fm != null){

					fm.popBackStack();
				}

				 loadingView.close();
			}

			@Override
			public void failure(BREDError error)
			{
				if(getActivity() != null)
					((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);

				 loadingView.close();
			}
		});
	}




	/**
	 * Builds {"invitations":[...],"message":{"message":text}} and stores it as a string under
	 * "envoiInvitationRequest". It returns null if any JSON put fails.
	 */
	private HashMap<String, Object> prepareRequestParams()
	{

		JSONObject requestObj = new JSONObject();
		JSONArray objTab = new JSONArray();
		HashMap<String, Object> requestParams = new HashMap<>();

		try
		{
			// One guest can yield two entries. For example, a guest with both an email and a phone
			// gives a MAIL entry and then an SMS entry, and a guest with neither gives none.
			for (ECGuest guest : adapter.mData)
			{

				if(guest.email != null && !guest.email.isEmpty())
				{
					JSONObject obj = new JSONObject();

					obj.put("idCagnotte", this.projet.idCagnotte);
					obj.put("nom", guest.nom);


					obj.put("prenom",guest.prenom);

					obj.put("typeInvitation", "MAIL");

					obj.put("destination", guest.email);

					objTab.put(obj);

				}

				if(guest.telephone != null && !guest.telephone.isEmpty())
				{
					JSONObject obj = new JSONObject();

					obj.put("idCagnotte", this.projet.idCagnotte);


					obj.put("nom", guest.nom);
					obj.put("prenom", guest.prenom);

					obj.put("typeInvitation", "SMS");

					obj.put("destination", guest.telephone);

					objTab.put(obj);


				}

			}

			requestObj.put("invitations", objTab);

			JSONObject object = new JSONObject();
			object.put("message", message.getText());
			requestObj.put("message", object);

			requestParams.put("envoiInvitationRequest", requestObj.toString());

			return requestParams;
		}
		catch(JSONException e)
		{
			return null;
		}
	}


	private void addPersonFragment(String type)
    {
        ECAddPersonDialogFragment fragment = new ECAddPersonDialogFragment();

        Bundle b = new Bundle();
		b.putSerializable(KEY_CHILD, this.child);
		b.putString(KEY_TYPE, type);

		fragment.setArguments(b);

        // Request code 1 marks this fragment as the target, so the dialog's sendResult can call
        // back into it.
        fragment.setTargetFragment(this,1);

        fragment.show(getFragmentManager(),"dialog");
    }

    /**
     * Both codes are ignored, and any result is taken as a guest to append.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

         ECGuest guest = (ECGuest) data.getSerializableExtra("guest");

         this.adapter.addItem(guest);

    }

	/**
	 * Backs the invitation ListView with an in-memory list that is kept only in this fragment
	 * instance.
	 */
	private class InvitationAdapter extends BaseAdapter
	{

		private List<ECGuest> mData = new ArrayList<>();
		private LayoutInflater inflater;

		public InvitationAdapter(Context context)
		{
			// If the context is null, the inflater stays null and inflating a new row would fail.
			if(context != null)
				inflater = LayoutInflater.from(context);
		}

		public void addItem(ECGuest item)
		{
			mData.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int i)
		{
			return mData.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public int getViewTypeCount()
		{
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position)
		{
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ECGuest item = (ECGuest) getItem(position);

			if(convertView == null)
			{

				convertView = inflater.inflate(R.layout.ec_guest_item, parent, false);
			}

			TextView name = convertView.findViewById(R.id.name);

			TextView phone = convertView.findViewById(R.id.phoneNumber);

			TextView mail = convertView.findViewById(R.id.mail);

			AppCompatButton delete = convertView.findViewById(R.id.delete);

			// The listener keeps the position this row was bound with. After a removal,
			// notifyDataSetChanged rebinds the rows, so the later items move up and get new
			// positions.
			delete.setOnClickListener(v ->
            {

                this.mData.remove(position);

                notifyDataSetChanged();

            });

			name.setText(item.prenom + " " + item.nom);
			phone.setText(item.telephone);
			mail.setText(item.email);

			// Recycled rows may have been hidden before
			phone.setVisibility(View.VISIBLE);
			mail.setVisibility(View.VISIBLE);

			// Guests made by the dialog always have non-null strings from getText().toString(), so
			// isEmpty is enough to hide an absent contact.
			if(item.telephone.isEmpty())
				phone.setVisibility(View.GONE);

			if(item.email.isEmpty())
				mail.setVisibility(View.GONE);

			return convertView;
		}
	}



	/**
	 * Collects one guest's names and contact details, checks them, and hands the guest back to the
	 * target fragment before closing.
	 */
	public static class ECAddPersonDialogFragment extends DialogFragment
    {
        private EditText nom;
        private EditText prenom;
        private EditText email;
        private EditText phone;


		private String type;

		/**
		 * Must match the outer KEY_TYPE string, or the type is not found and the check below
		 * throws on null.
		 */
		private String KEY_TYPE = "type";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Read the arguments
			if (getArguments() != null)
			{
				this.type = getArguments().getString(KEY_TYPE);


			}

			View v = inflater.inflate(R.layout.fragment_ec_add_person, container, false);
            TextView nom = v.findViewById(R.id.title);

            this.nom = v.findViewById(R.id.name);
            this.prenom  = v.findViewById(R.id.firstName);
            this.email   = v.findViewById(R.id.mail);
            this.phone = v.findViewById(R.id.mobileNumber);
            Button confirm = v.findViewById(R.id.confirmButton);
            Button cancel =  v.findViewById(R.id.cancelButton);

            cancel.setOnClickListener(v1 -> dismiss());
            confirm.setOnClickListener(v12 ->
            {
                boolean success = checkInfo();

                if(success)
                {
                    ECGuest person = new ECGuest();

                    person.nom    = this.nom.getText().toString();
                    person.prenom = this.prenom.getText().toString();
                    person.email  = this.email.getText().toString();
                    person.telephone = this.phone.getText().toString();

                    sendResult(1,person);

                    dismiss();

                }
            });

			// Every type except livret gets the red cagnotte title.
			if(type.equalsIgnoreCase(ECProject.KEY_LIVRET) == false)
			{
			 nom.setBackgroundResource(R.color.ec_red);
			 nom.setText("PARTAGER LA CAGNOTTE");



			}

			return v;

	}

	/**
	 * Checks run in order: last name, first name, at least one contact, email format, then phone
	 * format. The first failure marks the field and returns false. The missing-contact case sets
	 * field errors but shows no alert.
	 */
	private boolean checkInfo()
    {
        String nom = this.nom.getText().toString();
        String prenom = this.prenom.getText().toString();
        String mail = this.email.getText().toString();
        String phone = this.phone.getText().toString();


        if(nom.isEmpty() || nom.equalsIgnoreCase(""))
        {
            this.nom.setError("Vous devez renseigner un nom");
			alert("Vous devez renseigner un nom");
            return false;
        }

        if(prenom.isEmpty() || prenom.equalsIgnoreCase(""))
        {
			alert("Vous devez renseigner un prénom");
            this.prenom.setError("Vous devez renseigner un prénom");

			return false;
        }

        else if(mail.isEmpty() && phone.isEmpty() && mail.equalsIgnoreCase("") && phone.equalsIgnoreCase(""))
        {
            this.phone.setError("Le numéro de téléphone ou l'email doit être renseigné");
            this.email.setError("L'email ou le téléphone doit être renseigné");

            return false;
        }

        else if((!mail.isEmpty() && !mail.equalsIgnoreCase("")) && (!isEmailValid(mail)))
        {
        	alert("Le format de l'email est erroné");
            this.email.setError("Le format de l'email est erroné");

            return false;
        }

        else if((!phone.isEmpty() && !phone.equalsIgnoreCase("")) &&!isPhoneValid(phone))
        {
            alert("Le format du numéro de téléphone est erroné");
            this.phone.setError("Le format du numéro de téléphone est erroné");

            return false;
        }

        else
        {
            return true;
        }
    }



	/**
	 * The whole string must match, with no spaces. For example, "0612345678" is 0, then 6, then
	 * eight digits and passes, "+33612345678" passes, and "06 12 34 56 78" fails.
	 */
	public static boolean isPhoneValid(String phone)
	{
		Pattern pattern = Pattern.compile("(0|\\+33|0033)[1-9][0-9]{8}", Pattern.CASE_INSENSITIVE);

		return pattern.matcher(phone).matches();
	}


	public static boolean isEmailValid(String email)
	{

		Pattern pattern = Pattern.compile("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$", Pattern.CASE_INSENSITIVE);

		return pattern.matcher(email).matches();
	}

	private void alert(String message)
	{
		AlertDialog.Builder dial = new AlertDialog.Builder(getContext());
		dial.setMessage(message);
		dial.setCancelable(true);
		dial.setTitle("Échec de la demande");
		AlertDialog al = dial.create();
		al.show();
	}


    /**
     * The target's onActivityResult is called directly, with request code 1 and a result of 1, and
     * the guest is put under the "guest" extra it reads.
     */
    private void sendResult(int result, ECGuest person)
    {
        Intent intent = new Intent();
        intent.putExtra("guest",person);

        getTargetFragment().onActivityResult(getTargetRequestCode(),result,intent);

    }

        /**
         * The window title is removed, as the layout provides its own title view.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            // show dialog with no title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }
}
