/*
 * Builds an in-memory negotiation edit form from an XML stream: a title, an ordered role list,
 * projects, a lock version, form sections made through FormViewBuilder, single-value Member
 * fields, and manager and goods entries. parse walks one XmlPullParser forward. For each container
 * element it runs a nested loop up to that element's end tag. parseOptionSelect and parseField
 * take the same parser mid-stream and return once their own end tag is read. For repeated entries,
 * parse first appends a blank entry and then passes its position to the setters ending in At,
 * which ignore positions outside the list.
 */
package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.FormViewBuilder.FormItem;
import app.form.FormViewBuilder.FormSection;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one negotiation edit form filled by parse(). Single values are Member objects, and
 * repeated entries are kept in lists in document order, apart from roles, which are placed by
 * their index.
 */
public class NegotiationForm {
	/**
	 * Set only from a display_title element met outside role_list, project_list and
	 * negotiation_edit, because those loops consume their own children; it stays empty when no
	 * such element is read.
	 */
	public String displayTitle;
	/**
	 * Ordered by each role's index element through positional insertion in parse, so the final
	 * order can differ from arrival order.
	 */
	public List<Member> roles;
	/**
	 * One Member per project element, in document order; the project's index is stored on its
	 * Member but never moves it within the list.
	 */
	public List<Member> projects;
	/**
	 * The lock_version text from inside negotiation_edit, kept exactly as sent without URL
	 * decoding; empty until that element is read.
	 */
	public String lockVersion;
	/**
	 * Sections from group elements in document order; a section joins this list only when its
	 * closing group tag is read.
	 */
	public List<FormSection> groups;
	/**
	 * This field and the other Member fields below are replaced by a new Member from parseField
	 * each time the matching element appears directly inside negotiation_edit, so a repeated
	 * element leaves only its last occurrence.
	 */
	public Member managerName;
	public Member role;
	/**
	 * Filled inside n_manager_list, where each manager tag appends one entry that the following
	 * sibling fields then fill.
	 */
	public List<ManagerEntry> managers;
	public Member goodsName;
	public Member quantity;
	public Member standardPrice;
	public Member salesPrice;
	public Member totalPrice;
	public Member grossMargin;
	public Member rate;
	/**
	 * Filled inside n_goods_list the same way as managers: each goods tag appends one entry and
	 * later fields write to it by position.
	 */
	public List<GoodsEntry> goodsList;
	/**
	 * hideNGoods and hideNManager are not set in the constructor, so they start at 0, the int
	 * default; parse sets -1 when the element's text is not a number.
	 */
	public int hideNGoods;
	public int hideNManager;

	/**
	 * Every list and Member is created here, so callers find objects, not null, even when
	 * parse fails early or the document omits an element.
	 */
	public NegotiationForm() {
		displayTitle = "";
		roles = new ArrayList<Member>();
		projects = new ArrayList<Member>();
		lockVersion = "";
		groups = new ArrayList<FormViewBuilder.FormSection>();
		managerName = new Member();
		role = new Member();
		managers = new ArrayList<NegotiationForm.ManagerEntry>();
		goodsName = new Member();
		quantity = new Member();
		standardPrice = new Member();
		salesPrice = new Member();
		totalPrice = new Member();
		grossMargin = new Member();
		rate = new Member();
		goodsList = new ArrayList<GoodsEntry>();
	}

	/**
	 * These getters read through whichever Member the field holds at the time of the call, so
	 * before parse, or when the element never appears, they read the empty Member made in the
	 * constructor, and afterwards the one built by parseField.
	 */
	public String getStandardPricePrefix() {
		return this.standardPrice.getPrefix();
	}

	public String getStandardPriceSuffix() {
		return this.standardPrice.getSuffix();
	}

	public String getStandardPriceValue() {
		return this.standardPrice.getValue();
	}

	public String getGrossMarginPrefix() {
		return this.grossMargin.getPrefix();
	}

	public String getSalesPriceValue() {
		return this.salesPrice.getValue();
	}

	public String getSalesPriceSuffix() {
		return this.salesPrice.getSuffix();
	}

	public String getSalesPricePrefix() {
		return this.salesPrice.getPrefix();
	}

	public String getSalesPriceName() {
		return this.salesPrice.getName();
	}

	public String getTotalPriceValue() {
		return this.totalPrice.getValue();
	}

	public String getTotalPricePrefix() {
		return this.totalPrice.getPrefix();
	}

	public String getTotalPriceSuffix() {
		return this.totalPrice.getSuffix();
	}

	/**
	 * Returns the list object itself, not a copy, so entries added or removed by a caller change
	 * this form.
	 */
	public List<GoodsEntry> getGoodsList() {
		return this.goodsList;
	}

	public String getQuantityValue() {
		return this.quantity.getValue();
	}

	public String getQuantityName() {
		return this.quantity.getName();
	}

	public String getRateValue() {
		return this.rate.getValue();
	}

	public String getGrossMarginValue() {
		return this.grossMargin.getValue();
	}

	public String getGrossMarginSuffix() {
		return this.grossMargin.getSuffix();
	}

	/**
	 * Also the live list; its order is the index-based order built in parse.
	 */
	public List<Member> getRoles() {
		return this.roles;
	}

	/**
	 * Reads the whole stream in one forward pass. Each recognised element is consumed up to its
	 * own end tag by a nested loop, and the outer loop's final next() then steps past that end
	 * tag. Any IOException or XmlPullParserException ends parsing, returns false and keeps whatever
	 * was already stored. Lists are appended to and never cleared, so calling parse twice on one
	 * instance accumulates entries. Display text goes through session.urlDecode, while ids, flags
	 * and codes are stored as sent.
	 */
	public boolean parse(LoginSession session, InputStream in) {
		// One builder per parse call, used only as a factory here: createSection and createItem
		// supply the objects that the group and display_item loops fill.
		FormViewBuilder formBuilder = new FormViewBuilder();
		try {
			// The encoding is passed explicitly, so the parser reads the stream as UTF-8 instead
			// of detecting the encoding from the document.
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			// Right after setInput the event is START_DOCUMENT, so the first pass through the loop
			// matches no branch and only advances.
			int eventType = parser.getEventType();
			// Shared scratch state: each list loop resets it and then uses it as the position of
			// the entry being filled, and the role loop uses it for the current list size.
			int count;
			FormSection group;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("display_title".equals(parser.getName())) {
						// Text is taken only when the very next event is TEXT; an empty element
						// yields its end tag instead, stores nothing and leaves the earlier value.
						// Every leaf read below follows this same pattern.
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							this.setDisplayTitle(session.urlDecode(parser
									.getText()));
						}
					}
				}
				// The same tag names mean different things depending on nesting. "role" inside
				// role_list is a list entry, but inside negotiation_edit it is a Member field.
				// "name", "quantity", "rate" and "index" are taken by whichever inner loop is
				// open. Moving a branch out of its loop changes which setter receives the text.
				if (eventType == XmlPullParser.START_TAG) {
					// This test runs on the event left by the display_title check; after that
					// branch the event is TEXT or an end tag, so no single start tag is handled by
					// both checks.
					if ("role_list".equals(parser.getName())) {
						// Every nested loop here has the same shape: advance, stop at its own end
						// tag, and otherwise dispatch on start tags. Each also stops at
						// END_DOCUMENT, so a document that ends early closes all loops instead of
						// spinning.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if (eventType == XmlPullParser.END_TAG) {
								if ("role_list".equals(parser.getName())) {
									break;
								}
							}
							if (eventType == XmlPullParser.START_TAG) {
								if ("role".equals(parser.getName())) {
									// Values are collected into locals and the Member is built
									// only after the closing role tag, so a role's children may
									// appear in any order.
									String sIndex = "";
									String sRoleId = "";
									String sRoleLabel = "";
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG) {
											if ("role".equals(parser.getName())) {
												break;
											}
										}
										if (eventType == XmlPullParser.START_TAG) {
											if ("index".equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													sIndex = parser.getText();
												}
											} else if ("role_id".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													sRoleId = parser.getText();
												}
											} else if ("role_label"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													sRoleLabel = session
															.urlDecode(parser
																	.getText());
												}
											}
										}
									}
									// A role lacking an index or a label is dropped entirely,
									// while a missing role_id is allowed and leaves the id empty.
									if (!sIndex.equals("")
											&& !sRoleLabel.equals("")) {
										Member newRole = new Member();
										newRole.setIndex(session.parseIntOrDefault(
												sIndex, -1));
										newRole.setId(sRoleId);
										newRole.setName(sRoleLabel);
										// Out-of-range indexes include the -1 given for text that
										// does not parse as a number. With count 0 and index 4 the
										// role goes to 0. With count 3 and index 5 it goes to 3,
										// after the roles already present.
										// Index 3 with count 3 is in range and appends.
										int index = newRole.getIndex();
										count = roles.size();
										// an index outside the list is moved onto the end
										if (index < 0 || index > count) {
											index = count;
										}
										// add(index, ...) inserts and shifts later roles right.
										// For example, with roles arriving with indexes 2, 0 and
										// 1: the first goes to 0 because the list is empty, giving
										// A. The second goes to 0, giving B A. The third goes to
										// 1, giving B C A, which is index order.
										roles.add(index, newRole);
									}
								}
							}
						}
					} else if ("project_list".equals(parser.getName())) {
						// Fields read before the first project tag target position 0; while the
						// list is empty, the range check in the setters drops them.
						count = 0;
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if (eventType == XmlPullParser.END_TAG) {
								if ("project_list".equals(parser.getName())) {
									break;
								}
							}
							if (eventType == XmlPullParser.START_TAG) {
								if ("project".equals(parser.getName())) {
									this.addProject();
									// Position of the project just appended, so the index,
									// project_id and project_name that follow go to it; after the
									// third project tag, for example, count becomes 2.
									count = this.getProjectCount() - 1;
								} else if ("index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The parsed index is only recorded on the Member; unlike
										// roles, the list is not reordered by it.
										this.setProjectIndexAt(
												count,
												session.parseIntOrDefault(
														parser.getText(), -1));
									}
								} else if ("project_id"
										.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setProjectIdAt(count,
												parser.getText());
									}
								} else if ("project_name".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setProjectNameAt(count, session
												.urlDecode(parser.getText()));
									}
								}
							}
						}
					} else if ("negotiation_edit".equals(parser.getName())) {
						// Children of negotiation_edit are dispatched here. Tags with the same
						// names inside n_goods_list or n_manager_list are taken by those inner
						// loops and never reach the single-value branches below.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if (eventType == XmlPullParser.END_TAG) {
								if ("negotiation_edit".equals(parser.getName())) {
									break;
								}
							}
							if (eventType == XmlPullParser.START_TAG) {
								if ("negotiation_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setNegotiationId(parser.getText());
									}
								} else if ("lock_version".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setLockVersion(parser.getText());
									}
								} else if ("hide_n_goods".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setHideNGoods(session
												.parseIntOrDefault(
														parser.getText(), -1));
									}
								} else if ("hide_n_manager".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setHideNManager(session
												.parseIntOrDefault(
														parser.getText(), -1));
									}
								} else if ("group".equals(parser.getName())) {
									// The section is created at the start tag but added to groups
									// only at its end tag, so a group cut off by END_DOCUMENT is
									// not kept.
									group = formBuilder.createSection();
									FormItem formItem;
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG) {
											if ("group".equals(parser.getName())) {
												this.groups.add(group);
												break;
											}
										}
										if (eventType == XmlPullParser.START_TAG) {
											// An index at this level numbers the section itself;
											// an index inside display_item is consumed by the item
											// loop below and numbers the item instead.
											if ("index".equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													// findGroupById later matches on this number; text
													// that does not parse is stored as -1.
													group.setNumber(session
															.parseIntOrDefault(
																	parser.getText(),
																	-1));
												}
											} else if ("group_name"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													group.setName(session
															.urlDecode(parser
																	.getText()));
												}
											} else if ("display_item"
													.equals(parser.getName())) {
												// Like the section, the item is attached to its
												// group only when the closing display_item tag is
												// read, after all of its children have been set.
												formItem = formBuilder
														.createItem();
												while (eventType != XmlPullParser.END_DOCUMENT) {
													eventType = parser.next();
													if (eventType == XmlPullParser.END_TAG) {
														if ("display_item"
																.equals(parser
																		.getName())) {
															group.addItem(formItem);
															break;
														}
													}
													if (eventType == XmlPullParser.START_TAG) {
														if ("index"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setNumber(session
																		.parseIntOrDefault(
																				parser.getText(),
																				-1));
															}
														} else if ("table_id"
																.equals(parser
																		.getName())) {
															// table_id text goes into the item's code undecoded.
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setCode(parser
																		.getText());
															}
														} else if ("item_id"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																// item_id is stored as the group type, and item_type
																// further down as the group name, both undecoded.
																formItem.setGroupType(parser
																		.getText());
															}
														} else if ("item_disp_name"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setLabel(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("view_disp_name"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setCustomTitle(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("view_detail_name"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setName(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("item_type"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setGroupName(parser
																		.getText());
															}
														} else if ("required_flag"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setHint(parser
																		.getText());
															}
														} else if ("input_type"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setItemType(parser
																		.getText());
															}
														} else if ("validate_type"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setFormat(parser
																		.getText());
															}
														} else if ("max_length"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setMinLength(session
																		.parseIntOrDefault(
																				parser.getText(),
																				-1));
															}
														} else if ("min_length"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setMaxLength(session
																		.parseIntOrDefault(
																				parser.getText(),
																				-1));
															}
														} else if ("format_id"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setNote(parser
																		.getText());
															}
														} else if ("supplement_value"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setSupplementValue(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("value"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setValue(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("view_name"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setAltValue(session
																		.urlDecode(parser
																				.getText()));
															}
														} else if ("display_sort"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setColumnIndex(parser
																		.getText());
															}
														} else if ("customer_link"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setMemo(parser
																		.getText());
															}
														} else if ("manager_link"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																formItem.setAuxCode(parser
																		.getText());
															}
														} else if ("ruby_type"
																.equals(parser
																		.getName())) {
															eventType = parser
																	.next();
															if (eventType == XmlPullParser.TEXT) {
																// ruby_type is read as a number, with -1 when its
																// text does not parse.
																formItem.setRank(session
																		.parseIntOrDefault(
																				parser.getText(),
																				-1));
															}
														} else if ("option_select"
																.equals(parser
																		.getName())) {
															// The helper consumes everything up to the closing
															// option_select tag and returns the last event it
															// read, which this loop continues from; option
															// groups 0, 1 and 2 correspond to option_select,
															// option_select2 and option_select3.
															eventType = parseOptionSelect(
																	parser,
																	eventType,
																	session,
																	formItem,
																	0);
														} else if ("option_select2"
																.equals(parser
																		.getName())) {
															eventType = parseOptionSelect(
																	parser,
																	eventType,
																	session,
																	formItem,
																	1);
														} else if ("option_select3"
																.equals(parser
																		.getName())) {
															eventType = parseOptionSelect(
																	parser,
																	eventType,
																	session,
																	formItem,
																	2);
														}
													}
												}
											}
										}
									}
								} else if ("manager_name".equals(parser
										.getName())) {
									// parseField reads from this start tag to the end tag with the
									// same name and returns a new Member, which replaces the
									// stored one; children it does not recognise are skipped.
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setManagerNameField(value);
								} else if ("role".equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setRoleField(value);
								} else if ("n_manager_list".equals(parser
										.getName())) {
									// Reset so that fields read before the first manager tag
									// target position 0, which the setters ignore while the list
									// is empty.
									count = 0;
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG) {
											if ("n_manager_list".equals(parser
													.getName())) {
												break;
											}
										}
										if (eventType == XmlPullParser.START_TAG) {
											if ("manager".equals(parser
													.getName())) {
												this.addManager();
												// After the first manager tag count is 0, so the
												// ids, name and role fields that follow fill the
												// first ManagerEntry.
												count = this.getManagerCount() - 1;
											} else if ("index".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setManagerIndexAt(
															count,
															session.parseIntOrDefault(
																	parser.getText(),
																	-1));
												}
											} else if ("negotiation_manager_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setNegotiationManagerIdAt(
															count,
															parser.getText());
												}
											} else if ("cmn_m_manager_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setCmnManagerIdAt(
															count,
															parser.getText());
												}
											} else if ("manager_history_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setManagerHistoryIdAt(
															count,
															parser.getText());
												}
											} else if ("name".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													// Within a manager entry, name is the manager's own
													// name and is URL-decoded, while the three ids and
													// role_id are kept raw.
													this.setManagerNameAt(
															count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("role_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setManagerRoleIdAt(
															count,
															parser.getText());
												}
											} else if ("role_name"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setManagerRoleNameAt(
															count,
															session.urlDecode(parser
																	.getText()));
												}
											}
										}
									}
								} else if ("goods_name".equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setGoodsNameField(value);
								} else if ("quantity".equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setQuantityField(value);
								} else if ("standard_price".equals(parser
										.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setStandardPriceField(value);
								} else if ("sales_price".equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setSalesPriceField(value);
								} else if ("total_price"
										.equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setTotalPriceField(value);
								} else if ("gross_margin".equals(parser
										.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setGrossMarginField(value);
								} else if ("rate".equals(parser.getName())) {
									Member value = this.parseField(parser,
											eventType, parser.getName(),
											session);
									this.setRateField(value);
								} else if ("n_goods_list".equals(parser
										.getName())) {
									// Reset per list, as for managers and projects, so early stray
									// fields fall on position 0 and are dropped while the list is
									// empty.
									count = 0;
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG) {
											if ("n_goods_list".equals(parser
													.getName())) {
												break;
											}
										}
										if (eventType == XmlPullParser.START_TAG) {
											if ("goods".equals(parser.getName())) {
												this.addGoods();
												// Position of the goods entry just appended; every
												// following field up to the next goods tag writes to
												// it.
												count = this.getGoodsCount() - 1;
											} else if ("index".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setGoodsIndexAt(
															count,
															session.parseIntOrDefault(
																	parser.getText(),
																	-1));
												}
											} else if ("negotiation_goods_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setNegotiationGoodsIdAt(
															count,
															parser.getText());
												}
											} else if ("goods_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setGoodsIdAt(count,
															parser.getText());
												}
											} else if ("goods_history_id"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setGoodsHistoryIdAt(
															count,
															parser.getText());
												}
											} else if ("name".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setGoodsNameAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("quantity"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													// Inside a goods element, quantity, prices,
													// gross_margin and rate are decoded strings on the
													// entry, not Member fields as they are directly
													// under negotiation_edit.
													this.setQuantityAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("standard_price".equals(parser
															.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													// setStandardPriceAt strips commas after decoding,
													// so text that decodes to 1,200 is stored as 1200.
													this.setStandardPriceAt(count, session.urlDecode(parser.getText()));
												}
											} else if ("sales_price"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setSalesPriceAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("total_price"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setTotalPriceAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("gross_margin"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setGrossMarginAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("rate"
													.equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													this.setRateAt(count,
															session.urlDecode(parser
																	.getText()));
												}
											}
										}
									}
								}
							}
						}
					}
				}

				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// Reached only when no exception escaped the loops in parse; parseField and
		// parseOptionSelect swallow their own exceptions and let parse carry on.
		return true;
	}

	/**
	 * Expects the parser on an option_select, option_select2 or option_select3 start tag. It reads
	 * each item into a new choice of the given option group and returns the event that stopped it,
	 * normally the matching end tag. Exceptions are caught here, so a read failure ends this
	 * helper quietly and parse continues from the returned event.
	 */
	public final int parseOptionSelect(XmlPullParser parser, int eventType,
			LoginSession session, FormItem formItem, int optionGroup) {
		// Any optionGroup other than 1 or 2, including 0, keeps the name option_select; 2, for
		// example, gives option_select3.
		String endTag = "option_select";
		if (optionGroup == 1) {
			endTag += "2";
		} else if (optionGroup == 2) {
			endTag += "3";
		}

		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					if (endTag.equals(parser.getName())) {
						break;
					}
				}
				if (eventType == XmlPullParser.START_TAG) {
					// Only item children are read; any other element directly under the option
					// block is passed over without effect.
					if ("item".equals(parser.getName())) {
						// The position used for every field below is the group's choice count
						// minus one, read after the add; with three choices after the add, for
						// example, the fields go to position 2.
						formItem.addChoiceToGroup(optionGroup);
						int choiceIndex = formItem
								.getChoiceCountByGroup(optionGroup) - 1;
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if (eventType == XmlPullParser.END_TAG) {
								if ("item".equals(parser.getName())) {
									break;
								}
							}
							if (eventType == XmlPullParser.START_TAG) {
								if ("index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceNumber(
												optionGroup, choiceIndex,
												session.parseIntOrDefault(
														parser.getText(), -1));
									}
								} else if ("id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceLabel(
												optionGroup, choiceIndex,
												parser.getText());
									}
								} else if ("title".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceValue(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("value".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceDescription(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("checked".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// checked is stored as a number, with -1 when its text
										// does not parse.
										formItem.setGroupChoiceSelected(
												optionGroup,
												choiceIndex,
												session.parseIntOrDefault(
														parser.getText(), -1));
									}
								} else if ("checklist".equals(parser.getName())) {
									// name and rate are recognised only inside this checklist
									// block and are both stored on the current choice, name
									// decoded and rate raw.
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG) {
											if ("checklist".equals(parser
													.getName())) {
												break;
											}
										}
										if (eventType == XmlPullParser.START_TAG) {
											if ("name".equals(parser.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													formItem.setGroupChoiceSupplementFirst(
															optionGroup,
															choiceIndex,
															session.urlDecode(parser
																	.getText()));
												}
											} else if ("rate".equals(parser
													.getName())) {
												eventType = parser.next();
												if (eventType == XmlPullParser.TEXT) {
													// Kept as raw text without decoding, unlike the
													// checklist name above.
													formItem.setGroupChoiceSupplementSecond(
															optionGroup,
															choiceIndex,
															parser.getText());
												}
											}
										}
									}
								} else if ("param1".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceNote(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("param2".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceCaption(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("param3".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceFootnote(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("param4".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceSuffix(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("param5".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoicePrefix(
												optionGroup, choiceIndex,
												session.urlDecode(parser
														.getText()));
									}
								} else if ("customer_link".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// customer_link and manager_link are stored raw as the
										// choice's hint and tip.
										formItem.setGroupChoiceHint(optionGroup,
												choiceIndex, parser.getText());
									}
								} else if ("manager_link".equals(parser
										.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupChoiceTip(optionGroup,
												choiceIndex, parser.getText());
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		// After a caught exception this is the last event read before the failure, because a
		// throwing next() never assigns eventType, so it need not be an end tag.
		return eventType;
	}

	public final void setDisplayTitle(String sDisplayTitle) {
		this.displayTitle = sDisplayTitle;
	}

	public String getDisplayTitle() {
		return this.displayTitle;
	}

	public final void setHideNGoods(int nHideNGoods) {
		this.hideNGoods = nHideNGoods;
	}

	public int getHideNGoods() {
		return this.hideNGoods;
	}

	public final void setHideNManager(int nHideNManager) {
		this.hideNManager = nHideNManager;
	}

	public int getHideNManager() {
		return this.hideNManager;
	}

	/**
	 * Appends a blank GoodsEntry; parse then fills it by passing getGoodsCount() - 1 to the
	 * setters ending in At.
	 */
	public final void addGoods() {
		GoodsEntry eachGoods = new GoodsEntry();
		this.goodsList.add(eachGoods);
	}

	public final void setNegotiationId(String sNegotiationId) {
		// the value will not be stored
	}

	public final void setLockVersion(String sLockVersion) {
		this.lockVersion = sLockVersion;
	}

	public String getLockVersion() {
		return this.lockVersion;
	}

	public final void addManager() {
		ManagerEntry eachManager = new ManagerEntry();
		this.managers.add(eachManager);
	}

	/**
	 * The Member is stored as given; getManagerNameValue dereferences it, so storing null leads to
	 * a NullPointerException there.
	 */
	public final void setManagerNameField(Member value) {
		this.managerName = value;
	}

	public String getManagerNameValue() {
		return this.managerName.getValue();
	}

	public final void setRoleField(Member value) {
		this.role = value;
	}

	public String getRoleValue() {
		return this.role.getValue();
	}

	/**
	 * Projects use Member rather than a dedicated entry type; parse sets only index, id and name
	 * on them.
	 */
	public final void addProject() {
		Member value = new Member();
		this.projects.add(value);
	}

	/**
	 * Returns 0 when the public list field has been set to null; otherwise it is the list size.
	 */
	public final int getProjectCount() {
		if (this.projects == null)
			return 0;
		return this.projects.size();
	}

	public List<Member> getProjects() {
		return this.projects;
	}

	/**
	 * Returns an empty string for positions outside the list; with three projects, index 3 or -1
	 * both give an empty string.
	 */
	public String getProjectIdAt(int index) {
		return (index >= 0 && this.projects.size() > index) ? this.projects.get(index).getId() : "";
	}

	public String getProjectNameAt(int index) {
		return (index >= 0 && this.projects.size() > index) ? this.projects.get(index).getName() : "";
	}

	/**
	 * This setter and the ones after it replace the whole Member, so any earlier value for that
	 * field is gone.
	 */
	public void setGoodsNameField(Member value) {
		this.goodsName = value;
	}

	public String getGoodsNameValue() {
		return this.goodsName.getValue();
	}

	public void setQuantityField(Member value) {
		this.quantity = value;
	}

	public void setStandardPriceField(Member value) {
		this.standardPrice = value;
	}

	public void setSalesPriceField(Member value) {
		this.salesPrice = value;
	}

	public void setTotalPriceField(Member value) {
		this.totalPrice = value;
	}

	public void setGrossMarginField(Member value) {
		this.grossMargin = value;
	}

	public void setRateField(Member value) {
		this.rate = value;
	}

	/**
	 * Reads from the start tag named elementEnd to the first end tag with that name and collects
	 * known children into a new Member. type goes to the Member's id and limit to its name, and
	 * every child's text is URL-decoded, flags included.
	 */
	public final Member parseField(XmlPullParser parser, int eventType,
			String elementEnd, LoginSession session) {
		// A new Member per call, so fields absent from this element are not carried over from an
		// earlier occurrence.
		Member ret = new Member();
		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					if (elementEnd.equals(parser.getName())) {
						break;
					}
				}
				if (eventType == XmlPullParser.START_TAG) {
					if ("title".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setTitle(session.urlDecode(parser.getText()));
						}
					} else if ("type".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setId(session.urlDecode(parser.getText()));
						}
					} else if ("limit".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setName(session.urlDecode(parser.getText()));
						}
					} else if ("value".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setValue(session.urlDecode(parser.getText()));
						}
					} else if ("required".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setRequired(session.urlDecode(parser.getText()));
						}
					} else if ("prefix".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setPrefix(session.urlDecode(parser.getText()));
						}
					} else if ("suffix".equals(parser.getName())) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							ret.setSuffix(session.urlDecode(parser.getText()));
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Any exception, not only parser errors, is caught above, so a failure returns the Member
		// filled so far.
		return ret;
	}

	/**
	 * Returns the first section whose number equals nGroupId, or null.
	 */
	public FormSection findGroupById(int nGroupId) {
		// Scans in list order, which is the document order of the group elements, so with two
		// sections numbered 3 the earlier one is returned.
		for (int i = 0; i < this.getGroupCount(); i++) {
			FormSection form = this.groups.get(i);
			if (nGroupId == form.getNumber()) {
				return form;
			}
		}
		return null;
	}

	public int getGroupCount() {
		return this.groups.size();
	}

	public List<ManagerEntry> getManagers() {
		return this.managers;
	}

	public final int getManagerCount() {
		return this.managers.size();
	}

	public final int getGoodsCount() {
		return this.goodsList.size();
	}

	/**
	 * Does nothing for positions outside 0 to size minus one; position 0 on an empty list, for
	 * example, is ignored.
	 */
	public final void setProjectIndexAt(int index, int projectIndex) {
		if (index >= 0 && this.projects.size() > index) {
			this.projects.get(index).setIndex(projectIndex);
		}
	}

	public final void setProjectIdAt(int index, String projectId) {
		if (index >= 0 && this.projects.size() > index) {
			this.projects.get(index).setId(projectId);
		}
	}

	public final void setProjectNameAt(int index, String projectName) {
		if (index >= 0 && this.projects.size() > index) {
			this.projects.get(index).setName(projectName);
		}
	}

	/**
	 * Like the project setters, each manager and goods setter below writes only when 0 <= index <
	 * size and otherwise does nothing.
	 */
	public void setManagerIndexAt(int index, int mgrIndex) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setIndex(mgrIndex);
		}
	}

	public void setNegotiationManagerIdAt(int index, String negoId) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setNegotiationManagerId(negoId);
		}
	}

	public void setCmnManagerIdAt(int index, String mgrId) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setCmnManagerId(mgrId);
		}
	}

	public void setManagerHistoryIdAt(int index, String mgrHistoryId) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setManagerHistoryId(mgrHistoryId);
		}
	}

	public void setManagerNameAt(int index, String name) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setManagerName(name);
		}
	}

	public void setManagerRoleIdAt(int index, String roleId) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setRoleId(roleId);
		}
	}

	public void setManagerRoleNameAt(int index, String roleName) {
		if (index >= 0 && this.managers.size() > index) {
			this.managers.get(index).setRoleName(roleName);
		}
	}

	public void setGoodsIndexAt(int index, int goodsIndex) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setIndex(goodsIndex);
		}
	}

	public void setNegotiationGoodsIdAt(int index, String negoGoodsId) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setNegotiationGoodsId(negoGoodsId);
		}
	}

	public void setGoodsIdAt(int index, String goodsId) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setGoodsId(goodsId);
		}
	}

	public void setGoodsHistoryIdAt(int index, String goodsHistoryId) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setGoodsHistoryId(goodsHistoryId);
		}
	}

	public void setGoodsNameAt(int index, String goodsName) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setGoodsName(goodsName);
		}
	}

	public void setQuantityAt(int index, String quantity) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setQuantity(quantity);
		}
	}

	public void setStandardPriceAt(int index, String standardPrice) {
		if (index >= 0 && this.goodsList.size() > index) {
			// Only commas are removed, so 1,234,567 becomes 1234567; other characters in the text
			// are kept.
			standardPrice = standardPrice.replace(",", "");
			this.goodsList.get(index).setStandardPrice(standardPrice);
		}
	}

	public void setSalesPriceAt(int index, String salesPrice) {
		if (index >= 0 && this.goodsList.size() > index) {
			salesPrice = salesPrice.replace(",", "");
			this.goodsList.get(index).setSalesPrice(salesPrice);
		}
	}

	/**
	 * Unlike standard and sales price, the total price text is stored with any commas it carries.
	 */
	public void setTotalPriceAt(int index, String totalPrice) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setTotalPrice(totalPrice);
		}
	}

	public void setGrossMarginAt(int index, String grossMargin) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setGrossMargin(grossMargin);
		}
	}

	public void setRateAt(int index, String rate) {
		if (index >= 0 && this.goodsList.size() > index) {
			this.goodsList.get(index).setRate(rate);
		}
	}

	/**
	 * Non-static inner class, so each instance belongs to a NegotiationForm; parse creates them
	 * only through addManager.
	 */
	public class ManagerEntry {
		public int index;
		public String negotiationManagerId;
		public String cmnManagerId;
		public String managerHistoryId;
		public String managerName;
		public String roleId;

		public ManagerEntry() {
			// -1 means no index element was read, or its text did not parse as a number.
			this.index = -1;
			this.negotiationManagerId = "";
			this.cmnManagerId = "";
			this.managerHistoryId = "";
			this.managerName = "";
			this.roleId = "";
		}

		public int getIndex() {
			return this.index;
		}

		public String getNegotiationManagerId() {
			return this.negotiationManagerId;
		}

		public String getCmnManagerId() {
			return this.cmnManagerId;
		}

		public String getManagerHistoryId() {
			return this.managerHistoryId;
		}

		public String getManagerName() {
			return this.managerName;
		}

		public String getRoleId() {
			return this.roleId;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setNegotiationManagerId(String negotiationManagerId) {
			this.negotiationManagerId = negotiationManagerId;
		}

		public void setCmnManagerId(String cmnManagerId) {
			this.cmnManagerId = cmnManagerId;
		}

		public void setManagerHistoryId(String managerHistoryId) {
			this.managerHistoryId = managerHistoryId;
		}

		public void setManagerName(String managerName) {
			this.managerName = managerName;
		}

		public void setRoleId(String roleId) {
			this.roleId = roleId;
		}

		public void setRoleName(String roleName) {
			// the role name is not stored
		}
	}

	/**
	 * Non-static inner class holding one goods row; parse creates instances only through addGoods,
	 * and every value except index is kept as a string.
	 */
	public class GoodsEntry {
		public int index;
		public String negotiationGoodsId;
		public String goodsId;
		public String goodsHistoryId;
		public String goodsName;
		public String quantity;
		public String standardPrice;
		public String salesPrice;
		public String totalPrice;
		public String grossMargin;
		public String rate;

		public GoodsEntry() {
			// Every field starts empty and index starts at -1, so fields missing from the goods
			// element read back as empty strings.
			this.index = -1;
			this.negotiationGoodsId = "";
			this.goodsId = "";
			this.goodsHistoryId = "";
			this.goodsName = "";
			this.quantity = "";
			this.standardPrice = "";
			this.salesPrice = "";
			this.totalPrice = "";
			this.grossMargin = "";
			this.rate = "";
		}

		public int getIndex() {
			return this.index;
		}

		public String getNegotiationGoodsId() {
			return this.negotiationGoodsId;
		}

		public String getGoodsId() {
			return this.goodsId;
		}

		public String getGoodsHistoryId() {
			return this.goodsHistoryId;
		}

		public String getGoodsName() {
			return this.goodsName;
		}

		public String getQuantity() {
			return this.quantity;
		}

		public String getStandardPrice() {
			return this.standardPrice;
		}

		public String getSalesPrice() {
			return this.salesPrice;
		}

		public String getTotalPrice() {
			return this.totalPrice;
		}

		public String getGrossMargin() {
			return this.grossMargin;
		}

		public String getRate() {
			return this.rate;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setNegotiationGoodsId(String negotiationGoodsId) {
			this.negotiationGoodsId = negotiationGoodsId;
		}

		public void setGoodsId(String goodsId) {
			this.goodsId = goodsId;
		}

		public void setGoodsHistoryId(String goodsHistoryId) {
			this.goodsHistoryId = goodsHistoryId;
		}

		public void setGoodsName(String goodsName) {
			this.goodsName = goodsName;
		}

		public void setQuantity(String quantity) {
			this.quantity = quantity;
		}

		/**
		 * Stores the text as given; comma stripping happens only in setStandardPriceAt, so direct
		 * calls here keep any commas.
		 */
		public void setStandardPrice(String standardPrice) {
			this.standardPrice = standardPrice;
		}

		public void setSalesPrice(String salesPrice) {
			this.salesPrice = salesPrice;
		}

		public void setTotalPrice(String totalPrice) {
			this.totalPrice = totalPrice;
		}

		public void setGrossMargin(String grossMargin) {
			this.grossMargin = grossMargin;
		}

		public void setRate(String rate) {
			this.rate = rate;
		}
	}
}
