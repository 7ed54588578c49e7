/*
 * Nearest-neighbour resize in 16.16 fixed point, done in two passes, columns then rows, sampling
 * each step's centre: halving 100 px takes source columns 1, 3, 5 and so on.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler
{
	public static final Image scaleImage( Image src, int tw, int th )
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		Image tmp;
		Image res;
		Graphics g;
		int dx = (sw << 16) / tw;
		int sx = dx / 2;

		tmp = Image.createImage( tw, sh );
		g = tmp.getGraphics();

		for (int x = 0; x < tw; x++)
		{
			g.setClip( x, 0, 1, sh );
			g.drawImage( src, x - (sx >> 16), 0, Graphics.LEFT | Graphics.TOP );
			sx += dx;
		}

		int dy = (sh << 16) / th;
		int sy = dy / 2;

		res = Image.createImage( tw, th );
		g = res.getGraphics();

		for (int y = 0; y < th; y++)
		{
			g.setClip( 0, y, tw, 1 );
			g.drawImage( tmp, 0, y - (sy >> 16), Graphics.LEFT | Graphics.TOP );
			sy += dy;
		}

		return res;
	}
}
