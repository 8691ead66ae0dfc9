// Stand-in for the survey SDK's multiple-choice question base fragment: shows the "question"
// argument's title (d) and its choices in a list (i, inside e); a clicked choice goes to a(View, String).
package com.instabug.survey.ui.b.b;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
    protected AbsListView i;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_question_mcq, container, false);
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
        e = findViewById(R.id.survey_answers);
        ListView list = (ListView) findViewById(R.id.survey_mcq_list);
        list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1,
                question.getOptions()));
        list.setOnItemClickListener((parent, item, position, id) ->
                a(item, (String) parent.getItemAtPosition(position)));
        i = list;
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    protected void a(Survey survey, boolean flag) {
        // The flag is kept for the callers; the stand-in submits the same way either way.
        ((SurveyActivity) getActivity()).submitSurvey(survey);
    }

    public abstract void a(View view, String answer);
}
