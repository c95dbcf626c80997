package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * objects[1], a light switch: kind 1 on, 0 off. The lights of objects[2] (Gate) follow it.
 */
public class Decoration extends Sprite
{
	public void render( Graphics g )
	{
		g.drawImage( Assets.images[kind == 1 ? 50 : 51], posX, posY, Graphics.TOP | Graphics.LEFT );
	}
}
