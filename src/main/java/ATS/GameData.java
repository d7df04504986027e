/*
 * Runs a canvas-based game shell as a screen state machine: a splash, a main menu with options and
 * language lists, a character and profile screen, a text screen, and two table modes whose work is
 * handed to GameCanvas. The loop in run paces repaints about every 100 ms. Each paint first
 * applies any pending nextState through changeScreen, then dispatches on state, reading the
 * keyCode left by the key and soft-key callbacks. Two RecordStores persist data: the constructor
 * loads a 4-byte settings record, a 67-byte table record and the string table for the chosen
 * language, and saveSettings rewrites only the settings record. All text goes through drawText,
 * which cuts 8x8 glyphs out of a bitmap font image.
 */
package ATS;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameData extends Canvas implements Runnable, CommandListener
{
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Music and the vibration tone use separate players, so each play call closes only its own
	 * previous player and a tone does not cut off the music.
	 */
	private Player player = null;
	private Player customPlayer = null;
	//Screen states
	/*0 - Main menu
	 *1 - Table, opened from the fourth main menu entry
	 *2 - Table, opened from the profile screen or the resume entry
	 *3 - Text screen
	 *4 - Splash screen
	 *5 - Profile screen
	 */
	public byte state = 4;
	/**
	 * Holds the last input: a game action constant, the raw KEY_STAR or KEY_POUND code, or 0 for
	 * none. The callbacks write it; paint and the screen handlers read it and usually reset it.
	 */
	private int keyCode = 0;
	//Tell the thread when to stop
	public boolean running = true;
	//The number of frames animated
	private int frames = 0;
	//Save data for: music on, vibration on, character, language
	private byte[] saveData = {1,1,1,0};
	//The save info for the profile
	public byte[] table = null;
	/**
	 * Decides whether the main menu includes the getString(2) entry. The constructor derives it
	 * from the stored table record, entering a game from the profile sets it, and the return paths
	 * to the menu clear it.
	 */
	private boolean canResume = false;
	//The table
	private GameCanvas game = null;
	//Textstring info
	private byte[] text = null;
	/**
	 * Holds the start index of each of the 70 strings in text, plus one closing end index, so
	 * getString(i) needs i+1 and only 0 to 69 are valid.
	 */
	private int[] textOffset = null;
	//Index in the array of menu items
	public int menuItem = 0;
	//Array of menu items
	public Vector menuStrings = new Vector();
	//Text variables
	private Image alphabet = null;
	public Image titlescreen = null;
	public Image tableImage = null;
	public Image hud = null;
	public Image balls = null;
	/**
	 * Counts splash ticks. At 60 the logo is drawn and the logo tune starts; at 0 the game images
	 * load and the menu opens, so the splash lasts about 60 loop ticks.
	 */
	public int countDown = 60;
	/**
	 * When set, the menu, profile and text screens redraw the background and all their text.
	 * Otherwise they draw only small changes, which is why a screen change must set it.
	 */
	public boolean updateScreen = true;
	/**
	 * Holds a pending screen change, where 0 means none. Values 1 to 3 build a GameCanvas with
	 * different flags and 4 restarts the menu music; paint applies it before drawing the next
	 * frame.
	 */
	public int nextState = 0;
	public void initialize()
	{

	}
	/**
	 * Called once the splash finishes, so the Ok and Back soft keys exist only from the menu
	 * onward.
	 */
	public void addCommands()
	{
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	/**
	 * Maps Ok to FIRE and Back to GAME_A, so soft keys follow the same paths in paint as the
	 * keypad.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command == okCommand)
			keyCode = Canvas.FIRE;
		else if(command == backCommand)
			keyCode = Canvas.GAME_A;
	}
	/**
	 * Game action constants differ from the raw KEY_STAR and KEY_POUND codes, so storing the raw
	 * codes for those two keys keeps them distinguishable in keyCode.
	 */
	protected void keyPressed(int key)
	{
		keyCode = getGameAction(key);
		if(key == Canvas.KEY_STAR)
			keyCode = Canvas.KEY_STAR;
		if(key == Canvas.KEY_POUND)
			keyCode = Canvas.KEY_POUND;
	}
	/**
	 * Plays only when saveData[1] is 1. Any earlier tone player is closed first, then vib.imy
	 * plays once, and any failure is ignored.
	 */
	public void playVibration()
	{
		if(saveData[1] == 1)
			try
			{
				if(customPlayer != null)
					customPlayer.close();
				customPlayer = Manager.createPlayer(this.getClass().
				getResourceAsStream("/vib.imy"), "audio/imelody");
				customPlayer.realize();
				customPlayer.setLoopCount(1);
				customPlayer.prefetch();
				customPlayer.start();
			}
			catch(Exception e){}
	}
	public void update()
	{

	}
	/**
	 * Does nothing unless saveData[0] is 1. which 0 to 3 picks the menu, level-complete, logo or
	 * game-over MIDI. For any other value the stream stays null; the exception is swallowed, and
	 * the previous player has already been closed by then.
	 */
	public void playMusic(int which)
	{
		if(saveData[0] == 1)
			try
			{
				InputStream is = null;
				if(player != null)
					player.close();
				switch(which)
				{
				case 0:
					is = this.getClass().getResourceAsStream("/Menu.mid");
				break;
				case 1:
					is = this.getClass().getResourceAsStream("/LevelComplete.mid");
				break;
				case 2:
					is = this.getClass().getResourceAsStream("/CompanyLogo.mid");
				break;
				case 3:
					is = this.getClass().getResourceAsStream("/GameOver.mid");
				break;
				}
				player = Manager.createPlayer(is, "audio/midi");
				player.realize();
				player.setLoopCount(1);
				player.prefetch();
				player.start();
			}
			catch(Exception e){}
	}
	/**
	 * Stops without closing; playMusic closes the player on its next call.
	 */
	public void stopMusic()
	{
		try
		{
			if(player != null)
				player.stop();
		}
		catch(Exception e){}
	}
	/**
	 * Starts with an empty 67-byte table and default settings {music on, vibration on, character
	 * 1, language 0}, then replaces each with its stored record if one exists. Resume is offered
	 * only when a stored table has table[64] nonzero and table[65] other than 12 or 27. With
	 * stored settings the localized main menu appears, selecting the resume entry at index 2 when
	 * present; on a first run the language list appears instead. Any exception skips the remaining
	 * steps, including loading the font image.
	 */
	public GameData()
	{
		//Create array to hold max data size
		table = new byte[67];
		try
		{
			//Create database and retrieve data
			RecordStore database = RecordStore.openRecordStore("TSPTableInfo", true);
			//Save data exists
			if(database.getNumRecords() != 0)
			{
				// Uses the first record id the enumeration yields. The array becomes the stored
				// record, so its length is whatever was written, not necessarily 67.
				table = database.getRecord(database.enumerateRecords(null, null, true).nextRecordId());
				//You can resume, probably
				canResume = true;
				//No
				if(table[64] == 0)
					canResume = false;
				//No
				if(table[65] == 12)
					canResume = false;
				//No
				if(table[65] == 27)
					canResume = false;
			}
			database.closeRecordStore();
			database = RecordStore.openRecordStore("TSPGameInfo", true);
			//Settings exist
			if(database.getNumRecords() != 0)
			{
				// saveSettings always writes exactly 4 bytes, matching the four saveData indices
				// used throughout.
				saveData = database.getRecord(database.enumerateRecords(null, null, true).nextRecordId());
				loadText();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 2;
				else
					menuItem = 0;
			}
			//Settings do not exist, ask for the language
			else
			{
				loadText();
				menuStrings.addElement("English");
				menuStrings.addElement("Fran\u00e7ais");
				menuStrings.addElement("Espa\u00f1ol");
				menuStrings.addElement("Deutsch");
				// The languages are listed in the same order as the saveData[3] codes 0 to 3 that
				// updateMenu assigns, so the language code doubles as the row index.
				menuItem = saveData[3];
			}
			database.closeRecordStore();
			// The font image loads after both stores; drawText depends on it.
			alphabet = Image.createImage("/Alpha.png");
		}catch(Exception e){}
		initialize();
	}
	public void startThread()
	{
		new Thread(this).start();
	}
	/**
	 * The loop continues while running is false, a value it sets on entry, so setting running to
	 * true ends it. Each tick repaints, and paint does all game and screen work on the UI side.
	 */
	public void run()
	{
		long sleep = 30;
		boolean unpause = false;
		long target = System.currentTimeMillis();
		//Very simple game loop
		running = false;
		frames = 0;
		while(running == false)
		{
			// target is taken after each sleep, so a frame of 5 ms of work sleeps 100 - 5 = 95.
			// It never goes below 3 ms.
			sleep = 100 - (System.currentTimeMillis() - target);
			if(sleep < 3)
				sleep = 3;
	        try
	        {
	        	Thread.currentThread().sleep(sleep);
	        }
	        catch(Exception e){}
			target = System.currentTimeMillis();
			repaint();
			// While hidden, ticks continue but are marked. On the first tick after the canvas is
			// visible again, updateScreen forces a full redraw, because the partial redraws assume
			// the previous frame is still on screen.
			if(!isShown())
			{
				unpause = true;
				continue;
			}
			if(unpause == true)
			{
				updateScreen = true;
				unpause = false;
			}
		}
	}
	/**
	 * Runs in a fixed order: count the frame, call the update hook, apply a pending nextState, run
	 * the current screen, then clear keyCode. Direction keys are not cleared here, so a held
	 * direction stays in keyCode until keyReleased, and in state 2 it reaches game.onKey on every
	 * frame.
	 */
	protected void paint(Graphics g)
	{
		frames++;
		update();
		//Change screens
		if(nextState != 0)
			changeScreen();
		switch(state)
		{
		case 0:
			updateMenu(g);
		break;
		// In this table mode FIRE advances the game phase. GAME_A returns to the menu, with
		// nextState 4 restarting the menu music on the next paint; the menu list was already
		// rebuilt when this mode was chosen.
		case 1:
			if(keyCode == Canvas.FIRE)
				game.advancePhase();
			if(keyCode == Canvas.GAME_A)
			{
				state = 0;
				nextState = 4;
				keyCode = 0;
				updateScreen = true;
			}
			keyCode = 0;
			//If we are going to another screen not the game, skip some anim
			if(nextState != 0)
			{
				drawText(g, "Loading...", 1, 0, 50, 0);
				return;
			}
			game.animate();
			if(state == 1)
				game.render(g);
		break;
		// Passes any nonzero input to the game, including the raw star and pound codes.
		case 2:
			if(keyCode != 0)
				game.onKey(keyCode);
			//If we are going to another screen not the game, skip some anim
			if(nextState != 0)
			{
				drawText(g, "Loading...", 1, 0, 50, 0);
				break;
			}
			game.updateState();
			if(state == 2)
				game.render(g);
		break;
		case 3:
			updateIntro(g);
		break;
		// Splash screen: the logo is drawn only once, at tick 60, and the later ticks draw
		// nothing, so it stays visible. If loading the game images throws, state stays 4 with
		// countDown at 0, and the load is retried on every paint.
		case 4:
			try
			{
				if(countDown != 0)
				{
					if(countDown == 60)
					{
						g.setColor(0);
						g.fillRect(0, 0, 128, 128);
						g.drawImage(Image.createImage("/GF.png"), 64, 64, Graphics.HCENTER|Graphics.VCENTER);
						playMusic(2);
						System.gc();
					}
					countDown--;
					break;
				}
				// These images are shared by all later screens, so the menu must not be reached
				// before this branch completes.
				titlescreen = Image.createImage("/Menu.png");
				tableImage = Image.createImage("/Table.png");
				hud = Image.createImage("/UI.png");
				balls = Image.createImage("/Balls.png");
				state = 0;
				playMusic(0);
				updateScreen = true;
				addCommands();
			}catch(Exception e){}
		break;
		case 5:
			updateProfile(g);
		break;
		}
		// Holds left, right, up and down across frames; any other key counts as one press per
		// frame.
		if(keyCode != Canvas.LEFT
		&&keyCode != Canvas.RIGHT
		&&keyCode != Canvas.UP
		&&keyCode != Canvas.DOWN)
			keyCode = 0;
	}
	/**
	 * A menu action is chosen by comparing the selected text with the current localized strings,
	 * or with the literal language names, so the list contents decide what FIRE does. UP and DOWN
	 * wrap: from row 0, UP moves to size()-1.
	 */
	private void updateMenu(Graphics g)
	{
		switch(keyCode)
		{
		case Canvas.UP:
			menuItem--;
			if(menuItem < 0)
				menuItem = menuStrings.size() - 1;
			keyCode = 0;
			updateScreen = true;
		break;
		case Canvas.DOWN:
			menuItem++;
			if(menuItem == menuStrings.size())
				menuItem = 0;
			keyCode = 0;
			updateScreen = true;
		break;
		case Canvas.FIRE:
		{
			//This is not a clone, this IS the string in the Vector
			String selected = (String)menuStrings.elementAt(menuItem);
			// Every branch below refills the list. The GAME_A handling and the redraw rely on
			// menuStrings describing the screen now shown.
			menuStrings.removeAllElements();
			menuItem = 0;
			keyCode = 0;
			updateScreen = true;
			// Starts the profile at table[65] = 0, the character choice, and rebuilds the main
			// menu so that backing out of the profile finds it ready.
			if(selected.equals(getString(0)))
			{
				state = 5;
				table[65] = 0;
				updateScreen = true;
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				return;
			}
			else if(selected.equals(getString(1)))
			{
				// Starts the profile at step 21 and sets table[64] to 3, so FIRE there goes
				// straight to a game without a character choice.
				state = 5;
				table[65] = 21;
				table[64] = 3;
				updateScreen = true;
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				return;
			}
			else if(selected.equals(getString(5)))
			{
				// The exit entry ends the MIDlet through the shared Main instance.
				Main.instance.destroyApp(false);
				Main.instance.notifyDestroyed();
				return;
			}
			else if(selected.equals("Espa\u00f1ol"))
			{
				// Sets the language code and reloads the strings before rebuilding the menu, so
				// the new entries appear in the new language; the settings are saved at once.
				saveData[3] = 2;
				loadText();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 2;
				else
					menuItem = 0;
				saveSettings();
			}
			else if(selected.equals("Deutsch"))
			{
				saveData[3] = 3;
				loadText();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 2;
				else
					menuItem = 0;
				saveSettings();
			}
			else if(selected.equals("Fran\u00e7ais"))
			{
				saveData[3] = 1;
				loadText();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 2;
				else
					menuItem = 0;
				saveSettings();
			}
			else if(selected.equals("English"))
			{
				saveData[3] = 0;
				loadText();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 2;
				else
					menuItem = 0;
				saveSettings();
			}
			else if(selected.equals(getString(7)))
			{
				// Opens the language list with the current language highlighted, because the row
				// order equals the language codes.
				menuStrings.addElement("English");
				menuStrings.addElement("Fran\u00e7ais");
				menuStrings.addElement("Espa\u00f1ol");
				menuStrings.addElement("Deutsch");
				menuItem = saveData[3];
			}
			else if(selected.equals(getString(3)))
			{
				// Options submenu rows: row 0 is the music toggle (9 when on, 8 when off), row 1
				// the vibration toggle (11 when on, 10 when off), then 7 for languages and 6 for
				// back. The cursor starts on back.
				if(saveData[0] == 1)
					menuStrings.addElement(getString(9));
				else
					menuStrings.addElement(getString(8));
				if(saveData[1] == 1)
					menuStrings.addElement(getString(11));
				else
					menuStrings.addElement(getString(10));
				menuStrings.addElement(getString(7));
				menuStrings.addElement(getString(6));
				menuItem = menuStrings.size() - 1;
			}
			else if(selected.equals(getString(8)))
			{
				// Turning music on restarts the menu tune. The cursor stays at 0, the music row,
				// because it was reset above.
				saveData[0] = 1;
				playMusic(0);
				menuStrings.addElement(getString(9));
				if(saveData[1] == 1)
					menuStrings.addElement(getString(11));
				else
					menuStrings.addElement(getString(10));
				menuStrings.addElement(getString(7));
				menuStrings.addElement(getString(6));
				saveSettings();
			}
			else if(selected.equals(getString(9)))
			{
				saveData[0] = 0;
				menuStrings.addElement(getString(8));
				if(saveData[1] == 1)
					menuStrings.addElement(getString(11));
				else
					menuStrings.addElement(getString(10));
				menuStrings.addElement(getString(7));
				menuStrings.addElement(getString(6));
				stopMusic();
				saveSettings();
			}
			else if(selected.equals(getString(10)))
			{
				// Vibration toggles put the cursor back on row 1. Switching it on plays the tone
				// at once, as feedback.
				if(saveData[0] == 1)
					menuStrings.addElement(getString(9));
				else
					menuStrings.addElement(getString(8));
				saveData[1] = 1;
				menuStrings.addElement(getString(11));
				menuStrings.addElement(getString(7));
				menuStrings.addElement(getString(6));
				menuItem = 1;
				playVibration();
				saveSettings();
			}
			else if(selected.equals(getString(11)))
			{
				if(saveData[0] == 1)
					menuStrings.addElement(getString(9));
				else
					menuStrings.addElement(getString(8));
				saveData[1] = 0;
				menuStrings.addElement(getString(10));
				menuStrings.addElement(getString(7));
				menuStrings.addElement(getString(6));
				menuItem = 1;
				saveSettings();
			}
			else if(selected.equals(getString(6)))
			{
				// Returning from options selects the options entry in the main menu: row 3 with
				// resume present, row 2 without.
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 3;
				else
					menuItem = 2;
			}
			else if(selected.equals(getString(4)))
			{
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 4;
				else
					menuItem = 3;
				// At the next paint changeScreen builds GameCanvas(this, false, true) for state 1.
				// The menu was rebuilt first, with the cursor on this entry, so GAME_A there can
				// return to it directly.
				nextState = 3;
				state = 1;
				stopMusic();
				//Show loading text
				g.setClip(0, 0, 128, 128);
				g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawText(g, "Loading...", 1, 0, 50, 0);
				return;
			}
			else if(selected.equals(getString(2)))
			{
				// Resume is selectable only while canResume is true, so this rebuild always
				// includes entry 2. nextState 2 builds GameCanvas(this, true, false) for state 2.
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				state = 2;
				stopMusic();
				nextState = 2;
				//Show loading text
				g.setClip(0, 0, 128, 128);
				g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawText(g, "Loading...", 1, 0, 50, 0);
				return;
			}
		}
		break;
		case Canvas.GAME_A:
		{
			keyCode = 0;
			updateScreen = true;
			// Back from the options submenu, detected by the presence of string 6, returns to the
			// main menu. Back anywhere else, including the first-run language list, exits the
			// application.
			boolean inOptions = false;
			for(int i=0;i<menuStrings.size();i++)
				if(((String)menuStrings.elementAt(i)).equals(getString(6)) == true)
					inOptions = true;
			menuStrings.removeAllElements();
			menuItem = 0;
			if(inOptions == true)
			{
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				if(canResume)
					menuItem = 3;
				else
					menuItem = 2;
			}
			else
			{
				Main.instance.destroyApp(false);
				Main.instance.notifyDestroyed();
				return;
			}
		}
		break;
		}
		// A full redraw centres each entry on its own 8-pixel row from y = 50.
		if(updateScreen == true)
		{
			//Reset flag
			updateScreen = false;
			//Assuming each item is 8 pixels high
			g.setClip(0, 0, 128, 128);
			g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
			for(int i=0;i<menuStrings.size();i++)
				drawText(g, (String)menuStrings.elementAt(i), 1, 0, 50 + (8 * i), 0);
		}else if ((frames & 7) == 0)
		{
			// Between full redraws the selected row blinks. On frames where frames & 7 is 0, the
			// background is repainted over that row alone; for menuItem 2 that is y 66 to 73. On
			// the next frame the text returns, so the row is hidden for one frame in eight.
			g.setClip(0, 50 + (8 * menuItem), 128, 8);
			g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
		}else if ((frames & 7) == 1)
		{
			drawText(g, (String)menuStrings.elementAt(menuItem), 1, 0, 50
			+ (8 * menuItem), 0);
		}
	}
	//Changes a screen
	void changeScreen()
	{
		// Only nextState 1 to 3 create a new GameCanvas, replacing the old one; 4 only restarts
		// the music. Resetting to 0 makes each request take effect once.
		switch(nextState)
		{
		case 1:
			game = new GameCanvas(this, false, false);
		break;
		case 2:
			game = new GameCanvas(this, true, false);
		break;
		case 3:
			game = new GameCanvas(this, false, true);
		break;
		case 4:
			playMusic(0);
		break;
		}
		nextState = 0;
	}
	/**
	 * Handles input and drawing for the profile steps kept in table[65]. FIRE advances, starts a
	 * game or returns to the menu; LEFT and RIGHT change the character only at step 0; GAME_A
	 * steps back. At any FIRE step not listed in the switch, only a redraw is requested.
	 */
	private void updateProfile(Graphics g)
	{
		if(keyCode == Canvas.FIRE)
		{
			updateScreen = true;
			// table[65] is the profile step. 0 is character choice, 1 to 11 and 21 to 26 start
			// the game, and 12 and 27 to 31 return to a menu without the resume entry.
			switch(table[65])
			{
			case 0:
				table[65] = 1;
				// Copies the chosen character into the table record and sets table[64] to 10, then
				// moves to step 1.
				table[66] = saveData[2];
				table[64] = 10;
			break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				//Go to game
				state = 2;
				canResume = true;
				stopMusic();
				nextState = 1;
				//Show loading text
				g.setClip(0, 0, 128, 128);
				g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawText(g, "Loading...", 1, 0, 50, 0);
			break;
			case 12:
				// Both return groups save the settings and rebuild the menu without the resume
				// entry. This group leaves the cursor on row 0; the steps 27 to 31 group puts it
				// on row 1.
				state = 0;
				playMusic(0);
				canResume = false;
				saveSettings();
				menuStrings.removeAllElements();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				menuItem = 0;
				return;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				//Go to game
				state = 2;
				canResume = true;
				nextState = 1;
				stopMusic();
				//Show loading text
				g.setClip(0, 0, 128, 128);
				g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawText(g, "Loading...", 1, 0, 50, 0);
			break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				state = 0;
				playMusic(0);
				canResume = false;
				saveSettings();
				menuStrings.removeAllElements();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				menuItem = 1;
				return;
			}
			return;
		}
		//Back from the screen that follows character selection
		if(table[65] == 1)
			if(keyCode == Canvas.GAME_A)
			{
				table[65] = 0;
				keyCode = 0;
				updateScreen = true;
			}
		//Player is on character selection
		if(table[65] == 0)
			switch(keyCode)
			{
			// The character index wraps within 0 to 2: LEFT from 0 reaches -1 and becomes 2. Each
			// change is saved at once.
			case Canvas.LEFT:
				saveData[2]--;
				if(saveData[2] < 0)
					saveData[2] = 2;
				keyCode = 0;
				updateScreen = true;
				saveSettings();
			break;
			case Canvas.RIGHT:
				saveData[2]++;
				if(saveData[2] > 2)
					saveData[2] = 0;
				keyCode = 0;
				updateScreen = true;
				saveSettings();
			break;
			case Canvas.GAME_A:
			{
				keyCode = 0;
				//Go back to main menu
				state = 0;
				updateScreen = true;
				menuStrings.removeAllElements();
				menuStrings.addElement(getString(0));
				menuStrings.addElement(getString(1));
				if(canResume)
					menuStrings.addElement(getString(2));
				menuStrings.addElement(getString(3));
				menuStrings.addElement(getString(4));
				menuStrings.addElement(getString(5));
				menuItem = 0;
			}
			return;
			}
		// Step 0 draws the labels, arrows, portrait and star ratings of the current character;
		// each portrait image is created again on every full redraw. Steps 1 to 11 and 21 to 26
		// draw two wrapped paragraphs, steps 12 and 27 a closing message, and steps 28 to 31 only
		// the background.
		if(updateScreen == true)
		{
			//Draw updateable parts of screen
			updateScreen = false;
			//Assuming each item is 8 pixels high
			g.setClip(0, 0, 128, 128);
			g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
			//Draw the screen
			switch(table[65])
			{
			//Character selection
			case 0:
				//Draw prompt
				drawText(g, getString(12), 1, 0, 117, 0);
				//Draw name label
				drawText(g, getString(13), 0, 10, 89, 0);
				//Draw first stat label
				drawText(g, getString(14), 0, 10, 97, 0);
				//Draw second stat label
				drawText(g, getString(15), 0, 10, 105, 0);
				//Draw arrows
				drawText(g, "<", 0, 30, 60, 0);
				drawText(g, ">", 0, 94, 60, 0);
				//Draw character
				try
				{
				switch(saveData[2])
				{
				case 0:
					//Draw Ken portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Ken.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
					//Draw character stats
					//Name
					drawText(g, "Ken", 0, 80, 89, 0);
					//First stat
					drawText(g, "***", 0, 80, 97, 0);
					//Second stat
					drawText(g, "*", 0, 80, 105, 0);
				break;
				case 1:
					//Draw Pam portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Pam.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
					//Draw character stats
					//Name
					drawText(g, "Pam", 0, 80, 89, 0);
					//First stat
					drawText(g, "**", 0, 80, 97, 0);
					//Second stat
					drawText(g, "**", 0, 80, 105, 0);
				break;
				case 2:
					//Draw Ike portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Ike.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
					//Draw character stats
					//Name
					drawText(g, "Ike", 0, 80, 89, 0);
					//First stat
					drawText(g, "*", 0, 80, 97, 0);
					//Second stat
					drawText(g, "***", 0, 80, 105, 0);
				break;
				}
				}catch(Exception e){}
			break;
			case 1:
				// Alignment 4 turns on word wrap: text starts at x 6 and wraps at x 123, nine
				// pixels per line.
				drawText(g, getString(16), 4, 6, 50, 123);
				drawText(g, getString(17), 4, 6, 70, 123);
			break;
			case 2:
				drawText(g, getString(18), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 3:
				drawText(g, getString(20), 4, 6, 50, 123);
				drawText(g, getString(21), 4, 6, 70, 123);
			break;
			case 4:
				drawText(g, getString(22), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 5:
				drawText(g, getString(23), 4, 6, 50, 123);
				drawText(g, getString(24), 4, 6, 70, 123);
			break;
			case 6:
				drawText(g, getString(25), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 7:
				drawText(g, getString(26), 4, 6, 50, 123);
				drawText(g, getString(27), 4, 6, 70, 123);
			break;
			case 8:
				drawText(g, getString(28), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 9:
				drawText(g, getString(29), 4, 6, 50, 123);
				drawText(g, getString(30), 4, 6, 70, 123);
			break;
			case 10:
				drawText(g, getString(31), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 11:
				drawText(g, getString(32), 4, 6, 50, 123);
				drawText(g, getString(33), 4, 6, 70, 123);
			break;
			case 12:
				try
				{
				switch(saveData[2])
				{
				case 0:
					//Draw Ken portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Ken.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
				break;
				case 1:
					//Draw Pam portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Pam.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
				break;
				case 2:
					//Draw Ike portrait
					g.setClip(0, 0, 128, 128);
					g.drawImage(Image.createImage("/Ike.png"), 48, 45,
					Graphics.TOP|Graphics.LEFT);
				break;
				}
				}catch(Exception e){}
				//Draw some text strings
				drawText(g, getString(39), 1, 0, 87, 0);
				drawText(g, getString(40), 4, 6, 100, 123);
			break;
			case 21:
				drawText(g, getString(18), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 22:
				drawText(g, getString(22), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 23:
				drawText(g, getString(25), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 24:
				drawText(g, getString(28), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 25:
				drawText(g, getString(31), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 26:
				drawText(g, getString(34), 4, 6, 50, 123);
				drawText(g, getString(47), 4, 6, 70, 123);
			break;
			case 27:
				drawText(g, getString(39), 1, 0, 87, 0);
				drawText(g, getString(41), 4, 6, 100, 123);
			break;
			}
		}
	}
	/**
	 * FIRE leaves this text screen for the main menu without resume and saves the settings.
	 * Otherwise the two strings are drawn once after each full-redraw request.
	 */
	private void updateIntro(Graphics g)
	{
		if(keyCode == Canvas.FIRE)
		{
			//Return
			state = 0;
			playMusic(0);
			canResume = false;
			saveSettings();
			menuStrings.removeAllElements();
			menuStrings.addElement(getString(0));
			menuStrings.addElement(getString(1));
			menuStrings.addElement(getString(3));
			menuStrings.addElement(getString(4));
			menuStrings.addElement(getString(5));
			menuItem = 0;
			updateScreen = true;
		}
		else if(updateScreen == true)
		{
			//Draw updateable parts of screen
			updateScreen = false;
			//Assuming each item is 8 pixels high
			g.setClip(0, 0, 128, 128);
			g.drawImage(titlescreen, 0, 0, Graphics.TOP|Graphics.LEFT);
			//Draw the screen
			//Draw text strings
			drawText(g, getString(42), 1, 0, 50, 0);
			drawText(g, getString(43), 4, 6, 70, 123);
		}
	}
	/**
	 * Deleting the store and then adding one record keeps the store at exactly one record, which
	 * is the one the constructor reads first. The delete throws when the store does not exist yet,
	 * and that is ignored.
	 */
	void saveSettings()
	{
		//Kill old database and save new data
		try
		{
			RecordStore.deleteRecordStore("TSPGameInfo");
		}catch(Exception e){}
		try
		{
			RecordStore database = RecordStore.openRecordStore("TSPGameInfo", true);
			database.addRecord(saveData, 0, 4);
			database.closeRecordStore();
		}catch(Exception e){}
	}
	/**
	 * Treats a held key's repeats as fresh presses.
	 */
	protected void keyRepeated(int key)
	{
		keyPressed(key);
	}
	/**
	 * Clears any held direction, so it stops reaching the screens on the next frame.
	 */
	protected void keyReleased(int key)
	{
		keyCode = 0;
	}
	/**
	 * Fills size[k] with the pixel advance of each character and returns their sum, so size must
	 * hold at least s.length() entries. Narrow punctuation and i-like letters take 3 to 7 pixels,
	 * and everything else takes the full 8-pixel cell; for example "Hi!" gives 8 + 3 + 3 = 14.
	 */
	private int measureText(String s, int[] size)
	{
		int width = 0;
		for(int k=0;k<s.length();k++)
			switch(s.charAt(k))
			{
			case '"':
			case '('://They're kinda small
			case ')':
			case '-':
			case '=':
				width += 5;
				size[k] = 5;
			break;
			case '!':
			case '\'':
			case '.':
			case '1':
			case ':':
			case 'I':
			case 'i':
			case 'l':
			case '|':
			case '\u00a1':
				width += 3;
				size[k] = 3;
			break;
			case ' ':
			case ',':
			case ';':
			case '`':
			case '\u00cc':
			case '\u00cd':
			case '\u00ce':
			case '\u00cf':
			case '\u00ec':
			case '\u00ed':
			case '\u00ee':
			case '\u00ef':
				width += 4;
				size[k] = 4;
			break;
			case '+':
			case '[':
			case ']':
			case '^':
				width += 6;
				size[k] = 6;
			break;
			case '~':
			case '{':
			case '}':
			case '_':
				width += 7;
				size[k] = 7;
			break;
			default:
				width += 8;
				size[k] = 8;
			}
		return width;
	}
	/**
	 * The low two bits of alignment choose placement across the 128-pixel width: 1 centres, 2
	 * right-aligns, and anything else starts at x1. Bit 4 turns on word wrap at x2. For example, a
	 * 40-pixel string centred starts at 64 - 20 = 44.
	 */
	public void drawText(Graphics g, String s, int alignment, int x1,
	int y, int x2)
	{
		//Left
		//Top
		int x = x1;
		//Get string stats
		int[] size = new int[s.length()];
		int width = measureText(s, size);
		//Horizontal justification modifier
		if((alignment & 3) == 1)
			x = 64 - (width >> 1);
		//Horizontal justification modifier
		if((alignment & 3) == 2)
			x = 128 - width;
		int originalX = x;
		// Wrap mode handles one space-separated word at a time. If the word would end past x2, it
		// moves to originalX and 9 pixels down. After each word the space is skipped and x
		// advances 4 pixels, the same as a space's measured width; a run of spaces yields empty
		// words that each add 4.
		if((alignment & 4) == 4)
		{
			//Go through the string character by character
			for(int i=0;i<s.length();)
			{
				width = 0;
				//Find length of word
				for(int j=i,ch=s.charAt(j);ch!=' '&&ch!=0;)
				{
					width += size[j++];
					if(j < s.length())
						ch = s.charAt(j);
					else
						ch = 0;
				}
				//Automatically wrap
				if((x + width) > x2)
				{
					x = originalX;
					y += 9;
				}
				//Go through all the characters in the word
				for(int ch=s.charAt(i);ch!=' '&&ch!=0;)
				{
					// The font sheet holds 16 glyphs of 8x8 per 128-pixel row, starting at code
					// 32. Codes above 127 move down 32, so 160 onward follow right after 127. For
					// 'A' (65), the index is 33: ox = 264 & 127 = 8 and oy = (33 >> 4) * 8 = 16.
					// The 8x8 clip then shows only that cell of the offset sheet.
					if(ch > 127)
						ch -= 32;
					//Crop low bound
					int ox = ((ch - 32) * 8) & 0x7F;
					//Crop upper bound
					int oy = ((ch - 32) >> 4) * 8;
					//Crop the rectangle around the current character with the
					//x,y pt as the top left corner
					g.setClip(x, y, 8, 8);
					//Offset by the character and draw
					g.drawImage(alphabet, x - ox, y - oy, Graphics.TOP|Graphics.LEFT);
					//Move down the line
					x += size[i++];
					if(i < s.length())
						ch = s.charAt(i);
					else
						ch = 0;
				}
				// Skips the space or end marker that ended the word.
				i++;
				x += 4;
			}
			return;
		}
		// Without wrap, every character, spaces included, is drawn with the same cell lookup and
		// advanced by its measured width.
		for(int i=0;i<s.length();i++)
		{
			//Get character code
			int ch = s.charAt(i);
			//Convert upper bound
			if(ch > 127)
				ch -= 32;
			//Crop low bound
			int ox = ((ch - 32) * 8) & 0x7F;
			//Crop upper bound
			int oy = ((ch - 32) >> 4) * 8;
			//Crop the rectangle around the current character with the
			//x,y pt as the top left corner
			g.setClip(x, y, 8, 8);
			//Offset by the character and draw
			g.drawImage(alphabet, x - ox, y - oy, Graphics.TOP|Graphics.LEFT);
			//Move down the line
			x += size[i];
		}
	}
	/**
	 * Reads the language file chosen by saveData[3] in two passes, because a resource stream
	 * cannot be rewound. The first pass finds where each of the 70 zero-terminated strings starts
	 * and the total length; the second reads that many bytes into text.
	 */
	private void loadText()
	{
		textOffset = new int[71];
		try
		{
			InputStream read = null;
			//Figure out language
			switch(saveData[3])
			{
			case 0:
				//English
				while(read == null)
					read = this.getClass().getResourceAsStream("/Eng.dat");
			break;
			case 1:
				//French
				while(read == null)
					read = this.getClass().getResourceAsStream("/Fra.dat");
			break;
			case 2:
				//Spanish
				while(read == null)
					read = this.getClass().getResourceAsStream("/Spa.dat");
			break;
			case 3:
				//German
				while(read == null)
					read = this.getClass().getResourceAsStream("/Ger.dat");
			break;
			}
			//Text variables
			int count = 0;
			for(int i=0;i<70;i++)
			{
				textOffset[i] = count;
				while(read.read() != 0)
					count++;
				// The count includes each terminating zero byte, so every string span in text ends
				// with its 0 byte.
				count++;
			}
			textOffset[70] = count;
			read.close();
			read = null;
			// Reopens the same file to read the bytes whose count and offsets were just taken.
			switch(saveData[3])
			{
			case 0:
				//English
				while(read == null)
					read = this.getClass().getResourceAsStream("/Eng.dat");
			break;
			case 1:
				//French
				while(read == null)
					read = this.getClass().getResourceAsStream("/Fra.dat");
			break;
			case 2:
				//Spanish
				while(read == null)
					read = this.getClass().getResourceAsStream("/Spa.dat");
			break;
			case 3:
				//German
				while(read == null)
					read = this.getClass().getResourceAsStream("/Ger.dat");
			break;
			}
			text = new byte[count];
			int offset = 0;
			// A single read may return fewer bytes than asked, so reading repeats until all count
			// bytes are in.
			while(offset != count)
				offset += read.read(text, offset, count - offset);
			read.close();
		}catch(Exception e){}
	}
	//Returns the string at an index
	public String getString(int which)
	{
		return new String(text, textOffset[which],
		textOffset[which + 1] - textOffset[which]);
	}
}
