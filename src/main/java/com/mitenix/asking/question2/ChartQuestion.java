/*
 * Base adapter that lays out a question summary as four optional list sections: the question
 * description, a hint, a pie chart and a title. onDataChanged pulls the hint, title and entry
 * count from the overridable getters and assigns one chart colour per entry. getItemView and
 * getRowCountInSection then read those cached fields, so onDataChanged has to run before the list
 * is drawn. Subclasses supply the per-entry labels and values that buildChartData turns into
 * slices.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ChartQuestion extends QuestionItem {
	/**
	 * Number of sections this class draws; subclasses add their own sections after these.
	 */
	private static int rowCount = 4;
	
	private String title;
	private String hint;
	private String description;
	/**
	 * Holds getEntryCount, the number of chart entries, not a sum of answers. The chart section
	 * and the colour list both depend on it.
	 */
	private Integer total;	
	protected ArrayList<Integer> colors;

	public ChartQuestion(Context context, ListView listView,
						 HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	/**
	 * The defaults below describe an empty chart; with getEntryCount at 0 the chart section gets
	 * no row.
	 */
	public String getLabel(Integer position) {
		return null;
	}

	public Long getValue(Integer position) {
		return 0l;
	}

	public Integer getEntryCount() {
		return 0;
	}

	public Integer getTotal() {
		return 0;
	}

	public Integer getMaxCount() {
		return 0;
	}



	//@from SectionedAdapter
	@Override
	public View getItemView(View convertView, ViewGroup parent, int section, int row, Map personaldata) {
		// Each section has at most one row (see getRowCountInSection), so the section alone
		// decides what to draw.
		switch (section) {
			case 0:
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.list_item_display_description, parent, false);
				}

				TextView textView = (TextView) convertView.findViewById(R.id.text_view_title);
				textView.setText(description);
				break;
			case 1:
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.list_item_display_description_detail, parent, false);
				}

				textView = (TextView) convertView.findViewById(R.id.text_view_title);
				textView.setText(hint);
				break;
			case 2:
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.list_item_chart, parent, false);
				}

				PieChart pieChart = convertView.findViewById(R.id.pie_chart);

				pieChart.getDescription().setEnabled(false);
				pieChart.setHoleRadius(45f);
				pieChart.setTransparentCircleRadius(50f);

				Legend legend = pieChart.getLegend();
				legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
				legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
				legend.setOrientation(Legend.LegendOrientation.VERTICAL);
				legend.setTextSize(context3.getResources().getDimension(R.dimen.text_size_small));
				legend.setDrawInside(false);

				// Chart data is rebuilt from the cached total and colors each time this row is
				// bound.
				PieData data = buildChartData();
				pieChart.setData(data);
				break;
			case 3:
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.list_item_chart_description, parent, false);
				}

				textView = (TextView) convertView.findViewById(R.id.text_view_title);
				textView.setText(title);
				break;
		}

		return convertView;
	}

	//@from SectionedAdapter
	@Override
	public int getRowCountInSection(int section) {
		switch (section) {
			case 0:
				if (null != description && description.length()>0) {
					return 1;
				}
				return 0;
			case 1:
				if (null != hint && hint.length()>0) {
					return 1;
				}
				return 0;
			case 2:
				// The chart is shown only when there is at least one entry; total stays null until
				// onDataChanged has run.
				if (null!=total && total>0) {
					return 1;
				}
				return 0;
			case 3:
				if (null != title && title.length()>0) {
					return 1;
				}
				return 0;
		}

		return 0;
	}

	//@from SectionedAdapter
	@Override
	public int getSectionCount() {
		return ChartQuestion.rowCount;
	}

	@Override
	public void onDataChanged() {
		hint = getHint();
		title = getTitle();
		total = getEntryCount();
		getTotal();
		getMaxCount();

		// One colour per entry, indexed like the entries, so a choice row and the slice at the
		// same position share a colour.
		colors = new ArrayList<Integer>();
		for (int i=0; i<total; i++) {
			Integer color = AppUtils.getChartColor(i);
			colors.add(color);
		}

		super.onDataChanged();
	}

	//@from QuestionItem
	@Override
	protected void bindFields() {
		super.bindFields();

		// For personal-info questions, an empty description falls back to the localised
		// personal-info label in brackets, so section 0 still shows.
		description = (String) question.get("questiondescription");

		if (QuestionType.PersonalInfo == questionType) {
			if (null == description || description.length()==0) {
				description = String.format("(%s)", context3.getString(R.string.personal_info));
			}
		}
	}

	// one pie slice per entry, labelled and coloured
	protected PieData buildChartData() {
		ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();

		// Slice i takes getValue(i) as its size and getLabel(i) as its text. colors must hold at
		// least total entries, which onDataChanged ensures.
		for (int i=0; i<total; i++) {
			PieEntry entry = new PieEntry(getValue(i).longValue(), getLabel(i));
			yValues.add(entry);
		}

		PieDataSet dataSet = new PieDataSet(yValues, null);
		dataSet.setColors(colors);
		dataSet.setSliceSpace(2f);
		dataSet.setValueTextColor(ContextCompat.getColor(context3, R.color.grey_500));
		dataSet.setValueTextSize(14f);
		PieData data = new PieData(dataSet);

		return data;
	}

	public String getTitle() {
		return null;
	}

	public String getHint() {
		return null;
	}
}
