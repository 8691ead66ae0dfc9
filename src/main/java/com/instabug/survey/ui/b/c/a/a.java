/*
 * Fragment subclass of a_2 built from a Survey, which it keeps in g; it shows the d and e views
 * and turns each int rating it receives into a string answer that is stored before a(g, false) is
 * called.
 */
package com.instabug.survey.ui.b.c.a;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.instabug.survey.models.Survey;
import com.instabug.survey.models.b;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.b.c.a_2;

import java.io.Serializable;

public class a extends a_2 {


    public static a b(Survey survey) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        bundle.putSerializable("question", (Serializable) survey.d().get(0));
        a ratingQuestionFragment = new a();
        ratingQuestionFragment.setArguments(bundle);
        return ratingQuestionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = (Survey) getArguments().getSerializable("survey");
    }

    /*
     * View
     * */

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        ((SurveyActivity) getActivity()).b(true);

        d.setVisibility(View.VISIBLE);
        e.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void a(int rating) {
        ((b) g.d().get(0)).b(String.valueOf(rating));
        a(g, false);
    }
}
