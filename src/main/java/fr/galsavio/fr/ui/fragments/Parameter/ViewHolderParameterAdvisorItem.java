/*
 * Fills an advisor card from the Agent in a ParameterInfo. It shows the advisor's name, agency
 * label and a header colour chosen by comptePro. From the advisor's bank office it shows the
 * address, phone, fax, call price and opening hours. bind also wires the buttons that toggle the
 * detail block, write a message, open the agencies screen, place a call and open the meeting
 * screen. For both display and calling, the advisor's own landline takes priority over the office
 * number.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.AgenciesActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Mail.NewMailActivity;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.PhoneCallManager;
import fr.galsavio.fr.utils.ViewHolder;

public class ViewHolderParameterAdvisorItem extends RecyclerView.ViewHolder implements View.OnClickListener
{
	private AppCompatButton advisorMail;
	private AppCompatButton advisorPosition;
	private AppCompatButton advisorCall;
	private AppCompatButton advisorMeeting;
	private LinearLayout detailContainer;
	private CardView AgenceContainer;
	private AppCompatButton advisorHorary;
	private AppCompatTextView agentTextView;
	private AppCompatTextView agencyTextView;
	private LinearLayout headerBackground;
	private AppCompatTextView detailAddress;
	private AppCompatTextView phoneNumberTextView;
	private AppCompatTextView faxNumberTextView;
	private AppCompatTextView callPriceTextView;
	private AppCompatTextView openingTimeTextView;

	public  View mView;
	public BREDActivity mActivity;

	public ViewHolderParameterAdvisorItem(final View _view, final BREDActivity _activity)
	{
		super(_view);

		mView = _view;
		mActivity = _activity;

		this.advisorMail = ViewHolder.get(_view, R.id.advisorMail);
		this.advisorPosition = ViewHolder.get(mView, R.id.advisorPosition);
		this.advisorCall = ViewHolder.get(mView, R.id.advisorCall);
		this.advisorMeeting = ViewHolder.get(mView, R.id.advisorMeeting);
		this.detailContainer = ViewHolder.get(mView, R.id.detailContainer);
		this.AgenceContainer = ViewHolder.get(mView, R.id.AgenceContainer);

		this.advisorHorary = ViewHolder.get(mView, R.id.advisorHorary);
		this.agentTextView = ViewHolder.get(mView, R.id.agentTextView);

		this.agencyTextView = ViewHolder.get(mView, R.id.addressTextView);
		this.headerBackground = ViewHolder.get(mView, R.id.headerBackground);
		this.detailAddress = ViewHolder.get(mView, R.id.detailAddress);
		this.phoneNumberTextView = ViewHolder.get(mView, R.id.phonenumberTextView);
		this.faxNumberTextView = ViewHolder.get(mView, R.id.faxNumberTextView);
		this.callPriceTextView = ViewHolder.get(mView, R.id.callPriceTextView);
		this.openingTimeTextView = ViewHolder.get(mView, R.id.openingTimeTextView);
	}

	public void bind(final ParameterInfo _info, final ParameterListener _listener)
	{
		final Agent agent = _info.agent;

		// The advisor may be null; without one there is no bank office and no name to show.
		final BankOffice bankOffice = agent != null ? agent.getBankOffice() : null;

		// A null agent sets null text, which clears any name left from an earlier bind.
		agentTextView.setText(agent != null ? agent.getIntitule() : null);

		if(agent != null && agent.libellePEO != null){
			agencyTextView.setText("Agence " + agent.libellePEO.trim());
		}

		if(agent != null && agent.comptePro){
			headerBackground.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.bred_blue));
		}
		else{
			headerBackground.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.bred_blue_new));
		}


		if(bankOffice != null) {
			if(bankOffice.getFullAddress() != null){
				detailAddress.setText(bankOffice.getFullAddress());
			}

            if(agent != null && agent.telFixe != null && !agent.telFixe.isEmpty()){
				phoneNumberTextView.setText(""+agent.telFixe);

				// The call-price line shows only when the advisor's number starts with "08",
				// compared case-insensitively on the first two characters. For example "0812…"
				// shows it and "0145…" hides it. When the office number is used instead, this
				// visibility is left unchanged.
				if(agent.telFixe.regionMatches(true,0,"08", 0,2))
				{
					callPriceTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					callPriceTextView.setVisibility(View.GONE);
				}

            }
            else if(bankOffice.bredAgenceTelephone != null && !bankOffice.bredAgenceTelephone.isEmpty()){
				phoneNumberTextView.setText(""+bankOffice.bredAgenceTelephone);
			}

			if(bankOffice.bredAgenceFax != null){
				faxNumberTextView.setText(""+bankOffice.bredAgenceFax);
			}

			if(bankOffice.callPrice != null && !bankOffice.callPrice.isEmpty()){
				callPriceTextView.setText("*"+bankOffice.callPrice);
			}

			if(bankOffice.bredAgenceHorairesOuverture != null){
				openingTimeTextView.setText(""+bankOffice.bredAgenceHorairesOuverture);
			}
		}

		// Each tap flips the detail block between visible and gone.
		advisorHorary.setOnClickListener(v ->{

			if(detailContainer.getVisibility() == View.VISIBLE){
				detailContainer.setVisibility(View.GONE);
			}
			else{
				detailContainer.setVisibility(View.VISIBLE);
			}

		});

		advisorMail.setOnClickListener(v -> {

				final Intent intent = new Intent(mActivity, NewMailActivity.class);
				intent.putExtra(NewMailActivity.KEY_ADVISOR, agent.getIdentifiantFonctionnel());
				mActivity.startActivity(intent);
		});

		advisorPosition.setOnClickListener(v -> {

			App.getSharedInstance().sendScreenName("Agence Screen");

			final Intent intent = new Intent(mActivity, AgenciesActivity.class);
			mActivity.startActivity(intent);
		});

		advisorCall.setOnClickListener(v -> {
			// The flag makes the office number a fallback used only when the advisor has no
			// landline. Stars are stripped and the number trimmed before asking, so "01 23 45*"
			// becomes "01 23 45". Only the office call passes a call price.
			boolean called = false;
			if(agent != null && agent.telFixe != null && !agent.telFixe.isEmpty()) {
				String phoneNumber = agent.telFixe.replace("*", "");
				phoneNumber = phoneNumber.trim();
				new PhoneCallManager(mActivity).askForPhoneCall(phoneNumber, null, phoneNumber);
				called = true;
			}

			if(!called && bankOffice != null && bankOffice.bredAgenceTelephone != null && !bankOffice.bredAgenceTelephone.isEmpty()) {
				String phoneNumber = bankOffice.bredAgenceTelephone.replace("*", "");
				phoneNumber = phoneNumber.trim();
				new PhoneCallManager(mActivity).askForPhoneCall(phoneNumber, bankOffice.callPrice + "", phoneNumber);
			}
		});

		User user;
		user = UserManager.getUser();



		advisorMeeting.setOnClickListener(v -> {

			final Intent intent = new Intent(mActivity, AdvisorMeetingActivity.class);
			mActivity.startActivity(intent);
		});

		// Hides the meeting button only when a user exists and activationMeeting is false. With no
		// user, the button keeps its current visibility.
		if(user != null && !user.activationMeeting){
			advisorMeeting.setVisibility(View.GONE);
		}


		AgenceContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(final View v)
				{


			}
			});
	}

	@Override
	public void onClick(View view) {
		// Reacts only to meetingCallButton. It asks for confirmation, then opens the dialer with a
		// fixed number. If starting the dialer throws, a long toast reports the failure instead.
		if(view.getId() == R.id.meetingCallButton)
		{
			AlertDialogBuilder.createCancelableAlertDialog(mActivity
					, "Appeler 0 820 000 000* ?"
					, "* 0,12 EUR/min depuis la Métropole"
					, "Appeler", (dialog, which) -> {
						try
						{
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "0820000000"));
							mActivity.startActivity(intent);
						} catch (final Exception e)
						{
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
						}
			});
		}
	}
}
