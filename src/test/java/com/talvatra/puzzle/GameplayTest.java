/*
 * Plays real levels through GameDriver, which runs the game loop's tick and feeds D-pad keys, then
 * reads GameLogic's private fields by reflection to check block positions, move counts and tile
 * states. setUp builds a new driver for each test, so menu and game resources are loaded before
 * any level starts. Most tests end their key string with finished(), which checks the route and
 * the exit together. The qualifier fixes a landscape screen of 800 by 480 dp at mdpi, and native
 * graphics mode gives drawing real pixels.
 */
package com.talvatra.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The level mechanics through GameLogic as GameCanvas runs it: real level files, D-pad keys and
 * the game loop's ticks. Key strings: U, D, L, R (y-1, y+1, x-1, x+1) and A (switch blocks).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameplayTest {
	/**
	 * A new driver per test builds a new Puzzle activity and runs the start-up loading again.
	 */
	private GameDriver game;

	@Before
	public void setUp() throws Exception {
		game = new GameDriver();
	}

	/**
	 * Scans the private gameObjects array for the tile at a grid cell, skipping null slots; it
	 * returns null when no tile is there, and the callers below dereference the result, so they
	 * rely on the cell holding one.
	 */
	private Tile tileAt(int x, int y) throws Exception {
		for (GameObject o : (GameObject[]) GameDriver.get(game.canvas.getGameLogic(), "gameObjects")) {
			if (o != null && o.isTile() && o.getPositionX() == x && o.getPositionY() == y) {
				return (Tile) o;
			}
		}
		return null;
	}

	/**
	 * Position is compared as one "x,y" string, so a failure shows both coordinates; for a lying
	 * block the position is its first cell.
	 */
	private void assertBlock(Block b, int x, int y, boolean standing) {
		assertEquals(x + "," + y, b.getPositionX() + "," + b.getPositionY());
		assertEquals(standing, b.isStanding());
	}

	@Test
	public void rollingCountsMovesFallingRestartsExitFinishes() throws Exception {
		game.start(1);
		Block master = game.block(0);
		// Level 1's master block starts upright on (5,3).
		assertBlock(master, 5, 3, true);
		// Rolling a standing block left covers two cells: it lies on x 3 and 4, with getPositionX
		// the left half and getSecondPartPositionX the right.
		game.play("L");
		assertEquals(1, game.moves());
		assertTrue(master.isLayingHorizontal());
		assertBlock(master, 3, 3, false);
		assertEquals(4, master.getSecondPartPositionX());

		// Rolling down from (3,3) leaves the board; the fall restarts the level, resetting the
		// count to 0 and the block to its start.
		game.play("D");
		assertEquals("rolled over the edge: restarted", 0, game.moves());
		assertBlock(master, 5, 3, true);
		Viewport camera = Viewport.getInstance();
		// Forty ticks of 50 ms give the camera two seconds to pan back; its x is then the start
		// cell's draw offset plus 32, less half the viewport width, which puts that point at the
		// screen's centre.
		game.tick(40);
		assertTrue(camera.isTargetReached());
		assertEquals(game.canvas.getGameLogic().getAbsoluteDrawOffsetX(5, 3, 0) + 32 - camera.getWidth() / 2, camera.getX());

		// Eight moves from the start reach the exit; the best score for level index 0 becomes 8
		// and one level counts as completed.
		game.play("LUULDLLU");
		assertTrue(game.finished());
		assertEquals(8, game.canvas.getMoves(0));
		assertEquals(1, game.canvas.getNumberOfCompletedLevels());
	}

	@Test
	public void switchClosesBridgeAndTeleportMovesTheBlock() throws Exception {
		game.start(4);
		// On level 4 the bridge tile at (2,1) starts off and stays off until the fourth move lands
		// on the switch.
		Tile bridge = tileAt(2, 1);
		assertFalse(bridge.isEnabled());
		game.play("LDL");
		assertFalse(bridge.isEnabled());
		game.play("D");
		assertTrue("the switch closed the bridge", bridge.isEnabled());
		game.play("RURUULLL");
		assertTrue(game.finished());

		game.start(7);
		game.play("RDDLUR");
		assertBlock(game.block(0), 6, 3, false);
		// paused and restarted during the teleport: the next teleport is a single one again
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		// Seven ticks into the U move the block is mid-teleport when BACK pauses the game; the
		// restart must leave nothing behind that chains a second teleport.
		game.tick(7);
		game.key(KeyEvent.KEYCODE_BACK);
		game.tick(1);
		game.canvas.notifyRestartLevel();
		game.waitIdle();
		game.play("RDDLUR");
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		game.tick(7);
		// Same keys and tick count as before the restart, so GameLogic is again in state 2.
		assertEquals("STATE_TELEPORTING", 2, GameDriver.get(game.canvas.getGameLogic(), "currentState"));
		game.waitIdle();
		// A single teleport leaves the block standing on (2,5).
		assertBlock(game.block(0), 2, 5, true);
	}

	@Test
	public void mirrorCopiesMovesWithoutCountingThem() throws Exception {
		game.start(9);
		// In level 9, block 1 is the mirror; it stays disabled until the master's seventh move
		// spawns it standing on (1,4).
		Block mirror = game.block(1);
		game.play("RDDLDR");
		assertFalse(mirror.isEnabled());
		game.play("R");
		assertTrue("spawned by the master on the spawner", mirror.isEnabled());
		assertBlock(mirror, 1, 4, true);
		// The mirror copies the eighth roll and lies on (2,4), yet the count stays 8 because
		// copied rolls add nothing; two more moves give 10.
		game.play("R");
		assertBlock(mirror, 2, 4, false);
		assertEquals(8, game.moves());
		game.play("RU");
		assertTrue(game.finished());
		assertEquals(10, game.moves());
	}

	@Test
	public void ghostSpawnsTakesControlAndSwitchesWithMaster() throws Exception {
		game.start(11);
		Block master = game.block(0);
		// In level 11, block 2 is the ghost; once spawned, keys move it rather than the master, so
		// after D the ghost lies on (1,4) and the master still lies on (6,1).
		Block ghost = game.block(2);
		game.play("L");
		assertTrue(ghost.isEnabled());
		assertBlock(ghost, 1, 3, true);
		game.play("D");
		assertBlock(ghost, 1, 4, false);
		assertBlock(master, 6, 1, false);
		// A hands control back to the master, so L moves only the master, upright onto (5,1).
		game.play("AL");
		assertBlock(master, 5, 1, true);
		assertBlock(ghost, 1, 4, false);
		game.play("DRRULDR");
		assertTrue(game.finished());
	}

	@Test
	public void laserBeamStopsTheMasterAndTheGhostCutsIt() throws Exception {
		game.start(14);
		Block master = game.block(0);
		// The beam refuses the second U, so only one move counts and the master stays lying at
		// (3,2).
		game.play("UU");
		assertEquals("the beam is in the way", 1, game.moves());
		assertBlock(master, 3, 2, false);
		game.play("DLDRLULURU");
		// After ten more moves the ghost stands on (4,1), and ray 1 of the laser on (5,1) is cut.
		assertBlock(game.block(2), 4, 1, true);
		Laser laser = (Laser) tileAt(5, 1).getObjectOnTile();
		assertFalse("cut by the ghost", laser.laserRays[1].isEnabled());
		game.play("AURULUL");
		assertTrue(game.finished());
	}

	@Test
	public void collapsibleTileBreaksUnderAStandingBlock() throws Exception {
		game.start(15);
		game.play("LDD");
		assertTrue(tileAt(3, 4).isEnabled());
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Seven ticks into the L move the master stands on (3,4): the tile breaks and the block
		// falls.
		game.tick(7);
		assertFalse(tileAt(3, 4).isEnabled());
		assertTrue(game.block(0).isFalling());
		game.waitIdle();
		assertEquals("fell through: restarted", 0, game.moves());
		// The restart after the fall restores the broken tile.
		assertTrue(tileAt(3, 4).isEnabled());
		game.play("DRULDDLLDLULU");
		assertTrue(game.finished());
	}

	@Test
	public void everyLevelLoadsWithOneStartAndOneExit() throws Exception {
		// Levels 1 to 100 are loaded without play, using the steps of GameDriver.start but without
		// waiting, and each must hold exactly one start tile and one tile of type 1, counted here
		// as the exit.
		for (int level = 1; level <= 100; level++) {
			game.canvas.switchState(2);
			game.canvas.processMessage(18, 0);
			game.canvas.notifyStartLevel(level);
			game.tick(1);
			int starts = 0;
			int exits = 0;
			for (GameObject o : (GameObject[]) GameDriver.get(game.canvas.getGameLogic(), "gameObjects")) {
				if (o != null && o.isTile()) {
					starts += ((Tile) o).isStartTile() ? 1 : 0;
					exits += o.getType() == 1 ? 1 : 0;
				}
			}
			// Joining both counts into one string shows which one was off, together with the level
			// number.
			assertEquals("level " + level, "1 1", starts + " " + exits);
		}
	}
}
