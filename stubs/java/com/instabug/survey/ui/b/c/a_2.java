// Stand-in for the survey SDK's rating question base fragment: shows the "question" argument's
// title (d) and a five-star rating bar (e); a rating the user gives goes to a(int).
package com.instabug.survey.ui.b.c;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.models.b;
import com.instabug.survey.ui.SurveyActivity;

public abstract class a_2 extends Fragment {

    protected View d;
    protected View e;
    protected Survey g;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_question_rating, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
    }

    protected void initViews(View view, Bundle savedInstanceState) {
        rootView = view;
        b question = (b) getArguments().getSerializable("question");
        d = findViewById(R.id.survey_question_title);
        ((TextView) d).setText(question.getTitle());
        RatingBar ratingBar = (RatingBar) findViewById(R.id.survey_rating);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser) {
                a((int) rating);
            }
        });
        e = ratingBar;
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    protected void a(Survey survey, boolean flag) {
        // The flag is kept for the callers; the stand-in submits the same way either way.
        ((SurveyActivity) getActivity()).submitSurvey(survey);
    }

    public abstract void a(int rating);
}
