/*
 * A serializable bean made of text fields plus one int index. Every text field starts as "" rather
 * than null. Each accessor only reads or writes its own field, with no checks, so a caller fills
 * whichever fields apply and reads the others as empty strings.
 */
package app.xml;

import java.io.Serializable;

/**
 * Generic record of a parsed list entry or form field (project, user, facility, type, option,
 * or one input field with its type, limit and required flag). Each parser fills the fields its
 * reply carries; the rest stay "".
 */
public class Member implements Serializable {

	/**
	 * Starts at 0 rather than a marker such as -1, so an index that was never set cannot be told
	 * apart from a real 0.
	 */
	private int index = 0;
	/**
	 * Each setter stores whatever it is given, null included, so the "" default holds only until a
	 * caller passes null.
	 */
	private String id = "";
	private String name = "";
	private String userId = "";
	private String code = "";
	private String value = "";
	private String label = "";
	private String key = "";
	private String type = "";
	private String entry = "";
	/**
	 * Held as text, not a boolean, and nothing here parses it, so the reader decides what counts
	 * as required.
	 */
	private String required = "";
	/**
	 * Also text rather than an int; any numeric conversion happens outside this class.
	 */
	private String limit = "";
	private String prefix = "";
	private String suffix = "";
	private String title = "";
	/**
	 * These three fields and index carry the same data as MessageEditForm.Project. That class
	 * defaults index to -1, while this one defaults it to 0.
	 */
	private String listId = "";
	private String projectId = "";
	private String projectName = "";

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }

	/** The parsed index, which orders the entries. */
	public int getOrder() { return index; }
	/**
	 * Same value as getIndex and getOrder, so a single setIndex call changes all three.
	 */
	public int getSortOrder() { return index; }

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getEntry() { return entry; }
	public void setEntry(String entry) { this.entry = entry; }

	public String getRequired() { return required; }
	public void setRequired(String required) { this.required = required; }

	public String getLimit() { return limit; }
	public void setLimit(String limit) { this.limit = limit; }

	public String getPrefix() { return prefix; }
	public void setPrefix(String prefix) { this.prefix = prefix; }

	public String getSuffix() { return suffix; }
	public void setSuffix(String suffix) { this.suffix = suffix; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getListId() { return listId; }
	public void setListId(String listId) { this.listId = listId; }

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }

	public String getProjectName() { return projectName; }
	public void setProjectName(String projectName) { this.projectName = projectName; }
}
