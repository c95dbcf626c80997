/*
 * Holds one level's strip of 40-pixel background tiles and ten per-type lists of sprites, each
 * list kept sorted by ascending posX. load fills the tiles and lists from a stream in a fixed type
 * order. render, moveObjectTo and findCollision rely on that ordering to stop scanning early.
 * Moving a guard also moves its key item and renumbers other guards' keyIndex values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Area extends Sprite
{
	/**
	 * Indexed by object type (0 ducts through 9 guards, as load reads them); counts[k] is how many
	 * leading entries of objects[k] are live, and each array must already hold enough Sprite
	 * objects before load.
	 */
	public Sprite[][] objects = new Sprite[11][];
	public byte[] counts = new byte[11];
	public short width;
	public byte levelNumber;
	/**
	 * One tile id per 40 pixels of width; render draws image 31 plus the id.
	 */
	public byte[] tiles;
	
	public Area()
	{
		levelNumber = Level.currentLevelIndex;
	}
	
	public void load( DataInputStream in ) throws IOException
	{
		super.load( in );
		short tileCount;
		int i;
		byte j;
		Sprite[] tempList;
		width = in.readShort();
		Logger.print( describe() );
		// Tiles are 40 pixels wide, so a width of 400 reads 10 tile bytes, and tiles must already
		// hold at least that many.
		tileCount = (short)(width / 40);
		in.readFully( tiles, 0, tileCount );
		// Ducts
		counts[0] = j = in.readByte();
		Logger.print( j + " Ducts." );
		tempList = objects[0];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// LightSwitches
		counts[1] = j = in.readByte();
		Logger.print( j + " LightSwitches." );
		tempList = objects[1];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Lights
		counts[2] = j = in.readByte();
		Logger.print( j + " Lights." );
		tempList = objects[2];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Crates
		counts[3] = j = in.readByte();
		Logger.print( j + " Crates." );
		tempList = objects[3];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Passages
		counts[4] = j = in.readByte();
		Logger.print( j + " Passages." );
		tempList = objects[4];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Background
		counts[5] = j = in.readByte();
		Logger.print( j + " BackgroundImages." );
		tempList = objects[5];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Damage
		counts[6] = j = in.readByte();
		Logger.print( j + " DamageObjects." );
		tempList = objects[6];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// FloorSwitches
		counts[7] = j = in.readByte();
		Logger.print( j + " FloorSwitches." );
		tempList = objects[7];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Items
		counts[8] = j = in.readByte();
		Logger.print( j + " Items." );
		tempList = objects[8];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
		// Guards
		counts[9] = j = in.readByte();
		Logger.print( j + " Guards." );
		tempList = objects[9];
		for( i = 0; i < j; i++ )
		{
			tempList[i].load( in );
			Logger.print( tempList[i].describe() );
		}
	}
	
	public String describe()
	{
		return "LEVEL " + levelNumber + "  {" + posX + "," + posY + "," + width + "}";
	}
	
	public void render( Graphics g )
	{
		int cr = g.getClipX() + g.getClipWidth();
		int i = g.getClipX();
		// Index of the tile under the clip's left edge; e.g. posX 0 and clip x 130 give tile 3,
		// whose left edge i is 120, so a partly visible tile is drawn too.
		int tn = (i - posX) / 40;
		i = posX + (tn * 40);
		while( i < cr ) 
		{
			g.drawImage( Assets.images[31 + tiles[tn++]], i, 0, Graphics.TOP | Graphics.LEFT );
			i += 40;
		}
		final int cull = g.getClipX() - 50;
		int i2;
		Sprite[] a;
		for( i = 0; i < 10; i++ ) 
		{
			// The player is drawn just before the guards, and only when it is in this area's
			// level.
			if( i == 9 ) 
			{
				if( Level.player.level == levelNumber )
					Level.player.render( g );
			}
			a = objects[i];
			i2 = counts[i];
			// Lists are sorted by posX, so scan back from the right end to the last sprite
			// starting left of the clip's right edge; if none does, i2 ends at -1 and nothing is
			// drawn.
			while( --i2 >= 0 ) 
			{
				if( a[i2].posX < cr )
					break;
			}
			// Draw leftward until a sprite starts at or before 50 pixels left of the clip, a
			// margin for sprites that reach into view.
			while( i2 >= 0 && a[i2].posX > cull )
				a[i2--].render( g );
		}
	}
	
	/**
	 * Finds s by identity among the live entries of that type and moves it; if s is not there,
	 * nothing changes.
	 */
	public void moveObject( int type, Sprite s, short x, short y )
	{
		Sprite[] a = objects[type];
		int i = counts[type];
		while( --i >= 0 ) 
		{
			if( a[i] == s ) 
			{
				moveObjectTo( type, i, x, y );
				return;
			}
		}
	}
	
	/**
	 * Moves entry _i to (x, y), shifting it to keep the list sorted by posX, and returns its new
	 * index. E.g. posX values 10,50,90,130 with _i 0 and x 100: i advances to 2, entries 1 and 2
	 * slide down one slot and the moved sprite lands at index 2.
	 */
	public int moveObjectTo( int type, int _i, short x, short y ) 
	{
		int i = _i;
		Sprite[] a = objects[type];
		Sprite t;
		Sprite b = a[_i];
		int e = counts[type] - 1;
		int li;
		Guard g;
		while( i < e && a[i + 1].posX < x )
			i++;
		while( i > 0 && a[i - 1].posX > x )
			i--;
		if( i > _i ) 
		{
			t = a[_i];
			System.arraycopy( a, _i + 1, a, _i, i - _i );
			a[i] = t;
		} 
		else if( i < _i ) 
		{
			t = a[_i];
			System.arraycopy( a, i, a, i + 1, _i - i );
			a[i] = t;
		}
		// A guard's key item sits in objects[8] at keyIndex (-1 for none) and moves with it, 12
		// pixels higher. That move shifts the items between its old and new index, so other
		// guards' indices in that span step by one; e.g. moving key 1 to 3 turns indices 2 and 3
		// into 1 and 2. objects[9] must be a Guard[] for the cast.
		if( type == 9 ) 
		{ // Guard
			g = (Guard)b;
			byte li2 = g.keyIndex;
			if( li2 != -1 ) 
			{
				// Adjust level-wide key indices to reflect change in ordering of objects[8] (items)
				Guard[] g2 = (Guard[])objects[9];
				li = moveObjectTo( 8, li2, x, (short)(y - 12) );
				int gi = counts[9];
				Guard other;
				if( li > li2 ) 
				{
					while( --gi >= 0 ) 
					{
						other = g2[gi];
						if( other.keyIndex > li2 && other.keyIndex <= li )
							other.keyIndex--;
					}
				} 
				else if( li < li2 )
					while( --gi >= 0 ) 
					{
						other = g2[gi];
						if( other.keyIndex < li2 && other.keyIndex >= li )
							other.keyIndex++;
					}
				g.keyIndex = (byte)li;
			}
		}
		b.posX = x;
		// posY is stored as a byte, so y must fit that range.
		b.posY = (byte)y;
		return i;
	}
	
	/**
	 * Returns the sprite of this type overlapping the box x..x2, y..y2, with w and h as that
	 * type's sprite size, or null. Scanning from the largest posX, sprites starting at or past x2
	 * are skipped, and the scan stops once a sprite ends at or before x, since every earlier one
	 * starts further left.
	 */
	public Sprite findCollision( int type, int x, int x2, int w, int y, int y2, int h )
	{
		Sprite r = null;
		Sprite[] a = objects[type];
		int i = counts[type];
		while( --i >= 0 ) 
		{
			if( a[i].posX >= x2 )
				continue;
			if( a[i].posX + w > x && a[i].posY < y2 && a[i].posY + h > y ) 
			{
				r = a[i];
				break;
			}
			if( a[i].posX + w <= x )
				break;
		}
		return r;
	}
}
