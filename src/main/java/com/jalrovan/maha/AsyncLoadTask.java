package com.jalrovan.maha;

import android.os.AsyncTask;

/**
 * The track-info tasks the screens hold in one field and cancel: each reads what it can about a
 * track off the UI thread and hands it to its listener on the UI thread, never after a cancel.
 */
abstract class AsyncLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
