package actionengine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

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

		public TextPager(int x, int y, int w, int h, int color, int type, Font f, String str, boolean type2,int v) {

		
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.color = color;
			this.align = v;
			this.firstLine = 0;
			this.scrollOffset = 0;
			this.lines = wrapText(str, f, w);
			this.visibleLines = height/lineHeight;

			if (this.visibleLines > lines.length) {
				this.visibleLines = lines.length;
			}
		}

		public static final String[] wrapText(String text, Font font, int n) {
			int w = font.stringWidth("F")+ 1;
			System.out.println("w="+w);
			font.getHeight();
			text = text.trim();
			if (text == "") {
				return new String[0];
			}

			int start = 0;
			int start1 = 0;
			int end = -1;
			boolean flag = false;


			boolean flag2=false;
			final Vector LINES = new Vector();
			for (int i = 0; i < text.length(); i++) {
				String charM=String.valueOf(text.charAt(i));
				if(!charM.equals(" "))
				flag=true;
				if(charM.charAt(0) == '\n')
					flag2=true;
				else
					flag2=false;
				if ((text.charAt(i) == ' '&&flag)||flag2||!flag) {
						System.out.println("="+i+":"+text.charAt(i));
					end = i;
				}

				if (i < text.length() - 1) {
					String currentText = text.substring(start, i + 1);
					int width = currentText.length() * w;

					if (width > n||flag2) {
						if (end < start) {
							// no space since the last break: the word is cut before this character
							LINES.addElement(text.substring(start, i));
							start = i;
						} else {
						System.out.println("sss-s=" + text.substring(start, end)+":"+start+":"+end);

						LINES.addElement(text.substring(start, end));
						if(flag)
						start = end+1;
						else
						start = end;
						}
					}
				} else {
					LINES.addElement(text.substring(start, text.length()));

				}
			}
			String wrappedLines[] = null;

			wrappedLines = new String[LINES.size()];
			for (int i = 0; i < LINES.size(); i++) {
				wrappedLines[i] = (String) (LINES.elementAt(i));
			}
			return wrappedLines;
		}

		public final void  draw(Graphics g)
		{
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
				int hoffset=0;

				for (int i=lines.length-1;i>=0;i--) {
					int offsetY  = voffset+ i*lineHeight;
						if(offsetY<y-lineHeight || offsetY>y+height){
                    		continue;
                    	}
						
						g.drawString(lines[i ],GameCanvas2.screenWidth>>1, offsetY,Graphics.TOP|Graphics.HCENTER);
				}
				break;
			}
		}
}
