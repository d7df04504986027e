/*
 * Game-flow tests for career, challenge and tutorial play. They are built on helpers that reach a
 * level's table, fire a shot with a chosen meter width and read private fields. Each Phone.press
 * paints one frame between key down and key up, so the frame counts here include the frames that
 * presses paint. table[65] holds the level number and can be overwritten to jump to a level.
 * screen.state and game().state tell which screen and which shot phase is active, and messages
 * lists the texts shown to the player.
 */
package ATS;

import static org.junit.Assert.*;

import org.junit.Test;

public class TableTest
{
    /**
     * A new career with the English texts, past the intro of the given level, on its table.
     */
    static Phone level(int level) throws Exception
    {
        Phone phone = Phone.english();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // The first two FIREs start a career with level 1 in table[65]. Overwriting it before the
        // FIRE that leaves the intro sets up the given level's table instead.
        phone.screen.table[65] = (byte)level;
        phone.press(Phone.FIRE);
        phone.paint(1);
        return phone;
    }

    /**
     * Fire, the meter up to the given width, fire, then the roll to its end.
     */
    static void shoot(Phone phone, int meter)
    {
        phone.press(Phone.FIRE);
        // The FIRE press paints one frame and the meter grows 2 per frame, so meter / 2 - 1 more
        // frames reach the width. For 30, 14 frames plus the press make 15 frames, a width of 30.
        phone.paint(meter / 2 - 1);
        phone.press(Phone.FIRE);
        phone.roll();
    }

    static Ball ball(Phone phone, int index)
    {
        return (Ball)phone.balls().elementAt(index);
    }

    /**
     * Sets the cue ball and the target in a line above the bottom middle pocket, the cue ball
     * aimed down at the target.
     */
    static void lineUp(Phone phone, Ball target)
    {
        Ball cue = ball(phone, 0);
        // Both balls sit on column 64, the cue 16 rows above the target at row 86, with aim 128
        // heading down.
        cue.x = target.x = 64 << 8;
        cue.y = 70 << 8;
        target.y = 86 << 8;
        cue.aimAngle = 128;
    }

    static byte saved(Phone phone, int index)
    {
        // saveData is a private byte array of the screen, read here at any index.
        return ((byte[])Phone.get(phone.screen, "saveData"))[index];
    }

    static java.util.Vector messages(Phone phone)
    {
        return (java.util.Vector)Phone.get(phone.game(), "messages");
    }

    @Test
    public void careerChoosesAPlayerShowsTheIntroAndSavesTheTable() throws Exception
    {
        Phone phone = Phone.english();
        phone.press(Phone.FIRE);
        // FIRE on the first menu entry opens screen state 5 with no level set yet.
        assertEquals(5, phone.screen.state);
        assertEquals(0, phone.screen.table[65]);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // Two RIGHT presses save nothing at index 2, and the LEFT press after them saves 2.
        assertEquals(0, saved(phone, 2));
        phone.press(Phone.LEFT);
        assertEquals(2, saved(phone, 2));
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen.state);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.screen.table[65]);
        // The next two FIREs set level 1 and copy the saved 2 into table[66]; BACK from there
        // clears the level again.
        assertEquals(2, phone.screen.table[66]);
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen.table[65]);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.paint(1);
        assertEquals(2, phone.screen.state);
        assertEquals(4, phone.balls().size());
        // The level 1 table has four balls of radius 18.
        assertEquals(18, phone.game().ballRadius);

        phone.restart();
        // After the relaunch the selected entry is text 2, and saveData index 2 still holds 2.
        assertEquals(phone.text(2), phone.menu().elementAt(phone.screen.menuItem));
        assertEquals(2, saved(phone, 2));
    }

    @Test
    public void aShotRunsFromAimThroughMeterToTheNextTurn() throws Exception
    {
        Phone phone = level(1);
        Ball cue = ball(phone, 0);
        int aim = cue.aimAngle;
        phone.hold(Phone.RIGHT, 2);
        // Holding RIGHT for two frames turns the aim 16 steps and one UP press turns it 1 step
        // back; the LEFT hold and the DOWN press restore the starting aim.
        assertEquals(aim + 16, cue.aimAngle);
        phone.press(Phone.UP);
        assertEquals(aim + 15, cue.aimAngle);
        phone.hold(Phone.LEFT, 2);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game().state);
        phone.paint(9);
        // The FIRE press paints one frame and nine more follow, so ten frames give a width of 20.
        assertEquals(20, ((Integer)Phone.get(phone.game(), "meterWidth")).intValue());
        phone.press(Phone.FIRE);
        assertEquals(3, phone.game().state);
        // The shot leaves along the aim angle. The roll ends back in aiming (state 0) with the cue
        // stopped, the target pushed left and text 69 shown.
        assertEquals(aim, cue.direction);
        Ball target = ball(phone, 1);
        int targetX = target.x;
        phone.roll();
        assertEquals(0, phone.game().state);
        assertTrue(target.x < targetX);
        assertEquals(0, cue.speed);
        assertTrue(messages(phone).contains(phone.text(69)));
    }

    @Test
    public void oddLevelsCostALifeAShotAndAPotWinsItBack() throws Exception
    {
        Phone phone = level(1);
        phone.balls().setSize(2);
        ball(phone, 0).aimAngle = 0;
        shoot(phone, 10);
        // A short shot along angle 0 leaves 8 lives and shows text 56.
        assertEquals(8, phone.lives());
        assertTrue(messages(phone).contains(phone.text(56)));

        lineUp(phone, ball(phone, 1));
        // With an extra ball built with 2 as its last argument, potting ball 1 keeps lives at 8
        // and shows text 51.
        phone.balls().addElement(new Ball(20 << 8, 50 << 8, 2));
        shoot(phone, 30);
        assertEquals(8, phone.lives());
        assertTrue(messages(phone).contains(phone.text(51)));

        // Potting a ball built with 3 takes lives from 8 to 6, and play goes on.
        Ball wrong = new Ball(0, 0, 3);
        phone.balls().addElement(wrong);
        lineUp(phone, wrong);
        shoot(phone, 30);
        assertEquals(6, phone.lives());
        assertEquals(0, phone.game().state);

        lineUp(phone, ball(phone, 1));
        shoot(phone, 30);
        // Potting ball 1 now ends the round (state 5), with lives unchanged at 6 and text 58
        // shown.
        assertEquals(5, phone.game().state);
        assertEquals(6, phone.lives());
        assertTrue(messages(phone).contains(phone.text(58)));
    }

    @Test
    public void evenLevelsGiveOneShot() throws Exception
    {
        Phone phone = level(2);
        shoot(phone, 64);
        // On level 2 a single shot ends the round either way. The full shot leaves 12 lives, while
        // the miss leaves 10 lives and shows text 55, and both move table[65] to 3.
        assertEquals(5, phone.game().state);
        assertEquals(12, phone.lives());
        phone.press(Phone.FIRE);
        assertEquals(3, phone.screen.table[65]);

        phone = level(2);
        ball(phone, 0).aimAngle = 0;
        shoot(phone, 10);
        assertEquals(5, phone.game().state);
        assertEquals(10, phone.lives());
        assertTrue(messages(phone).contains(phone.text(55)));
        phone.press(Phone.FIRE);
        assertEquals(5, phone.screen.state);
        assertEquals(3, phone.screen.table[65]);
    }

    @Test
    public void aPottedCueBallComesBackAndIsPlaced() throws Exception
    {
        Phone phone = level(1);
        Ball cue = ball(phone, 0);
        // The cue sits on the line above the bottom middle pocket, aimed down, so it drops. The
        // game then moves to placing (state 2) with a new Ball at index 0.
        cue.x = 64 << 8;
        cue.y = 86 << 8;
        cue.aimAngle = 128;
        shoot(phone, 20);
        assertEquals(2, phone.game().state);
        Ball placed = ball(phone, 0);
        assertNotSame(cue, placed);
        int x = placed.x;
        phone.press(Phone.LEFT);
        // Each LEFT press moves the placed ball one column, 256 in fixed point.
        assertEquals(x - 256, placed.x);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.game().state);
        assertEquals(placed, ball(phone, 0));
    }

    @Test
    public void starSetsTheSpin() throws Exception
    {
        Phone phone = level(1);
        phone.press(Phone.STAR);
        // STAR opens spin setting (state 4). UP sets spinY to 1, and LEFT held for five frames
        // stops spinX at -3.
        assertEquals(4, phone.game().state);
        phone.press(Phone.UP);
        phone.hold(Phone.LEFT, 5);
        assertEquals(1, ball(phone, 0).spinY);
        assertEquals(-3, ball(phone, 0).spinX);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.game().state);
    }

    @Test
    public void poundTogglesTheMarks() throws Exception
    {
        Phone phone = level(1);
        phone.press(Phone.POUND);
        // marksShown is private, so it is read through reflection as a boxed Boolean.
        assertEquals(Boolean.TRUE, Phone.get(phone.game(), "marksShown"));
        phone.press(Phone.POUND);
        assertEquals(Boolean.FALSE, Phone.get(phone.game(), "marksShown"));
    }

    @Test
    public void roundOverLeadsToTheNextIntroTheCareerEndOrGameOver() throws Exception
    {
        Phone phone = level(1);
        phone.balls().setSize(2);
        lineUp(phone, ball(phone, 1));
        shoot(phone, 30);
        // LEFT also moves past the ended round, to screen state 5 with table[65] at 2.
        phone.press(Phone.LEFT);
        assertEquals(5, phone.screen.state);
        assertEquals(2, phone.screen.table[65]);

        phone = level(11);
        phone.balls().setSize(2);
        lineUp(phone, ball(phone, 1));
        shoot(phone, 30);
        phone.press(Phone.FIRE);
        // Level 11 advances to 12, and the next FIRE returns to the five-entry menu.
        assertEquals(12, phone.screen.table[65]);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.screen.state);
        assertEquals(5, phone.menu().size());

        phone = level(3);
        // lives is a byte field, so it is set through a boxed Byte.
        Phone.set(phone.game(), "lives", new Byte((byte)2));
        ball(phone, 0).aimAngle = 0;
        shoot(phone, 10);
        assertTrue(messages(phone).contains(phone.text(57)));
        phone.press(Phone.FIRE);
        // With 2 lives, a miss shows text 57 and FIRE leads to screen state 3 before the menu.
        assertEquals(3, phone.screen.state);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.screen.state);
        assertEquals(5, phone.menu().size());
    }

    @Test
    public void challengeAdvancesOnlyOnAClearedTable() throws Exception
    {
        Phone phone = Phone.english();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The second menu entry starts the challenge at level 21, with 3 lives and speedTarget
        // 310.
        assertEquals(21, phone.screen.table[65]);
        phone.press(Phone.FIRE);
        phone.paint(1);
        assertEquals(3, phone.lives());
        assertEquals(310, phone.game().speedTarget);
        ball(phone, 0).aimAngle = 0;
        shoot(phone, 10);
        assertEquals(2, phone.lives());
        phone.press(Phone.FIRE);
        // A miss costs a life and replays level 21, and the full shot at 64 then advances to 22.
        assertEquals(21, phone.screen.table[65]);
        phone.press(Phone.FIRE);
        phone.paint(1);
        shoot(phone, 64);
        phone.press(Phone.FIRE);
        assertEquals(22, phone.screen.table[65]);

        // Jumping to level 26 checks that clearing it moves to 27, after which FIRE returns to the
        // menu with text 1 selected.
        phone.screen.table[65] = 26;
        phone.press(Phone.FIRE);
        phone.paint(1);
        phone.balls().setSize(2);
        lineUp(phone, ball(phone, 1));
        shoot(phone, 30);
        phone.press(Phone.FIRE);
        assertEquals(27, phone.screen.table[65]);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.screen.state);
        assertEquals(phone.text(1), phone.menu().elementAt(phone.screen.menuItem));
    }

    @Test
    public void backLeavesTheTableOrCancelsTheMeter() throws Exception
    {
        Phone phone = level(1);
        phone.press(Phone.FIRE);
        // BACK during the meter cancels it back to aiming without leaving the table, and a second
        // BACK goes to the menu with text 2 selected.
        phone.press(Phone.BACK);
        assertEquals(0, phone.game().state);
        assertEquals(2, phone.screen.state);
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen.state);
        assertEquals(phone.text(2), phone.menu().elementAt(phone.screen.menuItem));
    }

    @Test
    public void resumeBringsBackTheSavedTable() throws Exception
    {
        Phone phone = level(1);
        phone.balls().setSize(2);
        lineUp(phone, ball(phone, 1));
        phone.balls().addElement(new Ball(20 << 8, 50 << 8, 2));
        shoot(phone, 30);
        // The cue's column after the pot is kept to check that resuming restores it.
        int x = ball(phone, 0).x;
        phone.press(Phone.BACK);
        phone.press(Phone.FIRE);
        phone.paint(1);
        assertEquals(2, phone.screen.state);
        // Resuming through the first entry brings back both remaining balls at their columns, and
        // 10 lives.
        assertEquals(2, phone.balls().size());
        assertEquals(x, ball(phone, 0).x);
        assertEquals(20 << 8, ball(phone, 1).x);
        assertEquals(10, phone.lives());

        // The same table comes back after a relaunch, so it is held in the record store.
        phone.restart();
        phone.press(Phone.FIRE);
        phone.paint(1);
        assertEquals(2, phone.balls().size());
        assertEquals(x, ball(phone, 0).x);
        assertEquals(10, phone.lives());
    }

    @Test
    public void tutorialShowsNinePagesThenTheMenu() throws Exception
    {
        Phone phone = Phone.english();
        // Two UP presses from entry 0 wrap to entry 3. It opens the tutorial (screen state 1) with
        // two balls and text 59.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.paint(1);
        assertEquals(1, phone.screen.state);
        assertEquals(2, phone.balls().size());
        assertTrue(messages(phone).contains(phone.text(59)));
        // Pages 2 to 9 show texts 60 to 67, one page per FIRE.
        for (int page = 2; page <= 9; page++)
        {
            phone.press(Phone.FIRE);
            assertTrue(messages(phone).contains(phone.text(58 + page)));
        }
        // Holding FIRE past the last page returns to the menu.
        phone.hold(Phone.FIRE, 2);
        phone.paint(1);
        assertEquals(0, phone.screen.state);

        phone.press(Phone.FIRE);
        phone.paint(1);
        phone.press(Phone.FIRE);
        // A second run, left with BACK after one page, also ends on the menu.
        phone.press(Phone.BACK);
        phone.paint(1);
        assertEquals(0, phone.screen.state);
    }
}
