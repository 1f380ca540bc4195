/*
 * Reads a negotiation detail XML stream into in-memory lists and maps, which callers then read
 * through public fields and getters. parse walks the document once with an Android pull parser and
 * acts on tag names. At top level it reads display_title. Inside negotiation it reads the edit
 * flag, the hidden-row counts, the form display items, the title maps and the manager, goods and
 * history lists. Each list entry is created when its opening tag is seen, and the child tags that
 * follow write into the most recently added entry through index-guarded setters. The choices of an
 * option_select are handed to parseOptionSelect, which reports read failures through a field that
 * parse turns into a false result.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.FormViewBuilder;
import app.form.LoginSession;

/**
 * Only parse and its setters fill an instance. Nothing is cleared at the start of parse, so a
 * second call on the same object appends to the lists and maps, and overwrites a scalar field only
 * when the new document carries that tag with text.
 */
public class NegotiationDetail {
    /**
     * Stays empty until a display_title tag with text is read outside negotiation; the text passes
     * through loginSession.urlDecode before it is stored.
     */
    public String displayTitle = "";
    /**
     * Holds the raw text of can_edit with no decoding or conversion, so callers compare the string
     * themselves.
     */
    public String canEdit = "";

    /**
     * Gets one FormItem per display_item element whose END_TAG is reached, in document order; an
     * item whose closing tag never arrives is not added.
     */
    public List<FormViewBuilder.FormItem> displayItems = new ArrayList<FormViewBuilder.FormItem>();

    /**
     * parse stores here only under the key role, the one tag it accepts inside n_manager_title, so
     * a repeated role tag replaces the earlier title.
     */
    public Map<String, String> managerTitles = new HashMap<String, String>();
    /**
     * Entries are appended on each manager start tag; their fields are filled afterwards by
     * position through the setManager* methods.
     */
    public List<ManagerEntry> managers = new ArrayList<ManagerEntry>();
    /**
     * Set from hide_n_manager. It stays 0, the int default, when that tag is absent or empty,
     * because only a TEXT event calls the setter.
     */
    public int hideManagerCount;

    /**
     * Keys can only be quantity, standard_price, sales_price, total_price, gross_margin or rate;
     * any other tag under n_goods_title is passed over.
     */
    public Map<String, String> goodsTitles = new HashMap<String, String>();
    public List<GoodsEntry> goods = new ArrayList<GoodsEntry>();
    /**
     * Set from hide_n_goods; it stays 0 when the tag never yields text.
     */
    public int hideGoodsCount;

    /**
     * Entries are appended on each history start tag and filled by position like goods and
     * managers.
     */
    public List<HistoryEntry> history = new ArrayList<HistoryEntry>();

    /**
     * Cleared at the start of each parse and set by parseOptionSelect when the pull parser throws
     * inside an option_select; parse returns false whenever it is set at the end.
     */
    private boolean optionSelectFailed;

    public int displayItemCount() {
        return this.displayItems.size();
    }

    /**
     * Returns 0 when the public goods field has been set to null by other code; parse itself never
     * assigns the field.
     */
    public final int goodsCount() {
        return this.goods == null ? 0 : this.goods.size();
    }

    public final int managerCount() {
        return this.managers == null ? 0 : this.managers.size();
    }

    public final int historyCount() {
        return this.history == null ? 0 : this.history.size();
    }

    /**
     * The new entry keeps its defaults, an index of -1 and empty strings, until the setGoods*
     * calls that follow in parse write into it by position.
     */
    public final void addGoods() {
        GoodsEntry entity = new GoodsEntry();
        this.goods.add(entity);
    }

    /**
     * Same pattern as addGoods; parse then takes the new last position as the target of the
     * manager child tags.
     */
    public final void addManager() {
        ManagerEntry entity = new ManagerEntry();
        this.managers.add(entity);
    }

    /**
     * Same pattern as addGoods, for history_list.
     */
    public final void addHistory() {
        HistoryEntry entity = new HistoryEntry();
        this.history.add(entity);
    }

    /**
     * Returns the raw can_edit text, which is the empty string when no such text was read.
     */
    public String getCanEdit() {
        return this.canEdit;
    }

    /**
     * The lookup is by the number read from <index>, not by list position. With duplicate numbers,
     * the first item in list order wins.
     */
    public FormViewBuilder.FormItem getDisplayItem(int displayNumber) {
        // The count is re-read on each pass, and null is returned when no item carries
        // displayNumber, including when displayItems is empty.
        for (int i = 0; i < this.displayItemCount(); i++) {
            FormViewBuilder.FormItem displayItem = this.displayItems.get(i);
            if (displayNumber == displayItem.getNumberOf())
                return displayItem;
        }
        return null;
    }

    /**
     * Returns the url-decoded display_title, or the empty string when none was read.
     */
    public String getDisplayTitle() {
        return this.displayTitle;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds or removes changes this
     * object and the positions the setters use.
     */
    public List<GoodsEntry> getGoods() {
        return this.goods;
    }

    /**
     * Returns null for any key parse never stored, such as a tag name outside the six accepted
     * under n_goods_title.
     */
    public String getGoodsTitle(String key) {
        return this.goodsTitles.get(key);
    }

    /**
     * Returns 0 when hide_n_goods was never read with text.
     */
    public int getHideGoodsCount() {
        return this.hideGoodsCount;
    }

    public int getHideManagerCount() {
        return this.hideManagerCount;
    }

    /**
     * Returns the live list, as getGoods does.
     */
    public List<ManagerEntry> getManagers() {
        return this.managers;
    }

    public List<HistoryEntry> getHistory() {
        return this.history;
    }

    // Reads the negotiation detail XML; returns false when reading or parsing fails.
    public boolean parse(LoginSession loginSession, InputStream inputStream) {
        // Starts false, so an exception caught below leaves the result false.
        boolean parsed = false;
        // Cleared here so that a failure recorded by an earlier call does not make this call fail.
        this.optionSelectFailed = false;
        // One builder supplies every FormItem made during this call through createItem.
        FormViewBuilder formBuilder = new FormViewBuilder();
        // Only IOException and XmlPullParserException are caught; any other exception, such as the
        // one a null loginSession causes at its first urlDecode or parseIntOrDefault call,
        // propagates out of parse.
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is named as UTF-8 rather than left for the parser to detect from the
            // stream.
            parser.setInput(inputStream, "UTF-8");
            // Right after setInput the event is START_DOCUMENT, which matches no branch and is
            // passed by the next() at the bottom of the loop.
            int eventType = parser.getEventType();
            // Each text-reading branch follows one pattern: on a START_TAG it calls next() once
            // and stores a value only if that event is TEXT. An empty element such as <can_edit/>,
            // whose next event is END_TAG, therefore leaves the field unchanged.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // today and display_title are matched only outside negotiation. Inside it, the
                // inner loop consumes every event up to its end tag, so a display_title nested
                // there is not read by this branch.
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // If the event reached here is not TEXT, it is left for the next() at the
                    // bottom of the loop to pass.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setToday(parser.getText());
                    }
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setDisplayTitle(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && "negotiation".equals(parser.getName())) {
                    // Consumes events until the matching negotiation END_TAG. Any tag with no
                    // branch below, and its text, is passed over without error.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // The break leaves eventType on this END_TAG, and the next() at the bottom
                        // of the outer loop moves past it.
                        if (eventType == XmlPullParser.END_TAG && "negotiation".equals(parser.getName())) {
                            break;
                        } else if (eventType == XmlPullParser.START_TAG && "negotiation_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setNegotiationId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setCanEdit(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setCanDelete(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "hide_n_goods".equals(parser.getName())) {
                            // As for every integer tag in this file, -1 is passed as the second
                            // argument of parseIntOrDefault.
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setHideGoodsCount(loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "hide_n_manager".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setHideManagerCount(loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "display_item".equals(parser.getName())) {
                            // A new item is made for each display_item start tag and filled by the
                            // child tags below.
                            FormViewBuilder.FormItem item = formBuilder.createItem();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // The add happens here, at the END_TAG. If END_DOCUMENT comes
                                // first, whether real or forced by parseOptionSelect after a
                                // failure, the loop exits without adding the item.
                                if (eventType == XmlPullParser.END_TAG && "display_item".equals(parser.getName())) {
                                    this.displayItems.add(item);
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // The number comes from the document's index tag and is
                                        // independent of the item's position in displayItems.
                                        item.setNumber(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "table_id".equals(parser.getName())) {
                                    // Within display_item, text from table_id, item_id, item_type,
                                    // required_flag, input_type, validate_type, format_id and the
                                    // two link tags is stored raw. Display names, values and the
                                    // money unit prefix and suffix pass through urlDecode first.
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setCode(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setGroupType(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_disp_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setLabel(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_disp_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setCustomTitle(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_detail_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setName(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setGroupName(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "required_flag".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setHint(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "input_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setItemType(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "validate_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setFormat(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "max_length".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMinLength(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "min_length".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMaxLength(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "format_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setNote(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "supplement_value".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setSupplementValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAltValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMemo(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "money_unit_prefix".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "money_unit_suffix".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxName(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxCode(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {
                                    // parseOptionSelect consumes everything up to the END_TAG of
                                    // option_select. The index, value, customer_link and
                                    // manager_link tags inside its items therefore never reach the
                                    // branches above and cannot overwrite this item's own fields.
                                    // After a failure it returns END_DOCUMENT, which ends this
                                    // loop and the negotiation loop.
                                    eventType = parseOptionSelect(parser, eventType, loginSession, item);
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "n_manager_title".equals(parser.getName())) {
                            // Reads titles until the END_TAG of n_manager_title; only a role child
                            // is stored.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "n_manager_title".equals(parser.getName())) {
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "role".equals(parser.getName())) {
                                    // The tag name is read before next(), because after next() the
                                    // parser sits on a TEXT event, where getName returns null.
                                    String key = parser.getName();
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.putManagerTitle(key, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "n_manager_list".equals(parser.getName())) {
                            // i tracks the position of the manager added most recently. It starts
                            // at 0, so a child tag seen before any manager tag is dropped by the
                            // setter guard when the list is empty, but lands on entry 0 when the
                            // list already holds entries from an earlier parse.
                            int i = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "n_manager_list".equals(parser.getName())) {
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "manager".equals(parser.getName())) {
                                    this.addManager();
                                    // For example, with two manager elements, the first makes the
                                    // size 1 and i 0, and the second makes the size 2 and i 1, so
                                    // the tags that follow write into managers[1].
                                    i = this.managerCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // The stored index is the number read from the document;
                                        // it does not change the entry's list position i.
                                        this.setManagerIndex(i, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setManagerId(i, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // Link text is kept raw, while name and role_name below
                                        // are url-decoded.
                                        this.setManagerLink(i, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setManagerName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "role_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setManagerRoleId(i, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "role_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setManagerRoleName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "n_goods_title".equals(parser.getName())) {
                            // Reads titles until the END_TAG of n_goods_title, keyed by whichever
                            // of the six accepted tag names is current.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "n_goods_title".equals(parser.getName())) {
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && ("quantity".equals(parser.getName()) || "standard_price".equals(parser.getName()) || "sales_price".equals(parser.getName()) || "total_price".equals(parser.getName()) || "gross_margin".equals(parser.getName()) || "rate".equals(parser.getName()))) {
                                    // The name is taken before next() for the same reason as the
                                    // role key, since getName is null on the TEXT event.
                                    String key = parser.getName();
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // A repeated tag name replaces the earlier title in the
                                        // map.
                                        this.putGoodsTitle(key, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "n_goods_list".equals(parser.getName())) {
                            // Tracks the last added goods entry in the same way as the manager
                            // list.
                            int i = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "n_goods_list".equals(parser.getName())) {
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "goods".equals(parser.getName())) {
                                    this.addGoods();
                                    // For example, after three goods tags the size is 3 and i is
                                    // 2, so quantity, prices, margin and rate go to the third
                                    // entry until another goods tag appears.
                                    i = this.goodsCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // An index tag inside n_goods_list sets the goods entry's
                                        // own index field, separate from any index read under
                                        // display_item.
                                        this.setGoodsIndex(i, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "goods_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsId(i, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "quantity".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // Quantities, prices, margin and rate stay decoded
                                        // strings; nothing here converts or computes with them.
                                        this.setGoodsQuantity(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "standard_price".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsStandardPrice(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "sales_price".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsSalesPrice(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "total_price".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsTotalPrice(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "gross_margin".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsGrossMargin(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "rate".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setGoodsRate(i, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "history_list".equals(parser.getName())) {
                            // Tracks the last added history entry in the same way as the other
                            // lists.
                            int i = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "history_list".equals(parser.getName())) {
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "history".equals(parser.getName())) {
                                    this.addHistory();
                                    // For example, after the first history tag the size is 1 and i
                                    // is 0.
                                    i = this.historyCount() -1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryIndex(i, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "phase_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryPhaseName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "amount".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryAmount(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "certainty_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryCertaintyName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "estimated_date".equals(parser.getName())) {
                                    // Unlike the other history text fields, the estimated date is
                                    // stored without urlDecode.
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryEstimatedDate(i, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "updated_by_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryUpdatedByName(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "updated_at_format".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryUpdatedAtFormat(i, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "detail_information".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.setHistoryDetailInformation(i, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        }
                    }
                }
                // Moves past the event just handled, whether that is a branch's TEXT, the END_TAG
                // where the negotiation loop stopped, or an event no branch matched.
                eventType = parser.next();
            } // while (eventType != XmlPullParser.END_DOCUMENT)
            // This is reached when no IOException or XmlPullParserException escaped to parse;
            // a failure inside parseOptionSelect is recorded in optionSelectFailed. On failure the
            // method returns false, but everything stored before the failure stays in this object.
            parsed = !this.optionSelectFailed;
        } catch(IOException exception) {
        } catch(XmlPullParserException exception) {
        }
        // parse returns false for a caught exception or for a failure recorded in
        // optionSelectFailed, and callers cannot tell which from this value.
        return parsed;
    }

    // Reads the choices inside <option_select> and returns the last event type seen.
    public final int parseOptionSelect(XmlPullParser parser, int eventType, LoginSession loginSession,
            FormViewBuilder.FormItem item) {
        // Each item element appends one choice to the FormItem. Tags between items, outside any
        // item element, match no branch and are ignored.
        try {
            // eventType arrives as the START_TAG of option_select, and the first next() moves past
            // it. The return value is the END_TAG of option_select or END_DOCUMENT, which is also
            // returned after an exception.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && "option_select".equals(parser.getName())) {
                    return eventType;
                } else if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    item.addChoice();
                    // itemIndex is computed once per item element, as getChoiceCount() - 1 right
                    // after addChoice, so every child tag of this item targets the same position.
                    int itemIndex = item.getChoiceCount() - 1;
                    // Runs until the item's END_TAG; the outer loop then moves on to the next item
                    // or the closing option_select.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            break;
                        } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // As with every integer tag in this file, -1 is passed as the
                                // second argument of parseIntOrDefault.
                                item.setChoiceNumber(itemIndex,
                                        loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // The id text is stored raw, like the customer_link and
                                // manager_link texts below, while title, value and param1 to
                                // param5 go through urlDecode.
                                item.setChoiceLabel(itemIndex, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceValue(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceDescription(itemIndex,
                                        loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // checked is read as an integer, the same way as index.
                                item.setChoiceSelected(itemIndex,
                                        loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param1".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceNote(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param2".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceCaption(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param3".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceFootnote(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param4".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceSuffix(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param5".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoicePrefix(itemIndex, loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceHint(itemIndex, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setChoiceTip(itemIndex, parser.getText());
                            }
                        }
                    } // while (eventType != XmlPullParser.END_DOCUMENT)
                }
            } // while (eventType != XmlPullParser.END_DOCUMENT)
        } catch (IOException ex) {
            // Forcing END_DOCUMENT ends both loops here and, once it is returned, the display_item
            // and negotiation loops in parse too; the flag then makes parse return false.
            this.optionSelectFailed = true;
            eventType = XmlPullParser.END_DOCUMENT;
        } catch (XmlPullParserException ex) {
            // Handled the same way as an IOException, so parse sees both kinds of failure alike.
            this.optionSelectFailed = true;
            eventType = XmlPullParser.END_DOCUMENT;
        }
        // Exceptions are caught above and recorded in optionSelectFailed, so parse stops and
        // reports failure.
        return (eventType);
    }

    // The value is read but not kept.
    public final void setCanDelete(String value) {
    }

    /**
     * Stores the raw can_edit text that parse passes.
     */
    public final void setCanEdit(String value) {
        this.canEdit = value;
    }

    /**
     * parse passes this text already url-decoded.
     */
    public final void setDisplayTitle(String value) {
        this.displayTitle = value;
    }

    // The value is read but not kept.
    public final void setToday(String value) {
    }

    // The value is read but not kept.
    public final void setNegotiationId(String value) {
    }

    /**
     * A repeated key replaces the earlier value, since HashMap.put overwrites.
     */
    public final void putManagerTitle(String key, String value) {
        this.managerTitles.put(key, value);
    }

    /**
     * Same overwrite rule as putManagerTitle, with keys drawn from the six goods title tags.
     */
    public final void putGoodsTitle(String key, String value) {
        this.goodsTitles.put(key, value);
    }

    /**
     * No range check is made, so whatever integer parse obtained is kept as given.
     */
    public final void setHideGoodsCount(int value) {
        this.hideGoodsCount = value;
    }

    public final void setHideManagerCount(int value) {
        this.hideManagerCount = value;
    }

    /**
     * The write is skipped when i is not less than the list size. The same guard is repeated in
     * every indexed setter below.
     */
    public final void setGoodsId(int i, String value) {
        // parse only passes i of 0 or more, so only the upper bound is checked here.
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setGoodsId(value);
    }

    /**
     * The document's index number goes into the entry; the position i stays as it is.
     */
    public final void setGoodsIndex(int i, int value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setIndex(value);
    }

    public final void setGoodsName(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setName(value);
    }

    public final void setGoodsQuantity(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setQuantity(value);
    }

    public final void setGoodsStandardPrice(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setStandardPrice(value);
    }

    public final void setGoodsSalesPrice(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setSalesPrice(value);
    }

    public final void setGoodsTotalPrice(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setTotalPrice(value);
    }

    public final void setGoodsGrossMargin(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setGrossMargin(value);
    }

    public final void setGoodsRate(int i, String value) {
        if (!(this.goods.size() > i)) {
            return;
        }
        this.goods.get(i).setRate(value);
    }

    /**
     * Same guard on the managers list; with no manager added, every manager write is skipped.
     */
    public final void setManagerId(int i, String value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setManagerId(value);
    }

    public final void setManagerIndex(int i, int value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setIndex(value);
    }

    public final void setManagerLink(int i, String value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setManagerLink(value);
    }

    public final void setManagerName(int i, String value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setName(value);
    }

    /**
     * The call goes through the guard, but ManagerEntry.setRoleId stores nothing.
     */
    public final void setManagerRoleId(int i, String value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setRoleId(value);
    }

    public final void setManagerRoleName(int i, String value) {
        if (!(this.managers.size() > i)) {
            return;
        }
        this.managers.get(i).setRoleName(value);
    }

    /**
     * Same guard on the history list; with no history entry added, every history write is skipped.
     */
    public final void setHistoryIndex(int i, int value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setIndex(value);
    }

    public final void setHistoryPhaseName(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setPhaseName(value);
    }

    public final void setHistoryAmount(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setAmount(value);
    }

    public final void setHistoryCertaintyName(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setCertaintyName(value);
    }

    public final void setHistoryEstimatedDate(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setEstimatedDate(value);
    }

    public final void setHistoryUpdatedByName(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setUpdatedByName(value);
    }

    public final void setHistoryUpdatedAtFormat(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setUpdatedAtFormat(value);
    }

    public final void setHistoryDetailInformation(int i, String value) {
        if (!(this.history.size() > i)) {
            return;
        }
        this.history.get(i).setDetailInformation(value);
    }

    /**
     * One row of n_goods_list. Every amount-like field is a string kept as decoded, and index
     * stays -1 unless an index tag with text was read. As a non-static inner class, each instance
     * is tied to the NegotiationDetail that created it.
     */
    public class GoodsEntry {
        public int index = -1;
        public String name = "";
        public String quantity = "";
        public String standardPrice = "";
        public String salesPrice = "";
        public String totalPrice = "";
        public String grossMargin = "";
        public String rate = "";

        public String getGrossMargin() {
            return grossMargin;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getRate() {
            return rate;
        }

        public String getSalesPrice() {
            return salesPrice;
        }

        public String getStandardPrice() {
            return standardPrice;
        }

        public String getTotalPrice() {
            return totalPrice;
        }

        // The value is read but not kept.
        public void setGoodsId(String value) {
        }

        public void setGrossMargin(String value) {
            this.grossMargin = value;
        }

        public void setIndex(int value) {
            this.index = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setQuantity(String value) {
            this.quantity = value;
        }

        public void setRate(String value) {
            this.rate = value;
        }

        public void setSalesPrice(String value) {
            this.salesPrice = value;
        }

        public void setStandardPrice(String value) {
            this.standardPrice = value;
        }

        public void setTotalPrice(String value) {
            this.totalPrice = value;
        }
    }

    /**
     * One row of n_manager_list. It has no field for a role id, so of the two role tags only
     * roleName is kept.
     */
    public class ManagerEntry {
        /**
         * Stays -1 unless the manager's index tag yielded text.
         */
        public int index = -1;
        public String managerId = "";
        public String managerLink = "";
        public String name = "";
        public String roleName = "";

        public String getManagerId() {
            return managerId;
        }

        public int getIndex() {
            return index;
        }

        public String getManagerLink() {
            return managerLink;
        }

        public String getName() {
            return name;
        }

        public String getRoleName() {
            return roleName;
        }

        public void setManagerId(String value) {
            this.managerId = value;
        }

        public void setIndex(int value) {
            this.index = value;
        }

        public void setManagerLink(String value) {
            this.managerLink = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        // The value is read but not kept.
        public void setRoleId(String value) {
        }

        public void setRoleName(String value) {
            this.roleName = value;
        }
    }

    /**
     * One row of history_list, holding every value as a string with no date or number parsing.
     */
    public class HistoryEntry {
        /**
         * Stays -1 unless the history entry's index tag yielded text.
         */
        public int index = -1;
        public String phaseName = "";
        public String amount = "";
        public String certaintyName = "";
        public String estimatedDate = "";
        public String updatedByName = "";
        public String updatedAtFormat = "";
        public String detailInformation = "";

        public String getAmount() {
            return amount;
        }

        public String getCertaintyName() {
            return certaintyName;
        }

        public String getDetailInformation() {
            return detailInformation;
        }

        public String getEstimatedDate() {
            return estimatedDate;
        }

        public int getIndex() {
            return index;
        }

        public String getPhaseName() {
            return phaseName;
        }

        public String getUpdatedAtFormat() {
            return updatedAtFormat;
        }

        public String getUpdatedByName() {
            return updatedByName;
        }

        public void setAmount(String value) {
            this.amount = value;
        }

        public void setCertaintyName(String value) {
            this.certaintyName = value;
        }

        public void setDetailInformation(String value) {
            this.detailInformation = value;
        }

        public void setEstimatedDate(String value) {
            this.estimatedDate = value;
        }

        public void setIndex(int value) {
            this.index = value;
        }

        public void setPhaseName(String value) {
            this.phaseName = value;
        }

        public void setUpdatedAtFormat(String value) {
            this.updatedAtFormat = value;
        }

        public void setUpdatedByName(String value) {
            this.updatedByName = value;
        }
    }
}
