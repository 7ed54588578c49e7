/*
 * Sends the purchase text message on its own thread, started by the constructor. It uses
 * GameCanvas's static shortCode and keyword, which the GameCanvas constructor set from the same
 * offer row. After a successful send it grants the product selected by GameCanvas.productType,
 * saves the player data and state, and shows the main canvas again. On an exception it sets
 * GameCanvas.state to one of the failure screens. saveState and loadState keep two GameCanvas2
 * flags, its counter and GameScreen.moneyBonus in record 1 of a record store.
 */
package actionengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {

  Thread thread;
  static int sentCount = 0;
  


  /**
   * The arguments are not read; run takes the number and body from GameCanvas's statics.
   */
  public SmsSender(String serviceNumber, String content, int type) {
    thread = new Thread(this);
    thread.start();
 
  }
   /**
    * Reads in the same order saveState writes: boolean paused, boolean ready, int counter, int
    * moneyBonus. An empty store leaves all four fields unchanged.
    */
   final static void loadState() {

		RecordStore gameRS = null;

		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteInputStream=null;
		byte[] data =null;
		try {
			gameRS = RecordStore.openRecordStore("mulan5" , true );
			if ( gameRS.getNumRecords() == 0 ) {

			} else {

			data = gameRS.getRecord( 1);

				byteInputStream = new ByteArrayInputStream( data );
				dataInputStream = new DataInputStream( byteInputStream );
			actionengine.GameCanvas2.paused = dataInputStream.readBoolean();
			actionengine.GameCanvas2.ready = dataInputStream.readBoolean();
			actionengine.GameCanvas2.counter = dataInputStream.readInt();
			actionengine.GameScreen.moneyBonus = dataInputStream.readInt();
		
			}

		} catch ( Exception e ) {
		      e.printStackTrace();
		} finally {
			if ( gameRS != null ) {
				try {
					gameRS.closeRecordStore();
				} catch ( RecordStoreNotOpenException rsnoe ) {
				} catch ( RecordStoreException rse ) {
				}
			}
		}
	}
   
  public final void run() {
    try {
      send(actionengine.GameCanvas.shortCode, actionengine.GameCanvas.keyword);

    } catch (Exception ex2) {
    }
  }

  /**
   * The first save adds the record, which takes id 1 in a new store; later saves overwrite record
   * 1.
   */
  final static void saveState() {

		RecordStore gameRS = null;

    DataOutputStream dos = null;
    ByteArrayOutputStream baos=null;
    byte[] data = null;
		
		try {
			gameRS = RecordStore.openRecordStore("mulan5", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream( baos );
			
			dos.writeBoolean(actionengine.GameCanvas2.paused);
			System.out.println( "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$444=");
			dos.writeBoolean(actionengine.GameCanvas2.ready);
		
			dos.writeInt(actionengine.GameCanvas2.counter);
			dos.writeInt(actionengine.GameScreen.moneyBonus);
		
			data = baos.toByteArray();

			int nRecords = gameRS.getNumRecords();
			if (nRecords == 0) {
				gameRS.addRecord(data, 0, data.length);
			} else {
				gameRS.setRecord(1, data, 0, data.length);
			}
			gameRS.closeRecordStore();

		} catch (Exception e) {
		      e.printStackTrace();
		}
   }  
  public final boolean send(String num, String content) {
    MessageConnection messageConnection = null;
    boolean result=true;
    try {
      messageConnection = (MessageConnection) (Connector.open("sms://" +
    		  num));
      TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
      textMessage.setPayloadText(content);
      messageConnection.send(textMessage);

      // Counts successful sends only, since an exception skips this line.
      sentCount++;
      
      System.out.println("=type!!!!!!!!!!!!!!!!!!!!!!!!!!!==="+actionengine.GameCanvas.productType);
      
      // Product 0 only sets GameCanvas2.paused. Product 1 sets ready, restores sprite 0 to full hp
      // and resets its action. Outside challenge mode, and when subLevel is not 100, it also
      // stores subLevel as moneyBonus and saves.
      if (actionengine.GameCanvas.productType == 0) {
    	  GameCanvas2.paused = true;
    	  System.out.println(" MainCanvas.isA**********="+GameCanvas2.paused);
      } else if (actionengine.GameCanvas.productType == 1) {
    	  System.out.println( "=type!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	  GameCanvas2.ready = true;
    	  
          GameScreen.sprites[0].hp=GameScreen.sprites[0].maxHp;
          GameScreen.changeAction(GameScreen.sprites[0], 0,0);
      		 if(!StageSelect.challengeMode&&GameScreen.subLevel!=100)
                {
                	GameScreen.moneyBonus = GameScreen.subLevel;
					// Twelve values in a fixed order from level to moneyBonus, saved as record 1
					// of the "data" store. Whatever reads that record depends on this order, and
					// the product 2 branch uses the same layout.
					int[] dd1 = {GameScreen.sprites[0].level,GameScreen.sprites[0].hp, GameScreen.sprites[0].maxHp,GameScreen.sprites[0].rage,GameScreen.sprites[0].maxRage,GameScreen.sprites[0].exp,GameScreen.sprites[0].expToLevel,GameScreen.sprites[0].attack,GameScreen.sprites[0].defense, GameScreen.sprites[0].critRate,GameScreen.sprites[0].money,GameScreen.moneyBonus};
					System.out.println("MainScreen.instance.lv_Pay=" + GameScreen.moneyBonus);
					GameScreen.instance.store.saveInts(dd1,"data", 1);
                }	 
      } 
      else if (actionengine.GameCanvas.productType == 2) {
    	  GameScreen.sprites[0].money+=100000;
			int[] dd2 = {GameScreen.sprites[0].level,GameScreen.sprites[0].hp, GameScreen.sprites[0].maxHp,GameScreen.sprites[0].rage,GameScreen.sprites[0].maxRage,GameScreen.sprites[0].exp,GameScreen.sprites[0].expToLevel,GameScreen.sprites[0].attack,GameScreen.sprites[0].defense, GameScreen.sprites[0].critRate, GameScreen.sprites[0].money,GameScreen.moneyBonus};
			
			GameScreen.instance.store.saveInts(dd2,"data", 1);
      
      }
      // Persists the flags that were just changed, so the grant survives a restart through
      // loadState.
      saveState(); 
      Display. getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.canvas);
    }catch (SecurityException ex) {
      // SecurityException gives 2, IOException gives 3, and any other exception gives 4, matching
      // GameCanvas's failure constants. An exception from the grant code after the message went
      // out also lands in these handlers.
      actionengine.GameCanvas.state=2;
      result=false;
    } catch (IOException ex) {
    	actionengine.GameCanvas.state=3;
      result=false;
      System.out.println("SEND_FAIL");
    } catch (Exception ex) {
    	actionengine.GameCanvas.state=4;
    	result=false;
      System.out.println("SEND_NOREC");
    } finally {
      // The connection is closed whether the send succeeded or not.
      if (messageConnection != null ) {
        try {
        	messageConnection.close();
        } catch (IOException ioex) {
          ioex.printStackTrace();
        }
      }
    }
    return result;
  }

 
}
