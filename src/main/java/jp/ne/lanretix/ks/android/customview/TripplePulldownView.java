/*
 * Shows three cascading choice buttons for one form item and keeps the item's value in step with
 * the chosen labels. init loads the three choice groups from the item, restores the chosen ids
 * from its stored value and wires each button to a list dialog. A choice at level 1 or 2 clears
 * the ids below it and starts an OptionFetchTask. That task requests the next level's options in
 * the background and, on success, replaces that level's list and calls refresh. refresh writes the
 * joined ids back into the form item and updates each button's enabled state and label, so init
 * must run before any method that touches the buttons or lists.
 */
package jp.ne.lanretix.ks.android.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.form.FormViewBuilder;
import app.form.FormViewBuilder.ChoiceItem;
import app.form.FormViewBuilder.FormItem;
import app.form.LoginSession;
import app.form.XmlParser;
import app.xml.OptionSelectParser;

import jp.ne.lanretix.ks.android.R;

import page.PageInfo;

public class TripplePulldownView extends LinearLayout {

    public Context context;
    /**
     * Label of the chosen item at each level, or an empty string when nothing is chosen; a lower
     * id is cleared whenever a higher one changes, and normalizeSelection joins the three into the
     * stored value.
     */
    public String firstId = "";
    public String secondId = "";
    public String thirdId = "";
    /**
     * Form item supplying the three choice groups, the default value, and the code and group type
     * sent with every option request; its value is rewritten on each refresh.
     */
    public FormItem selection;
    public List<ChoiceItem> primaryItems;      // 3層全選択肢のうち先頭の項目
    public List<ChoiceItem> secondaryItems;    // 〃 の2番目の項目
    public List<ChoiceItem> tertiaryItems;     // 〃 の3番目の項目
    /**
     * Session read from the host Activity's intent in init; used to build URLs, send requests, map
     * result codes and show error pages.
     */
    public LoginSession api;


    public TextView firstTitle;
    public TextView secondTitle;
    public TextView thirdTitle;
    public Button firstButton;
    public Button secondButton;
    public Button thirdButton;

    /**
     * Dialog click handler for one level; levels 1 to 3 pick which list the clicked index refers
     * to, and any other level does nothing.
     */
    public class OptionSelectListener implements DialogInterface.OnClickListener {
        public int level = 0;
        public OptionSelectListener(int level) {
            this.level = level;
        }
        /**
         * which indexes this level's list because the dialog entries are built from that same list
         * by getOptionLabelsFor. A new level-1 item clears both lower ids and requests level-2
         * options keyed by the new label; a new level-2 item clears the third id and requests
         * level-3 options. refresh runs at once with the old lower lists, and again when the fetch
         * succeeds.
         */
        public void onClick(DialogInterface dialog, int which) {

            switch (level) {
                case 1:
                    // 選択結果が無変化の場合は以降を実行しない
                    if (firstId.equals(primaryItems.get(which).getLabel())) return;
                    firstId = primaryItems.get(which).getLabel();
                    secondId = "";
                    thirdId = "";
                    // 2番目の選択肢をセットアップ
                    fetchOptions(2, firstId);
                    break;
                case 2:
                    // 選択結果が無変化の場合は以降を実行しない
                    if (secondId.equals(secondaryItems.get(which).getLabel())) return;
                    secondId = secondaryItems.get(which).getLabel();
                    thirdId = "";
                    // 3番目の選択肢をセットアップ
                    fetchOptions(3, secondId);
                    break;
                case 3:
                    // 選択結果が無変化の場合は以降を実行しない
                    if (thirdId.equals(tertiaryItems.get(which).getLabel())) return;
                    thirdId = tertiaryItems.get(which).getLabel();
                    break;
                default:
                    return;
            }

            refresh();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class OptionFetchTask extends AsyncTask<String, Integer, Integer> {
        // 下位の選択肢をサーバーから取得する

        public ProgressDialog loadingDialog = null;

        public Activity activity;
        public String url = "";
        public String errorMessage = "";
        public LoginSession api;
        public int target = 0;
        /**
         * Cleared by onCancelled so that a late onPostExecute leaves the view and the progress
         * dialog alone.
         */
        public boolean active = true;
        /**
         * Stays null unless the response took the normal branch of parseResponse; onPostExecute
         * uses this to tell a parsed option list from an error or no-data response.
         */
        public OptionSelectParser parser = null;

        public OptionFetchTask(Activity activity, String url, LoginSession api, int target) {
            this.activity = activity;
            this.url = url;
            this.api = api;
            this.target = target;
        }

        // プログレスバーの表示(最初に１度だけ呼ばれる)
        @Override
        public void onPreExecute() {
            // Shown on the UI thread before the request starts, and dismissed in onPostExecute or
            // onCancelled.
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(context.getText(R.string.msg_nowloading).toString());
            loadingDialog.show();
        }

        @Override
        public Integer doInBackground(String... param) {
            InputStream inStream = null;
            // リクエストパラメータを指定する
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("table_id", param[0]);
            params.put("item_id", param[1]);
            params.put("parent_option_value", param[2]);
            // リクエストを送信する
            PageInfo pageInfo = new PageInfo(0, 0, 0);
            inStream = api.fetchStreamWithRetry(activity, pageInfo, url, params, 3);
            int resultCode = parseResponse(inStream);
            pageInfo.disconnect();
            return resultCode;
        }

        // プログレスバーの後始末(最後に１度だけ呼ばれる)
        @Override
        public void onPostExecute(Integer result) {
            if (active) {
                if (parser == null) {
                    // 解析結果がない場合もエラー表示を行う
                    handleResult(result);
                } else if (parser.getItems() != null) {
                    if (handleResult(result)) {
                        switch (target) {
                            case 2:
                                TripplePulldownView.this.secondaryItems = parser.getItems();
                                break;
                            case 3:
                                TripplePulldownView.this.tertiaryItems = parser.getItems();
                                break;
                        }
                        refresh();
                    }
                }
                // The progress dialog is dismissed whether or not the result was used.
                if (loadingDialog != null) loadingDialog.dismiss();
            }
        }

        // レスポンスデータを解析する
        public final int parseResponse(InputStream inStream) {
            int resultCode = -1;

            resultCode = api.mapResultCode(activity, api.getResultCode());

            errorMessage = "";
            String log = "";
            if (inStream == null) {
                resultCode = -1;
                log = "通信エラー: ";
            } else {
                switch (resultCode) {
                    case 2 :
                    case 10:
                        // 有効データなし／パラメータ値エラー
                        XmlParser xmlParser = new XmlParser();
                        String[] tags = {"result", "message"};

                        // result要素のmessage要素を取り出す
                        String message = xmlParser.parseText(inStream, "UTF-8", tags[0], tags[1]);

                        errorMessage = api.urlDecode(message);
                        log = "有効データなし: " + errorMessage;
                        break;
                    case 7:
                        // メンテナンス中
                        xmlParser = new XmlParser();
                        String[] tag = {"result", "message"};
                        errorMessage = api.urlDecode(xmlParser.parseText(inStream, "UTF-8", tag[0], tag[1]));
                        log = "メンテナンス中: " + errorMessage;
                        break;
                    default:
                        // 正常処理
                        FormViewBuilder builder = new FormViewBuilder(activity);
                        parser = new OptionSelectParser(builder);
                        if (!parser.parse(api, inStream)) {
                            resultCode = -1;
                        }
                        log = "正常処理: ";
                        break;
                }
            }

            Log.d("TripplePulldownView", log);
            try {
                if (inStream != null) inStream.close();
            } catch (IOException e) {
            }
            return resultCode;
        }

        /**
         * Returns false after showing an error page for -1, 4, 7 and 8; 0, 2, 10 and any other
         * code return true with no message. Code 7 shows the server's own message taken in
         * parseResponse, while the others use fixed resource strings.
         */
        public final boolean handleResult(int resultCode) {
            switch (resultCode) {
                case 0:
                    break;
                case -1:
                    api.showErrorPage(
                            activity,
                            api.getResultCode(),
                            context.getText(R.string.emsg_0000).toString(),
                            context.getText(R.string.emsg_1001).toString()
                    );
                    return false;
                case 2:
                    // 有効データなし
                    break;
                case 4:
                    api.showErrorPage(
                            activity,
                            api.getResultCode(),
                            context.getText(R.string.emsg_0002).toString(),
                            context.getText(R.string.emsg_1000).toString()
                    );
                    return false;
                case 7:
                    api.showErrorPage(
                            activity,
                            api.getResultCode(),
                            errorMessage,
                            context.getText(R.string.emsg_1000).toString()
                    );
                    return false;
                case 8:
                    api.showErrorPage(
                            activity,
                            api.getResultCode(),
                            context.getText(R.string.emsg_0000).toString(),
                            context.getText(R.string.emsg_1000).toString()
                    );
                    return false;
                case 10:
                    // パラメータ値エラー ※有効データなしと同一処理でよい
                    break;
                default:
                    break;
            }
            return true;
        }

        // キャンセル処理(進捗を含む)
        @Override
        public void onCancelled() {
            active = false;
            if (loadingDialog != null) loadingDialog.dismiss();
        }
    }

    /**
     * Inflates the three-level layout into this view; the child view fields and the choice lists
     * stay null until init is called.
     */
    public TripplePulldownView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_tripplepulldown_view, this);
    }

    /**
     * Same as the one-argument constructor, also passing the layout attributes to LinearLayout.
     */
    public TripplePulldownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_tripplepulldown_view, this);
    }

    /**
     * Must be called once before use: the context must be an Activity whose intent carries the
     * session under LibCommon, and each of the three choice groups needs at least one item,
     * because the first item's value3 becomes that level's title. Default ids come from the item's
     * value2 before the button handlers are wired and the first refresh runs.
     */
    public void init(FormItem item) {
        api = (LoginSession)((Activity)context).getIntent().getSerializableExtra("LibCommon");

        firstTitle = (TextView) findViewById(R.id.tp_title_1);
        secondTitle = (TextView) findViewById(R.id.tp_title_2);
        thirdTitle = (TextView) findViewById(R.id.tp_title_3);
        firstButton = (Button) findViewById(R.id.tp_button_1);
        secondButton = (Button) findViewById(R.id.tp_button_2);
        thirdButton = (Button) findViewById(R.id.tp_button_3);

        selection = item;
        primaryItems = selection.getChoicesByGroup(0);
        secondaryItems = selection.getChoicesByGroup(1);
        tertiaryItems = selection.getChoicesByGroup(2);
        firstTitle.setText(primaryItems.get(0).getValue3());
        secondTitle.setText(secondaryItems.get(0).getValue3());
        thirdTitle.setText(tertiaryItems.get(0).getValue3());
        setDefaultIds(selection.getValue2());

        // 最上段ボタンのイベントハンドラ
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログのオブジェクトを作成
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = firstTitle.getText().toString();

                // Dialog entries are the descriptions of the current level-1 list, in list order,
                // so the clicked index maps straight back to primaryItems in OptionSelectListener.
                builder.setTitle(title.length() < 1 ? " " : title)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 何もせずに閉じる
                                        dialog.cancel();
                                    }

                                })
                        .setItems(
                                Arrays.asList(getOptionLabelsFor(1)).toArray(
                                        new String[primaryItems.size()]),
                                new OptionSelectListener(1)
                        )
                        .show();
            }
        });
        // 中段ボタンのイベントハンドラ
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログのオブジェクトを作成
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = secondTitle.getText().toString();

                // Same dialog as the first button, built from secondaryItems for level 2.
                builder.setTitle(title.length() < 1 ? " " : title)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 何もせずに閉じる
                                        dialog.cancel();
                                    }

                                })
                        .setItems(
                                Arrays.asList(getOptionLabelsFor(2)).toArray(
                                        new String[secondaryItems.size()]),
                                new OptionSelectListener(2)
                        )
                        .show();
            }
        });
        // 最後段ボタンのイベントハンドラ
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログのオブジェクトを作成
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = thirdTitle.getText().toString();

                // Same dialog as the first button, built from tertiaryItems for level 3.
                builder.setTitle(title.length() < 1 ? " " : title)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 何もせずに閉じる
                                        dialog.cancel();
                                    }

                                })
                        .setItems(
                                Arrays.asList(getOptionLabelsFor(3)).toArray(
                                        new String[tertiaryItems.size()]),
                                new OptionSelectListener(3)
                        )
                        .show();
            }
        });

        // 選択肢をセットアップ
        refresh();
    }

    /**
     * Clears all three ids, requests fresh level-2 and level-3 lists with an empty parent value,
     * and refreshes at once with the lists still held; the fetched lists replace them later.
     */
    public void reset() {
        this.firstId = "";
        this.secondId = "";
        this.thirdId = "";
        this.fetchOptions(2, this.secondId);
        this.fetchOptions(3, this.secondId);
        this.refresh();
    }

    /**
     * Builds the option-list URL from a resource through the session and starts a new task; the
     * request carries the form item's code, its group type and the parent label. The result
     * arrives later on the UI thread through onPostExecute.
     */
    public final void fetchOptions(int target, String id) {
        String urlServiceList = context.getText(R.string.url_sfa_common_getmultipleselectlist).toString();
        urlServiceList = api.buildUrl(urlServiceList);
        OptionFetchTask task = new OptionFetchTask(
                                        (Activity) context,
                                        urlServiceList,
                                        api,
                                        target);
        task.execute(selection.getCode(), selection.getGroupType(), id);
    }

    /**
     * True once a level-1 item is chosen, whether from the default value or from the dialog.
     */
    public boolean hasFirstSelection() {
        return this.firstId.length() > 0;
    }

    /**
     * Returns the form item's value2, the same field setDefaultIds splits in init.
     */
    public String getValue() {
        return this.selection.getValue2();
    }

    /**
     * Descriptions of the given level's items in list order, or null when that list is null; an
     * unknown level falls back to the level-1 list through getItemsFor.
     */
    public final String[] getOptionLabelsFor(int level) {
        List<ChoiceItem> list = getItemsFor(level);
        String[] options = null;
        if (list != null) {
            options = new String[ list.size() ];
            for (int i = 0, n = list.size(); i < n; i++) {
                options[i] = list.get(i).getDescription();
            }
        }
        return options;
    }

    /**
     * Splits the stored value on the pipe character and keeps each part only if it is a label in
     * that level's current list; otherwise that id becomes empty. Example: "A|B" with A in level 1
     * and B in level 2 gives firstId A, secondId B and an empty thirdId, since only two parts
     * exist. values[0] always exists because split returns at least one element.
     */
    private void setDefaultIds(String defaultValue) {
        String[] values = defaultValue.split("\\|");
        for (int idx = 0; idx < 3; idx++) {
            switch (idx) {
                case 0:
                    firstId = containsId(1, values[idx]) ? values[idx] : "";
                    break;
                case 1:
                    secondId = (values.length > 1 && containsId(2, values[idx]))
                              ? values[idx] : "";
                    break;
                case 2:
                    thirdId = (values.length > 2 && containsId(3, values[idx]))
                              ? values[idx] : "";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears lower ids when a lower list has fewer than two items, then joins the leading
     * non-empty ids with a pipe and stores the result through setValue; an id after an empty one
     * is never included. Example: ids A, B, C with a one-item tertiaryItems list clear thirdId and
     * store "A|B".
     */
    public final void normalizeSelection() {
        String value = "";

        if (secondaryItems.size() < 2) {
            secondId = "";
            thirdId = "";
        }
        if (tertiaryItems.size() < 2) thirdId = "";
        if (firstId.length() < 1) {
            value = "";
        } else {
            if (secondId.length() < 1) {
                value = firstId;
            } else {
                if (thirdId.length() < 1) {
                    value = firstId + "|" + secondId;
                } else {
                    value = firstId + "|" + secondId + "|" + thirdId;
                }
            }
        }

        selection.setValue(value);
    };

    /**
     * Normalizes first so that button states and labels see the cleared ids. The second button
     * needs a level-1 choice and a non-empty level-2 list, the third needs a level-2 choice and a
     * non-empty level-3 list, and each button shows the text getLabelFor finds for its id.
     */
    public final void refresh() {
        normalizeSelection();

        firstButton.setEnabled(true);
        secondButton.setEnabled(
                (firstId.length() > 0) && (secondaryItems.size() > 0));
        thirdButton.setEnabled(
                (secondId.length() > 0) && (tertiaryItems.size() > 0));
        firstButton.setText(getLabelFor(1, firstId));
        secondButton.setText(getLabelFor(2, secondId));
        thirdButton.setText(getLabelFor(3, thirdId));
    };

    /**
     * Linear search by label, not description; a null list or no match returns false.
     */
    public final boolean containsId(int level, String id) {
        List<ChoiceItem> list = getItemsFor(level);
        if (list != null) {
            for (int i = 0, n = list.size(); i < n; i++) {
                if (list.get(i).getLabel().equals(id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the description of the item whose label equals id. If none matches, including an
     * empty id, it falls back to the first item's description. The fixed prompt is used only when
     * the list is null or empty.
     */
    public final String getLabelFor(int target, String id) {
        String description = "";

        List<ChoiceItem> list = getItemsFor(target);
        if (list != null) {
            for (int i = 0, n = list.size(); i < n; i++) {
                ChoiceItem item = list.get(i);
                if (item.getLabel().equals(id)) {
                    description = item.getDescription();
                    break;
                }
            }
        }
        if (description.length() == 0) {
			description = (list != null && list.size() > 0)
                        ? list.get(0).getDescription()
                        : "選択してください。";
        }

        return description;
    }

    /**
     * Maps levels 1, 2 and 3 to the three lists; any other level returns the level-1 list.
     */
    public final List<ChoiceItem> getItemsFor(int level) {
        List<ChoiceItem> list = primaryItems;
        switch (level) {
            case 1:
                list = primaryItems;
                break;
            case 2:
                list = secondaryItems;
                break;
            case 3:
                list = tertiaryItems;
                break;
        }
        return list;
    }

    /**
     * Joins each item's value3 and description as a title line and a text line, with a blank line
     * between items, and stops at the first item whose two fields are both empty. Example: items
     * (T1, D1), (T2, D2), ("", "") give T1, D1, a blank line, T2, D2.
     */
    public static String buildDescription(List<ChoiceItem> items) {
        StringBuilder sb = new StringBuilder();
        String title;
        String text;
        int n = items.size();

        for (int i = 0; i < n; i++) {
            title = items.get(i).getValue3();
            text = items.get(i).getDescription();
            if ((title.length() < 1) && (text.length() < 1)) {
                break;
            }
            if (i > 0) {
                sb.append("\n\n");
            }
            sb.append(title);
            sb.append("\n");
            sb.append(text);
        }

        return sb.toString();
    }

    /**
     * Builds JSON object text keyed "0" to "2" from value2 split on the pipe character, with
     * missing parts as empty strings. Example: "A|B" gives {"0" : "A", "1" : "B", "2" : ""}.
     */
    public static String buildJsonValue(FormItem item) {
        String value = null;

        String[] values = item.getValue2().split("\\|");
        value = "{\"0\" : \"" + values[0]
              + "\", \"1\" : \"" + ((values.length > 1) ? values[1] : "")
              + "\", \"2\" : \"" + ((values.length > 2) ? values[2] : "")
              + "\"}";

        return value;
    }
}
