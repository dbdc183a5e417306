/*
 * Title-only address object that marks a section start; SectionedArrayAdapter draws it with the
 * header layout and makes it unclickable.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map.list;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddress;

public class AddressListSectionHeader extends TitledAddress {

	public AddressListSectionHeader(String title) {
		super(title);
	}
}
