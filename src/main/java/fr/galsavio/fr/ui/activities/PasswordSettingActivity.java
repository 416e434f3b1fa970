/*
 * Lets a signed-in user change their password. The button reads both fields, and checkPassword
 * rejects an empty current password or a new one that UserManager.isPasswordValid refuses.
 * Otherwise changePassword sends the pair to the server behind a loading overlay. Success shows a
 * confirmation, and failure is handed to the error manager.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

/**
 * Activité de modification du mot de passe
 */
public class PasswordSettingActivity extends BREDActivity {
	private TextInputEditText oldPasswordEditText;
	private TextInputEditText newPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		// Returning true consumes every touch on the main layout, so taps do not fall through to
		// views behind it.
		findViewById(R.id.mainLayout).setOnTouchListener((view, motionEvent) -> true);
		oldPasswordEditText = findViewById(R.id.oldPasswordEditText);
		newPasswordEditText = findViewById(R.id.newPasswordEditText);
		AppCompatButton changePasswordButton = findViewById(R.id.changePasswordButton);
		changePasswordButton.setOnClickListener(view -> checkPassword());
	}

	/**
	 * Si le password est OK on change le mot de passe
	 */
	private void checkPassword() {
		String oldPassword = oldPasswordEditText.getText().toString();
		String newPassword = newPasswordEditText.getText().toString();

		// Only the emptiness of the current password is checked here; whether it is correct is
		// left to the server.
		if ("".equalsIgnoreCase(oldPassword)) {
			AlertDialogBuilder.createSimpleAlertDialog(PasswordSettingActivity.this, "Mot de passe actuel incorrect", "Veuillez renseigner votre mot de passe actuel.", null);
		} else if (UserManager.isPasswordValid(newPassword)) {
			changePassword(oldPassword, newPassword);
		} else {
			AlertDialogBuilder.createSimpleAlertDialog(PasswordSettingActivity.this, "Mot de passe incorrect", "Veuillez choisir un autre mot de passe.\nLe mot de passe doit être un nombre entre 6 et 8 chiffres\nVotre mot de passe ne doit pas contenir de séquence (ex: 12345678) et doit contenir au moins 3 chiffres distincts", null);
			// Only the new password field is cleared, so the current password the user typed is
			// kept.
			newPasswordEditText.setText("");
		}
	}

	/**
	 * Envoie le nouveau mot de passe au web service
	 *
	 * @param oldPassword l'ancien mot de passe
	 * @param newPassword le nouveau mot de passe
	 */
	private void changePassword(String oldPassword, String newPassword) {
		// The overlay is added to mainLayout at full size and closed on both outcomes.
		LoadingView loadingView = new LoadingView(this);
		((ViewGroup) findViewById(R.id.mainLayout)).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		(new UserManager()).changePassword(oldPassword, newPassword, (new Callback<Boolean>() {
			@Override
			public void failure(BREDError bredError) {
				loadingView.close();
				// Without an error manager the failure is not shown to the user.
				if (getErrorManager() != null) {
					getErrorManager().addErrorMessage(bredError);
				}
			}

			@Override
			public void success(Boolean aBoolean) {
				loadingView.close();
				// Acknowledging the confirmation finishes this activity.
				AlertDialogBuilder.createSimpleConfirmAlertDialog(PasswordSettingActivity.this, "Succès !", "Votre demande a bien été prise en compte.", (dialogInterface, i) -> finish(), false);
			}
		}));
	}
}
