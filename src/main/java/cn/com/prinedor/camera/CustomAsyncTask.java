package cn.com.prinedor.camera;

import android.os.AsyncTask;

/**
 * An AsyncTask that can be stopped: after stop() its onPostExecute doesn't come.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public void stop() {
        cancel(true);
    }
}
