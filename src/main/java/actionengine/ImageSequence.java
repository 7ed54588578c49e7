/*
 * Plays a slideshow scene: each image path is shown, centred on a white fill, for framesPerImage
 * render calls. After the last image the scene sets the static finished flag and switches
 * GameCanvas2 to scene 2. Each image is loaded from "/res/" on every render call, and its array
 * slot is cleared once the sequence moves on to the next image.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.viewport.RenderUtil;

public final class ImageSequence implements Scene {
	private Image[] images;

	private String[] imagePaths;

	private int framesPerImage = 10;

	private int frameIndex = 0;

	/**
	 * Static and never reset in this class, so it stays true after the first sequence ends.
	 */
	static boolean finished = false;

	/**
	 * 图片序列动画构造器
	 * @param imagePaths 图片路径数组，每一张图片均为一帧
	 * @param framesPerImage 每一张图片的动画时间
	 */
	public ImageSequence(String[] imagePaths, int framesPerImage) {
		images = new Image[imagePaths.length];
		this.imagePaths = imagePaths;
		this.framesPerImage = framesPerImage;
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void loadPart() {
		// Restarts the sequence from the first frame.
		frameIndex = 0;
	}

	public final void update() {
	}

	public final void render(Graphics g) {
		// All four entries are white, so the colour cycling by image index always fills with
		// white.
		final int[] bgColors = new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
		if (frameIndex < images.length * framesPerImage) {
			g.setColor(bgColors[frameIndex / framesPerImage % bgColors.length]);
			g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			// The image is reloaded on every call, not only once per image.
			images[frameIndex / framesPerImage] = RenderUtil
					.loadImage("/res/" + imagePaths[frameIndex
							/ framesPerImage]);
			g.drawImage(images[frameIndex / framesPerImage], GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			final int index = frameIndex / framesPerImage;
			++frameIndex;
			// Example with framesPerImage 10: when frameIndex goes from 9 to 10, the index rises
			// from 0 to 1, so images[0] is cleared.
			if (frameIndex / framesPerImage > index) {
				images[frameIndex / framesPerImage - 1] = null;
			}
		} else {
			// Reached after images.length * framesPerImage render calls.
			finished = true;
			GameCanvas2.instance.setScene(2);
		}
	}

	public final void onExit() {
	}
}
