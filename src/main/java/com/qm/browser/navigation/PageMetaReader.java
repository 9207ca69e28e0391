/*
 * Reads page metadata from a file or bundled asset: the constructor opens the path at once and
 * parse scans the first lines for a meta page tag, taking its pageid, pageversion and pagecontent
 * attributes. A null, empty or missing path throws FileNotFoundException, and a tag lacking pageid
 * or pageversion throws DataFormatException; when no tag is found, nothing is thrown and the
 * getters return null and false.
 */
package com.qm.browser.navigation;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

public class PageMetaReader {
	private String pageId;
	private String pageVersion;
	private String path;
	private boolean contentPage;

	public PageMetaReader(Context context, String path) throws IOException, DataFormatException {
		this.path = path;
		open(context, path);
	}
	
	private void open(Context context, String path) throws IOException, DataFormatException {
		if (path == null || "".equals(path))
			throw new FileNotFoundException();
		
		InputStream fis = null;
		if (path.startsWith("file:///android_asset/")) {
			String realPath = path.substring(path.indexOf("android_asset") + 14);
			fis = context.getResources().getAssets().open(realPath);
		} else {
			File file = new File(path);
			if(file == null || !file.exists()) throw new FileNotFoundException();
			
			fis = new FileInputStream(file);	
		}
		parse(fis);
	}

	private void parse(InputStream stream) throws IOException, DataFormatException {
		if (stream == null)
			return;
		
		StringBuffer sb = new StringBuffer();
		// InputStreamReader here decodes with the platform default charset.
		BufferedReader input = new BufferedReader(new InputStreamReader(stream));
		while (true) {
			String line = input.readLine();
			// The length is checked before appending, so the first line is always taken whole and
			// reading stops once 200 or more characters are held; lines of 150 and 120 characters
			// give 270. Lines are joined without separators.
			if (line == null || sb.length() >= 200) break;
			
			sb.append(line);
		}
		input.close();
		
		String htmlStr = sb.toString();
		String label = "";
		String pageContent = "";

		String sReg = "<(S*meta\\s\\bpage)[^>]*>";
		Pattern pt = Pattern.compile(sReg, Pattern.DOTALL);
		Matcher mh = pt.matcher(htmlStr);

		// Each match replaces label, so the last matching tag in the text read is used.
		while (mh.find())
			label = mh.group();

		if (!isBlank(label)) {
			Pattern pageIdPattern = Pattern.compile("pageid=\\\"(.*?)\\\"", Pattern.DOTALL);
			Matcher pageIdMatcher = pageIdPattern.matcher(label);

			while (pageIdMatcher.find()) {
				pageId = pageIdMatcher.group(1);
			}
			
			if (isBlank(pageId)) {
				throw new DataFormatException();
			}
			
			Pattern pageVersionPattern = Pattern.compile("pageversion=\\\"(.*?)\\\"", Pattern.DOTALL);
			Matcher pageVersionMatcher = pageVersionPattern.matcher(label);
			while (pageVersionMatcher.find()) {
				pageVersion = pageVersionMatcher.group(1);
			}		
			
			if (isBlank(pageVersion)) {
				throw new DataFormatException();
			}
			
			Pattern pageContentPattern = Pattern.compile("pagecontent=\\\"(.*?)\\\"", Pattern.DOTALL);
			Matcher pageContentMatcher = pageContentPattern.matcher(label);
			while (pageContentMatcher.find()) {
				pageContent = pageContentMatcher.group(1);
			}
		
			// Only the exact value "1" marks a content page; a missing attribute leaves
			// pageContent empty and gives false.
			if(pageContent.equals("1")) {
				contentPage = true;
			} else {
				contentPage = false;
			}
		}
	}
	
	/**
	 * Whitespace-only strings are not blank.
	 */
	private boolean isBlank(String str) {
		if (str == null || str.equals("")) 
			return true;
		return false;
	}
	
	public String getPageId() {
		return pageId;
	}

	public String getPageVersion() {
		return pageVersion;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isContentPage() {
		return contentPage;
	}
}
