/*
 * Loads a text script of numbered commands and runs them one at a time against shared game state.
 * loadScript fills commands with one ParsedRecord per kept line. enqueue(id) finds a record, marks
 * it with status 100 so it fires only once, puts it on the queue (or, for type 99, the records it
 * links to) and resets queueIndex to 0. While hasPendingAction is true, callers invoke
 * executeCurrent, which dispatches on the record type to change GameScreen and GameCanvas2 state,
 * then advances queueIndex and empties the queue after the last entry. All state is static.
 */
package actionengine;

import app.viewport.Sprite2;
import java.util.Vector;

final class ScriptRunner {
    
    /**
     * Every record read by loadScript, in file order; findCommand looks records up by id, not by
     * position.
     */
    public static Vector commands;
   /**
    * Records waiting to run, in order; queueIndex points at the next one, and -1 means nothing is
    * pending.
    */
   public static Vector queue;
   public static int    queueIndex;

    /**
     * Creating an instance replaces both static lists and discards any loaded script and queue;
     * loadScript and enqueue need these lists to exist first.
     */
    public ScriptRunner() {
      commands = new Vector(10, 5);
      queue =  new Vector(10, 5);
      queueIndex = -1;
   }

    /**
     * Resets queueIndex to -1 even when the queue was already empty, so hasPendingAction turns
     * false.
     */
    private static void clearQueue() {
      if(queue != null && queue.size() > 0) {
         queue.removeAllElements();
      }
      queueIndex = -1;
   }

   private static void clearAll() {
      if(commands != null && commands.size() > 0) {
         commands.removeAllElements();
      }
      clearQueue();
   }

   /**
    * Searches from the end, so when two lines share an id the later one is found; returns null
    * when no record has the id.
    */
   private static ParsedRecord findCommand(final int id) {
      ParsedRecord tmp = null;
      for(int a=commands.size()-1;a>=0;a--) {
         if((tmp = (ParsedRecord)commands.elementAt(a)).id == id) {
            return tmp;
         }
      }
      return null;
   }

   /**
    * In challenge mode this always reports false, so no script command is run there even if some
    * are queued.
    */
   public static final boolean hasPendingAction() {
      if(StageSelect.challengeMode){
         return false;
      }
      return (queueIndex >= 0 && queueIndex < queue.size());
   }

 
   /**
    * Replaces the whole script: clears commands and queue, reads the resource, splits it on
    * newlines and stores a trimmed ParsedRecord for each kept line.
    */
   public static final void loadScript(String filename) {
      clearAll();
      TextFile f = new TextFile(filename);
       String fileContent = f.readTextResource(filename);
      String[] cmds = TextFile.split(fileContent, "\n");

      // skip short lines and lines with '#' in the first or second column
      for(int a=0;a<cmds.length;a++) {
         // The length test must come first, because substring(1,2) throws on a line shorter than
         // two characters.
         if((cmds[a].length() > 1)) {
			 if(cmds[a].substring(0,1).equals("#")==false)
			 if(cmds[a].substring(1,2).equals("#")==false){
				 
				 System.out.println("str_teach[count10]="+a+":"+cmds[a]+"=="+cmds[a].substring(1,2));
      commands.addElement(new ParsedRecord(cmds[a].trim()));
		 }
		
         }
      }
      f.close();
   }

   /**
    * Runs exactly one record, the one at queueIndex; callers must check hasPendingAction first,
    * since elementAt throws when queueIndex is -1 or past the end. A type with no case is skipped
    * but still advances the index.
    */
   public static final void executeCurrent() {
      final ParsedRecord cmd = (ParsedRecord)queue.elementAt(queueIndex);
      final String code = cmd.argument;
      final int id = cmd.id;
      
      
      switch(cmd.type) {
         case 2:   // dialogue
		
            // Field 1 picks the speaker portrait; below 6 its width is reserved, otherwise
            // Scene.textRightMargin is. For example a 240-pixel screen and a 60-pixel portrait
            // wrap field 2 at 180 pixels.
            GameScreen.dialogIndex = ParsedRecord.getIntField(code, 1);
            GameScreen.dialogLines = TextPager.wrapText(ParsedRecord.getFieldWithSep(code, 2, '^'),
                                                                                        Scene.font,
                                                                                        GameCanvas2.screenWidth - (GameScreen.dialogIndex < 6 ? GameScreen.instance.portraits[GameScreen.dialogIndex].getWidth() : Scene.textRightMargin));

            // One counter per wrapped line; scrollOffset and lastTextIndex are reset below so
            // display starts again from the first line.
            GameScreen.textCharCounts = new int[GameScreen.dialogLines.length];
            GameScreen.dialogueActive = true;
            for(int a=0;a<GameScreen.dialogLines.length;a++) {
               System.out.println(GameScreen.dialogLines[a]);
            }
            GameScreen.scrollOffset = 0;
            GameScreen.lastTextIndex = 0;
            break;

         case 3:   // show the actors bound to this command
            for(int a=0;a<GameScreen.sprites.length;a++) {
              

              
               // Only sprites tagged with this record's id react; clearing eventId stops them from
               // matching the same id again.
               if(GameScreen.sprites[a].eventId == id) {
                  GameScreen.sprites[a].eventId = 0;

                  // The argument is the item type; values 0 to 4 choose which template sprite is
                  // copied to this sprite's position.
                  GameScreen.sprites[a].itemType=Integer.parseInt(code) ;
                  final Sprite2[] sp = new Sprite2[1];
                  switch (GameScreen.sprites[a].itemType)
                  {
                  case 0:
                      sp[0] = GameScreen.healthLarge[0].copy();
                      
                      
                      sp[0].visible = true;
                      sp[0].posX =GameScreen.sprites[a].posX;
                      sp[0].posY = GameScreen.sprites[a].posY;
                      sp[0].itemType =0;
                  break;
                  case 1:
                      sp[0] = GameScreen.healthSmall[0].copy();
                      sp[0].visible = true;
                      sp[0].posX =GameScreen.sprites[a].posX;
                      sp[0].posY = GameScreen.sprites[a].posY;
                      sp[0].itemType = 1;
                  break;
                  case 2:
                      sp[0] = GameScreen.attackCharm[0].copy();
                      sp[0].posX =GameScreen.sprites[a].posX;
                      sp[0].posY = GameScreen.sprites[a].posY;
                      sp[0].itemType = 2;
                  break;
                  case 3:
                      sp[0] = GameScreen.defenseCharm[0].copy();
                      sp[0].visible = true;
                      sp[0].posX =GameScreen.sprites[a].posX;
                      sp[0].posY = GameScreen.sprites[a].posY;
                      sp[0].itemType = 3;
                  break;
                  case 4:
                     
                      sp[0] = GameScreen.coinSprite[0].copy();
                      
                      
                      sp[0].visible = true;
                      sp[0].posX =GameScreen.sprites[a].posX;
                      sp[0].posY = GameScreen.sprites[a].posY;
                      sp[0].itemType =4;
                  break;
                  
                  
                  }
                 // Each drop goes into GameScreen.consumables wrapped in a one-element array.
                 GameScreen.consumables.addElement(sp);
               }
            }
            break;

         case 0:
         
            // For an m code the characters from index 3 on are the sub-level, so "m0012" gives 12;
            // the full code is kept as mapName.
            if(code.startsWith("m") == true) { // switch to a map
               GameScreen.screenState    = 0;
               GameScreen.subLevel   = (byte)Integer.parseInt(code.substring(3, code.length()));
               GameScreen.mapName  = code;
            }
            else if(code.startsWith("c") == true) {   // cutscene, optionally followed by "-<index>"
               GameScreen.screenState    = 1;
                 int dashIndex;
                 if((dashIndex=code.indexOf("-"))==-1)
                 {
                       GameScreen.cgIndex=-1;
                       GameScreen.mapName  = code;
                 }
                 else
                 {
                      // For example "c5-3" gives cgIndex 3 and mapName "c5"; without a dash
                      // cgIndex is -1 and the whole code is the name.
                      GameScreen.cgIndex=Integer.parseInt(code.substring(dashIndex+1, code.length()));
                      System.out.println(GameScreen.cgIndex);
                      GameScreen.mapName  = code.substring(0,dashIndex);
                 }
                 
            }
              else if(code.startsWith("b") == true) {  // boss fight
               GameScreen.screenState    = 2;
               GameScreen.mapName  = code;
              }
              else if(code.startsWith("o") == true) {
                   GameCanvas2.instance.setScene(2);
                
              }
            // Every type 0 record starts loading, whatever its prefix, including one that matched
            // no branch above.
            GameCanvas2.startLoading(7);
            break;

         case 4:  // scene dialogue
         
        
            // Scene dialogue and choice text both wrap only field 2 to the screen width less the
            // right margin; they differ only in which display flag they set.
            GameScreen.dialogLines = TextPager.wrapText(ParsedRecord.getFieldWithSep(code, 2, '^'),
                                                Scene.font,
                                                GameCanvas2.screenWidth - (Scene.textRightMargin));
            GameScreen.scrollingTextShown = true;
            
             System.out.println( "MainScreen.instance.isCGDilog=" + GameScreen.scrollingTextShown);
           break;
              

         case 5:   // choice text
          GameScreen.dialogLines = TextPager.wrapText(ParsedRecord.getFieldWithSep(code, 2, '^'),
                                                Scene.font,
                                                GameCanvas2.screenWidth - (Scene.textRightMargin));
           GameScreen.centeredTextShown = true;
            
            break;
              
              
         case 10:   // lock the camera at the current scroll position
        GameScreen.cameraLocked    = true;
        // The limit is the scroll position at the moment this record runs.
        GameScreen.scrollLimitX   = GameScreen.worldRenderer.getScrollX();
        break;
       
            
         case 20:   // actor action, given as "<actor type>-<action>"
          // The argument has the form actor-action, so "5-1" gives type 5 and action 1; with no
          // dash, substring(0,-1) throws.
          int dashIndex=code.indexOf("-");
          int actorType=Integer.parseInt(code.substring(0,dashIndex));
          int actorAction=Integer.parseInt(code.substring(dashIndex+1, code.length()));
          // Type 20 addresses sprite 0 directly instead of searching, and only action 1 does
          // anything there, setting state 24.
          if(actorType!=20){
      
        // The scan starts after the player and enemy slots, so only the remaining sprites are
        // matched on info[0].
        for(int a=GameScreen.playerCount+GameScreen.enemyCount;a<GameScreen.sprites.length;a++)
        {
          
            if(GameScreen.sprites[a].info[0]==actorType)
             {
                 // A matching sprite reacts only while it still has an event id, or when its type
                 // is 8.
                 if((GameScreen.sprites[a].eventId != 0)||(GameScreen.sprites[a].info[0]==8)) 
                 switch (actorAction) {

                                    case 0:
                                   int spawnY=0;
                                   // Action 0: a sprite outside scrollX..scrollX+screenWidth is
                                   // moved on screen, to a Y within 63 pixels of sprite 0 and a
                                   // random X; with scroll 100 and width 240, X falls in 100..339.
                                   if(GameScreen.sprites[a].posX>GameScreen.worldRenderer.getScrollX()+GameCanvas2.screenWidth||GameScreen.sprites[a].posX<GameScreen.worldRenderer.getScrollX()) 
                                    {spawnY=GameScreen.sprites[0].posY +(((GameScreen.random.nextInt()) % 64));
                                     GameScreen.sprites[a].posY=spawnY;
                            
                               
                                   GameScreen.sprites[a].posX=GameScreen.worldRenderer.getScrollX()+Math.abs((GameScreen.random.nextInt()) % GameCanvas2.screenWidth);
                                    }
                  
                                   // Sprite 0 turns to face the arriving sprite (mode 2 when that
                                   // sprite is to its left), and mirrorBoxes runs only when the
                                   // mode actually changes, so the boxes flip once per turn.
                                   if(GameScreen.sprites[0].posX>GameScreen.sprites[a].posX) {if(GameScreen.sprites[0].renderMode!=2){ 
                                   GameScreen.sprites[0].renderMode=2;
                                   GameScreen.sprites[0].mirrorBoxes();}}
                                   else  {if(GameScreen.sprites[0].renderMode!=0){  GameScreen.sprites[0].renderMode=0;
                                    GameScreen.sprites[0].mirrorBoxes();}}
                                   
                                   GameScreen.sprites[a].entering=true;
                                   GameScreen.sprites[a].removalState=1;
                                   GameScreen.sprites[a].visible=true;
                               
                               break; 
                                    case 1:

                                      
                                    System.out.println("sssssssssssssssssss"+GameScreen.sprites[a].info[2]);
                                 
                                  if( GameScreen.sprites[a].visible==true)
                                  {
                                   // Action 1 puts a visible sprite into its type's start state
                                   // and action 2 into its gone state; hidden sprites are left
                                   // alone.
                                   GameScreen.setState(GameScreen.sprites[a],Scene.stateStart[GameScreen.sprites[a].info[0]], GameScreen.sprites[a].info[0]);
                                  GameScreen.sprites[a].entering=true;
                               }
                              
                                
                               break;           
                                               
                                    case 2:

                                    if( GameScreen.sprites[a].visible==true)
                                   {
                                    GameScreen.setState(GameScreen.sprites[a],Scene.stateGone[GameScreen.sprites[a].info[0]], GameScreen.sprites[a].info[0]);
                                  GameScreen.sprites[a].entering=true;
                               }
                              
                               break;

                                    
                                    }
                                    
                               }
             
            // Separately from the checks above, type 4 sprites with info[2] equal to 7 get the
            // gone state on action 1, even without an event id.
            if(actorType==4){ if(actorAction==1){ if(GameScreen.sprites[a].info[2]==7)
            {GameScreen.setState(GameScreen.sprites[a],Scene.stateGone[GameScreen.sprites[a].info[0]], GameScreen.sprites[a].info[0]);
            GameScreen.sprites[a].entering=true;
            }}}
          
        }
          }
        
        else
        {
             switch (actorAction) {

                                    case 1:
                                  GameScreen.setState(GameScreen.sprites[0], 24, 0);
                                    break;
                                    }
        }
          
            break;
        
        
         case 30:   // put the actors bound to the given id into state 2
     // Matching sprites past the player and enemy slots get removalState 2 and are hidden, but
     // unlike type 3 they keep their eventId.
     for(int a=GameScreen.playerCount+GameScreen.enemyCount;a<GameScreen.sprites.length;a++)
    {if(GameScreen.sprites[a].eventId == Integer.parseInt(code))
            {GameScreen.sprites[a].removalState=2;
             GameScreen.sprites[a].visible=false;
            }
            }
     break;
     
          
         case 98:
            String newLayer = null;
   // split into layers first
    int index = 1;
    // Fields split by '|' are walked from index 1 until one is null or empty; each is split by '^'
    // into layer, state, x and y offsets and backlight.
    newLayer = ParsedRecord.getFieldWithSep(cmd.argument, index++, '|');
    while(newLayer != null && newLayer.equals("") == false) {
        int layer = ParsedRecord.parseSuffixInt(ParsedRecord.getFieldWithSep(newLayer, 1, '^'));
        int state = ParsedRecord.getIntFieldWithSep(newLayer, 2, '^');
        int offsetx = ParsedRecord.getIntFieldWithSep(newLayer, 3, '^');
        int offsety = ParsedRecord.getIntFieldWithSep(newLayer, 4, '^');
        int backlight = ParsedRecord.getIntFieldWithSep(newLayer, 5, '^');
       
        newLayer = ParsedRecord.getFieldWithSep(cmd.argument, index++, '|');
    }
   
       
         break;
     
      }

      // advance to the next queued command; clear the queue once all have run
      queueIndex++;
      if(queueIndex >= queue.size()) {
         clearQueue();
      }
   }


   /**
    * Returns false for an unknown id or one already run. Status is set before links are followed,
    * so a type 99 record that links back to itself or an ancestor stops instead of recursing
    * forever.
    */
   public static final boolean enqueue(int id) {
      ParsedRecord cmd = findCommand(id);
      if(cmd == null) {
         return false;
      }
      else if(cmd.status == 100) {
         return false;
      }
      // mark this command as executed
     cmd.status = 100;
      if(cmd.type == 99) {
         // linked command: queue every command listed in its fields
         int linkedId = 0;
         int    next        = 1;

         // Field ids are read from 1 until getIntField returns -2; ids with no record are skipped,
         // and nested type 99 ids are expanded recursively.
         while((linkedId = ParsedRecord.getIntField(cmd.argument, next++)) != -2) {
            final ParsedRecord tmp = findCommand(linkedId);
            if(tmp != null) {
               if(tmp.type == 99) {
                  enqueue(tmp.id);
               }
               else {
                  // Linked plain records are not marked as run, so several links can queue the
                  // same one more than once.
                  queue.addElement(tmp);
               }
            }
         }
      }
      else {
         queue.addElement(cmd);
      }
      // Entries are appended to any already queued, and restarting at 0 means a call while
      // commands are pending replays the queue from its first entry.
      queueIndex = 0;
      return true;
   }
}
