/*
 * Each test builds a Survey and puts one question fragment made from it into SurveyActivity's
 * container with show. It then drives the fragment with a list click or raw touch events and
 * checks what was stored in the entries of survey.d() and that the activity finished with the
 * survey. A theme system property is set before show, and clearTheme removes it after every test
 * so it does not carry over to the next one.
 */
package com.instabug.survey.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.models.b;
import com.instabug.survey.ui.b.b.a.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The multiple-choice and rating question fragments shown in SurveyActivity. */
@RunWith(RobolectricTestRunner.class)
public class SurveyQuestionTest {

    @After
    public void clearTheme() {
        System.clearProperty("instabug.theme");
    }

    private static SurveyActivity show(Fragment question) {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit at once.
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.survey_fragment_container, question).commitNow();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static Survey colourSurvey() {
        // The strings after the first argument line up with list positions: clicking position 1
        // stores "Green".
        return new Survey(new b("Favourite colour?", "Red", "Green", "Blue"), new b("Anything else?"));
    }

    private static void assertFade(Activity activity, int drawable) {
        View fade = activity.findViewById(R.id.survey_mcq_fade);
        assertEquals(View.VISIBLE, fade.getVisibility());
        // getCreatedFromResId tells which drawable resource the background came from, which is how
        // the tests tell the dark fade from the light one.
        assertEquals(drawable, shadowOf(fade.getBackground()).getCreatedFromResId());
    }

    private static void assertSubmitted(SurveyActivity activity, Survey survey) {
        // Submitting means finishing with RESULT_OK and the very same Survey object, which
        // assertSame checks, under the "survey" extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertSame(survey, shadowOf(activity).getResultIntent().getSerializableExtra("survey"));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event uses the current uptime for both the down time and the event time, with
        // metastate 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void choosingAnOptionStoresTheAnswerAndSubmits_darkFade() {
        System.setProperty("instabug.theme", "InstabugColorThemeDark");
        Survey survey = colourSurvey();
        SurveyActivity activity = show(a.b(survey));
        assertFade(activity, R.drawable.survey_mcq_fade_dark);

        // Goes through the list's item click handling as a tap on the second row would.
        shadowOf((ListView) activity.findViewById(R.id.survey_mcq_list)).performItemClick(1);

        assertEquals("Green", survey.d().get(0).getAnswer());
        // Only the first entry gets an answer; the second stays null, yet the activity still
        // submits.
        assertNull(survey.d().get(1).getAnswer());
        assertSubmitted(activity, survey);
    }

    @Test
    public void touchScrollOnTheChoicesSubmitsUnanswered_lightFade() {
        System.setProperty("instabug.theme", "InstabugColorThemeLight");
        Survey survey = colourSurvey();
        SurveyActivity activity = show(a.b(survey));
        assertFade(activity, R.drawable.survey_mcq_fade_light);
        ListView list = activity.findViewById(R.id.survey_mcq_list);
        // The centre of the first row, in the list's own coordinates, so the down lands on an
        // option.
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;

        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A 60 px drag from the down point makes this a scroll, not a tap; the test expects a
        // submit with nothing stored.
        touch(list, MotionEvent.ACTION_MOVE, x, y + 60);

        assertNull(survey.d().get(0).getAnswer());
        assertSubmitted(activity, survey);
    }

    @Test
    public void ratingStoresItsNumberAndSubmits() {
        Survey survey = new Survey(new b("How did it go?"));
        SurveyActivity activity = show(com.instabug.survey.ui.b.c.a.a.b(survey));
        RatingBar stars = activity.findViewById(R.id.survey_rating);
        // The middle of the fourth of five stars.
        float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * 0.7f;
        float y = stars.getHeight() / 2f;

        // DOWN then UP at 0.7 of the inner width falls in the fourth fifth of the bar (0.6 to
        // 0.8), which sets the rating to 4, stored as the string "4".
        touch(stars, MotionEvent.ACTION_DOWN, x, y);
        touch(stars, MotionEvent.ACTION_UP, x, y);

        assertEquals("4", survey.d().get(0).getAnswer());
        assertSubmitted(activity, survey);
    }
}
