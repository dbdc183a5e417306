/*
 * Reads the address and phone number of a contact chosen in the device contacts picker. The picker
 * intent lists postal address rows, and each reader takes the URI it returns, opens a managed
 * cursor on it, reads only the first row, and stops managing and closes that cursor in a finally
 * block. getAddressFromContact copies the postal columns into a TitledAddress and calls
 * getPhoneNumberFromContact on the same URI, which finds that row's contact id and returns one
 * phone number of a chosen type.
 */
package com.valtevo.me.client_modules.android.social_location.ils.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddress;

public class ContactsUtils {
	/**
	 * Creates an intent to pick a postal address from the contacts.
	 */
	public static Intent getContactPickerPostalIntent() {

		// The URI the picker returns is what the readers below expect as their contactData
		// argument.
		return new Intent(Intent.ACTION_PICK, StructuredPostal.CONTENT_URI);
	}

	/**
	 * Returns the formatted address from the first row, or null when the query yields no rows.
	 */
	public static String getFormattedAddressFromContact(Activity sourceActivity,Uri contactData) {
		String retVal=null;
		Cursor cursor = sourceActivity.managedQuery(contactData, null, null, null, null);
		sourceActivity.startManagingCursor(cursor);
		try {
			if (cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException if the URI's rows lack
				// this column, so the caller gets an exception rather than null.
				retVal= cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.FORMATTED_ADDRESS));
			}
		}finally {
			sourceActivity.stopManagingCursor(cursor);
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Returns null when the query yields no rows; otherwise each field is copied as stored, so any
	 * of them may be null.
	 */
	public static ITitledAddress getAddressFromContact(Activity sourceActivity,Uri contactData) {
		TitledAddress retVal=null;
		Cursor cursor = sourceActivity.managedQuery(contactData, null, null, null, null);
		sourceActivity.startManagingCursor(cursor);
		try {
			if (cursor.moveToFirst()) {
				retVal=new TitledAddress();
				// The contact's display name becomes the title, which getAddressDataIntent puts in
				// its intent when no override title is given.
				retVal.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
				retVal.setCityName(cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY)));
				retVal.setAddressLine(cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET)));
				retVal.setZipCode(cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE)));
				retVal.setCountryString(cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY)));
				retVal.setDisplayAddress(cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.FORMATTED_ADDRESS)));
				// This opens a second cursor on the same URI while the outer cursor is still open.
				retVal.setPhoneNumber(getPhoneNumberFromContact(sourceActivity, contactData));
			}
		}finally {
			sourceActivity.stopManagingCursor(cursor);
			cursor.close();
		}
		return retVal;
	}
		
	public static String getPhoneNumberFromContact(Activity sourceActivity,Uri contactData) {
		String retVal = null;
	    Cursor cursor = sourceActivity.managedQuery(contactData, null, null, null, null);
	    sourceActivity.startManagingCursor(cursor);
	    try {
		    // A fresh cursor sits before the first row, so moveToNext reads the first row. The
		    // finally block still stops managing and closes the cursor on this early return.
		    if (!cursor.moveToNext()) {
		        return null;
		    }
		    // The contact id links this data row to the phone rows of the same contact.
		    String contactId =cursor.getString( cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		
		    //
		    // Find the first phone number of a wanted type.
		    //
		    Cursor phones=null;
		    try{
		    	phones = sourceActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		        // The first row whose type is in the list wins; other types such as fax or pager
		        // are skipped, and if none match, retVal stays null.
		        while (phones.moveToNext()) {
		            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		            System.out.println("type: "+type);
		            //for this feature, we want mobile, home, or company numbers
		            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE 
		                    || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
		                    || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK
		                    || type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN
		                    || type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME
		                    || type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN){
		            	retVal=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		            	break;
		            }           
		        }
		    }catch(Exception fuck){
		    	fuck.printStackTrace();
		    }finally{
		        if(phones != null){
		            phones.close();
		        }  
		    }
		    android.util.Log.i("Ils", "read phone number: "+retVal);
		}finally {
			sourceActivity.stopManagingCursor(cursor);
			cursor.close();
		}
	    return retVal;
	}
}
