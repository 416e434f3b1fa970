/*
 * Second step of a money-transfer flow: it reads a CurrentTransfer and mode flags from the
 * fragment arguments, builds the form for amount, label, dates and periodicity, and finally either
 * generates a payment QR code or submits the transfer. For accounts with code nature 097, the
 * amount is typed in a foreign currency and converted to an indicative euro amount using exchange
 * rates fetched by getCoursDevise and chosen by getTaux. For eligible single transfers,
 * instantPayment and instantPaymentReachable offer an instant option whose tariff is refreshed,
 * with a debounce, as the amount changes. Validation runs confirmTransfer, then
 * TransferValidationFragment, whose resultOk calls validTransfer; instant transfers then poll
 * getInstantPaymentStatus. The shared transfer object is mutated at each stage, and loaders opened
 * before each request are closed in its callbacks.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.WriterException;

import fr.galsavio.fr.Interfaces.LoadingInterface;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Card.DeviseTaux;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.InstantPayment;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPeriodicity;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.data.models.Transfer.TransferQRCode;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.ui.views.components.BREDCompoundFieldNew;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.ReviewUtils;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyTransferStep2Fragment extends BREDFragment {

	/**
	 * Receives transferDone once the user dismisses a success dialog; it may stay null, so every
	 * call is guarded.
	 */
	private transferNavigationInterface listener;

	public void setTransferInterface(transferNavigationInterface listener){
		this.listener = listener;
	}

	LoadingView loadingView;
	private BREDCompoundFieldNew deviseAmount;
	private BREDCompoundFieldNew deviseAmountIndicatif;
	private BREDCompoundFieldNew amountEditText;
	private BREDCompoundFieldNew libelleEditText;
	private BREDCompoundDate startingDate;
	private BREDCompoundDate endingDate;
	private boolean isDonation = false;
	private boolean isPermanent = false;
	private boolean isConditionChecked = false;
	/**
	 * Instant-payment tariff currently shown on ipCheckbox; showValidDialog copies it into the
	 * confirmation. A value of 0 means the free-of-charge string resource is shown instead of a
	 * price.
	 */
	private double ipTarif = 0;

	/**
	 * Tariff returned by the reachability check. It is the fallback shown when a later per-amount
	 * tariff request returns no tariff or fails.
	 */
	private double ipTarifDefault = 0;
	/**
	 * Rate chosen by getTaux. The foreign amount is divided by it to get euros, e.g. 110 with a
	 * rate of 1.10 gives 100. While it is 0, no conversion is shown and contreValeur stays null.
	 */
	private double tauxChange = 0;

	/**
	 * Counts how often getTaux found no rates; it re-requests them only while the count is below
	 * 3.
	 */
	private int countCall = 0;

	/**
	 * Posts postToServerRunnable after a delay, so a burst of keystrokes leads to one tariff
	 * request.
	 */
	private Handler handler = new Handler();
	/**
	 * Debounced tariff lookup. The amount watcher removes any pending post and re-posts this with
	 * a 1000 ms delay, so only an amount left unchanged for one second is sent, together with the
	 * debit account compteDebite (empty when transfer is null). A placeholder tariff text is shown
	 * until the answer arrives.
	 */
	private Runnable postToServerRunnable = new Runnable() {
		public void run() {
			ipCheckbox.setText("Virement instantané (immédiat)" +
					"\n" +
					"Tarif : " + "Calcul en cours...");

			String compoundValue = amountEditText.getCompoundValue();

			String iban = "";

			if (transfer != null)
				iban = transfer.compteDebite;

			TransferManager.getTarif(iban, compoundValue, new Callback<InstantPayment>() {
				@Override
				public void success(InstantPayment response) {
					// The answer can arrive after the fragment is detached; getString needs an
					// attached fragment, so the update is dropped.
					if (!isAdded()) return;
					if (response != null && response.tarif != null) {
						double tarif = response.tarif;

						// A zero tariff shows the free-of-charge HTML resource rather than a price
						// of 0.
						if (tarif == 0) {

							ipTarif = 0;
							if (ipCheckbox != null)
								ipCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip)));
						}else{
							ipTarif = tarif;

							if (ipCheckbox != null) ipCheckbox.setText("Virement instantané (immédiat)" +
									"\n" +
									"Tarif : " + SommeNumberFormat.formatMoney(ipTarif) + "€");
						}
					}
					else{
						// The response has no tariff, so the tariff from the reachability check is
						// reused.
						if (ipTarifDefault == 0) {

							ipTarif = 0;
							if (ipCheckbox != null) ipCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip)));
						}
						else {
							ipTarif = ipTarifDefault;
							if (ipCheckbox != null) ipCheckbox.setText("Virement instantané (immédiat)" +
									"\n" +
									"Tarif : " + SommeNumberFormat.formatMoney(ipTarif) + "€");
						}
					}
				}

				// On failure, only the label reverts to the default tariff; ipTarif keeps whatever
				// value it last had.
				@Override public void failure(BREDError error) {
					if (!isAdded()) return;
					if (ipTarifDefault == 0) {
						if (ipCheckbox != null) ipCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip)));
					} else {
						if (ipCheckbox != null) ipCheckbox.setText("Virement instantané (immédiat)" +
								"\n" +
								"Tarif : " + SommeNumberFormat.formatMoney(ipTarifDefault) + "€");
					}
				}
			});


		}
	};

	private LinearLayout deviseContainer;
	private CheckBox checkBoxDonation;
	private CheckBox standardCheckbox;

	private CheckBox ipCheckbox;

	private BREDCompoundCombo spinner;
	/**
	 * Code of the selected periodicity. confirmTransfer reads it from periodicities at the spinner
	 * index and copies it into transfer.periodicite.
	 */
	private int periodicite;

	/**
	 * Sorted by numeric code in getPeriodicities, so its indices match the labels in
	 * periodicityAdapter and the spinner positions.
	 */
	private List<SubscriptionPeriodicity> periodicities;

	/**
	 * Label list given to the spinner in updateDisplay and filled in place by loadPeriodicities.
	 * showValidDialog reads the label at the selected index from it.
	 */
	private ArrayList<String> periodicityAdapter;

	private AppCompatButton validButton;
	
	/**
	 * Defaults to today, or tomorrow for a permanent transfer (updateDisplay). confirmTransfer
	 * overwrites it with the date picked in the view.
	 */
	private Calendar transferStartingDate;
	private Calendar transferEndingDate;

	private FrameLayout instantPaymentContainer;
	private LoadingView loadingIP;

	/**
	 * Argument keys read in onCreate: the serialized CurrentTransfer, plus three booleans choosing
	 * donation, permanent and QR-code modes.
	 */
	public static String KEY_TRANSFER = "transfer";
	public static String KEY_DONATION = "donation";
	public static String KEY_ISPERMANENT = "permanent";
	public static String KEY_ISGENERATEQRCODE = "generate_qrcode";

	private boolean isGenerateQRcode = false;

	CurrentTransfer transfer;
	LoadingInterface loadingInterface ;

	/**
	 * Arguments for a validation dialog whose show call threw in showValidDialog. onResume shows
	 * the dialog from them and clears them.
	 */
	private Bundle transferValidationParams;
	
	/**
	 * Number of PayLib status re-polls done in paylibPooling; confirmTransfer resets it for each
	 * new attempt.
	 */
	private int indexPooling = 0;

	public void setLoadingInterface(LoadingInterface loadingInterface){
		this.loadingInterface = loadingInterface;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView dereferences transfer directly, so the arguments are expected to carry
		// KEY_TRANSFER.
		Bundle args = getArguments();
		if (args != null){			
			transfer = (CurrentTransfer)args.getSerializable(KEY_TRANSFER);
			isDonation = args.getBoolean(KEY_DONATION);
			isPermanent = args.getBoolean(KEY_ISPERMANENT);
			isGenerateQRcode = args.getBoolean(KEY_ISGENERATEQRCODE);
		}
		

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mytransfer_step_2, container, false);
		
		amountEditText = view.findViewById(R.id.amountEditText);
		deviseAmountIndicatif = view.findViewById(R.id.deviseAmountIndicatif);
		deviseAmount = view.findViewById(R.id.deviseAmount);
		deviseContainer = view.findViewById(R.id.deviseContainer);
		libelleEditText = view.findViewById(R.id.libelleEditText);
		startingDate = view.findViewById(R.id.btn_starting_date);
		validButton = view.findViewById(R.id.validButton);

		checkBoxDonation = view.findViewById(R.id.checkBoxDonation);
		endingDate = view.findViewById(R.id.btn_ending_date);
		spinner = view.findViewById(R.id.btn_periodicity);

		instantPaymentContainer = view.findViewById(R.id.instantPaymentContainer);
		ipCheckbox = view.findViewById(R.id.ipCheckbox);
		standardCheckbox = view.findViewById(R.id.standardCheckbox);
		loadingIP = view.findViewById(R.id.loadingIP);
		loadingView = view.findViewById(R.id.loadingView);

		// The instant option is only considered for single (not permanent) transfers whose
		// posteDebite is "000" and which carry an IBAN; otherwise instantPaymentContainer keeps
		// its layout visibility.
		if (!isPermanent) {
			if (transfer.posteDebite != null && transfer.posteDebite.equalsIgnoreCase("000") && transfer.iban != null) {
				instantPayment();
			}
		}

		if (isPermanent) {
			startingDate.setTitle("Premier virement");
			startingDate.setDescriptionTitle("Date du premier virement choisi le ");
		}else{
			startingDate.setDescriptionTitle("Date d'effet choisi le ");
		}

		// The end date is hidden here; updateDisplay shows it again for permanent transfers.
		endingDate.setVisibility(View.GONE);
		endingDate.setDescriptionTitle("Date du dernier virement choisi le ");
		startingDate.setVisibility(View.VISIBLE);
		// PayLib transfers have no date choice, so the date picker is removed.
		if (transfer != null && transfer.payLibItem != null) {
			startingDate.setVisibility(View.GONE);
		}

		// Currency-account mode, triggered by code nature 097 on either the debit poste or the
		// transfer's poste. The amount is typed in deviseAmount and its euro value is shown
		// read-only. The same test is repeated in updateDisplay and confirmTransfer, and the three
		// copies must stay in step.
		if ((transfer.debitPoste != null && transfer.debitPoste.poste != null && transfer.debitPoste.poste.codeNature != null && transfer.debitPoste.poste.codeNature.equalsIgnoreCase("097")) ||
				(transfer.poste != null && transfer.poste.codeNature != null && transfer.poste.codeNature.equalsIgnoreCase("097"))){
			transfer.isSoldeEnDevise = true;
			deviseContainer.setVisibility(View.VISIBLE);
			startingDate.setVisibility(View.GONE);
			amountEditText.setVisibility(View.GONE);
			// The rates arrive asynchronously. Until they do, deviseTaux is null, and each
			// keystroke calls getTaux, which asks for them again.
			getCoursDevise();
			deviseAmountIndicatif.getValueEditText().setEnabled(false);

			if (deviseAmount.getValueEditText() != null) {
				deviseAmount.getValueEditText().addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						// Clearing the foreign amount also clears the indicative euro field.
						if (s.length() == 0) {
							deviseAmountIndicatif.setText("");
						} else {


							if (deviseTaux != null) {

								String compoundValue = deviseAmount.getCompoundValue();

								double amount = 0;
								try {
									amount = Double.parseDouble(compoundValue);

									// Conversion example: 110 typed with tauxChange 1.10 gives
									// amountEuro 100. The formatted value fills the read-only
									// field, and the same text followed by "€" becomes
									// transfer.contreValeur, which showValidDialog forwards.
									if (tauxChange != 0) {
										double amountEuro = amount / tauxChange;
										if (amountEuro == 0) {
											transfer.contreValeur = null;
											deviseAmountIndicatif.setText("");
										} else {
											deviseAmountIndicatif.setText("" + SommeNumberFormat.formatMoney(amountEuro));
											transfer.contreValeur = "" + SommeNumberFormat.formatMoney(amountEuro) + "€";
										}
									} else {
										transfer.contreValeur = null;
										deviseAmountIndicatif.setText("");
									}
								} catch (NumberFormatException e) {
									transfer.contreValeur = null;
									deviseAmountIndicatif.setText("");
									return;
								}

							} else {
								// The rates are still missing, so getTaux starts another fetch,
								// limited by countCall.
								getTaux();
							}
						}
					}

					@Override public void afterTextChanged(Editable s) { }
				});
			}
		}else
		{
			deviseContainer.setVisibility(View.GONE);
		}

		// In QR-code mode, periodicity and date are hidden and the button generates a code.
		// updateDisplay is skipped here, so confirmTransfer is never wired to the button in this
		// mode.
		if (isGenerateQRcode){

			spinner.setVisibility(View.GONE);
			startingDate.setVisibility(View.GONE);

			validButton.setText("Générer le QRCode");
			validButton.setOnClickListener(clickedView -> {
				// Hides the soft keyboard before work starts, so it does not cover the loader or
				// the bottom sheet.
				View viewkb = getActivity().getCurrentFocus();
				if (viewkb != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewkb.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				generateQRCode();
			});

		}else
			updateDisplay();

		return view;
	}

	/**
	 * Checks that the amount parses as a double and stores it in transfer.montant; invalid input
	 * shows the toast from showErrorMessage. The request needs compteDebite and sends it trimmed,
	 * together with the raw amount string and the label. Without an account, the loaders are only
	 * closed and the user sees no message. On success, the returned data is shown by bsdQrcode.
	 */
	private void generateQRCode() {
		Log.e("TRANSFER2", "generateQRCode");

		String amountString = amountEditText.getCompoundValue();

		try {
			Double.parseDouble(amountString);
			transfer.montant = amountString;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			showErrorMessage();
			return;
		}

		if(transfer.compteDebite != null) {
			if (loadingView != null)
				loadingView.start();

			if (loadingInterface != null)
				loadingInterface.start();

			Log.e("TRANSFER2", "compteDebite : " + transfer.compteDebite);
			Log.e("TRANSFER2", "amountString : " + amountString);
			Log.e("TRANSFER2", "motif : " + libelleEditText.getCompoundValue());

			TransferManager.createQRCode(transfer.compteDebite.trim(), amountString, libelleEditText.getCompoundValue(), new Callback<TransferQRCode>() {
				@Override
				public void success(TransferQRCode response) {

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					try
					{
						// amountString is the value validated before the request, so the check
						// repeats here before the sheet is shown.
						Double.parseDouble(amountString);
						transfer.montant = amountString;

						bsdQrcode((BREDActivity) getActivity(), response);

					}catch (NumberFormatException e) {
					}
				}

				@Override public void failure(BREDError error) {
					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					AlertDialogBuilder.errorDialog(error, getActivity());
				}
			});
		}
		else
		{
			Log.e("TRANSFER2", "generateQRCode IBAN NULL");

			if (loadingView != null)
				loadingView.close();

			if (loadingInterface != null)
				loadingInterface.stop();
		}
	}

	/**
	 * Static so it needs only an activity and the server response. The sheet is forced to the
	 * expanded state when shown, so the whole code is visible without dragging. response.montant
	 * must be a numeric string for Double.valueOf. Both buttons simply cancel the sheet.
	 */
	public static void bsdQrcode(BREDActivity activity, TransferQRCode response) {
		BottomSheetDialog bottomSheetDialogFull = new BottomSheetDialog(activity);

		bottomSheetDialogFull.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				BottomSheetDialog d = (BottomSheetDialog) dialog;
				BottomSheetBehavior bottomSheetBehavior = d.getBehavior();
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		bottomSheetDialogFull.setContentView(activity.getLayoutInflater().inflate(R.layout.bsd_generate_qrcode, null));

		TextView amount = bottomSheetDialogFull.findViewById(R.id.amount);
		TextView motif = bottomSheetDialogFull.findViewById(R.id.motif);
		Button validButton = bottomSheetDialogFull.findViewById(R.id.validButton);
		Button closeButton = bottomSheetDialogFull.findViewById(R.id.closeButton);
		AppCompatImageView imgQrCode = bottomSheetDialogFull.findViewById(R.id.imgQRCode);

		generateQRCODE(activity, response.link + "", imgQrCode);

		amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(response.montant)) + " €");
		motif.setText(response.motif);

		closeButton.setOnClickListener(v -> bottomSheetDialogFull.cancel());
		validButton.setOnClickListener(v -> bottomSheetDialogFull.cancel());

		bottomSheetDialogFull.show();
	}


	/**
	 * Draws qrCodeData as a square bitmap sized from the screen. Example: a 1080 x 2340 display
	 * gives the smaller side 1080, times 3 / 4 in integer arithmetic, so 810 px.
	 */
	private static void generateQRCODE(BREDActivity activity, String qrCodeData, AppCompatImageView imageView) {
		WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		/*Getting the width and height of a qr code*/
		Point point = new Point();
		display.getSize(point);

		int width = point.x;
		int height = point.y;
		int smallestDimension = width < height ? width : height;
		smallestDimension = smallestDimension * 3 / 4;

		// If encoding throws WriterException, the image view keeps its previous content.
		QRGEncoder qrgEncoder = new QRGEncoder(qrCodeData, null, "TEXT_TYPE", smallestDimension);

		try {
			// Getting QR-Code as Bitmap
			Bitmap bitmap = qrgEncoder.encodeAsBitmap();
			// Setting Bitmap to ImageView
			imageView.setImageBitmap(bitmap);

		} catch (WriterException e) {

		}
	}
	
	/**
	 * Loads the currency rate list and then calls getTaux to pick the rate for this transfer.
	 * loadingView must already be inflated, since it is started without a null check. On failure,
	 * an error dialog is shown and deviseTaux stays null.
	 */
	public void getCoursDevise() {

		loadingView.start();
		
		AccountManager.coursDevise(new Callback<DeviseTaux>() {
			@Override 
			public void success(DeviseTaux deviseTaux) {
				// Stores only the coursDevises list from the response, which is what getTaux
				// iterates.
				MyTransferStep2Fragment.this.deviseTaux = deviseTaux.coursDevises;
				getTaux();
				loadingView.close();
			}

			@Override public void failure(BREDError error) {
				loadingView.close();
				AlertDialogBuilder.errorDialog(error,getActivity());
			}
		});
	}
	
	
	private ArrayList<DeviseTaux> deviseTaux;

	/**
	 * Chooses tauxChange from the currency codes of the debit and credit postes; the credit code
	 * falls back to transfer.poste.monnaie. Debit EUR with credit EUR looks up the EUR entry's
	 * sell rate. A non-EUR debit uses the debit currency's sell rate (coursVenteStobi). A EUR
	 * debit with a foreign credit uses the credit currency's buy rate (coursAchatStobi). If a code
	 * is missing, tauxChange is left unchanged. The loops do not stop at the first match, so the
	 * last matching entry wins.
	 */
	private void getTaux() {
		if (deviseTaux != null) {

			String debitMonnaieCode = null;
			String creditMonnaieCode = null;

			if (transfer.debitPoste != null && transfer.debitPoste.poste != null && transfer.debitPoste.poste.solde != null && transfer.debitPoste.poste.solde.monnaie != null)
				debitMonnaieCode = transfer.debitPoste.poste.solde.monnaie.code;

			if (transfer.creditPoste != null && transfer.creditPoste.poste != null && transfer.creditPoste.poste.solde != null && transfer.creditPoste.poste.solde.monnaie != null)
				creditMonnaieCode = transfer.creditPoste.poste.solde.monnaie.code;

			if (creditMonnaieCode == null && transfer.poste != null && transfer.poste.monnaie != null)
				creditMonnaieCode = transfer.poste.monnaie.code;

			Log.e("tauxdebug", "debitMonnaieCode : " + debitMonnaieCode);
			Log.e("tauxdebug", "creditMonnaieCode : " + creditMonnaieCode);

			if (debitMonnaieCode != null && creditMonnaieCode != null) {
				if (creditMonnaieCode.equalsIgnoreCase("EUR") && debitMonnaieCode.equalsIgnoreCase("EUR")) {
					for (DeviseTaux taux : deviseTaux) {
						if (taux.typeDeviseSwiftCode.equalsIgnoreCase(debitMonnaieCode)) {
							tauxChange = taux.tauxDeChange.coursVenteStobi;
						}
					}
				} else {
					if (!debitMonnaieCode.equalsIgnoreCase("EUR")) {
						for (DeviseTaux taux : deviseTaux) {
							if (taux.typeDeviseSwiftCode.equalsIgnoreCase(debitMonnaieCode)) {
								tauxChange = taux.tauxDeChange.coursVenteStobi;
							}
						}
					} else {
						for (DeviseTaux taux : deviseTaux) {
							if (taux.typeDeviseSwiftCode.equalsIgnoreCase(creditMonnaieCode)) {
								tauxChange = taux.tauxDeChange.coursAchatStobi;
							}
						}
					}
				}
			}
		} else {
			// Rates are still absent. countCall reaching 1 or 2 triggers a new fetch, and at 3 the
			// retries stop.
			countCall++;
			if (countCall < 3)
				getCoursDevise();
		}
	}

	/**
	 * Decides whether to offer instant payment and builds the reachability request. The caller
	 * ensures posteDebite is non-null. isInterne is read before the IBAN branch below sets
	 * transfer.interne to true, so the later decision uses the caller's original value. isIBANBred
	 * is set only for users with instant payment activated, when the account number or IBAN
	 * contains one of the two fixed prefixes.
	 */
	public void instantPayment() {
		String instantIban = transfer.iban;
		boolean isInterne = transfer.interne;
		boolean isExterne = false;
		String instantNumeroCompte = null;

		boolean isPosteInterne = transfer.posteDebite.equalsIgnoreCase("000");
		if (isPosteInterne) {
			instantNumeroCompte = transfer.compteCredite;
		}

		User user = UserManager.getUser();

		boolean isIBANBred = false;

		if (user != null && user.activationInstantPayment) {
			if (instantNumeroCompte != null) {
				if (instantNumeroCompte.contains("FR7610107") || instantNumeroCompte.contains(" FR7617679"))
					isIBANBred = true;
			}

			if (instantIban != null) {
				if (instantIban.contains("FR7610107") || instantIban.contains(" FR7617679"))
					isIBANBred = true;
			}
		}

		if (user != null && user.activationInstantPayment && isPosteInterne) {

			HashMap<String, Object> postData = new HashMap<>();

			// Request body: an internal account number, sent with compteInterne true, takes
			// precedence over the IBAN, which is sent with compteInterne false and marks the
			// transfer as external.
			if (instantNumeroCompte != null) {
				postData.put("numeroCompte", instantNumeroCompte);
				postData.put("compteInterne", true);
			} else
			if (instantIban != null) {
				isExterne = true;
				transfer.interne = true;

				postData.put("iban", instantIban);
				postData.put("compteInterne", false);
			}

			if (!postData.isEmpty()) {

				// The two checkboxes act as a radio pair. Checking one unchecks the other and
				// makes itself unclickable, so it can only be cleared by checking its partner. The
				// start date is hidden for instant transfers and shown for standard ones.
				ipCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							standardCheckbox.setChecked(false);
							ipCheckbox.setClickable(false);
							startingDate.setVisibility(View.GONE);
						} else {
							startingDate.setVisibility(View.VISIBLE);
							ipCheckbox.setClickable(true);
						}
					}
				});

				standardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							ipCheckbox.setChecked(false);
							standardCheckbox.setClickable(false);
							startingDate.setVisibility(View.VISIBLE);
						} else {
							standardCheckbox.setClickable(true);
							startingDate.setVisibility(View.GONE);
						}
					}
				});

				loadingIP.setVisibility(View.VISIBLE);

				boolean showIP = false;

				if (user != null && user.activationInstantAccounting) {
					// With instant accounting, the option is hidden when isIBANBred is true;
					// otherwise external IBANs show it only if isInterne is false, and internal
					// numbers always show it. Without instant accounting, external IBANs show it
					// when isInterne is false, and internal numbers show it when isIBANBred is
					// false. Example: an external IBAN with a matching prefix and isInterne false
					// is hidden with instant accounting and shown without it.
					if (isIBANBred || (user.activationInstantAccounting && (isExterne ? isInterne : isIBANBred)))
						showIP = false;
					else
						showIP = true;
				} else {
					if (isExterne ? !isInterne : !isIBANBred)
						showIP = true;
					else
						showIP = false;
				}

				Log.e("INSTANT_VIR", "activationInstantAccounting :  " + ((user != null && user.activationInstantAccounting) ? true : false));
				Log.e("INSTANT_VIR", "instantNumeroCompte :  " + instantNumeroCompte);
				Log.e("INSTANT_VIR", "instantIban :  " + instantIban);
				Log.e("INSTANT_VIR", "INTERNE :  " + isInterne);
				Log.e("INSTANT_VIR", "EXTERNE :  " + isExterne);
				Log.e("INSTANT_VIR", "isIBANBred :  " + isIBANBred);

				// Only when shown does the server check run; the container and the spinner in
				// loadingIP are updated by its callbacks.
				if (showIP)
					instantPaymentReachable(postData);
				else {
					instantPaymentContainer.setVisibility(View.GONE);
				}
			} else {
				Log.e("INSTANT_VIR", "CAS 5");
				instantPaymentContainer.setVisibility(View.GONE);
			}
		} else
			instantPaymentContainer.setVisibility(View.GONE);
	}

	/**
	 * Asks the server whether the beneficiary can receive instant payments. If reachable, both
	 * boxes are enabled, the tariff is stored as both current and default, and standard is
	 * pre-checked. Users with tariff activation also get the debounced per-amount tariff watcher.
	 * If unreachable, the instant box is disabled with an explanation and standard is forced on
	 * and made unclickable. On failure, the whole section is hidden.
	 */
	public void instantPaymentReachable(HashMap<String, Object> instantPaymentReachableParams) {

		TransferManager.instantPaymentReachable(instantPaymentReachableParams, new Callback<InstantPayment>() {
			@Override
			public void success(InstantPayment response) {
				// The container is revealed and the loader hidden before the activity check, so
				// the views are settled even when the rest is skipped.
				if (instantPaymentContainer != null)
					instantPaymentContainer.setVisibility(View.VISIBLE);

				if (loadingIP != null)
					loadingIP.setVisibility(View.GONE);

				if (getActivity() == null || getActivity().isFinishing())
					return;

				if (response != null && response.reachable) {

					if (ipCheckbox != null)
					ipCheckbox.setEnabled(true);

					if (standardCheckbox != null)
					standardCheckbox.setEnabled(true);

					if (response.tarif != null) {
						ipTarif = response.tarif;
						ipTarifDefault = response.tarif;
						if (response.tarif == 0) {
							if (ipCheckbox != null)
								ipCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip)));
						} else {
							if (ipCheckbox != null)
								ipCheckbox.setText("Virement instantané (immédiat)" +
										"\n" +
										"Tarif : " + SommeNumberFormat.formatMoney(response.tarif) + "€");
						}
					} else {
						if (ipCheckbox != null)
							ipCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip)));
					}

					if (standardCheckbox != null)
						standardCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_standard)));

					// Pre-selecting standard triggers its listener, which unchecks the instant box
					// and shows the start date.
					if (standardCheckbox != null)
						standardCheckbox.setChecked(true);

					User user = UserManager.getUser();

					if (user != null && user.activationInstantPaymentTarif) {
						amountEditText.getValueEditText().addTextChangedListener(new TextWatcher() {
							@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

							}

							@Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
								handler.removeCallbacks(postToServerRunnable);
								handler.postDelayed(postToServerRunnable, 1000);
							}

							@Override public void afterTextChanged(Editable editable) {

							}
						});
					}
				} else {
					if (ipCheckbox != null)
						ipCheckbox.setEnabled(false);

					if (standardCheckbox != null)
						standardCheckbox.setClickable(false);

					if (ipCheckbox != null)
						ipCheckbox.setText("Virement instantané (immédiat)" +
								"\n" +
								"La banque bénéficiaire ne propose pas ce service");

					if (standardCheckbox != null)
						standardCheckbox.setChecked(true);

					if (standardCheckbox != null)
						standardCheckbox.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_standard)));
				}
			}

			@Override public void failure(BREDError error) {
				if (loadingIP != null)
					loadingIP.setVisibility(View.GONE);

				if (instantPaymentContainer != null)
					instantPaymentContainer.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Used to update the dates of the transfer
	 */
	public void updateDisplay() {

		// Sets the default dates, the donation checkbox, permanent-transfer controls and the
		// button action. Permanent transfers start tomorrow by default: Calendar.add with
		// DAY_OF_YEAR rolls over month and year ends.
		transferStartingDate = Calendar.getInstance();
		
		if (transfer !=null && transfer.permanent)
			transferStartingDate.add(Calendar.DAY_OF_YEAR, 1);

		Calendar startingDateCal = Calendar.getInstance();
		// A separate copy is passed to the date view; the date picked there is read back in
		// confirmTransfer.
		startingDateCal.setTime(transferStartingDate.getTime());
		startingDate.setSelectedDate(startingDateCal);

		// A donation needs the conditions accepted. The checkbox state is stored in
		// isConditionChecked, which confirmTransfer tests before anything else.
		if (isDonation) {
			startingDate.setVisibility(View.GONE);
			checkBoxDonation.setVisibility(View.VISIBLE);
			checkBoxDonation.setOnCheckedChangeListener((buttonView, isChecked) -> isConditionChecked = isChecked);
		} else {
			startingDate.setVisibility(View.VISIBLE);
			checkBoxDonation.setVisibility(View.GONE);
			checkBoxDonation.setOnCheckedChangeListener(null);
		}

		// Permanent transfers show start, end and periodicity. The spinner gets an empty label
		// list at index 0, which loadPeriodicities fills once getPeriodicities (started in
		// onStart) answers.
		if (transfer != null && transfer.permanent){
			startingDate.setVisibility(View.VISIBLE);
			endingDate.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.VISIBLE);

			periodicityAdapter = new ArrayList<>();

			spinner.setValues(periodicityAdapter);

			spinner.setSelectedIndex(0);
		}
		else {
			endingDate.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			
			if ((transfer.debitPoste != null && transfer.debitPoste.poste != null && transfer.debitPoste.poste.codeNature != null && transfer.debitPoste.poste.codeNature.equalsIgnoreCase("097")) ||
					(transfer.poste != null && transfer.poste.codeNature != null && transfer.poste.codeNature.equalsIgnoreCase("097"))) {
				startingDate.setVisibility(View.GONE);
			}
		}

		validButton.setOnClickListener(v -> {
            // Cacher le clavier au clic du bouton
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            confirmTransfer();
        });
	}

	@Override
	public void onStart() {
		super.onStart();

		// Periodicities are fetched once, while the list is still empty, and only for permanent
		// transfers outside QR-code mode.
		if (transfer != null && transfer.permanent && (periodicities== null || periodicities.size() == 0) && !isGenerateQRcode) {
			getPeriodicities();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Shows a validation dialog that could not be shown earlier. Its target fragment and
		// interface route the user's answer back to transferValidationDialog. The params are
		// cleared so the dialog appears only once.
		if (transferValidationParams != null && Safety.isSafeFragment(this)) {
	    	TransferValidationFragment dialog = new TransferValidationFragment();
	        dialog.setArguments(transferValidationParams);
	        dialog.setInterface(transferValidationDialog);
	        dialog.setTargetFragment(MyTransferStep2Fragment.this, 1);
	    	dialog.show(getFragmentManager(), "dialog");
			transferValidationParams = null;
	    }		
	}
	
	private void getPeriodicities() {
		loadingView.start();
		if(loadingInterface != null)
			loadingInterface.start();

		TransferManager manager = new TransferManager();
		
		manager.getPeriodicities(new Callback<List<SubscriptionPeriodicity>>() {

			@Override
			public void success(List<SubscriptionPeriodicity> values) {
				loadingView.close();
				if(loadingInterface != null)
					loadingInterface.stop();

				periodicities = values;
				
				// Sorts the received list in place by numeric code, e.g. codes 3, 1, 12 become 1,
				// 3, 12, so the spinner lists periodicities in code order.
				Collections.sort(periodicities, (periodicity, periodicity2) -> Integer.valueOf(periodicity.code).compareTo(Integer.valueOf(periodicity2.code)));

				loadPeriodicities();
				
			}

			@Override
			public void failure(BREDError error) {
				loadingView.close();
				if(loadingInterface != null)
					loadingInterface.stop();
				AlertDialogBuilder.errorDialog(error, getActivity());

			}
		});
		
	}
	
	
	
	/**
	 * Copies each libelle into periodicityAdapter in the sorted order. This keeps spinner index i
	 * matching periodicities.get(i), which confirmTransfer depends on.
	 */
	private void loadPeriodicities() {
		if (this.periodicities != null) {

			List<String> periodicitiesString = new ArrayList<>();
			for (SubscriptionPeriodicity periodicity: periodicities)
				periodicitiesString.add(periodicity.libelle);

			periodicityAdapter.clear();
			periodicityAdapter.addAll(periodicitiesString);
		}

	}

	/**
	 * Polls a PayLib transaction. COMPLETE shows the final PayLib dialog, and FAILED shows an
	 * error with code -1. Any other status polls again at once, without delay, using the
	 * instructionRef from the response. When indexPooling exceeds 6, the final dialog is shown
	 * with the last status. Counting from 0, that is at most eight status requests. Both dialogs'
	 * validation switches the main menu to the transfer screen.
	 */
	final void paylibPooling(final PaylibAccount account, final CurrentTransfer currentTransfer, final PaylibContact contact, final String transactionRef ) {


		PayLibManager.getTransactionStatus(transactionRef, new Callback<PaylibTransferInfo>() {
			@Override public void success(PaylibTransferInfo response) {

				Log.e("DEBUG", "STAUS ENVOYE : " + response.status);

				if (response.status != null && response.status.equalsIgnoreCase("COMPLETE")) {

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					final TransferFinalPaylibFragment dialog = TransferFinalPaylibFragment.newInstance(account, currentTransfer, contact, response.status);

					dialog.setListener(new TransferFinalPaylibFragment.finalPaylibDialogListener() {
						@Override public void validation() {
							dialog.dismiss();
							MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
						}
					});

					dialog.show(getFragmentManager(), "dialog");
				}
				else if (response.status != null && response.status.equalsIgnoreCase("FAILED")) {

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Une erreur s'est produite pendant l'enregistrement de votre virement." + "\n\n" + "Code : -1", 0), getActivity());
				}
				else {
					if (indexPooling > 6) {

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();

						final TransferFinalPaylibFragment dialog = TransferFinalPaylibFragment.newInstance(account, currentTransfer, contact, response.status);
						dialog.setListener(new TransferFinalPaylibFragment.finalPaylibDialogListener() {
							@Override public void validation() {
								dialog.dismiss();
								MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
							}
						});
						dialog.show(getFragmentManager(), "dialog");
					} else {
						indexPooling++;
						paylibPooling(account, currentTransfer, contact, response.instructionRef);
					}
				}
			}

			@Override public void failure(BREDError error) {
				if (loadingView != null)
					loadingView.close();

				if (loadingInterface != null)
					loadingInterface.stop();

				AlertDialogBuilder.errorDialog(error, getActivity());
			}
		});
	}

	/**
	 * Prepare the transfer to be verified and confirmed by user
	 */
	private void confirmTransfer() {
		
		// Resets the PayLib poll counter so each confirmation attempt gets the full number of
		// polls.
		indexPooling = 0;

		if (isDonation && checkBoxDonation != null && !isConditionChecked) {
			Toast.makeText(getContext(), "Vous devez accepter les conditions de la donation.", Toast.LENGTH_LONG).show();
			return;
		}
		
		String amountString;

		// The amount comes from the currency field in code nature 097 mode and from the euro field
		// otherwise. It must parse as a double before it is stored in transfer.montant.
		if ((transfer.debitPoste != null && transfer.debitPoste.poste != null && transfer.debitPoste.poste.codeNature != null && transfer.debitPoste.poste.codeNature.equalsIgnoreCase("097")) ||
				(transfer.poste != null && transfer.poste.codeNature != null && transfer.poste.codeNature.equalsIgnoreCase("097"))) {
			amountString = deviseAmount.getCompoundValue();

			try {
				Double.parseDouble(amountString);
				transfer.montant = amountString;
			}
			catch (NumberFormatException e) {
				showErrorMessage();
				return;
			}
		}else {
			amountString = amountEditText.getCompoundValue();

			try {
				Double.parseDouble(amountString);
				transfer.montant = amountString;
			}
			catch (NumberFormatException e) {
				showErrorMessage();
				return;
			}
		}

		// Records the instant choice from the checkbox, which is unchecked unless the instant
		// option was offered and selected.
		transfer.instantPayment = ipCheckbox.isChecked();
		transfer.motif = libelleEditText.getCompoundValue();

		// PayLib transfers need a non-null motif; the request stops here with an error dialog.
		if(transfer.payLibItem != null && transfer.motif == null){
			AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande",
															"Vous devez renseignez un motif de virement", 0), getActivity());
			return;
		}

		// Null picker values keep the defaults set in updateDisplay.
		if (startingDate.getCompoundValue() != null)
		transferStartingDate = startingDate.getCompoundValue();

		if (endingDate.getCompoundValue() != null)
		transferEndingDate = endingDate.getCompoundValue();
		
		// Permanent transfers store the start as a millisecond string, which the branches below
		// reformat for display. Without an end date, dateFin defaults to "31/12/9999". The
		// periodicity code is taken at the spinner index once periodicities are loaded; otherwise
		// the previous periodicite value is sent.
		if(transfer.permanent){
			transfer.dateDebut = "" + transferStartingDate.getTimeInMillis();
			
			if (transferEndingDate != null)
				transfer.dateFin = DateFormatter.formatForDisplayFromTimeInMillis(transferEndingDate.getTimeInMillis());
			else
				transfer.dateFin = "31/12/9999";
		
			int positionSpinner = spinner.getSelectedIndex();

			if (periodicities != null)
			periodicite = periodicities.get(positionSpinner).code;

			transfer.periodicite = periodicite;
		}
		else {
			// Single transfers store the execution date as milliseconds; the IBAN and account
			// branches below convert it to the display format before sending.
			transfer.dateEcheance = "" + transferStartingDate.getTimeInMillis();
		}

		if(loadingView != null)
			loadingView.start();

		if(loadingInterface != null)
			loadingInterface.start();

		TransferManager manager = new TransferManager();

		// Routing: PayLib transfers go through the user's PayLib info via PaylibInfoCallback, IBAN
		// transfers through the external confirmations, and everything else through the account
		// confirmations. Each has a permanent and a single variant, and each success opens
		// showValidDialog.
		if (transfer.payLibItem != null) {

			final User user = UserManager.getUser();
			PayLibManager.getPhonePaymentUserInfo(user.id, new PaylibInfoCallback(this, user));

		}else
		if (transfer.iban != null) {
			transfer.iban.trim();
		
			if (transfer.permanent){
				Log.e("TRANSFER2", "confirmPermanentExternalTransfer");
				Log.e("TransferStep2Fragment","IBAN : permanent confirmPermanentExternalTransfer ");
				transfer.dateDebut = DateFormatter.formatForDisplayFromTimeInMillis(Long.parseLong(transfer.dateDebut));
				manager.confirmPermanentExternalTransfer(transfer, new Callback<TransferConfirmation>() {
					
					@Override
					public void success(TransferConfirmation confirmation) {
						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();
						showValidDialog(confirmation);						
					}
					
					@Override
					public void failure(BREDError error) {

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();
						
						AlertDialogBuilder.errorDialog(error, getActivity());
					}
				});
			}
			else {
				Log.e("TRANSFER2", "confirmExternalTransfer");
				transfer.dateEcheance = DateFormatter.formatForDisplayFromTimeInMillis(Long.parseLong(transfer.dateEcheance));

				TransferManager.confirmExternalTransfer(transfer, new Callback<TransferConfirmation>() {

					@Override
					public void success(TransferConfirmation confirmation) {
						// The association flag comes from the local transfer onto the
						// confirmation, so the validation dialog can show it.
						if (MyTransferStep2Fragment.this.transfer!=null && MyTransferStep2Fragment.this.transfer.association)
							confirmation.association = MyTransferStep2Fragment.this.transfer.association;

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();

						showValidDialog(confirmation);
					}

					@Override
					public void failure(BREDError error) {
						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();
						
						AlertDialogBuilder.errorDialog(error, getActivity());
					}
				});
			}
		} else {
			if (transfer.permanent){
				Log.e("TRANSFER2", "confirmPermanentAccountTransfer");
				transfer.dateDebut = DateFormatter.formatForDisplayFromTimeInMillis(Long.parseLong(transfer.dateDebut));
				manager.confirmPermanentAccountTransfer(transfer, new Callback<TransferConfirmation>() {
					
					@Override
					public void success(TransferConfirmation confirmation) {
						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();
						showValidDialog(confirmation);						
					}
					
					@Override
					public void failure(BREDError error) {

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();
						
						AlertDialogBuilder.errorDialog(error, getActivity());
					}
				});
			}
			else {
				Log.e("TRANSFER2", "confirmAccountTransfer");
				transfer.dateEcheance = DateFormatter.formatForDisplayFromTimeInMillis(Long.parseLong(transfer.dateEcheance));
				
			
				manager.confirmAccountTransfer(transfer, new Callback<TransferConfirmation>() {
					@Override
					public void success(TransferConfirmation confirmation) {

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();

						// A null confirmation closes the loaders and shows nothing further.
						if (confirmation != null) {
							showValidDialog(confirmation);
						}
					}
	
					@Override
					public void failure(BREDError error) {

						if (loadingView != null)
							loadingView.close();

						if (loadingInterface != null)
							loadingInterface.stop();

						AlertDialogBuilder.errorDialog(error, getActivity());
					}
				});
			}
		}
	}
	
	/**
	 * Ask the API to validate the previously checked and confirmed transfer	
	 */
	private void validTransfer() {
		
		// Check if activity not detached
		if (getActivity() == null)
			return;

		if(loadingView != null)
			loadingView.start();

		if(loadingInterface != null)
			loadingInterface.start();

		TransferManager manager = new TransferManager();
		
		// Standard transfers call the plain validation endpoints and end with showSuccessMessage.
		// Instant ones get an instant-payment id and continue in getInstantPaymentStatus.
		if (transfer !=null && !transfer.instantPayment){
			if (transfer.permanent){
				
				manager.validPermanentTransfer(transfer, new Callback<Boolean>() {
							
							@Override
							public void success(Boolean success) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();
								
								
								if (transfer.instantPayment) {
									getInstantPaymentStatus(transfer.idInstantPayment);
								} else
									showSuccessMessage();
							}
						
							@Override
							public void failure(BREDError error) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();
								
								AlertDialogBuilder.errorDialog(error, getActivity());
							}
				});	
			}
			else {

				
				manager.validTransfer(transfer, new Callback<Boolean>() {
							
							@Override
							public void success(Boolean success) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();
								
								if (transfer.instantPayment) {
									getInstantPaymentStatus(transfer.idInstantPayment);
								} else
									showSuccessMessage();
							}
						
							@Override
							public void failure(BREDError error) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();
								
								AlertDialogBuilder.errorDialog(error, getActivity());
							}
				});	
			
			}
		} else {
			if (transfer.permanent){
				// The instant branches do not close the loaders on success;
				// getInstantPaymentStatus closes them once polling ends. On failure, or with no
				// response, they are closed here.
				manager.validPermanentTransferIP(transfer, new Callback<InstantPayment>() {

							@Override
							public void success(InstantPayment response) {

								if (response != null) {
									// The id is saved on the transfer and is the key for every
									// status poll that follows.
									transfer.idInstantPayment = response.idInstantPayment;

									getInstantPaymentStatus(transfer.idInstantPayment);
								} else {
									if (loadingView != null)
										loadingView.close();

									if (loadingInterface != null)
										loadingInterface.stop();
								}
							}

							@Override
							public void failure(BREDError error) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();

								AlertDialogBuilder.errorDialog(error, getActivity());
							}
						});
			}
			else {
				manager.validTransferIP(transfer, new Callback<InstantPayment>() {

							@Override
							public void success(InstantPayment response) {

								if (response != null) {
									transfer.idInstantPayment = response.idInstantPayment;

									getInstantPaymentStatus(transfer.idInstantPayment);

								} else {
									if (loadingView != null)
										loadingView.close();

									if (loadingInterface != null)
										loadingInterface.stop();
								}
							}

							@Override
							public void failure(BREDError error) {

								if (loadingView != null)
									loadingView.close();

								if (loadingInterface != null)
									loadingInterface.stop();

								AlertDialogBuilder.errorDialog(error, getActivity());
							}
				});
			}
		}
	}

	/**
	 * Number of one-second waits spent on "EC" (pending) answers; once above 5, a pending status
	 * is accepted as taken into account. It is reset only on that accepted path.
	 */
	private int getStatusCount = 0;
	/**
	 * Polls the instant-payment status. OK shows the completed message. EC waits one second
	 * through a CountDownTimer and asks again, raising getStatusCount. KO shows error code -1, and
	 * null shows a mandatory alert with code -2. Any other value is reported as accepted. Example:
	 * repeated EC answers stop once the count passes 5, after about six one-second waits, with the
	 * accepted message. The loaders started in validTransfer are closed on every ending path.
	 */
	public void getInstantPaymentStatus(String idInstantPayment) {
		TransferManager.getInstantPaymentStatus(idInstantPayment, new Callback<String>() {
			@Override public void success(String response) {
				if (response == null) {
					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Échec de la demande", "Une erreur s'est produite pendant l'enregistrement de votre virement." + "\n\n" + "Code : -2.", null);
				} else if (response.equalsIgnoreCase("OK") || ((response.equalsIgnoreCase("EC") && getStatusCount > 5))) {

					if (response.equalsIgnoreCase("OK"))
						showSuccessMessageInstantPayment("Votre virement instantané est réalisé, le compte de votre bénéficiaire est crédité.");
					else
						showSuccessMessageInstantPayment("Votre demande de virement instantané a bien été prise en compte.");

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					getStatusCount = 0;

				} else if (response.equalsIgnoreCase("KO")) {

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Une erreur s'est produite pendant l'enregistrement de votre virement." + "\n\n" + "Code : -1.", 0), getActivity());
				} else if (response.equalsIgnoreCase("EC")) {
					new CountDownTimer(1000, 1000) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							getInstantPaymentStatus(idInstantPayment);
							getStatusCount++;
						}
					}.start();

				} else {

					if (loadingView != null)
						loadingView.close();

					if (loadingInterface != null)
						loadingInterface.stop();

					showSuccessMessageInstantPayment("Votre demande de virement instantané a bien été prise en compte.");
				}
			}

			@Override public void failure(BREDError error) {

				if (loadingView != null)
					loadingView.close();

				if (loadingInterface != null)
					loadingInterface.stop();

				AlertDialogBuilder.errorDialog(error, getActivity());
			}
		});
	}

	/**
	 * print le message qui avvertie l'utilisateur que sa saisi est-elle bonne 
	 */
	private void showErrorMessage(){
		// Builds the toast text from the euro amount field: an empty or null value asks for an
		// amount, and an unparsable one asks for a numeric value.
		String message="";
		
		String amountString = amountEditText.getCompoundValue();
		
		if (amountString== null || "".equalsIgnoreCase(amountString) ){
			message = message.concat("Veuillez indiquer un montant.");
		}
		else {
			try {
				Double.parseDouble(amountString);
			}
			catch (NumberFormatException e) {
				message = message.concat("Le montant doit être une valeur numérique.");
			}
		}
		
		 Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * affichage de la fenetre de validation
	 */
	private void showValidDialog(TransferConfirmation confirmation){
		// Copies display data onto the confirmation: the instant accounting flag (kept for
		// showSuccessMessage), the instant tariff, the PEA and currency flags, and the euro
		// equivalent. Without a dateEffet, when labels exist, the selected periodicity label is
		// added. If show throws, the arguments are kept for onResume.
		instantAccounting = confirmation.instantAccounting;

		confirmation.ipTarif = ipTarif;

		confirmation.isPEA = transfer.isPea;
		confirmation.isDevise = transfer.isSoldeEnDevise;
		confirmation.contreValeur = transfer.contreValeur;

		final TransferValidationFragment dialog = new TransferValidationFragment();
		Bundle args = new Bundle();
		args.putSerializable(TransferValidationFragment.KEY_TRANSFER_INFORMATIONS, confirmation);

		if (confirmation.dateEffet == null && periodicityAdapter!= null){
			String periodicite = periodicityAdapter.get(spinner.getSelectedIndex());
			args.putString(TransferValidationFragment.KEY_PERIODICITY, periodicite);
		}
		dialog.setArguments(args);
	    dialog.setInterface(transferValidationDialog);
	    dialog.setTargetFragment(MyTransferStep2Fragment.this, 1);
	    try {
			dialog.show(getFragmentManager(), "dialog");
	    } catch (Exception e) {
			transferValidationParams = args;
	    }
	}
	
	/**
	 * Set from the confirmation in showValidDialog. When true, showSuccessMessage replaces the
	 * standard success text with a real-time confirmation.
	 */
	public boolean instantAccounting = false;
	
	/**
	 * permet de valider le vairement
	 */
	public TransferValidationFragment.TransferValidationDialog transferValidationDialog =  new TransferValidationFragment.TransferValidationDialog() {
		@Override public void resultOk() {
			validTransfer();			
		}

		@Override public void resultCanceled() {
			if (loadingView != null) loadingView.close();
			if (loadingInterface != null) loadingInterface.stop();
		}
	};
	
	/**
	 * affiche le message de succès
	 */
	private void showSuccessMessage(){

		// Opens the review prompt, then shows the success dialog. Detachment and a finishing
		// activity are checked both before showing and in the button handler, because the tap can
		// come after the fragment is gone. The button pops this fragment off the back stack and
		// notifies the listener.
		ReviewUtils.startReview(getActivity());

		if (App.getCurrentActivity() != null) {
			String message = App.getCurrentActivity().getResources().getString(R.string.transfer_success_message);

			if (instantAccounting)
				message = "Nous vous confirmons que votre virement a été effectué en temps réel";

			if (!isDetached()) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
							getResources().getString(R.string.transfer_success_title),
							message, (dialog, i) -> {

								if (isDetached())
									return;

								if (getActivity() == null || getActivity().isFinishing())
									return;


								if (isAdded() && getFragmentManager() != null) {
									getFragmentManager().popBackStack();
								}

								if (listener != null)
									listener.transferDone();

							}, false);
				}
			}
		}
	}

	/**
	 * Success dialog for instant transfers. It closes the step and notifies the listener like
	 * showSuccessMessage, but without the review prompt.
	 */
	private void showSuccessMessageInstantPayment(String message_) {
		if (getActivity() != null)
			AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
					"Virement instantané", message_, (dialog, i) -> {
						if (isAdded() && getFragmentManager() != null)
							getFragmentManager().popBackStack();

						if (listener != null)
							listener.transferDone();
					}, false);
	}
	
	/**
	 * Lets the host react once a transfer finishes and the success dialog is dismissed.
	 */
	public interface transferNavigationInterface{
		public void transferDone();
	}
}
