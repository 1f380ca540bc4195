/*
 * Picks which StatusStreamParser to build for a ContentLoadTask.LoadMode, giving each one the
 * login session, page info and activity passed to the constructor.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;

import app.event.AsyncStreamParser;
import app.event.ResultStreamParser;
import app.event.StatusStreamParser;
import app.event.SyncStreamParser;
import app.form.LoginSession;
import page.PageInfo;

public class SimpleTaskFactory {

    public LoginSession commonData;
    public PageInfo session;
    public Activity activity;

    public SimpleTaskFactory(LoginSession data, PageInfo pageInfo, Activity activity) {
        commonData = data;
        session = pageInfo;
        this.activity = activity;
    }

    public StatusStreamParser createTask(ContentLoadTask.LoadMode type) {
        StatusStreamParser task;

        // REGISTER maps to AsyncStreamParser, DELETE maps to SyncStreamParser, and every other
        // mode falls to ResultStreamParser. A null mode throws NullPointerException at the switch,
        // before any branch is chosen.
        switch (type) {
            case REGISTER:
                task = new AsyncStreamParser(commonData, session, activity);
                break;
            case DELETE:
                task = new SyncStreamParser(commonData, session, activity);
                break;
            default:
                task = new ResultStreamParser(commonData, session, activity);
        }

        return task;
    }

}
