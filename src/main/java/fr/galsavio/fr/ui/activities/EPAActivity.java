/*
 * Runs a two-step questionnaire screen: it loads a form model through AccountManager, shows its
 * questions in a list built by the inner EPAFormAdapter, and sends the collected answers back to
 * get a profile code. Answers are not read from the views. Radio-button and text listeners write
 * them straight into the shared response objects, so rows can be rebuilt at any time and still
 * show the user's choices. A non-null profile code hides the question panel and shows the result
 * panel. The caller learns the outcome through a broadcast whose TRANSFER extra is true after
 * step-2 validation and false after a back press.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.LifeInsurance.EPA.LifeInsuranceEPA;
import fr.galsavio.fr.ui.adapters.items.OperationItemType;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPAActivity extends BREDActivity
{
	private LoadingView      loadingView;
	private AppCompatButton  validButton;
	private AppCompatButton  cancelButton;
	/**
	 * Adapter whose list holds the same question objects as mEpa, so answers stored on them are
	 * what the submit methods later read.
	 */
	private EPAFormAdapter   adapter;
	private ListView         listview;
	private AppCompatTextView step2text;
	private AppCompatTextView step2profilText;
	private AppCompatTextView titleStep2;
	/**
	 * Step 1 holds the question list and step 2 the profile result. Only one of the two is shown
	 * at a time, and the submit callbacks and cancelButton switch between them.
	 */
	private LinearLayout     containerStep1;
	private ScrollView       containerStep2;
	/**
	 * Form as last loaded. Both submit methods copy its typeFormulaire. The button row that starts
	 * a submission is appended only in the same success branch that assigns this field, so it is
	 * set before any submission can start.
	 */
	private LifeInsuranceEPA mEpa;
	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		setContentView(R.layout.activity_epa);
		step2text = (AppCompatTextView) findViewById(R.id.step2text);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		containerStep1 = (LinearLayout) findViewById(R.id.containerStep1);
		containerStep2 = (ScrollView) findViewById(R.id.containerStep2);
		titleStep2 = (AppCompatTextView) findViewById(R.id.titleStep2);
		step2profilText = (AppCompatTextView) findViewById(R.id.step2profilText);
		validButton = (AppCompatButton) findViewById(R.id.validButton);
		cancelButton = (AppCompatButton) findViewById(R.id.cancelButton);
		listview = (ListView) findViewById(R.id.listview);
		// Step 2 starts hidden, so the screen opens on the question list until a profile code
		// comes back.
		containerStep2.setVisibility(View.GONE);
		adapter = new EPAFormAdapter(this);
		listview.setAdapter(adapter);
		// Called after the adapter is attached because the success callback fills that adapter.
		getMIFForm(); //OBTENIR LE FORMULAIRE MIF
		validButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Step-2 confirmation: tells the listener a transfer should proceed (TRANSFER
				// true), then closes the screen.
				Intent intent = new Intent(App.BROADCAST_RESULT);
				intent.putExtra("TRANSFER", true);
				App.getBroadcastManager().sendBroadcast(intent);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Returns to the questions without clearing anything. The answers stay on the
				// response objects, so the list shows them again.
				containerStep2.setVisibility(View.GONE);
				containerStep1.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 *
	 *  RECUP DU FORMULAIRE MIF
	 *
	 */
	
	public void getMIFForm()
	{
		// Spinner shown during the load and hidden in both callbacks. A null model on success
		// leaves the list empty.
		if(loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
		
		AccountManager.getMIFForm(new Callback<LifeInsuranceEPA>()
		{
			@Override
			public void success(LifeInsuranceEPA epa)
			{
				if(loadingView != null)
					loadingView.setVisibility(View.GONE);
				if(epa != null)
				{
					mEpa = epa;
					// Trailing entry rendered as the button row
					LifeInsuranceEPA.EPAForm enotherForm = new LifeInsuranceEPA.EPAForm();
					enotherForm.isButton = true;
					epa.questionFormulaire.add(enotherForm);
					adapter.setData(epa.questionFormulaire);
				}
			}
			
			@Override
			public void failure(BREDError error)
			{
				if(loadingView != null)
					loadingView.setVisibility(View.GONE);
				
				// The error manager is null-checked here before the message is added.
				if(getErrorManager() != null)
					getErrorManager().addErrorMessage(error);
				
			}
		});
	}
	
	/**
	 * Compares the code case-insensitively with five known codes. Each one fills the format
	 * string, the explanatory text and the title with its own profile label. For example "de1"
	 * matches DE1 and shows "Profil averti". Any other code leaves all three views as they were.
	 */
	public void setRankText(String rang)
	{
		if(rang.equalsIgnoreCase("STD"))
		{
			step2profilText.setText(getString(R.string.questionnaire_epa_etape_2, "Débutant"));
			step2text.setText(getString(R.string.questionnaire_epa_etape_2_debutant));
			titleStep2.setText("Profil débutant");
			
		}
		else if(rang.equalsIgnoreCase("DE0"))
		{
			step2profilText.setText(getString(R.string.questionnaire_epa_etape_2, "Néophyte"));
			step2text.setText(getString(R.string.questionnaire_epa_etape_2_neophyte));
			titleStep2.setText("Profil néophyte");
		}
		else if(rang.equalsIgnoreCase("DE1"))
		{
			step2profilText.setText(getString(R.string.questionnaire_epa_etape_2, "Averti"));
			step2text.setText(getString(R.string.questionnaire_epa_etape_2_averti));
			titleStep2.setText("Profil averti");
		}
		else if(rang.equalsIgnoreCase("EX0"))
		{
			step2profilText.setText(getString(R.string.questionnaire_epa_etape_2, "Expert"));
			step2text.setText(getString(R.string.questionnaire_epa_etape_2_expert));
			titleStep2.setText("Profil expert");
		}
		else if(rang.equalsIgnoreCase("EX1"))
		{
			step2profilText.setText(getString(R.string.questionnaire_epa_etape_2, "Expert actif"));
			step2text.setText(getString(R.string.questionnaire_epa_etape_2_expert_actif));
			titleStep2.setText("Profil expert actif");
		}
	}
	/**
	 * Envoie formulaire M I F
	 */
	
	public void envoiMIF(HashMap<String, Object> params)
	{
		// Posts the answers. A non-null code is shown through setRankText and the screen switches
		// to step 2. A null code shows an alert and the user stays on step 1.
		loadingView.setVisibility(View.VISIBLE);
		AccountManager.envoiMIFFForm(params, new Callback<String>()
		{
			
			@Override
			public void success(String s)
			{
				loadingView.setVisibility(View.GONE);
				if(s != null)
				{
					setRankText(s);
					containerStep1.setVisibility(View.GONE);
					containerStep2.setVisibility(View.VISIBLE);
				}
				else
				{
					AlertDialogBuilder.createSimpleAlertDialog(EPAActivity.this, "Échec de la demande", "Impossible de retrouver le profil correspondant.", null);
				}
			}
			
			@Override
			public void failure(BREDError error)
			{
				loadingView.setVisibility(View.GONE);
				getErrorManager().addErrorMessage(error);
			}
		});
	}
	
	/**
	 * Builds every row from scratch on each getView call without reusing convertView. All user
	 * state lives in the model objects, never in the views.
	 */
	public class EPAFormAdapter extends BaseAdapter
	{
		private LayoutInflater                   inflater;
		private ArrayList<LifeInsuranceEPA.EPAForm>    mData    = new ArrayList<>();
		private FragmentActivity                     mContext;
		
		public EPAFormAdapter(FragmentActivity context)
		{
			mContext = context;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * A null list is ignored and the old rows are kept. Otherwise the elements are copied into
		 * mData, so the list object is not shared but the question objects are.
		 */
		public void setData(ArrayList<LifeInsuranceEPA.EPAForm> data)
		{
			if(data != null)
			{
				mData.clear();
				notifyDataSetChanged();
				mData.addAll(data);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Returns the live internal list that checkError and envoieFormulaire walk, not a copy.
		 */
		public ArrayList<LifeInsuranceEPA.EPAForm> getData()
		{
			return mData;
		}
		
		@Override
		public int getCount()
		{
			return mData.size();
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return OperationItemType.getCount();
		}
		
		@Override
		public LifeInsuranceEPA.EPAForm getItem(int position)
		{
			return mData.get(position);
		}

		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final LifeInsuranceEPA.EPAForm item = getItem(position);
			View view;
			if(!item.isButton)
			{
				// Inflated with no parent, so a new row is made for every position that is
				// displayed.
				view = inflater.inflate(R.layout.epa_form_item, null, false);
				
				TextView title = (AppCompatTextView) view.findViewById(R.id.title);
				
				FrameLayout container = (FrameLayout) view.findViewById(R.id.container);
				
				title.setVisibility(View.GONE);
				
				// Inflated against the row only for layout params and not attached. Heading rows
				// return before it is added, so they show the title alone.
				View child = inflater.inflate(R.layout.epa_form_item_response, (ViewGroup) view, false);
				
				final RadioGroup radioGroup = (RadioGroup) child.findViewById(R.id.radioGroup);
				
				TextView questionText = (AppCompatTextView) child.findViewById(R.id.questionText);
				
				// Scans the responses in order until the first FIELDSET (heading) or
				// MONTANT/NOMBRE (numeric input). radiocpt counts the responses passed before that
				// stop. Both flags return early, so radiocpt is only used after a full scan, when
				// it equals the response count.
				boolean titlepresent = false;
				boolean editexttext  = false;
				int radiocpt = 0;
				for(LifeInsuranceEPA.EPAFormResponse response : item.reponseQuestionFormulaire)
				{
					if(response.valeur.equalsIgnoreCase("FIELDSET"))
					{
						titlepresent = true;
						break;
					}
					else
					{
						if(response.valeur.equalsIgnoreCase("MONTANT") || response.valeur.equalsIgnoreCase("NOMBRE"))
						{
							editexttext = true;
							break;
						}
					}
					radiocpt++;
				}
				
				if(titlepresent)
				{
					// Heading row: shows the question text as a title with no inputs.
					title.setText(item.valeur);
					title.setVisibility(View.VISIBLE);
					return view;
					
				}
				else if(editexttext)
				{
					if(item.valeur != null && !item.valeur.isEmpty())
					{
						questionText.setText(item.valeur);
						questionText.setVisibility(View.VISIBLE);
					}
					else
					{
						questionText.setVisibility(View.GONE);
					}
					
					// Once any response is numeric, every response of the question gets an edit
					// text, whatever its own type.
					for(LifeInsuranceEPA.EPAFormResponse response : item.reponseQuestionFormulaire)
					{
						View v = ADDEditextButton(response);
						radioGroup.addView(v);
					}
					
					container.addView(child);
					return view;
					
				}
				
				if(item.valeur != null && !item.valeur.isEmpty())
				{
					questionText.setText(item.valeur);
					questionText.setVisibility(View.VISIBLE);
				}
				else
				{
					questionText.setVisibility(View.GONE);
				}
				radioGroup.clearCheck();
				
				// Exactly two choices go side by side and centred. Any other count is stacked
				// vertically and left-aligned. For example, three responses give radiocpt 3 and a
				// vertical list.
				if(radiocpt == 2)
				{
					radioGroup.setOrientation(LinearLayout.HORIZONTAL);
					radioGroup.setGravity(Gravity.CENTER);
					
					// Buttons are collected so their saved states can be restored after the whole
					// group is built.
					ArrayList<AppCompatRadioButton> radios = new ArrayList<>();
                    
                    for(LifeInsuranceEPA.EPAFormResponse response : item.reponseQuestionFormulaire)
					{
						AppCompatRadioButton v = ADDradioButton(response);
						radioGroup.addView(v);
						radios.add(v);
					}
					// Restores only responses saved as TRUE. If two were saved TRUE, the later one
					// is checked last, the group unchecks the earlier one, and that button's
					// listener writes false into its response, leaving one answer.
					radioGroup.clearCheck();
					
					for(AppCompatRadioButton radio : radios)
                    {
                        LifeInsuranceEPA.EPAFormResponse response = (LifeInsuranceEPA.EPAFormResponse) radio.getTag();
                        if(response.isChecked != null)
                        {
                            if(response.isChecked)
                            {
                                radio.setChecked(response.isChecked);
                            }
                        }
                    }
					
				}
				else
				{
					// Same restore procedure as the two-choice layout, differing only in
					// orientation and gravity.
					radioGroup.setOrientation(LinearLayout.VERTICAL);
					radioGroup.setGravity(Gravity.LEFT);
					ArrayList<AppCompatRadioButton> radios = new ArrayList<>();
					for(LifeInsuranceEPA.EPAFormResponse response : item.reponseQuestionFormulaire)
					{
						AppCompatRadioButton v = ADDradioButton(response);
						radioGroup.addView(v);
						radios.add(v);
					}
					
					radioGroup.clearCheck();
					
					for(AppCompatRadioButton radio : radios)
                    {
                        LifeInsuranceEPA.EPAFormResponse response = (LifeInsuranceEPA.EPAFormResponse) radio.getTag();
                        if(response.isChecked != null)
                        {
                            if(response.isChecked)
                            {
                                radio.setChecked(response.isChecked);
                            }
                        }
                    }
				}
				container.addView(child);
				
				return view;
			}
			else
			{
				// Trailing row holding the form's own cancel and validate buttons.
				view = inflater.inflate(R.layout.epa_form_item_button, parent, false);
				
				AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sends only the form type with no answers. The result is handled like
						// envoiMIF: a non-null code opens step 2 and null shows the same alert.
						envoieFormulaireSansReponse(new Callback<String>()
						{
							@Override
							public void success(String s)
							{
								if(s != null)
								{
									setRankText(s);
									containerStep1.setVisibility(View.GONE);
									containerStep2.setVisibility(View.VISIBLE);
								}
								else
								{
									AlertDialogBuilder.createSimpleAlertDialog(EPAActivity.this, "Échec de la demande", "Impossible de retrouver le profil correspondant.", null);
								}
							}
							
							@Override
							public void failure(BREDError error)
							{
								getErrorManager().addErrorMessage(error);
							}
						});
					}
				});
				
				final AppCompatButton validButton = (AppCompatButton) view.findViewById(R.id.validButton);
				validButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Closes the keyboard left open by numeric fields and keeps it hidden
						// before checking answers, so the alert or step 2 is not covered.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(validButton.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						checkError();
					}
				});
				
				return view;
			}
		}
		/**
		 * Requires at least one answer for each question that has responses and no FIELDSET entry.
		 * A chosen radio counts, and so does a numeric field whose complement holds a non-null
		 * value. Questions with a null or empty response list are skipped. The first unanswered
		 * question shows an alert and returns, so nothing is sent. Only when every question passes
		 * does envoieFormulaire run.
		 */
		public void checkError()
		{
			for(LifeInsuranceEPA.EPAForm sectionQuestion: getData())
			{
				if(sectionQuestion.reponseQuestionFormulaire != null && !sectionQuestion.reponseQuestionFormulaire.isEmpty())
				{
					boolean titlepresent = false;
					for(LifeInsuranceEPA.EPAFormResponse response : sectionQuestion.reponseQuestionFormulaire)
					{
						if(response.valeur.equalsIgnoreCase("FIELDSET"))
						{
							titlepresent = true;
							break;
						}
					}
					// Headings carry no answer and are never checked.
					if(!titlepresent)
					{
						boolean checked = false;
						for(LifeInsuranceEPA.EPAFormResponse response : sectionQuestion.reponseQuestionFormulaire)
						{
							if(response.valeur.equalsIgnoreCase("FIELDSET"))
							{
								continue;
							}
							else if(response.valeur.equalsIgnoreCase("MONTANT") || response.valeur.equalsIgnoreCase("NOMBRE"))
							{
								if(response.complementDeReponse != null && response.complementDeReponse.valeur != null)
								{
									checked = true;
								}
							}
							else if(response.isChecked != null && response.isChecked)
							{
								checked = true;
							}
						}
						if(!checked)
						{
							AlertDialogBuilder.createSimpleAlertDialog(mContext, "Informations manquantes", "Merci de répondre à l'ensemble des questions.", null);
							return;
						}
					}
				}
			}
			envoieFormulaire();
		}
		/**
		 * Serialises the answers as typeFormulaire {libelle, rang} plus a questionFormulaire
		 * array. Each question gets {code, valeur, reponseQuestionFormulaire}. That array holds
		 * only checked choices as {code, valeur} and filled numeric fields as {code, valeur,
		 * complementDeReponse:{valeur}}. Unchosen responses are omitted.
		 */
		public void envoieFormulaire()
		{
			ArrayList<LifeInsuranceEPA.EPAForm> data = getData();
			try
			{
				JSONObject typeFormulaire = new JSONObject();
				JSONArray questionFormulaire = new JSONArray();
				JSONObject reponseQuestionFormulaire;
				typeFormulaire.put("libelle",mEpa.typeFormulaire.libelle);
				typeFormulaire.put("rang",mEpa.typeFormulaire.rang);
				for(LifeInsuranceEPA.EPAForm sectionQuestion: data)
				{
					// Skips the synthetic button row added in getMIFForm.
					if(!sectionQuestion.isButton)
					{
						JSONObject question = new JSONObject();
						question.put("code",sectionQuestion.code);
						question.put("valeur", sectionQuestion.valeur);
						if( sectionQuestion.reponseQuestionFormulaire != null
						&& !sectionQuestion.reponseQuestionFormulaire.isEmpty())
						{
							JSONArray  reponseQuestionFormulaireArray = new JSONArray();
							for(LifeInsuranceEPA.EPAFormResponse response: sectionQuestion.reponseQuestionFormulaire)
							{
								// Heading markers are layout-only and are not sent.
								if(response.valeur.equalsIgnoreCase("FIELDSET"))
								{
									continue;
								}
								else if(response.valeur.equalsIgnoreCase("MONTANT") || response.valeur.equalsIgnoreCase("NOMBRE"))
								{
									if(response.complementDeReponse != null && response.complementDeReponse.valeur != null)
									{
										reponseQuestionFormulaire = new JSONObject();
										JSONObject complement = new JSONObject();
										complement.put("valeur",response.complementDeReponse.valeur);
										reponseQuestionFormulaire.put("code",response.code);
										reponseQuestionFormulaire.put("valeur",response.valeur);
										reponseQuestionFormulaire.put("complementDeReponse",complement);
										reponseQuestionFormulaireArray.put(reponseQuestionFormulaire);
									}
								}
								else
								{
									if(response.isChecked != null && response.isChecked)
									{
										reponseQuestionFormulaire = new JSONObject();
										reponseQuestionFormulaire.put("code",response.code);
										reponseQuestionFormulaire.put("valeur",response.valeur);
										reponseQuestionFormulaireArray.put(reponseQuestionFormulaire);
									}
								}
							}
							question.put("reponseQuestionFormulaire", reponseQuestionFormulaireArray);
						}
						else
						{
							// A question with no responses still gets the key, holding an empty
							// list.
							question.put("reponseQuestionFormulaire", new ArrayList<>());
						}
						questionFormulaire.put(question);
					}
				}
				// Paramètres de la requête
				HashMap<String, Object> params = new HashMap<>();
				// envoiMIF owns the spinner and the step switch from here.
				params.put("typeFormulaire",typeFormulaire );
				params.put("questionFormulaire",questionFormulaire );
				// Envoi de la requête
				envoiMIF(params);
			}
			catch(JSONException e)
			{ }
		}
		
		/**
		 * Sends only typeFormulaire, with no questionFormulaire key. It hides the spinner itself
		 * before handing either outcome to the caller's callback.
		 */
		public void envoieFormulaireSansReponse(final Callback<String> callback)
		{
			try
			{
				JSONObject typeFormulaire = new JSONObject();
				typeFormulaire.put("libelle",mEpa.typeFormulaire.libelle);
				typeFormulaire.put("rang",mEpa.typeFormulaire.rang);
				// Paramètres de la requête
				HashMap<String, Object> params = new HashMap<>();
				params.put("typeFormulaire",typeFormulaire );
				// Envoi de la requête
				loadingView.setVisibility(View.VISIBLE);
				AccountManager.envoiMIFFForm(params, new Callback<String>()
				{
					@Override
					public void success(String s)
					{
						loadingView.setVisibility(View.GONE);
						callback.success(s);
					}
					
					@Override
					public void failure(BREDError error)
					{
						loadingView.setVisibility(View.GONE);
						callback.failure(error);
					}
				});
			}
			catch(JSONException e)
			{ }
		}
		
		
		/**
		 * Builds one choice bound to its response. The tag lets getView read the response back
		 * when restoring state. The listener writes every change into response.isChecked, unchecks
		 * as well as checks, and radio-group exclusivity keeps at most one TRUE per question.
		 */
		public AppCompatRadioButton ADDradioButton(final LifeInsuranceEPA.EPAFormResponse response)
		{
			AppCompatRadioButton radioButton = new AppCompatRadioButton(mContext);
			radioButton.setChecked(false);
			// Button tinting via setButtonTintList needs API 21. Older devices only get the
			// highlight colour.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				radioButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.bred_blue_new)));
			}
			else
			{
				radioButton.setHighlightColor(getResources().getColor(R.color.bred_blue_new));
			}
			radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
			// Weight 1 makes the two buttons of a horizontal pair share the width equally.
			radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			radioButton.setText(response.valeur);
			radioButton.setTag(response);
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					response.isChecked = isChecked;
				}
			});
			return radioButton;
		}
		
		/**
		 * Builds a numeric field (digits plus a decimal point) bound to its response. Each text
		 * change creates the complement if needed and stores the current text, so a value typed as
		 * "1500" survives the row being rebuilt when it scrolls away.
		 */
		public View ADDEditextButton(final LifeInsuranceEPA.EPAFormResponse response)
		{
			AppCompatEditText editText = new AppCompatEditText(mContext);
			editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			editText.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
			
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			editText.setTag(response);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_bubble_grey_dark));
			editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					if(response.complementDeReponse == null)
						response.complementDeReponse = new LifeInsuranceEPA.EPAFormResponseComplement();
					response.complementDeReponse.valeur = s.toString();
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			// Pre-filled after the watcher is attached, so setText re-stores the same value
			// through onTextChanged.
			LifeInsuranceEPA.EPAFormResponseComplement complement = response.complementDeReponse;
			
			if(complement != null && complement.valeur != null)
			{
				editText.setText(complement.valeur);
			}
			
			return editText;
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Default back handling runs first, then the listener is told no transfer should happen
		// (TRANSFER false).
		super.onBackPressed();
		Intent intent = new Intent(App.BROADCAST_RESULT);
		intent.putExtra("TRANSFER", false);
		App.getBroadcastManager().sendBroadcast(intent);
	}
}
