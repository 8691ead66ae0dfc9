// Stand-in for the survey SDK's activity: hosts a question fragment in survey_fragment_container
// and, when a question submits the survey, returns it as the "survey" extra and closes.
package com.instabug.survey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;

public class SurveyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);
    }

    /** Shows or hides the question frame. */
    public void b(boolean questionShown) {
        findViewById(R.id.survey_fragment_container).setVisibility(questionShown ? View.VISIBLE : View.GONE);
    }

    public void submitSurvey(Survey survey) {
        setResult(RESULT_OK, new Intent().putExtra("survey", survey));
        finish();
    }
}
