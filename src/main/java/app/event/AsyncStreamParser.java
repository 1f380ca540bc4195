/*
 * Turns a server response into a StatusResult that holds a mapped result code and the decoded
 * result/message text, then disconnects the page handler.
 */
package app.event;

import android.app.Activity;

import java.io.InputStream;

import page.PageInfo;
import app.xml.StreamParser;
import app.form.LoginSession;
import app.form.XmlParser;

public class AsyncStreamParser implements StatusStreamParser {

    public LoginSession comIns;
    public PageInfo sessionHandler;
    public Activity activity;

    public AsyncStreamParser(LoginSession comIns,PageInfo mHandler,Activity mContext) {
        this.comIns = comIns;
        this.sessionHandler = mHandler;
        this.activity = mContext;
    }

    @Override
    public StatusResult parse(InputStream response, StreamParser mainParser) {
        StatusResult result = new StatusResult();
        int code = -1;
        if (response != null) {
            // The code comes from the session's stored result code, mapped with the activity; the
            // stream supplies only the message text.
            code = comIns.mapResultCode(activity,comIns.getResultCode());
            XmlParser parser = new XmlParser();
            result.setMessage(comIns.urlDecode(parser.parseText(response, "UTF-8","result","message")));
        }

        // This runs even when response is null, and in that case the result keeps code -1 and gets
        // no message.
        sessionHandler.disconnect();

        result.setCode(code);
        return result;
  }
}
