/*
 * Turns a UTF-8 goods form XML stream into a title, a goods id, a list of FormViewBuilder items
 * and a list of history entries, all held in fields that start empty. parse drives one
 * XmlPullParser forward through nested loops: the outer loop watches top-level elements, the goods
 * loop dispatches display_item and history_list, and parseOptions consumes each option_select
 * block. parseOptions then hands the current event back so the enclosing loop resumes where it
 * stopped. Leaf values are copied from the single TEXT event after their start tag, some
 * URL-decoded through the LoginSession. The lists are only ever appended to, so a second parse
 * call adds to the results of the first.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.FormViewBuilder;
import app.form.LoginSession;

public class GoodsFormParser {
	/**
	 * Items are appended only when their closing display_item tag is read, so the order here is
	 * document order; findDisplayItem and getDisplayItemCount read this list.
	 */
	private List<FormViewBuilder.FormItem> displayItems;
	private String goodsId;
	/**
	 * One entry per history element, created before its child values arrive; the setHistory
	 * methods then write into it by position.
	 */
	private List<GoodsFormParser.HistoryEntry> history;
	private String title;

	/**
	 * Empty defaults mean the getters return "" and empty lists before parse runs, or when the
	 * matching elements are absent or empty.
	 */
	public GoodsFormParser() {
		title = "";
		goodsId = "";
		displayItems = new ArrayList<>();
		history = new ArrayList<>();
	}

	/**
	 * Appends a blank entry with index -1 and empty strings, which the following child elements of
	 * the history element fill in.
	 */
	private void addHistory() {
		GoodsFormParser.HistoryEntry history = new GoodsFormParser.HistoryEntry();
		this.history.add(history);
	}

	/**
	 * Matches on the number each item carried in its index element, not on list position, and
	 * returns the first match or null.
	 */
	public FormViewBuilder.FormItem findDisplayItem(int index) {
		for(int i = 0; i < getDisplayItemCount(); i++) {
			FormViewBuilder.FormItem item = displayItems.get(i);
			if(index == item.getNumberOf()) {
				return item;
			}
		}
		return null;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes are seen by the parser and are
	 * kept through later parse calls.
	 */
	public List<GoodsFormParser.HistoryEntry> getHistory() {
		return history;
	}

	public String getGoodsId() {
		return goodsId;
	}

	/**
	 * Returns true once END_DOCUMENT is reached and false when reading the stream or the XML
	 * fails; on failure, everything read before the error stays in the fields. The session
	 * supplies URL decoding and integer parsing, with -1 passed as the fallback.
	 */
	public boolean parse(LoginSession session, InputStream is) {
		try {
			FormViewBuilder builder = new FormViewBuilder();

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			// Each branch leaves eventType on the last event it consumed, and the update step
			// advances once more; a leaf read stops on its TEXT, so that element's END_TAG is
			// passed over on the next turn.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// today
				if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					// An empty element yields END_TAG here instead of TEXT, so the hook is not
					// called; the same holds for every leaf read below, which leaves the earlier
					// value in place. onToday gets the raw text, not URL-decoded.
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						onToday(parser.getText());
					}
				}
				// display_title
				else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						setTitle(session.urlDecode(parser.getText()));
					}
				}
				else if (eventType == XmlPullParser.START_TAG && "goods".equals(parser.getName())) {
					// Reads until the matching goods END_TAG; the END_DOCUMENT test stops this
					// loop if the document ends first, and the outer for loop then ends too.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "goods".equals(parser.getName())) {
							break;
						}
						// goods_id
						if (eventType == XmlPullParser.START_TAG && "goods_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The goods id is stored as read, without URL decoding, unlike the
								// title above.
								setGoodsId(parser.getText());
							}
						}
						// display_item
						else if (eventType == XmlPullParser.START_TAG && "display_item".equals(parser.getName())) {
							// The item stays local until its end tag, so a display_item that is
							// never closed is never added to displayItems.
							FormViewBuilder.FormItem item = builder.createItem();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "display_item".equals(parser.getName())) {
									displayItems.add(item);
									break;
								}
								// index
								if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setNumber(session.parseIntOrDefault(parser.getText(), -1));
									}
								}
								// table_id
								else if (eventType == XmlPullParser.START_TAG && "table_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setCode(parser.getText());
									}
								}
								// item_id
								else if (eventType == XmlPullParser.START_TAG && "item_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setGroupType(parser.getText());
									}
								}
								// item_disp_name
								else if (eventType == XmlPullParser.START_TAG && "item_disp_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setLabel(session.urlDecode(parser.getText()));
									}
								}
								// view_disp_name
								else if (eventType == XmlPullParser.START_TAG && "view_disp_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setCustomTitle(session.urlDecode(parser.getText()));
									}
								}
								// view_detail_name
								else if (eventType == XmlPullParser.START_TAG && "view_detail_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setName(session.urlDecode(parser.getText()));
									}
								}
								// item_type
								else if (eventType == XmlPullParser.START_TAG && "item_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setGroupName(parser.getText());
									}
								}
								// required_flag
								else if (eventType == XmlPullParser.START_TAG && "required_flag".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setHint(parser.getText());
									}
								}
								// input_type
								else if (eventType == XmlPullParser.START_TAG && "input_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setItemType(parser.getText());
									}
								}
								// validate_type
								else if (eventType == XmlPullParser.START_TAG && "validate_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setFormat(parser.getText());
									}
								}
								// max_length
								else if (eventType == XmlPullParser.START_TAG && "max_length".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setMinLength(session.parseIntOrDefault(parser.getText(), -1));
									}
								}
								// min_length
								else if (eventType == XmlPullParser.START_TAG && "min_length".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setMaxLength(session.parseIntOrDefault(parser.getText(), -1));
									}
								}
								// format_id
								else if (eventType == XmlPullParser.START_TAG && "format_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setNote(parser.getText());
									}
								}
								// supplement_value
								else if (eventType == XmlPullParser.START_TAG && "supplement_value".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setSupplementValue(session.urlDecode(parser.getText()));
									}
								}
								// value
								else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setValue(session.urlDecode(parser.getText()));
									}
								}
								// view_name
								else if (eventType == XmlPullParser.START_TAG && "view_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setAltValue(session.urlDecode(parser.getText()));
									}
								}
								// customer_link
								else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setMemo(parser.getText());
									}
								}
								// money_unit_prefix
								else if (eventType == XmlPullParser.START_TAG && "money_unit_prefix".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setAuxValue(session.urlDecode(parser.getText()));
									}
								}
								// money_unit_suffix
								else if (eventType == XmlPullParser.START_TAG && "money_unit_suffix".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setAuxName(session.urlDecode(parser.getText()));
									}
								}
								// manager_link
								else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setAuxCode(parser.getText());
									}
								}
								// has_goods_image
								else if (eventType == XmlPullParser.START_TAG && "has_goods_image".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										item.setPlaceholder(parser.getText());
									}
								}
								// option_select
								else if(eventType == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {
									// parseOptions advances the shared parser itself and returns
									// the option_select END_TAG, or END_DOCUMENT, so this loop
									// continues from there instead of seeing the choice elements.
									eventType = parseOptions(parser, eventType, session, item);
								}
							}
						}
						// history_list
						else if (eventType == XmlPullParser.START_TAG && "history_list".equals(parser.getName())) {
							// index starts at 0, so a child value read before the first history
							// element targets entry 0: it is dropped when the list is empty, and
							// is written into entry 0 when one already exists from an earlier
							// history_list or parse call.
							int index = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "history_list".equals(parser.getName())) {
									break;
								}
								// history
								if (eventType == XmlPullParser.START_TAG && "history".equals(parser.getName())) {
									// The new entry is last, so count - 1 points at it; for
									// example, the third history element gives a count of 3 and an
									// index of 2.
									addHistory();
									index = getHistoryCount() - 1;
								}
								// index
								else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryIndex(index, session.parseIntOrDefault(parser.getText(), -1));
									}
								}
								// modified
								else if (eventType == XmlPullParser.START_TAG && "modified".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryModified(index, session.urlDecode(parser.getText()));
									}
								}
								// updated_by_name
								else if (eventType == XmlPullParser.START_TAG && "updated_by_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryUpdatedByName(index, session.urlDecode(parser.getText()));
									}
								}
								// updated_at_format
								else if (eventType == XmlPullParser.START_TAG && "updated_at_format".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryUpdatedAtFormat(index, session.urlDecode(parser.getText()));
									}
								}
							}
						}
					}
				}
			}

			return true;

		} catch (IOException | XmlPullParserException err) {
		}

		return false;
	}

	/**
	 * Consumes everything up to the closing option_select tag, adding one choice to item per item
	 * element and filling that choice by position. It returns the last event read so the caller's
	 * loop can keep going from it.
	 */
	private int parseOptions(XmlPullParser parser, int eventType, LoginSession session, FormViewBuilder.FormItem item) {
		try {
			int index = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && "option_select".equals(parser.getName())) {
					break;
				}
				// item
				if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					item.addChoice();
					// The choice count comes from the item, so choices already on it shift the
					// position; for example, with two choices present, addChoice gives a count of
					// 3 and the new choice is filled at index 2.
					index = item.getChoiceCount() - 1;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							break;
						}
						// index
						if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceNumber(index, session.parseIntOrDefault(parser.getText(), -1));
							}
						}
						// id
						else if (eventType == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceLabel(index, parser.getText());
							}
						}
						// title
						else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceValue(index, session.urlDecode(parser.getText()));
							}
						}
						// value
						else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceDescription(index, session.urlDecode(parser.getText()));
							}
						}
						// checked
						else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceSelected(index, session.parseIntOrDefault(parser.getText(), -1));
							}
						}
						// param1
						else if (eventType == XmlPullParser.START_TAG && "param1".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceNote(index, session.urlDecode(parser.getText()));
							}
						}
						// param2
						else if (eventType == XmlPullParser.START_TAG && "param2".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceCaption(index, session.urlDecode(parser.getText()));
							}
						}
						// param3
						else if (eventType == XmlPullParser.START_TAG && "param3".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceFootnote(index, session.urlDecode(parser.getText()));
							}
						}
						// param4
						else if (eventType == XmlPullParser.START_TAG && "param4".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceSuffix(index, session.urlDecode(parser.getText()));
							}
						}
						// param5
						else if (eventType == XmlPullParser.START_TAG && "param5".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoicePrefix(index, session.urlDecode(parser.getText()));
							}
						}
						// customer_link
						else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceHint(index, parser.getText());
							}
						}
						// manager_link
						else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								item.setChoiceTip(index, parser.getText());
							}
						}
					}
				}
			}
		} catch(IOException | XmlPullParserException err) {

		}

		return eventType;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Positions at or past the list size are ignored; this is how values arriving before any
	 * history element are dropped when the list is empty.
	 */
	public void setHistoryIndex(int entryIndex, int index) {
		if(history.size() <= entryIndex) {
			return;
		} else {
			history.get(entryIndex).setIndex(index);
		}
	}

	private void setHistoryModified(int entryIndex, String modified) {
		if(history.size() <= entryIndex) {
			return;
		} else {
			history.get(entryIndex).setModified(modified);
		}
	}

	private void setHistoryUpdatedAtFormat(int entryIndex, String updatedAtFormat) {
		if(history.size() <= entryIndex) {
			return;
		} else {
			history.get(entryIndex).setUpdatedAtFormat(updatedAtFormat);
		}
	}

	private void setHistoryUpdatedByName(int entryIndex, String updatedByName) {
		if(history.size() <= entryIndex) {
			return;
		} else {
			history.get(entryIndex).setUpdatedByName(updatedByName);
		}
	}

	private void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * Called with the raw today text each time a today element with text is read; this class does
	 * nothing with it, and a subclass can override it to receive the value.
	 */
	protected void onToday(String today) {

	}

	public int getDisplayItemCount() {
		return displayItems.size();
	}

	private int getHistoryCount() {
		if(history == null) {
			return 0;
		} else {
			return history.size();
		}
	}

	/**
	 * Inner non-static class, so each entry is tied to a GoodsFormParser instance. Its fields are
	 * written only through the protected setters during parsing, and any field whose element is
	 * missing keeps the constructor default.
	 */
	public class HistoryEntry {
		private int index;
		private String modified;
		private String updatedAtFormat;
		private String updatedByName;

		protected HistoryEntry() {
			// -1 stays when the entry's index element is missing or empty, and is also the
			// fallback passed when its text is parsed.
			index = -1;
			modified = "";
			updatedByName = "";
			updatedAtFormat = "";
		}

		public int getIndex() {
			return index;
		}

		public String getModified() {
			return modified;
		}

		public String getUpdatedAtFormat() {
			return updatedAtFormat;
		}

		public String getUpdatedByName() {
			return updatedByName;
		}

		protected void setIndex(int index) {
			this.index = index;
		}

		protected void setModified(String modified) {
			this.modified = modified;
		}

		protected void setUpdatedAtFormat(String updatedAtFormat) {
			this.updatedAtFormat = updatedAtFormat;
		}

		protected void setUpdatedByName(String updatedByName) {
			this.updatedByName = updatedByName;
		}
	}
}
