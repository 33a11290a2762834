/*
 * Reads a PDF and writes a plain-text report of its properties as "key|value" lines separated by
 * CRLF. main needs two arguments and passes them to extract. extract first scans the raw bytes for
 * the outline dictionary's count. It then uses the decoder for encryption state, page count, image
 * count, XMP ids and selected info fields, builds one string, and writes it to the output file. A
 * failure in the raw scan only prints a stack trace; later failures print a message and exit with
 * status 1.
 */
package emc.client.pdfanalyzer;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.jpedal.PdfDecoder;
import org.jpedal.objects.PdfFileInformation;

public class Main {
	final static String separator = System.getProperty("file.separator");

	public static void main(String args[]) throws Exception {
		String inputFile = "";
		String outputFile = "";
		// With fewer than two arguments only the usage line is printed and main returns normally.
		if (args != null && args.length > 1) {
			inputFile = args[0];
			outputFile = args[1];
			try {
				extract(inputFile, outputFile);
			} catch (Exception ex) {
				System.out.println("Problems during Analyzing PDF file.\r\n "+ ex.getMessage());
				System.exit(1);
			}
		} else {
			System.out.println("Not enough arguments passed in! Usage: \"C:\\examples\\test.pdf\" \"c:\\output\\test.txt\"");
		}
	}

	private static void extract(String pdfFile, String outputFile) throws Exception {
		boolean debug = false;
		String bookmarkCount = "0";
		int toPosition = -1;
		String resStr = "";
		// scan the raw file for the outlines dictionary and read its /Count value
		try {
			FileInputStream fis = new FileInputStream(pdfFile);
			byte[] buf = new byte[2048];
			int n;
			// Each chunk is searched together with the one read before it, so a marker split
			// across two reads is found.
			while ((n = fis.read(buf)) != -1) {
				// The text kept is at most twice the buffer size: the previous chunk's last 2048
				// characters plus the new read.
				resStr = resStr.substring(Math.max(0, resStr.length() - buf.length)) + new String(buf, 0, n);
				// Lowercasing lets the marker match any letter case, but it must appear with no
				// spaces inside it.
				resStr = resStr.toLowerCase();
				toPosition = resStr.indexOf("/type/outlines>>");
				if (toPosition != -1) {
					// Takes the nearest "count" before the marker, if it stands inside the outline
					// dictionary (after its "<<"), and skips its 5 letters plus one separator;
					// without one, bookmarkCount stays "0".
					int startCut = resStr.lastIndexOf("count", toPosition) + 6;
					// For "<</count 3/type/outlines>>", "count" sits at 3, so startCut is 9 and
					// endCut is the next slash at 10, giving "3".
					int endCut = resStr.indexOf("/", startCut);
					if (startCut - 6 > resStr.lastIndexOf("<<", toPosition))
						bookmarkCount = resStr.substring(startCut, endCut);
					// The first marker found ends the scan.
					break;
				}
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug)
			System.out.println("Bookmarks=" + bookmarkCount);
		
		String result = "";

		PdfDecoder decoder = new PdfDecoder(true);
		// Images are counted after each page is decoded, so the extraction mode is set before any
		// decoding.
		decoder.setExtractionMode(PdfDecoder.RAWIMAGES);

		decoder.openPdfFile(pdfFile); //open the pdf file
		decoder.init(true); //initialise the decoding of the pdf file

		int pagesCount = decoder.getPageCount(); //get the number of pages inside the file

		result = result + "upass|" + decoder.isEncrypted() + "\r\n";
		result = result + "mpass|" + decoder.isPasswordSupplied() + "\r\n";
		result = result + "pcount|" + pagesCount + "\r\n";
		result = result + "bmcount|" + bookmarkCount + "\r\n";
		
		if (debug)
			System.out.println("Encryption, Password, Pagecount calculated = " + pagesCount);

		int imageCount = 0;
		// Pages are numbered from 1 through pagesCount inclusive, and each page's image count is
		// added right after that page is decoded.
		for (int page = 1; page <= pagesCount; page++) {
			decoder.decodePage(page);
			imageCount = imageCount + decoder.getPdfImageData().getImageCount();
		}

		if (debug)
			System.out.println("Imagecount calculated=" + imageCount);

		result = result + "imgcount|" + imageCount + "\r\n";

		PdfFileInformation currentFileInformation = decoder.getFileInformationData();
		String xmlProperties = currentFileInformation.getFileXMLMetaData().toLowerCase();
		
		String documentID = "";
		String instanceID = "";
		// A missing opening tag makes startCut 17 and a missing closing tag makes endCut -1;
		// either fails the check, leaving the id empty.
		int startCut = xmlProperties.indexOf("<xapmm:documentid>") + 18;
		int endCut = xmlProperties.indexOf("</xapmm:documentid>");
		if (startCut > 19 && endCut > 36) {
			documentID = xmlProperties.substring(startCut, endCut);
		}
		startCut = xmlProperties.indexOf("<xapmm:instanceid>") + 18;
		endCut = xmlProperties.indexOf("</xapmm:instanceid>");
		if (startCut > 19 && endCut > 36) {
			instanceID = xmlProperties.substring(startCut, endCut);
		}
		if(debug)
			System.out.println("XAPMM info extracted\r\n");
		
		// This line has no trailing CRLF; each later entry starts with one instead, so the report
		// never ends with a line break.
		result = result + "docid|" + documentID + "; " + instanceID;

		String[] values = currentFileInformation.getFieldValues();
		String[] fields = currentFileInformation.getFieldNames();
		// Names and values are paired by index, compared case-insensitively, and written in the
		// order the library returns them.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("title")) {
				result = result + "\r\npdftitle|" + values[i];
			} else if (fields[i].toLowerCase().equals("keywords")) {
				result = result + "\r\nkeywords|" + values[i];
			} else if (fields[i].toLowerCase().equals("subject")) {
				result = result + "\r\nsubject|" + values[i];
			} else if (fields[i].toLowerCase().equals("author")) {
				result = result + "\r\nauthor|" + values[i];
			}
		}
		if(debug)
			System.out.println("Keywords extracted\r\n");

		try {
			// The decoder is released before writing; if this throws, no output file is written.
			decoder.flushObjectValues(true);
			decoder.closePdfFile();

			// The false flag overwrites any existing file rather than appending to it.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile, false))) {
				out.write(result);
			}
		} catch (Exception ex) {
			System.out.println("Error during saving \"" + outputFile + "\" \r\n" + ex.getMessage());
			System.exit(1);
		}
	}
 
}
