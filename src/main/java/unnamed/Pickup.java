package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * objects[8], an item lying in the level (or carried by a guard). Kinds: 0 taken, 1 key, 2
 * crowbar, 3 level 1's goal item, 4 stun gun, 5 level 0's goal item, 6 a crank of level 2, 7 to 9
 * hints.
 */
public class Pickup extends Sprite
{
	/**
	 * Image of each kind: the item row's icons, 3 the stun gun and 14 a hint.
	 */
	private static final byte[] icons = { 0, 6, 1, 2, 3, 4, 5, 14, 14, 14 };

	public void render( Graphics g )
	{
		if( kind != 0 )
			g.drawImage( Assets.images[icons[kind]], posX, posY, Graphics.TOP | Graphics.LEFT );
	}
}
