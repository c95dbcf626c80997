package unnamed;

import com.eldevik.nt.NTApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: loads a level's images and data on NTApp's worker thread, runs the game tick
 * and draws the player's area in the view. A level is the player followed by its areas, as
 * Player.load and Area.load read them, in /level0.dat to /level2.dat; it has as many areas as it
 * has names in NTApp.texts[33 + level].
 */
public class Level
{
	/**
	 * Room made in every list of an area, and for its tiles, before the area is loaded.
	 */
	private static final int MAX_OBJECTS = 48;
	private static final int MAX_TILES = 100;

	public static Level instance = new Level();
	public static Player player = new Player();
	public static Area[] levels;
	public static Area activeLevel;
	public static byte currentLevelIndex;

	public static int loadRequest;
	public static int loadMode;
	public static volatile boolean loading;
	public static volatile boolean loaded;
	public static Throwable loadError;
	private static int requests;

	/**
	 * The compass over the player's head: 1 none, 2 to 5 a direction.
	 */
	public static byte mode = 1;
	public static boolean hasItemRow;
	public static boolean stopped;
	/**
	 * Ticks left, or used in time mode; 32767 means no timer.
	 */
	public static short countdown = 32767;

	public static int cameraX;
	public static short viewX, viewY, viewWidth, viewHeight, mapWidth, mapHeight;

	private static Random random = new Random();

	private long nextTick;
	private int pressedKeys;
	private Guard[] guards = new Guard[MAX_OBJECTS];

	/**
	 * Asks the worker for level (-1: only the images shared by all levels) in game mode, 0 to 5.
	 */
	public static void requestLoad( int level, int mode )
	{
		synchronized( Level.class )
		{
			loadRequest = level;
			loadMode = mode;
			loaded = false;
			loading = true;
			loadError = null;
			requests++;
		}
	}

	public static void awaitLoad() throws InterruptedException
	{
		synchronized( Level.class )
		{
			while( loading )
				Level.class.wait();
		}
	}

	/**
	 * Moves the loading screen's bar while it shows.
	 */
	public static void setLoadProgress( int percent )
	{
		NTApp app = NTApp.instance;
		if( app != null && app.menuState == 12 )
		{
			app.canvas.progress = percent;
			app.canvas.repaint();
		}
	}

	public static int randomBelow( int n )
	{
		return random.nextInt( n );
	}

	/**
	 * Loads the last requested level. A request made meanwhile leaves the result to the next run.
	 */
	public void run()
	{
		int level, gameMode, request;
		synchronized( Level.class )
		{
			level = loadRequest;
			gameMode = loadMode;
			request = requests;
		}
		Throwable error = null;
		try
		{
			Assets.imagesFiltered = true;
			Assets.loadImages( level );
			if( level >= 0 ) load( level, gameMode );
		}
		catch( Throwable t )
		{
			Logger.print( "Level " + level + " failed to load: " + t );
			error = t;
		}
		synchronized( Level.class )
		{
			if( request != requests ) return;
			loadError = error;
			loaded = level >= 0 && error == null;
			loading = false;
			Level.class.notifyAll();
		}
		if( loaded ) setLoadProgress( 100 );
	}

	private void load( int level, int gameMode ) throws IOException
	{
		String name = "/level" + level + ".dat";
		InputStream stream = Level.class.getResourceAsStream( name );
		if( stream == null ) throw new IOException( name + " not found" );
		DataInputStream in = new DataInputStream( stream );
		try
		{
			player.load( in );
			Area[] areas = new Area[NTApp.instance.texts[33 + level].length];
			for( int i = 0; i < areas.length; i++ )
			{
				currentLevelIndex = (byte)i;
				Area area = areas[i] = new Area();
				area.tiles = new byte[MAX_TILES];
				for( int type = 0; type < 10; type++ )
					area.objects[type] = newObjects( type );
				area.load( in );
			}
			levels = areas;
		}
		finally
		{
			in.close();
		}
		currentLevelIndex = player.level;
		activeLevel = levels[player.level];
		stopped = false;
		mode = 1;
		countdown = (short)( level == 0 || gameMode == 5 ? 8100 : gameMode == 1 ? 0 : 32767 );
		if( gameMode == 4 || gameMode == 5 ) player.lives = 1;
		if( gameMode == 2 )
		{
			// Beginner mode: every door with a destination is open, elevators aside.
			for( int i = levels.length; --i >= 0; )
				for( int j = levels[i].counts[4]; --j >= 0; )
				{
					Passage passage = (Passage)levels[i].objects[4][j];
					if( passage.destX >= 0 && ( passage.state & 0x10 ) == 0 ) passage.state &= ~1;
				}
		}
		nextTick = 0;
		pressedKeys = 0;
	}

	private static Sprite[] newObjects( int type )
	{
		Sprite[] list;
		switch( type )
		{
			case 0: list = new Door[MAX_OBJECTS]; break;
			case 1: list = new Decoration[MAX_OBJECTS]; break;
			case 2: list = new Gate[MAX_OBJECTS]; break;
			case 3: list = new Crate[MAX_OBJECTS]; break;
			case 4: list = new Passage[MAX_OBJECTS]; break;
			case 5: list = new BackgroundImage[MAX_OBJECTS]; break;
			case 6: list = new DamageObject[MAX_OBJECTS]; break;
			case 7: list = new FloorSwitch[MAX_OBJECTS]; break;
			case 8: list = new Pickup[MAX_OBJECTS]; break;
			default: list = new Guard[MAX_OBJECTS];
		}
		for( int i = 0; i < MAX_OBJECTS; i++ )
		{
			switch( type )
			{
				case 0: list[i] = new Door(); break;
				case 1: list[i] = new Decoration(); break;
				case 2: list[i] = new Gate(); break;
				case 3: list[i] = new Crate(); break;
				case 4: list[i] = new Passage(); break;
				case 5: list[i] = new BackgroundImage(); break;
				case 6: list[i] = new DamageObject(); break;
				case 7: list[i] = new FloorSwitch(); break;
				case 8: list[i] = new Pickup(); break;
				default: list[i] = new Guard();
			}
		}
		return list;
	}

	/**
	 * Called every frame with the keys held and newly pressed; runs a game tick nine times a
	 * second. Keys pressed between two ticks count at the next.
	 */
	public void update( int held, int pressed )
	{
		pressedKeys |= pressed;
		long now = System.currentTimeMillis();
		if( now < nextTick ) return;
		nextTick = ( now - nextTick > 1000 ? now : nextTick ) + 111;
		tick( held, pressedKeys );
		pressedKeys = 0;
	}

	/**
	 * One game tick: the player acts in its area, then the guards, hazards and exploding barrels of
	 * every area, each with that area made current; then the timer and the lives.
	 */
	void tick( int held, int pressed )
	{
		if( stopped ) return;
		currentLevelIndex = player.level;
		activeLevel = levels[player.level];
		player.handleInput( held, pressed );
		for( int i = levels.length; --i >= 0; )
		{
			Area area = levels[i];
			currentLevelIndex = (byte)i;
			activeLevel = area;
			// Guards re-sort their list as they move, so they are taken from a copy.
			int count = area.counts[9];
			System.arraycopy( area.objects[9], 0, guards, 0, count );
			for( int j = 0; j < count; j++ )
				guards[j].advanceFrame( 1 );
			for( int j = area.counts[6]; --j >= 0; )
				( (DamageObject)area.objects[6][j] ).updateBehavior();
			for( int j = area.counts[3]; --j >= 0; )
				( (Crate)area.objects[3][j] ).explode();
		}
		currentLevelIndex = player.level;
		activeLevel = levels[player.level];
		if( countdown != 32767 )
		{
			if( loadMode == 1 )
			{
				if( countdown < 32766 ) countdown++;
			}
			else if( --countdown <= 0 )
			{
				countdown = 0;
				stopped = true;
			}
		}
		if( player.lives <= 0 ) stopped = true;
	}

	/**
	 * Draws the player's area in the view, scrolled to keep the player in the middle while the
	 * area allows, and leaves the clip as it found it.
	 */
	public void render( Graphics g )
	{
		Area area = levels[player.level];
		cameraX = player.posX + 8 - viewWidth / 2;
		if( cameraX > area.posX + area.width - viewWidth ) cameraX = area.posX + area.width - viewWidth;
		if( cameraX < area.posX ) cameraX = area.posX;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect( viewX, viewY, viewWidth, viewHeight );
		g.translate( viewX - cameraX, viewY );
		area.render( g );
		g.translate( cameraX - viewX, -viewY );
		g.setClip( cx, cy, cw, ch );
	}
}
