/*
 * Full-screen canvas that owns the active Scene, the key state and the per-paint frame loop. The
 * constructor runs initialize, which sizes the screen, loads the loading-bar images, reads key
 * codes from /key.bin and opens scene 1. Each paint in state 0 either draws the loading bar, which
 * calls the scene's loadPart once per frame, or renders the scene, updates it when no Transition
 * runs and advances the transition; state 1 draws a fade ending in a game-over or next-stage
 * result.
 */
package actionengine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.viewport.RenderUtil;

public final class GameCanvas2 extends Canvas implements Scene
{
	static int sceneId = -1;
	public static Scene currentScene = null;
	/**
	 * Only the most recent key code is kept; keyReleased sets it to -99, which no query below
	 * matches.
	 */
	static int lastKey;
	public static int counter = 0;
	static boolean paused;
	static boolean ready;
	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keyFire = -5;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;
	public static int screenWidth;
	public static int screenHeight;
	Image[] images = null;
	static int state;
	int fadeAlpha;

	private void initialize() throws Exception
	{
		instance = this;
		setFullScreenMode( true );

		screenWidth = getWidth();
		screenHeight = getHeight();

		// Heights are raised, never lowered: 176x180 becomes 176x208, 240x300 becomes 240x320, and
		// 240x262 is kept.
		if ((screenWidth == 176) && (screenHeight < 200))
		{
			screenHeight = 208;
		}

		if ((screenWidth == 240) && (screenHeight != 262))
		{
			if (screenHeight < 320)
			{
				screenHeight = 320;
			}
		}

		images = new Image[4];

		for (int i = 0; i < images.length; i++)
		{
			if (images[i] == null)
			{
				images[i] = RenderUtil.loadImage( "/res/load" + i + ".png" );
			}

			// The two middle images are stretched to screenWidth - 40 at their own height, e.g.
			// 200 px wide on a 240 px screen.
			if ((i == 2) || (i == 1))
			{
				images[i] = ImageScaler.scaleImage( images[i], screenWidth - 40, images[i].getHeight() );
			}
		}

		// Any exception from loading or parsing ends initialize before setScene(1), and the
		// constructor only prints it.
		loadConfig();
		setScene( 1 );
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	public final void update()
	{
	}

	public final void loadPart()
	{
	}

	public GameCanvas2()
	{
		try
		{
			initialize();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected final void keyPressed( int keyCode )
	{
		lastKey = keyCode;
	}

	public static final void clearKey()
	{
		lastKey = -99;
	}

	protected final void keyReleased( int keyCode )
	{
		clearKey();
	}

	public static final boolean isUpPressed()
	{
		return lastKey == keyUp || lastKey == Canvas.KEY_NUM2;
	}

	public static final boolean isDownPressed()
	{
		return lastKey == keyDown || lastKey == Canvas.KEY_NUM8;
	}

	public static final boolean isLeftPressed()
	{
		return lastKey == keyLeft || lastKey == Canvas.KEY_NUM4;
	}

	public static final boolean isRightPressed()
	{
		return lastKey == keyRight || lastKey == Canvas.KEY_NUM6;
	}

	public static final boolean isSoftLeftPressed()
	{
		return lastKey == keySoftLeft;
	}

	public static final boolean isSoftRightPressed()
	{
		return lastKey == keySoftRight;
	}

	public static final boolean isFirePressed()
	{
		return lastKey == keyFire || lastKey == Canvas.KEY_NUM5;
	}

	/**
	 * The outgoing scene gets onExit before the new one is built; an id with no case leaves
	 * currentScene null.
	 */
	public final void setScene( int sceneId )
	{
		GameCanvas2.sceneId = sceneId;

		if (currentScene != null)
		{
			currentScene.onExit();
		}

		currentScene = null;

		switch (GameCanvas2.sceneId)
		{
			case 11:
				currentScene = new GameScreen();
				break;

			case 2:
				currentScene = new MainMenu();
				break;

			case 1:
				currentScene = new ImageSequence( new String[]
										{
											"1.png", "2.png"
										}, 15 );
				break;

			case 13:
				currentScene = new StageSelect();
				break;
		}
	}

	public final void onExit()
	{
	}

	public final void render( Graphics g )
	{
	}

	protected final void hideNotify()
	 {
		currentScene.onHide();
		System.out.println( "hide" );
	}

	protected final void showNotify()
	{
		currentScene.onShow();
		System.out.println( "show" );
	}

	public final void requestRepaint()
	{
		repaint();
	}

	public static boolean loading = true;
	static int loadingFrames;
	static GameCanvas2 instance = null;
	static int loadingStep;

	public final static void fillBackground( Graphics g, int color )
	{
		g.setColor( color );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

	final void drawLoadingBar( Graphics g )
	{
		fillBackground( g, 0 );

		int y = screenHeight * 5 / 6;

		g.drawImage( images[1], 0, y, Graphics.VCENTER | Graphics.LEFT );
		g.drawImage( images[0], screenWidth, y, Graphics.VCENTER | Graphics.RIGHT );
		// images[2] slides left by its width spread over loadingFrames steps: width 200, 10
		// frames, step 3 puts it at x = -60, with images[3] centred at 140. loadingFrames must be
		// nonzero.
		g.drawImage( images[2], -loadingStep * (images[2].getWidth()) / loadingFrames, y, Graphics.VCENTER | Graphics.LEFT );

		if (loadingStep != 0)
		{
			g.drawImage( images[3], -loadingStep * (images[2].getWidth()) / loadingFrames + images[2].getWidth(), y, Graphics.VCENTER | Graphics.HCENTER );
		}

		g.setColor( 0xffffff );
		g.setFont( font );
		// The scene loads one part per painted frame; after loadingFrames calls a non-reversed
		// type 1 Transition starts and loading ends.
		currentScene.loadPart();

		loadingStep++;

		if (loadingStep >= loadingFrames)
		{
			Transition.start( false, 1 );
			loadingStep = 0;
			loading = false;
		}
	}

	final static void drawSoundToggle( Graphics g )
	{
		g.setColor( 0xffffff );

		if (!SoundPlayer.soundOn)
		{
			g.drawString( "\u97f3\u4e50:\u5173", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP );
		}
		else
		{
			g.drawString( "\u97f3\u4e50:\u5f00", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP );
		}

		// lastKey stays set until release, so clearing it makes one press toggle once instead of
		// on every frame.
		if (isFirePressed())
		{
			if (!SoundPlayer.soundOn)
			{
				SoundPlayer.startPlayer( 0 );
			}
			else
			{
				SoundPlayer.stopPlayer( 0 );
			}

			clearKey();
		}
	}

	public final static void startLoading( int loadingFrames )
	{
		GameCanvas2.loadingFrames = loadingFrames;
		loadingStep = 0;
		loading = true;
	}

	static final void drawTransition( Graphics graphics )
	{
		Transition.renderTransition( graphics );
	}

	protected final void paint( Graphics g )
	{
		g.setFont( font );

		switch (state)
		{
			case 0:

				// Scenes 1 and 2 are drawn directly even while loading; other scenes show the
				// loading bar until it completes.
				if (!loading || sceneId == 1 || sceneId == 2)
				{
					g.setColor( 0 );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					if (currentScene != null)
					{
						currentScene.render( g );

						// While loading, the scene renders but is not updated and the transition
						// does not advance.
						if (loading)
						{
							return;
						}

						if (!Transition.isRunning())
						{
							currentScene.update();
						}
					}

					drawTransition( g );
				}
				else
				{
					drawLoadingBar( g );
				}

				break;

			case 1:
				// fadeAlpha << 24 places the value in the top byte of the colour; at 8 per paint,
				// 31 paints (0 to 248) pass before the result shows.
				RenderUtil.fillRectOrTile( g, 0, 0, screenWidth, screenHeight, fadeAlpha << 24 );

				if (fadeAlpha >= 248)
				{
					// The game-over screen shows outside challenge mode or when sprite 0 has no hp
					// left; soft left returns to scene 2.
					if (!StageSelect.challengeMode || (GameScreen.sprites[0].hp <= 0))
					{
						g.drawImage( GameScreen.instance.gameOverImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
						g.setColor( 0xffffff );
						g.drawString( "Quay v\u1ec1 menu", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT );

						if (isSoftLeftPressed())
						{
							fadeAlpha = 0;
							instance.setScene( 2 );
						}
					}
					else
					{
						// Otherwise the stage after the selected one is unlocked, if it exists,
						// and play returns to stage select.
						if ((StageSelect.firstVisibleStage + StageSelect.selectedSlot + 1) < StageSelect.unlocked.length)
						{
							StageSelect.unlocked[StageSelect.firstVisibleStage + StageSelect.selectedSlot + 1] = true;
						}

						fadeAlpha = 0;
						setScene( 13 );
						StageSelect.challengeMode = false;
					}
				}
				else
				{
					fadeAlpha += 8;
				}

				break;
		}
	}

	protected final void loadConfig()
	{
		TextFile tf = new TextFile( "/key.bin" );
		String[] s = tf.readLines();

		for (int i = 0; i < s.length; i++)
		{
			int j = s[i].indexOf( ">" );
			s[i] = s[i].substring( j + 1, s[i].length() );
		}

		tf.close();

		keyUp = Integer.parseInt( s[0] );
		keyDown = Integer.parseInt( s[1] );
		keyLeft = Integer.parseInt( s[2] );
		keyRight = Integer.parseInt( s[3] );
		keyFire = Integer.parseInt( s[4] );
		keySoftLeft = Integer.parseInt( s[5] );
		keySoftRight = Integer.parseInt( s[6] );
	}
}
