/*
 * Parses a case-list XML stream with a pull parser and keeps a display title, a next-page flag and
 * an ordered list of cases, which callers read back by index after parse returns. The top-level
 * loop acts on start tags. A list tag opens nested loops that consume events up to the matching
 * end tag. Each record's child values wait in locals until its closing tag, and the record is kept
 * only when its required fields are non-empty. State persists between calls: a list is replaced
 * only when its list tag is met, and the title and flag keep earlier values when their tags are
 * absent.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CaseListParser {
	/**
	 * Starts empty and holds the last URL-decoded display_title text seen by any parse call on
	 * this instance.
	 */
	private String displayTitle 	= "";
	/**
	 * False until a next_page tag with text is parsed, and it stays at the last parsed value
	 * across later calls.
	 */
	private boolean nextPage		= false;

	/**
	 * Null until parse meets a project_list tag, and each such tag swaps in a fresh list, so a
	 * second project_list in one document drops the earlier entries.
	 */
	private List<ProjectItem> 	projects 	= null;
	/**
	 * Null until parse meets a custcase_list tag, which swaps in a fresh list; getCaseCount treats
	 * null as zero.
	 */
	private List<CaseItem> 		cases 		= null;

	public CaseListParser() {
	}

	/**
	 * Clear cases
	 */
	public void clearCases() {
		// Before any parse has built the list, cases is null, so the guard lets this be called at
		// any time; afterwards the list is emptied rather than set to null.
		if (cases != null) {
			cases.clear();
		}
		return;
	}

	/**
	 * Get case
     *
     * @param  index case index
     * @return case item
	 */
	public CaseItem getCase(int index) {
		// No null or range check: valid indices run from 0 to getCaseCount() - 1, and calling this
		// before a parse has built the list throws NullPointerException.
		return cases.get(index);
	}

	/**
	 * Get CaseItem count
	 *
	 * @return CaseItem count
	 */
	public int getCaseCount() {
		if (cases == null) return 0;
        return cases.size();
	}

	/**
	 * Get display title
	 *
	 * @return title string
	 */
	public String getDisplayTitle() {
		return displayTitle;
	}

	/**
	 * Get next page flag
	 *
	 * @return if there is next page flag
	 */
	public boolean hasNextPage() {
		return nextPage;
	}

	/**
	 * Parse XML From stream
	 *
	 * @param xmlStream
	 *            XML stream source
	 * @return parsed xml stream
	 */
	public boolean parse(LoginSession session, InputStream xmlStream) {
		// A new parser is created on each call, so separate parses share no parser state.
		XmlPullParser parser;

		// These holders are shared by the project and case loops and are reset to empty at the
		// start of each record, so a missing child tag never inherits the previous record's value.
		String index 			= null;
		String caseId 			= null;
		String subject 			= null;
		String description		= null;
		String openedAt 			= null;
		String priorityName 	= null;
		String ownerName 		= null;

		try {
			parser = Xml.newPullParser();

			// 将获取得到的XML流解析数据作为输入，
			parser.setInput(xmlStream, "UTF-8");

			// 处理
			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// Each simple field reads the event after its start tag. For an empty element such
				// as <today/> that event is END_TAG, the TEXT test fails, and the stored value is
				// left unchanged.
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						// Integer.parseInt throws NumberFormatException on non-numeric text. That
						// is not among the caught exceptions, so it propagates out of parse.
						setPage(Integer.parseInt(parser.getText()));
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						// Boolean.parseBoolean gives true only for "true" in any letter case, so
						// "TRUE" gives true and "yes" or "1" gives false.
						setNextPage(Boolean.parseBoolean(parser.getText()));
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
					projects	= new ArrayList<ProjectItem>();

					// Runs until the matching end tag or the end of the document; the outer next()
					// then moves past the closing tag.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();
						if (parserEvent == XmlPullParser.END_TAG && "project_list".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
							String projectId 	= "";
							index = "";
							String projectName = "";
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								parserEvent = parser.next();
								if (parserEvent == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
									break;
								} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										projectId = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										projectName = session.urlDecode(parser.getText());
									}
								}
							}
							// A project missing any of the three values is dropped without error.
							if (!index.equals("") && !projectId.equals("") && !projectName.equals("")) {
								ProjectItem lItem = new ProjectItem();
								// The same NumberFormatException rule applies here, since the
								// index text is not checked to be numeric.
								lItem.setIndex(Integer.parseInt(index));
								lItem.setProjectId(projectId);
								lItem.setProjectName(projectName);

								// Placement is capped as for cases: with 2 projects, index 4
								// becomes position 2, after the last one.
								int projIndex = lItem.getIndex();
								if (projIndex > projects.size())
									projIndex = projects.size();
								projects.add(projIndex, lItem);
							}
						}
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "custcase_list".equals(parser.getName())) {
					// Any cases from an earlier parse or an earlier custcase_list are discarded
					// here, not merged.
					cases = new ArrayList<CaseItem>();

					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();
						if (parserEvent == XmlPullParser.END_TAG && "custcase_list".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "custcase".equals(parser.getName())) {
							index 			= "";
							caseId 			= "";
							subject 		= "";
							description 	= "";
							openedAt 		= "";
							priorityName 	= "";
							ownerName 		= "";

							// Child tags may appear in any order; unknown ones, including nested
							// elements, are skipped until the closing custcase tag.
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								parserEvent = parser.next();
								if (parserEvent == XmlPullParser.END_TAG && "custcase".equals(parser.getName())) {
									break;
								} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "case_id".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										caseId = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "detail_subject".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										subject = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "detail_description".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										description = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "opened_at".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										openedAt = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "priority_name".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										priorityName = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "owner_user_name".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										ownerName = session.urlDecode(parser.getText());
									}
								}
							}
							// Only index, case ID and subject are required; description,
							// opened-at, priority and owner may remain empty strings.
							if (!index.equals("") && !caseId.equals("") && !subject.equals("")) {
								CaseItem caseItem = new CaseItem();
								// Non-numeric index text throws NumberFormatException out of
								// parse.
								caseItem.setIndex(Integer.parseInt(index));
								caseItem.setCaseId(caseId);
								caseItem.setSubject(subject);
								caseItem.setDescription(description);
								caseItem.setOpenedAt(openedAt);
								caseItem.setPriorityName(priorityName);
								caseItem.setOwnerName(ownerName);

								// The index names the position, capped when past the end. With 4
								// cases, index 9 becomes 4 and index 4 appends. A negative index
								// throws IndexOutOfBoundsException.
								int caseIndex = caseItem.getIndex();
								if (caseIndex > cases.size())
									caseIndex = cases.size();
								cases.add(caseIndex, caseItem);
							}
						}
					}
				}
				// Moves forward after every branch. After a list loop this steps past its closing
				// tag; after a simple field it steps from TEXT to that field's END_TAG.
				parserEvent = parser.next();
			}
		} catch (IOException | XmlPullParserException e) {
			// False signals that the stream was not read to its end.
			return false;
		}
		// True even when the document held none of the recognised tags, in which case the state is
		// left as before.
		return true;
	}

	/**
	 * Set display title
	 *
	 * @param displayTitle
	 *            display title
	 */
	private void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	/**
	 * Set next page flag
	 *
	 * @param nextPage
	 * 			next page flag
	 */
	private void setNextPage(boolean nextPage) {
		this.nextPage = nextPage;
	}
	/**
	 * Set the page
	 *
	 * @param page
	 * 		page to be set
	 */
	private void setPage(int page) {
	}

	/**
	 * Set today's date
	 *
	 * @param today
	 */
	private void setToday(String today) {
	}
	  
	  /**
	   * CaseItem
	   */
	  public class CaseItem {
		  /**
		   * Stays at -1 until parse calls setIndex with the parsed value.
		   */
		  private int index 			= -1;
		  private String caseId 		= "";
		  private String subject 		= "";
		  private String description 	= "";
		  private String openedAt 		= "";
		  private String priorityName 	= "";
		  private String ownerName 		= "";

		  public CaseItem() {
			  super();
		  }
		  /**
		   * Get case ID
	       *
	       * @return case ID
		   */
		  public String getCaseId() {
			  return caseId;
		  }

		  /**
		   * Get description
	       *
	       * @return description
		   */
		  public String getDescription() {
			  return description;
		  }

		  /**
		   * Get opened at
	       *
	       * @return opened at
		   */
		  public String getOpenedAt() {
			  return openedAt;
		  }

		  /**
		   * Get owner name
	       *
	       * @return owner name
		   */
		  public String getOwnerName() {
			  return ownerName;
		  }

		  /**
		   * Get priority name
	       *
		   * @return priority name
		   */
		  public String getPriorityName() {
			  return priorityName;
		  }

		  /**
		   * Get subject
	       *
       	   * @return subject
		   */
	      public String getSubject() {
			  return subject;
	      }

	      /**
	       * Set the Index
	       *
	       * @param	value
	       * 	index value
	       */
		  public void setIndex(int value) {
		      this.index = value;
		  }

		  /**
	       * Get index
	       *
	       * @return index
	       */
		  public int getIndex() {
		      return index;
		  }

	      /**
	       * Set case ID
	       *
	       * @param	value
	       * 	case ID
	       */
		  public void setCaseId(String value) {
	          this.caseId = value;
	      }

		  /**
	       * Set Description
	       *
	       * @param	description
	       */
		  public void setDescription(String description) {
			this.description = description;
		}

	      /**
	       * Set OpenedAt
	       *
	       * @param	Date
	       */
	      public void setOpenedAt(String Date) {
	          this.openedAt = Date;
	      }

	      /**
	       * Set owner
	       *
	       * @param	value
	       * 	owner name
	       */
	      private void setOwnerName(String value) {
	          // Private, but parse can still call it because the enclosing class may use private
	          // members of its inner classes.
	          this.ownerName = value;
	      }

	      /**
	       * Set priority name
	       *
	       * @param	value
	       * 	priority name
	       */
	      public void setPriorityName(String value) {
	          this.priorityName = value;
	      }

	      /**
	       * Set Subject
	       *
	       * @param	value the subject
	       */
	      public void setSubject(String value) {
	          this.subject = value;
	      }
	  }
	  
	  /**
	   * Project item
	   *
	   */
	  public class ProjectItem {
		  /**
		   * Stays at -1 until parse calls setIndex; parse then uses it as the insertion position
		   * in projects.
		   */
		  private int index = -1;

		  public ProjectItem() {
		      super();
		  }

	      /**
	       * Set the Index
	       *
	       * @param	value
	       * 	index value
	       */
		  public void setIndex(int value) {
		      this.index = value;
		  }

		  /**
	       * Get index
	       *
	       * @return index
	       */
		  public int getIndex() {
		      return index;
		  }

		  public void setProjectId(String value) {
	      }

		  public void setProjectName(String value) {
	      }
	  }
}
