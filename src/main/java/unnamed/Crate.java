package unnamed;

import com.nokia.mid.sound.Sound;
import com.eldevik.nt.NTApp;

import javax.microedition.lcdui.Graphics;

/**
 * objects[3], what stands on the floor in the player's and the guards' way; the player climbs onto
 * it. Kind bits: 1 the crowbar opens it, 2 a red barrel (a guard's shot sets kind 16 and it
 * explodes), 4 a barrier that a floor switch removes (kind 20), 8 a plank of a walkway, 16 open or
 * gone, 0x40 standing back (out of the way, but the crowbar reaches it).
 */
public class Crate extends Sprite
{
	/**
	 * Crowbar blows taken, or the ticks of an explosion.
	 */
	public byte frame;

	public int getHitSize()
	{
		return ( kind & 4 ) != 0 ? 10 : ( kind & 8 ) != 0 ? 40 : ( kind & 0x40 ) != 0 ? 30 : 26;
	}

	public int getDepth()
	{
		return ( kind & 4 ) != 0 ? 114 : ( kind & 8 ) != 0 ? 8 : ( kind & 0x40 ) != 0 ? 40 : 26;
	}

	/**
	 * A crowbar blow. The third opens a crate that the crowbar opens.
	 */
	public void tick()
	{
		if( ( kind & 1 ) != 0 && ++frame >= 3 )
			kind |= 16;
	}

	/**
	 * One game tick of an exploding red barrel: the first plays the explosion and shows its
	 * message, and after six it is gone.
	 */
	public void explode()
	{
		if( kind != 16 || frame >= 6 ) return;
		if( frame++ == 0 )
		{
			NTApp app = NTApp.instance;
			if( app.soundSetting[0] != 0 )
			{
				Sound sound = Assets.sounds[4];
				if( sound.getState() == 1 ) sound.play( 1 );
			}
			app.canvas.setItems( app.texts[59], 7 );
		}
	}

	public void render( Graphics g )
	{
		int n;
		if( kind == 16 )
		{
			if( frame >= 6 ) return;
			n = ( frame & 1 ) == 0 ? 58 : 21;
		}
		else if( ( kind & 20 ) == 20 ) return;
		else if( ( kind & 16 ) != 0 ) n = 57;
		else if( ( kind & 2 ) != 0 ) n = 54;
		else if( ( kind & 4 ) != 0 ) n = 56;
		else if( ( kind & 8 ) != 0 ) n = 22;
		else if( ( kind & 0x40 ) != 0 ) n = 55;
		else n = ( kind & 1 ) != 0 ? 53 : 52;
		g.drawImage( Assets.images[n], posX, posY, Graphics.TOP | Graphics.LEFT );
	}
}
