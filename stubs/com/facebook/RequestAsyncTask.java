/*
 * Stand-in for the Facebook SDK 3 sign-in and posting service, which is not rebuilt here: only the
 * members that FindActivity calls, doing the work in this process.
 */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.executeAndWait();
    }

    @Override
    protected void onPostExecute(Response response) {
        if (request.getCallback() != null) request.getCallback().onCompleted(response);
    }
}
