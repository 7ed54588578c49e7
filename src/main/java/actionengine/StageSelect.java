/*
 * Challenge-mode stage chooser that shows two of five stages at a time, with a highlight behind
 * the selected one, a lock icon on locked stages, arrows toward further stages and the stage name.
 * Like the menu, render also reads keys. Left and right move selectedSlot within the pair before
 * shifting firstVisibleStage. Confirming an unlocked stage sets selectedMap and challengeMode and
 * switches to scene 11, and soft right resets the position and goes to scene 2. The selection
 * fields are static, so the position persists across instances until soft right resets it.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.viewport.RenderUtil;

public final class StageSelect implements Scene {
    /**
     * One flag per stage, indexed like stageNames; only stage 0 starts unlocked.
     */
    public static boolean[] unlocked;

    private String[] stageNames = new String[]
                                  {"Rừng làng quên", "Hang Hỏa Viêm",
                                   "Bầu trời Mạc Bắc", "Thành phố  bị cô lập",
                                   "Di tích thành cổ"
    };

    /**
     * Map path of the confirmed stage, written just before switching to scene 11.
     */
    public static String selectedMap = null;

    Image[] images;

    // index of the first of the two visible stages
    public static int firstVisibleStage = 0;

    // selected slot among the two visible stages
    public static int selectedSlot = 0;
    
    static {
    	unlocked = new boolean[] {true, false, false, false, false};
    }

    public StageSelect() {
        // Requests four loading steps, and loadPart fills one image per GameCanvas2.loadingStep 0
        // to 3; render reads all four.
        GameCanvas2.startLoading(4);
        images = new Image[4];
    }

    public final void onExit() {

        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public final void onHide() {
    }

    public final void loadPart() {

        switch (GameCanvas2.loadingStep) {
            case 0:
                images[0] = RenderUtil.loadImage("/res/bossicon.png");
                break;
            case 1:
                images[1] = RenderUtil.loadImage("/res/gogo.png");
                break;
            case 2:
                images[2] = RenderUtil.loadImage("/res/tiao.png");
                break;
            case 3:
            	images[3] = RenderUtil.loadImage("/res/key.png");
            	break;
            default:
        }

    }

    /**
     * True when play starts from this screen; MainMenu sets it false for its own start paths.
     */
    public static boolean challengeMode;

    public final void update() {
    }

    public final void render(Graphics g) {

        // images[0] is a grid of five columns, one per stage, and two rows: row 0 draws the
        // selected stage and row 1 the others. w and h are one cell.
        int w = images[0].getWidth() / 5;
        int h = images[0].getHeight() / 2;
        int iw = images[1].getWidth();

        // The left arrow sits at x, and slot i starts at x + iw/2 + iw + i*(w+iw), leaving one
        // arrow width between the two cells.
        int x = GameCanvas2.screenWidth / 2 - w - iw * 2;
        int y = GameCanvas2.screenHeight / 2;

        g.setColor(0xfff100);
        // Highlight drawn first, 2 pixels larger than the cell on each side, so the cell covers
        // its middle.
        g.fillRect(x + iw / 2 + iw + selectedSlot * (w + iw) - 2, y - 2 - h / 2, images[0].getWidth() / 5 + 4, h + 4);

        for (int i = 0; i < 2; i++) {
        	RenderUtil.drawRegion(images[0], (i + firstVisibleStage) * w, selectedSlot == i ? 0 : h, images[0].getWidth() / 5, h, 0, x + iw / 2 + iw + i * (w + iw), y, Graphics.LEFT | Graphics.VCENTER, g);
        	if(!unlocked[firstVisibleStage + i]) {
        		g.drawImage(images[3], x + iw / 2 + iw + i * (w + iw) + w/2, y, Graphics.HCENTER | Graphics.VCENTER);
		}
        }

        // The right arrow is hidden on stage 4 and the left arrow on stage 0.
        if (selectedSlot + firstVisibleStage != 4) {
            g.drawImage(images[1], GameCanvas2.screenWidth / 2 + w + iw, y,
                        Graphics.VCENTER | Graphics.LEFT);
        }

        if (selectedSlot + firstVisibleStage != 0) {
            RenderUtil.drawRegion(images[1], 0, 0, images[1].getWidth(),
                                  images[1].getHeight(), 2, x, y,
                                  Graphics.VCENTER | Graphics.LEFT, g);
        }

        g.drawImage(images[2], 0, y - iw - h / 2, 0);
        g.drawImage(images[2], 0, y + iw + h / 2, 0);

        g.setColor(0xffffff);
        g.drawString(stageNames[firstVisibleStage + selectedSlot], GameCanvas2.screenWidth / 2,
                     y - iw - h / 2 - Scene.edgeMargin,
                     Graphics.HCENTER | Graphics.BOTTOM);

        if(unlocked[firstVisibleStage + selectedSlot]) {
        	g.drawString("Vào", GameCanvas2.screenWidth/2, y + iw + h/2 + Scene.edgeMargin, Graphics.TOP|Graphics.HCENTER);
        } else {
        	g.drawString("Chưa mở", GameCanvas2.screenWidth/2, y + iw + h/2 + Scene.edgeMargin, Graphics.TOP|Graphics.HCENTER);
        }

        g.drawString("Xác định", 0, GameCanvas2.screenHeight,
                     Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Quay về", GameCanvas2.screenWidth,
                     GameCanvas2.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        if (GameCanvas2.isRightPressed()) {

            // Right first moves to slot 1, then scrolls until the pair shows stages 3 and 4; for
            // example, first 2 with slot 1 becomes first 3, selecting stage 4, and a further right
            // does nothing.
            if (selectedSlot < 1) {
                selectedSlot++;
            } else if (firstVisibleStage < 3) {
                firstVisibleStage++;
            }

            GameCanvas2.clearKey();
            return;
        } else if (GameCanvas2.isLeftPressed()) {

            if (selectedSlot > 0) {
                selectedSlot--;
            } else if (firstVisibleStage > 0) {
                firstVisibleStage--;
            }

            GameCanvas2.clearKey();
            return;
        } else if (GameCanvas2.isFirePressed() || GameCanvas2.isSoftLeftPressed()) {
        	// Locked stages only clear the key. The map number is the stage index plus one; for
        	// example, stage 2 gives "jjmap/jj3".
        	if(unlocked[firstVisibleStage + selectedSlot]) {
				selectedMap = "jjmap/jj" + (firstVisibleStage + selectedSlot + 1);
				challengeMode = true;
				GameCanvas2.instance.setScene(11);
        	}
        	GameCanvas2.clearKey();
        } else if (GameCanvas2.isSoftRightPressed()) {
              // Resets the position so the next visit starts at stage 0.
              firstVisibleStage = 0;
              selectedSlot = 0;
              GameCanvas2.instance.setScene(2);
        }
    }

    public final void onShow() {
    }
}
