/**
 * Drives one game unit: its position and velocity in pixels times 256, its sprite components, a
 * tile-grid path, and a per-state bytecode script read from stateTable and scriptBytes. Each turn
 * performTurn steps along the planned path, then for active units runs chooseTarget and
 * advanceScript, whose opcodes start moves, set timers and animations, and link the unit to other
 * actors. Each tick updateMovement applies deceleration and velocity, keeps the shared occupancy
 * grid cGame.visitedFlags current and re-sorts the sprites. Paths come from a best-first search
 * over orthogonal neighbours that uses static per-cell arrays and an open list kept as a
 * cost-sorted linked list, so only one search can be in progress at a time. Static tables shared
 * by all units hold pairwise relations between the five slot kinds, zone rectangles, waypoints and
 * key bits.
 */
final class Actor
{

	/**
	 * Pairwise relation values between kinds 0 to 4. getRelation and setRelation order the two
	 * indices so (i, j) and (j, i) share the cell with the smaller index first, and the lower
	 * triangle is never touched.
	 */
	static byte[][] relations = new byte[5][5];

	int homeX;

	int homeY;

	/**
	 * Three shorts per waypoint, numbered from 100; moveToWaypoint divides the first two by 11 to
	 * get a tile, so 78 entries hold 26 waypoints.
	 */
	static short[] waypoints = new short[78];

	/**
	 * Five shorts per zone, with zone numbers starting at 200; read by containsTile,
	 * pickZoneTarget and findCommandTarget.
	 */
	static short[] zoneRects;

	int targetTileX;

	int targetTileY;

	int wanderTileX;

	int wanderTileY;

	/**
	 * Turn stored by opcode 70 from the third value of an offset triple. The next directional
	 * opcode 4 consumes it and resets it to -1; -1 means none is queued.
	 */
	int queuedTurn;

	/**
	 * Set once the unit stops, whether it reached the path end, found the target blocked or had no
	 * step to take; performTurn calls followPath only while this is false.
	 */
	boolean arrived;

	boolean active;

	/**
	 * Three values kept within 0..10000 by setLevel; allocated only for kinds 0 to 4, so level
	 * checks and update need one of those kinds.
	 */
	int[] levels;

	/**
	 * The search arrays have one slot per map cell index y * mapWidth + x, so the map must not
	 * exceed 624 cells. cameFrom holds each reached cell's parent, or -1.
	 */
	static short[] cameFrom = new short[624];

	/**
	 * heapPrev and heapNext link the open list in order of rising gCost + hCost. A cell with -1 on
	 * both sides that is not openHead is not in the list.
	 */
	static short[] heapPrev = new short[624];

	static short[] heapNext = new short[624];

	/**
	 * Cost from the start. searchPath writes -1 when a cell is taken off the open list, marking it
	 * closed so it is not reopened.
	 */
	static short[] gCost = new short[624];

	static short[] hCost = new short[624];

	/**
	 * First cell of the open list, the cheapest one, or -1 when the list is empty.
	 */
	int openHead;

	/**
	 * Cells of the last plan, with the goal at index 0 and the start at the top. Following the
	 * path moves pathIndex down towards pathFloor, so path[pathIndex] is the next cell to reach.
	 */
	short[] path;

	int pathIndex;

	/**
	 * Lowest index followPath walks to: 0 stops on the goal, 1 one cell short of it and 2 two
	 * cells short, which lets a unit halt beside another unit instead of on its tile.
	 */
	int pathFloor;

	int unitKind;

	/**
	 * Bits read here: 1 frozen (no physics, body hidden by freeze), 8 components kept in the
	 * cGame5 draw list, 0x10 stop at moveTarget, 0x200 and 0x400 allow tile codes 3 and 4, and
	 * bits 14 to 17 are passed to cGame4.markArea.
	 */
	int flags;

	/**
	 * For scripted kinds this is the stateTable row, or -1 for none; kinds 5 to 7 use it instead
	 * as the step of updateSquad or updateBehavior.
	 */
	int stateId;

	/**
	 * A state waiting to be entered by the next advanceScript, or -1 for none.
	 */
	int animation;

	/**
	 * moveCursor stores the step target position in [0] and [1], which updateMovement uses to end
	 * the step when flag 0x10 is set. For kinds 0 to 4 the tick phase also counts [1] and [3]
	 * down, and [1] passing below 0 sets statusFlags 0x40; updateBehavior reads [0].
	 */
	int[] moveTarget;

	int timer;

	int order;

	int posX;

	int posY;

	int velX;

	int velY;

	int decelX;

	int decelY;

	/**
	 * 0 is -y, 1 is +y, 2 is -x and 3 is +x, matching directionOffsets and setVelocityFromFacing.
	 */
	int facing;

	/**
	 * Facing that handleTurn applies at the next move opcode, or -1 when the unit keeps its
	 * current facing.
	 */
	int turnFacing;

	Sprite[] components;

	/**
	 * One row per state: start offset in scriptBytes, then the lengths of the enter, tick and exit
	 * blocks, which are stored one after another.
	 */
	static short[][] stateTable;

	static byte[] scriptBytes;

	static byte[] mapData;

	/**
	 * When false, chooseTarget returns at once for every unit.
	 */
	static boolean aiEnabled;

	/**
	 * Two words of bits, one bit per unit kind, set and cleared by opcodes 56 and 57.
	 */
	static int keyBits[] = new int[2];

	/**
	 * Row of cGame.savedPositions this unit restores from and writes to, or -1 when its position
	 * is not kept.
	 */
	int slotIndex;

	/**
	 * Occupant kind that searchPath treats as a wall during a detour. commitMove clears it at the
	 * start of each tick and sets it only when it replans around a blocker.
	 */
	int blockerKind = -1;

	/**
	 * Two entries per unit kind; opcode 22 with operand -1 uses the first of this unit's pair, at
	 * index unitKind * 2.
	 */
	static final byte[] defaultAnimations =
	{
		12, 10, 12, 10, 0, 7, 10, 7, 11, 10,
		4, 7, 12, 10, 11, 10, 10, 7
	};

	/**
	 * chooseTarget does nothing while this is 0 or more. The tick phase counts it down by one, so
	 * a value of 60 needs 61 tick-phase runs to reach -1.
	 */
	int attackCooldown = -1;

	/**
	 * Counts ticks until component 1's animation is hidden; it fires when the value drops from 0
	 * to -1.
	 */
	int waitTicks = -1;

	int scriptPos;

	/**
	 * 0 runs the enter block, 1 the tick block and 2 the exit block of the current state.
	 */
	int scriptPhase;

	/**
	 * Scratch buffer filled by readOperands; only the first count entries are fresh after a call.
	 */
	int[] operands;

	/**
	 * Three words read by evaluateConditions, one bit per condition 0 to 95.
	 */
	int[] conditionBits;

	int actionCode;

	int actionParam;

	/**
	 * Set by opcode 8; conditions 5 to 13 pass when it is below 10, 20 and so on up to 90, giving
	 * rising odds.
	 */
	int randomRoll;

	/**
	 * Countdown timers, -1 when off. When a tick finds one at 0 it sets the matching expired flag
	 * and moves it to -1, so a start value of 2 fires on the third tick-phase run after it is set.
	 */
	int timer1 = -1;

	int timer2 = -1;

	/**
	 * Index into levels read by conditions 17 to 19.
	 */
	int targetSlot = -1;

	int pauseCount;

	Actor linkedUnit;

	Actor leader;

	int mark;

	/**
	 * Bits 1, 2 and 4 come from level 2 falling past thresholds and 8, 0x10 and 0x20 from level 1
	 * (see adjustLevel); 0x40 from the moveTarget[1] countdown. 0x80 turns move actions 17 and 4
	 * into action 8 in opcode 6.
	 */
	int statusFlags;

	/**
	 * While true, commitMove places this unit at the linked unit's next position each tick instead
	 * of moving it on its own.
	 */
	boolean carrying;

	/**
	 * While true, each tick sets timer1 to 0 without counting it, so timer1 cannot expire.
	 */
	boolean stalled;

	boolean timer1Expired;

	boolean timer2Expired;

	/**
	 * Set whenever a move ends or is refused. Condition 3 consumes it by running script 9, and
	 * opcodes that start a move clear it first.
	 */
	boolean needsRepath;

	boolean bonusReady;

	boolean alerted;

	boolean guarded;

	boolean hidden;

	boolean triggered;

	/**
	 * Shared one-shot signal set by updateBehavior; condition 42 only reads it and condition 43
	 * reads and clears it.
	 */
	static boolean missionDone;

	/**
	 * Triples of x offset, y offset and queued turn, tried in order by opcode 70 around a target
	 * tile.
	 */
	static byte[] neighborWeights = {
	   -1, -1, 1, 0, -1, 1, -2, 0,
	    3,  1, 0, 2, -1, 1,  0, 0,
	    1,  0
	};

	/**
	 * Used by opcode 70 in place of neighborWeights when cGame.sheets[15] is loaded; the loop
	 * reads whole triples only.
	 */
	static byte[] alternateNeighbors =
	{
	    0, -1, 1, -1,
	    0,  3, 1,  0,
	    2,  0
	};

	/**
	 * Last busy slot unit found by condition 34, which hands it to cGame30.runUnitTurn.
	 */
	static int selectedIndex;

	static int sharedFlags;

	static int sharedCounter;

	/**
	 * Pairs of x and y tile steps indexed by facing * 2: up, down, left and right for facings 0 to
	 * 3.
	 */
	static short[] directionOffsets =
	{
	    0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 
	    181, 181, -181, 181, -181, -181
	};

	/**
	 * Shuffled in place by opcode 45, so the order carries over between calls and between units.
	 */
	static byte[] cardinalOrder =
	{
	    0, 1, 2, 3
	};

	/**
	 * Shuffled in place by chooseTarget so the slot kinds are checked in random order.
	 */
	static byte[] searchOrder =
	{
	    0, 1, 2, 3, 4
	};

	/**
	 * Sets up a fresh script run for kinds 0 to 4: state 0 without running any exit block, and
	 * phase 0 so the next advanceScript runs its enter block. It also clears any queued state and
	 * allocates new operand and condition buffers.
	 */
	private void resetCommandState()
	{
		active = true;
		arrived = false;
		operands = new int[7];
		conditionBits = new int[3];
		stateId = 0;
		animation = -1;
		scriptPhase = 0;
	}

	/**
	 * A queued state is applied first. The enter block then runs once, and the tick block runs on
	 * every call, including the one that ran enter unless that enter block changed the state.
	 */
	private void advanceScript()
	{
		// Apply a state change queued earlier before running the script.
		if(animation >= 0)
		{
			setState(animation);
			animation = -1;
		}
		// If the enter block changed state, setState already reset scriptPhase to 0 for the new
		// state. Returning then leaves the new state's enter block for the next call and skips the
		// tick block here.
		if(scriptPhase == 0)
		{
			int enteredState = stateId;
			// A zero block length skips the interpreter for that block.
			if(stateTable[stateId][1] != 0)
				runBytecode();
			if(stateId != enteredState)
				return;
			scriptPhase = 1;
		}
		if(stateTable[stateId][2] != 0)
			runBytecode();
	}

	/**
	 * Interprets one block of the current state's bytecode. Each opcode is one byte followed by
	 * its operands, two-byte values read by readOperands, and opcode 1 ends the block early.
	 * Opcode 0 reads a 12-byte condition mask and a two-byte distance, and when evaluateConditions
	 * fails it jumps that distance beyond the distance field, which gives if-blocks.
	 */
	private final void runBytecode()
	{
		int end = 0, running = 1;
		// Blocks start at the row's offset in the order enter, tick, exit. A row {100, 6, 10, 4}
		// gives enter 100..105, tick 106..115 and exit 116..119.
		scriptPos = stateTable[stateId][0];
		switch(scriptPhase)
		{
		case 0:
			end = stateTable[stateId][1] + scriptPos;
			break;
		case 1:
			scriptPos += stateTable[stateId][1];
			end = stateTable[stateId][2] + scriptPos;
			// Timers and countdowns advance only in the tick phase, once per call, before any tick
			// bytes run.
			if(stalled)
				timer1 = 0;
			else
			if(timer1 >= 0)
			{
				if(timer1 == 0)
					timer1Expired = true;
				timer1--;
			}
			if(timer2 >= 0)
			{
				if(timer2 == 0)
					timer2Expired = true;
				timer2--;
			}
			if(attackCooldown >= 0)
				attackCooldown--;
			if(waitTicks >= 0 && --waitTicks < 0)
				setAnimation(1, -1);
			// For slot units, component 1 is hidden on every tick while the unit's turn flag
			// differs from cGame.mode.
			if(unitKind < 5)
			{
				if(cGame.keyFlags[unitKind][1] != cGame.mode)
					setAnimation(1, -1);
				if(moveTarget[1] >= 0 && --moveTarget[1] < 0)
					statusFlags |= 0x40;
				if(moveTarget[3] >= 0)
					moveTarget[3]--;
			}
			break;
		case 2:
			scriptPos += stateTable[stateId][1];
			scriptPos += stateTable[stateId][2];
			end = stateTable[stateId][3] + scriptPos;
			break;
		}
		while(scriptPos < end && running == 1)
		{
			// Opcodes without a case take no operands here, so the next byte is read as an opcode.
			switch(scriptBytes[scriptPos++])
			{
			case 0:
				// When the conditions fail, the skip is measured from just after the distance
				// field; when they pass, only the field is stepped over and the guarded bytes run.
				if(evaluateConditions() == 0)
				{
					scriptPos += cGame31.decodeShort(scriptBytes, scriptPos) + 2;
					break;
				}
				scriptPos += 2;
				break;

			case 1:
				running = 0;
				break;

            case 3:
				readOperands(1);
                setState(operands[0]);
                break;

			case 4:
				readOperands(2);
				// Operand 1 equal to 1 makes operand 0 a base id for four facings, added to the
				// queued turn when one exists and otherwise to facing. Any other value plays
				// operand 0 as given, except for kind 1 in states 59 and 45, which plays 52.
				if(operands[1] == 1)
				{
					actionCode = operands[0];
					if(queuedTurn != -1)
					{
						components[0].setAnimation(actionCode + queuedTurn);
						turnFacing = queuedTurn;
						queuedTurn = -1;
					} else
						components[0].setAnimation(actionCode + facing);
				} else
				if(unitKind == 1 && (stateId == 59 || stateId == 45))
					components[0].setAnimation(52);
				else
					components[0].setAnimation(operands[0]);
				// Component 2 shows animation 0 only when body animation 16 was requested, and is
				// hidden for any other.
				if(unitKind < 5)
				{
					if(operands[0] == 16)
						components[2].setAnimation(0);
					else
						components[2].setAnimation(-1);
				}
				break;

			case 5:
				needsRepath = false;
				// In mode 0, kind 0 wanders inside zone 211 until progress reaches 27; other cases
				// pick any tile of the whole map other than the current one.
				if(cGame.mode == 0 && unitKind == 0 && cGame.progress < 27)
				{
					moveToZone(211);
					break;
				}
				pickWanderTarget(0, 0, cGame.mapWidth, cGame.mapHeight, 1);
				moveToTile(wanderTileX, wanderTileY, false);
				break;

			case 6:
				// Starts the walk at actionParam speed only when no repath is pending. With
				// statusFlags 0x80, actions 17 and 4 become action 8 at speed 0.
				if(!needsRepath)
				{
					int action = actionCode, param = actionParam;
					if((action == 17 || action == 4) && (statusFlags & 0x80) != 0)
					{
						action = 8;
						param = 0;
					}
					handleTurn(action, param);
				}
				break;

			case 7:
				readOperands(1);
				actionParam = operands[0];
				// A speed of 0 also stops any current motion.
				if(actionParam == 0)
					velX = velY = 0;
				break;

			case 8:
				randomRoll = cGame31.randomRange(0, 100);
				break;

			case 9:
				readOperands(2);
				timer1Expired = false;
				// Operands are scaled by 8 before randomRange, so operands 2 and 5 give
				// randomRange(16, 40); operand 0 of -1 turns timer1 off.
				if(operands[0] == -1)
					timer1 = -1;
				else
					timer1 = cGame31.randomRange(operands[0] << 3, operands[1] << 3);
				break;

			case 10:
				readOperands(2);
				timer2Expired = false;
				timer2 = cGame31.randomRange(operands[0] << 3, operands[1] << 3);
				break;

			case 11:
				readOperands(1);
				targetSlot = operands[0];
				break;

			case 12:
			{
				// Plans a path to actor 5. Unless the body sprite collides with the clip, the loop
				// walks the path from the goal end towards the start and finds where it passes
				// from cells outside isOnScreen to cells inside. The unit jumps to the last cell
				// outside and replans from there.
				moveToUnit(cGame.actors[5], false);
				if(!components[0].collidesWithClip())
				{
					int i = pathFloor;
					while(i <= pathIndex)
					{
						int cell = path[i++];
						if(!isOnScreen(path[i]) && isOnScreen(cell))
						{
							// The occupancy cell left behind is freed here, since the jump does
							// not pass through commitMove.
							int colorCell = (posY / 11 >> 8) * cGame.mapWidth + (posX / 11 >> 8);
							cGame.visitedFlags[colorCell] = -1;
							posX = (path[i] % cGame.mapWidth * 11 << 8) + 1280;
							posY = (path[i] / cGame.mapWidth * 11 << 8) + 1280;
							moveToUnit(cGame.actors[5], false);
							break;
						}
					}
			   }
				break;
			}
			case 13: // '\r'
			{
				readOperands(1);
				int actorIndex = operands[0];
				linkedUnit = cGame.actors[actorIndex];
				break;
			}
			case 14: // '\016'
				readOperands(1);
				if(linkedUnit != null)
                    linkedUnit.setAnimation(0, operands[0]);
				break;
			case 15: // '\017'
				readOperands(1);
				if(linkedUnit != null)
                    linkedUnit.setState(operands[0]);
				break;
			case 16: // '\020'
				// Carrying needs a linked unit; opcode 17 ends it.
				if(linkedUnit != null)
					carrying = true;
				break;
			case 17: // '\021'
				carrying = false;
				break;
			case 18: // '\022'
				readOperands(1);
				facing = operands[0];
				turnFacing = operands[0];
				break;

			case 19:
			case 40:
			{
				Actor owner;
				// Opcodes 19 and 40 share code, and the opcode byte just read picks this unit or
				// the linked unit. Operand 0 sets sprite flag 0x100 and any other value clears it.
				if(scriptBytes[scriptPos - 1] == 40)
					owner = linkedUnit;
				else
					owner = this;
				readOperands(1);
				if(operands[0] == 0)
					owner.components[0].flags |= 0x100;
				else
					owner.components[0].flags &= ~0x100;
				break;
			}

			case 20:
				readOperands(1);
				if(operands[0] == 0)
					components[0].reversed = false;
				else
					components[0].reversed = true;
				break;

			case 21: // '\025'
				readOperands(2);
				// Operand 0 picks the level and operand 1 counts hundreds: 5 changes it by 500.
				adjustLevel(operands[0], operands[1] * 100);
				break;

			case 22: // '\026'
				readOperands(1);
				if(operands[0] == -1)
					setAnimation(1, defaultAnimations[(unitKind << 1) + 0]);
				else
					setAnimation(1, operands[0]);
				break;

			case 23: // '\027'
				setAnimation(1, -1);
				break;

			case 24: // '\030'
				readOperands(1);
                if(linkedUnit != null)
                {
                    // Modes 0 and 1 go to the linked unit's tile, 1 with force so the walk ends
                    // beside it. Modes 2 and 3 go to a tile beside it, 4 to the tile below when
                    // its value is 0, and 5 stops two cells short.
                    needsRepath = false;
                    switch(operands[0])
                    {
                    case 0: // '\0'
                        moveToUnit(linkedUnit, false);
                        break;

                    case 1: // '\001'
                        moveToUnit(linkedUnit, true);
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                        // Operand 2 targets the tile right of the linked unit and operand 3 the
                        // tile left of it; +2816 is one tile. When the chosen tile's flag is not
                        // 0, both fall back to the left tile.
                        int y = linkedUnit.posY / 11 >> 8;
                        if(operands[0] == 2)
                        {
                            if(cGame4.tileAt(linkedUnit.posX + 2816, linkedUnit.posY) == 0)
                            {
                                moveToTile((linkedUnit.posX + 2816) / 11 >> 8, y, false);
                                break;
                            }
                        } else
                        if(operands[0] == 3 && cGame4.tileAt(linkedUnit.posX - 2816, linkedUnit.posY) == 0)
                        {
                            moveToTile((linkedUnit.posX - 2816) / 11 >> 8, y, false);
                            break;
                        }
                        moveToTile((linkedUnit.posX - 2816) / 11 >> 8, y, false);
                        break;

                    // 0xB00 is 2816, one tile down.
                    case 4: // '\004'
                        int x = linkedUnit.posX / 11 >> 8;
                        y = (linkedUnit.posY + 0xB00) / 11 >> 8;
                        if(cGame4.tileValueAt(linkedUnit.posX, linkedUnit.posY + 0xB00) == 0)
                            moveToTile(x, y, false);
                        break;

                    case 5: // '\005'
                        moveToUnit(linkedUnit, true);
                        pathFloor = 2;
                        break;
                    }
                }
				break;

			case 25: // '\031'
				readOperands(2);
                cGame6.runScript(operands[0], operands[1]);
				break;

			case 26: // '\032'
				cGame.actors[5].stateId = 0;
				break;

			case 27: // '\033'
                if(linkedUnit != null)
                    cGame30.setViewTarget(linkedUnit, 0, 0);
				break;

			case 28: // '\034'
				readOperands(1);
				cGame28.setState(operands[0]);
				break;

			case 29: // '\035'
			{
				readOperands(2);
				int anim = operands[0];
				turnFacing = -1;
				// The next animation id is used when that actor is further right, with a larger
				// posX.
				if(operands[1] != -1 && cGame.actors[operands[1]].posX > posX)
					anim++;
				setAnimation(0, anim);
				break;
			}

			case 30: // '\036'
				moveToZone(200 + unitKind);
				break;

            case 33: // '!'
				cGame29.setPhaseIdle();
                break;

            case 34: // '"'
				cGame.shakeTimer = 48; // 0x30
				cGame.deathPhase = 3;
				cGame28.setState(-1);
                break;

            case 35: // '#'
                readOperands(1);
                pauseCount = operands[0];
                break;

            case 36: // '$'
                pauseCount--;
                break;

            case 37: // '%'
                readOperands(1);
                cGame14.showTextBox(0, operands[0], -1, 1, -1, 1, null, -1);
                break;

            case 38: // '&'
            {
                readOperands(2);
                int tileX = posX / 11 >> 8;
                int tileY = posY / 11 >> 8;
                needsRepath = false;
                // Operands are tile offsets from the current tile, so (1, 0) moves one tile right.
                moveToTile(tileX + operands[0], tileY + operands[1], false);
                break;
            }

            case 39: // '\''
				cGame16.clearAction();
                break;

            case 41: // ')'
                readOperands(1);
                cGame29.activateSlot(operands[0]);
                break;

            case 42: // '*'
				cGame30.setViewTarget(cGame.actors[5], 0, 0);
				// updateSquad sends actor 5 back to state 0 while controlledActor is set.
				cGame.controlledActor = this;
				break;

            case 43: // '+'
				readOperands(1);
				// Shifts all component layers so the body gets the operand; opcode 55 restores
				// them.
				setComponentPose(-1, operands[0]);
				break;

            case 44: // ','
                readOperands(1);
				moveToWaypoint(operands[0]);
                break;

            case 45: // '-'
            {
				// Tries distances 5 down to 1, and at each one the four directions in shuffled
				// order. The first tile outside zones 200 to 205 that moveToTile accepts ends both
				// loops, so distance reaches 0 only when every try failed.
				shuffle(cardinalOrder, 4);
				int distance;
				for(distance = 5; distance > 0; distance--)
				{
					int dir;
					for(dir = 0; dir < 4; dir++)
					{
						byte step = cardinalOrder[dir];
						int candX = (posX / 11 >> 8) + distance * directionOffsets[(step << 1) + 0];
						int candY = (posY / 11 >> 8) + distance * directionOffsets[(step << 1) + 1];
						int zone;
						for(zone = 200; zone <= 205; zone++)
							if(containsTile(zone, candX * 11 << 8, candY * 11 << 8))
								break;
	
						// Keep units out of every zone (200-205).
						if((zone > 205) && moveToTile(candX, candY, false))
							break;
					}
					if(dir < 4)
						break;
				}
			   if(distance == 0)
					needsRepath = true;
				break;
            }

            case 46: // '.'
                readOperands(1);
                mark = operands[0];
				break;

            case 49: // '1'
                // Speed 1024 is 4 pixels per tick. The waypoint depends on the slot's turn flag,
                // and other flag values start no move.
                actionCode = 17;
                actionParam = 1024;
                setAnimation(1, -1);
                switch(cGame.keyFlags[unitKind][1])
                {
                case 0: // '\0'
                    moveToWaypoint(107);
                    break;

                case 1: // '\001'
                    moveToWaypoint(106);
                    break;

                default:
                    break;
                }
                break;

            case 50: // '2'
				readOperands(1);
				// setActive frees the occupancy cell and freezes the unit whichever value is
				// given.
				setActive(operands[0] != 0);
				break;

            case 54: // '6'
            {
                // Face towards the linked unit.
                int dx = (posX / 11 >> 8) - (linkedUnit.posX / 11 >> 8);
                int dy = (posY / 11 >> 8) - (linkedUnit.posY / 11 >> 8);
                // With this unit at tile x 4 and the linked unit at 6, dx is -2, so facing becomes
                // 3, towards +x; the x test is decided before y.
                if(dx < 0)
                    facing = 3;
                else
                if(dx > 0)
                    facing = 2;
                else
                if(dy < 0)
                    facing = 1;
                else
                    facing = 0;
                break;
            }

            case 55: // '7'
                restorePose(-1);
                break;

            case 56: // '8'
                readOperands(1);
                // Sets bit unitKind in key word operand 0.
                setKeyBit(operands[0], unitKind);
                break;

            case 57: // '9'
                readOperands(1);
                clearKeyBit(operands[0], unitKind);
                break;

			case 58: // ':'
                attackCooldown = 60;
                break;

            case 61: // '='
                readOperands(1);
                statusFlags &= ~operands[0];
                break;

            case 62: // '>'
                // Moves by the body sprite's frame offsets.
                advanceByComponent();
                break;

            case 65: // 'A'
            {
                readOperands(1);
                int anim = operands[0];
                turnFacing = -1;
                if(linkedUnit.posX > posX)
                    anim++;
                setAnimation(0, anim);
                break;
            }

            case 66: // 'B'
                readOperands(1);
                // The operand counts units of 8 ticks: 2 gives 16.
                waitTicks = operands[0] << 3;
                break;

            case 67: // 'C'
                timer--;
                break;

            case 70: // 'F'
            {
                readOperands(1);
                // Tries each offset triple around the target's tile, skipping cells held by a kind
                // other than this unit's. The first tile moveToTile accepts stores the triple's
                // turn in queuedTurn, so the next directional opcode 4 faces that way.
                Actor target = cGame.actors[operands[0]];
                int tileX = target.posX / 11 >> 8;
                int tileY = target.posY / 11 >> 8;
                byte[] offsets;
                if(cGame.sheets[15] == null)
                    offsets = neighborWeights;
                else
                    offsets = alternateNeighbors;
                for(int k = 0; k + 2 < offsets.length; k += 3)
                {
                    int cell = (tileY + offsets[k + 1]) * cGame.mapWidth + tileX + offsets[k + 0];
                    if(cGame.visitedFlags[cell] != -1 && cGame.visitedFlags[cell] != unitKind)
                        continue;
                    needsRepath = false;
                    if(moveToTile(tileX + offsets[k + 0], tileY + offsets[k + 1], false))
                    {
                        queuedTurn = offsets[k + 2];
                        break;
                    }
                }
                break;
            }

            default:
                break;
			}
		}
	}

	/**
	 * Returns 1 only when every set bit passes, an AND over up to 96 tests. Bit l lives in word l
	 * >> 5 at position l & 31, so bit 34 is word 1, bit 2. A set bit with no case below fails the
	 * whole test.
	 */
	private final int evaluateConditions()
	{
		for(int j = 0; j < 3; j++)
		{
			conditionBits[j] = cGame31.decodeInt(scriptBytes, scriptPos);
			scriptPos += 4;
		}
		// Tests run from bit 0 upward and stop at the first failure. One-shot tests such as 1, 2,
		// 3, 14, 30 and 43 clear their flag even when a later bit then fails, while bits after the
		// failure keep theirs.
		for(int l = 0; l < 96; l++)
		{
			int result = 0;
			if((conditionBits[l >> 5] & 1 << (l & 0x1f)) != 0)
			{
				switch(l)
				{
				case 0: // '\0'
					if(isComponentDone(0))
						result = 1;
					break;

				case 1: // '\001'
					if(timer1Expired)
					{
						timer1Expired = false;
						result = 1;
					}
					break;

				case 2: // '\002'
					if(timer2Expired)
					{
						timer2Expired = false;
						result = 1;
					}
					break;

				case 3: // '\003'
					if(needsRepath)
					{
						cGame6.runScript(9, 0);
						needsRepath = false;
						result = 1;
					}
					break;

				case 4: // '\004'
					result = 1;
					break;

				case 5: // '\005'
					if(randomRoll < 10)
						result = 1;
					break;

				case 6: // '\006'
					if(randomRoll < 20)
						result = 1;
					break;

				case 7: // '\007'
					if(randomRoll < 30)
						result = 1;
					break;

				case 8: // '\b'
					if(randomRoll < 40)
						result = 1;
					break;

				case 9: // '\t'
					if(randomRoll < 50)
						result = 1;
					break;

				case 10: // '\n'
					if(randomRoll < 60)
						result = 1;
					break;

				case 11: // '\013'
					if(randomRoll < 70)
						result = 1;
					break;

				case 12: // '\f'
					if(randomRoll < 80)
						result = 1;
					break;

				case 13: // '\r'
					if(randomRoll < 90)
						result = 1;
					break;

				case 14: // '\016'
					if(bonusReady)
					{
						bonusReady = false;
						result = 1;
					}
					break;

				case 15: // '\017'
					if(alerted)
						result = 1;
					break;

				case 16: // '\020'
					if(!alerted)
						result = 1;
					break;

				case 17: // '\021'
					// Three bands over levels[targetSlot]: above 7500, from 2500 to 7500
					// inclusive, and below 2500.
					if(levels[targetSlot] > 7500)
						result = 1;
					break;

				case 18: // '\022'
					if(levels[targetSlot] <= 7500 && levels[targetSlot] >= 2500)
						result = 1;
					break;

				case 19: // '\023'
					if(levels[targetSlot] < 2500)
						result = 1;
					break;

				case 20: // '\024'
					if(guarded)
						result = 1;
					break;

				case 21: // '\025'
					if(!guarded)
						result = 1;
					break;

				case 22: // '\026'
					if(hidden)
						result = 1;
					break;

				case 23: // '\027'
					if(!hidden)
						result = 1;
					break;

				case 24: // '\030'
					if(cGame.progress >= 2 && (statusFlags & 7) != 0)
						result = 1;
					break;

				case 25: // '\031'
					if(cGame.actors[6] != null && cGame.actors[6].components[0].animId == 1)
						result = 1;
					break;

				case 26: // '\032'
					if(cGame.actors[6] != null && cGame.actors[6].components[0].animId == 0)
						result = 1;
					break;

				case 27: // '\033'
					if(cGame.progress >= 2 && (statusFlags & 0x38) != 0)
						result = 1;
					break;

				case 28: // '\034'
					if(cGame.actors[7] != null && cGame.actors[7].components[0].animId == 1)
						result = 1;
					break;

				case 29: // '\035'
					if(cGame.actors[7] != null && cGame.actors[7].components[0].animId == 0)
						result = 1;
					break;

				case 30: // '\036'
					if(triggered)
					{
						triggered = false;
						result = 1;
					}
					break;

				case 31: // '\037'
					if(leader != null && leader.unitKind == 0)
						result = 1;
					break;

				case 34: // '"'
					if(cGame.deathPhase == 2)
					{
						boolean none = true;
						for(int idx = 0; idx < 5; idx++)
						{
							// Looks for a present slot unit on the current turn that is still busy
							// (not in state 78 and not free to act). The test passes only when
							// none is left and stageId is 0. selectedIndex keeps the last busy
							// unit found.
							if(cGame.keyFlags[idx][0] == 0 || cGame.keyFlags[idx][1] != cGame.mode ||
								cGame.actors[idx].stateId == 78 || cGame.actors[idx].isBusy())
								continue;
							none = false;
							selectedIndex = idx;
							break;
						}
						// After the turn runs, actor 5 is sent to state 0 with order -1.
						if(none && cGame.stageId == 0)
						{
							cGame30.runUnitTurn(selectedIndex);
							result = 1;
							cGame.actors[5].order = -1;
							cGame.actors[5].stateId = 0;
						}
					}
					break;

				case 35: // '#'
					if(pauseCount == 0)
						result = 1;
					break;

				case 36: // '$'
					if(unitKind == 0)
						result = 1;
					break;

				case 37: // '%'
					if(unitKind == 2)
						result = 1;
					break;

				case 38: // '&'
					if(unitKind == 1)
						result = 1;
					break;

				case 39: // '\''
					if(linkedUnit.isComponentDone(0))
						result = 1;
					break;

				case 41: // ')'
					if(cGame.keyFlags[unitKind][0] != 0)
						result = 1;
					break;

				case 42: // '*'
					if(missionDone)
						result = 1;
					break;

				case 43: // '+'
					if(missionDone)
					{
						missionDone = false;
						result = 1;
					}
					break;

				case 44: // ','
					if(mark == cGame.progress)
						result = 1;
					break;

				case 45: // '-'
					if(cGame.keyFlags[unitKind][1] != cGame.mode)
						result = 1;
					break;

				case 46: // '.'
				{
                    Actor other;
					// 8448 is three tiles of 2816.
					if(cGame31.approximateVectorLength((other = cGame.actors[2]).posX - posX, other.posY - posY) <= 8448)
						result = 1;
					break;
				}

				case 49: // '1'
					if((statusFlags & 1) != 0)
						result = 1;
					break;

				case 50: // '2'
					if((statusFlags & 2) != 0)
						result = 1;
					break;

				case 51: // '3'
					if((statusFlags & 4) != 0)
						result = 1;
					break;

				case 52: // '4'
					if((statusFlags & 8) != 0)
						result = 1;
					break;

				case 53: // '5'
					if((statusFlags & 0x10) != 0)
						result = 1;
					break;

				case 54: // '6'
					if((statusFlags & 0x20) != 0)
						result = 1;
					break;

				case 55: // '7'
					if(cGame.mode == 1)
						result = 1;
					break;

				case 56: // '8'
					if(cGame.mode != 1)
						result = 1;
					break;

				case 57: // '9'
					// Passes from progress 27 onward when statusFlags 0x40 is set, or when level 0
					// is under 2000 and the moveTarget[1] countdown has ended.
					if(cGame.progress >= 27 && ((statusFlags & 0x40) != 0 || levels[0] < 2000 && moveTarget[1] < 0))
						result = 1;
					break;

				case 60: // '<'
					if(linkedUnit != null && cGame31.approximateVectorLength(linkedUnit.posX - posX, linkedUnit.posY - posY) <= 8448)
						result = 1;
					break;

				case 61: // '='
					if(levels[0] > 5000 && cGame31.randomRange(0, 2) == 0)
						result = 1;
					break;

				case 62: // '>'
					if(isInZone(200 + unitKind))
						result = 1;
					break;

				// Besides passing, it snaps the unit back to its home position and stops it once
				// the timer has run out.
				case 63: // '?'
					if(timer <= 0)
					{
						velX = 0;
						velY = 0;
						posX = homeX;
						posY = homeY;
						result = 1;
					}
					break;

				case 64: // '@'
					if(cGame.deathPhase == 2)
						result = 1;
					break;

				case 66: // 'B'
					result = 1;
					break;

				default:
					break;
				}
				if(result == 0)
					return 0;
			}
		}

		return 1;
	}

	/**
	 * Switches state. It applies the proximity rule below, runs the old state's exit block when it
	 * has one, then starts the new state at phase 0 with cleared conditions, so the next
	 * advanceScript runs its enter block.
	 */
	final void setState(final int newState)
	{
		int stateId = newState;
		// States 61 and 47 need the unit within one tile of actor 6 or 7, diagonals included. If
		// it is farther away, or that actor is focused with stageId 20, they become 63 or 49.
		if(stateId == 61 || stateId == 47)
		{
			Actor other = cGame.actors[stateId == 61 ? 6 : 7];
			boolean chasing = cGame.stageId == 20 && cGame.currentActor == other;
			int otherX = other.posX / 11 >> 8;
			int otherY = other.posY / 11 >> 8;
			int dx = Math.abs((posX / 11 >> 8) - otherX);
			int dy = Math.abs((posY / 11 >> 8) - otherY);
			if(dx > 1 || dy > 1 || chasing)
				stateId = stateId == 61 ? 63 : 49;
		}
		// stateId -1 means there is no previous state, so no exit block runs. The exit block runs
		// while stateId still names the old state.
		if(this.stateId != -1 && stateTable[this.stateId][3] != 0)
		{
			scriptPhase = 2;
			runBytecode();
		}
		this.stateId = stateId;
		conditionBits = new int[3];
		for(int k = 0; k < 3; k++)
			conditionBits[k] = 0;
		scriptPhase = 0;
	}

	final void moveToWaypoint(int i)
	{
		// Waypoint numbers start at 100: 107 reads entries 21 and 22. The stored coordinates are
		// in pixels and are divided by 11 to give tiles.
		int index = (i - 100) * 3;
		int tileX = waypoints[index + 0] / 11;
		int tileY = waypoints[index + 1] / 11;
		needsRepath = false;
		moveToTile(tileX, tileY, false);
	}

	/**
	 * Each operand takes two bytes, so count operands advance scriptPos by 2 * count.
	 */
	private final void readOperands(int count)
	{
		for(int k = 0; k < count; k++)
		{
			operands[k] = cGame31.decodeShort(scriptBytes, scriptPos);
			scriptPos += 2;
		}
	}

	/**
	 * Path steps come first so any new turnFacing is in place before the script's move opcodes
	 * run; inactive units only follow their path.
	 */
	final void performTurn()
	{
		if(!arrived)
			followPath();
		if(active)
		{
			chooseTarget();
			advanceScript();
		}
	}

	/**
	 * Returns the facing that leads from (x, y) to the orthogonal neighbour (tx, ty), or -1 for
	 * the same tile, a diagonal or anything farther.
	 */
	private static int findDirection(int x, int y, int tx, int ty)
	{
		for(int k = 0; k < 4; k++)
		{
			int nx = x + directionOffsets[(k << 1) + 0];
			int ny = y + directionOffsets[(k << 1) + 1];
			if(tx == nx && ty == ny)
				return k;
		}

		return -1;
	}

	/**
	 * With force the move ends beside the other unit's tile instead of on it (see moveToTile).
	 */
	final boolean moveToUnit(Actor other, boolean force)
	{
		return moveToTile(other.posX / 11 >> 8, other.posY / 11 >> 8, force);
	}

	/**
	 * Draws random tiles in the range until one is not flag 1 and lies at least minDist away along
	 * x or y; with minDist 1 only the current tile is rejected. The range must hold such a tile,
	 * since the loop repeats until it finds one.
	 */
	private void pickWanderTarget(int baseX, int baseY, int rangeX, int rangeY, int minDist)
	{
		int startX = posX / 11 >> 8;
		int startY = posY / 11 >> 8;
		int randX;
		int randY;
		do
		{
			randX = cGame31.randomRange(0, rangeX);
			randY = cGame31.randomRange(0, rangeY);
			wanderTileX = baseX + randX;
			wanderTileY = baseY + randY;
		} while(cGame.tileFlags[wanderTileY * cGame.mapWidth + wanderTileX] == 1 || minDist > 0 && Math.abs(wanderTileX - startX) < minDist && Math.abs(wanderTileY - startY) < minDist);
	}

	/**
	 * zoneRects holds five shorts per zone, starting at zone 200: x, y, width and height in pixels,
	 * then one more value. Dividing by 11 gives tiles.
	 */
	private void pickZoneTarget(int zone, int minDist)
	{
		int zoneIndex = (zone - 200) * 5;
		pickWanderTarget(zoneRects[zoneIndex + 0] / 11, zoneRects[zoneIndex + 1] / 11, zoneRects[zoneIndex + 2] / 11, zoneRects[zoneIndex + 3] / 11, minDist);
	}

	/**
	 * Picks a random tile in the zone other than the current one and moves there.
	 */
	private void moveToZone(int zone)
	{
		pickZoneTarget(zone, 1);
		moveToTile(wanderTileX, wanderTileY, false);
	}

	/**
	 * Starts a move to a tile and returns false only when the tile is off the map or blocked; true
	 * does not mean a path was found.
	 */
	final boolean moveToTile(int tileX, int tileY, boolean force)
	{
		// A slot unit whose turn flag differs from the mode is reset and unfrozen, and its flag is
		// set to the mode, before it moves; state 66 is exempt.
		if(unitKind < 5 && stateId != 66)
		if(cGame.keyFlags[unitKind][1] != cGame.mode)
		{
			reset();
			cGame.keyFlags[unitKind][1] = (byte) cGame.mode;
		}
		arrived = false;
		velX = 0;
		velY = 0;
		turnFacing = -1;
		if(tileX < 0)
			return false;
		if(tileX >= cGame.mapWidth)
			return false;
		if(tileY < 0)
			return false;
		if(tileY >= cGame.mapHeight)
			return false;
		// Terrain code 1 blocks, 4 blocks without flag 0x400 and 3 without flag 0x200. A blocked
		// target ends the move at once with needsRepath set.
		if(cGame.tileFlags != null)
		{
			byte cell = cGame.tileFlags[tileY * cGame.mapWidth + tileX];
			if(cell == 4 && (flags & 0x400) == 0)
				cell = 1;
			else
			if(cell == 3 && (flags & 0x200) == 0)
				cell = 1;
			if(cell == 1)
			{
				needsRepath = true;
				arrived = true;
				return false;
			}
		}
		int curX = posX / 11 >> 8;
		int curY = posY / 11 >> 8;
		int dir = findDirection(curX, curY, tileX, tileY);
		targetTileX = tileX;
		targetTileY = tileY;
		// Without force, standing on the target ends the move; with force, standing next to it
		// does. Either way the unit is snapped to its tile centre and, when adjacent, turned to
		// face the target.
		if(curX == tileX && curY == tileY && !force || dir != -1 && force)
		{
			// Positions are pixels * 256, and a tile is 11 pixels, so a tile centre is tile * 2816
			// + 1280. Tile 3 gives 9728.
			posX = (curX * 11 << 8) + 1280;
			posY = (curY * 11 << 8) + 1280;
			velX = 0;
			velY = 0;
			turnFacing = -1;
			if(dir >= 0)
			{
				facing = dir;
				turnFacing = dir;
			}
			needsRepath = true;
			arrived = true;
			return true;
		}
		planPath(curX, curY, force);
		// The first step's direction becomes the pending turn; -1 means the first cell is absent
		// or not adjacent, so the move ends at once.
		turnFacing = pathDirectionAt(curX, curY);
		if(turnFacing == -1)
		{
			arrived = true;
			needsRepath = true;
		}
		return true;
	}

	/**
	 * searchPath returns the force argument unchanged, so pathFloor is 1 for forced moves, ending
	 * one cell short of the goal. The extra decrement makes pathIndex skip the start cell and
	 * point at the first step.
	 */
	private void planPath(int startX, int startY, boolean force)
	{
		boolean found = searchPath(startX, startY, targetTileX, targetTileY, force);
		pathIndex--;
		if(found)
			pathFloor = 1;
		else
			pathFloor = 0;
	}

	/**
	 * Returns the facing towards path[pathIndex]: the current facing when already on that cell,
	 * and -1 when that cell is not an orthogonal neighbour or the index is out of range.
	 */
	final int pathDirectionAt(int x, int y)
	{
		if(pathIndex >= 0 && pathIndex < path.length)
		{
			short cell = path[pathIndex];
			int cellX = cell % cGame.mapWidth;
			int cellY = cell / cGame.mapWidth;
			if(x == cellX && y == cellY)
				return facing;
			for(int k = 0; k < 8; k += 2)
			{
				int nx = x + directionOffsets[k + 0];
				int ny = y + directionOffsets[k + 1];
				if(nx == cellX && ny == cellY)
					return k >> 1;
			}

			return -1;
		} else
			return -1;
	}

	/**
	 * Advances along the path once the unit reaches the centre of the cell it is heading for. It
	 * returns true when a new turn is pending, which the next move opcode applies through
	 * handleTurn.
	 */
	private boolean followPath()
	{

		if(!isMoving())
			return false;
		if(pathIndex < 0)
		{
			needsRepath = true;
			arrived = true;
			return false;
		}
		int curX = posX / 11 >> 8;
		int curY = posY / 11 >> 8;
		short cell = path[pathIndex];
		int cellX = cell % cGame.mapWidth;
		int cellY = cell / cGame.mapWidth;
		// Nothing happens until the unit's tile is the current path cell.
		if(curX == cellX && curY == cellY)
		{
			int subX = posX + velX >> 8;
			int subY = posY + velY >> 8;
			int subTileX = subX / 11;
			int subTileY = subY / 11;
			int inX = subX % 11;
			int inY = subY % 11;
			int w;
			// The unit is not yet at the centre in its direction of travel, so it keeps moving.
			// Facing 2 moves -x, so inX > 5 is still before the centre.
			if((w = facing) == 2 && inX > 5 || w == 3 && inX < 5 || w == 0 && inY > 5 || w == 1 && inY < 5)
				return false;
			boolean advanced = false;
			// Cells above the floor are passed through; on the floor cell the unit stops, snaps to
			// the centre and arrives.
			if(pathIndex > pathFloor)
			{
				pathIndex--;
			} else
			{
				posX = (subTileX * 11 << 8) + 1280;
				posY = (subTileY * 11 << 8) + 1280;
				velX = 0;
				velY = 0;
				targetTileX = curX;
				targetTileY = curY;
				arrived = true;
				needsRepath = true;
				// With pathFloor 0 the floor is the goal itself and the walk is over. Above 0 the
				// index drops once more so the unit turns towards the next cell: with floor 1 that
				// is the goal cell, such as the unit it walked up to.
				if(pathFloor == 0)
					return false;
				advanced = true;
				if(--pathIndex == -1)
					return false;
			}
			int dir = pathDirectionAt(curX, curY);
			// Going on in the same direction needs no snap and no stop. A change of direction
			// snaps to the centre and stops, so handleTurn starts the next leg from the middle of
			// the tile.
			if(!advanced)
			if(dir == w)
				return false;
			turnFacing = dir;
			posX = (subTileX * 11 << 8) + 1280;
			posY = (subTileY * 11 << 8) + 1280;
			velX = 0;
			velY = 0;
			if(turnFacing >= 0)
				return true;
			return false;
		} else
			return false;
	}

	/**
	 * Order-free lookup; i == j reads the diagonal cell.
	 */
	static final byte getRelation(final int i, final int j)
	{
		if(i < j)
			return relations[i][j];
		else
			return relations[j][i];
	}

	static final void setRelation(final int i, final int j, final byte value)
	{
		if(i < j)
			relations[i][j] = value;
		else
			relations[j][i] = value;
	}

	static final void adjustRelation(final int i, final int j, final byte delta)
	{
		int sum = getRelation(i, j) + delta;
		// Clamps to the byte range: 120 + 26 gives 146, stored as 127, and -120 - 51 gives -171,
		// stored as -128.
		setRelation(i, j, (byte) ((sum < 127 ? sum : 127) > -128 ? (sum < 127 ? sum : 127) : -128));
	}

	/**
	 * Looks at up to five slot kinds in random order and acts on the first one that is present,
	 * not frozen, on the current turn and within 5 tiles in both x and y. It returns true when
	 * such a unit decided the outcome and false when none qualified. Only states 2 to 10 take
	 * part, and not while attackCooldown runs.
	 */
	private final boolean chooseTarget()
	{
		if(!aiEnabled)
			return false;
		if(stateId < 2 || stateId > 10 || attackCooldown >= 0)
			return false;
		int curX = posX / 11 >> 8;
		int curY = posY / 11 >> 8;
		shuffle(searchOrder, 5);
		for(int k = 0; k < 5; k++)
		{
			byte other;
			Actor unit;
			if((other = searchOrder[k]) == unitKind)
				continue;
			if(cGame.keyFlags[other][0] == 0)
				continue;
			if(((unit = cGame.actors[other]).flags & 1) != 0)
				continue;
			if(cGame.keyFlags[other][1] != cGame.mode)
				continue;
			int otherX = unit.posX / 11 >> 8;
			int otherY = unit.posY / 11 >> 8;
			int dx = curX - otherX < 0 ? -(curX - otherX) : curX - otherX;
			int dy = curY - otherY < 0 ? -(curY - otherY) : curY - otherY;
			// Chebyshev distance: a unit 6 tiles away in x fails even when y matches.
			if((dx > dy ? dx : dy) > 5)
				continue;
			byte value;
			// Below -43 counts as hostile, the same test countHostile uses. When both units are in
			// this unit's zone, the relation may fall by 51 when randomRange(0, 10) returns 0, and
			// component 1 plays animation 0 for 16 ticks. A hostile unit sitting in its own zone
			// is passed over.
			if((value = getRelation(unitKind, other)) < -43)
			{
				if(isInZone(200 + unitKind) && unit.isInZone(200 + unitKind))
				{
					if(cGame31.randomRange(0, 10) == 0)
						adjustRelation(unitKind, other, (byte) -51);
					setAnimation(1, 0);
					waitTicks = 16;
					attackCooldown = 60;
				} else
				if(unit.isInZone(200 + unit.unitKind))
					continue;
			} else
			if(value < 42)
			{
				// Neutral band, -43 to 41: within this unit's zone the relation drops by 26 when
				// randomRange(0, 100) is below 10, and the cooldown starts either way.
				if(isInZone(200 + unitKind) && unit.isInZone(200 + unitKind) && cGame31.randomRange(0, 100) < 10)
					adjustRelation(unitKind, other, (byte) -26);
				attackCooldown = 60;
			} else
			if(unitKind == 0 && unit.stateId == 34 && getRelation(unit.unitKind, unit.linkedUnit.unitKind) < -43)
			{
				// A kind 0 unit with a friendly relation joins a unit in state 34 whose linked
				// unit it is hostile to. It takes that linked unit, enters state 68, and its
				// relation to the unit it joined rises by 26.
				linkedUnit = unit.linkedUnit;
				setState(68);
				adjustRelation(unitKind, unit.unitKind, (byte) 26);
			}
			return true;
		}

		return false;
	}

	/**
	 * True exactly in the state setActive leaves a unit in: inactive, frozen and with its body
	 * hidden.
	 */
	final boolean isBusy()
	{
		if(!active && (flags & 1) != 0 && components[0].animId == -1)
			return true;
		else
			return false;
	}

	/**
	 * Frees the unit's occupancy cell and freezes it for either value; reset undoes the freeze.
	 */
	final void setActive(final boolean value)
	{
        int cell = (posY / 11 >> 8) * cGame.mapWidth + (posX / 11 >> 8);
        cGame.visitedFlags[cell] = -1;
        active = value;
		freeze();
	}

	/**
	 * Sets frozen bit 1 and hides the body, so updateMovement skips physics and updateComponents
	 * skips the unit.
	 */
	final void freeze()
	{
		flags |= 0x1;
		setAnimation(0, -1);
	}


	/**
	 * Unfreezes the unit and plays body animation 9; moveToTile calls this for a slot unit whose
	 * turn flag is behind the mode.
	 */
	final void reset()
	{
		active = true;
		flags &= ~0x1;
		setAnimation(0, 9);
	}

	/**
	 * Places each visible component at the unit position shifted by (dx - ox, dy - oy) pixels,
	 * then paints and advances it unless flag 8 hands drawing to the cGame5 list. Frozen units
	 * place nothing.
	 */
	final void updateComponents(final int dx, final int dy, final int ox, final int oy)
	{
		Sprite comp;
		if((flags & 1) == 0)
			for(int k = 0; k < components.length; k++)
			{
				if((comp = components[k]) == null)
					continue;
				if(comp.animId == -1)
					continue;
				comp.x = posX - (ox << 8) + (dx << 8);
				comp.y = posY - (oy << 8) + (dy << 8);
				if((flags & 8) == 0)
				{
					comp.paint(cGame.graphics);
					comp.advance();
				}
			}

	}

	/**
	 * A count of 0 or less leaves components null. setPosition binds indices 0 to 2 for kinds 0 to 4, 6
	 * and 7, so those kinds need a count of at least 3.
	 */
	Actor(final int unitKind, final int count)
	{
		this.unitKind = unitKind;
		if(count > 0)
			components = new Sprite[count];
		else
			components = null;
	}

	/**
	 * The coordinate arguments are only shifted left by 8, so they are taken as pixels, not tiles:
	 * 33 gives posX 8448, tile 3. Position is set before any component is bound because
	 * bindComponent reads it.
	 */
	final void setPosition(final int newFlags, final int tileX, final int tileY, final short[] data)
	{
		flags = newFlags;
		posX = tileX << 8;
		posY = tileY << 8;
		velX = 0;
		velY = 0;
		decelX = 0;
		decelY = 0;
		facing = 0;
		turnFacing = -1;
		slotIndex = -1;
		switch(unitKind)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			int bodySprite = unitKind;
			bindComponent(0, bodySprite);
			bindComponent(1, 6);
			bindComponent(2, 10);
			setComponentPose(0, 6);
			setComponentPose(1, 14);
			setComponentPose(2, 14);
			moveTarget = new int[4];
			moveTarget[0] = -1;
			moveTarget[1] = -1;
			moveTarget[2] = -1;
			levels = new int[3];
			cGame.unitFlags[unitKind] |= 3;
			initStats();
			facing = 3;
			// The low 16 bits of data[4] add extra flags for slot units.
			flags |= data[4] & 0xffff;
			resetCommandState();
			initPath();
			break;

		case 5:
			moveTarget = new int[3];
			moveTarget[0] = -1;
			moveTarget[1] = -1;
			bindComponent(0, 7);
			components[0].layer = 30;
			stateId = 2;
			// 24 sets bits 8 and 0x10: actor 5 is drawn through the list and stops at moveCursor
			// targets.
			this.flags |= 24;
			order = 0;
			break;

		case 6:
			moveTarget = new int[1];
			moveTarget[0] = -1;
			bindComponent(0, 15);
			bindComponent(1, 15);
			bindComponent(2, 15);
			setComponentPose(0, 3);
			setComponentPose(1, 0);
			setComponentPose(2, 5);
			setAnimation(0, 0);
			components[0].flags |= 0x100;
			// 200 sets bits 8, 0x40 and 0x80; 136 below sets 8 and 0x80.
			this.flags |= 200;
			slotIndex = 0 + cGame.mode;
			break;

		case 7:
			moveTarget = new int[1];
			moveTarget[0] = -1;
			bindComponent(0, 14);
			bindComponent(1, 14);
			bindComponent(2, 14);
			setComponentPose(0, 3);
			setComponentPose(1, 0);
			setComponentPose(2, 5);
			setAnimation(0, 0);
			components[0].flags |= 0x100;
			this.flags |= 200;
			cGame.unitFlags[unitKind] |= 1;
			slotIndex = 2 + cGame.mode;
			break;

		case 8:
			bindComponent(0, 16);
			setComponentPose(0, 10);
			this.flags |= 136;
            break;

        case 9:
			bindComponent(0, 18);
			setComponentPose(0, 10);
			setAnimation(0, 0);
			this.flags |= 136;
            break;

        default:
            break;
		}
		// Runs after the kind setup so a stored position overrides the one just set.
		if(slotIndex != -1)
		{

			// savedPositions keep a position per slot across spawns. A stored 0 in either coordinate
			// counts as none, and the spawn position is stored instead.
			if(cGame.savedPositions[slotIndex][0] != 0 && cGame.savedPositions[slotIndex][1] != 0)
			{
				posX = cGame.savedPositions[slotIndex][0];
				posY = cGame.savedPositions[slotIndex][1];
			} else
			{
				cGame.savedPositions[slotIndex][0] = posX;
				cGame.savedPositions[slotIndex][1] = posY;
			}
		}
		// Components of list-drawn units join the cGame5 list here and leave it in
		// releaseComponents.
		if((this.flags & 8) != 0)
		{
			for(int k = 0; k < components.length; k++)
				if(components[k] != null)
					cGame5.linkAtHead(components[k]);

		}
	}

	/**
	 * The new sprite starts hidden with animation -1 and layer 0, at the unit position in pixels.
	 */
	private void bindComponent(final int index, final int spriteId)
	{
		components[index] = new Sprite(cGame.sheets[spriteId], posX >> 8, posY >> 8);
		components[index].animId = -1;
		components[index].layer = 0;
	}

	/**
	 * Unlinks list-drawn components and drops components, path and moveTarget, which the update
	 * methods read.
	 */
	final void dispose()
	{
		releaseComponents();
		path = null;
		moveTarget = null;
	}

	private void releaseComponents()
	{
		if(components != null)
		{
			for(int k = 0; k < components.length; k++)
				if(components[k] != null)
				{
					if((flags & 8) != 0)
						cGame5.unlinkNode(components[k]);
					components[k] = null;
				}

			components = null;
		}
	}

	/**
	 * Also resets the shared cGame.countdown to 1000 each time a slot unit is set up.
	 */
	final void initStats()
	{
		setLevel(0, 9900 + cGame31.randomRange(0, -2000));
		setLevel(1, 6000 + cGame31.randomRange(0, 2000));
		setLevel(2, 6000 + cGame31.randomRange(0, 2000));
		cGame.countdown = 1000;
	}

	/**
	 * Changes a level, clamped to 0..10000, and records threshold crossings. Falling below 500
	 * sets dirtyFlags bit 13 + (unitKind - 2) * 3 + idx, and rising back clears it. For kind 4,
	 * level 2, that is bit 21.
	 */
	private void adjustLevel(int idx, int delta)
	{
		if(delta == 0)
			return;
		// The crossing tests compare the value before with the clamped value after, so a drop from
		// 600 by 700 stores 0 and still counts as falling below 500.
		int oldLevel = levels[idx];
		setLevel(idx, levels[idx] + delta);
		if(idx < 0 || idx > 2)
			return;
		if(delta < 0)
		{
			if(oldLevel >= 500 && levels[idx] < 500)
			{
				int bitIndex = (unitKind - 2) * 3 + idx - 0;
				cGame.dirtyFlags |= 1 << 13 + bitIndex;
			}
			if(idx != 2 && idx != 1)
				return;
			// Only the first crossing in the else chain counts: level 2 falling from 8000 to 1000
			// sets just flag 1. For level 1 the flag is shifted by 3, so a fall from 2600 to 2400
			// sets 8.
			int flag = -1;
			if(idx == 2)
			{
				if(oldLevel >= 7500 && levels[idx] < 7500)
					flag = 1;
				else
				if(oldLevel >= 5000 && levels[idx] < 5000)
					flag = 2;
				else
				if(oldLevel >= 2500 && levels[idx] < 2500)
					flag = 4;
				else
				if(oldLevel >= 0 && levels[idx] <= 0)
					flag = 4;
			} else
			if(idx == 1)
				if(oldLevel >= 2500 && levels[idx] < 2500)
					flag = 1;
				else
				if(oldLevel >= 0 && levels[idx] <= 0)
					flag = 4;
			if(flag >= 0)
			{
				if(idx == 1)
					flag <<= 3;
				statusFlags |= flag;
			}
		} else
		{
			if(oldLevel < 500 && levels[idx] >= 500)
			{
				int bitIndex = (unitKind - 2) * 3 + idx - 0;
				cGame.dirtyFlags &= ~(1 << 13 + bitIndex);
			}
		}
	}

	/**
	 * Each call decays the levels. Level 0 then gains loadedA[friends] and loses
	 * loadedA[hostiles], with counts 0 to 4. loadedTable is pairs of threshold and bonus to level
	 * 0: level 2 earns only the first pair it meets, while level 1 earns every pair it meets.
	 */
	final void update()
	{
		// Per call, levels 1 and 2 decay by 15 and level 0 by 6 before the relation and table
		// effects.
		adjustLevel(2, -15);
		adjustLevel(1, -15);
		adjustLevel(0, -6);
		// Both counts range from 0 to 4 because the loops skip this unit's own kind, so loadedA
		// needs indices 0 to 4.
		int hostile = countHostile();
		int friendly = countFriendly();
		adjustLevel(0, cGame.loadedA[friendly]);
		adjustLevel(0, -cGame.loadedA[hostile]);
		boolean found = false;
		// Level 2 stops at the first pair its value reaches, so the table order decides which
		// single bonus it earns.
		for(int k = 0; k < cGame.loadedTable.length; k += 2)
		{
			if(!found && levels[2] >= cGame.loadedTable[k])
			{
				adjustLevel(0, cGame.loadedTable[k + 1]);
				found = true;
			}
			if(levels[1] >= cGame.loadedTable[k])
				adjustLevel(0, cGame.loadedTable[k + 1]);
		}

	}

	/**
	 * Counts present slot kinds whose relation to this kind is below -43; countFriendly counts
	 * those above 42.
	 */
	private int countHostile()
	{
		int count = 0;
		for(int k = 0; k < 5; k++)
			if(k != unitKind && cGame.keyFlags[k][0] != 0 && getRelation(unitKind, k) < -43)
				count++;

		return count;
	}

	final  int countFriendly()
	{
		int count = 0;
		for(int k = 0; k < 5; k++)
			if(k != unitKind && cGame.keyFlags[k][0] != 0 && getRelation(unitKind, k) > 42)
				count++;

		return count;
	}

	/**
	 * Clamps to 0..10000: 10450 becomes 10000 and -5 becomes 0.
	 */
	final void setLevel(int idx, int value)
	{
		levels[idx] = value;
		if(levels[idx] < 0)
		{
			levels[idx] = 0;
			return;
		}
		if(levels[idx] > 10000)
			levels[idx] = 10000;
	}

	/**
	 * path has one entry per cell, enough for any route on a map of up to 624 cells.
	 */
	private void initPath()
	{
		openHead = -1;
		path = new short[624];
		pathIndex = -1;
	}

	/**
	 * Best-first search from the start to the goal over orthogonal moves, always expanding the
	 * open cell with the lowest cost so far plus distance estimate. On success path holds the
	 * route from the goal back to the start with pathIndex at its top; when the open list empties
	 * first, pathIndex is -1. The last argument is returned unchanged.
	 */
	private boolean searchPath(int startX, int startY, int goalX, int goalY, boolean found)
	{
		// w is the direction by which the cell being expanded was entered; starting with facing
		// makes a turn on the first step cost extra too.
		int w = facing;
		for(int k = 0; k < 624; k++)
		{
			cameFrom[k] = -1;
			heapPrev[k] = -1;
			heapNext[k] = -1;
			gCost[k] = 0;
			hCost[k] = 0;
			path[k] = 0;
		}

		openHead = -1;
		int cur = startY * cGame.mapWidth + startX;
		do
		{
			// The loop also ends when no open cell is left.
			if(cur == -1)
				break;
			removeOpen(cur);
			int curCost = gCost[cur];
			// Marks the expanded cell closed in both arrays.
			gCost[cur] = -1;
			hCost[cur] = -1;
			int curX = cur % cGame.mapWidth;
			int curY = cur / cGame.mapWidth;
			if(curX == goalX && curY == goalY)
				break;
			for(int d = 0; d < 4; d++)
			{
				int nx = curX + directionOffsets[(d << 1) + 0];
				int ny = curY + directionOffsets[(d << 1) + 1];
				if(nx < 0 || nx >= cGame.mapWidth || ny < 0 || ny >= cGame.mapHeight)
					continue;
				int next = ny * cGame.mapWidth + nx;
				// Terrain is checked only when headerData[17] is not -1. Code 1 blocks. Code 4
				// blocks without flag 0x400. A cell held by blockerKind blocks while this unit is
				// detouring.
				if(cGame.headerData[17] != -1)
				{
                    byte cell;
					if((cell = cGame.tileFlags[next]) == 4 && (flags & 0x400) == 0)
						cell = 1;
					else
                    if(blockerKind != -1 && cGame.visitedFlags[next] == blockerKind)
                        cell = 1;
                    if(cell == 1)
                    	continue;
                }
                // Cells held by a unit are passable only in the goal's row or column.
                if(cGame.visitedFlags[next] == -1 || nx == goalX || ny == goalY)
                {
					if(gCost[next] == -1)
						continue;
                    // Each step costs 10, plus 30 when it changes direction from w, so straight
                    // routes win over bent ones of equal length.
                    int g = curCost + 10 + (w == d ? 0 : 30);
                    int h;
                    // The estimate counts 10 per straight and 14 per diagonal step: 3 columns and
                    // 1 row away gives 10 * 2 + 14 * 1 = 34.
                    if((h = Math.abs(nx - goalX)) > (ny = Math.abs(ny - goalY)))
                    	h = 10 * (h - ny) + 14 * ny;
					else
						h = 10 * (ny - h) + 14 * h;
					// A cell not yet in the open list is added; one already there is re-sorted
					// only when this route is cheaper, and its hCost stays as it was.
					if(heapPrev[next] == -1 && heapNext[next] == -1 && openHead != next)
					{
						cameFrom[next] = (short) cur;
						gCost[next] = (short) g;
						hCost[next] = (short) h;
						pushOpen(next);
					} else
					if(gCost[next] > g)
					{
						cameFrom[next] = (short) cur;
						gCost[next] = (short) g;
						removeOpen(next);
						pushOpen(next);
					}
                }
			}

			// The next cell to expand is the list head, and its direction from its parent becomes
			// w for the turn penalty.
			if((cur = openHead) != -1)
			{
				int prev = cameFrom[cur];
				if(cur % cGame.mapWidth != prev % cGame.mapWidth)
				{
					if(cur % cGame.mapWidth > prev % cGame.mapWidth)
						w = 3;
					else
						w = 2;
				} else
				if(cur / cGame.mapWidth > prev / cGame.mapWidth)
					w = 1;
				else
					w = 0;
			}
		} while(true);
		// cur is -1 only when the open list emptied before the goal was reached.
		if(cur == -1)
		{
			pathIndex = -1;
			return found;
		}
		// Walks cameFrom back from the goal, so path[0] is the goal and the start ends at the top.
		for(pathIndex = 0; cur != -1; cur = cameFrom[cur])
			path[pathIndex++] = (short) cur;
		pathIndex--;
		return found;
	}

	/**
	 * Inserts a cell into the open list, which stays sorted by rising gCost + hCost. A cell goes
	 * before the first entry with an equal or higher total, so among equal costs the newest is
	 * expanded first. Insertion walks the list, so its cost grows with the list's length.
	 */
	private void pushOpen(int node)
	{
		if(openHead == -1)
		{
			openHead = node;
			return;
		}
		int cost = gCost[node] + hCost[node];
		for(int cur = openHead; cur != -1;)
		{
			if(gCost[cur] + hCost[cur] >= cost)
			{
				if(heapPrev[cur] == -1)
					openHead = node;
				else
				{
					int p;
					heapNext[p = heapPrev[cur]] = (short) node;
				}
				heapPrev[node] = heapPrev[cur];
				heapNext[node] = (short) cur;
				heapPrev[cur] = (short) node;
				return;
			}
			if(heapNext[cur] == -1)
			{
				heapNext[cur] = (short) node;
				heapPrev[node] = (short) cur;
				return;
			}
			cur = heapNext[cur];
		}
	}

	/**
	 * Unlinks a cell from the open list and sets its links to -1; for a cell that is not in the
	 * list this only rewrites its own links.
	 */
	private void removeOpen(int node)
	{
		if(heapNext[node] != -1)
		{
			int n = heapNext[node];
			heapPrev[n] = heapPrev[node];
		}
		if(openHead == node)
			openHead = heapNext[node];
		else if(heapPrev[node] != -1)
		{
			int p = heapPrev[node];
			heapNext[p] = heapNext[node];
		}
		heapPrev[node] = -1;
		heapNext[node] = -1;
	}

	/**
	 * The order per tick is: kind update, deceleration, position, draw order, then the stop check.
	 * Slot units that are absent, under introActive or free to act only redraw.
	 */
	final void updateMovement()
	{
		int g;
		// Kinds outside 0 to 4 run their own step machine first and then continue into the shared
		// physics below.
		if(unitKind < 0 || unitKind > 4)
		{
			g = components[0].animId;
			switch(unitKind)
			{
			case 5: // '\005'
				updateSquad();
				break;

			case 6: // '\006'
			case 7: // '\007'
				updateBehavior();
				break;

			case 8: // '\b'
				if(g == 0 && components[0].atEnd)
					setAnimation(0, 1);
				break;

			case 9: // '\t'
				break;
			}
		} else if(cGame.keyFlags[unitKind][0] == 0 || cGame.introActive || isBusy())
		{
			draw();
			return;
		} else
		{
			commitMove();
		}
		if((flags & 1) != 0)
		{
			draw();
			return;
		}
		// Deceleration is added each tick until it would stop or reverse the velocity, which then
		// stops: velX 1000 with decelX -300 gives 700, 400, 100, then 0 with decelX cleared.
		if((velX > 0 && velX + decelX <= 0) || (velX < 0 && velX + decelX >= 0))
		{
			velX = 0;
			decelX = 0;
		} else
		{
			velX += decelX;
		}
		if((velY > 0 && velY + decelY <= 0) || (velY < 0 && velY + decelY >= 0))
		{
			velY = 0;
			decelY = 0;
		} else
		{
			velY += decelY;
		}
		posX += velX;
		posY += velY;
		// The kind 5 actor drags the selected actor in state 9, and otherwise the current actor,
		// to its own position.
		if(unitKind == 5)
		{
			if(stateId == 9)
			{
				cGame.selectedActor.posX = posX;
				cGame.selectedActor.posY = posY;
			} else
			if(cGame.currentActor != null)
			{
				cGame.currentActor.posX = posX;
				cGame.currentActor.posY = posY;
			}
		}
		draw();
		if((flags & 0x10) != 0)
		{
			int lx = moveTarget[0];
			int ly = moveTarget[1];
			int w;
			// Stops the step once the target is reached or passed in the facing direction: with
			// facing 2, moving -x, when posX is at or below moveTarget[0].
			if(isMoving() && lx != -1 && ly != -1 && ((w = facing) != 2 || posX <= lx) && (w != 3 || posX >= lx) && (w != 0 || posY <= ly) && (w != 1 || posY >= ly))
			{
				velX = 0;
				velY = 0;
				moveTarget[0] = -1;
				moveTarget[1] = -1;
			}
		}
	}

	/**
	 * Re-sorts each component in the cGame5 list by the unit's y position.
	 */
	private void draw()
	{
		if((flags & 8) != 0)
		{
			for(int k = 0; k < components.length; k++)
			{
				if(components[k] == null)
					continue;
				cGame5.repositionNode(posY, components[k]);
			}

		}
	}

	/**
	 * Keeps visitedFlags, the grid of occupant kinds where -1 is free, in step with this unit. It
	 * runs before velocity is added, so newCell is where this tick moves to.
	 */
	private void commitMove()
	{
		blockerKind = -1;
		// A carrying unit follows the linked unit's next position and takes over the matching
		// occupancy cell.
		if(carrying && linkedUnit != null)
		{
			int oldCell = (linkedUnit.posY / 11 >> 8) * cGame.mapWidth + (linkedUnit.posX / 11 >> 8);
			posX = linkedUnit.posX + linkedUnit.velX;
			posY = linkedUnit.posY + linkedUnit.velY;
			int newCell;
			if((newCell = (posY / 11 >> 8) * cGame.mapWidth + (posX / 11 >> 8)) != oldCell)
				cGame.visitedFlags[oldCell] = -1;
			cGame.visitedFlags[newCell] = (byte) unitKind;
		} else
		if(isMoving())
		{
			// newCell is where velocity will bring the unit this tick; oldCell is freed only when
			// the two differ.
			int oldCell = (posY / 11 >> 8) * cGame.mapWidth + (posX / 11 >> 8);
			int newCell = ((posY + velY) / 11 >> 8) * cGame.mapWidth + ((posX + velX) / 11 >> 8);
			byte occupant;
			// Body layer 14 ignores blockers. An occupant that is itself detouring around this
			// unit's kind does not block it.
			if((occupant = cGame.visitedFlags[newCell]) != -1 && occupant != unitKind && components[0].layer != 14 && cGame.actors[occupant] != null && (cGame.actors[occupant].flags & 1) == 0 &&
					cGame.actors[occupant].components[0].animId != -1 && cGame.actors[occupant].blockerKind != unitKind)
			{
				int nextX = (posX + velX) / 11 >> 8;
				int nextY = (posY + velY) / 11 >> 8;
				// If the blocked cell is the final cell of the walk, or only one step is left and
				// the final cell is held, the unit stops where it is.
				if(nextX == path[pathFloor] % cGame.mapWidth && nextY == path[pathFloor] / cGame.mapWidth)
				{
					arrived = true;
					needsRepath = true;
					velX = 0;
					velY = 0;
					setAnimation(0, 8 + facing);
				} else
				{
					int pX = path[pathFloor] % cGame.mapWidth;
					int pY = path[pathFloor] / cGame.mapWidth;
					if(pathIndex - pathFloor == 1 && cGame.visitedFlags[pY * cGame.mapWidth + pX] != -1)
					{
						arrived = true;
						needsRepath = true;
						velX = 0;
						velY = 0;
						setAnimation(0, 8 + facing);
					} else
					{
						// Otherwise it replans to the same final cell with blockerKind set, so
						// searchPath routes around the occupant's cells; if that finds no step,
						// the unit stops.
						int curX = posX / 11 >> 8;
						int curY = posY / 11 >> 8;
						velX = 0;
						velY = 0;
						setAnimation(0, 8 + facing);
						targetTileX = path[pathFloor] % cGame.mapWidth;
						targetTileY = path[pathFloor] / cGame.mapWidth;
						blockerKind = occupant;
						planPath(curX, curY, false);
						if(pathIndex < 0)
						{
							needsRepath = true;
							arrived = true;
							velX = 0;
							velY = 0;
							setAnimation(0, 8 + facing);
						} else
						{
							turnFacing = pathDirectionAt(curX, curY);
						}
					}
				}
			} else
			{
				if(oldCell != newCell)
					cGame.visitedFlags[oldCell] = -1;
				cGame.visitedFlags[newCell] = (byte) unitKind;
			}
		} else
		{
			int cell = (posY / 11 >> 8) * cGame.mapWidth + (posX / 11 >> 8);
			cGame.visitedFlags[cell] = (byte) unitKind;
		}
		// Components 1 and 2 are raised by the body's height, since bounds[1] - bounds[3] is top
		// minus bottom. Only kinds 0 to 4 reach here, and setPosition binds three components for
		// them.
		if(components[1].animId != -1)
		{
			int bounds[] = components[0].getScreenBounds(false);
			components[1].offsetX = 0;
			components[1].offsetY = bounds[1] - bounds[3];
		}
		if(components[2].animId != -1)
		{
			int bounds[] = components[0].getScreenBounds(false);
			components[2].offsetX = 0;
            components[2].offsetY = bounds[1] - bounds[3];
        }
    }

	/**
	 * Starts a one-tile step, taking x from dirIndex and y from stepDir. Returns true unchanged
	 * while already moving. With check, the tile flag and the focused actor's hit box are tested.
	 * Without it, only the map and, when pendingAction is 200 or more, that zone number limit the
	 * step.
	 */
	final boolean moveCursor(final int dirIndex, int stepDir, final boolean check)
	{
		if(isMoving())
			return true;
		// Example: dirIndex 2 with stepDir 0 gives x -1 and y -1, one tile diagonally up-left;
		// passing the same index for both gives a straight step.
		int curX = posX / 11 >> 8;
		int curY = posY / 11 >> 8;
		int nx = curX + directionOffsets[(dirIndex << 1) + 0];
		int ny = curY + directionOffsets[(stepDir << 1) + 1];
		if(stateId == 9 && ny < 2)
			ny = 2;
		// The target is the centre of the new tile, so an off-centre unit is realigned by the
		// step.
		int dx = (nx * 11 << 8) + 1280 - posX;
		int dy = (ny * 11 << 8) + 1280 - posY;
		int targetX = posX + dx;
		int targetY = posY + dy;
		int tileFlag = cGame4.tileAt(targetX, targetY);
		if(check)
		{
			if(tileFlag < 0 || tileFlag == 1)
				return false;
            int bounds[];
			// The current actor's body box, moved by the step, must not touch any tile valued 2 or
			// more or overlap another unit.
			if(cGame.currentActor != null && ((bounds = cGame.currentActor.getComponentBounds(0, dx, dy, true)) != null))
			{
				if(maxTileValue(bounds, 2) >= 2)
					return false;
				if(cGame.currentActor.overlapsOtherUnit(bounds))
					return false;
			}
		} else
		{
			if(tileFlag < 0)
				return false;
			if(cGame.pendingAction >= 200 && !containsTile(cGame.pendingAction, targetX, targetY))
				return false;
		}
		moveTarget[0] = targetX;
		moveTarget[1] = targetY;
		facing = dirIndex;
		// The step is covered in two ticks. A positive half gets +1 so odd distances are not left
		// short: dx 2815 gives 1408 per tick, 2816 over two ticks. A negative half already rounds
		// down: -2815 gives -1408.
		velX = dx >> 1;
		velY = dy >> 1;
		if(velX > 0)
			velX++;
		if(velY > 0)
			velY++;
		return true;
	}

	/**
	 * Returns the component's local box shifted to the unit position plus the offsets, in position
	 * units, or null when the component or its box is absent.
	 */
	private int[] getComponentBounds(final int idx, final int offX, final int offY, final boolean flag)
	{
		Sprite comp;
		if((comp = components[idx]) == null)
			return null;
		int bounds[];
		if((bounds = comp.getLocalBounds(flag)) != null)
		{
			bounds[0] += posX + offX;
			bounds[1] += posY + offY;
			bounds[2] += posX + offX;
			bounds[3] += posY + offY;
		}
		return bounds;
	}

	/**
	 * Samples tile flags one tile (2816) apart across the box. The + 2816 bound makes the far edge
	 * get sampled too. Returns the first flag at or above threshold, or 0.
	 */
	private static int maxTileValue(final int bounds[], final int threshold)
	{
		for(int y = bounds[1]; y < bounds[3] + 2816; y += 2816)
		{
			for(int x = bounds[0]; x < bounds[2] + 2816; x += 2816)
			{
				int value;
				if((value = cGame4.tileAt(x, y)) >= threshold)
					return value;
			}

		}

		return 0;
	}

	/**
	 * An inclusive box overlap test against actors 0 to 11, skipping this unit and any actor
	 * without a body box.
	 */
	private boolean overlapsOtherUnit(final int bounds[])
	{
		for(int k = 0; k < 12; k++)
		{
            Actor other;
			if((other = cGame.actors[k]) == null || other == this)
				continue;
            int bounds2[];
			if((bounds2 = other.getComponentBounds(0, 0, 0, true)) == null)
				continue;
			if(bounds[2] >= bounds2[0] && bounds[0] <= bounds2[2] && bounds[3] >= bounds2[1] && bounds[1] <= bounds2[3])
				return true;
		}

		return false;
	}

	/**
	 * Step machine for kinds 6 and 7. Each step that starts an animation falls through into the
	 * step that waits on it, so the setup runs once and the wait repeats each tick.
	 */
	private void updateBehavior()
	{
		switch(stateId)
		{
		case 0: // '\0'
		case 1: // '\001'
			return;

		// State 2, like the end of state 13, breaks to the code after the switch, which plays the
		// next animation and moves to state 3.
		case 2: // '\002'
			break;

		case 3: // '\003'
			setCompanionAnim();
			return;

		// Picks animation 4 or 5 from the current one. When it ends, the matching resting
		// animation is set, the area is marked with flag bits 14 to 17, the layers change and the
		// machine returns to state 0.
		case 10: // '\n'
			if(components[0].animId != 8 && components[0].animId != 9)
				setAnimation(0, 4);
			else
				setAnimation(0, 5);
			stateId = 11;
			// fall through

		case 11: // '\013'
			if(components[0].atEnd)
			{
				if(components[0].animId == 5)
					setAnimation(0, 0);
				else
					setAnimation(0, 1);
				cGame4.markArea(components[0], posX, posY, flags >> 14 & 0xf);
				components[0].layer = 3;
				components[1].layer = 0;
				stateId = 0;
			}
			return;

		// Sets layers 14 and 12, shows component 1 animation 3 and hides component 2, then waits
		// for the body animation to end before going to state 2.
		case 12: // '\f'
			if(components[0].animId == 0)
				setAnimation(0, 9);
			else
				setAnimation(0, 7);
			components[0].layer = 14;
			components[1].layer = 12;
			setAnimation(1, 3);
			setAnimation(2, -1);
			stateId = 13;
			// fall through

		case 13: // '\r'
			if(components[0].atEnd)
			{
				stateId = 2;
				break;
			}
			return;

		// Sets cGame28 to -1 and timer to 2; the fall-through already counts timer to 1, so state
		// 15 finishes on the next call.
		case 14: // '\016'
			cGame28.setState(-1);
			setAnimation(0, 0);
			timer = 2;
			stateId = 15;
			// fall through

		case 15: // '\017'
			if(--timer == 0)
			{
				cGame28.setState(0);
				cGame.actors[5].stateId = 2;
				setAnimation(0, 10);
				// moveTarget[0] picks both the message and the flag: 7 gives message 98 and flag
				// 5. Setting the flag to 3 keeps the message from showing again.
				int msgIndex = moveTarget[0] - 7;
				int flagIndex = 5 + msgIndex;
				if(cGame.unlockFlags[flagIndex] == 0)
				{
					cGame14.startStage(90, 98 + msgIndex, 1, null, 0);
					cGame.lastUnlock = flagIndex;
					cGame.unlockFlags[flagIndex] = 3;
				}
				missionDone = true;
				stateId = 0;
			}
			return;

		default:
			return;
		}
		if(components[0].animId == 9)
			setAnimation(0, 8);
		else
			setAnimation(0, 6);
		stateId = 3;
		setCompanionAnim();
	}

	/**
	 * order 0 leads back to state 0, 1 to state 2, 2 to state 6 and 3 to state 4. A non-null
	 * controlledActor also sends the unit back to state 0.
	 */
	private void updateSquad()
	{
		// Step machine for kind 5 driven by order. States 0, 2, 4, 6, 8, 10 and 12 do one-off
		// setup and fall through into the waiting state after them.
		switch(stateId)
		{
		// State 0 hides, freezes and stops the actor; state 1 waits for order 1.
		case 0: // '\0'
			setAnimation(0, -1);
			flags |= 1;
			velX = 0;
			velY = 0;
			stateId = 1;
			// fall through

		case 1: // '\001'
			if(order == 1)
			{
				stateId = 2;
				return;
			}
			break;

		// State 2 unfreezes the actor; state 3 counts timer up each tick and leaves for the state
		// matching order, or for 0 while controlledActor is set.
		case 2: // '\002'
			components[0].flags &= ~0x100;
			flags &= ~1;
			stateId = 3;
			timer = 0;
			// fall through

		case 3: // '\003'
			timer++;
			if(cGame.controlledActor != null)
			{
				stateId = 0;
				return;
			}
			setAnimation(0, 0);
			if(order == 0)
			{
				stateId = 0;
				return;
			}
			if(order == 2)
			{
				stateId = 6;
				return;
			}
			if(order == 3)
			{
				stateId = 4;
				return;
			}
			break;

		case 4: // '\004'
			setAnimation(0, 2);
			flags &= ~1;
			stateId = 5;
			// fall through

		case 5: // '\005'
			if(order != 3)
			{
				stateId = 2;
				return;
			}
			break;

		case 6: // '\006'
			setAnimation(0, 3);
			stateId = 7;
			// fall through

		case 7: // '\007'
			if(order == 0)
			{
				stateId = 0;
				return;
			}
			if(isComponentDone(0))
			{
				stateId = 2;
				order = 1;
			}
			break;

		// States 8 and 9 put cGame28 in state 19 on every tick until something else changes
		// stateId.
		case 8: // '\b'
			components[0].flags |= 0x100;
			flags &= ~1;
			stateId = 9;
			components[0].flags |= 256;
			// fall through

		case 9: // '\t'
			cGame28.setState(19);
			return;

		// States 10 and 11 run script 14 once, set cGame28 to 0 and return to state 2 with the
		// sprite restored.
		case 10: // '\n'
			components[0].reversed = true;
			flags &= ~1;
			stateId = 11;
			components[0].flags |= 256;
			// fall through

		case 11: // '\013'
			cGame6.runScript(14, 0);
			cGame28.setState(0);
			stateId = 2;
			components[0].reversed = false;
			components[0].flags &= ~0x100;
			return;

		case 12: // '\f'
			setAnimation(0, 4);
			components[0].flags &= ~0x100;
			stateId = 13;
			// fall through

		case 13: // '\r'
			return;

		default:
			break;
		}
	}

	private void setCompanionAnim()
	{
		components[1].layer = 12;
	}
	
	/**
	 * Swaps each entry k with the one at randomRange(0, k + 1), in place, so the array keeps its
	 * contents in a new order.
	 */
	private static void shuffle(byte[] arr, final int count)
	{
		for(int k = 0; k < count; k++)
		{
			int randIdx = cGame31.randomRange(0, k + 1);
			byte tmp = arr[k];
			arr[k] = arr[randIdx];
			arr[randIdx] = tmp;
		}

	}

	/**
	 * Frame offsets are in pixels and are shifted into position units.
	 */
	private void advanceByComponent()
	{
		posX += components[0].getLastFrameId(false) << 8;
		posY += components[0].getLastFrameId(true) << 8;
	}

	/**
	 * Applies a pending turn: it plays action plus the new facing, sets velocity from param and
	 * snaps the other axis to the tile centre, so the unit travels along the middle of its row or
	 * column. Without a pending turn it only replays the animation for the current facing and
	 * leaves velocity as it is.
	 */
	final void handleTurn(final int action, final int param)
	{
		if(turnFacing != -1)
		{
			setAnimation(0, action + turnFacing);
			facing = turnFacing;
			turnFacing = -1;
			setVelocityFromFacing(param);
			if(facing == 0)
			{
				posX = ((posX / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if(facing == 1)
			{
				posX = ((posX / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if(facing == 2)
			{
				posY = ((posY / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if(facing == 3)
				posY = ((posY / 11 >> 8) * 11 << 8) + 1280;
		} else
		{
			setAnimation(0, action + facing);
			return;
		}
	}

	/**
	 * speed is in position units per tick, 256 per pixel: 1024 moves 4 pixels each tick.
	 */
	private void setVelocityFromFacing(int speed)
	{
		if(facing == 0)
		{
			velX = 0;
			velY = -speed;
			return;
		}
		if(facing == 1)
		{
			velX = 0;
			velY = speed;
			return;
		}
		if(facing == 2)
		{
			velX = -speed;
			velY = 0;
			return;
		}
		if(facing == 3)
		{
			velX = speed;
			velY = 0;
		}
	}

	/**
	 * An absent component counts as success, and -1 hides the component without calling the
	 * sprite.
	 */
	final boolean setAnimation(final int idx, final int anim)
	{
		if(components[idx] == null)
			return true;
		if(anim == -1)
		{
			components[idx].animId = -1;
			return true;
		}
		return components[idx].setAnimation(anim);
	}

	/**
	 * With idx < 0, every component shifts by the amount that brings component 0 to value, and
	 * only component 0 saves its old layer. Going from 6 to 10 moves component 1 from 14 to 18.
	 */
	final void setComponentPose(int idx, int value)
	{
		int delta = 0;
		if(idx < 0)
		{
			for(int k = 0; k < components.length; k++)
			{
				if(components[k] == null)
					continue;
				if(k == 0)
				{
					delta = value - components[k].layer;
					components[k].clipId = components[k].layer;
				}
				components[k].layer += delta;
			}

		} else
		{
			components[idx].clipId = components[idx].layer;
			components[idx].layer = value;
		}
	}

	/**
	 * idx < 0 undoes setComponentPose(-1, ...) through component 0's saved layer and clears every
	 * saved layer.
	 */
	final void restorePose(int idx)
	{
		int delta = 0;
		if(idx < 0)
		{
			for(int k = 0; k < components.length; k++)
			{
				if(components[k] == null)
					continue;
				if(k == 0)
					delta = components[k].clipId - components[k].layer;
				components[k].layer += delta;
				components[k].clipId = -1;
			}

		} else
		if(components[idx].clipId != -1)
		{
			components[idx].layer = components[idx].clipId;
			components[idx].clipId = -1;
		}
	}

	/**
	 * A hidden component counts as done.
	 */
	final boolean isComponentDone(final int idx)
	{
		Sprite comp;
		if((comp = components[idx]).animId == -1)
			return true;
		return comp.isAtEnd();
	}

	final boolean isMoving()
	{
		if(velX == 0 && velY == 0)
			return false;
		else
			return true;
	}

	final boolean isInZone(int zone)
	{
		return containsTile(zone, posX, posY);
	}

	/**
	 * Both edges are inclusive, so x 22 with width 33 covers tiles 2 to 5.
	 */
	private static boolean containsTile(final int zone, final int px, final int py)
	{
		int zoneIndex = (zone - 200) * 5;
		int tileX = px / 11 >> 8;
		int tileY = py / 11 >> 8;
		if(tileX >= zoneRects[zoneIndex + 0] / 11 && tileX <= (zoneRects[zoneIndex + 0] + zoneRects[zoneIndex + 2]) / 11 && tileY >= zoneRects[zoneIndex + 1] / 11 && tileY <= (zoneRects[zoneIndex + 1] + zoneRects[zoneIndex + 3]) / 11)
			return true;
		else
			return false;
	}

	/**
	 * zoneRects[69] is the fifth value of zone 213, at (213 - 200) * 5 + 4.
	 */
	final int findCommandTarget()
	{
		if(cGame.mode != 0 && cGame.savedMarker != -1)
			return -1;
		// Covers zone 213 only, and the result is that zone's fifth value.
		for(int k = 213; k <= 213; k++)
			if(isInZone(k))
				return zoneRects[69];

		return -1;
	}

	/**
	 * Item action 0 or 1 is taken only by a unit that is present, that is not free to act.
	 */
	final boolean tryAction(final int action)
	{
		return !isBusy();
	}

	/**
	 * Plays animation 1 on the item that was used, as a picked item does.
	 */
	final void applyAction()
	{
		setAnimation(0, 1);
	}

	/**
	 * Hides components 1 and 2 when present.
	 */
	final void clearSubAnimations()
	{
		for(int k = 1; k <= 2; k++)
			if(components[k] != null)
				setAnimation(k, -1);

	}

	/**
	 * Sets bit unitKind in word idx; idx must be 0 or 1.
	 */
	private static void setKeyBit(int idx, int bit)
	{
		keyBits[idx] |= 1 << bit;
	}

	static final void clearKeyBit(int idx, int bit)
	{
		keyBits[idx] &= ~(1 << bit);
	}

	static final void clearKeys()
	{
		for(int k = 0; k < 2; k++)
			keyBits[k] = 0;

	}

	/**
	 * True when any kind has a bit set in either word.
	 */
	static final boolean anyKeyPressed()
	{
		if(keyBits[0] == 0 && keyBits[1] == 0)
			return false;
		else
			return true;
	}

	/**
	 * Checks whether a map cell lies in the area around the camera.
	 * @param cell the cell index to check
	 * @return {@code true} if the cell is inside that area; {@code false} otherwise
	 */
	private static boolean isOnScreen(final int cell)
	{
		int cellX = cell % cGame.mapWidth;
		int cellY = cell / cGame.mapWidth;
		int left = cGame.cameraX / 11 >> 8, top;
		// Covers 9 columns and 13 rows from the camera's tile, inclusive: with the camera at tile
		// (10, 4), that is columns 10 to 18 and rows 4 to 16.
		if(cellX >= left && cellX <= left + 8 && cellY >= (top = cGame.cameraY / 11 >> 8) && cellY <= top + 12)
			return true;
		return false;
	}
}
