// Stand-in for the survey SDK's survey model: its questions.
package com.instabug.survey.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Survey implements Serializable {

    private final ArrayList<b> questions;

    public Survey(b... questions) {
        this.questions = new ArrayList<>(Arrays.asList(questions));
    }

    public ArrayList<b> d() {
        return questions;
    }
}
