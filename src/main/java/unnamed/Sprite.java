package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object of a level: its position and kind, read in that order from the level data.
 */
public abstract class Sprite
{
	public short posX;
	public byte posY;
	public byte kind;

	public void load( DataInputStream in ) throws IOException
	{
		posX = in.readShort();
		posY = in.readByte();
		kind = in.readByte();
	}

	public String describe()
	{
		return "Sprite {" + posX + "," + posY + "} kind:" + kind;
	}

	public abstract void render( Graphics g );
}
