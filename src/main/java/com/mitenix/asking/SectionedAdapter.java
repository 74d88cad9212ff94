/*
 * Flattens a list of Sections into ListView positions, each section taking one header position
 * followed by its item rows. sectionOffsets maps each section's start position to that section and
 * is rebuilt after every addSection; the position helpers scan it to turn a position into a
 * section index and a row. Subclasses supply counts and views by overriding getSectionCount,
 * getRowCountInSection, getSectionHeaderView, getItemView and onItemClicked, then call
 * reloadSections to build placeholder sections. Clicks arrive through the listener set in the
 * constructor and reach onItemClicked only for item rows.
 */
package com.mitenix.asking;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple section-adapter.<br>
 * Extend this class and override the respective methods inherited from
 * {@link BaseAdapter}, in order to customise what views are being created.
 */
public abstract class SectionedAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener {

    /**
     * Used only to inflate the default blank views.
     */
    private Context context = null; //Context は自分が所属する Activity　か　アプリケーション

    private List<Section>  sections          	= null;
    /**
     * Keys ascend with section order and SparseArray keeps keys sorted, so index i here matches
     * sections.get(i).
     */
    private SparseArray<Section> sectionOffsets	= null; // key is the start position of the section

    public SectionedAdapter(Context _context, ListView listView) {
        getClass().getSimpleName();
        this.context = _context;
        // The lists must exist before the debug log and any adapter call; listView must be
        // non-null because this adapter becomes its click listener.
        resetSections();
        // Ensure the <code>#onItemClick(AdapterView, View, int, long)</code> is called:
        listView.setOnItemClickListener(this);

        AppUtils.logDebug("SimpleSectionsAdapter: " + sectionOffsets.toString());
    }

    /**
     * Header positions are exactly the section start keys, found by a scan linear in the section
     * count.
     */
    private boolean isSectionHeader(int position) {
        for (int i = 0; i < sectionOffsets.size(); i++) {
            int sectionOffset = sectionOffsets.keyAt(i);
            if (position == sectionOffset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes values[i] under key into row i, appending empty HashMap rows when the list is
     * shorter. Calling it once per key builds rows column by column: an empty list given {a, b}
     * becomes two rows.
     */
    public static <T> void putColumn(List<Map> list, String key, T[] values) {
        int i = 0;
        do {
            if(list.size()<=i) {
                list.add(new HashMap<String, Object>());
            }
            Map row = list.get(i);
            row.put(key, values[i]);
            i++;
        }
        while(i<values.length);
    }

    /**
     * Example: sections with 2 items, null items and 1 item take 3, 1 and 2 rows, giving start
     * keys 0, 3 and 4 and a total of 6, equal to getCount.
     */
    private void rebuildOffsets() {
        sectionOffsets.clear();
        int nextStartPos = 0;
        for (Section section : sections) {
            sectionOffsets.put(nextStartPos, section);
            nextStartPos = nextStartPos + section.getRowCount();
            //the above should reach count()
        }
    }
    public void addSection(String title, List<Map> items) {
        Section section = new Section(title, items);
        // indexOf uses Section.equals, so a section whose title already exists replaces the old
        // one at the same index instead of being appended.
        int index = sections.indexOf(section);

        if(index < 0) {
            sections.add(section);
        }
        else {
            sections.remove(section);
            sections.add(index, section);
        }
        rebuildOffsets();
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Adds 1 to skip the header: row 0 of a section starting at 3 is position 4.
     */
    public int positionOf(int rowInSection, int sectionInAdapter) {
        int sectionStartPos = sectionOffsets.keyAt(sectionInAdapter); //at index: "sectionInAdapter", getKey()->"position"
        int position = rowInSection + sectionStartPos + 1;
        return position;
    }

    /**
     * Unlike positionOf this does not skip the header: the header gives 0 and the first item 1, so
     * callers subtract 1.
     */
    public int toRowInSection(int position, int sectionInAdapter) {
        int sectionStartPos = sectionOffsets.keyAt(sectionInAdapter); //at index: "sectionInAdapter", getKey()->"position"
        int rowInSection = position - sectionStartPos;

        return rowInSection;
    }

    /**
     * Returns the index of the section whose range holds the position, or 0 when none does.
     */
    public int getSectionForPosition(int position) {
        for (int i = 0; i < sectionOffsets.size(); i++) {
            int sectionStartPos = sectionOffsets.keyAt(i);  //at-index: "i", get-key (position)...
            int sectionEndPos = sectionStartPos + sectionOffsets.valueAt(i).getRowCount(); //at index: "i", get-value.getRowCount() (count)

            if ((position >= sectionStartPos) && (position < sectionEndPos)) {
                return i; //the index of the section in sectionOffsets
            }
        }

        return 0; //default
    }

    public Map<String, Object> getItemData(int position) {
        for (int i = 0; i < sectionOffsets.size(); i++) {
            int sectionStartPos = sectionOffsets.keyAt(i);
            int sectionEndPos = sectionStartPos + sectionOffsets.valueAt(i).getRowCount();

            if ((position >= sectionStartPos) && (position < sectionEndPos)) {
                // The header position gives -1 and so returns null, as does a position past the
                // end.
                int rowIndex = position - sectionStartPos - 1;
                if(rowIndex < 0) {
                    return null;
                }
                else {
                    return sectionOffsets.valueAt(i).getRow(rowIndex);
                }
            }
        }

        return null;
    }

    @Override
    public Map getItem(int position) {
        return getItemData(position);
    }

    @Override
    public int getCount() {
        // Includes one header row per section.
        int count = 0;
        for (Section section : sections) {
            count = count + section.getRowCount();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use -1 as their view type and item rows use their section index.
        if (isSectionHeader(position)) {
            return -1; //view-type for section-header
        }
        else {
            return getSectionForPosition(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionInAdapter = getSectionForPosition(position);
        int rowInSection = toRowInSection(position, sectionInAdapter);
        Map<String, Object> itemData = getItemData(position);
        // Item views receive a zero-based row; headers are told whether the section has any rows
        // beyond its header.
        return (getItemViewType(position) != -1)
                ? getItemView(convertView, parent, sectionInAdapter, rowInSection - 1, itemData)
                : getSectionHeaderView(convertView, parent, sectionInAdapter, sections.get(sectionInAdapter).getRowCount() > 1);
    }

    @Override
    public int getViewTypeCount() {
        return 1 + getSectionCount();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int sectionInAdapter = getSectionForPosition(position);
        int rowInSection = toRowInSection(position, sectionInAdapter) - 1;
        Map itemData = getItemData(position);
        // Headers yield null item data, so they never reach onItemClicked.
        if(null != itemData) {
            onItemClicked((View)view, sectionInAdapter, rowInSection, itemData);
        }
    }

    /**
     * Override this.
     *
     * @return 0, indicating there are no sections
     */
    public int getSectionCount() {
        return 0;
    }

    /**
     * Override this.
     * @param index
     *      The section index for which to return the count.
     * @return 0, indicating the <code>Section</code> contains no items
     */
    public int getRowCountInSection(int index) {
        return 0;
    }

    /**
     * Override this.
     *
     * @return a blank view
     */
    public View getSectionHeaderView(View convertView, ViewGroup parent, int sectionInAdapter, boolean hasItems) {
        return LayoutInflater.from(context).inflate(R.layout.section_blank, parent, false);
    }

    /**
     * Override this.
     *
     * @param itemData set the <code>TextView</code> with this data
     * @return a blank view
     */
    public View getItemView(View convertView, ViewGroup parent, int sectionInAdapter, int rowInSection, Map itemData) {
        return LayoutInflater.from(context).inflate(R.layout.section_blank, parent, false);
    }

    /**
     * Override this.
     */
    public void onItemClicked(View view, int sectionInAdapter, int rowInSection, Map itemData) {
    }

    /**
     * Clear all data belongs to this adapter
     */
    public void resetSections() {
        sections = new ArrayList<Section>();
        sectionOffsets  = new SparseArray<Section>();
        Map map = new HashMap();
    }

    @Override
    public boolean isEmpty() {
        // Subtracts each header, so the adapter counts as empty when sections exist but hold no
        // item rows.
        int rowCounts = 0;
        for (Section section : sections) {
            rowCounts = rowCounts + section.getRowCount() - 1;
        }
        return 0 == rowCounts ? true : false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    public void reloadSections() {
        // Rebuilds from the subclass counts with titles "section 0", "section 1" and so on, each
        // row an empty map. Unique titles mean each section is appended, and every addSection call
        // notifies observers.
        this.resetSections();
        //Inisialisasi dan isi sections-nya sendiri via addSection()
        int sectionCount = getSectionCount();
        for(int i = 0; i<sectionCount; i++) {
            List items = new ArrayList();

            //mulai isi items
            int rowCount = this.getRowCountInSection(i);
            for(int j = 0; j<rowCount; j++) {
                items.add(new HashMap());
            }

            this.addSection("section " + i, items );
        }
    }
}
