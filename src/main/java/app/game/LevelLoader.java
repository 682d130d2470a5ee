/*
 * Loads the game's data: loadResource and loadTiles run synchronously, while startLevel reads a
 * level file on a new thread. That thread places each lane's objects on the Playfield and builds a
 * table of level-type steps. advanceStep walks the table, passing each step's type to
 * GameCanvas.setLevelType and the next step's position to setStepTrigger. GameCanvas checks
 * isLoading so it does not reset steps or scroll the board during a load.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LevelLoader implements Runnable
{
	/**
	 * Indexed by the 3-bit object code from level files, plus slots 8 and 9 that GameCanvas
	 * fetches; slot 0 stays empty.
	 */
	protected Tile[] tiles;	
	protected Playfield board;
	protected GameCanvas game;
	
	private int levelNumber;
	private Thread loaderThread;
	
	protected int step;
	protected int[] stepDelays;
	protected int[] stepValues;
	
	public LevelLoader(GameCanvas game, Playfield board)
	{
		this.game = game;
		this.board = board;
	}
	
	/**
	 * Resource layout is a big-endian two-byte length, then a flag byte that must be 1, then the
	 * data. Any failure, including a missing resource, returns null.
	 */
	public byte[] loadResource(String fileName)
	{
		byte[] bytes = null;
		
		try
		{
			InputStream in = getClass().getResourceAsStream(fileName);
			// Bytes 0x01 0x2C give a length of 300.
			int length = (in.read() << 8) + in.read();

			if (in.read() == 1)
			{
				bytes = new byte[length];
				
				for (int i = 0; i < length; i++)
				{
					bytes[i] = (byte)in.read();
				}
			}
			
			in.close();
		}
		catch (Exception e)
		{
		}
		
		return bytes;
	}	
	
	public void loadTiles()
	{
		String fileName = "";
		
		try
		{
			fileName = GameMidlet.assetPath + "floor.png";
			Image floorImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "low-wall.png";
			Image lowWallImage = Image.createImage(fileName);
						
			fileName = GameMidlet.assetPath + "high-wall.png";
			Image highWallImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "droid.png";
			Image droidImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "pit-top.png";
			Image pitTopImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "pit-mid.png";
			Image pitMidImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "pit-bot.png";
			Image pitBotImage = Image.createImage(fileName);
			
			fileName = GameMidlet.assetPath + "bullets.png";
			Image bulletsImage = Image.createImage(fileName);
			
			board.buildBackground(floorImage);
			
			// The Tile type codes set here (1 to 5 and 7) are what GameCanvas tests, and three
			// images share type 3.
			tiles = new Tile[10];
			tiles[1] = new Tile(lowWallImage, 1);
			tiles[2] = new Tile(highWallImage, 2);
			tiles[4] = new Tile(pitTopImage, 3);
			tiles[5] = new Tile(pitMidImage, 3);
			tiles[6] = new Tile(pitBotImage, 3);
			tiles[3] = new Tile(droidImage, 4);
			tiles[8] = new Tile(bulletsImage, 5);
			tiles[7] = new Tile(null, 7);
			// Slot 9 is the replacement sprite for a destroyed droid; resetWorld swaps it back to
			// slot 3.
			tiles[9] = new Tile(null, 7);	//Stands in for a destroyed droid until the level is reset
		}
		catch (Exception e)
		{			
		}
	}
	
	/**
	 * Each call starts a fresh thread, and isLoading follows the most recent one.
	 */
	public void startLevel(int levelNumber)
	{
		this.levelNumber = levelNumber;
		
		loaderThread = new Thread(this);
		loaderThread.start();
	}
	
	public void run()
	{
		String fileName = "";
		
		try
		{
			fileName = GameMidlet.assetPath + "level" + levelNumber + ".dat";
			InputStream in = getClass().getResourceAsStream(fileName);
			
			int layerCount = in.read();
			
			if (layerCount > GameMidlet.laneCount)
				layerCount = GameMidlet.laneCount;
				
			// Lanes stay disabled until the whole level is placed.
			board.setLanesEnabled(false);
				
			int threshold = (in.read() << 8) + in.read();					
			board.setThreshold(threshold);

			int firstType = in.read();			
			int maxStep = in.read();			
			// Two extra slots: slot 0 holds firstType with delay 0, and the last slot is filled
			// after the loop.
			stepDelays = new int[maxStep + 2];
			stepValues = new int[maxStep + 2];
			
			stepDelays[0] = 0;
			stepValues[0] = firstType;
			
			for (int i = 1; i <= maxStep; i++)
			{				
				stepDelays[i] = (in.read() << 8) + in.read();
				stepValues[i] = in.read();
			}
			
			//Closing step placed past the end of the level
			stepDelays[maxStep + 1] = threshold + 100;
			stepValues[maxStep + 1] = firstType;
			
			for (int i = 1; i <= layerCount; i++)
			{
				ObjectNode headNode = null;
				// Objects are laid out backward from the threshold, each gap subtracted from the
				// previous position, and prepended, so the head ends up nearest the start. Gaps 10
				// then 20 from 500 give 490 then 470, with 470 at the head.
				int currentPos = threshold;
					
				int objectCount = (in.read() << 8) + in.read();
				
				for (int j = 0; j < objectCount; j++)
				{						
					//Low 3 bits hold the type, the rest the distance to the previous object
					int objData = in.read();
					int objType = objData & 0x07;
					// Gaps range from 0 to 31.
					int gap = (objData >> 3) & 0x1F;
						
					currentPos -= gap;
					
					headNode = new ObjectNode(tiles[objType], i, currentPos, headNode);
				}

				board.placeObject(i, headNode);
			}
			
			in.close();
			
			// Restarting at step 0 applies the first level type and sets the trigger from step 1's
			// delay.
			step = 0;
			advanceStep();
			board.resetToColumn(-GameMidlet.tileColumns, true);
			board.setLanesEnabled(true);
		}
		catch (Exception e)
		{			
		}
	}
	
	public boolean isLoading()
	{
		return loaderThread.isAlive();
	}
	
	public Tile getTile(int tileType)
	{
		return tiles[tileType];
	}
	
	/**
	 * A step's delay is multiplied by 8 for the trigger, so a delay of 50 triggers at pos 400.
	 */
	public void advanceStep()
	{
		game.setLevelType(stepValues[step]);
		step++;
		game.setStepTrigger(stepDelays[step] * 8);
	}
	
	/**
	 * Skipped while a load runs, since the load thread calls advanceStep itself when done.
	 */
	public void restart()
	{
		if (!isLoading())
		{
			step = 0;
			advanceStep();
		}
	}
}
