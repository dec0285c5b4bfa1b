/*
 * Builds a PDF through the pdflib wrapper classes and draws text, lines, rectangles and images
 * using top-left coordinates. createDocument must run first: it loads the font and resets the font
 * size and image cache, and it encrypts when a user password is given. addPage then records the
 * page height that every draw call flips y against. drawText reads the font, baseline ratio and
 * current size, and setFontSize changes that size until the next addPage or createDocument.
 * Colours from parseColor are scaled to the 0-1 range by unit when they are set on a page.
 */
package com.ixdenex.pdflib;

import com.solteren.estilynx.DataStore;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Draws form items over the pdflib classes. Coordinates are in points with the origin at the top
 * left and y growing downward; they are flipped against the height of the page added last. One
 * helper serves one document: it keeps the font, the current page height and font size, and the
 * images already loaded.
 */
public class PdfHelper
{
    /**
     * Width and height in points, already swapped for landscape by getPageSize.
     */
    public static class PageSize
    {
        public float width, height;
    }

    public static class Point
    {
        public float x, y;
    }

    /**
     * Components are stored as given; out-of-range values are clamped only when unit converts
     * them.
     */
    public static class Color
    {
        public int r, g, b;

        public Color(int r, int g, int b)
        {
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    private static final float DEFAULT_FONT_SIZE = 10.5f;
    /** Line pitch of text split at line breaks, the same factor multiline uses. */
    private static final float LINE_PITCH = 1.22f;

    /**
     * Set by createDocument and read by every drawText, so text can be drawn only after a document
     * exists.
     */
    private PDFFont font;
    private float baselineRatio;
    private float pageHeight;
    private float fontSize = DEFAULT_FONT_SIZE;
    /**
     * Keyed by file path, so one image file is loaded once per document; createDocument clears it
     * because the entries belong to the earlier document.
     */
    private HashMap<String, PDFImage> images = new HashMap<>();

    public PdfHelper()
    {
    }

    /**
     * baselineRatio is minus the distance from the top of a text line to its baseline, in font
     * sizes. With a user password the PDF is encrypted; its owner password is ownerPassword, else
     * settingsOwnerPassword, else a random one. Without a user password nothing is encrypted.
     */
    public PDFDoc createDocument(String fontPath, float baselineRatio, String creator, String producer,
                                 String title, String author, String subject, String keywords,
                                 String ownerPassword, String userPassword, String settingsOwnerPassword)
    {
        // Checked before any native document exists, so a missing font leaves nothing to destroy.
        if (!new File(fontPath).exists()) throw new IllegalArgumentException("font not found: " + fontPath);
        this.baselineRatio = baselineRatio;
        // This reset, together with the one in addPage, keeps a size set for one document or page
        // from carrying over.
        fontSize = DEFAULT_FONT_SIZE;
        images.clear();

        PDFDoc doc = new PDFDoc();
        doc.SetCompressionMode(15);   // HPDF_COMP_ALL
        doc.UseUTFEncodings();
        // Must come before SetInfoAttr, or Japanese metadata is garbled.
        doc.SetCurrentEncoder("UTF-8");
        font = new PDFFont(doc, fontPath, "UTF-8", DataStore.settings.config.insertFont);

        setInfo(doc, 3, creator);
        setInfo(doc, 4, producer);
        setInfo(doc, 5, title);
        setInfo(doc, 2, author);
        setInfo(doc, 6, subject);
        setInfo(doc, 7, keywords);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the fields give the device's local time.
        doc.SetInfoDateAttr(0, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

        if (userPassword != null && userPassword.length() != 0)
        {
            String owner = ownerPassword;
            if (owner == null || owner.length() == 0) owner = settingsOwnerPassword;
            // libharu rejects an owner password equal to the user password.
            if (owner == null || owner.length() == 0 || owner.equals(userPassword)) owner = UUID.randomUUID().toString().substring(0, 8);
            // SetPermission works only after SetPassword. Permissions: read (0) and print (4).
            doc.SetPassword(owner, userPassword);
            doc.SetPermission(0 | 4);
            doc.SetEncryptionMode(3, 16);   // HPDF_ENCRYPT_R3, 128-bit key
        }
        return doc;
    }

    private void setInfo(PDFDoc doc, int type, String value)
    {
        // Null or empty values leave the attribute unset; other values pass through bmp, so an
        // emoji in a title becomes 〓.
        if (value != null && value.length() != 0) doc.SetInfoAttr(type, bmp(value));
    }

    /** Frees the native document and its pages; call once, after SaveToFile. */
    public void closeDocument(PDFDoc doc)
    {
        doc.destroy();
    }

    /** The new page becomes the doc's current page, which drawImage draws on. */
    public PDFPage addPage(PDFDoc doc, String size, String direction)
    {
        PageSize ps = getPageSize(size, direction);
        PDFPage p = doc.newPage();
        p.SetWidth(ps.width);
        p.SetHeight(ps.height);
        // Every later draw call flips y as pageHeight - y against this value.
        pageHeight = ps.height;
        fontSize = DEFAULT_FONT_SIZE;
        return p;
    }

    /** Size in points; B5 is JIS B5, and unknown names give A4. */
    public PageSize getPageSize(String size, String direction)
    {
        PageSize ps = new PageSize();
        float w = 595.28f, h = 841.89f;
        if (size.equalsIgnoreCase("A3")) { w = 841.89f; h = 1190.55f; }
        else if (size.equalsIgnoreCase("A5")) { w = 419.53f; h = 595.28f; }
        else if (size.equalsIgnoreCase("B4")) { w = 728.50f; h = 1031.81f; }
        else if (size.equalsIgnoreCase("B5")) { w = 515.91f; h = 728.50f; }
        else if (size.equals("長3") || size.equalsIgnoreCase("NAGA3")) { w = 340.16f; h = 666.14f; }
        else if (size.equalsIgnoreCase("LETTER")) { w = 612f; h = 792f; }
        // Any direction other than "landscape" (case ignored) is portrait; for example "a4" with
        // "landscape" gives 841.89 wide and 595.28 high.
        boolean landscape = direction.equalsIgnoreCase("landscape");
        ps.width = landscape ? h : w;
        ps.height = landscape ? w : h;
        return ps;
    }

    /** Accepts #RRGGBB, RRGGBB and R,G,B (0-255); anything else gives black. */
    public Color parseColor(String value)
    {
        // Only one leading "#" is removed, and this happens before the comma check, so "#12,34,56"
        // is also read as R,G,B.
        String v = value.trim();
        if (v.startsWith("#")) v = v.substring(1);
        try
        {
            String[] parts = v.split(",");
            // R,G,B values are not range-checked here: "300,0,0" keeps r=300 until unit clamps it
            // to 1.0.
            if (parts.length == 3) return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            if (v.length() == 6)
            {
                // Example: "FF8000" gives 0xFF8000, so r=255, g=128, b=0; six characters that are
                // not hex throw and fall through to black.
                int rgb = Integer.parseInt(v, 16);
                return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
            }
        }
        catch (NumberFormatException e)
        {
        }
        return new Color(0, 0, 0);
    }

    /**
     * align: 0 left, 1 right, 4 centre; vAlign: 2 top, 3 bottom, 4 centre. Without a box
     * (toX <= x) x is the anchor; with one the text is placed in [x, toX]. Line breaks start new
     * lines below. Returns the right end and the top of the text, or null for empty text.
     */
    public Point drawText(PDFPage p, float x, float y, float toX, int align, int vAlign, float charSpace, String text)
    {
        if (text == null || text.length() == 0) return null;
        float s = fontSize;
        // top is the top of the first line box: bottom alignment lifts it a full size and centre
        // half a size, so size 10.5 with vAlign 4 at y=100 gives top 94.75.
        float top = vAlign == 3 ? y - s : vAlign == 4 ? y - s / 2 : y;
        // split keeps inner empty strings, so a blank line still advances i and leaves a gap;
        // trailing line breaks are dropped.
        String[] lines = bmp(text).split("\r\n|\r|\n");
        Point end = new Point();
        end.x = x;
        end.y = top;
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].length() == 0) continue;
            p.BeginText();
            p.SetFontAndSize(font, s);
            p.SetCharSpace(Math.max(-30f, Math.min(300f, charSpace)));
            float w = p.GetTextWidth(lines[i]);
            float left;
            if (toX > x) left = align == 1 ? toX - w : align == 4 ? (x + toX - w) / 2 : x;
            else left = align == 1 ? x - w : align == 4 ? x - w / 2 : x;
            // Each line sits 1.22 sizes below the one before, and a negative baselineRatio moves
            // the baseline down; for example top 100, size 10, ratio -0.9 on the second line gives
            // 100+12.2+9=121.2.
            float baseline = top + i * s * LINE_PITCH - baselineRatio * s;
            p.TextOut(left, pageHeight - baseline, lines[i]);
            p.EndText();
            // The first line sets end.x outright, even left of x under right alignment; later
            // lines only widen it, and end.y stays at top.
            if (i == 0 || left + w > end.x) end.x = left + w;
        }
        return end;
    }

    public Point drawTextAt(PDFPage p, float x, float y, int align, int vAlign, float charSpace, String text)
    {
        // toX 0 selects anchor placement whenever x >= 0.
        return drawText(p, x, y, 0, align, vAlign, charSpace, text);
    }

    /** Adds the path only; the caller strokes it. */
    public void drawLine(PDFPage p, float x1, float y1, float x2, float y2)
    {
        p.MoveTo(x1, pageHeight - y1);
        p.LineTo(x2, pageHeight - y2);
    }

    /** Adds the path only; the caller fills or strokes it. */
    public void drawRect(PDFPage p, float x1, float y1, float x2, float y2)
    {
        // Corners may come in any order; the PDF rectangle starts at its lower-left, which is the
        // larger y flipped, so (50,100)-(10,20) gives Rectangle(10, pageHeight-100, 40, 80).
        p.Rectangle(Math.min(x1, x2), pageHeight - Math.max(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Fits a .png, .jpg or .jpeg into the box, keeping its aspect ratio, on the page added last.
     * Without a box it is drawn at 1 point per pixel at (x1, y1). A missing file draws nothing.
     */
    public void drawImage(PDFDoc doc, float x1, float y1, float x2, float y2, int align, int vAlign, String path)
    {
        if (!new File(path).exists()) return;
        PDFImage img = images.get(path);
        if (img == null)
        {
            img = new PDFImage(doc, path);
            images.put(path, img);
        }
        float iw = img.GetWidth(), ih = img.GetHeight();
        // A zero-size image draws nothing, which also keeps the scale below from dividing by zero.
        if (iw == 0 || ih == 0) return;
        float dw = iw, dh = ih, left = x1, top = y1;
        // The box needs positive width and height; otherwise the image keeps its pixel size with
        // (x1, y1) as its top-left corner, and align and vAlign are ignored.
        if (x2 > x1 && y2 > y1)
        {
            // A 200x100 box and a 400x100 image give k = min(0.5, 1) = 0.5, so the image is drawn
            // 200x50, and vAlign 4 moves it down (100-50)/2 = 25.
            float k = Math.min((x2 - x1) / iw, (y2 - y1) / ih);
            dw = iw * k;
            dh = ih * k;
            if (align == 1) left = x2 - dw; else if (align == 4) left = x1 + (x2 - x1 - dw) / 2;
            if (vAlign == 3) top = y2 - dh; else if (vAlign == 4) top = y1 + (y2 - y1 - dh) / 2;
        }
        // DrawImage takes the lower-left corner, so the bottom edge top+dh is what gets flipped.
        img.DrawImage(left, pageHeight - (top + dh), dw, dh);
    }

    public void setLineWidth(PDFPage p, float w)
    {
        p.SetLineWidth(Math.max(0f, Math.min(100f, w)));
    }

    /** Applied by the next drawText. A size libharu rejects (<= 0 or > 600) is ignored. */
    public void setFontSize(PDFPage p, float size)
    {
        // The page argument is unused; the size is only kept in the field.
        if (size > 0 && size <= 600) fontSize = size;
    }

    public float getFontSize()
    {
        return fontSize;
    }

    public void setStrokeColor(PDFPage p, Color c)
    {
        p.SetRGBStroke(unit(c.r), unit(c.g), unit(c.b));
    }

    /** Text is drawn in the fill colour. */
    public void setFillColor(PDFPage p, Color c)
    {
        p.SetRGBFill(unit(c.r), unit(c.g), unit(c.b));
    }

    private static float unit(int v)
    {
        // Example: 128 gives about 0.502, -5 gives 0 and 300 gives 1.
        return Math.max(0, Math.min(255, v)) / 255f;
    }

    /** libharu's UTF-8 encoder covers the BMP only, so other characters become a geta mark. */
    private static String bmp(String text)
    {
        // The \x{...} class matches whole code points, so each surrogate pair becomes a single 〓
        // and the string shortens by one char.
        return text.replaceAll("[\\x{10000}-\\x{10FFFF}]", "〓");
    }
}
