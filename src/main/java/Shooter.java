/*
 * Animates one short-lived effect: fire or fireSprite set it up, update moves it and counts its
 * frames down, and draw paints it offset by the stage's scroll (dx, dy) with the stage's banner
 * and digit images or the Painter's sprite images. A slot returns to idle, active 0, when its
 * frames run out, so the stage can reuse it.
 */
import javax.microedition.lcdui.Graphics;

// 特效: one effect slot of a stage: a rising score, the level-up banner, or a one-shot sprite
// animation.
public final class Shooter {
	public int active; // 0 idle, 1 level-up banner, 2 score, 3 sprite animation
	private int value;
	private int x;
	private int y;
	private int frames; // frames left
	private int def;
	private Painter painter;
	private StageScreen stage;

	public Shooter(Painter p, StageScreen s) {
		painter = p;
		stage = s;
	}

	// type 2 shows the number value, type 1 the level-up banner (and value when above 0), rising
	// from (x, y) for frames frames.
	public final void fire(int value, int x, int y, int type, int frames) {
		this.value = value;
		this.x = x;
		this.y = y;
		this.frames = frames;
		active = type;
	}

	// Plays animation anim of sprite definition def once at (x, y).
	public final void fireSprite(short def, int anim, int x, int y) {
		this.def = def;
		this.x = x;
		this.y = y;
		frames = Painter.animLength[anim];
		active = 3;
	}

	public final void update() {
		if (active != 3) {
			// Scores and banners rise 2 pixels a frame; sprite animations stay in place.
			y -= 2;
		}
		// Example: frames 20 keeps the effect for 20 updates, 40 pixels of rise.
		if (--frames <= 0) {
			active = 0;
		}
	}

	public final void draw(Graphics g, int dx, int dy) {
		if (active == 3) {
			painter.draw(g, def, x - dx, y - dy);
			return;
		}
		if (active == 1) {
			Painter.clipWithin(g, x - dx - stage.levelUpImage.getWidth() / 2, y - dy - stage.levelUpImage.getHeight(),
					stage.levelUpImage.getWidth(), stage.levelUpImage.getHeight());
			g.drawImage(stage.levelUpImage, x - dx, y - dy, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (active == 2 || value > 0) {
			// digitFont holds 10×12 digits; the number is centred on x below y.
			StageScreen.drawDigits(g, stage.digitFont, x - dx + String.valueOf(value).length() * 5, y - dy, value, 10, 12, true);
		}
	}
}
