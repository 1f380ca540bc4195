/*
 * Plain holder of one workflow row's strings plus a title background resource id, read by
 * ItemListAdapter.
 */
package app.list;

public class WorkFlowItem
{
	/**
	 * ItemListAdapter shows each text field unchanged; a null value shows as empty text.
	 */
	public String	title;
	public String   subtitle;
	/**
	 * Starts as the empty string, unlike the other text fields, which start null.
	 */
	public String   note                 = "";
	public String	detail;
	public String	date;
	public String	author;
	/**
	 * Kept as a String, so the adapter shows it as text.
	 */
	public String	count;
	/**
	 * Stays -1 until set; ItemListAdapter passes it to setBackgroundResource only for a
	 * GwWorkFlowList context.
	 */
	public	int     backgroundResId           = -1;

    public WorkFlowItem()
    {
    }

    // -----------------------------------------------------------------
    // text
    // -----------------------------------------------------------------
    public String getNote()
    {
        return note;
    }

	public int getBackgroundResId()
	{
		return backgroundResId;
	}

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getDetail()
    {
    	return detail;
    }
    
    public String getDate()
    {
    	return date;
    }

    public String getTitle()
    {
    	return title;
    }

    public String getAuthor()
    {
    	return author;
    }
    
    public String getCount()
    {
    	return count;
    }
    
    public void setNote(String str)
    {
        note = str;
    }

	public void setBackgroundResId(int id)
	{
		this.backgroundResId = id;
	}

    public void setSubtitle(String str)
    {
        subtitle = str;
    }
    
    public void setDetail(String str)
    {
    	this.detail = str;
    }
    
    public void setDate(String str)
    {
    	this.date = str;
    }
    
    public void setTitle(String str)
    {
        title = str;
    }
    
    public void setAuthor(String str)
    {
        author = str;
    }
    
    public void setCount(String str)
    {
        count = str;
    }
}
