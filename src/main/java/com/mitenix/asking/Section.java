/*
 * Named group of row maps that SectionedAdapter shows as one header followed by its rows.
 */
package com.mitenix.asking;

import java.util.List;
import java.util.Map;

/**
 * Section<br>
 * See {@link SectionedAdapter}.
 */
public class Section {

	private String  title;
	private List<Map> items;
	
	public Section(String title, List items) {
		if (null == title) title = "";
		this.title = title;
		this.items = items;
	}

	/**
	 * Counts the header row: 3 items give 4, and null items give 1.
	 */
	public int getRowCount() {
		return (null != items) ? 1 + items.size() : 1;
	}
	
	/**
	 * Indexes items directly, so callers first subtract the header row from a section position.
	 */
	public Map<String, Object> getRow(int rowIndex) {
		return items.get(rowIndex);
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Sections are equal when their titles match, which lets addSection find and replace an
	 * existing section by title.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if(o instanceof Section == false) {
			return false;
		}
		Section other = (Section) o;
		return other.getTitle().equals(this.title);
	}
}
