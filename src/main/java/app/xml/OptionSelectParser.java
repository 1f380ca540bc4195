/*
 * Builds a list of choice items from an option_select XML response. parse walks the stream with a
 * pull parser. For every item element inside option_select, it asks the FormViewBuilder for a new
 * ChoiceItem and appends it to items. That item's child tags then go to the index-checked setItem
 * setters, which store them on the newest item. Tags named title, value and param1 to param5 are
 * url-decoded through the session; index and checked are converted to int with -1 as the fallback;
 * id and the two link tags stay raw.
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
import app.form.FormViewBuilder.ChoiceItem;
import app.form.LoginSession;

public class OptionSelectParser {
	/**
	 * Source of every ChoiceItem; must be non-null before parse meets an item element.
	 */
	public FormViewBuilder itemFactory;
	/**
	 * Not cleared by parse, so repeated calls append new items after the old ones.
	 */
	public List<ChoiceItem>   items = new ArrayList<ChoiceItem>();

	public OptionSelectParser(FormViewBuilder factory){
		this.itemFactory=factory;
	}
	public final void addItem(){
		items.add(itemFactory.createChoice());
	}
	public List<ChoiceItem> getItems() {
		return items;
	}

	public boolean parse(LoginSession session, InputStream source) {
		try{

			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(source, "UTF-8");

			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// start tag
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {

					// Reads until the option_select end tag; tags inside it but outside an item
					// are skipped.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();

						// 종료태그
						if (parserEvent == XmlPullParser.END_TAG && "option_select".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
							
							addItem();
							// The item just appended is last, so its position is count minus one
							// even when earlier parses left items in the list.
							int curIndex=getItemCount()-1;
							// Reads until the item end tag; each recognised child tag is applied
							// to curIndex.
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								parserEvent = parser.next();

								// 종료태그
								if (parserEvent == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
									break;
								} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										// XML tag names differ from the ChoiceItem properties they
										// fill: index sets number, id sets label, title sets
										// value, value sets description, and checked sets
										// selected.
										setItemIndex(curIndex, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemId(curIndex, parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemTitle(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemValue(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemChecked(curIndex, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "param1".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										// param1 to param5 fill note, caption, footnote, suffix
										// and prefix, in that order.
										setItemParam1(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "param2".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemParam2(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "param3".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemParam3(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "param4".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemParam4(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "param5".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemParam5(curIndex, session.urlDecode(parser.getText()));
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										// customer_link fills hint and manager_link fills tip,
										// both as raw text.
										setItemCustomerLink(curIndex, parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										setItemManagerLink(curIndex, parser.getText());
									}
								}
							}

						}

					}

				}

				// After an inner loop breaks on its end tag, this next() moves past that tag.
				parserEvent = parser.next();
			}
		}catch(IOException e){
			// Items appended before the error stay in the list.
			return false;
		}catch(XmlPullParserException e){
			return false;
		}
		return true;
	}

	public final int getItemCount(){
		// Returns 0 if the public items field has been set to null.
		return items == null ? 0 : items.size();
	}
	
	public final void setToday(String text) {

	}

	/**
	 * Each setItem setter ignores an index at or beyond the list size instead of throwing.
	 */
	public final void setItemIndex(int index, int value){
		if(items.size()>index){
			items.get(index).setNumber(value);
		}
	}
	public final void setItemId(int index, String value){
		if(items.size()>index){
			items.get(index).setLabel(value);
		}
	}
	public final void setItemTitle(int index, String value){
		if(items.size()>index){
			items.get(index).setValue(value);
		}
	}
	public final void setItemValue(int index, String value){
		if(items.size()>index){
			items.get(index).setDescription(value);
		}
	}
	public final void setItemChecked(int index, int value){
		if(items.size()>index){
			items.get(index).setSelected(value);
		}
	}
	public final void setItemParam1(int index, String value){
		if(items.size()>index){
			items.get(index).setNote(value);
		}
	}
	public final void setItemParam2(int index, String value){
		if(items.size()>index){
			items.get(index).setCaption(value);
		}
	}
	public final void setItemParam3(int index, String value){
		if(items.size()>index){
			items.get(index).setFootnote(value);
		}
	}
	public final void setItemParam4(int index, String value){
		if(items.size()>index){
			items.get(index).setSuffix(value);
		}
	}
	public final void setItemParam5(int index, String value){
		if(items.size()>index){
			items.get(index).setPrefix(value);
		}
	}
	public final void setItemCustomerLink(int index, String value){
		if(items.size()>index){
			items.get(index).setHint(value);
		}
	}
	public final void setItemManagerLink(int index, String value){
		if(items.size()>index){
			items.get(index).setTip(value);
		}
	}

}
