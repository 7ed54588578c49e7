/*
 * Shows a full-screen purchase offer, lets the user scroll and confirm it, and hands the
 * text-message send to SmsSender. The constructor copies one row of offers into the shared static
 * message, keyword and shortCode fields. It also copies key codes and screen size from GameCanvas2
 * and starts a thread that repaints every 100 ms. paint dispatches on the static state. Key
 * handling happens inside the draw methods, which read lastKey and then clear it. A confirm sets
 * sendPending; the run loop turns that into STATE_SENDING and a new SmsSender, which writes a
 * failure state back if the send throws. The exit key returns the display to the MIDlet's main
 * canvas.
 */
package actionengine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	


  final static Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static int charWidth;
  static int lineHeight;
  static int keyUp;
  static int keyDown;
  static int keyFire;
  static int keySoftRight;
  static int keySoftLeft;
  int eventCounter = 0;

  static String shortCode;
  static String keyword;

  public static int productType;

  static {
    Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Width of one CJK glyph; drawScrollingText rounds the wrap width down to a whole number of
    // these.
    charWidth = font.stringWidth("她");
    lineHeight = font.getHeight();
    // Defaults only; the constructor overwrites all five with GameCanvas2's codes.
    keyUp = -1;
    keyDown = -2;
    keyFire = -5;
    keySoftRight = -6;
    keySoftLeft = -7;
    // Replaced in the constructor by the text of the chosen offer.
    message = "欢迎使用《金牌魔术团之美女读心术》，该软件教你如何通过手掌了解女孩内心的秘密。本软件一次性收费4元（不含基本通讯费），需发送2条短信，2元/条。客服电话：010-12345678^";
    pageTotal = 0;
    needsLayout = true;
  }

 
 

 /**
  * Each row holds the offer text shown to the user, the message body sent, and the number it is
  * sent to. The row is chosen by productType, so only 0, 1 and 2 are valid; any other value throws
  * in the constructor.
  */
 String[][] offers={{"Chỉ với 15 000 VND để trải nghiệm hành trình tòng quân của Nữ Tướng Hoa Mộc Lan", "HMLKICHHOAT", "8776"},
  {"Chỉ với 5 000 VND bạn sẽ tiếp tục cuộc hành trình mà không phải quay lại từ đầu", "HMLHOISINH", "8576"},
  {"Với 10 000 VND bạn sẽ nhận được 100 000 Vàng để mua vật phẩm", "HMLVANG", "8676"}}
  ;

  

   String okLabel = "Đồng ý";
  private void drawSoftKeyLeft(Graphics g, String lab) {
    // Draws the fixed confirm label at the bottom-left corner, one pixel in from both edges.
    g.setColor(0);
    {
      g.drawString("Đồng ý", 1, this.screenHeight - lineHeight - 1, 0);
      return;
    }
  
  }

  private void drawSoftKeyRight(Graphics g) {
    g.setColor(0);
    
  
    String str = "Quay về";
    // Right-aligns the label by subtracting its pixel width from the screen width.
    g.drawString(str, screenWidth - font.substringWidth(str, 0, str.length()) - 1,
                 screenHeight - lineHeight - 1, 0);
        
  }


  Thread thread = new Thread(this);

  int screenWidth;
  int screenHeight;



  
  /**
   * Static so SmsSender can set it to 2, 3 or 4 from its own thread when a send fails.
   */
  public static int state;

  static final int STATE_OFFER = 0;
  static final int STATE_SENDING = 1;
  static final int STATE_SEND_FAIL_NOCREDIT = 2;
  static final int STATE_SEND_FAIL_EXCEPTION = 3;
  static final int STATE_SEND_FAIL_NOCARD = 4;
 
  public GameCanvas(int i) {
    // Resetting needsLayout and confirmed lets a fresh offer be wrapped and confirmed again, since
    // both are static and outlive the previous instance. scrollPos is not reset here.
    needsLayout = true;
    state = STATE_OFFER;
    confirmed = false;
    productType = i;
    message=offers[i][0];
    keyword=offers[i][1];
    shortCode=offers[i][2];

    keyUp=GameCanvas2.keyUp;
    keyDown=GameCanvas2.keyDown;
    keyFire=GameCanvas2.keyFire;
    // The names cross over: this class's keySoftRight, which confirms, takes GameCanvas2's
    // keySoftLeft value, and keySoftLeft, which exits, takes GameCanvas2's keySoftRight.
    keySoftRight=GameCanvas2.keySoftLeft;
    keySoftLeft=GameCanvas2.keySoftRight;
    
    try {
      this.setFullScreenMode(true);
      
      
      // Screen size comes from GameCanvas2 rather than this canvas's own getWidth and getHeight.
      screenWidth = GameCanvas2.screenWidth;
      System.out.println("screenX="+screenWidth);
      screenHeight = GameCanvas2.screenHeight;
      // The thread is started in the constructor, so repaints, and with them key handling, begin
      // as soon as the object exists.
      thread.start();
    } catch (Exception ex) {
    ex.printStackTrace();
    }

  }

  final void drawScrollingText(Graphics g, String text, boolean centered) {
	  	// Every call repaints the whole screen and acts on at most one key, because lastKey is
	  	// cleared at the end.
	  	eventCounter++;
	    int lineSpace=5;
	    int linePadding = lineHeight + lineSpace;
	    // Example: with screenWidth 176 and charWidth 12, the result is (166 / 12) * 12 = 13 * 12
	    // = 156 pixels.
	    int wrapWidth=((screenWidth-10)/charWidth)*charWidth;
	   
	    g.setFont(font);
	    g.setColor(0x999966);
	    g.fillRect(0,0,screenWidth,screenHeight);
	    drawSoftKeyLeft(g,okLabel);
	    drawSoftKeyRight(g);
	    // linePadding equals lineHeight + 5, so max equals pageTotal; the user can scroll until
	    // the last line reaches the top. It is computed before layout, so the first paint uses the
	    // previous pageTotal, which is 0 at startup.
	    int max = pageTotal*((lineHeight + 5))  / linePadding;
	    g.setColor(0);
	    if(needsLayout){
	    	
	    	System.out.println("rsses="+text+"::="+wrapWidth);
			// Wrapping measures with Scene.font's estimated character width in TextPager.wrapText.
			// The appended newline forces the last line out.
			lines=TextPager.wrapText(text+"\n", Scene.font,wrapWidth);
			pageTotal=lines.length;
			needsLayout=false;
	    }

	    g.setColor(0);
	    for (int i = 0; i < lines.length; i++) {
	    	if (centered) {
	    		g.drawString(lines[i], screenWidth / 2 + 1, 10 + i * (lineHeight + lineSpace) - linePadding * scrollPos, Graphics.HCENTER|Graphics.TOP);
	    	} else {
	    		g.drawString(lines[i], 18, 10 + i * (lineHeight + lineSpace) - linePadding * scrollPos, 0);
	    	}
	    }
	    // 50, 56 and 53 are the character codes of the keypad keys 2, 8 and 5, so the number keys
	    // work like up, down and fire.
	    if (lastKey == keyUp||lastKey == 50) {
	      if (scrollPos > 0) {
	        scrollPos--;
	      }

	    } else if (lastKey == keyDown||lastKey == 56) {
	      if (scrollPos < max) {
	        scrollPos++;
	      }

	    }
	    else if(lastKey==keySoftRight||lastKey == 53||lastKey == keyFire)
	    {
	    	// confirmed stays set until a new GameCanvas is built, so repeated presses start only
	    	// one send.
	    	if(!confirmed)
	    	{
	    		confirmed = true;
	    		sendPending = true;
	    	}
	    }
	    else if (lastKey == keySoftLeft) {
	    	// Forces a rewrap next time this offer is shown and clears the old lines.
	    	needsLayout=true;
	        scrollPos=0;
	        for(int i=0;i<lines.length;i++)
	        	lines[i]=null;
	        // Before leaving, product 1 sets GameCanvas2.state to 1, and product 0 switches
	        // GameCanvas2 to scene 2.
	        if(productType==1){
	  		  GameCanvas2.state=1;
	        }
	  	  Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.canvas);
	    	if(productType==0)
	    	GameCanvas2.instance.setScene(2);
	    }

	    // -99 is the "no key" value that no branch above matches.
	    lastKey=-99;
	  }
  static String message;
  
  final void drawOffer(Graphics g) {
    drawScrollingText(g, message, false);
  }

  final void drawSending(Graphics g) {
    g.setFont(font);
    g.setColor(0x999966);
    g.fillRect(0,0,screenWidth,screenHeight);
    g.setColor(0);
    g.drawString( "Đang gửi ,Chờ", screenWidth / 2, screenHeight / 2,
                 Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Only the exit key is handled here, with the same return steps as the offer screen's exit.
   */
  final void drawSendFailed(Graphics g) {
    g.setFont(font);
    g.setColor(0x999966);
    g.fillRect(0,0,screenWidth,screenHeight);
    g.setColor(0);
    g.drawString("send fail！", screenWidth / 2, screenHeight / 2,
                 Graphics.TOP | Graphics.HCENTER);
    drawSoftKeyRight(g);
 
    if (lastKey == keySoftLeft) {
        if(productType==1){
      		  GameCanvas2.state=1;
              }
      	  Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.canvas);
      	if(productType==0)
      	GameCanvas2.instance.setScene(2);
  
    }
    lastKey=-99;
  }
 
  /**
   * These fields are static, so they are shared with any other GameCanvas instance and persist
   * between offers.
   */
  static String[] lines;
   static int scrollPos = 0;
   static boolean needsLayout;

  static boolean confirmed;
  static boolean sendPending;

  static int lastKey;
 
  protected final void keyPressed(int keyCode) {
      // Only records the key; the action runs in the next paint, on the paint path.
      lastKey = keyCode;

      repaint();
    }

  
  protected final void keyReleased(int keyCode) {
      // Clearing on release drops a key that is released before the next paint handles it.
      lastKey = -99;
  }


  static int pageTotal;
 
  
  protected final void paint(Graphics g) {
    try {
      // All three failure states share one screen. An exception while drawing is printed and the
      // frame is left as drawn so far.
      switch (state) {
        case STATE_OFFER:

        
        	drawOffer(g);
          break; 
        case STATE_SENDING:
          drawSending(g);
          break;
        case STATE_SEND_FAIL_NOCARD:

        case STATE_SEND_FAIL_EXCEPTION:
        case STATE_SEND_FAIL_NOCREDIT:
          drawSendFailed(g);
          break;
       
          
        default:;
      }
    } catch (Exception ex) {
    	ex.printStackTrace();
    }

  }

  public final void run() {
	  // Never ends. A checked-in exception is swallowed, so the loop keeps going.
	  while (true) {

		  try {
			  Thread.sleep(100);
			  repaint();
			  // The send is started here rather than in the key handler. SmsSender then runs its
			  // own thread, so neither painting nor this loop waits for the network.
			  if(sendPending) {
				  sendPending = false;
				  state = STATE_SENDING;
				  new SmsSender(shortCode, keyword,productType);
			  }
		  } catch (Exception ex2) {
		  }
	  }
  }

 
}
