import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's rank (RaceSession.rank) is the number of cars in the race
 * (RaceState.racerCount) less the racers behind the player. Cars run towards lower track positions.
 */
public class RankTest {
	private RaceSession player;
	private Racer rival;

	@Before
	public void startRace() {
		player = Game.race(1);
		rival = Racer.racers[0];
	}

	@Test
	public void rankIsTheCarsLessThoseBehindThePlayer() {
		// The player plus the active value of each of the 11 racers.
		int cars = 1;
		for (int i = 0; i < 11; i++) {
			cars += Racer.racers[i].active;
		}
		assertEquals(cars, RaceState.racerCount);
		// The player starts last.
		assertEquals(cars, player.rank);

		while (RaceState.phase < 2) {
			RaceState.updateState(0, 0);
		}
		// The player stays on the grid while the rival drives off.
		for (int i = 0; i < 30; i++) {
			RaceState.updateState(0, 0);
		}
		// A lower position is further along, so the rival leads.
		assertTrue(rival.playerX < player.playerX);
		assertEquals(cars, player.rank);

		// 0x1000 is 16 segments behind the player, so one more car is now behind.
		rival.playerX = player.playerX + 0x1000;
		RaceState.updateState(0, 0);
		assertEquals(cars - 1, player.rank);

		// Behind on the road but a lap further on is ahead.
		rival.playerX = player.playerX + 0x1000;
		// A higher lap count outranks track position.
		rival.lapCount = player.lapIndex + 1;
		RaceState.updateState(0, 0);
		assertEquals(cars, player.rank);
	}
}
