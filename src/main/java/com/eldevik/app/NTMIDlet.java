package com.eldevik.app;

import com.nokia.mid.sound.Sound;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.LoadingCanvas;

/**
 * The start: shows the splash while NTApp loads behind it, then, after the intro, plays the title
 * music unless sound is off and lets the menus start.
 */
public class NTMIDlet extends MIDlet implements Runnable
{
	public static boolean introFinished;
	public static boolean soundMuted;
	public static Sound titleMusic;

	private LoadingCanvas canvas;

	protected void startApp()
	{
		if( canvas != null ) return;
		Image splash = null;
		try
		{
			splash = Image.createImage( "/splash.png" );
		}
		catch( IOException e )
		{
			System.out.println( e );
		}
		canvas = new LoadingCanvas( this, "com.eldevik.nt.NTApp", splash, 0xFFFFFF );
		Display.getDisplay( this ).setCurrent( canvas );
		new Thread( this ).start();
	}

	/**
	 * The intro: the splash stays three seconds.
	 */
	public void run()
	{
		try
		{
			Thread.sleep( 3000 );
		}
		catch( InterruptedException e )
		{
		}
		introFinished = true;
		if( !soundMuted && titleMusic != null ) titleMusic.play( 1 );
		canvas.startScreen();
	}

	// Nothing is held that a pause or the end would have to give back.
	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
