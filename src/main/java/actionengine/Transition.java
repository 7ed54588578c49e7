/*
 * Shared full-screen black wipe, played once per paint through renderTransition, which draws the
 * current frame and then advances it. start sets direction and type but keeps frame, which advance
 * resets to 0 when a run ends. A run draws frames 0 through framesFor(type) inclusive, e.g. 11
 * paints for type 1, then isRunning turns false.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
	static boolean running;
	static boolean reversed;
	static int type, frame;
	
	static final void advance()
	{
		if( running )
		{
			frame++;
			if (frame > framesFor( type ))
			{
				frame = 0;
				running = false;
			}
		}
	}
	
	static final void start( boolean pReversed, int pType )
	{
		running = true;
		reversed = pReversed;
		type = pType;
	}
	
	static final boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Unknown types get 0 frames, ending after one step.
	 */
	static final int framesFor( int type )
	{
		int frames = 0;
		
		switch (type)
		{
			case 0:
				frames = 10;
				break;
			
			case 1:
				frames = 10;
				break;

			case 2:
				frames = 20;
				break;

			case 3:
				frames = 35;
				break;
		}
		
		return frames;
	}
	
	static final void renderTransition( Graphics graphics )
	{
		if (running)
		{
			drawWipe( graphics, reversed, type, frame );
		}
		
		advance();
	}
	
	public static final void drawWipe( Graphics graphics, boolean reversed, int type, int frame )
	{
		graphics.setClip( 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight );
		graphics.setColor( 0 );
		
		// Reversed effects grow as frame rises and the others shrink: type 0 eight-pixel stripes,
		// type 2 rounded tiles on a 16 px grid from opposite corners, type 3 eight-pixel bands
		// staggered one frame per row.
		if (reversed)
		{
			if (type == 0)
			{
				for (int i = 0; i < (GameCanvas2.screenWidth / 8); i++)
				{
					graphics.fillRect( i * 8, 0, frame, GameCanvas2.screenHeight );
				}
			}
			else if (type == 1)
			{
				for (int i = 0; i < 7; i++)
				{
					for (int j = 0; j < 7; j++)
					{
						// Column i starts i frames late, so squares fill left to right.
						drawSquare( graphics, 16 + (i * 32), 16 + (j * 32), (0 - i) + frame );
					}
				}
			}
			else if (type == 2)
			{
				int v = frame;

				for (int i = 0; i < v; i++)
				{
					for (int j = 0; j < v; j++)
					{
						graphics.fillRoundRect(((i * 16) - ((v - i - j) >> 1)), ((j * 16) - ((v - i - j) >> 1)), v - i - j, v - i - j, 8, 8 );
					}
				}
			}
			else if (type == 3)
			{
				int h = (GameCanvas2.screenHeight / 8);

				for (int i = 0; i < h; i++)
				{
					graphics.setClip( 0, i * 8, GameCanvas2.screenWidth, frame - i );
					graphics.fillRect( 0, i * 8, GameCanvas2.screenWidth, frame - i );
				}
			}
		}
		else
		{
			if (type == 0)
			{
				for (int i = 0; i < (GameCanvas2.screenWidth / 8); i++)
				{
					graphics.fillRect( i * 8, 0, 8 - frame, GameCanvas2.screenHeight );
				}
			}
			else if (type == 1)
			{
				for (int i = 0; i < 17; i++)
				{
					for (int j = 0; j < 17; j++)
					{
						drawSquare( graphics, 16 + (i * 32), 16 + (j * 32), 3 + i - frame );
					}
				}
			}
			else if (type == 2)
			{
				int v = 32 - frame + 1;

				for (int i = 0; i < v; i++)
				{
					for (int j = 0; j < v; j++)
					{
						graphics.fillRoundRect( GameCanvas2.screenWidth - (i * 16) - ((v - i - j) >> 1), GameCanvas2.screenHeight - (j * 16) - ((v - i - j) >> 1), v - i - j, v - i - j, 8, 8 );
					}
				}
			}
			else if (type == 3)
			{
				int h = (GameCanvas2.screenHeight / 8);

				for (int i = 0; i < h; i++)
				{
					// Mirrors type 3 from the bottom, each band 35 - frame - row high.
					graphics.setClip( 0, (h - 1 - i) * 8, GameCanvas2.screenWidth, framesFor( 3 ) - frame - i );
					graphics.fillRect( 0, (h - 1 - i) * 8, GameCanvas2.screenWidth, framesFor( 3 ) - frame - i );
				}
			}
		}
	}

	/**
	 * r is clamped to 3 and squares are 2*(r+1)*4 wide, 8 to 32 px, filling one 32 px cell at r =
	 * 3; negative r draws nothing.
	 */
	public static final void drawSquare( Graphics graphics, int x, int y, int r )
	{
		if (r >= 0)
		{
			if (r > 3)
			{
				r = 3;
			}

			r = (r + 1) * 4;
			graphics.fillRect( x - r, y - r, r * 2, r * 2 );
		}
	}
}
