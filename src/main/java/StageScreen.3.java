import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen where the play actually takes place.
 */
public final class StageScreen
{
	/** game - Parent class for all screens.*/
	public GameCanvas game;
	/** last key pressed. */
	public int lastKey;
	public int level;
	/** when set, the score carries over from the saved score */
	public boolean resumed = false;
	/** difficulty for each stage, lower is harder */
	public int difficulty = 5;
	/** digit font for the bomb counter */
	public Image digitFont;
	public Image bgImage;
	/** digit font drawn over the stage two sprites */
	public Image digitFont2;
	public Image backImage;
	public Image a1FontImage;
	public Image frameImage;
	/** Stage fade phase (0=no fade, != fade in/out).*/
	public byte phase = 0;
	/** current stage index */
	public static int levelIndex = 0;
	/** 0 -> normal stage */
	public static int bonusLevel = 0;
	/** main sprites */
	public Sprite[] sprites;
	/** effect items array*/
	public Effect[] effects;
	/** number of effects in this stage */
	public byte effectCount = 0;
	/** number of sprites in this stage */
	public byte spriteCount = 0;
	public short[] offsets;
	/** Sprite data images */
	public Image[] images;
	/** general purpose counters, flags and values array*/
	public int[] state;
	/** matrices containing rectangles info */
	public int[][] rects;
	/** score kept from the last finished stage */
	public int savedScore = 0;

//=======================// begin stage one //===================================//	
//  for stage 1 =================================================================//
	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
private void paintStageOne ( Graphics g)
{
	g.drawImage( images[0],0 ,320,
			Graphics.LEFT | Graphics.BOTTOM);
	
	// Draws the overlay only on frames 0-2 of every 6, so it flickers at half duty.
	if( GameCanvas.frameCounter%6/3 == 0) g.drawImage( images[2],0 ,320,
			Graphics.LEFT | Graphics.BOTTOM);

	// gems and gouls
	for (int i = 0; i < spriteCount; i++)
	{
		if (sprites[i].status != 0) 
			sprites[i].draw( g, 0, 0);
	}
	
	// Shows state[3] / 40 only while it fits in one digit, i.e. state[3] below 400.
	if ( state[3] / 40 < 10) drawDigits(g, digitFont, sprites[0].x+5, sprites[0].y -60, state[3] / 40,10,12,false);
	
	if ( state[4] > 20 )
	{
		// images[1] is a strip of 62-px frames, and the 62x60 clip above the player shows one of
		// them. frameCounter % 3 cycles frames 0-2 every frame.
		g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
		g.drawImage(images[1],sprites[0].x - ((GameCanvas.frameCounter%3)*62) - 31,
				sprites[0].y - 60 ,0);
	}else if(state[4] > 2)
	{
		// Below 21 the effect is only drawn on 2 of every 4 frames. frameCounter % 12 / 4 steps
		// frames 0-2 once every 4 frames.
		if ( GameCanvas.frameCounter%4/2 == 0)
		{
			g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
			g.drawImage(images[1],sprites[0].x - ((GameCanvas.frameCounter%12/4)*62) - 31,
					sprites[0].y - 60 ,0);
		}
	}else if(state[4] > 0)
	{
		g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
		// With state[4] at 2 or 1 this picks strip frames 3 and 4.
		g.drawImage(images[1],sprites[0].x - ((5-state[4])*62) - 31,
				sprites[0].y - 60 ,0);
	}
		
	for ( int i= 0; i < effectCount ; i++)
	{
		if( effects[i].active != 0) effects[i].draw( g, 0, 0);
	}
	
	// draws game info
	if ( GameCanvas.frameCounter%2 == 0 )
		drawGauge( g, 0, 0, 240, state[3] / 10, state[2],true);
	else
		drawGauge( g, 0, 0, 240, state[3] / 10, state[2],false);
	
	// The message is only shown while paused in this stage, where lastKey is 48.
	if ( GameCanvas.gameState == -5 && lastKey == 48)
		RandomUtil.drawMessage(g, game.message, 3);
}

	/**
	 * Handles a key press in stage one: moves the player left or right,
	 * or goes back to the menu.
	 *
	 * @param code key code
	 */
private void handleKeyPressOne ( int code )
{
	switch( code )
	{
	case 4:
	case 52:
		// While animation 9 plays, movement keys are ignored and the animation is not overridden.
		if ( sprites[0].anim != 9)
		{
			state[1] = -1;
			if ( sprites[0].anim != 7) sprites[0].setAnim(7);
		}
		break;
		
	case 6:
	case 54:
		if ( sprites[0].anim != 9)
		{
			state[1] = 1;
			if ( sprites[0].anim != 6) sprites[0].setAnim(6);
		}
		break;
		
	case 10:
		// back to the menu on the current stage
		game.menuIndex = 1;
		GameCanvas.gameState = -4;
		break;
	}
}

	/**
	 * Handles a key release in stage one: stops the player.
	 *
	 * @param key key code
	 */
public final void onKeyReleasedOne(int key)
{
	switch( key )
	{
	case 4:
	case 6:
	case 52:
	case 54:
		if ( sprites[0].anim != 9)
		{
			state[1] = 0;
			if ( sprites[0].anim != 2) sprites[0].setAnim(2);
		}
		break;
	}
}

	/**
	 * Initializes the counters and the player for stage one.
	 */
private void initStageOne()
{
	// Every sprite is cleared first so nothing from an earlier stage survives.
	for (int i = 0; i < sprites.length; i++)
		sprites[i].status = 0;
	resetStage();
	
	if ( bonusLevel == 0)
		difficulty = 5;
	else
	{
		difficulty = 3;
		// Bonus runs keep bonusLevel non-zero, which stops the score from being recorded on death.
		bonusLevel = 200;
	}
	
	// Health starts at 1000, which is also the cap applied on every heal.
	state[0] = 1000;
	state[1] = 0;
	if ( resumed )
		state[2] = savedScore;
	else
		state[2] = 0;
	state[4] = 0;
	state[5] = 0;
	state[6] = 125;
	state[7] = 0;
	state[8] = 230;
	
	// player
	spawnBall(0, 0, 2, 2, 170, 315, 0, 1, 0, 0, 60);
}

	/**
	 * Applies logic to change counters and states
	 * checks collisions.
	 */
private void updateStageOne ()
{
	// generate gems and golds
	if (GameCanvas.frameCounter % (7 + (difficulty-1)*3 ) == 0)
	{
		// Up to 5 tries. A ball that overlaps an existing one is removed and retried. The loop
		// stops at the first clean spawn or when spawnBall returns -1.
		for (int i = 0; i< 5; i++)
		{
			short id = (short)(RandomUtil.nextInt(2) + 1);
			int ind;
			// 8 in 100 chance (values 0..7), and only when neither the catch timer nor the laser
			// timer is running.
			if ( RandomUtil.nextInt(100) <= 7 && (state[5] <= 0) && (state[7] <= 0))
			{
				// power-up ball
				int t = RandomUtil.nextInt(100);
				int kind;
				// 60% kind 4, 40% kind 6.
				if ( t < 60 )
					kind = 4;
				else
					kind = 6;
				// Speed is 9 - difficulty / 2: 7 at difficulty 5, 8 at 3.
				ind = spawnBall(-1, id, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30, kind);
			}else{
				ind = spawnBall(-1, id, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30,RandomUtil.nextInt(3)+1);
			}
			if (ind > -1 && findCollidingBall(ind, sprites,null) > -1)
			{
				sprites[ind].status =0;
			}else
				break;
				
		}
	}
	
	// Every 90 frames with a 49% chance. The burst count (6 - difficulty) / 2 is 0 at difficulty
	// 5, 1 at 3 and 2 at 1.
	if ( GameCanvas.frameCounter % (90) == 0 && RandomUtil.nextInt(100)>50 )
	{
		for (int i = 0; i< (6-difficulty)/2; i++)
			for ( int j = 0; j< 5 ; j++)
			{
				final int ind = spawnBall(-1, 1, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30,RandomUtil.nextInt(3)+1);
				if (ind > -1 && findCollidingBall(ind, sprites,null) > -1)
				{
					sprites[ind].status =0;
				}else
					break;
			}
	}
	
	// update gems and gouls
	updateSprites();
	
	//check collisions with floor/ceiling
	if ( advanceObjects(true) > 0 )
	{
		// combo lost
		state[1]=0;
		// Each frame in which advanceObjects reports a hit costs 200 health.
		state[0] -= 200;
	}
	
	//// power-ups ===========================================//
	if ( state[5] > 0 )
	{
		state[5]--;
		for (int i = 0; i < sprites.length; i++)
		{
			// has any gem/gold passed the line?
			if (sprites[i].status > 1 && sprites[i].y < state[6])
			{
				// Status 1 marks the ball as caught, so the status > 1 test counts it only once.
				sprites[i].status = 1;
				sprites[i].setAnim(1);
				fireShooterSprite((short)3,2,sprites[i].x,sprites[i].y);
				switch ( sprites[i].kind)
				{
				case 4:
					// Catching another kind 4 ball restarts the catch timer at 100 frames.
					state[5] = 100;
					break;
					
				case 5:
					state[2] += (6- difficulty)*50;
					fireShooter( (6- difficulty)*50, sprites[i].x, sprites[i].y,2,6);
					break;
					
				case 6:
					state[7] = 200;
					break;
					
				default:
					// Example: combo 12 at difficulty 5 gives 12/6 + 2 + 0 = 4 points.
					state[2] +=  state[1]/6+2+(5-difficulty)*9;
					fireShooter( state[1]/6+2+(5-difficulty)*9, sprites[i].x, sprites[i].y,2,6);
					break;
				}
					
				state[1]++;
				// Heal is difficulty*20 + 20, e.g. 120 at difficulty 5, then clamped to 1000.
				state[0] += difficulty*20 + 20;
				state[3] = 4;
				
				if ( state[0] > 1000 ) state[0] = 1000;
				
				sprites[0].setAnim(8);
			}
		}
	}
	
	if ( state[7] > 0 )
	{
		state[7]--;
		// has any gem/gold collide with this laser?
		for (int i = 0; i < sprites.length; i++)
		{
			if ( sprites[i].status > 1)
			{
				// Laser row at y = state[8]. Converted balls get kind 1, which this test skips, so
				// each ball is hit only once.
				int a[] = {19, state[8], 80,3};
				if ( sprites[i].kind != 1  && RandomUtil.overlap( sprites[i].hitBox(50),a) > 0)
				{
					// has collided
					sprites[i].setAnim(21);
					sprites[i].kind = 1;
				}
			}
		}
	}
	
	if ( state[3] > 0 )
		state[3]--;
	
	// hp cheks if dead
	if ( state[0] <= 0)
	{
		// The score is kept for a resumed run. It is recorded only in a normal stage, and state 88
		// ends the stage.
		savedScore = state[2];
		if( bonusLevel == 0) game.insertRecord(2, state[2]);
		GameCanvas.gameState = 88;
	}else
		state[0] -= 3;
	
	
	// move player
	if ( sprites[0].dir == 1)
	{
		if ( sprites[0].anim == 2 || sprites[0].anim == 6)
		{
			sprites[0].x += 4;
			if ( sprites[0].anim != 6) sprites[0].setAnim(6);
			if ( sprites[0].x > 224)
			{
				sprites[0].dir = -21;
				sprites[0].setAnim(2);
			}
		}
	}else if ( sprites[0].dir == -1)
	{
		if ( sprites[0].anim == 2 || sprites[0].anim == 7)
		{
			sprites[0].x -= 4;
			if ( sprites[0].anim != 7) sprites[0].setAnim(7);
			if ( sprites[0].x < 170)
			{
				sprites[0].dir = 21;
				sprites[0].setAnim(2);
			}
		}
	}else if ( sprites[0].dir > 1)
		sprites[0].dir--;
	else if ( sprites[0].dir < -1)
		sprites[0].dir++;
}
	
//=======================// begin stage two //===================================//	
//  for stage 2 =================================================================//
	
	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
private void paintStageTwo ( Graphics g )
{
	g.drawImage(images[0], 0, 320,Graphics.LEFT | Graphics.BOTTOM);
	if ( GameCanvas.frameCounter%2 == 0) g.drawImage(images[2], 0, 320,Graphics.LEFT | Graphics.BOTTOM);
	
	// flashing fields
	switch ( GameCanvas.frameCounter%3 )
	{
	case 0:
		g.setColor(0xff56b8);
		g.fillRect(rects[0][0], rects[0][1]+1, rects[0][2], rects[0][3]-3);
		g.setColor(0x02e45a);
		g.fillRect(rects[1][0], rects[1][1]+1, rects[1][2], rects[1][3]-3);
		break;
		
	case 1:
		g.setColor(0xff56b8);
		g.fillRect(rects[0][0], rects[0][1]-1, rects[0][2], rects[0][3]+1);
		g.setColor(0xe92799);
		g.fillRect(rects[0][0], rects[0][1]+1, rects[0][2], rects[0][3]-3);
		
		g.setColor(0x02e45a);
		g.fillRect(rects[1][0], rects[1][1]-1, rects[1][2], rects[1][3]+1);
		g.setColor(0x72ffa9);
		g.fillRect(rects[1][0], rects[1][1]+1, rects[1][2], rects[1][3]-3);
		break;
		
	case 2:
		g.setColor(0xffffff);
		g.fillRect(rects[0][0], rects[0][1]-1, rects[0][2], rects[0][3]+1);
		g.fillRect(rects[1][0], rects[1][1]-1, rects[1][2], rects[1][3]+1);
		
		break;
	}
	
	// laser
	if ( state[7] > 0 )
	{
		g.setColor(0xffffff);
		// Height frameCounter % 4 flickers 0-3 px, so on 1 frame in 4 nothing is drawn.
		g.fillRect(26, state[8], 109, GameCanvas.frameCounter%4);
	}
	
	if ( state[5] > 0 )
	{
		// blinks in the last frames
		if ( state[5] < 20 && GameCanvas.frameCounter%2 == 0);
		else{
			g.setClip(rects[0][0], rects[0][1]-8, 114, 25);
			// images[7] holds two 25-px rows, chosen on alternate frames.
			g.drawImage(images[7],rects[0][0], rects[0][1]-8 - ((GameCanvas.frameCounter%2)*25), 0);
			g.setClip(rects[1][0], rects[1][1]-8, 114, 25);
			g.drawImage(images[7],rects[1][0], rects[1][1]-8 - ((GameCanvas.frameCounter%2)*25), 0);
		}
	}
	
	
	// draw player
	Painter.fillArea(0, 0, 240, 320);
	sprites[0].draw(g, 0, 0);
	Painter.fillArea(26, 58, 110, 223);
	
	// draw sprites
	for (int i = 1; i < spriteCount; i++)
	{
		if (sprites[i].status != 0) 
		{
			sprites[i].draw(g, 0, 0);
			
			// The kind digit is hidden on balls the laser has converted (animation 21).
			if ( sprites[i].anim != 21) drawDigits(g, digitFont2, sprites[i].x+4, sprites[i].y-8, sprites[i].kind, 8, 11, true);
			
			switch( sprites[i].kind )
			{
			case 4:
			case 5:
				Painter.fillBox(g,sprites[i].x - 16, sprites[i].y+8, 32, 24);
				// images[6] is a row of 32-px icons. Kind 4 uses icon 1, kind 5 icon 2 and kind 6
				// icon 4.
				g.drawImage(images[6], sprites[i].x - 16 - (32* (sprites[i].kind -3)), sprites[i].y+10, 0);
				break;
				
			case 6:
				
				Painter.fillBox(g,sprites[i].x - 16, sprites[i].y+8, 32, 24);
				g.drawImage(images[6], sprites[i].x - 16 - (32* 4), sprites[i].y+10, 0);
				break;
			}
		}
	}
	
	// draw effects
	for ( int i= 0; i < effectCount ; i++)
		if( effects[i].active != 0) 
			effects[i].draw( g, 0, 0);
	
	// draws combo
	if ( state[1] > 1 )
	{
		if ( state[3] > 0)
		{
			// The banner slides in from 3 px per remaining state[3] step. At 4 it is offset 12 px
			// right and up.
			g.setClip(170+(state[3]*3), 64-(state[3]*3), 59, 18);
			g.drawImage(images[4], 170+(state[3]*3), 46-(state[3]*3), 0);
			// The x grows by 6 per digit of the combo, e.g. combo 12 draws at 208.
			drawDigits(g, images[3], 196 + ((""+state[1]).length()*6) + (state[3]*3), 82-(state[3]*3), state[1],12,15,false);
		}else
		{
			g.setClip(170, 64, 59, 18);
						
			if ( GameCanvas.frameCounter%2 == 0) g.drawImage(images[4], 170, 64, 0);
			else g.drawImage(images[4], 170, 46, 0);
			drawDigits(g, images[3], 196 + ((""+state[1]).length()*6), 82, state[1],12,15,false);
		}
	}
	
	// hp bar 
	if ( GameCanvas.frameCounter%2 == 0 )
		drawGauge( g, 0, 0, 240, state[0] / 10, state[2],true);
	else
		drawGauge( g, 0, 0, 240, state[0] / 10, state[2],false);

	if ( state[4] > 0 )
	{
		// This timer is counted down while painting, so its length follows the paint rate.
		state[4]--;
		g.setClip(0, 0, 240, 320);
		g.drawImage( images[5], 74, 85, 0);
	}
	
	if ( GameCanvas.gameState == -5 && lastKey == 49)
		RandomUtil.drawMessage(g, game.message, 3);
}

	/**
	 * Handles a key press in stage two: a matching digit heals the player,
	 * a wrong one hurts him.
	 *
	 * @param code key code
	 */
private void handleKeyPressTwo ( int code )
{
	switch( code )
	{
	// direction and fire keys are ignored
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 8:
		break;
		
	case 10:
		// back to the menu on the current stage
		game.menuIndex = 1;
		GameCanvas.gameState = -4;
		break;
		
	default:
		// Char codes '0'..'9' become 0..9. A wrong digit is only punished while no catch power-up
		// is active.
		if ( matchKey(code - 48) )
		{
			state[0] += difficulty*20 + 20;
			state[3] = 4;
			if ( state[0] > 1000 ) state[0] = 1000;
			sprites[0].setAnim(8);
		}else if ( state[5] < 1 )
		{
			state[4] = 3;
			state[1] = 0;
			state[0] -= 50;
			sprites[0].setAnim(9);
		}
		break;
	}
}
	
	/**
	 * Applies logic to change counters and states
	 * checks collisions.
	 */
private void updateStageThree()
{
	
	if ( sprites[0].status == 0)
	{
		savedScore = state[2];
		if( bonusLevel == 0) game.insertRecord(3, state[2]);
		GameCanvas.gameState = 88;
	}
	
	// create new bombs
	if ( difficulty <= 2)
	{
		// A bomb every 65 frames at difficulty 2 or below, every 90 at 3-4, none at 5.
		if ( GameCanvas.frameCounter%65 == 0)
		{
			spawnBall(-1, 36, 2, 6,-20,210,7,2,0,0,60);
		}
	}else if ( difficulty <= 4 && GameCanvas.frameCounter%90 == 0)
	{
		spawnBall(-1, 36, 2, 6,-20,210,7,2,0,0,60);
	}
	//check collisions between opponents
	final int[] oppTypes = {36, 43};
	
	// generate new wall
	state[6] -= state[5];
	if( state[6] < 268)
	{
		spawnWave(state[6], state[7], state[11], state[9]);
		state[6] += 280;
	}
	
	
	updateSprites();
	
	// state[8] == 0 means the player is standing on something, and state[10] is the ±4 input step.
	if ( state[8] == 0 && state[10] !=0)
	{
		sprites[0].x += state[10];
		sprites[0].mode = 0;
	}
	
	//check collisions with floor/ceiling
	advanceObjects(true);
	
	//check player state
	if ( sprites[0].mode == 0 )
	{		
		for (int i= 1; i < sprites.length; i++)
		{
			// change look in dash
			if ( sprites[i].status != 0 && sprites[i].typeId == 36 && sprites[i].dir ==1)
				sprites[i].dir = 8;
		}
		
		// Fall speed grows 0, 5, 10, 15, 20 and then stays at 20.
		sprites[0].y += state[0];
		resolveCollisions( 0, oppTypes, state[0]);
			
		if ( state[0] < 20) state[0] += 5;
		
		if ( state[8] != 0)
			sprites[0].x += state[1];
		
		// check player pos
		if ( sprites[0].y > 310 ) 
		{
			sprites[0].mode = 100;
			sprites[0].setAnim(17);
			sprites[0].y =  310;
		}
	}
	
	
	// The jump bar counter runs 0..72 in steps of 4.
	state[4] +=4;
	if (state[4] > 72 )state[4]=0;
	for (int i= 1; i < sprites.length; i++)
	{
		if ( sprites[i].mode == 8  && sprites[i].dir < 20)
			sprites[i].dir += 3;
	}
	if ( sprites[0].anim != 17)
	{
		//check player move in range
		if ( sprites[0].x < 10)
		{
			sprites[0].x = 10;
			sprites[0].mode = 0;
		}
		else if ( sprites[0].x > 230)
		{
			sprites[0].x = 230;
			sprites[0].mode = 0;
			state[1] = 0;
		}
	}
	
	// Difficulty drops (harder) each time the timer passes 1000, which takes about 167 frames at
	// difficulty 5. At difficulty 1 it stays at 1000.
	state[3] += (difficulty+1);
	state[2] += 2;
	// is time?
	if ( state[3] > 1000 )
	{
		if ( difficulty > 1 )
		{
			difficulty--;
			// state[7] caps a run of gaps, state[9] is the percent chance of a brick group and
			// state[11] is the group width, as used by spawnWave.
			switch ( difficulty)
			{
			case 1:
				state[7] = 4;
				state[9] = 10;
				state[11] = 1;
				break;
				
			case 2:
				state[7] = 3;
				state[9] = 25;
				state[11] = 2;
				break;
				
			case 3:
				state[7] = 2;
				state[9] = 10;
				state[11] = 1;
				break;
				
			case 4:
				state[7] = 2;
				state[9] = 30;
				state[11] = 2;
				break;
			}
			state[3] = 0;
			fireShooter( (6- difficulty)*10, sprites[0].x, sprites[0].y-40,1,9);
		}else
		{
			state[3] = 1000;
		}
	}
}

	/**
	 * Initializes the counters, the player and the first wall for stage three.
	 */
private void initStageThree()
{
	for (int i = 0; i < sprites.length; i++)
		sprites[i].status = 0;
	resetStage();
	
	state[0] = 0;
	state[1] = 0;
	if ( resumed )
		state[2] = savedScore;
	else
		state[2] = 0;
	state[3] = 0;
	state[4] = 0;
	state[5] = 2;
	state[6] = 256;
	state[7] = 1;
	state[8] = 1;
	state[9] = 30;
	state[10] = 0;
	state[11] = 2;
	// state[12] and state[13] are the cactus x and its baseline y.
	state[12] = 480;
	state[13] = 253;
	
	if ( bonusLevel == 0)
		difficulty = 5;
	else
	{
		difficulty = 3;
		state[7] = 2;
		state[9] = 10;
		state[11] = 1;
	}
	
	// player
	spawnBall(0, 42, 2, 2, 120, 280, 0, 0, 0, 0, 60);
	// starting floor
	for (int i = 0; i < 9; i++)
		spawnBall(-1, 43, 2, 2, i*28, 300, 9, 2, 0, 0, 0);
}
	
// function to detect collisions between player and 2 enemies (walls)
private void resolveCollisions( int player, int oppTypes[], int depth)
{
	final int oldW = state[8];
	// The player counts as airborne unless a landing below resets this to 0. A depth of 0 or less
	// returns while still airborne.
	state[8] = 1;
	
	// only positive depth
	if ( depth <= 0 ) return;
	
	// highlight player
	if ( sprites[0].anim != 16 &&  oldW == 1)
	{
		sprites[0].setAnim(16);
	}
	
	// detect collisions
	for(int i = 0; i < sprites.length; i++)
	{
		// not me...
		if ( i != player)
		{
			// if sprite of type to colide
			for( int j = 0 ; j < oppTypes.length; j++)
			{
				if ( sprites[i].typeId ==  oppTypes[ j ] && sprites[i].status > 0)
				{
					int playerBox[] = sprites[ player ].hitBox(50);
					int oppBox[] = sprites[ i ].hitBox(50);
					
					if ( RandomUtil.overlap( playerBox, oppBox)>0 )
					{
						// depth change if moving outside of collision zone
						playerBox[1] -= depth;
					
						if ( RandomUtil.overlap( playerBox, oppBox)<=0 )
						{
							// the player lands on top of the opponent
							sprites[player].y = oppBox[1] -1;
							// On landing the player takes over the mode of what it stands on. A
							// bomb (36) sets both directions to 1.
							sprites[player].mode = sprites[i].mode;
							
							// update direction
							if ( sprites[i].typeId ==  36)
							{
								sprites[player].dir = 1;
								sprites[i].dir = 1;
							}else sprites[ player ].dir = sprites[ i ].dir;
							
							state[0] = 0;
							state[8] = 0;
							
							if ( oldW == 1)
								sprites[0].setAnim(2);
						}
					}
				}
			}
		}
	}
}

// generates a wall of bricks with random groups of gaps
private void spawnWave( int X, int stop, int width, int chance)
{
	int c = 0;
	// The first and last columns are always bricks. Inner columns get a group with (chance+1)%
	// odds, or are forced once stop gaps in a row have passed.
	spawnBall(-1, 43,2,2,X,300,9,state[5],0,0,60);
	for (int i = 1; i < 9; i++)
	{
		if ( RandomUtil.nextInt(100) <= chance || (c >= stop))
		{
			c = 0;
			// spawn bricks
			for(int q = 0; q< width && (q+i)< 9; q++)
			{
				spawnBall(-1, 43,2,2,X+(i*28) + (q*28),300,9,state[5],0,0,60);
			}
			// Skips the columns the group already covered. q + i < 9 keeps groups inside the wall.
			i+= width - 1;
		}else c++;
	}
	spawnBall(-1, 43,2,2,X+(252),300,9,state[5],0,0,60);
}
	
//=========================// begin stage three //===================================//	
//  for stage 3 =================================================================//
	
	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
	private void paintStageThree (Graphics g )
	{
		g.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		if ( GameCanvas.frameCounter%4/2 == 0 ) g.drawImage(images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

		
		// The cactus moves 8 px per paint. Once past -30 it respawns 480-719 px out.
		if ( state[12] > -30 ) state[12] -= 8;
		else {
			state[12] = 480 + RandomUtil.nextInt(240);
			state[13] = 253;
		}
			
		
		// cactus
		if ( state[12] < 270)
		{
			g.setClip(state[12], state[13] -(images[1].getHeight()), 28, images[1].getHeight());
			// 28-px frames cycling 0-8 every frame. Anchor 36 is LEFT | BOTTOM.
			g.drawImage(images[1], state[12] - (28* ((GameCanvas.frameCounter%9)/1)), state[13], 36);
		}
		
		// draw bricks
		for (int i = 1; i < spriteCount; i++)
		{
			if (sprites[i].status != 0 && sprites[i].typeId == 43) 
				sprites[i].draw(g, 0, 0);
		}
		
		// draw shells
		for(int i = 0; i < spriteCount; i++)
			if (sprites[i].status != 0 && sprites[i].typeId != 43) 
				sprites[i].draw(g, 0, 0);

		g.setClip(0,0,240,320);
		
		if (state[8] == 0)
		{
			// jump power bar over the player
			int x = sprites[0].x - 18;
			final int y = sprites[0].y - 56;
			// Keeps the 36-px bar inside the 240-px screen.
			if (x < 0) x = 0;
			if (x > 204) x = 204;
			g.setColor(0x0);
			g.drawRect(x, y, 36, 6);
			// Triangle wave 0..36..0, e.g. state[4] 48 gives 24. It fills up to three 12-px
			// segments.
			final int c = state[4] < 36 ? state[4] : 36-(state[4]-36);
			g.setColor(0xffd500);
			g.fillRect(x+1, y+1, c < 12 ? c : 12, 4);
			if (c>12){
				g.setColor(0xff9900);
				g.fillRect(x+1+12, y+1, c-12 < 12 ? c-12 : 12, 4);
			}
			if (c>24){
				g.setColor(0xff5500);
				g.fillRect(x+1+24, y+1, c-24 < 12 ? c-24 : 12, 4);
			}
		}
		
		// draw effects
		for(int i = 0; i < effectCount; i++)
			if( effects[i].active != 0) 
				effects[i].draw( g, 0, 0);
		
		// draws game info
		if ( GameCanvas.frameCounter%2 == 0 )
			drawGauge( g, 0, 0, 240, state[3] / 10, state[2],true);
		else
			drawGauge( g, 0, 0, 240, state[3] / 10, state[2],false);
		
		if ( GameCanvas.gameState == -5 && lastKey == 50)
			RandomUtil.drawMessage(g, game.message, 3);
	}


	private void handleKeyPressMove(int code) {

		switch( code )
		{
		case 2:
		case 5:
		case 50:
		case 53:
			// Jump and walk keys only act while the player stands on something.
			if ( state[8] == 0)
				sprites[0].setAnim(14);
			break;

			case 4:
			case 52:
					if (state[8] == 0) {
				    state[10] = -4;
				    if (sprites[0].anim != 7) sprites[0].setAnim(7);
			        }
					break;
					
			case 6:
			case 54:
					if (state[8] == 0) {
				    state[10] = 4;
					if (sprites[0].anim != 6) sprites[0].setAnim(6);
				}
				break;
		
		
		case 10:
			// back to the menu on the current stage
			game.menuIndex = 1;
			GameCanvas.gameState = -4;
			break;
			
		}
	}
	
public final void onKeyReleasedMove(int key) {
		
		switch( key )
		{
			case 4:
				case 6:
		case 52:
		case 54:
			// Releasing a walk key stops the step, and only walk animations are reset to standing.
			state[10]=0;
			
				if ( sprites[0].anim == 7 || sprites[0].anim == 6)
				sprites[0].setAnim(2);
			
			break;
				}
			}
}
