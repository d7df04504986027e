package ATS;

import javax.microedition.lcdui.Graphics;

public class Ball
{
    /**
     * The table the balls roll on; each GameCanvas sets it when it is built.
     */
    public static GameCanvas game = null;
    /**
     * Sine of a 512-step circle, 256 standing for 1. It runs a quarter turn past 512, so the
     * cosine of a is sinTable[a + 128]. Angle 0 points along +x and 128 along +y, down the screen.
     */
    public static int[] sinTable = new int[640];
    // Spin moves the HUD marker 2 pixels a step, and 3 steps each way fill the spin icon.
    private static final int MAX_SPIN = 3;

    static
    {
        for (int i = 0; i < 640; i++)
        {
            sinTable[i] = (int)Math.floor(Math.sin(i * Math.PI / 256) * 256 + 0.5);
        }
    }

    /**
     * Position in 1/256 pixel: the high byte is the pixel.
     */
    public int x;
    public int y;
    /**
     * 0 is the cue ball; the others keep their layout slot, which also picks their look.
     */
    public int slot;
    /**
     * In 1/256 pixel a frame, along direction (0..511).
     */
    public int speed = 0;
    public int direction = 0;
    public int aimAngle = 0;
    public int spinX = 0;
    public int spinY = 0;
    /**
     * Cushions met in this shot; side spin turns the ball at the first one.
     */
    public int cushionsHit = 0;
    /**
     * Contacts made in this shot; top or back spin acts at the first one.
     */
    public int contactsMade = 0;

    public Ball(int x, int y, int slot)
    {
        this.x = x;
        this.y = y;
        this.slot = slot;
    }

    /**
     * 1 and 2 (up, down) turn the aim one step, 3 and 4 (left, right) eight steps; 5 sends the
     * ball along the aim.
     */
    public void aim(int key)
    {
        switch (key)
        {
        case 1:
            aimAngle = game.wrapAngle(aimAngle - 1);
            break;

        case 2:
            aimAngle = game.wrapAngle(aimAngle + 1);
            break;

        case 3:
            aimAngle = game.wrapAngle(aimAngle - 8);
            break;

        case 4:
            aimAngle = game.wrapAngle(aimAngle + 8);
            break;

        case 5:
            direction = aimAngle;
            break;
        }
    }

    /**
     * 1 to 4 move the ball one pixel up, down, left or right, staying on the cloth.
     */
    public void place(int key)
    {
        switch (key)
        {
        case 1:
            y -= 256;
            break;

        case 2:
            y += 256;
            break;

        case 3:
            x -= 256;
            break;

        case 4:
            x += 256;
            break;
        }
        game.keepInBounds(this);
    }

    /**
     * 1 and 2 (up, down) raise and lower the top spin, 3 and 4 (left, right) the side spin.
     */
    public void spin(int key)
    {
        switch (key)
        {
        case 1:
            if (spinY < MAX_SPIN)
            {
                spinY++;
            }
            break;

        case 2:
            if (spinY > -MAX_SPIN)
            {
                spinY--;
            }
            break;

        case 3:
            if (spinX > -MAX_SPIN)
            {
                spinX--;
            }
            break;

        case 4:
            if (spinX < MAX_SPIN)
            {
                spinX++;
            }
            break;
        }
    }

    /**
     * One frame: the ball runs speed along direction in steps of at most a pixel, a quarter of the
     * contact distance, so no ball and no cushion is passed over. Returns -1 when it drops into a
     * pocket, else 0.
     */
    public int update()
    {
        for (int moved = 0; moved < speed; moved += 256)
        {
            int move = speed - moved;
            if (move > 256)
            {
                move = 256;
            }
            x += sinTable[direction + 128] * move >> 8;
            y += sinTable[direction] * move >> 8;
            // Side spin turns the ball off the first cushion, more for a stronger character.
            if (game.keepInBounds(this) && cushionsHit++ == 0)
            {
                direction = game.wrapAngle(direction + spinX * game.speedTarget / 32);
            }
            if (game.nearPocket(this))
            {
                return -1;
            }
            int before = direction;
            // Top spin carries the ball on along its line after the first contact, back spin
            // draws it back.
            if (game.collide(this) && contactsMade++ == 0 && spinY != 0)
            {
                int kick = spinY * game.speedTarget / MAX_SPIN;
                int vx = (sinTable[direction + 128] * speed >> 8) + (sinTable[before + 128] * kick >> 8);
                int vy = (sinTable[direction] * speed >> 8) + (sinTable[before] * kick >> 8);
                speed = GameCanvas.sqrt(vx * vx + vy * vy);
                direction = game.wrapAngle(GameCanvas.atan2Approx(vy, vx));
                // The rest of this frame is not run, so the struck ball moves off first and
                // does not take the spin's speed back.
                break;
            }
        }
        // Friction: a full shot of 2500 rolls about 200 pixels and stops within 60 frames.
        speed -= (speed >> 5) + 16;
        if (speed < 0)
        {
            speed = 0;
        }
        return 0;
    }

    /**
     * Draws the ball's 4x4 cell of the balls image: the column is the slot, the second row the
     * marked look.
     */
    public void draw(Graphics g, boolean marked)
    {
        int px = (x >> 8) - 2;
        int py = (y >> 8) - 2;
        g.setClip(px, py, 4, 4);
        g.drawImage(game.data.balls, px - slot * 4, py - (marked ? 4 : 0), Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Draws the aim guide, ballRadius pixels of dots that march out with frame (0..7), and the cue
     * behind the ball.
     */
    public void drawCue(Graphics g, int frame)
    {
        int cos = sinTable[aimAngle + 128];
        int sin = sinTable[aimAngle];
        int px = x >> 8;
        int py = y >> 8;
        // Same rows as the table redraw, so nothing is left behind above or below it.
        g.setClip(0, 29, 128, 70);
        g.setColor(0xffffff);
        for (int d = 3 + (frame >> 1); d <= game.ballRadius; d += 4)
        {
            g.fillRect(px + (cos * d >> 8), py + (sin * d >> 8), 1, 1);
        }
        g.setColor(0xc08040);
        g.drawLine(px - (cos * 4 >> 8), py - (sin * 4 >> 8), px - (cos * 30 >> 8), py - (sin * 30 >> 8));
    }
}
