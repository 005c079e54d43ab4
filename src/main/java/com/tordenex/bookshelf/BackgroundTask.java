package com.tordenex.bookshelf;

import android.os.AsyncTask;

/**
 * Work off the main thread whose result comes back on it.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
