package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * objects[0], pieces 40 pixels wide. In level 1 they make ducts: kind 1 an opening that the player
 * climbs into and out of, 0 a closed piece between. In levels 0 and 2 they make ropes: kind 6 the
 * left end, kind 10 the right end, pieces of another kind between.
 */
public class Door extends Sprite
{
	public void render( Graphics g )
	{
		g.drawImage( Assets.images[kind == 0 ? 47 : kind == 1 ? 48 : 49], posX, posY, Graphics.TOP | Graphics.LEFT );
	}
}
