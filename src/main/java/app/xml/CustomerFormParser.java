/*
 * Reads a customer-edit XML stream into a title, a lock version, a list of project Members and a
 * list of form sections. Each section holds items, and each item holds up to three option groups.
 * parse walks the stream once. Nested loops each run until their own end tag, so every level
 * leaves the parser on the end tag it stopped at. The FormViewBuilder created per parse supplies
 * each new section and item. A section is appended to groups only when its end tag is read, and an
 * item is added to its section the same way. Option blocks go to parseOptions, which returns the
 * event it stopped on so the item loop can carry on from there.
 */
package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomerFormParser {
    /**
     * Stays "" unless a display_title element with text is read; setTitle also lets callers
     * replace it.
     */
    public String title = "";
    /**
     * One Member is appended for each project start tag, in document order, and later project
     * fields are written into it by list position. The field is public and non-final, which is why
     * getProjectCount checks it for null.
     */
    public List<Member> projects = new ArrayList();
    /**
     * Holds the raw lock_version text from inside customer_edit, or "" if none was read.
     */
    public String lockVersion = "";
    /**
     * Sections in the order their group end tags were read. findGroup searches this list by the
     * number each section carries, not by position.
     */
    public List<FormViewBuilder.FormSection> groups = new ArrayList();

    /**
     * Appends a blank Member. parse then targets it as the last position, getProjectCount() - 1,
     * so the project setters that follow fill the newest project.
     */
    public final void addProject() {
        Member project = new Member();
        projects.add(project);
    }

    public String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    /**
     * Looks a section up by the number it carried in the document, not by its list position. Null
     * comes back when no section has the number.
     */
    public FormViewBuilder.FormSection findGroup(int number) {
        for (int i = 0; i < getGroupCount(); i++) {
            FormViewBuilder.FormSection group = groups.get(i);
            if (number == group.getNumber()) {
                return group;
            }
        }

        return null;
    }

    /**
     * Counts sections in groups; findGroup uses it as its loop bound.
     */
    public int getGroupCount() {
        return groups.size();
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public final void setLockVersion(String value) {
        lockVersion = value;
    }

    public List<Member> getProjects() {
        return projects;
    }

    /**
     * Returns 0 when projects has been set to null, whereas the other project accessors call
     * projects.size() directly.
     */
    public final int getProjectCount() {
        if (projects == null) {
            return 0;
        }
        return projects.size();
    }

    /**
     * Looks up by list position and returns an empty string when number is at least the
     * project count.
     */
    public String getProjectId(int number) {
        if (projects.size() > number) {
            return projects.get(number).getId();
        }
        return "";
    }

    /**
     * A negative number passes the size check, and List.get then throws IndexOutOfBoundsException.
     */
    public String getProjectName(int number) {
        if (projects.size() > number) {
            return projects.get(number).getName();
        }
        return "";
    }

    /**
     * Like the other project setters, this does nothing when tag is not less than the project
     * count.
     */
    public final void setProjectIndex(int tag, int value) {
        if (projects.size() > tag) {
            projects.get(tag).setIndex(value);
        }
    }

    /**
     * Writes the id into the Member at position tag. The value is stored as given, with no
     * decoding here.
     */
    public final void setProjectId(int tag, String value) {
        if (projects.size() > tag) {
            projects.get(tag).setId(value);
        }
    }

    /**
     * parse hands this a value it has already URL-decoded.
     */
    public final void setProjectName(int tag, String value) {
        if (projects.size() > tag) {
            projects.get(tag).setName(value);
        }
    }

    /**
     * Fills this instance from the stream, read as UTF-8. Each branch handles one top-level
     * element and leaves the parser on its last event. The shared next() at the bottom of the loop
     * then steps past that event. An IOException or XmlPullParserException ends parsing with a
     * false return, and whatever was read up to that point stays in the fields.
     */
    public boolean parse(LoginSession libc, InputStream input) {
        // A single builder serves every section and item created during this parse call.
        FormViewBuilder builder = new FormViewBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    // One event after the start tag is read; an empty display_title yields END_TAG
                    // and leaves the title unchanged.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        setTitle(libc.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
                    // Position of the project that index, project_id and project_name write to. It
                    // starts at 0, so those tags arriving before any project start tag aim at
                    // position 0. When no project exists yet, the setters ignore them. Example:
                    // the first project start tag makes the count 1 and index 0, and the second
                    // makes index 1.
                    int index = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // The break leaves the parser on the project_list end tag for the outer
                        // loop's shared next().
                        if (eventType == XmlPullParser.END_TAG && "project_list".equals(parser.getName())) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
                            addProject();
                            index = getProjectCount() - 1;
                        } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // The number is parsed through parseIntOrDefault with -1 as the
                                // fallback, and stored on the project at the current position.
                                setProjectIndex(index, libc.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectId(index, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectName(index, libc.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && "customer_edit".equals(parser.getName())) {
                    // Scans until the customer_edit end tag. The customer id and lock version can
                    // appear anywhere in it, including between groups.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "customer_edit".equals(parser.getName())) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCustomerId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "lock_version".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setLockVersion(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                            // The section exists only locally until its end tag. If the document
                            // ends or parsing fails first, it is never added to groups.
                            FormViewBuilder.FormSection group = builder.createSection();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                                    // Appending here, before the break, is the only point where a
                                    // section joins groups.
                                    groups.add(group);
                                    break;
                                }
                                // Only an index outside display_item reaches this branch, because
                                // the display_item loop consumes its own index tags. This number
                                // is what findGroup matches.
                                if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        group.setNumber(libc.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "group_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        group.setName(libc.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "display_item".equals(parser.getName())) {
                                    // Like sections, the item is attached to its section only on
                                    // the display_item end tag.
                                    FormViewBuilder.FormItem item = builder.createItem();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "display_item".equals(parser.getName())) {
                                            group.addItem(item);
                                            break;
                                        }
                                        // Each field branch reads just the one event after its
                                        // start tag. An empty element yields END_TAG instead of
                                        // TEXT, so that item field keeps whatever value the
                                        // builder gave it.
                                        if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setNumber(libc.parseIntOrDefault(parser.getText(), -1));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "table_id".equals(parser.getName())) {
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
                                            // Display names and text values are URL-decoded
                                            // through libc, while ids, codes, flags and types are
                                            // stored as the raw text.
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setLabel(libc.urlDecode(parser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "view_disp_name".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setCustomTitle(libc.urlDecode(parser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "view_detail_name".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setName(libc.urlDecode(parser.getText()));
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
                                                item.setMinLength(libc.parseIntOrDefault(parser.getText(), -1));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "min_length".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setMaxLength(libc.parseIntOrDefault(parser.getText(), -1));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "format_id".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setNote(parser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "supplement_value".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setSupplementValue(libc.urlDecode(parser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setValue(libc.urlDecode(parser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "view_name".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setAltValue(libc.urlDecode(parser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "display_sort".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setColumnIndex(parser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setMemo(parser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setAuxCode(parser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "ruby_type".equals(parser.getName())) {
                                            eventType = parser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                item.setRank(libc.parseIntOrDefault(parser.getText(), -1));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {
                                            // parseOptions reads the whole option_select block and
                                            // returns the event it stopped on, normally that
                                            // block's end tag. Assigning it back keeps the item
                                            // loop's end-of-document check current.
                                            eventType = parseOptions(parser, eventType, libc, item, 0);
                                        } else if (eventType == XmlPullParser.START_TAG && "option_select2".equals(parser.getName())) {
                                            // Group 1 collects choices from option_select2, so
                                            // they stay separate from the option_select choices in
                                            // group 0.
                                            eventType = parseOptions(parser, eventType, libc, item, 1);
                                        } else if (eventType == XmlPullParser.START_TAG && "option_select3".equals(parser.getName())) {
                                            eventType = parseOptions(parser, eventType, libc, item, 2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Steps past the event the current branch stopped on: a tag's text, or the end tag
                // of a list or customer_edit block.
                eventType = parser.next();
            }
        } catch (IOException e) {
            return false;
        } catch (XmlPullParserException e) {
            return false;
        }
        // Reached only when the outer loop has seen END_DOCUMENT.
        return true;
    }

    // groupIndex 0, 1 and 2 read the option_select, option_select2 and option_select3 blocks
    public final int parseOptions(XmlPullParser parser, int eventType, LoginSession libc, FormViewBuilder.FormItem item, int groupIndex) {
        // Any groupIndex other than 1 or 2 falls back to option_select. For example, 5 reads until
        // the option_select end tag but still stores its choices under group 5.
        String endTag = "option_select";
        if (groupIndex == 1) {
            endTag = "option_select2";
        } else if (groupIndex == 2) {
            endTag = "option_select3";
        }
        // Unlike parse, this method swallows IOException and XmlPullParserException. The caller
        // then gets the last event type assigned before the failure, not a failure flag.
        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
                // Stopping on the end tag leaves the parser there, so the caller's next() moves
                // past the whole block.
                if (eventType == XmlPullParser.END_TAG && endTag.equals(parser.getName())) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // A new empty choice is appended to the group before its fields are read.
                    // Example: the third item in a group gets choiceIndex 2.
                    item.addChoiceToGroup(groupIndex);
                    int choiceIndex = item.getChoiceCountByGroup(groupIndex) - 1;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // Field tags after this point apply only to the current choice, until the
                        // item end tag.
                        if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            break;
                        }
                        // Every setter below is addressed by group and choice index, so fields
                        // land on the choice just added.
                        if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceNumber(groupIndex, choiceIndex, libc.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceLabel(groupIndex, choiceIndex, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceValue(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceDescription(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // checked is stored as a number, parsed through parseIntOrDefault
                                // with -1 as the fallback, rather than as text.
                                item.setGroupChoiceSelected(groupIndex, choiceIndex, libc.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param1".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceNote(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param2".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceCaption(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param3".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceFootnote(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param4".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceSuffix(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "param5".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoicePrefix(groupIndex, choiceIndex, libc.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // The customer_link and manager_link text is stored raw here, as
                                // it is at item level.
                                item.setGroupChoiceHint(groupIndex, choiceIndex, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                item.setGroupChoiceTip(groupIndex, choiceIndex, parser.getText());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e2) {}

        // Normally this is the END_TAG of endTag. It is END_DOCUMENT if the document ended inside
        // the block, or the last value assigned if an exception was swallowed.
        return eventType;
    }

    public final void setToday(String value) {}

    public final void setCustomerId(String value) {}

}
