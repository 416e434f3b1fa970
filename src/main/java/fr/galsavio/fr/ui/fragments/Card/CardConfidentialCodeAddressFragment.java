/*
 * Shows a static information screen inflated from fragment_code_confidential_forgotten_address. It
 * fills two text views from HTML-formatted string resources, shows bredContainer and hides
 * sbeText. Its valid button returns to the previous screen. The arguments it reads are not kept in
 * any field.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.utils.BREDFragment;

public class CardConfidentialCodeAddressFragment extends BREDFragment implements View.OnClickListener {

    private AppCompatButton validButton;
    private AppCompatTextView text1;
    private AppCompatTextView text2;
    private LinearLayout bredContainer;
    private AppCompatTextView sbeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            Card card = (Card) bundle.getSerializable("ITEM_CARD");
            bundle.getInt("ITEM_POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_confidential_forgotten_address, container, false);
        validButton = view.findViewById(R.id.validButton);
        AppCompatTextView title = view.findViewById(R.id.title);
        AppCompatTextView adresse = view.findViewById(R.id.adresse);
        text1 = view.findViewById(R.id.text1);
        text2 = view.findViewById(R.id.text2);
        sbeText = (AppCompatTextView) view.findViewById(R.id.sbeText);
        bredContainer = (LinearLayout) view.findViewById(R.id.bredContainer);
        validButton.setOnClickListener(this);

        // Forces the bredContainer part of the layout visible and sbeText gone, whatever the
        // layout's defaults are.
        bredContainer.setVisibility(View.VISIBLE);
        sbeText.setVisibility(View.GONE);

        // Html.fromHtml renders markup inside the string resources, so those strings can carry
        // formatting tags.
        text1.setText(Html.fromHtml(getString(R.string.code_confidentiel_intro)));
        text2.setText(Html.fromHtml(getString(R.string.code_confidentiel_mail)));
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.validButton:
                // Confirming only goes back, which pops the transaction that
                // CardConfidentialCodeFragment put on the back stack when it opened this screen.
                getActivity().onBackPressed();
                break;
        }
    }
}
