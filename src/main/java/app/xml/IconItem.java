/*
 * Holds the label, bitmap icon and description of one list item in public fields, with matching
 * getters and setters; both strings start empty and the icon starts null.
 */
package app.xml;

import android.graphics.Bitmap;

public class IconItem {
    public String label = "";
    public Bitmap icon = null;
    public String description = "";

    public String getLabel(){return label;}
    public Bitmap getIcon(){return icon;}
    public String getDescription(){return description;}

    public void setLabel(String label){this.label = label;}
    public void setIcon(Bitmap icon){this.icon = icon;}
    public void setDescription(String description){this.description = description;}
}
