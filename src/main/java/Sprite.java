/*
 * Holds one on-screen entity drawn from a SpriteSheet. Its position is fixed point with 8
 * fractional bits, advance() moves the animation cursor one tick at a time, and paint() culls
 * against the clip using cached local bounds before choosing how to draw. Bounds queries delegate
 * to the sheet and all write into the same bounds array, so each call overwrites the previous
 * result, and paint's bounds refresh overwrites it too. Animation stepping reads the global
 * spritesFrozen and animPaused flags in cGame.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
    int x;                              // x position, fixed point (<<8)
    int y;                              // y position, fixed point (<<8)
    int offsetX;                        // horizontal rendering offset applied before screen conversion
    int offsetY;                        // vertical rendering offset applied before screen conversion
    int flags;                          // rendering flags; 0x100 hides, 0x80 stops animation, 0x40 animates while paused
    int group;                          // value copied into the sheet before painting
    SpriteSheet sheet;                  // source sprite sheet for this entity
    int animId;                         // current animation id, or -1 for a static frame
    int frameIndex;                     // current frame index within the active animation
    int stepIndex;                      // ticks spent on the current frame
    int[] bounds;                       // reusable scratch rectangle result [x, y, x2, y2]
    Sprite nextSprite;
    Sprite prevSprite;
    int layer;
    int sortDepth;
    int clipId;
    boolean looping;                    // wraps around at the end of the animation instead of stopping
    boolean reversed;                   // animates from the high frame index down to frame zero
    boolean atEnd;                      // set when the animation reaches its end
    int[] localBounds;                  // cached local frame bounds: [left, top] fixed point, [width, height] in pixels
    boolean boundsDirty;                // triggers localBounds recalculation before paint() clipping

    /**
     * Leaves sheet and bounds null, so paint() returns at once and the bounds getters allocate the
     * array on first use; animId starts at 0, not -1.
     */
    Sprite()
    {
        clipId = -1;
        boundsDirty = true;
    }

    /**
     * Pixel coordinates are shifted into fixed point, e.g. i = 10 gives x = 2560. looping defaults
     * to true, so animations wrap unless a caller clears it.
     */
    Sprite(SpriteSheet spritesheet, int i, int j)
    {
        clipId = -1;
        boundsDirty = true;
        x = i << 8;
        y = j << 8;
        group = 0;
        sheet = spritesheet;
        bounds = new int[4];
        looping = true;
    }

    /**
     * Returns true only when the id differs; repeating the current id keeps frameIndex and
     * stepIndex, so a caller can request the same animation every tick without restarting it.
     */
    final boolean setAnimation(int animIndex)
    {
        if(animIndex != animId)
        {
            resetAnimation(animIndex);
            return true;
        } else
        {
            return false;
        }
    }

    private void resetAnimation(int animIndex)
    {
        atEnd = false;
        animId = animIndex;
        frameIndex = 0;
        stepIndex = 0;
    }

    /**
     * True when the cursor sits on the last frame (frame 0 when reversed) and either that frame's
     * time is 0 or stepIndex is on its final tick. Example: 4 frames of time 3 forward gives true
     * at frameIndex 3, stepIndex 2.
     */
    final boolean isAtEnd()
    {
        if(reversed)
        {
            if(frameIndex != 0)
                return false;
        } else
        if(frameIndex != sheet.getFrameCount(animId) - 1)
            return false;
        int subFrames;
        if((subFrames = sheet.getFrameTime(animId, frameIndex)) != 0 && stepIndex != subFrames - 1)
            return false;
        else
            return true;
    }

    final void paint(Graphics g)
    {
        if(sheet == null || (flags & 0x100) != 0)
        {
            return;
        } else
        {
            // Offsets are added before the shift, so sub-pixel offsets combine with the position:
            // x = 2560 with offsetX = 128 gives 2688 >> 8 = 10.
            int j = x + offsetX;
            int k = y + offsetY;
            int x0 = (j >> 8) + 0;
            int y0 = (k >> 8) + 0;
            // boundsDirty is set by the constructors and by advance() on each frame change. Left
            // and top stay fixed point while width and height become pixels, e.g. bounds [-2048,
            // -4096, 2048, 0] caches as [-2048, -4096, 16, 16].
            if(boundsDirty)
            {
                if(localBounds == null)
                    localBounds = new int[4];
                getLocalBounds(false);
                localBounds[0] = bounds[0];
                localBounds[1] = bounds[1];
                localBounds[2] = (bounds[2] - bounds[0]) >> 8;
                localBounds[3] = (bounds[3] - bounds[1]) >> 8;
                boundsDirty = false;
            }
            int x1 = x0 + (localBounds[0] >> 8);
            int y1 = y0 + (localBounds[1] >> 8);
            // cw and ch are the clip's right and bottom edges, not its size; the test below skips
            // drawing when the sprite rectangle lies wholly outside them, with touching edges
            // counted as outside.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = cx + g.getClipWidth();
            int ch = cy + g.getClipHeight();
            if(x1 >= cw || x1 + localBounds[2] <= cx || y1 >= ch || y1 + localBounds[3] <= cy)
                return;
            // colorIndex belongs to the sheet and is shared by every sprite using it, so it is set
            // just before each draw.
            sheet.colorIndex = group;
            // A non-negative stepIndex draws the current animation frame; a negative stepIndex
            // with an animation goes through paintAnim, which is given no frame index; with animId
            // negative, frameIndex is drawn as a single frame.
            if(animId >= 0 && this.stepIndex >= 0)
            {
                sheet.paintAnimFrame(g, animId, frameIndex, x0, y0, flags, 0, 0);
                return;
            }
            if(animId >= 0)
            {
                sheet.paintAnim(g, animId, x0, y0, flags);
                return;
            }
            if(frameIndex >= 0)
                sheet.drawFrame(g, frameIndex, x0, y0, flags, 0, 0);
            return;
        }
    }

    final void advance()
    {
        // A one-frame animation that has already ended keeps atEnd set and does no further work.
        if(atEnd && sheet.getFrameCount(animId) == 1)
            return;
        // Cleared here, so atEnd is true only after a tick in which the end is reached.
        atEnd = false;
        // No stepping without a sheet, with a negative stepIndex or flag 0x80, or while cGame
        // freezes or pauses sprites unless flag 0x40 is set.
        if(sheet == null || this.stepIndex < 0 || (flags & 0x80) != 0 || (cGame.spritesFrozen || cGame.animPaused) && (flags & 0x40) == 0)
            return;
        int subFrames;
        // A frame time of 0 holds the current frame without counting ticks.
        if((subFrames = sheet.getFrameTime(animId, frameIndex)) == 0)
            return;
        this.stepIndex++;
        if(this.stepIndex >= subFrames)
        {
            this.stepIndex = 0;
            // Marks the cached culling rectangle stale because the frame is about to change.
            boundsDirty = true;
            if(reversed)
            {
                frameIndex--;
                if(frameIndex < 0)
                {
                    atEnd = true;
                    // A reversed looping animation wraps to its last frame; a non-looping one
                    // stays on frame 0.
                    if(looping)
                        frameIndex = sheet.getFrameCount(animId) - 1;
                    else
                        frameIndex = 0;
                    return;
                }
            } else
            {
                frameIndex++;
                if(frameIndex >= sheet.getFrameCount(animId))
                {
                    atEnd = true;
                    if(looping)
                        frameIndex = 0;
                    else
                    {
                        // Stays on the last frame with stepIndex = subFrames, so the next tick
                        // overflows again and re-asserts atEnd. Example: 3 frames of time 2, at
                        // frame 2 step 1: step becomes 2, resets, frame 3 is out of range, so
                        // frame returns to 2, step 2, atEnd true.
                        frameIndex--;
                        this.stepIndex = subFrames;
                    }
                }
            }
        }
    }

    /**
     * Each frame record in frameData spans 5 values, starting at charFirstFrame[animId]; the flag
     * chooses value 3 over value 2. Example: first record 10 and frameIndex 2 give j = 60.
     */
    final int getFrameId(boolean flag)
    {
        if(animId == -1)
            return 0;
        int j = (sheet.charFirstFrame[animId] + frameIndex) * 5;
        if(flag)
            return sheet.frameData[j + 3];
        else
            return sheet.frameData[j + 2];
    }

    /**
     * Same lookup as getFrameId but for the animation's final record.
     */
    final int getLastFrameId(boolean flag)
    {
        if(animId == -1)
            return 0;
        int frameCount = sheet.getFrameCount(animId);
        int j = (sheet.charFirstFrame[animId] + (frameCount - 1)) * 5;
        if(flag)
            return sheet.frameData[j + 3];
        else
            return sheet.frameData[j + 2];
    }

    /**
     * Returns the shared bounds array in fixed point at the sprite's position. With no sheet, or
     * with animId and frameIndex both negative, the array keeps whatever an earlier call left in
     * it.
     */
    final int[] getScreenBounds(boolean flag)
    {
        if(bounds == null)
            bounds = new int[4];
        int i = x + offsetX;
        int j = y + offsetY;
        if(sheet != null)
            if(animId >= 0)
            {
                if(this.stepIndex >= 0)
                    sheet.getAnimFrameRect(bounds, animId, frameIndex, i, j, flags, 0, 0, flag);
                else
                    sheet.getAnimRect(bounds, animId, i, j);
            } else
            if(frameIndex >= 0)
                sheet.computeBounds(bounds, frameIndex, i, j, flags, 0, 0, false);
        return bounds;
    }

    /**
     * Like getScreenBounds but about the origin; a true flag returns null when the sheet has no
     * glyphOffsets, and only the current-frame path passes the flag on.
     */
    final int[] getLocalBounds(boolean flag)
    {
        if(bounds == null)
            bounds = new int[4];
        if(sheet != null)
        {
            if(flag && sheet.glyphOffsets == null)
                return null;
            if(animId >= 0 && this.stepIndex >= 0)
                sheet.getAnimFrameRect(bounds, animId, frameIndex, 0, 0, flags, 0, 0, flag);
            else
            if(animId >= 0)
                sheet.getAnimRect(bounds, animId, 0, 0);
            else
            if(frameIndex >= 0)
                sheet.computeBounds(bounds, frameIndex, 0, 0, flags, 0, 0, false);
        }
        return bounds;
    }

    final boolean collidesWithClip()
    {
        // Edits the shared bounds array in place. True when the rectangle overlaps the view from
        // (0, 0) to (132, 121): left < 132, top < 121, right and bottom >= 0 (33792 >> 8 = 132,
        // 30976 >> 8 = 121).
        int r[] = getScreenBounds(false);
        r[0] += 0 - 33792;
        r[1] -= 30976;
        r[2] += 0;
        r[3] += 0;
        if(r[0] < 0 && r[2] >= 0 && r[1] < 0 && r[3] >= 0)
            return true;
        return false;
    }
}
