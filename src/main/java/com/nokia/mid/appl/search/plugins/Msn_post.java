/*
 * Turns a buffered XML search response into result items over two passes, one item per call.
 * parseResultSetHeader must run first: it reads the whole stream into memory, points the parser at
 * it and moves it to the first item tag. nextItem then returns up to two ads, one inline answer
 * and one spelling item from their Source sections. It then rewinds the buffer and returns web
 * results, capped at ten minus the ads and inline items already returned. Counters, section flags
 * and the last parser event persist across calls, so each call resumes where the previous one
 * stopped. A culture code built from the device locale and network code also replaces
 * {cultureinfo} in request URLs.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.SearchException;
import unnamed.SearchPlugin;
import unnamed.Settings;
import unnamed.StringMaps;

public class Msn_post extends SearchPlugin {
	/**
	 * Only the index of the first match is used, as a column of cultureTable; later duplicates
	 * such as the second "en" or the second and third "zh" are never reached by currentCulture.
	 */
	private static final String[] languageCodes = 
	{
		"fr","de","es","it","pt","en","sv","da","nb","fi",
		"nl","tr","en","zh","zh","zh","ja","en","en","en",
		"en","es","pt","fr","en","en","us"
	};

	/**
	 * Each entry holds one or more comma-joined codes and is matched by substring, so "460" finds
	 * the entry "461,460"; the matching index picks a row of cultureTable.
	 */
	private static final String[] mccCodes = {
		"603","722","505","232","426","206","724","302","730","461,460",
		"238","602","244","208","262","454","404","510","418","272",
		"222","441,440","416","419","415","502","334","604","204","530",
		"242","422","515","330","427","420","525","655","214","240",
		"228","466","520","605","286","424,430,431","235,234","310,311,312,313,314,315,316","734","421"
	};

	// rows follow mccCodes, columns follow languageCodes
	private static final String[][] cultureTable =  {
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-ar","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-ar","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-au","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-au","zh-tw","zh-hk","zh-cn","ja-jp","en-au","en-au","en-au","en-au","es-es","pt-br","fr-fr","en-au","en-us"},
	{"fr-fr","de-at","es-es","it-it","pt-br","en-at","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-at","zh-tw","zh-hk","zh-cn","ja-jp","en-at","en-at","en-at","en-at","es-es","pt-br","fr-fr","en-at","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-be","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-be","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-be","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-ca","de-de","es-es","it-it","pt-br","en-ca","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-ca","zh-tw","zh-hk","zh-cn","ja-jp","en-ca","en-ca","en-ca","en-ca","es-es","pt-br","fr-ca","en-ca","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-in","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-in","zh-tw","zh-hk","zh-cn","ja-jp","en-in","en-in","en-in","en-in","es-es","pt-br","fr-fr","en-in","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-id","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-id","zh-tw","zh-hk","zh-cn","ja-jp","en-id","en-id","en-id","en-id","es-es","pt-br","fr-fr","en-id","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-ie","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-ie","zh-tw","zh-hk","zh-cn","ja-jp","en-ie","en-ie","en-ie","en-ie","es-es","pt-br","fr-fr","en-ie","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-my","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-my","zh-tw","zh-hk","zh-cn","ja-jp","en-my","en-my","en-my","en-my","es-es","pt-br","fr-fr","en-my","en-us"},
	{"fr-fr","de-de","es-mx","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-mx","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-nz","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-nz","zh-tw","zh-hk","zh-cn","ja-jp","en-nz","en-nz","en-nz","en-nz","es-es","pt-br","fr-fr","en-nz","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-ph","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-ph","zh-tw","zh-hk","zh-cn","ja-jp","en-ph","en-ph","en-ph","en-ph","es-es","pt-br","fr-fr","en-ph","en-us"},
	{"fr-fr","de-de","es-xl","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-xl","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-sg","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-sg","zh-tw","zh-hk","zh-cn","ja-jp","en-sg","en-sg","en-sg","en-sg","es-es","pt-br","fr-fr","en-sg","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-za","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-za","zh-tw","zh-hk","zh-cn","ja-jp","en-za","en-za","en-za","en-za","es-es","pt-br","fr-fr","en-za","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-ch","de-ch","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-ch","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-es","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-us","it-it","pt-br","en-us","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-us","zh-tw","zh-hk","zh-cn","ja-jp","en-us","en-us","en-us","en-us","es-us","pt-br","fr-fr","en-us","en-us"},
	{"fr-fr","de-de","es-xl","it-it","pt-br","en-gb","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-gb","zh-tw","zh-hk","zh-cn","ja-jp","en-gb","en-gb","en-gb","en-gb","es-xl","pt-br","fr-fr","en-gb","en-us"},
	{"fr-fr","de-de","es-es","it-it","pt-br","en-xa","sv-se","da-dk","nb-no","fi-fi","nl-nl","tr-tr","en-xa","zh-tw","zh-hk","zh-cn","ja-jp","en-xa","en-xa","en-xa","en-xa","es-es","pt-br","fr-fr","en-xa","en-us"}
	};

	/**
	 * Ads returned on the current page; 2 is the cap, and setting it to 2 closes the ad section.
	 */
	private int adCount;
	/**
	 * Spelling items returned; capped at 1 the same way.
	 */
	private int spellingCount;
	/**
	 * Inline answers returned; capped at 1 the same way.
	 */
	private int inlineCount;
	/**
	 * Holds the whole response so the web pass can rewind and parse it a second time; it stays
	 * null until parseResultSetHeader runs.
	 */
	private ByteArrayInputStream buffer;
	/**
	 * Result list from parseResultSetHeader; nextItem writes total, resultsPerPage and resultCount
	 * into it.
	 */
	private ResultList output;

	/**
	 * Mark which Source section the following Result elements belong to.
	 */
	private boolean inAds,inWeb;
	/**
	 * True once the parser has been restarted on the rewound buffer for the web pass, so the
	 * rewind happens once per pass.
	 */
	private boolean bufferLoaded;
	private boolean inInline;
	private boolean inSpelling;
	private int webCount;
	/**
	 * Last parsed Total value; a Result read while it is zero or less closes the ad, inline or
	 * spelling section instead of being returned.
	 */
	private int total;

	// parser event: 1 = end of document, 2 = start tag
	private int eventType;
	/**
	 * Ads and inline items returned on this page, spelling excluded. reset leaves it alone; only
	 * parseResultSetHeader clears it. With 3 here the web quota is 10 - 3 = 7.
	 */
	private int emittedCount;
	
	/**
	 * buffer stays null here, so reset and nextItem depend on parseResultSetHeader having run
	 * first.
	 */
	public Msn_post() {
		super("Responses");
		buffer = null;
		adCount=0;
		spellingCount=0;
		inlineCount=0;
		inAds=false;
		inWeb=false;
		inInline=false;
		bufferLoaded=false;
	}

	
	/**
	 * Rewinds the buffer and clears the per-pass state. bufferLoaded becomes false so the next web
	 * pass restarts the parser. emittedCount and inSpelling are left as they are.
	 */
	private void reset()
	{
		buffer.reset();
		inAds=false;
		inWeb=false;
		inInline=false;
		bufferLoaded=false;
		adCount=0;
		inlineCount=0;
		spellingCount=0;
		webCount=0;
		total=0;
		
	}

	/**
	 * Returns its argument unchanged; every item nextItem hands out goes through it.
	 */
	private static ResultItem passThrough(ResultItem item)
	{
		return item;
	}
	
	/**
	 * Returns one item per call, or null. The first phase walks the document for ad, spelling and
	 * inline sections until their counters are full. The second phase rewinds and returns web
	 * results until the web source ends or the quota runs out.
	 */
	public final ResultItem nextItem() throws SearchException, IOException
	{
		ResultItem item=null;
		
		// Reached on the call after the web pass has seen its section end (see the SourceResponse
		// check below), so the state is rewound and null marks the end.
		if (eventType == XmlPullParser.END_DOCUMENT && inWeb) {
			reset();
			return null;
		}
		// On later pages the ad, inline and spelling phase is skipped by filling its counters, so
		// only web results come out, with the full quota of 10 since emittedCount stays 0.
		if(page>1)
		{
			adCount=2;
			inlineCount=1;
			spellingCount=1;
		}
		// The first phase runs while any of the three sections still has room.
		if(adCount<2 || spellingCount<1 || inlineCount<1)
		{
			// The current event is handled before advancing at the bottom. A Result start tag that
			// readItem stopped on in the previous call is therefore processed at once and not
			// skipped.
			for (;;) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag;
					 if ((tag = this.parser.tagName).equals("Source")) {
						String name;
						// The Source text opens its section only while that section's counter is
						// below its cap, so a full section is not reopened by a later Source.
						if ((name = this.parser.nextText()).equals("Ads") && adCount<2)
						{
							inAds=true;
						}
						else if (name.equals("Spelling") && spellingCount<1) 
						{
							inSpelling=true;
						}
						else if (name.equals("InlineAnswers") && inlineCount<1)
						{
							inInline=true;
						}
					}
					else if (tag.equals("Result")) {
						if (inAds && adCount<2) 
						{
							item=readItem();
							// A null item (document ended or no child tags) or a non-positive
							// Total closes the ad section, so later calls do not try it again.
							if (item == null || total<=0) {
								adCount=2;
								inAds=false;
							}
							else 
							{
								adCount++;
								emittedCount++;
								// Ads are tagged with their type and marked; inline items below
								// get their own type, and spelling items are left unmarked.
								item.fields.put("nsp:itemExt@type","Advertisement");
								item.marked=true;
								return passThrough(item);
							}
						} 
						else if (inInline && inlineCount<1) 
						{
							item=readItem();
							if (item == null || total<=0) {
								inlineCount=1;
								inInline=false;
							}
							else 
							{
								inlineCount++;
								emittedCount++;
								item.fields.put("nsp:itemExt@type","inline");
								return passThrough(item);
	
							}
						}
						else if (inSpelling && spellingCount<1)
						{
							item=readItem();
							if (item == null || total<=0) {
								spellingCount=1;
								inSpelling=false;
							}
							else 
							{
								// Spelling items add to the list's resultCount but not to
								// emittedCount, so they do not shrink the web quota.
								spellingCount++;
								item.fields.put("nsp:itemExt@type","spelling");
								item.marked=false;
								output.resultCount++;
								return passThrough(item);
	
							}
						}
					}
					else if (tag.equals("Total")) {
						// Sets the total that the next Results are checked against; non-numeric
						// text makes Integer.parseInt throw NumberFormatException.
						total=Integer.parseInt( this.parser.nextText());
					}
					else if (tag.equals("SourceResponse")) 
					{
						// A new SourceResponse closes whichever section was open, so its Results
						// are ignored until a Source names a section.
						inInline=false;
						inAds=false;
						inSpelling=false;
					}
				}
				else if (eventType == XmlPullParser.END_DOCUMENT) {
					// At the end of the document, reset rewinds and clears state, and the counters
					// are filled so the web phase below starts in this same call.
					reset();
					adCount=2;
					spellingCount=1;
					inlineCount=1;
					break;
				}
				eventType = this.parser.next();
	
			}
		}
		if (inlineCount==1 && adCount==2 && spellingCount==1) {
			if (!bufferLoaded) {
				// The first phase consumed the parser, so the buffer is rewound and parsing
				// restarts from the top.
				buffer.reset();
				this.parser.setInput(buffer,null);
				bufferLoaded=true;
			}
			if (!inWeb) {
				// Scans until the end of the document or the first Result start tag. A Source with
				// text "Web" sets inWeb, and each Total passed on the way updates the list's total
				// and page size.
				eventType = this.parser.next();
				for (boolean done=false;!done;) {
					switch (eventType) {
					case XmlPullParser.END_DOCUMENT:
						done=true;
						break;
					case XmlPullParser.START_TAG: {
						String tag;
						if ((tag = this.parser.tagName).equals("Source")) {
							if (this.parser.nextText().equals("Web"))
							{
								inWeb=true;
							}
						} else if (tag.equals("Total")) {
								total=Integer.parseInt( this.parser.nextText());
								output.total =total;
								// The page keeps ten slots in all; for example two ads and one
								// inline answer leave 10 - 3 = 7 for web results.
								output.resultsPerPage = 10 - emittedCount;
	
						} else if (tag.equals("Result")) {
								done=true;
						}
						break;
					}
					}
					if (done) break;
					eventType = this.parser.next();
				}
			}
			if (inWeb) 
			{
				// readItem leaves the parser on the next Result or SourceResponse start tag, so
				// the following call continues from there.
				item=readItem();
				if (item!=null)
				{
					webCount++;
				}
				// With a quota of 7, the eighth web item is read but dropped, null is returned and
				// webCount starts again at 0.
				if (webCount>(10-emittedCount))
				{
					webCount=0;
					return null;
				}
				String tag;
				// Stopping on SourceResponse means the web section has ended. This call still
				// returns its item, and the forced END_DOCUMENT makes the next call reset and
				// return null.
				if ((tag = this.parser.tagName)!=null &&tag.equals("SourceResponse"))
				{
					eventType=XmlPullParser.END_DOCUMENT;
				}
			}
		}

		// item is null here when neither phase produced a result in this call.
		return passThrough(item);
	}
	
	/**
	 * Called with the parser on a Result start tag; it advances first so that tag is not read
	 * again. It then collects each start tag's text until the next Result, SourceResponse or end
	 * of document.
	 */
	public final ResultItem readItem() throws SearchException, IOException {
		String tag;
		ResultItem item=null;
		eventType = this.parser.next();
		// Returns at once at the end of the document, without calling clearItem.
		if (eventType == XmlPullParser.END_DOCUMENT)
			return null;
		for (boolean done=false; !done;) {
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
				done=true;
				break;
			case XmlPullParser.START_TAG:
				if ((tag = this.parser.tagName).equals("Result") || tag.equals("SourceResponse")) {
					done=true;
					break;
				}
				// The item is created lazily, so a Result with no child tags yields null, which
				// nextItem treats as the end of that section.
				if (item==null) item=new ResultItem();
				int count;
				count=nextIndex(tag);
				String key=tag;
				// A count from nextIndex above 1 gives an indexed key; for example a count of 2
				// for Url gives "Url[2]".
				if (count>1)
				{
					key=tag + "[" + count + "]";
				}
				// Only keys that shouldStore accepts are kept; for others the text is not read
				// here.
				if (shouldStore(key)) {
					item.fields.put(key,this.parser.nextText());
				}
				break;
			}
			if (done) break;
			eventType = this.parser.next();
		}
		clearItem();
		return item;
	}
	
	/**
	 * Clears the per-page counters and flags, buffers the whole stream, then scans to the first
	 * start tag named itemTag. Returns true if one was found; the parser is left on it for
	 * nextItem.
	 */
	public final boolean parseResultSetHeader(ResultList results, InputStream in) throws SearchException, IOException {
		boolean success= false;
		
		adCount=0;
		spellingCount=0;
		inlineCount=0;
		emittedCount=0;
		inAds=false;
		inInline=false;
		inSpelling=false;
		inWeb=false;
		bufferLoaded=false;		
		StringBuffer content=new StringBuffer();
		// Reads in 100-byte chunks until read returns 0 or less; the whole response is held in
		// memory.
		byte[] buf = new byte[100];
		int len;
		// One char per byte (ISO-8859-1) gives the same bytes back, for the parser to decode as the
		// XML declaration says.
		while ( (len=in.read(buf)) >0)
		{
			content.append(new String(buf, 0, len, "ISO-8859-1"));
		}
		// A fresh ByteArrayInputStream per page; its mark starts at the beginning, so each reset()
		// rewinds to the first byte.
		buffer=new ByteArrayInputStream(content.toString().getBytes("ISO-8859-1"));
		this.parser.setInput(buffer,null);
		output=results;

		eventType =this.parser.next();
		for (;;) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
			if (eventType == XmlPullParser.START_TAG && this.parser.tagName.equals(this.itemTag)) {
				success = true;
				break;
			}
			eventType =this.parser.next();
		}
		// Starts at 10; the web pass lowers it by the number of ads and inline items returned.
		results.resultsPerPage=10;

		
		return success;
	}
	
	/**
	 * Maps the Title, Url and Description fields to title, url and abstract; a field that is
	 * absent adds nothing.
	 */
	public final void copyItemFields(Hashtable item, Hashtable mapped) {
		String value;
		if ((value = (String)item.get("Title")) != null)
			mapped.put("title",value);
		if ((value = (String)item.get("Url")) != null)
			mapped.put("url",value);
		if ((value = (String)item.get("Description")) != null)
			mapped.put("abstract",value);
	}
	
	/**
	 * Same mapping as copyItemFields.
	 */
	public final void copyFieldsFromMap(Hashtable item, Hashtable mapped) {
		copyItemFields(item,mapped);
	}

	/**
	 * Builds a culture code from the first two letters of the device locale and the network code
	 * from Settings. It falls back to "en-us" when the language or code is not listed or the code
	 * is null.
	 */
	static public String currentCulture()
	{
		String loc = System.getProperty("microedition.locale");
		// For example, locale "fr-CA" gives "fr", found at index 0.
		String lang = loc.substring(0,2);
		
		int langID =-1;
		for(int i=0;i<languageCodes.length;i++)
		{
			if(languageCodes[i].equals(lang))
			{
				langID=i;
				break;
			}
		}
		if(langID==-1)
		{
			return "en-us";
		}
		
		int mccID=-1;
		String mcc = Settings.getMcc();
		if(mcc==null)
		{
			return "en-us";
		}
		// Substring search, first match wins: "440" finds "441,440" and "302" finds the entry
		// "302".
		for( int i=0;i<mccCodes.length;i++)
		{
			if( mccCodes[i].indexOf(mcc)!=-1)
			{
				mccID=i;
				break;
			}
		}
		
		if(mccID==-1)
		{
			return "en-us";
		}
		
		// For example, "fr" (column 0) with "302" (row 7) gives "fr-ca", and "ja" (column 16) with
		// "440" (row 21) gives "ja-jp".
		return cultureTable[mccID][langID];
	}
	
	
	/**
	 * After the base expansion, the {cultureinfo} placeholder is replaced with currentCulture();
	 * URLs without it are returned as the base class built them.
	 */
	public final String expandUrl(String url)
	{
		String ret = super.expandUrl(url);
		if(ret.indexOf("{cultureinfo}")!=-1)
		{
			ret=StringMaps.replaceParam(ret,"{cultureinfo}",currentCulture(),true);
		}
		return ret;
	}
	

}
