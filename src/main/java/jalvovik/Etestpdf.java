/*
 * Builds a landscape flash-card PDF from the .sqa question/answer files in one folder. main calls
 * readdir, which takes the title from the folder name and feeds each .sqa file to read; read
 * appends pairs to the shared qstr/astr arrays and advances num. createPdf then writes title_n.pdf
 * from those arrays, encryptPdf restamps it as title.pdf with only printing allowed, and main
 * deletes the intermediate file. readdir must run before createPdf, because the PDF needs both
 * title and the filled arrays.
 */
package jalvovik;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Etestpdf {
	
	String title = "";
	/**
	 * Parallel to astr: index k of both arrays holds one question/answer pair.
	 */
	String qstr[] = new String[3001];
	String astr[] = new String[3001];
	/**
	 * Number of pairs stored so far, summed over every file read, and the next free slot in both
	 * arrays.
	 */
	int num = 0;
	
	public static void main(String[] args) throws DocumentException, IOException {
		
		if ((args.length == 0)||(!new File(args[0]).isDirectory())) {
			System.out.println("Usage: Etestpdf.jar [folder path (in .sqa files)]");
			return;
		}
		
		String path = args[0];
		Etestpdf e = new Etestpdf();
		e.readdir(path);
		// The output names depend on title, which readdir sets, so readdir has to run first.
		e.createPdf(path + "/" + e.title + "_n.pdf");
		e.encryptPdf(path + "/" + e.title + "_n.pdf", path + "/" + e.title + ".pdf");
		
		File f = new File(path + "/" + e.title + "_n.pdf");
		f.delete();
	}

	/**
	 * Compares the text after the last dot exactly, so "a.SQA" and a name without a dot both give
	 * false.
	 */
	public boolean IsSqa(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if ((dot != -1)&&(fileName.substring(dot + 1, fileName.length()).equals("sqa"))) {
			return(true);
		}
		return(false);
	}

	public void readdir(String path) {
		title = gettitle(path);
		// Entries are stored in listFiles order, which is not guaranteed to be sorted.
		File files[] = new File(path).listFiles();
		for (int i = 0; i < files.length; i++) {
			String filename = files[i].getName();
			if (IsSqa(filename) == true) {
				read(path + "/" + filename);
			}
		}
	}
	
	/**
	 * Keeps the text after the last '/' or, failing that, the last '\'; for example "data\english"
	 * gives "english", and a path ending in a separator gives an empty title.
	 */
	public String gettitle(String path) {
		String title = "";
		int i = path.lastIndexOf('/');
		if (i == -1) i = path.lastIndexOf('\\');
		if (i >= 0) {
			title = path.substring(i+1);
		} else {
			title = path;
		}
		return(title);
	}

	public void read(String path) {
		boolean QA = true;
		boolean sjis = true;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			byte bom1 = (byte) fis.read();
			byte bom2 = (byte) fis.read();
			byte bom3 = (byte) fis.read();
			
			// UTF-8 byte order mark; otherwise reopen and read as Shift_JIS
			if ((bom1 == (byte)0xEF)&&(bom2 == (byte)0xBB)&&(bom3 == (byte)0xBF)) {
				sjis = false;
			} else {
				// Reopening restarts at byte zero, so the three bytes just consumed are not lost
				// from a file without a BOM.
				fis.close();
				fis = new FileInputStream(path);
			}
			
			InputStreamReader isr;
			BufferedReader br;
			
			if (sjis == false) {
				isr = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(isr);
			} else {
				isr = new InputStreamReader(fis, "SJIS");
				br = new BufferedReader(isr);
			}
			
			int index = 0;
			String buf;
			while (null != (buf = br.readLine())) {
				String text = buf.trim();
				if (index == 0) {
					// header line: first char selects question/answer order,
					// third char '*' skips the file, 'U' switches to UTF-8
					if (text.startsWith("Q")) {
						QA = true;
					} else {
						QA = false;
					}
					if (text.length() >= 3) {
						if (text.charAt(2) == '*') {
							br.close();
							isr.close();
							fis.close();
							return;
						} else if (sjis == true) {
							if (text.charAt(2) == 'U') {
								sjis = false;
								br.close();
								isr.close();
								fis.close();
								// Reopens from the start as UTF-8 and re-reads the header, so the
								// header is still the line being handled and the rest decodes
								// correctly.
								fis = new FileInputStream(path);
								isr = new InputStreamReader(fis, "UTF-8");
								br = new BufferedReader(isr);
								buf = br.readLine();
								text = buf;
							}							
						}
					}
				}
				index++;
				// the first two lines are not entries
				if (index == 1) continue;
				if (index == 2) continue;
				if (text.length() <= 0) continue;
				// With a header starting with Q, a non-empty line is the question and the next
				// line its answer; otherwise the order is reversed.
				if (QA == true) {
					qstr[num] = new String(text);
					buf = br.readLine();
					astr[num] = buf.trim();
				} else {
					astr[num] = new String(text);
					buf = br.readLine();
					qstr[num] = buf.trim();
				}
				num++;
				if (num == 3000) break;
			}
			br.close();
			isr.close();
			fis.close();
		} catch (Exception e) {
			System.out.println(path + " " + e.getMessage());
			return;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
		System.out.println(path + " ok.");
	}

	public void encryptPdf(String src, String dest) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(src);
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));

        // Only the printing bit is set, so the stamped copy grants no other permission.
        int accessPermissions = 0;
        accessPermissions |= PdfWriter.ALLOW_PRINTING;

        stamper.setEncryption(null, null, accessPermissions, PdfWriter.DO_NOT_ENCRYPT_METADATA);

        stamper.close();
        reader.close();
    }
	
	public void createPdf(String filename) throws DocumentException, IOException {
		
		// B7 turned to landscape, with 16-point margins on every side.
		Rectangle pagesize = PageSize.B7.rotate();
		
		float m = 16.0f;
		Document document = new Document(pagesize, m, m, m, m);

		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename));
		writer.setPdfVersion(PdfWriter.VERSION_1_3);
		document.addTitle(title);
		document.addHeader("Expires", "0");
		document.open();
		
		// Tries each font in turn and keeps the first one that loads; an IOException from the last
		// one leaves createPdf.
		BaseFont bf = null;
		try {
			bf = BaseFont.createFont("./sample.ttc,2", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (IOException e1) {
			try {
				bf = BaseFont.createFont("./sample.ttc,0", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			} catch (IOException e2) {
				try {
					bf = BaseFont.createFont("c:\\windows\\fonts\\msgothic.ttc,2", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				} catch (IOException e3) {
					bf = BaseFont.createFont("c:\\winnt\\fonts\\msgothic.ttc,2", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				}
			}
		}
	    Font font = new Font(bf, 12);

	    document.add(new Paragraph("Content", font));
	    document.add(new Paragraph(" ", font));
		// One contents link per ten entries: with num 25, i is 0, 10 and 20, giving Section 1 to
		// 3, each linking to #SEC001 to #SEC003.
		for (int i = 0; i <= num; i++) {
			if (i % 10 == 0) {
				Paragraph p = new Paragraph();
				Anchor chapter = new Anchor("Section " + (i / 10 + 1), font);
				chapter.setReference(String.format("#SEC%03d", i / 10 + 1));
				p.add(chapter);
				document.add(p);
			}
		}
		
		// Page i shows entry i-1's question and answer, then its label, then only entry i's
		// question, so each answer appears on the page after its question. With i 23 the label
		// reads Section 3, Number 24 and is named SEC003.
		for (int i = 0; i <= num; i++) {
			document.newPage();
			if (i - 1 < 0) {
				document.add(new Paragraph(" ", font));
			} else {
				document.add(new Paragraph(qstr[i - 1], font));
			}
		    document.add(new Paragraph(" ", font));
			if (i - 1 < 0) {
				document.add(new Paragraph(" ", font));
			} else {
				document.add(new Paragraph(astr[i - 1], font));
			}
		    document.add(new Paragraph(" ", font));
			Paragraph p = new Paragraph();
			Anchor section = new Anchor(String.format("( Section %d.  Number %d. )", i / 10 + 1, i + 1), font);
			section.setName(String.format("SEC%03d", i / 10 + 1));
			p.add(section);
			document.add(p);
			// The final page, where i equals num, only reveals the last answer and asks nothing
			// new.
			if (i < num) {
				document.add(new Paragraph(qstr[i], font));
			}
		}
		
		document.close();
	    System.out.println(filename + " created.");
	}
}
