/*
 * Backs a list of advisor (Agent) rows, each inflated fresh from advisor_item and filled with the
 * agent's name and agency label and, when the agent has a bank office, that office's address,
 * phone, fax, call price and opening hours. Tapping the card header toggles the detail section.
 * The row buttons open the mail composer keyed by the agent's functional identifier, the agencies
 * screen, a phone-call prompt, or the meeting screen. Items enter only through addItem, which
 * appends and refreshes. The meeting button is hidden when the current user from UserManager has
 * meeting activation switched off.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.AgenciesActivity;
import fr.galsavio.fr.ui.fragments.Mail.NewMailActivity;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.PhoneCallManager;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class AdvisorAdapter extends BaseAdapter {

	/**
	 * Agents in display order; an agent's index in this list is both its row position and its item
	 * id.
	 */
	private ArrayList<Agent> mData = new ArrayList<>();
	private LayoutInflater inflater;
	/**
	 * Used to start activities from the row buttons and to build the phone-call manager.
	 */
	private FragmentActivity context;

	public AdvisorAdapter(FragmentActivity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends one agent and refreshes the list; adding the same agent twice gives two rows.
	 */
	public void addItem(Agent item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Rows are left out of recycling, so a row is never handed another row's recycled view;
		// this holds however many items are added after the adapter is set.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		// A single type, since rows are never recycled and the count is read only once.
		return 1;
	}

	@Override
	public Agent getItem(int position) {
		return mData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, which matches rows being
		// excluded from recycling. The listeners below capture this position's item and office, so
		// each row keeps its own data.
		convertView = inflater.inflate(R.layout.advisor_item, parent, false);

		// The view held in phone is the advisorMail button; its click below opens the mail
		// composer, not a call.
		Button phone = (AppCompatButton) ViewHolder.get(convertView, R.id.advisorMail);
		Button itineraire = (AppCompatButton) ViewHolder.get(convertView, R.id.advisorPosition);
		AppCompatButton videoCall = (AppCompatButton) ViewHolder.get(convertView, R.id.advisorVideoCall);
		Button call = (AppCompatButton) ViewHolder.get(convertView, R.id.advisorCall);
		Button meeting = (AppCompatButton) ViewHolder.get(convertView, R.id.advisorMeeting);

		LinearLayout detailContainer = (LinearLayout) ViewHolder.get(convertView, R.id.detailContainer);
		// The card is the tappable header that shows or hides detailContainer.
		FrameLayout topContainer = (CardView) ViewHolder.get(convertView, R.id.AgenceContainer);

		TextView agent = (AppCompatTextView) ViewHolder.get(convertView, R.id.agentTextView);
		TextView agencyTitle = (AppCompatTextView) ViewHolder.get(convertView, R.id.addressTextView);
		TextView officeAddress = (AppCompatTextView) ViewHolder.get(convertView, R.id.detailAddress);
		TextView phoneNumber = (AppCompatTextView) ViewHolder.get(convertView, R.id.phonenumberTextView);
		TextView faxNumber = (AppCompatTextView) ViewHolder.get(convertView, R.id.faxNumberTextView);
		TextView callPrice = (AppCompatTextView) ViewHolder.get(convertView, R.id.callPriceTextView);
		TextView openingTime = (AppCompatTextView) ViewHolder.get(convertView, R.id.openingTimeTextView);

		Agent item = getItem(position);
		final BankOffice office = item.getBankOffice();

		agent.setText(item.getIntitule());

		if (item != null)
			if (item.libellePEO != null) {
				// The label is "Agence " plus the trimmed libellePEO, so "  Paris " becomes
				// "Agence Paris".
				agencyTitle.setText("Agence " + item.libellePEO.trim());
			}

		if (office != null){

			if (office.getFullAddress() != null) {
				officeAddress.setText(office.getFullAddress());
			}

			//phone
			if (!(item != null && item.telFixe != null && !item.telFixe.isEmpty())) {
				if (office.bredAgenceTelephone != null && !office.bredAgenceTelephone.isEmpty()){
					phoneNumber.setText("" + office.bredAgenceTelephone);
				}
			}else {
				phoneNumber.setText(""+item.telFixe);
				// The call price is shown only when the agent's number starts with "08", e.g.
				// "0820..." shows it and "0145..." hides it. The office-number branch leaves
				// callPrice visibility unchanged.
				String fixedPhone = item.telFixe;

				//show call cost
				if (fixedPhone.regionMatches(true, 0, "08", 0, 2))
					callPrice.setVisibility(View.VISIBLE);
				else
					callPrice.setVisibility(View.GONE);
			}

			if (office.bredAgenceFax != null)
				faxNumber.setText(""+office.bredAgenceFax);

			// The price gets a leading asterisk, so "0,15 €/min" shows as "*0,15 €/min". A null or
			// empty value leaves the text as inflated.
			if (office.callPrice != null && !office.callPrice.isEmpty())
				callPrice.setText("*" + office.callPrice);

			if (office.bredAgenceHorairesOuverture != null)
				openingTime.setText("" + office.bredAgenceHorairesOuverture);
		}

		// The open or closed state lives only in the view, so it resets whenever the row is
		// inflated again.
		topContainer.setOnClickListener(v -> {
            if (detailContainer.getVisibility() == View.VISIBLE) {
                detailContainer.setVisibility(View.GONE);
            } else {
                detailContainer.setVisibility(View.VISIBLE);
            }
        });

		// Passes the agent's functional identifier under NewMailActivity.KEY_ADVISOR.
		phone.setOnClickListener(v -> {
            Intent intent = new Intent(context, NewMailActivity.class);
            intent.putExtra(NewMailActivity.KEY_ADVISOR, item.getIdentifiantFonctionnel());
            context.startActivity(intent);
        });

		// Sends a screen name through the App shared instance, then opens the agencies list
		// without any extras.
		itineraire.setOnClickListener(v -> {
            App.getSharedInstance().sendScreenName("Agence Screen");

            Intent intent = new Intent(context, AgenciesActivity.class);
            context.startActivity(intent);
        });

		// Dials the number picked by the same priority as the display: the agent's fixed line,
		// else the office phone. Asterisks are removed and the ends trimmed, so "01 23 45 67 89*"
		// becomes "01 23 45 67 89". Only the office branch passes the office call price. With
		// neither number, the tap does nothing.
		call.setOnClickListener(v -> {
            //open dialer
            if (item != null && item.telFixe != null && !item.telFixe.isEmpty()) {
                String numberPhone = item.telFixe.replace("*", "").trim();
                PhoneCallManager callManager = new PhoneCallManager(context);
                callManager.askForPhoneCall(numberPhone, null, numberPhone);
            } else {
				if (office != null && (office.bredAgenceTelephone != null && !office.bredAgenceTelephone.isEmpty())) {
					String numberPhone = office.bredAgenceTelephone.replace("*", "").trim();
					PhoneCallManager callManager = new PhoneCallManager(context);
					callManager.askForPhoneCall(numberPhone, "" + office.callPrice, numberPhone);
				}

            }
        });

		// The user is read on every getView, so a change to meeting activation takes effect when
		// rows are next built. A null user leaves the meeting button visible, and its click opens
		// the meeting screen with no extras.
		final User user = UserManager.getUser();

			meeting.setOnClickListener(v -> {
				Intent intent = new Intent(context, AdvisorMeetingActivity.class);
				context.startActivity(intent);
            });

			if (user != null && !user.activationMeeting) {
				meeting.setVisibility(View.GONE);
			}

		return convertView;
	}

}
