/*
 * Draws a list that mixes address results with section header rows, using a separate layout for
 * headers. Header views carry a tag under KEY, so getView reuses a recycled view only when it is
 * of the same kind as the row. isEnabled turns header rows off so they can't be clicked.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;

public class SectionedArrayAdapter  extends ArrayAdapter<ITitledAddress>{
	protected static final String SECTIONHEADER = "sectionheader";
	/**
	 * Tag key that marks inflated header views; item views never get this tag.
	 */
	protected static final int KEY = -2323;
	private LayoutInflater inflater;
	private int sectionHeaderResource;
	private int resource;

	public SectionedArrayAdapter(Context context, int resource, int textViewResourceId, int sectionHeaderResource,
			int sectionHeaderTextViewResourceId) {
		super(context, resource, textViewResourceId);
		// Rows are inflated here instead of by ArrayAdapter's default getView.
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.sectionHeaderResource = sectionHeaderResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ITitledAddress item = getItem(position);

		// recycle only views of the same kind; section headers carry a tag
		if (item instanceof AddressListSectionHeader) {
			// A recycled view is reused for a header only if it carries the header tag; otherwise
			// a new header view is inflated and tagged.
			if (convertView == null || (convertView != null && convertView.getTag(KEY) == null)) {
				v = inflater.inflate(sectionHeaderResource, parent, false);
				v.setTag(KEY, SECTIONHEADER);
			} else
				v = convertView;

			// set the textview
			TextView tv = (TextView) v.findViewById(ResourceTranslator.getWidgetId("title"));
			tv.setText(item.getTitle());
		} else {
			// Item rows need an untagged view, so a recycled header view is not used for them and
			// a fresh item view is inflated.
			if (convertView == null || (convertView != null && convertView.getTag(KEY) != null)) {
				v = inflater.inflate(resource, parent, false);
			} else
				v = convertView;

			// The item layout must contain title, address and city widgets; the header layout
			// needs only title.
			TextView tv = (TextView) v.findViewById(ResourceTranslator.getWidgetId("title"));
			tv.setText(item.getTitle());

			tv = (TextView) v.findViewById(ResourceTranslator.getWidgetId("address"));
			tv.setText(item.getAddressLine());

			tv = (TextView) v.findViewById(ResourceTranslator.getWidgetId("city"));
			tv.setText(item.getCityName());
		}

		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be clicked or selected, so click handlers only see result rows.
		return !(getItem(position) instanceof AddressListSectionHeader);
	}
}
