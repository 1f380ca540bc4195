/*
 * Dispatches an API status result by its integer code, with the same branches as the other status
 * handlers, except in two places. For code 2 it marks the activity result RESULT_OK before opening
 * the error page. For any unmatched code it shows the message as a toast and passes the stored
 * error code to finishWithOk. Codes -1 and 8 show fixed error texts, 4 and 7 clear the session and
 * record a logout message, and 10 shows a one-button dialog.
 */
package app.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.form.LoginSession;
import jp.ne.lanretix.ks.android.R;
import page.PageInfo;

/**
 * APIの実行結果を処理します.
 * Apiの実行結果のステータス別に処理を振り分けます.
 */
public class OkResultErrorHandler implements ResultCallback {

    //The session instance.
	public LoginSession service;

    //The current activity instance.
    public Activity activity;

    //The decorated activity instance.
    public ActivityListener callback;

    //The error code given while initializing
    public int errorCode;
    
    /**
     * The constructor.
     * @param session The session instance.
     * @param res Not in use.
     * @param activity The activity instance.
     * @param errorCode The error code.
     */
    public OkResultErrorHandler(LoginSession session, PageInfo res, Activity activity, int errorCode) {
         this.service = session;
         this.activity = activity;
         // The cast throws ClassCastException at construction unless the activity implements
         // ActivityListener.
         this.callback = (ActivityListener)activity;
         this.errorCode = errorCode;
    }

    @Override
    public void onResult(StatusResult result) {
        int code = result.getCode();
        String message = result.getMessage();
        // Only the listed codes get special handling. For example, a code of 0 goes to the
        // toast-and-finishWithOk default.
        switch(code) {
            case -1 : 
                // The result's message is not used here; the fixed emsg_1001 text appears under
                // the emsg_0000 title.
                service.showErrorPage(activity , service.getResultCode() , activity.getText(R.string.emsg_0000).toString() , activity.getText(R.string.emsg_1001).toString());
                break;
            case 2 : 
               // The result is set before the error page is shown, so the activity's caller
               // receives RESULT_OK even on this error path.
               activity.setResult(Activity.RESULT_OK);
               service.showErrorPage(activity, service.getResultCode() , activity.getText(R.string.emsg_0000).toString() , message);
               break;
            case 4 : 
               //メッセージを上書き
               message = activity.getText(R.string.emsg_0002).toString();
               // message was just replaced by emsg_0002, so the server text never reaches the
               // logout step for code 4.
               showError(message);
               break;
            case 8 : 
               // Uses the fixed emsg_1000 text and ignores the result's message.
               service.showErrorPage(activity , service.getResultCode() , activity.getText(R.string.emsg_0000).toString() , activity.getText(R.string.emsg_1000).toString());
               break;
           case 10 : 
                //エラーダイアログ表示
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                builder1.setTitle(activity.getText(R.string.emsg_0000).toString());
                builder1.setMessage(message);
                // The no-op listener means OK only closes the dialog; no result is set and the
                // session is kept.
                builder1.setPositiveButton(R.string.common_ok,
                  (dialog, which) -> ignoreDialogClick(dialog, which));
                AlertDialog dialog = builder1.create();
                dialog.show();
                break;
            case 7 : 
                //明示的なエラー表示
                showError(message);
                break;
            default : 
                //メッセージ表示
               Toast.makeText(activity , message , Toast.LENGTH_SHORT).show();
               // The constructor's errorCode is passed, not the result's code, so every unmatched
               // status sends the same value.
               callback.finishWithOk(errorCode);
       }
    }

    /**
     * セッションを消去してログアウト結果を設定します
     */
    public void showError(String message) {
        // The session is cleared before the logout result is recorded with the message.
        service.clearAllSessionData(activity);
        service.setLogoutResult(activity, service , message);
    }

    /**
     * A static no-op click handler for the dialog button; its arguments are unused.
     */
    public static void ignoreDialogClick(DialogInterface interface1, int which) {
    }


}
