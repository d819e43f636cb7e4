package com.fenvovo.nightsky;

/**
 * Plain holder for one comment. The no-argument constructor sets empty strings rather than nulls.
 */
public class CommentEntry {

    // comment entry fields
    private int entryID;
    private String userName;
    private String text;
    private String date;

    // provide constructor
    public CommentEntry() {
        entryID = 0;
        userName = "";
        text = "";
        date = "";
    }
    /**
     * The values are stored as given, so null is possible here.
     */
    public CommentEntry(int entryID, String userName, String text, String date) {
        this.entryID = entryID;
        this.userName = userName;
        this.text = text;
        this.date = date;
    }

    // set entry id of the comment
    public void setEntryID(int value) {
        this.entryID = value;
    }
    // retrieve comment entry id
    public int getEntryID() {
        return entryID;
    }

    // set user name of the comment entry
    public void setUserName(String value) {
        this.userName = value;
    }
    // retrieve user name of the comment entry
    public String getUserName() {
        return userName;
    }

    // set comment text
    public void setText(String value) {
        this.text = value;
    }
    // retrieve comment text
    public String getText() {
        return text;
    }

    // set date of comment entry
    public void setDate(String value) {
        this.date = value;
    }
    // retrieve date of comment entry
    public String getDate() {
        return date;
    }
}
