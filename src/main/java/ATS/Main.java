/*
 * MIDlet entry point that creates a GameData screen, shows it, starts its thread on start, and
 * stops music and saves settings on destroy.
 */
package ATS;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	/* Main */
	
	public GameData screen = null;
	
	public static Random random = new Random();
	
	public static Main instance = null;
	
	public Main()
	{
		System.gc();
		
		// Exposes this MIDlet through a static field for access without a reference.
		instance = this;
		
		if(screen == null)
		{
			screen = new GameData();
		}
		
		Display.getDisplay(this).setCurrent(screen);
	}
	
	protected void startApp()
	{
		screen.startThread();
	}
	
	protected void pauseApp()
	{
		screen.running = true;
	}
	
	public void destroyApp(boolean unconditional)
	{
		screen.stopMusic();
		
		screen.running = true;
		
		screen.saveSettings();
		
		// After this, calls through screen on this instance throw NullPointerException.
		screen = null;
	}
}
