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

import javay.microedition.in.Connector;

public final class SmsSender implements Runnable {

  Thread thread;
  static int sentCount = 0;
  


  public SmsSender(String serviceNumber, String content, int type) {
    thread = new Thread(this);
    thread.start();
 
  }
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

      sentCount++;
      
      System.out.println("=type!!!!!!!!!!!!!!!!!!!!!!!!!!!==="+actionengine.GameCanvas.productType);
      
      if (actionengine.GameCanvas.productType == 0) {
    	  GameCanvas2.paused = true;
    	  System.out.println(" MainCanvas.isA**********="+GameCanvas2.paused);
      } else if (actionengine.GameCanvas.productType == 1) {
    	  System.out.println( "=type!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	  GameCanvas2.ready = true;
    	  
          GameScreen.actors[0].guardIndex=GameScreen.actors[0].lastSkillMillis;
          GameScreen.changeActorState(GameScreen.actors[0], 0,0);
      		 if(!StageSelect.mapStarted&&GameScreen.levelIndex!=100)
                {
                	GameScreen.moneyBonus = GameScreen.levelIndex;
					int[] dd1 = {GameScreen.actors[0].shakeStart,GameScreen.actors[0].guardIndex, GameScreen.actors[0].lastSkillMillis,GameScreen.actors[0].skillFlags,GameScreen.actors[0].shadowImage,GameScreen.actors[0].hpBarImage,GameScreen.actors[0].blackImage,GameScreen.actors[0].statO,GameScreen.actors[0].statI, GameScreen.actors[0].statP,GameScreen.actors[0].buyBanner,GameScreen.moneyBonus};
					System.out.println("MainScreen.instance.lv_Pay=" + GameScreen.moneyBonus);
					GameScreen.instance.saveStore.saveInts(dd1,"data", 1);
                }	 
      } 
      else if (actionengine.GameCanvas.productType == 2) {
    	  GameScreen.actors[0].buyBanner+=100000;
			int[] dd2 = {GameScreen.actors[0].shakeStart,GameScreen.actors[0].guardIndex, GameScreen.actors[0].lastSkillMillis,GameScreen.actors[0].skillFlags,GameScreen.actors[0].shadowImage,GameScreen.actors[0].hpBarImage,GameScreen.actors[0].blackImage,GameScreen.actors[0].statO,GameScreen.actors[0].statI, GameScreen.actors[0].statP, GameScreen.actors[0].buyBanner,GameScreen.moneyBonus};
			
			GameScreen.instance.saveStore.saveInts(dd2,"data", 1);
      
      }
      saveState(); 
      Display. getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.canvas);
    }catch (SecurityException ex) {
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
