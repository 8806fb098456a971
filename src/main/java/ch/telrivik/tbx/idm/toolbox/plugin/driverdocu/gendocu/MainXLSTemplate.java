/*
 * Builds styled Excel sheets with Apache POI from a YAML template file. The constructor flattens
 * each template into the shared options map. getStyle looks up entries in that map, and applyStyle
 * and applyFont turn them into POI cell styles and fonts. makeTable, makeTitle, makeHeader and
 * makeFooter write content through those styles. Any key that is absent is skipped, so POI's
 * default for that attribute stays in place.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.yaml.snakeyaml.Yaml;

public class MainXLSTemplate {

	/**
	 * Flattened template settings keyed as lowercased template name, two underscores, lowercased
	 * key; a template named "Table" with key "Border" is stored as "table__border", with the
	 * value's toString.
	 */
	protected Properties options = new Properties();

	@SuppressWarnings("unchecked")
	public MainXLSTemplate(String configfile) {

		Yaml yml = new Yaml();

		try {
			// The file is decoded with the platform default charset; the top level must be a map
			// holding a "templates" list, otherwise the cast or null failure lands in the generic
			// catch below.
			Map<String, Object> object = (Map<String, Object>) yml.load(readFileAsString(configfile));
			List<?> list = (List<?>) object.get("templates");

			for (Object object2 : list) {

				// Each list entry must be a map with a "name" key; the name itself is also stored,
				// e.g. "table__name".
				Map<String, Object> object3 = (Map) object2;

				for (Object object4 : object3.keySet()) {
					// A later template with the same name overwrites earlier keys; a null value
					// throws here and stops loading the remaining entries, keeping what was
					// already stored.
					options.setProperty(object3.get("name").toString().toLowerCase() + "__" + object4.toString().toLowerCase(), object3.get(object4.toString()).toString());
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("The Options needed are not in the Config File..");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("The Options needed are not in the Config File..");
		}

	}

	public void makeHeader(XSSFSheet sheet, String style, String left, String center, String right) {

		Header header = sheet.getHeader();

		// A configured value is prefixed with "&" and put before the text as an Excel header
		// control code; without the key the text is used as given.
		if (getStyle(style, "header_center") != null) {
			center = "&" + getStyle(style, "header_center").toString() + center;
		}

		if (getStyle(style, "header_left") != null) {
			left = "&" + getStyle(style, "header_left").toString() + left;
		}

		if (getStyle(style, "header_right") != null) {
			right = "&" + getStyle(style, "header_right").toString() + right;
		}

		header.setCenter(center);
		header.setLeft(left);
		header.setRight(right);

	}

	public void makeFooter(XSSFSheet sheet, String style, String left, String center, String right) {

		Footer footer = sheet.getFooter();

		// Same scheme as makeHeader, read from the footer_center, footer_left and footer_right
		// keys.
		if (getStyle(style, "footer_center") != null) {
			center = "&" + getStyle(style, "footer_center").toString() + center;
		}

		if (getStyle(style, "footer_left") != null) {
			left = "&" + getStyle(style, "footer_left").toString() + left;
		}

		if (getStyle(style, "footer_right") != null) {
			right = "&" + getStyle(style, "footer_right").toString() + right;
		}

		footer.setCenter(center);
		footer.setLeft(left);
		footer.setRight(right);
	}

	/**
	 * Writes data row by row, taking offset.x as the row base and offset.y as the column base; the
	 * first row gets the title style, the second the header style, the last the footer style, and
	 * the rest the content style; returns the number of rows, which is data.length.
	 */
	public int makeTable(XSSFWorkbook wb, XSSFSheet sheet, Point offset, Object[][] data, String style, int concatheader, int concatfooter) {

		// Each call creates new styles and fonts in the workbook; none are reused across calls.
		XSSFCellStyle cs_header = wb.createCellStyle();
		XSSFCellStyle cs_title = wb.createCellStyle();
		XSSFCellStyle cs_content = wb.createCellStyle();
		XSSFCellStyle cs_content_bold = wb.createCellStyle();
		XSSFCellStyle cs_footer = wb.createCellStyle();

		XSSFFont font = wb.createFont();
		XSSFFont font_header = wb.createFont();
		XSSFFont font_title = wb.createFont();
		XSSFFont font_bold = wb.createFont();
		XSSFFont font_footer = wb.createFont();

		// Suffixes select sub-templates; with style "tbl" the header alignment is read from
		// "tbl_header__alignment".
		applyStyle(style + "_header", cs_header);
		applyStyle(style + "_title", cs_title);
		applyStyle(style, cs_content);
		applyStyle(style + "_bold", cs_content_bold);
		applyStyle(style + "_footer", cs_footer);

		applyFont(style, font);
		applyFont(style + "_header", font_header);
		applyFont(style + "_title", font_title);
		applyFont(style + "_bold", font_bold);
		applyFont(style + "_footer", font_footer);

		cs_content.setFont(font);
		cs_title.setFont(font_title);
		cs_header.setFont(font_header);
		cs_footer.setFont(font_footer);
		cs_content_bold.setFont(font_bold);

		int x = 0;

		for (Object[] oarr : data) {

			x++;

			// x is incremented first, so the first row lands at offset.x + 1; an offset of (3, 0)
			// starts at row 4.
			XSSFRow row = sheet.createRow(offset.x + x);

			int y = 0;

			for (Object o : oarr) {

				y++;

				// A null entry creates no cell but still advances y, leaving an empty column in
				// that row.
				if (o != null) {

					XSSFCell cell = row.createCell(offset.y + y);

					// Checks run in order, so with two rows the last is styled as header, and a
					// single row is only the title; the footer style needs at least three rows.
					if (x == 1) {
						cell.setCellStyle(cs_title);
						if (concatheader > 1) {
							if (y == 1) {
								// Merges from the first cell across concatheader columns; with
								// offset.y 0 and concatheader 3 that spans columns 1 to 3.
								sheet.addMergedRegion(new CellRangeAddress(offset.x + x, offset.x + x, offset.y + y, offset.y + y + concatheader - 1));
							}
						}
					} else if (x == 2) {
						cell.setCellStyle(cs_header);
					} else if (x == data.length) {
						cell.setCellStyle(cs_footer);
						if (concatfooter > 1) if (y == 1) {
							sheet.addMergedRegion(new CellRangeAddress(offset.x + x, offset.x + x, offset.y + y, offset.y + y + concatfooter - 1));
						}
					} else {
						cell.setCellStyle(cs_content);
					}

					// Every value is stored as text via String.valueOf, including numbers.
					cell.setCellValue(String.valueOf(o));

				}
			}
		}

		return x;

	}

	/**
	 * Fills a fixed block of rows 0 to 4 over columns 0 to size-1 and returns 5, the rows used.
	 * data[0] goes to (2,1), data[1] to (1,size-2), data[2] to (3,size-2) and the optional data[3]
	 * to (3,1).
	 */
	public int makeTitle(XSSFWorkbook wb, XSSFSheet sheet, String[] data, int size, String style) {

		XSSFCellStyle cs_content = wb.createCellStyle();
		XSSFCellStyle cs_content_title = wb.createCellStyle();
		XSSFCellStyle cs_content_link = wb.createCellStyle();
		XSSFCellStyle cs_content_copy = wb.createCellStyle();
		XSSFCellStyle cs_content_bottom = wb.createCellStyle();
		XSSFCellStyle cs_content_head = wb.createCellStyle();

		XSSFFont font = wb.createFont();
		XSSFFont font_title = wb.createFont();
		XSSFFont font_link = wb.createFont();
		XSSFFont font_copy = wb.createFont();
		XSSFFont font_bottom = wb.createFont();
		XSSFFont font_head = wb.createFont();

		applyStyle(style, cs_content);
		applyStyle(style + "_title", cs_content_title);
		applyStyle(style + "_link", cs_content_link);
		applyStyle(style + "_copy", cs_content_copy);
		applyStyle(style + "_bottom", cs_content_bottom);
		applyStyle(style + "_head", cs_content_head);

		applyFont(style, font);
		applyFont(style + "_title", font_title);
		applyFont(style + "_link", font_link);
		applyFont(style + "_copy", font_copy);
		applyFont(style + "_bottom", font_bottom);
		applyFont(style + "_head", font_head);

		cs_content.setFont(font);
		cs_content_title.setFont(font_title);
		cs_content_link.setFont(font_link);
		cs_content_copy.setFont(font_copy);
		cs_content_bottom.setFont(font_bottom);
		cs_content_head.setFont(font_head);

		for (int i = 0; i < 5; i++) {
			XSSFRow row = sheet.createRow(i);

			for (int j = 0; j < size; j++) {

				XSSFCell cell = row.createCell(j);
				cell.setCellStyle(cs_content);

				String value = "";

				// With size 3, size-2 is 1, so cell (3,1) first takes data[2] and is then replaced
				// by data[3] if present.
				if (i == 2 && j == 1) {
					value = data[0];
				}

				if (i == 1 && j == size - 2) {
					value = data[1];
				}

				if (i == 3 && j == size - 2) {
					value = data[2];
				};

				// Catching the out-of-range index lets data hold only three entries, leaving (3,1)
				// empty.
				try {
					if (i == 3 && j == 1) {
						value = data[3];
					}
				} catch (Exception e) {

				}

				if (i == 2 && j == 1) {
					cell.setCellStyle(cs_content_title);
				}

				// Later setCellStyle calls win: rows 0 and 4 take head and bottom styles across
				// the whole row, and the copy and link cells below override the content style.
				if (i == 0) {
					cell.setCellStyle(cs_content_head);
				}

				if (i == 4) {
					cell.setCellStyle(cs_content_bottom);
				}

				if (i == 1 && j == size - 2) cell.setCellStyle(cs_content_copy);
				if (i == 3 && j == size - 2) cell.setCellStyle(cs_content_link);

				cell.setCellValue(value);
			}

		}

		// The title spans columns 1 to size-2; size 6 merges columns 1 to 4, so size must be at
		// least 3 for a valid range.
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 1, size - 2));

		for (int i = 0; i < size; i++) {
			// Autosizing runs after all values are written so widths reflect the content.
			sheet.autoSizeColumn(i);
		}

		for (int i = 0; i < size; i++) {
			// Widths are in 1/256 of a character, so 1000 sets a minimum of roughly four
			// characters for narrow or empty columns.
			if (sheet.getColumnWidth(i) < 1000) {
				sheet.setColumnWidth(i, 1000);
			}
		}

		return 5;
	}

	public String readFileAsString(String filePath) throws IOException {
		// The buffer is sized to the file length and filled by one read call; the bytes are
		// decoded with the platform default charset.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			if (f != null) try {
				f.close();
			} catch (IOException ignored) {
			}
		}
		return new String(buffer);
	}

	public String readUTF8FileAsString(String filePath) throws IOException {
		// Lines are joined without separators, and on any error the stack trace is printed and the
		// text read so far is returned.
		StringBuffer buffer = new StringBuffer();

		try {
			File fileDir = new File(filePath);
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));

			String str;

			while ((str = in.readLine()) != null) {
				buffer.append(str);
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	public String getStyle(String Stylename, String Styletype) {
		// Both parts are lowercased to match the keys built in the constructor; null means the
		// template does not set that attribute.
		return options.getProperty(Stylename.toLowerCase() + "__" + Styletype.toLowerCase(), null);
	}

	public void applyStyle(String style, XSSFCellStyle cs) {

		// Alignment, border and pattern names pass through getCellStyle, so an unknown name prints
		// a message and applies 0.
		if (getStyle(style, "alignment") != null) {
			cs.setAlignment(getCellStyle(getStyle(style, "alignment")));
		}
		// "border" sets all four sides first, then the per-side keys below override single sides,
		// so this order matters.
		if (getStyle(style, "border") != null) {
			cs.setBorderTop(getCellStyle(getStyle(style, "border")));
			cs.setBorderRight(getCellStyle(getStyle(style, "border")));
			cs.setBorderLeft(getCellStyle(getStyle(style, "border")));
			cs.setBorderBottom(getCellStyle(getStyle(style, "border")));
		}
		if (getStyle(style, "borderbottom") != null) {
			cs.setBorderBottom(getCellStyle(getStyle(style, "borderbottom")));
		}
		if (getStyle(style, "bordercolor") != null) {
			// Border colors are IndexedColors enum names matched exactly, e.g. "RED"; an unknown
			// name throws IllegalArgumentException, which is not caught here.
			cs.setBottomBorderColor(IndexedColors.valueOf(getStyle(style, "bordercolor")).getIndex());
			cs.setTopBorderColor(IndexedColors.valueOf(getStyle(style, "bordercolor")).getIndex());
			cs.setRightBorderColor(IndexedColors.valueOf(getStyle(style, "bordercolor")).getIndex());
			cs.setLeftBorderColor(IndexedColors.valueOf(getStyle(style, "bordercolor")).getIndex());
		}

		if (getStyle(style, "borderleft") != null) {
			cs.setBorderLeft(getCellStyle(getStyle(style, "borderleft")));
		}

		if (getStyle(style, "borderright") != null) {
			cs.setBorderRight(getCellStyle(getStyle(style, "borderright")));
		}

		if (getStyle(style, "bordertop") != null) {
			cs.setBorderTop(getCellStyle(getStyle(style, "bordertop")));
		}

		if (getStyle(style, "borderbottomcolor") != null) {
			cs.setBottomBorderColor(IndexedColors.valueOf(getStyle(style, "borderbottomcolor")).getIndex());
		}

		if (getStyle(style, "bgcolor") != null) {
			try {
				// Fill colors are space-separated hex bytes decoded by fromHexString; a parse
				// failure is printed and that color is skipped.
				cs.setFillBackgroundColor(new XSSFColor(fromHexString(getStyle(style, "bgcolor"))));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Bad Color" + getStyle(style, "bgcolor"));
			}
		}

		if (getStyle(style, "fgcolor") != null) {
			try {
				cs.setFillForegroundColor(new XSSFColor(fromHexString(getStyle(style, "fgcolor"))));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Bad Color" + getStyle(style, "fgcolor"));
			}
		}

		if (getStyle(style, "pattern") != null) {
			cs.setFillPattern(getCellStyle(getStyle(style, "pattern")));
		}

		if (getStyle(style, "hidden") != null) {
			cs.setHidden(Boolean.parseBoolean(getStyle(style, "hidden")));
		}

		if (getStyle(style, "indention") != null) {
			// Indention and rotation are parsed as shorts; non-numeric text throws
			// NumberFormatException to the caller.
			cs.setIndention(Short.parseShort(getStyle(style, "indention")));
		}

		if (getStyle(style, "borderleftcolor") != null) {
			cs.setLeftBorderColor(IndexedColors.valueOf(getStyle(style, "borderleftcolor")).getIndex());
		}

		if (getStyle(style, "locked") != null) {
			cs.setLocked(Boolean.parseBoolean(getStyle(style, "locked")));
		}

		if (getStyle(style, "borderrightcolor") != null) {
			cs.setRightBorderColor(IndexedColors.valueOf(getStyle(style, "borderrightcolor")).getIndex());
		}

		if (getStyle(style, "rotation") != null) {
			cs.setRotation(Short.valueOf(getStyle(style, "rotation")));
		}

		if (getStyle(style, "bordertopcolor") != null) {
			cs.setTopBorderColor(IndexedColors.valueOf(getStyle(style, "bordertopcolor")).getIndex());
		}

		if (getStyle(style, "vertalignment") != null) {
			cs.setVerticalAlignment(getCellStyle(getStyle(style, "vertalignment")));
		}

		if (getStyle(style, "wraptext") != null) {
			cs.setWrapText(Boolean.parseBoolean(getStyle(style, "wraptext")));
		}

	}

	/**
	 * Reads the same template keys as applyStyle; booleans go through Boolean.parseBoolean, so any
	 * text other than "true" (any case) yields false.
	 */
	public void applyFont(String style, XSSFFont font) {

		if (getStyle(style, "bold") != null) {
			font.setBold(Boolean.parseBoolean(getStyle(style, "bold")));
		}
		if (getStyle(style, "fontcolor") != null) {
			font.setColor(IndexedColors.valueOf(getStyle(style, "fontcolor")).getIndex());
		}

		if (getStyle(style, "font") != null) {
			font.setFontName(getStyle(style, "font"));
		}
		if (getStyle(style, "fontsize") != null) {
			// fontsize must be an integer; it is parsed with Integer.parseInt and passed on as the
			// font height.
			font.setFontHeight(Integer.parseInt(getStyle(style, "fontsize")));
		}
		if (getStyle(style, "italic") != null) {
			font.setItalic(Boolean.parseBoolean(getStyle(style, "italic")));
		}
		if (getStyle(style, "strikeout") != null) {
			font.setStrikeout(Boolean.parseBoolean(getStyle(style, "strikeout")));
		}
		if (getStyle(style, "underline") != null) {
			// underline is parsed as a byte, so values outside -128 to 127 throw
			// NumberFormatException.
			font.setUnderline(Byte.valueOf(getStyle(style, "underline")));
		}

	}

	/**
	 * One case-insensitive table maps names for alignment, vertical alignment, border style and
	 * fill pattern to POI short codes; the caller decides which meaning applies.
	 */
	public short getCellStyle(String cellstyle) {

		if (cellstyle.equalsIgnoreCase("center")) {
			return CellStyle.ALIGN_CENTER;
		}

		if (cellstyle.equalsIgnoreCase("selection")) {
			return CellStyle.ALIGN_CENTER_SELECTION;
		}

		if (cellstyle.equalsIgnoreCase("fill")) {
			return CellStyle.ALIGN_FILL;
		}

		if (cellstyle.equalsIgnoreCase("general")) {
			return CellStyle.ALIGN_GENERAL;
		}

		if (cellstyle.equalsIgnoreCase("justify")) {
			return CellStyle.ALIGN_JUSTIFY;
		}

		if (cellstyle.equalsIgnoreCase("left")) {
			return CellStyle.ALIGN_LEFT;
		}

		if (cellstyle.equalsIgnoreCase("right")) {
			return CellStyle.ALIGN_RIGHT;
		}

		if (cellstyle.equalsIgnoreCase("vbottom")) {
			return CellStyle.VERTICAL_BOTTOM;
		}

		if (cellstyle.equalsIgnoreCase("vcenter")) {
			return CellStyle.VERTICAL_CENTER;
		}

		if (cellstyle.equalsIgnoreCase("vjustify")) {
			return CellStyle.VERTICAL_JUSTIFY;
		}

		if (cellstyle.equalsIgnoreCase("vtop")) {
			return CellStyle.VERTICAL_TOP;
		}

		if (cellstyle.equalsIgnoreCase("dashdot")) {
			return CellStyle.BORDER_DASH_DOT;
		}

		if (cellstyle.equalsIgnoreCase("dashdotdot")) {
			return CellStyle.BORDER_DASH_DOT_DOT;
		}

		if (cellstyle.equalsIgnoreCase("dashed")) {
			return CellStyle.BORDER_DASHED;
		}

		if (cellstyle.equalsIgnoreCase("dotted")) {
			return 7;
		}

		if (cellstyle.equalsIgnoreCase("double")) {
			return CellStyle.BORDER_DOUBLE;
		}

		if (cellstyle.equalsIgnoreCase("hair")) {
			return 4;
		}

		if (cellstyle.equalsIgnoreCase("medium")) {
			return CellStyle.BORDER_MEDIUM;
		}

		if (cellstyle.equalsIgnoreCase("mediumdashdot")) {
			return CellStyle.BORDER_MEDIUM_DASH_DOT;
		}

		if (cellstyle.equalsIgnoreCase("mediumdashdotdot")) {
			return CellStyle.BORDER_MEDIUM_DASH_DOT_DOT;
		}

		if (cellstyle.equalsIgnoreCase("mediumdashed")) {
			return CellStyle.BORDER_MEDIUM_DASHED;
		}

		if (cellstyle.equalsIgnoreCase("none")) {
			return CellStyle.BORDER_NONE;
		}

		if (cellstyle.equalsIgnoreCase("slanteddashdot")) {
			return CellStyle.BORDER_SLANTED_DASH_DOT;
		}

		if (cellstyle.equalsIgnoreCase("thick")) {
			return CellStyle.BORDER_THICK;
		}

		if (cellstyle.equalsIgnoreCase("thin")) {
			return CellStyle.BORDER_THIN;
		}

		if (cellstyle.equalsIgnoreCase("bricks")) {
			return CellStyle.BRICKS;
		}

		if (cellstyle.equalsIgnoreCase("diamonds")) {
			return CellStyle.DIAMONDS;
		}

		if (cellstyle.equalsIgnoreCase("finedots")) {
			return CellStyle.FINE_DOTS;
		}

		if (cellstyle.equalsIgnoreCase("leastdots")) {
			return CellStyle.LEAST_DOTS;
		}

		if (cellstyle.equalsIgnoreCase("lessdots")) {
			return CellStyle.LESS_DOTS;
		}

		if (cellstyle.equalsIgnoreCase("nofill")) {
			return CellStyle.NO_FILL;
		}

		if (cellstyle.equalsIgnoreCase("solid")) {
			return CellStyle.SOLID_FOREGROUND;
		}

		if (cellstyle.equalsIgnoreCase("sparsedots")) {
			return CellStyle.SPARSE_DOTS;
		}

		if (cellstyle.equalsIgnoreCase("squares")) {
			return CellStyle.SQUARES;
		}

		if (cellstyle.equalsIgnoreCase("altbars")) {
			return CellStyle.ALT_BARS;
		}

		if (cellstyle.equalsIgnoreCase("bigspots")) {
			return CellStyle.BIG_SPOTS;
		}

		if (cellstyle.equalsIgnoreCase("THICK_BACKWARD_DIAG")) {
			return CellStyle.THICK_BACKWARD_DIAG;
		}

		if (cellstyle.equalsIgnoreCase("THICK_FORWARD_DIAG")) {
			return CellStyle.THICK_FORWARD_DIAG;
		}

		if (cellstyle.equalsIgnoreCase("THICK_HORZ_BANDS")) {
			return CellStyle.THICK_HORZ_BANDS;
		}

		if (cellstyle.equalsIgnoreCase("THICK_VERT_BANDS")) {
			return CellStyle.THICK_VERT_BANDS;
		}

		if (cellstyle.equalsIgnoreCase("THIN_BACKWARD_DIAG")) {
			return CellStyle.THIN_BACKWARD_DIAG;
		}

		if (cellstyle.equalsIgnoreCase("THIN_FORWARD_DIAG")) {
			return CellStyle.THIN_FORWARD_DIAG;
		}

		if (cellstyle.equalsIgnoreCase("THIN_HORZ_BANDS")) {
			return CellStyle.THIN_HORZ_BANDS;
		}

		if (cellstyle.equalsIgnoreCase("THIN_VERT_BANDS")) {
			return CellStyle.THIN_VERT_BANDS;
		}

		System.out.println("Not a correct Parameter -> " + cellstyle);

		// Unknown names fall through to 0 after the printed message, so a typo quietly becomes
		// code 0.
		return 0;

	}

	// Parses space-separated hex byte values, e.g. "FF 00 80"
	public static final byte[] fromHexString(String s) {
		// Tokens are split on single spaces, so doubled spaces produce an empty token that fails
		// to decode.
		String[] v = s.split(" ");
		byte[] arr = new byte[v.length];
		int i = 0;
		for (String val : v) {
			// Each token is decoded as hex and truncated to its low 8 bits; "FF 00 80" yields
			// three bytes, with FF becoming -1.
			arr[i++] = Integer.decode("0x" + val).byteValue();
		}
		return arr;
	}

}
