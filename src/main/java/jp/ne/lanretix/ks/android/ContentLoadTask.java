/*
 * Runs one server request as an AsyncTask and shows a progress dialog while it runs. onPreExecute
 * opens the dialog on the UI thread. doInBackground fetches a stream, passing a retry count of 3,
 * and parses it with a parser chosen by the LoadMode. onPostExecute gives the result to a handler
 * chosen by the same mode and then dismisses the dialog. Cancellation only dismisses the dialog.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import app.event.ProgressDialog;
import app.event.ResultCallback;
import app.event.StatusResult;
import app.event.StatusStreamParser;
import page.PageInfo;
import app.form.LoginSession;
import app.xml.StreamParser;

public class ContentLoadTask extends AsyncTask<String, Integer, StatusResult> {

  public LoginSession client;

  public PageInfo session;

  public LinkedHashMap<String, String> params;

  public StreamParser handler;

  public StatusStreamParser parser;

  /**
   * Weak, so a running task does not keep the activity alive; each get() may return null once the
   * activity is collected.
   */
  public WeakReference<Activity> activityRef;

  public String message;

  public ProgressDialog progressDialog;

  public ResultCallback resultHandler;

  public String url;

  public enum LoadMode {
    REFERENCE, REGISTER, DELETE;
  };

  public ContentLoadTask(
    LoginSession client,
    PageInfo session,
    Activity activity,
    StreamParser handler,
    String url,
    LinkedHashMap<String, String> params,
    LoadMode mode,
    String message,
    int nextActivity
  ) {
    this.client = client;
    this.session = session;
    this.activityRef = new WeakReference<Activity>(activity);
    this.handler = handler;
    this.url = url;
    this.params = params;
    this.message = message;
    // Two factories map the same mode to the parser and the result handler; nextActivity reaches
    // only the result handler.
    this.parser = new SimpleTaskFactory(
      this.client,
      this.session,
      this.activityRef.get()
    ).createTask(mode);
    this.resultHandler = new TaskFactory(
      this.client,
      this.session,
      this.activityRef.get(),
      nextActivity
    ).createTask(mode);
  }

  /**
   * The request uses the url and params given to the constructor; the execute() arguments are not
   * read.
   */
  public StatusResult doInBackground(String... params) {
    InputStream stream = this.client.fetchStreamWithRetry(
      this.activityRef.get(),
      this.session,
      this.url,
      this.params,
      3
    );
    return this.parser.parse(stream, this.handler);
  }

  public void onPostExecute(StatusResult result) {
    // The handler runs before the progress dialog is dismissed, while it is still showing.
    this.resultHandler.onResult(result);
    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
    }
  }

  /**
   * A cancelled task never reaches the result handler.
   */
  public void onCancelled() {
    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
    }
  }

  // UIスレッドで処理される
  @Override
  public void onPreExecute() {
    this.progressDialog = new ProgressDialog(this.activityRef.get());
    this.progressDialog.setMessage(this.message);
    this.progressDialog.show();

  }
}
