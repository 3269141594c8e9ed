/*
 * Plain holder for one quick-start entry: an action id switched on by the screen, plus a string
 * resource and a drawable resource for its row.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

class QSItem
{
    public int mId;
    /**
     * A string resource id, not text; the adapter and the screen resolve it through setText and
     * getString.
     */
    public int mName;
    public int mImageID;

    public QSItem(int id, int name, int imageID) {
        mId = id;
        mName = name;
        mImageID = imageID;
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ID: " );
        str.append(mId);
        str.append("\nName: ");
        str.append(mName);
        str.append("\nImage ID: ");
        str.append(mImageID);
        str.append( "\n\n" );
        return str.toString();
    }
}
