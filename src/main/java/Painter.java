/*
 * Holds a stage's sprite images and the one clip rectangle that the whole program draws inside.
 * clipBounds is static and shared, so setBounds changes the limits for every later clipWithin,
 * which Sprite, Shooter, RandomUtil.drawPanel and TextPanel.draw all go through. setup fills the
 * images over the loading steps, draw places them bottom-centred, and the two tables give Sprite
 * and Shooter their frame counts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 绘制器: static clip helpers around clipBounds, and, as an instance, a stage's sprite bank (one
// image per sprite definition id) with the animation table its sprites and effects play.
public final class Painter {
	/**
	 * Starts as the whole 240x320 screen.
	 */
	public static int[] clipBounds = { 0, 0, 240, 320 };

	// By animation id: how many frames the animation lasts, and the animation that follows its end
	// (the same id loops; 0 frees the sprite's slot). The original animation data is missing: this
	// table is a stand-in with the lengths and endings the games' code waits for.
	public static final byte[] animLength = { 1, 4, 8, 6, 4, 4, 4, 4, 6, 10, 4, 4, 8, 4, 4, 4, 4, 6, 4, 4, 6, 6 };
	public static final byte[] animNext = { 0, 0, 2, 2, 4, 5, 6, 7, 2, 2, 10, 11, 2, 13, 14, 15, 16, 0, 2, 2, 6, 2 };

	// Sprite images by definition id 0..62; setup fills those the stage lists.
	public Image[] images = new Image[63];

	public static void setBounds(int x, int y, int w, int h) {
		clipBounds[0] = x;
		clipBounds[1] = y;
		clipBounds[2] = w;
		clipBounds[3] = h;
	}

	public static void clipWithin(Graphics g, int x, int y, int w, int h) {
		clipWithin(g, x, y, w, h, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
	}

	// Clips g to the part of (x, y, w, h) inside (bx, by, bw, bh); nothing when they do not meet.
	public static void clipWithin(Graphics g, int x, int y, int w, int h, int bx, int by, int bw, int bh) {
		int left = Math.max(x, bx);
		int top = Math.max(y, by);
		// Example: x 230 and w 20 inside bounds 0..240 give left 230 and width 10; Math.max(0,
		// ...) turns rectangles that miss each other into an empty clip.
		g.setClip(left, top, Math.max(0, Math.min(x + w, bx + bw) - left), Math.max(0, Math.min(y + h, by + bh) - top));
	}

	// Called once per loading step 3..16; each step loads its share of the count definitions in
	// spriteIds, so all are loaded after step 16.
	public final void setup(int count, short[] spriteIds, int step) {
		// Integer division makes the ranges meet with no gap or overlap, and step 16 ends at
		// count; with count 28, step 3 loads entries 0 and 1 and step 16 loads entries 26 and 27.
		for (int n = (step - 3) * count / 14; n < (step - 2) * count / 14; n++) {
			images[spriteIds[n]] = GameCanvas.resourceLoader.loadImage("spr" + spriteIds[n]);
		}
	}

	// Draws definition def's image with its bottom centre at (x, y), clipped within clipBounds.
	public final void draw(Graphics g, int def, int x, int y) {
		Image img = images[def];
		clipWithin(g, x - img.getWidth() / 2, y - img.getHeight(), img.getWidth(), img.getHeight());
		g.drawImage(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
