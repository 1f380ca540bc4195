/*
 * Chooses a ResultCallback handler for a ContentLoadTask.LoadMode, passing along the login
 * session, page info, activity and the action code set at construction.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;

import app.event.AlertErrorHandler;
import app.event.OkResultErrorHandler;
import app.event.ResultCallback;
import app.event.ResultCodeErrorHandler;
import app.form.LoginSession;
import page.PageInfo;

public class TaskFactory {

    public LoginSession commonData;
    public PageInfo session;
    public Activity activity;
    /**
     * Handed unchanged to whichever handler createTask builds; since the field is public, changing
     * it affects only handlers created afterwards.
     */
    public int actionCode;

    public TaskFactory(LoginSession data, PageInfo pageInfo, Activity activity, int actionCode) {
        commonData = data;
        session = pageInfo;
        this.activity = activity;
        this.actionCode = actionCode;
    }

    public ResultCallback createTask(ContentLoadTask.LoadMode type) {
        ResultCallback task;

        // REGISTER yields OkResultErrorHandler, DELETE yields AlertErrorHandler, and any other
        // mode yields ResultCodeErrorHandler. A null mode throws NullPointerException at the
        // switch.
        switch (type) {
            case REGISTER:
                task = new OkResultErrorHandler(commonData, session, activity, actionCode);
                break;
            case DELETE:
                task = new AlertErrorHandler(commonData, session, activity, actionCode);
                break;
            default:
                task = new ResultCodeErrorHandler(commonData, session, activity, actionCode);
        }

        return task;
    }

}
