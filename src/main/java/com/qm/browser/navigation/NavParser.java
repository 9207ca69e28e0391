/*
 * Builds a NavPage from navigation XML with a SAX parser. The handler keeps one current object and
 * one fresh list per nesting level (card, group, table, row, link): a start tag creates the object
 * from its attributes and new lists for its children, and the matching end tag attaches those
 * lists and appends the object to its parent's list. Ad block ids and types are held as strings
 * until the page end tag writes them into the page with the cards. Any error or fatal error
 * reported to the handler makes parseStream return null.
 */
package com.qm.browser.navigation;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NavParser {
	/**
	 * Closes the stream after parsing.
	 */
	public static NavPage parseStream(Context context, InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        
        SAXParser parser = factory.newSAXParser();
        NavPage page = new NavPage(context);
        NavHandler handler = new NavHandler(page);
        parser.parse(stream, handler);
        
        stream.close();
        if (handler.getErrorMessage() != null)
        	return null;
        
		return page;
	}
	
	public static NavPage parseFile(Context context, String path) throws IOException, ParserConfigurationException, SAXException {
		if (context == null || path == null)
			return null;
		
		InputStream fis = null;
		// Asset URLs are opened from the app's assets by the path after "android_asset/".
		if (path.startsWith("file:///android_asset/")) {
			String realPath = path.substring(path.indexOf("android_asset") + 14);
			fis = context.getResources().getAssets().open(realPath);
		} else {
			fis = new FileInputStream(path);			
		}
		NavPage ret = parseStream(context, fis);
		fis.close();
		
		return ret;
	}
	
	private static final class NavHandler extends DefaultHandler {
		private NavPage page = null;

		private List<NavigationInfo> cards = null;
		private List<NavigationConfig> groups = null;
		private List<NavTable> tables = null;
		private List<NavTableRow> tableRows = null;
		
		private List<NavigationLink> imageLinks = null;
		private List<NavTextLink> textLinks = null;
	
		private NavigationInfo currentCard = null;	
		private NavigationConfig currentGroup = null;
		private NavTable currentTable = null;
		private NavTableRow currentRow = null;
		private NavigationLink currentImage = null;
		private NavTextLink currentText = null;
		
		
		private String parentTag = null;
		private String errorMessage = null;
		
		private String topAdId = null;
		private String bottomAdId = null;
		private String topAdType = null;
		private String bottomAdType = null;
                    
		public NavHandler(NavPage page) {
			this.page = page;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
        
		// Event Handlers
		@Override
		public void characters(char[] ch, int start, int length) {
		}
		
		/**
		 * End tags attach what the matching start tag and its children built, so the lists used
		 * here must have been created by those start tags, or these calls hit null.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("page".equals(qName)) {
				page.setCards(cards);
				// Non-numeric ad ids and types end up as the setters' fallbacks.
				page.setTopAdId(topAdId);
				// When the page has no ad blocks, topAdType and bottomAdType are null, so both
				// type setters fail to parse, leaving bottomAdShowRate at -1 and both ids at 0.
				page.setTopAdType(topAdType);
				page.setBottomAdId(bottomAdId);
				page.setBottomAdType(bottomAdType);
			} else if ("advblock".equals(qName)) {
			} else if ("card".equals(qName)) {
				currentCard.setEntries(groups);
				cards.add(currentCard);
				
			} else if ("group".equals(qName)) {
				// currentTable is whichever table was opened last, so a group without a table of
				// its own receives an earlier one, or null before any table.
				currentGroup.setDataSource(currentTable);
				groups.add(currentGroup);

			} else if ("groupx".equals(qName)) {
				currentGroup.setDataSource(currentTable);
				groups.add(currentGroup);

			} else if ("table".equals(qName)) {
				currentTable.setRows(tableRows);
				// parentTag is the last card, group or groupx start tag and is not reset at end
				// tags, so only tables whose latest such tag was a card go into the card's own
				// list; tables inside groups reach the card only through their group. A table
				// before any card throws here.
				if (parentTag.equals("card")) {
					tables.add(currentTable);
				}
				currentCard.setItems(tables);

			} else if ("tablerow".equals(qName)) {
				currentRow.setImageLinks(imageLinks);
				currentRow.setTextLinks(textLinks);
				tableRows.add(currentRow);
				
			} else if ("textlink".equals(qName)) {
				textLinks.add(currentText);

			} else if ("imagelink".equals(qName)) {
				imageLinks.add(currentImage);
			}
		}

		@Override
		public void error(SAXParseException e) {
			// Only the message is kept; parseStream checks it after parse returns.
			errorMessage = e.getMessage();
		}

		@Override
		public void fatalError(SAXParseException e) {
			errorMessage = e.getMessage();
		}

		@Override
		public void startDocument() {
		}
		
		/**
		 * Most elements read attributes by position, so their order in the XML matters; links read
		 * theirs by name.
		 */
		@Override
		public void startElement (String uri, String localName, String qName, Attributes attributes) {
			if ("page".equals(qName)) {
				cards = new ArrayList<NavigationInfo>();
				
				page.setPageId(attributes.getValue(0));
				// A missing or non-numeric second attribute throws NumberFormatException out of
				// the parse.
				page.setPageType(Integer.valueOf(attributes.getValue(1)));			

			} else if ("advblock".equals(qName)) {
				// identify whether the adv block is on the top
				if(cards.size() == 0) {
					if(topAdId == null) {
						topAdId = attributes.getValue("id");
						topAdType = attributes.getValue("type");
						// The third attribute is used as the show rate, read by position.
						page.setTopAdShowRate(attributes.getValue(2));
					} else {
						bottomAdId = attributes.getValue("id");
						bottomAdType = attributes.getValue("type");
						page.setBottomAdShowRate(attributes.getValue(2));
					}
				} else {
					if(bottomAdId == null) {
						bottomAdId = attributes.getValue("id");
						bottomAdType = attributes.getValue("type");
						page.setBottomAdShowRate(attributes.getValue(2));
					} else {
						if(topAdId == null) {
							topAdId = bottomAdId;
							topAdType = bottomAdType;
							// The promoted show rate goes through its string form, so -1 becomes
							// "-1" and parses back to -1.
							page.setTopAdShowRate(String.valueOf(page.getBottomAdShowRate()));
						}
						bottomAdId = attributes.getValue("id");
						bottomAdType = attributes.getValue("type");
						page.setBottomAdShowRate(attributes.getValue(2));
					}
				}
			} else if ("card".equals(qName)) {
				// Prepared for a new card
				groups = new ArrayList<NavigationConfig>();
				tables = new ArrayList<NavTable>();

					currentCard = new NavigationInfo();
					currentCard.setTitle(attributes.getValue(0));
					
					parentTag = qName;
			} else if ("group".equals(qName)) {
				currentGroup = new NavigationConfig();

				currentGroup.setName(attributes.getValue(0));
				 			
				if(attributes.getValue(1) != null) {
					currentGroup.setSortOrder(attributes.getValue(1));
				}

				parentTag = qName;
			} else if ("groupx".equals(qName)) {
				currentGroup = new NavigationConfig();
				currentGroup.setName(attributes.getValue(0));
	 
				if(attributes.getValue(1) != null) {
					currentGroup.setSortOrder(attributes.getValue(1));
				}
				parentTag = qName;
			} else if ("table".equals(qName)) {
				tableRows = new ArrayList<NavTableRow>();
				
				currentTable = new NavTable();
								
				currentTable.setTableId(attributes.getValue(0));

			} else if ("tablerow".equals(qName)) {
				textLinks = new ArrayList<NavTextLink>();
				imageLinks = new ArrayList<NavigationLink>();
				
				currentRow = new NavTableRow();
			} else  if ("textlink".equals(qName)) {
				currentText = new NavTextLink();
				currentText.setText(attributes.getValue("text"));
				currentText.setHref(attributes.getValue("href"));
			} else  if ("imagelink".equals(qName)) {
				currentImage = new NavigationLink();				
				currentImage.setIconUrl(attributes.getValue("image"));
				currentImage.setTitle(attributes.getValue("text"));
				currentImage.setUrl(attributes.getValue("href"));
			}
		}		
	}
}
