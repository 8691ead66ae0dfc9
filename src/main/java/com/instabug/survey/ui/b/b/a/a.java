/*
 * Fragment subclass of a_2 that is built from a Survey, keeps it in g, and on view setup shows the
 * d and e views, enables i with its vertical scroll bar hidden and lays a fade overlay chosen by
 * the color theme. A touch scroll on i and an incoming answer string both end in a(g, false).
 */
package com.instabug.survey.ui.b.b.a;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.models.b;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.b.b.a_2;

import java.io.Serializable;

public class a extends a_2 {

    /**
     * The survey and the first element of survey.d() go into the arguments bundle, so a survey
     * whose d() is empty fails at get(0) before any fragment exists.
     */
    public static a b(Survey survey) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        bundle.putSerializable("question", (Serializable) survey.d().get(0));

        a mcqQuestionFragment = new a();
        mcqQuestionFragment.setArguments(bundle);
        return mcqQuestionFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the survey that b(Survey) stored; a fragment created without that bundle gets
        // null from getArguments() and fails here.
        g = (Survey) getArguments().getSerializable("survey");
    }

    /*
     * Views
     * */
    private View fadeView;


    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        fadeView = findViewById(R.id.survey_mcq_fade);
        ((SurveyActivity) getActivity()).b(true);
        d.setVisibility(View.VISIBLE);
        e.setVisibility(View.VISIBLE);
        i.setEnabled(true);
        i.setVerticalScrollBarEnabled(false);

        // Only the light theme gets the light fade drawable; every other theme value falls to the
        // dark one.
        if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            fadeView.setBackgroundResource(R.drawable.survey_mcq_fade_light);
        } else {
            fadeView.setBackgroundResource(R.drawable.survey_mcq_fade_dark);
        }
        fadeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        i.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only the start of a finger drag triggers the call; fling and idle states do not.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL /* the user started scrolling by touch */) {
                    a(g, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {
            }
        });
    }

    @Override
    public void a(View view, String answer) {
        ((b) g.d().get(0)).b(answer);
        a(g, false);
    }

}
