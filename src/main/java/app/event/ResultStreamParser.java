/*
 * Reads a server response into a StatusResult and closes the stream when it is done. The mapped
 * result code decides whether only a result message is read or whether the whole body goes to the
 * supplied response parser.
 */
package app.event;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

import page.PageInfo;
import app.xml.StreamParser;
import app.form.LoginSession;
import app.form.XmlParser;

public class ResultStreamParser implements StatusStreamParser {

    public LoginSession comIns;
    public Activity activity;

    public ResultStreamParser(LoginSession comIns, PageInfo mHandler, Activity mContext) {
        this.comIns = comIns;
        this.activity = mContext;
    }

    @Override
    public StatusResult parse(InputStream response, StreamParser mainParser) {
        StatusResult result = new StatusResult();
        if (response != null) {
            // The code is mapped from the session's own result code; the stream is not read to get
            // it.
            int status_code = comIns.mapResultCode(activity,comIns.getResultCode());
            String message = "";
            // Codes 2 and 7 answer with a result message; any other code hands the body to the response parser
            if (!(status_code == 2 || status_code == 7)) {
                // If the given parser fails, the code becomes -1. For example, a mapped code of 0
                // with an unparsable body ends as -1 with an empty message.
                if (!mainParser.parse(comIns,response)) {
                    status_code = -1;
                }
            } else {
                XmlParser parser = new XmlParser();
                String key = "result";
                String child = "message";
                message = comIns.urlDecode(parser.parseText(response,"UTF-8",key,child));
            }
            try {
                // A failure to close is only logged, and the code and message already read are
                // still returned.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.setCode(status_code);
            result.setMessage(message);
        } else {
            // A null stream gives code -1 and no message is set.
            result.setCode(-1);
        }
        return result;
    }
}
