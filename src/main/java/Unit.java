/**
 * Simulates one map entity at a time: commanders, props and effect objects that walk a tile grid,
 * run bytecode scripts keyed by their current state, and keep stacked animation channels in step
 * with their position. tick() first advances the unit along its A* path, then lets the optional
 * social AI pick an interaction and runs the script of the current state; update() dispatches a
 * per-type state machine, integrates velocity, applies draw-level and bounce rules, and re-sorts
 * the channels. Movement goes through moveTo, which validates terrain, runs searchPath and leaves
 * the route in path[]; stepAlongPath and updateAi consume it and keep GameWorld.occupancy current.
 * Script states must be changed through setAnim so the old state's entry and exit blocks run and
 * pendingUnit becomes linkedUnit. Units share the relations matrix, blockedMask, script,
 * animTable, tickCount and the random order buffers as static state, so one unit's calls affect
 * the decisions of the others.
 */
final class Unit {

	// pairwise relationship values, only the upper triangle is used
	static byte[][] relations = new byte[9][9];
	/**
	 * Destination in world units for startMove's timed glide; condition 90 snaps the unit onto it
	 * once waitTicks has counted down to zero or below.
	 */
	int targetX;
	int targetY;
	/**
	 * Vertical speed for the bounce physics of types 10 and 25 and the rest test in
	 * updateMoveState; being static, one value is shared by every unit that runs that code.
	 */
	static int tickCount;
	/**
	 * Read in triples: location number 100 + k starts at offset 3k, so moveToLocation(130) reads
	 * entries 90 and 91. moveToLocation divides the first two values by 16 to get a cell, while op
	 * 76 shifts them left by 8 into world units.
	 */
	static short[] unitTable = new short[93];
	/**
	 * Five shorts per zone, starting at zone 200: x, y, width and height in pixels, then a
	 * location key that findZoneEntry returns.
	 */
	static short[] zoneTable;
	/**
	 * Set when channel 0 was raised from draw level 6 to 11 while standing in the row below unit
	 * 15; cleared, and the level restored, once the unit leaves that row.
	 */
	boolean moving;
	/**
	 * Set when a corner tile (or, for type 41, one of two fixed cells) raised a channel to draw
	 * level 9; setChannelPriority and update put it back to its normal level.
	 */
	boolean attacking;
	/**
	 * Goal cell of the current path, read by computePath; stepAlongPath overwrites it with the
	 * cell where the walk ended.
	 */
	int targetCol;
	int targetRow;
	/**
	 * Cell chosen by findRandomCell, consumed right after by moveTo.
	 */
	int nextX;
	int nextY;
	/**
	 * Direction picked by op 77 for the cell next to a unit; the next action animation from op 4
	 * or op 88 uses it instead of facing and then resets it to -1.
	 */
	int pendingDir;
	/**
	 * While true tick() does not call stepAlongPath; set whenever a move ends, is refused or has
	 * no route.
	 */
	boolean pathBlocked;
	/**
	 * tick() runs the AI plan and the script only while this is true; kill(false) clears it and
	 * clearBusy sets it again.
	 */
	boolean active;
	/**
	 * Three values kept between 0 and 10000 by adjustStat; only commander types allocate them.
	 */
	int[] stats;
	/**
	 * Per-stat countdowns that limit how often adjustStat raises a warning; updateStatsTick lowers
	 * them by one each call.
	 */
	int[] statTimers;
	/**
	 * A* scratch arrays indexed by cell offset y * mapWidth + x, so the map must have at most 700
	 * cells; parentIndex holds the cell each node was reached from.
	 */
	short[] parentIndex;
	/**
	 * Doubly linked open list threaded through cell offsets and kept sorted by cost plus
	 * heuristic; -1 means no link.
	 */
	short[] openPrev;
	short[] openNext;
	/**
	 * Path cost from the start; searchPath writes -1 here to mark a cell as closed.
	 */
	short[] costSoFar;
	short[] heuristic;
	/**
	 * First and cheapest node of the open list, -1 when it is empty.
	 */
	int openHead;
	/**
	 * Cell offsets of the last route, goal at index 0 and start at the highest index; walking
	 * consumes it from high indexes down.
	 */
	short[] path;
	/**
	 * Index of the next cell to walk into; negative when there is no route.
	 */
	int pathIndex;
	/**
	 * Lowest index the walk goes down to: 0 ends on the goal cell, 1 (exact moves) ends on the
	 * cell before it, 2 (op 24 mode 5) one more cell short.
	 */
	int pathStart;
	/**
	 * Values 0 to 8 are commanders and index GameWorld.commanders and the 9-entry static tables;
	 * other values pick fixed setups in spawnAt and update.
	 */
	int unitType;
	int speed;
	/**
	 * Compared between two commanders in tryAiPlan to decide which one starts a hostile exchange.
	 */
	static byte[] aggression;
	/**
	 * Bit set: 0x1 hidden or disabled, 0x8 channels registered with the world, 0x10 stop at the
	 * step target, 0x100/0x200 allow terrain type 2, 0x200 also type 3, 0x400 type 4, and bits 16
	 * to 19 give the shadow size passed to placeShadow.
	 */
	int flags;
	/**
	 * For scripted units an index into animTable, whose row holds the script offset and the
	 * lengths of the entry, per-tick and exit blocks; for the other types a plain state number of
	 * their update state machine.
	 */
	int animState;
	/**
	 * Requested next script state, -1 for none; runScript applies it only while canAct() holds.
	 */
	int pendingAnim;
	/**
	 * Countdowns that stop at -1; channel-1 sound throttle in [0], a per-tick timer in [1], [4]
	 * drives the recruit marker on channel 3. Units with flag 0x10 reuse [0] and [1] as the step
	 * target, and type 11 uses [2] and [3] as a follow offset where Integer.MAX_VALUE means not
	 * yet computed.
	 */
	int[] cooldowns;
	/**
	 * Ticks left of a startMove glide (op 74 lowers it, condition 90 tests it); also the pause
	 * counter in updateAttack.
	 */
	int waitTicks;
	/**
	 * Phase number set from outside that drives the type 11 state machine in updateWait.
	 */
	int orderPhase;
	/**
	 * Fixed-point position: 8 fractional bits over pixels, 16 pixels per cell, so the cell is
	 * worldX / 16 >> 8 and a cell centre is (cell * 16 << 8) + 2048; for example 22528 lies in
	 * cell 5 at its centre.
	 */
	int worldX;
	int worldY;
	/**
	 * Vertical offset in the same units; subtracted from the drawn Y of channels with draw flag
	 * 0x10 and driven by the bounce physics.
	 */
	int height;
	/**
	 * Per-update displacement in world units; isMoving() is simply a test for a non-zero
	 * component.
	 */
	int velX;
	int velY;
	/**
	 * Added to the velocity in update() without letting it change sign.
	 */
	int accelX;
	int accelY;
	/**
	 * Orthogonal direction 0 up, 1 down, 2 left, 3 right, matching the first eight dirDeltas
	 * entries; many animations are chosen as a base number plus this value.
	 */
	int facing;
	/**
	 * Direction of the next step along the path, -1 when no turn or step is queued; queueAction
	 * consumes it to start moving.
	 */
	int lastDir;
	/**
	 * Stacked animation layers; commanders get five (0 to 4) and other types one to three, with
	 * unused slots left null.
	 */
	AnimChannel[] channels;
	/**
	 * Each row: script offset, entry block length, per-tick block length, exit block length, all
	 * into the shared script bytes.
	 */
	static short[][] animTable;
	/**
	 * Shared bytecode for all units; stepScript reads one opcode byte followed by a fixed number
	 * of 16-bit operands per opcode.
	 */
	static byte[] script;
	/**
	 * Master switch for tryAiPlan.
	 */
	static boolean autoAi;
	/**
	 * Nine slots, each a mask of unit types (1 << unitType) that claimed it, so two scenes using
	 * one slot do not start together.
	 */
	static int[] blockedMask = new int[9];
	/**
	 * Hostile and friendly encounters only start while this is negative; each one sets it to
	 * 45000.
	 */
	static long aiCooldownMs = 0L;
	/**
	 * Hostile encounters started in tryAiPlan; no new one starts once it reaches 2.
	 */
	static int banditCount = 0;
	/**
	 * Row of GameWorld.savedPositions that stores this unit's position, -1 when it is not saved.
	 */
	int kindIndex;
	int avoidId = -1; // unit id to avoid when re-pathing
	int stuckCount = 0; // consecutive blocked moves against the same unit
	/**
	 * Two entries per unit type: [2t] the default channel-1 animation for op 22, [2t + 1] the
	 * state queued by op 72.
	 */
	static byte[] defaultAnims;
	/**
	 * Counted down by the per-tick block; while it is 0 or more shouldIdle() is false, so setting
	 * it to 60 pauses the social AI.
	 */
	int repathTimer = -1;
	/**
	 * Counted down by the per-tick block; channel 1 is cleared on the pass where it drops below
	 * zero, e.g. 32 clears it on the 33rd pass.
	 */
	int idleTimer = -1;
	/**
	 * Read cursor into script, advanced by the opcode loop, readOperands and evalConditions.
	 */
	int scriptPos;
	/**
	 * Which block of the current state runs: 0 entry, 1 per tick, 2 exit.
	 */
	int phase;
	/**
	 * Operands decoded by readOperands; seven slots, the most used is two.
	 */
	int[] opArgs;
	/**
	 * The 128-bit condition mask of the conditional being evaluated, reset by setAnim.
	 */
	int[] opFlags;
	/**
	 * Base animation for movement; the channel-0 animation is this plus a direction, and actionArg
	 * is the speed given to setVelocityFromFacing.
	 */
	int actionCode;
	int actionArg;
	/**
	 * Random 0..99 from op 8, tested by conditions 5 to 13 in steps of 10.
	 */
	int threatLevel;
	/**
	 * Countdowns in the per-tick block that set reachedTarget or reachedAlt when they pass zero;
	 * -1 switches them off.
	 */
	int waitA = -1;
	int waitB = -1;
	/**
	 * Which stat conditions 17 to 19 test.
	 */
	int threatIndex = -1;
	/**
	 * Loop counter for scripts: op 37 sets it, op 38 lowers it, condition 42 tests for zero.
	 */
	int counter;
	/**
	 * The unit most script ops act on; pendingUnit replaces it at the next setAnim so a partner
	 * chosen before a state switch is linked when the new state starts.
	 */
	Unit linkedUnit;
	Unit pendingUnit;
	/**
	 * Tested by conditions 32 and 33.
	 */
	Unit lastAttacker;
	/**
	 * Compared with storyStep by condition 54.
	 */
	int triggerStep;
	/**
	 * Cell of linkedUnit when a move to it was issued (op 24, op 56); condition 61 fires once that
	 * unit has left it.
	 */
	int cellX;
	int cellY;
	/**
	 * Bit set: 1, 2, 4 are warnings for stat 2 and 8, 0x10, 0x20 the same for stat 1 (set by
	 * adjustStat); 0x40 and 0x80 are cleared by ops 66, 68, 33 and 51.
	 */
	int abilityFlags;
	/**
	 * With a linkedUnit, updateAi places this unit at the leader's next position each update
	 * instead of moving it.
	 */
	boolean followLeader;
	/**
	 * With a linkedUnit, updateAi moves the linked unit onto this one each update.
	 */
	boolean holdPosition;
	/**
	 * Holds waitA at zero without firing it, so reachedTarget fires on the first per-tick pass
	 * after this is cleared.
	 */
	boolean cautious;
	/**
	 * Latched when waitA runs out; condition 1 consumes it.
	 */
	boolean reachedTarget;
	boolean reachedAlt;
	/**
	 * Latched when a move ends or fails; condition 3 consumes it and fires event 15, conditions
	 * 120 and 121 only read it.
	 */
	boolean needsRepath;
	/**
	 * One-shot signals consumed by conditions 14 and 31; the three flags below are only read,
	 * never cleared by the conditions.
	 */
	boolean oneShotSignal;
	boolean primaryFlag;
	boolean secondaryFlag;
	boolean tertiaryFlag;
	boolean pulseSignal;
	/**
	 * Set when a type 12 or 13 unit finishes its reward sequence; condition 49 reads it and
	 * condition 50 consumes it.
	 */
	static boolean victory;
	/**
	 * Triples of cell offset x, y and a direction, listing the cells around another unit; which
	 * list is used depends on whether animResources[29] is loaded.
	 */
	static byte[] smallDirs;
	static byte[] largeDirs;
	/**
	 * First commander found not yet done by condition 39, used as the selection when no preferred
	 * unit is set.
	 */
	static int lastHostileIdx;
	static int auxValue;
	static int auxLimit;
	// four direction deltas (up, down, left, right) followed by diagonal values
	static short[] dirDeltas = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
	/**
	 * Once set (a type 25 unit landed on tile type 2 while high), type 25 units keep their
	 * channels at the raised draw levels.
	 */
	static boolean hasSpecialOrder;
	/**
	 * Pairs of cell x, y; a commander of area 0 standing on one of these six cells gets channel 0
	 * raised to draw level 9.
	 */
	static byte[] cornerTiles = {13, 18, 16, 18, 13, 19, 14, 19, 15, 19, 16, 19};
	/**
	 * Remaining wander ticks for type 39, set to 320 when it starts.
	 */
	int followTicks = 0;
	/**
	 * Four direction indexes shuffled in place to try directions in random order.
	 */
	static byte[] dirOrder;
	/**
	 * Nine commander indexes shuffled each planning pass so tryAiPlan visits the others in random
	 * order.
	 */
	static byte[] neighborOrder;

	/**
	 * Prepares a scripted unit: fresh operand and mask buffers, no pending state or partner, entry
	 * block not yet run.
	 */
	private void resetState() {
		active = true;
		pathBlocked = false;
		opArgs = new int[7];
		opFlags = new int[4];
		animState = 0;
		pendingAnim = -1;
		pendingUnit = null;
		phase = 0;
	}

	/**
	 * Only a recruited commander standing in the current area, not hidden with a cleared channel
	 * 0, and not in states 199, 200 or 204 may have its pending state applied.
	 */
	private boolean canAct() {
		if (unitType < 9
			&& GameWorld.commanders[unitType][0] != 0
			&& GameWorld.commanders[unitType][1] == GameWorld.area
			&& !isLocked()
			&& animState != 199
			&& animState != 200
			&& animState != 204)
			return true;
		else
			return false;
	}

	/**
	 * Applies a pending state, runs the entry block once, then the per-tick block; called by
	 * tick() and by update() for type 42.
	 */
	private void runScript() {
		if (canAct()) {
			// setAnim runs the old state's exit block, which may write pendingAnim again; the loop
			// repeats until a pass leaves the value unchanged, then clears it.
			while (pendingAnim >= 0) {
				int prev = pendingAnim;
				setAnim(pendingAnim);
				if (pendingAnim == prev)
					pendingAnim = -1;
			}
		}

		if (phase == 0) {
			int enteredAnim = animState;
			// States with an empty entry block skip straight to the per-tick phase.
			if (Unit.animTable[animState][1] != 0)
				stepScript();
			// An entry block that switched state (op 3) reset phase to 0, so returning leaves the
			// new state's entry block for the next tick.
			if (animState != enteredAnim)
				return;
			phase = 1;
		}

		// Timers in the per-tick block only advance for states that have such a block.
		if (Unit.animTable[animState][2] != 0) {
			stepScript();
			// A per-tick block that queued a state (e.g. op 72) has it applied in the same tick
			// rather than the next one.
			if (canAct() && pendingAnim != -1) {
				setAnim(pendingAnim);
				pendingUnit = null;
				pendingAnim = -1;
			}
		}
	}

	/**
	 * Runs one block of the current state: entry covers [off, off + len1), per tick the next len2
	 * bytes, exit the len3 bytes after that; e.g. row {100, 4, 6, 2} runs 104..109 per tick and
	 * 110..111 on exit. Opcodes without a case are skipped without reading operands, and op 1
	 * stops the block early.
	 */
	private final void stepScript() {
		int end = 0;
		boolean running = true;
		scriptPos = Unit.animTable[animState][0];

		switch (phase) {
		case 0:
			end = Unit.animTable[animState][1] + scriptPos;
			break;
		case 1:
			scriptPos = scriptPos + Unit.animTable[animState][1];
			end = Unit.animTable[animState][2] + scriptPos;
			// While cautious, waitA is pinned at 0 and the countdown branch is not reached.
			if (cautious)
				waitA = 0;
			else if (waitA >= 0) {
				if (waitA == 0)
					reachedTarget = true;
				waitA--;
			}

			if (waitB >= 0) {
				if (waitB == 0)
					reachedAlt = true;
				waitB--;
			}

			if (repathTimer >= 0)
				repathTimer--;

			// The pre-decrement clears channel 1 on the pass that takes the timer from 0 to -1.
			if (idleTimer >= 0 && --idleTimer < 0)
				setChannelAnim(1, -1);

			if (unitType < 9) {
				// A commander whose recorded area differs from the current one loses its channel-1
				// animation.
				if (GameWorld.commanders[unitType][1] != GameWorld.area)
					setChannelAnim(1, -1);

				// Commander cooldowns fall by one per pass and rest at -1.
				if (cooldowns[1] >= 0)
					cooldowns[1]--;

				if (cooldowns[0] >= 0)
					cooldowns[0]--;

				if (cooldowns[2] >= 0)
					cooldowns[2]--;

				if (cooldowns[3] >= 0)
					cooldowns[3]--;
			}
			break;
		case 2:
			scriptPos = scriptPos + Unit.animTable[animState][1];
			scriptPos = scriptPos + Unit.animTable[animState][2];
			end = Unit.animTable[animState][3] + scriptPos;
			break;
		}

		// A block ends at its computed end or when op 1 (or op 71 without unit 32) clears running.
		while (scriptPos < end && running == true) {
			byte op;

			switch (op = Unit.script[scriptPos++]) {
			case 0:
				// conditional: skip the block when the conditions fail
				if (evalConditions() == 0)
					scriptPos += 2 + GameWorld.readShort(script, scriptPos);
				else
					scriptPos += 2;
				break;
			case 1:
				running = false;
				break;
			// Op 3: switch state; setAnim runs the current exit block first.
			case 3:
				readOperands(1);
				setAnim(opArgs[0]);
				break;
			// Op 4: operands are an animation and a mode; mode 1 adds a direction (pendingDir if
			// set, else facing) and records actionCode for later moves.
			case 4:
				readOperands(2);
				if (animState == 204 && unitType == 0)
					setChannelAnim(0, 91);
				else if (opArgs[1] == 1) {
					actionCode = opArgs[0];
					if (pendingDir != -1) {
						setChannelAnim(0, actionCode + pendingDir);
						lastDir = pendingDir;
						pendingDir = -1;
					} else
						setChannelAnim(0, actionCode + facing);
				} else if (unitType == 1
					&& (animState == 120 || animState == 100))
					setChannelAnim(0, 54);
				else
					setChannelAnim(0, opArgs[0]);

				// For commanders, channel 2 only plays together with body animation 16; any other
				// animation clears it.
				if (unitType < 9) {
					if (opArgs[0] == 16)
						setChannelAnim(2, 0);
					else
						setChannelAnim(2, -1);
				}
				break;
			// Op 5: walk to a random passable cell at least opArgs[0] cells away on one axis; in
			// area 0 before story step 35, unit type 0 instead heads for a cell of zone 213.
			case 5:
				needsRepath = false;
				if (GameWorld.area == 0
					&& unitType == 0
					&& GameWorld.storyStep < 35) {
					moveToZoneAndStop(213);
					break;
				}
				readOperands(1);
				findRandomCell(0, 0, GameWorld.mapWidth, GameWorld.mapHeight, opArgs[0]);
				moveTo(nextX, nextY, false);
				break;
			// Op 6: start moving with actionCode and actionArg through queueAction.
			case 6: {
				int code = actionCode;
				int arg = actionArg;

				// On terrain type 4 with flag 0x400 the unit uses animation base 104, speed 512,
				// or speed 0 when the stored speed was 0.
				if (GameWorld.terrain[(worldY / 16 >> 8)
					* GameWorld.mapWidth + (this.worldX / 16 >> 8)] == 4
					&& (flags & 0x400) != 0) {
					if (arg != 0)
						arg = 512;
					queueAction(104, arg);
					break;
				}

				// A run (17) or walk (4) becomes base 8 at speed 0 while ability bit 0x80 is set
				// or an arrival is pending; e.g. 17 with needsRepath gives animation 8 + direction
				// and no velocity.
				if ((code == 17 || code == 4)
					&& ((abilityFlags & 0x80) != 0
					|| needsRepath)) {
					code = 8;
					arg = 0;
				}
				queueAction(code, arg);
				break;
			}
			// Op 7: set the move speed; 0 also stops the unit at once.
			case 7:
				readOperands(1);
				actionArg = opArgs[0];
				if (actionArg == 0) {
					velX = 0;
					velY = 0;
				}
				break;
			case 8:
				threatLevel = GameWorld.random(0, 100);
				break;
			// Op 9: waitA becomes a random count between the operands times 16, e.g. 2 and 4 give
			// GameWorld.random(32, 64); -1 disables it.
			case 9:
				readOperands(2);
				reachedTarget = false;
				if (opArgs[0] == -1)
					waitA = -1;
				else
					waitA = GameWorld.random(opArgs[0] * 16, opArgs[1] * 16);
				break;
			case 10:
				readOperands(2);
				reachedAlt = false;
				waitB = GameWorld.random(opArgs[0] * 16, opArgs[1] * 16);
				break;
			case 11:
				readOperands(1);
				threatIndex = opArgs[0];
				break;
			// Op 12: walk to unit 11; at story step 42, if that unit is in zone 219 and the move
			// was refused, walk to location 130 instead.
			case 12: {
				boolean reached = moveToUnit(GameWorld.units[11], false);
				boolean teleported = false;
				if (GameWorld.storyStep == 42 && reached == false
					&& GameWorld.units[11].isInZone(219)) {
					moveToLocation(130);
					teleported = true;
				}

				// when off screen, jump ahead to the first path cell leaving the view
				if (!channels[0].isVisible()) {
					// The scan runs from the goal end of the path towards the unit; the unit lands
					// on the last cell outside the viewport before the route enters it, its old
					// occupancy entry is freed, and a new route is computed from there.
					int idx = pathStart;
					while (idx <= pathIndex) {
						short cell = path[idx++];
						if (!isInViewport(path[idx]) && isInViewport(cell)) {
							int offset = (worldY / 16 >> 8)
								* GameWorld.mapWidth
								+ (this.worldX / 16 >> 8);
							GameWorld.occupancy[offset] = -1;
							this.worldX = (path[idx] % GameWorld.mapWidth * 16 << 8) + 2048;
							this.worldY = (path[idx] / GameWorld.mapWidth * 16 << 8) + 2048;
							if (teleported) {
								moveToLocation(130);
								break;
							}
							moveToUnit(GameWorld.units[11], false);
							break;
						}
					}
				}
				break;
			}
			// Op 13: link to GameWorld.units[n]; 15 is offset by this unit's type so each
			// commander links its own unit in 15..23, and 24 also becomes the world's script
			// focus.
			case 13: {
				readOperands(1);
				int index = opArgs[0];
				if (index == 15)
					index += unitType;
				linkedUnit = GameWorld.units[index];
				if (opArgs[0] == 24)
					GameWorld.scriptFocus = this;
				break;
			}
			case 14:
				readOperands(1);
				if (linkedUnit != null)
					linkedUnit.setChannelAnim(0, opArgs[0]);
				break;
			case 15:
				readOperands(1);
				if (linkedUnit != null)
					linkedUnit.pendingAnim = opArgs[0];
				break;
			case 16:
				if (linkedUnit != null)
					followLeader = true;
				break;
			case 17:
				followLeader = false;
				break;
			case 18:
				readOperands(1);
				facing = opArgs[0];
				lastDir = opArgs[0];
				break;
			// Ops 19 and 42 set looping on channel 0 of this unit or of the linked unit.
			case 19:
			case 42: {
				Unit target;
				if (op == 42)
					target = linkedUnit;
				else
					target = this;
				readOperands(1);
				if (opArgs[0] == 0)
					target.channels[0].looping = false;
				else
					target.channels[0].looping = true;
				break;
			}
			case 20:
				readOperands(1);
				if (opArgs[0] == 0)
					channels[0].holdFrame = false;
				else
					channels[0].holdFrame = true;
				break;
			// Op 21: operands are a stat and a delta in hundredths, e.g. (0, 20) adds 2000 to stat
			// 0.
			case 21:
				readOperands(2);
				adjustStat(opArgs[0], opArgs[1] * 100);
				break;
			// Op 22: play an animation on channel 1, -1 meaning this type's default.
			case 22:
				readOperands(1);
				if (opArgs[0] == -1)
					setChannelAnim(1, Unit.defaultAnims[(unitType << 1) + 0]);
				else
					setChannelAnim(1, opArgs[0]);
				break;
			case 23:
				setChannelAnim(1, -1);
				break;
			// Op 24: walk relative to the linked unit and remember its cell for condition 61; mode
			// 0 goes to its cell, 1 next to it, 2 and 3 one cell (4096 world units) right or left
			// when that tile is type 0, with one cell left as fallback, 4 one cell below if free,
			// 5 like 1 but stopping one cell earlier.
			case 24:
				readOperands(1);
				if (linkedUnit != null) {
					cellX = linkedUnit.worldX / 16 >> 8;
					cellY = linkedUnit.worldY / 16 >> 8;
					needsRepath = false;

					switch (opArgs[0]) {
					case 0:
						moveToUnit(linkedUnit, false);
						break;
					case 1:
						moveToUnit(linkedUnit, true);
						break;
					case 2:
					case 3: {
						int mapY = linkedUnit.worldY / 16 >> 8;

						if (opArgs[0] == 2
							&& GameWorld.tileAt((linkedUnit.worldX + 4096) / 16 >> 8,
								linkedUnit.worldY / 16 >> 8) == 0)
							moveTo((linkedUnit.worldX + 4096) / 16 >> 8, mapY, false);
						else if (opArgs[0] == 3
							&& GameWorld.tileAt((linkedUnit.worldX - 4096) / 16 >> 8,
								linkedUnit.worldY / 16 >> 8) == 0)
							moveTo((linkedUnit.worldX - 4096) / 16 >> 8, mapY, false);
						else
							moveTo((linkedUnit.worldX - 4096) / 16 >> 8, mapY, false);
						break;
					}
					case 4: {
						int mapX = linkedUnit.worldX / 16 >> 8;
						int mapY = (linkedUnit.worldY + 4096) / 16 >> 8;
						if (GameWorld.tileAtWorld(linkedUnit.worldX, linkedUnit.worldY + 4096) == 0)
							moveTo(mapX, mapY, false);
						break;
					}
					case 5:
						moveToUnit(linkedUnit, true);
						pathStart = 2;
						break;
					}
				}
				break;
			case 25:
				readOperands(2);
				GameWorld.triggerEvent(opArgs[0], opArgs[1]);
				break;
			case 26:
				GameWorld.units[11].animState = 0;
				break;
			case 27:
				if (linkedUnit != null)
					GameWorld.centerOn(linkedUnit, 0, 0);
				break;
			case 28:
				readOperands(1);
				GameWorld.setMessage(opArgs[0]);
				break;
			// Op 29: animation plus one when the referenced unit is to the right, or, when the
			// operand is -1, when facing down or right.
			case 29: {
				readOperands(2);
				int anim = opArgs[0];

				lastDir = -1;
				if (opArgs[1] != -1 ? GameWorld.units[opArgs[1]].worldX > this.worldX
					: facing == 1 || facing == 3)
					anim++;

				setChannelAnim(0, anim);
				break;
			}
			// Op 30: walk to a random cell of this commander's own zone 200 + unitType.
			case 30:
				moveToZoneAndStop(200 + unitType);
				break;
			case 31:
				GameWorld.openAllianceMenu();
				break;
			case 32:
				GameWorld.startTrade();
				break;
			case 33:
				GameWorld.startReactivation();
				abilityFlags &= ~0x80;
				break;
			case 34:
				GameWorld.menuPosition = 96;
				GameWorld.gameMode = 3;
				GameWorld.openAllianceMenu();
				GameWorld.setMessage(-1);
				break;
			case 37:
				readOperands(1);
				counter = opArgs[0];
				break;
			case 38:
				counter--;
				break;
			case 39:
				readOperands(1);
				GameWorld.showText(0, opArgs[0], -1, 1, -1, 1, null, -1);
				break;
			// Op 40: walk by a cell offset from the current cell.
			case 40: {
				readOperands(2);
				int mapX = this.worldX / 16 >> 8;
				int mapY = worldY / 16 >> 8;
				needsRepath = false;
				moveTo(mapX + opArgs[0], mapY + opArgs[1], false);
				break;
			}
			case 41:
				GameWorld.placeDecoration();
				break;
			case 43:
				readOperands(1);
				GameWorld.setViewMode(opArgs[0]);
				break;
			case 44:
				GameWorld.centerOn(GameWorld.units[11], 0, 0);
				GameWorld.selectedUnit = this;
				break;
			case 45:
				readOperands(1);
				setChannelPriority(-1, opArgs[0]);
				break;
			case 46:
				readOperands(1);
				moveToLocation(opArgs[0]);
				break;
			case 47: {
				// step away up to five cells in a random direction, avoiding the zones 200..208
				shuffleBytes(Unit.dirOrder, 4);
				// dist counts down from 5; if every direction fails at every distance it ends at 0
				// and the unit reports needsRepath.
				int dist;
				for (dist = 5; dist > 0; dist--) {
					int d;
					for (d = 0; d < 4; d++) {
						byte dir = Unit.dirOrder[d];
						int x = (this.worldX / 16 >> 8) + dist * Unit.dirDeltas[(dir << 1) + 0];
						int y = (worldY / 16 >> 8) + dist * Unit.dirDeltas[(dir << 1) + 1];
						int zone;
						// The empty loop stops at the first zone containing the point, so zone >
						// 208 means none of them does.
						for (zone = 200; zone <= 208 && !isPointInZone(zone, x * 16 << 8, y * 16 << 8); zone++) {}
						if (zone > 208 && moveTo(x, y, false))
							break;
					}
					// d < 4 only when the inner loop broke on a successful move.
					if (d < 4)
						break;
				}
				if (dist == 0)
					needsRepath = true;
				break;
			}
			case 48:
				readOperands(1);
				triggerStep = opArgs[0];
				break;
			case 49:
				readOperands(2);
				GameWorld.showChat(unitType, opArgs[0], opArgs[1] * 16);
				break;
			case 50:
				GameWorld.inputLocked = false;
				GameWorld.inputLockTimer = -1;
				break;
			case 51:
				actionCode = 17;
				actionArg = 768;
				abilityFlags &= ~0x80;
				setChannelAnim(1, -1);
				switch (GameWorld.commanders[unitType][1]) {
				case 0:
					moveToLocation(107);
					break;
				case 1:
					moveToLocation(126);
					break;
				case 2:
					moveToLocation(127);
					break;
				case 3:
					moveToLocation(128);
					break;
				}
				break;
			case 52:
				readOperands(1);
				kill(opArgs[0] != 0);
				break;
			case 54:
				readOperands(1);
				GameWorld.playEvent(opArgs[0]);
				break;
			case 55:
				linkedUnit.animState = 2;
				GameWorld.launchPower = -1;
				linkedUnit.facing = facing;
				break;
			// Op 56: link to unit 10 and step onto the cell beside it on the far side from
			// location 108 (when unit 10 is in zone 213) or 109, along the dominant axis; e.g.
			// unit at column 10, location at column 6 gives dx 4, direction 3, target column 11.
			case 56: {
				linkedUnit = GameWorld.units[10];
				cellX = linkedUnit.worldX / 16 >> 8;
				cellY = linkedUnit.worldY / 16 >> 8;
				int base;
				if (linkedUnit.isInZone(213))
					base = 24;
				else
					base = 27;

				int dx = (linkedUnit.worldX / 16 >> 8) - Unit.unitTable[base + 0] / 16;
				int dy = (linkedUnit.worldY / 16 >> 8) - Unit.unitTable[base + 1] / 16;

				byte dir;
				if ((dy < 0 ? -dy : dy) <= (dx < 0 ? -dx : dx)) {
					if (dx > 0)
						dir = 3;
					else
						dir = 2;
				} else if (dy > 0)
					dir = 1;
				else
					dir = 0;

				shuffleBytes(Unit.dirOrder, 4);
				int i = 0;
				// sometimes start with a random direction instead of the computed one
				if (GameWorld.random(0, 10) < 2) {
					i++;
					dir = Unit.dirOrder[0];
				}
				for (; i < 4; i++) {
					needsRepath = false;
					if (moveTo((linkedUnit.worldX / 16 >> 8) + Unit.dirDeltas[(dir << 1) + 0],
						(linkedUnit.worldY / 16 >> 8) + Unit.dirDeltas[(dir << 1) + 1], false))
						break;
					dir = Unit.dirOrder[i];
				}
				break;
			}
			// Op 57: face the linked unit, horizontal offset first; a negative dx means it lies to
			// the right, so facing becomes 3.
			case 57: {
				int dx = (this.worldX / 16 >> 8) - (linkedUnit.worldX / 16 >> 8);
				int dy = (worldY / 16 >> 8) - (linkedUnit.worldY / 16 >> 8);
				if (dx < 0)
					facing = 3;
				else if (dx > 0)
					facing = 2;
				else if (dy < 0)
					facing = 1;
				else
					facing = 0;
				break;
			}
			case 58:
				restoreChannelPriority(-1);
				break;
			case 59:
				readOperands(1);
				markBlocked(opArgs[0], unitType);
				break;
			case 60:
				readOperands(1);
				unmarkBlocked(opArgs[0], unitType);
				break;
			case 61:
				clearOwnBlock();
				break;
			case 62:
				repathTimer = 60;
				break;
			// Op 64: waitA set by commander type, from 64 up to 160 passes.
			case 64:
				if (unitType == 0)
					waitA = 64;
				else if (unitType == 3)
					waitA = 80;
				else if (unitType == 2)
					waitA = 96;
				else if (unitType == 5)
					waitA = 112;
				else if (unitType == 1)
					waitA = 128;
				else if (unitType == 4)
					waitA = 144;
				else
					waitA = 160;
				break;
			case 65:
				linkedUnit = GameWorld.units[15 + unitType];
				break;
			case 66:
				readOperands(1);
				abilityFlags &= ~opArgs[0];
				break;
			// Op 67: free the occupancy cell, then shift by the displacement of channel 0's
			// current frame.
			case 67: {
				int offset = (worldY / 16 >> 8)
					* GameWorld.mapWidth + (this.worldX / 16 >> 8);
				GameWorld.occupancy[offset] = -1;
				applyDisplacement();
				break;
			}
			// Op 68: clears ability bit 0x40; after story step 72 it also spawns an effect at the
			// cell centre.
			case 68:
				abilityFlags &= ~0x40;
				if (GameWorld.storyStep > 72)
					GameWorld.spawnEffect(31, 1, 91, (this.worldX / 16 >> 8) * 16 + 8 << 8,
						(worldY / 16 >> 8) * 16 + 8 << 8, 32);
				break;
			case 69:
				cooldowns[1] = 960;
				break;
			// Op 70: animation plus one when the linked unit is to the right.
			case 70: {
				readOperands(1);
				int anim = opArgs[0];
				lastDir = -1;
				if (linkedUnit.worldX > this.worldX)
					anim++;
				setChannelAnim(0, anim);
				break;
			}
			// Op 71: launch unit 32 along this unit's facing at speed 1280..3840 with a sideways
			// drift of 256..512 in either direction; without unit 32 the block stops here.
			case 71: {
				Unit l = GameWorld.units[32];
				if (l != null) {
					int distance = GameWorld.random(1280, 3840);
					int offset = GameWorld.random(256, 512);

					if (GameWorld.random(0, 2) == 0)
						offset *= -1;
					l.facing = facing;
					if (facing == 0) {
						l.velY = -1 * distance;
						l.velX = offset;
					} else if (facing == 1) {
						l.velY = distance;
						l.velX = offset;
					} else if (facing == 2) {
						l.velX = -1 * distance;
						l.velY = offset;
					} else {
						l.velX = distance;
						l.velY = offset;
					}
					break;
				}
				running = false;
				break;
			}
			// Op 72: queue this type's default second state and arm cooldowns[2] for 32 passes.
			case 72:
				pendingUnit = null;
				pendingAnim = Unit.defaultAnims[(unitType << 1) + 1];
				cooldowns[2] = 32;
				break;
			case 73:
				readOperands(1);
				idleTimer = opArgs[0] * 16;
				break;
			case 74:
				waitTicks--;
				break;
			// Op 75: glide to a random point of the map at 768 world units per tick.
			case 75:
				startMove(GameWorld.random(0, GameWorld.mapWidth * 16 << 8),
					GameWorld.random(0, (GameWorld.mapHeight - 1) * 16 << 8), 768);
				break;
			// Op 76: glide to one of the locations drawn by GameWorld.random(121, 126), converted
			// from pixels with << 8.
			case 76: {
				int index = (GameWorld.random(121, 126) - 100) * 3;
				startMove(unitTable[index + 0] << 8, unitTable[index + 1] << 8, 768);
				break;
			}
			// Op 77: try the listed cells around unit n that are free or already held by this
			// unit; the first accepted move records the list's direction byte as pendingDir.
			case 77: {
				readOperands(1);
				Unit l = GameWorld.units[opArgs[0]];
				int knightX = l.worldX / 16 >> 8;
				int knightY = l.worldY / 16 >> 8;
				byte[] dirs;
				if (GameWorld.animResources[29] == null)
					dirs = Unit.smallDirs;
				else
					dirs = Unit.largeDirs;
				for (int i = 0; i < dirs.length; i = i + 3) {
					int offset = (knightY + dirs[i + 1]) * GameWorld.mapWidth
						+ (knightX + dirs[i + 0]);
					if (GameWorld.occupancy[offset] == -1
						|| GameWorld.occupancy[offset] == unitType) {
						needsRepath = false;
						if (moveTo(knightX + dirs[i + 0], knightY
							+ dirs[i + 1], false)) {
							pendingDir = dirs[i + 2];
							break;
						}
					}
				}
				break;
			}
			case 78:
				callHelp();
				break;
			case 80:
				GameWorld.units[10].snapToCellCenter();
				break;
			case 81:
				readOperands(1);
				GameWorld.unlockFlags |= opArgs[0];
				break;
			case 82:
				clearBusy();
				break;
			case 83:
				GameWorld.commanders[unitType][1] = (byte) GameWorld.area;
				GameWorld.dirtyFlags |= 0x7f;
				break;
			case 84:
				holdPosition = true;
				break;
			case 85:
				holdPosition = false;
				break;
			case 86: {
				readOperands(1);
				int val = opArgs[0];
				if (GameWorld.itemStates[val] == 0)
					GameWorld.itemStates[val] = 2;
				break;
			}
			// Op 87: raise the relation with the linked commander by 77, capped at 127.
			case 87:
				if (linkedUnit != null)
					adjustRelation(unitType, linkedUnit.unitType, (byte) 77);
				break;
			// Op 88: pick a movement towards the linked unit: base 104 on terrain type 4 with flag
			// 0x400, walk (4 at 512) within 8192 world units (two cells) on both axes, otherwise
			// run (17 at 768).
			case 88:
				if (linkedUnit != null) {
					if (GameWorld.terrain[(worldY / 16 >> 8)
						* GameWorld.mapWidth + (this.worldX / 16 >> 8)] == 4
						&& (flags & 0x400) != 0) {
						actionArg = 512;
						actionCode = 104;
					} else {
						int dx2 = Math.abs(this.worldX - linkedUnit.worldX);
						int dy2 = Math.abs(worldY - linkedUnit.worldY);
						if (dx2 <= 8192 && dy2 <= 8192) {
							actionArg = 512;
							actionCode = 4;
						} else {
							actionArg = 768;
							actionCode = 17;
						}
					}
					if (pendingDir != -1) {
						setChannelAnim(0, actionCode + pendingDir);
						lastDir = pendingDir;
						pendingDir = -1;
					} else
						setChannelAnim(0, actionCode + facing);
				}
				break;
			case 89:
				readOperands(2);
				if (linkedUnit != null && linkedUnit.animState == opArgs[1])
					linkedUnit.pendingAnim = opArgs[0];
				break;
			// Op 90: each commander type walks to its own offset around the linked unit, so
			// several units gather without picking the same cell.
			case 90:
				if (linkedUnit != null) {
					int cx = linkedUnit.worldX / 16 >> 8;
					int cy = linkedUnit.worldY / 16 >> 8;
					int nx;
					int ny;
					if (unitType == 0) {
						nx = cx;
						ny = cy - 1;
					} else if (unitType == 1) {
						nx = cx;
						ny = cy + 1;
					} else if (unitType == 2) {
						nx = cx - 2;
						ny = cy;
					} else if (unitType == 3) {
						nx = cx + 2;
						ny = cy;
					} else if (unitType == 4) {
						nx = cx + 1;
						ny = cy - 1;
					} else if (unitType == 5) {
						nx = cx + 1;
						ny = cy + 1;
					} else if (unitType == 6) {
						nx = cx - 1;
						ny = cy + 1;
					} else if (unitType == 7) {
						nx = cx - 1;
						ny = cy - 1;
					} else {
						nx = cx - 2;
						ny = cy - 1;
					}
					needsRepath = false;
					moveTo(nx, ny, false);
				}
				break;
			case 91:
				if (GameWorld.controlledUnit == this && GameWorld.controlActive)
					GameWorld.endControl();
				break;
			case 92:
				GameWorld.playSound(1, 29, 1, 100, 0);
				break;
			case 93:
				GameWorld.playSound(1, 30, 1, 100, 0);
				break;
			case 94:
				GameWorld.playMusic(1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns 1 only if every condition whose bit is set in the 128-bit mask holds (bit i is bit i
	 * & 31 of opFlags[i >> 5], e.g. 37 is bit 5 of opFlags[1]); testing stops at the first
	 * failure. Bits are tested in ascending order and several conditions consume flags, claim
	 * blockedMask slots or fire events, which stay done when a later bit fails; a set bit without
	 * a case (such as 37, 40 or 41) always fails.
	 */
	private final int evalConditions() {
		for (int i = 0; i < 4; i++) {
			opFlags[i] = GameWorld.readInt(script, scriptPos);
			scriptPos += 4;
		}
		for (int i = 0; i < 128; i++) {
			int op = 0;

			// only the conditions whose bit is set are tested
			if ((opFlags[i >> 5] & 1 << (i & 0x1F)) != 0) {
				switch (i) {
				case 0:
					if (channelDone(0))
						op = 1;
					break;
				case 1:
					// Consuming conditions clear their flag, so each latch satisfies only one
					// test.
					if (reachedTarget) {
						reachedTarget = false;
						op = 1;
					}
					break;
				case 2:
					if (reachedAlt == true) {
						reachedAlt = false;
						op = 1;
					}
					break;
				case 3:
					if (needsRepath == true) {
						GameWorld.triggerEvent(15, 0);
						needsRepath = false;
						op = 1;
					}
					break;
				case 4:
					op = 1;
					break;
				case 5:
					if (threatLevel < 10)
						op = 1;
					break;
				case 6:
					if (threatLevel < 20)
						op = 1;
					break;
				case 7:
					if (threatLevel < 30)
						op = 1;
					break;
				case 8:
					if (threatLevel < 40)
						op = 1;
					break;
				case 9:
					if (threatLevel < 50)
						op = 1;
					break;
				case 10:
					if (threatLevel < 60)
						op = 1;
					break;
				case 11:
					if (threatLevel < 70)
						op = 1;
					break;
				case 12:
					if (threatLevel < 80)
						op = 1;
					break;
				case 13:
					if (threatLevel < 90)
						op = 1;
					break;
				case 14:
					if (oneShotSignal) {
						oneShotSignal = false;
						op = 1;
					}
					break;
				case 15:
					if (primaryFlag)
						op = 1;
					break;
				case 16:
					if (!primaryFlag)
						op = 1;
					break;
				// Stat bands for the stat chosen by op 11: above 7500, 2500..7500, below 2500.
				case 17:
					if (stats[threatIndex] > 7500)
						op = 1;
					break;
				case 18:
					if (stats[threatIndex] <= 7500
						&& stats[threatIndex] >= 2500)
						op = 1;
					break;
				case 19:
					if (stats[threatIndex] < 2500)
						op = 1;
					break;
				case 20:
					if (secondaryFlag)
						op = 1;
					break;
				case 21:
					if (!secondaryFlag)
						op = 1;
					break;
				case 22:
					if (tertiaryFlag)
						op = 1;
					break;
				case 23:
					if (!tertiaryFlag)
						op = 1;
					break;
				case 24:
					if (GameWorld.storyStep >= 4 && (abilityFlags & 7) != 0)
						op = 1;
					break;
				case 25:
					if ((GameWorld.units[12] != null)
						&& GameWorld.units[12].channels[0].currentAnim == 1)
						op = 1;
					break;
				case 26:
					if ((GameWorld.units[12] != null)
						&& GameWorld.units[12].channels[0].currentAnim != 1)
						op = 1;
					break;
				case 27:
					if (GameWorld.storyStep >= 4 && (abilityFlags & 0x38) != 0)
						op = 1;
					break;
				case 28:
					if ((GameWorld.units[13] != null)
						&& GameWorld.units[13].channels[0].currentAnim == 1)
						op = 1;
					break;
				case 29:
					if ((GameWorld.units[13] != null)
						&& GameWorld.units[13].channels[0].currentAnim != 1)
						op = 1;
					break;
				case 30:
					if ((GameWorld.storyStep >= 147)
						&& (GameWorld.units[24] != null)
						&& (GameWorld.channelsOverlap(
							GameWorld.units[24].channels[0],
							channels[0], true)))
						op = 1;
					break;
				case 31:
					if (pulseSignal) {
						pulseSignal = false;
						op = 1;
					}
					break;
				case 32:
					if (lastAttacker != null && lastAttacker.unitType == 2)
						op = 1;
					break;
				case 33:
					if (lastAttacker != null && lastAttacker.unitType == 0)
						op = 1;
					break;
				// Claims slot 0 when this unit is within five cells (the larger of the column and
				// row distance) of a visible, shown unit 10 and the slot is free or already its
				// own; before step 172 only type 3 qualifies and with distance forced to 0.
				case 34:
					if (GameWorld.storyStep > 166
						&& (GameWorld.storyStep > 171 || unitType == 3)
						&& (flags & 0x800) != 0
						&& GameWorld.units[10] != null) {
						int distance;
						if (GameWorld.storyStep <= 171 && unitType == 3)
							distance = 0;
						else {
							int dx = (worldX / 16 >> 8) - (GameWorld.units[10].worldX / 16 >> 8);
							dx = dx < 0 ? -dx : dx;
							int dy = (worldY / 16 >> 8) - (GameWorld.units[10].worldY / 16 >> 8);
							dy = dy < 0 ? -dy : dy;
							distance = dy <= dx ? dx : dy;
						}
						if (distance <= 5
							&& (GameWorld.units[10].flags & 1) == 0
							&& GameWorld.units[10].channels[0].currentAnim != -1
							&& (!isBlocked(0, -1) || isBlocked(0, 1 << unitType))) {
							markBlocked(0, unitType);
							op = 1;
						}
					}
					break;
				case 35:
					if (GameWorld.units[10].isMoving()
						|| (GameWorld.trackedUnit == GameWorld.units[10]
							&& GameWorld.units[11].isMoving()))
						op = 1;
					break;
				case 36: {
					Unit l;
					if ((l = GameWorld.units[15 + unitType]) != null
						&& (l.flags & 1) == 0
						&& l.channels[0] != null)
						op = 1;
					break;
				}
				case 38:
					if (GameWorld.activeDialog >= 0)
						op = 1;
					break;
				case 39:
					// True when every recruited commander is in state 177 inside the current area
					// and no cutscene runs; it then selects a unit and fires event 22.
					if (GameWorld.gameMode == 2) {
						boolean finished = true;
						for (int c = 0; c < 9; c++)
							if (GameWorld.commanders[c][0] != 0
								&& (GameWorld.units[c].animState != 177
									|| GameWorld.commanders[c][1] != GameWorld.area)) {
								lastHostileIdx = c;
								finished = false;
								break;
							}

						if (finished == true && GameWorld.cutsceneState == 0) {
							if (GameWorld.preferredUnit >= 0)
								GameWorld.selectUnit(GameWorld.preferredUnit);
							else
								GameWorld.selectUnit(lastHostileIdx);
							GameWorld.triggerEvent(22, 0);
							op = 1;
						}
					}
					break;
				case 42:
					if (counter == 0)
						op = 1;
					break;
				case 43:
					if (unitType == 0)
						op = 1;
					break;
				case 44:
					if (unitType == 3)
						op = 1;
					break;
				case 45:
					if (unitType == 1)
						op = 1;
					break;
				case 46:
					if (this.linkedUnit.channels[0].finished)
						op = 1;
					break;
				case 47: {
					Unit l = GameWorld.units[53];
					if (l != null && l.channels[0].currentAnim != 0)
						op = 1;
					break;
				}
				case 48:
					if (GameWorld.commanders[unitType][0] != 0)
						op = 1;
					break;
				case 49:
					if (Unit.victory)
						op = 1;
					break;
				case 50:
					if (Unit.victory) {
						Unit.victory = false;
						op = 1;
					}
					break;
				case 51: {
					if (GameWorld.storyStep >= 95 && GameWorld.storyStep <= 97)
						break;
					Unit l = GameWorld.units[32];
					if ((GameWorld.units[2] != null) && (l != null)
						&& (l.linkedUnit == GameWorld.units[2])
						&& (!isBlocked(2, -1))) {
						markBlocked(2, unitType);
						op = 1;
					}
					break;
				}
				case 52:
					if (GameWorld.units[2] != null
						&& GameWorld.units[2].animState == 139)
						op = 1;
					break;
				case 53:
					if (GameWorld.units[32] != null
						&& GameWorld.units[32].linkedUnit == null)
						op = 1;
					break;
				case 54:
					if (triggerStep == GameWorld.storyStep)
						op = 1;
					break;
				case 55:
					if (GameWorld.commanders[unitType][1] != GameWorld.area)
						op = 1;
					break;
				case 56: {
					Unit l = GameWorld.units[3];
					if (GameWorld.distance(l.worldX - worldX, l.worldY - worldY) <= 12288)
						op = 1;
					break;
				}
				case 57:
					if (!GameWorld.isPaused())
						op = 1;
					break;
				case 58:
					if (unitType == 1
						&& GameWorld.area == 3
						&& GameWorld.recruitSlots[1] == 0
						&& (GameWorld.units[53].flags & 1) == 0
						&& GameWorld.units[53].channels[0].currentAnim == 0
						&& (GameWorld.units[0].flags & 1) == 0)
						op = 1;
					break;
				case 59:
					if (GameWorld.area == 0
						&& (GameWorld.cutsceneState == 2 || GameWorld.cutsceneState == 3)
						&& GameWorld.interactionTarget != null
						&& GameWorld.interactionTarget.unitType == 10)
						op = 1;
					break;
				case 60:
					if (GameWorld.area == 0
						&& unitType == 3
						&& GameWorld.storyStep >= 164
						&& GameWorld.storyStep <= 168)
						op = 1;
					break;
				case 61:
					if (GameWorld.area == 0
						&& ((this.linkedUnit.worldX / 16 >> 8) != cellX
						|| (this.linkedUnit.worldY / 16 >> 8) != cellY))
						op = 1;
					break;
				case 62:
					if (GameWorld.area == 0) {
						Unit t = GameWorld.units[10];
						if (GameWorld.cutsceneState == 0
							&& GameWorld.tileAtWorld(t.worldX, t.worldY) == 2
							&& (flags & 0x100) == 0)
							op = 1;
					}
					break;
				case 63:
					if (unitType == 4)
						op = 1;
					break;
				// Fails if any recruited commander here is in state 76, 77 or 80.
				case 64:
					op = 1;
					for (int si = 0; si < 9; si++) {
						if (GameWorld.commanders[si][0] != 0
							&& GameWorld.commanders[si][1] == GameWorld.area
							&& GameWorld.units[si].animState != 78
							&& GameWorld.units[si].animState != 75
							&& (GameWorld.units[si].animState == 76
								|| GameWorld.units[si].animState == 77
								|| GameWorld.units[si].animState == 80)) {
							op = 0;
							break;
						}
					}
					break;
				// Fails if any recruited commander here is in state 78 or 75.
				case 65:
					op = 1;
					for (int si = 0; si < 9; si++) {
						if (GameWorld.commanders[si][0] != 0
							&& GameWorld.commanders[si][1] == GameWorld.area
							&& GameWorld.units[si].animState != 79
							&& GameWorld.units[si].animState != 74
							&& (GameWorld.units[si].animState == 78
								|| GameWorld.units[si].animState == 75)) {
							op = 0;
							break;
						}
					}
					break;
				case 66:
					if ((abilityFlags & 1) != 0)
						op = 1;
					break;
				case 67:
					if ((abilityFlags & 2) != 0)
						op = 1;
					break;
				case 68:
					if ((abilityFlags & 4) != 0)
						op = 1;
					break;
				case 69:
					if ((abilityFlags & 8) != 0)
						op = 1;
					break;
				case 70:
					if ((abilityFlags & 0x10) != 0)
						op = 1;
					break;
				case 71:
					if ((abilityFlags & 0x20) != 0)
						op = 1;
					break;
				// Half the time, in area 3 after step 194 with unit 34 shown, claims slot 4 if
				// nobody holds it.
				case 72:
					if (GameWorld.random(0, 2) != 0
						&& GameWorld.area == 3
						&& GameWorld.units[34].channels[0].currentAnim != -1
						&& GameWorld.storyStep > 194 && !isBlocked(4, -1)) {
						markBlocked(4, unitType);
						op = 1;
					}
					break;
				case 73:
					if (isAtTarget() == true)
						op = 1;
					break;
				case 74:
					if (GameWorld.area == 3)
						op = 1;
					break;
				case 75:
					if (GameWorld.area != 3)
						op = 1;
					break;
				case 76:
					if (GameWorld.storyStep >= 35
						&& GameWorld.terrain[(worldY / 16 >> 8)
							* GameWorld.mapWidth + (worldX / 16 >> 8)] == 0
						&& ((abilityFlags & 0x40) != 0 || stats[0] < 2000 && cooldowns[1] < 0))
						op = 1;
					break;
				case 77: {
					Unit l = GameWorld.units[53];
					if (l != null && l.channels[0].currentAnim == -1)
						op = 1;
					break;
				}
				case 78:
					if (GameWorld.storyStep > 58) {
						Unit l = GameWorld.units[53];
						if (unitType == 1
							&& l != null && l.channels[0].currentAnim == 0
							&& (abilityFlags & 7) != 0)
							op = 1;
					}
					break;
				case 79:
					if (this.linkedUnit != null && GameWorld.distance(
						this.linkedUnit.worldX - this.worldX,
						this.linkedUnit.worldY - this.worldY) <= 12288)
						op = 1;
					break;
				case 80: {
					Unit l;
					if ((l = GameWorld.units[39]) != null) {
						int dx2 = (worldX / 16 >> 8) - (l.worldX / 16 >> 8);
						dx2 = dx2 < 0 ? -dx2 : dx2;
						int dy2 = (worldY / 16 >> 8) - (l.worldY / 16 >> 8);
						dy2 = dy2 < 0 ? -dy2 : dy2;
						int distance = dy2 <= dx2 ? dx2 : dy2;
						if (l.animState == 2 && distance <= 5
							&& (!isBlocked(6, -1) || isBlocked(6, 1 << unitType))) {
							markBlocked(6, unitType);
							op = 1;
						}
					}
					break;
				}
				case 81:
					if (!GameWorld.isPaused() && (GameWorld.questFlags & 2) != 0
						&& GameWorld.units[41] != null
						&& !isBlocked(7, -1)) {
						markBlocked(7, unitType);
						op = 1;
					}
					break;
				case 82:
					if (stats[0] > 5000 && GameWorld.random(0, 2) == 0)
						op = 1;
					break;
				case 83: {
					Unit yuyo = GameWorld.units[25];
					if (((GameWorld.questFlags & 4) != 0) && (yuyo != null)) {
						int dx2 = (worldX / 16 >> 8) - (yuyo.worldX / 16 >> 8);
						dx2 = dx2 < 0 ? -dx2 : dx2;
						int dy2 = (worldY / 16 >> 8) - (yuyo.worldY / 16 >> 8);
						dy2 = dy2 < 0 ? -dy2 : dy2;
						int distance = dy2 <= dx2 ? dx2 : dy2;
						if (distance <= 5 && yuyo.isMoving()
							&& (!isBlocked(8, -1) || isOnlyBlocker(8, unitType))) {
							markBlocked(8, unitType);
							op = 1;
						}
					}
					break;
				}
				case 84: {
					Unit yuyo = GameWorld.units[25];
					if (((GameWorld.questFlags & 4) != 0) && (yuyo != null) && yuyo.isMoving())
						op = 1;
					break;
				}
				case 85: {
					Unit sentinel = GameWorld.units[25];
					if ((GameWorld.cutsceneState == 2 || GameWorld.cutsceneState == 3)
						&& GameWorld.interactionTarget != null
						&& GameWorld.interactionTarget.unitType == 25
						|| sentinel.animState == 2)
						op = 1;
					break;
				}
				case 86:
					if (unitType == 2 && isInZone(202) && GameWorld.random(0, 10) < 2)
						op = 1;
					break;
				case 87:
					if (isInZone(200 + unitType))
						op = 1;
					break;
				case 88: {
					Unit mover = GameWorld.units[32];
					if ((mover != null) && (mover.isMoving()))
						op = 1;
					break;
				}
				case 89:
					if (GameWorld.area == 2
						&& GameWorld.cutsceneState == 8
						&& cooldowns[2] == -1
						&& GameWorld.units[11].channels[2].currentAnim == 1) {
						int unitX = worldX / 16 >> 8;
						int unitY = worldY / 16 >> 8;
						int otherX = GameWorld.units[11].worldX / 16 >> 8;
						int otherY = GameWorld.units[11].worldY / 16 >> 8;

						if (unitX == otherX && unitY == otherY + 2) {
							GameWorld.eventCounter++;
							GameWorld.triggerEvent(48, 0);
							op = 1;
						}
					}
					break;
				case 90:
					if (waitTicks <= 0) {
						velX = 0;
						velY = 0;
						worldX = targetX;
						worldY = targetY;
						op = 1;
					}
					break;
				case 91:
					if (GameWorld.gameMode == 2)
						op = 1;
					break;
				case 92:
					if (unitType == 1
						&& GameWorld.area == 3
						&& GameWorld.units[53].channels[0].currentAnim == 0
						&& GameWorld.recruitSlots[1] != 1) {
						int ehx = GameWorld.units[53].worldX / 16 >> 8;
						int ehy = GameWorld.units[53].worldY / 16 >> 8;
						int dx2 = Math.abs((worldX / 16 >> 8) - ehx);
						int dy2 = Math.abs((worldY / 16 >> 8) - ehy);
						if (dx2 <= 1 && dy2 <= 1)
							op = 1;
					}
					break;
				// Scans item slots for id 80; the first one not playing animation 1 ends the scan,
				// otherwise it passes when the unit is within one column or within one row of it.
				case 93:
					if (GameWorld.area == 3 && !GameWorld.isPaused()) {
						int unitX = worldX / 16 >> 8;
						int unitY = worldY / 16 >> 8;
						for (int s = 0; s < 30; s++) {
							if (GameWorld.itemIds[s] == 80) {
								if (GameWorld.itemChannels[s].currentAnim != 1)
									break;
								if (Math.abs(unitX - (GameWorld.itemX[s] / 16 >> 8)) <= 1
									|| Math.abs(unitY - (GameWorld.itemY[s] / 16 >> 8)) <= 1) {
									op = 1;
									break;
								}
							}
						}
					}
					break;
				case 94:
					if (!GameWorld.dialogOpen && !GameWorld.inputLocked)
						op = 1;
					break;
				case 95:
					if (GameWorld.checkUnitState(GameWorld.units[15 + unitType], 0))
						op = 1;
					break;
				case 96:
					for (int au = 0; au < 9; au++)
						if (au != unitType && GameWorld.commanders[au][0] != 0
							&& isInZone(200 + au)) {
							op = 1;
							break;
						}
					break;
				case 97:
					if (this.linkedUnit != null
						&& this.linkedUnit.unitType < 9
						&& relationBetween(unitType, this.linkedUnit.unitType) >= 42)
						op = 1;
					break;
				case 98:
					if (GameWorld.canStartInteraction(true))
						op = 1;
					break;
				// Conditions 99 and 100 pair unit 12 with stat 2 and unit 13 with stat 1: the unit
				// must be shown with animation 1, within three cells on both axes, and the stat
				// below 5000.
				case 99:
				case 100: {
					int unitX = worldX / 16 >> 8;
					int unitY = worldY / 16 >> 8;
					Unit crystal = GameWorld.units[i == 99 ? 12 : 13];
					int stat = i == 99 ? 2 : 1;
					if (crystal != null
						&& crystal.channels[0].currentAnim == 1
						&& (unitX - (crystal.worldX / 16 >> 8) < 0
							? -(unitX - (crystal.worldX / 16 >> 8)) : unitX - (crystal.worldX / 16 >> 8)) <= 3
						&& (unitY - (crystal.worldY / 16 >> 8) < 0
							? -(unitY - (crystal.worldY / 16 >> 8)) : unitY - (crystal.worldY / 16 >> 8)) <= 3
						&& GameWorld.storyStep >= 4 && stats[stat] < 5000)
						op = 1;
					break;
				}
				case 101:
					if (!anyUnitActive() || isCellUnoccupied())
						op = 1;
					break;
				case 102:
					if (unitType == 0
						&& GameWorld.storyStep >= 112
						&& GameWorld.storyStep <= 116
						&& GameWorld.commanders[0][1] == 1)
						op = 1;
					break;
				case 103:
					if (GameWorld.tileAtWorld(worldX, worldY) != 0)
						op = 1;
					break;
				case 104:
					if (GameWorld.tileAtWorld(worldX, worldY) == 0)
						op = 1;
					break;
				case 105:
					if (GameWorld.trackedUnit == GameWorld.units[17])
						op = 1;
					break;
				case 106:
					if ((flags & 0x4000) != 0)
						op = 1;
					break;
				case 107:
					if ((flags & 0x8000) != 0)
						op = 1;
					break;
				case 108:
					if (GameWorld.area == 3 && (flags & 0x1000) != 0)
						op = 1;
					break;
				case 109:
					if (stats[0] >= 6500)
						op = 1;
					break;
				case 110: {
					Unit carrier = GameWorld.units[32];
					if (unitType == 2 && carrier != null && carrier.linkedUnit == this)
						op = 1;
					break;
				}
				case 111:
					if (this.linkedUnit != null
						&& this.linkedUnit.unitType < 9
						&& relationBetween(unitType, this.linkedUnit.unitType) < -43)
						op = 1;
					break;
				// Type 2 standing on unit 32's cell becomes its carried unit, raises unit 32's
				// channel 0 to level 7 and fires event 34.
				case 112:
					if (unitType == 2
						&& GameWorld.units[32] != null
						&& worldX / 16 >> 8 == GameWorld.units[32].worldX / 16 >> 8
						&& worldY / 16 >> 8 == GameWorld.units[32].worldY / 16 >> 8) {
						GameWorld.units[32].setChannelPriority(0, 7);
						GameWorld.units[32].linkedUnit = this;
						GameWorld.triggerEvent(34, 0);
						op = 1;
					}
					break;
				case 113:
					if (GameWorld.cutsceneState == 20
						&& GameWorld.trackedUnit != null
						&& GameWorld.trackedUnit.unitType == 12)
						op = 1;
					break;
				case 114:
					if (GameWorld.cutsceneState == 20
						&& GameWorld.trackedUnit != null
						&& GameWorld.trackedUnit.unitType == 13)
						op = 1;
					break;
				case 115:
					if (GameWorld.area == 3 && GameWorld.subArea == 2)
						op = 1;
					break;
				case 116:
					if (GameWorld.cutsceneState == 20
						&& GameWorld.trackedUnit != null
						&& GameWorld.trackedUnit.unitType == 41)
						op = 1;
					break;
				case 117: {
					Unit near;
					if ((near = GameWorld.units[32]) != null) {
						int nearX = (worldX - near.worldX) / 16 >> 8;
						int nearY = (worldY - near.worldY) / 16 >> 8;
						if (nearX < 0)
							nearX = -nearX;
						if (nearY < 0)
							nearY = -nearY;
						if (nearX <= 1 && nearY <= 1)
							op = 1;
					}
					break;
				}
				case 118:
					if (GameWorld.cutsceneState == 20
						&& GameWorld.trackedUnit != null
						&& GameWorld.trackedUnit.unitType == 33)
						op = 1;
					break;
				case 119: {
					Unit near;
					if ((near = GameWorld.units[10]) != null) {
						int nearX = (worldX / 16 >> 8) - (near.worldX / 16 >> 8);
						if (nearX < 0)
							nearX = -nearX;
						int nearY = (worldY / 16 >> 8) - (near.worldY / 16 >> 8);
						if (nearY < 0)
							nearY = -nearY;
						if (nearX > 1 || nearY > 1)
							op = 1;
					}
					break;
				}
				case 120:
					if (needsRepath && isAdjacentTo(12) == false)
						op = 1;
					break;
				case 121:
					if (needsRepath && isAdjacentTo(13) == false)
						op = 1;
					break;
				default:
					break;
				}
				if (op == 0)
					return op;
			}
		}
		return 1;
	}

	/**
	 * True while any of units 0..8 is not in state 111.
	 */
	private static boolean anyUnitActive() {
		for (int i = 0; i < 9; i++)
			if (GameWorld.units[i].animState != 111)
				return true;

		return false;
	}

	/**
	 * True unless another listed commander (recruited, or types 6 to 8 with party bits 12 to 14)
	 * that is not in state 111 and not hidden stands on this unit's cell.
	 */
	private boolean isCellUnoccupied() {
		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;

		for (int i = 0; i < 9; i++) {
			if (i != unitType
				&& (GameWorld.commanders[i][0] != 0
					|| i >= 6 && (GameWorld.partyFlags & 1 << 12 + (i - 6)) != 0)
				&& GameWorld.units[i].animState != 111
				&& !GameWorld.units[i].isLocked()
				&& GameWorld.units[i].isAtCell(mapX, mapY))
				return false;
		}

		return true;
	}

	/**
	 * Location 118 (entries 54 and 55) as a cell; true only in area 3 with unit 34 shown and this
	 * unit on that cell.
	 */
	final boolean isAtTarget() {
		int target_x = Unit.unitTable[54] / 16;
		int target_y = Unit.unitTable[55] / 16;
		if (GameWorld.area == 3
			&& GameWorld.units[34] != null
			&& GameWorld.units[34].channels[0].currentAnim != -1
			&& (worldX / 16 >> 8) == target_x
			&& (worldY / 16 >> 8) == target_y) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same neighbour list as op 77, so it is true exactly on the cells that op can send a
	 * unit to.
	 */
	private boolean isAdjacentTo(int index) {
		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;
		Unit cmd;
		int cmd_x = (cmd = GameWorld.units[index]).worldX / 16 >> 8;
		int cmd_y = cmd.worldY / 16 >> 8;
		byte[] dirs;

		if (GameWorld.animResources[29] == null)
			dirs = Unit.smallDirs;
		else
			dirs = Unit.largeDirs;
		for (int i = 0; i < dirs.length; i = i + 3) {
			if (mapX == cmd_x + dirs[i + 0]
				&& mapY == cmd_y + dirs[i + 1])
				return true;
		}
		return false;
	}

	/**
	 * Runs the current state's entry block if it has not run yet, then its exit block, then enters
	 * the new state with a cleared mask and phase 0; its entry block runs on the next runScript.
	 * Choosing state 163 for type 2 also resets unit 17's channel 0.
	 */
	final void setAnim(int anim_) {
		if (this.unitType == 2 && anim_ == 163)
			GameWorld.units[17].setChannelAnim(0, 0);

		if (animState != -1 && phase == 0
			&& Unit.animTable[animState][1] != 0) {
			stepScript();
		}

		if (animState != -1 && Unit.animTable[animState][3] != 0) {
			phase = 2;
			stepScript();
		}

		animState = anim_;

		// A partner chosen before the switch becomes the linked unit of the new state.
		if (pendingUnit != null) {
			linkedUnit = pendingUnit;
			pendingUnit = null;
		}

		for (int i = 0; i < 4; i++)
			opFlags[i] = 0;
		phase = 0;
	}

	/**
	 * Location numbers start at 100; the pixel coordinates are divided by 16 to get the goal cell.
	 */
	final void moveToLocation(int location) {
		int offset = (location - 100) * 3;
		int _cellX = unitTable[offset + 0] / 16;
		int _cellY = unitTable[offset + 1] / 16;

		needsRepath = false;
		moveTo(_cellX, _cellY, false);
	}

	/**
	 * Each operand takes two bytes, so a two-operand opcode advances scriptPos by four.
	 */
	private final void readOperands(int n) {
		for (int i = 0; i < n; i++) {
			opArgs[i] = GameWorld.readShort(script, scriptPos);
			scriptPos += 2;
		}
	}

	/**
	 * Walks the path before thinking so arrival flags set this tick are seen by the script in the
	 * same tick. Scripts and AI run when the game is not paused, or while paused if
	 * skipsSpeed(speed) is false.
	 */
	final void tick() {
		if (GameWorld.frozen)
			return;

		if (pathBlocked == false)
			stepAlongPath();

		if ((!GameWorld.isPaused() || !GameWorld.skipsSpeed(speed)) && active) {
			tryAiPlan();
			runScript();
		}
	}

	/**
	 * Direction 0..3 whose orthogonal neighbour is the target cell, -1 for any other cell.
	 */
	private static int dirIndexOf(int mapX, int mapY, int toX, int toY) {
		int x, y, dir;
		for (dir = 0; dir < 4; dir++) {
			x = mapX + Unit.dirDeltas[(dir << 1) + 0];
			y = mapY + Unit.dirDeltas[(dir << 1) + 1];
			if (toX == x && toY == y)
				return dir;
		}
		return -1;
	}

	final boolean moveToUnit(Unit unit, boolean exact) {
		return moveTo(unit.worldX / 16 >> 8, unit.worldY / 16 >> 8, exact);
	}

	/**
	 * Draws cells until one is passable for this unit and, when minDistance is positive, at least
	 * minDistance away on one axis; e.g. from (10, 10) with 3, (12, 20) passes. The range must
	 * contain such a cell for the loop to end.
	 */
	private void findRandomCell(int minX, int minY, int rangeX, int rangeY,
		int minDistance) {
		int cellX_ = worldX / 16 >> 8;
		int cellY_ = worldY / 16 >> 8;
		byte type;
		do {
			int rx = GameWorld.random(0, rangeX);
			int ry = GameWorld.random(0, rangeY);
			nextX = minX + rx;
			nextY = minY + ry;
			// tiles this unit cannot enter count as blocked
			if ((type = GameWorld.terrain[nextY * GameWorld.mapWidth + nextX]) == 2
				&& (flags & 0x300) == 0)
				type = 1;
			else if (type == 4 && (flags & 0x400) == 0)
				type = 1;
			else if (type == 3 && (flags & 0x200) == 0)
				type = 1;
		} while (type == 1 || type == 6
			|| minDistance > 0 && Math.abs(nextX - cellX_) < minDistance
				&& Math.abs(nextY - cellY_) < minDistance);
	}

	/**
	 * Zone rectangle converted from pixels to cells before sampling.
	 */
	private void moveToZone(int zone, int minDistance) {
		int base = (zone - 200) * 5;
		findRandomCell(zoneTable[base + 0] / 16, zoneTable[base + 1] / 16,
			zoneTable[base + 2] / 16, zoneTable[base + 3] / 16, minDistance);
	}

	/**
	 * Picks any passable cell of the zone and starts walking there.
	 */
	private void moveToZoneAndStop(int zone) {
		moveToZone(zone, 0);
		moveTo(nextX, nextY, false);
	}

	/**
	 * Returns false for an off-map or impassable goal (the latter also reports needsRepath), true
	 * otherwise even when no route exists. Terrain 2 needs flag 0x100 or 0x200, type 3 needs
	 * 0x200, type 4 needs 0x400; types 1 and 6 always refuse.
	 */
	final boolean moveTo(int toX, int toY, boolean exact) {
		pathBlocked = false;
		velX = 0;
		velY = 0;
		lastDir = -1;
		if (toX < 0 || toX >= GameWorld.mapWidth
			|| toY < 0 || toY >= GameWorld.mapHeight)
			return false;

		if (GameWorld.terrain != null) {
			byte type;
			if ((type = GameWorld.terrain[toY * GameWorld.mapWidth + toX]) == 2
				&& (flags & 0x300) == 0)
				type = 1;
			else if (type == 4 && (flags & 0x400) == 0)
				type = 1;
			else if (type == 3 && (flags & 0x200) == 0)
				type = 1;

			if (type == 1 || type == 6) {
				needsRepath = true;
				pathBlocked = true;
				return false;
			}
		}

		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;
		int dir = dirIndexOf(mapX, mapY, toX, toY);
		targetCol = toX;
		targetRow = toY;

		// Already on the goal (normal move) or next to it (exact move): snap to the cell centre,
		// face the goal if adjacent, and count as arrived without a path search.
		if ((mapX == toX && mapY == toY && exact == false) ||
			(dir != -1 && exact == true)) {

			worldX = (mapX * 16 << 8) + 2048;
			worldY = (mapY * 16 << 8) + 2048;
			velX = 0;
			velY = 0;
			lastDir = -1;
			if (dir >= 0) {
				facing = dir;
				lastDir = dir;
			}
			needsRepath = true;
			pathBlocked = true;
			return true;
		}

		computePath(mapX, mapY, exact);

		// A first step that is not next to the current cell, or no route at all, ends the move at
		// once.
		lastDir = pathIndexOf(mapX, mapY);
		if (lastDir == -1) {
			pathBlocked = true;
			needsRepath = true;
		}
		return true;
	}

	/**
	 * searchPath returns the exact flag, so pathStart is 1 for exact moves and 0 otherwise. The
	 * decrement drops the start cell from the route: [goal, A, start] leaves pathIndex on A.
	 */
	private void computePath(int mapX, int mapY, boolean exact) {
		final boolean ok = searchPath(mapX, mapY, targetCol, targetRow, exact);
		pathIndex--;
		if (ok) {
			pathStart = 1;
		} else
			pathStart = 0;
	}

	/**
	 * Direction from the given cell to path[pathIndex]: facing when it is that cell, 0..3 for an
	 * orthogonal neighbour, -1 otherwise or when there is no route.
	 */
	final int pathIndexOf(int mapX, int mapY) {
		if (pathIndex < 0 || pathIndex >= path.length)
			return -1;

		short pv = path[pathIndex];
		int px = pv % GameWorld.mapWidth;
		int py = pv / GameWorld.mapWidth;
		if (mapX == px && mapY == py)
			return facing;

		for (int dir = 0; dir < 8; dir = dir + 2) {
			int x = mapX + Unit.dirDeltas[dir + 0];
			int y = mapY + Unit.dirDeltas[dir + 1];
			if (x == px && y == py)
				return dir >> 1;
		}

		return -1;
	}

	/**
	 * Each update, once the unit is inside path[pathIndex] and past its centre, advances to the
	 * next cell; it keeps going straight while the direction does not change, and otherwise snaps
	 * to the centre, stops and leaves the turn in lastDir for queueAction.
	 */
	private boolean stepAlongPath() {
		if (isMoving() == false)
			return false;

		if (pathIndex < 0) {
			needsRepath = true;
			pathBlocked = true;
			return false;
		}

		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;
		short pv = path[pathIndex];
		int px = pv % GameWorld.mapWidth;
		int py = pv / GameWorld.mapWidth;

		if (mapX != px || mapY != py)
			return false;

		int sub0 = worldX + velX >> 8;
		int sub1 = worldY + velY >> 8;
		int nextCellX = sub0 / 16;
		int nextCellY = sub1 / 16;
		int offX = sub0 % 16;
		int offY = sub1 % 16;

		// Units with flag 0x200 switch to running at 768 when the cell ahead is held by another
		// unit or is terrain 3, 6 or reserved.
		if ((flags & 0x200) != 0) {
			int pos = nextCellY * GameWorld.mapWidth + nextCellX;
			byte val = GameWorld.terrain[pos];
			if (val != 3 && val != 6 && !GameWorld.isCellReserved(pos)) {
				byte occupant;
				if ((occupant = GameWorld.occupancy[pos]) != -1 && occupant != unitType) {
					actionCode = 17;
					actionArg = 768;
				}
			} else {
				actionCode = 17;
				actionArg = 768;
			}
		}

		// wait until the unit has passed the centre of the next cell
		int dir;
		// Example: facing right with offX 5 is still short of the centre (8), so nothing changes
		// this update.
		if ((dir = facing) == 2 && offX > 8 ||
			dir == 3 && offX < 8 || dir == 0 && offY > 8 ||
			dir == 1 && offY < 8) {
			return false;
		}

		boolean reachedEnd = false;
		if (pathIndex > pathStart)
			pathIndex--;
		else {
			// Final cell: a unit with flag 0x200 backs off if another unit holds it; otherwise it
			// snaps to the centre and the move ends.
			if ((flags & 0x200) != 0) {
				int pos = nextCellY * GameWorld.mapWidth + nextCellX;
				byte val = GameWorld.occupancy[pos];
				if (val != -1 && val != unitType) {
					this.worldX -= velX;
					worldY -= velY;
					actionCode = 17;
					actionArg = 768;
					return false;
				}
			}
			this.worldX = (nextCellX * 16 << 8) + 2048;
			worldY = (nextCellY * 16 << 8) + 2048;
			velX = 0;
			velY = 0;
			targetCol = mapX;
			targetRow = mapY;
			pathBlocked = true;
			needsRepath = true;
			// For exact moves one more step turns lastDir towards the goal cell the unit stopped
			// next to.
			if (pathStart == 0)
				return false;

			reachedEnd = true;
			pathIndex--;
			if (pathIndex == -1)
				return false;
		}

		int dir1 = pathIndexOf(mapX, mapY);
		if (reachedEnd == false && dir1 == dir)
			return false;

		lastDir = dir1;
		this.worldX = (nextCellX * 16 << 8) + 2048;
		worldY = (nextCellY * 16 << 8) + 2048;
		velX = 0;
		velY = 0;

		if (lastDir >= 0)
			return true;
		return false;
	}

	/**
	 * Relations are symmetric and stored only where the first index is smaller.
	 */
	static final byte relationBetween(int a, int b) {
		if (a < b)
			return Unit.relations[a][b];
		else
			return Unit.relations[b][a];
	}

	static final void setRelation(int a, int b, byte val) {
		if (a < b)
			relations[a][b] = val;
		else
			relations[b][a] = val;
	}

	/**
	 * Saturates instead of wrapping: 100 plus 77 becomes 127.
	 */
	static final void adjustRelation(int a, int b, byte delta) {
		int val = relationBetween(a, b) + delta;
		if (val > 127)
			val = 127;

		if (val < -128)
			val = -128;
		setRelation(a, b, (byte) val);
	}

	/**
	 * True for states 18..37 once repathTimer has run out; only then does the social AI act.
	 */
	private boolean shouldIdle() {
		if (repathTimer < 0 && animState >= 18 && animState <= 37)
			return true;
		else
			return false;
	}

	final boolean isBusy() {
		if ((animState >= 66 && animState <= 73)
			|| animState == 46 || animState == 48)
			return true;
		else
			return false;
	}

	/**
	 * Social AI for commanders: returns true once it has handled a nearby commander, even if no
	 * branch fired. Relation above 42 counts as friendly, below -43 as hostile, in between as
	 * neutral.
	 */
	private final boolean tryAiPlan() {
		if (Unit.autoAi == false)
			return false;

		if (!shouldIdle())
			return false;

		int unitCellX = worldX / 16 >> 8;
		int unitCellY = worldY / 16 >> 8;

		// Random visiting order so no commander is always chosen first.
		shuffleBytes(neighborOrder, 9);

		// In area 3 after step 58, 10% of idle passes, while item 80 plays animation 1, pair with
		// the first friendly idle commander, or call for help when none qualifies.
		if (GameWorld.area == 3 && GameWorld.random(0, 100) < 10
			&& !GameWorld.isPaused() && GameWorld.storyStep >= 58 && isActiveUnit() == true) {
			int slot = GameWorld.findItemSlot(80);

			if (GameWorld.itemChannels[slot].currentAnim == 1) {
				int n;
				for (n = 0; n < 9; n++) {
					byte j = neighborOrder[n];
					Unit nearUnit = GameWorld.units[j];
					if (j != unitType && nearUnit.isActiveUnit()
						&& nearUnit.shouldIdle()
						&& relationBetween(unitType, j) > 42) {
						GameWorld.eventParams[3] = (byte) unitType;
						GameWorld.eventParams[2] = (byte) j;
						GameWorld.playEvent(3);
						setChannelAnim(1, 12);
						idleTimer = 32;
						repathTimer = 60;
						nearUnit.setChannelAnim(1, 12);
						nearUnit.idleTimer = 32;
						nearUnit.repathTimer = 60;
						return true;
					}
				}

				if (n == 9) {
					callHelp();
					return true;
				}
			}
		}

		// Only the first recruited, shown commander in the same area within five cells (larger of
		// the axis distances, e.g. 3 and 4 gives 4) is considered.
		for (int i2 = 0; i2 < 9; i2++) {
			byte j;
			Unit nearUnit;
			if ((j = neighborOrder[i2]) == unitType || GameWorld.commanders[j][0] == 0)
				continue;

			if (((nearUnit = GameWorld.units[j]).flags & 0x1) != 0)
				continue;

			if (GameWorld.commanders[j][1] != GameWorld.area)
				continue;

			int nearX = nearUnit.worldX / 16 >> 8;
			int nearY = nearUnit.worldY / 16 >> 8;
			int nearDist;

			int dx = unitCellX - nearX;
			if (dx < 0)
				dx = -dx;

			int dy = unitCellY - nearY;
			if (dy < 0)
				dy = -dy;

			if (dx > dy)
				nearDist = dx;
			else
				nearDist = dy;

			if (nearDist <= 5) {
				byte relation = relationBetween(unitType, j);

				boolean nearUnitBusy = nearUnit.shouldIdle() == false;

				// Hostile neighbour: inside this unit's own zone it shows displeasure and loses
				// morale; elsewhere the choice depends on type, distance and aggression.
				if (relation < -43) {
					if (isInZone(200 + unitType) &&
						nearUnit.isInZone(200 + unitType)) {
						if (GameWorld.random(0, 10) == 0)
							adjustRelation(unitType, j, (byte) -51);
						setChannelAnim(1, 0);
						adjustStat(0, -1000);
						idleTimer = 32;
						repathTimer = 60;
					} else {
						if (nearUnit.isInZone(200 + nearUnit.unitType))
							continue;

						// Type 4 enters state 192 by direct assignment, so no exit block runs.
						if (unitType == 4) {
							animState = 192;
							setChannelAnim(1, 0);
							adjustStat(0, -1000);
							idleTimer = 32;
							repathTimer = 60;
						} else if (unitType == 8) {
							idleTimer = 32;
							repathTimer = 60;
						} else if (nearDist <= 2
							&& (j == 8 || j == 4
								|| nearUnitBusy == true
								|| aggression[unitType] < aggression[nearUnit.unitType]
								|| GameWorld.random(0, 2) == 0)) {
							idleTimer = 32;
						} else if (nearDist <= 3 && nearUnitBusy == false
							&& aggression[unitType] > aggression[nearUnit.unitType]
							&& GameWorld.canStartInteraction(false) && aiCooldownMs < 0L
							&& banditCount < 2) {
							nearUnit.pendingUnit = this;
							nearUnit.setAnim(67);
							pendingUnit = nearUnit;
							setChannelAnim(1, 10);
							nearUnit.setChannelAnim(1, 0);
							nearUnit.adjustStat(0, -3000);
							adjustRelation(unitType, nearUnit.unitType, (byte) -51);
							repathTimer = 60;
							if (GameWorld.storyStep > 115
								&& GameWorld.cutsceneState == 0) {
								GameWorld.showChat(unitType, j, 32);
							} else {
								GameWorld.playSound(1, 6, 1, 100, 0);
							}
							aiCooldownMs = 45000L;
							banditCount++;
						}
					}

				} else if (relation < 42) {
					if (isInZone(200 + unitType)
						&& nearUnit.isInZone(200 + unitType)
						&& GameWorld.random(0, 100) < 10)
						adjustRelation(unitType, j, (byte) -26);

					repathTimer = 60;
				} else if (nearUnit.animState == 14
					&& (flags & 0x100) != 0 && (!isBlocked(1, -1))) {
					setAnim(13);
					markBlocked(1, unitType);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (isOnlyBlocker(0, j) &&
					(flags & 0x800) != 0 && nearUnit.animState != 14) {
					markBlocked(0, unitType);
					setAnim(5);
					setChannelAnim(1, 12);
					nearUnit.setChannelAnim(1, 11);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (isOnlyBlocker(8, j)) {
					markBlocked(8, unitType);
					setAnim(129);
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (GameWorld.storyStep >= 97 && nearUnit.unitType == 2
					&& GameWorld.units[32] != null && GameWorld.units[32].linkedUnit == nearUnit) {
					markBlocked(2, unitType);
					setAnim(136);
					setChannelAnim(1, 12);
					nearUnit.setChannelAnim(1, 11);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if ((flags & 0x1000) != 0
					&& nearUnit.unitType == 1
					&& nearUnit.animState == 149
					&& (!isBlocked(5, -1))) {
					markBlocked(5, unitType);
					GameWorld.eventParams[0] = (byte) unitType;
					nearUnit.setAnim(58);
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (isOnlyBlocker(2, j)) {
					markBlocked(2, unitType);
					setAnim(136);
					setChannelAnim(1, 12);
					nearUnit.setChannelAnim(1, 11);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (GameWorld.units[39] != null && isOnlyBlocker(6, j)) {
					markBlocked(6, unitType);
					setAnim(158);
					repathTimer = 60;
				} else if (GameWorld.area == 3
					&& GameWorld.units[34] != null &&
					GameWorld.units[34].channels[0].currentAnim != -1
					&& isOnlyBlocker(4, j)) {
					markBlocked(4, unitType);
					setAnim(183);
					setChannelAnim(1, 11);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 51);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (unitType == 0
					&& nearUnit.animState == 70
					&& (relationBetween(nearUnit.unitType, nearUnit.linkedUnit.unitType) < -43)) {
					pendingUnit = nearUnit.linkedUnit;
					setAnim(150);
					adjustRelation(unitType, nearUnit.unitType, (byte) 26);
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				} else if (nearDist <= 3 && nearUnitBusy == false
					&& GameWorld.canStartInteraction(false)
					&& aiCooldownMs < 0L) {
					nearUnit.pendingUnit = this;
					nearUnit.setAnim(68);
					pendingUnit = nearUnit;
					setChannelAnim(1, 11);
					nearUnit.setChannelAnim(1, 12);
					repathTimer = 60;
					adjustRelation(unitType, nearUnit.unitType, (byte) 26);
					aiCooldownMs = 45000L;
					adjustStat(0, 2000);
					nearUnit.adjustStat(0, 2000);
				}
				return true;
			}
		}

		return false;
	}

	private boolean isAtCell(int cellX, int cellY) {
		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;
		if (mapX == cellX && mapY == cellY)
			return true;
		else
			return false;
	}

	/**
	 * Spreads the glide over distance / time ticks; e.g. 7680 at 768 gives 10 ticks of one tenth
	 * of the offset each. Below one tick the velocity is left unchanged.
	 */
	private void startMove(int toX, int toY, int time) {
		targetX = toX;
		targetY = toY;
		waitTicks = GameWorld.distance(targetX - worldX, targetY - worldY) / time;
		if (waitTicks != 0) {
			velX = (targetX - worldX) / waitTicks;
			velY = (targetY - worldY) / waitTicks;
		}
	}

	/**
	 * Hidden (flag bit 0) with channel 0 cleared.
	 */
	final boolean isLocked() {
		if ((flags & 1) != 0 && channels[0].currentAnim == -1)
			return true;
		else
			return false;
	}

	/**
	 * Frees the occupancy cell and hides the unit; active decides whether its script keeps
	 * running.
	 */
	private void kill(boolean flag) {
		int i = (worldY / 16 >> 8) * GameWorld.mapWidth + (worldX / 16 >> 8);
		GameWorld.occupancy[i] = -1;
		active = flag;
		markBusy();
	}

	/**
	 * Hides the unit: bit 0 set, channel 0 cleared, draw flag 0x100 on the other channels.
	 */
	final void markBusy() {
		flags |= 1;
		setChannelAnim(0, -1);
		for (int i = 1; i < channels.length; i++) {
			if (channels[i] != null)
				channels[i].drawFlags |= 0x100;
		}
	}

	/**
	 * Also overwrites GameWorld.dirtyFlags with 7.
	 */
	final void clearBusy() {
		active = true;
		flags &= ~1;
		for (int i = 1; i < channels.length; i++) {
			if (channels[i] != null)
				channels[i].drawFlags &= ~0x100;
		}

		GameWorld.dirtyFlags = 7;
	}

	private void callHelp() {
		GameWorld.eventParams[0] = (byte) unitType;
		GameWorld.playEvent(0);
		setChannelAnim(1, 12);
		idleTimer = 32;
		repathTimer = 60;
	}

	/**
	 * Raises this commander's count for the commander in recruitSlots[slot + 3], capped at 10
	 * (returning false at the cap). An improved score plays channel-4 animation score - 1,
	 * otherwise cooldowns[4] shows a marker for 32 updates.
	 */
	final boolean tryRecruit(int slot) {
		byte _cmd = GameWorld.recruitSlots[slot + 3];
		int before = scoreRecruit();

		if (++GameWorld.recruitCounts[unitType][_cmd] > 10) {
			GameWorld.recruitCounts[unitType][_cmd] = 10;
			return false;
		}

		int after;
		if ((after = scoreRecruit()) > before) {
			setChannelAnim(4, -1 + after);
			GameWorld.selectedUnit = this;
		} else
			cooldowns[4] = 32;
		GameWorld.unlockFlags |= 8;
		GameWorld.recruitSlots[slot] = 1;
		return true;
	}

	/**
	 * Score over recruitSlots[3..5]: 0 if any count is below 4, else 1 if any is below 7, else 2
	 * if any is below 10, else 3; e.g. counts 8, 5, 10 give 1.
	 */
	final int scoreRecruit() {
		int score = 3;
		for (int i = 3; i < 6; i++) {
			short a;
			if ((a = GameWorld.recruitCounts[unitType][GameWorld.recruitSlots[i]]) < 4) {
				score = 0;
				break;
			}
			if (a < 7)
				score = 1;
			else if (a < 10 && score == 3)
				score = 2;
		}
		return score;
	}

	/**
	 * Recruited, not hidden and in the current area.
	 */
	private boolean isActiveUnit() {
		if (GameWorld.commanders[unitType][0] != 0
			&& (flags & 0x1) == 0
			&& GameWorld.commanders[unitType][1] == GameWorld.area)
			return true;
		else
			return false;
	}

	/**
	 * Moves each shown channel to screen space (world minus view plus screen origin, scaled by
	 * 256) and, only for units without flag 8, advances its animation.
	 */
	final void updateChannels(int screenX, int screenY, int viewX, int viewY) {
		if ((flags & 1) == 0) {
			for (int l1 = 0; l1 < channels.length; l1++) {
				AnimChannel ld;
				if ((ld = channels[l1]) == null || ld.currentAnim == -1)
					continue;

				if (unitType == 11) {
					// Type 11 springs towards the attached unit's channel by 77/256 of the gap
					// each frame and decays by 179/256 once detached; the offset from the attached
					// bounds is computed once, marked by Integer.MAX_VALUE.
					if (GameWorld.attachedUnit >= 0) {
						AnimChannel ld1 = GameWorld.getAttachedChannel();
						if (animState == 27) {
							worldX = GameWorld.units[GameWorld.attachedUnit].worldX;
							worldY = GameWorld.units[GameWorld.attachedUnit].worldY;
							ld.offsetX = 0;
							ld.offsetY = 0;
						} else if (GameWorld.cutsceneState == 0 && ld1.currentAnim != -1) {
							if (cooldowns[2] == Integer.MAX_VALUE) {
								int[] ai;
								int i3 = Math.abs((ai = ld1.getBounds(false))[0] >> 8) + 5;
								int j3 = Math.abs(ai[1] >> 8) + 5;
								cooldowns[2] = GameWorld.sineTable[64] * i3;
								cooldowns[3] = -(GameWorld.sineTable[0] * j3);
							}
							int j2 = worldX + ld.offsetX;
							int k2 = worldY + ld.offsetY;
							int l2 = GameWorld.getAttachedX() + cooldowns[2];
							int i3 = GameWorld.getAttachedY() + cooldowns[3];
							ld.offsetX += (l2 - j2) * 77 >> 8;
							ld.offsetY += (i3 - k2) * 77 >> 8;
						} else {
							GameWorld.attachedUnit = -1;
							ld.offsetX = 0;
							ld.offsetY = 0;
						}
					} else if (ld.offsetX != 0 || ld.offsetY != 0) {
						ld.offsetX = ld.offsetX * 179 >> 8;
						ld.offsetY = ld.offsetY * 179 >> 8;
					} else {
						ld.offsetX = 0;
						ld.offsetY = 0;
					}
				}
				ld.posX = worldX - (viewX << 8) + (screenX << 8);
				ld.posY = worldY - (viewY << 8) + (screenY << 8);
				if ((ld.drawFlags & 0x10) != 0) {
					ld.posY -= height;
				}
				if ((flags & 8) == 0) {
					ld.advance(GameWorld.frameTime);
					ld.refresh();
				}
			}
		}
	}

	/**
	 * Sets visibility entries in a 12 by 14 cell window at the camera for each cell covered by a
	 * channel's bounds; skips hidden units, type 37, draw levels of 14 and above, off-map cells
	 * and cells whose layer-2 value is 255.
	 */
	final void paintVisibility() {
		if ((flags & 0x1) == 0 && unitType != 37) {
			int visStartX = GameWorld.cameraX / 16 >> 8;
			int visStartY = GameWorld.cameraY / 16 >> 8;
			int strideX = GameWorld.mapWidth;
			byte[] visMap = GameWorld.visibilityMap;
			byte[] terrain = GameWorld.layers[2];
			for (int l1 = 0; l1 < channels.length; l1++) {
				AnimChannel ld;
				if ((ld = channels[l1]) == null || ld.currentAnim == -1 || ld.drawLevel >= 14)
					continue;
				int ai[] = ld.bounds;
				int l = worldX;
				int i1 = worldY;
				if ((ld.drawFlags & 0x10) != 0)
					i1 -= height;
				int j1 = (l + ai[0]) / 16 >> 8;
				int k1 = (i1 + ai[1]) / 16 >> 8;
				int l1_1 = (l + ai[2]) / 16 >> 8;
				int i2 = (i1 + ai[3]) / 16 >> 8;
				int k2 = k1 * strideX;
				for (int j2 = k1; j2 <= i2; j2++) {
					for (int i3 = j1; i3 <= l1_1; i3++)
						if (i3 >= 0 && i3 < GameWorld.mapWidth
							&& j2 >= 0 && j2 < GameWorld.mapHeight
							&& (terrain[i3 + k2] & 0xff) != 255) {
							int i4 = i3 - visStartX;
							int j4 = j2 - visStartY;
							if (i4 >= 0 && i4 < 12 && j4 >= 0
								&& j4 < 14)
								visMap[i4 + j4 * 12] = 1;
						}

					k2 += strideX;
				}
			}
		}
	}

	Unit(int type, int numChn) {
		this.unitType = type;
		if (numChn > 0)
			channels = new AnimChannel[numChn];
		else
			channels = null;
	}

	/**
	 * The coordinates are shifted left by 8, so they are taken in pixels. Commanders get the full
	 * scripted setup (info must then be non-null), types 10 and 25 the shared block after the
	 * inner label, types ending the switch with plain break get flags 0x88, and unknown types
	 * nothing. A saved position is then restored or recorded, and units with flag 8 register their
	 * channels.
	 */
	final void spawnAt(int initialFlags, int cellX_, int cellY_, short[] info) {
		if (info != null)
			speed = info[1];
		flags = initialFlags;
		worldX = cellX_ << 8;
		worldY = cellY_ << 8;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		facing = 0;
		lastDir = -1;
		kindIndex = -1;
		moving = false;
		attacking = false;

		setup: {
			rollingSetup: {
				switch (unitType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					// A commander's body resource is its type number.
					int anim = 0 + (unitType - 0);
					// Type 3 starts fully hostile towards types 0, 1 and 2.
					if (unitType == 3) {
						Unit.setRelation(unitType, 1, (byte) -128);
						Unit.setRelation(unitType, 2, (byte) -128);
						Unit.setRelation(unitType, 0, (byte) -128);
					}

					addChannel(0, anim);
					addChannel(1, 37);
					addChannel(2, 32);
					addChannel(3, 116);
					addChannel(4, 126);

					if (unitType == 5)
						setChannelPriority(0, 14);
					else
						setChannelPriority(0, 6);

					setChannelPriority(1, 14);
					setChannelPriority(2, 14);
					setChannelPriority(3, 14);
					setChannelPriority(4, 15);
					cooldowns = new int[7];
					cooldowns[0] = -1;
					cooldowns[1] = -1;
					cooldowns[2] = -1;
					cooldowns[4] = -1;
					stats = new int[3];
					statTimers = new int[3];
					GameWorld.unitDrawFlags[unitType] |= 0xf;
					rollStats();
					facing = 3;
					this.flags |= info[4] & 0xffff;
					resetState();
					allocPathBuffers();
					break setup;
				}
				case 10:
					break rollingSetup;
				case 11:
					cooldowns = new int[4];
					cooldowns[0] = -1;
					cooldowns[1] = -1;
					cooldowns[2] = Integer.MAX_VALUE;
					cooldowns[3] = Integer.MAX_VALUE;
					addChannel(0, 28);
					channels[0].drawLevel = 30;
					addChannel(1, 84);
					channels[1].drawLevel = 29;
					addChannel(2, 111);
					channels[2].drawLevel = 29;
					animState = 2;
					this.flags |= 0x18;
					orderPhase = 0;
					break setup;
				case 12: {
					cooldowns = new int[1];
					cooldowns[0] = -1;
					int anim;
					if (GameWorld.area == 0 && GameWorld.graphicsLevel() >= 4)
						anim = 112;
					else
						anim = 29;
					addChannel(0, anim);
					addChannel(1, anim);
					addChannel(2, anim);
					setChannelPriority(0, 3);
					setChannelPriority(1, 0);
					setChannelPriority(2, 5);
					setChannelAnim(0, 0);
					channels[0].looping = false;
					this.flags |= 0x400c8;
					this.kindIndex = 1 + GameWorld.area;
					break setup;
				}
				case 13: {
					cooldowns = new int[1];
					cooldowns[0] = -1;
					int anim;
					if (GameWorld.area == 0 && GameWorld.graphicsLevel() >= 4)
						anim = 113;
					else
						anim = 30;
					addChannel(0, anim);
					addChannel(1, anim);
					addChannel(2, anim);
					setChannelPriority(0, 3);
					setChannelPriority(1, 0);
					setChannelPriority(2, 5);
					setChannelAnim(0, 0);
					channels[0].looping = false;
					this.flags |= 0x400c8;
					GameWorld.unitDrawFlags[unitType] |= 1;
					this.kindIndex = 5 + GameWorld.area;
					break setup;
				}
				case 15:
					addChannel(0, 71);
					addChannel(1, 71);
					setChannelPriority(0, 4);
					setChannelPriority(1, 10);
					if (GameWorld.storyStep >= 31) {
						setChannelAnim(0, 0);
						setChannelAnim(1, 4);
					}
					this.flags |= 0x200c8;
					this.kindIndex = 9;
					break setup;
				case 16:
					addChannel(0, 72);
					addChannel(1, 72);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.storyStep >= 58)
						setChannelAnim(0, 0);
					this.flags |= 0x200c8;
					this.kindIndex = 10;
					break setup;
				case 17:
					addChannel(0, 73);
					addChannel(1, 73);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.commanders[2][0] != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x200c8;
					kindIndex = 11;
					break setup;
				case 18:
					addChannel(0, 74);
					addChannel(1, 74);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.commanders[3][0] != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x200c8;
					kindIndex = 12;
					break setup;
				case 19:
					addChannel(0, 75);
					addChannel(1, 75);
					setChannelPriority(0, 4);
					setChannelPriority(1, 8);
					if (GameWorld.commanders[4][0] != 0) {
						setChannelAnim(0, 0);
						setChannelAnim(1, 4);
					}
					this.flags |= 0x204c8;
					kindIndex = 13;
					break setup;
				case 20:
					addChannel(0, 76);
					setChannelPriority(0, 4);
					if (GameWorld.commanders[5][0] != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x20088;
					kindIndex = 14;
					break setup;
				case 21:
					addChannel(0, 77);
					addChannel(1, 77);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.commanders[6][0] != 0 || (GameWorld.partyFlags & 0x1000) != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x200c8;
					kindIndex = 15;
					break setup;
				case 22:
					addChannel(0, 78);
					addChannel(1, 78);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.commanders[7][0] != 0 || (GameWorld.partyFlags & 0x2000) != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x204c8;
					kindIndex = 16;
					break setup;
				case 23:
					addChannel(0, 79);
					addChannel(1, 79);
					setChannelPriority(0, 4);
					setChannelPriority(1, 0);
					if (GameWorld.commanders[8][0] != 0 || (GameWorld.partyFlags & 0x4000) != 0)
						setChannelAnim(0, 0);
					this.flags |= 0x200c8;
					kindIndex = 17;
					break setup;
				case 24:
					addChannel(0, 70);
					setChannelPriority(0, 5);
					if (GameWorld.storyStep > 143)
						setChannelAnim(0, 7);
					this.flags |= 0x88;
					kindIndex = 18;
					break setup;
				case 25:
					hasSpecialOrder = false;
					break rollingSetup;
				case 26:
					addChannel(0, 35);
					setChannelPriority(0, 10);
					break;
				case 28:
					addChannel(0, 89);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 29:
					addChannel(0, 90);
					setChannelPriority(0, 8);
					setChannelAnim(0, 0);
					break;
				case 30:
					addChannel(0, 91);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 31:
					addChannel(0, 39);
					setChannelPriority(0, 5);
					break;
				case 32:
					addChannel(0, 92);
					setChannelPriority(0, 7);
					if (GameWorld.storyStep > 94)
						setChannelAnim(0, 0);
					this.flags |= 0x88;
					kindIndex = 20;
					break setup;
				case 33:
					addChannel(0, 80);
					addChannel(1, 80);
					setChannelPriority(0, 0);
					setChannelPriority(1, -1);
					if (GameWorld.storyStep >= 177)
						setChannelAnim(0, 0);
					this.flags |= 0xc8;
					kindIndex = 21;
					break setup;
				case 34:
					addChannel(0, 102);
					setChannelPriority(0, -1);
					if (GameWorld.storyStep >= 191)
						setChannelAnim(0, 0);
					this.flags |= 0x88;
					break setup;
				case 35:
					addChannel(0, 88);
					setChannelPriority(0, -1);
					setChannelAnim(0, 1);
					break;
				case 36:
					addChannel(0, 104);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 37:
					addChannel(0, 105);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 38:
					addChannel(0, 106);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 39:
					addChannel(0, 107);
					setChannelPriority(0, 5);
					if ((GameWorld.questFlags & 1) != 0)
						setChannelAnim(0, 4);
					this.flags |= 0x88;
					this.kindIndex = 22;
					break setup;
				case 40:
					addChannel(0, 83);
					setChannelPriority(0, 10);
					setChannelAnim(0, 0);
					break;
				case 41:
					addChannel(0, 108);
					addChannel(1, 108);
					setChannelPriority(0, 4);
					setChannelPriority(1, 7);
					if ((GameWorld.questFlags & 2) != 0) {
						setChannelAnim(0, 0);
						setChannelAnim(1, 4);
					}
					this.flags |= 0x100c8;
					this.kindIndex = 23;
					break setup;
				case 42:
					addChannel(0, 114);
					setChannelPriority(0, 14);
					setChannelAnim(0, 0);
					resetState();
					animState = 38;
					this.flags |= 8;
					break setup;
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
					addChannel(0, 130);
					setChannelPriority(0, -1);
					// Types 43..51 show a frame per commander: shown when that commander is
					// recruited, or for 49..51 when party bits 12..14 are set.
					if (GameWorld.commanders[unitType - 43][0] != 0) {
						setChannelAnim(0, unitType - 43);
						break;
					}
					if (unitType >= 49
						&& (GameWorld.partyFlags & 1 << 12 + (unitType - 49)) != 0)
						setChannelAnim(0, unitType - 43);
					break;
				case 52:
					addChannel(0, 127);
					addChannel(2, 127);
					setChannelPriority(0, -1);
					setChannelPriority(2, -1);
					// Types 52..54 read recruitSlots[0..2]; channel 2 only appears from step 53.
					if (GameWorld.recruitSlots[unitType - 52] == 0) {
						setChannelAnim(0, 0);
						if (GameWorld.storyStep >= 53)
							setChannelAnim(2, 4);
					}
					this.flags |= 0x88;
					break setup;
				case 53:
					addChannel(0, 87);
					addChannel(2, 87);
					setChannelPriority(0, -1);
					setChannelPriority(2, -1);
					if (GameWorld.recruitSlots[unitType - 52] == 0) {
						setChannelAnim(0, 0);
						if (GameWorld.storyStep >= 53)
							setChannelAnim(2, 4);
					}
					this.flags |= 0x88;
					break setup;
				case 54:
					addChannel(0, 128);
					addChannel(2, 128);
					setChannelPriority(0, -1);
					setChannelPriority(2, -1);
					if (GameWorld.recruitSlots[unitType - 52] == 0) {
						setChannelAnim(0, 0);
						if (GameWorld.storyStep >= 53)
							setChannelAnim(2, 4);
					}
					this.flags |= 0x88;
					break setup;
				case 55:
					addChannel(0, 132);
					setChannelPriority(0, -1);
					setChannelAnim(0, 0);
					break;
				case 56:
					addChannel(0, 133);
					setChannelPriority(0, 8);
					setChannelAnim(0, 0);
					break;
				default:
					break setup;
				}
				this.flags |= 0x88;
				break setup;
			}
			// units 10 and 25 share the same three channel setup
			int anim;
			if (unitType == 25) {
				anim = 81;
				kindIndex = 19;
			} else {
				anim = 48;
				kindIndex = 0;
			}
			addChannel(0, anim);
			addChannel(1, anim);
			addChannel(2, anim);
			channels[0].drawLevel = 5;
			channels[1].drawLevel = 0;
			channels[2].drawLevel = 5;
			addChannelFlag(0, 16);
			this.flags |= 0x88;
			if (unitType == 10 && GameWorld.storyStep >= 164)
				setChannelAnim(0, 0);
			else if (unitType == 25 && (GameWorld.questFlags & 4) != 0)
				setChannelAnim(0, 0);
			animState = 0;
		}

		int m = kindIndex;
		if (m != -1) {
			// A saved entry with either coordinate zero counts as unset; a saved spot where the
			// channel cannot be placed is replaced by the spawn point.
			if (GameWorld.savedPositions[m][0] != 0 && GameWorld.savedPositions[m][1] != 0) {
				worldX = GameWorld.savedPositions[m][0];
				worldY = GameWorld.savedPositions[m][1];
				if (channels[0] != null) {
					channels[0].posX = worldX;
					channels[0].posY = worldY;
					if (channels[0].currentAnim != -1
						&& !GameWorld.canPlaceAt(channels[0], GameWorld.savedPositions[m][0],
							GameWorld.savedPositions[m][1], (this.flags & 0x400) != 0)) {
						worldX = cellX_ << 8;
						worldY = cellY_ << 8;
						GameWorld.savedPositions[m][0] = worldX;
						GameWorld.savedPositions[m][1] = worldY;
					}
				}
			} else {
				GameWorld.savedPositions[m][0] = worldX;
				GameWorld.savedPositions[m][1] = worldY;
			}

			if (channels[0] != null) {
				channels[0].posX = worldX;
				channels[0].posY = worldY;
			}
		}

		if ((this.flags & 8) != 0) {
			if (kindIndex == 13
				&& GameWorld.tileAtWorld(worldX, worldY) == 4) {
				setChannelAnim(0, 5);
			}

			for (int i = 0; i < channels.length; i++)
				if (channels[i] != null)
					GameWorld.registerChannel(channels[i]);

			// Bits 16..19 of flags give the shadow size.
			if ((this.flags >> 16 & 0xf) != 0) {
				GameWorld.placeShadow(channels[0], worldX, worldY, this.flags >> 16 & 0xf);
			}
		}
	}

	/**
	 * New channels start with no animation and draw level -2 until a priority is set.
	 */
	private void addChannel(int i, int j) {
		channels[i] = new AnimChannel(GameWorld.animResources[j], worldX >> 8, worldY >> 8);
		AnimChannel ld = channels[i];
		ld.currentAnim = -1;
		ld.drawLevel = -2;
	}

	final void releaseBuffers() {
		releaseChannels();
		parentIndex = null;
		openPrev = null;
		openNext = null;
		costSoFar = null;
		heuristic = null;
		path = null;
		cooldowns = null;
	}

	/**
	 * Unregisters only channels of units with flag 8, matching the registration in spawnAt.
	 */
	private void releaseChannels() {
		if (channels != null) {
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] != null) {
					if ((flags & 8) != 0) {
						GameWorld.unregisterChannel(channels[i]);
					}

					channels[i] = null;
				}
			}

			channels = null;
		}
	}

	final void rollStats() {
		stats[0] = 9900 + GameWorld.random(0, -2000);
		stats[1] = 6000 + GameWorld.random(0, 2000);
		stats[2] = 6000 + GameWorld.random(0, 2000);
		GameWorld.statClock = 1000;
	}

	/**
	 * Clamps to 0..10000; crossing 500 sets or clears dirty bit 13 + (unitType - 3) * 3 + stat,
	 * e.g. type 4 stat 1 uses bit 17. Falls of stats 1 and 2 below 5000, 3000 or 1000 set ability
	 * warnings 1, 2 or 4 (shifted by 3 for stat 1).
	 */
	final void adjustStat(int stat, int delta) {
		if (delta != 0) {
			int before = stats[stat];
			stats[stat] += delta;
			if (stats[stat] < 0)
				stats[stat] = 0;
			else if (stats[stat] > 10000)
				stats[stat] = 10000;

			if (stat >= 0 && stat <= 2) {
				if (delta < 0) {
					if (before >= 500 && stats[stat] < 500) {
						int bit = (unitType - 3) * 3 + stat - 0;
						GameWorld.dirtyFlags |= 1 << 13 + bit;
					}
					if (stat == 2 || stat == 1) {
						// raise a warning flag when the stat drops below a threshold
						int warning = -1;
						int now;
						if ((now = stats[stat]) < 1000) {
							// Below 1000 (or 3000) the warning repeats once statTimers has run
							// out, at most every 20 (or 40) calls.
							if (before >= 1000 || statTimers[stat] <= 0) {
								warning = 4;
								statTimers[stat] = 20;
							}
						} else if (now < 3000) {
							if (before >= 3000 || statTimers[stat] <= 0) {
								warning = 2;
								statTimers[stat] = 40;
							}
						} else if (now < 5000 && before >= 5000) {
							warning = 1;
						}
						if (warning >= 0) {
							if (stat == 1)
								warning <<= 3;
							abilityFlags |= warning;
							return;
						}
					}
				} else if (before < 500 && stats[stat] >= 500) {
					int bit = (unitType - 3) * 3 + stat - 0;
					GameWorld.dirtyFlags &= ~(1 << 13 + bit);
				}
			}
		}
	}

	/**
	 * Drains all three stats, adds morale for allies and subtracts it for enemies, then adds
	 * threshold bonuses: stat 2 gets only the first pair it reaches, stat 1 every pair. With pairs
	 * {8000, 50, 5000, 20}, 9000 gives +50 for stat 2 and +70 for stat 1.
	 */
	final void updateStatsTick() {
		statTimers[2]--;
		statTimers[1]--;
		adjustStat(2, -8);
		adjustStat(1, -8);
		adjustStat(0, -6);

		int i = countEnemiesNear();
		int j = countAllies();

		adjustStat(0, GameWorld.moraleTable[j]);
		adjustStat(0, -GameWorld.moraleTable[i]);

		boolean flag = false;

		for (int k = 0; k < GameWorld.thresholdTable.length; k += 2) {
			if (!flag && stats[2] >= GameWorld.thresholdTable[k]) {
				adjustStat(0, GameWorld.thresholdTable[k + 1]);
				flag = true;
			}

			if (stats[1] >= GameWorld.thresholdTable[k])
				adjustStat(0, GameWorld.thresholdTable[k + 1]);
		}
	}

	/**
	 * Counts every recruited hostile commander; no distance is checked.
	 */
	private int countEnemiesNear() {
		int i = 0;
		for (int j = 0; j < 9; j++)
			if (j != unitType && GameWorld.commanders[j][0] != 0
				&& relationBetween(unitType, j) < -43)
				i++;

		return i;
	}

	final int countAllies() {
		int i = 0;
		for (int j = 0; j < 9; j++)
			if (j != unitType && GameWorld.commanders[j][0] != 0
				&& relationBetween(unitType, j) > 42)
				i++;

		return i;
	}

	private void allocPathBuffers() {
		parentIndex = new short[700];
		openPrev = new short[700];
		openNext = new short[700];
		costSoFar = new short[700];
		heuristic = new short[700];
		openHead = -1;
		path = new short[700];
		pathIndex = -1;
	}

	// A* search over the tile grid; the path is stored goal first in path[]
	private boolean searchPath(int s0, int s1, int d0, int d1, boolean exact) {
		int lastDirection = facing;
		for (int i = 0; i < 700; i++) {
			parentIndex[i] = -1;
			openPrev[i] = -1;
			openNext[i] = -1;
			costSoFar[i] = 0;
			heuristic[i] = 0;
			path[i] = 0;
		}

		openHead = -1;
		int open_offset = s1 * GameWorld.mapWidth + s0;
		// The start cell is never in the open list, so removing it changes nothing.
		while (open_offset != -1) {
			removeOpen(open_offset);
			int openCost = costSoFar[open_offset];
			costSoFar[open_offset] = -1;
			heuristic[open_offset] = -1;
			int pos_x = open_offset % GameWorld.mapWidth;
			int pos_y = open_offset / GameWorld.mapWidth;

			// Stopping here leaves open_offset on the goal for the route rebuild below.
			if (pos_x == d0 && pos_y == d1)
				break;

			for (int dir = 0; dir < 4; dir++) {
				int nx = pos_x + Unit.dirDeltas[(dir << 1) + 0];
				int ny = pos_y + Unit.dirDeltas[(dir << 1) + 1];

				if (nx >= 0 && nx < GameWorld.mapWidth && ny >= 0 && ny < GameWorld.mapHeight) {
					int current_offset = ny * GameWorld.mapWidth + nx;

					// Terrain rules only apply when map property 17 is not -1; type 2 unit in
					// state 139 also refuses types 2 and 4.
					if (GameWorld.mapProperties[17] != -1) {
						byte type;
						if ((type = GameWorld.terrain[current_offset]) == 2 && (flags & 0x300) == 0)
							type = 1;
						else if (type == 2 && unitType == 2 && animState == 139)
							type = 1;
						else if (type == 4 && (flags & 0x400) == 0)
							type = 1;
						else if (type == 4 && unitType == 2 && animState == 139)
							type = 1;
						else if (type != 3 && type != 6 || (flags & 0x200) != 0) {
							if (type == 5) {
								if (GameWorld.area == 3 && GameWorld.units[34] != null
									&& (GameWorld.units[34].channels[0].currentAnim == -1
										|| channels[0].drawLevel == 14))
									type = 0;
								else
									type = 1;
							} else if (GameWorld.hasTileFlag(nx, ny, 1)) {
								type = 1;
							} else if (GameWorld.hasTileFlag(nx, ny, 2)) {
								if (!isPointInZoneStatic(200 + unitType, nx, ny))
									type = 1;
							} else if (avoidId != -1 && GameWorld.occupancy[current_offset] == avoidId) {
								type = 1;
							}
						} else
							type = 1;

						if (type == 1)
							continue;
					}

					// Occupied cells are only entered when they share the goal's column or row;
					// closed cells (cost -1) are skipped.
					if ((GameWorld.occupancy[current_offset] == -1 || nx == d0 || ny == d1)
						&& costSoFar[current_offset] != -1) {
						int g = openCost + 10 + (lastDirection == dir ? 0 : 30);
						int ax = Math.abs(nx - d0);
						int ay;
						int h;
						if ((ay = Math.abs(ny - d1)) <= ax)
							h = 14 * ay + 10 * (ax - ay);
						else
							h = 14 * ax + 10 * (ay - ax);

						if (openPrev[current_offset] == -1 &&
							openNext[current_offset] == -1 &&
							openHead != current_offset) {
							// not yet in the open list, add it
							parentIndex[current_offset] = (short) open_offset;
							costSoFar[current_offset] = (short) g;
							heuristic[current_offset] = (short) h;
							pushOpen(current_offset);
						} else if (costSoFar[current_offset] > g) {
							// already open, re-sort it with the cheaper cost
							parentIndex[current_offset] = (short) open_offset;
							costSoFar[current_offset] = (short) g;
							removeOpen(current_offset);
							pushOpen(current_offset);
						}
					}
				}
			}

			// Continues with the cheapest open node and derives the direction it was entered from
			// its parent.
			if ((open_offset = openHead) != -1) {
				short parent_offset = parentIndex[open_offset];
				if (open_offset % GameWorld.mapWidth != parent_offset % GameWorld.mapWidth) {
					if (open_offset % GameWorld.mapWidth > parent_offset % GameWorld.mapWidth)
						lastDirection = 3;
					else
						lastDirection = 2;
				} else {
					if (open_offset / GameWorld.mapWidth > parent_offset / GameWorld.mapWidth)
						lastDirection = 1;
					else
						lastDirection = 0;
				}
			}
		}

		if (open_offset == -1) {
			// no path found
			pathIndex = -1;
			return exact;
		}

		// Follows parents from the goal to the start, whose parent is -1, so the start ends up at
		// the highest index.
		pathIndex = 0;
		for (; open_offset != -1; open_offset = parentIndex[open_offset])
			path[pathIndex++] = (short) open_offset;

		pathIndex--;
		return exact;
	}

	/**
	 * Inserts in ascending cost plus heuristic; a node goes before others of equal value, so the
	 * newest of a tie is expanded first.
	 */
	private void pushOpen(int ptr) {
		if (openHead == -1) {
			openHead = ptr;
			return;
		}

		int nodeF = costSoFar[ptr] + heuristic[ptr];
		for (int i = openHead; i != -1; i = openNext[i]) {
			if (costSoFar[i] + heuristic[i] >= nodeF) {
				// this node has a higher F than us, insert before it
				if (openPrev[i] == -1) {
					openHead = ptr;
				} else {
					short prev = openPrev[i];
					openNext[prev] = (short) ptr;
				}

				openPrev[ptr] = openPrev[i];
				openNext[ptr] = (short) i;
				openPrev[i] = (short) ptr;
				return;
			}

			if (openNext[i] == -1) {
				// insert after this one at the end
				openNext[i] = (short) ptr;
				openPrev[ptr] = (short) i;
				return;
			}
		}
	}

	/**
	 * Works for nodes not in the list, since all their links are -1 and they are not the head.
	 */
	private void removeOpen(int ptr) {
		if (openNext[ptr] != -1) {
			short next = openNext[ptr];
			openPrev[next] = openPrev[ptr];
		}

		if (openHead == ptr)
			openHead = openNext[ptr];
		else if (openPrev[ptr] != -1) {
			short prev = openPrev[ptr];
			openNext[prev] = openNext[ptr];
		}

		openPrev[ptr] = -1;
		openNext[ptr] = -1;
	}

	/**
	 * Runs the per-type state machine, then, unless the unit is hidden, integrates velocity,
	 * adjusts draw levels, applies bounce physics and the step stop, and re-sorts its channels.
	 */
	final void update() {
		if (unitType >= 0 && unitType <= 8) {
			// Unrecruited or hidden commanders, or a frozen world, only keep their channels
			// sorted.
			if (GameWorld.commanders[unitType][0] == 0 || GameWorld.frozen || isLocked()) {
				syncChannels();
				return;
			}
			updateAi();
		} else if (unitType >= 15 && unitType <= 23) {
			updateDefend();
		} else {
			int state = channels[0].currentAnim;
			switch (unitType) {
			case 10:
			case 25:
				updateMoveState();
				break;
			case 11:
				updateWait();
				break;
			case 12:
			case 13:
				updateAttack();
				break;
			case 26:
				if (state == 0 && channels[0].finished) {
					channels[0].looping = true;
					setChannelAnim(0, 1);
				}
				break;
			case 31:
				if (state == 0) {
					if (channelDone(0)) {
						setChannelAnim(0, 1);
					}
					break;
				}
				if (state == 2 && channelDone(0)) {
					GameWorld.triggerEvent(33, 0);
					setChannelAnim(0, -1);
				}
				break;
			// Type 32 undoes a move that collides (effect 9 is allowed onto occupancy value 2),
			// carries its linked unit along while moving and otherwise follows it, then saves its
			// position in slot 20.
			case 32: {
				int effect;
				if (isMoving()
					&& (effect = GameWorld.checkCollision(this)) != 0
					&& (effect != 9 || GameWorld.occupancy[(worldY / 16 >> 8)
						* GameWorld.mapWidth + (worldX / 16 >> 8)] != 2)) {
					worldX -= velX;
					worldY -= velY;
					velX = 0;
					velY = 0;
				}

				if (linkedUnit != null) {
					if (isMoving() == true) {
						int offset = (linkedUnit.worldY / 16 >> 8)
							* GameWorld.mapWidth + (linkedUnit.worldX / 16 >> 8);
						if (GameWorld.occupancy[offset] == linkedUnit.unitType) {
							GameWorld.occupancy[offset] = -1;
						}

						linkedUnit.worldX = worldX + velX;
						linkedUnit.worldY = worldY + velY;

						offset = (linkedUnit.worldY / 16 >> 8)
							* GameWorld.mapWidth + (linkedUnit.worldX / 16 >> 8);
						if (GameWorld.occupancy[offset] == -1) {
							GameWorld.occupancy[offset] = (byte) linkedUnit.unitType;
						}
					} else {
						worldX = linkedUnit.worldX;
						worldY = linkedUnit.worldY;
					}
				}

				if (GameWorld.cutsceneState != 20 || GameWorld.trackedUnit != this) {
					GameWorld.savedPositions[20][0] = worldX;
					GameWorld.savedPositions[20][1] = worldY;
				}
				break;
			}
			case 33:
			case 41:
				updateDefend();
				break;
			case 39:
				updateSpecial();
				break;
			case 42:
				runScript();
				break;
			case 52:
			case 53:
			case 54:
				// Between steps 71 and 75 these units are hidden; state 1 shifts the unit by its
				// displacement and starts an interaction when its animation ends.
				if (GameWorld.storyStep >= 71 && GameWorld.storyStep <= 75) {
					setChannelAnim(0, -1);
					setChannelAnim(2, -1);
					break;
				}
				if (state == 6) {
					if (channels[0].finished) {
						setChannelAnim(0, 0);
						setChannelAnim(2, 4);
					}
					break;
				}
				if (state == 1) {
					setChannelAnim(2, -1);
					if (channels[0].finished) {
						applyDisplacement();
						setChannelAnim(0, 2);
						GameWorld.startInteraction(this, 2, 0);
					}
				}
				break;
			default:
				break;
			}
		}

		if ((flags & 1) != 0) {
			syncChannels();
			return;
		}

		if (unitType != 10 && unitType != 25) {
			// Acceleration may slow a velocity to zero but not reverse it: velX 300 with accelX
			// -400 stops and clears the acceleration.
			if ((velX > 0 && velX + accelX <= 0)
				|| (velX < 0 && velX + accelX >= 0)) {
				velX = 0;
				accelX = 0;
			} else
				velX += accelX;

			if ((velY > 0 && velY + accelY <= 0)
				|| (velY < 0 && velY + accelY >= 0)) {
				velY = 0;
				accelY = 0;
			} else
				velY += accelY;

			worldX += velX;
			worldY += velY;
		}

		int mapX = worldX / 16 >> 8;
		int mapY = worldY / 16 >> 8;

		// Type 39 backs out of a new cell whose tile is neither 0 nor 2.
		if (unitType == 39) {
			int oldCellX = (worldX - velX) / 16 >> 8;
			int oldCellY = (worldY - velY) / 16 >> 8;
			int type;
			if ((mapX != oldCellX || mapY != oldCellY)
				&& (type = GameWorld.tileAt(worldX / 16 >> 8, worldY / 16 >> 8)) != 0
				&& type != 2) {
				worldX -= velX;
				worldY -= velY;
				velX = 0;
				velY = 0;
			}
		}

		if (unitType < 9 && unitType != 5) {
			Unit ark = GameWorld.units[15];
			if (GameWorld.area == 0 && ark.channels[0].currentAnim != -1) {
				int arkCellX = ark.worldX / 16 >> 8;

				if (mapY == (ark.worldY / 16 >> 8) + 1 && Math.abs(arkCellX - mapX) <= 1) {
					if (channels[0].drawLevel == 6) {
						channels[0].drawLevel = 11;
						moving = true;
					}
				} else if (moving) {
					moving = false;
					channels[0].drawLevel = 6;
				}
			}
		}

		if (GameWorld.area == 0
			&& (unitType == 41 || unitType < 9 && unitType != 5)) {
			if (unitType == 41 && mapY == 20 && (mapX == 13 || mapX == 16)) {
				if (channels[1].drawLevel == 7) {
					attacking = true;
					channels[1].drawLevel = 9;
				}
			} else if (isOnCornerTile(mapX, mapY)) {
				if (channels[0].drawLevel == 6) {
					attacking = true;
					channels[0].drawLevel = 9;
				}
			} else if (attacking) {
				attacking = false;
				if (unitType == 41)
					channels[1].drawLevel = 7;
				else
					channels[0].drawLevel = 6;
			}
		}

		// Type 11 carries the tracked unit with it except in state 17.
		if (unitType == 11) {
			if (animState != 17 && GameWorld.trackedUnit != null) {
				GameWorld.trackedUnit.worldX = worldX;
				GameWorld.trackedUnit.worldY = worldY;
			}
		} else if ((unitType == 10 || unitType == 25) && animState == 3) {
			// bouncing physics with height, friction and wall rebounds
			int savedVelX = velX;
			int savedVelY = velY;

			int bFlagsBefore = GameWorld.tileAtWorld(worldX, worldY);

			int fricA, fricB, fricC;

			if (unitType == 10) {
				fricA = -64;
				fricB = -97;
				fricC = 230;
			} else {
				fricA = -85;
				fricB = -51;
				fricC = 179;
			}

			// Height rises by tickCount, which loses fricA each update; on landing tickCount is
			// scaled by fricB/256, flipping it upward, and the bounce stops below 128. Type 10
			// landing at -500 gets 189 and bounces again.
			if (height > 0) {
				height += tickCount;
				tickCount += fricA;

				if (height <= 0) {
					height = 0;
					tickCount = tickCount * fricB >> 8;
					if (tickCount < 128) {
						tickCount = 0;
					} else {
						height += tickCount;
					}

					// Horizontal speed keeps fricC/256 of itself on the ground (230 for type 10,
					// 179 for type 25) and 250/256 in the air; both axes under 64 stop.
					velX = velX * fricC >> 8;
					velY = velY * fricC >> 8;
				} else {
					velX = velX * 250 >> 8;
					velY = velY * 250 >> 8;
				}
			} else {
				velX = velX * fricC >> 8;
				velY = velY * fricC >> 8;
			}

			if ((velX < 0 ? -velX : velX) < 64
				&& (velY < 0 ? -velY : velY) < 64) {
				velX = 0;
				velY = 0;
			}

			if (height < 2048 && (unitType == 10 || !hasSpecialOrder)) {
				channels[0].drawLevel = 5;
				channels[1].drawLevel = 0;
			} else {
				channels[0].drawLevel = 14;
				channels[1].drawLevel = 12;
			}

			worldX += velX;
			worldY += velY;

			int bFlagsAfter = GameWorld.tileAtWorld(worldX, worldY);

			// Walls only matter when the unit started the update on tile 0; type 10 reaching tile
			// 2 stops at that cell's centre.
			if (bFlagsBefore == 0) {
				if (unitType == 10 && bFlagsAfter == 2) {
					snapToCellCenter();
					velX = 0;
					velY = 0;
				} else if (bFlagsAfter != 0) {
					if (unitType == 25 && height >= 2048 && bFlagsAfter == 2) {
						hasSpecialOrder = true;
					} else {
						if (isMoving() == false) {
							velX = savedVelX;
							velY = savedVelY;
						}

						if (isPassive()) {
							GameWorld.stopPlay();
							GameWorld.restartPlay();
						} else {
							int oldCellX = worldX / 16 >> 8;
							int oldCellY = worldY / 16 >> 8;

							worldX -= velX;
							worldY -= velY;

							if (unitType == 25) {
								velX >>= 1;
								velY >>= 1;
							}

							int newCellX = worldX / 16 >> 8;
							int newCellY = worldY / 16 >> 8;

							// After stepping back, the axis whose cell changed is reflected; when
							// only the row changed the vertical velocity flips.
							if (oldCellX != newCellX) {
								velX = -velX;
								if (oldCellY != newCellY) {
									velY = -velY;
								}
							} else {
								velY = -velY;
							}
						}
					}
				}
			}
		}

		syncChannels();

		if ((flags & 0x10) != 0) {
			int tx = cooldowns[0];
			int ty = cooldowns[1];
			int dir;
			// stop once the step target stored in cooldowns[0..1] is passed
			if (isMoving()
				&& tx != -1
				&& ty != -1
				&& ((dir = facing) != 2 || worldX <= tx)
				&& (dir != 3 || worldX >= tx)
				&& (dir != 0 || worldY <= ty)
				&& (dir != 1 || worldY >= ty)) {

				velX = 0;
				velY = 0;
				cooldowns[0] = -1;
				cooldowns[1] = -1;
			}
		}
	}

	private static boolean isPassive() {
		return false;
	}

	/**
	 * Re-sorts each channel by worldY so units lower on the map draw over those above.
	 */
	private void syncChannels() {
		if ((flags & 8) != 0) {
			for (int l1 = 0; l1 < channels.length; l1++)
				if (channels[l1] != null)
					GameWorld.sortChannel(worldY, channels[l1]);
		}
	}

	private static boolean isOnCornerTile(int x, int y) {
		for (int i = 0; i < Unit.cornerTiles.length; i = i + 2) {
			if (x == Unit.cornerTiles[i + 0] && y == Unit.cornerTiles[i + 1])
				return true;
		}

		return false;
	}

	/**
	 * Types 10 and 25 only act once their story or quest condition is met. State 2 launches and
	 * falls through into state 3, which stops when the unit has no velocity and tickCount is zero.
	 */
	private void updateMoveState() {
		if ((unitType != 25 || (GameWorld.questFlags & 4) != 0)
			&& (unitType != 10 || GameWorld.storyStep >= 164)) {

			switch (animState) {
			case 0:
				if (unitType == 25) {
					setChannelAnim(0, 0);
				}

				velX = 0;
				velY = 0;
				tickCount = 0;
				animState = 1;
				break;
			case 2: {
				flags &= ~1;
				animState = 3;

				if (unitType == 10 && GameWorld.launchPower < 0) {
					GameWorld.launchPower = GameWorld.random(0, 100);
					if (facing == 0) {
						GameWorld.launchAngle = 64;
					} else if (facing == 1) {
						GameWorld.launchAngle = 192;
					} else if (facing == 2) {
						GameWorld.launchAngle = 128;
					} else {
						GameWorld.launchAngle = 0;
					}
				}

				int v;

				if (unitType == 10) {
					// Launch speed 1280..2560 from power 0..100; e.g. power 50 gives 1920. The
					// power is consumed by setting it back to -1.
					v = 1280 + 1280 * GameWorld.launchPower / 100;
				} else {
					v = 1280 + 1280 * GameWorld.launchPowerAlt / 100;
				}

				velX = GameWorld.sineTable[GameWorld.launchAngle & 0xff] * v >> 8;
				velY = -(GameWorld.sineTable[64 - GameWorld.launchAngle & 0xff] * v >> 8);

				if (unitType == 10) {
					tickCount = 0;
				} else {
					tickCount = GameWorld.sineTable[50] * v >> 8;
				}

				accelX = 0;
				accelY = 0;

				if (unitType == 10) {
					GameWorld.launchPower = -1;
				} else {
					GameWorld.launchPowerAlt = -1;
				}

				waitTicks = 0;
			}
			case 3:
				if (unitType == 25) {
					if (height >= 8192)
						setChannelAnim(0, 5);
					else if (height >= 7168)
						setChannelAnim(0, 4);
					else if (height >= 6144)
						setChannelAnim(0, 3);
					else
						setChannelAnim(0, 2);
				}
				if (!isMoving() && tickCount == 0) {
					animState = 0;
				}
				break;
			default:
				break;
			}

			// The position is saved except while the unit is tracked during cutscene state 20.
			if (kindIndex != -1 &&
				(GameWorld.cutsceneState != 20 || GameWorld.trackedUnit != this)) {
				GameWorld.savedPositions[kindIndex][0] = worldX;
				GameWorld.savedPositions[kindIndex][1] = worldY;
			}
		}
	}

	public final void snapToCellCenter() {
		worldX = ((worldX / 16 >> 8) * 16 << 8) + 2048;
		worldY = ((worldY / 16 >> 8) * 16 << 8) + 2048;
	}

	/**
	 * Keeps occupancy in step with movement and handles blocked moves: stop when the blocked cell
	 * is the route's end or the cell before it is held, otherwise re-path around the blocking unit
	 * via avoidId.
	 */
	private void updateAi() {
		avoidId = -1;

		if (followLeader && linkedUnit != null) {
			int offset = (linkedUnit.worldY / 16 >> 8)
				* GameWorld.mapWidth + (linkedUnit.worldX / 16 >> 8);
			worldX = linkedUnit.worldX + linkedUnit.velX;
			worldY = linkedUnit.worldY + linkedUnit.velY;

			int offset2;
			if ((offset2 = (worldY / 16 >> 8) * GameWorld.mapWidth + (worldX / 16 >> 8)) != offset
				&& GameWorld.occupancy[offset] == (byte) unitType) {
				GameWorld.occupancy[offset] = -1;
			}

			if (GameWorld.occupancy[offset2] == -1) {
				GameWorld.occupancy[offset2] = (byte) unitType;
			}
		} else {
			if (isMoving()) {
				int curPos = (worldY / 16 >> 8)
					* GameWorld.mapWidth + (worldX / 16 >> 8);
				int nextPos = ((worldY + velY) / 16 >> 8)
					* GameWorld.mapWidth + ((worldX + velX) / 16 >> 8);
				byte nmh = GameWorld.occupancy[nextPos];
				int mr = GameWorld.tileAtWorld(worldX + velX, worldY + velY) == 1 ? 1 : 0;

				// Blocked when the next cell is held by another shown, not hidden unit that is not
				// itself avoiding this one, or when the tile ahead is type 1.
				if (nmh != -1 && curPos != nextPos && nmh != unitType
					&& channels[0].drawLevel != 14
					&& GameWorld.units[nmh] != null
					&& (GameWorld.units[nmh].flags & 1) == 0
					&& GameWorld.units[nmh].channels[0].currentAnim != -1
					&& GameWorld.units[nmh].avoidId != unitType
					|| mr != 0) {
					int movingCellX = (worldX + velX) / 16 >> 8;
					int movingCellY = (worldY + velY) / 16 >> 8;

					if (movingCellX == path[pathStart] % GameWorld.mapWidth
						&& movingCellY == path[pathStart] / GameWorld.mapWidth || mr != 0) {
						pathBlocked = true;
						needsRepath = true;
						velX = 0;
						velY = 0;
						setChannelAnim(0, 8 + facing);
					} else if (pathIndex - pathStart == 1
						&& GameWorld.occupancy[path[pathStart]] != -1) {
						pathBlocked = true;
						needsRepath = true;
						velX = 0;
						velY = 0;
						setChannelAnim(0, 8 + facing);
					} else {
						Unit unit;
						if ((unit = GameWorld.units[GameWorld.occupancy[movingCellY * GameWorld.mapWidth + movingCellX]]) != null
							&& animState == 76
							&& unit.animState == 78) {
							// Counts consecutive blocks in state 76 against a unit in state 78;
							// five in a row also stop the unit.
							stuckCount++;
						} else
							stuckCount = 0;

						if (stuckCount >= 5) {
							pathBlocked = true;
							needsRepath = true;
							velX = 0;
							velY = 0;
							setChannelAnim(0, 8 + facing);
						}
						int currentCellX = worldX / 16 >> 8;
						int currentCellY = worldY / 16 >> 8;
						velX = 0;
						velY = 0;
						setChannelAnim(0, 8 + facing);
						targetCol = path[pathStart] % GameWorld.mapWidth;
						targetRow = path[pathStart] / GameWorld.mapWidth;

						// re-path around the unit that blocks the way
						avoidId = nmh;
						computePath(currentCellX, currentCellY, false);

						if (pathIndex < 0) {
							needsRepath = true;
							pathBlocked = true;
							velX = 0;
							velY = 0;
							setChannelAnim(0, 8 + facing);
						} else {
							lastDir = pathIndexOf(currentCellX, currentCellY);
						}
					}
				} else {
					// Leaves the old cell only if it holds this unit and claims the new one only
					// if free, so another unit's claim is never overwritten while moving.
					if (curPos != nextPos && GameWorld.occupancy[curPos] == unitType)
						GameWorld.occupancy[curPos] = -1;
					if (GameWorld.occupancy[nextPos] == -1)
						GameWorld.occupancy[nextPos] = (byte) unitType;
				}
			} else {
				int curPos = (worldY / 16 >> 8)
					* GameWorld.mapWidth + (worldX / 16 >> 8);
				// A standing unit claims its cell outright.
				GameWorld.occupancy[curPos] = (byte) unitType;
			}

			if (holdPosition && linkedUnit != null) {
				linkedUnit.worldX = worldX;
				linkedUnit.worldY = worldY;
			}

			if (GameWorld.terrain[(worldY / 16 >> 8) * GameWorld.mapWidth + (worldX / 16 >> 8)] == 4
				&& (flags & 0x400) != 0) {
				if (this.isMoving())
					queueAction(104, 512);
				else
					setChannelAnim(0, 108);
			}
		}

		// Channel 1 is offset by channel 0's frame rectangle and anchor so it follows the body's
		// current frame.
		if (channels[1].currentAnim != -1 && channels[0].currentAnim != -1) {
			int[] ai = channels[0].getFrameRect(false);
			channels[1].offsetX = 0;
			channels[1].offsetY = ai[1] - ai[3];
			channels[1].offsetX += channels[0].getAnchor(false) << 8;
			channels[1].offsetY += channels[0].getAnchor(true) << 8;
		}

		if (channels[2].currentAnim != -1) {
			if (channels[0].currentAnim == 16) {
				int[] ai = channels[0].getFrameRect(false);
				channels[2].offsetX = 0;
				channels[2].offsetY = ai[1] - ai[3];
			} else
				setChannelAnim(2, -1);
		}

		if (channels[4].currentAnim != -1 && channels[4].finished)
			setChannelAnim(4, -1);

		// While cooldowns[4] runs, channel 3 shows animation 10; it is cleared when the countdown
		// ends.
		if (cooldowns[4] >= 0) {
			if (--cooldowns[4] < 0) {
				setChannelAnim(3, -1);
				return;
			}
			setChannelAnim(3, 10);
		}
	}

	/**
	 * Starts one step for direct control; refuses nothing while moving or for -1. Directions 4..7
	 * combine a horizontal and a vertical step, and in follow mode the step extends cell by cell
	 * while the attached unit's channel still collides, taking four updates per cell.
	 */
	final boolean tryStepDir(int dir, boolean checkTerrain) {
		if (isMoving() == true) {
			return true;
		}
		if (dir == -1) {
			return true;
		}
		int dir0 = dir;
		int dir1 = dir;

		// diagonal directions combine a horizontal and a vertical step
		if (dir == 7) {
			dir0 = 2;
			dir1 = 0;
		} else if (dir == 4) {
			dir0 = 3;
			dir1 = 0;
		} else if (dir == 6) {
			dir0 = 2;
			dir1 = 1;
		} else if (dir == 5) {
			dir0 = 3;
			dir1 = 1;
		}

		int currentCellX = this.worldX / 16 >> 8;
		int currentCellY = this.worldY / 16 >> 8;
		int moveUnitCellX = currentCellX + Unit.dirDeltas[(dir0 << 1) + 0];
		int moveUnitCellY = currentCellY + Unit.dirDeltas[(dir1 << 1) + 1];
		int accum_count = 0;
		if (GameWorld.cutsceneState == 0 && GameWorld.followMode && GameWorld.attachedUnit >= 0) {
			int old_x = this.worldX;
			int old_y = this.worldY;
			accum_count = 4;
			while (true) {
				this.worldX = (moveUnitCellX * 16 << 8) + 2048;
				this.worldY = (moveUnitCellY * 16 << 8) + 2048;
				GameWorld.collisionFlag = false;
				if (!GameWorld.testChannelCollision(GameWorld.getAttachedChannel(),
					GameWorld.getAttachedX(), GameWorld.getAttachedY())
					&& (GameWorld.attachedUnit >= 9 || !GameWorld.collisionFlag)) {
					this.worldX = old_x;
					this.worldY = old_y;
					break;
				}

				accum_count += 4;
				moveUnitCellX += Unit.dirDeltas[(dir0 << 1) + 0];
				moveUnitCellY += Unit.dirDeltas[(dir1 << 1) + 1];
			}
		}

		if (animState == 17 && moveUnitCellY < 2)
			moveUnitCellY = 2;

		// Example without follow mode from a cell centre: dx 4096 gives velX 2048 plus 1, so the
		// step takes two updates.
		int dx = (moveUnitCellX * 16 << 8) + 2048 - this.worldX;
		int dy = (moveUnitCellY * 16 << 8) + 2048 - this.worldY;
		int dest_x = this.worldX + dx;
		int dest_y = this.worldY + dy;
		int type_;
		if ((type_ = GameWorld.tileAt(dest_x / 16 >> 8, dest_y / 16 >> 8)) >= 0
			&& (!checkTerrain || type_ != 1)) {
			// An active restriction zone refuses steps outside it.
			if (GameWorld.restrictZone >= 200 && !isPointInZone(GameWorld.restrictZone, dest_x, dest_y)) {
				return false;
			}

			cooldowns[0] = dest_x;
			cooldowns[1] = dest_y;
			facing = dir0;
			if (accum_count == 0) {
				velX = dx >> 1;
				velY = dy >> 1;
			} else {
				velX = dx / accum_count;
				velY = dy / accum_count;
			}

			if (velX > 0)
				velX++;
			if (velY > 0)
				velY++;
			return true;
		}
		return false;
	}

	/**
	 * State machine for types 12 and 13; cases 10, 12 and 14 set up and fall through into their
	 * waiting cases. State 2 plays 9, 12 or 7 depending on the current animation and moves to
	 * state 3.
	 */
	private void updateAttack() {
		int state = channels[0].currentAnim;

		switch (animState) {
		case 0:
		case 1:
			return;
		case 2:
			break;
		case 3:
			return;
		case 10:
			if (state != 9 && state != 10) {
				if (state == 12)
					setChannelAnim(0, 14);
				else
					setChannelAnim(0, 5);
			} else
				setChannelAnim(0, 6);

			animState = 11;
		case 11:
			if (channels[0].finished) {
				if (state == 6)
					setChannelAnim(0, 0);
				else if (state == 14)
					setChannelAnim(0, 11);
				else
					setChannelAnim(0, 1);

				GameWorld.placeShadow(channels[0], worldX, worldY, flags >> 16 & 0xf);
				channels[0].drawLevel = 3;
				channels[1].drawLevel = 0;
				animState = 0;
			}
			return;
		case 12:
			if (state == 0)
				setChannelAnim(0, 10);
			else if (state == 11)
				setChannelAnim(0, 13);
			else
				setChannelAnim(0, 8);

			channels[0].drawLevel = 14;
			channels[1].drawLevel = 12;
			setChannelAnim(1, 4);
			setChannelAnim(2, -1);
			animState = 13;
		case 13:
			if (channels[0].finished) {
				animState = 2;
				break;
			}
			return;
		case 14:
			GameWorld.setMessage(-1);
			setChannelAnim(0, 0);
			waitTicks = 48;
			animState = 15;
		case 15:
			if (--waitTicks == 0) {
				GameWorld.setMessage(0);
				GameWorld.units[11].animState = 2;
				setChannelAnim(0, 11);

				// The reward bit is questFlags bit 15 + (cooldowns[0] - 9); the first free slot
				// among 5..7 receives an item once per bit.
				int orbIdx = cooldowns[0] - 9;
				if ((GameWorld.questFlags & 1 << 15 + orbIdx) == 0) {
					GameWorld.questFlags |= 1 << 15 + orbIdx;
					for (int i = 5; i <= 7; i++)
						if (GameWorld.itemStates[i] == 0) {
							GameWorld.giveItem(235, 252 + (i - 5), 1, null, 0);
							GameWorld.lastItemSlot = i;
							GameWorld.itemStates[i] = 3;
							break;
						}
				}

				Unit.victory = true;
				animState = 0;
			}
			return;
		default:
			return;
		}

		if (state == 10)
			setChannelAnim(0, 9);
		else if (state == 13)
			setChannelAnim(0, 12);
		else
			setChannelAnim(0, 7);

		animState = 3;
	}

	/**
	 * State machine for type 11 driven by orderPhase; each even setup case falls through into the
	 * odd case that waits.
	 */
	private void updateWait() {
		switch (animState) {
		case 0:
			setChannelAnim(0, -1);
			flags |= 1;
			velX = 0;
			velY = 0;
			animState = 1;
		case 1:
			if (orderPhase == 1) {
				animState = 2;
				return;
			}
			break;
		case 2:
			setChannelAnim(1, -1);
			setChannelAnim(2, -1);
			channels[0].drawFlags &= ~0x100;
			flags &= ~1;
			animState = 3;
		case 3:
			if (GameWorld.selectedUnit != null) {
				if (!GameWorld.autoFollowEnabled) {
					animState = 0;
					return;
				}

				GameWorld.attachedUnit = GameWorld.selectedUnit.unitType;
				setChannelAnim(0, 4);
			} else if (GameWorld.cutsceneState == 0) {
				setChannelAnim(0, 5);
			}

			if (orderPhase == 0) {
				animState = 0;
				return;
			}
			if (orderPhase == 2) {
				animState = 6;
				return;
			}
			if (orderPhase == 3) {
				animState = 4;
				return;
			}
			break;
		case 4:
			setChannelAnim(0, 4);
			flags &= ~1;
			animState = 5;
		case 5:
			if (orderPhase != 3) {
				animState = 2;
				return;
			}
			break;
		case 6:
			GameWorld.playSound(1, 9, 1, 100, 0);
			setChannelAnim(0, 6);
			animState = 7;
		case 7:
			if (orderPhase == 0) {
				animState = 0;
				return;
			}

			if (channelDone(0)) {
				animState = 2;
				orderPhase = 1;
			}
			break;
		case 16:
			setChannelAnim(0, 3);
			channels[0].looping = false;
			flags &= ~1;
			animState = 17;
			channels[0].drawFlags |= 0x100;
		case 17:
			if (channelDone(0)) {
				GameWorld.setMessage(19);
				return;
			}
			break;
		case 18:
			channels[0].holdFrame = true;
			flags &= ~1;
			animState = 19;
			channels[0].drawFlags |= 0x100;
		case 19:
			if (channels[0].finished) {
				GameWorld.setMessage(0);
				animState = 2;
				channels[0].holdFrame = false;
				channels[0].looping = true;
				return;
			}
			break;
		case 24:
			setChannelAnim(0, 1);
			channels[0].looping = true;
			animState = 25;
		case 25:
			return;
		case 26:
			setChannelAnim(0, 0);
			setChannelAnim(1, 0);
			animState = 27;
		case 27:
			return;
		case 28:
			setChannelAnim(0, 2);
			setChannelAnim(2, -1);
			animState = 29;
		case 29:
			return;
		default:
			break;
		}
	}

	/**
	 * Setup cases 10 and 12 fall through into their waiting cases; state 2 goes to 3, and on
	 * states 2, 3 and when case 13 finishes, unit 11's channel 0 is cleared.
	 */
	private void updateDefend() {
		switch (animState) {
		case 0:
			animState = 1;
			return;
		case 1:
			return;
		case 2:
			animState = 3;
			break;
		case 3:
			break;
		case 10:
			setChannelAnim(0, 3);
			animState = 11;
		case 11:
			GameWorld.units[11].setChannelAnim(0, -1);
			if (channels[0].finished) {
				setChannelAnim(0, 0);
				channels[0].looping = true;
				restoreChannelPriority(-1);
				if (unitType == 15) {
					setChannelAnim(1, 4);
					channels[1].drawLevel = 10;
				} else if (unitType == 19) {
					setChannelAnim(1, 4);
					setChannelPriority(0, 4);
					setChannelPriority(1, 8);
					if (GameWorld.tileAtWorld(worldX, worldY) == 4)
						setChannelAnim(0, 5);
				} else if (unitType == 41) {
					setChannelAnim(1, 4);
					channels[1].drawLevel = 7;
				} else {
					setChannelAnim(1, -1);
				}

				GameWorld.placeShadow(channels[0], worldX, worldY, flags >> 16 & 0xf);
				animState = 0;
			}
			return;
		case 12:
			setChannelAnim(0, 2);
			channels[0].looping = false;
			setChannelPriority(-1, 14);
			setChannelAnim(1, 1);
			animState = 13;
		case 13:
			GameWorld.units[11].setChannelAnim(0, -1);
			if (channels[0].finished) {
				animState = 2;
				animState = 3;
				break;
			}
			return;
		default:
			return;
		}
		GameWorld.units[11].setChannelAnim(0, -1);
	}

	/**
	 * With quest bit 0, type 39 wanders orthogonally at 1024 per update for 320 updates, picking a
	 * new random direction when stopped or on a roll of 5 or less.
	 */
	private void updateSpecial() {
		if ((GameWorld.questFlags & 1) != 0) {
			switch (animState) {
			case 0:
				setChannelAnim(0, 4);
				velX = 0;
				velY = 0;
				break;
			case 1:
				velX = 0;
				velY = 0;
				followTicks = 320;

				animState = 2;
			case 2:
				// wander in a random direction until the timer runs out
				if (--followTicks <= 0)
					animState = 0;
				else if (isMoving() == false || GameWorld.random(0, 100) <= 5) {
					shuffleBytes(dirOrder, 4);
					facing = dirOrder[0];
					velX = 1024 * Unit.dirDeltas[(facing << 1) + 0];
					velY = 1024 * Unit.dirDeltas[(facing << 1) + 1];
					setChannelAnim(0, 0 + facing);
				}
				break;
			default:
				break;
			}

			if (kindIndex != -1) {
				GameWorld.savedPositions[kindIndex][0] = worldX;
				GameWorld.savedPositions[kindIndex][1] = worldY;
			}
		}
	}

	/**
	 * Shuffles the first length entries, swapping each with an index drawn by GameWorld.random(0,
	 * i + 1).
	 */
	private static void shuffleBytes(byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			int n = GameWorld.random(0, i + 1);

			byte swapBuffer = buffer[i];
			buffer[i] = buffer[n];
			buffer[n] = swapBuffer;
		}
	}

	private void applyDisplacement() {
		worldX += channels[0].getDisplacement(false) << 8;
		worldY += channels[0].getDisplacement(true) << 8;
	}

	/**
	 * With a queued direction, turns, sets velocity and re-centres on the cross axis so the unit
	 * stays in its lane (vertical moves snap x, horizontal ones y); otherwise only the animation
	 * changes.
	 */
	final void queueAction(int code, int arg) {
		if (lastDir != -1) {
			setChannelAnim(0, code + lastDir);
			facing = lastDir;
			lastDir = -1;
			setVelocityFromFacing(arg);
			if (facing == 0) {
				worldX = ((worldX / 16 >> 8) * 16 << 8) + 2048;
			} else if (facing == 1)
				worldX = ((worldX / 16 >> 8) * 16 << 8) + 2048;
			else if (facing == 2)
				worldY = ((worldY / 16 >> 8) * 16 << 8) + 2048;
			else if (facing == 3)
				worldY = ((worldY / 16 >> 8) * 16 << 8) + 2048;
		} else
			setChannelAnim(0, code + facing);
	}

	final void setVelocityFromFacing(int arg) {
		if (facing == 0) {
			velX = 0;
			velY = -arg;
		} else if (facing == 1) {
			velX = 0;
			velY = arg;
		} else if (facing == 2) {
			velX = -arg;
			velY = 0;
		} else if (facing == 3) {
			velX = arg;
			velY = 0;
		}
	}

	/**
	 * -1 clears a channel. For commanders, channel-1 animation 12 is suppressed in area 3 sub-area
	 * 2, and animations 10 to 12 play a sound at most once per 128 passes of cooldowns[0], which
	 * any channel-1 animation arms.
	 */
	final boolean setChannelAnim(int ch, int which) {
		if (which == -1) {
			channels[ch].currentAnim = -1;
			return true;
		}

		if (ch == 1 && unitType < 9) {
			if (GameWorld.subArea == 2
				&& GameWorld.area == 3
				&& which == 12) {
				channels[ch].currentAnim = -1;
				return false;
			}

			if (cooldowns[0] < 0) {
				cooldowns[0] = 128;
				if (which != 12 && which != 11) {
					if (which == 10)
						GameWorld.playSound(1, 10 + unitType, 1, 100, 0);
				} else
					GameWorld.playSound(1, 10 + unitType, 1, 100, 0);
			}
		}

		return channels[ch].play(which);
	}

	/**
	 * A negative channel shifts the layers together: channel 0 moves to pri and the others by the
	 * same amount (only channel 0 for commanders), e.g. 6, 0, 5 with pri 14 become 14, 8, 13.
	 * Channel 0's level is saved once, -2 meaning nothing saved.
	 */
	final void setChannelPriority(int ch, int pri) {
		int dif = 0;

		if (ch < 0) {
			int l1 = channels.length;
			for (int l = 0; l < l1; l++) {
				if ((unitType >= 9 || l == 0) && channels[l] != null) {
					if (l == 0) {
						if (moving == true) {
							channels[l].drawLevel = 6;
							moving = false;
						}

						if (attacking == true && unitType < 9) {
							channels[l].drawLevel = 6;
							attacking = false;
						}

						dif = pri - channels[l].drawLevel;
						if (channels[l].savedDrawLevel == -2)
							channels[l].savedDrawLevel = channels[l].drawLevel;
					} else if (l == 1 && unitType == 41 && attacking) {
						attacking = false;
						channels[l].drawLevel = 7;
					}

					channels[l].drawLevel += dif;
				}
			}
		} else {
			channels[ch].savedDrawLevel = channels[ch].drawLevel;
			channels[ch].drawLevel = pri;
		}
	}

	/**
	 * Reverses setChannelPriority: the group form shifts back by channel 0's saved difference, the
	 * single form restores the saved level.
	 */
	final void restoreChannelPriority(int ch) {
		int dif = 0;
		if (ch < 0) {
			int l1 = channels.length;
			for (int l = 0; l < l1; l++) {
				if ((unitType >= 9 || l == 0) && channels[l] != null) {
					if (l == 0 && channels[l].savedDrawLevel != -2)
						dif = channels[l].savedDrawLevel - channels[l].drawLevel;

					channels[l].drawLevel += dif;
					channels[l].savedDrawLevel = -2;
				}
			}
		} else if (channels[ch].savedDrawLevel != -1) {
			channels[ch].drawLevel = channels[ch].savedDrawLevel;
			channels[ch].savedDrawLevel = -1;
		}
	}

	private void addChannelFlag(int ch, int flag) {
		if (ch < 0) {
			int l1 = channels.length;
			for (int l = 0; l < l1; l++) {
				channels[l].drawFlags |= flag;
			}
		} else {
			channels[ch].drawFlags |= flag;
		}
	}

	/**
	 * A cleared channel counts as done.
	 */
	final boolean channelDone(int ch) {
		AnimChannel ld;
		if ((ld = channels[ch]).currentAnim == -1)
			return true;
		else
			return ld.isDone();
	}

	final boolean isMoving() {
		if (velX == 0 && velY == 0)
			return false;
		else
			return true;
	}

	final boolean isInZone(int zone) {
		return isPointInZone(zone, worldX, worldY);
	}

	/**
	 * Converts world coordinates to a cell and tests it against the zone's inclusive cell range; a
	 * zone at x 32 px, width 48 px covers columns 2 to 5.
	 */
	private static boolean isPointInZone(int zone, int x, int y) {
		int baseX = (zone - 200) * 5;
		int xx = x / 16 >> 8;
		int yy = y / 16 >> 8;

		if (xx >= zoneTable[baseX + 0] / 16
			&& xx <= (zoneTable[baseX + 0] + zoneTable[baseX + 2]) / 16
			&& yy >= zoneTable[baseX + 1] / 16
			&& yy <= (zoneTable[baseX + 1] + zoneTable[baseX + 3]) / 16)
			return true;
		else
			return false;
	}

	/**
	 * Same test for coordinates already given in cells.
	 */
	static final boolean isPointInZoneStatic(int zone, int x, int y) {
		int baseX = (zone - 200) * 5;

		if (x >= zoneTable[baseX + 0] / 16
			&& x <= (zoneTable[baseX + 0] + zoneTable[baseX + 2]) / 16
			&& y >= zoneTable[baseX + 1] / 16
			&& y <= (zoneTable[baseX + 1] + zoneTable[baseX + 3]) / 16)
			return true;
		else
			return false;
	}

	/**
	 * The first of zones 215..217 containing the unit decides: a locked location gives -1, an
	 * unlocked one its key when outside area 0 or once its unlock step is reached.
	 */
	final int findZoneEntry() {
		int zone = 215;
		while (zone <= 217) {
			if (!isInZone(zone)) {
				zone++;
				continue;
			}

			short k;
			if (GameWorld.isLocationLocked(k = zoneTable[(zone - 200) * 5 + 4])) {
				return -1;
			}

			if (GameWorld.area != 0 || GameWorld.storyStep >= GameWorld.locationUnlockStep[k - 1])
				return k;
			break;
		}
		return -1;
	}

	final void stopChannels() {
		for (int i = 1; i <= 2; i++) {
			if (channels[i] != null) {
				setChannelAnim(i, -1);
			}
		}
	}

	static final void markBlocked(int where, int what) {
		Unit.blockedMask[where] |= 1 << what;
	}

	private static void unmarkBlocked(int where, int what) {
		Unit.blockedMask[where] &= ~(1 << what);
	}

	final void clearOwnBlock() {
		for (int i = 0; i < 9; i++) {
			Unit.blockedMask[i] &= ~(1 << unitType);
		}
	}

	static final void clearAllBlocks() {
		for (int i = 0; i < 9; i++)
			Unit.blockedMask[i] = 0;
	}

	/**
	 * what is a mask, so -1 asks whether anyone holds the slot.
	 */
	private static boolean isBlocked(int where, int what) {
		if ((Unit.blockedMask[where] & what) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Reports no claims while a dialog is active.
	 */
	static final boolean anyBlocked() {
		if (GameWorld.activeDialog >= 0)
			return false;

		for (int i = 0; i < 9; i++) {
			if (Unit.blockedMask[i] != 0)
				return true;
		}
		return false;
	}

	/**
	 * True only when this unit alone holds the slot: mask 0b100 with what 2 passes, 0b101 does
	 * not.
	 */
	private static boolean isOnlyBlocker(int where, int what) {
		int mask = 1 << what;
		if ((Unit.blockedMask[where] & mask) != 0
			&& (Unit.blockedMask[where] & ~mask) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Tests a cell offset against a 12 by 11 cell window from the camera's cell.
	 */
	private static boolean isInViewport(int cell) {
		int cx = cell % GameWorld.mapWidth;
		int cy = cell / GameWorld.mapWidth;
		int left = GameWorld.cameraX / 16 >> 8;
		int top = GameWorld.cameraY / 16 >> 8;
		if (cx >= left && cx <= left + 11 && cy >= top && cy <= top + 10)
			return true;
		else
			return false;
	}
}
