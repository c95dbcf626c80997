package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * objects[4], a door 26 wide and 40 high. It leads to passage destY of area destX (a negative destX
 * makes it the level's exit), and extraByte is the compass shown on arrival. State bits: 1 locked,
 * 2 used, 0x10 an elevator (21 closed, 17 half open, 16 open), 0x20 one-way, 0x40 opened with the
 * key or the goal items (65 locked, 64 open).
 */
public class Passage extends Sprite
{
	public byte state;
	public byte destX;
	public byte destY;
	public byte extraByte;

	public void load( DataInputStream in ) throws IOException
	{
		super.load( in );
		state = in.readByte();
		destX = in.readByte();
		destY = in.readByte();
		extraByte = in.readByte();
	}

	public String describe()
	{
		return "Passage {" + posX + "," + posY + "} state:" + state + " to " + destY + "@" + destX + " compass:" + extraByte;
	}

	public void render( Graphics g )
	{
		int n;
		if( ( state & 0x10 ) != 0 )
			n = state == 16 ? 20 : state == 17 ? 87 : 86;
		else if( destX < 0 )
			n = 15;
		else
			n = ( state & 1 ) != 0 ? 60 : 59;
		g.drawImage( Assets.images[n], posX, posY, Graphics.TOP | Graphics.LEFT );
	}
}
