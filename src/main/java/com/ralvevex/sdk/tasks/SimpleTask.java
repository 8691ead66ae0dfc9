package com.ralvevex.sdk.tasks;

import android.os.AsyncTask;

/**
 * Base of background tasks that take no input and give no result.
 */
public class SimpleTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
