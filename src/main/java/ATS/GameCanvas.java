/*
 * Runs one game of a pocketed ball table on a 128 by 128 screen. It builds the balls from a shared
 * byte table, then moves through aiming, power, spin, rolling and scoring states, and draws the
 * table, a HUD and a queue of text messages. Positions are fixed point, with the whole part in the
 * high byte. Angles use 512 steps per turn, with Ball.sinTable giving the sine and, at an offset
 * of 128, the cosine. onKey, updateState (or animate in the tutorial) and render share the state
 * fields, and Ball.game is pointed at this instance. Bytes 0 to 66 of data.table carry ball slots,
 * lives, level and a physics preset, and saveTable copies them into the record store.
 */
package ATS;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas
{
    /**
     * Incremented once per render call. Its low bit blinks the cue ball during placement and its
     * low three bits are passed to drawCue. It is reset to 0 when a shot is released.
     */
    private int frameCount = 0;
    /**
     * When true, render passes it to draw for every ball except the cue ball.
     */
    private boolean marksShown = false;
    /**
     * The cue ball, always placed at index 0 of balls. It is null from the moment it is pocketed
     * until changeState creates a new one for placement.
     */
    private Ball player = null;
    /**
     * Order matters: index 0 holds the cue ball, and index 1 is both the ball the aim resets
     * toward and the only legal first contact on odd levels. render sorts a separate copy, so
     * drawing leaves this order alone.
     */
    private Vector balls = new Vector();
    /**
     * Object balls pocketed during the current shot. It is cleared when aiming ends and again when
     * the shot is released, and nextTurn uses it to give lives back.
     */
    private int eliminated = 0;
    /**
     * Mirrors data.table[64]. It is read in at construction and written back by saveTable(true)
     * and by the level-finished key handler.
     */
    private byte lives = 10;
    /**
     * Set by a wrong first contact, by pocketing the cue ball or by touching nothing. nextTurn
     * clears it when it charges the life.
     */
    private boolean foul = false;
    /**
     * Width of the power bar. updateState steps it by step and bounces it between 0 and 64, and
     * its value when the shot is released sets the shot speed.
     */
    private int meterWidth = 0;
    private int step = 2;
    /**
     * 0 is aiming, 1 power meter running, 2 placing a re-spotted cue ball, 3 balls rolling, 4
     * setting spin, 5 level over and waiting for a key. changeState follows this order unless
     * nextState holds a pending jump.
     */
    public int state = 0;
    /**
     * -1 means no jump is pending. Any other value makes the next changeState go straight to that
     * state and clear it. This is how spin (4) returns to aiming or to the meter, and how a
     * pocketed cue ball leads to placement (2).
     */
    private int nextState = -1;
    private int speedLimit = 0;
    /**
     * Taken from the preset in data.table[66] (0, 1 or 2) and forced to the largest preset for
     * levels 20 and up. Below level 20, a preset outside 0..2 leaves them at 0.
     */
    public int speedTarget = 0;
    public int ballRadius = 0;
    /**
     * Frames the front message has been shown. 0 means drawMessage has not drawn it yet. Holding
     * the value at 1 keeps a message from ever expiring.
     */
    private int messageTimer = 0;
    /**
     * Queue of strings. Only element 0 is shown, and drawMessage removes it once its time runs
     * out.
     */
    private Vector messages = new Vector();
    public GameData data = null;
    /**
     * Records that this shot has already touched a ball, so the first-contact rule in collide is
     * judged once per shot.
     */
    private boolean firstContactSeen = false;
    /**
     * Centres of the six pockets in fixed point, three along the top and three along the bottom.
     * For example, 0x300 is 3 whole units, 0x4000 is 64 and 0x7c00 is 124.
     */
    private int[] pocketX = { 0x300, 0x4000, 0x7c00, 0x300, 0x4000, 0x7c00 };
    private int[] pocketY = { 0x2000, 0x1d00, 0x2000, 0x5f00, 0x6200, 0x5f00 };
    /**
     * 0 in normal play. The tutorial raises it from 1 to 10 through advancePhase, and saveTable
     * writes nothing while it is non-zero.
     */
    private int phase = 0;
    /**
     * Tutorial animation counter and its direction. advancePhase resets both, and animate bounces
     * wobble between limits that depend on the phase.
     */
    private int wobble = 0;
    private int wobbleStep = 1;
    /**
     * Copy of data.table[65] taken at construction. When the level-finished handler later changes
     * that byte, this copy does not follow.
     */
    private int level;
    /**
     * True only for a level laid out fresh (not resumed), until its first shot. That shot then
     * gets the extra speed and random offset in changeState.
     */
    private boolean freshLevel = false;
    /**
     * Result of the last shot on levels 20 and up. The level-finished handler advances the level
     * only when it is true.
     */
    private boolean tableCleared = false;

    /**
     * With resume, the ball layout and lives already in data.table are kept; with tutorial, the
     * table is skipped and advancePhase starts instead. Otherwise the level comes from
     * data.table[65], its layout is written into bytes 0 to 63 unless resuming, and the balls are
     * decoded from those bytes.
     */
    public GameCanvas(GameData gameData, boolean resume, boolean tutorial)
    {
        data = gameData;
        Ball.game = this;
        data.updateScreen = true;
        // Picks one of three physics presets. For example, preset 1 gives speedTarget 280 and
        // ballRadius 16.
        switch (data.table[66])
        {
        case 0:
            speedLimit = 0xb00;
            speedTarget = 250;
            ballRadius = 14;
            break;

        case 1:
            speedLimit = 0xa00;
            speedTarget = 280;
            ballRadius = 16;
            break;

        case 2:
            speedLimit = 0x900;
            speedTarget = 310;
            ballRadius = 18;
            break;
        }
        // Returning here leaves level at 0 and the table bytes untouched, and phase 1 creates the
        // balls.
        if (tutorial)
        {
            advancePhase();
            return;
        }
        level = data.table[65];
        if (!resume)
        {
            freshLevel = true;
            // table bytes 0..63 hold up to 16 ball positions, byte 64 the lives
            int pos = 0;
            // Each ball takes four bytes: whole and fractional x, then whole and fractional y.
            // Level 1, for example, puts slot 0 at x 100, y 64 and three more balls at (42, 64),
            // (38, 62) and (38, 66). Only level 1 resets lives to 10; every other level keeps the
            // lives left in byte 64 by the previous level.
            switch (level)
            {
            case 1:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[64] = 10;
                break;

            case 2:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 10;
                data.table[pos++] = 0;
                data.table[pos++] = 89;
                data.table[pos++] = 0;
                break;

            case 3:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                break;

            case 4:
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                break;

            case 5:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 60;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 68;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                break;

            case 6:
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 74;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 54;
                data.table[pos++] = 0;
                break;

            case 7:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 60;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 68;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                break;

            case 8:
                data.table[pos++] = 80;
                data.table[pos++] = 0;
                data.table[pos++] = 40;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 13;
                data.table[pos++] = 0;
                data.table[pos++] = 40;
                data.table[pos++] = 0;
                break;

            case 9:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 58;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 70;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 60;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 68;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                break;

            case 10:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;

            case 11:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 56;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 72;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 60;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 68;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 58;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 70;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 60;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 26;
                data.table[pos++] = 0;
                data.table[pos++] = 68;
                data.table[pos++] = 0;
                data.table[pos++] = 34;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 30;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                break;

            case 21:
                data.table[pos++] = 100;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 10;
                data.table[pos++] = 0;
                data.table[pos++] = 89;
                data.table[pos++] = 0;
                break;

            case 22:
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 62;
                data.table[pos++] = 0;
                data.table[pos++] = 38;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                break;

            case 23:
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 74;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 54;
                data.table[pos++] = 0;
                break;

            case 24:
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 90;
                data.table[pos++] = 0;
                data.table[pos++] = 66;
                data.table[pos++] = 0;
                data.table[pos++] = 28;
                data.table[pos++] = 0;
                data.table[pos++] = 83;
                data.table[pos++] = 64;
                break;

            case 25:
                data.table[pos++] = 80;
                data.table[pos++] = 0;
                data.table[pos++] = 40;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 42;
                data.table[pos++] = 0;
                data.table[pos++] = 13;
                data.table[pos++] = 0;
                data.table[pos++] = 40;
                data.table[pos++] = 0;
                break;

            case 26:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;

            case 27:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;

            case 28:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;

            case 29:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;

            case 30:
                data.table[pos++] = 24;
                data.table[pos++] = 0;
                data.table[pos++] = 64;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 51;
                data.table[pos++] = 0;
                data.table[pos++] = 17;
                data.table[pos++] = 0;
                data.table[pos++] = 77;
                data.table[pos++] = 0;
                break;
            }
            // A level value missing from the switch leaves all 64 bytes at -1, so no ball is
            // decoded.
            for (; pos < 64; pos++)
            {
                data.table[pos] = -1; //preenche com -1 as posições não usadas.
            }
        }
        lives = data.table[64];
        // Each level shows its own intro text. Levels 21 to 25 reuse the strings of earlier
        // levels.
        switch (level)
        {
        case 1:
            showMessage(data.getString(16), false);
            break;

        case 2:
            showMessage(data.getString(18), false);
            break;

        case 3:
            showMessage(data.getString(20), false);
            break;

        case 4:
            showMessage(data.getString(22), false);
            break;

        case 5:
            showMessage(data.getString(23), false);
            break;

        case 6:
            showMessage(data.getString(25), false);
            break;

        case 7:
            showMessage(data.getString(26), false);
            break;

        case 8:
            showMessage(data.getString(28), false);
            break;

        case 9:
            showMessage(data.getString(29), false);
            break;

        case 10:
            showMessage(data.getString(31), false);
            break;

        case 11:
            showMessage(data.getString(32), false);
            break;

        case 21:
            showMessage(data.getString(18), false);
            break;

        case 22:
            showMessage(data.getString(22), false);
            break;

        case 23:
            showMessage(data.getString(25), false);
            break;

        case 24:
            showMessage(data.getString(28), false);
            break;

        case 25:
            showMessage(data.getString(31), false);
            break;

        case 26:
            showMessage(data.getString(34), false);
            break;

        case 27:
            showMessage(data.getString(35), false);
            break;

        case 28:
            showMessage(data.getString(36), false);
            break;

        case 29:
            showMessage(data.getString(37), false);
            break;

        case 30:
            showMessage(data.getString(38), false);
            break;
        }
        // Odd levels below 20 queue strings 44 and 45 and even ones 46 and 47. Levels 20 and up
        // queue only 47 and always use the largest physics preset, whatever byte 66 holds.
        if (level < 20)
        {
            if (level % 2 == 1)
            {
                showMessage(data.getString(44), false);
                showMessage(data.getString(45), false);
            } else
            {
                showMessage(data.getString(46), false);
                showMessage(data.getString(47), false);
            }
        } else
        {
            showMessage(data.getString(47), false);
            speedLimit = 0x900;
            speedTarget = 310;
            ballRadius = 18;
        }
        // A slot whose first byte is -1 is empty. Each other slot becomes a ball that keeps its
        // slot index, so saveTable writes it back to the same four bytes.
        for (int j = 0; j < 16; j++)
        {
            if (data.table[j * 4] == -1)
            {
                continue;
            }
            // The high byte is the whole part and is shifted as it is; for example, 64 gives
            // 16384.
            int high = data.table[j * 4] << 8;
            int low = data.table[j * 4 + 1];
            // Java bytes are signed, so this lifts a negative fraction byte into 0..255 (e.g. -128
            // becomes 128) before it is added.
            if (low < 0)
            {
                low += 256;
            }
            int px = high + low;
            high = data.table[j * 4 + 2] << 8;
            low = data.table[j * 4 + 3];
            if (low < 0)
            {
                low += 256;
            }
            int py = high + low;
            // Slot 0 is the cue ball, and because it is added first it lands at index 0 of balls.
            if (j == 0)
            {
                player = new Ball(px, py, j);
                balls.addElement(player);
            } else
            {
                balls.addElement(new Ball(px, py, j)); //outra bola
            }
        }

        // Starts the aim pointed at list element 1, the first object ball in slot order.
        player.aimAngle = angleTo((Ball)balls.elementAt(1), player.x, player.y);
        // Persists the table as it now stands, including a freshly written layout.
        saveTable(false);
    }

    /**
     * With storeBalls true, rebuilds bytes 0 to 64 from lives and the balls still in play before
     * writing. With false, it saves the bytes exactly as they are. Either way the 67-byte block
     * replaces the stored copy.
     */
    public void saveTable(boolean storeBalls)
    {
        // Tutorial phases never reach storage.
        if (phase == 0)
        {
            if (storeBalls)
            {
                data.table[64] = lives;
                // Pocketed balls are gone from the list, so clearing every slot first is what
                // marks their slots empty.
                for (int i = 0; i < 64; i++)
                {
                    data.table[i] = -1;
                }

                for (int j = 0; j < balls.size(); j++)
                {
                    Ball ball = (Ball)balls.elementAt(j);
                    // Splits each coordinate into high and low byte. For example, x = 0x2A80
                    // stores 0x2A and (byte)0x80 = -128, which the constructor turns back into
                    // 128.
                    data.table[ball.slot * 4] = (byte)(ball.x >> 8);
                    data.table[1 + ball.slot * 4] = (byte)(ball.x & 0xff);
                    data.table[2 + ball.slot * 4] = (byte)(ball.y >> 8);
                    data.table[3 + ball.slot * 4] = (byte)(ball.y & 0xff);
                }

            }
            // Deleting first makes the store hold a single record. A failure here, such as the
            // store not existing yet, is ignored.
            try
            {
                RecordStore.deleteRecordStore("TSPTableInfo");
            }
            catch (Exception exception) { }
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("TSPTableInfo", true);
                // The 67 bytes cover indices 0 to 66: ball slots, lives, level and physics preset.
                recordstore.addRecord(data.table, 0, 67);
                recordstore.closeRecordStore();
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Compares squared distances to avoid a square root. 0x240000 is 1536 squared, so a ball
     * counts as near when its centre lies within 6 whole units of any pocket centre.
     */
    public boolean nearPocket(Ball ball)
    {
        for (int k = 0; k < 6; k++)
        {
            int dx = pocketX[k] - ball.x;
            int dy = pocketY[k] - ball.y;
            if (dx * dx + dy * dy < 0x240000)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes a ball that has crossed a cushion back onto it and, if anything moved, reflects its
     * direction; it returns whether it bounced. The x tests handle the top and bottom cushions and
     * the y tests the sides. Both can fire in one call, and then the later wall angle is the one
     * used.
     */
    public boolean keepInBounds(Ball ball)
    {
        boolean bounced = false;
        int wall = 0;
        // Along the straight top and bottom cushions (x 12..58 and 70..116 whole units), y is
        // clamped to 38..90.
        if (ball.x >= 3072 && ball.x <= 14848 || ball.x >= 17920 && ball.x <= 29696)
        {
            if (ball.y < 0x2600)
            {
                // wall is the outward normal of the cushion hit, in 512-step angles: 0 right, 128
                // down, 256 left, 384 up, and odd multiples of 64 for the 45 degree pocket jaws.
                wall = 384;
                ball.y = 0x2600;
                bounced = true;
            }
            if (ball.y > 0x5a00)
            {
                wall = 128;
                ball.y = 0x5a00;
                bounced = true;
            }
        } else
        if (ball.x < 3072)
        {
            // Left of the outer straights, the cushion becomes a 45 degree jaw. A ball is past it
            // only when its x gap is smaller than its y gap, and it is then moved along x until
            // the gaps match. Example: x 3000 and y 0x2500 give gapX 72 and gapY 256, so x becomes
            // 2816.
            int gapX = 3072 - ball.x;
            if (ball.y < 0x2600)
            {
                int gapY = 0x2600 - ball.y;
                if (gapX < gapY)
                {
                    wall = 448;
                    ball.x = 3072 - gapY;
                    bounced = true;
                }
            }
            if (ball.y > 0x5a00)
            {
                int gapY = ball.y - 0x5a00;
                if (gapX < gapY)
                {
                    wall = 64;
                    ball.x = 3072 - gapY;
                    bounced = true;
                }
            }
        } else
        if (ball.x > 29696)
        {
            // Mirror of the left corner case, for the right-hand corner pockets.
            int gapX = ball.x - 29696;
            if (ball.y < 0x2600)
            {
                int gapY = 0x2600 - ball.y;
                if (gapX < gapY)
                {
                    wall = 320;
                    ball.x = 29696 + gapY;
                    bounced = true;
                }
            }
            if (ball.y > 0x5a00)
            {
                int gapY = ball.y - 0x5a00;
                if (gapX < gapY)
                {
                    wall = 192;
                    ball.x = 29696 + gapY;
                    bounced = true;
                }
            }
        } else
        if (ball.x < 16384)
        {
            // Left jaw of the middle pocket (x 58 to 64 whole units). The next branch handles its
            // right jaw, up to x 70.
            int gapX = ball.x - 14848;
            if (ball.y < 0x2600)
            {
                int gapY = 0x2600 - ball.y;
                if (gapX < gapY)
                {
                    wall = 320;
                    ball.x = 14848 + gapY;
                    bounced = true;
                }
            }
            if (ball.y > 0x5a00)
            {
                int gapY = ball.y - 0x5a00;
                if (gapX < gapY)
                {
                    wall = 192;
                    ball.x = 14848 + gapY;
                    bounced = true;
                }
            }
        } else
        {
            int gapX = 17920 - ball.x;
            if (ball.y < 0x2600)
            {
                int gapY = 0x2600 - ball.y;
                if (gapX < gapY)
                {
                    wall = 448;
                    ball.x = 17920 - gapY;
                    bounced = true;
                }
            }
            if (ball.y > 0x5a00)
            {
                int gapY = ball.y - 0x5a00;
                if (gapX < gapY)
                {
                    wall = 64;
                    ball.x = 17920 - gapY;
                    bounced = true;
                }
            }
        }
        // Along the straight side cushions (y 41..87), x is clamped to 9..119. Outside that band
        // the corner jaws work like those above, but move y instead.
        if (ball.y >= 10496 && ball.y <= 22272)
        {
            if (ball.x < 2304)
            {
                wall = 256;
                ball.x = 2304;
                bounced = true;
            }
            if (ball.x > 30464)
            {
                wall = 0;
                ball.x = 30464;
                bounced = true;
            }
        } else
        if (ball.y < 10496)
        {
            int gapY = 10496 - ball.y;
            if (ball.x < 2304)
            {
                int gapX = 2304 - ball.x;
                if (gapY < gapX)
                {
                    wall = 192;
                    ball.y = 10496 - gapX;
                    bounced = true;
                }
            }
            if (ball.x > 30464)
            {
                int gapX = ball.x - 30464;
                if (gapY < gapX)
                {
                    wall = 64;
                    ball.y = 10496 - gapX;
                    bounced = true;
                }
            }
        } else
        {
            int gapY = ball.y - 22272;
            if (ball.x < 2304)
            {
                int gapX = 2304 - ball.x;
                if (gapY < gapX)
                {
                    wall = 64;
                    ball.y = 22272 + gapX;
                    bounced = true;
                }
            }
            if (ball.x > 30464)
            {
                int gapX = ball.x - 30464;
                if (gapY < gapX)
                {
                    wall = 192;
                    ball.y = 22272 + gapX;
                    bounced = true;
                }
            }
        }
        // The formula mirrors the direction across the cushion line, which lies a quarter turn
        // from wall. Example: on the top cushion (wall 384), direction 412 (up and right) becomes
        // 768 - 412 - 256 = 100 (down and right).
        if (bounced)
        {
            // reflect the direction at the cushion
            ball.direction = wrapAngle(wall - ball.direction + wall - 256);
        }
        return bounced;
    }

    /**
     * Treats every other ball whose centre is closer than 4 whole units as hit, splits speed along
     * the line of centres, and returns whether any hit happened. The other ball's new speed and
     * direction are written at once; the moving ball's are written after the loop.
     */
    public boolean collide(Ball ball)
    {
        boolean hit = false;
        int speed = ball.speed;
        int dir = ball.direction;
        // sinTable entries are scaled by 256, so the shift gives velocity in speed units. Index
        // dir + 128 reads the cosine.
        int vx = Ball.sinTable[wrapAngle(dir + 128)] * speed >> 8;
        int vy = Ball.sinTable[wrapAngle(dir)] * speed >> 8;
        for (int i = 0; i < balls.size(); i++)
        {
            Ball other = (Ball)balls.elementAt(i);
            if (other == ball)
            {
                continue;
            }
            int dx = other.x - ball.x;
            int dy = other.y - ball.y;
            // 0x100000 is 1024 squared, i.e. 4 whole units.
            if (dx * dx + dy * dy >= 0x100000)
            {
                continue;
            }
            // On odd levels below 20 only the first contact of a shot counts, because
            // firstContactSeen is cleared when the shot starts. Touching list element 1 first is
            // accepted. Touching any other ball first sets foul, which costs a life in nextTurn.
            if (level < 20 && (level & 1) == 1 && !firstContactSeen)
            {
                firstContactSeen = true;
                if (i == 1)
                {
                    showMessage(data.getString(48), true);
                } else
                {
                    foul = true;
                    showMessage(data.getString(49), true);
                }
            }
            hit = true;
            // Direction from this ball to the other one.
            int contact = wrapAngle(atan2Approx(dy, dx));
            int own = dir;
            // Shifts one angle by a full turn so the two differ by at most half a turn. For
            // example, own 500 and contact 10 become own 500 and contact 522, giving diff -22.
            if (contact > own + 256)
            {
                own += 512;
            }
            if (own > contact + 256)
            {
                contact += 512;
            }
            int diff = own - contact;
            int otherVx = 0;
            int otherVy = 0;
            // A glancing angle beyond a quarter turn counts as a quarter turn, so share never goes
            // negative.
            if (diff > 128)
            {
                diff = 128;
            }
            if (diff < -128)
            {
                diff = -128;
            }
            // share is 128 for a head-on hit and 0 at a right angle. That fraction of this ball's
            // speed goes to the other ball along the contact line.
            int share = 128 - Math.abs(diff);
            int part = ball.speed * share >> 7;
            int remaining = speed - part;
            otherVx = Ball.sinTable[wrapAngle(contact + 128)] * part >> 8;
            otherVy = Ball.sinTable[wrapAngle(contact)] * part >> 8;
            // Within a quarter turn, own + turn equals contact plus or minus 128, so the leftover
            // speed goes perpendicular to the contact line, on the side the ball came from.
            // Example: own 64 and contact 0 give diff 64 and share 64, so half the speed goes to
            // the other ball along 0 and half stays along 128.
            int turn = share;
            if (diff < 0)
            {
                turn = -share;
            }
            part = ball.speed * (128 - share) >> 7;
            vx += Ball.sinTable[wrapAngle(own + turn + 128)] * part >> 8;
            vy += Ball.sinTable[wrapAngle(own + turn)] * part >> 8;
            // Repeats the split from the other ball's side, with the contact line reversed so it
            // points back at this ball.
            contact = wrapAngle(contact + 256);
            int otherDir = other.direction;
            if (contact > otherDir + 256)
            {
                otherDir += 512;
            }
            if (otherDir > contact + 256)
            {
                contact += 512;
            }
            diff = otherDir - contact;
            if (diff > 128)
            {
                diff = 128;
            }
            if (diff < -128)
            {
                diff = -128;
            }
            share = 128 - Math.abs(diff);
            part = other.speed * share >> 7;
            // This ball's final speed is what it kept plus what the other ball passed on. vx and
            // vy only set its direction.
            speed = remaining + part;
            vx += Ball.sinTable[wrapAngle(contact + 128)] * part >> 8;
            vy += Ball.sinTable[wrapAngle(contact)] * part >> 8;
            int otherTurn = share;
            if (diff < 0)
            {
                otherTurn = -share;
            }
            part = other.speed * (128 - share) >> 7;
            otherVx += Ball.sinTable[wrapAngle(otherDir + otherTurn + 128)] * part >> 8;
            otherVy += Ball.sinTable[wrapAngle(otherDir + otherTurn)] * part >> 8;
            // The other ball's speed is the length of its summed velocity and its direction is
            // that velocity's angle.
            other.speed = sqrt(otherVx * otherVx + otherVy * otherVy);
            other.direction = wrapAngle(atan2Approx(otherVy, otherVx));
        }

        if (hit)
        {
            // Guards against a negative total, which can arise when several balls overlap in one
            // call.
            if (speed < 0)
            {
                speed = 0;
            }
            ball.speed = speed;
            ball.direction = wrapAngle(atan2Approx(vy, vx));
        }
        return hit;
    }

    /**
     * Adds or subtracts whole turns until the angle lies in 0..511. For example, -5 becomes 507
     * and 1030 becomes 6.
     */
    public int wrapAngle(int angle)
    {
        for (; angle < 0 || angle >= 512; angle = angle >= 512 ? angle - 512 : angle)
        {
            angle = angle < 0 ? angle + 512 : angle;
        }

        return angle;
    }

    /**
     * Searches all 512 angles for the point at the target's distance that best matches the offset,
     * by the sum of x and y error, and keeps the lowest angle on a tie. It indexes up to
     * sinTable[639], so the table must extend past one turn. A target at the same point gives 0.
     */
    public int angleTo(Ball ball, int fromX, int fromY)
    {
        int dx = ball.x - fromX;
        int dy = ball.y - fromY;
        int dist = sqrt(dx * dx + dy * dy);
        int bestError = 0xffffff;
        int bestAngle = 0;
        for (int angle = 0; angle < 512; angle++)
        {
            int px = Ball.sinTable[angle + 128] * dist >> 8;
            int py = Ball.sinTable[angle] * dist >> 8;
            int errX = Math.abs(dx - px);
            int errY = Math.abs(dy - py);
            if (errX + errY < bestError)
            {
                bestError = errX + errY;
                bestAngle = angle;
            }
        }

        return bestAngle;
    }

    /**
     * Bit-by-bit integer square root, rounding down. Each step tries adding the next lower bit to
     * root and keeps it if the remaining value covers the growth of its square. Examples: 1000
     * gives 31 and 0x100000 gives 1024. A negative value never passes the test and gives 0.
     */
    public static int sqrt(int value)
    {
        int root = 0;
        int bit = 0x8000;
        int shift = 15;
        do
        {
            int trial;
            if (value >= (trial = (root << 1) + bit << shift--))
            {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    /**
     * Approximates atan2 linearly in 512-step angles. 64 (an eighth of a turn) is the 45 degree
     * point, the x axis maps to 0 or 256 and the y axis to 128. Example: y 1, x 2 gives (1 << 8) /
     * 3 = 85, then 64 * 85 >> 8 = 21, so the angle is 43 against about 38 exact. A negative y
     * returns a negative angle, which callers wrap.
     */
    public static int atan2Approx(int y, int x)
    {
        int quarter = 64;
        int threeQuarters = 192;
        int absY = Math.abs(y);
        // Bumping absY keeps the x >= 0 denominator non-zero, so (0, 0) yields 128.
        if (absY + x == 0)
        {
            absY++;
        }
        if (absY - x == 0)
        {
            absY++;
        }
        int angle;
        if (x >= 0)
        {
            angle = quarter - (quarter * ((x - absY << 8) / (x + absY)) >> 8);
        } else
        {
            angle = threeQuarters - (quarter * ((x + absY << 8) / (absY - x)) >> 8);
        }
        if (y < 0)
        {
            return -angle;
        } else
        {
            return angle;
        }
    }

    /**
     * marksShown is cleared on every key, and '#' sets it again only if it was clear, so '#'
     * toggles it and any other key turns it off.
     */
    public void onKey(int k)
    {
        // In states 0, 1, 2 and 4 only the listed keys act. In state 5 any key ends the level.
        boolean marksWereShown = marksShown;
        marksShown = false;
        // keys management
        switch (state)
        {
        case 0:
            switch (k)
            {
            // Arrow keys pass 1 for up, 2 for down, 3 for left and 4 for right to Ball; place and
            // spin use the same numbering.
            case Canvas.UP:
                player.aim(1);
                break;

            case Canvas.DOWN:
                player.aim(2);
                break;

            case Canvas.LEFT:
                player.aim(3);
                break;

            case Canvas.RIGHT:
                player.aim(4);
                break;

            case Canvas.KEY_POUND:
                if (!marksWereShown)
                {
                    marksShown = true;
                }
                break;

            case Canvas.FIRE:
                changeState();
                break;

            // Opens spin setting: state becomes 4 now, and nextState 0 is left pending so that
            // confirming the spin comes back to aiming.
            case Canvas.KEY_STAR:
                nextState = 4;
                changeState();
                nextState = 0;
                break;

            // Leaves the game: it fills data.menuStrings with strings 0 to 5, selects item 2, and
            // sets data.state to 0 and data.nextState to 4.
            case Canvas.GAME_A:
                data.state = 0;
                data.updateScreen = true;
                data.menuStrings.removeAllElements();
                data.menuStrings.addElement(data.getString(0));
                data.menuStrings.addElement(data.getString(1));
                data.menuStrings.addElement(data.getString(2));
                data.menuStrings.addElement(data.getString(3));
                data.menuStrings.addElement(data.getString(4));
                data.menuStrings.addElement(data.getString(5));
                data.menuItem = 2;
                data.nextState = 4;
                break;
            }
            break;

        case 1:
            switch (k)
            {
            // Releases the shot. changeState takes state 1 to 3 and turns meterWidth into speed.
            case Canvas.FIRE:
                player.aim(5);
                changeState();
                break;

            // Same spin jump as in aiming, but it returns to the meter, which restarts from zero.
            case Canvas.KEY_STAR:
                nextState = 4;
                changeState();
                nextState = 1;
                meterWidth = 0;
                step = 2;
                frameCount = 0;
                data.updateScreen = true;
                break;

            // Cancels the meter and returns to aiming through the nextState path.
            case Canvas.GAME_A:
                nextState = 0;
                meterWidth = 0;
                step = 2;
                frameCount = 0;
                data.updateScreen = true;
                changeState();
                break;

            case Canvas.KEY_POUND:
                if (!marksWereShown)
                {
                    marksShown = true;
                }
                break;
            }
            break;

        case 2:
            switch (k)
            {
            case Canvas.UP:
                player.place(1);
                break;

            case Canvas.DOWN:
                player.place(2);
                break;

            case Canvas.LEFT:
                player.place(3);
                break;

            case Canvas.RIGHT:
                player.place(4);
                break;

            case Canvas.KEY_POUND:
                if (!marksWereShown)
                {
                    marksShown = true;
                }
                break;

            // Confirms placement. changeState from state 2 runs nextTurn, which either ends the
            // level or returns to aiming.
            case Canvas.FIRE:
                changeState();
                break;
            }
            break;

        // Any key ends the finished level. With no lives left the full table is saved and
        // data.state becomes 3. Otherwise data.state becomes 5 and the stored level advances:
        // below 20 it always moves on and saves once it reaches 12, while levels 20 and up move on
        // only if the table was cleared and save once they reach 27.
        case 5:
            if (lives <= 0)
            {
                data.state = 3;
                data.updateScreen = true;
                saveTable(true);
            } else
            {
                data.state = 5;
                data.updateScreen = true;
                state = 0;
                if (data.table[65] < 20)
                {
                    data.table[65]++;
                    data.table[64] = lives;
                    if (data.table[65] == 12)
                    {
                        saveTable(false);
                    }
                } else
                {
                    data.table[64] = lives;
                    if (tableCleared)
                    {
                        data.table[65]++;
                    }
                    if (data.table[65] == 27)
                    {
                        saveTable(false);
                    }
                }
            }
            break;

        case 4:
            switch (k)
            {
            case Canvas.UP:
                player.spin(1);
                data.updateScreen = true;
                break;

            case Canvas.LEFT:
                player.spin(3);
                data.updateScreen = true;
                break;

            case Canvas.RIGHT:
                player.spin(4);
                data.updateScreen = true;
                break;

            case Canvas.DOWN:
                player.spin(2);
                data.updateScreen = true;
                break;

            // Confirms the spin and goes to the state held in nextState.
            case Canvas.FIRE:
                changeState();
                data.updateScreen = true;
                break;

            case Canvas.KEY_POUND:
                if (!marksWereShown)
                {
                    marksShown = true;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws one frame. When data.updateScreen is set, the whole 128 by 128 area is redrawn along
     * with the front message and HUD. Otherwise only the play band is refreshed, except in state
     * 1, where only the HUD moves.
     */
    public void render(Graphics g)
    {
        frameCount++;
        if (data.updateScreen)
        {
            data.updateScreen = false;
            g.setClip(0, 0, 128, 128);
            g.drawImage(data.tableImage, 0, 0, 0);
            if (messages.size() > 0)
            {
                // The front message is drawn straight onto the fresh background, without the black
                // box that drawMessage uses.
                data.drawText(g, (String)messages.elementAt(0), 4, 5, 105, 123);
            }
            drawHud(g);
        } else
        {
            // During the meter the balls are still, so only the HUD and message are refreshed.
            if (state == 1)
            {
                drawHud(g);
                drawMessage(g);
                return;
            }
            // Rows 29 to 98 hold the play area, and restoring just that band erases the balls' old
            // images.
            g.setClip(0, 29, 128, 70);
            g.drawImage(data.tableImage, 0, 0, 0);
        }
        // Insertion sort by descending x. A ball goes before the first ball with smaller x and
        // after any with equal x, so balls further left are drawn later and overlap those to their
        // right.
        Vector sorted = new Vector();
        for (int j = 0; j < balls.size(); j++)
        {
            Ball ball = (Ball)balls.elementAt(j);
            int i;
            for (i = 0; i < sorted.size(); i++)
            {
                Ball placed = (Ball)sorted.elementAt(i);
                if (ball.x > placed.x)
                {
                    break;
                }
            }

            sorted.insertElementAt(ball, i);
        }

        for (int k = 0; k < sorted.size(); k++)
        {
            Ball drawn = (Ball)sorted.elementAt(k);
            // Only object balls get marksShown; the cue ball is always drawn with false.
            if (player != drawn)
            {
                drawn.draw(g, marksShown);
                continue;
            }
            // the cue ball blinks while it is being placed
            if (state != 2 || (frameCount & 1) == 0)
            {
                drawn.draw(g, false);
            }
        }

        switch (state)
        {
        default:
            break;

        // The cue is drawn only while aiming and during the meter, on an eight-frame cycle.
        case 0:
        case 1:
            player.drawCue(g, frameCount & 7);
            break;
        }
        drawMessage(g);
    }

    /**
     * Redraws the HUD strip from the background, then overlays parts of data.hud through clip
     * rectangles: the meter and panel for states 0 and 1, a spin marker and a lives bar.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.setClip(4, 4, 120, 21);
        graphics.drawImage(data.tableImage, 0, 0, 0);
        switch (state)
        {
        default:
            break;

        case 1:
            // The meter is revealed by a clip meterWidth wide starting at x 54, so 0 shows nothing
            // and 64 shows the full bar. The case then falls through to draw the panel as well.
            graphics.setClip(54, 5, meterWidth, 9);
            graphics.drawImage(data.hud, 33, 5, 0);
            // falls through
        case 0:
            graphics.setClip(21, 5, 21, 19);
            graphics.drawImage(data.hud, 21, 5, 0);
            break;
        }
        // The 4 by 4 marker moves 2 units per spin step from (11, 12). The image offset keeps the
        // same hud region, starting at (21, 9), inside the clip.
        graphics.setClip(11 + player.spinX * 2, 12 - player.spinY * 2, 4, 4);
        graphics.drawImage(data.hud, (11 + player.spinX * 2) - 21, (12 - player.spinY * 2) - 9, 0);
        // Five units of bar per life; for example, 10 lives show 50 units.
        graphics.setClip(48, 20, lives * 5, 4);
        graphics.drawImage(data.hud, 48, 1, 0);
    }

    /**
     * Advances one tick of the current state: the meter in state 1 and ball movement in state 3.
     * In state 5 it holds messageTimer at 1, so the level-result message stays up.
     */
    public void updateState()
    {
        switch (state)
        {
        default:
            break;

        case 1:
            // Bounces by 2 between 0 and 64: at 64 step turns to -2, and at 0 it turns back to 2.
            meterWidth += step;
            if (meterWidth > 63)
            {
                step = -2;
            }
            if (meterWidth < 1)
            {
                step = 2;
            }
            break;

        case 3:
            for (int i = 0; i < balls.size(); i++)
            {
                Ball ball = (Ball)balls.elementAt(i);
                // A result of -1 removes the ball. The i-- further down keeps the loop from
                // skipping the ball that slides into this index.
                if (ball.update() == -1)
                {
                    data.playVibration();
                    balls.removeElementAt(i);
                    if (ball == player)
                    {
                        // A pocketed cue ball is re-placed through state 2 and sets foul,
                        // which costs a life on odd levels.
                        nextState = 2;
                        player = null;
                        foul = true;
                        showMessage(data.getString(50), true);
                    } else
                    {
                        eliminated++;
                        // Shows message 51 for the first ball of the shot, 52 for the second and
                        // 53 for any after that.
                        switch (eliminated)
                        {
                        case 1:
                            showMessage(data.getString(51), true);
                            break;

                        case 2:
                            showMessage(data.getString(52), true);
                            break;

                        default:
                            showMessage(data.getString(53), true);
                            break;
                        }
                    }
                    i--;
                }
            }

            // The shot ends only when every remaining ball has stopped. changeState then scores it
            // or, with nextState 2, re-spots the cue ball.
            int totalSpeed = 0;
            for (int k = 0; k < balls.size(); k++)
            {
                totalSpeed += ((Ball)balls.elementAt(k)).speed;
            }

            if (totalSpeed == 0)
            {
                changeState();
            }
            break;

        case 5:
            messageTimer = 1;
            break;
        }
    }

    /**
     * Scores the shot just finished. Even levels below 20 end after one shot, and clearing
     * everything but the cue ball gives 2 lives. On odd levels the shot already cost a life when
     * it was released. No contact, or a wrong first contact, costs one more; otherwise each
     * pocketed ball gives one back. Example: pocketing 2 with a valid first contact nets +1, and a
     * shot that touches nothing nets -2. On levels 20 and up, clearing the table sets tableCleared
     * and anything else costs a life.
     */
    void nextTurn()
    {
        if (level < 20)
        {
            if ((level & 1) == 0)
            {
                if (balls.size() == 1)
                {
                    lives += 2;
                    showMessage(data.getString(54), true);
                } else
                {
                    showMessage(data.getString(55), true);
                }
                state = 5;
                data.updateScreen = true;
                return;
            }
            // firstContactSeen is set only by a contact, so both flags false means the cue ball
            // touched nothing.
            if (!foul && !firstContactSeen)
            {
                foul = true;
                showMessage(data.getString(56), true);
            }
            if (foul)
            {
                foul = false;
                lives--;
            } else
            if (eliminated > 0)
            {
                lives += eliminated;
            }
            // A life count at or below 0 ends the level as lost. Clearing all but the cue ball
            // ends it as won.
            if (lives <= 0)
            {
                state = 5;
                data.updateScreen = true;
                showMessage(data.getString(57), true);
                data.playMusic(3);
            } else
            if (balls.size() == 1)
            {
                state = 5;
                data.updateScreen = true;
                showMessage(data.getString(58), true);
                data.playMusic(1);
            } else
            {
                // The level goes on after this shot: reset the meter, the cue ball's per-shot
                // counters and its spin, re-aim at list element 1, and save the layout with the
                // current lives.
                meterWidth = 0;
                step = 2;
                data.updateScreen = true;
                state = 0;
                player.aimAngle = angleTo((Ball)balls.elementAt(1), player.x, player.y);
                player.cushionsHit = 0;
                player.contactsMade = 0;
                player.spinY = 0;
                player.spinX = 0;
                saveTable(true);
            }
        } else
        {
            // Levels 20 and up always finish after one shot, and state stays 5 for the
            // level-finished key.
            state = 5;
            if (balls.size() == 1)
            {
                showMessage(data.getString(54), true);
                tableCleared = true;
            } else
            {
                showMessage(data.getString(55), true);
                tableCleared = false;
                lives--;
                if (lives <= 0)
                {
                    state = 5;
                    data.updateScreen = true;
                    showMessage(data.getString(57), true);
                    return;
                }
            }
            data.updateScreen = true;
        }
    }

    /**
     * Steps the tutorial one phase. Each phase sets the state, flags or balls it shows and puts up
     * its text, replacing any queued message. Phase 10 hands control back through data.state 0 and
     * data.nextState 4, and later calls match no case.
     */
    public void advancePhase()
    {
        phase++;
        wobble = 0;
        wobbleStep = 1;
        data.updateScreen = true;
        switch (phase)
        {
        case 1:
            // Fixed two-ball setup: the cue ball at (100, 64) and one ball at (42, 64).
            player = new Ball(25600, 16384, 0);
            balls.removeAllElements();
            balls.addElement(player);
            balls.addElement(new Ball(10752, 16384, 1));
            showMessage(data.getString(59), true);
            state = 0;
            break;

        case 2:
            showMessage(data.getString(60), true);
            break;

        case 3:
            state = 1;
            showMessage(data.getString(61), true);
            break;

        case 4:
            state = 4;
            showMessage(data.getString(62), true);
            break;

        case 5:
            marksShown = true;
            showMessage(data.getString(63), true);
            break;

        case 6:
            showMessage(data.getString(64), true);
            break;

        case 7:
            marksShown = false;
            state = 2;
            showMessage(data.getString(65), true);
            break;

        case 8:
            state = 4;
            showMessage(data.getString(66), true);
            break;

        case 9:
            showMessage(data.getString(67), true);
            break;

        case 10:
            data.state = 0;
            data.updateScreen = true;
            data.nextState = 4;
            break;
        }
    }

    /**
     * Tutorial tick. Holding messageTimer at 1 keeps the current step's text from expiring, and
     * each phase plays its own demo motion.
     */
    public void animate()
    {
        messageTimer = 1;
        switch (phase)
        {
        default:
            break;

        case 3:
            meterWidth += step;
            if (meterWidth > 63)
            {
                step = -2;
            }
            if (meterWidth < 1)
            {
                step = 2;
            }
            break;

        case 1:
        case 2:
            // wobble runs from 0 up to 33 and back down to -1, so the aim sweeps over 239..273.
            wobble += wobbleStep;
            if (wobble > 32)
            {
                wobbleStep = -1;
            }
            if (wobble < 0)
            {
                wobbleStep = 1;
            }
            player.aimAngle = 240 + wobble;
            break;

        case 4:
            // Spins right while wobble rises and left while it falls, with wobble between -3 and
            // 3.
            wobble += wobbleStep;
            if (wobble > 2)
            {
                wobbleStep = -1;
            }
            if (wobble < -2)
            {
                wobbleStep = 1;
            }
            if (wobbleStep == 1)
            {
                player.spin(4);
            } else
            {
                player.spin(3);
            }
            data.updateScreen = true;
            break;

        case 7:
            // Moves the cue ball up while wobble rises and down while it falls, with wobble
            // between -11 and 11.
            wobble += wobbleStep;
            if (wobble > 10)
            {
                wobbleStep = -1;
            }
            if (wobble < -10)
            {
                wobbleStep = 1;
            }
            if (wobbleStep == 1)
            {
                player.place(1);
            } else
            {
                player.place(2);
            }
            break;

        case 8:
            wobble += wobbleStep;
            if (wobble > 8)
            {
                wobbleStep = -1;
            }
            if (wobble < 0)
            {
                wobbleStep = 1;
            }
            // Animates the lives bar: wobble runs over -1..9, so lives swing from 11 down to 1 and
            // back.
            lives = (byte)(10 - wobble);
            data.updateScreen = true;
            break;
        }
    }

    /**
     * Moves to the next state. A pending nextState wins and is cleared. Otherwise 0 goes to 1, 1
     * releases the shot into 3, and 2 or 3 score the shot through nextTurn.
     */
    private void changeState()
    {
        if (nextState != -1)
        {
            state = nextState;
            nextState = -1;
            data.updateScreen = true;
            if (state == 2)
            {
                // The new cue ball starts at (100, 64) and each retry moves it one whole unit.
                // collide serves as the overlap test here and also runs its speed exchange on any
                // ball it touches.
                player = new Ball(25600, 16384, 0);
                balls.insertElementAt(player, 0);
                // nudge the new cue ball randomly until it no longer touches another ball
                while (collide(player))
                {
                    switch (Math.abs(Main.random.nextInt()) % 4)
                    {
                    case 0:
                        player.y -= 256;
                        break;

                    case 1:
                        player.y += 256;
                        break;

                    case 2:
                        player.x -= 256;
                        break;

                    case 3:
                        player.x += 256;
                        break;
                    }
                }

                // The shot that pocketed the cue ball is scored now. Unless the level ended, the
                // player then places the ball.
                nextTurn();
                if (state != 5)
                {
                    state = 2;
                }
            }
        } else
        {
            switch (state)
            {
            default:
                break;

            case 0:
                state = 1;
                eliminated = 0;
                showMessage(data.getString(68), true);
                break;

            case 1:
                state = 3;
                // meterWidth times 4, scaled by 2500/256, so the speed runs linearly from 0 to
                // 2500. For example, a width of 32 gives 128 * 2500 >> 8 = 1250.
                player.speed = ((meterWidth << 8 >> 6) * 2500 >> 8);
                frameCount = 0;
                data.updateScreen = true;
                // Odd levels below 20 charge a life when the shot is released. The first shot of a
                // freshly laid-out level also gets 300 more speed and a y nudge of about 50
                // fixed-point steps either way, under one whole unit.
                if (level < 20 && level % 2 == 1)
                {
                    lives--;
                    if (freshLevel)
                    {
                        freshLevel = false;
                        player.speed += 300;
                        player.y += (Math.abs(Main.random.nextInt()) % 100) - 50;
                    }
                }
                // The per-shot flags start clear so that collide and nextTurn judge this shot
                // alone.
                foul = false;
                firstContactSeen = false;
                eliminated = 0;
                break;

            case 3:
            case 2:
                nextTurn();
                // Hint 69 is added only when nextTurn has returned to aiming.
                if (state == 0)
                {
                    showMessage(data.getString(69), false);
                }
                break;
            }
        }
    }

    /**
     * With clear true, the queue is emptied and the timer restarted, so the new text shows at
     * once. With clear false, the text waits behind the current one.
     */
    private void showMessage(String s, boolean clear)
    {
        if (clear)
        {
            messages.removeAllElements();
            messageTimer = 0;
        }
        messages.addElement(s);
    }

    /**
     * Shows the front message in a black box on its first frame, then counts frames and drops it
     * when its time is up. It clears the box so the next message is drawn on the following call.
     */
    private void drawMessage(Graphics graphics)
    {
        if (messages.size() > 0)
        {
            if (messageTimer == 0)
            {
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(5, 105, 117, 17);
                data.drawText(graphics, (String)messages.elementAt(0), 4, 5, 105, 123);
            }
            messageTimer++;
            // The longer the queue, the shorter each message: 1 queued gives 80 frames, 2 gives
            // 60, 3 gives 40, and 4 or more give 30.
            int duration = 100 - messages.size() * 20;
            if (duration < 30)
            {
                duration = 30;
            }
            if (messageTimer > duration)
            {
                messages.removeElementAt(0);
                messageTimer = 0;
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(5, 105, 117, 17);
            }
        }
    }
}
