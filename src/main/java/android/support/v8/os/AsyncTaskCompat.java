package android.support.v8.os;

import android.os.AsyncTask;

/**
 * The framework AsyncTask under the name the project's tasks extend.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
