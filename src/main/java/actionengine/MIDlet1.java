/*
 * Entry point: builds GameCanvas2, makes it the current display and starts a loop thread. Each
 * pass asks the canvas to repaint and then yields until the frame period has passed. It then adds
 * elapsed time to GameScreen.gameTimeMillis unless GameScreen is paused or its menu is open.
 * frames and tickCount count passes.
 */
package actionengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet implements Runnable {
    GameCanvas2 canvas;
    Thread thread = null;
    int frameRate;
    boolean paused;
    long pausedTime;

   static int frames =0 ;


    public MIDlet1() {
        this.canvas = null;
        this.frameRate = 15;

        // Set before GameCanvas2 is built, so the static instance already points to this MIDlet
        // while the canvas is constructed.
        instance = this;
        this.canvas = new GameCanvas2();
        Display.getDisplay(this).setCurrent(this.canvas);
        this.thread = new Thread(this);

        this.thread.start();
    }

    public final void destroyApp(boolean unconditional) {
          instance.notifyDestroyed();
          instance = null;
    }
    public final void pauseApp() {

        this.canvas.hideNotify();
    }



    public static final void quit() {
        instance.destroyApp(true);
    }




    static MIDlet1 instance;
    public static long tickCount = 0;

  
    public final void run() {
    		
        try
        {
		 while(true) {
		 	
            if(this.canvas!=null) {
                long  startTime;
            	// tickTimer and startTime both hold this frame's start time.
            	GameScreen.tickTimer = startTime = System.currentTimeMillis();
                
                this.canvas.requestRepaint();
              
                frames++;
                tickCount++;
                // Example: 15 fps gives 1000 / 15 = 66 ms per frame; 5 fps while the banner shows
                // gives 200 ms.
                if(GameScreen.showBanner){
              		frameRate=5;
              	}
              	else
              		frameRate=15;
              				
                while (System.currentTimeMillis() - startTime < 1000 / this.frameRate) {   
                	Thread.yield();
                }
                if (!GameScreen.paused && !GameScreen.gameMenuOpen)  {
					// pausedTime holds the length of the frame in which the pause began. On the
					// first frame after resuming it is subtracted from that frame's time. Example:
					// a 70 ms frame with pausedTime 67 adds only 3 ms.
					if (paused) {
						paused = false;
						GameScreen.gameTimeMillis += (System.currentTimeMillis() - GameScreen.tickTimer) - pausedTime;
						pausedTime = 0;
					} else {
						GameScreen.gameTimeMillis += System.currentTimeMillis() - GameScreen.tickTimer;
					}
				} else {
					if (!paused) {
						paused = true;
						pausedTime +=   System.currentTimeMillis() - startTime;
					}
				}
            }
        }
          } catch (Exception e) {
            e.printStackTrace();
      }
     }



    public final void startApp() {

        this.canvas.showNotify();
    }


}
