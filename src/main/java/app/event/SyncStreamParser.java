/*
 * Builds a StatusResult from the session's mapped result code and the URL-decoded text of the
 * result/message element, then disconnects the page handler.
 */
package app.event;

import android.app.Activity;

import java.io.InputStream;

import page.PageInfo;
import app.xml.StreamParser;
import app.form.LoginSession;
import app.form.XmlParser;

public class SyncStreamParser implements StatusStreamParser {

    public LoginSession comIns;
    public PageInfo sessionHandler;
    public Activity activity;

    public SyncStreamParser(LoginSession comIns,PageInfo mHandler,Activity mContext) {
        this.comIns = comIns;
        this.sessionHandler = mHandler;
        this.activity = mContext;
    }

    @Override
    public StatusResult parse(InputStream response,StreamParser mainParser) {
        StatusResult result = new StatusResult();
        int code = -1;
        if (response != null) {
            // A null response skips both the code mapping and the parsing, which leaves code -1
            // and no message.
            code = comIns.mapResultCode(activity,comIns.getResultCode());
            XmlParser parser = new XmlParser();
            String key = "result";
            String child = "message";
            result.setMessage(comIns.urlDecode(parser.parseText(response, "UTF-8",key,child)));
        }
        // The handler is disconnected on both paths, after the stream has been read.
        sessionHandler.disconnect();

        result.setCode(code);
        return result;
    }
}
