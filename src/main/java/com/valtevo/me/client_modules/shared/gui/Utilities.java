package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsApp;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Utilities {

    /**
     * Applied in this order before the generic entity scan. &nbsp; becomes U+00A0 here and a plain
     * space afterwards.
     */
    private static String[][] replaceTable = {
            {"&sup2;", "\u00B2"},
            {"&sup3;", "\u00B3"},
            {"&nbsp;", "\u00A0"},
            {"&auml;", "\u00E4"},
            {"&Auml;", "\u00C4"},
            {"&uuml;", "\u00FC"},
            {"&Uuml;", "\u00DC"},
            {"&ouml;", "\u00F6"},
            {"&Ouml;", "\u00D6"},
            {"&szlig;", "\u00DF"},
            {"&euro;", "\u20AC"},
            {"&pound;", "\u00A3"},
            {"&cent;", "\u00A2"},
            {"&copy;", "\u00A9"},
            {"&laquo;", "\u00AB"},
            {"&raquo;", "\u00BB"},
            {"&eacute;", "\u00E9"},
            {"&Eacute;", "\u00C9"},
            {"&egrave;", "\u00E8"},
            {"&Egrave;", "\u00C8"},
            {"&para;", "\u00B6"}
    };

    private Utilities() { }

    /**
     * appends a HTTP style parameter to the given buffer
     * if the buffer already contains parameters, the new parameter is
     * preceded by a '&' sign
     * perfect for serializing objects into HTTP parameter style
     *
     * @param toEnlarge the string buffer to append to
     * @param key key
     * @param value the value that might come from an URLEncoding
     */
    public static void appendParameter(StringBuffer toEnlarge, String key, String value) {
        // A null value yields "key=" with nothing after it. Key and value are appended as given,
        // without URL encoding, and a null key appends the text "null".
        if (value == null) {
            value = "";
        }
        // '&' goes only between parameters: "a=1" plus (b, 2) gives "a=1&b=2", and a buffer
        // already ending in '&' gets no second one.
        if (toEnlarge.length() > 0) { // check for append & as first parameter
            if (toEnlarge.charAt(toEnlarge.length() - 1) != '&') {
                toEnlarge.append('&'); // append &
            }
        }
        toEnlarge.append(key).append('=').append(value);
    }

    /**
     * replace &amp;nbsp; and similar entities with
     * ' ', &auml; and like; unknown entities are stripped
     *
     * @param toConvert a string with internet/html style encodings
     * @return result string in UTF-16 Java encoding
     */
    public static String html2unicode(String toConvert) {
        if (toConvert == null) {
            return "";
        }
        String ret = toConvert.replace('\t', ' ');

        for (int i = 0; i < replaceTable.length; i++) {
            ret = replaceAll(ret, replaceTable[i][0], replaceTable[i][1]);
        }
        // Non-breaking spaces, from the table or literal in the input, end up as plain spaces.
        ret = ret.replace('\u00A0', ' ').replace('\r', ' ');

        int escapeStart = ret.indexOf('&', 0);
        while ((escapeStart >= 0) && (escapeStart < ret.length())) {
            // The next ';' may lie far away, so "a & b; c" loses "& b;" and becomes "a  c".
            int escapeEnd = ret.indexOf(';', escapeStart);
            if (escapeEnd < 0) {
                break;
            } // a '&' without a terminating ';'

            String escapeCode = ret.substring(escapeStart + 1, escapeEnd); // strip escape code
            // &amp; is kept through the loop and decoded only at the end, so "&amp;lt;" becomes
            // the text "&lt;" rather than being stripped as an entity.
            if (escapeCode.equals("amp")) { // a &amp;
                                            // sequence - jump
                                            // over
                escapeStart = ret.indexOf('&', escapeStart + 1);
                continue;
            }
            else if (escapeCode.length() > 1 && escapeCode.charAt(0) == '#') { // a
                                                                               // &#num;
                                                                               // sequence
                try {
                    // Decimal only: "&#65;" gives "A", while a hex form like "&#x41;" fails to
                    // parse and is removed. Values above 0xFFFF are truncated by the char cast.
                    int parsedNumber = Integer.parseInt(escapeCode.substring(1));
                    ret = ret.substring(0, escapeStart) + (char) parsedNumber
                            + ret.substring(escapeEnd + 1);
                    // the search goes on behind the decoded character
                    escapeStart++;
                }
                catch (Exception e) {
                    ret = ret.substring(0, escapeStart) + ret.substring(escapeEnd + 1);
                }
            }
            else {
                // strip escape code
                ret = ret.substring(0, escapeStart) + ret.substring(escapeEnd + 1);
            }
            // shift search to next position; after a strip the next entity may start right here
            if (escapeStart < ret.length()) {
                escapeStart = ret.indexOf('&', escapeStart);
            }
            else {
                escapeStart = -1;
            }
        }
        return replaceAll(ret, "&amp;", "&");
    }

    /**
     * formats a double with a decimal point instead of a decimal comma,
     * e.g. "39.2351" instead of "39,2351"
     */
    public static String getDelocalizedNumberString(double toConvert) {
        // Double.toString switches to exponent form outside 10^-3 to 10^7, e.g. "1.0E-4".
        return String.valueOf(toConvert).replace(',', '.');
    }

    /**
     * replaces a wildcard in a String with a replacement string
     *
     * @param original the String to manipulate
     * @param wildcard the wildcard to search, e.g. {foo}
     * @param replacement the replacement string to replace the wildcard
     * @return manipulated string
     */
    public static String replaceWildcard(String original, String wildcard, String replacement) {
        String ret = replaceAll(original, wildcard, replacement);

        // "{foo}" also replaces "(foo)". A wildcard without braces is simply searched a second
        // time.
        String alternativeWildcard = replaceAll(wildcard, "{", "(");
        alternativeWildcard = replaceAll(alternativeWildcard, "}", ")");
        ret = replaceAll(ret, alternativeWildcard, replacement);

        return ret;
    }

    /**
     * replaces all occurrences of a wildcard in a String with a replacement
     * string (without regex - unlike String.replaceAll(String, String) the
     * replacement string may contain a dollar sign ($))
     *
     * @param text the String to manipulate
     * @param searchString the wildcard string to search, e.g. {foo}
     * @param replacementString the replacement string to replace the wildcard
     *            with - may contain dollars!
     * @return manipulated string
     */
    public static String replaceAll(String text, String searchString, String replacementString) {
        if ((text == null) || (searchString == null)) {
            return text;
        }
        if (replacementString == null) {
            replacementString = "";
        }

        // Matches are found left to right without overlap: replacing "aa" in "aaa" with "X" gives
        // "Xa". searchString must be non-empty, otherwise pos never advances.
        final StringBuffer sBuffer = new StringBuffer(text.length());
        int pos = 0;
        int lastPos = 0;
        while ((pos = text.indexOf(searchString, pos)) != -1) {
            for (int i = lastPos; i < pos; i++) {
                sBuffer.append(text.charAt(i));
            }
            sBuffer.append(replacementString);

            pos += searchString.length();
            lastPos = pos;
        }
        final int tl = text.length();
        for (int i = lastPos; i < tl; i++) {
            sBuffer.append(text.charAt(i));
        }

        text = sBuffer.toString();
        return text;
    }

    /**
     * splits a string into it's substrings which are divided by the given
     * seperator
     *
     * @param toSplit the string to split
     * @param separator string to divide the parts
     * @return the sub string array
     */
    public static String[] split(String toSplit, String separator) {
        int separatorLength = separator.length();
        Vector parts = new Vector();

        int partStart = 0;
        int nextSplitIndex = toSplit.indexOf(separator);

        // Ends when indexOf returns -1. A trailing separator adds an empty last part: "a,b," gives
        // ["a","b",""], and "" gives [""].
        while (nextSplitIndex >= partStart) {
            parts.addElement(toSplit.substring(partStart, nextSplitIndex));
            partStart = nextSplitIndex + separatorLength;
            nextSplitIndex = toSplit.indexOf(separator, partStart);
        }
        if ((partStart >= 0) && (partStart < toSplit.length())) {
            parts.addElement(toSplit.substring(partStart));
        } else {
            parts.addElement("");
        }

        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * alternative split method for String
     *
     * @param toSplit the string to split
     * @param separator single char to divide the parts
     * @return the sub string array
     */
    public static String[] split(String toSplit, char separator) {
        Vector parts = new Vector();

        int partStart = 0;
        int nextSplitIndex = toSplit.indexOf(separator);

        // Unlike the String variant, no empty last part is added: "a,b," gives ["a","b"] and ""
        // gives an empty array. A leading separator still gives a leading "".
        while (nextSplitIndex >= partStart) {
            parts.addElement(toSplit.substring(partStart, nextSplitIndex));
            partStart = nextSplitIndex + 1;
            nextSplitIndex = toSplit.indexOf(separator, partStart);
        }
        if ((partStart >= 0) && (partStart < toSplit.length())) {
            parts.addElement(toSplit.substring(partStart));
        }

        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }
    
    // rounds to numbers that have multiples of 5 in last digit
    public static String metersToString(float meters, boolean inMiles) {
    	return (inMiles) ? metersToMilesString(meters) : metersToKilometerString(meters); 
    }
    
    private static String metersToKilometerString(float meters)
    {
    	String s;
    	
    	String meter;
    	
    	meter = ResourceTranslator.getString(IlsApp.getAppContext(), "meter");
    	
        // Below 1500 m distances are rounded up: 60 gives "75", 480 gives "500", 1234 gives
        // "1300". 501 gives "550" because the 50 m step applies up to 505.
        if(meters < 100) {
        	s = ((int)(Math.ceil(meters/25)*25))+" "+meter;
        	
        } else if(meters < 505) {
        	s = ((int)(Math.ceil(meters/50)*50))+" "+meter;
        	
        } else if(meters < 1500) {
        	s = ((int)(Math.ceil(meters/100)*100))+" "+meter;
        	
        } else {
        	String kilometer = ResourceTranslator.getString(IlsApp.getAppContext(), "kilometer");
        	
        	// From 1500 m on, kilometres are truncated: 2750 gives "2.7", 23900 gives "23", 73000
        	// gives "70", 180000 gives "150".
        	if(meters < 10000)
        		s = ((int)(meters/1000))+"."+((int)((meters%1000)/100))+" "+kilometer;
        	else if(meters < 50000)
     			s = ((int)(meters/1000))+" "+kilometer;
        	else if(meters < 100000)
     			s = ((int)(meters/10000))*10+" "+kilometer;
        	else
      			s = ((int)(meters/50000))*50+" "+kilometer;
        }
        
        return s;
    }
    
    private static String metersToMilesString(float meters)
    {
    	String s;
    	
    	// Metres to yards. Below 1000 yards the value is rounded up to 50 or 100 yards.
    	float yards = meters*1.0936133f;
    	
    	if (yards < 1000.0f) {
    		if(yards < 500)
    			s = ((int)(Math.ceil(yards/50)*50))+" "+ResourceTranslator.getString(IlsApp.getAppContext(), "yard");
    		else
    			s = ((int)(Math.ceil(yards/100)*100))+" "+ResourceTranslator.getString(IlsApp.getAppContext(), "yard");    			
    	} else {
    		// Thousandths of a mile (1 mile is about 1609 m): 8000 m gives 4972, shown as "4.9",
    		// and 1000 m gives "0.6". From 5 miles on, the first decimal rounds to a whole mile,
    		// so 9000 m (5593) gives "6".
    		float milliMiles = meters/1.609f;
    		int miles = (int)(milliMiles/1000);
    		int firstDecimal = (int)((milliMiles%1000)/100);
    		
    		if(miles > 4) {
    			if(firstDecimal >= 5)
        			s = (miles+1)+" "+ResourceTranslator.getString(IlsApp.getAppContext(), "miles");
        		else
        			s = (miles)+" "+ResourceTranslator.getString(IlsApp.getAppContext(), "miles");
    		} else
    			s = (miles)+"."+firstDecimal+" "+ResourceTranslator.getString(IlsApp.getAppContext(), "miles");
    	}

    	return s;
    }
    
    /**
     * Returns only the number. roundingAnchor rather than meters picks the step, so several
     * distances share one precision and the unit from getScopeString.
     */
    public static String metersToString(float meters, boolean inMiles, float roundingAnchor) {
    	return (inMiles) ? metersToMilesString(meters, roundingAnchor) : metersToKilometerString(meters, roundingAnchor); 
    }
    
    private static String metersToKilometerString(float meters, float roundingAnchor)
    {
    	String s;

        if(roundingAnchor < 100) {
        	s = (int)(Math.ceil(meters/25)*25)+"";
        	
        } else if(roundingAnchor < 505) {
        	s = (int)(Math.ceil(meters/50)*50)+"";
        	
        } else if(roundingAnchor < 1500) {
        	s = (int)(Math.ceil(meters/100)*100)+"";
        	
        } else {
        	// Only two kilometre bands here: from an anchor of 10000 on the value is whole
        	// kilometres, e.g. 73000 gives "73".
        	if(roundingAnchor < 10000)
        		s = (int)(meters/1000)+"."+((int)((meters%1000)/100));
        	else
      			s = (int)(meters/1000)+"";
        }
        
        return s;
    }
    
    public static String getScopeString(float roundingAnchor, boolean useMiles) {
    	return (useMiles) ? getScopeStringMiles(roundingAnchor) : getScopeStringKilometers(roundingAnchor); 
    }
    
    private static String getScopeStringKilometers(float roundingAnchor)
    {
    	// Same 1500 threshold as metersToKilometerString(meters, anchor), so number and unit
    	// agree.
    	return (roundingAnchor < 1500) ? ResourceTranslator.getString(IlsApp.getAppContext(), "meter") : ResourceTranslator.getString(IlsApp.getAppContext(), "kilometer");
    }
    
    private static String getScopeStringMiles(float roundingAnchor)
    {
    	// Same 1000 threshold as metersToMilesString(meters, anchor), so number and unit agree.
    	return (roundingAnchor < 1000) ? ResourceTranslator.getString(IlsApp.getAppContext(), "yard") : ResourceTranslator.getString(IlsApp.getAppContext(), "miles");
    }

    private static String metersToMilesString(float meters, float roundingAnchor)
    {
    	String s;
    	
    	float yards = meters*1.0936133f;
    	
    	if (roundingAnchor < 1000.0f) {
    		if(roundingAnchor < 500)
    			s = (int)(Math.ceil(yards/50)*50)+"";
    		else
    			s = (int)(Math.ceil(yards/100)*100)+"";    			
    	} else {
    		float milliMiles = meters/1.609f;
    		int miles = (int)(milliMiles/1000);
    		int firstDecimal = (int)((milliMiles%1000)/100);
    		
    		if(miles > 4) {
    			if(firstDecimal >= 5)
        			s = (miles+1)+"";
        		else
        			s = (miles)+"";
    		} else
    			s = (miles)+"."+firstDecimal;
    	}
    	
		return s;
    }
    
    // returns the date as d.M, H:mm
    public static String dateToTime(Date earlierDate) {
        // Uses the default time zone. MONTH is zero-based, hence the +1. Day, month and hour are
        // not padded, e.g. "9:07".
        Calendar c = Calendar.getInstance();
        c.setTime(earlierDate);

        int m = c.get(Calendar.MINUTE);
        String mins = m<10?"0"+m:""+m;
        
        String s = (c.get(Calendar.DATE)+"."+(c.get(Calendar.MONTH)+1)+", "+c.get(Calendar.HOUR_OF_DAY)+":"+mins);

        return s;
    }
    
    public static String dateToTime(long earlierDate) {
    	return dateToTime(new Date(earlierDate));
    }

	/**
	 * Latitude is pulled to just inside ±80 and longitude is wrapped by whole turns.
	 */
	public static void clampPosition(Coord pos) {
		// clamp pos
        if(pos.getLat() >= 80)
        	pos.setLat(79.9990005493164);
        else if(pos.getLat() <= -80)
        	pos.setLat(-79.9990005493164);
        
    	// 190 gives -170. Both 180 and -180 end as 180, since the second loop runs after the
    	// first, so the result lies in (-180, 180].
    	while(pos.getLon() >= 180)
    		pos.setLon(pos.getLon()-360);
     	while(pos.getLon() <= -180)
    		pos.setLon(pos.getLon()+360);
	}
	
	// builds a human readable string out of an IAddress
    public static String buildAddressString(IAddress cachedAddress) {
        String positionString;
        // Fallback order: address line plus city, display address, country, raw coordinates, then
        // "?". A null address gives "?".
        if (cachedAddress == null) {
            positionString = "?";
        } else {
            // add all details that exist
            positionString = getNonNullString(cachedAddress.getAddressLine());
            // optional city name
            if ((cachedAddress.getCityName() != null) && (cachedAddress.getCityName().length() > 0)) {
                if ((positionString != null) && (positionString.length() > 0)) {
                    positionString += ", ";
                }
                positionString += cachedAddress.getCityName();
            }

            // if we have no address string, try display address
            if (isNullOrEmpty(positionString)) {
                positionString = cachedAddress.displayAddress();
            }
            // this is dubious, but better than none
            if (isNullOrEmpty(positionString)) {
                positionString = cachedAddress.getCountryString();
            }
            // last resort - cast position to a string
            if (isNullOrEmpty(positionString) && (cachedAddress.getPosition() != null)) {
                positionString = "(" + cachedAddress.getPosition().getLat() + "," + cachedAddress.getPosition().getLon() + ")";
            }
            // nothing usable found
            if (isNullOrEmpty(positionString)) {
                positionString = "?";
            }
        }
        return positionString;
    }

    private static String getNonNullString(final String s) {
        return s==null? "" : s;
    }

    // replaces '$', '{' and '}' (and '(' / ')') in urls with '_'
    public static String sanitizeUrls(String url) {
        String sanitizedUrl = url;
        sanitizedUrl = Utilities.replaceWildcard(sanitizedUrl, "$", "_");
        sanitizedUrl = Utilities.replaceWildcard(sanitizedUrl, "{", "_");
        sanitizedUrl = Utilities.replaceWildcard(sanitizedUrl, "}", "_");
        return sanitizedUrl;
    }
    
    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.length() == 0;
    }


}
