/*
 * Downloads an attachment picked by tapping a view and opens the saved file in another app. An
 * AttachmentClickListener stores the tapped view and id on the activity and asks for storage write
 * permission if it is missing. showAttachmentDialog then builds the target path and asks for
 * confirmation, and DownloadConfirmListener calls downloadAttachment, which runs a DownloadTask.
 * When the task finishes, openFile either starts a viewer through FileProvider or shows an alert.
 * The static session and PageInfo are set in onCreate and shared through the class, and
 * downloadEnabled blocks a second download while one runs.
 */
package jp.ne.lanretix.ks.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.LinkedHashMap;

import app.event.ProgressDialog;
import app.form.LoginSession;
import page.PageInfo;

public abstract class BaseViewActivity extends Activity {

    public Activity activity = this;
    public View attachmentView = null;

    public class AttachmentClickListener implements View.OnClickListener {
		public String attachmentId;
    	public AttachmentClickListener(String attachmentId) {
    		this.attachmentId = attachmentId;
    	}
        public void onClick(View v) {
        	// The view and id are kept on the activity because the permission result arrives later
        	// in onRequestPermissionsResult, which does not receive them.
        	attachmentView = v;
        	BaseViewActivity.this.attachmentId = attachmentId;
            // When permission is missing, the dialog is shown from onRequestPermissionsResult,
            // which matches the same permissionRequestCode.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
            else {
            	showAttachmentDialog();
            }            
        }
    }
	/**
	 * Changing this value changes both the request and the check in onRequestPermissionsResult.
	 */
	public int permissionRequestCode = 1;
    
    /**
     * Cleared when a download starts and set true again only in onPostExecute.
     */
    public boolean downloadEnabled = true;
    public String attachmentId = "";
    
    public class DownloadConfirmListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			downloadAttachment();
		}
	}
    
    /**
     * Set by showAttachmentDialog before the download, then used by handleResponse as the save
     * target and by openFile as the file to open.
     */
    public String filePath = "";
    
    public abstract boolean canDownload(String attachmentId);
	
	public void downloadAttachment() {
		// When the subclass refuses, nothing changes and no task starts.
		if(!canDownload(attachmentId)) return;
		
		if(downloadEnabled) {
			downloadEnabled = false;
			
			// Any earlier task is cancelled before its reference is replaced.
			if(downloadTask != null) {
				downloadTask.cancel(true);
			}
			downloadTask = null;
			
			String url = libCommon.buildUrl(activity.getText(R.string.url_common_downloadfile).toString());
			downloadTask = new DownloadTask(activity, url);
			downloadTask.execute();
		}
	}
	
	//ダウンロード中
	public DownloadTask downloadTask = null;

	/*
	 * 添付ファイルの保存
	 */
	@SuppressLint("StaticFieldLeak")
	public class DownloadTask extends AsyncTask<String, Integer, String>
	{
		public Activity context;
		public String url;
		public ProgressDialog progressDialog = null;
		
		//コンストラクタ
		public DownloadTask(Activity context, String url)
		{
			this.context = context;
			this.url = url;
		}
		
		@Override
		public void onPreExecute()
		{
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setMessage(context.getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}

		@Override
		public String doInBackground(String... sUrl)
		{
			LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
			param.put("attachment_id", attachmentId);
			
			// attachmentId is read from the activity field when the task runs. The returned string
			// is an error message, and openFile treats an empty one as success.
			String result = libCommon.handleResponse(context, cache, url, param, filePath);
			// The shared static PageInfo is disconnected after every request.
			cache.disconnect();
			
			return result;
		}

		@Override
		public void onPostExecute(String errMsg)
		{
			// 添付ファイルを開く
			openFile(errMsg);
			downloadEnabled = true;
			
			//ダイアログの破棄
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Called after both success and error, once the progress dialog is gone.
			onAttachmentOpened();
		}
		
		@Override
		public void onCancelled()
		{
			//ダイアログの破棄
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}
	
	public abstract void onAttachmentOpened();
	
	public void showErrorMessage(String msg) {
		//libCommonの状態初期化
		if (libCommon == null) {
			// Without a session, the logout result is set through the static call with a null
			// session.
			LoginSession.setLogoutResult(this, null, msg);
			return;
		}
		libCommon.clearAllSessionData(this);
		
		//ダイアログ表示
		libCommon.setLogoutResult(this, libCommon, msg);
	}
	
	/*
	 * 添付ファイル保存後のオープン
	 */
	public void openFile(String errMsg) {
		if(errMsg.equals(""))
		{
			File file = new File(filePath);
			// The authority is the package name plus ".provider", so it must match the provider
			// declared for this app.
			Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, libCommon.getContentType());
			// These flags let the viewer app use the content URI without storage permission of its
			// own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				startActivity(intent);
			}catch(ActivityNotFoundException e) {
				showAlert(null, activity.getText(R.string.msg_failed_openfile).toString());
			}
		}
		else
		{
			showAlert(activity.getText(R.string.emsg_0004).toString(), errMsg);
		}
	}

    public static LoginSession libCommon = null;
    public static PageInfo cache = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        // The session is replaced from the intent on every create, while the PageInfo is built
        // only once and then kept.
        libCommon = (LoginSession)getIntent().getSerializableExtra("LibCommon");
        if(cache == null) {
        	cache = new PageInfo(0, 0, 0);
        }
        
        if(libCommon == null) {
			showErrorMessage(getText(R.string.emsg_0002).toString());
        }
	}
	
	/*
	 * 通信処理中のキャンセル
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling triggers onCancelled, which closes the progress dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(downloadTask != null) {
				downloadTask.cancel(true);
			}
			downloadTask = null;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * 添付ファイルオープンダイアログの表示
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { 
        if (permissionRequestCode == requestCode) {
            // An empty result array, as from an interrupted request, is handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	showAttachmentDialog();
            }
            else {
            	showAlert(null, getText(R.string.msg_failed_download_by_permission).toString());
            }
        }
    }

    public final void showAttachmentDialog() {
		if(downloadEnabled) {
			TextView textView = (TextView) attachmentView;
			String downloadView = textView.getText().toString();
			// For the text "report.pdf (12KB)" this gives "report.pdf". The text must contain "
			// (", or lastIndexOf returns -1 and substring throws.
			String downloadName = downloadView.substring(0, downloadView.lastIndexOf(" ("));
			
			// Path is the session's temp directory, then the id, then the extension taken from the
			// displayed name.
			filePath = libCommon.getAttachTmpPath() + attachmentId + libCommon.getFileExtension(downloadName);
			                    		                    		
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getText(R.string.common_attachment_dialog_title).toString());
			dialog.setMessage(downloadView + getText(R.string.common_attachment_dialog_msg).toString());
			dialog.setPositiveButton(getText(R.string.common_attachment_dialog_ok).toString(), new DownloadConfirmListener());
			dialog.setNegativeButton(getText(R.string.common_attachment_dialog_ng).toString(), null);
			dialog.setCancelable(true);
			dialog.create().show();
		}
    }
	
	//Alertダイアログを表示
	public final void showAlert(String title, String msg) {
		// A null title or message falls back to the generic attachment title or the open-failed
		// text.
		String shown = title;
		String shown2 = msg;
		
		if(shown == null) {
			shown = getText(R.string.common_attachment).toString();
		}
		if(shown2 == null) {
			shown2 = getText(R.string.msg_failed_openfile).toString();
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(shown);
		dialog.setMessage(shown2);
		dialog.setPositiveButton(R.string.common_ok, null);
		dialog.create().show();
	}

}
