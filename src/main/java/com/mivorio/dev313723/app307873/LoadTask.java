package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;

/**
 * A track-info fetch the screens hold and stop with cancel(true). Each loader reports to its
 * listener once, from onPostExecute on the main thread; AsyncTask skips onPostExecute after a
 * cancel, so a cancelled fetch never reports.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
