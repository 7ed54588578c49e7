/*
 * Main menu scene whose render pass both draws the screen and reads keys. While
 * ImageSequence.finished is true, paintMenu shows a music on/off prompt. After that it shows a
 * main menu strip, and the chosen entry becomes menuState, which sends later frames to a submenu,
 * the help or credits pagers, game start, quit or a platform request. Each handled key is cleared
 * with GameCanvas2.clearKey and the frame then ends. Scene changes go through
 * GameCanvas2.instance.setScene. Images are loaded in the constructor and the strip images are
 * dropped in onExit.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.viewport.RenderUtil;

public final class MainMenu implements Scene {
    /**
     * Pager over creditsText, built on the first paintCredits frame and kept afterwards.
     */
    TextPager creditsView;

    Image background;

    /**
     * Wrapped by helpView and shown while menuState is 3.
     */
    static String helpText = "Mô hình trò chơi: \n Trò chơi phân thành hai loại ,theo câu chuyện và theo cách chiến đấu \n\n phím trong trò chơi: \n ấn phím 2,8,4,6 để điều khiển hướng đi của nhân vật. ấn phím ở giữa và phím số 5 để tấn công, ấn phím tấn công liên tiếp sẽ tăng hiệu quả tấn công, ấn phím phương hướng hai lần nhân vật chính sẽ chạy nhanh hơn,trong lúc chạy sử dụng phím tấn công để tăng hiệu quả tấn công, ấn phím 3,*,#,0 để sử dụng những kỹ năng đặc biệt, trong trò chơi ấn phím bên trái để quay trở về menu,ấn phím bên phải để xuất hiện thuộc tính và trang bị của nhân vật, trong trang bị của nhân vật sẽ bao gồm các đạo cụ hồi phục máu trong đấy, vừa có thể mua vừa có thể sử dụng.";

    TextPager helpView;

    Image[] menuImages;

    static String creditsText = "Nhà cung cấp game Example Games\nSố 1 Đường Mẫu - Quận Mẫu - Thành phố Mẫu\nTel : 0000000001\nFax : 0000000002\nHotline : 0000000003\n";

    /**
     * Set true when the start entry (state 2) is chosen; it is static, so it outlives this scene
     * instance.
     */
    static boolean started = false;

    /**
     * Nudge applied to both arrows in opposite directions, alternating between 2 and 0 so they
     * bob.
     */
    int arrowOffset;

    public MainMenu() {
        this.arrowOffset = 2;
        this.menuState = 0;

        // Loads images right away, so a new MainMenu can draw on its first render.
        loadPart();
    }

    public final void onExit() {

        // Only the strip images are dropped; background stays, and loadPart reloads it only when
        // null.
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
        }
    }

    final void paintMenu(Graphics g) {
        // First screen: ask whether music should be played
        if (ImageSequence.finished == true) {
            g.drawImage(background, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("Mở nhạc", GameCanvas2.screenWidth/2, GameCanvas2.screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            g.drawString("Có", 12, GameCanvas2.screenHeight - 14, Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("Không", GameCanvas2.screenWidth - 12, GameCanvas2.screenHeight - 14, Graphics.RIGHT|Graphics.BOTTOM);
            
            // Soft right stops player 0 and soft left starts it; both clear ImageSequence.finished
            // so later frames fall through to the menu.
            if(GameCanvas2.isSoftRightPressed()) {
        		SoundPlayer.stopPlayer(0);
        		ImageSequence.finished = false;
        		GameCanvas2.clearKey();
        		return;
        	} else if(GameCanvas2.isSoftLeftPressed()) {
        		SoundPlayer.startPlayer(0);
        		ImageSequence.finished = false;
        		GameCanvas2.clearKey();
        		return;
        	}

            return;
        }

        // Flips on each frame whose tickCount mod 4 is 3; for example, ticks 3 and 7 flip the
        // offset and ticks 4 to 6 keep it.
        if (MIDlet1.tickCount % 4L > 2L) {
            if (arrowOffset == 2) {
                arrowOffset = 0;
            } else if (arrowOffset == 0) {
                arrowOffset = 2;
            }
        }

        g.drawImage(menuImages[0], 0, 0, 0);

        // Left arrow sits at a tenth of the width, shifted left by arrowOffset; the right one sits
        // at nine tenths, uses transform 2 and is shifted right by the same amount.
        RenderUtil.drawRegion(menuImages[2], 0, 0, menuImages[2].getWidth(),
                menuImages[2].getHeight(), 0, GameCanvas2.screenWidth / 10 -
                arrowOffset, GameCanvas2.screenHeight -
                Scene.edgeMargin, Graphics.VCENTER | Graphics.HCENTER,
                g);
        RenderUtil.drawRegion(menuImages[2], 0, 0, menuImages[2].getWidth(),
                menuImages[2].getHeight(), 2, GameCanvas2.screenWidth * 9 / 10 +
                arrowOffset, GameCanvas2.screenHeight -
                Scene.edgeMargin, Graphics.VCENTER | Graphics.HCENTER,
                g);

        switch (menuState) {
            case 0:
                // menuImages[1] holds six equal rows, one per entry, and cursor picks the row; for
                // example, cursor 2 on a 120-pixel strip draws y 40 to 60.
                RenderUtil.drawRegion(menuImages[1], 0, cursor *
                        menuImages[1].getHeight() / 6, menuImages[1].getWidth(),
                        menuImages[1].getHeight() / 6, 0,
                        GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight -
                        Scene.edgeMargin, Graphics.VCENTER | Graphics.HCENTER,
                        g);

                if (GameCanvas2.isLeftPressed()) {

                    // Wraps around: left from 0 goes to 5, and right from 5 goes to 0.
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 5;
                    }
                    GameCanvas2.clearKey();
                    return;
                } else if (GameCanvas2.isRightPressed()) {

                    if (cursor < 5) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                    GameCanvas2.clearKey();
                    return;
                } else if (GameCanvas2.isFirePressed()) {
                    GameCanvas2.counter++;
                    // Entries map to the state one higher: 0 opens the submenu (state 1, handled
                    // by default), 1 starts, 2 opens help, 3 opens credits, 4 quits and 5 makes
                    // the platform request; cursor restarts at 0 for the next screen.
                    menuState = cursor + 1;
                    cursor = 0;
                    GameCanvas2.clearKey();
                    return;
                }

                break;

            case 2:
                started = true;
                StageSelect.challengeMode = false;
                GameCanvas2.instance.setScene(11);
                return;

            case 3:
                paintHelp(g, background);
                return;
            case 4:
                paintCredits(g, background);
                return;

            case 5:

                MIDlet1.quit();
                return;

            case 6:

                // Reset before the request so the next frame is back on the main menu whether or
                // not it succeeds; any exception is ignored.
                menuState = 0;
                try {
                    MIDlet1.instance.platformRequest("http://m.portal.example");
                } catch (Exception e) {
                }

                return;

            default:
                // Handles state 1 with a three-row strip from menuImages[3], sliced into thirds
                // the same way as the main strip.
                RenderUtil.drawRegion(menuImages[3], 0, cursor *
                        menuImages[3].getHeight() / 3, menuImages[3].getWidth(),
                        menuImages[3].getHeight() / 3, 0,
                        GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight -
                        Scene.edgeMargin, Graphics.VCENTER | Graphics.HCENTER,
                        g);

                if (GameCanvas2.isLeftPressed()) {

                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 2;
                    }
                    GameCanvas2.clearKey();
                    return;
                } else if (GameCanvas2.isRightPressed()) {

                    if (cursor < 2) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                    GameCanvas2.clearKey();
                    return;
                } else if (GameCanvas2.isFirePressed()) {

                    // Row 0 starts non-challenge play at scene 11, row 1 switches to scene 13, and
                    // row 2 returns to the main menu.
                    switch (cursor) {
                        case 0:

                            StageSelect.challengeMode = false;
                            GameCanvas2.instance.setScene(11);
                            break;

                        case 1:

                            GameCanvas2.instance.setScene(13);
                            break;
                        case 2:
                            menuState = 0;
                            break;
                    }

                    cursor = 0;
                    GameCanvas2.clearKey();
                    return;
                }

                // Soft right also backs out of the submenu to the main menu.
                if (GameCanvas2.isSoftRightPressed()) {

                    menuState = 0;

                    cursor = 0;
                    GameCanvas2.clearKey();
                }
                break;
        }
    }

    /**
     * The first call only builds the pager and returns, so help appears from the next frame; the
     * background parameter shadows the field of the same name.
     */
    final void paintHelp(Graphics g, Image background) {
        if (helpView == null) {
            helpView = new TextPager(Scene.sideMargin,
                    Scene.edgeMargin, GameCanvas2.screenWidth -
                    (Scene.sideMargin * 2),
                    GameCanvas2.screenHeight - (Scene.edgeMargin * 3),
                    0xffffff, 0xffffff, Scene.font, helpText,
                    true, 0);

            return;
        }

        // Without a background image the screen is filled black instead.
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas2.screenWidth,
                    GameCanvas2.screenHeight);
        }

        helpView.draw(g);
        g.setColor(0xffffff);
        g.drawString("Quay về", GameCanvas2.screenWidth - 12,
                GameCanvas2.screenHeight - 14, Graphics.RIGHT | Graphics.BOTTOM);
        if (GameCanvas2.isDownPressed()) {

            // Keeps firstLine at most lines.length - visibleLines; for example, 20 lines with 8
            // visible stop at firstLine 12. Up and down are not cleared here.
            if (helpView.firstLine < helpView.lines.length -
                    helpView.visibleLines) {
                helpView.firstLine++;
            }

            return;
        } else if (GameCanvas2.isUpPressed()) {

            if (helpView.firstLine > 0) {
                helpView.firstLine--;
            }

            return;
        } else if (GameCanvas2.isSoftRightPressed()) {

            // Leaving resets the scroll so the next visit starts at the top; the pager itself is
            // kept.
            menuState = 0;
            GameCanvas2.clearKey();

            helpView.firstLine = 0;
        }
    }

    /**
     * Mirrors paintHelp for the credits pager, including the build-only first frame.
     */
    final void paintCredits(Graphics g, Image background) {
        if (creditsView == null) {
            creditsView = new TextPager(Scene.sideMargin,
                    Scene.edgeMargin, GameCanvas2.screenWidth -
                    (Scene.sideMargin * 2),
                    GameCanvas2.screenHeight - (Scene.edgeMargin * 3),
                    0xffffff, 0xffffff, Scene.font, creditsText,
                    true, 0);
            return;
        }

        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }

        creditsView.draw(g);
        g.setColor(0xffffff);
        g.drawString("Quay về", GameCanvas2.screenWidth - 12,
                GameCanvas2.screenHeight - 14, Graphics.RIGHT | Graphics.BOTTOM);

        if (GameCanvas2.isDownPressed()) {

            // Same scroll bound as help: firstLine never exceeds lines.length - visibleLines.
            if (creditsView.firstLine < creditsView.lines.length -
                    creditsView.visibleLines) {
                creditsView.firstLine++;
            }

            return;
        } else if (GameCanvas2.isUpPressed()) {

            if (creditsView.firstLine > 0) {
                creditsView.firstLine--;
            }

            return;
        } else if (GameCanvas2.isSoftRightPressed()) {

            menuState = 0;
            GameCanvas2.clearKey();

            creditsView.firstLine = 0;
        }
    }

    public final void onHide() {
    }

    public final void loadPart() {
        // Loads menu0 to menu3 into indices 0 to 3; only index 0, the full-screen backdrop, is
        // scaled to the screen, while the strips keep their native size.
        menuImages = new Image[4];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = RenderUtil.loadImage("/res/menu/menu" + i + ".png");
            if (i == 0) {
                menuImages[0] = ImageScaler.scaleImage(menuImages[0], GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            }
        }
        // Loaded and scaled once; because onExit leaves it set, it survives later loadPart calls.
        if(background == null) {
        	background = RenderUtil.loadImage("/res/menu/menubg.png");
        	background = ImageScaler.scaleImage(background, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }
    }

    public final void update() {
    }

    public final void render(Graphics g) {
        // All drawing and key handling happen here; update does nothing.
        paintMenu(g);
    }

    public final void onShow() {
    }

    /**
     * Row within the current strip: 0 to 5 on the main menu and 0 to 2 in the submenu.
     */
    int cursor = 0;

    // 0 is the main menu; otherwise the chosen main menu entry plus one
    int menuState;
}
