/*
 * Loads the game's shared images and tone sounds into static arrays indexed by fixed slot numbers.
 * Sounds come through NTApp's script buffer. Images are named in slot order by a resource list,
 * and a filter can limit the tile images to one level's set.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.eldevik.nt.NTApp;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Assets 
{  
	public static Image[] images = new Image[94]; 
	public static Sound[] sounds = new Sound[6]; 
	public static String[] soundFiles = { "/titlescreen.ott", "/stungun.ott", "/gunshot.ott", "/crowbar.ott", "/explosion.ott", "/beep.ott" }; 
	public static boolean imagesFiltered = false;
	
	public static void loadSounds() throws IOException
	{
		int index, length;
		byte[] data;
		NTApp app = NTApp.instance;
		index = 6;
		while (--index >= 0)
		{
			// loadScript returns the byte count placed in the shared scriptBuffer; the data is
			// copied to an exact-size array before Sound takes it, and the slot is left unchanged
			// when the length is not positive.
			length = app.loadScript(soundFiles[index]);
			if (length > 0)
			{
				data = new byte[length];
				System.arraycopy(app.scriptBuffer, 0, data, 0, length);
				sounds[index] = new Sound(data, Sound.FORMAT_TONE);
				data = null;
			}
		}
	}
	
	/**
	 * When filtered, the tile images 23 to 26 and 31 to 46 are freed, and only the set chosen by level
	 * is loaded again.
	 */
	public static void loadImages(int level) throws IOException
	{
		InputStream fs = Assets.class.getResourceAsStream("/filenames.txt");
		byte[] buf = new byte[24]; 
		int i, j; 
		String s;
		boolean wanted = true; 
		try
		{
			for (i = 0; i < 94; i++)
			{
				wanted = true;
				// Unfiltered, every image is wanted. Filtered with level -1, tile images are only
				// skipped, not freed; any other level frees them and image 29. Levels 0, 1 and 2
				// then each want just their own tile set, though images outside it that are
				// already loaded are kept.
				if (imagesFiltered)
				{
					if (level == -1)
					{
						if ((i >= 23 && i <= 26) ||
							(i >= 31 && i <= 46))
							wanted = false;
					}
					else
					{
						if (i == 29)
						{
							images[i] = null;
							wanted = false;
						}
						else if ((i >= 23 && i <= 26) ||
								 (i >= 31 && i <= 46))
							images[i] = null;
					}
					if (level == 0)
					{
						if (i == 26 || i == 25) {}
						else if (i >= 31 && i <= 34) {}
						else
							wanted = false;
					}
					else if (level == 1)
					{
						if (i == 24 || i == 23) {}
						else if (i >= 35 && i <= 39) {}
						else if (i == 45 || i == 46) {}
						else
							wanted = false;
					}
					else if (level == 2)
					{
						if (i == 24 || i == 23) {}
						else if (i >= 40 && i <= 44) {}
						else
							wanted = false;
					}
				}
				// Read the next whitespace-separated file name, prefixed with '/'
				buf[0] = (byte)'/';
				// A name is read for every index, wanted or not, so the list stays in step with
				// the slots; with '/' in buf[0] and one slot for the terminator, a name can be at
				// most 22 characters.
				do { buf[1] = (byte)fs.read(); }
				while (buf[1] <= 32);
				j = 1; 
				while (buf[j] > 32) 
				{ 
					buf[++j] = (byte)fs.read(); 
				}
				s = new String(buf, 0, j); 
				if (wanted)
				{
					// Images already present are kept, so repeated calls load only what is
					// missing; collecting garbage first lets memory from freed images be reused.
					if (images[i] == null)
					{
						System.gc(); images[i] = Image.createImage(s);
					}
				}
				// Progress runs from 1 after the first image to 99 after the 94th.
				Level.setLoadProgress((i + 1) * 99 / 94);
			}
		}
		finally
		{ 
			fs.close(); 
		}
	}
}
