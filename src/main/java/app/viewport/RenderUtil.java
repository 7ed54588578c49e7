/*
 * Static helpers for MIDP drawing and resource loading: box-overlap tests, image loading,
 * digit-strip drawing, transformed image regions, outlined text, translucent fills, little-endian
 * 16-bit decoding and binary data-file parsing. The three loaders parse a resource stream into the
 * public static fields records, originX, originY, frames, sequenceData and rects. Those fields are
 * shared output that each load overwrites and callers read afterwards. Digit drawing takes glyph
 * indices from splitDigits and paints each cell through drawImageClipped, which leaves the clip
 * set to the full screen. The loaders and the name- and path-based image loaders print failures
 * instead of throwing them.
 */
package app.viewport;

import actionengine.GameCanvas2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RenderUtil
{
	private static Font defaultFont;
	/**
	 * Encoded image bytes, parallel to imageNames: entry k holds the data for the name at index k.
	 */
	private static byte[][] imageData;
	private static String[] imageNames;
	/**
	 * Filled by the versioned and no-rects loaders: one byte array per sequence, two bytes per
	 * entry.
	 */
	public static byte[][] sequenceData;
	/**
	 * Flat record table from the loaders, nine bytes per record, so record r starts at index r *
	 * 9.
	 */
	public static byte[] records;
	/**
	 * Boxes from the loaders, four 16-bit values each, kept in file order.
	 */
	public static int[][] rects;
	/**
	 * Set with originY by loadDataFile and loadVersionedDataFile; loadDataFileNoRects leaves both
	 * at their previous values.
	 */
	public static int originX;
	public static int originY;
	/**
	 * One byte array per frame from the loaders, seven bytes per entry, so a frame with n entries
	 * holds 7 * n bytes.
	 */
	public static byte[][] frames;

	static 
	{
		computeFontSizes();
		imageData = null;
		// With no names registered, loadImageByName returns null for every name not starting with
		// '/'.
		imageNames = new String[0];

		new Random();

		int[] sineTable = {
			0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 
			70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 
			135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 
			190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 
			230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 
			252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
		};

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// Orders the three font size constants by their actual height: smallest, middle, largest.
	private static final int[] computeFontSizes()
	{
		log("adjustFontSize start");

		int[] result = {
			0, 1, 2
		};

		int[] heights = new int[3];
		// Indices 0, 1 and 2 stand for small, medium and large; the heights come from the device's
		// real fonts.
		heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(); heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(); heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();

		for (int i = 0; i < 3; ++i)
		{
			// Strict comparisons keep the earliest index on ties, e.g. heights 12, 12, 15 give
			// smallest 0 and largest 2.
			if (heights[result[0]] > heights[i])
				result[0] = i;

			if (heights[result[2]] < heights[i])
			{
				result[2] = i;
			}

		}

		// The three indices sum to 0 + 1 + 2 = 3, so the middle one is what remains; for heights
		// 12, 12, 15 that is 3 - 0 - 2 = 1.
		result[1] = (3 - result[0] - result[2]);

		// Clamping keeps the index valid when both ends coincide: with all heights equal both are
		// 0, and 3 - 0 - 0 = 3 becomes 2.
		if (result[1] < 0)
		{
			result[1] = 0;
		}

		if (result[1] > 2)
		{
			result[1] = 2;
		}

		int[] fontSizes = {
			Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
		};

		for (int i = 0; i < 3; ++i)
		{
			// Maps each ordered index to its Font size constant, so result[0] ends up as the size
			// whose font is shortest.
			result[i] = fontSizes[result[i]];
		}

		log("adjustFontSize end");

		return result;
	}

	public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Only widths are checked for zero. The strict comparisons mean boxes that merely share an
		// edge do not intersect, e.g. x spans 0..10 and 10..15 give 0 + 10 > 10, false.
		if ((w1 == 0) || (w2 == 0))
			return false;

		return ((x1 + w1 > x2) && (x1 < x2 + w2) && (y1 + h1 > y2) && 
			(y1 < y2 + h2));
	}

	public static final boolean rangesOverlapY(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Only the vertical spans are compared; the x and width arguments are not read.
		return ((y1 + h1 > y2) && (y1 < y2 + h2));
	}

	public static final Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("!无效资源文件：").append(path).toString());
		}

		// Any failure is printed and a 1x1 image returned, so callers get an image rather than
		// null.
		return Image.createImage(1, 1);
	}

	public static final Image createImageFromBytes(byte[] data)
	{
		// Decodes the whole array as one image file; failures propagate as exceptions.
		return Image.createImage(data, 0, data.length);
	}

	public static final void drawDigits(Graphics g, Image digitsImage, int value, int x, int y)
	{
		int digitCount = 0;

		// digitCount matches the length splitDigits returns for non-negative values; a negative
		// value leaves it at 0, so nothing is drawn.
		if (value >= 100000)
			digitCount = 6;

		else if ((value >= 10000) & (value < 1000000))
			digitCount = 5;

		else if ((value >= 1000) & (value < 10000))
			digitCount = 4;

		else if ((value >= 100) & (value < 1000))
			digitCount = 3;

		else if ((value >= 10) & (value < 100))
			digitCount = 2;

		else if ((value >= 0) & (value < 10))
		{
			digitCount = 1;
		}

		// The strip holds ten glyph columns of width getWidth() / 10 in two rows, and this variant
		// reads the top row. For 305 the digits are 3, 0, 5, so the first cell copies the column
		// starting at 3 * width / 10.
		for (int j = 0; j < digitCount; ++j)
			drawImageClipped(g, digitsImage, x + j * digitsImage.getWidth() / 10, y, 0 + splitDigits(value)[j] * digitsImage.getWidth() / 10, 0, digitsImage.getWidth() / 10, digitsImage.getHeight() / 2);
	}

	public static final void drawDigitsHalf(Graphics g, Image digitsImage, int value, int x, int y)
	{
		int digitCount = 0;

		if (value >= 100000)
			digitCount = 6;

		else if ((value >= 10000) & (value < 1000000))
			digitCount = 5;

		else if ((value >= 1000) & (value < 10000))
			digitCount = 4;

		else if ((value >= 100) & (value < 1000))
			digitCount = 3;

		else if ((value >= 10) & (value < 100))
			digitCount = 2;

		else if ((value >= 0) & (value < 10))
		{
			digitCount = 1;
		}

		// Same layout as drawDigits, but reads the bottom row, starting at getHeight() / 2.
		for (int j = 0; j < digitCount; ++j)
			drawImageClipped(g, digitsImage, x + j * digitsImage.getWidth() / 10, y, 0 + splitDigits(value)[j] * digitsImage.getWidth() / 10, digitsImage.getHeight() / 2, digitsImage.getWidth() / 10, digitsImage.getHeight() / 2);
	}

	public static final void drawDigitsTall(Graphics g, Image digitsImage, int value, int x, int y)
	{
		int digitCount = 0;

		if (value >= 100000)
			digitCount = 6;

		else if ((value >= 10000) & (value < 1000000))
			digitCount = 5;

		else if ((value >= 1000) & (value < 10000))
			digitCount = 4;

		else if ((value >= 100) & (value < 1000))
			digitCount = 3;

		else if ((value >= 10) & (value < 100))
			digitCount = 2;

		else if ((value >= 0) & (value < 10))
		{
			digitCount = 1;
		}

		// Uses the full strip height, for images holding a single row of ten glyphs.
		for (int j = 0; j < digitCount; ++j)
			drawImageClipped(g, digitsImage, x + j * digitsImage.getWidth() / 10, y, 0 + splitDigits(value)[j] * digitsImage.getWidth() / 10, 0, digitsImage.getWidth() / 10, digitsImage.getHeight());
	}

	public static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, Graphics g)
	{
		// Thin wrapper with the Graphics argument moved last.
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	public static final void drawTransformedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int mirror)
	{
		// The caller's clip is saved and restored after painting, because each case narrows it to
		// the destination box.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int spriteTransform = Sprite.TRANS_NONE;

		// With mirror equal to 2, each code is swapped for its flipped partner (0 and 2, 1 and 3,
		// 5 to 18, 6 to 7). The else-if chain applies at most one swap, and codes 7, 18 and 19
		// pass through unchanged.
		if (mirror == 2)
		{
			if (transform == 5)
				transform = 18;

			else if (transform == 3)
				transform = 1;

			else if (transform == 6)
				transform = 7;

			else if (transform == 0)
				transform = 2;

			else if (transform == 2)
				transform = 0;

			else if (transform == 1)
			{
				transform = 3;
			}

		}

		// Each case clips to the destination box, swapping width and height for the quarter-turn
		// codes 5, 6, 7 and 18. It then moves x and y back so the whole transformed image, painted
		// by a Sprite, puts the source region exactly on the box. Unmatched codes keep TRANS_NONE
		// with no clip change or offset.
		switch (transform)
		{
		case 0:
			g.setClip(x, y, width, height);
			spriteTransform = Sprite.TRANS_NONE;
			// Example: a 16x16 region at (16, 8) drawn at (100, 50) positions the image at (84,
			// 42), so source pixel (16, 8) lands on (100, 50).
			x -= srcX;
			y -= srcY;

			break;
		case 5:
			g.setClip(x, y, height, width);
			spriteTransform = Sprite.TRANS_ROT90;
			x -= image.getHeight() - srcY - height;
			y -= srcX;

			break;
		case 6:
			g.setClip(x, y, height, width);
			spriteTransform = Sprite.TRANS_ROT270;
			x -= srcY;
			y -= image.getWidth() - srcX - width;

			break;
		case 3:
			g.setClip(x, y, width, height);
			spriteTransform = Sprite.TRANS_ROT180;
			x -= image.getWidth() - srcX - width;
			y -= image.getHeight() - srcY - height;

			break;
		case 2:
			g.setClip(x, y, width, height);
			spriteTransform = Sprite.TRANS_MIRROR;
			// Mirroring moves source column srcX to getWidth() - srcX - width. With a 64-wide
			// image, srcX 16 and width 16, x shifts back by 32 and the region still starts at x.
			x -= image.getWidth() - srcX - width;
			y -= srcY;

			break;
		case 18:
			g.setClip(x, y, height, width);
			x -= srcY;
			y -= srcX;
			spriteTransform = Sprite.TRANS_MIRROR_ROT270;

			break;
		case 7:
			g.setClip(x, y, height, width);

			y -= image.getWidth() - srcX - width;
			x -= image.getHeight() - srcY - height;
			spriteTransform = Sprite.TRANS_MIRROR_ROT90;

			break;
		case 1:
			g.setClip(x, y, width, height);
			spriteTransform = Sprite.TRANS_MIRROR_ROT180;
			x -= srcX;
			y = y - image.getHeight() + srcY + height;

			break;
		case 19:
			g.setClip(x, y, width, height);
			x -= image.getWidth() - srcX - width;
			y -= image.getHeight() - srcY - height;
			spriteTransform = Sprite.TRANS_MIRROR_ROT180;

			break;
		default:
			break;
		}

		// The Sprite paints the whole transformed image; the clip set above hides everything
		// outside the region.
		Sprite sprite = new Sprite(image);

		sprite.setTransform(spriteTransform);
		sprite.setPosition(x, y);
		sprite.paint(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void drawRegionAt(Graphics g, Image image, int x, int y, int transform, int anchor)
	{
		// Draws the entire image with the given transform and anchor.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public static final void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor)
	{
		// Switches the Graphics font to small proportional and leaves it set after returning.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Matching colours need no outline, so a single draw suffices.
		if (outlineColor == textColor)
		{
			g.setColor(outlineColor);
			g.drawString(text, x, y, anchor);

			return;
		}

		// The eight neighbouring offsets form a one-pixel outline. The text colour is drawn last
		// so it covers the centre, and the Graphics colour is left at textColor.
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);

		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static final void fillRectOrTile(Graphics g, int x, int y, int width, int height, int argb)
	{
		if ((width <= 0) || (height <= 0))
			return;

		// Fully opaque colours use a plain fillRect and need no pixel buffer.
		if ((argb & 0xFF000000) == 0xFF000000)
		{
			g.setColor(argb);
			g.fillRect(x, y, width, height);

			return;
		}

		// Fully transparent colours draw nothing.
		if ((argb & 0xFF000000) == 0)
			return;

		// Partly transparent colours need an ARGB buffer of width * height pixels so drawRGB can
		// blend them with processAlpha true.
		int[] pixels = new int[width * height];

		pixels[0] = argb;

		// Fill the buffer by repeatedly doubling the already filled part.
		int count;
		for (int pos = 1; pos < pixels.length; pos += count)
		{
			count = pos;

			// The last copy is trimmed to what remains: for 10 pixels the copies are 1, 2 and 4
			// long at positions 1, 2 and 4, then 2 at position 8.
			if (pos + count > pixels.length)
				count = pixels.length - pos;

			System.arraycopy(pixels, 0, pixels, pos, count);
		}

		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	static final int[] splitDigits(int value)
	{
		int[] digits;

		// Digits come back most significant first, e.g. 40213 gives 4, 0, 2, 1, 3. Values below
		// 10, including negatives, come back as a single entry holding the value itself.
		if (value >= 100000)
		{
			digits = new int[6];

			digits[0] = (value / 100000);
			digits[1] = (value % 100000 / 10000);
			digits[2] = (value % 100000 % 10000 / 1000);
			digits[3] = (value % 100000 % 10000 % 1000 / 100);
			digits[4] = (value % 100000 % 10000 % 1000 % 100 / 10);
			digits[5] = (value % 100000 % 10000 % 1000 % 100 % 10);
		}
		else if (value >= 10000)
		{
			digits = new int[5];

			digits[0] = (value / 10000);
			digits[1] = (value % 10000 / 1000);
			digits[2] = (value % 10000 % 1000 / 100);
			digits[3] = (value % 10000 % 1000 % 100 / 10);
			digits[4] = (value % 10000 % 1000 % 100 % 10);
		}
		else if ((value >= 1000) && (value < 10000))
		{
			digits = new int[4];

			digits[0] = (value / 1000);
			digits[1] = (value % 1000 / 100);
			digits[2] = (value % 1000 % 100 / 10);
			digits[3] = (value % 1000 % 100 % 10);
		}
		else if ((value >= 100) && (value < 1000))
		{
			digits = new int[3];

			digits[0] = (value / 100);
			digits[1] = (value % 100 / 10);
			digits[2] = (value % 100 % 10 / 1);
		}
		else if ((value >= 10) && (value < 100))
		{
			digits = new int[2];

			digits[0] = (value / 10);
			digits[1] = (value % 10 / 1);
		}
		else
		{
			digits = new int[1];

			digits[0] = value;
		}

		return digits;
	}

	public static final int bytesToShort(byte low, byte high)
	{
		// Little-endian: high is taken as unsigned and shifted up, then low is added and corrected
		// to unsigned by adding 256 when negative. Example: low 0x34, high 0xFF gives 255 * 256 +
		// 52 = 65332.
		int i = high;
		if (i < 0)
		{
			i += 256;
		}
		i <<= 8;
		i += low;
		if (low < 0)
		{
			i += 256;
		}

		// Folds the 0..65535 sum into the signed 16-bit range: 65332 becomes 65332 - 65536 = -204.
		if (i > 32767)
		{
			i -= 65536;
		}

		return i;
	}

	public static final int bytesToShortWithHigh(byte low, int high)
	{
		// Same arithmetic as bytesToShort; high is not masked, so only values from -128 to 255
		// give a 16-bit result.
		int i = high;
		if (i < 0)
		{
			i += 256;
		}
		i <<= 8;
		i += low;
		if (low < 0)
		{
			i += 256;
		}

		if (i > 32767)
		{
			i -= 65536;
		}

		return i;
	}

	public static final Image loadImageByName(String name)
	{

		Image image = null;

		// An empty name throws here, since charAt(0) needs a character. Names starting with '/'
		// load directly as resources; an IOException is printed and null returned.
		if (name.charAt(0) == '/')
		{
			try
			{
				return Image.createImage(name);

			}
			catch (IOException e)
			{
				System.out.println(new StringBuffer().append("=!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!").append(name).toString());
			}

			return image;
		}

		// Other names are matched linearly against imageNames and decoded afresh on each call from
		// the same index in imageData; no match returns null.
		for (int k = 0; k < imageNames.length; ++k)
		{
			if (imageNames[k].equals(name))
			{

				return createImageFromBytes(imageData[k]);
			}

		}

		return null;
	}

	public static final void log(String message)
	{
		System.out.println(message);
	}

	public static final void loadDataFile(String path)
	{
		DataInputStream stream = null;
		try
		{
			// The resource is looked up through the String class, so paths resolve as
			// Class.getResourceAsStream resolves them. A missing resource makes the first read
			// fail, which is caught below.
			stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Layout: a short record count with 9 bytes per record; shorts originX and originY; a
			// short frame count, then per frame a signed byte entry count and 7 bytes per entry;
			// then a byte box count with four shorts per box.
			short s = stream.readShort();

			// Counts are signed, so a negative one throws NegativeArraySizeException, which is
			// handled like any read error.
			records = new byte[s * 9];

			for (int i = 0; i < records.length; ++i)
			{
				records[i] = stream.readByte();
			}

			originX = stream.readShort();

			originY = stream.readShort();

			frames = new byte[stream.readShort()][];
			for (int i = 0; i < frames.length; ++i)
			{
				int frameLength = stream.readByte();
				frames[i] = new byte[frameLength * 7];

				for (int k = 0; k < frames[i].length; ++k)
				{
					frames[i][k] = stream.readByte();
				}

			}

			rects = new int[stream.readByte()][4];

			for (int i = 0; i < rects.length; ++i)
			{
				for (int j = 0; j < rects[i].length; ++j)
				{
					rects[i][j] = stream.readShort();
				}

			}

		}
		catch (Exception e)
		{
			// Errors are only printed. Fields assigned before the failure keep their new values
			// and the rest keep their old ones, so a failed load can leave a mix.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The close is wrapped so any failure here is ignored, including a close on a
				// stream built around a missing resource.
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final void loadVersionedDataFile(String path)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// The first two bytes are read and not used. The layout then matches loadDataFile,
			// with a sequence section inserted before the boxes.
			int i = stream.readByte();

			i = stream.readByte();

			short s = stream.readShort();
			int j;
			records = new byte[s * 9];

			for (j = 0; j < records.length; ++j)
			{
				records[j] = stream.readByte();
			}

			originX = stream.readShort();

			originY = stream.readShort();

			frames = new byte[stream.readShort()][];
			for (j = 0; j < frames.length; ++j)
			{
				i = stream.readByte();
				frames[j] = new byte[i * 7];

				for (int k = 0; k < frames[j].length; ++k)
				{
					frames[j][k] = stream.readByte();
				}

			}

			// Sequences: a byte count, then per sequence a short entry count and two bytes per
			// entry.
			sequenceData = new byte[stream.readByte()][];
			for (j = 0; j < sequenceData.length; ++j)
			{
				s = stream.readShort();
				sequenceData[j] = new byte[s * 2];

				for (int k = 0; k < sequenceData[j].length; ++k)
				{
					sequenceData[j][k] = stream.readByte();
				}

			}

			rects = new int[stream.readByte()][4];
			for (j = 0; j < rects.length; ++j)
			{
				for (int k = 0; k < rects[j].length; ++k)
				{
					rects[j][k] = stream.readShort();
				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final void loadDataFileNoRects(String path)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Same as loadVersionedDataFile without the two leading bytes, the origin shorts and
			// the box section, so originX, originY and rects keep whatever a previous load left.
			short s = stream.readShort();

			records = new byte[s * 9];

			for (int i = 0; i < records.length; ++i)
			{
				records[i] = stream.readByte();
			}

			frames = new byte[stream.readShort()][];
			int frameLength;
			for (int i = 0; i < frames.length; ++i)
			{
				frameLength = stream.readByte();
				frames[i] = new byte[frameLength * 7];

				for (int k = 0; k < frames[i].length; ++k)
				{
					frames[i][k] = stream.readByte();
				}

			}

			sequenceData = new byte[stream.readByte()][];
			for (int i = 0; i < sequenceData.length; ++i)
			{
				s = stream.readShort();
				sequenceData[i] = new byte[s * 2];

				for (int k = 0; k < sequenceData[i].length; ++k)
				{
					sequenceData[i][k] = stream.readByte();
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final void drawImageClipped(Graphics g, Image img,
		int destX, int destY, int srcX, int srcY, int width, int height) {
		// The clip is narrowed to the destination cell and the whole image is drawn shifted by the
		// source offset, so only the source region shows. Afterwards the clip is reset to the full
		// screen size from GameCanvas2, not to the caller's earlier clip.
		g.setClip(destX, destY, width, height);
		g.clipRect(destX, destY, width, height);
		g.drawImage(img, destX-srcX, destY-srcY, 0);
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	}

	public static final void initFont()
	{
		// Caches the small plain system font in defaultFont.
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		defaultFont.getHeight();
	}
}
