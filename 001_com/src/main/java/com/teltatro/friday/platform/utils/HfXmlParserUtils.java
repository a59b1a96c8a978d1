/*
 * Reads a client id out of a compiled XML resource with a pull parser. A start tag sets a flag,
 * text seen while the flag is set becomes the result, and an end tag clears the flag. It returns
 * null when no resource id is given or nothing matches.
 */
package com.teltatro.friday.platform.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The class is maintained the XML Parser.
 */
public class HfXmlParserUtils {

	/**
	 * Reads the client id from the given XML resource.
	 * 
	 * @return the client id, or null if it is not found.
	 */
	public static String getClient(Context context, Integer resId) {
		String clientId = null;
		
		if (resId == null)
			return clientId;
		
		final XmlResourceParser parser = context.getResources().getXml(resId);
		if (parser == null) {
			// This is an Error, not an Exception, so catch (Exception) blocks do not stop it.
			throw new ExceptionInInitializerError(
					"Resource friday_platform.xml is nullable!!");
		}

		boolean inClientIdElement = false;
		try {
			// Moves past START_DOCUMENT to the first real event.
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					final String tagName = parser.getName();
					final int attributeCount = parser.getAttributeCount();
					if (tagName
							.equals("string")) {
						if (attributeCount > 0) {
							for (int i = 0; i < attributeCount; i++) {
								String attributeValue = parser.getAttributeValue(i);
								// Any attribute value counts, so for example <string
								// name="client_id"> matches.
								if (attributeValue.equals("client_id")) {
									inClientIdElement = true;
									break;
								}
							}
						}
					}
					break;

				case XmlResourceParser.END_TAG:
					if (inClientIdElement)
						inClientIdElement = false;
					break;

				case XmlResourceParser.TEXT:
					if (inClientIdElement) {
						clientId = parser.getText();
					}
					break;
				}

				// Stops at the first captured text. The finally block still closes the parser.
				if (clientId != null)
					return clientId;
				
				eventType = parser.next();
			}
		} catch (XmlPullParserException ex) {
		} catch (IOException e) {
		} finally {
			// After a parse or I/O failure the method still returns, giving null unless text was
			// already captured.
			parser.close();
		}
		return clientId;
	}
}
