/*
 * Animates a burst of stars that fly out from a random origin, arc down under gravity and leave
 * fading colored trails. Call init first to seed the star velocities, the origin and the starting
 * color. After that, each render call advances the simulation through update and draws the most
 * recent steps. The trail array holds one color per step, and render reads it back to color the
 * older dots. Until init runs, finished is true and frameCount is 0, so update and render do
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Starfield
{

    /**
     * Returns 0 for a limit of 0 without calling the game's random source.
     */
    static int randomBelow(int limit) {
        if(limit == 0)
            return 0;
        return cGame31.randomRange(0, limit);
    }

    /**
     * Linear blend per channel from a to b over maxSteps, with step clamped into 0..maxSteps and
     * full alpha forced; for a red channel of 0 blending toward 0x5c at step 5 of 10, the result
     * is 0x2e.
     */
    private static int blendColor(int a, int b, int step, int maxSteps)
    {
        if(step < 0)
            step = 0;
        if(step > maxSteps)
            step = maxSteps;
        int ra = a >> 16 & 0xff;
        int ga = a >> 8 & 0xff;
        int ba = a & 0xff;
        int rb = b >> 16 & 0xff;
        int gb = b >> 8 & 0xff;
        int bb = b & 0xff;
        int rFinal = ra + ((rb - ra) * step) / maxSteps;
        int bFinal = ba + ((bb - ba) * step) / maxSteps;
        return 0xff000000 + (rFinal << 16) + ((ga + ((gb - ga) * step) / maxSteps) << 8) + bFinal;
    }

    public Starfield(int mode)
    {
        finished = true;
        tailLength = 6;
        variant = mode;
    }

    public final void init(int halfSpread, int lifetime, boolean big)
    {
        speed = halfSpread;
        starCount = 15;
        frameCount = lifetime;
        bigStars = big;
        starX = new int[starCount];
        starY = new int[starCount];
        trail = new byte[frameCount][3];
        colorR = randomBelow(128) + 128;
        colorG = randomBelow(128) + 128;
        colorB = randomBelow(128) + 128;
        byte variantX;
        byte variantY;
        // The variant picks one of four origin regions: 0 and 2 share one x range and 1 and 3
        // another, while 0 and 1 share one y range and 2 and 3 another. Any other value leaves the
        // origin unchanged.
        switch(variant)
        {
        default:
            break;

        case 0:
            variantX = 47;
            variantY = 32;
            originX = 11 + randomBelow(variantX) + 30;
            originY = 18 + randomBelow(variantY) + 10;
            break;

        case 1:
            variantX = 47;
            variantY = 32;
            originX = 11 + randomBelow(variantX) + 77;
            originY = 18 + randomBelow(variantY) + 10;
            break;

        case 2:
            variantX = 47;
            variantY = 32;
            originX = 11 + randomBelow(variantX) + 30;
            originY = 18 + randomBelow(variantY) + 42;
            break;

        case 3:
            variantX = 47;
            variantY = 32;
            originX = 11 + randomBelow(variantX) + 77;
            originY = 18 + randomBelow(variantY) + 42;
            break;
        }
        for(int i = 0; i < starCount; i++)
        {
            // Horizontal speed is centered on zero, while vertical speed is biased upward; for
            // speed 16, starY falls in -2..11.
            starX[i] = randomBelow(speed) - (speed >> 1);
            starY[i] = (randomBelow(speed * 7) >> 3) - (speed >> 3);
        }

        prevSteps = 0;
        finished = false;
    }

    final void update() {
        if(finished)
            return;
        // The bound is re-read after every increment, so the number of steps per call grows with
        // age: one step below 16, two from 16, and so on.
        for(int i = 0; i <= prevSteps >> 4; i++) {
            prevSteps++;
            if(prevSteps >= frameCount)
                break;
            int delta;
            // Each channel takes a random step of -32..31 and keeps its old value when the step
            // would leave 0..255.
            if((delta = randomBelow(64) - 32 + colorR) >= 0 && delta < 256)
                colorR = delta;
            if((delta = randomBelow(64) - 32 + colorG) >= 0 && delta < 256)
                colorG = delta;
            if((delta = randomBelow(64) - 32 + colorB) >= 0 && delta < 256)
                colorB = delta;
            trail[prevSteps][0] = (byte)colorR;
            trail[prevSteps][1] = (byte)colorG;
            trail[prevSteps][2] = (byte)colorB;
        }

        // Past frameCount, prevSteps still grows by one per call, so the tail keeps drawing for
        // tailLength more calls before the effect ends.
        if(prevSteps >= frameCount + tailLength + 0)
            finished = true;
    }

    final void render(Graphics graphics)
    {
        if(frameCount == 0)
            return;
        // The window is taken before update advances, so each frame draws the previous position of
        // the tail.
        int startStep = (prevSteps - tailLength) + 0;
        int endStep = prevSteps + 0;
        if(startStep < 0)
            startStep = 0;
        if(endStep >= frameCount)
            endStep = frameCount - 1;
        update();
        if(finished)
            return;
        for(int step = startStep; step <= endStep; step++)
        {
            // This is a quadratic drop of about 0.146·step²; at step 10 it gives 14 pixels.
            int gravity = ((step * 600) * step) >> 12;
            for(int s = 0; s < starCount; s++)
            {
                int x = (originX + ((starX[s] * step) >> 6)) - 0;
                int y = (originY - (((starY[s] * step) >> 6) - gravity)) - 0;
                if(step != endStep) {
                    int color = ((trail[step][0] & 0xff) << 16) + ((trail[step][1] & 0xff) << 8) + ((trail[step][2] & 0xff) << 0);
                    // In the second half of its life, a dot's color fades toward the first palette
                    // entry.
                    if(step > (frameCount >> 1))
                        graphics.setColor(blendColor(color, palette[0], step, frameCount));
                    else
                        graphics.setColor(color);
                    if(step <= 10 && !bigStars)
                        graphics.fillRect(x, y, 1, 1);
                    else
                        graphics.fillRect(x, y, 2, 2);
                } else {
                    // The newest step draws the shared scratch sprite (cGame.shopIcon) at each star's
                    // head instead of a dot.
                    cGame.shopIcon.x = x << 8;
                    cGame.shopIcon.y = y << 8;
                    cGame.shopIcon.paint(graphics);
                }
            }

        }

    }

    private int[] starX;
    private int[] starY;
    int speed;
    private int originX;
    private int originY;
    int starCount;
    private int colorR;
    private int colorG;
    private int colorB;
    int frameCount;
    int variant;
    byte trail[][];
    private int prevSteps;
    static int palette[] = {
        0x5c0a0a, 0x002d23, 0x001837, 0x0f0f45, 0x420c42
    };
    boolean finished;
    boolean bigStars;
    int tailLength;

}
