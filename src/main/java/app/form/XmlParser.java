/*
 * Pull-parses an XML stream to pick out text under a chosen element, and checks a numeric input
 * string. All three parse methods use one scan: pick the charset, walk events to an opening tag of
 * the target element, then walk inside it up to its closing tag, taking a listed child's text from
 * the event right after that child's start tag. They differ in what they keep: one array slot per
 * tag, a single string, or one map per element. Parse and I/O errors are swallowed, so each method
 * returns whatever it gathered before the failure.
 */
package app.form;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    /**
     * XMLの要素を取得する
     * 
     * @param is XMLの入力ストリーム
     * @param charSet 文字コード（空文字ならUTF-8）
     * @param parseTag 対象要素のタグ名 この終了タグで探索を終える
     * @param secondaryTags 取得したいタグ名
     * @return 取得した要素
     */
    public String[] parseArray(InputStream is, String charSet, String parseTag,
            String... secondaryTags) {

        // Slot i holds the text for secondaryTags[i]; a tag that is never found leaves its slot
        // null.
        int arraySize = 0;
        if (secondaryTags.length > 0) {
            arraySize = secondaryTags.length;
        }
        String[] result = new String[arraySize];

        // charSet must be non-null, since equals is called on it.
        boolean isDefaultCharSet = charSet.equals("");
        try {
            String parserCharSet = "";
            if (isDefaultCharSet) {
                parserCharSet = "UTF-8";
            } else {
                parserCharSet = charSet;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, parserCharSet);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Every occurrence of parseTag is scanned, so a later element's text overwrites an
                // earlier one in the same slot.
                if (eventType == XmlPullParser.START_TAG && parseTag.equals(parser.getName())) {
                    boolean isFinish = false;
                    while (eventType != XmlPullParser.END_DOCUMENT && !isFinish) {
                        eventType = parser.next();

                        if (eventType == XmlPullParser.END_TAG && parseTag.equals(parser.getName())) {
                            isFinish = true;
                        }

                        for (int i = 0; i < arraySize; i++) {
                            if (eventType == XmlPullParser.START_TAG
                                    && secondaryTags[i].equals(parser.getName())) {
                                // Advancing here consumes the child's text, so eventType becomes
                                // TEXT and no other slot can match the same event. Example: for
                                // <item><name>X</name></item> with parseTag "item" and tag "name",
                                // the start of name is followed by TEXT "X", which is stored in
                                // result[0], and the closing item tag then ends the inner loop.
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    result[i] = parser.getText();
                                }
                            }
                        }
                    }
                }
                // This also steps past the closing tag that ended the inner loop.
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {

        }
        return result;
    }

    /**
     * elementNameタグ内のtagNameタグのテキストを返す（該当がなければ空文字）
     */
    public String parseText(InputStream is, String charSet, String elementName, String tagName) {

        // Stays empty when no matching tag with text is found.
        String result = "";

        boolean isDefaultCharSet = charSet.equals("");

        try {
            String parserCharSet;
            if (isDefaultCharSet) {
                parserCharSet = "UTF-8";
            } else {
                parserCharSet = charSet;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, parserCharSet);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && elementName.equals(parser.getName())) {
                    boolean isFinish = false;
                    while (eventType != XmlPullParser.END_DOCUMENT && !isFinish) {
                        eventType = parser.next();

                        if (eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) {
                            isFinish = true;
                        }

                        // Only text directly after the start tag counts, so an empty child or one
                        // that begins with a nested tag yields nothing, and the last match in the
                        // document wins.
                        if (eventType == XmlPullParser.START_TAG
                                && tagName.equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                result = parser.getText();
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {

        }

        return result;
    }

    /**
     * elementNameタグごとに、その中の要素をHashMapにして返す
     * 
     * @param is 入力ストリーム
     * @param charSet 文字コード（空文字ならUTF-8）
     * @param elementName HashMapにしたい要素のタグ名
     * @param tagNames 要素内のタグ名
     * 
     * @return タグ名をキーとするHashMap
     */
    public ArrayList<HashMap<String, String>> parseElements(InputStream is, String charSet,
            String elementName, String... tagNames) {

        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        boolean isDefaultCharSet = charSet.equals("");

        try {
            String parserCharSet;
            if (isDefaultCharSet) {
                parserCharSet = "UTF-8";
            } else {
                parserCharSet = charSet;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, parserCharSet);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && elementName.equals(parser.getName())) {
                    // A fresh map for each element keeps each record's values apart; a child tag
                    // repeated inside one element overwrites its earlier value.
                    HashMap<String, String> item = new HashMap<String, String>();
                    boolean isFinish = false;
                    while (eventType != XmlPullParser.END_DOCUMENT && !isFinish) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) {
                            isFinish = true;
                            // break leaves at once, so the closing tag is not tested against
                            // tagNames.
                            break;
                        }
                        for (String s : tagNames) {
                            if (eventType == XmlPullParser.START_TAG && s.equals(parser.getName())) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    item.put(s, parser.getText());
                                }
                            }
                        }
                    }
                    // An element in which none of the requested tags carried text is dropped
                    // rather than added as an empty map.
                    if (item.size() > 0) {
                        result.add(item);
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {

        }

        return result;
    }

    /**
     * 半角数字チェック 入力値から+,-,カンマを除いた結果が空（入力ありの場合）または"."ならエラーテキスト それ以外は空文字
     * 
     * @param label ラベル
     * @param text 入力値
     * @param cookie 未使用
     * @return エラー文字列
     */
    public static String formatHalfWidthError(String label, String text, String cookie) {
        StringBuilder buffer = new StringBuilder();

        // Only '+', '-' and ',' are removed; digits and every other character stay.
        String removeNum = text.replaceAll("[\\+\\-,]", "");
        // Example: "+-" strips to "" and fails here, "-." strips to "." and fails below, and
        // "1,000" strips to "1000" and returns an empty string. The two checks can't both hold, so
        // the message appears at most once.
        if (text.length() > 0 && removeNum.length() == 0) {
            buffer.append(label);
            buffer.append("は半角数字を入力して下さい。");
        }

        if (removeNum.equals(".")) {
            buffer.append(label);
            buffer.append("は半角数字を入力して下さい。");
        }

        return buffer.toString();
    }


}
