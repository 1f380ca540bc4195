/*
 * Reads a streamed XML form description into public fields: a title, a list of projects, a lock
 * version string and a list of form sections, each holding form items with up to three groups of
 * choices. parseXml walks the pull-parser events once, and on each recognised start tag it either
 * stores the element's text through a setter or enters a nested loop that runs until the matching
 * end tag. parseOptionSelect shares the same parser and hands back the event it stopped on, so the
 * caller's loop carries on from there. Text is URL-decoded or turned into an int through the
 * LoginSession passed in, while some fields keep the raw text.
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

/**
 * Holds the parsed result and also does the parsing, so the same instance is read through its
 * getters after parseXml returns. Nothing is cleared before a parse, so parsing twice into one
 * instance adds to the project and section lists.
 */
public class ManagerFormParser 
{
    /**
     * Filled from display_title after URL decoding, and left as the empty string when the tag is
     * missing.
     */
    public String title;
    /**
     * Projects in document order, and the position in this list is the index the project setters
     * take. It is a public field, so code outside can replace it, which is why getProjectCount
     * checks for null.
     */
    public List<Member> projects;
    /**
     * Raw text of lock_version inside manager_edit, with no decoding or number parsing.
     */
    public String lockVersion;
    /**
     * Sections are added only when their closing group tag has been read, in document order.
     */
    public List<FormViewBuilder.FormSection> groups;
    
    /**
     * Every field starts non-null and empty, so the getters return "" or an empty list when
     * nothing has been parsed yet.
     */
    public ManagerFormParser()
    {
        title = "";
        projects = new ArrayList<Member>();
        lockVersion = "";
        groups = new ArrayList<FormViewBuilder.FormSection>();
    }

    /**
     * Appends a blank Member. The parser then fills it through the index setters using count =
     * size - 1, so it must be called before those setters for the project it starts.
     */
    public final void addProject() 
    {
        Member p = new Member();
        projects.add(p);
    }

    public final void setManagerId(String string) 
    {
        // NOT USED
    }

    public final void setTitle(String string) 
    {
        title = string;
    }

    public final void setToday(String string) 
    {
        // NOT USED
    }

    public final void setLockVersion(String string) 
    {
        lockVersion = string;
    }

    /**
     * An index at or past the end is ignored without error. For example, if an index tag comes
     * before any project tag, count is 0 and size is 0, so nothing is set.
     */
    public final void setProjectIndex(int projIndex, int value) 
    {
        if (projects.size() > projIndex )
        {
            Member m = projects.get(projIndex);
            m.setIndex(value);
        }
    }
    
    public final void setProjectId(int projIndex, String value) 
    {
        if (projects.size() > projIndex )
        {
            Member m = projects.get(projIndex);
            m.setId(value);
        }
    }

    public final void setProjectName(int projIndex, String value) 
    {
        if (projects.size() > projIndex )
        {
            Member m = projects.get(projIndex);
            m.setName(value);
        }
    }

    /**
     * Guards against the public field having been set to null, because the constructor never
     * leaves it null.
     */
    public final int getProjectCount() 
    {
        if (projects == null) return 0;
        return projects.size();
    }

    public int getGroupCount() 
    {
        return  groups.size();
    }

    /**
     * Linear scan that returns the first section whose number equals the index, or null when none
     * does. A section whose index text could not be parsed carries -1, so findGroup(-1) can match
     * it.
     */
    public FormViewBuilder.FormSection findGroup(int index)
    {
        for(int i = 0; i < getGroupCount(); i++)
        {
            FormViewBuilder.FormSection tableGroup = groups.get(i);
            if (index == tableGroup.getNumber())
            {
                return tableGroup;
            }
        }

        return null;
    }


    public String getTitle()
    {
        return title;
    }
    
    public String getLockVersion()
    {
        return lockVersion;
    }
    
    public List<Member> getProjects()
    {
        return projects;
    }
    
    /**
     * Returns "" for an index at or past the end. A negative index passes this guard and reaches
     * List.get, which throws.
     */
    public String getProjectName(int index)
    {
        if (projects.size() <= index) return "";
        return projects.get(index).getName();
    }
    
    /**
     * Same bounds rule as getProjectName: "" past the end, while a negative index reaches
     * List.get.
     */
    public String getProjectId(int index)
    {
        if (projects.size() <= index) return "";
        return projects.get(index).getId();
    }

    /**
     * Streaming parse of the whole document. Each nested loop reads until its own closing tag and
     * leaves eventType on that END_TAG, so the single advance at the bottom of the outer loop
     * moves past it. An IOException or XmlPullParserException ends the parse and returns false,
     * and the fields keep whatever was read before the failure. The stream is not closed
     * here.
     */
    public boolean parseXml(LoginSession lp, InputStream in)
    {
        // Serves only as a factory for sections and items. The objects it creates live on in
        // groups and in their sections after this builder goes out of scope.
        FormViewBuilder tempBuilder = new FormViewBuilder();

        try 
        {
          XmlPullParser p = Xml.newPullParser();
          // The fixed UTF-8 argument sets the encoding the parser uses to decode the bytes of the
          // stream.
          p.setInput(in, "UTF-8");
          // Starts at START_DOCUMENT, which no branch matches, so the bottom advance moves to the
          // first real tag.
          int eventType = p.getEventType();

          while (eventType != XmlPullParser.END_DOCUMENT) 
          {
            if ((eventType == XmlPullParser.START_TAG) && "today".equals(p.getName())) 
            {
                // eventType is left unchanged here, so the bottom advance goes on from the text to
                // the closing tag, and the next pass skips that tag. An empty element returns
                // END_TAG here and is skipped the same way.
                if (p.next() == XmlPullParser.TEXT)
                {
                    setToday(p.getText()); 
                }
            }
            else
            if ((eventType == XmlPullParser.START_TAG) && "display_title".equals(p.getName())) 
            {
                if (p.next() == XmlPullParser.TEXT)
                {
                    // Only the element's first text event is taken. The decoding is done by the
                    // LoginSession that the caller passed in.
                    setTitle(lp.urlDecode(p.getText())); 
                }
            }
            else
            if ((eventType == XmlPullParser.START_TAG) && "project_list".equals(p.getName())) 
            {
                // Position of the project currently being filled. It stays 0 until the first
                // project tag, and the setters' bounds checks make any earlier writes do nothing.
                int count = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) 
                {
                    // Each pass reads one event. Text events and tags that are not listed fall
                    // through every branch and are skipped.
                    eventType = p.next();
                    if ((eventType == XmlPullParser.END_TAG) && "project_list".equals(p.getName()))
                    {
                        break;
                    }
                    else
                    if ((eventType == XmlPullParser.START_TAG) && "project".equals(p.getName())) 
                    {
                        addProject();
                        // Points at the Member just appended. For example, after the third project
                        // tag the size is 3, so later index, id and name tags write to position 2.
                        count = getProjectCount() - 1;
                    }
                    else
                        if ((eventType == XmlPullParser.START_TAG) && "index".equals(p.getName())) 
                        {
                            eventType = p.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                // The parse passes -1 as the fallback for unparsable text. The
                                // call stores this value in the Member and does not move it within
                                // the list.
                                setProjectIndex(count, lp.parseIntOrDefault(p.getText(), -1)); 
                            }
                    }
                    else
                    if ((eventType == XmlPullParser.START_TAG) && "project_id".equals(p.getName())) 
                    {
                        eventType = p.next();
                        if (eventType == XmlPullParser.TEXT)
                        {
                            setProjectId(count, p.getText()); 
                        }
                    }
                    else
                    if ((eventType == XmlPullParser.START_TAG) && "project_name".equals(p.getName())) 
                    {
                        eventType = p.next();
                        if (eventType == XmlPullParser.TEXT)
                        {
                            // The name is URL-decoded, while project_id above is stored as raw
                            // text.
                            setProjectName(count, lp.urlDecode(p.getText())); 
                        }
                    }
                }
            }
            else
            if ((eventType == XmlPullParser.START_TAG) && "manager_edit".equals(p.getName())) 
            {
                // The settings and form sections are read from inside this element. Because the
                // loop stops on its own end tag, tags with the same names outside it are not read
                // here.
                while (eventType != XmlPullParser.END_DOCUMENT) 
                {
                    eventType = p.next();
                    if ((eventType == XmlPullParser.END_TAG) && "manager_edit".equals(p.getName()))
                    {
                        break;
                    }
                    else
                        if ((eventType == XmlPullParser.START_TAG) && "cmn_m_manager_id".equals(p.getName())) 
                        {
                            eventType = p.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                setManagerId(p.getText()); 
                            }
                    }
                    else
                        if ((eventType == XmlPullParser.START_TAG) && "lock_version".equals(p.getName())) 
                        {
                            eventType = p.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                setLockVersion(p.getText()); 
                            }
                    }
                    else
                        if ((eventType == XmlPullParser.START_TAG) && "group".equals(p.getName())) 
                        {
                            // A new empty section is created for each group tag, even one that
                            // later holds no items.
                            FormViewBuilder.FormSection g = tempBuilder.createSection();
                            while (eventType != XmlPullParser.END_DOCUMENT) 
                            {
                                eventType = p.next();
                                // The section is stored only when its closing tag arrives, so a
                                // group that never closes is not added to groups.
                                if ((eventType == XmlPullParser.END_TAG) && "group".equals(p.getName()))
                                {
                                    groups.add(g);
                                    break;
                                }
                                else
                                    if ((eventType == XmlPullParser.START_TAG) && "index".equals(p.getName())) 
                                    {
                                        eventType = p.next();
                                        if (eventType == XmlPullParser.TEXT)
                                        {
                                            // The index read directly under a group becomes the
                                            // section number that findGroup matches. Index tags
                                            // inside a display_item are read by the inner loop and
                                            // do not reach this branch.
                                            g.setNumber(lp.parseIntOrDefault(p.getText(), -1)); 
                                        }
                                }
                                else
                                    if ((eventType == XmlPullParser.START_TAG) && "group_name".equals(p.getName())) 
                                    {
                                        eventType = p.next();
                                        if (eventType == XmlPullParser.TEXT)
                                        {
                                            g.setName(lp.urlDecode(p.getText())); 
                                        }
                                }
                                else
								if ((eventType == XmlPullParser.START_TAG) && "display_item".equals(p.getName())) 
								{
                                    // Each display_item gets a fresh item that is attached to the
                                    // current section g. Tags inside it are read only by this
                                    // innermost loop until its closing tag.
                                    FormViewBuilder.FormItem ti = tempBuilder.createItem();
		                            while (eventType != XmlPullParser.END_DOCUMENT) 
		                            {
		                                eventType = p.next();
		                                if ((eventType == XmlPullParser.END_TAG) && "display_item".equals(p.getName()))
		                                {
		                                    // The item joins its section only on its closing tag,
		                                    // so the items keep document order.
		                                    g.addItem(ti);
		                                    break;
		                                }
		                                else
		                                    if ((eventType == XmlPullParser.START_TAG) && "index".equals(p.getName())) 
		                                    {
		                                        eventType = p.next();
		                                        if (eventType == XmlPullParser.TEXT)
		                                        {
		                                            ti.setNumber(lp.parseIntOrDefault(p.getText(), -1)); 
		                                        }
		                                }
                                        else
										if ((eventType == XmlPullParser.START_TAG) && "table_id".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                        // table_id and item_id are stored as raw text, while
		                                        // display names further down are URL-decoded.
		                                        ti.setCode(p.getText()); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "item_id".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setGroupType(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "item_disp_name".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setLabel(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "view_disp_name".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setCustomTitle(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "view_detail_name".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setName(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "view_detail_name".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setName(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "item_type".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setGroupName(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "required_flag".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	// The required flag text is passed through as a
		                                    	// string with no conversion to a number.
		                                    	ti.setHint(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "input_type".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setItemType(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "validate_type".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setFormat(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "max_length".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setMinLength(lp.parseIntOrDefault(p.getText(), -1));
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "min_length".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setMaxLength(lp.parseIntOrDefault(p.getText(), -1));
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "format_id".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setNote(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "supplement_value".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	// supplement_value, value and view_name are each
		                                    	// URL-decoded before they are stored.
		                                    	ti.setSupplementValue(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "value".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setValue(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "view_name".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	ti.setAltValue(lp.urlDecode(p.getText())); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "display_sort".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	// display_sort is passed as text and is not
		                                    	// converted to an int here.
		                                    	ti.setColumnIndex(p.getText()); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "customer_link".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                        ti.setMemo(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "manager_link".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                        ti.setAuxCode(p.getText());
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "ruby_type".equals(p.getName())) 
		                                {
		                                    eventType = p.next();
		                                    if (eventType == XmlPullParser.TEXT)
		                                    {
		                                    	// Unparsable ruby_type text becomes -1.
		                                    	ti.setRank(lp.parseIntOrDefault(p.getText(), -1)); 
		                                    }
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "option_select".equals(p.getName())) 
		                                {
		                                    // The choice list is read by parseOptionSelect.
		                                    // Because its item children also have value and index
		                                    // tags, reading them there stops those tags from
		                                    // reaching this item's own value and index branches.
		                                    // The returned event is that list's closing tag, so
		                                    // the next pass reads on past it.
		                                    eventType = parseOptionSelect(p, eventType, lp, ti, 0);
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "option_select2".equals(p.getName())) 
		                                {
		                                    // Group 1 ends at the option_select2 closing tag.
		                                    eventType = parseOptionSelect(p, eventType, lp, ti, 1);
		                                }
		                                else
                                        if ((eventType == XmlPullParser.START_TAG) && "option_select3".equals(p.getName())) 
		                                {
		                                    // Group 2 ends at the option_select3 closing tag.
		                                    eventType = parseOptionSelect(p, eventType, lp, ti, 2);
		                                }
		                            }
		                        }
                            }
                        }
                    }
                }

                // This advance is the outer loop's only step. Every branch above leaves eventType
                // on a closing tag or on text, so this moves past it rather than checking it
                // again.
                eventType = p.next();
          }
          
          
        } 
        catch (IOException e) 
        {
            // Fields already filled stay filled. The caller sees only the false result, with no
            // detail of where the read stopped.
            return false;
        }
        catch (XmlPullParserException e) 
        {
            return false;
        }
        
        // Reaching END_DOCUMENT with no exception means success, even if none of the expected tags
        // appeared.
        return true;
    }  

    /**
     * Reads one choice list for ti, starting with the parser on the list's opening tag. param
     * picks the choice group and the closing tag name, and the method returns the last event read
     * so the caller can go on from there.
     */
    public final int parseOptionSelect(XmlPullParser p, int eventType, LoginSession lp, 
    		FormViewBuilder.FormItem ti, int param) 
    {
    	// param 1 gives option_select2 and param 2 gives option_select3. 0 and any other value
    	// keep option_select as the closing tag name.
    	String section = "option_select";
		if (param == 1)
		{
			section = section + "2";
		}
		else
		if (param == 2)
		{
			section = section + "3";
		}
		
        while (eventType != XmlPullParser.END_DOCUMENT) 
        {
            // The try is inside the loop, so a parse error ends only this list and is not passed
            // up. The caller then goes on from the last event read here.
            try 
			{
				eventType = p.next();
				if ((eventType == XmlPullParser.END_TAG) && section.equals(p.getName()))
				{
				    break;
				}
				else
				    if ((eventType == XmlPullParser.START_TAG) && "item".equals(p.getName())) 
				    {
                        // A new empty choice is added to the chosen group before its fields are
                        // read. This is what the count on the next line depends on.
                        ti.addChoiceToGroup(param);
                        // Index of the choice just added. For example, at the second item of group
                        // 1, getChoiceCountByGroup(1) is 2, so the item's fields go to position 1.
                        int count = ti.getChoiceCountByGroup(param) - 1;

                        while (eventType != XmlPullParser.END_DOCUMENT) 
				        {
				            eventType = p.next();
				            if ((eventType == XmlPullParser.END_TAG) && "item".equals(p.getName()))
				            {
				                break;
				            }
                            else
                            if ((eventType == XmlPullParser.START_TAG) && "index".equals(p.getName())) 
				            {
                                eventType = p.next();
                                if (eventType == XmlPullParser.TEXT)
                                {
                                    // Unparsable index text is stored as -1.
                                    ti.setGroupChoiceNumber(param, count, lp.parseIntOrDefault(p.getText(), -1)); 
                                }
                            }
		                    else
                            if ((eventType == XmlPullParser.START_TAG) && "id".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
							        // The id text is stored raw, while title, value and param1 to
							        // param5 are URL-decoded.
							        ti.setGroupChoiceLabel(param, count, p.getText()); 
			                    }
			                }
                            else
                            if ((eventType == XmlPullParser.START_TAG) && "title".equals(p.getName())) 
		                    {
		                        eventType = p.next();
		                        if (eventType == XmlPullParser.TEXT)
		                        {
			            	        ti.setGroupChoiceValue(param, count, lp.urlDecode(p.getText())); 
		                        }
		                    }
		                    else
                            if ((eventType == XmlPullParser.START_TAG) && "value".equals(p.getName())) 
	                        {
	                            eventType = p.next();
	                            if (eventType == XmlPullParser.TEXT)
	                            {
		            		        ti.setGroupChoiceDescription(param, count, lp.urlDecode(p.getText())); 
	                            }
	                        }
                            else
                            if ((eventType == XmlPullParser.START_TAG) && "checked".equals(p.getName())) 
	                        {
	                            eventType = p.next();
	                            if (eventType == XmlPullParser.TEXT)
	                            {
		            		        // checked is parsed as an int with -1 as the fallback, so a
		            		        // missing number is kept apart from 0.
		            		        ti.setGroupChoiceSelected(param, count, lp.parseIntOrDefault(p.getText(), -1)); 
	                            }
	                        }
                            else
                            if ((eventType == XmlPullParser.START_TAG) && "param1".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
				            		ti.setGroupChoiceNote(param, count, lp.urlDecode(p.getText())); 
			                    }
			                }
			                else
			                if ((eventType == XmlPullParser.START_TAG) && "param2".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
			                        ti.setGroupChoiceCaption(param, count, lp.urlDecode(p.getText())); 
			                    }
			                }
                            else
                            if ((eventType == XmlPullParser.START_TAG) && "param3".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
				            		ti.setGroupChoiceFootnote(param, count, lp.urlDecode(p.getText())); 
			                    }
			                }
			                else
                            if ((eventType == XmlPullParser.START_TAG) && "param4".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
				            		ti.setGroupChoiceSuffix(param, count, lp.urlDecode(p.getText())); 
			                    }
			                }
			                else
			                if ((eventType == XmlPullParser.START_TAG) && "param5".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
				            		ti.setGroupChoicePrefix(param, count, lp.urlDecode(p.getText())); 
			                    }
			                }
			                else
			                if ((eventType == XmlPullParser.START_TAG) && "customer_link".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
			                        // customer_link and manager_link are stored raw, as they are
			                        // for the item itself.
			                        ti.setGroupChoiceHint(param, count, p.getText()); 
			                    }
			                }
			                else
			                if ((eventType == XmlPullParser.START_TAG) && "manager_link".equals(p.getName())) 
			                {
			                    eventType = p.next();
			                    if (eventType == XmlPullParser.TEXT)
			                    {
			                        ti.setGroupChoiceTip(param, count, p.getText()); 
			                    }
			                }
				        }
				    }
			} 
			catch (IOException e) 
			{
                // Ends the outer loop, and eventType keeps the last event that was read without
                // error.
                break;
			} 
			catch (XmlPullParserException e) 
			{
                break;    
			}
        }

        // Normally this is the END_TAG of section. It is END_DOCUMENT if the stream ended first,
        // or an earlier event if an exception stopped the loop.
        return eventType;
	}

}
