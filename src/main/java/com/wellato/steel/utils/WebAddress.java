/*
 * Parses one address with a single anchored regular expression and fills the public fields from
 * its groups. It throws ParseException when the address is null, does not match or has an empty
 * host.
 */
package com.wellato.steel.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a web address into scheme, user info, host, port and path. The path keeps any query
 * and fragment for the caller to split.
 */
public class WebAddress {

	static final Pattern ADDRESS = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?([^/?#:]*)(?::(\\d*))?(.*)");

	public String mScheme;
	public String mAuthInfo;
	public String mHost;
	public int mPort;
	public String mPath;

	public WebAddress(String address) {
		if (address == null) {
			throw new ParseException("null address");
		}
		Matcher m = ADDRESS.matcher(address.trim());
		if (!m.matches() || m.group(3).length() == 0) {
			throw new ParseException("bad address: " + address);
		}
		mScheme = m.group(1) != null ? m.group(1).toLowerCase() : "http";
		mAuthInfo = m.group(2);
		mHost = m.group(3);
		String port = m.group(4);
		if (port != null && port.length() > 0) {
			try {
				mPort = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				// Digits too many for an int, such as 99999999999, end here as a ParseException.
				throw new ParseException("bad port: " + port);
			}
		} else {
			// A missing or empty port gives 443 for https and 80 for every other scheme.
			mPort = mScheme.equals("https") ? 443 : 80;
		}
		mPath = m.group(5);
		// A bare host gets the path /, and ?q becomes /?q.
		if (!mPath.startsWith("/")) {
			mPath = "/" + mPath;
		}
	}
}
