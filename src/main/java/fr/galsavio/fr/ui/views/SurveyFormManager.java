/*
 * Builds and shows a bottom-sheet survey form as soon as it is constructed, then sends the answers
 * back through UserManager. init creates one input view per supported question, tags each view
 * with its SurveyQuestion and records it in questionsViewList in survey order. checkAnswers later
 * walks that list, reads each tag for the question id and turns the view's value into a JSON
 * answer. The loading indicator, question container and success message looked up in init are
 * shared with the submit callbacks, which switch them to show progress, success or failure.
 */
package fr.galsavio.fr.ui.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Survey;
import fr.galsavio.fr.data.models.SurveyQuestion;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Dim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFormManager {

    /**
     * Activity that owns the dialog; it is also used to create every view and to show error
     * dialogs.
     */
    private Activity mContext;

    private AppCompatTextView succesMessage;
    private LoadingView loadingViewSurvey;

    private LinearLayout containerQuestions;

    private BottomSheetDialog mBottomDialog;

    private Survey mSurvey;
    /**
     * Holds only the input views, never the titles, in the order the questions were listed.
     * checkAnswers relies on each of them carrying its question as a tag.
     */
    private ArrayList<View> questionsViewList = new ArrayList<>();

    public SurveyFormManager(Activity context, Survey survey) {
        this.mContext = context;
        this.mSurvey = survey;
        init();
    }

    private void init() {
        // With no survey or no questions, nothing is built or shown and mBottomDialog stays null.
        if (mSurvey != null && mSurvey.questions != null && !mSurvey.questions.isEmpty()) {
            questionsViewList = new ArrayList<>();
            mBottomDialog = new BottomSheetDialog(mContext);
            mBottomDialog.setContentView(R.layout.bottom_dialog_surveyform);

            mBottomDialog.setCanceledOnTouchOutside(true);

            LinearLayout bottomDialogContainer = mBottomDialog.findViewById(R.id.bottomDialogContainer);
            TextView closeButton = (BredAppCompatTextView) mBottomDialog.findViewById(R.id.closeButton);
            containerQuestions = (LinearLayout) mBottomDialog.findViewById(R.id.containerQuestions);
            loadingViewSurvey = (LoadingView) mBottomDialog.findViewById(R.id.loadingViewSurvey);
            succesMessage = (AppCompatTextView) mBottomDialog.findViewById(R.id.succesMessage);
            Button validButton = (AppCompatButton) mBottomDialog.findViewById(R.id.validButton);
            mBottomDialog.findViewById(R.id.separator);

            TextView title = (AppCompatTextView) mBottomDialog.findViewById(R.id.title);

            if (mSurvey.name != null) {
                title.setText(mSurvey.name);
            }
            closeButton.setOnClickListener(v -> mBottomDialog.dismiss());
            validButton.setOnClickListener(v -> {
                checkAnswers();
            });

            // Each supported question adds a title view followed by its input. Types other than
            // TEXTAREA and NOTE are skipped, so they get no view and send no answer.
            for (SurveyQuestion question : mSurvey.questions) {
                switch (question.type) {
                    case "TEXTAREA":
                        bottomDialogContainer.addView(getTitleQuestion(question));
                        View textView = getTextAreaView(question);
                        questionsViewList.add(textView);
                        bottomDialogContainer.addView(textView);
                        break;
                    case "NOTE":
                        bottomDialogContainer.addView(getTitleQuestion(question));
                        View noteView = getNoteView(question);
                        questionsViewList.add(noteView);
                        bottomDialogContainer.addView(noteView);
                        break;
                }
            }
            // The sheet is shown only after every question view has been added, so it opens with
            // the complete form.
            mBottomDialog.show();
        }
    }

    /**
     * A null question text yields an empty placeholder View, so the container still gets one view
     * before each input.
     */
    private View getTitleQuestion(SurveyQuestion question) {
        if (question.question != null) {
            TextView view = new AppCompatTextView(mContext);
            view.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bottom margin is 40 raw pixels and is not converted from dp.
            params.bottomMargin = 40;
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
            view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            view.setText(question.question);
            return view;
        } else {
            return new View(mContext);
        }
    }

    /**
     * Builds a five-star bar that moves only in whole steps, so getRating can only yield 0 to 5 in
     * steps of 1, and these cast to int without loss.
     */
    private View getNoteView(SurveyQuestion question) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, R.style.RatingBar);

        RatingBar ratingBar = new RatingBar(contextThemeWrapper);

        ratingBar.setNumStars(5);
        ratingBar.setMax(5);
        ratingBar.setStepSize(1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ratingBar.setLayoutParams(params);

        // checkAnswers reads this tag back to get the question id for the answer.
        ratingBar.setTag(question);
        return ratingBar;
    }

    /**
     * The field takes the full width and a fixed height of 100 dp, converted to pixels by
     * Dim.dpToPx.
     */
    private View getTextAreaView(SurveyQuestion question) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, R.style.App_EditTextStyle);
        EditText textView = new EditText(contextThemeWrapper);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Dim.dpToPx(100, mContext));
        params.gravity = Gravity.CENTER;
        // Any tint on the themed background is cleared before the background is replaced with
        // plain white.
        textView.getBackground().clearColorFilter();

        textView.setBackgroundColor(Color.WHITE);

        textView.setLayoutParams(params);

        textView.setTag(question);

        return textView;
    }

    /**
     * Sends the survey id as "formId" and, under "answers", one object of the form {"answer":
     * text, "question_id": id} for each tagged view.
     */
    private void checkAnswers() {
        if (questionsViewList != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("formId", mSurvey.id);
            try {
                JSONArray answerJson = new JSONArray();
                for (View questionView : questionsViewList) {
                    if (questionView.getTag() != null) {
                        if (questionView instanceof RatingBar) {
                            RatingBar bar = (RatingBar) questionView;
                            JSONObject object = new JSONObject();
                            // The float rating is truncated to int and sent as text, so 4.0
                            // becomes "4", and a bar the user never touched sends "0".
                            int rate = (int) bar.getRating();
                            object.put("answer", rate + "");
                            object.put("question_id", ((SurveyQuestion) questionView.getTag()).id);
                            answerJson.put(object);
                        } else if (questionView instanceof EditText) {
                            EditText editTest = (EditText) questionView;
                            JSONObject object = new JSONObject();
                            // An empty field is still sent, with an empty answer string.
                            object.put("answer", editTest.getText().toString() + "");
                            object.put("question_id", ((SurveyQuestion) questionView.getTag()).id);
                            answerJson.put(object);
                        }
                    }
                }
                map.put("answers", answerJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loading view is shown before the request and hidden again in both callbacks.
            if (loadingViewSurvey != null) {
                loadingViewSurvey.setVisibility(View.VISIBLE);
            }
            UserManager.surveyAnswer(map, new Callback<Object>() {
                @Override
                public void success(Object data) {
                    if (loadingViewSurvey != null) {
                        loadingViewSurvey.setVisibility(View.GONE);
                    }
                    // On success the questions are hidden and the success message is shown.
                    // INVISIBLE keeps the container's space in the layout.
                    containerQuestions.setVisibility(View.INVISIBLE);
                    succesMessage.setVisibility(View.VISIBLE);
                    // The sheet closes itself 2000 ms later. The isShowing check skips the dismiss
                    // if the user has already closed it.
                    new Handler().postDelayed(() -> {
                        if (mBottomDialog != null && mBottomDialog.isShowing()) {
                            mBottomDialog.dismiss();
                        }
                    }, 2000);
                }

                @Override
                public void failure(BREDError error) {
                    // The form stays open with its inputs intact, so the user can submit again.
                    AlertDialogBuilder.errorDialog(error, mContext);
                    if (loadingViewSurvey != null) {
                        loadingViewSurvey.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            if (mBottomDialog != null) {
                mBottomDialog.dismiss();
            }
        }
    }
}
