/*
 * Breaks a string into lines that fit a pixel width and draws them inside a box. The box is either
 * a fixed block starting at firstLine or a centred column that rises as scrollOffset grows. Line
 * spacing always comes from the static lineHeight, not from the font, and the width is estimated
 * from one fixed character width.
 */
package actionengine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

		/**
		 * Static, so every pager and every draw uses the same 20-pixel row spacing.
		 */
		public static int lineHeight = 20;
		public int x;
		public int y;
		public int width;
		public int height ;
		public int firstLine;
		public int scrollOffset;
		public int visibleLines;
		public int color;
		public int align;


		public String [] lines;

		public TextPager(int x, int y, int w, int h, int color, int type, Font f, String str, boolean type2,int align) {

		
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.color = color;
			this.align = align;
			this.firstLine = 0;
			this.scrollOffset = 0;
			this.lines = wrapText(str, f, w);
			// Example: height 90 gives 90 / 20 = 4 visible lines, capped at the number of wrapped
			// lines.
			this.visibleLines = height/lineHeight;

			if (this.visibleLines > lines.length) {
				this.visibleLines = lines.length;
			}
		}

		public static final String[] wrapText(String text, Font font, int maxWidth) {
			// Every character counts as the width of "F" plus one pixel. Example: with that width
			// 7 and maxWidth 70, a line breaks once it passes 10 characters.
			int charWidth = font.stringWidth("F")+ 1;
			System.out.println("w="+charWidth);
			font.getHeight();
			text = text.trim();
			if (text == "") {
				return new String[0];
			}

			int start = 0;
			int end = -1;
			boolean seenText = false;


			boolean isNewline=false;
			final Vector lineList = new Vector();
			for (int i = 0; i < text.length(); i++) {
				String currentChar=String.valueOf(text.charAt(i));
				if(!currentChar.equals(" "))
				seenText=true;
				if(currentChar.charAt(0) == '\n')
					isNewline=true;
				else
					isNewline=false;
				// end remembers the last break point: a space after text, a newline, or any
				// position while only spaces have been seen so far.
				if ((text.charAt(i) == ' '&&seenText)||isNewline||!seenText) {
						System.out.println("="+i+":"+text.charAt(i));
					end = i;
				}

				// Every character except the last checks for a break; the last one flushes
				// whatever remains from start.
				if (i < text.length() - 1) {
					String currentText = text.substring(start, i + 1);
					int width = currentText.length() * charWidth;

					if (width > maxWidth||isNewline) {
						// If no break point has been seen since start, the word is cut before this
						// character. Otherwise the line ends at end and the next one starts just
						// past the space or newline.
						if (end < start) {
							// no space since the last break: the word is cut before this character
							lineList.addElement(text.substring(start, i));
							start = i;
						} else {
						System.out.println("sss-s=" + text.substring(start, end)+":"+start+":"+end);

						lineList.addElement(text.substring(start, end));
						if(seenText)
						start = end+1;
						else
						start = end;
						}
					}
				} else {
					lineList.addElement(text.substring(start, text.length()));

				}
			}
			String wrappedLines[] = null;

			wrappedLines = new String[lineList.size()];
			for (int i = 0; i < lineList.size(); i++) {
				wrappedLines[i] = (String) (lineList.elementAt(i));
			}
			return wrappedLines;
		}

		public final void  draw(Graphics g)
		{
			// Align 0 draws visibleLines rows from firstLine without clipping. Align 1 clips to
			// the box and scrolls. Any other value draws nothing.
			if(lines==null||lines.length==0) return;
			g.setColor(color);
			switch(align)
			{
			case 0:
				for (int i = visibleLines-1; i >=0; i--) {
					g.drawString(lines[firstLine+i ],x, y+ (i) *(lineHeight),0);
					}
				break;
			case 1:

				g.setClip(x,y,width,height);

				int voffset=(y+height)-scrollOffset;

				for (int i=lines.length-1;i>=0;i--) {
					int offsetY  = voffset+ i*lineHeight;
						// Rows more than one line above the box or below its bottom edge are
						// skipped.
						if(offsetY<y-lineHeight || offsetY>y+height){
                    		continue;
                    	}
						
						// Centred on the screen width, not on the box. The clip set above is left
						// in place after drawing.
						g.drawString(lines[i ],GameCanvas2.screenWidth>>1, offsetY,Graphics.TOP|Graphics.HCENTER);
				}
				break;
			}
		}
}
