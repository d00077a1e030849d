package game;

public class GameCanvas {
}
