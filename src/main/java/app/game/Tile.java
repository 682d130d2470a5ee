/*
 * Pairs a type code tested by the game logic with what to draw: either a whole image or a
 * TileSheet cell chosen by frame. offsetY raises the sprite so its bottom ends 8 pixels below its
 * anchor, giving -16 for an image 24 high.
 */
package app.game;

import javax.microedition.lcdui.Image;

import app.sprite.TileSheet;

public class Tile 
{
	public final Image image;
	public final TileSheet sheet;
	public final int type;
		
	protected int frame = 0;
	protected int offsetX;
	protected int offsetY;
	
	public Tile(Image image, int type)
	{
		this.image = image;
		this.sheet = null;
		this.type = type;
		this.offsetX = 0;
		//Placeholder tiles have no image
		if (image != null)
		{
			this.offsetY = -image.getHeight() + 8;
		}
		else
		{
			this.offsetY = 0;
		}
	}
	
	public Tile(TileSheet sheet, int frame, int type)
	{
		this.image = null;
		this.sheet = sheet;
		this.frame = frame;
		this.type = type;
		this.offsetX = 0;
		this.offsetY = -sheet.cellHeight + 8;
	}
	
	public void setFrame(int frame)
	{
		this.frame = frame;
	}
	
	public int getFrame()
	{
		return frame;
	}
}
