/*
 * Shows one bulletin with its title, folder, author, date, body, up to five attachments and a
 * paged comment list, and lets the user post, quote and delete comments or move to neighbouring
 * bulletins. The activity owns a BulletinPresenter that issues every request through a
 * ContentLoadTask and keeps the shared state: the BulletinDetail being filled, the comment page as
 * a string, the "next comments" footer view and the user-image lists. Results come back through
 * the activity's callbacks (onErrorCode, finishWithOk, finishWithError), which call renderLayout
 * for page "1" or append more comment rows for later pages. Neighbours come from the "BulletinIds"
 * intent extra and can be reached through the prev/next controls or a horizontal fling, which
 * records a slideDirection that renderLayout turns into a slide-in animation.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.constraintlayout.widget.ConstraintLayout;

import app.event.ActivityListener;
import app.form.ImageLoader;
import app.form.LoginSession;
import popup.PopupHelper;
import app.xml.BulletinDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own gesture listener, so flings over the whole screen can switch bulletins, and as
 * the listener whose callbacks turn finished requests into screen updates.
 */
public class GwBulletinView extends BaseViewActivity implements GestureDetector.OnGestureListener, ActivityListener {
    public BulletinPresenter presenter = null;
    public GestureDetector gestureDetector = null;
    // 0: none, 1: moving to the previous bulletin, 2: moving to the next bulletin
    public int slideDirection = 0;
    /**
     * Filled by bindPrevNextButtons; an empty string means there is no neighbour on that side, and
     * onFling then ignores swipes toward it.
     */
    public String prevBulletinId = "";
    public String nextBulletinId = "";
    /**
     * Holds the id chosen by onFling until the delayed timer task passes it to openBulletin.
     */
    public String targetBulletinId = "";

    /**
     * Used by both renderAttachments and rebuildComments, so bulletin and comment attachments open
     * the same way.
     */
    public final BaseViewActivity.AttachmentClickListener createAttachmentListener(String attachmentId) {
        return new BaseViewActivity.AttachmentClickListener(attachmentId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class left libCommon null, the method stops here and presenter and
        // gestureDetector both stay null.
        if (libCommon == null) {
            return;
        }

        Intent intent = getIntent();
        String bulletinId = intent.getStringExtra("BulletinId");
        ArrayList<String> bulletinIds = intent.getStringArrayListExtra("BulletinIds");

        // The presenter is created only once; its constructor also sets a default RESULT_CANCELED
        // result carrying the session.
        if (this.presenter == null) {
            this.presenter = new BulletinPresenter(this, this, bulletinId, bulletinIds);
        }
        this.gestureDetector = new GestureDetector(this, this);

        // The page is set to "1" before loading so the first response goes through renderLayout
        // and builds the full screen.
        presenter.setPage("1");
        presenter.loadDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Logout overwrites the saved SSO cookie and domain with empty strings, then calls
            // showErrorMessage with an empty message.
            case R.id.menu_logout:
                if (this.presenter != null) {
                    libCommon.saveSsoCookie(this, "");
                    libCommon.saveSsoDomain(this, "");
                    showErrorMessage("");
                }
                break;
            case R.id.menu_reload:
                if (this.presenter != null) {
                    // The footer reference is dropped because renderLayout replaces the whole
                    // content view; with footerView null, comment rows are appended to the end of
                    // the new table and a fresh footer is created when needed.
                    this.presenter.setPage("1");
                    this.presenter.clearFooter();
                    this.presenter.loadDetail();
                }
                break;
        }
        return true;
    }

    @Override
    public void onAttachmentOpened() { }

    @Override
    public boolean canDownload(String url) {
        return true;
    }

    // ActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        String error = "";
        boolean flag = false;

        if (i != null) {
            LoginSession sessionExtra = (LoginSession) i.getSerializableExtra("LibCommon");
            if (sessionExtra != null) {
                libCommon = sessionExtra;
            }
            if (i.getCharSequenceExtra("ErrorMsg") != null) {
                error = i.getCharSequenceExtra("ErrorMsg").toString();
            }
            flag = i.getBooleanExtra("LogoutFlag", false);
        }

        if (this.presenter != null) {
            if (flag) {
                showErrorMessage(error);
            }
        }
        if (resultCode == 9) {
            Intent data = new Intent();
            data.putExtra("LibCommon", libCommon);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LogoutFlag", false);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is moved to the root layout and the soft keyboard is hidden each time focus
        // changes, so the comment box does not open the keyboard on its own.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ViewGroup layout = (ConstraintLayout) findViewById(R.id.main_layout);
        if (layout != null) {
            layout.requestFocus();
            imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        }
    }

    @Override
    public void finishWithOk(int requestType) {
        if (this.presenter == null) return;

        this.presenter.setPage("1");
        this.presenter.clearFooter();
        this.presenter.loadDetail();

        Intent data = new Intent();
        data.putExtra("LogoutFlag", false);
        data.putExtra("ErrorMsg", "");
        data.putExtra("LibCommon", libCommon);
        setResult(RESULT_OK, data);
    }

    @Override
    public void finishWithError(int requestType) {
        if (this.presenter == null) return;

        this.presenter.setPage("1");
        this.presenter.clearFooter();
        this.presenter.loadDetail();

        Intent data = new Intent();
        data.putExtra("LogoutFlag", false);
        data.putExtra("ErrorMsg", "");
        data.putExtra("LibCommon", libCommon);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onErrorCode(int requestType) {
        if (this.presenter == null) return;

        if (this.presenter.getPage().equals("1")) {
            this.presenter.renderLayout();
        } else {
            this.presenter.resetComments();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancels any running request before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.presenter.cancelTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        return this.onTouchEvent(event);
    }

    // GestureDetector
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a horizontal travel of 400 px or more in raw screen coordinates counts as a fling.
        // For example, a 250 px move gives a distance of 250 and is ignored, while -450 passes.
        float distance = e2.getRawX() - e1.getRawX();
        if ((distance > -400) && (distance < 400)) {
            return false;
        }

        Animation anim;
        // A positive velocityX is a rightward swipe and goes to the previous bulletin;
        // slideDirection 1 later makes renderLayout slide the new content in from the left.
        if (velocityX > 0) {
            if (this.prevBulletinId.equals("")) {
                return false;
            }
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            this.targetBulletinId = this.prevBulletinId;
            this.slideDirection = 1;

        } else {
            // A leftward swipe goes to the next bulletin, and slideDirection 2 makes the new
            // content slide in from the right.
            if (this.nextBulletinId.equals("")) {
                return false;
            }
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            this.targetBulletinId = this.nextBulletinId;
            this.slideDirection = 2;
        }
        // Keeps the scroll view in its slid-out position until renderLayout replaces the content.
        anim.setFillAfter(true);

        ScrollView scroll = (ScrollView) findViewById(R.id.gw_bulletin_view_scroll);
        scroll.startAnimation(anim);

        // The 300 ms delay lets the slide-out play first. The timer fires on its own thread, so
        // the Handler, built while onFling runs on the main thread, posts openBulletin back there
        // because it touches views; cancel stops the timer after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public Handler handler = new Handler();

            @Override
            public void run() {
                handler.post(() -> openTargetBulletin());
                timer.cancel();
            }

            private void openTargetBulletin() {
                presenter.openBulletin(targetBulletinId);
            }
        }, 300);

        // Returns false whether or not a switch was started.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Holds all loading and rendering logic for the screen. It reaches the activity through
     * activityRef and the slide and neighbour fields through view, and it keeps the current
     * detail, page and footer between requests.
     */
    public static class BulletinPresenter {
        public WeakReference<Activity> activityRef;
        public GwBulletinView view;
        public ContentLoadTask apiTask;
        public String bulletinId;
        public List<String> bulletinIds;
        /**
         * loadDetail replaces this with an empty instance that the task fills; every render and
         * bind method reads from the current instance.
         */
        public BulletinDetail detail = new BulletinDetail();
        /**
         * Pairs with commentImageViews by index: entry i is a user id whose picture goes into view
         * i, and both lists are passed to the ImageLoader.
         */
        public List<String> commentImageUrls;
        public List<ImageView> commentImageViews;
        public ScrollView scrollView = null;
        /**
         * The comment page number as a string; NextPageClickListener parses and increments it.
         */
        public String page = "";
        /**
         * The "next comments" row currently in the comment table, or null when none has been added
         * since the last reset.
         */
        public View footerView = null;
        public ImageLoader imageLoader = null;

        public BulletinPresenter(Activity activity, GwBulletinView view, String bulletinId, List<String> bulletinIds) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.view = view;
            this.bulletinId = bulletinId;
            this.bulletinIds = bulletinIds;

            // Sets a cancelled result that still carries the session, so the caller receives the
            // session even if the user leaves with the back key.
            Intent data = new Intent();
            data.putExtra("LogoutFlag", false);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LibCommon", libCommon);
            this.activityRef.get().setResult(RESULT_CANCELED, data);
        }

        /**
         * Every request method calls this first, so the presenter keeps a reference to one task at
         * most.
         */
        public final void cancelTask() {
            if (this.apiTask != null) {
                this.apiTask.cancel(true);
            }
            this.apiTask = null;
        }

        /**
         * The prev/next controls are disabled so a second tap cannot start another switch during
         * the load; renderLayout inflates fresh controls afterwards.
         */
        public final void openBulletin(String bulletinId) {
            setNavEnabled(false);
            this.bulletinId = bulletinId;
            this.page = "1";
            this.footerView = null;
            loadDetail();
        }

        public final void loadDetail() {
            cancelTask();

            // A non-zero isLoggedOut result stops the load before any request is made.
            if (libCommon.isLoggedOut(this.activityRef.get()) != 0) {
                this.view.showErrorMessage("");
                return;
            }

            // A new BulletinDetail is handed to the task, so the detail of the previous page or
            // bulletin is not mixed with the response.
            this.detail = new BulletinDetail();

            String url = libCommon.buildUrl(this.activityRef.get().getText(R.string.url_gw_bulletin_detail).toString());
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("bulletin_id", this.bulletinId);
            params.put("page", getPage());

            String msg = this.activityRef.get().getText(R.string.msg_nowloading).toString();
            this.apiTask = new ContentLoadTask(libCommon, cache, activityRef.get(), this.detail, url, params, ContentLoadTask.LoadMode.REFERENCE, msg, 0);
            this.apiTask.execute(new String[0]);
        }

        /**
         * Clears both image lists so only the comments of the newly loaded page are appended and
         * sent to the image loader; footerView is kept, so the new rows go above the existing
         * footer.
         */
        public final void resetComments() {
            this.commentImageUrls = null;
            this.commentImageViews = null;
            rebuildComments();
        }

        /**
         * Sends the comment in REGISTER mode; the task writes into the current detail instance
         * rather than a new one.
         */
        public final void submitComment(String bulletinId, String comment) {
            cancelTask();

            String url = libCommon.buildUrl(this.activityRef.get().getText(R.string.url_gw_bulletin_register).toString());
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("bulletin_id", bulletinId);
            params.put("comment", comment);

            String msg = this.activityRef.get().getText(R.string.msg_nowwriting).toString();
            this.apiTask = new ContentLoadTask(libCommon, cache, activityRef.get(), this.detail, url, params, ContentLoadTask.LoadMode.REGISTER, msg, 0);
            this.apiTask.execute(new String[0]);
        }

        /**
         * Sends the delete in DELETE mode with the bulletin and comment ids; it is reached only
         * through the confirmation dialog.
         */
        public final void deleteComment(String bulletinId, String commentId) {
            cancelTask();

            String url = libCommon.buildUrl(this.activityRef.get().getText(R.string.url_gw_bulletin_delete).toString());
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("bulletin_id", bulletinId);
            params.put("comment_id", commentId);

            String msg = this.activityRef.get().getText(R.string.msg_nowact).toString();
            this.apiTask = new ContentLoadTask(libCommon, cache, activityRef.get(), this.detail, url, params, ContentLoadTask.LoadMode.DELETE, msg, 0);
            this.apiTask.execute(new String[0]);
        }

        public final void bindBackButton() {
            ((Button) this.activityRef.get().findViewById(R.id.button_back)).setOnClickListener(v -> goBack(v));
        }

        private void goBack(View v) {
            activityRef.get().finish();
        }

        /**
         * Hides the commit button when the detail does not allow comments. Otherwise it looks up
         * the comment EditText once and captures it in the click handler.
         */
        public final void bindCommitButton() {
            Button btn = (Button) this.activityRef.get().findViewById(R.id.button_commit);
            if (this.detail.isNoComment()) {
                btn.setVisibility(View.GONE);
                return;
            }

            btn.setVisibility(View.VISIBLE);
            final EditText myComment = (EditText) ((LinearLayout) this.activityRef.get().findViewById(R.id.gw_bulletin_view_my_comment)).findViewById(R.id.common_my_comment_edit);

            btn.setOnClickListener(v -> submitMyComment(myComment, v));
        }

        /**
         * Accepts only a length from 1 to the limit, inclusive. With a limit of 200, an empty text
         * or 201 characters shows a toast built with the limit, while exactly 200 is sent. The
         * bulletin id comes from the loaded detail.
         */
        private void submitMyComment(EditText myComment, View v) {
            String comment = myComment.getText().toString();
            int limit = this.detail.getLimit();
            if (comment.length() == 0 || comment.length() > limit) {
                String msg = String.format("コメントを%s文字以内で入力してください。", String.valueOf(limit));
                Toast.makeText(this.activityRef.get(), msg, Toast.LENGTH_SHORT).show();
                return;
            }
            submitComment(this.detail.getBulletinId(), comment);
        }

        /**
         * An empty bulletin id hides the member-list button.
         */
        public final void bindMemberListButton(String bulletinId) {
            Button btn = (Button) this.activityRef.get().findViewById(R.id.button_member_list);
            if (bulletinId.equals("")) {
                btn.setVisibility(View.GONE);
                return;
            }

            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(v -> openMemberList(bulletinId, v));
        }

        private void openMemberList(String bulletinId, View v) {
            Intent i = new Intent(activityRef.get(), GwBulletinMemberList.class);
            i.putExtra("BulletinId", bulletinId);
            // Opens the member list with request code 0; its result comes back through
            // onActivityResult.
            libCommon.startActivityForResultChecked(activityRef.get(), i, 0, true);
        }

        /**
         * Walks the id list once, skipping empty entries. prevId tracks the last non-empty id seen
         * before the match, and the first different id after the match becomes the next one. For
         * example, with [A, "", B, C] and current id B, prev is A and next is C; if B is not in
         * the list, both stay empty.
         */
        public final void bindPrevNextButtons(String bulletinId) {
            view.prevBulletinId = "";
            view.nextBulletinId = "";

            if (this.bulletinIds == null) return;

            String prevId = "";
            boolean isFollow = false;

            int numIds = this.bulletinIds.size();
            for (int i = 0; i < numIds; i++) {
                String id = this.bulletinIds.get(i);
                if (id.equals("")) continue;

                if (id.equals(bulletinId)) {
                    view.prevBulletinId = prevId;
                    isFollow = true;
                } else {
                    if (isFollow) {
                        view.nextBulletinId = id;
                        break;
                    }
                    prevId = id;
                }
            }

            ImageView prevImage = (ImageView) this.activityRef.get().findViewById(R.id.common_prev_image);
            TextView prevText = (TextView) this.activityRef.get().findViewById(R.id.common_prev_text);
            // Missing neighbours are made INVISIBLE rather than GONE, so the layout keeps their
            // space.
            if (view.prevBulletinId.equals("")) {
                prevImage.setVisibility(View.INVISIBLE);
                prevText.setVisibility(View.INVISIBLE);
            } else {
                BulletinIdClickListener prevClickListener = new BulletinIdClickListener(view.prevBulletinId);
                prevImage.setOnClickListener(prevClickListener);
                prevText.setOnClickListener(prevClickListener);
            }

            ImageView nextImage = (ImageView) this.activityRef.get().findViewById(R.id.common_next_image);
            TextView nextText = (TextView) this.activityRef.get().findViewById(R.id.common_next_text);
            if (view.nextBulletinId.equals("")) {
                nextImage.setVisibility(View.INVISIBLE);
                nextText.setVisibility(View.INVISIBLE);
            } else {
                BulletinIdClickListener nextClickListener = new BulletinIdClickListener(view.nextBulletinId);
                nextImage.setOnClickListener(nextClickListener);
                nextText.setOnClickListener(nextClickListener);
            }
        }

        public final void bindQuoteButton(View commentView, String comment) {
            ((Button) commentView.findViewById(R.id.common_others_comment_quote)).setOnClickListener(v -> quoteComment(comment, v));
        }

        /**
         * Prefixes every line with ">", so "hi\nthere" becomes ">hi\n>there". It replaces any text
         * already in the box and moves focus there.
         */
        private void quoteComment(String comment, View v) {
            String quoted = ">" + comment.replace("\n", "\n>");
            EditText myComment = (EditText) ((LinearLayout) this.activityRef.get().findViewById(R.id.gw_bulletin_view_my_comment)).findViewById(R.id.common_my_comment_edit);
            myComment.setText(quoted);
            myComment.setFocusable(true);
            myComment.setFocusableInTouchMode(true);
            myComment.requestFocus();
        }

        /**
         * The remove button is hidden unless the server marked the comment as deletable; otherwise
         * a tap asks for confirmation first.
         */
        public final void bindRemoveButton(View commentView, boolean canDelete, String commentId) {
            Button btn = (Button) commentView.findViewById(R.id.common_others_comment_remove);
            if (!canDelete) {
                btn.setVisibility(View.GONE);
                return;
            }
            btn.setOnClickListener(v -> showDeleteConfirm(commentId, v));
        }

        private void showDeleteConfirm(String commentId, View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activityRef.get());
            builder.setTitle(this.activityRef.get().getText(R.string.common_confirm).toString());
            builder.setMessage(this.activityRef.get().getText(R.string.msg_confirm_delete).toString());
            builder.setPositiveButton(R.string.common_ok, (dialog, which) -> confirmDelete(commentId, dialog, which));
            builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> onNegativeClick(dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * The cancel button needs no action; the AlertDialog closes itself when it is pressed.
         */
        public static void onNegativeClick(DialogInterface dialog, int which) { }

        private void confirmDelete(String commentId, DialogInterface dialog, int which) {
            deleteComment(this.detail.getBulletinId(), commentId);
        }

        /**
         * Used as the navigation bar's reload action. It resets to page 1 and forgets the footer,
         * because the full re-render builds a new table.
         */
        private void reloadFirstPage(View v) {
            this.page = "1";
            this.footerView = null;
            loadDetail();
        }

        private void goHome(View v) {
            Intent i = new Intent(activityRef.get(), GwHome.class);
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing home screen in the task and closes
            // the screens above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            libCommon.startActivityForResultChecked(activityRef.get(), i, 0, true);
        }

        public final void renderLayout() {
            // The content view has to be set first, because every bind and render call below looks
            // up views in this new layout.
            this.activityRef.get().setContentView(R.layout.gw_bulletin_view);

            libCommon.setNaviContents(this.activityRef.get(), BitmapFactory.decodeResource(this.activityRef.get().getResources(), R.drawable.icon_gw_bulletin), this.detail.getDisplayTitle(), 0);
            libCommon.setNaviListeners(this.activityRef.get(), v -> goHome(v), v -> reloadFirstPage(v));

            bindBackButton();
            bindCommitButton();
            bindMemberListButton(this.detail.getBulletinId());
            bindPrevNextButtons(this.detail.getBulletinId());

            renderTitle(this.detail.getTitle());
            renderFolderName(this.detail.getFolderName());
            renderCreatedBy(this.detail.getCreatedBy());
            renderCreatedAt(this.detail.getCreatedAt());
            renderBody(this.detail.getBody());
            renderAttachments(this.detail.getAttachments());

            // The lists are recreated before bindMyComment so the poster's own picture, if any,
            // takes index 0 and loads in the same pass as the comment pictures.
            this.commentImageUrls = new ArrayList<>();
            this.commentImageViews = new ArrayList<>();

            bindMyComment();

            rebuildComments();

            ScrollView scroll = (ScrollView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_scroll);
            // The direction recorded by onFling picks the slide-in animation. It is reset to 0
            // afterwards so later reloads do not animate.
            if (view.slideDirection == 1) {
                scroll.startAnimation(AnimationUtils.loadAnimation(this.activityRef.get(), R.anim.slide_in_left));
            } else if (view.slideDirection == 2) {
                scroll.startAnimation(AnimationUtils.loadAnimation(this.activityRef.get(), R.anim.slide_in_right));
            }
            view.slideDirection = 0;
        }

        /**
         * Hides the comment box when comments are not allowed. Only this path stores scrollView,
         * so rebuildComments invalidates the scroll view only when the box is shown.
         */
        public final void bindMyComment() {
            LinearLayout myComment = (LinearLayout) this.activityRef.get().findViewById(R.id.gw_bulletin_view_my_comment);
            if (this.detail.isNoComment()) {
                myComment.setVisibility(View.GONE);
                return;
            }

            this.scrollView = (ScrollView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_scroll);

            ImageView imgView = (ImageView) myComment.findViewById(R.id.common_my_comment_img);
            // Falls back to the placeholder picture when there is no photo or the user id is
            // empty; otherwise the id is queued for the image loader.
            if (!this.detail.isHasPhoto() || this.detail.getUserId().equals("")) {
                imgView.setImageResource(R.drawable.member_noimage);
            } else {
                this.commentImageUrls.add(this.detail.getUserId());
                this.commentImageViews.add(imgView);
            }
        }

        /**
         * Appends one inflated row for each comment in the current detail. It fills in name,
         * formatted date, linkified body, quote and remove buttons and attachments, then starts
         * image loading and adds or removes the footer.
         */
        public final void rebuildComments() {
            TableLayout commentContainer = (TableLayout) this.activityRef.get().findViewById(R.id.gw_bulletin_view_comment);
            LayoutInflater inf = (LayoutInflater) this.activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The lists are null after resetComments and are recreated here.
            if (this.commentImageUrls == null) {
                this.commentImageUrls = new ArrayList<>();
            }
            if (this.commentImageViews == null) {
                this.commentImageViews = new ArrayList<>();
            }

            for (BulletinDetail.Comment comment : this.detail.getComments()) {
                View commentView = inf.inflate(R.layout.common_others_comment, commentContainer, false);

                ImageView newView = (ImageView) commentView.findViewById(R.id.common_others_comment_new_img);
                newView.setVisibility(View.GONE);

                ImageView imgView = (ImageView) commentView.findViewById(R.id.common_others_comment_img);
                if (comment.isHasPhoto() && !comment.getUserId().equals("")) {
                    this.commentImageUrls.add(comment.getUserId());
                    this.commentImageViews.add(imgView);
                } else {
                    imgView.setImageResource(R.drawable.member_noimage);
                }

                TextView textView = (TextView) commentView.findViewById(R.id.common_others_comment_name);
                textView.setText(comment.getUserName());
                textView = (TextView) commentView.findViewById(R.id.common_others_comment_date);
                // The date separators are inserted by libCommon.insertSeparators, the same
                // formatting used for the bulletin date.
                textView.setText(libCommon.insertSeparators(comment.getCreatedAt(), "/", "/", " ", ":", ":", ""));
                textView = (TextView) commentView.findViewById(R.id.common_others_comment_body);
                textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                PopupHelper popup = new PopupHelper(this.activityRef.get(), libCommon);
                popup.setText(comment.getBody());
                popup.applyTo(textView);

                bindQuoteButton(commentView, comment.getBody());
                bindRemoveButton(commentView, comment.isCanDelete(), comment.getCommentId());

                LinearLayout attachments = (LinearLayout) commentView.findViewById(R.id.common_others_comment_attachlist);
                int numAttachments = 0;
                for (BulletinDetail.Attachment attachment : comment.getAttachments()) {
                    numAttachments++;
                    // The counter is incremented before getChildAt, so attachments fill children
                    // 1, 2 and so on in order, and child 0 is left as inflated.
                    textView = (TextView) attachments.getChildAt(numAttachments);
                    textView.setText(attachment.getFileInfo());
                    textView.setVisibility(View.VISIBLE);
                    if (attachment.isCanOpen()) {
                        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(textView.getText());
                        URLSpan span = new URLSpan(attachment.getFileInfo());
                        // The span covers the whole text and uses the file info as its URL, which
                        // gives the link styling; the click listener set below handles opening.
                        spannableText.setSpan(span, 0, textView.getText().length(), spannableText.getSpanFlags(span));
                        textView.setText(spannableText, TextView.BufferType.SPANNABLE);
                        textView.setOnClickListener(view.createAttachmentListener(attachment.getAttachmentId()));
                    }
                }
                // A comment without attachments hides the whole attachment list.
                if (numAttachments == 0) {
                    attachments.setVisibility(View.GONE);
                }

                // keep the "next comments" footer as the last row
                if (this.footerView == null) {
                    commentContainer.addView(commentView);
                } else {
                    // When a footer exists, it is the last child, so inserting at childCount - 1
                    // keeps it below every comment row.
                    commentContainer.addView(commentView, commentContainer.getChildCount() - 1);
                }
            }

            // The loader is created on the first render and reused later with the new lists, so
            // each call loads only the pictures queued since the last reset.
            if (this.imageLoader == null) {
                String getUserImageUrl = libCommon.buildUrl(this.activityRef.get().getText(R.string.url_common_getuserimage).toString());
                Map<String, String> headers = libCommon.buildHeaders(this.activityRef.get());
                Map<String, String> params = libCommon.getVersionParams();
                this.imageLoader = new ImageLoader(this.commentImageUrls, this.commentImageViews, this.activityRef.get(), getUserImageUrl, headers, params);
            } else {
                this.imageLoader.setUrls(this.commentImageUrls);
                this.imageLoader.setImageViews(this.commentImageViews);
            }

            this.imageLoader.loadImages();

            // A footer is added only when more pages exist and none is present, and an existing
            // footer is removed once the last page has arrived.
            if (this.detail.isNextPage()) {
                if (this.footerView == null) {
                    commentContainer.addView(createFooter(commentContainer));
                }
            } else if (this.footerView != null) {
                commentContainer.removeView(this.footerView);
            }

            if (this.scrollView != null) {
                this.scrollView.invalidate();
            }
        }

        /**
         * Stores the new footer in footerView, which makes later rebuildComments calls insert rows
         * above it.
         */
        public final View createFooter(ViewGroup parent) {
            LayoutInflater inf = (LayoutInflater) this.activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inf.inflate(R.layout.common_footer, parent, false);

            Button btn = (Button) footerView.findViewById(R.id.btn_footer);
            btn.setText("次のコメント");
            btn.setOnClickListener(new NextPageClickListener());

            this.footerView = footerView;
            return footerView;
        }

        public final void renderTitle(String title) {
            ((TextView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_title)).setText(title);
        }

        public final void renderFolderName(String folderName) {
            ((TextView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_folder_name)).setText(folderName);
        }

        public final void renderCreatedBy(String createdBy) {
            ((TextView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_created_by)).setText(createdBy);
        }

        public final void renderCreatedAt(String createdAt) {
            ((TextView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_created_at)).setText(libCommon.insertSeparators(createdAt, "/", "/", " ", ":", ":", ""));
        }

        public final void renderBody(String body) {
            TextView bodyView = (TextView) this.activityRef.get().findViewById(R.id.gw_bulletin_view_body);
            bodyView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            PopupHelper popup = new PopupHelper(this.activityRef.get(), libCommon);
            popup.setText(body);
            popup.applyTo(bodyView);
        }

        /**
         * Five fixed slots. For slot i from 0 to 4, the first attachment whose getIndex() equals i
         * is shown there, so attachments with any other index are not shown. When no slot is
         * filled, the first slot shows the "nothing" text resource instead.
         */
        public final void renderAttachments(List<BulletinDetail.Attachment> attachments) {
            int[] attachIds = new int[]{
                    R.id.gw_bulletin_view_attach1,
                    R.id.gw_bulletin_view_attach2,
                    R.id.gw_bulletin_view_attach3,
                    R.id.gw_bulletin_view_attach4,
                    R.id.gw_bulletin_view_attach5
            };

            int numAttachments = 0;
            for (int i = 0; i < 5; i++) {
                TextView attachView = (TextView) this.activityRef.get().findViewById(attachIds[i]);
                BulletinDetail.Attachment attach = null;
                int size = attachments.size();
                for (int t = 0; t < size; t++) {
                    BulletinDetail.Attachment target = attachments.get(t);
                    if (target.getIndex() == i) {
                        attach = target;
                        break;
                    }
                }
                if (attach == null) {
                    attachView.setVisibility(View.GONE);
                } else {
                    numAttachments++;
                    attachView.setText(attach.getFileInfo());
                    if (attach.isCanOpen()) {
                        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(attachView.getText());
                        URLSpan span = new URLSpan(attach.getFileInfo());
                        spannableText.setSpan(span, 0, attachView.getText().length(), spannableText.getSpanFlags(span));
                        attachView.setText(spannableText, TextView.BufferType.SPANNABLE);
                        attachView.setOnClickListener(this.view.createAttachmentListener(attach.getAttachmentId()));
                    }
                }
            }

            if (numAttachments == 0) {
                TextView attachView = (TextView) this.activityRef.get().findViewById(attachIds[0]);
                attachView.setVisibility(View.VISIBLE);
                attachView.setText(this.activityRef.get().getText(R.string.gw_bulletin_nothing).toString());
            }
        }

        /**
         * Only forgets the reference; the view itself is not removed from its parent.
         */
        public final void clearFooter() { this.footerView = null; }
        /**
         * Acts on the controls of the current layout only; a later setContentView brings in new
         * controls in their default state.
         */
        public final void setNavEnabled(boolean enabled) {
            ImageView prevImage = (ImageView) this.activityRef.get().findViewById(R.id.common_prev_image);
            TextView prevText = (TextView) this.activityRef.get().findViewById(R.id.common_prev_text);
            ImageView nextImage = (ImageView) this.activityRef.get().findViewById(R.id.common_next_image);
            TextView nextText = (TextView) this.activityRef.get().findViewById(R.id.common_next_text);
            prevImage.setEnabled(enabled);
            prevText.setEnabled(enabled);
            nextImage.setEnabled(enabled);
            nextText.setEnabled(enabled);
        }
        public final void setPage(String page) { this.page = page; }
        public final String getPage() { return this.page; }

        /**
         * Increments the page and loads it, for example "2" to "3". A page other than "1" makes
         * onErrorCode append the comments instead of re-rendering the screen.
         */
        public class NextPageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int page = Integer.parseInt(getPage()) + 1;
                setPage(String.valueOf(page));
                loadDetail();
            }
        }

        /**
         * Takes the same path as a fling but does not set slideDirection, so the new bulletin
         * appears without the slide-in animation.
         */
        public class BulletinIdClickListener implements View.OnClickListener {
            public String bulletinId;

            public BulletinIdClickListener(String bulletinId) { this.bulletinId = bulletinId; }

            @Override
            public void onClick(View v) {
                openBulletin(this.bulletinId);
            }
        }
    }
}
