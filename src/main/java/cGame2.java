/*
 * Runs scripted track playback: byte-coded sequences in cGame.scripts, one list per track slot,
 * drive actor moves, animations, camera pans and view targets tick by tick. playTrack or
 * playQueuedTrack primes each sequence's read cursor in cGame.sequencePos and marks the track
 * running with trackState 0. Each tick first services any wait mode, then nudges pending actors,
 * then, unless paused, steps every running track by one frame. When all cursors of a track reach
 * their trailing bytes, stopTrack releases its actors, marks the slot -2 and hands the view back.
 * suspendUpdates, resumeUpdates and clearWait gate the stepping through scriptPaused and
 * timerMode.
 */
import java.util.Vector;

public class cGame2
{
  static void initTrack(int i)
  {
    // Each sequence's starting cursor is read from its last two bytes. Those two bytes are a
    // trailer, so a sequence counts as finished once its cursor reaches length - 2.
    byte[][] cutSequence = cGame.scripts[i];
    for (int pos = 0; pos < cutSequence.length; pos++)
    {
      byte[] seq = cutSequence[pos];
      cGame.sequencePos[i][pos] = ((seq[(seq.length - 2)] & 0xFF) + (seq[(seq.length - 1)] << 8 & 0xFF));
    }
    
    // A fresh pending list is made here, and tick reads it on every call, so a track must be
    // initialised before tick runs.
    cGame.pendingActors = new Vector();
  }
  
  /**
   * Puts every slot back to -1, meaning not running, clears the pause and rewinds every cursor to
   * its starting value.
   */
  static void resetTracks()
  {
    cGame.scriptPaused = false;
    for (int i = 0; i < cGame.trackState.length; i++)
    {
      cGame.trackState[i] = -1;
    }
    cGame.trackActive = false;
    for (int i = 0; i < cGame.trackSlots.length; i++)
    {
      byte[][] cutSequence = cGame.scripts[i];
      for (int j = 0; j < cutSequence.length; j++)
      {
        byte[] seq = cutSequence[j];
        cGame.sequencePos[i][j] = ((seq[(seq.length - 2)] & 0xFF) + (seq[(seq.length - 1)] << 8 & 0xFF));
      }
    }
  }
  
  static void playTrack(int i) {
    // Only one track starts at a time: the call is ignored while any track runs.
    if (!isTrackActive()) {
      cGame5.cancelSelection();
      initTrack(i);
      cGame.trackState[i] = 0;
      cGame.trackActive = true;
      // Since trackState[i] was just set to 0, hasActorWithId now also matches actors of this
      // track. Each of the first five actors that a running track uses is reset once per mode
      // value and has its wait counters zeroed.
      for (int slot = 0; slot < 5; slot++) {
        if (hasActorWithId(cGame.actors[slot].unitKind))
        {
          if (cGame.keyFlags[slot][1] != cGame.mode)
          {
            cGame.actors[slot].reset();
            cGame.keyFlags[slot][1] = ((byte)cGame.mode);
          }
          
          cGame.actors[slot].waitTicks = (cGame.actors[slot].timer = 0);
        }
      }
    }
  }
  
  static boolean playQueuedTrack()
  {
    // Returns true only when a queued track was started. The queue holds one index, and -1 means
    // empty.
    if ((!isTrackActive()) && (cGame.queuedTrack >= 0))
    {
      initTrack(cGame.queuedTrack);
      playTrack(cGame.queuedTrack);
      cGame.queuedTrack = -1;
      return true;
    }
    return false;
  }
  
  static void stopTrack(int i)
  {
    // Actors that belong to the track, still counted as running here, go to mode 4.
    for (int a = 0; a < 5; a++)
    {
      if ((cGame.actors[a] != null) && (hasActorWithId(cGame.actors[a].unitKind)))
      {
        cGame.actors[a].setState(4);
      }
    }
    // -2 marks a finished slot, kept apart from -1. Only states of 0 and up count as running in
    // the scan below.
    cGame.trackState[i] = -2;
    cGame.trackActive = false;
    // trackActive stays true if another slot is still running.
    for (i = 0; i < cGame.trackState.length; i++)
    {
      if (cGame.trackState[i] >= 0)
      {
        cGame.trackActive = true;
        break;
      }
    }
    
    cGame.pendingActors = null;
    cGame.inputLocked = false;
    cGame.needsRedraw = true;
    cGame3.resetTargetOverrides();
    Actor.clearKeys();
    cGame.trackAction = null;
    // The view returns to actor 5.
    cGame30.setViewTarget(cGame.actors[5], 0, 0);
    // runScript(28, 0) runs after the view and input have been restored.
    cGame6.runScript(28, 0);
  }
  
  static void suspendUpdates()
  {
    cGame.scriptPaused = true;
  }
  
  static void resumeUpdates()
  {
    // A pending wait keeps the script paused. tick resumes it through clearWait once the wait
    // ends.
    if (cGame.timerMode == 0) {
      cGame.scriptPaused = false;
    }
  }
  
  static boolean isTrackActive() {
    return cGame.trackActive;
  }
  
  /**
   * The match is on unitKind of each actor bound to a sequence of a running track.
   */
  static boolean hasActorWithId(int actorId)
  {
    for (int i = 0; i < cGame.trackSlots.length; i++) {
      if (cGame.trackState[i] >= 0) {
        for (int j = 0; j < cGame.scripts[i].length; j++) {
          if (cGame3.findActorById(cGame.actorIds[i][j]).unitKind == actorId) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  static void clearWait() {
    cGame.timerMode = 0;
    resumeUpdates();
  }
  
  static void tick()
  {
    // Wait modes: 100 waits for an actor's component 0 to finish, and 102 waits for an actor to
    // arrive. 103 waits for every pending actor to arrive, 101 counts timerValue down, and 111
    // waits until pendingX is negative and pendingY is -1. For 100 and 102, timerValue holds the
    // actor id.
    if (cGame.timerMode != 0) {
      switch (cGame.timerMode) {
      case 100: 
        if (cGame3.findActorById(cGame.timerValue).isComponentDone(0)) {
          clearWait();
        }
        
        break;
      case 102: 
        if (cGame3.findActorById(cGame.timerValue).arrived) {
          clearWait();
        }
        
        break;
      case 103: 
        int idx = 0;
        // Counts the leading arrived actors. The wait ends only if all of them have arrived, which
        // includes the case of an empty list.
        while ((idx < cGame.pendingActors.size()) && (((Actor)cGame.pendingActors.elementAt(idx)).arrived))
        {
          idx++;
        }
        
        if (idx == cGame.pendingActors.size()) {
          clearWait();
        }
        break;
      case 101: 
        // With timerValue 3, the wait ends on the third tick.
        cGame.timerValue -= 1;
        if (cGame.timerValue <= 0) {
          clearWait();
        }
        
        break;
      case 111: 
        if ((cGame.pendingX < 0) && (cGame.pendingY == -1)) {
          clearWait();
        }
        break;
      }
    }
    
    for (;;) {
      // a removal restarts the walk over the pending list from the start
      int i = 0;
      // Each actor not yet arrived gets handleTurn(17, 1024). Actors ahead of a removed one are
      // turned again when the walk restarts.
      while (i < cGame.pendingActors.size()) {
        Actor pending = (Actor)cGame.pendingActors.elementAt(i);
        if (pending.arrived)
        {
          cGame.pendingActors.removeElementAt(i);
          break;
        }
        
        pending.handleTurn(17, 1024);
        i++;
      }
      
      // Reached only after a full pass with no removal.
      if (i >= cGame.pendingActors.size())
      {
        // While paused, pending actors still move but no track advances.
        if (cGame.scriptPaused) break;
        for (i = 0; i < cGame.trackSlots.length; i++)
        {
          if (cGame.trackState[i] >= 0) {
            boolean done = true;
            
            byte[][] cutSequence = cGame.scripts[i];
            // pos is this frame's time, and the slot's clock moves on by one each tick.
            short pos = cGame.trackState[i]++;
            for (int p = 0; p < cutSequence.length; p++)
            {
              Actor target = null;
              byte[] seq = cutSequence[p];
              // A sequence whose cursor has reached the trailer is skipped, and done stays true
              // for it.
              short action; if (cGame.sequencePos[i][p] < seq.length - 2)
              {
                byte kind;
                // Kind 2 binds the sequence to an actor taken from actorIds. Every other kind
                // leaves target null.
                switch (kind = seq[0])
                {
                case 1: 
                  break;
                case 2: 
                  target = cGame3.findActorById(cGame.actorIds[i][p]);
                }
                
                int sequence;
                sequence = cGame.sequencePos[i][p];
                
                int diffX = 0;
                int diffY = 0;
                short endTime = -1;
                // Each keyframe starts with a little-endian 16-bit time, followed by a count of
                // events. The cursor is stored only once pos reaches action, so the events of a
                // keyframe are parsed again every tick until its time comes.
                action = (short)((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8));
                sequence += 2;
                int cutEvent = seq[(sequence++)];
                byte param = 0;
                for (int e = 0; e < cutEvent; e++)
                {
                  param = seq[(sequence++)];
                  if (param >= 100)
                  {
                    // Opcodes of 100 and above go to cGame3.executeScriptOp, which returns how
                    // many operand bytes it consumed.
                    sequence += cGame3.executeScriptOp(param, seq, sequence, pos, action);
                  }
                  else
                  {
                    switch (param)
                    {
                    case 11: 
                    case 12: 
                    case 21: 
                    case 31: 
                    case 41: 
                      // The destination is two signed 16-bit values, in pixels.
                      int targetX = (short)((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8));
                      sequence += 2;
                      int targetY = (short)((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8));
                      sequence += 2;
                      // -1 keeps the camera position, -2 is relative to the player
                      if (targetX == -1)
                      {
                        // When a target is bound, -1 is left as it is.
                        if (target == null) {
                          targetX = cGame.cameraX >> 8;
                        }
                      } else if (targetX == -2)
                      {
                        // The offsets of 64 and 52 are relative to actor 5, whose position is kept
                        // in 1/256 pixel units.
                        targetX = (cGame.actors[5].posX >> 8) - 64;
                      }
                      if (targetY == -1) {
                        if (target == null) {
                          targetY = cGame.cameraY >> 8;
                        }
                      } else if (targetY == -2)
                      {
                        targetY = (cGame.actors[5].posY >> 8) - 52;
                      }
                      // Until the keyframe time is reached, the destination and end time are
                      // recorded for the interpolation below.
                      if (pos <= action)
                      {
                        diffX = targetX;
                        diffY = targetY;
                        endTime = action;
                      }
                      break;
                    case 13: 
                      // One byte picks the actor slot within this track. It is followed by two
                      // signed 16-bit arguments for setViewTarget.
                      int actor = seq[(sequence++)] & 0xFF;
                      int arg1 = (short)((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8));
                      sequence += 2;
                      int arg2 = (short)((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8));
                      sequence += 2;
                      if (pos == action)
                      {
                        cGame30.setViewTarget(cGame3.findActorById(cGame.actorIds[i][actor]), arg1, arg2);
                        endTime = action;
                      }
                      
                      break;
                    case 22: 
                    case 32: 
                    case 42: 
                      // The animation change applies once the time is reached. The operand byte is
                      // skipped either way, so the cursor stays aligned.
                      if (action <= pos) {
                        target.setAnimation(0, seq[sequence]);
                      }
                      sequence++;
                      break;
                    case 23: 
                    case 43: 
                      // Sets flag bit 0 and clears the animation when the test on mask 0x800000
                      // succeeds. Cases 24 and 44 clear that bit under the same test.
                      if ((action <= pos) && ((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8)
                          + (seq[(sequence + 2)] & 0xFF) << 16 + ((seq[(sequence + 3)] & 0xFF) << 24)
                          & 0x800000) != 0)
                      {
                        target.flags |= 0x1;
                        target.setAnimation(0, -1);
                      }
                      sequence += 4;
                      
                      break;
                    case 24: 
                    case 44: 
                      if ((action <= pos) && ((seq[sequence] & 0xFF) + ((seq[(sequence + 1)] & 0xFF) << 8)
                          + (seq[(sequence + 2)] & 0xFF) << 16 + ((seq[(sequence + 3)] & 0xFF) << 24)
                          & 0x800000) != 0)
                      {
                        target.flags &= 0xFFFFFFFE;
                      }
                      sequence += 4;
                      
                      break;
                    case 34: case 35: case 36: 
                      // Skips 4, 6 or 8 bytes for 34, 35 and 36. For example, 35 gives (1 % 3 + 1)
                      // << 1 = 4, plus 2 makes 6.
                      sequence += (((param - 34) % 3 + 1) << 1) + 2;
                      break;
                    case 37: case 38: case 39: 
                      // Skips 2, 4 or 6 bytes for 37, 38 and 39.
                      sequence += ((param - 34) % 3 + 1) << 1;
                      break;
                    case 10: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 25: case 26: case 27: case 28: case 29: case 30: case 33: case 40: default: 
                      break;
                    }
                    
                  }
                  
                }
                // The cursor is stored once the keyframe time has come or passed. Before that, the
                // cursor stays put so this keyframe is read again next tick.
                if (action == pos) {
                  cGame.sequencePos[i][p] = sequence;
                } else if (action < pos)
                {
                  cGame.sequencePos[i][p] = sequence;
                }
                // A sequence with data left keeps the track running.
                if (cGame.sequencePos[i][p] < seq.length - 2)
                {
                  done = false;
                }
                if (endTime >= 0) {
                  // The target moves unless this is a kind-1 sequence with bit 0x2 of cGame.flags
                  // clear. In that case the camera pans instead, unless the last event read was
                  // 13.
                  if ((kind != 1) || ((cGame.flags & 0x2) != 0))
                  {
                    if (target != null)
                    {
                      // The target moves only when both destination coordinates are nonzero.
                      if ((diffX != 0) && (diffY != 0)) {
                        // Linear interpolation over the remaining frames, in 1/256 pixel units. A
                        // destination of 100 px is 25600; from posX 25000 with endTime 10 and pos
                        // 7, the step is 600 / 4 = 150. At pos 10 the divisor is 1, so the target
                        // lands exactly on the destination.
                        int stepX = ((diffX << 8) - target.posX) / (endTime - pos + 1);
                        int stepY = ((diffY << 8) - target.posY) / (endTime - pos + 1);
                        target.posX += stepX;
                        target.posY += stepY;
                      }
                    }
                  } else if (param != 13)
                  {
                    int stepX = (diffX << 8) - cGame.cameraX;
                    int stepY = (diffY << 8) - cGame.cameraY;
                    cGame.cameraX += stepX / (endTime - pos + 1);
                    cGame.cameraY += stepY / (endTime - pos + 1);
                    cGame30.clampCameraPosition();
                    // needsRedraw is cleared after the camera pan.
                    cGame.needsRedraw = false;
                  }
                }
              }
            }
            // A track ends once every one of its sequences has reached its trailer.
            if (done)
            {
              stopTrack(i);
            }
          }
        }
        // Returns after one track step. The for(;;) loop only repeats after a pending actor has
        // been removed.
        return;
      }
    }
  }
}
