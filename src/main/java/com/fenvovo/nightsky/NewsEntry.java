/*
 * Holds one news item's fields and turns its bracket-tag body into either HTML or plain text. Both
 * conversions run a fixed chain of literal, case-sensitive replacements, so a tag with other
 * spacing, case or attributes stays in the output unchanged; body must be set first, since
 * getBody() is dereferenced directly.
 */
package com.fenvovo.nightsky;

public class NewsEntry
{
	private int ID;
	private String title;
	private String description;
	private String date;
	private String coverURL;
	private String body;
	private int likes;
	private int comments;
	
	public NewsEntry()
	{
		
	}
	
	public NewsEntry(int IDValue, String titleValue, String descriptionValue, String dateValue, String coverURLValue, String bodyValue, int likesValue, int commentsValue)
	{
		ID = IDValue;
		title = titleValue;
		description = descriptionValue;
		date = dateValue;
		coverURL = coverURLValue;
		body = bodyValue;
		likes = likesValue;
		comments = commentsValue;
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String value) {
		this.date = value;
	}

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverURL(String value) {
		this.coverURL = value;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String value) {
		this.body = value;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int value) {
		this.likes = value;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int value) {
		this.comments = value;
	}

	/**
	 * Example: [p align="center"]Hi[/p] becomes <p style="text-align: center;">Hi</p>. Image tags
	 * keep only src and width ($1 and $3); comment and height are dropped.
	 */
	public String buildHTML()
	{
		// The img groups are reluctant, so each tag ends at its own closing bracket and two images
		// on one line stay two tags.
		String entryBody = getBody().replaceAll("\\[b\\]", "<b>")
				.replaceAll("\\[i\\]", "<i>")
				.replaceAll("\\[u\\]", "<u>")
				.replaceAll("\\[/b\\]", "</b>")
				.replaceAll("\\[/i\\]", "</i>")
				.replaceAll("\\[/u\\]", "</u>")
				.replaceAll("\\[p align=\"left\"\\]", "<p>")
				.replaceAll("\\[p align=\"center\"\\]", "<p style=\"text-align: center;\">")
				.replaceAll("\\[p align=\"right\"\\]", "<p style=\"text-align: right;\">")
				.replaceAll("\\[p align=\"justify\"\\]", "<p style=\"text-align: justify;\">")
				.replaceAll("\\[/p\\]", "</p>")
				.replaceAll("\\[img src=\"(.*?)\" comment=\"(.*?)\" width=\"(.*?)\" height=\"(.*?)\"\\]", "<img src=\"$1\" width=\"$3\">");
		
		// The percent sign is passed as an argument so the format string needs no %% escape; the
		// cover is drawn at 90% width under the date (h3) and title (h1).
		return String.format("<html><body><h3>%s</h3><h1>%s</h1><img src=\"%s\" width=\"90%s\"><br/>%s</body></html>",
							  getDate(),
							  getTitle(),
							  getCoverURL(),
							  "%",
							  entryBody);
	}
	
	/**
	 * Same tag set as buildHTML, but tags and images are removed and each [/p] becomes a line
	 * break, so [p align="left"]One[/p][p align="left"]Two[/p] turns into "One\nTwo\n".
	 */
	public String getPlainBody()
	{
		return getBody().replaceAll("\\[b\\]", "")
				.replaceAll("\\[i\\]", "")
				.replaceAll("\\[u\\]", "")
				.replaceAll("\\[/b\\]", "")
				.replaceAll("\\[/i\\]", "")
				.replaceAll("\\[/u\\]", "")
				.replaceAll("\\[p align=\"left\"\\]", "")
				.replaceAll("\\[p align=\"center\"\\]", "")
				.replaceAll("\\[p align=\"right\"\\]", "")
				.replaceAll("\\[p align=\"justify\"\\]", "")
				.replaceAll("\\[/p\\]", "\n")
				.replaceAll("\\[img src=\"(.*?)\" comment=\"(.*?)\" width=\"(.*?)\" height=\"(.*?)\"\\]", "");
	}
}
