/*
 * Physics checks for Ball on a level 1 table. Each test trims the balls Vector, places balls and
 * drives update() by hand, then asserts where a ball stops or which way it turns. Positions are
 * fixed point (column << 8). Directions run on a 512-step circle: 0 heads right, 128 down, 256
 * left and 384 up.
 */
package ATS;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BallTest
{
    private static Phone phone;

    @Before
    public void table() throws Exception
    {
        phone = TableTest.level(1);
    }

    /**
     * Rolls the cue ball straight right onto a ball 10 pixels away until both stop, and gives
     * the column the cue ball stops on.
     */
    private static int cueStopsAfterContact(int spinY)
    {
        // Trimming to two balls leaves only the cue and the target, so no other ball can join the
        // collision.
        phone.balls().setSize(2);
        Ball cue = TableTest.ball(phone, 0);
        Ball target = TableTest.ball(phone, 1);
        cue.y = target.y = 64 << 8;
        cue.x = 20 << 8;
        target.x = 30 << 8;
        target.speed = 0;
        cue.spinY = spinY;
        cue.contactsMade = 0;
        cue.direction = 0;
        cue.speed = 800;
        // Updates are expected to slow both balls, and the loop ends only when both speeds reach
        // zero, so the returned column is where the cue finally rests.
        while (cue.speed + target.speed > 0)
        {
            cue.update();
            target.update();
        }
        return cue.x >> 8;
    }

    @Test
    public void topSpinFollowsAndBackSpinDrawsAfterTheFirstContact()
    {
        int plain = cueStopsAfterContact(0);
        // Top spin must carry the cue more than 4 columns past the no-spin resting column, and
        // back spin must leave it more than 4 columns short.
        assertTrue(cueStopsAfterContact(3) > plain + 4);
        assertTrue(cueStopsAfterContact(-3) < plain - 4);
    }

    @Test
    public void sideSpinTurnsTheBallAtTheFirstCushion()
    {
        phone.balls().setSize(1);
        Ball cue = TableTest.ball(phone, 0);
        int[] directions = new int[2];
        for (int spin = 0; spin < 2; spin++)
        {
            // Heading right from column 117, the ball meets the right cushion within a single
            // update, so that one update gives the bounce.
            cue.x = 117 << 8;
            cue.y = 64 << 8;
            cue.direction = 0;
            cue.speed = 1000;
            cue.spinX = spin * 3;
            cue.cushionsHit = 0;
            cue.update();
            directions[spin] = cue.direction;
        }
        assertEquals(256, directions[0]);
        // Side spin of 3 adds 3 * speedTarget / 32 to the reversed heading; were speedTarget 320,
        // the heading would be 256 + 30 = 286.
        assertEquals(256 + 3 * phone.game().speedTarget / 32, directions[1]);
    }

    @Test
    public void aRollingBallStopsAndBouncesOffTheCushions()
    {
        phone.balls().setSize(1);
        Ball cue = TableTest.ball(phone, 0);
        cue.x = 40 << 8;
        cue.y = 64 << 8;
        cue.direction = 128;
        cue.speed = 1000;
        cue.spinX = 0;
        int frames = 0;
        // The loop stops when the ball comes to rest or update returns a nonzero value.
        while (cue.speed > 0 && cue.update() == 0)
        {
            frames++;
        }
        assertTrue(frames < 100);
        // Starting down at 128, the ball rebounds to 384, heading up, and it stops within 100
        // frames.
        assertEquals(384, cue.direction);
        assertTrue(cue.y <= 0x5a00);
        // The jaws of the side cushions at the bottom corner mouths turn a ball down into the
        // pocket, on both sides.
        for (int side = 0; side < 2; side++)
        {
            // Side 0 starts at column 12 heading left, and side 1 starts at column 116 heading
            // right, both on row 88.
            cue.x = (12 + side * 104) << 8;
            cue.y = 88 << 8;
            cue.direction = 256 - side * 256;
            cue.speed = 1000;
            while (cue.speed > 0 && cue.direction == 256 - side * 256)
            {
                cue.update();
            }
            assertEquals(128, cue.direction);
        }
    }

    @Test
    public void aimSpinAndPlacingKeepTheirBounds()
    {
        Ball cue = TableTest.ball(phone, 0);
        cue.aimAngle = 0;
        cue.aim(1);
        // One step from 0 wraps to 511, and from 511 the next call must land on 7, past the top of
        // the range.
        assertEquals(511, cue.aimAngle);
        cue.aim(4);
        assertEquals(7, cue.aimAngle);
        cue.spinX = 0;
        for (int i = 0; i < 5; i++)
        {
            cue.spin(4);
        }
        // Five calls leave spinX at 3, its cap.
        assertEquals(3, cue.spinX);
        cue.x = 40 << 8;
        cue.y = 39 << 8;
        cue.place(1);
        cue.place(1);
        // Two moves from row 39 stop at row 38 (0x2600), the bound for placing.
        assertEquals(0x2600, cue.y);
    }
}
