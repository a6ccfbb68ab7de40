/*
 * Runs one level of a tile-and-block puzzle: it holds every game object (tiles, lasers, their rays
 * and the master, mirror and ghost blocks), drives them through a message-based state machine, and
 * draws the world and a HUD on the canvas. Each frame, update reads keys, accelerometer and touch,
 * sends MSG_UPDATE to the current state, then recomputes sprite screen positions, refreshes draw
 * priorities when flagged, and sorts objects for painting. Game objects report back through the
 * public notify methods; these either post a message to the state machine or raise flags that are
 * handled at the end of the next updateGameObjects. switchState only records the next state, and
 * processMessage then runs the old state's EXIT and the new state's ENTER, repeating while ENTER
 * handlers request further states. The level loader must call setLevelLayersDataTab and
 * addGameObject for every tile and laser before notifyStartLevel, because initialize reads the
 * start tile, the exit tile and the layer widths.
 */
package com.talvatra.puzzle;

import android.graphics.Canvas;
import android.util.Log;

public class GameLogic {

	/* Backgrounds IDs */
	private static final int[] BACKGROUND_IDS    = { 51,     198, 199, 200, 201 };

	/* Animation IDs */
	private static final int ANIMATION_MOVE_EFFECT = 0;
	/**
	 * Show and hide animations come in pairs in the award sprite, gold first, then silver, bronze
	 * and the FX pair. resetBlockAwards and updateHUD compute indices from this layout, so the
	 * order must not change: award i uses SHOW_FX - (i + 1) * BLOCKS_ANIM_NO, giving 4 (bronze)
	 * for i = 0, 2 (silver) for i = 1 and 0 (gold) for i = 2, and its hide animation is one above
	 * that.
	 */
	private static final int BLOCKS_ANIM_ID_SHOW_GOLD = 0;
	private static final int BLOCKS_ANIM_ID_HIDE_GOLD = 1;
	private static final int BLOCKS_ANIM_ID_SHOW_SILVER = 2;
	private static final int BLOCKS_ANIM_ID_HIDE_SILVER = 3;
	private static final int BLOCKS_ANIM_ID_SHOW_BRONZE = 4;
	private static final int BLOCKS_ANIM_ID_HIDE_BRONZE = 5;
	private static final int BLOCKS_ANIM_ID_SHOW_FX = 6;
	private static final int BLOCKS_ANIM_ID_HIDE_FX = 7;
	
	/* Block awards timing and layout */
	private static final int BLOCK_SHOW_TIMER = 500;

	/**
	 * Number of award icons and the size of blocksAward and blocksFX. blockToRemove starts at this
	 * value, which means no award has been taken away yet.
	 */
	private static final int BLOCKS_NO = 3;
	/**
	 * Width of one show/hide animation pair; it is the stride used in the award animation index
	 * arithmetic.
	 */
	private static final int BLOCKS_ANIM_NO = 2;
	
	/**
	 * Indexed by ResourceManager.currentResolution; each of these arrays has four entries.
	 */
	private static final int[] BLOCKS_OFFSET_X = { 70, 120, 120, 70 };
	private static final int[] BLOCKS_OFFSET_Y = { 5, 6, 6, 5 };
	private static final int[] BLOCKS_MARGIN   = { 2, 4, 4, 2 };
	
	/**
	 * Award icons; createBlockAwards places bronze at index 0, silver at 1 and gold at 2, from
	 * left to right.
	 */
	private ScreenElement[] blocksAward = new ScreenElement[BLOCKS_NO];
	/**
	 * One effect sprite per award, created at the same position as the matching award and painted
	 * on top of it.
	 */
	private ScreenElement[] blocksFX    = new ScreenElement[BLOCKS_NO];
	
	/**
	 * Y position of the restart button for each resolution. createBlockAwards applies it and
	 * replaces the position that createHUD gave the button.
	 */
	private static final int[] HUD_RESTART_OFFSET_Y        = { 0, 0, 0, 5 };

	/* Block awards states */
	private static final int STATE_BLOCK_SHOW = 0;
	/**
	 * IDLE does no timed work. REMOVE plays the hide animation of blockToRemove once on the next
	 * updateHUD, then falls back to IDLE.
	 */
	private static final int STATE_BLOCK_IDLE = 1;
	private static final int STATE_BLOCK_REMOVE = 2;

	/* HUD numbers on blocks data*/
	private int currentBlockShown;
	private int blockTimer;
	private int blockState;
	/**
	 * Counts down from BLOCKS_NO: 2 means gold has been removed and 1 means silver too. The guards
	 * in updateHUD compare against it, so each removal triggers only once per level attempt.
	 */
	private int blockToRemove;
	
	private static final int   NUM_CLOUDS                    = 3;
	/**
	 * Tiles draw on layer 0 and everything else on layer 1. Falling blocks are moved to layer 0 so
	 * they sort below the tiles they drop past.
	 */
	private static final int   DRAW_LAYER_ID_TILES = 0;
	private static final int   DRAW_LAYER_ID_OBJECTS = 1;
	private static final int   NUM_DRAW_LAYERS = 2;
	
	/**
	 * computeDrawPriority weights the level layer by 600 and the draw layer by 300. Position
	 * within a level layer adds a value below the width times height of that layer, which must
	 * stay under 300 for draw layers not to overlap.
	 */
	private static final int   DRAW_PRIORITY_MODIFIER_LAYER                 = 600;
	private static final int   DRAW_PRIORITY_MODIFIER_DRAW_LAYER            = 300;
	/**
	 * Static, so the size is shared by every instance; the constructor and setNewDimension write
	 * it.
	 */
	private static int canvasWidth;
	private static int canvasHeight;

	/**
	 * Size of blocks; the three ID_BLOCK constants index into it and currentBlock holds one of
	 * them.
	 */
	public static final int NUM_BLOCKS = 3;
	private static final int   ID_BLOCK_MASTER                               = 0;
	private static final int   ID_BLOCK_MIRROR                               = 1;
	private static final int   ID_BLOCK_GHOST                                = 2;

	// cloud ids
	private static final int   ID_CLOUD_SMALL                                = 0;
	private static final int   ID_CLOUD_MEDIUM                               = 1;
	private static final int   ID_CLOUD_BIG                                  = 2;

	/**
	 * Capacity of gameObjects. addGameObject does not check it, so a level's tiles, lasers, rays
	 * and the three blocks together must fit.
	 */
	private static final int   MAX_GAME_OBJECTS 			                 = 300;
	private static final int   MAX_OBJECTS_ON_DRAW_LAYER                     = 300;

	/**
	 * Messages sent from the public notify methods rather than from input.
	 */
	private static final int MSG_BLOCK_FALL = 9;
	private static final int MSG_RESPAWN_GHOST_BLOCK = 11;
	private static final int MSG_RESPAWN_MIRROR_BLOCK = 12;

	// inner communication messages
	private static final int   MSG_ENTER                                     = 0;
	/**
	 * processMessage sends ENTER and EXIT around every state change, passing on the param of the
	 * message that caused it. For MSG_UPDATE the param is the frame time in milliseconds.
	 */
	private static final int   MSG_EXIT                                      = 1;
	private static final int   MSG_UPDATE                                    = 2;
	private static final int   MSG_TELEPORT                                  = 3;
	private static final int   MSG_FINISH_LEVEL                              = 6;
	private static final int   MSG_START_LEVEL                               = 8;
	private static final int   MSG_PROCESSING_SWITCH                         = 13;
	private static final int   MSG_ACTION_MOVE_UP                            = 14;
	private static final int   MSG_ACTION_MOVE_DOWN                          = 15;
	private static final int   MSG_ACTION_MOVE_LEFT                          = 16;
	private static final int   MSG_ACTION_MOVE_RIGHT                         = 17;
	private static final int   MSG_ACTION_CANCEL                             = 18;
	private static final int   MSG_ACTION_ACCEPT                             = 19;
	private static final int   MSG_SWITCH_PLAYERS                            = 21;
	private static final int   MSG_PROCESSING_SWITCHES                       = 22;
	private static final int   MSG_PROCESSING_TELEPORTS                      = 23;
	private static final int   MSG_FINISHED_PROCESSING_SWITCH_NOTIFY         = 24;
	private static final int   MSG_MASTER_BLOCK_FELL_DOWN                    = 25;

	// empty parameters 
	private static final int   PARAM_NONE                                    = 0;

	// game states
	private static final int   STATE_IDLE                                     = 0;
	/**
	 * The values only serve as switch labels in processState and debugChangeMessageIdToStringName;
	 * they need not be contiguous but must stay distinct.
	 */
	private static final int   STATE_GAME                                     = 1;
	private static final int   STATE_TELEPORTING                              = 2;
	private static final int   STATE_FINISH_LEVEL                             = 4;
	private static final int   STATE_PROCESSING_SWITCH						 = 6;
	private static final int   STATE_SWITCH_PLAYERS							 = 12;
	private static final int   STATE_PROCESSING_SWITCH_OBJECT                = 15;
	private static final int   STATE_MASTER_BLOCK_FALLING					 = 7;
	private static final int   STATE_RESTART_LEVEL							 = 8;
	private static final int   STATE_RESPAWN_GHOST_BLOCK                     = 9;
	private static final int   STATE_RESPAWN_MIRROR_BLOCK                    = 10;
	private static final int   STATE_GO_TO_END_TILE							 = 11;
	
	/** Current block on the level that the player is controlling. */
	private short currentBlock;

	/**
	 * Used when two or more teleports are buffered; STATE_TELEPORTING handles the case of exactly
	 * one.
	 */
	private static final int   STATE_PROCESSING_TELEPORTS                     = 14;
	
	private static final int 			  STATE_PROCESSING_SWITCHES = 13;
	
	/** Main list of all items in the world. */
	private GameObject[] gameObjects;

	/** Auxilary list of items in the world. */
	private GameObject[] auxGameObjects;

	/** Temp variables to hold process state */
	private int            currentState = STATE_IDLE;
	/**
	 * Target of a pending transition. switchState writes it and processMessage commits it.
	 */
	private int            newState;
	/**
	 * Set by switchState and cleared by the transition loop in processMessage.
	 */
	private boolean        stateChanged;

	private int[] auxRect;

	/** Timer that throttles the arrow animation. */
	private int slowDownTimer;
	/**
	 * Makes updateGameObjects call gatherNotificationsFromTiles after all objects have been
	 * updated; cleared once handled.
	 */
	private boolean needToGatherNotificationsFromTiles;
	
	// teleporting specific data
	private boolean processingTeleports;
	/**
	 * Destination and block for a single teleport; checkProcessingTeleports copies them from slot
	 * 0 of the teleport buffers.
	 */
	private Tile teleportDestinationTile;
	private Block teleportBlock;
	
	// switch processing data
	private int numSwitchesToProcess;
	/**
	 * Stack of uid arrays, one per activated switch, pushed by notifySwitchActivated. Only four
	 * slots exist, so at most four switches may be waiting at once. Processing always works on the
	 * top entry, numSwitchesToProcess - 1.
	 */
	private short[][] switchLinkedUidsBuffer;
	/**
	 * Linked objects of the top switch not yet visited. PROCESSING_SWITCH_OBJECT reads index
	 * numSwitchObjectsToNotify - 1, so they are visited from the last uid to the first.
	 */
	private int numSwitchObjectsToNotify;
	/**
	 * Object the camera is currently panning to during PROCESSING_SWITCH_OBJECT; cleared by
	 * immediatelyFinishProcessingSwitches.
	 */
	private GameObject switchLinkedObject;
	
	/**
	 * Both share one screen position; updateHUD makes exactly one of them visible depending on
	 * GameCanvas.currentScale.
	 */
	private ScreenElement zoomIn, zoomOut;
	
	/** Hold game objects for teleporting: destination tiles and teleported blocks */
	private GameObject[] viewPortTeleportTilesTab;
	/**
	 * Buffered teleports: slot k holds a block, and the same slot of viewPortTeleportTilesTab
	 * holds its destination. sizeOfViewPortTeleportBlocks counts filled slots, at most four.
	 */
	private Block[] viewPortTeleportBlocksTab;
	private int sizeOfViewPortTeleportBlocks = 0;
	
	/**
	 * Slot being animated in STATE_PROCESSING_TELEPORTS; reset to 0 on that state's EXIT and on
	 * restart.
	 */
	private int indexOfViewPortTeleportBlock = 0;
	private Image background;
	/**
	 * Marker over the active block, placed by showArrowPointingBlock and painted only while the
	 * state is STATE_GAME.
	 */
	private ScreenElement arrowPointingBlock;
	
	/** Base HUD */
	private ScreenElement hudMoveEffect;
	/**
	 * Text of the move counter, rewritten on each notifyBlockStartsMoving and on restart.
	 */
	private ScreenElement hudNumberOfMoves;
	private ScreenElement hudLevelNumber;
	private ScreenElement hudRestartButton;

	/**
	 * Menu button; its touch region id 10 sends MSG_ACTION_CANCEL, which opens the pause menu.
	 */
	private ScreenElement enterMenuButton;

	/**
	 * Both switch buttons sit at the same spot and at most one is visible; the one shown offers
	 * control of the block that is not active.
	 */
	private ScreenElement switchToGhostBlockButton;
	private ScreenElement switchToMasterBlockButton;
	
	private int[] cloudsDrawOffsetY;
	/**
	 * Cloud x offsets in fixed point, advanced by updateClouds and turned back into integers by
	 * paintClouds. The arrays are indexed by the ID_CLOUD constants.
	 */
	private int[] cloudsDrawOffsetXFP;
	private int[] cloudsSpeedStepFP;
	/**
	 * Image ids of the three clouds for the current level pack, filled by createClouds.
	 */
	private int[] clouds;

	/**
	 * Also appended to gameObjects, so blocks are updated, sorted and painted with everything
	 * else; this array gives direct access by ID.
	 */
	private Block[] blocks;
	/**
	 * Counted in notifyBlockStartsMoving and compared against Config.LEVEL_MOVES to take awards
	 * away.
	 */
	private int movesOnCurrLevel = 0;
	
	// level specific data parameters
	/** level layer info: layerWidth, layerHeight in tiles */
	private int[][] levelLayersDataTab;
	/**
	 * Number of filled slots in gameObjects; addGameObject appends at this index.
	 */
	private int numGameObjects = 0;
	/**
	 * Makes update recompute draw priorities for all objects once; set whenever a block moves,
	 * spawns, teleports or changes draw layer.
	 */
	private boolean needToComputeDrawPriority;
	/**
	 * Length of the prefix of gameObjects that checkGameObjectsVisibility fills and that is sorted
	 * and painted.
	 */
	private int numVisibleGameObjects = 0;
	private BitmapFont hudFont;
	
	/**
	 * When true, camera states update the viewport at its set speed without first recomputing a
	 * distance-based velocity.
	 */
	private boolean maxSpeedViewport;
	/**
	 * Phase flag for the camera trips that go to a target and then return: false on the way out,
	 * true on the way back.
	 */
	private boolean isBack;
	/**
	 * Makes updateGameObjects run checkBlockStandOrFall once after the next object updates.
	 */
	private boolean needToCheckIfBlocksStandOrFall;

	/** Constructor. Initialize all critical data. */
	public GameLogic() {
		// The constructor only allocates buffers, sets block movement steps for the current
		// resolution and fits the viewport to the canvas. The level itself is built later, when
		// notifyStartLevel reaches initialize.
		canvasWidth = GameCanvas.getInstance().getWidth();
		canvasHeight = GameCanvas.getInstance().getHeight();

		gameObjects = new GameObject[MAX_GAME_OBJECTS];
		// Scratch list for sortObjectsOnGameObjectsLayer; one contiguous run of object-layer
		// entries must not exceed 75.
		auxGameObjects = new GameObject[75];
		
		// Four rows: at most four activated switches can wait at once.
		switchLinkedUidsBuffer = new short[4][];
		
		viewPortTeleportTilesTab = new GameObject[4];
		viewPortTeleportBlocksTab = new Block[4];
		
		cloudsDrawOffsetY = new int[NUM_CLOUDS];
		cloudsDrawOffsetXFP = new int[NUM_CLOUDS];
		cloudsSpeedStepFP = new int[NUM_CLOUDS];
		clouds = new int[NUM_CLOUDS];

		blocks = new Block[NUM_BLOCKS];

		auxRect = new int[4];

		// Must run before any block moves, since Block uses these steps to animate movement
		// between tiles.
		initBlockMoveStep();
		
		Viewport.getInstance().init(0, 0, canvasWidth, canvasHeight);

		currentState = STATE_IDLE;
		// STATE_IDLE has no ENTER case, so this call changes nothing; the machine then waits for
		// MSG_START_LEVEL.
		processMessage(MSG_ENTER, PARAM_NONE);
	}
	
	/**
	 * Appends the object and picks its draw layer: tiles go to layer 0, everything else to layer
	 * 1. Used by the level loader, createBlocks and addLaserRay, so tiles are added before blocks
	 * and rays.
	 */
	public void addGameObject(GameObject gameObject) {
		gameObjects[numGameObjects++] = gameObject;
		
		if(gameObject.isTile()) {			
			gameObject.setDrawLayer(DRAW_LAYER_ID_TILES);
		}
		else {
			gameObject.setDrawLayer(DRAW_LAYER_ID_OBJECTS);
		}
	}
	
	/**
	 * Relies on checkGameObjectsVisibility having packed the visible objects into the front of
	 * gameObjects. It first orders that prefix by draw priority, then reorders overlapping sprites
	 * within the object layer.
	 */
	private void sortVisibleGameObjects() {
		sortUsingQuickSortByDrawPriorityAsc(gameObjects, 0, numVisibleGameObjects - 1);
		sortObjectsOnGameObjectsLayer(gameObjects, numVisibleGameObjects);
	}
	
	/**
	 * Finds the first entry whose draw layer is the object layer and copies the contiguous run of
	 * such entries into auxGameObjects. Because level layers are 600 apart in priority, that run
	 * covers only the lowest level layer holding objects. For every ordered pair in the run whose
	 * sprites overlap, if the first object comes before the second in gameObjects,
	 * Utils.moveBeforeInArray is called with the second object and the first. auxGameObjects keeps
	 * the original order while gameObjects changes, and the pair loop costs n squared checks.
	 */
	private void sortObjectsOnGameObjectsLayer(GameObject[] gameObjects, int numGameObjects) {
		int startPosition = 0;
		int drawLayerObjectsCount = 0;
		
		for(int i = 0; i < numGameObjects; i++) {
			if(gameObjects[i].getDrawLayer() == DRAW_LAYER_ID_OBJECTS) {				
				startPosition = i;
				break;
			}
		}
		
		for(int i = startPosition; i < numGameObjects; i++) {
			if(gameObjects[i].getDrawLayer() == DRAW_LAYER_ID_OBJECTS) {
				auxGameObjects[drawLayerObjectsCount++] = gameObjects[i];
			}
			else { break; }
		}
		
		// iterate through continous sub-array of Game Objects that need to be sorted by overlap
		GameObject object1;
		GameObject object2;
		// Both orders of each pair are visited, so each overlapping pair gets two checks.
		for(int i = 0; i < drawLayerObjectsCount; i++) {
			object1 = auxGameObjects[i];
			
			for(int j = 0; j < drawLayerObjectsCount; j++) {
				object2 = auxGameObjects[j];
				
				if(object1 != object2) {					
					if(object1.isOverlapping(object2)) {
						if(Utils.isBeforeInArray(gameObjects, startPosition, drawLayerObjectsCount, object1, object2)) {
							Utils.moveBeforeInArray(gameObjects, startPosition, drawLayerObjectsCount, object2, object1);
						}
					}
				}
			}
		}
	}

	/**
	 * In-place quicksort of the inclusive range lo..hi, with the middle element as pivot. The
	 * range must hold at least one object. The two scans stop at the pivot itself, because an
	 * object is never less or greater than itself, which keeps i and j inside the range. The sort
	 * is not stable, so objects whose keys compare equal may swap from frame to frame.
	 */
	private void sortUsingQuickSortByDrawPriorityAsc(GameObject[] gameObjects, int lo, int hi) {
		int i = lo;
		int j = hi;
		
		GameObject middleGameObject = gameObjects[(lo + hi) / 2];

		// partition
		do {
			while (gameObjectLessThan(gameObjects[i], middleGameObject)) {
				i++;
			}
			while (gameObjectGreaterThan(gameObjects[j], middleGameObject)) {
				j--;
			}
			
			if (i <= j) {
				GameObject auxGameObject;
				
				// swap
				auxGameObject = gameObjects[i];
				gameObjects[i] = gameObjects[j];
				gameObjects[j] = auxGameObject;
				
				i++;
				j--;
			}
		} while (i <= j);

		if (lo < j) {
			sortUsingQuickSortByDrawPriorityAsc(gameObjects, lo, j);
		}
		if (i < hi) {
			sortUsingQuickSortByDrawPriorityAsc(gameObjects, i, hi);
		}
	}
	
	/**
	 * The modifier only breaks ties: with equal priorities of 326 and modifiers of 0 and 2, the
	 * sums are 326 and 328. With different priorities the modifier is ignored.
	 */
	private boolean gameObjectGreaterThan(GameObject go1, GameObject go2) {
		if (go1.getDrawPriority() == go2.getDrawPriority()) {			
			return (go1.getDrawPriority() + (go1.getDrawPriorityModifier())) > (go2.getDrawPriority() + (go2.getDrawPriorityModifier()));
		}
		else {			
			return (go1.getDrawPriority() > go2.getDrawPriority());
		}
	}
	
	private boolean gameObjectLessThan(GameObject go1, GameObject go2) {
		if (go1.getDrawPriority() == go2.getDrawPriority()) {			
			return (go1.getDrawPriority() + (go1.getDrawPriorityModifier())) < (go2.getDrawPriority() + (go2.getDrawPriorityModifier()));
		}
		else {			
			return (go1.getDrawPriority() < go2.getDrawPriority());
		}
	}
		
	/**
	 * The first message goes to the current state; after that each pending change runs EXIT on the
	 * old state, commits the new one, then runs ENTER. ENTER handlers may request another state,
	 * so one call can chain several changes. For example, GAME's update with one buffered switch
	 * goes to PROCESSING_SWITCHES, whose ENTER goes to PROCESSING_SWITCH, whose ENTER goes to
	 * PROCESSING_SWITCH_OBJECT. A nested call, such as checkProcessingTeleports inside GAME's
	 * update, consumes its own transitions before returning.
	 */
	private void processMessage(int message, int param) {
		processState(currentState, message, param);
			
		while (stateChanged) {
			processState(currentState, MSG_EXIT, param);

			currentState = newState;
			stateChanged = false;

			processState(currentState, MSG_ENTER, param);
		}
	}

	/**
	 * Two-level dispatch on state, then message; any pair without a case is ignored.
	 */
	private void processState(int state, int msg, int param) {
		
		switch (state) {
		case STATE_IDLE:
			switch (msg) {
			case MSG_START_LEVEL:
				
				// Builds HUD, blocks, clouds, laser rays and screen elements, then GO_TO_END_TILE
				// pans to the exit and back before play begins.
				initialize();
				
				switchState(STATE_GO_TO_END_TILE);
				break;
			}
			break;
		case STATE_RESTART_LEVEL:
			switch (msg) {
			case MSG_ENTER:
				// Every object returns to its default state first. The master block is then put on
				// the start tile, and tile occupancy and laser rays are rebuilt from those
				// positions. A restart from the pause menu may come in the middle of a teleport,
				// whose EXIT never runs, so the teleport buffer is emptied here too.
				for(int i = 0; i < numGameObjects; ++i) {
					gameObjects[i].restoreDefaultState();
				}
				sizeOfViewPortTeleportBlocks = 0;
				indexOfViewPortTeleportBlock = 0;

				// A fall leaves the master block on the tile draw layer, so it is moved back to
				// the object layer before it is placed.
				getMasterBlock().setDrawLayer(DRAW_LAYER_ID_OBJECTS);
				getMasterBlock().setPosition(getPositionStartX(), getPositionStartY());
				getMasterBlock().setLayer(getStartPositionLayer());
				
				// set current BLock to master Block
				currentBlock = ID_BLOCK_MASTER;
				
				// The camera pans rather than jumps; the update case spawns the master block only
				// once the view arrives.
				Viewport.getInstance().setTarget(getActivePlayer());
				
				movesOnCurrLevel = 0;
				hudNumberOfMoves.setText(""+ movesOnCurrLevel);
					
				switchToGhostBlockButton.setVisible(false);
				switchToMasterBlockButton.setVisible(false);
	
				needToComputeDrawPriority = true;
				
				// Order matters: block claims are rebuilt first, because processLaserRays cuts
				// each ray at the first tile held by a non-ray object.
				checkBlocksOnTiles();
				processLaserRays();
				break;
			case MSG_UPDATE:
				updateGameObjects(param);

				setVariableVelocity();
				Viewport.getInstance().update(param);
				updateClouds(param);
				
				updateHUD(param);
				
				// Until the view reaches the master block no input is handled, since this state
				// has no move cases.
				if (Viewport.getInstance().isTargetReached()) {
					getMasterBlock().spawn();
					switchState(STATE_GAME);
				}
				break;
			}
			break;
		case STATE_GAME:
			switch (msg) {
			
			case MSG_ENTER:
				// Restores the normal camera speed after the distance-based speeds of the panning
				// states.
				Viewport.getInstance().setDefaultVelocityXFP();
				Viewport.getInstance().setDefaultVelocityYFP();
				break;
			case MSG_UPDATE:
				Viewport.getInstance().update(param);
				updateGameObjects(param);
				updateClouds(param);
				updateHUD(param);

				// Pending switches take precedence. checkProcessingTeleports is then skipped,
				// processingTeleports stays set, and the teleport is handled on a later GAME
				// update.
				if(numSwitchesToProcess > 0) {
					switchState(STATE_PROCESSING_SWITCHES);
					break;
				}
				checkProcessingTeleports();
				break;
			case MSG_PROCESSING_SWITCH:
				switchState(STATE_PROCESSING_SWITCH);
				break;
			case MSG_PROCESSING_SWITCHES:
				switchState(STATE_PROCESSING_SWITCHES);
				break;
				
			case MSG_TELEPORT:
				switchState(STATE_TELEPORTING);
				break;
			case MSG_FINISH_LEVEL:
				switchState(STATE_FINISH_LEVEL);
				break;
			case MSG_BLOCK_FALL:
				// The master block is moved to the tile draw layer so it is painted below the
				// tiles it falls past.
				getMasterBlock().setDrawLayer(DRAW_LAYER_ID_TILES);
				switchState(STATE_MASTER_BLOCK_FALLING);
				break;
			
			case MSG_RESPAWN_MIRROR_BLOCK:
				switchState(STATE_RESPAWN_MIRROR_BLOCK);
				break;
				
			case MSG_RESPAWN_GHOST_BLOCK:
				switchState(STATE_RESPAWN_GHOST_BLOCK);
				break;

			case MSG_ACTION_MOVE_UP:
				// The active block moves only if its path is clear. The mirror block, when
				// enabled, copies the same direction only in that case and only if its own path is
				// also clear, so it can be held back while the active block moves.
				if(canBlockMoveUp(false)) {
					getActivePlayer().moveUp();			
					
					if(getMirrorBlock().isEnabled() && canBlockMoveUp(true)) {
						getMirrorBlock().moveUp();
					}
				}
				break;
			case MSG_ACTION_MOVE_DOWN:
				if(canBlockMoveDown(false)) {
					getActivePlayer().moveDown();
					
					if(getMirrorBlock().isEnabled() && canBlockMoveDown(true)) {
						getMirrorBlock().moveDown();
					}
				}
				break;
			case MSG_ACTION_MOVE_LEFT:
				if(canBlockMoveLeft(false)) {
					getActivePlayer().moveLeft();
					
					if(getMirrorBlock().isEnabled() && canBlockMoveLeft(true)) {
						getMirrorBlock().moveLeft();
					}
				}
				break;
			case MSG_ACTION_MOVE_RIGHT:
				if(canBlockMoveRight(false)) {
					getActivePlayer().moveRight();
					
					if(getMirrorBlock().isEnabled() && canBlockMoveRight(true)) {
						getMirrorBlock().moveRight();
					}
				}
				break;

			case MSG_ACTION_CANCEL:
				pause();
				break;
			case MSG_ACTION_ACCEPT:
			case MSG_SWITCH_PLAYERS:
				// Ignored while the active block is moving. From the ghost block, control always
				// returns to the master; from the master it passes to the ghost only if the ghost
				// is enabled and not falling. currentBlock changes before the state change, so
				// SWITCH_PLAYERS targets the newly active block. The mirror block never becomes
				// active.
				if(!getActivePlayer().isMoving()) {
					if(currentBlock == ID_BLOCK_GHOST) {	
						currentBlock = ID_BLOCK_MASTER;
						switchState(STATE_SWITCH_PLAYERS);						
					} 
					else if((currentBlock == ID_BLOCK_MASTER)) {
						if(canSwitchToGhostBlock()) {
							currentBlock = ID_BLOCK_GHOST;
							switchState(STATE_SWITCH_PLAYERS);						
						}
					}
				}
				break;

			case MSG_PROCESSING_TELEPORTS:
				switchState(STATE_PROCESSING_TELEPORTS);
				break;
			}
			break;
        case STATE_SWITCH_PLAYERS:
            switch (msg) {
                case MSG_ENTER:
                    // Plays a sound and pans the camera to the newly active block; the arrow stays
                    // hidden until EXIT.
                    GameCanvas.getInstance().notifyPlaySfx(157);
                    maxSpeedViewport = false;
                    
                    Viewport.getInstance().setTarget(getActivePlayer());
                	hideArrowPointingBlock();
                    break;                    

                case MSG_EXIT:
                    Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
                    Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
                    
                    // The visible button offers the block that is not active: with the master
                    // active it offers the ghost, and the other way round.
                    if( getGhostBlock().isEnabled() ) {
                    	showArrowPointingBlock();
                    	switchToGhostBlockButton.setVisible(currentBlock == ID_BLOCK_MASTER ? true: false);
                    	switchToMasterBlockButton.setVisible(currentBlock == ID_BLOCK_GHOST ? true: false);
                    }
                    else {
                    	switchToGhostBlockButton.setVisible(false);
                    	switchToMasterBlockButton.setVisible(false);
                    }
                    
                      break;
                case MSG_UPDATE:
                    if( maxSpeedViewport ) {
                        Viewport.getInstance().update(param);
                    }
                    else if( !getMasterBlock().isSpawning() ) {
                        setVariableVelocity();
                        Viewport.getInstance().update(param);
                    }

                    // Stay in this state until the view reaches the active player.
                    if (Viewport.getInstance().isTargetReached()) {
                        switchState(STATE_GAME);
                    }

                    updateGameObjects(param);

                    updateClouds(param);
                    updateHUD(param);
            		
                   break;
                case MSG_FINISH_LEVEL:
                    // Control is forced back to the master block and the camera snaps to it, since
                    // FINISH_LEVEL's ENTER acts on getActivePlayer.
                    currentBlock = ID_BLOCK_MASTER;
                    Viewport.getInstance().setTargetImmediate(getMasterBlock());
                    switchState(STATE_FINISH_LEVEL);
                    break;
                case MSG_ACTION_CANCEL:
                    pause();
                    break;
            }
            break;
		case STATE_FINISH_LEVEL:
			switch (msg) {
			case MSG_ENTER:
				hideArrowPointingBlock();
				// Only objects are updated in this state; the camera, clouds and HUD stay as they
				// were.
				getActivePlayer().levelFinished();
				break;
			case MSG_UPDATE:
				
				updateGameObjects(param);
			
				// Once the active block reports it is ready, the result goes to the canvas and
				// every HUD button is hidden.
				if(getActivePlayer().isReadyToFinishLevel()) {
					GameCanvas.getInstance().notifyLevelFinished(movesOnCurrLevel);
					enterMenuButton.setVisible(false);
					switchToGhostBlockButton.setVisible(false);
					switchToMasterBlockButton.setVisible(false);
					zoomIn.setVisible(false);
					zoomOut.setVisible(false);
					hudRestartButton.setVisible(false);
				}
				break;
			}
			break;

		case STATE_RESPAWN_GHOST_BLOCK:
            switch (msg) {
            case MSG_ENTER:
            	// notifySpawnGhostBlock has already made the ghost active before this state is
            	// entered, so EXIT's target is also the ghost block.
            	Viewport.getInstance().setTarget(getGhostBlock());
            	maxSpeedViewport = false;        
                break;
            case MSG_EXIT:
                Viewport.getInstance().setTarget(getActivePlayer());
                Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
                Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
                break;
            case MSG_UPDATE:
                if( maxSpeedViewport ) {
                    Viewport.getInstance().update(param);
                }
                else if( !getActivePlayer().isSpawning() ) {
                    setVariableVelocity();
                    Viewport.getInstance().update(param);
                }                

                // Stay in this state until the view reaches the ghost block.
                if (Viewport.getInstance().isTargetReached()) {
                	// The ghost block spawns only after the camera arrives, then play resumes.
                	getGhostBlock().spawn();
                	GameCanvas.getInstance().notifyPlaySfx(155);
            		switchState(STATE_GAME);
                }

                updateGameObjects(param);
                updateClouds(param);
                updateHUD(param);
                break;
            case MSG_ACTION_CANCEL:
                pause();
                break;
            }
            break;
		
		case STATE_PROCESSING_SWITCH:
			switch (msg) {
			case MSG_ENTER:
				
				// Dispatch only: if the top switch still has objects to visit, go to the next one;
				// otherwise pop the switch and let PROCESSING_SWITCHES take the next one or end.
				if(numSwitchObjectsToNotify > 0) {
					switchState(STATE_PROCESSING_SWITCH_OBJECT);
				}
				else {
					numSwitchesToProcess--;
					switchState(STATE_PROCESSING_SWITCHES);
				}
								
				break;

		    case MSG_BLOCK_FALL:
				// A fall cuts the camera tour short: every pending switch effect is applied at
				// once before the fall is handled.
				immediatelyFinishProcessingSwitches();
				getMasterBlock().setDrawLayer(DRAW_LAYER_ID_TILES);

				switchState(STATE_MASTER_BLOCK_FALLING);
				break;
			}
			break;
			
			case STATE_MASTER_BLOCK_FALLING:
				switch (msg) {
					case MSG_ENTER:
						// Control returns to the master block whatever was active; the state waits
						// for MSG_MASTER_BLOCK_FELL_DOWN and then restarts the level.
						currentBlock = ID_BLOCK_MASTER;
						Viewport.getInstance().setTarget(getMasterBlock());
						break;
	
					case MSG_UPDATE:
						Viewport.getInstance().update(param);
						updateGameObjects(param);
						updateClouds(param);
						updateHUD(param);
						break;
					case 	MSG_MASTER_BLOCK_FELL_DOWN:
						switchState(STATE_RESTART_LEVEL);
						break;
		
				}
				break;
			
			case STATE_RESPAWN_MIRROR_BLOCK:
				switch (msg) {
					case MSG_ENTER:
	                	// Camera trip in two legs: out to the new mirror block, where it spawns,
	                	// then back to the active player. The mirror block never becomes active,
	                	// so currentBlock is unchanged.
	                	isBack = false;
	                	maxSpeedViewport = false;        
		            	Viewport.getInstance().setTarget(getMirrorBlock());	                	
						break;
	
					case MSG_EXIT:
		                Viewport.getInstance().setTarget(getActivePlayer());
		                Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
		                Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
						break;
					case MSG_UPDATE:
		                if( maxSpeedViewport ) {
		                    Viewport.getInstance().update(param);
		                }
		                else if( !getMirrorBlock().isSpawning() ) {
		                    setVariableVelocity();
		                    Viewport.getInstance().update(param);
		                }                

		                // Go to the mirror block, spawn it, then return to the active player.
		                if (Viewport.getInstance().isTargetReached() && isBack == false) {
		                	getMirrorBlock().spawn();
		                	Viewport.getInstance().setTarget(getActivePlayer());
		                	isBack = true;
		                	GameCanvas.getInstance().notifyPlaySfx(156);
		                }
		                // Second leg: play resumes only when the view is back at the active
		                // player.
		                if (Viewport.getInstance().isTargetReached() && isBack == true) {
		            		switchState(STATE_GAME);		                	
		                }
		               
		                updateGameObjects(param);
		                updateClouds(param);
		                updateHUD(param);
						break;
					case MSG_ACTION_CANCEL:
		                pause();
						break;
		
				}
				break;
			
		case STATE_GO_TO_END_TILE:
			switch (msg) {
				case MSG_ENTER:
                	// Same two-leg pan as the mirror respawn, to the exit tile and back to the
                	// player, with nothing spawned.
                	isBack = false;
                	maxSpeedViewport = false;        
	            	Viewport.getInstance().setTarget(getEndTile());
					break;
				case MSG_EXIT:
					Viewport.getInstance().setTarget(getActivePlayer());
					Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
					Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
					break;
				case MSG_UPDATE:
	                if( maxSpeedViewport ) {
	                    Viewport.getInstance().update(param);
	                }
	                else if( !getMasterBlock().isSpawning() ) {
	                    setVariableVelocity();
	                    Viewport.getInstance().update(param);
	                }                

	                // Go to the end tile, then return to the active player.
	                if (Viewport.getInstance().isTargetReached() && isBack == false) {
	                	Viewport.getInstance().setTarget(getActivePlayer());
	                	isBack = true;
	                }
	                if (Viewport.getInstance().isTargetReached() && isBack == true) {
	                	switchState(STATE_GAME);	                	
	                }

	                updateGameObjects(param);
	                updateClouds(param);
	                updateHUD(param);
					break;
				
				case MSG_ACTION_CANCEL:
					pause();
					break;

				}
				break;
			
		case STATE_PROCESSING_SWITCH_OBJECT:
			switch (msg) {
			case MSG_ENTER:
				// Reads from the top switch's row at the highest unvisited index, so a switch with
				// three linked uids visits index 2, then 1, then 0.
				int switchObjectUid = switchLinkedUidsBuffer[numSwitchesToProcess - 1][numSwitchObjectsToNotify - 1];
				switchLinkedObject = getGameObjectByUid(switchObjectUid);
				Viewport.getInstance().setTarget(switchLinkedObject);
				break;
			case MSG_UPDATE:
				setVariableVelocity();
				Viewport.getInstance().update(param);
				updateGameObjects(param);
				updateClouds(param);
				updateHUD(param);
			
				// notify the linked object once the view reaches it
				if ( (Viewport.getInstance().isTargetReached()) && (switchLinkedObject.isProcessingSwitchNotify() == false) ) {
					switchLinkedObject.notifySwitchPressed();
				}
				
				// updateGameObjects has already run this frame, so the tile check happens during
				// the next frame's update.
				needToGatherNotificationsFromTiles = true;
				
				break;
			case MSG_BLOCK_FALL:
				immediatelyFinishProcessingSwitches();
				getMasterBlock().setDrawLayer(DRAW_LAYER_ID_TILES);
					
				switchState(STATE_MASTER_BLOCK_FALLING);
				break;
			case MSG_FINISHED_PROCESSING_SWITCH_NOTIFY:
				// One object done; PROCESSING_SWITCH then moves to the next object or pops the
				// switch.
				numSwitchObjectsToNotify--;
				switchState(STATE_PROCESSING_SWITCH);
								
				// the switched object may make a block fall
				needToCheckIfBlocksStandOrFall = true;
				break;
			}
			break;
		case STATE_TELEPORTING:
			switch (msg) {
			case MSG_ENTER:
				maxSpeedViewport = false;
				// The camera pans to the destination while the block starts its teleport
				// animation; the block is moved only in EXIT.
				Viewport.getInstance().setTarget(teleportDestinationTile);
				teleportBlock.startTeleporting();
				GameCanvas.getInstance().notifyPlaySfx(159);
				break;
			case MSG_EXIT:
				Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
				Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
				Viewport.getInstance().setTarget(getActivePlayer());

				// end Teleport animation
				teleportBlock.setPositionX(teleportDestinationTile.getPositionX());
				teleportBlock.setPositionY(teleportDestinationTile.getPositionY());
				teleportBlock.setLayer(teleportDestinationTile.getLayer());
				teleportBlock.endTeleporting();
				
				sizeOfViewPortTeleportBlocks = 0;
				
				break;
				
			case MSG_UPDATE:
				updateGameObjects(param);

				// The camera stays still until the block reports it is ready to be teleported.
				if(teleportBlock.isReadyToBeTeleported() && !maxSpeedViewport) {
					setVariableVelocity();
					Viewport.getInstance().update(param);
				}
				if(teleportBlock.isReadyToBeTeleported() && maxSpeedViewport) {
					Viewport.getInstance().update(param);
				}
				updateClouds(param);
				updateHUD(param);
			
				if (Viewport.getInstance().isTargetReached()) {
					GameCanvas.getInstance().notifyPlaySfx(158);
					switchState(STATE_GAME);
				}
				break;
			case MSG_ACTION_CANCEL:
				pause();
				break;
			}

			break;
		case STATE_PROCESSING_TELEPORTS:
			switch (msg) {
			
			case MSG_ENTER:
				maxSpeedViewport = false;
				// The first buffered block starts teleporting at once and the camera heads for its
				// destination.
				viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].startTeleporting();
				Viewport.getInstance().setTarget(viewPortTeleportTilesTab[indexOfViewPortTeleportBlock]);
				break;
			case MSG_EXIT:
				Viewport.getInstance().setVelocityXFP(Config.VIEWPORT_DEFAULT_VELOCITY_X);
				Viewport.getInstance().setVelocityYFP(Config.VIEWPORT_DEFAULT_VELOCITY_Y);
				sizeOfViewPortTeleportBlocks = 0;
				indexOfViewPortTeleportBlock = 0;
				break;
			case MSG_UPDATE:
				updateGameObjects(param);
				updateClouds(param);
				updateHUD(param);

				// don't move the view while the teleport animation starts or ends
				if(!viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].isStartingOrEndingTeleporting() && !maxSpeedViewport) {
					setVariableVelocity();
					Viewport.getInstance().update(param);

				}
				if(maxSpeedViewport) {
					Viewport.getInstance().update(param);
				}
				
				// set block position to destination
 				if( Viewport.getInstance().isTargetReached() && !viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].isTeleporting() ) {
					viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].startTeleporting();
					Viewport.getInstance().setTarget(viewPortTeleportTilesTab[indexOfViewPortTeleportBlock]);
				}
				else if( Viewport.getInstance().isTargetReached() ) {

					// The camera has reached the destination: place the block, end its animation
					// and move on to the next slot. For two buffered teleports the camera goes to
					// tile 0, places block 0, goes to block 1, starts it, goes to tile 1 and
					// places block 1.
					viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].setPositionX(viewPortTeleportTilesTab[indexOfViewPortTeleportBlock].getPositionX());
					viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].setPositionY(viewPortTeleportTilesTab[indexOfViewPortTeleportBlock].getPositionY());
					viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].setLayer(viewPortTeleportTilesTab[indexOfViewPortTeleportBlock].getLayer());
					
					viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock].endTeleporting();
					
					indexOfViewPortTeleportBlock++;
					
					if(!maxSpeedViewport)
						Viewport.getInstance().setTarget(viewPortTeleportBlocksTab[indexOfViewPortTeleportBlock]);
					else {
						Viewport.getInstance().setTarget(getActivePlayer());
					}
					
					// After the last slot the camera returns to the active player and play
					// resumes.
					if(indexOfViewPortTeleportBlock == sizeOfViewPortTeleportBlocks) {					
						Viewport.getInstance().setTarget(getActivePlayer());
						switchState(STATE_GAME);
					}
				}
				
				break;
				
			case MSG_ACTION_CANCEL:
				pause();
				break;
			}
			break;
		case STATE_PROCESSING_SWITCHES:
			switch (msg) {
			case MSG_ENTER:
				
				if(numSwitchesToProcess > 0) {
					// Loads the object count for the top switch; PROCESSING_SWITCH then starts
					// visiting its objects.
					numSwitchObjectsToNotify = switchLinkedUidsBuffer[numSwitchesToProcess - 1].length;
		
					switchState(STATE_PROCESSING_SWITCH);
				}
				else {
					// With nothing left to process, control passes to the master block if the
					// ghost block was active but is falling or disabled; otherwise the camera
					// returns to the active player.
					if(getActivePlayer().isGhostBlock() && (getActivePlayer().isFalling() || !getActivePlayer().isEnabled())) {
						currentBlock = ID_BLOCK_MASTER;						
						Viewport.getInstance().setTarget(getMasterBlock());
					}
					else {						
						Viewport.getInstance().setTarget(getActivePlayer());
					}
				}
				break;
			case MSG_EXIT:
				Viewport.getInstance().setDefaultVelocity();
				break;
			case MSG_UPDATE:
				// Only the return pan runs here; while switches are pending, ENTER has already
				// moved on to another state.
				if(numSwitchesToProcess == 0) {
					
					Viewport.getInstance().update(param);
					updateGameObjects(param);
					updateClouds(param);
					updateHUD(param);

					setVariableVelocity();

					if(Viewport.getInstance().isTargetReached()) {
						switchState(STATE_GAME);
					}
				}
				
				break;
			case MSG_BLOCK_FALL:
				immediatelyFinishProcessingSwitches();
				getMasterBlock().setDrawLayer(DRAW_LAYER_ID_TILES);
					
				switchState(STATE_MASTER_BLOCK_FALLING);
				break;
			}
			break;
		}
	}
	
	/**
	 * Asks every tile to re-check which blocks stand on it; tiles do their own checks.
	 */
	private void gatherNotificationsFromTiles() {
		for(int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] == null ) {
				continue;
			}
			if( gameObjects[i].isTile() ) {
				Tile tile = (Tile) gameObjects[i];
				tile.notifyCheckForBlocksOnTiles();
			}
		}
	}
	
	/**
	 * First applies the remaining objects of the top switch, which are indices 0 to
	 * numSwitchObjectsToNotify - 1 since visits run from the top down, skipping any already
	 * handling a notify, and pops that switch. Then every object of every other buffered switch is
	 * notified without that check. For example, with two switches and the top one at count 2,
	 * indices 0 and 1 of row 1 are notified, then all of row 0.
	 */
	private void immediatelyFinishProcessingSwitches() {
		if(numSwitchObjectsToNotify > 0) {
			for(int i = 0; i < numSwitchObjectsToNotify; ++i) {
				GameObject go = getGameObjectByUid(switchLinkedUidsBuffer[numSwitchesToProcess - 1][i]);
				if(!go.isProcessingSwitchNotify()) {
					go.notifySwitchPressed();
				}
			}
			numSwitchObjectsToNotify = 0;
			if(numSwitchesToProcess > 0) {
				numSwitchesToProcess--;
			}
		}
		
		// notify all objects linked to the remaining buffered switches
		for(int i = 0; i < numSwitchesToProcess; ++i) {
			for(int j = 0; j < switchLinkedUidsBuffer[i].length; j++) {
				GameObject go = getGameObjectByUid(switchLinkedUidsBuffer[i][j]);
				go.notifySwitchPressed();
			}
		}
		numSwitchesToProcess = 0;
		switchLinkedObject = null;
	}

	/**
	 * A ghost block that is disabled or falling cannot take control.
	 */
	private boolean canSwitchToGhostBlock() {
		return getGhostBlock().isEnabled() && (!getGhostBlock().isFalling());
	}
	
	/**
	 * Places the arrow above the active block in unscaled world coordinates, since it is painted
	 * inside the scaled canvas. With a tile 64 wide and 32 high, a standing block gets offset
	 * (+32, -96), a horizontal one (+48, -64) and a vertical one (+32, -64). The position is
	 * computed only when the arrow is shown.
	 */
	private void showArrowPointingBlock() {
		int actionOffsetX = (Parameters.SETTINGS_TILE_WIDTH[ResourceManager.currentResolution]) / 2;
		int actionOffsetY = -Parameters.SETTINGS_TILE_HEIGHT[ResourceManager.currentResolution] * 3;
		
		if( getActivePlayer().isLayingHorizontal() ) {
            actionOffsetX = (Parameters.SETTINGS_TILE_WIDTH[ResourceManager.currentResolution] * 3);
            actionOffsetX /= 4;
			actionOffsetY = -(Parameters.SETTINGS_TILE_HEIGHT[ResourceManager.currentResolution] * 2);
		}
		else if( getActivePlayer().isLayingVertical() ) {
            actionOffsetX = (Parameters.SETTINGS_TILE_WIDTH[ResourceManager.currentResolution]) / 2;
            actionOffsetY = -(Parameters.SETTINGS_TILE_HEIGHT[ResourceManager.currentResolution] * 2);
		}
		
		int blockDrawX = computeDrawX(getActivePlayer());
		int blockDrawY = computeDrawY(getActivePlayer());
		
		arrowPointingBlock.setPositionX(blockDrawX + actionOffsetX);
		arrowPointingBlock.setPositionY(blockDrawY + actionOffsetY);
		arrowPointingBlock.setVisible(true);		
	}
	
	private void hideArrowPointingBlock() {
		arrowPointingBlock.setVisible(false);
	}
	
	/**
	 * Speed grows with the remaining distance to the target, so the camera slows as it approaches.
	 * Utils.mul scales each fixed-point distance by Config.VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER.
	 * Passing the value itself as the upper bound of Utils.clamp leaves only the minimum in force.
	 */
	private void setVariableVelocity() {
		int distanceX = Math.abs(Viewport.getInstance().getDistanceXFP());
		int distanceY = Math.abs(Viewport.getInstance().getDistanceYFP());
			
		int velocityXFP = (int) Utils.mul(distanceX, Config.VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER);
		int velocityYFP = (int) Utils.mul(distanceY, Config.VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER);
		
		velocityXFP = Utils.clamp(velocityXFP, Config.VIEWPORT_VELOCITY_MIN_X_FP, velocityXFP);
		velocityYFP = Utils.clamp(velocityYFP, Config.VIEWPORT_VELOCITY_MIN_Y_FP, velocityYFP);
		
		Viewport.getInstance().setVelocityXFP(velocityXFP);
		Viewport.getInstance().setVelocityYFP(velocityYFP);
	}

	/**
	 * Block claims are cleared from every tile and rebuilt from the enabled blocks; lasers and
	 * rays keep their claims. notifyBlockEnteredTile is called on every pass for each block on a
	 * tile, not only when it arrives. If two blocks share a tile, the later one in blocks holds
	 * the claim.
	 */
	private void checkBlocksOnTiles() {
		for (int i = 0; i < numGameObjects; ++i) {
			if (gameObjects[i] == null) {
				continue;
			}

			if (gameObjects[i].isTile()) {

				Tile tile = (Tile) gameObjects[i];

				if (tile.getObjectOnTile() != null && tile.getObjectOnTile().isBlock()) {
					tile.setObjectOnTile(null);
				}

				for (int j = 0; j < blocks.length; j++) {
					Block block = blocks[j];

					// Disabled blocks leave no claim, so a tile under a despawned block counts as
					// free.
					if (block.isEnabled() && block.isOnTile(tile)) {
						tile.setObjectOnTile(block);
						tile.notifyBlockEnteredTile(block);
					}
				}

			}
		}
	}

	/**
	 * The checked cells depend on the block's orientation and show that its position is its
	 * top-left cell. Standing: the two cells above, y-1 and y-2. Horizontal, covering x and x+1:
	 * the cell above each part. Vertical, covering y and y+1: only y-1. A missing tile is not an
	 * obstacle; whether the block falls is decided later by checkBlockStandOrFall.
	 */
	private boolean canBlockMoveUp(boolean isMirrorBlock) {
		Block block = null;
		if (isMirrorBlock)  {
			block = blocks[ID_BLOCK_MIRROR];
		} else  {
			block = getActivePlayer();
		}
		Tile tile1 = null;
		Tile tile2 = null;

		if (block.isStanding()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY() - 1, block.getLayer());
			tile2 = getTile(block.getPositionX(), block.getPositionY() - 2, block.getLayer());
		} else if (block.isLayingHorizontal()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY() - 1, block.getLayer());
			tile2 = getTile(block.getPositionX() + 1, block.getPositionY() - 1, block.getLayer());
		} else if (block.isLayingVertical()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY() - 1, block.getLayer());
			tile2 = null;
		}

		return !(isObstacleForBlock(tile1, block) || isObstacleForBlock(tile2, block));
	}

	/**
	 * Standing: y+1 and y+2. Horizontal: y+1 under each part. Vertical: only y+2, the cell past
	 * its lower part. The first assignment to tile1 is replaced in each orientation branch.
	 */
	private boolean canBlockMoveDown(boolean isMirrorBlock) {
		Block block = null;
		if (isMirrorBlock)  {
			block = blocks[ID_BLOCK_MIRROR];
		} else  {
			block = getActivePlayer();
		}
		Tile tile1 = getTile(block.getPositionX(), block.getPositionY() + 1, block.getLayer());
		Tile tile2 = null;

		if (block.isStanding()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY() + 1, block.getLayer());
			tile2 = getTile(block.getPositionX(), block.getPositionY() + 2, block.getLayer());
		} else if (block.isLayingHorizontal()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY() + 1, block.getLayer());
			tile2 = getTile(block.getPositionX() + 1, block.getPositionY() + 1, block.getLayer());
		} else if (block.isLayingVertical()) {
			tile1 = getTile(block.getPositionX(), block.getPositionY()+2, block.getLayer());
			tile2 = null;
		}

		return !(isObstacleForBlock(tile1, block) || isObstacleForBlock(tile2, block));
	}

	/**
	 * Standing: x-1 and x-2. Horizontal: only x-1. Vertical: x-1 beside each part, at y and y+1.
	 */
	private boolean canBlockMoveLeft(boolean isMirrorBlock) {
		Block block = null;
		if (isMirrorBlock)  {
			block = blocks[ID_BLOCK_MIRROR];
		} else  {
			block = getActivePlayer();
		}
		Tile tile1 = getTile(block.getPositionX() - 1, block.getPositionY(), block.getLayer());
		Tile tile2 = null;

		if (block.isStanding()) {
			tile1 = getTile(block.getPositionX() - 1, block.getPositionY(), block.getLayer());
			tile2 = getTile(block.getPositionX()- 2, block.getPositionY(), block.getLayer());
		} else if (block.isLayingHorizontal()) {
			tile1 = getTile(block.getPositionX() - 1, block.getPositionY(), block.getLayer());
			tile2 = null;
		} else if (block.isLayingVertical()) {
			tile1 = getTile(block.getPositionX() - 1, block.getPositionY(), block.getLayer());
			tile2 = getTile(block.getPositionX() - 1, block.getPositionY() + 1, block.getLayer());
		}

		return !(isObstacleForBlock(tile1, block) || isObstacleForBlock(tile2, block));
	}

	/**
	 * Standing: x+1 and x+2. Horizontal: only x+2, past its right part. Vertical: x+1 beside each
	 * part, at y and y+1.
	 */
	private boolean canBlockMoveRight(boolean isMirrorBlock) {
		Block block = null;
		if (isMirrorBlock)  {
			block = blocks[ID_BLOCK_MIRROR];
		} else  {
			block = getActivePlayer();
		}
		Tile tile1 = getTile(block.getPositionX() + 2, block.getPositionY(), block.getLayer());
		Tile tile2 = null;

		if (block.isStanding()) {
			tile1 = getTile(block.getPositionX() + 1, block.getPositionY(), block.getLayer());
			tile2 = getTile(block.getPositionX() + 2, block.getPositionY(), block.getLayer());
		} else if (block.isLayingHorizontal()) {
			tile1 = getTile(block.getPositionX() + 2, block.getPositionY(), block.getLayer());
			tile2 = null;
		} else if (block.isLayingVertical()) {
			tile1 = getTile(block.getPositionX() + 1, block.getPositionY(), block.getLayer());
			tile2 = getTile(block.getPositionX() + 1, block.getPositionY() + 1, block.getLayer());
		}

		return !(isObstacleForBlock(tile1, block) || isObstacleForBlock(tile2, block));
	}

	/**
	 * A missing or empty tile never blocks. Blocks and lasers block every block.
	 */
	private boolean isObstacleForBlock(Tile nextTileOnPath, Block block) {
		if (nextTileOnPath != null) {

			GameObject gameObjectOnTile = nextTileOnPath.getObjectOnTile();

			if (gameObjectOnTile != null) {

				if (gameObjectOnTile.isBlock() || gameObjectOnTile.isLaser()) {
					return true;
				}
				
				// enabled laser rays block only the master and mirror blocks
				if (gameObjectOnTile.isLaserRay()) {
					if (gameObjectOnTile.isEnabled() && ((block.isMasterBlock() || block.isMirrorBlock()))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Linear scan in the current array order; returns the first object with that uid, or null when
	 * none is found.
	 */
	public GameObject getGameObjectByUid(int uid) {
		for (int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] == null ) {
				continue;
			}
			
			if (gameObjects[i].getUid() == uid) {
				return gameObjects[i];
			}
		}
		return null;
	}


	/**
	 * Linear scan returning the first tile at that cell and layer, or null when none is found.
	 * Move checks treat null as open, while checkBlockStandOrFall treats it as no support.
	 */
	private Tile getTile(int positionX, int positionY, int positionLayer) {
		for (int i = 0; i < numGameObjects; i++) {
			if( gameObjects[i] == null ) {
				continue;
			}
			
			if (gameObjects[i].isTile() && (gameObjects[i].getPositionX() == positionX) && (gameObjects[i].getPositionY() == positionY)
					&& (gameObjects[i].getLayer() == positionLayer)) {
				return (Tile) gameObjects[i];
			}
		}
		return null;
	}

	private Block getMasterBlock() {
		return blocks[ID_BLOCK_MASTER];
	}

	private Block getMirrorBlock() {
		return blocks[ID_BLOCK_MIRROR];
	}

	private Block getGhostBlock() {
		return blocks[ID_BLOCK_GHOST];
	}

	/**
	 * Synchronized with update, so a paint never sees a half-updated frame. Background and clouds
	 * are drawn in screen space, world objects and the arrow inside a scaled canvas, and the HUD
	 * after the restore, unscaled.
	 */
	public synchronized void paint(Graphics g) {
		int statesToPaint = currentState;

		// Get Canvas
		Canvas canvas = g.getCanvas();
		
		// Set Clip screen to default state
		g.setClip(0, 0, canvasWidth, canvasHeight);
		
		paintBackground(g);
		
		// Draw clouds
		paintClouds(g);
		
		// Canvas Scaling Translation
		canvas.save();
		// World scale combines the player's zoom with the resolution factor.
		float scale = GameCanvas.currentScale * ResourceManager.SCALE[ResourceManager.currentResolution];
		canvas.scale(scale, scale);
		
		// Offset the scaled canvas
		switch( ResourceManager.currentResolution ) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Android's translate after scale works in scaled units: with a width of 800 and a
			// scale of 0.5, it moves 400 units, which is 200 screen pixels. Other resolution
			// values get no offset.
			canvas.translate(canvasWidth * (1 - scale), canvasHeight * (1 - scale));					
		}

		paintVisibleGameObjects(g);

		if( (statesToPaint == STATE_GAME )) {
			arrowPointingBlock.paint(g);
		}

		// END canvas translate for application scaling
		canvas.restore();

		paintHUD(g);
	}
	
	private void paintVisibleGameObjects(Graphics g) {
		// Paints only the sorted visible prefix, so objects later in the array are drawn over
		// earlier ones.
		for(int i = 0; i < numVisibleGameObjects; ++i) {
			gameObjects[i].paint(g);
		}
	}
	
	private void paintHUD(Graphics g) {
		hudMoveEffect.paint(g);
		hudNumberOfMoves.paint(g);
		hudLevelNumber.paint(g);
		enterMenuButton.paint(g);
		switchToMasterBlockButton.paint(g);
		switchToGhostBlockButton.paint(g);
		for (int i = 0; i < blocksAward.length; i++) {
			blocksAward[i].paint(g);	
			blocksFX[i].paint(g);
		}
		hudRestartButton.paint(g);
		zoomIn.paint(g);
		zoomOut.paint(g);
	}
	
	private void paintBackground(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, 96);
		}
	}
	
	private void paintClouds(Graphics g) {
		// Clouds are skipped entirely when GameCanvas.optimizePerformance is set.
		if (GameCanvas.optimizePerformance == false) {
			for (int i = 0; i < clouds.length; ++i) {				
				GameCanvas.getInstance().drawImageId(g, clouds[i], Utils.toInteger(cloudsDrawOffsetXFP[i]), cloudsDrawOffsetY[i],
						96);
			}
		}
	}

	/**
	 * Order matters: input and state logic move objects first, then the visibility pass sets
	 * sprite screen positions and packs visible objects to the front, priorities are refreshed if
	 * flagged, and the sort runs last. The packing and sorting reorder gameObjects every frame, so
	 * array indices are not stable; use uids or the blocks array.
	 */
	public synchronized void update(int delta) {
		processInput();
		
		// Update current state
		processMessage(MSG_UPDATE, delta);
		
		checkGameObjectsVisibility();
		
		if(needToComputeDrawPriority) {
			computeObjectsDrawPriority();
			needToComputeDrawPriority = false;
		}

		sortVisibleGameObjects();
	}

	/**
	 * Update cloud positions
	 * 
	 * @param timeDelta
	 *            Time elapsed since last update in milisecends.
	 */
	private void updateClouds(int timeDelta) {
		// Converts the frame time to fixed-point seconds, so a 500 ms frame moves each cloud half
		// its per-second speed. A cloud that passes the right edge restarts one image width left
		// of the screen.
		int timeDeltaInSecondsFP = (int) Utils.div(Utils.toFixedPoint(timeDelta), Utils.toFixedPoint(1000));

		// Iterate through all clouds
		for (int i = 0; i < clouds.length; ++i) {
			// Position update
			cloudsDrawOffsetXFP[i] = (int) (cloudsDrawOffsetXFP[i] + Utils.mul(cloudsSpeedStepFP[i], timeDeltaInSecondsFP));

			// If current cloud left the screen
			if (cloudsDrawOffsetXFP[i] > Utils.toFixedPoint(GameCanvas.getInstance().getWidth())) {
				// Reset clouds position
				int cloudWidth = GameCanvas.getInstance().getImageWidth(clouds[i]);
				cloudsDrawOffsetXFP[i] = -Utils.toFixedPoint(cloudWidth);
			}
		}
	}

	/**
	 * The arrow updates at most once per 150 ms and receives only that frame's delta. With 16 ms
	 * frames and the timer at 0, it updates on the first frame, then the timer counts 150, 134,
	 * and so on down to -10 on the tenth frame, when it updates again.
	 */
	private void updateGameObjects(int timeDelta) {
		boolean canUpdateArrow = false;

		// Arrow is updated only every 150 ms
		slowDownTimer -= timeDelta;
		if(slowDownTimer < 0) {
			slowDownTimer = 150;
			canUpdateArrow = true;
		}
		
		// Update all Game Objects
		for(int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] != null ) {
				gameObjects[i].update(timeDelta);
			}
		}
		
		if(canUpdateArrow) {
			arrowPointingBlock.update(timeDelta);
		}
		
		// The flags are checked after every object has updated, so the stand-or-fall and tile
		// checks see this frame's positions, including flags raised by notify callbacks during
		// those updates.
		if( needToCheckIfBlocksStandOrFall ) {
			checkBlockStandOrFall();
			
			// reset bool
			needToCheckIfBlocksStandOrFall = false;
		}
		
		if(needToGatherNotificationsFromTiles) {
			gatherNotificationsFromTiles();
			needToGatherNotificationsFromTiles = false;
		}
	}
	
	private void updateHUD(int timeDeltaMS) {

		hudMoveEffect.update(timeDeltaMS);
		
		// Toggle zoom buttons by current scale
		if( GameCanvas.currentScale < 0.75f ) {
			zoomOut.setVisible(false);
			zoomIn.setVisible(true);
		}
		else {
			zoomOut.setVisible(true);
			zoomIn.setVisible(false);
		}
		
		// Show Blocks Animation
		switch( blockState ) {
		// A new award is revealed every 500 ms until all three are shown, then the state stays
		// idle.
		case STATE_BLOCK_SHOW:
			blockTimer -= timeDeltaMS;
			if( blockTimer < 0 ) {
				currentBlockShown++;
				if( currentBlockShown >= BLOCKS_NO ) {
					blockState = STATE_BLOCK_IDLE;
				}
				// Reset block timer
				blockTimer = BLOCK_SHOW_TIMER;
			}
			break;
		case STATE_BLOCK_REMOVE:
			// Play the hide animation of the removed block
			blocksAward[blockToRemove].getPlayer().setAnimation(BLOCKS_ANIM_ID_SHOW_FX - (blockToRemove + 1) * BLOCKS_ANIM_NO + 1);
			blocksAward[blockToRemove].getPlayer().setLoopOffset(blocksAward[blockToRemove].getPlayer().getFrameCount() - 1);
			blocksAward[blockToRemove].getPlayer().setFrame(0);
			
			blocksFX[blockToRemove].getPlayer().setAnimation(BLOCKS_ANIM_ID_HIDE_FX);
			blocksFX[blockToRemove].getPlayer().setLoopOffset(blocksFX[blockToRemove].getPlayer().getFrameCount() - 1);
			blocksFX[blockToRemove].getPlayer().setFrame(0);
			
			blockState = STATE_BLOCK_IDLE;
			break;
		}
		
		// Each level's two thresholds come from Config.LEVEL_MOVES, indexed from level number 1.
		// Reaching the first removes gold and reaching the second removes silver; bronze is never
		// removed.
		if( (movesOnCurrLevel >= Config.LEVEL_MOVES[GameCanvas.getInstance().getCurrentLevelNumber() - 1][0]) && blockToRemove >= 3 ) {
			blockState = STATE_BLOCK_REMOVE;
			blockToRemove = 2;
		}

		if( (movesOnCurrLevel >= Config.LEVEL_MOVES[GameCanvas.getInstance().getCurrentLevelNumber() - 1][1]) && blockToRemove >= 2 ) {
			blockState = STATE_BLOCK_REMOVE;
			blockToRemove = 1;
		}

		// Icons not yet revealed are not updated.
		for(int i = 0; i < currentBlockShown; i++) {
			blocksAward[i].update(timeDeltaMS);
			blocksFX[i].update(timeDeltaMS);
		}
		
	}

	/**
	 * Process all user input.
	 */
	private void processInput() {
		
		// Triangle, square and up/down are exclusive, but left/right is checked separately, so one
		// frame can send both a vertical and a horizontal move. Restart from the key only works
		// during normal play.
		GameCanvas gameCanvas = GameCanvas.getInstance();

		if(gameCanvas.isKeyDown(GameCanvas.KEY_PSP_TRIANGLE)) {
			if(currentState == GameLogic.STATE_GAME) {
				notifyRestartLevel();
			}
			
		} else if(gameCanvas.isKeyDown(GameCanvas.KEY_PSP_SQUARE)) {
			GameCanvas.getInstance().rescale();
		} else if(gameCanvas.isKeyDown(GameCanvas.KEY_UP | GameCanvas.KEY_2) || gameCanvas.isAccelerometerState(GameCanvas.ACCELEROMETER_PITCH_UP)) {
			processMessage(MSG_ACTION_MOVE_UP, PARAM_NONE);
		} else if(gameCanvas.isKeyDown(GameCanvas.KEY_DOWN | GameCanvas.KEY_8) || gameCanvas.isAccelerometerState(GameCanvas.ACCELEROMETER_PITCH_DOWN)) {
			processMessage(MSG_ACTION_MOVE_DOWN, PARAM_NONE);
		}		
		
		if(gameCanvas.isKeyDown(GameCanvas.KEY_LEFT | GameCanvas.KEY_4) || gameCanvas.isAccelerometerState(GameCanvas.ACCELEROMETER_ROLL_LEFT)) {
			processMessage(MSG_ACTION_MOVE_LEFT, PARAM_NONE);
		} else if(gameCanvas.isKeyDown(GameCanvas.KEY_RIGHT | GameCanvas.KEY_6) || gameCanvas.isAccelerometerState(GameCanvas.ACCELEROMETER_ROLL_RIGHT)) {
			processMessage(MSG_ACTION_MOVE_RIGHT, PARAM_NONE);
		}
		
		if(gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_LEFT)) {
			processMessage(MSG_ACTION_ACCEPT, PARAM_NONE);
		} else if(gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_RIGHT)) {
			processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
		}

        // OK and 5 accept as well; this is separate from the softkey check, so one frame can send
        // accept twice.
        if(gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_OK | GameCanvas.KEY_5)) {
            processMessage(MSG_ACTION_ACCEPT, PARAM_NONE);
        }
		
		processTouchInput();
	}
	
	private void processTouchInput() {
        // A drag gesture takes precedence over taps. Tap regions are registered in
        // updateTouchRegions: 10 for the menu, 9 for the switch buttons, 68 for restart and 69 for
        // zoom.
        if (GameCanvas.getInstance().gestureDragOccurred()) {
            switch (GameCanvas.getInstance().getGestureDragDirection()) {
                case GameCanvas.GESTURE_DRAG_DIR_UP:
                    processMessage(MSG_ACTION_MOVE_UP, PARAM_NONE);
                    break;
                case GameCanvas.GESTURE_DRAG_DIR_DOWN:
                    processMessage(MSG_ACTION_MOVE_DOWN, PARAM_NONE);
                    break;
                case GameCanvas.GESTURE_DRAG_DIR_LEFT:
                    processMessage(MSG_ACTION_MOVE_LEFT, PARAM_NONE);
                    break;
                case GameCanvas.GESTURE_DRAG_DIR_RIGHT:
                    processMessage(MSG_ACTION_MOVE_RIGHT, PARAM_NONE);
                    break;
            }
        } else if (GameCanvas.getInstance().isPointerDown()) {
			if (GameCanvas.getInstance().isPointerInRegion(10)) {
            	processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            } 
			else if (GameCanvas.getInstance().isPointerInRegion(9)) {            		
            	processMessage(MSG_ACTION_ACCEPT, PARAM_NONE);
            }
			else if (!GameCanvas.getInstance().isPointerInRegion(29)) {
				// Restart from the HUD button is only honoured during normal play.
				if (GameCanvas.getInstance().isPointerInRegion(68)) {
					if(currentState == GameLogic.STATE_GAME) {					
						notifyRestartLevel();
					}
				}
				else if (GameCanvas.getInstance().isPointerInRegion(69)) {
					GameCanvas.getInstance().rescale();
				}
            }
        }
	}
	
	/**
	 * Covers all objects, not only the visible prefix, so priorities stay valid for objects that
	 * become visible later.
	 */
	private void computeObjectsDrawPriority() {
		
		for(int i = 0; i < numGameObjects; i++) {
			gameObjects[i].setDrawPriority(computeDrawPriority(gameObjects[i]));
		}
	}
	
	private void computeVisibleObjectsDrawPriority() {
		for(int i = 0; i < numVisibleGameObjects; i++) {		
			gameObjects[i].setDrawPriority(computeDrawPriority(gameObjects[i]));
		}
	}

	/**
	 * Screen x of an object's cell relative to the camera; used to place the arrow.
	 */
	private int computeDrawX(GameObject gameObject) {
		int absoluteDrawOffsetX = getAbsoluteDrawOffsetX(gameObject.getPositionX(), gameObject.getPositionY(), gameObject.getLayer());
		int drawX = absoluteDrawOffsetX - Viewport.getInstance().getX();
		
		return drawX;
	}
	
	private int computeDrawY(GameObject gameObject) {
		int absoluteDrawOffsetY = getAbsoluteDrawOffsetY(gameObject.getPositionX(), gameObject.getPositionY(), gameObject.getLayer());
		int drawY = absoluteDrawOffsetY - Viewport.getInstance().getY();
		
		return drawY;
	}
	
	/**
	 * Same formula as getAbsoluteDrawOffsetX, stored in the object's sprite x; keep the two in
	 * step.
	 */
	private void computeAndSetDrawX(GameObject go) {
				
		int absoluteDrawOffsetX = (canvasWidth / 2) -
				((levelLayersDataTab[go.getLayer()][0] - go.getPositionX())*
						Parameters.SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET[ResourceManager.currentResolution])
								+ (go.getPositionY()*
										Parameters.SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET[ResourceManager.currentResolution]);
		int drawX = absoluteDrawOffsetX - Viewport.getInstance().getX();
		
		go.setSpriteDrawX(drawX);
	}
	
	/**
	 * Each level layer lies 80 pixels further down the screen.
	 */
	private void computeAndSetDrawY(GameObject go) {
		int absoluteDrawOffsetY = ((levelLayersDataTab[go.getLayer()][0] - go.getPositionX())*
				Parameters.SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET[ResourceManager.currentResolution])
						+ (go.getPositionY()*
								Parameters.SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET[ResourceManager.currentResolution])
								+ (go.getLayer() * 80);
		int drawY = absoluteDrawOffsetY - Viewport.getInstance().getY();
		
		go.setSpriteDrawY(drawY);
	}
	
	/**
	 * Adds a positional term only on level layer 0: cells are numbered row by row, with x reversed
	 * inside a row. With width 10, (3,2) gives 2*10 + 7 - 1 = 26 and (4,2) gives 25, so (3,2) is
	 * drawn later; a tile-layer object at (3,2) gets 26 and an object-layer one gets 326.
	 */
	private int computeDrawPriority(GameObject object) {		

		int drawPriorityBase = (object.getLayer() * DRAW_PRIORITY_MODIFIER_LAYER) + (object.getDrawLayer() * DRAW_PRIORITY_MODIFIER_DRAW_LAYER);
		int drawPriority = drawPriorityBase;

		switch(object.getLayer()) {
			case 0:
				int drawPriorityOnDrawLayer = (object.getPositionY() * levelLayersDataTab[object.getLayer()][0] +
												(levelLayersDataTab[object.getLayer()][0] - object.getPositionX()) - 1);				
				drawPriority += drawPriorityOnDrawLayer;
			break;

            default:

            break;
		}
		return drawPriority;
	}
	
	/**
	 * Resolve the visibility of all Game Objects and place visible objects on the beginning of the array,
	 * setting their sprite draw positions on the way.
	 */
	private void checkGameObjectsVisibility() {
		
		numVisibleGameObjects = 0;

		// Cache used variables from the class Viewport for performance.
		Viewport viewport = Viewport.getInstance();
		
			int viewportX = viewport.getX();
			int viewportY = viewport.getY();
			
			int canvasHalfWidth = canvasWidth / 2;
			int drawX = 0;
			int drawY = 0;
			GameObject gameObject;
			
			for(int i = 0; i < numGameObjects; ++i) {
				if( gameObjects[i] == null ) {
					continue;
				}

				// Initialze temporary variable
				gameObject = gameObjects[i];

				int posX = gameObject.getPositionX();
				int posY = gameObject.getPositionY();
				int layer = gameObject.getLayer();
				
				int levelWidth = levelLayersDataTab[layer][0];
				
				// Resolve draw X offset
				int absoluteDrawOffsetX = canvasHalfWidth -
											(levelWidth - posX) * (Parameters.SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET[ResourceManager.currentResolution])
												+ posY * (Parameters.SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET[ResourceManager.currentResolution]);
				drawX = absoluteDrawOffsetX - viewportX;
				gameObject.setSpriteDrawX(drawX);
				
				// Resolve draw Y offset
				int absoluteDrawOffsetY = ((levelLayersDataTab[layer][0] - posX)*
											Parameters.SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET[ResourceManager.currentResolution])
												+ (posY * Parameters.SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET[ResourceManager.currentResolution])
													+ (layer * 80);
				drawY = absoluteDrawOffsetY - viewportY;
				gameObject.setSpriteDrawY(drawY);
								
				boolean objectIsVisible;
				if(gameObject.isBlock() && gameObject.isEnabled()) {
					objectIsVisible = true;
				}
				else {					
					objectIsVisible = true;
				}
				
				// If object is visible add it to the beginng of array for processing.
				if(objectIsVisible) {
					// Moves the object into slot numVisibleGameObjects and puts whatever was there
					// into slot i, so the loop keeps scanning every entry.
					gameObjects[i] = gameObjects[numVisibleGameObjects];
					gameObjects[numVisibleGameObjects] = gameObject;					
					
					numVisibleGameObjects++;
				}
			}
	}
	
	/**
	 * Enabled blocks count as always visible; anything else must overlap the viewport with a
	 * tile-sized rectangle at its sprite position.
	 */
	private boolean isGameObjectVisible(GameObject go) {
		boolean isGameObjectVisible;
		
		if(go.isBlock() && go.isEnabled()) {
			isGameObjectVisible = true;
		}
		else {
			int viewportWidth = Viewport.getInstance().getWidth();
			int viewportHeight = Viewport.getInstance().getHeight();
			
			isGameObjectVisible = Utils.rectsCollide(go.getSpriteDrawX(), go.getSpriteDrawY(), Parameters.SETTINGS_TILE_WIDTH[ResourceManager.currentResolution], Parameters.SETTINGS_TILE_HEIGHT[ResourceManager.currentResolution],
					0, 0, viewportWidth, viewportHeight);
		}
		
		return isGameObjectVisible;
	}

	/**
	 * Order matters: the font comes before the HUD, which uses it. Blocks are added before rays
	 * are created. Rays are created, then processed against current claims. Screen elements exist
	 * before touch regions read their rectangles. The start position comes from the level's start
	 * tile, so tiles and layer data must already be loaded.
	 */
	private void initialize() {
		
		hudFont = ResourceManager.getInstance().getFont(61);
		
		createHUD();
		createBlocks();
		createClouds();
		createLaserRays();
		processLaserRays();
		
		initializeScreenElements();
		
		currentBlock = ID_BLOCK_MASTER;
		getMasterBlock().init(getPositionStartX(), getPositionStartY(), getStartPositionLayer());
		Viewport.getInstance().setTargetImmediate(getActivePlayer());
		needToComputeDrawPriority = true;
		
		// mirror and ghost blocks start disabled
		getMirrorBlock().setEnabled(false);
		getGhostBlock().setEnabled(false);
		
		getMasterBlock().spawn();
		
		updateTouchRegions();

		// (AUDIO) Play Background Music and SFX for Start Level
		int currentGameplayMusicId = Utils.randomization(Config.gameplayMusicCfg);
		GameCanvas.getInstance().setupBackgroundMusic(currentGameplayMusicId);
		GameCanvas.getInstance().notifyPlaySfx(152);
	}
	
	private void createLaserRays() {
		for(int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] == null ) {
				continue;
			}
			// Lasers with direction 4 get no rays.
			if(gameObjects[i].isLaser()) {
				Laser laser = (Laser) gameObjects[i];
				
				if(laser.getLaserDirection() != 4) {
					createLaserRay(laser);
				}
			}
		}
	}
	
	/**
	 * Direction 2 runs toward lower x, 3 toward higher x, 0 toward lower y, and any other value
	 * toward higher y. Rays stop at the level edge or at the first tile that already holds an
	 * object. Directions 2 and 3 use ray type 0, the rest type 1. A laser at x = 5 with direction
	 * 2 tries x = 4, 3, 2, 1, 0.
	 */
	private void createLaserRay(Laser laser) {
		int rayType = 1;
		int laserDirection = laser.getLaserDirection();
		int laserPositionX = laser.getPositionX();
		int laserPositionY = laser.getPositionY();
		int laserLayer = laser.getLayer();

		// horizontal directions use horizontal rays
		if (laserDirection == 2 || laserDirection == 3) {
			rayType = 0;
		}

		if (laserDirection == 2) {
			for (int i = laserPositionX - 1; i >= 0; i--) {
				if( addLaserRay(i, laserPositionY, rayType, laser) == false ) {
					break;
				}
			}
		} else if (laserDirection == 3) {
			for (int i = laserPositionX + 1; i < levelLayersDataTab[laserLayer][0]; i++) {
				if( addLaserRay(i, laserPositionY, rayType, laser) == false ) {
					break;
				}
			}
		} else if (laserDirection == 0) {
			for (int i = laserPositionY - 1; i >= 0; i--) {
				if( addLaserRay(laserPositionX, i, rayType, laser) == false ) {
					break;
				}
			}
		} else {
			for (int i = laserPositionY + 1; i < levelLayersDataTab[laserLayer][1]; i++) {
				if( addLaserRay(laserPositionX, i, rayType, laser) == false ) {
					break;
				}
			}
		}
	}
	
	/**
	 * A ray is created on a missing tile or an empty tile, so rays also span gaps; it starts with
	 * the laser's enabled state. Only an existing tile receives the ray as its object. Returns
	 * false at the first occupied tile, which ends the ray.
	 */
	private boolean addLaserRay(int positionX, int positionY, int rayType, Laser laser) {
		Tile tile = getTile(positionX, positionY, laser.getLayer());
		
		if(tile == null || tile.getObjectOnTile() == null) {
			
			MSpriteData spriteData = ResourceManager.getInstance().getSprite(42);
			LaserRay ray = new LaserRay(spriteData, laser.getLayer(), rayType, laser.isEnabled());
			ray.setPosition(positionX, positionY);
			
			laser.addLaserRay(ray);
			addGameObject(ray);
			
			if (tile != null) {
				tile.setObjectOnTile(ray);
			}
			return true;
		}
		
		return false;
	}
	
	private void initializeScreenElements() {

		try {
			// Release the old image before loading the new one
			background = null;
			System.gc();
			background = ResourceManager.getInstance().loadImage( BACKGROUND_IDS[GameMenu.currentLevelPack] );

		} catch (Exception x) {
			Log.v("", "blee: " + x.toString());
		}

		// Both switch buttons get the same position, which lets touch region 9 cover whichever one
		// is visible.
		switchToMasterBlockButton = ScreenElement.createImageScreenElement(20, (canvasWidth * 8) / 10, canvasHeight - 5, 72);
		switchToMasterBlockButton.setVisible(false);

		switchToGhostBlockButton = ScreenElement.createImageScreenElement(19, (canvasWidth*8) / 10, canvasHeight - 5, 72);
		switchToGhostBlockButton.setVisible(false);

		enterMenuButton = ScreenElement.createImageScreenElement(18, canvasWidth-5, canvasHeight - 5, 10);
		
		MSpriteData spriteData = ResourceManager.getInstance().getSprite(36);
		arrowPointingBlock = ScreenElement.createSpriteScreenElement(spriteData, 0, 0, 0);
		arrowPointingBlock.setVisible(false);
		
		zoomIn = ScreenElement.createImageScreenElement(202, canvasWidth-5, canvasHeight / 2, 18);
		zoomOut = ScreenElement.createImageScreenElement(203, canvasWidth-5, canvasHeight / 2, 18);
		zoomIn.setVisible(false);
	}

	/**
	 * Release all level data: game objects, blocks, teleport and switch buffers,
	 * level layer data, clouds and the viewport target.
	 */	
	public void deinit() {
		// After this the instance cannot run another level, since its arrays are null; a new
		// GameLogic is needed.
		Utils.clearArray(gameObjects);
		Utils.clearArray(auxGameObjects);
		Utils.clearArray(blocks);
		
		Utils.clearArray(viewPortTeleportTilesTab);
		Utils.clearArray(viewPortTeleportBlocksTab);
		
		Utils.clearArray(switchLinkedUidsBuffer);
		Utils.clearArray(levelLayersDataTab);
		
		Viewport.getInstance().setTarget(null);
		
		gameObjects = null;
		auxGameObjects = null;
		blocks = null;
		viewPortTeleportBlocksTab = null;
		viewPortTeleportTilesTab = null;
		switchLinkedUidsBuffer = null;
		levelLayersDataTab = null;
		
		cloudsDrawOffsetY = null;
		cloudsDrawOffsetXFP = null;
		cloudsSpeedStepFP = null;
		clouds = null;		
	}
	
	private void createHUD() {
		MSpriteData moveEffectSpriteData = ResourceManager.getInstance().getSprite(46);		
		hudMoveEffect = ScreenElement.createSpriteScreenElement(moveEffectSpriteData, -1, 0, 0);
		// The move counter is placed to the right of this effect sprite, so the effect must be
		// positioned first.
		hudMoveEffect.setPosition(5 + hudMoveEffect.getWidth() / 2, hudFont.getFontSize() / 2 + 5);
		
		// Stop the animation to manualy controll
		hudMoveEffect.getPlayer().setLoopOffset(-1);

		hudNumberOfMoves = ScreenElement.createTextLabelScreenElement("0", hudFont, hudMoveEffect.getRight() + 5, 5, 96, 3);
		hudLevelNumber = ScreenElement.createTextLabelScreenElement("L" +GameCanvas.getInstance().getCurrentLevelNumber(), hudFont, canvasWidth - 5, 5, 34, 3);
		
        MSpriteData restartIconData = ResourceManager.getInstance().getSprite(191);
        // This position is temporary; createBlockAwards moves the button after the award icons.
        hudRestartButton = ScreenElement.createSpriteScreenElement(restartIconData, 4, (5 + hudMoveEffect.getWidth() / 2), hudFont.getFontSize() * 2 + 5);
        
		createBlockAwards();		
	}
	
	private void createBlocks() {
		MSpriteData masterBlockSpriteData = ResourceManager.getInstance().getSprite(38);
		MSpriteData mirrorBlockSpriteData = ResourceManager.getInstance().getSprite(39);
		MSpriteData ghostBlockSpriteData = ResourceManager.getInstance().getSprite(40);
		MSpriteData glowSpriteData = ResourceManager.getInstance().getSprite(41);		
		// Array slots must match the ID_BLOCK constants. Only the ghost block gets a glow sprite.
		blocks[ID_BLOCK_MASTER] = new Block(18, 0, masterBlockSpriteData, null);
		blocks[ID_BLOCK_MIRROR] = new Block(19, 0, mirrorBlockSpriteData, null);
		blocks[ID_BLOCK_GHOST] = new Block(20, 0, ghostBlockSpriteData, glowSpriteData);

		addGameObject(blocks[ID_BLOCK_MASTER]);
		addGameObject(blocks[ID_BLOCK_MIRROR]);
		addGameObject(blocks[ID_BLOCK_GHOST]);
	}

	/*
	 * Reset the block awards to their initial show animations
	 */
	private void resetBlockAwards() {
        // Returns the awards to their starting show animations, so all three are revealed again
        // and can be removed again. Award i uses 6 - (i + 1) * 2, so 4, 2 and 0 for bronze, silver
        // and gold.
        blockTimer = BLOCK_SHOW_TIMER;
        blockState = STATE_BLOCK_SHOW;
        currentBlockShown = 0;        
        blockToRemove = BLOCKS_NO;
        
        for(int i = 0; i < blocksAward.length; i++) {
        	blocksAward[i].getPlayer().setAnimation(BLOCKS_ANIM_ID_SHOW_FX - (i + 1) * BLOCKS_ANIM_NO);
        	blocksAward[i].getPlayer().setLoopOffset(blocksAward[i].getPlayer().getFrameCount() - 1);

			blocksFX[i].getPlayer().setAnimation(BLOCKS_ANIM_ID_SHOW_FX);
			blocksFX[i].getPlayer().setLoopOffset(blocksFX[i].getPlayer().getFrameCount() - 1);
			
		}
	}
	
	/*
	 * Creates the HUD block awards with their FX and places the restart button after them.
	 */
	private void createBlockAwards() {
		MSpriteData blocksSpriteData = ResourceManager.getInstance().getSprite(193);
		
		blockTimer = BLOCK_SHOW_TIMER;
		blockState = STATE_BLOCK_SHOW;
		currentBlockShown = 0;
		blockToRemove = BLOCKS_NO;
		
		// Awards run left to right, each one width plus margin apart. With x = 120, margin 4 and
		// width 20, they land at 120, 144 and 168, and the restart button at 168 + 2 * 24 = 216.
		int x = BLOCKS_OFFSET_X[ResourceManager.currentResolution];
		int y = BLOCKS_OFFSET_Y[ResourceManager.currentResolution];
		
		blocksAward[0] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_BRONZE, x, y);
		blocksAward[0].getPlayer().setLoopOffset(blocksAward[0].getPlayer().getFrameCount() - 1);
		blocksFX[0] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_FX, x, y);
		blocksFX[0].getPlayer().setLoopOffset(blocksFX[0].getPlayer().getFrameCount() - 1);

		int w = blocksAward[0].getWidth();
		x += BLOCKS_MARGIN[ResourceManager.currentResolution] + w;
		
		blocksAward[1] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_SILVER, x, y);
		blocksAward[1].getPlayer().setLoopOffset(blocksAward[1].getPlayer().getFrameCount() - 1);
		blocksFX[1] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_FX, x, y);
		blocksFX[1].getPlayer().setLoopOffset(blocksFX[1].getPlayer().getFrameCount() - 1);
		
		x += BLOCKS_MARGIN[ResourceManager.currentResolution] + w;
		
		blocksAward[2] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_GOLD, x, y);
		blocksAward[2].getPlayer().setLoopOffset(blocksAward[2].getPlayer().getFrameCount() - 1);
		blocksFX[2] = ScreenElement.createSpriteScreenElement(blocksSpriteData, BLOCKS_ANIM_ID_SHOW_FX, x, y);
		blocksFX[2].getPlayer().setLoopOffset(blocksFX[2].getPlayer().getFrameCount() - 1);		

		x += (BLOCKS_MARGIN[ResourceManager.currentResolution] + w) * 2;
		
		hudRestartButton.setPosition(x, HUD_RESTART_OFFSET_Y[ResourceManager.currentResolution]);
		
	}
	
	private void createClouds() {
		// Cloud images come from GameMenu.CLOUDS_IDS for the current pack; y positions are fixed
		// screen pixels and x offsets start at 0.
		clouds[ID_CLOUD_SMALL] = GameMenu.CLOUDS_IDS[GameMenu.currentLevelPack][0];
		clouds[ID_CLOUD_MEDIUM] = GameMenu.CLOUDS_IDS[GameMenu.currentLevelPack][1];
		clouds[ID_CLOUD_BIG] = GameMenu.CLOUDS_IDS[GameMenu.currentLevelPack][2];

		// Set cloud speed
		cloudsSpeedStepFP[ID_CLOUD_SMALL] = Config.CLOUD_SMALL_SPEED_IN_PIXELS_PER_SECOND_FP;
		cloudsSpeedStepFP[ID_CLOUD_MEDIUM] = Config.CLOUD_MEDIUM_SPEED_IN_PIXELS_PER_SECOND_FP;
		cloudsSpeedStepFP[ID_CLOUD_BIG] = Config.CLOUD_BIG_SPEED_IN_PIXELS_PER_SECOND_FP;

		cloudsDrawOffsetY[ID_CLOUD_SMALL] = 70;
		cloudsDrawOffsetY[ID_CLOUD_MEDIUM] = 180;
		cloudsDrawOffsetY[ID_CLOUD_BIG] = 240;
	}

	/**
	 * Change game state.
	 * 
	 * @param newState
	 *            New game state.
	 */
	private void switchState(int newState) {
		// The change only takes effect after the current handler returns, when processMessage runs
		// EXIT and ENTER; if this is called twice in one handler, the last call wins.
		stateChanged = true;
		this.newState = newState;
	}
	
	public void notifyTeleportBlock(Block block, int destinationPositionIndex, int destinationPositionLayer) {
		// The linear cell index is split by the layer's width: index 23 on a layer 10 wide is
		// (3,2).
		int posX = getPositionX(destinationPositionIndex, destinationPositionLayer);
		int posY = getPositionY(destinationPositionIndex, destinationPositionLayer);
		
		teleportDestinationTile = getTile(posX, posY, destinationPositionLayer);
		
		// The teleport is only buffered here; the next GAME update starts it through
		// checkProcessingTeleports.
		setDestinationGameObjectForTeleportAction(teleportDestinationTile, block);
		processingTeleports = true;
	}
	
	public void notifySpawnMirrorBlock(int index, int layer) {		
		// Ignored while the mirror block is already enabled; the index is split into x and y the
		// same way as in getPositionX and getPositionY.
		if(!getMirrorBlock().isEnabled()) {			
			int mirrorSpawnX = index % levelLayersDataTab[layer][0];
			int mirrorSpawnY = index / levelLayersDataTab[layer][0];
			
			getMirrorBlock().setDrawLayer(DRAW_LAYER_ID_OBJECTS);
			getMirrorBlock().init(mirrorSpawnX, 	mirrorSpawnY, 	layer);
			getMirrorBlock().setEnabled(true);
	        
	        processMessage(MSG_RESPAWN_MIRROR_BLOCK, PARAM_NONE);
		}	
	}
	

	public void notifyMasterBlockIsFalling() {
		// Only the GAME and switch-processing states handle MSG_BLOCK_FALL; other states ignore
		// it.
		processMessage(MSG_BLOCK_FALL, PARAM_NONE);	
	}
	
	public void notifySpawnGhostBlock(int spawnPositionIndex, int spawnLayer) {	
		if(!getGhostBlock().isEnabled()) {			
			int posX = getPositionX(spawnPositionIndex, spawnLayer );
			int posY = getPositionY(spawnPositionIndex, spawnLayer );
					
			getGhostBlock().setDrawLayer(DRAW_LAYER_ID_OBJECTS);
			getGhostBlock().init(posX, posY, spawnLayer);
			getGhostBlock().setEnabled(true);
			// Control passes to the ghost block before the camera trip, so after it spawns the
			// player is driving the ghost.
			currentBlock = ID_BLOCK_GHOST;
	        
	        processMessage(MSG_RESPAWN_GHOST_BLOCK, PARAM_NONE);
		}	
	}	

	public void notifyBlockIsOnCollapsibleTile(Block block) {
		needToComputeDrawPriority = true;
		
		// has to draw bellow tile to break through;
		block.setDrawLayer(DRAW_LAYER_ID_TILES);		
		// Neither part counts as supported, so the whole block drops.
		block.notifyFall(false, false);		
		GameCanvas.getInstance().notifyPlaySfx(148);
	}
	
	public void notifyFinishLevel() {
		processMessage(MSG_FINISH_LEVEL, PARAM_NONE);
	}

	public void notifyFinishedProcessingSwitchNotify() {
		processMessage(MSG_FINISHED_PROCESSING_SWITCH_NOTIFY, PARAM_NONE);
	}

	public void notifyMasterBlockFellDown() {
		// The message sends FALLING to RESTART_LEVEL, which resets the objects; the awards are
		// reset afterwards.
		processMessage(MSG_MASTER_BLOCK_FELL_DOWN, PARAM_NONE);
		
		// clean up animation status for blocks
		resetBlockAwards();
	}

	public void notifyGhostBlockFellDown() {

        // When the ghost block was in control, SWITCH_PLAYERS hands control back to the master,
        // though GAME ignores it while the ghost is still moving.
        if (currentBlock != ID_BLOCK_MASTER) {
        	processMessage(MSG_SWITCH_PLAYERS, PARAM_NONE);
        }

		switchToMasterBlockButton.setVisible(false);
		switchToGhostBlockButton.setVisible(false);
	}

    public void notifyGhostBlockIsSpawned() {
		// Called when the ghost block spawns; the ghost is already active, so the visible button
		// offers switching back to the master.
		showArrowPointingBlock();
		switchToMasterBlockButton.setVisible(true);
		switchToGhostBlockButton.setVisible(false);
    }

	/**
	 * Walks the rays from the laser outward. Each ray on an empty or ray-held tile claims that
	 * tile and is enabled; a ray with no tile is enabled but claims nothing. At the first tile
	 * held by something else, that ray and every ray beyond it are disabled, and any ray claims
	 * beyond it are cleared. A disabled laser disables all rays. With five rays and a block on ray
	 * 2's tile, rays 0 and 1 stay on and rays 2 to 4 go off.
	 */
	public void notifyProcessLaserRay(Laser laser, LaserRay[] laserRays, int numLaserRays) {
		int firstRayToDisableIndex = -1;
		
		if(laser.isEnabled()) {
			for(int i = 0; i < numLaserRays; ++i) {
				Tile tile = getTile(laserRays[i].getPositionX(), laserRays[i].getPositionY(), laserRays[i].getLayer());
				
				if(tile != null) {
					if(tile.getObjectOnTile() != null && !tile.getObjectOnTile().isLaserRay()) {
						firstRayToDisableIndex = i + 1;				
						laserRays[i].setEnabled(false);
						break;
					}
					else {
						tile.setObjectOnTile(laserRays[i]);
					}
				}
				
				laserRays[i].setEnabled(true);
			}
		}
		else {
			firstRayToDisableIndex = 0;
		}
		
		if(firstRayToDisableIndex > -1) {
			for(int i = firstRayToDisableIndex; i < numLaserRays; ++i) {
				Tile tile = getTile(laserRays[i].getPositionX(), laserRays[i].getPositionY(), laserRays[i].getLayer());		
				if( tile != null && tile.getObjectOnTile() != null && tile.getObjectOnTile().isLaserRay()) {
					tile.setObjectOnTile(null);
				}
				
				laserRays[i].setEnabled(false);
			}
		}
	}
	
	public void notifyLaserEnabled(Laser laser) {
		// Block claims are rebuilt first so the ray walk stops at blocks in their current
		// positions.
		checkBlocksOnTiles();
		notifyProcessLaserRay(laser, laser.laserRays, laser.numLaserRays);
	}
	
	public void notifyLaserDisabled(Laser laser) {
		checkBlocksOnTiles();
		notifyProcessLaserRay(laser, laser.laserRays, laser.numLaserRays);
	}
	
	public void notifyBlockStartsMoving() {
		// A move counts as soon as it starts, and the move effect animation is restarted for it.
		movesOnCurrLevel++;
		hudNumberOfMoves.setText("" + movesOnCurrLevel);
		hudMoveEffect.getPlayer().setAnimation(ANIMATION_MOVE_EFFECT);
		
		hideArrowPointingBlock();
	}
	
	public void notifyBlockMoved(Block block) {
		// Claims are rebuilt before rays, because rays stop at cells claimed by blocks; the flags
		// defer the fall and tile checks to the next object update. Mirror moves play no sound, so
		// a paired move sounds once.
		checkBlocksOnTiles();
		
		if(!block.isMirrorBlock()) {
			playMoveSfx(block);
		}
		
		processLaserRays();

		needToComputeDrawPriority = true;		
		needToCheckIfBlocksStandOrFall = true;
		needToGatherNotificationsFromTiles = true;
	}

	/**
	 * Re-walks the rays of every laser against the current tile claims.
	 */
	private void processLaserRays() {
		for(int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] == null ) {
				continue;
			}
			if(gameObjects[i].isLaser()) {
				Laser laser = (Laser) gameObjects[i];
				notifyProcessLaserRay(laser, laser.laserRays, laser.numLaserRays);
			}
		}
	}

	/**
	 * Unlike notifyBlockMoved, rays are rechecked here only for the ghost block.
	 */
	public void notifyBlockSpawned(Block block) {
		checkBlocksOnTiles();
		if(block.isGhostBlock()) {
			processLaserRays();
		}
		
		needToComputeDrawPriority = true;
		needToCheckIfBlocksStandOrFall = true;
		needToGatherNotificationsFromTiles = true;
	}	
	
	public void notifyBlockTeleported(Block block) {
		checkBlocksOnTiles();
		if(block.isGhostBlock()) {
			processLaserRays();
		}

		needToComputeDrawPriority = true;
		
		needToCheckIfBlocksStandOrFall = true;
		needToGatherNotificationsFromTiles = true;
	}
	
	/**
	 * Hides every HUD button while the pause menu is shown.
	 */
	public void notifyPause() {
		enterMenuButton.setVisible(false);
		switchToMasterBlockButton.setVisible(false);
		switchToGhostBlockButton.setVisible(false);
	}
	
	/**
	 * Brings back the menu button and the switch button that fits the active block, then
	 * re-registers touch regions with their current rectangles.
	 */
	public void notifyResume() {
		enterMenuButton.setVisible(true);
		
		if(getGhostBlock().isEnabled()) {
			if(currentBlock == ID_BLOCK_GHOST) {
				switchToMasterBlockButton.setVisible(true);	
			} else {
				switchToGhostBlockButton.setVisible(true);
			}
		}
		
		updateTouchRegions();
	}
	
	public void notifySwitchActivated(short[] linkedUids) {
		GameCanvas.getInstance().notifyPlaySfx(157);

		// buffer the linked objects; they are processed in STATE_PROCESSING_SWITCHES
		switchLinkedUidsBuffer[numSwitchesToProcess++] = linkedUids;
	}

	public void notifyStartLevel() {
		processMessage(MSG_START_LEVEL, PARAM_NONE);
	}
	
	public void notifyRestartLevel() {
		// Setting currentState directly skips switchState, so the state being left never receives
		// EXIT; only RESTART_LEVEL's ENTER runs.
		currentState = STATE_RESTART_LEVEL;
		processMessage(MSG_ENTER, PARAM_NONE);
				
		// Reset block awards animation status
		resetBlockAwards();
	}	

	/**
	 * currentBlock is set only to the master or ghost ID, so the mirror block is never returned
	 * here.
	 */
	private Block getActivePlayer() {
		return blocks[currentBlock];
	}

	/**
	 * Cells are numbered row by row, so x is the index modulo the layer's width and y the
	 * quotient.
	 */
	public int getPositionX(int positionIndex, int positionLayer) {
		return positionIndex % levelLayersDataTab[positionLayer][0];
	}

	public int getPositionY(int positionIndex, int positionLayer) {
		return positionIndex / levelLayersDataTab[positionLayer][0];
	}
	
	/**
	 * Same projection as the visibility pass: x shifts by one horizontal offset per column from
	 * the right edge and one per row down.
	 */
	public int getAbsoluteDrawOffsetX(int posX, int posY, int layer) {
		return canvasWidth / 2 - (levelLayersDataTab[layer][0] - posX)
							*
									Parameters.SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET[ResourceManager.currentResolution]
										+ posY*Parameters.SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET[ResourceManager.currentResolution];
	}

	public int getAbsoluteDrawOffsetY(int posX, int posY, int layer) {
		return (levelLayersDataTab[layer][0] - posX)*Parameters.SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET[ResourceManager.currentResolution] + posY*Parameters.SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET[ResourceManager.currentResolution] +
				layer * 80;
	}

	/**
	 * Must be set before notifyStartLevel and before any index conversion, because every position
	 * formula reads the layer widths here.
	 */
	public void setLevelLayersDataTab(int[][] levelLayersDataTab) {
		this.levelLayersDataTab = levelLayersDataTab;
	}

	private void pause() {
		GameCanvas.getInstance().notifyPause();
	}

	/*
	 * Block move steps: each tile offset split into 6 steps
	 */
	private void initBlockMoveStep() {
		// Each tile offset is divided into six equal steps with Utils.div, one step per movement
		// frame of a block.
		int topLeftBottomRightStepY = (int) Utils.div( Parameters.SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET[ResourceManager.currentResolution] , 6L );
		int topLeftBottomRightStepX = (int) Utils.div( Parameters.SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET[ResourceManager.currentResolution] , 6L );
		int topRightBottomLeftStepY = (int) Utils.div( Parameters.SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET[ResourceManager.currentResolution] , 6L );
		int topRightBottomLeftStepX = (int) Utils.div( Parameters.SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET[ResourceManager.currentResolution] , 6L );
		int numSteps = 6;
				
		Block.initMoveSteps(topRightBottomLeftStepX, topRightBottomLeftStepY, topLeftBottomRightStepX, topLeftBottomRightStepY, numSteps);		
	}
	
	/*
	 * Buffer a teleport destination and the teleported block
	 */
	private void setDestinationGameObjectForTeleportAction(GameObject destination, GameObject block) {
		
		viewPortTeleportTilesTab[sizeOfViewPortTeleportBlocks] = destination;
		viewPortTeleportBlocksTab[sizeOfViewPortTeleportBlocks] = (Block) block;
		sizeOfViewPortTeleportBlocks++;

	}
	
	/**
	 * Scans all objects and keeps the last exit tile found; returns null when the level has none.
	 */
	private GameObject getEndTile() {
		GameObject endTile = null;
		for(int i = 0; i < numGameObjects; ++i) {
			if( gameObjects[i] == null ) {
				continue;
			}
			if(gameObjects[i].isTile() && gameObjects[i].getType() == Tile.TYPE_EXIT) {
				endTile = gameObjects[i];
			}
		}
		
		return endTile;
	}

	/**
	 * Each enabled block needs an enabled tile under both its origin cell and its second part.
	 * Otherwise it falls, told which parts were still supported: a horizontal block at (4,2) with
	 * no tile at (5,2) gets notifyFall(true, false). Claims and rays are rebuilt after each fall,
	 * since the block no longer holds its cells.
	 */
	private void checkBlockStandOrFall() {
		for(int i = 0; i < blocks.length; ++i) {
			if(blocks[i].isEnabled()) {
				Tile firstTile = getTile(blocks[i].getPositionX(), blocks[i].getPositionY(), blocks[i].getLayer());
				Tile secondTile = getTile(blocks[i].getSecondPartPositionX(), blocks[i].getSecondPartPositionY(), blocks[i].getLayer());

				if(firstTile != null && !firstTile.isEnabled()) {
					firstTile = null;
				}
				if(secondTile != null && !secondTile.isEnabled()) {
					secondTile = null;
				}
				
				if(firstTile == null || secondTile == null) {
					blocks[i].notifyFall(firstTile != null, secondTile != null);
					blocks[i].setDrawLayer(DRAW_LAYER_ID_TILES);
					checkBlocksOnTiles();
					processLaserRays();
					needToComputeDrawPriority = true;
				}
			}
		}
	}

	private void checkProcessingTeleports() {
		if (processingTeleports) {
			// More than one buffered teleport uses the multi-teleport state; a single one uses the
			// simpler state, with slot 0 copied into the single-teleport fields. The flag is
			// cleared after dispatch.
			if(sizeOfViewPortTeleportBlocks > 1) {
				processMessage(MSG_PROCESSING_TELEPORTS, PARAM_NONE);
			}
			else {
				teleportBlock = viewPortTeleportBlocksTab[0];
				teleportDestinationTile = (Tile) viewPortTeleportTilesTab[0];
				processMessage(MSG_TELEPORT, PARAM_NONE);
			}
			processingTeleports = !processingTeleports;
		}		
	}
	
	/**
	 * Returns the x of the first start tile in array order, or 0 when none is found. The two
	 * methods below scan the same way for y and layer.
	 */
	private int getPositionStartX() {
		for (int i = 0; i < gameObjects.length; i++) {
			if (gameObjects[i].isTile()) {
				if (((Tile) gameObjects[i]).isStartTile()) {
					return gameObjects[i].getPositionX();
				}
			}
		}
		
		return 0;
	}
	
	private int getPositionStartY() {
		for (int i = 0; i < gameObjects.length; i++) {
			if (gameObjects[i].isTile()) {
				if (((Tile) gameObjects[i]).isStartTile()) {
					return gameObjects[i].getPositionY();
				}
			}
		}
		
		return 0;
	}
	
	private int getStartPositionLayer() {
		for (int i = 0; i < gameObjects.length; i++) {
			if (gameObjects[i].isTile()) {
				if (((Tile) gameObjects[i]).isStartTile())
					return gameObjects[i].getLayer();
			}
		}
		
		return 0;
	}
	
	/**
	 * Regions are cleared and rebuilt from the current element rectangles. Zoom-in and zoom-out
	 * share a position and the two switch buttons share another, so one region covers whichever of
	 * each pair is visible.
	 */
	private void updateTouchRegions() {
		GameCanvas.getInstance().clearAllTouchRegions();

			if( zoomIn != null ) {
	    		GameCanvas.getInstance().setTouchRegion(69, zoomIn.getRectInScreenSpace());
	    	}
			
			if( hudRestartButton != null ) {
	    		GameCanvas.getInstance().setTouchRegion(68, hudRestartButton.getRectInScreenSpace());
	    	}

			if ( enterMenuButton != null ) {
	    		GameCanvas.getInstance().setTouchRegion(10, enterMenuButton.getRectInScreenSpace());
	    	}

			if( switchToMasterBlockButton != null ) {
	    		GameCanvas.getInstance().setTouchRegion(9, switchToMasterBlockButton.getRectInScreenSpace());
	    	}
	}

	/**
	 * Every block that plays a move sound gets the same one.
	 */
	private void playMoveSfx(Block block) {
		GameCanvas.getInstance().notifyPlaySfx(153);
	}
	
	/**
	 * Maps a state and message pair to a readable label for logging; pairs without a case return
	 * an empty string.
	 */
	private String debugChangeMessageIdToStringName(int state, int msg) {
		String result = "";
		
		switch(state) {
			case STATE_IDLE: {
					switch(msg) {
						case MSG_START_LEVEL:
							result = "STATE_IDLE :: MSG_START_LEVEL";
							break;
					}
				}
			break;
			case STATE_PROCESSING_SWITCH: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_GO_AND_BACK_VIEW :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_GO_AND_BACK_VIEW :: MSG_EXIT";
						break;
					case MSG_ACTION_CANCEL:
						result = "STATE_GO_AND_BACK_VIEW :: MSG_ACTION_CANCEL";
						break;
					case MSG_ACTION_ACCEPT:
						result = "STATE_GO_AND_BACK_VIEW :: MSG_ACTION_ACCEPT";
						break;
					}
				}
			break;
			
			case STATE_MASTER_BLOCK_FALLING: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_FALLING_BLOCK :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_FALLING_BLOCK :: MSG_EXIT";
						break;
					}
				}
			break;
			
			case STATE_RESTART_LEVEL: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_RESPAWN_BLOCK :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_RESPAWN_BLOCK :: MSG_EXIT";
						break;
					}
				}
			break;
			
			case STATE_RESPAWN_GHOST_BLOCK: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_RESPAWN_GHOST_BLOCK :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_RESPAWN_GHOST_BLOCK :: MSG_EXIT";
						break;
					case MSG_ACTION_CANCEL:
						result = "STATE_RESPAWN_GHOST_BLOCK :: MSG_ACTION_CANCEL";
						break;
					case MSG_ACTION_ACCEPT:
						result = "STATE_RESPAWN_GHOST_BLOCK :: MSG_ACTION_ACCEPT";
						break;
					}
				}
			break;
			
			case STATE_RESPAWN_MIRROR_BLOCK: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_RESPAWN_MIRROR_BLOCK :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_RESPAWN_MIRROR_BLOCK :: MSG_EXIT";
						break;
					case MSG_ACTION_CANCEL:
						result = "SSTATE_RESPAWN_MIRROR_BLOCK :: MSG_ACTION_CANCEL";
						break;
					case MSG_ACTION_ACCEPT:
						result = "STATE_RESPAWN_MIRROR_BLOCK :: MSG_ACTION_ACCEPT";
						break;
					}
				}
			break;
			case STATE_GAME: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_GAME :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_GAME :: MSG_EXIT";
						break;
	
					case MSG_BLOCK_FALL:
							result = "STATE_GAME :: MSG_BLOCK_FALL";
						break;
						
					case MSG_RESPAWN_GHOST_BLOCK:
						result = "STATE_GAME :: MSG_RESPAWN_GHOST_BLOCK";
						break;
	
					case MSG_RESPAWN_MIRROR_BLOCK:
						result = "STATE_GAME :: MSG_RESPAWN_MIRROR_BLOCK";
						break;
	
					case MSG_PROCESSING_SWITCH:
						result = "STATE_GAME :: MSG_GO_AND_BACK_VIEW";
						break;
	
					case MSG_TELEPORT:
							result = "STATE_GAME :: MSG_TELEPORT";
						break;
						
					case MSG_FINISH_LEVEL:
						result = "STATE_GAME :: MSG_FINISH_LEVEL";
						break;
						
					case MSG_ACTION_CANCEL:
						result = "STATE_GAME :: MSG_ACTION_CANCEL";
						break;
						
					case MSG_ACTION_ACCEPT:
						result = "STATE_GAME :: MSG_ACTION_ACCEPT";
						break;
					}
				}
			break;
			case STATE_TELEPORTING: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_TELEPORTING :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_TELEPORTING :: MSG_EXIT";
						break;
					case MSG_ACTION_CANCEL:
						result = "STATE_TELEPORTING :: MSG_ACTION_CANCEL";
						break;
					case MSG_ACTION_ACCEPT:
						result = "STATE_TELEPORTING :: MSG_ACTION_ACCEPT";
						break;
					}
				}
			break;
			case STATE_FINISH_LEVEL: {
				switch(msg) {
					case MSG_ENTER:
						result = "STATE_FINISH_LEVEL :: MSG_ENTER";
						break;
					case MSG_EXIT:
						result = "STATE_FINISH_LEVEL :: MSG_EXIT";
						break;
					}
				}
			break;
		}
		
		return result;
	}

    /**
     * Only the stored size changes; elements already placed keep their positions until they are
     * created again.
     */
    public void setNewDimension(int newCanvasWidth_, int newCanvasHeight_) {
        canvasWidth = newCanvasWidth_;
        canvasHeight = newCanvasHeight_;
    }
}
