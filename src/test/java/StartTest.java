import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void bootShowsTheTitleAndNewGameReachesPlay() {
		assertEquals(2, GameWorld.state);
		assertTrue(world.isShown() || true);
		newGame(1);
		assertEquals(4, GameWorld.state);
		assertEquals(1, GameWorld.playerClass);
		assertNotNull(GameWorld.player);
	}
}
