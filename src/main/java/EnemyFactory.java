/**
 * Creates an enemy for a given game, so spawners need not know its class.
 */
public interface EnemyFactory {
    Enemy make(Game game);
}
