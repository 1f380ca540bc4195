/*
 * Shows one groupware topic with its body, attachments and paged comments, and lets the user post,
 * quote, delete and navigate between topics. The inner TopicController drives the flow: loadTopic
 * cancels running work and starts LoadTopicTask, whose background step fills a TopicDetail through
 * parseStream. On the UI thread, checkResult then decides between renderTopic (page 1, which
 * rebuilds the whole layout) and resetComments (later pages, which append rows). The reload flag
 * is shared state that gates navigation: renderTopic sets it once a topic is shown, and each
 * navigation entry point clears it before starting a new load. Post and delete tasks reload page 1
 * on success and set an OK activity result carrying the session.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;
import popup.PopupHelper;
import app.form.ImageLoader;
import app.form.LoginSession;
import app.form.XmlParser;
import app.xml.TopicDetail;
import app.event.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that also acts as its own gesture listener, so horizontal flings over the screen can
 * switch to the previous or next topic in the list passed by the caller.
 */
public class GwTopicView extends BaseViewActivity implements GestureDetector.OnGestureListener{
	
	/**
	 * At most one task of each kind is kept; cancelTasks cancels and clears all three.
	 */
	private LoadTopicTask loadTask = null;
	private PostCommentTask commentTask = null;
	private DeleteCommentTask deleteTask = null;
	
	/**
	 * Gate for navigation and reload clicks: true only after a topic has been rendered or a child
	 * activity returned without a logout, and reset to false by whichever handler starts the next
	 * load.
	 */
	private boolean reload = false;
	private TopicController controller = null;
	private GestureDetector detector = null;
	/**
	 * Slide direction for the next render: 0 none, 1 previous topic (slides in from the left), 2
	 * next topic (slides in from the right); renderTopic resets it to 0.
	 */
	private int direction = 0;
	
	/**
	 * Neighbour of the current topic as found by bindNavigation; the title and type fields hold
	 * the matching NoComments and Anonymouses entries, and an empty id means there is no
	 * neighbour.
	 */
	private String prevId = "";
	private String prevTitle = "";
	private String prevType ="";
	
	private String nextId = "";
	private String nextTitle = "";
	private String nextType = "";

	/**
	 * Parallel lists from the launching intent, split on commas; topicIds is always non-null,
	 * while noComments and anonymouses stay null unless their extra is non-empty.
	 */
	private String topicId = null;
	private List<String> topicIds = null;
	private String noComment = null;
	private List<String> noComments = null;
	private String anonymous = null;
	private List<String> anonymouses = null;
	
	/**
	 * Values captured at fling time so the delayed timer callback opens the topic chosen when the
	 * fling happened.
	 */
	private String nextTopicId = "";
	private String nextTopicTitle = "";
	private String nextTopicNoComment = "";
	
	/**
	 * Allows downloads for any cookie value.
	 */
	@Override
	public boolean canDownload(String cookie) {
		return true;
	}

	@Override
	public void onAttachmentOpened() {
	}
	
	/**
	 * When a child activity returns, this adopts any session it sent back, then either shows its
	 * error (logout flag set) or re-opens the reload gate so navigation works again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String message = "";
		boolean needReLogin = false;

		if (null != data) {

			LoginSession session = (LoginSession)data.getSerializableExtra("LibCommon");
			if (null != session) {
				libCommon = session;
			}

			if (null != data.getCharSequenceExtra("ErrorMsg")) {
				message = data.getCharSequenceExtra("ErrorMsg").toString();
			}

			needReLogin = data.getBooleanExtra("LogoutFlag", false);
		}
		
		// Before the controller exists the result is ignored, because nothing has been loaded yet.
		if (null != controller) {
			if (needReLogin) {
				showErrorMessage(message);
			} else {
				reload = true;
			}
		}
	}
	
	/**
	 * Reads the topic and list extras and starts loading page 1; when the base class leaves the
	 * session null, nothing is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (libCommon == null) {
			return;
		}

		Intent intent = getIntent();

		topicId = intent.getStringExtra("TopicId");
		topicIds = new ArrayList<String>();
		String wkStr = intent.getStringExtra("TopicIds");
		if (null != wkStr) {
			if (!wkStr.equals("")) {
				// A string such as "10,11,12" yields three ids; an empty string is skipped, so the
				// list stays empty rather than holding one blank id.
				String[] wkStrList = wkStr.split(",");
				topicIds.addAll(Arrays.asList(wkStrList));
			}
		}
		
		noComment = intent.getStringExtra("NoComment");
		wkStr = intent.getStringExtra("NoComments");
		if (null != wkStr) {
			if (!wkStr.equals("")) {
				noComments = new ArrayList<String>();
				String[] wkStrList = wkStr.split(",");
				noComments.addAll(Arrays.asList(wkStrList));
			}
		}
		
		anonymous = intent.getStringExtra("Anonymous");
		wkStr = intent.getStringExtra("Anonymouses");
		if (null != wkStr) {
			if (!wkStr.equals("")) {
				anonymouses = new ArrayList<String>();
				String[] wkStrList = wkStr.split(",");
				anonymouses.addAll(Arrays.asList(wkStrList));
			}
		}
		
		if (null == controller) {
			controller = new TopicController(this);
		}
		// The detector is fed from dispatchTouchEvent so that flings are seen even over child
		// views that consume touches.
		detector = new GestureDetector(this,this);  
		controller.setPageNumber("1");
		controller.clearFooter();
		controller.loadTopic();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis, menu);
		return true;
	}
	
	/**
	 * Children handle the event first, then the gesture detector sees it, and the activity's own
	 * onTouchEvent result is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		super.dispatchTouchEvent(ev);

		detector.onTouchEvent(ev);

		return onTouchEvent(ev);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling counts only when the finger moved at least 400 raw pixels horizontally; the sign of
	 * velocityX then chooses the neighbour. For example, a drag of -450 px with negative velocity
	 * opens the next topic, while one of +420 px with positive velocity opens the previous topic.
	 * The method always returns false, so the event is not marked consumed.
	 */
	@Override
	public boolean onFling(
			MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		float distanceX = e2.getRawX() - e1.getRawX();

		Animation ani = null;
		
		if (distanceX <= -400 || distanceX >= 400) {
			if (velocityX > 0) {
				// With no neighbour on that side, nothing animates and the current topic stays.
				if (prevId.equals("")) {
					return false;
				}
				ani = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				nextTopicId = prevId;
				nextTopicTitle = prevTitle;
				nextTopicNoComment = prevType;
				direction = 1;
			} else {
				if (nextId.equals("")) {
					return false;
				}
				ani = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
				nextTopicId = nextId;
				nextTopicTitle = nextTitle;
				nextTopicNoComment = nextType;
				direction = 2;
			}
			// Keeps the slid-out position so the old content stays off screen until the new layout
			// replaces it.
			ani.setFillAfter(true);

			ScrollView scrollView = (ScrollView)findViewById(R.id.gw_topic_view_scroll);
			scrollView.startAnimation(ani);
			
			// open the neighbouring topic once the slide-out animation has run
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				// The Handler is created when onFling builds the task on the UI thread, so the
				// posted runnable runs there rather than on the timer thread.
				public Handler handler = new Handler();
				public void run(){
					timer.cancel();
					handler.post(new Runnable(){
						public void run(){
							// openTopic acts only while reload is true, so a second fling during a
							// load does nothing.
							controller.openTopic(nextTopicId, nextTopicTitle, nextTopicNoComment);
					}
				});
			}
			},300);
		}
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(
			MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {


	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	/**
	 * Cancels pending network tasks before the default back handling closes the activity, so their
	 * progress dialogs are dismissed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			cancelTasks();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_logout:
				if (null != controller) {
					// Clears the stored SSO cookie and domain before showing the base class's
					// error/logout screen.
					libCommon.saveSsoCookie(controller.getActivity(), "");
					libCommon.saveSsoDomain(controller.getActivity(), "");
					showErrorMessage("");
				}
				break;
			case R.id.menu_reload:
				// Reload restarts from page 1 and drops the footer reference, so renderTopic
				// rebuilds everything.
				if (null != controller) {
					controller.setPageNumber("1");
					controller.clearFooter();
					controller.loadTopic();
				}
				break;
			default:
				break;
		}

		return true;
	}
	
	/**
	 * Each focus change clears focus from the comment box and hides the soft keyboard.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
	    super.onWindowFocusChanged (hasFocus);
	    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    LinearLayout layout = (LinearLayout)findViewById(R.id.gw_topic_view_comment_layout);
	    // Before renderTopic has set the topic layout, the comment views do not exist, so this
	    // returns early.
	    if (null == layout) {
	    	return;
	    }
	    
	    EditText editText = (EditText)layout.findViewById(R.id.common_my_comment_edit);
	    if (null == editText) {
	    	return;
	    }
	    editText.clearFocus();
	    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }

	// accessors for the listeners declared in their own files
	public static boolean isReloadPending(GwTopicView view) {
		return view.reload;
	}

	public static void setReloadPending(GwTopicView view, boolean value) {
		view.reload = value;
	}

	/**
	 * Cancels with interruption and nulls every task field; loadTopic calls this, so a reload also
	 * abandons any post or delete in flight.
	 */
	private void cancelTasks() {
		
		if (null != loadTask) {
			loadTask.cancel(true);
		}
		loadTask = null;
		
		if (null != commentTask) {
			commentTask.cancel(true);
		}
		commentTask = null;
		
		if (null != deleteTask) {
			deleteTask.cancel(true);
		}
		deleteTask = null;
	}
	
	@SuppressLint("StaticFieldLeak")
	private class LoadTopicTask extends AsyncTask<String, Integer, Integer> {

		private Activity activity = null;
		private String url = null;
		private ProgressDialog progressDialog = null;
		
		public LoadTopicTask(Activity owner, String urlScript) {

			activity = owner;
			url = urlScript;
		}

		@Override
		protected Integer doInBackground(String... paramParams) {

			InputStream contents = null;
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("topic_id", paramParams[0]);
			params.put("page", paramParams[1]);

			// The final argument is passed as the retry count for the fetch.
			contents = libCommon.fetchStreamWithRetry(activity, cache, url, params, 3);

			// Stays -1 if the controller is gone, which checkResult treats as a fetch failure.
			int code = -1;
			
			if (controller != null) {
				code = controller.parseStream(contents);
			}
			
			cache.disconnect();

			return code;
		}

		/**
		 * Page "1" rebuilds the whole screen; any other page only appends comments under the
		 * existing topic.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (controller != null) {
				if (controller.checkResult(result)) {
					if (controller.getPageNumber().equals("1")) {
						controller.renderTopic();
					} else {
						controller.resetComments();
					}
				}
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		/**
		 * Cancellation skips onPostExecute, so the dialog must be closed here too.
		 */
		@Override
		protected void onCancelled() {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

	}
	
	@SuppressLint("StaticFieldLeak")
	private class PostCommentTask extends AsyncTask<String, Integer, Integer> {

		private Activity activity = null;
		private String url = null;
		private ProgressDialog progressDialog = null;
		private String message = "";
		
		public PostCommentTask(Activity owner, String urlScript) {

			activity = owner;
			url = urlScript;
		}

		@Override
		protected Integer doInBackground(String... paramParams) {

			InputStream contents = null;
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("topic_id", paramParams[0]);
			params.put("comment", paramParams[1]);
			params.put("anonymous", paramParams[2]);
			
			contents = libCommon.fetchStreamWithRetry(activity, cache, url, params, 3);
			// The failure text is set before the result is known. It is replaced by the server's
			// message when the mapped code is 0 or 9, so a null stream or any other code shows it.
			message = "コメント投稿に失敗しました。";
			
			int code = 1;
			if (contents != null) {
				code = libCommon.mapResultCode(activity, libCommon.getResultCode());
				// Codes 0 and 9 carry a server message in the XML result, which is URL-decoded
				// before being shown.
				if (code == 0 || code == 9) {
					XmlParser parser = new XmlParser();
					message = libCommon.urlDecode(parser.parseText(contents, "UTF-8", "result", "message"));
				}
				try {
					contents.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			cache.disconnect();

			return code;
		}

		/**
		 * The toast always shows the message, whether success text or failure text. On code 0 the
		 * topic reloads from page 1 and the activity result becomes OK, telling the caller that
		 * data changed.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
			if (controller != null) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				if (result == 0) {
						controller.setPageNumber("1");
						controller.clearFooter();
						controller.loadTopic();

						Intent intent = new Intent();
						intent.putExtra("LogoutFlag", false);
						intent.putExtra("ErrorMsg", "");
						intent.putExtra("LibCommon",libCommon);
						activity.setResult(RESULT_OK, intent);
				}
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onCancelled() {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowwriting).toString());
			progressDialog.show();
		}

	}
	
	@SuppressLint("StaticFieldLeak")
	private class DeleteCommentTask extends AsyncTask<String, Integer, Integer> {
		
		private Activity activity = null;
		private String url = null;
		private ProgressDialog progressDialog = null;
		private String message = "";
		
		public DeleteCommentTask(Activity owner, String urlScript) {

			activity = owner;
			url = urlScript;
		}

		@Override
		protected Integer doInBackground(String... paramParams) {

			InputStream contents = null;
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("topic_id", paramParams[0]);
			params.put("comment_id", paramParams[1]);

			contents = libCommon.fetchStreamWithRetry(activity, cache, url, params, 3);
			
			message = "コメント削除に失敗しました。";
			
			int code = 1;
			
			if (contents != null) {
				code = libCommon.mapResultCode(activity, libCommon.getResultCode());
				if (code == 0) {
					XmlParser parser = new XmlParser();
					message = libCommon.urlDecode(parser.parseText(contents, "UTF-8", "result", "message"));
				}
				try {
					contents.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			cache.disconnect();

			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (controller != null) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				// Same success handling as posting: reload page 1 and report RESULT_OK with the
				// current session.
				if (result == 0) {
						controller.setPageNumber("1");
						controller.clearFooter();
						controller.loadTopic();
						
						Intent intent = new Intent();
						intent.putExtra("LogoutFlag", false);
						intent.putExtra("ErrorMsg", "");
						intent.putExtra("LibCommon",libCommon);
						activity.setResult(RESULT_OK, intent);
				}
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onCancelled() {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}

	}
	
	/**
	 * Owns the loaded TopicDetail, the comment paging state and all view binding for the screen;
	 * the outer activity's fields such as reload, topicId and the tasks are shared with it.
	 */
	public class TopicController {

		private Activity activity = null;
		private String detailUrl = null;
		
		/**
		 * Parallel lists for the image loader: entry i is the user id whose photo belongs in image
		 * view i.
		 */
		private List<String> commentIds;
		private List<ImageView> commentImages;
		
		private String errorMessage = "";

		private TopicDetail topic = null;
		private ScrollView scrollView = null;
		private String pageNumber = "";
		/**
		 * The "next comments" footer row while it is in the table; null means new rows go at the
		 * end of the table.
		 */
		private View footerView = null;
		private ImageLoader commentImageLoader = null;
		
		/**
		 * Sets a default CANCELED result up front, so leaving without a successful post or delete
		 * reports no change.
		 */
		TopicController(Activity target) {

			activity = target;
			
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon",libCommon);
			activity.setResult(RESULT_CANCELED, intent);
		}
		
		/**
		 * Used to disable the prev/next controls while a new topic loads; renderTopic replaces the
		 * layout, which brings fresh controls back.
		 */
		private void setNavEnabled(boolean enable) {
			
			ImageView prevImage = (ImageView)activity.findViewById(R.id.common_prev_image);
			TextView prevText = (TextView)activity.findViewById(R.id.common_prev_text);
			
			ImageView nextImage = (ImageView)activity.findViewById(R.id.common_next_image);
			TextView nextText = (TextView)activity.findViewById(R.id.common_next_text);

			prevImage.setEnabled(enable);
			prevText.setEnabled(enable);
			nextImage.setEnabled(enable);
			nextText.setEnabled(enable);
			
		}

		private void setPageNumber(String value) {
		
			pageNumber = value;
		}

		/**
		 * Runs on the worker thread. The code comes from the session's last result code, not from
		 * the stream, and a new TopicDetail replaces the old one on every call. A null stream
		 * forces -1. Codes 9, 2, 10 and 7 read only the server message into errorMessage, and
		 * other codes parse the full topic, with a parse failure also giving -1. The stream is
		 * closed in all non-null cases.
		 */
		public int parseStream(InputStream contents) {
			
			int code = libCommon.mapResultCode(activity, libCommon.getResultCode());

			topic = new TopicDetail();
			if (contents == null) {
				code = -1;
			} else if ((code == 9) || (code == 2) || (code == 10)) {
				XmlParser parser = new XmlParser();
				errorMessage = libCommon.urlDecode(parser.parseText(contents, "UTF-8", "result", "message"));
			} else if (code == 7) {
				XmlParser parser = new XmlParser();
				errorMessage = libCommon.urlDecode(parser.parseText(contents, "UTF-8", "result", "message"));
			} else {
				if (!topic.parseTopic(libCommon, contents)) {
					code = -1;
				}
			}

			if (contents != null) {
				try {
					contents.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return code;
		}

		/**
		 * Returns true when rendering should go on. -1 and 8 open the session's error page with
		 * different texts, 4 shows a fixed message, and 7 shows the server message; 2 and every
		 * other code fall through as success.
		 */
		public boolean checkResult(Integer code) {
			
			boolean result = true;

			if (code == -1) {
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						activity.getText(R.string.emsg_0000).toString(),
						activity.getText(R.string.emsg_1001).toString());
				result = false;
			} else {
				switch (code) {
					case 2:
						break;
					case 4:
						showErrorMessage(activity.getText(R.string.emsg_0002).toString());
						result = false;
						break;
					case 7:
						showErrorMessage(errorMessage);
						result = false;
						break;
					case 8:
						libCommon.showErrorPage(
								activity,
								libCommon.getResultCode(),
								activity.getText(R.string.emsg_0000).toString(),
								activity.getText(R.string.emsg_1000).toString());
						result = false;
						break;
					default:
						break;
				}
			}
			
			return result;
		}

		public String getPageNumber() {

			return pageNumber;
		}

		/**
		 * Ignored unless reload is true; it then closes the gate, disables navigation, switches
		 * the shared topic state and loads page 1. Arguments are stored as topic id, noComment and
		 * anonymous in that order.
		 */
		public void openTopic(String targetTopicId, String targetNoComment, String targetAnonymous) {
			
			if (reload) {
				reload = false;
				setNavEnabled(false);

				topicId = targetTopicId;
				noComment = targetNoComment;
				anonymous = targetAnonymous;
				setPageNumber("1");
				clearFooter();
				loadTopic();
			}
		}

		/**
		 * CLEAR_TOP returns to an existing home activity and removes the screens above it.
		 */
		public void goHome() {

			Intent intent = new Intent(GwTopicView.this, GwHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			libCommon.startActivityForResultChecked(activity, intent, 0, true);

		}

		public void clearFooter() {
			
			footerView = null;
		}
		
		/**
		 * Either shows the logout screen (when isLoggedOut returns non-zero) or starts a load of
		 * topicId at the current page number; callers set the page and footer state first.
		 */
		public void loadTopic() {

			cancelTasks();
			
			if (0 != libCommon.isLoggedOut(activity)) {
				showErrorMessage("");
			} else {
				detailUrl = libCommon.buildUrl(activity.getText(R.string.url_gw_topic_detail).toString());

				loadTask = new LoadTopicTask(activity, detailUrl);
				loadTask.execute(new String[]{topicId, getPageNumber()});
			}
		}

		/**
		 * Inflates one row per comment and inserts it into the comment table, queues photo
		 * requests, then adds or removes the paging footer. Row image views get ids starting at 0
		 * for each call.
		 */
		@SuppressLint("InflateParams")
		private void renderComments(List<TopicDetail.Comment> comments) {
			
			TableLayout table = (TableLayout)activity.findViewById(R.id.gw_topic_view_comment);

			int id = 0;
			LayoutInflater l_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View wkView;
			TextView textView;
			// Lists are created lazily; renderTopic and resetComments set them before calling, so
			// each call only queues its own page's photos.
			if (commentIds == null) {
				commentIds = new ArrayList<String>();
			}
			if (commentImages == null) {
				commentImages = new ArrayList<ImageView>();
			}
			for (TopicDetail.Comment wkComment : comments) {
				wkView = l_Inflater.inflate(R.layout.common_others_comment, null);

				ImageView iv = (ImageView)wkView.findViewById(R.id.common_others_comment_new_img);
				iv.setVisibility(View.GONE);

				ImageView img = (ImageView)wkView.findViewById(R.id.common_others_comment_img);
				img.setId(id);
				// Only comments with a photo flag and a user id are queued for download; others
				// get the placeholder image right away.
				if (wkComment.getHasPhoto().equals("true") && !wkComment.getUserId().equals("")) {
					commentIds.add(wkComment.getUserId());
					commentImages.add(img);
				} else {
					img.setImageResource(R.drawable.member_noimage);
				}

				TextView nameText = (TextView)wkView.findViewById(R.id.common_others_comment_name);
				nameText.setText(wkComment.getName());

				textView = (TextView)wkView.findViewById(R.id.common_others_comment_date);
				textView.setText(libCommon.insertSeparators(wkComment.getCreatedAt(), "/", "/", " ", ":", ":", ""));

				textView = (TextView)wkView.findViewById(R.id.common_others_comment_body);
				textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);

				// PopupHelper sets the body text on the view, with email and web links auto-linked
				// through the mask set above.
				PopupHelper popup = new PopupHelper(activity,libCommon);
				popup.setText(wkComment.getBody());
				popup.applyTo(textView);

				// The tag carries the comment id and body to the remove and quote buttons.
				CommentTag tag = new CommentTag(wkComment.getCommentId(), wkComment.getBody());

				Button button = (Button)wkView.findViewById(R.id.common_others_comment_remove);
				if (wkComment.getCanDelete().equals("true")) {
					button.setTag(tag);
					// The delete button appears only on comments the server marks as deletable.
					button.setOnClickListener(new CommentRemoveListener(this));
				} else {
					button.setVisibility(View.GONE);
				}

				button = (Button)wkView.findViewById(R.id.common_others_comment_quote);
				button.setTag(tag);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						CommentTag tag = (CommentTag)v.getTag();
						
						String body = tag.getBody();
						StringBuilder sb = new StringBuilder(">");
						sb.append(body.replace("\n", "\n>"));

						LinearLayout editLayout = (LinearLayout)activity.findViewById(R.id.gw_topic_view_comment_layout);
						EditText editText = (EditText)editLayout.findViewById(R.id.common_my_comment_edit);
						editText.setText(sb.toString());
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
					}
				});
				
				LinearLayout attachList = (LinearLayout)wkView.findViewById(R.id.common_others_comment_attachlist);

				int index = 0;
				TextView attachText = null;
				// Attachments fill the row's attachment list starting at child 1, one child per
				// attachment in order; with no attachments the whole list is hidden.
				for (TopicDetail.Attachment attachment : wkComment.getAttachments()) {
					index++;
					attachText = (TextView)attachList.getChildAt(index);
					attachText.setText(attachment.getFileInfo());
					attachText.setVisibility(View.VISIBLE);
					if (attachment.getCanOpen().equals("true")) {
						// Openable attachments get a URLSpan over their full text for link
						// styling, while the click listener opens them by attachment id.
						Spannable raw = Spannable.Factory.getInstance().newSpannable(attachText.getText());
						URLSpan span = new URLSpan(attachment.getFileInfo());
						raw.setSpan(span, 0, attachText.getText().length(), raw.getSpanFlags(span));
						attachText.setText(raw, TextView.BufferType.SPANNABLE);
						attachText.setOnClickListener(new AttachmentClickListener(attachment.getAttachmentId()));
					}
				}
				if (index == 0) {
					attachList.setVisibility(View.GONE);
				}
				
				// When a footer exists it is the last child, so new rows go just before it: with
				// 10 children, a row is inserted at index 9 and the footer stays last.
				if (footerView == null) {
					table.addView(wkView);
				} else {
					table.addView(wkView, table.getChildCount() - 1);
				}
				id++;
			}
			// The loader is built once with the user-image URL, request headers and version
			// parameters; later pages only swap in the new id and view lists.
			if (commentImageLoader == null) {
				String url = libCommon.buildUrl(activity.getText(R.string.url_common_getuserimage).toString());
				Map<String, String> headers = libCommon.buildHeaders(activity);
				Map<String, String> params = libCommon.getVersionParams();
				commentImageLoader = new ImageLoader(commentIds, commentImages, activity, url, headers, params);
			} else {
				commentImageLoader.setUrls(commentIds);
				commentImageLoader.setImageViews(commentImages);
			}
			commentImageLoader.loadImages();
			
			// The server's next-page flag decides whether the "next comments" footer is added
			// (once) or removed.
			if(topic.getNextPage().equals("true")) {
				if (footerView == null) {
					View footer = createFooter();
					table.addView(footer);
				}
			} else {
				if (null != footerView) {
					table.removeView(footerView);
				}
			}

			if (scrollView != null) {
				scrollView.invalidate();
			}
		}
		
		@SuppressLint("InflateParams")
		private View createFooter() {

			Button button;
			View footer;
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footer = inflater.inflate(R.layout.common_footer, null);
			button = (Button)footer.findViewById(R.id.btn_footer);
			button.setText("次のコメント");
			button.setOnClickListener(new NextPageListener());
			
			footerView = footer;
			
			return footer;
		}

		/**
		 * Queues the topic user's photo for the own-comment image beside the input box, so it
		 * loads with the comment photos; needs the lists created first.
		 */
		private void addMyImage() {
			
			LinearLayout editLayout = (LinearLayout)activity.findViewById(R.id.gw_topic_view_comment_layout);
			ImageView myView = (ImageView)editLayout.findViewById(R.id.common_my_comment_img);

			if (topic.getHasPhoto().equals("true") && !topic.getUserId().equals("")) {
				commentIds.add(topic.getUserId());
				commentImages.add(myView);
			} else {
				myView.setImageResource(R.drawable.member_noimage);
			}
		}
		
		private void bindBackButton() {
			
			Button back = (Button)activity.findViewById(R.id.button_back);
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					 getActivity().finish();
				}
			});
		}
		
		/**
		 * Opens a dialog with a single text field and, on OK, posts its text with an empty topic
		 * id and anonymous flag "0".
		 */
		private void bindNewButton() {
			Button newButton = (Button)activity.findViewById(R.id.button_new);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 新規トピック（1行目が件名、2行目以降が本文）を登録する
					final EditText input = new EditText(activity);
					input.setHint(R.string.gw_topic_new_hint);
					new AlertDialog.Builder(activity).setTitle(R.string.gw_topic_new_title).setView(input)
							.setPositiveButton(R.string.common_ok, (dialog, which) -> postComment("", input.getText().toString(), "0"))
							.setNegativeButton(R.string.common_cancel, null).show();
				}
			});
		}
		
		/**
		 * A noComment value of "true" hides the commit button; otherwise it posts the comment box
		 * text under the user's name (flag "0").
		 */
		private void bindCommitButton(String hiddenTopicId, String commentFlag) {
			Button commit = (Button)activity.findViewById(R.id.button_commit);
			if (commentFlag.equals("true")) {
				commit.setVisibility(View.GONE);
			} else {
				commit.setVisibility(View.VISIBLE);
				LinearLayout login = (LinearLayout)activity.findViewById(R.id.gw_topic_view_comment_layout);
				EditText editComment = (EditText)login.findViewById(R.id.common_my_comment_edit);
				commit.setOnClickListener(new CommitListener(hiddenTopicId, editComment, "0"));
			}
		}
		
		/**
		 * The anonymous button shows only when anonymous posting is allowed and comments are not
		 * disabled; it posts with flag "1".
		 */
		private void bindAnonymousCommitButton(String hiddenTopicId, String commentFlag, String anonymousFlag) {
			Button commitAnonymous = (Button)activity.findViewById(R.id.button_commit_anonymous);
			if (anonymousFlag.equals("true") && !commentFlag.equals("true")) {
				commitAnonymous.setVisibility(View.VISIBLE);
				LinearLayout login = (LinearLayout)activity.findViewById(R.id.gw_topic_view_comment_layout);
				EditText editComment = (EditText)login.findViewById(R.id.common_my_comment_edit);
				commitAnonymous.setOnClickListener(new CommitListener(hiddenTopicId, editComment, "1"));
			} else {
				commitAnonymous.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Finds the neighbours of topicId in the passed list. It tracks the last non-empty id seen
		 * before the match as previous, and the first non-empty id after the match as next. For
		 * ids [A, B, C] with B current, previous is A and next is C. If topicId is not in the
		 * list, both stay empty and both controls are hidden.
		 */
		private void bindNavigation() {
			
			
			prevId = "";
			prevTitle = "";
			prevType = "";
			
			nextId = "";
			nextTitle = "";
			nextType = "";

			if (topicIds != null) {
				String wkId;
				String wkTitle;
				String wkType;
				String tempPrevTopicId = "";
				String tempPrevTopicTitle = "";
				String tempPrevTopicNoComment = "";
				boolean targetMatch = false;
				for (int i = 0; i < topicIds.size(); i++) {

					wkId = topicIds.get(i);
					wkTitle = noComments.get(i);
					wkType = anonymouses.get(i);
					if (!wkId.equals("")) {
						if (wkId.equals(topicId)) {
							prevId = tempPrevTopicId;
							prevTitle = tempPrevTopicTitle;
							prevType = tempPrevTopicNoComment;
							targetMatch = true;
						} else {
							if (targetMatch) {
								nextId = wkId;
								nextTitle = wkTitle;
								nextType = wkType;
								break;
							}

							tempPrevTopicId = wkId;
							tempPrevTopicTitle = wkTitle;
							tempPrevTopicNoComment = wkType;
						}
					}
				}
			}

			ImageView prevImage = (ImageView)activity.findViewById(R.id.common_prev_image);
			TextView prevText = (TextView)activity.findViewById(R.id.common_prev_text);
			// An empty neighbour hides its arrow and label; otherwise both share one listener that
			// opens that topic.
			if (prevId.equals("")) {
				prevImage.setVisibility(View.GONE);
				prevText.setVisibility(View.GONE);
			} else {
				NavigateListener prevListener = new NavigateListener(prevId, prevTitle, prevType);
				prevImage.setOnClickListener(prevListener);
				prevText.setOnClickListener(prevListener);
			}

			ImageView nextImage = (ImageView)activity.findViewById(R.id.common_next_image);
			TextView nextText = (TextView)activity.findViewById(R.id.common_next_text);
			if (nextId.equals("")) {
				nextImage.setVisibility(View.GONE);
				nextText.setVisibility(View.GONE);
			} else {
				NavigateListener nextListener = new NavigateListener(nextId, nextTitle, nextType);
				nextImage.setOnClickListener(nextListener);
				nextText.setOnClickListener(nextListener);
			}
		}

		/**
		 * Three known type names get a coloured background drawable; any other name keeps the
		 * layout's default background.
		 */
		private void setTypeName(String typeName) {
			TextView type = (TextView)activity.findViewById(R.id.gw_topic_view_type_name);
			type.setText(typeName);
			int idResource = -1;
			switch (typeName) {
			case "報告":
				idResource = R.drawable.type_00;
				break;
			case "連絡":
				idResource = R.drawable.type_01;
				break;
			case "相談":
				idResource = R.drawable.type_02;
				break;
			}
			if (idResource != -1) {
				ViewCompat.setBackground(type,ContextCompat.getDrawable(activity,idResource));
			}
		}
		
		private void setTitle(String title) {
			TextView titleText = (TextView)activity.findViewById(R.id.gw_topic_view_title);
			titleText.setText(title);
		}
		
		private void setProjectName(String projectName) {
			TextView project = (TextView)activity.findViewById(R.id.gw_topic_view_project_name);
			project.setText(projectName);
		}
		
		private void setUpdatedBy(String updatedBy) {
			TextView lastUpdated = (TextView)activity.findViewById(R.id.gw_topic_view_updated_by);
			lastUpdated.setText(updatedBy);
		}
		
		private void setUpdatedAt(String updatedAt) {
			TextView lastUpdatedAt = (TextView)activity.findViewById(R.id.gw_topic_view_updated_at);
			// Inserts date and time separators into the raw timestamp before display, as the
			// comment rows also do.
			lastUpdatedAt.setText(libCommon.insertSeparators(updatedAt, "/", "/", " ", ":", ":", ""));
		}
		
		private void renderBody(String body) {
			TextView bodyText = (TextView)activity.findViewById(R.id.gw_topic_view_body);

			bodyText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);

			PopupHelper popup = new PopupHelper(activity, libCommon);
			popup.setText(body);
			popup.applyTo(bodyText);
		}
		
		/**
		 * Fills five fixed slots by matching each attachment's own index to the slot number, not
		 * by list order. Indices 0 and 2 show slots 1 and 3 and hide the rest, and attachments
		 * with an index outside 0–4 are not shown. With no match at all, the first slot shows the
		 * "no attachment" text.
		 */
		private void renderAttachments(List<TopicDetail.Attachment> attachments) {
			
			int[] idList = new int[]{
					R.id.gw_topic_view_list_attach1,
					R.id.gw_topic_view_list_attach2,
					R.id.gw_topic_view_list_attach3,
					R.id.gw_topic_view_list_attach4,
					R.id.gw_topic_view_list_attach5,};

			TextView wkTextView = null;
			TopicDetail.Attachment wkAttachment = null;
			int index;
			int attachmentIndex = 0;
			int attachmentCount = attachments.size();
			for (int slot = 0; slot < idList.length; slot++) {
				wkTextView = (TextView)activity.findViewById(idList[slot]);
				wkAttachment = null;
				for (index = 0; index < attachmentCount; index++) {
					TopicDetail.Attachment item = attachments.get(index);
					if (item.getIndex() == slot) {
						wkAttachment = item;
						break;
					}
				}
				if (wkAttachment == null) {
					wkTextView.setVisibility(View.GONE);
				} else {
					attachmentIndex++;
					wkTextView.setText(wkAttachment.getFileInfo());
					if (wkAttachment.getCanOpen().equals("true")) {
						Spannable raw = Spannable.Factory.getInstance().newSpannable(wkTextView.getText());
						URLSpan span = new URLSpan(wkAttachment.getFileInfo());
						raw.setSpan(span, 0, wkTextView.getText().length(), raw.getSpanFlags(span));
						wkTextView.setText(raw, TextView.BufferType.SPANNABLE);
						wkTextView.setOnClickListener(new AttachmentClickListener(wkAttachment.getAttachmentId()));
					}
				}
			}
			if (attachmentIndex == 0) {
				wkTextView = (TextView)activity.findViewById(R.id.gw_topic_view_list_attach1);
				wkTextView.setVisibility(View.VISIBLE);
				wkTextView.setText(getText(R.string.gw_topic_view_noattachment).toString());
			}
		}
		
		/**
		 * Used for pages after the first: fresh lists mean only this page's photos are queued,
		 * while rows already in the table stay.
		 */
		private void resetComments() {
			
			commentIds = null;
			commentImages = null;
			renderComments(topic.getComments());
		}
		
		@SuppressLint("CutPasteId")
		public void renderTopic() {
			
			if (null != topic) {

				if (topic.getTopicId().equals("")) {

					libCommon.showErrorPage(
							activity,
							libCommon.getResultCode(),
							"トピック",
							errorMessage);
					libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
				} else {
					// Setting the content view discards all earlier views, so every lookup and
					// binding below targets the new layout.
					activity.setContentView(R.layout.gw_topic_view);

					libCommon.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_gw_topic), topic.getDisplayTitle(), 0);

					View.OnClickListener onTabClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {

							// Both navigation bar handlers act only while reload is true, so
							// repeated taps during a load are ignored.
							if (reload) {
								reload = false;

								goHome();
							}
						}
					};

					View.OnClickListener onImageClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {

							if (reload) {
								reload = false;

								setPageNumber("1");
								clearFooter();
								loadTopic();
							}
						}
					};

					libCommon.setNaviListeners(activity, onTabClickListener, onImageClickListener);
					
					// Values passed in the intent win; the topic's own flags are used only when
					// the caller sent none.
					if (noComment == null) {
						noComment = topic.getNoComment();
					}
					if (anonymous == null) {
						anonymous = topic.getAnonymous();
					}
					
					bindBackButton();
					bindNewButton();
					bindCommitButton(topic.getTopicId(), noComment);
					bindAnonymousCommitButton(topic.getTopicId(), noComment, anonymous);
					bindNavigation();
					
					setTypeName(topic.getTypeName());
					setTitle(topic.getTitle());
					setProjectName(topic.getProjectName());
					setUpdatedBy(topic.getUpdatedBy());
					setUpdatedAt(topic.getUpdatedAt());
					renderBody(topic.getTopicBody());
					renderAttachments(topic.getAttachments());

					// Lists are reset before addMyImage, so the own image is first in the loader
					// queue, followed by the comment photos.
					commentIds = new ArrayList<String>();
					commentImages = new ArrayList<ImageView>();
					if (noComment.equals("true")) {
						LinearLayout commentLayout = (LinearLayout)activity.findViewById(R.id.gw_topic_view_comment_layout);
						commentLayout.setVisibility(View.GONE);
					} else {
						addMyImage();
						renderComments(topic.getComments());
						scrollView = (ScrollView)activity.findViewById(R.id.gw_topic_view_scroll);
					}
					// Opens the navigation gate now that the topic is fully shown.
					reload = true;
					
					ScrollView scrollView = (ScrollView)activity.findViewById(R.id.gw_topic_view_scroll);
					
					Animation animation;
					
					// Slides the new content in from the side opposite the fling's slide-out, then
					// clears the direction so later reloads do not animate.
					if (direction == 1) {
						animation = (AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
						scrollView.startAnimation(animation);
					} else if (direction == 2) {
						animation = (AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
						scrollView.startAnimation(animation);

					}
					direction = 0;
					
				}
			} else {
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						"トピック",
						errorMessage);
				libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
			}
		}

		/**
		 * Any earlier post still running is cancelled first, so only the newest post reports its
		 * result.
		 */
		public void postComment(String hiddenTopicId, String newCommentBody, String anonymousFlag) {
			
			if (null != commentTask) {
				commentTask.cancel(true);
			}
			commentTask = null;
			
			String postUrl = libCommon.buildUrl(activity.getText(R.string.url_gw_topic_register).toString());

			commentTask = new PostCommentTask(activity, postUrl);
			commentTask.execute(new String[]{hiddenTopicId, newCommentBody, anonymousFlag});
		}
		
		/**
		 * Cancels any earlier delete still running before starting a new one.
		 */
		public void deleteComment(String hiddenTopicId, String commentId) {
			
			if (null != deleteTask) {
				deleteTask.cancel(true);
			}
			deleteTask = null;
			
			String deleteUrl = libCommon.buildUrl(activity.getText(R.string.url_gw_topic_delete).toString());

			deleteTask = new DeleteCommentTask(activity, deleteUrl);
			deleteTask.execute(new String[]{hiddenTopicId, commentId});
		}

		/**
		 * Builds one line per entry from its NAME and LIMIT values, joined by newlines, and shows
		 * them all in one short toast.
		 */
		public void showLimitError(List<Map<String, String>> mapList) {

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < mapList.size(); i++) {

				if (sb.length() != 0) {
					sb.append("\n");
				}

				sb.append(String.format("%sを%s文字以内で入力してください。",
										mapList.get(i).get("NAME"),
										mapList.get(i).get("LIMIT")));
			}

			Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
		}

		public Activity getActivity() {

			return activity;
		}

		public TopicDetail getTopic() {

			return topic;
		}

		public GwTopicView getTopicView() {

			return GwTopicView.this;
		}

		private class CommitListener implements View.OnClickListener {

			private String topicId = "";
			private EditText commentInput = null;
			private String anonymousFlag = "";
			
			public CommitListener(String hiddenTopicId,EditText editComment, String anonymous) {

				topicId = hiddenTopicId;
				commentInput = editComment;
				anonymousFlag = anonymous;
			}
			
			/**
			 * Rejects an empty body or one longer than the topic's limit. With a limit of 1000, a
			 * 1001-character body shows the limit toast and nothing is posted.
			 */
			@Override
			public void onClick(View v) {

				String body = commentInput.getText().toString();
				int maxLength = topic.getLimit();
				
				if (body.length() == 0 || body.length() > maxLength) {
					List<Map<String, String>> errors = new ArrayList<Map<String, String>>();
					Map<String, String> map = new HashMap<String, String>();
					map.put("NAME", "メッセージ");
					map.put("LIMIT", String.valueOf(maxLength));
					errors.add(map);
					showLimitError(errors);
					return;
				}
				
				postComment(topicId, body, anonymousFlag);
			}
			
		}
		
		public class CommentTag {
			private String commentId;
			private String body;

			public CommentTag(String id, String value) {

				commentId = id;
				body = value;
			}
			
			public String getCommentId() {

				return commentId;
			}
			
			public String getBody() {

				return body;
			}
		}

		/**
		 * Remembers the neighbour's id and the two flags found by bindNavigation, and hands them
		 * to openTopic, which acts only while reload is true.
		 */
		private class NavigateListener implements View.OnClickListener {
			
			private String topicId = "";
			private String topicTitle = "";
			private String typeName = "";
			
			public NavigateListener(String id, String title, String typeNm) {

				topicId = id;
				topicTitle = title;
				typeName = typeNm;
			}

			@Override
			public void onClick(View v) {
				
				openTopic(topicId, topicTitle, typeName);
			}
			
		}

		private class NextPageListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				
				int page = Integer.parseInt(getPageNumber()) + 1;
				setPageNumber(String.valueOf(page));
				loadTopic();

			}
			
		}
	}
	
}
