/*
 * Runs a mail web page in a WebView after logging in with a form POST, and handles file downloads
 * from it in two ways. Ordinary downloads go to DownloadListener, which picks a file name and
 * enqueues a DownloadManager request. The completion broadcast then runs checks and opens a file.
 * Downloads under the pool File/download path are instead caught in shouldInterceptRequest. There,
 * injected JavaScript reads form keys and calls back through the "GetHtmlData" bridge, which
 * starts AttachmentDownloadTask to post those keys, save the file and open it. The static
 * libCommon and commonState, set in onCreate, are shared with the static nested classes through
 * their getters, while downloadId and fileName link each enqueue to its receiver callback.
 */
package jp.ne.lanretix.ks.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import page.PageInfo;
import app.form.LoginSession;
import app.event.ProgressDialog;

@SuppressLint("SetJavaScriptEnabled")
public class GwNMail extends Activity {
  /**
   * Set to this in onCreate and returned by getActivity.
   */
  private Activity activity = null;
  private WebView webView = null;
  /**
   * Replaced on every onCreate from the "LibCommon" intent extra; static so the static nested
   * classes can reach it through getLibCommon.
   */
  static private LoginSession libCommon;
  /**
   * Created once with zero arguments when null and then kept across later instances of this
   * activity.
   */
  static private PageInfo commonState;
  /**
   * Id of the most recent enqueue; it stays 0 until the first download.
   */
  private long downloadId;
  /**
   * Set by the download listener before startDownload and used by download, canStoreFile and
   * openFile; null is replaced by "download" in download.
   */
  private String fileName;
  /**
   * URL held while the storage permission prompt is open, replayed once in
   * onRequestPermissionsResult.
   */
  private String pendingDownloadUrl;

  /**
   * Registered for ACTION_DOWNLOAD_COMPLETE in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Falls back to -1 when the broadcast carries no id extra.
      long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

      // Completions of any other download land in the else branch and are only logged.
      if (getDownloadId() == downloadID) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        
        if (canStoreFile()) {
          openFile();        
        }
        // DownloadManager.remove also deletes the file it downloaded, and this runs whether or not
        // canStoreFile passed.
        downloadManager.remove(getDownloadId());
      } else {
        Log.d("GwNMail Download failed", "Download Failed");
      }
    }
  };

  /**
   * Serves both as the WebViewClient and as the JavaScript bridge object, and holds the activity
   * only weakly.
   */
  static class NMailWebClient extends WebViewClient {
    private WeakReference<Activity> activityRef = null;
    /**
     * Last pool download URL seen; written in shouldInterceptRequest and read when the bridge
     * calls back.
     */
    private String        currentUrl = "";
    /**
     * Taken from shouldInterceptRequest, so it is null until the first intercepted request.
     */
    private WebView       webView;
    
    NMailWebClient(Activity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    /**
     * For pool download URLs, the script joins the checked keyid_seq values with commas when there
     * are several fields. Example: boxes 4, 7 and 9 with the first and third checked give "4,9",
     * while a single field gives its value whether checked or not.
     */
    private void injectDownloadScript(String url) {
        if ((Pattern.compile("/webmail/pool/File/download/.*").matcher(url)).find()) {
          currentUrl = url;
          // shouldInterceptRequest runs off the UI thread, but WebView.loadUrl must run on it.
          activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:" +
                "var usrkey = document.getElementsByName('usrkey')[0].value;" +
                "var keyid_seq_lst = document.getElementsByName('keyid_seq');" +
                "var keyid_seq = keyid_seq_lst[0].value;" +
                "if (keyid_seq_lst.length > 1) {" +
                "    keyid_seq = '';" +
                "    var isFirst = true;" +
                "    for (var i = 0; i < keyid_seq_lst.length; i++) {" +
                "        if(keyid_seq_lst[i].checked) {" +
                "            if (!isFirst) keyid_seq += ',';" +
                "            keyid_seq += keyid_seq_lst[i].value;" +
                "            isFirst = false;" +
                "        }" +
                "    }" +
                "}" +
                "window.GetHtmlData.doDownloadNMailFile(usrkey, keyid_seq);");
            }
          });
      }
    }

    /**
     * Bridge entry called by the injected script; both arguments arrive as comma-joined strings
     * and are split in doInBackground.
     */
    @JavascriptInterface
    public void doDownloadNMailFile(String usrKey, String keyIdSeq) {
      Activity activity = activityRef.get();
      // Called on the JavaBridge thread; the task (and its dialog) must start on the UI thread.
      activity.runOnUiThread(() -> new AttachmentDownloadTask(activity, getLibCommon(), getCommonState(), 2).execute(currentUrl, usrKey, keyIdSeq));
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      webView = view;
      injectDownloadScript(request.getUrl().toString());
      return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      final String targetUrl = request.getUrl().toString();
      boolean containsScheme = (targetUrl.contains("http://") || targetUrl.contains("https://"));
  
      if ( ! containsScheme ) {    
        // インテントクラス設定
        Intent intent = new Intent();
        // アクション設定
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(request.getUrl().toString()));
        try {
          activityRef.get().startActivity(intent);
        } catch (android.content.ActivityNotFoundException recipientsError) {
          recipientsError.printStackTrace();
        }
        // Returning true keeps the WebView from loading the URL, even when no app handled the
        // intent.
        return true;
      } else {
        return super.shouldOverrideUrlLoading(view, request);
      }
    }
  }

  /**
   * Without permission, the URL is parked and permission requested with code 2, and the method
   * returns. Otherwise it enqueues a hidden DownloadManager request into the app-specific
   * Downloads dir under fileName.
   */
  private void download(String url) {
    if (!hasStoragePermission(this)) {
      pendingDownloadUrl = url;
      getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      return;
    }

    String cookie = CookieManager.getInstance().getCookie(url);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    // Copies the WebView's cookies for this URL so the DownloadManager request carries the same
    // session.
    request.addRequestHeader("cookie", cookie);
    // allowScanningByMediaScanner is only called below Android 10, where it still applies.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { request.allowScanningByMediaScanner(); }
    if (this.fileName == null) { this.fileName = "download"; }
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileName);

    request.setVisibleInDownloadsUi(false);
    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

    // Overwrites the previous id, so only the latest download's completion opens a file.
    downloadId = downloadManager.enqueue(request);
  }

  private boolean hasStoragePermission(Activity activity){
    return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 2 matches the request made in download.
    if (requestCode == 2) {
      if (hasStoragePermission(this)) {
        if (pendingDownloadUrl != null) {
          String url = pendingDownloadUrl;
          // Cleared before retrying so the replay happens once.
          pendingDownloadUrl = null;
          download(url);
        }
      } else {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getActivity().getText(R.string.common_attachment_dialog_title).toString());
        dialog.setMessage(getActivity().getText(R.string.msg_failed_download_by_permission).toString());
        dialog.setPositiveButton(getActivity().getText(R.string.common_ok).toString(), null);
        dialog.setCancelable(true);
        dialog.create().show();
      }
    }
  }

  /**
   * File.length is 0 for a missing file. Example: 4096 free blocks of 4096 bytes give 16 MiB free,
   * so a 20 MiB file fails with emsg_S004 before checkFileMatch runs.
   */
  private boolean canStoreFile() {
    final String filePath = libCommon.getDownloadDir() + "/" + fileName;
    final File targetFile = new File(filePath);
    final StatFs internalStorage = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    long freeSizeInBytes = internalStorage.getAvailableBlocksLong() * internalStorage.getBlockSizeLong();

    if(targetFile.length() > freeSizeInBytes) {
      showAlert(null, getText(R.string.emsg_S004).toString());
      return false;
    }

    // ファイルマッチング
    boolean result = GwNMail.getLibCommon().checkFileMatch(
        GwNMail.getLibCommon().getDownloadDir() + "/" +   fileName,
        GwNMail.getLibCommon().getAttachTmpPath());
    if (!result) {
        // Both nulls select the default attachment title and emsg_0007.
        showAlert(null, null);
    }
    return result;
  }

  // DownloadManagerから該当ファイルを開く
  private void openFile() {
    final String filePath = libCommon.getAttachTmpPath() + "/" + fileName;
    final File file = new File(filePath);
    // The authority is package name plus ".provider" and must match the FileProvider declared for
    // the app.
    Uri pathUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

    ContentResolver cR = getContentResolver();
    Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
    openFileIntent.setDataAndType(pathUri, cR.getType(pathUri));
    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // These grants let the viewer app read and write the content URI.
    openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      startActivity(openFileIntent);
      // The toast is shown only when startActivity did not throw.
      Toast.makeText(getApplicationContext(), "ダウンロードしました", Toast.LENGTH_SHORT).show();
    } catch(ActivityNotFoundException ex) {
      showAlert(null, getText(R.string.msg_failed_openfile).toString());
    }
  }

  /**
   * A null title or message is replaced by a default string.
   */
  private void showAlert(String title, String message) {
    if(title == null) {
      title = getText(R.string.common_attachment).toString();
    }
    if(message == null) {
      message = getText(R.string.emsg_0007).toString();
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setPositiveButton(R.string.common_ok, null);
    dialog.create().show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    libCommon = (LoginSession)getIntent().getSerializableExtra("LibCommon");
    if(commonState == null) commonState = new PageInfo(0,0,0);

    this.activity = this;
    // requestWindowFeature must precede setContentView, or Android throws.
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルなし
    setContentView(R.layout.gw_n_mail);
    webView = (WebView) findViewById(R.id.gw_n_mail_webview);

    NMailWebClient webClient = new NMailWebClient(this);

    webView.setWebViewClient(webClient);
    webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult alretResult) {
          alretResult.confirm();
          return true;
        }
    });
    
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // The name matches window.GetHtmlData in the injected script; only @JavascriptInterface
    // methods are exposed.
    webView.addJavascriptInterface(webClient, "GetHtmlData");

    // Registered before any download can be enqueued, so no completion is missed.
    registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String user_agent, String content_dispotision, String mime_type, long content_length) {
        // Pool URLs are handled by the injected-script path instead.
        if (Pattern.compile("/webmail/pool/File/download/.*").matcher(url).find()) {
          return;
        }
        // Only the quoted attachment; filename="..." form matches. Example:
        // filename="../a/report.pdf" becomes "report.pdf" after fileNameOf; any other form leaves
        // fileName null, which becomes "download".
        Pattern regexContentDisposition = Pattern.compile("(attachment; filename=\")([^\"]*)(\")");
        Matcher searchContentDisposition = regexContentDisposition.matcher(content_dispotision);

        // 一致しない場合は既定のファイル名を使う
        if (searchContentDisposition.find()) {
          setFileName(fileNameOf(searchContentDisposition.group(2), null));
        } else {
          setFileName(null);
        }
        startDownload(url);
      }
    });

    String url = getActivity().getText(R.string.protcol).toString() + "://" +
                 getActivity().getText(R.string.domain).toString() +
                 getActivity().getText(R.string.url_gw_n_mail).toString();
    try {
      // Fields are UTF-8 form-encoded, so the bytes are ASCII. Any exception, such as a null
      // credential reaching URLEncoder, closes the activity.
      String postData = "name=" + URLEncoder.encode(libCommon.getMailId(getActivity()),"UTF-8") +
                        "&pass=" + URLEncoder.encode(libCommon.getPassword(getActivity()),"UTF-8") +
                        "&type=" + URLEncoder.encode("android","UTF-8") +
                        "&terminal_id=" + URLEncoder.encode(libCommon.getPhoneNumber(),"UTF-8");
      webView.postUrl(url, postData.getBytes());
    } catch (Exception ex) {
      finish();
    }

    // ナビゲーションデータ設定
    libCommon.setNaviContents(getActivity(),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_n_mail),
        "Nメール", 4);
    // The navigation button returns to GwHome with CLEAR_TOP through
    // startActivityForResultChecked, using request code 0.
    libCommon.setNaviListeners(getActivity(), new OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent goGwHomeIntent = new Intent(GwNMail.this, GwHome.class);
        goGwHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getLibCommon().startActivityForResultChecked(
            getActivity(), goGwHomeIntent, 0, true);
      }}
    , null);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(downloadReceiver);

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView history and leaves the activity only when there is none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public Activity getActivity() {
    return activity;
  }

  public long getDownloadId() { return downloadId; }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void startDownload(String url) {
    download(url);
  }

  /**
   * params are URL, comma-joined usrkey values and comma-joined keyid_seq values, in that order.
   */
  static private class AttachmentDownloadTask extends AsyncTask<String, Void, String> {
    private WeakReference<Activity> activityRef;
    private ProgressDialog progressDialog;

    private AttachmentDownloadTask(Activity activity, LoginSession libCommon, PageInfo commonState, int mode) {
      super();
      this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Runs on the thread that called execute, which is the UI thread here.
     */
    protected void onPreExecute() {
      Activity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(activity.getText(R.string.msg_nowloading));
      progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
      Activity activity = activityRef.get();
      if (activity == null) {
        return null;
      }
      String url = params[0];
      // Default name, with a capital D, unlike "download" in download().
      String fileName = "Download";

      try {
        URL urlObj = new URL(url);
        // Example: path "/x/a%20b.pdf" gives "a b.pdf". Path "/" splits into an empty array, so
        // index -1 throws, which is caught, and "Download" stays.
        String[] tmpList = urlObj.getPath().split("/");
        fileName = fileNameOf(URLDecoder.decode(tmpList[tmpList.length-1],"utf-8"), fileName);
      } catch (MalformedURLException e) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getText(R.string.common_attachment_dialog_title).toString());
        dialog.setMessage(activity.getText(R.string.failed_url_parse).toString());
        dialog.setPositiveButton(activity.getText(R.string.common_ok).toString(), null);
        dialog.setCancelable(true);
        dialog.create().show();
  
        e.printStackTrace();
        return null;
      } catch (ArrayIndexOutOfBoundsException ee) {
      } catch (UnsupportedEncodingException eee) { }

      String usrKeyStr = params[1];
      String keyidSeqStr = params[2];

      // Example: usrkey "k" and keyid "4,9" give fields ppf_usrkey_psf0=k, ppf_keyid_seq_psf0=4
      // and ppf_keyid_seq_psf1=9, kept in insertion order.
      String[] usrKey =  usrKeyStr.split(",");
      String[] keyidSeq =  keyidSeqStr.split(",");
      LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();
      headers.put("Cookie", CookieManager.getInstance().getCookie(url));
      headers.put("Content-Type", "application/x-www-form-urlencoded");
      LinkedHashMap<String,String> fields = new LinkedHashMap<String,String>();

      int count = 0;
      StringBuilder sb = new StringBuilder();

      sb.append("ppf_");
      sb.append("usrkey");
      sb.append("_psf");
      // usrkeyをMAPにセット
      for(String selectedKey : usrKey) {
        fields.put(sb.toString() + count, selectedKey);
        count += 1;
      }
      count = 0;
      sb.setLength(0);
      // keyid_seqをMAPにセット
      sb.append("ppf_");
      sb.append("keyid_seq");
      sb.append("_psf");
      for(String selectedKey : keyidSeq) {
        fields.put(sb.toString() + count, selectedKey);
        count += 1;
      }

      // The file goes to the attachment temp dir, and the path is returned without checking the
      // request's outcome.
      String filePath = GwNMail.getLibCommon().getAttachTmpPath() + "/" + fileName;
      GwNMail.getLibCommon().handleRequestResult(activity, GwNMail.getCommonState(),
                                                 url, headers, fields, filePath);
      GwNMail.getCommonState().disconnect();

      return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {

      // Runs on the UI thread; opens the file first, then dismisses the progress dialog.
      Activity activity =  activityRef.get();
      if (activity == null) {
        return;
      }
      Context context = activity.getApplicationContext();
      showFile(context, filePath);
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }

    private void showFile(Context context, String filePath) {
      // A null path means the task aborted earlier.
      if (filePath == null) {
        return;
      }
      File file = new File(filePath);
      Uri pathUri = FileProvider.getUriForFile(context,
          context.getPackageName() + ".provider", file);

      ContentResolver cR = activityRef.get().getContentResolver();
      Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
      openFileIntent.setDataAndType(pathUri, cR.getType(pathUri));
      openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        context.startActivity(openFileIntent);
      } catch(ActivityNotFoundException ex) {
        Activity activity = activityRef.get();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getText(R.string.common_attachment_dialog_title).toString());
        dialog.setMessage(activity.getText(R.string.msg_cannot_handle_file).toString());
        dialog.setPositiveButton(activity.getText(R.string.common_ok).toString(), null);
        dialog.setCancelable(true);
        dialog.create().show();
      }
  
    }
  }

  /**
   * File.getName drops directories, so "dir/sub/x.txt" gives "x.txt". Null, empty, "." or ".."
   * return defaultName; for example "a/.." gives "..", so the default is returned.
   */
  private static String fileNameOf(String name, String defaultName) {
    if (name == null) {
      return defaultName;
    }
    String lastName = new File(name).getName();
    if (lastName.isEmpty() || lastName.equals(".") || lastName.equals("..")) {
      return defaultName;
    }
    return lastName;
  }

  /**
   * Static accessors let the static nested classes reach the shared session and page state.
   */
  static public LoginSession getLibCommon() { return libCommon; }

  static public PageInfo getCommonState() { return commonState; }
}
