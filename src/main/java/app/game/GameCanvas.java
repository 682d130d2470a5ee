/*
 * Runs one game session on a full-screen Nokia canvas. The player runs along a scrolling
 * Playfield, changing lanes, jumping and swinging past objects identified by Tile type codes. Each
 * run call is one tick: when moveCycle wraps and the player is not dead, it scrolls the board,
 * scores distance, re-sorts lanes, fires droid bullets, moves them and tests collisions, and on
 * every tick updateState animates the player for the current state code. Keys only request states
 * through setState. LevelLoader fills the board on its own thread, and its steps call
 * setLevelType, which retunes cycles and speeds, while paint draws the board and HUD and also
 * grants bonus lives.
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.sprite.TileSheet;

public class GameCanvas extends FullCanvas implements Runnable
{
	protected static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	protected GameMidlet midlet;
	protected RepeatTask frameTask;
	protected Playfield board;
	protected LevelLoader loader;
	/**
	 * Sound clips read once from a resource; playSound takes a byte offset into this array.
	 */
	protected static byte[] soundData;	
	
	protected ObjectNode player;
	/**
	 * Dummy head of the bullet list chained through sortedNext. addBullet and unlinkActor start
	 * from it and moveActors starts after it, so clearing its sortedNext empties the list.
	 */
	protected ObjectNode actorHead;	
	protected Tile bulletTile;
	protected Tile destroyedTile;
	
	/**
	 * Player state code: 1 walk, 2 move left, 3 move right, 4 jump, 5 swing, 6 dead.
	 */
	protected int state = 1;
	protected int levelPhase = 0;
	protected int lives = 3;
	protected int score = 0;
	protected boolean stopped = true;
	protected boolean dying = false;
	protected int stage;
	protected int moveSpeed;
	protected int laneSpeed;
	protected int stepTrigger;
	protected int nextBonusScore;
	protected int topScore;
	protected int scoreFlash = 0;
	protected int levelFlash = 0;
	protected String message;
	protected long messageUntil;
	
	/**
	 * -100 marks a jump that has not met a type-3 object yet; otherwise it holds the hang time
	 * left at the top of a jump, reduced by moveSpeed.
	 */
	protected int hangCount = 0;
	/**
	 * The player's resting vertical offset, restored when a jump ends, on death and in resetWorld.
	 */
	protected int startY;
	
	protected Sound sound;
	
	protected Cycler moveCycle;
	protected Cycler walkCycle;
	protected Cycler jumpCycle;
	protected Cycler deathCycle;
	
	protected boolean soundOn = true;
	protected boolean lightsOn = true;
	protected boolean godMode = false;

	public GameCanvas(GameMidlet midlet)
	{
		this.midlet = midlet;
		board = new Playfield();
		loader = new LevelLoader(this, board);
		
		TileSheet playerSheet = null;
		
		try
		{
			playerSheet = new TileSheet(GameMidlet.assetPath + "jedi.png", 5, 4);
		}
		catch (Exception e)
		{
			this.midlet.showMessage("ERROR: Unable to load player images - " + e);
		}

		soundData = loader.loadResource("/res/metadata.dat");
		loader.loadTiles();	
		
		initPlayer(playerSheet);
		actorHead = new ObjectNode(null, 0, 0, null);
		bulletTile = loader.getTile(8);
		destroyedTile = loader.getTile(9);
		
		//Walk frames run 0-2, jump frames 8-11
		moveCycle = new Cycler(1, 5, 0, 0);
		// moveCycle, jumpCycle and deathCycle are only polled through wrapped as tick dividers, so
		// their value range is unused. deathCycle never gets a new limit, so with end 6 it wraps
		// every fifth tick.
		walkCycle = new Cycler(1, 2, 0, 3);
		jumpCycle = new Cycler(1, 2, 8, 4);
		deathCycle = new Cycler(1, 5, 0, 0);
	}
	
	/**
	 * Creates the repeating task only if none exists, so repeated calls while running do nothing.
	 * It is synchronized with stopGame so the test and assignment of frameTask cannot interleave.
	 */
	public synchronized void startGame()
	{
		if (frameTask == null)
		{
			stopped = false;
			frameTask = new RepeatTask(this);
			DeviceControl.setLights(0, 100);
			player.sprite.setFrame(3);
		}
	}
	
	/**
	 * Cancels and forgets the task so the next startGame builds a new one.
	 */
	public synchronized void stopGame()
	{
		if (frameTask != null)
		{
			frameTask.cancelTask();
			frameTask = null;
		}
	}
	
	/**
	 * Besides drawing, paint counts down the flash timers, grants bonus lives, refreshes topScore
	 * and clears an expired message, so these run once per repaint.
	 */
	public void paint(Graphics g)
	{		
		board.render(g);
		
		//Draw HUD
		g.setColor(0xFFFFFE);
		if (scoreFlash == 0)
		{
			g.drawString(score + "", 1, 1, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Blinks the score while scoreFlash counts down from 30. The score is drawn only when
			// bit 2 of the value is set, for example at 30 to 28, 23 to 20, 15 to 12 and 7 to 4.
			if ((scoreFlash-- & 0x04) != 0)
				g.drawString(score + "", 1, 1, Graphics.TOP | Graphics.LEFT);
		}

		// Each 40000 points adds a life, up to 5, and moves the threshold 40000 further. At 5
		// lives the threshold becomes Integer.MAX_VALUE, ending bonuses. Example: a score of 40010
		// with 3 lives gives 4 lives and a next threshold of 80000.
		if (score >= nextBonusScore)
		{
			if (lives + 1 <= 5)
			{
				lives++;
				levelFlash = 30;				
				nextBonusScore += 40000;
				playSound(63);
			}
			else
			{
				nextBonusScore = Integer.MAX_VALUE;
			}			
		}
		
		// topScore is reread from the midlet rather than set to score.
		if (score > topScore)
		{
			scoreFlash = 30;
			topScore = midlet.getTopScore();
			playSound(45);
		}		
		
		// Lives are slanted strokes spaced 4 pixels apart from x 2. During levelFlash they blink
		// by the same bit test as the score and are drawn two pixels thick.
		int livesPos = 2;
		
		if (levelFlash == 0)
		{		
			for (int i = 1; i <= lives; i++)
			{
				g.drawLine(livesPos, 5 + GameMidlet.hudHeight, 3 + livesPos, GameMidlet.hudHeight);
				livesPos += 4;
			}
		}
		else
		{
			if ((levelFlash-- & 0x04) != 0)
			{
				for (int i = 1; i <= lives; i++)
				{
					g.drawLine(livesPos, 5 + GameMidlet.hudHeight, 3 + livesPos, GameMidlet.hudHeight);
					g.drawLine(1 + livesPos, 5 + GameMidlet.hudHeight, 4 + livesPos, GameMidlet.hudHeight);
					livesPos += 4;
				}
			}
		}
		
		// The message box is centred. Expiry is checked only here, so a message lasts until the
		// first repaint after messageUntil, and run keeps gameplay frozen while it is set.
		if (message != null)
		{
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);			
			int boxWidth = f.stringWidth(message) + 8;
			int boxHeight = f.getHeight() + 8;
			
			g.setFont(f);
			g.setColor(0);
			g.fillRoundRect((GameMidlet.screenWidth - boxWidth) >> 1, (GameMidlet.screenHeight - boxHeight) >> 1, boxWidth - 1, boxHeight - 1, 4, 4);
			g.setColor(0xFFFFFE);
			g.drawRoundRect((GameMidlet.screenWidth - boxWidth) >> 1, (GameMidlet.screenHeight - boxHeight) >> 1, boxWidth - 1, boxHeight - 1, 4, 4);
			g.drawString(message, GameMidlet.screenWidth >> 1, (GameMidlet.screenHeight - f.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
			
			if (System.currentTimeMillis() > messageUntil)
				message = null;
		}
	}
	
	/**
	 * Holding a key repeats the state request; setState ignores it unless the player is walking
	 * again.
	 */
	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}
	
	/**
	 * The negative codes and 0 open the menu; keys 4, 5, 6 and 9 request states through setState,
	 * which ignores them unless the player is walking.
	 */
	public void keyPressed(int keyCode)
	{
		 switch (keyCode)
         {
			case -7:
			case -6:
			case -5:
			case KEY_NUM0:
		 		midlet.showMenu();
			break;
	         
         	case KEY_NUM4:
         		setState(2);	//move left
         	break;
         	
         	case KEY_NUM5:
         		setState(3);	//move right
         	break;
         	
         	case KEY_NUM6:
         		setState(4);	//jump
         	break;
         	
         	case KEY_NUM9:
         		setState(5);	//swing
         	break;
         }
	}
	
	public void keyReleased(int keyCode)
	{
		
	}
	
	/**
	 * The player tile has type 6, which moveActors tests to let a bullet kill the player. startY
	 * keeps the sheet-derived offset for later restores.
	 */
	protected void initPlayer(TileSheet playerSheet)
	{		
		Tile playerTile = new Tile(playerSheet, 0, 6);
		player = new ObjectNode(playerTile, GameMidlet.laneCount / 2, 0, null);
		startY = playerTile.offsetY;
		board.setPlayer(player);
	}	
	
	/**
	 * Full new game: score 0, 3 lives, phase 1, level type 4 and the first bonus at 40000. stopped
	 * stays true, so the next run tick returns to the menu.
	 */
	public void restart()
	{
		midlet.resetHighScoreIndex();
		nextBonusScore = 40000;
		resetState(0, 3, 1, 4);		
		stopped = true;
	}
	
	/**
	 * Resumes from given values. The bonus threshold is the next multiple of 40000 above score, so
	 * 95000 gives 120000.
	 */
	public void startLevel(int score, int lives, int levelPhase, int levelType)
	{
		nextBonusScore = ((score / 40000) + 1) * 40000;
		resetState(score, lives, levelPhase, levelType);
		stopped = false;
	}
	
	/**
	 * Order matters: setPhase may start a level load before resetWorld, which then checks
	 * isLoading to decide whether to scroll the board itself.
	 */
	protected void resetState(int score, int lives, int levelPhase, int levelType)
	{
		if (score < 0)
			score = 0;
		
		this.score = score;
		this.lives = lives;
		setPhase(levelPhase);
		setLevelType(levelType);
		resetWorld();
		topScore = midlet.getTopScore();
		scoreFlash = 0;
	}
	
	/**
	 * Does nothing when the phase is unchanged, so the same phase is never reloaded. Past phase 20
	 * the game is won: each remaining life is worth 10000 points and play stops.
	 */
	public void setPhase(int phase)
	{
		if (this.levelPhase != phase)
		{
			if (phase > 20)
			{
				score += lives * 10000;
				playSound(16);
				levelPhase = 0;
				stopped = true;
				midlet.recordHighScore();
				midlet.rememberProgress();
				midlet.showVictory();
			}
			else
			{
				loader.startLevel(phase);
				this.levelPhase = phase;
				midlet.rememberProgress();
			}
		}
	}
	
	/**
	 * Puts the level back to its start: player centred, destroyed droids restored, object timers
	 * zeroed, bullets dropped, cycles reset and state set to walking. The board is scrolled here
	 * only when no load is running, because the loader thread resets the board itself when it
	 * finishes.
	 */
	protected void resetWorld()
	{		
		if (!loader.isLoading())
			board.scrollTo(-GameMidlet.tileColumns);
			
		// player.lane counts eighths of a lane, and a value whose low three bits are 6 is centred
		// in a lane; lane index 2 is 22.
		player.lane = ((GameMidlet.laneCount / 2) * 8) + 6;
		player.sprite.offsetY = startY;
		midlet.rememberProgress();
		
		Tile droidTile = loader.getTile(3);
		
		for (int i = 0; i < GameMidlet.laneCount; i++)
		{
			ObjectNode o = board.getLaneStart(i);
			
			while (o != null)
			{
				// Comparing against destroyedTile finds droids swung at since the last reset and
				// gives them the droid tile back.
				if (o.sprite == destroyedTile)
					o.sprite = droidTile;

				// Zeroing frame also restarts each droid's firing timer in updateTimers.
				o.frame = 0;
				o = o.sortedNext;
			}
		}
		
		walkCycle.reset();
		jumpCycle.reset();
		moveCycle.reset();
		
		// Clearing the head's link drops every bullet at once.
		actorHead.sortedNext = null;
		hangCount = 0;
		dying = false;		

		loader.restart();
		
		state = 1;
		
		System.gc();
	}
	
	/**
	 * Only a walking player takes a new state, except death, which is accepted from any state;
	 * godMode rejects death. Once dead, nothing but 6 is accepted until resetWorld sets state 1
	 * directly.
	 */
	public void setState(int state)
	{
		if (this.state == 1 || state == 6)
		{
			if (!godMode || state != 6)
				this.state = state;
		}
	}

	/**
	 * Returns to walking at the end of a move, jump or swing, but never leaves the dead state.
	 */
	public void clearState()
	{
		if (state != 6)
			this.state = 1;
	}
	
	/**
	 * Unknown type values leave speeds and limits unchanged. With cycles counting from 1, a limit
	 * L wraps every L-1 ticks, or every tick for 1 or 2. So type 5 advances the world 1 unit every
	 * 4 ticks, and type 1 advances it 2 units every tick.
	 */
	public void setLevelType(int type)
	{
		int move, walk, jump;
		move = walk = jump = -1;
		
		switch (type)
		{
			case 1:
				move = 1;
				walk = 2;
				jump = 1;
				moveSpeed = 2;
				laneSpeed = 2;
			break;
			
			case 2:
				move = 3;
				walk = 3;
				jump = 3;
				moveSpeed = 2;
				laneSpeed = 2;
			break;
			
			case 3:
				move = 1;
				walk = 3;
				jump = 2;
				moveSpeed = 1;
				laneSpeed = 2;
			break;
			
			case 4:
				move = 3;
				walk = 3;
				jump = 5;
				moveSpeed = 1;
				laneSpeed = 2;
			break;
			
			case 5:
				move = 5;
				walk = 5;
				jump = 11;
				moveSpeed = 1;
				laneSpeed = 1;
			break;
		}
		
		if (move != -1)
		{
			moveCycle.setLimit(move);
			walkCycle.setLimit(walk);
			// Plus one because jumpCycle starts counting at 1, so limit jump+1 gives one frame
			// per jump ticks.
			jumpCycle.setLimit(jump + 1);
			// stage also scales the points for destroying a droid.
			stage = type;
		}
	}
	
	/**
	 * The dying flag stops a second decrement when the dead state has already taken the life in
	 * updateState. With lives left the level restarts. Otherwise play stops behind a two-second
	 * Game Over message, and the first run tick after it opens the menu.
	 */
	public void loseLife()
	{
		if (!dying)
		{
			lives--;
			dying = true;
			playSound(121);
		}
		
		if (lives > 0)
		{
			resetWorld();
		}
		else
		{
			stopped = true;
			playSound(85);
			showMessage("Game Over", 2000);
			midlet.recordHighScore();
			midlet.rememberProgress();
		}
	}
	
	/**
	 * Swapping in the type-7 tile leaves the droid in place but outside every type check. Points
	 * are stage*200, so 600 in stage 3.
	 */
	protected void destroyDroid(ObjectNode n)
	{
		n.sprite = destroyedTile;
		score += (stage * 200);
		playSound(139);
	}	

	/**
	 * Takes the bullet off the actor list so moveActors stops moving it.
	 */
	protected void deflectBlast(ObjectNode n)
	{
		unlinkActor(n);
		playSound(175);
	}
	
	/**
	 * Each state starts its animation when the current frame lies outside that state's frame
	 * range, then steps through the range on later ticks. The frame itself is how a state's
	 * progress is remembered.
	 */
	protected void updateState()
	{
		int frame = player.sprite.getFrame();
		switch (state)
		{			
			case 1:	//walk
				walkCycle.next();
				frame = walkCycle.getCurrent();
			break;
			
			case 2:	//move left
				// Moves laneSpeed eighths per tick until the lane value is centred again; from 22
				// at speed 2 it goes 20, 18, 16, then stops at 14. A blocked target lane kills the
				// player mid-move.
				player.lane -= laneSpeed;
				if (player.lane < 6)
				{
					player.lane = 6;
					clearState();
				}
				else if ((player.lane & 7) == 6)
				{
					clearState();
				}
				else if (isBlocked(-1))
				{
					setState(6);
				}
				else if (frame >= 12 && frame <= 14)
				{
					if (frame < 14)
						frame++;
				}
				else
				{					
					frame = 12;
				}
			break;

			case 3:	//move right
				player.lane += laneSpeed;
				// The right edge is the centre of the last lane.
				if (player.lane >= (GameMidlet.laneCount - 1) * 8 + 6)
				{
					player.lane = (GameMidlet.laneCount - 1) * 8 + 6;
					clearState();
				}
				else if ((player.lane & 7) == 6)
				{
					clearState();
				}
				else if (isBlocked(0))
				{
					setState(6);
				}
				else if (frame >= 14 && frame <= 16)
				{
					if (frame < 16)
						frame++;
				}
				else
				{					
					frame = 14;
				}
			break;
			
			case 4:	//jump
				// Jump frames 8 to 12 advance once per jumpCycle wrap. Frames 9, 10 and 11 lift
				// the sprite 6, 3 and 3 pixels, and frame 12 lowers it 7 or hangs. The wrap after
				// frame 12 restores startY and ends the jump.
				if (frame >= 8 && frame <= 12)
				{
					if (jumpCycle.wrapped())
					{
						if (frame < 12)
						{
							frame++;
							
							switch (frame - 8)
							{
								case 1:
									player.sprite.offsetY -= 6;
								break;
								
								case 2:
								case 3:
									player.sprite.offsetY -= 3;
								break;
								
								case 4:
									// Holds the top jump frame while hangCount is positive,
									// lowering the sprite back 3 each tick by moveSpeed.
									if (hangCount > 0)
									{
										player.sprite.offsetY += 3;
										hangCount -= moveSpeed;
										
										// Example: hangCount 2 with moveSpeed 1 holds the jump at
										// frame 11 for one extra wrap and lowers the sprite 6 in
										// all before landing. With moveSpeed 2 it lowers 3 and
										// lands on the next wrap.
										if (hangCount > 0)
										{
											frame--;
										}
									}
									else
									{
										player.sprite.offsetY += 7;
									}
								break;
							}
						}
						else
						{
							player.sprite.offsetY = startY;
							clearState();
						}						
					}
				}
				else
				{					
					frame = 8;
					
					// -100 marks a jump waiting on an obstacle; checkCollisions turns it into 2
					// when a type-3 object is in reach.
					if (hangCount <= 0)
						hangCount = -100;
				}
					
			break;
			
			case 5:	//swing
				// Swing frames 2 to 5 advance every tick, and only the first frame plays the
				// sound. Walking resumes after frame 5 has shown for a tick.
				if (frame >= 2 && frame <= 5)
				{
					if (frame < 5)
						frame++;
					else
						clearState();
				}
				else
				{					
					frame = 2;
					playSound(107);
				}
			break;
			
			case 6:	//dead
				// Death frames 16 to 18 advance on deathCycle wraps, and after frame 18 loseLife
				// restarts or ends the game. The life is taken when the animation starts, and the
				// dying flag keeps loseLife from taking another.
				if (frame >= 16 && frame <= 18)
				{
					if (deathCycle.wrapped())
					{
						if (frame < 18)
						{
							frame++;
						}
						else
						{
							loseLife();
						}
					}
				}
				else
				{
					if (!dying)
					{
						lives--;
						dying = true;
						playSound(121);
					}
					
					frame = 16;
					player.sprite.offsetY = startY;
				}
			break;
		}
		
		// The frame is stored on the player's own Tile, so it carries over between ticks.
		player.sprite.setFrame(frame);
	}
	
	/**
	 * Scans only the player's lane for objects on the tile holding its leading edge. Type 1 is
	 * cleared by jumping, type 2 always hits, type 4 needs a swing, and type 5 needs a jump or a
	 * swing. Type 3 is tested on both edge tiles and needs a jump. A swing reaches up to two tiles
	 * ahead, destroying type 4 and deflecting type 5.
	 */
	protected boolean checkCollisions()
	{
		boolean collision = false;
		// The front tile holds the player's leading edge, the back tile its trailing edge: a pos of
		// 9 gives back tile 1 and front tile 2.
		int frontTile = (player.pos + 7) >> 3;
		int backTile = player.pos >> 3;
		boolean swinging = state == 5;
		
		for (ObjectNode n = board.getDrawList(player.lane >> 3); n != null; n = n.drawNext)
		{
			int tile = n.pos >> 3;
			
			if (tile == frontTile && n != player)
			{
				switch (n.sprite.type)
				{
					case 1:
						if (state != 4)
							collision = true;
					break;
					
					case 2:
						collision = true;
					break;
					
					case 4:
						if (!swinging)
							collision = true;
					break;
					
					case 5:
						if (state != 4 && !swinging)
							collision = true;
					break;
				}
				
				// Stops the scan at a front-tile object once a collision is set, so later objects
				// are neither checked nor swung at.
				if (collision)
					break;
			}
			
			if ((backTile == tile || frontTile == tile) && n.sprite.type == 3)
			{
				// Here a waiting jump (-100) gains its hang time.
				if (hangCount == -100)
					hangCount = 2;
					
				if (state != 4)
					collision = true;			
			}

			if (swinging && tile >= frontTile && tile <= frontTile + 2)
			{
				switch (n.sprite.type)
				{
					case 4:
						destroyDroid(n);
						// A successful swing clears any collision found earlier in the scan.
						collision = false;
					break;
					
					case 5:
						deflectBlast(n);
						collision = false;
					break;
				}
				
			}
		}
		
		if (godMode)
			collision = false;
		
		return collision;
	}
	
	/**
	 * Type-4 objects keep a firing timer in frame. From 0 after a reset, the first shot comes on
	 * the tenth call, and the reset to 30 then gives 40 calls between shots. It runs only on ticks
	 * when the world moves.
	 */
	protected void updateTimers()
	{		
		for (int i = 0; i < GameMidlet.laneCount; i++)
		{
			ObjectNode o = board.getDrawList(i);
			
			while (o != null)
			{
				if (o.sprite.type == 4)
				{
					if (--o.frame <= -10)
					{						
						addBullet(o);
						o.frame = 30;
					}
				}
				
				o = o.drawNext;
			}
		}
	}
	
	/**
	 * Appends at the tail, so the list stays in firing order.
	 */
	protected void addBullet(ObjectNode source)
	{
		ObjectNode prev = actorHead;
		
		while (prev.sortedNext != null)
		{
			prev = prev.sortedNext;
		}
		
		prev.sortedNext = new ObjectNode(bulletTile, source.lane >> 3, source.pos >> 3, null);
		playSound(158);
	}
	
	/**
	 * Does nothing if n is not in the list. n keeps its own sortedNext, which lets moveActors
	 * continue its walk from a node it just unlinked.
	 */
	protected void unlinkActor(ObjectNode n)
	{
		ObjectNode prev = actorHead;
		
		while (prev.sortedNext != null && prev.sortedNext != n)
		{
			prev = prev.sortedNext;
		}
		
		if (prev.sortedNext == n)
			prev.sortedNext = n.sortedNext;
	}
	
	/**
	 * Each bullet moves left moveSpeed*2 per tick and is dropped when the board will not take it.
	 * A bullet sharing a tile with the next object in draw order is absorbed by types 2 and 4 and
	 * kills a non-jumping player on type 6. In any other case it swaps places with that object in
	 * the draw list.
	 */
	protected void moveActors()
	{
		ObjectNode cur = actorHead.sortedNext;
		
		while (cur != null)
		{
			cur.pos -= moveSpeed * 2;
			
			if (!board.insertObject(cur))
				unlinkActor(cur);
			
			if (cur.drawNext != null)
			{
				ObjectNode next = cur.drawNext;
				
				if ((cur.pos >> 3) == (next.pos >> 3))
				{
					boolean remove = false;
					
					switch (next.sprite.type)
					{
						case 2:
							remove = true;
						break;
						
						case 4:
							remove = true;
						break;
						
						case 6:
							if (state != 4)
								setState(6);
						break;
					}
					
					if (remove)
					{
						unlinkActor(cur);
					}
					else
					{
						ObjectNode prev = board.getDrawList((cur.lane - 1) >> 3);
						
						while (prev != null)
						{
							if (prev.drawNext == cur)
								break;
						
							prev = prev.drawNext;
						}
						
						if (prev != null)
						{
							ObjectNode save = next.drawNext;					
							prev.drawNext = next;
							next.drawNext = cur;
							cur.drawNext = save;
						}
					}
				}
			}
			
			cur = cur.sortedNext;
		}
	}
	
	/**
	 * While a message is up the game is frozen, and only the lane sort and player insertion still
	 * run. A stopped game hands back to the menu instead of ticking.
	 */
	public void run() 
	{
		if (message == null)
		{
			if (stopped)
			{
				midlet.showMenu();
				return;
			}
			
			if (moveCycle.wrapped() && state != 6)
			{
				board.advance(moveSpeed);
				score += moveSpeed * 10;
				
				// A level ends once the board passes its threshold and no load is running. The
				// bonus is lives*phase*200, so 1200 for 3 lives in phase 2.
				if (board.isBeyondThreshold() && !loader.isLoading())
				{	
					score += lives * levelPhase * 200;
					playSound(0);
					setPhase(levelPhase + 1);
				}
				
				board.sortLanes();
				board.insertObject(player);
				updateTimers();
				moveActors();
				
				if (checkCollisions())
					setState(6);
				
				if (lightsOn)
					DeviceControl.setLights(0, 100);
				
				// stepTrigger is a step delay times 8 in the player's pos units; passing it
				// applies the next step's level type.
				if (player.pos > stepTrigger)
					loader.advanceStep();
			}
			
			updateState();
		}
		else
		{
			board.sortLanes();
			board.insertObject(player);
		}
			
		// serviceRepaints makes paint finish before run returns.
		repaint();
		serviceRepaints();
	}
	
	public boolean isRunning()
	{
		return !stopped;
	}
	
	public void showMessage(String message, int duration)
	{
		this.message = message;
		this.messageUntil = System.currentTimeMillis() + duration;
	}
	
	public void setSoundOn(boolean on)
	{
		this.soundOn = on;
	}
	
	public void setStepTrigger(int pos)
	{
		stepTrigger = pos;
	}
	
	/**
	 * seek is a byte offset into soundData where a two-byte big-endian length precedes the tone
	 * data. The clip is copied into its own array, and one Sound object is reused for every clip.
	 */
	public void playSound(int seek)
	{
		if (soundOn)
		{
			int size = (soundData[seek] << 8) | (soundData[seek + 1] & 0xFF);			
			byte[] copy = new byte[size];
			System.arraycopy(soundData, seek + 2, copy, 0, size);
			
			if (sound == null)
			{
				sound = new Sound(copy, Sound.FORMAT_TONE);
			}
			else
			{
				sound.init(copy, Sound.FORMAT_TONE);
			}
			
			sound.play(1);
			copy = null;
			System.gc();
		}
	}	
	
	/**
	 * Returns true when a blocking object sits in the target lane at the player's position.
	 */
	public boolean isBlocked(int laneOffset)
	{
		boolean collision = false;
		int tile = player.pos >> 3;
		
		// The lane is taken from lane+1, so mid-move it rounds toward the next lane. Moving right
		// from 22, a value of 24 checks lane 3 with offset 0; moving left, 20 checks lane 2-1 = 1.
		// Every type 1, 2, 4 and 5 object blocks, with no jump or swing exception.
		for (ObjectNode n = board.getDrawList(((player.lane + 1) >> 3) + laneOffset); n != null; n = n.drawNext)
		{
			if ((n.pos >> 3) == tile && n != player)
			{
				switch (n.sprite.type)
				{
					case 1:
						collision = true;
					break;
					
					case 2:
						collision = true;
					break;
					
					case 4:
						collision = true;
					break;
					
					case 5:
						collision = true;
					break;
				}
				
				if (collision)
					break;
			}
		}
		
		return collision;
	}
}
