package com.talvatra.puzzle;

/**
 * A field of the level. Its type is the kind byte of the level grid for normal tiles (0 start, 1
 * exit, 2 floor, 3 collapsible) or the special type (4 bridge, 5 switch, 6 teleport, 7 spawner).
 * A disabled tile gives no support: an open bridge, a broken collapsible tile. Teleports, spawners
 * and switches only act while enabled; a switch may toggle any of them, as it toggles bridges.
 *
 * Switch types: 0 is pressed by any block that arrives on it, 1 only by a standing block.
 * Spawner types: 0 spawns the mirror block, 1 the ghost block; only the master block triggers them.
 * Teleports take standing blocks only.
 *
 * The tile acts in notifyCheckForBlocksOnTiles, after all objects have updated: on a block's
 * arrival (switch, teleport, spawner), or while a block stands on it (exit, collapsible tile).
 */
public class Tile extends GameObject {
	public static final int TYPE_START = 0;
	public static final int TYPE_EXIT = 1;
	public static final int TYPE_FLOOR = 2;
	public static final int TYPE_COLLAPSIBLE = 3;
	public static final int TYPE_BRIDGE = 4;
	public static final int TYPE_SWITCH = 5;
	public static final int TYPE_TELEPORT = 6;
	public static final int TYPE_SPAWNER = 7;

	public static final int SPAWNER_MIRROR = 0;
	public static final int SPAWNER_GHOST = 1;
	public static final int SWITCH_HEAVY = 1;

	// Animations of sprite 42 (0, 1, 2 and 21 belong to Laser and LaserRay)
	private static final int ANIM_START = 3;
	private static final int ANIM_EXIT = 4;
	private static final int ANIM_FLOOR = 5;
	private static final int ANIM_COLLAPSIBLE = 6;
	private static final int ANIM_COLLAPSING = 7;
	private static final int ANIM_BROKEN = 8;
	private static final int ANIM_BRIDGE = 9;
	private static final int ANIM_BRIDGE_OPENING = 10;
	private static final int ANIM_BRIDGE_OPEN = 11;
	private static final int ANIM_BRIDGE_CLOSING = 12;
	private static final int ANIM_SWITCH = 13;
	private static final int ANIM_SWITCH_HEAVY = 14;
	private static final int ANIM_SWITCH_OFF = 15;
	private static final int ANIM_TELEPORT = 16;
	private static final int ANIM_TELEPORT_OFF = 17;
	private static final int ANIM_SPAWNER_MIRROR = 18;
	private static final int ANIM_SPAWNER_GHOST = 19;
	private static final int ANIM_SPAWNER_OFF = 20;

	private static final int SFX_BRIDGE = 154;

	private GameObject objectOnTile;
	/** The block seen on the tile at the last check, to tell an arrival from a block that stays. */
	private Block lastBlock;
	private boolean processingSwitchNotify;

	private int subtype;
	private short[] linkedUids;
	private int targetIndex;
	private int targetLayer;

	private Tile(int type, int layer, MSpriteData sprite, boolean enabled) {
		super(type, layer, sprite, enabled);
		player.setLoopOffset(-1);
		showState();
	}

	public static Tile createNormalTile(MSpriteData sprite, int kind, int layer) {
		return new Tile(kind, layer, sprite, true);
	}

	public static Tile createSwitch(MSpriteData sprite, int layer, int switchType, short[] linkedUids, boolean enabled) {
		Tile tile = new Tile(TYPE_SWITCH, layer, sprite, enabled);
		tile.subtype = switchType;
		tile.linkedUids = linkedUids;
		tile.showState();
		return tile;
	}

	public static Tile createTeleportTile(MSpriteData sprite, int layer, int destinationIndex, int destinationLayer, boolean enabled) {
		Tile tile = new Tile(TYPE_TELEPORT, layer, sprite, enabled);
		tile.targetIndex = destinationIndex;
		tile.targetLayer = destinationLayer;
		return tile;
	}

	public static Tile createBridgeTile(MSpriteData sprite, int layer, boolean enabled) {
		return new Tile(TYPE_BRIDGE, layer, sprite, enabled);
	}

	public static Tile createSpawnerTile(MSpriteData sprite, int layer, int spawnerType, int spawnIndex, int spawnLayer, boolean enabled) {
		Tile tile = new Tile(TYPE_SPAWNER, layer, sprite, enabled);
		tile.subtype = spawnerType;
		tile.targetIndex = spawnIndex;
		tile.targetLayer = spawnLayer;
		tile.showState();
		return tile;
	}

	public boolean isStartTile() {
		return getType() == TYPE_START;
	}

	/**
	 * A block that fell down and was disabled is no longer on the tile.
	 */
	public GameObject getObjectOnTile() {
		return objectOnTile != null && objectOnTile.isBlock() && !objectOnTile.isEnabled() ? null : objectOnTile;
	}

	public void setObjectOnTile(GameObject object) {
		objectOnTile = object;
	}

	/**
	 * Called on every occupancy pass, not only on arrival; the block is then in the slot, and the
	 * tile acts on it later, in notifyCheckForBlocksOnTiles.
	 */
	public void notifyBlockEnteredTile(Block block) {
	}

	public void notifyCheckForBlocksOnTiles() {
		GameObject object = getObjectOnTile();
		Block block = object != null && object.isBlock() ? (Block) object : null;
		if (block == null) {
			lastBlock = null;
			return;
		}
		if (block.isMoving() || block.isFalling() || block.isSpawning() || block.isTeleporting() || block.isStartingOrEndingTeleporting()) {
			return;
		}
		boolean arrived = block != lastBlock;
		lastBlock = block;
		if (!isEnabled()) {
			return;
		}
		GameLogic gameLogic = GameCanvas.getInstance().getGameLogic();
		switch (getType()) {
		case TYPE_EXIT:
			// Sent on every check while the master stands here: GameLogic drops it in some states.
			if (block.isMasterBlock() && block.isStanding()) {
				gameLogic.notifyFinishLevel();
			}
			break;
		case TYPE_COLLAPSIBLE:
			if (block.isStanding()) {
				setEnabled(false);
				player.setAnimation(ANIM_COLLAPSING);
				gameLogic.notifyBlockIsOnCollapsibleTile(block);
			}
			break;
		case TYPE_SWITCH:
			if (arrived && (subtype != SWITCH_HEAVY || block.isStanding())) {
				gameLogic.notifySwitchActivated(linkedUids);
			}
			break;
		case TYPE_TELEPORT:
			if (arrived && block.isStanding()) {
				gameLogic.notifyTeleportBlock(block, targetIndex, targetLayer);
			}
			break;
		case TYPE_SPAWNER:
			if (arrived && block.isMasterBlock()) {
				if (subtype == SPAWNER_GHOST) {
					gameLogic.notifySpawnGhostBlock(targetIndex, targetLayer);
				} else {
					gameLogic.notifySpawnMirrorBlock(targetIndex, targetLayer);
				}
			}
			break;
		}
	}

	/**
	 * A switch toggles the tile; the bridge plays its opening or closing animation first. The
	 * switch sequence goes on once the animation has ended (endOfAnimation).
	 */
	public void notifySwitchPressed() {
		setEnabled(!isEnabled());
		processingSwitchNotify = true;
		if (getType() == TYPE_BRIDGE) {
			player.setAnimation(isEnabled() ? ANIM_BRIDGE_CLOSING : ANIM_BRIDGE_OPENING);
			GameCanvas.getInstance().notifyPlaySfx(SFX_BRIDGE);
		} else {
			showState();
		}
	}

	public boolean isProcessingSwitchNotify() {
		return processingSwitchNotify;
	}

	public void update(int timeDelta) {
		player.update();
	}

	public void endOfAnimation() {
		if (processingSwitchNotify) {
			processingSwitchNotify = false;
			showState();
			GameCanvas.getInstance().getGameLogic().notifyFinishedProcessingSwitchNotify();
		}
	}

	public void restoreDefaultState() {
		super.restoreDefaultState();
		lastBlock = null;
		processingSwitchNotify = false;
		showState();
	}

	private void showState() {
		int animation;
		boolean enabled = isEnabled();
		switch (getType()) {
		case TYPE_START:
			animation = ANIM_START;
			break;
		case TYPE_EXIT:
			animation = ANIM_EXIT;
			break;
		case TYPE_COLLAPSIBLE:
			animation = enabled ? ANIM_COLLAPSIBLE : ANIM_BROKEN;
			break;
		case TYPE_BRIDGE:
			animation = enabled ? ANIM_BRIDGE : ANIM_BRIDGE_OPEN;
			break;
		case TYPE_SWITCH:
			animation = !enabled ? ANIM_SWITCH_OFF : (subtype == SWITCH_HEAVY ? ANIM_SWITCH_HEAVY : ANIM_SWITCH);
			break;
		case TYPE_TELEPORT:
			animation = enabled ? ANIM_TELEPORT : ANIM_TELEPORT_OFF;
			break;
		case TYPE_SPAWNER:
			animation = !enabled ? ANIM_SPAWNER_OFF : (subtype == SPAWNER_GHOST ? ANIM_SPAWNER_GHOST : ANIM_SPAWNER_MIRROR);
			break;
		default:
			animation = ANIM_FLOOR;
			break;
		}
		player.setAnimation(animation);
	}
}
