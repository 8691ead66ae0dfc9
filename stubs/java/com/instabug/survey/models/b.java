// Stand-in for the survey SDK's question model: its title, its choices (none for a rating) and
// the answer given.
package com.instabug.survey.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class b implements Serializable {

    private final String title;
    private final ArrayList<String> options;
    private String answer;

    public b(String title, String... options) {
        this.title = title;
        this.options = new ArrayList<>(Arrays.asList(options));
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public String getAnswer() {
        return answer;
    }

    public void b(String answer) {
        this.answer = answer;
    }
}
