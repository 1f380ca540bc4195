/*
 * Models a dynamic input form as sections of items, each with optional choice lists, and turns
 * each item into an Android view chosen by its string type code. createItemView inflates the
 * widget and bindValue/bindTitle fill it from the item. readValue, hasValue and clearValue read or
 * reset it through the shared R.id.custom_value id, or through custom_value1/custom_value2 and
 * custom_layout for item types "8" and "9". validateItem collects errors into the shared messages
 * buffer, which clearMessages must create first. buildRequestParams then flattens items into
 * indexed request fields using the shared itemIndex counter, which resetItemIndex restarts.
 */
package app.form;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.ne.lanretix.ks.android.R;
import jp.ne.lanretix.ks.android.customview.MultiCheckBoxView;
import jp.ne.lanretix.ks.android.customview.TripplePulldownView;

//フォーム生成クラス
public class FormViewBuilder {
    /**
     * Needed for string resources, adapters, dialogs and the checklist CheckBoxes; the no-argument
     * constructor leaves it null, so bindValue, DatePickerClickListener and buildRequestParams for
     * types "7" and "14" need the Context constructor.
     */
    public Context context = null;
    /**
     * Validation message buffer; it stays null until clearMessages runs, so appendMessage,
     * getMessages and every validate method throw NullPointerException if called before it.
     */
    public StringBuilder messages = null;
    /**
     * Position shared by successive buildRequestParams calls, so consecutive items get keys
     * item_id[0], item_id[1] and so on; it grows across calls until resetItemIndex sets it back to
     * 0.
     */
    public int itemIndex = 0;

    public FormViewBuilder() {
    }

    public FormViewBuilder(Context ctx) {
        context = ctx;
    }

    /**
     * Ordered, numbered group of FormItems; items keep insertion order and nothing prevents two
     * items sharing a number.
     */
    public class FormSection {
        /**
         * -1 marks a section whose number was never set.
         */
        public int number = -1;
        public String name = "";

        public List<FormItem> items = new ArrayList<>();

        public void setNumber(int number) {
            this.number = number;
        }

        public void setName(String s) {
            name = s;
        }

        public int getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public int getItemCount() {
            return items.size();
        }

        public void addItem(FormItem item) {
            items.add(item);
        }

        /**
         * Linear scan in insertion order, so when numbers repeat the first match wins; returns
         * null for an empty list or when no item carries the number.
         */
        public FormItem findItemByNumber(int number) {
            if (items.isEmpty()) {
                return null;
            }
            for (int i = 0; i < items.size(); i++) {
                FormItem item = items.get(i);
                if (number == item.getNumberOf()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * One form field: its definition (code, group type, item type code, format, length limits,
     * required flag in hint) plus the entered value, a second value and the choice lists used by
     * list-like types.
     */
    public class FormItem {
        /**
         * -1 marks an item whose number was never set; findItemByNumber compares against it as is.
         */
        public int number = -1;
        public String code = "";
        /**
         * Joined with code into the request column id; it also steers behaviour elsewhere: "14"
         * picks a phone keyboard for format "6", "12" lets a plain TextView count in hasValue, and
         * "110" hides the date dialog's not-specified checkbox.
         */
        public String groupType = "";
        public String label = "";
        public String customTitle = "";

        public String name = "";
        /**
         * bindValue compares this against "5" to show the value and the supplement on two lines in
         * a TextView.
         */
        public String groupName = "";

        /**
         * The string "1" marks the item as required: validateItem then rejects an empty value,
         * bindValue formats the title with the essential-item resource, and the date listener
         * hides its not-specified checkbox.
         */
        public String hint = "";
        /**
         * String code that selects the layout in createItemView, the checks in validateItem and
         * the parameter shape in buildRequestParams.
         */
        public String itemType = "";
        /**
         * Sub-code read only for item types "3" and "4", choosing keyboard type, multi-line layout
         * and validation regex.
         */
        public String format = "";
        /**
         * -1 turns the corresponding check in validateLength off; any value from 0 up enables it.
         */
        public int minLength = -1;
        public int maxLength = -1;
        public String note = "";

        /**
         * Second value of the item: the kana reading for type "8", the comma-separated checked
         * labels for the type "9" checklist, and preferred display text for TextView items.
         */
        public String supplementValue = "";

        //入力値
        public String value = "";
        /**
         * Shown by bindValue in a TextView only when supplementValue is empty and this is not.
         */
        public String altValue = "";
        public String columnIndex = "";
        public String memo = "";

        public String auxValue = "";
        public String auxName = "";
        public String auxCode = "";
        public int rank = -1;
        public String placeholder = "";


        /**
         * Main choice list; getChoicesByGroup returns it for every group number other than 1 and
         * 2, so code that passes 0 works on this list.
         */
        public List<ChoiceItem> choices = new ArrayList<ChoiceItem>();
        /**
         * Alternate choice lists reached through getChoicesByGroup(1) and getChoicesByGroup(2).
         */
        public List<ChoiceItem> firstGroupChoices = new ArrayList<ChoiceItem>();
        public List<ChoiceItem> secondGroupChoices = new ArrayList<ChoiceItem>();

        public void setNumber(int number) {
            this.number = number;
        }

        public void setCode(String s) {
            code = s;
        }

        public void setGroupType(String s) {
            groupType = s;
        }

        public void setLabel(String s) {
            label = s;
        }

        public void setCustomTitle(String s) {
            customTitle = s;
        }

        public void setName(String s) {
            name = s;
        }

        public void setGroupName(String s) {
            groupName = s;
        }

        public void setHint(String s) {
            hint = s;
        }

        public void setItemType(String s) {
            itemType = s;
        }

        public void setFormat(String s) {
            format = s;
        }

        public void setMinLength(int len) {
            minLength = len;
        }

        public void setMaxLength(int len) {
            maxLength = len;
        }

        public void setNote(String s) {
            note = s;
        }

        public void setSupplementValue(String s) {
            supplementValue = s;
        }

        public void setValue(String s) {
            value = s;
        }

        public void setAltValue(String s) {
            altValue = s;
        }

        public void setColumnIndex(String s) {
            columnIndex = s;
        }

        public void setMemo(String s) {
            memo = s;
        }

        public int getNumberOf() {
            return number;
        }

        public String getCode() {
            return code;
        }

        public String getGroupType() {
            return groupType;
        }

        public String getLabel() {
            return label;
        }

        public String getCustomTitle() {
            return customTitle;
        }

        public final String getName() {
            return name;
        }

        public final String getGroupName() {
            return groupName;
        }

        public final String getHint() {
            return hint;
        }

        public String getItemType() {
            return itemType;
        }

        public String getFormat() {
            return format;
        }

        public final int getMinLength() {
            return minLength;
        }

        public final int getMaxLength() {
            return maxLength;
        }

        public String getNote() {
            return note;
        }

        public String getSupplementValue() {
            return supplementValue;
        }

        /**
         * Returns the entered value; buildRequestParams, validateItem and the bind/read methods
         * all go through this getter.
         */
        public String getValue2() {
            return value;
        }

        public String getAltValue() {
            return altValue;
        }

        public String getMemo() {
            return memo;
        }

        public String getColumnIndex() {
            return columnIndex;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public void setPlaceholder(String s) {
            placeholder = s;
        }

        public void setAuxValue(String s) {
            auxValue = s;
        }

        public void setAuxName(String s) {
            auxName = s;
        }

        public void setAuxCode(String s) {
            auxCode = s;
        }

        public String getAuxValue() {
            return auxValue;
        }

        public String getAuxName() {
            return auxName;
        }

        public String getAuxCode() {
            return auxCode;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public int getRank() {
            return rank;
        }

        public int getChoiceCount() {
            return choices.size();
        }

        /**
         * Counts the list chosen by getChoicesByGroup, so group 0 or any unknown group reports the
         * main list size.
         */
        public int getChoiceCountByGroup(int i) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            return items.size();
        }

        /**
         * Inserts at pos and shifts later choices up by one; bindValue uses pos 0 to prepend a
         * blank entry before filling a Spinner.
         */
        public void insertChoice(int pos, int number, String label, String description) {
            ChoiceItem choice = new ChoiceItem();
            choice.setNumber(number);
            choice.setLabel(label);
            choice.setDescription(description);
            choices.add(pos, choice);
        }

        /**
         * hasValue and readValue use this to turn a Spinner position or checkbox index back into
         * the choice label that is stored as the item value.
         */
        public String getChoiceLabel(int pos) {
            if (choices.size() < pos) {
                return "";
            }
            ChoiceItem choice = choices.get(pos);
            return choice.getLabel();
        }

        /**
         * No range check here: a position outside the list makes List.get throw
         * IndexOutOfBoundsException.
         */
        public final ChoiceItem getChoice(int pos) {
            return choices.get(pos);
        }

        /**
         * Returns -1 as a sentinel when the size check rejects pos.
         */
        public final int getChoiceNumber(int pos) {
            if (choices.size() < pos) {
                return -1;
            }
            ChoiceItem choice = choices.get(pos);
            return choice.getNumber();
        }

        /**
         * Every setChoiceX method below follows this shape: look up the choice at pos in the main
         * list and forward one value to the matching ChoiceItem setter; positions the size check
         * rejects are ignored.
         */
        public void setChoiceNumber(int pos, int number) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setNumber(number);
            }
        }

        public void setChoiceSelected(int pos, int selected) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setSelected(selected);
            }
        }

        public void setChoiceHint(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setHint(s);
            }
        }

        public void setChoiceLabel(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setLabel(s);
            }
        }

        public void setChoiceTip(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setTip(s);
            }
        }

        public void setChoiceNote(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setNote(s);
            }
        }

        public void setChoiceCaption(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setCaption(s);
            }
        }

        public void setChoiceFootnote(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setFootnote(s);
            }
        }

        public void setChoiceSuffix(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setSuffix(s);
            }
        }

        public void setChoicePrefix(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setPrefix(s);
            }
        }

        public void setChoiceValue(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setValue(s);
            }
        }

        public void setChoiceDescription(int pos, String s) {
            if (choices.size() >= pos) {
                ChoiceItem choice = choices.get(pos);
                choice.setDescription(s);
            }
        }

        /**
         * Returns the list object itself, so changes made by callers such as MultiCheckBoxView
         * show up directly in the item.
         */
        public List<ChoiceItem> getChoices() {
            return choices;
        }

        /**
         * Appends an empty choice so a loader can then fill it by index through the setChoiceX
         * methods.
         */
        public void addChoice() {
            ChoiceItem choice = new ChoiceItem();
            choices.add(choice);
        }

        /**
         * Maps 1 to the first group list and 2 to the second; every other number, such as 0 or 3,
         * falls through to the main list.
         */
        public List<ChoiceItem> getChoicesByGroup(int i) {
            switch (i) {
                case 1:
                    return firstGroupChoices;
                case 2:
                    return secondGroupChoices;
                default:
                    break;
            }
            return choices;
        }

        /**
         * Appends a blank choice to the list chosen by group number i, to be filled afterwards
         * through the setGroupChoiceX methods.
         */
        public void addChoiceToGroup(int i) {
            ChoiceItem choice = new ChoiceItem();
            List<ChoiceItem> groupItems = getChoicesByGroup(i);
            groupItems.add(choice);
        }

        /**
         * Each setGroupChoiceX method below resolves the list for group i first, then updates one
         * field of the choice at pos, ignoring positions the size check rejects.
         */
        public void setGroupChoiceNumber(int i, int pos, int number) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setNumber(number);
            }
        }

        public void setGroupChoiceSelected(int i, int pos, int selected) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setSelected(selected);
            }
        }

        public void setGroupChoiceHint(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setHint(s);
            }
        }

        public void setGroupChoiceLabel(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setLabel(s);
            }
        }

        public void setGroupChoiceTip(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setTip(s);
            }
        }

        public void setGroupChoiceNote(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setNote(s);
            }
        }

        public void setGroupChoiceCaption(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setCaption(s);
            }
        }

        public void setGroupChoiceFootnote(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setFootnote(s);
            }
        }

        public void setGroupChoiceSuffix(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setSuffix(s);
            }
        }

        public void setGroupChoicePrefix(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setPrefix(s);
            }
        }

        public void setGroupChoiceValue(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setValue(s);
            }
        }

        public void setGroupChoiceDescription(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setDescription(s);
            }
        }

        /**
         * Fills the choice's supplement pair; bindValue shows the first part as checklist text and
         * uses the second as that box's percentage step.
         */
        public void setGroupChoiceSupplementFirst(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setSupplementFirst(s);
            }
        }

        public void setGroupChoiceSupplementSecond(int i, int pos, String s) {
            List<ChoiceItem> items = getChoicesByGroup(i);
            if (items.size() >= pos) {
                ChoiceItem choice = items.get(pos);
                choice.setSupplementSecond(s);
            }
        }
    }

    /**
     * One selectable option: number, label (the value stored and sent), description (the text
     * shown in a Spinner), selected flag and a supplement pair.
     */
    public class ChoiceItem {
        public int number = -1;
        public String label = "";
        public String value = "";
        public String description = "";
        /**
         * Value 1 means selected; validateItem counts only choices equal to 1 when a required type
         * "17" item is checked.
         */
        public int selected = 0;
        /**
         * Two extra strings per choice; for the type "9" checklist the first is the visible text
         * and the second is the percentage added when checked.
         */
        public ValuePair supplement = new ValuePair();

        public final String getSupplementFirst() {
            return supplement.getFirst();
        }

        public final String getSupplementSecond() {
            return supplement.getSecond();
        }

        public int getSelected() {
            return selected;
        }

        public String getLabel() {
            return label;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Returns the choice's value string.
         */
        public String getValue3() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        public final void setSupplementFirst(String s) {
            supplement.setFirst(s);
        }

        public final void setSupplementSecond(String s) {
            supplement.setSecond(s);
        }

        public void setSelected(int flag) {
            selected = flag;
        }

        public void setHint(String s) {
        }

        public void setLabel(String s) {
            label = s;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public void setTip(String s) {
        }

        public void setNote(String s) {
        }

        public void setCaption(String s) {
        }

        public void setFootnote(String s) {
        }

        public void setSuffix(String s) {
        }

        public void setPrefix(String s) {
        }

        public void setValue(String s) {
            value = s;
        }

        public void setDescription(String s) {
            description = s;
        }
    }

    /**
     * Holder for two strings, used as the supplement of a ChoiceItem.
     */
    public class ValuePair {
        public String first = "";
        public String second = "";

        public final String getFirst() {
            return first;
        }

        public final String getSecond() {
            return second;
        }

        public final void setFirst(String s) {
            first = s;
        }

        public final void setSecond(String s) {
            second = s;
        }
    }

    /**
     * Builds this item's request fields keyed by the shared itemIndex, for example code "A",
     * groupType "2" and itemIndex 0 give item_id[0]=column_A_2 and item_value[0]=the value. Types
     * "8" and "9" also send item_supplement_value[n], "17" sends its choices as JSON, "18" sends
     * JSON built from the item, and unlisted types such as "5" or "15" return an empty map.
     */
    public LinkedHashMap<String, String> buildRequestParams(FormItem item) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        String code = item.getCode();
        String groupType = item.getGroupType();
        String itemType = item.getItemType();
        String value = item.getValue2();
        String supplementValue = item.getSupplementValue();

        // Column identifier the request uses to name the field, built from code and group type
        // joined with underscores.
        String columnId = "column_" + code + "_" + groupType;

        switch (itemType) {
            case "1"://リスト
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", item.getValue2());
                break;
            case "2":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", item.getValue2());
                break;
            case "3"://テキストボックス
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "4"://直接入力
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "6"://電話番号
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "7"://ボタン
                // The not-specified resource text is sent as an empty string, so the placeholder
                // shown on a button never reaches the request; this needs a non-null context.
                if (value.equals(context.getString(R.string.common_notspecified))) {
                    value = "";
                }
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "8"://氏名（漢字・ふりがな）
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                params.put("item_supplement_value[" + itemIndex + "]", supplementValue);
                break;
            case "9"://チェックボックス
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                params.put("item_supplement_value[" + itemIndex + "]", supplementValue);
                break;
            case "10":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "11":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "12":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "13":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "14":
                // Same not-specified to empty-string mapping as type "7", applied to type "14".
                if (value.equals(context.getString(R.string.common_notspecified))) {
                    value = "";
                }
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            case "17"://複数選択
                //選択肢をJSONにして送信
                List<ChoiceItem> choices = item.getChoices();
                // Each choice and its selection state go out as one JSON string in the item_value
                // field instead of a single label.
                String jsonMultiSelect = MultiCheckBoxView.toJson(choices);

                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", jsonMultiSelect);
                break;
            case "18":
                //TripplePulldownView からの値
                String jsonthreePulldown = TripplePulldownView.buildJsonValue(item);
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", jsonthreePulldown);
                break;
            case "98":
                params.put("item_id[" + itemIndex + "]", columnId);
                params.put("item_value[" + itemIndex + "]", value);
                break;
            default:
                break;
        }

        // The index advances only when the item produced fields, so skipped types leave no gap:
        // items of types "3", "5" and "4" get indices 0, none and 1.
        if (params.size() > 0) {
            ++itemIndex;
        }
        return params;
    }


    /**
     * Creates a fresh buffer; this must run before any validation because messages starts as null.
     */
    public void clearMessages() {
        messages = new StringBuilder();
    }

    /**
     * Returns the accumulated messages as one string, lines separated by newlines.
     */
    public String getMessages() {
        return messages.toString();
    }


    /**
     * Returns null when groupName is empty, so callers must check before adding it; inflating with
     * a null parent means the layout root's layout parameters are not applied.
     */
    @SuppressLint("InflateParams")
    public View createGroupView(final LayoutInflater inflater, String groupName) {
        View view = null;
        if (!groupName.equals("")) {
            view = inflater.inflate(R.layout.custom_group, null);
            TextView groupLabel = (TextView) view.findViewById(R.id.custom_group);
            groupLabel.setText(groupName);
        }
        return view;
    }

    /**
     * Type "17" gets the multi-checkbox detail layout; every other type shares custom_detail1.
     */
    @SuppressLint("InflateParams")
    public View createDetailView(final LayoutInflater inflater, String itemType) {
        View view;
        if (itemType.equals("17")) {
            view = inflater.inflate(R.layout.custom_multicheckbox_detail, null);
        } else {
            view = inflater.inflate(R.layout.custom_detail1, null);
        }
        return view;
    }

    /**
     * Picks a layout by item type and, for type "3", by format. An item with both name and hint
     * empty always gets custom_managername whatever its type. Types "5", "90" and "97" return
     * null, so callers must handle null. Unlisted types fall back to custom_textview.
     */
    @SuppressLint("InflateParams")
    public View createItemView(final LayoutInflater inflater, String name, String hint, String itemType, String format, String groupType, int columnPos) {
        View view = null;

        if (name.equals("") && hint.equals("")) {
            view = inflater.inflate(R.layout.custom_managername, null);
        } else if (itemType.equals("1")) {
            view = inflater.inflate(R.layout.custom_spinner, null);
        } else if (itemType.equals("2")) {
            view = inflater.inflate(R.layout.custom_checkbox, null);
        } else if (itemType.equals("3")) {
            EditText edit;
            // Formats "3" and "4" give a signed integer keyboard, "5" signed decimal, "7" and "8"
            // phone, "9" URI, "10" e-mail, and "11" a button layout instead of a text field;
            // anything else gets plain text.
            switch (format) {
                case "3":
                case "4":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                case "5":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case "6":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    // Format "6" depends on the group type: "14" gets a phone keyboard, any other
                    // group gets an e-mail keyboard.
                    if (groupType.equals("14")) {
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }
                    break;
                case "7":
                case "8":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case "9":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    break;
                case "10":
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "11":
                    view = inflater.inflate(R.layout.custom_button, null);
                    break;
                default:
                    view = inflater.inflate(R.layout.custom_edittext, null);
                    edit = (EditText) view.findViewById(R.id.custom_value);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        } else if (itemType.equals("4")) {
            view = inflater.inflate(R.layout.custom_edittext, null);
            EditText edit = (EditText) view.findViewById(R.id.custom_value);
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Format "1" in group "1" turns the single text box into a four-line multi-line field
            // anchored top-start; other combinations stay single-line text.
            if (format.equals("1") && groupType.equals("1")) {
                edit.setGravity(Gravity.START | Gravity.TOP);
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edit.setSingleLine(false);
                edit.setMinLines(4);
            }
        } else if (itemType.equals("5")) {
            return null;
        } else if (itemType.equals("6")) {
            view = inflater.inflate(R.layout.custom_edittext, null);
            EditText edit = (EditText) view.findViewById(R.id.custom_value);
            edit.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (itemType.equals("7")) {
            view = inflater.inflate(R.layout.custom_button, null);
        } else if (itemType.equals("8")) {
            view = inflater.inflate(R.layout.custom_kanatext, null);
            EditText edit;
            edit = (EditText) view.findViewById(R.id.custom_value1);
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            edit = (EditText) view.findViewById(R.id.custom_value2);
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Only column position 2 relabels the second field's title; other positions keep the
            // title from the layout.
            if (columnPos == 2) {
                TextView edit2;
                edit2 = (TextView) view.findViewById(R.id.custom_title2);
                edit2.setText("フリガナ");
            }
        } else if (itemType.equals("9")) {
            view = inflater.inflate(R.layout.custom_checklist, null);
        } else if (itemType.equals("10")) {
            view = inflater.inflate(R.layout.custom_division, null);
        } else if (itemType.equals("11")) {
            view = inflater.inflate(R.layout.custom_ksuser, null);
        } else if (itemType.equals("12")) {
            view = inflater.inflate(R.layout.custom_customer, null);
        } else if (itemType.equals("13")) {
            view = inflater.inflate(R.layout.custom_manager, null);
        } else if (itemType.equals("14")) {
            view = inflater.inflate(R.layout.custom_founded_date, null);
        } else if (itemType.equals("15")) {
            view = inflater.inflate(R.layout.custom_goods, null);
        } else if (itemType.equals("16")) {
            view = inflater.inflate(R.layout.custom_negotiation, null);
        } else if (itemType.equals("90")) {
            return null;
        } else if (itemType.equals("97")) {
            return null;
        } else if (itemType.equals("98")) {
            view = inflater.inflate(R.layout.custom_textview, null);
        } else if (itemType.equals("99")) {
            view = inflater.inflate(R.layout.custom_textview, null);
        } else if (itemType.equals("17")) {

            view = inflater.inflate(R.layout.custom_multicheckbox_edit, null);

        } else if (itemType.equals("18")) {
            view = inflater.inflate(R.layout.custom_tripplepulldown, null);
        } else {
            view = inflater.inflate(R.layout.custom_textview, null);
        }
        return view;
    }

    /**
     * Adds a newline before the entry unless the buffer is empty, then writes the label directly
     * followed by the message, so "Name" plus a suffix gives "Name" with the suffix and no
     * separator.
     */
    public final void appendMessage(String label, String message) {
        String s = messages.toString();
        if (!s.equals("")) {
            messages.append("\n");
        }
        messages.append(label).append(message);
    }

    /**
     * Passes when the value or the regex is empty; otherwise the whole value must match
     * (matches(), not find()), and a mismatch appends the invalid-format message under the label.
     */
    public final boolean validatePattern(String value, String regex, String label) {
        if ((!value.equals("") && !regex.equals("")) && !Pattern.compile(regex).matcher(value).matches()) {
            appendMessage(label, "は使用不可な文字が指定されているか、入力形式が間違えています。");
            return false;
        }
        return true;
    }

    /**
     * A bound of -1 turns that check off, and an empty value skips both checks, so emptiness is
     * caught only by the required check in validateItem. Both messages can be appended: with
     * minimum 2 and maximum 5, "abcdef" fails only the maximum.
     */
    public final boolean validateLength(String value, int minimum, int maximum, String label) {
        boolean valid = true;
        if ((minimum > -1) && (!value.equals("")) && (value.length() < minimum)) {
            appendMessage(label, "は最小" + minimum + "文字からです");
            valid = false;
        }
        if ((maximum > -1) && (!value.equals("")) && (value.length() > maximum)) {
            appendMessage(label, "は最大" + maximum + "文字までです");
            valid = false;
        }
        return valid;
    }

    /**
     * The title shown in messages is customTitle if set, else label, prefixed by groupName and a
     * full-width colon when a group name is given. A failing required check appends one message
     * and returns false at once, skipping the per-type checks below. Returns true when nothing
     * failed.
     */
    public boolean validateItem(FormItem item, String groupName) {

        String hint = item.getHint();
        String itemType = item.getItemType();
        String format = item.getFormat();

        String value = item.getValue2();

        String title = item.getLabel();
        String customTitle = item.getCustomTitle();

        boolean success = true;

        if (!customTitle.equals("")) {
            title = customTitle;
        }

        if (!groupName.equals("")) {
            title = groupName + "：" + title;
        }

        boolean hasValue = false;
        // Only hint "1" makes the item required; any other hint lets an empty value pass on to the
        // per-type checks, which mostly skip empty values.
        boolean required = hint.equals("1");
        if (required) {
            // For type "17" the value field is ignored; at least one choice must have selected ==
            // 1.
            if (itemType.equals("17")) {
                List<ChoiceItem> choices = item.getChoices();
                for (int index = 0; index < choices.size(); index++) {
                    ChoiceItem choiceItem = choices.get(index);
                    if (choiceItem.getSelected() == 1) {
                        hasValue = true;
                    }
                }
                if (hasValue != true) {
                    appendMessage(title, "を選択してください");
                    return false;
                }

            } else {
                // The prompt wording depends on the type: list type "1" and type "18" get their
                // own text, every other type gets the default prompt.
                if (value.equals("")) {
                    String message = "を入力してください";
                    if (itemType.equals("1")) {//リスト
                        message = "を指定してください";
                    }
                    if (itemType.equals("18")) {
                        message = "を選択してください";
                    }
                    appendMessage(title, message);
                    return false;
                }
            }
        }

        switch (itemType) {
            case "3": {
                String regex = "";
                switch (format) {
                    case "3":
                    case "4":
                    case "5": {
                        // Numeric formats drop plus, minus and comma before the length check, so
                        // "-1,234" is measured as "1234", length 4.
                        value = value.replaceAll("[\\+\\-,]", "");
                    }
                    break;
                    case "7": {
                        regex = "^([0-9]{1,6}[- ]?)?[0-9]{0,6}[- ]?[0-9]{1,6}$";
                    }
                    break;
                    case "8": {
                        regex = "^[0-9]{1,5}[- ]?[0-9]{1,5}$";
                    }
                    break;
                    case "10": {//メール
                        regex = "^([a-zA-Z0-9])+([a-zA-Z0-9._\\-])*@([a-zA-Z0-9_\\-])+([a-zA-Z0-9._\\-]+)+$";
                    }
                    break;
                }
                // Only formats "7", "8" and "10" set a regex; the length result below overwrites
                // success only when the pattern passed, so either failure leaves false while both
                // messages may be appended.
                if (!regex.equals("")) {
                    success = validatePattern(value, regex, title);
                }

                // For format "5" only the digits before the decimal point count toward the length:
                // "12.345" becomes "12".
                if (format.equals("5")) {
                    int pos = value.indexOf(".");
                    if (pos != -1) {
                        value = value.substring(0, pos);
                    }
                }
                boolean lengthValid = validateLength(value, item.getMaxLength(), item.getMinLength(), title);
                if (success) {
                    success = lengthValid;
                }
            }
            break;
            case "4": {//直接入力
                // Type "4" gets only the length check; no pattern is applied.
                success = validateLength(value, item.getMaxLength(), item.getMinLength(), title);
            }
            break;
            case "6": {//電話番号
                // Type "6" must match one to five digits, an optional hyphen or space, then one to
                // five digits; an empty value passes because validatePattern skips it.
                String regex = "^[0-9]{1,5}[- ]?[0-9]{1,5}$";
                success = validatePattern(value, regex, title);
            }
            break;
            case "8": {
                //氏名（漢字・ふりがな）
                String supplement = item.getSupplementValue();
                int minimum = item.getMaxLength();
                int maximum = item.getMinLength();

                // Checks the main name and its reading with the same bounds, appending separately
                // labeled messages so the user sees which part failed.
                success = validateLength(value, minimum, maximum, title + "（正式名称）");
                boolean required2 = validateLength(supplement, minimum, maximum, title + "（ふりがな）");
                if (success) {
                    success = required2;
                }

                // The reading may contain only characters from the Unicode Hiragana and Katakana
                // blocks (U+3040 to U+30FF) and whitespace; an empty reading passes because
                // validatePattern skips empty values.
                required2 = validatePattern(supplement, "^[\\u3040-\\u30FF\\u30FC\\s]+$", title + "（ふりがな）");
                if (success) {
                    success = required2;
                }
            }
            break;
            default:
                break;
        }
        return success;
    }

    /**
     * Turns hyphens into slashes and cuts at the first space, so "yyyy-MM-dd HH:mm" becomes
     * "yyyy/MM/dd". With no space, indexOf gives -1, substring throws, the catch swallows it and
     * the slashed string returns whole.
     */
    public String toSlashDate(String s) {
        String s2 = s.replace("-", "/");
        try {
            int pos = s2.indexOf(" ");
            s2 = s2.substring(0, pos);
        } catch (Exception e) {
        }
        return s2;
    }

    /**
     * Cuts the string at its last colon after turning hyphens into slashes, so "yyyy-MM-dd
     * HH:mm:ss" becomes "yyyy/MM/dd HH:mm". A string with no colon, or only one at index 0, is
     * returned with just the slash replacement.
     */
    public String stripSeconds(String s) {
        String s2 = s.replace("-", "/");
        int last = -1;
        int start = 0;
        while (true) {
            int pos = s2.indexOf(":", start);
            if (pos == -1) {
                break;
            }
            start = pos + 1;
            last = pos;
        }
        if (last > 0) {
            s2 = s2.substring(0, last);
        }
        return s2;
    }

    /**
     * Call before building a new request so the first item is numbered 0 again.
     */
    public void resetItemIndex() {
        itemIndex = 0;
    }

    /**
     * Strips the total prefix and percent sign and parses what is left, so the text for 40 percent
     * yields 40; anything non-numeric yields 0 because the exception is swallowed.
     */
    public final int parseCount(String value) {
        String s = value.replace("選択合計：", "").replace("%", "");
        int count = 0;
        try {
            count = Integer.parseInt(s);

        } catch (Exception ex) {
        }
        return count;
    }

    //チェックの切り替えに合わせて選択合計を更新する
    public class SelectionTotalListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Percentage this checkbox adds when checked and removes when unchecked; it stays 0 if the
         * supplied text is not an integer.
         */
        public int step = 0;
        public TextView totalView;

        /**
         * The step string is the choice's second supplement value; a failed parse is swallowed and
         * leaves the step at 0.
         */
        public SelectionTotalListener(TextView view, String value) {
            totalView = view;
            try {
                step = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }

        /**
         * The displayed text is the only running total: it parses the current TextView text, adds
         * or subtracts the step and writes it back, so a total of 30 with step 20 becomes 50 on
         * check and 10 on uncheck.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int value = 0;
            CheckBox checkBox = (CheckBox) buttonView;
            String s = totalView.getText().toString();
            value = parseCount(s);
            value += checkBox.isChecked() ? step : -step;
            totalView.setText(String.format(Locale.getDefault(), "%s%d%s", "選択合計：", value, "%"));
        }
    }

    /**
     * Uses customTitle over label; a title longer than five characters gets a line break before
     * its first matching keyword, tried in the order 番号, アドレス, full-width opening parenthesis.
     * Only one keyword is handled, but replace breaks every occurrence of that keyword.
     */
    public void bindTitle(View view, FormItem item) {
        TextView viewSub = (TextView) view.findViewById(R.id.custom_title);
        String label = item.getLabel();
        String customTitle = item.getCustomTitle();

        String title = label;
        if (!customTitle.equals("")) {
            title = customTitle;
        }

        if (title.length() > 5) {
            if (title.contains("番号")) {
                String s = "\n番号";
                title = title.replace("番号", s);

            } else if (title.contains("アドレス")) {
                String s = "\nアドレス";
                title = title.replace("アドレス", s);
            } else if (title.contains("（")) {
                String s = "\n（";
                title = title.replace("（", s);
            }
        }
        viewSub.setText(title);
    }


    /**
     * These factories exist because the nested types are inner classes and need an enclosing
     * FormViewBuilder instance to be created.
     */
    public FormItem createItem() {
        return new FormItem();
    }

    public FormSection createSection() {
        return new FormSection();
    }

    public ChoiceItem createChoice() {
        return new ChoiceItem();
    }

    /**
     * Fills a view built by createItemView from the item, branching on the runtime class of
     * R.id.custom_value. CheckBox, Button and EditText are tested before TextView because all
     * three are TextView subclasses and would otherwise take the TextView branch. Views with no
     * custom_value are handled only for item types "8" and "9".
     */
    public void bindValue(View view, FormItem item, final LayoutInflater inflater) {
        String label = item.getLabel();
        String customTitle = item.getCustomTitle();

        String title = label;
        if (!customTitle.equals("")) {
            title = customTitle;
        }

        TextView viewSub = (TextView) view.findViewById(R.id.custom_title);
        if (viewSub != null) {
            viewSub.setText(title);

            // For required items the title is put through the essential-item format resource and
            // rendered as HTML; FROM_HTML_MODE_LEGACY is used on Android N and later, where the
            // one-argument fromHtml is deprecated.
            if (item.getHint().equals("1")) {
                String s = String.format(context.getText(R.string.common_essential_item).toString(), viewSub.getText().toString());
                Spanned word = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s);
                viewSub.setText(word);

            }
        }

        View viewValue = view.findViewById(R.id.custom_value);
        if (viewValue != null) {
            if (viewValue instanceof CheckBox) {
                CheckBox edit = (CheckBox) viewValue;
                edit.setText(item.getName());
                // The box is ticked for the value "1" or "true"; anything else, including empty,
                // leaves it unticked.
                edit.setChecked(item.getValue2().equals("1") || item.getValue2().equals("true"));
            } else if (viewValue instanceof Button) {
                Button edit = (Button) viewValue;
                edit.setText(item.getValue2());

                String hint = item.getHint();
                // Group type "110" is treated as required here only, which hides the dialog's
                // not-specified checkbox without changing the item's hint.
                if (item.getGroupType().equals("110")) {
                    hint = "1";
                }
                // The listener normalizes the button text itself in its constructor, overwriting
                // the raw value set just above.
                edit.setOnClickListener(new DatePickerClickListener(edit, inflater, title, item.getValue2(), hint));
            } else if (viewValue instanceof EditText) {
                EditText edit = (EditText) viewValue;
                edit.setText(item.getValue2());
            } else if (viewValue instanceof TextView) {
                TextView edit = (TextView) viewValue;

                // Display priority: supplementValue (with the value on the line above when
                // groupName is "5"), then altValue, then the value itself, shortened to minutes
                // when it is a full date-time with seconds.
                if (!item.getSupplementValue().equals("")) {
                    boolean imageCrop = item.getGroupName().equals("5");
                    String s = "";
                    if (imageCrop) {
                        s = String.format("%s\n%s", item.getValue2(), item.getSupplementValue());
                    } else {
                        s = item.getSupplementValue();
                    }
                    edit.setText(s);

                } else if (!item.getAltValue().equals("")) {
                    edit.setText(item.getAltValue());
                } else {
                    String value = item.getValue2();
                    if (!value.equals("")) {
                        if (Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}[ ][0-9]{2}:[0-9]{2}:[0-9]{2}$").matcher(value).matches()) {
                            value = stripSeconds(value);
                        }
                        edit.setText(value);
                    }
                }

                //値が空ならボタンを非表示
                Button customer_reject = (Button) view.findViewById(R.id.custom_customer_reject);
                // Each reject button is hidden when the value is empty; nothing here shows it
                // again once the value is set.
                if (customer_reject != null) {
                    if (item.getValue2().equals("")) {
                        customer_reject.setVisibility(View.GONE);

                    }
                }
                Button manager_reject = (Button) view.findViewById(R.id.custom_manager_reject);
                if (manager_reject != null) {
                    if (item.getValue2().equals("")) {
                        manager_reject.setVisibility(View.GONE);

                    }
                }
                Button ksuser_reject = (Button) view.findViewById(R.id.custom_ksuser_reject);
                if (ksuser_reject != null) {
                    if (item.getValue2().equals("")) {
                        ksuser_reject.setVisibility(View.GONE);

                    }
                }
            } else if (viewValue instanceof Spinner) {
                Spinner spinner = (Spinner) viewValue;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(R.layout.common_dropdown_item);

                //指定なし
                item.insertChoice(0, 0, "", "指定なし");
                // After a blank choice is inserted at 0, every other choice number is raised by
                // one. The insertion changes the item, so another bindValue on the same item adds
                // a second blank and shifts the numbers again.
                for (int i = 1; i < item.getChoiceCount(); i++) {
                    int n = item.getChoiceNumber(i) + 1;
                    item.setChoiceNumber(i, n);
                }

                String value = item.getValue2();
                int position = 0;
                // The Spinner lists descriptions but matches the stored value against labels; the
                // last matching position wins, and with no match it stays on the blank entry at 0.
                for (int i = 0; i < item.getChoiceCount(); i++) {
                    ChoiceItem choice = item.getChoice(i);
                    if (value.equals(choice.getLabel())) {
                        position = i;
                    }
                    adapter.add(choice.getDescription());
                }
                spinner.setAdapter(adapter);
                spinner.setSelection(position);
            } else if (viewValue instanceof MultiCheckBoxView) {
                MultiCheckBoxView view2 = (MultiCheckBoxView) viewValue;
                // The second argument is passed as true; what it controls lies inside
                // MultiCheckBoxView.
                view2.populate(item.getChoices(), true);
            } else if (viewValue instanceof TripplePulldownView) {
                TripplePulldownView view2 = (TripplePulldownView) viewValue;
                view2.init(item);
            }

        } else if (item.getItemType().equals("8")) {
            // Type "8" has two fields: the name goes into custom_value1 and the reading, kept in
            // supplementValue, goes into custom_value2.
            TextView edit;

            edit = (TextView) view.findViewById(R.id.custom_value1);
            if (edit != null) {
                edit.setText(item.getValue2());
            }
            edit = (TextView) view.findViewById(R.id.custom_value2);
            if (edit != null) {
                edit.setText(item.getSupplementValue());
            }
        } else if (item.getItemType().equals("9")) {
            // Type "9" builds its checklist at run time: the value is the starting total percent,
            // shown as 0 when empty, and supplementValue lists the labels to pre-check.
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.custom_layout);

            //選択合計の値を特定
            String value = item.getValue2();
            String limitValue = value;
            if (value.equals("")) {
                limitValue = "0";
            }

            //選択合計の表示先
            TextView textSupplement = (TextView) view.findViewById(R.id.custom_supplement);

            textSupplement.setText(String.format("%s%s%s", "選択合計：", limitValue, "%"));

            //項目のマージンを生成
            LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 40 px left indent looks different across screen
            // densities.
            marginParams.setMargins(40, 5, 5, 5);

            //選択された項目の特定
            String wholeCount = item.getSupplementValue();
            List<String> countList = new ArrayList<>();
            // Splitting an empty supplement gives a single empty string, which can only pre-check
            // a choice whose label is empty.
            countList.addAll(Arrays.asList(wholeCount.split(",")));

            //チェックリストの生成
            for (int i = 0; i < item.getChoiceCount(); i++) {
                ChoiceItem choice = item.getChoice(i);

                String supplementSecond = choice.getSupplementSecond();

                CheckBox check = new CheckBox(context);

                check.setTextColor(Color.BLACK);
                check.setTextSize(13);
                check.setLayoutParams(marginParams);

                // Each box reads as the first supplement followed by the percentage in full-width
                // parentheses, for example text（20%）.
                check.setText(String.format("%s（%s%s）", choice.getSupplementFirst(), supplementSecond, "%"));

                boolean flag = false;
                for (int j = 0; j < countList.size(); j++) {
                    String label2 = choice.getLabel();
                    if (label2.equals(countList.get(j))) {
                        flag = true;
                        break;
                    }
                }
                // The initial state is set before the listener is attached so pre-checked boxes do
                // not add their step to the total shown from the stored value.
                check.setChecked(flag);
                check.setOnCheckedChangeListener(new SelectionTotalListener(textSupplement, supplementSecond));
                layout.addView(check);
            }
        }
    }

    /**
     * Resets the widget and the item value together. A Spinner goes to position 0 and takes that
     * choice's label, which is the blank entry after bindValue. For type "9" each unticked box
     * fires SelectionTotalListener, lowering the shown total, while the item value waits for
     * readValue.
     */
    public void clearValue(View view, FormItem item) {
        View viewValue = view.findViewById(R.id.custom_value);
        if (viewValue != null) {
            if (viewValue instanceof CheckBox) {
                CheckBox edit = (CheckBox) viewValue;
                edit.setChecked(false);
                item.setValue("0");
            } else if (viewValue instanceof Button) {
                Button edit = (Button) viewValue;
                // The button and the item get the not-specified literal; readValue and hasValue
                // treat that literal as empty.
                edit.setText("（指定なし）");

                item.setValue("（指定なし）");
            } else if (viewValue instanceof EditText) {
                EditText edit = (EditText) viewValue;
                item.setValue("");
                edit.setText("");
            } else if (viewValue instanceof TextView) {
                TextView edit = (TextView) viewValue;
                item.setValue("");
                edit.setText("");
            } else if (viewValue instanceof Spinner) {
                Spinner edit = (Spinner) viewValue;
                edit.setSelection(0);
                item.setValue(item.getChoice(0).getLabel());
            } else if (viewValue instanceof MultiCheckBoxView) {
                MultiCheckBoxView view2 = (MultiCheckBoxView) viewValue;
                view2.reset(item);
            } else if (viewValue instanceof TripplePulldownView) {
                TripplePulldownView view2 = (TripplePulldownView) viewValue;
                view2.reset();

            }
        } else {
            // Type "8" clears both name fields and both stored values, each only when its field
            // exists.
            if (item.getItemType().equals("8")) {
                TextView edit;
                edit = (TextView) view.findViewById(R.id.custom_value1);
                if (edit != null) {
                    edit.setText("");
                    item.setValue("");
                }
                edit = (TextView) view.findViewById(R.id.custom_value2);
                if (edit != null) {
                    edit.setText("");
                    item.setSupplementValue("");
                }
            } else if (item.getItemType().equals("9")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.custom_layout);
                // Every child of custom_layout is cast to CheckBox, so the layout must hold only
                // the boxes bindValue added.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    CheckBox edit = (CheckBox) layout.getChildAt(i);
                    edit.setChecked(false);
                }
            }
        }
    }

    //ボタン押下で日付選択ダイアログを表示し、選択結果をボタンに表示する
    public class DatePickerClickListener implements View.OnClickListener {
        /**
         * Button whose text both shows the chosen date and decides, in onClick, whether the dialog
         * starts from today.
         */
        public Button button;
        public LayoutInflater inflater;
        public String title;
        /**
         * Year, month and day as zero-padded strings; they start from the constructor value and
         * are overwritten by each date change in the dialog.
         */
        public String year = "";
        public String month = "";
        public String day = "";
        /**
         * Replaced on every onClick by the not-specified checkbox in the newly inflated dialog
         * layout.
         */
        public CheckBox checkBox = null;
        /**
         * True when there is no date; it seeds the checkbox on the next open and is updated on OK.
         */
        public boolean notSpecified = false;

        /**
         * True for required items (hint "1"), which removes the option to leave the date
         * unspecified.
         */
        public boolean hideCheckBox;

        /**
         * A null, empty or not-specified value shows the not-specified text. Otherwise hyphens and
         * slashes are removed and the first eight characters are read as yyyyMMdd, so a
         * "yyyy-MM-dd HH:mm" value gives yyyy/MM/dd on the button; fewer than eight characters
         * left makes substring throw.
         */
        public DatePickerClickListener(Button button, final LayoutInflater inflater, String title, String value, String hint) {
            String value2 = context.getString(R.string.common_notspecified);
            this.button = button;
            this.inflater = inflater;
            this.title = title;

            hideCheckBox = hint.equals("1");

            if (value == null || value.equals(context.getString(R.string.common_notspecified)) || value.equals("")) {
                notSpecified = true;
            } else {
                value = value.replaceAll("-", "").replaceAll("/", "");
                year = value.substring(0, 4);
                month = value.substring(4, 6);
                day = value.substring(6, 8);
                value2 = year + "/" + month + "/" + day;
            }
            button.setText(value2);
        }


        /**
         * Inflates a new dialog view on every click. When the button shows no date the picker
         * starts at today; otherwise it starts from the stored fields, which picks in a cancelled
         * dialog may already have changed. DatePicker months are zero-based, hence the -1 here and
         * the +1 in the change listener.
         */
        @Override
        @SuppressLint("InflateParams")
        public void onClick(View view) {
            View datetimeView = inflater.inflate(R.layout.custom_date1, null);
            checkBox = (CheckBox) datetimeView.findViewById(R.id.custom_checkbox);
            DatePicker datePicker = (DatePicker) datetimeView.findViewById(R.id.custom_datepicker);

            if (hideCheckBox) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(notSpecified);
            }

            String sourceDate = button.getText().toString();
            if (sourceDate == null || sourceDate.equals(context.getString(R.string.common_notspecified)) || sourceDate.equals("")) {
                Calendar calendar = Calendar.getInstance();
                year = String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR));
                month = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1);
                day = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH));
            }
            // Integer.valueOf parses the stored strings, so the picker opens on the stored date.
            datePicker.init(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int yyyy, int mm, int dd) {
                    year = String.format(Locale.getDefault(), "%1$04d", yyyy);
                    month = String.format(Locale.getDefault(), "%1$02d", mm + 1);
                    day = String.format(Locale.getDefault(), "%1$02d", dd);
                }
            });

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setTitle(title);
            dialog.setView(datetimeView);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // OK writes either the not-specified resource text or yyyy/MM/dd to the
                    // button, and stores the checkbox state for the next open.
                    String value = context.getString(R.string.common_notspecified);
                    notSpecified = checkBox.isChecked();
                    if (!notSpecified) {
                        value = year + "/" + month + "/" + day;
                    }

                    button.setText(value);
                }
            });
            // Cancel leaves the button text alone, but date changes already copied into year,
            // month and day stay in those fields.
            dialog.setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            // The dialog is created and shown on each click; the listener keeps no reference to
            // it.
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Reports whether the user entered something, per widget class. A Spinner counts at position
     * above 0, or at 0 when the FormItem stored in the view's tag has a non-empty first label, so
     * callers must set that tag. A plain TextView counts only for group type "12". Views with no
     * custom_value count if either name field is filled.
     */
    public boolean hasValue(View view, String groupType) {
        View viewValue = view.findViewById(R.id.custom_value);
        boolean hasValue = false;
        if (viewValue != null) {
            if (viewValue instanceof CheckBox) {
                CheckBox edit = (CheckBox) viewValue;
                hasValue = edit.isChecked();
            } else if (viewValue instanceof Button) {
                Button edit = (Button) viewValue;
                String value = edit.getText().toString();
                // An empty button or one showing the not-specified literal counts as no value.
                if (!(value.equals("") || value.equals("（指定なし）"))) {
                    hasValue = true;
                }
            } else if (viewValue instanceof EditText) {
                EditText edit = (EditText) viewValue;
                String value = edit.getText().toString();
                if (!value.equals("")) {
                    hasValue = true;
                }
            } else if (viewValue instanceof Spinner) {
                Spinner edit = (Spinner) viewValue;
                int pos = edit.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected, which falls through
                // both tests and leaves false.
                if (pos > 0) {
                    hasValue = true;
                } else if (pos == 0) {
                    FormItem item = (FormItem) view.getTag();
                    if (item != null) {
                        String s = item.getChoiceLabel(0);
                        if (!s.equals("")) {
                            hasValue = true;
                        }
                    }
                }
            } else if (viewValue instanceof TextView) {
                if (groupType.equals("12")) {
                    TextView edit = (TextView) viewValue;
                    String value = edit.getText().toString();
                    if (!value.equals("")) {
                        hasValue = true;
                    }
                }
            } else if (viewValue instanceof MultiCheckBoxView) {
                MultiCheckBoxView views = (MultiCheckBoxView) viewValue;
                hasValue = views.isSelected();
            } else if (viewValue instanceof TripplePulldownView) {
                TripplePulldownView view2 = (TripplePulldownView) viewValue;
                hasValue = view2.hasFirstSelection();

            }
        } else {
            TextView firstName = (TextView) view.findViewById(R.id.custom_value1);
            if (firstName != null) {
                if (!firstName.getText().toString().equals("")) {
                    hasValue = true;
                }
            }
            TextView lastName = (TextView) view.findViewById(R.id.custom_value2);
            if (lastName != null) {
                if (!lastName.getText().toString().equals("")) {
                    hasValue = true;
                }
            }
        }
        return hasValue;
    }

    /**
     * Copies widget state back into the item, roughly the reverse of bindValue. A checkbox becomes
     * "1" or "0", the not-specified button text becomes "", and a Spinner stores the label of the
     * choice at its position. Plain TextViews have no branch, so their item value is left as it
     * was.
     */
    public void readValue(View view, FormItem item) {
        View viewValue = view.findViewById(R.id.custom_value);
        if (viewValue != null) {
            if (viewValue instanceof CheckBox) {
                CheckBox edit = (CheckBox) viewValue;
                item.setValue(edit.isChecked() ? "1" : "0");
            } else if (viewValue instanceof Button) {
                Button edit = (Button) viewValue;
                String value = edit.getText().toString();

                if (!value.equals("（指定なし）")) {
                    item.setValue(value);
                } else {
                    item.setValue("");
                }
            } else if (viewValue instanceof EditText) {
                EditText edit = (EditText) viewValue;
                item.setValue(edit.getText().toString());
            } else if (viewValue instanceof Spinner) {
                Spinner edit = (Spinner) viewValue;
                // The Spinner position indexes the choice list directly, which lines up because
                // bindValue filled the adapter from the same list in the same order.
                ChoiceItem choice = item.getChoice(edit.getSelectedItemPosition());
                item.setValue(choice.getLabel());
            } else if (viewValue instanceof MultiCheckBoxView) {
                MultiCheckBoxView view2 = (MultiCheckBoxView) viewValue;
                // The multi-select view writes its check states into the item's choices; the
                // item's value field is not set here.
                view2.applyCheckStates(item);
            } else if (viewValue instanceof TripplePulldownView) {
                TripplePulldownView view2 = (TripplePulldownView) viewValue;
                item.setValue(view2.getValue());

            }
        } else {
            if (item.getItemType().equals("8")) {//氏名（漢字・ふりがな）
                TextView edit;
                edit = (TextView) view.findViewById(R.id.custom_value1);
                if (edit != null) {
                    item.setValue(edit.getText().toString());
                }
                edit = (TextView) view.findViewById(R.id.custom_value2);
                if (edit != null) {
                    item.setSupplementValue(edit.getText().toString());
                }
            } else if (item.getItemType().equals("9")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.custom_layout);
                TextView view2 = (TextView) view.findViewById(R.id.custom_supplement);
                // The value becomes the running percent total parsed from the display, and
                // supplementValue becomes the comma-joined labels of ticked boxes, for example
                // "a,c". Child index i is matched to choice i, which holds because bindValue added
                // one box per choice in order.
                item.setValue(String.valueOf(parseCount(view2.getText().toString())));
                StringBuilder checked = new StringBuilder();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    CheckBox edit = (CheckBox) layout.getChildAt(i);
                    if (edit.isChecked()) {
                        if (!checked.toString().equals("")) {
                            checked.append(",");
                        }
                        checked.append(item.getChoiceLabel(i));
                    }
                }
                item.setSupplementValue(checked.toString());
            }
        }
    }
}
