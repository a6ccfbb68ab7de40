package com.talvatra.puzzle;

/** SKELETON: replaced by the gameplay work. */
public class Tile extends GameObject {
	private Tile(int type, int layer, MSpriteData s, boolean enabled) { super(type, layer, s, enabled); }
	public static Tile createNormalTile(MSpriteData s, int kind, int layer) { return new Tile(kind, layer, s, true); }
	public static Tile createSwitch(MSpriteData s, int layer, int switchType, short[] linkedUids, boolean enabled) { return new Tile(5, layer, s, enabled); }
	public static Tile createTeleportTile(MSpriteData s, int layer, int destIndex, int destLayer, boolean enabled) { return new Tile(6, layer, s, enabled); }
	public static Tile createBridgeTile(MSpriteData s, int layer, boolean enabled) { return new Tile(4, layer, s, enabled); }
	public static Tile createSpawnerTile(MSpriteData s, int layer, int spawnerType, int spawnIndex, int spawnLayer, boolean enabled) { return new Tile(7, layer, s, enabled); }
	public GameObject getObjectOnTile() { return null; }
	public void setObjectOnTile(GameObject o) {}
	public void notifyBlockEnterdTile(Block b) {}
	public void notiyCheckForBlocksOnTiles() {}
	public boolean isStartTile() { return getType() == 0; }
}
