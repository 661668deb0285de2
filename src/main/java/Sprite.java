/*
 * Keeps one moving, animated object of a stage: the game code sets its fields, update steps its
 * animation through Painter's animLength and animNext tables, and draw and getBounds use the image
 * of its definition. attach must come before draw or getBounds, since both read the Painter's
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵: one sprite slot of a stage. x is its centre and y its bottom; it is drawn with its
// definition's image from the Painter and plays the animations of Painter's table.
public final class Sprite {
	public int state; // 0 free slot, 1 ending (still drawn and stepped), 2 active
	public int value; // sprite definition id (a spriteIds entry)
	public int anim; // current animation id
	public int mode; // motion kind of advanceObjects: 0 none, 1..5 to the target, 6 up, 7 right, 8 down, 9 left, 10 fall
	public int speed; // pixels per frame
	public int kind; // per-game label: digit, item type, number, chain countdown
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public byte slot; // spawnBall's group argument; no game reads it
	public byte delay; // spawnBall's timer argument; no game reads it
	private int time; // frames played of the current animation
	private Painter painter;

	public Sprite(short def, StageScreen s) {
		value = def;
	}

	public final void attach(Painter p) {
		painter = p;
	}

	// Last step of spawnBall: plays the animation it set from the start.
	public final void init() {
		time = 0;
	}

	public final void setAnim(int n) {
		anim = n;
		time = 0;
	}

	// Advances the animation; at its end the next one starts, or the slot is freed.
	public final void update() {
		// Example: animation 2 lasts 8 frames and its next is 2, so it loops; animation 17 lasts 6
		// and its next is 0, so the slot is freed after 6 updates.
		if (++time >= Painter.animLength[anim]) {
			if (Painter.animNext[anim] == 0) {
				state = 0;
			} else {
				setAnim(Painter.animNext[anim]);
			}
		}
	}

	public final void draw(Graphics g, int dx, int dy) {
		painter.draw(g, value, x - dx, y - dy);
	}

	// The collision box {left, top, w, h}: percent of the image size, centred on the image.
	public final int[] getBounds(int percent) {
		Image img = painter.images[value];
		int w = img.getWidth() * percent / 100;
		int h = img.getHeight() * percent / 100;
		// Example: at 80 percent a 40x50 image gives a 32x40 box from y - 45 to y - 5, centred in
		// the image's span y - 50..y.
		return new int[] { x - w / 2, y - (img.getHeight() + h) / 2, w, h };
	}
}
